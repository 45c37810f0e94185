package com.jallador.dialogeon

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.ImageView
import com.jallador.dialogeon.chat.ChatAttachment
import com.jallador.dialogeon.chat.ChatAttachmentAccess
import com.jallador.dialogeon.chat.ChatAttachmentUploader
import com.jallador.dialogeon.chat.ChatRelay
import com.jallador.dialogeon.chat.RemoteImageLoader
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.InputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatAttachmentTest {
    @get:Rule val stub = StubRule()
    private val ctx get() = stub.context

    /** The picker's side: names and types of the picked content:// files (their bytes are registered below). */
    class PickerProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "text/plain"
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    }

    @After fun tearDown() = ChatRelay.stop()

    private fun pick(name: String, bytes: ByteArray?): Uri {
        Robolectric.setupContentProvider(PickerProvider::class.java, "picker")
        val uri = Uri.parse("content://picker/$name")
        if (bytes != null) shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return uri
    }

    private fun upload(uri: Uri) = answer<Pair<ChatAttachment?, Throwable?>> { done -> ChatAttachmentUploader.uploadAsync(ctx, uri) { a, e -> done(a to e) } }

    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    private fun load(url: String): Pair<ImageView, Bitmap?> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = ImageView(activity).also { activity.setContentView(it) }
        return view to answer<Bitmap?> { RemoteImageLoader.loadInto(view, url, it) }
    }

    @Test fun pickedFilesUploadAndTheImageLoadsWithTheAuthHeaders() {
        val me = signIn(stub, "Alice")
        val image = upload(pick("photo.png", png)).first!!
        val file = upload(pick("notes.txt", "some notes".toByteArray())).first!!

        assertEquals(listOf("image", "photo.png", "image/png", 40, 30), listOf(image.kind, image.fileName, image.mimeType, image.width, image.height))
        assertEquals(listOf("file", "notes.txt", "text/plain", 10L), listOf(file.kind, file.fileName, file.mimeType, file.sizeBytes))
        val request = ChatAttachmentAccess.buildAuthorizedRequest(ctx, file.url)
        assertEquals(stub.backend.httpBaseUrl() + file.url, request.url.toString())
        assertEquals(me, request.header("X-Dialogeon-User-Id"))
        assertEquals(UserIdentity.getOrCreateClientId(ctx), request.header("X-Dialogeon-Client-Id"))

        val (view, bitmap) = load(image.url)
        assertEquals(40 to 30, bitmap!!.width to bitmap.height)
        assertTrue(view.drawable != null)
    }

    @Test fun failedUploadsAndLoadsReportTheirError() {
        // Not signed in: the server rejects the upload, and the image's retry as a plain file too.
        val (none, error) = upload(pick("photo.png", png))
        assertNull(none)
        assertTrue(error!!.message!!, error.message!!.startsWith("Upload failed: HTTP 404"))
        // A picked file that can't be read.
        assertTrue(upload(pick("gone.txt", null)).second is java.io.FileNotFoundException)
        // A file over 50 MB is refused once the limit is passed, not read whole first.
        var read = 0L
        val huge = pick("huge.bin", null)
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(huge) {
            object : InputStream() {
                override fun read() = -1
                override fun read(b: ByteArray, off: Int, len: Int) = if (read >= 80L shl 20) -1 else len.also { read += it }
            }
        }
        assertEquals("Файл больше 50 МБ", upload(huge).second!!.message)
        assertTrue(read < 51L shl 20)
        // The attachment server refuses a reader it doesn't know: no image.
        val (view, bitmap) = load("/api/chat/attachment/unknown/photo.png")
        assertNull(bitmap)
        assertNull(view.drawable)
    }

    @Test fun secureUrlRules() {
        val base = stub.backend.httpBaseUrl()
        val cases = mapOf(
            "/public/chat-uploads/f1/my%20file.txt" to "$base/api/chat/attachment/f1/my%20file.txt",
            "$base/api/chat/attachment/f1/a.png" to "$base/api/chat/attachment/f1/a.png",
            "uploads/f1/a.png" to "$base/uploads/f1/a.png",
            "https://cdn.example/a.png" to "https://cdn.example/a.png",
            "/public/chat-uploads/../secret" to null,
            "  " to null,
        )
        for ((raw, secure) in cases) assertEquals(raw, secure, ChatAttachmentAccess.buildSecureUrl(ctx, raw))
        // Headers go only to the backend.
        assertNull(ChatAttachmentAccess.buildAuthorizedRequest(ctx, "https://cdn.example/a.png").header("X-Dialogeon-Client-Id"))
    }
}
