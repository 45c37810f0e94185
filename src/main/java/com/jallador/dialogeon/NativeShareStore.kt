/*
 * Copies the content of an incoming ACTION_SEND or ACTION_SEND_MULTIPLE intent into a per-token
 * directory under the app cache, then lets callers read it back as JSON and Base64 strings.
 * stageIntentIfPossible wipes the cache root, copies each shared stream to a shared-<index> file,
 * writes payload.json and only then records the token in private shared preferences. The read
 * methods find the payload only through that stored token. They return an empty string before
 * staging has finished and after clearPendingPayload removes the directory and the token. Reading
 * never deletes anything; only a new staging or clearPendingPayload does.
 */
package com.jallador.dialogeon

import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Base64
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object NativeShareStore {
  private const val PREFS = "dialogeon_native_share_v1"
  private const val KEY_TOKEN = "pending_token"
  /**
   * All staged shares live under this cache subdirectory, and each share gets a child directory
   * named after its token.
   */
  private const val ROOT_DIR = "native-share"

  /**
   * Turns null into an empty string and trims everything else, so stored and compared text is
   * always trimmed.
   */
  private fun normalizedString(value: Any?): String {
    return value?.toString()?.trim().orEmpty()
  }

  /**
   * Returns false without touching storage for intents that are not share actions. Otherwise it
   * returns true even when no stream could be copied, because the subject and text alone still
   * form a payload.
   */
  fun stageIntentIfPossible(context: Context, intent: Intent?): Boolean {
    if (!isShareIntent(intent)) return false
    val applicationContext = context.applicationContext
    val action = intent?.action ?: return false
    val subject = normalizedString(intent.getStringExtra(Intent.EXTRA_SUBJECT))
    val text = normalizedString(intent.getCharSequenceExtra(Intent.EXTRA_TEXT))
    val sharedUris = collectSharedUris(intent, action)
    // The token is "ns-" followed by a UUID with its dashes removed, which is 32 hex digits, and
    // it doubles as the directory name.
    val token = "ns-${UUID.randomUUID().toString().replace("-", "")}"
    val rootDir = File(applicationContext.cacheDir, ROOT_DIR)
    val pendingDir = File(rootDir, token)
    // Only one pending share is kept; earlier ones are dropped.
    deleteRecursively(rootDir)
    if (!pendingDir.exists()) {
      pendingDir.mkdirs()
    }

    val files = JSONArray()
    // Canonical paths resolve symlinks and ".." segments. The trailing separator stops a sibling
    // directory whose name merely starts with the data dir path from matching.
    val privateDir = applicationContext.dataDir.canonicalPath + File.separator
    sharedUris.forEachIndexed { index, uri ->
      // A file URI into this app's own data is not copied, so a sharing app cannot read it out.
      if (uri.scheme == "file" && File(uri.path.orEmpty()).canonicalPath.startsWith(privateDir)) return@forEachIndexed
      // A failing URI is skipped silently, so one unreadable stream does not stop the others. The
      // index still advances, so file ids can have gaps such as shared-0 and shared-2.
      try {
        val entry = copySharedUri(
          applicationContext.contentResolver,
          pendingDir,
          uri,
          index,
        )
        if (entry != null) {
          files.put(entry)
        }
      } catch (_: Throwable) {
      }
    }

    val payload = JSONObject().apply {
      put("token", token)
      put("title", subject)
      put("text", text)
      put("url", "")
      put("files", files)
      put("storedAt", System.currentTimeMillis())
    }
    // The payload is written before the token is stored, so any reader that finds the token can
    // also find payload.json.
    File(pendingDir, "payload.json").writeText(payload.toString(), Charsets.UTF_8)
    applicationContext
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_TOKEN, token)
      .apply()
    return true
  }

  /**
   * Returns a filtered copy of payload.json: token, title, text and url at the top level and only
   * id, name, type and size per file, with storedAt left out. Without a readable payload it
   * returns an empty string. Items that are not objects are skipped, and missing fields get
   * defaults such as shared-<index> for the name.
   */
  fun consumePendingMetaJson(context: Context): String? {
    val payload = readPendingPayload(context) ?: return ""
    val filesArray = payload.optJSONArray("files") ?: JSONArray()
    val files = JSONArray()
    for (index in 0 until filesArray.length()) {
      val item = filesArray.optJSONObject(index) ?: continue
      files.put(
        JSONObject().apply {
          put("id", normalizedString(item.optString("id", "")))
          put("name", normalizedString(item.optString("name", "shared-$index")))
          put("type", normalizedString(item.optString("type", "application/octet-stream")))
          put("size", item.optLong("size", 0L))
        },
      )
    }
    val meta = JSONObject().apply {
      put("token", normalizedString(payload.optString("token", "")))
      put("title", normalizedString(payload.optString("title", "")))
      put("text", normalizedString(payload.optString("text", "")))
      put("url", normalizedString(payload.optString("url", "")))
      put("files", files)
    }
    return meta.toString()
  }

  /**
   * Reads the whole named file into memory and returns it as unwrapped Base64. A blank id, a
   * missing payload, token or file, or a read error all give an empty string.
   */
  fun consumePendingFileBase64(context: Context, fileId: String?): String? {
    val normalizedId = normalizedString(fileId)
    if (normalizedId.isBlank()) return ""
    // Ids are plain file names inside the pending directory.
    if (normalizedId.contains('/')) return ""
    val payload = readPendingPayload(context) ?: return ""
    val token = normalizedString(payload.optString("token", ""))
    if (token.isBlank()) return ""
    val pendingDir = File(File(context.applicationContext.cacheDir, ROOT_DIR), token)
    val targetFile = File(pendingDir, normalizedId)
    if (!targetFile.exists() || !targetFile.isFile) return ""
    return try {
      val bytes = targetFile.inputStream().use { input -> input.readBytes() }
      Base64.encodeToString(bytes, Base64.NO_WRAP)
    } catch (_: Throwable) {
      ""
    }
  }

  /**
   * Returns one Base64 slice of the named file so large files can be read in pieces. Negative
   * offsets become 0, and maxBytes is clamped to 1..524288. For a 1,000,000-byte file, offset
   * 524288 with maxBytes 600000 reads 475712 bytes. An offset at or past the end returns an empty
   * string, which also marks the end of the file.
   */
  fun consumePendingFileChunkBase64(
    context: Context,
    fileId: String?,
    offset: Long,
    maxBytes: Int,
  ): String? {
    val normalizedId = normalizedString(fileId)
    if (normalizedId.isBlank()) return ""
    // Ids are plain file names inside the pending directory.
    if (normalizedId.contains('/')) return ""
    val payload = readPendingPayload(context) ?: return ""
    val token = normalizedString(payload.optString("token", ""))
    if (token.isBlank()) return ""
    val safeOffset = offset.coerceAtLeast(0L)
    val safeMax = maxBytes.coerceIn(1, 512 * 1024)
    val pendingDir = File(File(context.applicationContext.cacheDir, ROOT_DIR), token)
    val targetFile = File(pendingDir, normalizedId)
    if (!targetFile.exists() || !targetFile.isFile) return ""
    if (safeOffset >= targetFile.length()) return ""
    return try {
      RandomAccessFile(targetFile, "r").use { raf ->
        raf.seek(safeOffset)
        val toRead = minOf(
          safeMax.toLong(),
          (targetFile.length() - safeOffset).coerceAtLeast(0L),
        ).toInt()
        if (toRead <= 0) return ""
        val buffer = ByteArray(toRead)
        // A single read may return fewer bytes than requested, so the buffer is trimmed to
        // readCount and no zero padding gets encoded.
        val readCount = raf.read(buffer, 0, buffer.size)
        if (readCount <= 0) return ""
        val bytes =
          if (readCount == buffer.size) {
            buffer
          } else {
            buffer.copyOf(readCount)
          }
        Base64.encodeToString(bytes, Base64.NO_WRAP)
      }
    } catch (_: Throwable) {
      ""
    }
  }

  /**
   * A blank token clears unconditionally, while a non-blank token must match the stored one, so a
   * caller holding an older token cannot erase a newer share. On a match it deletes the whole
   * cache root, not just the token directory, and then drops the token.
   */
  fun clearPendingPayload(context: Context, token: String?): Boolean {
    val applicationContext = context.applicationContext
    val normalizedToken = normalizedString(token)
    val currentToken = applicationContext
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_TOKEN, "")
      ?.trim()
      .orEmpty()
    if (normalizedToken.isNotBlank() && normalizedToken != currentToken) {
      return false
    }
    deleteRecursively(File(applicationContext.cacheDir, ROOT_DIR))
    applicationContext
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .remove(KEY_TOKEN)
      .apply()
    return true
  }

  /**
   * A missing file or unparsable JSON gives null here, and the public readers turn that null into
   * an empty string.
   */
  private fun readPendingPayload(context: Context): JSONObject? {
    val token = context.applicationContext
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_TOKEN, "")
      ?.trim()
      .orEmpty()
    if (token.isBlank()) return null
    val payloadFile = File(File(File(context.applicationContext.cacheDir, ROOT_DIR), token), "payload.json")
    if (!payloadFile.exists() || !payloadFile.isFile) return null
    return try {
      JSONObject(payloadFile.readText(Charsets.UTF_8))
    } catch (_: Throwable) {
      null
    }
  }

  private fun isShareIntent(intent: Intent?): Boolean {
    val action = intent?.action ?: return false
    return action == Intent.ACTION_SEND || action == Intent.ACTION_SEND_MULTIPLE
  }

  private fun collectSharedUris(intent: Intent, action: String): List<Uri> {
    // A LinkedHashSet keeps URIs in the order they are found and drops duplicates, so a stream
    // listed in both EXTRA_STREAM and clipData is copied once.
    val uris = LinkedHashSet<Uri>()
    if (action == Intent.ACTION_SEND) {
      val single = try {
        // API 33 added the typed getParcelableExtra, and older releases use the untyped form. A
        // malformed extra yields null instead of aborting the staging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
          @Suppress("DEPRECATION")
          intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        }
      } catch (_: Throwable) {
        null
      }
      if (single != null) uris.add(single)
      intent.clipData?.let { clipData ->
        addClipUris(uris, clipData)
      }
    } else if (action == Intent.ACTION_SEND_MULTIPLE) {
      val multiple = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
          @Suppress("DEPRECATION")
          intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        }
      } catch (_: Throwable) {
        null
      }
      multiple?.forEach { if (it != null) uris.add(it) }
      intent.clipData?.let { clipData ->
        addClipUris(uris, clipData)
      }
    }
    return uris.toList()
  }

  private fun addClipUris(target: MutableSet<Uri>, clipData: ClipData) {
    for (index in 0 until clipData.itemCount) {
      val uri = clipData.getItemAt(index)?.uri ?: continue
      target.add(uri)
    }
  }

  private fun copySharedUri(
    resolver: ContentResolver,
    pendingDir: File,
    uri: Uri,
    index: Int,
  ): JSONObject? {
    val mimeType = resolver.getType(uri)
    val extension = guessExtension(mimeType, uri)
    // For example, index 2 with a path ending in photo.jpeg gives shared-2.jpeg. With no path
    // extension and type image/png, it gives shared-2.png.
    val fileId = if (extension.isNotBlank()) "shared-$index.$extension" else "shared-$index"
    val outFile = File(pendingDir, fileId)
    // When the resolver returns no stream, no file is created and null keeps the entry out of the
    // list.
    resolver.openInputStream(uri)?.use { inputStream ->
      outFile.outputStream().use { outputStream ->
        inputStream.copyTo(outputStream)
      }
    } ?: return null
    return JSONObject().apply {
      put("id", fileId)
      put("name", guessDisplayName(uri, index))
      // A blank or null type falls back to application/octet-stream.
      put("type", normalizedString(resolver.getType(uri)).ifBlank { "application/octet-stream" })
      put("size", outFile.length())
    }
  }

  /**
   * The name comes from the URI's last path segment rather than a provider query, so for a content
   * URI it is whatever the provider put last in the path.
   */
  private fun guessDisplayName(uri: Uri, index: Int): String {
    val fromPath = uri.lastPathSegment
      ?.substringAfterLast('/')
      .orEmpty()
      .trim()
    return if (fromPath.isNotBlank()) fromPath else "shared-$index"
  }

  /**
   * A path extension of up to 10 characters wins, so report.final.pdf gives pdf. A longer
   * extension, or none, falls back to the fixed MIME table. Unknown types give an empty string, so
   * the id has no dot.
   */
  private fun guessExtension(mimeType: String?, uri: Uri): String {
    val fromPath = uri.lastPathSegment
      ?.substringAfterLast('.', "")
      .orEmpty()
      .trim()
    if (fromPath.isNotBlank() && fromPath.length <= 10) return fromPath
    return when (normalizedString(mimeType).lowercase(Locale.ROOT)) {
      "image/jpeg" -> "jpg"
      "image/png" -> "png"
      "image/webp" -> "webp"
      "image/gif" -> "gif"
      "video/mp4" -> "mp4"
      "audio/mpeg" -> "mp3"
      "application/pdf" -> "pdf"
      else -> ""
    }
  }

  /**
   * Children are deleted first because File.delete cannot remove a non-empty directory. Failures
   * are ignored, so leftovers may remain.
   */
  private fun deleteRecursively(target: File?) {
    if (target == null || !target.exists()) return
    if (target.isDirectory) {
      target.listFiles()?.forEach { child ->
        deleteRecursively(child)
      }
    }
    try {
      target.delete()
    } catch (_: Throwable) {
    }
  }
}
