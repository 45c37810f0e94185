/*
 * Loads a file picked through a content URI into memory, reads image dimensions from its header,
 * and posts the raw bytes to the backend's chat upload endpoint, turning the JSON reply into a
 * ChatAttachment. prepare reads the file through the ContentResolver under a 50 MB cap and works
 * out its name and MIME type. upload puts user and client IDs plus file metadata in the query
 * string and sends the bytes as the POST body. uploadAsync runs both on a shared thread pool and
 * reports the result through a callback, retrying a failed image once as generic binary.
 */
package com.jallador.dialogeon.chat

import android.content.Context
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import com.jallador.dialogeon.BackendConfig
import com.jallador.dialogeon.UserIdentity
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

object ChatAttachmentUploader {

    /**
     * A cached pool starts a thread for each concurrent upload and reuses idle ones; callbacks run
     * on these pool threads, not on the main thread.
     */
    private val io = Executors.newCachedThreadPool()
    private val client = OkHttpClient()

    /**
     * 52,428,800 bytes.
     */
    private const val MAX_ATTACHMENT_BYTES: Long = 50L * 1024 * 1024

    data class PickedFile(
        val fileName: String,
        val mimeType: String,
        val bytes: ByteArray,
        val width: Int = 0,
        val height: Int = 0,
        val originalMimeType: String? = null,
    ) {
        /**
         * Keeps an existing originalMimeType, otherwise records the current type before replacing
         * it. With zero dimensions, upload then sends width=0 and height=0, and a missing server
         * "kind" defaults to "file".
         */
        fun asGenericFile(): PickedFile {
            return copy(
                mimeType = "application/octet-stream",
                width = 0,
                height = 0,
                originalMimeType = originalMimeType ?: mimeType,
            )
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun prepare(context: Context, uri: Uri): PickedFile {
        val appContext = context.applicationContext
        val resolver = appContext.contentResolver
        // A null or blank type both become application/octet-stream, and surrounding spaces are
        // trimmed, so " image/png " gives "image/png".
        val mimeType = resolver.getType(uri)?.trim().orEmpty().ifBlank { "application/octet-stream" }
        val bytes = resolver.openInputStream(uri)?.use { input ->
            // Read in chunks, so a file over the limit fails once it passes 50 MB and is never
            // loaded whole.
            val data = ByteArrayOutputStream()
            val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
            var count = input.read(chunk)
            while (count >= 0) {
                data.write(chunk, 0, count)
                // The check runs after each write, so at most one extra buffer is read past the
                // limit, and a file of exactly 50 MB passes.
                if (data.size() > MAX_ATTACHMENT_BYTES) {
                    throw IOException("Файл больше 50 МБ")
                }
                count = input.read(chunk)
            }
            data.toByteArray()
        } ?: throw IOException("Cannot read selected file")

        // The name comes from the display name, then the URI's last path segment, then "image" or
        // "file" by MIME type; a URI ending in "/document/42" with no display name gives "42".
        val fileName = queryDisplayName(resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null))
            ?.takeIf { it.isNotBlank() }
            ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
            ?: if (mimeType.startsWith("image/")) "image" else "file"

        var width = 0
        var height = 0
        if (mimeType.startsWith("image/")) {
            val bounds = BitmapFactory.Options().apply {
                // Only the header is parsed and no bitmap is allocated; if decoding fails, the out
                // fields stay negative and are clamped to 0 below.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            width = bounds.outWidth.coerceAtLeast(0)
            height = bounds.outHeight.coerceAtLeast(0)
        }

        return PickedFile(
            fileName = fileName,
            mimeType = mimeType,
            bytes = bytes,
            width = width,
            height = height,
            originalMimeType = mimeType,
        )
    }

    @JvmStatic
    fun uploadAsync(
        context: Context,
        uri: Uri,
        callback: (ChatAttachment?, Throwable?) -> Unit,
    ) {
        val appContext = context.applicationContext
        io.execute {
            val prepared = try {
                prepare(appContext, uri)
            } catch (t: Throwable) {
                callback(null, t)
                return@execute
            }
            try {
                callback(upload(appContext, prepared), null)
            } catch (first: Throwable) {
                if (!prepared.mimeType.startsWith("image/", ignoreCase = true)) {
                    callback(null, first)
                    return@execute
                }
                // Images that fail to upload are retried as a generic binary file.
                val fallback = prepared.asGenericFile()
                try {
                    callback(upload(appContext, fallback), null)
                } catch (t: Throwable) {
                    callback(null, t)
                }
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class, JSONException::class)
    fun upload(context: Context, picked: PickedFile): ChatAttachment {
        val appContext = context.applicationContext
        // require throws IllegalArgumentException rather than IOException; uploadAsync catches
        // Throwable, so this still reaches its callback.
        val userId = UserIdentity.getUserId(appContext).trim()
        val clientId = UserIdentity.getOrCreateClientId(appContext).trim()
        require(userId.isNotBlank()) { "User is not authorized" }
        require(clientId.isNotBlank()) { "clientId missing" }

        // Every key and value is URL-encoded, so a fileName of "my photo.jpg" is sent as
        // "my+photo.jpg".
        val endpoint = buildString {
            append(BackendConfig.getHttpBaseUrl(appContext))
            append("/api/chat/upload?")
            append(
                listOf(
                    "userId" to userId,
                    "clientId" to clientId,
                    "fileName" to picked.fileName,
                    "mimeType" to picked.mimeType,
                    "width" to picked.width.toString(),
                    "height" to picked.height.toString(),
                ).joinToString("&") { (key, value) ->
                    "${encode(key)}=${encode(value)}"
                },
            )
        }

        val request = Request.Builder()
            .url(endpoint)
            .post(picked.bytes.toRequestBody(picked.mimeType.ifBlank { "application/octet-stream" }.toMediaType()))
            .build()

        // execute blocks until the server answers, so this must run off the main thread; use
        // closes the response on every path.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException("Upload failed: HTTP ${response.code} ${body.ifBlank { "HTTP ${response.code}" }}")
            }
            // A non-JSON body throws JSONException here.
            val json = JSONObject(body)
            if (!json.optBoolean("ok", false)) {
                throw IOException(json.optString("message", "Upload failed"))
            }
            val attachmentJson = json.optJSONObject("attachment") ?: throw IOException("Attachment missing in response")
            val url = attachmentJson.optString("url", "").trim()
            if (url.isBlank()) {
                throw IOException("Attachment URL missing")
            }
            // Fields the server returns take precedence; missing ones fall back to the local
            // file's data, and blank name or type strings fall back too.
            return ChatAttachment(
                kind = attachmentJson.optString("kind", if (picked.mimeType.startsWith("image/")) "image" else "file"),
                url = url,
                fileName = attachmentJson.optString("fileName", picked.fileName).ifBlank { picked.fileName },
                mimeType = attachmentJson.optString("mimeType", picked.mimeType).ifBlank { picked.mimeType },
                sizeBytes = attachmentJson.optLong("sizeBytes", picked.bytes.size.toLong()),
                width = attachmentJson.optInt("width", picked.width),
                height = attachmentJson.optInt("height", picked.height),
            )
        }
    }

    private fun encode(value: String): String {
        return URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    /**
     * The cursor is closed by use on every path; the result is null for an empty cursor or a
     * missing column.
     */
    private fun queryDisplayName(cursor: Cursor?): String? {
        if (cursor == null) return null
        cursor.use {
            if (!it.moveToFirst()) return null
            val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index < 0) return null
            return it.getString(index)
        }
    }
}
