/*
 * Loads remote chat images into ImageViews through three tiers: an in-memory LRU of preview
 * bitmaps, a disk folder of downscaled preview files and a disk folder of downloaded originals,
 * both named by the SHA-256 hex of the trimmed URL. A preview request checks the view's current
 * bitmap, then memory, then joins previewInFlight; only the first caller runs ensurePreviewFile,
 * which calls ensureOriginalFile to download when needed and writes a sampled RGB_565 copy.
 * Full-size requests bypass the memory cache and decode the original as ARGB_8888. Results are
 * posted to each waiting view only if its tag still matches, so a rebound view does not show
 * another URL's image.
 */
package com.jallador.dialogeon.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import okhttp3.OkHttpClient

object RemoteImageLoader {
    /**
     * Decode targets are edge lengths in pixels; previews are clamped to 128..384 and full images
     * to at most 2048.
     */
    private const val MAX_PREVIEW_TARGET_PX = 384
    private const val MAX_FULL_TARGET_PX = 2048
    private const val FALLBACK_PREVIEW_TARGET_PX = 320
    private const val FALLBACK_FULL_TARGET_PX = 1600
    private const val PREVIEW_CACHE_DIR = "chat_image_previews"
    private const val ORIGINAL_CACHE_DIR = "chat_image_originals"
    /**
     * A disk folder is pruned only once it holds more than its max count, deleting the oldest
     * files down to the trim count, e.g. 161 previews become 120.
     */
    private const val DISK_CACHE_MAX_FILES = 160
    private const val DISK_CACHE_TRIM_TO = 120
    private const val ORIGINAL_CACHE_MAX_FILES = 80
    private const val ORIGINAL_CACHE_TRIM_TO = 60

    /**
     * One waiting caller: a weak reference so a queued load does not keep a discarded view alive,
     * the tag the view must still carry when the result arrives, and an optional callback given
     * the bitmap or null.
     */
    private data class RequestTarget(
        val imageViewRef: WeakReference<ImageView>,
        val requestTag: String,
        val onClickReady: ((Bitmap?) -> Unit)?,
    )

    private val client = OkHttpClient()
    /**
     * Previews, prewarming and full loads use separate executors, so work queued on one does not
     * wait behind the others' threads; prewarming runs one URL at a time.
     */
    private val previewIo = Executors.newFixedThreadPool(4)
    private val prewarmIo = Executors.newSingleThreadExecutor()
    private val fullIo = Executors.newFixedThreadPool(2)
    /**
     * Bounded at 96 MiB of bitmap bytes; every access in this object is wrapped in
     * synchronized(previewCache).
     */
    private val previewCache = object : LruCache<String, Bitmap>(96 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount.coerceAtLeast(1)
    }
    /**
     * Presence of a list for a URL means a load is running; the list is removed when that load
     * finishes and its waiters are notified.
     */
    private val previewInFlight = ConcurrentHashMap<String, MutableList<RequestTarget>>()
    private val fullInFlight = ConcurrentHashMap<String, MutableList<RequestTarget>>()
    /**
     * Per-URL monitors for the disk-writing steps; an entry exists only around a write and is
     * removed in finally.
     */
    private val previewLocks = ConcurrentHashMap<String, Any>()
    private val originalLocks = ConcurrentHashMap<String, Any>()
    /**
     * add returns false for a URL already scheduled, so each URL is prewarmed once until evict
     * clears it.
     */
    private val warmedPreviews = ConcurrentHashMap.newKeySet<String>()

    @JvmStatic
    fun evict(url: String?) {
        // Clears only in-memory state; files on disk are kept, so a later load can still be served
        // from them. If a load is running, its waiter list is dropped here and the finishing load
        // finds no one to notify.
        val key = url.orEmpty().trim()
        if (key.isBlank()) return
        synchronized(previewCache) {
            previewCache.remove(key)
        }
        previewInFlight.remove(key)
        fullInFlight.remove(key)
        previewLocks.remove(key)
        originalLocks.remove(key)
        warmedPreviews.remove(key)
    }

    @JvmStatic
    fun prewarmPreview(context: Context, url: String?) {
        val normalized = url.orEmpty().trim()
        if (normalized.isBlank() || !warmedPreviews.add(normalized)) return
        val appContext = context.applicationContext
        // Errors are swallowed, and the URL stays marked, so a failed prewarm is not retried until
        // evicted.
        prewarmIo.execute {
            runCatching {
                // Uses the maximum preview size since no view exists; later preview loads reuse
                // whatever file exists, whatever size they ask for.
                val preview = ensurePreviewFile(
                    context = appContext,
                    url = normalized,
                    targetPx = MAX_PREVIEW_TARGET_PX,
                )
                // When the preview file already existed, this decode is what fills the memory
                // cache.
                loadPreviewBitmapFromFile(preview)?.let { bitmap ->
                    if (!bitmap.isRecycled) {
                        synchronized(previewCache) {
                            previewCache.put(normalized, bitmap)
                        }
                    }
                }
            }
        }
    }

    @JvmStatic
    fun loadInto(imageView: ImageView, url: String, onClickReady: ((Bitmap?) -> Unit)? = null) {
        // Always loads the preview; full resolution only comes from loadFullInto.
        loadPreviewInto(imageView, url, onClickReady)
    }

    @JvmStatic
    fun loadFullInto(imageView: ImageView, url: String, onClickReady: ((Bitmap?) -> Unit)? = null) {
        val normalized = url.trim()
        // The prefix keeps this tag distinct from the preview tag for the same URL, so a late
        // preview result is not applied over a full image in the same view, and vice versa.
        val requestTag = "full|$normalized"
        val previousTag = imageView.tag as? String
        // A blank URL clears the view and its tag, and the callback gets null at once.
        if (normalized.isBlank()) {
            imageView.tag = null
            imageView.setImageDrawable(null)
            onClickReady?.invoke(null)
            return
        }
        imageView.tag = requestTag
        val currentDrawableBitmap = (imageView.drawable as? BitmapDrawable)?.bitmap
        // The view is already showing this request's bitmap, e.g. on rebinding the same item, so
        // it is reused without a load.
        if (previousTag == requestTag && currentDrawableBitmap != null && !currentDrawableBitmap.isRecycled) {
            onClickReady?.invoke(currentDrawableBitmap)
            return
        }
        // Clearing only on a change of request stops a stale image from another URL showing while
        // this one loads.
        if (previousTag != requestTag) {
            imageView.setImageDrawable(null)
        }
        // Only the first waiter for a URL starts the load; later ones are notified with it.
        val shouldStartLoad = fullInFlight.compute(normalized) { _, queued ->
            val list = queued ?: mutableListOf()
            list.add(
                RequestTarget(
                    imageViewRef = WeakReference(imageView),
                    requestTag = requestTag,
                    onClickReady = onClickReady,
                ),
            )
            list
        }?.size == 1
        if (!shouldStartLoad) return

        val appContext = imageView.context.applicationContext
        // Measured on the calling thread, before the work moves to the executor.
        val resolvedSize = resolveFullDecodeSizePx(imageView)
        fullIo.execute {
            // Any failure in download or decode becomes a null bitmap, which waiters still receive
            // through their callbacks.
            val bitmap = runCatching {
                val original = ensureOriginalFile(appContext, normalized)
                decodeSampledFile(
                    file = original,
                    targetPx = resolvedSize,
                    preferArgb8888 = true,
                )
            }.getOrNull()

            // Removing the list before notifying means a request arriving after this point starts
            // a fresh load instead of joining a finished one.
            val waiters = fullInFlight.remove(normalized).orEmpty()
            waiters.forEach { target ->
                val view = target.imageViewRef.get() ?: return@forEach
                // post runs the update on the view's UI thread; the tag check drops results for
                // views since bound to another request. On failure the view keeps its drawable and
                // the callback gets null.
                view.post {
                    if (view.tag == target.requestTag) {
                        bitmap?.let { view.setImageBitmap(it) }
                        target.onClickReady?.invoke(bitmap)
                    }
                }
            }
        }
    }

    private fun loadPreviewInto(imageView: ImageView, url: String, onClickReady: ((Bitmap?) -> Unit)?) {
        val normalized = url.trim()
        val previousTag = imageView.tag as? String
        if (normalized.isBlank()) {
            imageView.tag = null
            imageView.setImageDrawable(null)
            onClickReady?.invoke(null)
            return
        }
        // Preview requests tag the view with the bare URL.
        imageView.tag = normalized
        val currentDrawableBitmap = (imageView.drawable as? BitmapDrawable)?.bitmap
        if (previousTag == normalized && currentDrawableBitmap != null && !currentDrawableBitmap.isRecycled) {
            onClickReady?.invoke(currentDrawableBitmap)
            return
        }
        val cached = synchronized(previewCache) {
            previewCache.get(normalized)
        }
        // A memory hit is served synchronously, with no executor involved.
        if (cached != null && !cached.isRecycled) {
            imageView.setImageBitmap(cached)
            onClickReady?.invoke(cached)
            return
        }
        if (previousTag != normalized) {
            imageView.setImageDrawable(null)
        }

        val shouldStartLoad = previewInFlight.compute(normalized) { _, queued ->
            val list = queued ?: mutableListOf()
            list.add(
                RequestTarget(
                    imageViewRef = WeakReference(imageView),
                    requestTag = normalized,
                    onClickReady = onClickReady,
                ),
            )
            list
        }?.size == 1
        if (!shouldStartLoad) return

        val appContext = imageView.context.applicationContext
        val resolvedSize = resolvePreviewDecodeSizePx(imageView)
        previewIo.execute {
            val bitmap = runCatching {
                val preview = ensurePreviewFile(
                    context = appContext,
                    url = normalized,
                    targetPx = resolvedSize,
                )
                // also returns the bitmap to the waiters after caching it.
                loadPreviewBitmapFromFile(preview)?.also { bitmap ->
                    if (!bitmap.isRecycled) {
                        synchronized(previewCache) {
                            previewCache.put(normalized, bitmap)
                        }
                    }
                }
            }.getOrNull()

            val waiters = previewInFlight.remove(normalized).orEmpty()
            waiters.forEach { target ->
                val view = target.imageViewRef.get() ?: return@forEach
                view.post {
                    if (view.tag == target.requestTag) {
                        bitmap?.let { view.setImageBitmap(it) }
                        target.onClickReady?.invoke(bitmap)
                    }
                }
            }
        }
    }

    /**
     * Takes the largest positive value among measured size, layout params and max dimensions, so 0
     * before layout or negative MATCH_PARENT/WRAP_CONTENT values are ignored. E.g. positives 200
     * and 150 give 200, a lone 90 becomes 128, 1000 becomes 384, and none at all gives 320.
     */
    private fun resolvePreviewDecodeSizePx(imageView: ImageView): Int {
        val candidates = listOf(
            imageView.width,
            imageView.height,
            imageView.layoutParams?.width ?: 0,
            imageView.layoutParams?.height ?: 0,
            imageView.maxWidth,
            imageView.maxHeight,
        ).filter { it > 0 }
        val base = candidates.maxOrNull() ?: FALLBACK_PREVIEW_TARGET_PX
        return base.coerceIn(128, MAX_PREVIEW_TARGET_PX)
    }

    private fun resolveFullDecodeSizePx(imageView: ImageView): Int {
        val displayMetrics = imageView.resources.displayMetrics
        // The 1600 fallback is a floor here, so the result is at least 1600; e.g. a 1080x2400
        // screen gives 2400, clamped to 2048.
        val base = maxOf(
            imageView.width,
            imageView.height,
            displayMetrics.widthPixels,
            displayMetrics.heightPixels,
            FALLBACK_FULL_TARGET_PX,
        )
        return base.coerceIn(512, MAX_FULL_TARGET_PX)
    }

    /**
     * Double-checked: the fast path skips locking, and the check is repeated under the lock
     * because another thread may have written the file while this one waited. Touching
     * lastModified marks the file as recent for pruneDiskCache.
     */
    private fun ensurePreviewFile(context: Context, url: String, targetPx: Int): File {
        val preview = previewCacheFile(context, url)
        if (preview.isFile && preview.length() > 0L) {
            preview.setLastModified(System.currentTimeMillis())
            return preview
        }
        val lock = previewLocks.computeIfAbsent(url) { Any() }
        synchronized(lock) {
            try {
                if (preview.isFile && preview.length() > 0L) {
                    preview.setLastModified(System.currentTimeMillis())
                    return preview
                }
                val original = ensureOriginalFile(context, url)
                // RGB_565 has no alpha channel, so saveBitmap stores these previews as JPEG at
                // quality 90.
                val decoded = decodeSampledFile(original, targetPx, preferArgb8888 = false)
                    ?: error("Failed to decode preview")
                saveBitmap(decoded, preview)
                synchronized(previewCache) {
                    previewCache.put(url, decoded)
                }
                preview.setLastModified(System.currentTimeMillis())
                preview.parentFile?.let { cacheDir ->
                    pruneDiskCache(
                        dir = cacheDir,
                        maxFiles = DISK_CACHE_MAX_FILES,
                        trimTo = DISK_CACHE_TRIM_TO,
                    )
                }
                return preview
            } finally {
                // remove(url, lock) deletes the entry only if it still maps to this object, so the
                // map does not keep one entry per URL ever loaded.
                previewLocks.remove(url, lock)
            }
        }
    }

    private fun ensureOriginalFile(context: Context, url: String): File {
        val original = originalCacheFile(context, url)
        if (original.isFile && original.length() > 0L) {
            original.setLastModified(System.currentTimeMillis())
            return original
        }
        val lock = originalLocks.computeIfAbsent(url) { Any() }
        synchronized(lock) {
            try {
                if (original.isFile && original.length() > 0L) {
                    original.setLastModified(System.currentTimeMillis())
                    return original
                }
                val cacheDir = original.parentFile ?: error("Missing original cache dir")
                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    error("Failed to create original cache dir")
                }
                // The call runs synchronously on the calling worker thread; exceptions propagate
                // to the caller's runCatching.
                val request = ChatAttachmentAccess.buildAuthorizedRequest(context, url)
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) error("HTTP ${response.code}")
                    // The whole body is read into memory before anything is written.
                    val bytes = response.body?.bytes() ?: error("Attachment body missing")
                    // Writing to a .tmp name and renaming means the cached name is not filled
                    // partially by this write.
                    val temp = File(cacheDir, "${original.name}.tmp")
                    FileOutputStream(temp).use { stream ->
                        stream.write(bytes)
                        stream.flush()
                    }
                    // If the rename fails, the temp file is copied over the target and then
                    // deleted.
                    if (!temp.renameTo(original)) {
                        temp.copyTo(original, overwrite = true)
                        temp.delete()
                    }
                    original.setLastModified(System.currentTimeMillis())
                    pruneDiskCache(
                        dir = cacheDir,
                        maxFiles = ORIGINAL_CACHE_MAX_FILES,
                        trimTo = ORIGINAL_CACHE_TRIM_TO,
                    )
                }
                return original
            } finally {
                originalLocks.remove(url, lock)
            }
        }
    }

    /**
     * Preview files are already downscaled, so they are decoded without sampling, as RGB_565.
     */
    private fun loadPreviewBitmapFromFile(file: File): Bitmap? {
        if (!file.isFile || file.length() <= 0L) return null
        file.setLastModified(System.currentTimeMillis())
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    private fun decodeSampledFile(
        file: File,
        targetPx: Int,
        preferArgb8888: Boolean,
    ): Bitmap? {
        if (!file.isFile || file.length() <= 0L) return null
        // The first pass reads only the dimensions, without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val sampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, targetPx)
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = if (preferArgb8888) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
        }
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    /**
     * Doubles the power-of-two sample while both halved edges divided by it stay at least the
     * target. E.g. 4000x3000 at 384: halves 2000x1500; at 2 they give 1000x750, at 4 500x375, and
     * 375 < 384 stops it at 4, decoding about 1000x750.
     */
    private fun calculateInSampleSize(width: Int, height: Int, targetPx: Int): Int {
        // Failed bounds decodes report non-positive sizes, which fall back to no sampling.
        if (width <= 0 || height <= 0 || targetPx <= 0) return 1
        var sampleSize = 1
        var halfWidth = width / 2
        var halfHeight = height / 2
        while (halfWidth / sampleSize >= targetPx && halfHeight / sampleSize >= targetPx) {
            sampleSize *= 2
        }
        return sampleSize.coerceAtLeast(1)
    }

    /**
     * Returns without writing if the folder can't be made; on any write error the temp file is
     * deleted and the error rethrown.
     */
    private fun saveBitmap(bitmap: Bitmap, file: File) {
        val dir = file.parentFile ?: return
        if (!dir.exists() && !dir.mkdirs()) return
        val temp = File(dir, "${file.name}.tmp")
        try {
            FileOutputStream(temp).use { stream ->
                val format = if (bitmap.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                val quality = if (bitmap.hasAlpha()) 100 else 90
                bitmap.compress(format, quality, stream)
                stream.flush()
            }
            if (!temp.renameTo(file)) {
                temp.copyTo(file, overwrite = true)
                temp.delete()
            }
        } catch (t: Throwable) {
            temp.delete()
            throw t
        }
    }

    /**
     * Hashing gives a fixed 64-character hex name that is valid on the filesystem, and the same
     * URL always maps to the same file.
     */
    private fun previewCacheFile(context: Context, url: String): File {
        val cacheDir = File(context.cacheDir, PREVIEW_CACHE_DIR)
        return File(cacheDir, "${sha256(url)}.preview")
    }

    private fun originalCacheFile(context: Context, url: String): File {
        val cacheDir = File(context.cacheDir, ORIGINAL_CACHE_DIR)
        return File(cacheDir, "${sha256(url)}.bin")
    }

    private fun pruneDiskCache(dir: File, maxFiles: Int, trimTo: Int) {
        // The list includes .tmp files in the folder, which count toward the limit like any other
        // file.
        val files = dir.listFiles()?.filter { it.isFile }.orEmpty()
        if (files.size <= maxFiles) return
        val removeCount = (files.size - trimTo).coerceAtLeast(0)
        // Sorted oldest first by lastModified, so files touched recently by a read or write
        // survive longest.
        files.sortedBy { it.lastModified() }
            .take(removeCount)
            .forEach { file ->
                file.delete()
            }
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so 32 digest bytes give 64 characters.
        return buildString(bytes.size * 2) {
            bytes.forEach { byte ->
                append("%02x".format(byte))
            }
        }
    }
}
