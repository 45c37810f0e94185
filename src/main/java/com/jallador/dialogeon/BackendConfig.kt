/*
 * Holds the backend HTTP, WebSocket, web app and update manifest URLs, each stored in the private
 * "dlg_prefs" preferences with a built-in default. Every getter trims the stored value and falls
 * back to its default when the key is missing or blank, so saving a blank string brings the
 * default back on the next read. Setters trim before saving and use apply(), which updates the
 * in-memory preferences at once and writes to disk in the background. The object also builds a
 * device label from Build fields and reads the app version name.
 */
package com.jallador.dialogeon

import android.content.Context
import android.os.Build

object BackendConfig {
    private const val PREFS = "dlg_prefs"

    // Default production backend values.
    const val DEFAULT_HTTP_BASE_URL = "https://api.backend.example"
    const val DEFAULT_WS_URL = "wss://api.backend.example/ws"
    const val DEFAULT_WEB_APP_URL = "https://web.messenger.example/"
    const val DEFAULT_UPDATE_MANIFEST_URL = "https://updates.example/app/update.json"

    private const val KEY_HTTP_BASE_URL = "backend_http_base_url"
    private const val KEY_WS_URL = "backend_ws_url"
    private const val KEY_WEB_APP_URL = "web_app_url"
    private const val KEY_UPDATE_MANIFEST_URL = "update_manifest_url"

    @JvmStatic
    fun getHttpBaseUrl(context: Context): String {
        // getHttpBaseUrl and getWsUrl repeat the logic of read() inline. For example, a stored "
        // " trims to empty and yields the default.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_HTTP_BASE_URL, DEFAULT_HTTP_BASE_URL)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_HTTP_BASE_URL
    }

    @JvmStatic
    fun getWsUrl(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_WS_URL, DEFAULT_WS_URL)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_WS_URL
    }

    @JvmStatic
    fun setHttpBaseUrl(context: Context, value: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_HTTP_BASE_URL, value.trim())
            .apply()
    }

    @JvmStatic
    fun setWsUrl(context: Context, value: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_WS_URL, value.trim())
            .apply()
    }

    @JvmStatic
    fun getWebAppUrl(context: Context): String = read(context, KEY_WEB_APP_URL, DEFAULT_WEB_APP_URL)

    @JvmStatic
    fun setWebAppUrl(context: Context, value: String) = write(context, KEY_WEB_APP_URL, value)

    @JvmStatic
    fun getUpdateManifestUrl(context: Context): String =
        read(context, KEY_UPDATE_MANIFEST_URL, DEFAULT_UPDATE_MANIFEST_URL)

    @JvmStatic
    fun setUpdateManifestUrl(context: Context, value: String) = write(context, KEY_UPDATE_MANIFEST_URL, value)

    /**
     * Shared by the web app and update manifest URLs. The default is used both when the key is
     * absent and when the stored value trims to blank.
     */
    private fun read(context: Context, key: String, default: String): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, default)
            ?.trim()?.takeIf { it.isNotBlank() } ?: default

    /**
     * Values are trimmed on write as well as on read, so surrounding spaces are never kept in
     * preferences.
     */
    private fun write(context: Context, key: String, value: String) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value.trim()).apply()

    /**
     * Joins manufacturer and model with a space and drops blank parts. For example, a blank
     * manufacturer with model "Pixel" gives "Pixel", and both blank gives "Android".
     */
    @JvmStatic
    val endpointLabel: String get() {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        return listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .trim()
            .ifBlank { "Android" }
    }

    @JvmStatic
    fun getAppVersionName(context: Context): String {
        // Any failure looking up package info, or a null or blank versionName, yields
        // "android-shell".
        return try {
            val pm = context.packageManager
            val pkg = context.packageName
            val info = pm.getPackageInfo(pkg, 0)
            info.versionName?.trim().orEmpty().ifBlank { "android-shell" }
        } catch (_: Throwable) {
            "android-shell"
        }
    }
}
