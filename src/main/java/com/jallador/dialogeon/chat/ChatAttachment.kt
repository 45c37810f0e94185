/*
 * Holds one chat attachment's metadata and treats it as an image when either its kind or MIME type
 * says so.
 */
package com.jallador.dialogeon.chat

data class ChatAttachment(
    val kind: String,
    val url: String,
    val fileName: String,
    val mimeType: String? = null,
    val sizeBytes: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
) {
    val isImage: Boolean
        get() = kind.equals("image", ignoreCase = true) ||
                mimeType?.startsWith("image/", ignoreCase = true) == true
}
