package com.jallador.dialogeon.chat

/** A sent message waiting in ChatStore's outbox until the server acks it. */
data class PendingOutgoingChat(
    val id: String,
    val toUserId: String,
    val text: String,
    val ts: Long,
    val replyToId: String? = null,
    val replyPreviewText: String? = null,
    val attachment: ChatAttachment? = null,
    val lastAttemptAt: Long = 0L,
    val attemptCount: Int = 0,
)
