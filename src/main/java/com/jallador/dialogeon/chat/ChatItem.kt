/*
 * Holds one chat message's immutable data: direction, text, timestamp, reply link, attachment, and
 * deleted, edited, delivered and read state.
 */
package com.jallador.dialogeon.chat

/**
 * JvmOverloads gives Java callers overloads that omit trailing defaulted parameters, but only up
 * to the first required one after them; changedAt defaults to ts, and deliveredAt and readAt
 * default to zero.
 */
data class ChatItem @JvmOverloads constructor(
    val id: String,
    val peerUserId: String,
    val peerName: String? = null,
    val isOutgoing: Boolean,
    val text: String,
    val ts: Long,
    val replyToId: String? = null,
    val replyPreviewText: String? = null,
    val attachment: ChatAttachment? = null,
    val isDeleted: Boolean = false,
    val isEdited: Boolean = false,
    val changedAt: Long = ts,
    val deliveredAt: Long = 0L,
    val readAt: Long = 0L
)
