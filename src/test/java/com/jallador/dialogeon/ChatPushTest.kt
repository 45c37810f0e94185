/*
 * Checks how an incoming "chat_message" push becomes a system notification, which these tests look
 * up by its title. The signed-in user is set up before each test, and the open-chat state that
 * ChatToasts keeps across tests is cleared after each one. The first test follows one push through
 * the notification text, the recent-contacts entry it adds and the shell page a tap opens. The
 * second test covers attachment previews and the pushes that must post nothing.
 */
package com.jallador.dialogeon

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.jallador.dialogeon.chat.ChatToasts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatPushTest {
    @get:Rule val stub = StubRule()
    private lateinit var me: String

    @Before fun signedIn() {
        me = stubUser(stub, "Alice")
        cacheIdentity(me, "Alice")
    }

    /**
     * Resets the shared chat state so that a chat marked open in one test cannot silence pushes in
     * the next.
     */
    @After fun chatClosed() = ChatToasts.setChatState("", false, false)

    /**
     * Keys every posted notification by its title. The !! fails the test if a notification has no
     * title, and two notifications with the same title keep only the last.
     */
    private fun shown(): Map<String, Notification> =
        shadowOf(stub.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .associateBy { it.extras.getString(Notification.EXTRA_TITLE)!! }

    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test fun chatPushNotifiesAndOpensTheShellOnThatPeer() {
        // The newline and the run of spaces collapse to one space, as the next assertion shows:
        // "hi\n  there" becomes "hi there".
        push("type" to "chat_message", "fromUserId" to "2002", "fromName" to "Bob", "toUserId" to me, "text" to "hi\n  there")

        val n = shown()["Bob"]!!
        assertEquals("hi there", text(n))
        assertEquals("Bob", RecentContactsStore.getAll(stub.context).single { it.userId == "2002" }.displayName)
        // Builds MainActivity from the intent saved in the notification's PendingIntent, which is
        // the intent a tap would deliver.
        val shell = Robolectric.buildActivity(MainActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup().get()
        assertEquals(stub.backend.httpBaseUrl() + "/?nativeShell=1&peerUserId=2002&peerName=Bob", loaded(shell))
    }

    @Test fun previewsAndPushesThatPostNothing() {
        push("type" to "chat_message", "fromUserId" to "2003", "fromName" to "Carol", "toUserId" to me, "attachmentKind" to "image")
        // The type "CHAT-MESSAGE" is still taken as a chat message. With no fromName, the title
        // falls back to the sender id "2004".
        push("type" to "CHAT-MESSAGE", "fromUserId" to "2004", "toUserId" to me, "attachmentKind" to "file", "attachmentFileName" to "report.pdf")
        // For another user, from a blank sender, and from the chat that is open (even scrolled up): nothing.
        push("type" to "chat_message", "fromUserId" to "2005", "fromName" to "Dan", "toUserId" to "9999", "text" to "not mine")
        push("type" to "chat_message", "fromUserId" to " ", "fromName" to "Eve", "toUserId" to me, "text" to "no sender")
        ChatToasts.setChatState("2006", true, false)
        push("type" to "chat_message", "fromUserId" to "2006", "fromName" to "Fay", "toUserId" to me, "text" to "open chat")

        val shown = shown()
        // Only the two attachment pushes post, so the set of titles also proves the three later
        // pushes posted nothing.
        assertEquals(setOf("Carol", "2004"), shown.keys)
        assertEquals("Photo", text(shown["Carol"]))
        assertEquals("File: report.pdf", text(shown["2004"]))
        // Pushes that post nothing also add no recent contact.
        assertTrue(RecentContactsStore.getAll(stub.context).none { it.userId in setOf("2005", "2006") })
    }
}
