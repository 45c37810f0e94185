/*
 * Fetches a JSON update manifest over HTTP and hands the APK it names to the system
 * DownloadManager. fetchManifest does a blocking GET through httpGetText and maps the fields into
 * UpdateManifest. The other two methods both take the resulting manifest. All network work in
 * fetchManifest runs on the calling thread, so it must not be called from the main thread.
 */
package com.jallador.dialogeon.update

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class UpdateClient(private val ctx: Context) {

  companion object {
    const val DEFAULT_MANIFEST_URL = "https://upd.messenger-app.example/app/update.json"
  }

  /**
   * Missing required keys throw JSONException, and HTTP errors throw from httpGetText. Only
   * releaseNotes, which defaults to an empty string, and sizeBytes, which defaults to -1, are
   * optional.
   */
  fun fetchManifest(manifestUrl: String): UpdateManifest {
    val json = httpGetText(manifestUrl)
    val o = JSONObject(json)

    val apkObj = o.getJSONObject("apk")

    return UpdateManifest(
      appId = o.getString("appId"),
      latestVersionCode = o.getLong("latestVersionCode"),
      latestVersionName = o.getString("latestVersionName"),
      minSupportedVersionCode = o.getLong("minSupportedVersionCode"),
      releaseNotes = o.optString("releaseNotes", ""),
      apk = UpdateManifest.ApkBlock(
        url = apkObj.getString("url"),
        sha256 = apkObj.getString("sha256"),
        sizeBytes = apkObj.optLong("sizeBytes", -1L)
      )
    )
  }

  /**
   * Returns the DownloadManager id; the download runs asynchronously. For example, name 2.4.0 and
   * code 240 are saved as "Dialogeon-2.4.0-240.apk" in the public Downloads folder.
   */
  fun enqueueApkDownload(m: UpdateManifest): Long {
    val req = DownloadManager.Request(Uri.parse(m.apk.url)).apply {
      setTitle("Dialogeon update")
      setDescription("Downloading ${m.latestVersionName} (${m.latestVersionCode})")
      setMimeType("application/vnd.android.package-archive")
      setNotificationVisibility(
        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
      )
      setAllowedOverMetered(true)
      setAllowedOverRoaming(true)
      setVisibleInDownloadsUi(true)
      addRequestHeader("Cache-Control", "no-cache")
      addRequestHeader("Pragma", "no-cache")
      setDestinationInExternalPublicDir(
        Environment.DIRECTORY_DOWNLOADS,
        "Dialogeon-${m.latestVersionName}-${m.latestVersionCode}.apk"
      )
    }

    val dm =
      ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    return dm.enqueue(req)
  }

  /**
   * Does not read any downloaded file; it only wraps the manifest's APK URL for the caller.
   */
  fun openDownloadedApkInBrowser(m: UpdateManifest): IntentSpec {
    return IntentSpec(
      Uri.parse(m.apk.url)
    )
  }

  data class IntentSpec(val uri: Uri)

  /**
   * Redirects are followed, caches are off, and the timeouts are in milliseconds.
   */
  private fun httpGetText(url: String): String {
    val conn =
      (URL(url).openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = true
        useCaches = false
        connectTimeout = 10_000
        readTimeout = 15_000

        requestMethod = "GET"

        setRequestProperty("Accept", "application/json")
        setRequestProperty("Cache-Control", "no-cache")
        setRequestProperty("Pragma", "no-cache")
      }

    try {
      conn.connect()
      val code = conn.responseCode

      // Any status outside 200 to 299 throws with the code, and the body is never read.
      if (code !in 200..299) {
        throw IllegalStateException("Manifest HTTP $code")
      }

      // The whole body is read into memory and decoded as UTF-8.
      return conn.inputStream.use {
        it.readBytes().toString(Charsets.UTF_8)
      }
    } finally {
      // Runs on success and on every exception, so the connection is always released.
      conn.disconnect()
    }
  }
}
