/*
 * Turns attachment URLs from the server into absolute URLs on the backend's HTTP base and builds
 * GET requests for them. buildSecureUrl rewrites public upload paths onto the secure attachment
 * prefix. It re-encodes each path segment after normalizeRelativePath has rejected dot, backslash
 * and NUL segments. buildAuthorizedRequest then adds the user and client identity headers only
 * when the resulting URL matches the backend's scheme, host and effective port, so requests to
 * other hosts go out without them.
 */
package com.jallador.dialogeon.chat

import android.content.Context
import android.net.Uri
import com.jallador.dialogeon.BackendConfig
import com.jallador.dialogeon.UserIdentity
import okhttp3.Request

/**
 * Строит URL вложений чата так, чтобы он вел на защищенный
 * HTTP-endpoint, даже если сервер вернул публичный путь /public/chat-uploads/...
 */
object ChatAttachmentAccess {

    @JvmStatic
    fun buildSecureUrl(context: Context, rawUrl: String?): String? {
        // Null and whitespace-only input both yield null, so callers get one signal for a missing
        // URL.
        val raw = rawUrl?.trim().orEmpty()
        if (raw.isBlank()) return null

        val appContext = context.applicationContext
        val baseUrl = BackendConfig.getHttpBaseUrl(appContext).trimEnd('/')
        // A parse failure leaves path empty, which sends the input to the else branch.
        val parsedUri = runCatching { Uri.parse(raw) }.getOrNull()
        val path = parsedUri?.encodedPath.orEmpty()

        return when {
            // Secure paths are kept as given; a bare /api/chat/attachment/a.png only gets the base
            // URL prepended.
            path.startsWith(SECURE_PREFIX) -> {
                val hasScheme = parsedUri?.scheme?.isNotBlank() == true
                if (hasScheme) raw else "$baseUrl$raw"
            }

            // Example: /public/chat-uploads/room%201/a.png becomes base +
            // /api/chat/attachment/room%201/a.png, since each segment is decoded to "room 1" and
            // encoded again; one rejected segment makes the whole result null.
            path.startsWith(PUBLIC_PREFIX) -> {
                val relativePath = path.removePrefix(PUBLIC_PREFIX)
                val normalizedPath = normalizeRelativePath(relativePath) ?: return null
                val encodedSegments = normalizedPath
                    .split('/')
                    .joinToString(separator = "/") { Uri.encode(it) }
                "$baseUrl$SECURE_PREFIX$encodedSegments"
            }

            else -> {
                // Absolute URLs on any scheme pass through untouched.
                if (parsedUri?.scheme?.isNotBlank() == true) {
                    raw
                } else {
                    val normalizedPath = normalizeRelativePath(raw.trimStart('/'))
                    if (normalizedPath != null) {
                        val encodedSegments = normalizedPath
                            .split('/')
                            .joinToString(separator = "/") { Uri.encode(it) }
                        "$baseUrl/$encodedSegments"
                    } else {
                        "$baseUrl/${raw.trimStart('/')}"
                    }
                }
            }
        }
    }

    @JvmStatic
    fun buildAuthorizedRequest(context: Context, rawUrl: String): Request {
        val appContext = context.applicationContext
        val url = buildSecureUrl(appContext, rawUrl)?.trim().orEmpty()
        // Thrown when buildSecureUrl returns null, which includes blank input and public paths
        // with a rejected segment.
        if (url.isBlank()) throw IllegalArgumentException("Attachment URL missing")

        val builder = Request.Builder()
            .url(url)
            .get()

        return if (isBackendUrl(appContext, url)) {
            applyAuthHeaders(appContext, builder).build()
        } else {
            builder.build()
        }
    }

    /**
     * Returns false if either URL fails to parse or the base host is blank.
     */
    private fun isBackendUrl(appContext: Context, url: String): Boolean {
        val base = runCatching { Uri.parse(BackendConfig.getHttpBaseUrl(appContext).trim()) }.getOrNull()
            ?: return false
        val target = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val baseHost = base.host?.takeIf { it.isNotBlank() } ?: return false
        return target.scheme.equals(base.scheme, ignoreCase = true) &&
                baseHost.equals(target.host, ignoreCase = true) &&
                effectivePort(target) == effectivePort(base)
    }

    private fun effectivePort(uri: Uri): Int {
        if (uri.port != -1) return uri.port
        return when (uri.scheme?.lowercase()) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }
    }

    /**
     * Each header is added only when its trimmed value is non-blank; Request.Builder.header
     * replaces any earlier value of the same name.
     */
    @JvmStatic
    fun applyAuthHeaders(
        context: Context,
        builder: Request.Builder,
    ): Request.Builder {
        val appContext = context.applicationContext
        val userId = UserIdentity.getUserId(appContext).trim()
        val clientId = UserIdentity.getOrCreateClientId(appContext).trim()

        if (userId.isNotBlank()) {
            builder.header("X-Dialogeon-User-Id", userId)
        }
        if (clientId.isNotBlank()) {
            builder.header("X-Dialogeon-Client-Id", clientId)
        }
        return builder
    }

    /**
     * Drops blank segments, then percent-decodes and trims each one, so encoded forms such as
     * %2E%2E are checked as well.
     */
    private fun normalizeRelativePath(raw: String): String? {
        val segments = raw
            .split('/')
            .filter { it.isNotBlank() }

        if (segments.isEmpty()) return null

        val normalizedSegments = segments.map { segment ->
            val decoded = runCatching { Uri.decode(segment) }.getOrDefault(segment).trim()
            if (
                decoded.isBlank() ||
                decoded == "." ||
                decoded == ".." ||
                decoded.contains('\\') ||
                decoded.contains('\u0000')
            ) {
                // Because map is inline, this returns null from normalizeRelativePath itself and
                // discards the whole path, not just the segment.
                return null
            }
            decoded
        }

        return normalizedSegments.joinToString(separator = "/")
    }

    private const val PUBLIC_PREFIX = "/public/chat-uploads/"
    private const val SECURE_PREFIX = "/api/chat/attachment/"
}
