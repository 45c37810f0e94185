package com.jallador.dialogeon.chat

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.Toast

/** Opens, downloads or copies a chat attachment through its secure URL. */
object ChatAttachmentFileOpener {

    @JvmStatic
    fun open(activity: Activity, attachment: ChatAttachment) {
        val url = ChatAttachmentAccess.buildSecureUrl(activity, attachment.url) ?: return
        runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }.onFailure {
            Toast.makeText(activity, "Open failed", Toast.LENGTH_SHORT).show()
        }
    }

    /** Queues the file in DownloadManager with the same auth headers the image loader sends. */
    @JvmStatic
    fun download(activity: Activity, attachment: ChatAttachment) {
        runCatching {
            val request = ChatAttachmentAccess.buildAuthorizedRequest(activity, attachment.url)
            val req = DownloadManager.Request(Uri.parse(request.url.toString())).apply {
                request.headers.forEach { (name, value) -> addRequestHeader(name, value) }
                setTitle(attachment.fileName)
                setMimeType(attachment.mimeType)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, attachment.fileName.ifBlank { "attachment" })
            }
            (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
            Toast.makeText(activity, "Downloading", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(activity, "Download failed", Toast.LENGTH_SHORT).show()
        }
    }

    @JvmStatic
    fun copyToClipboard(activity: Activity, attachment: ChatAttachment) {
        val url = ChatAttachmentAccess.buildSecureUrl(activity, attachment.url) ?: return
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        cm.setPrimaryClip(ClipData.newPlainText(attachment.fileName, url))
        Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show()
    }
}
