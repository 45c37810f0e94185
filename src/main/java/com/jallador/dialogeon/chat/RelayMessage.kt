/*
 * Holds one message sent from one user to another; since every field has a default, the class can
 * be built with no arguments.
 */
package com.jallador.dialogeon.chat

data class RelayMessage(
    val id: String = "",
    val fromUserId: String = "",
    val fromName: String = "",
    val toUserId: String = "",
    val text: String = "",
    val ts: Long = 0
)
