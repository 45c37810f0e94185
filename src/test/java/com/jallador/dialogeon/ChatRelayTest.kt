/*
 * Drives ChatRelay against a stub backend with a scripted Peer, covering messages, receipts,
 * edits, deletes, offline queueing, history sync and in-app toasts. Each test signs in so the
 * relay connects, acts through ChatRelay, and reads the outcome from ChatStore or from the frames
 * the peer received. Frames the peer sends are applied asynchronously, so the tests poll with
 * waitFor instead of asserting at once. After each test the relay is stopped and the shared chat
 * state cleared, so one test's connection or open chat cannot leak into the next.
 */
package com.jallador.dialogeon

import android.os.Looper
import com.jallador.dialogeon.chat.ChatItem
import com.jallador.dialogeon.chat.ChatRelay
import com.jallador.dialogeon.chat.ChatStore
import com.jallador.dialogeon.chat.ChatToasts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatRelayTest {
    @get:Rule val stub = StubRule()
    private val ctx get() = stub.context

    @After fun tearDown() {
        ChatRelay.stop()
        ChatToasts.setChatState("", false, false)
    }

    /**
     * Reads the per-peer unread counter from the "chat_unread_v1" preferences under the key
     * "count_<peer>", giving 0 when it is absent.
     */
    private fun unread(peer: String) = ctx.getSharedPreferences("chat_unread_v1", 0).getInt("count_$peer", 0)

    @Test fun twoUsersChatThroughTheRelay() {
        val bob = Peer(stub, "Bob").online()
        val me = signIn(stub, "Alice")

        // The text is trimmed before it is stored and sent, so "  hello bob  " goes out as "hello
        // bob".
        val sent = ChatRelay.send(ctx, bob.userId, "  hello bob  ")!!
        assertEquals("hello bob", ChatStore.getMessage(ctx, bob.userId, sent.id)!!.text)
        assertEquals("hello bob", bob.next("chat.incoming").getString("text"))
        // The pending-outgoing queue empties once the send has gone through the relay. The offline
        // test below shows the queue holding a send while there is no connection.
        waitFor { ChatStore.loadPendingOutgoing(ctx).isEmpty() }

        // An incoming message is acknowledged to its sender with chat.relay.delivered, stored as
        // not outgoing and counted as one unread.
        bob.say(me, "b-1", "hi alice")
        assertEquals("b-1", bob.next("chat.relay.delivered").getString("messageId"))
        assertFalse(ChatStore.getMessage(ctx, bob.userId, "b-1")!!.isOutgoing)
        assertEquals(1, unread(bob.userId))

        assertEquals("hello, bob", ChatRelay.editOwnMessage(ctx, bob.userId, sent.id, "hello, bob")!!.text)
        assertEquals("hello, bob", bob.next("chat.own.edit").getString("text"))
        // Marking the conversation read returns how many messages it marked, here Bob's one
        // message, and tells Bob their ids in chat.relay.read.
        assertEquals(1, ChatRelay.markConversationRead(ctx, bob.userId))
        assertEquals("b-1", bob.next("chat.relay.read").getJSONArray("messageIds").getString(0))

        // t + 1 and t + 2 are distinct times, so each waitFor proves that its own receipt was
        // applied to the sent message.
        val t = sent.ts
        bob.send("chat.delivered", JSONObject().put("toUserId", me).put("messageId", sent.id).put("deliveredAt", t + 1))
        waitFor { ChatStore.getMessage(ctx, bob.userId, sent.id)!!.deliveredAt == t + 1 }
        bob.send("chat.read", JSONObject().put("toUserId", me).put("messageIds", JSONArray().put(sent.id)).put("readAt", t + 2))
        waitFor { ChatStore.getMessage(ctx, bob.userId, sent.id)!!.readAt == t + 2 }
        bob.send("chat.edit", JSONObject().put("toUserId", me).put("messageId", "b-1").put("text", "hi, alice").put("editedAt", System.currentTimeMillis()))
        waitFor { ChatStore.getMessage(ctx, bob.userId, "b-1")!!.text == "hi, alice" }

        // Deleting keeps the message in the store but flags it as deleted, as the last assertion
        // shows.
        assertTrue(ChatRelay.deleteOwnMessage(ctx, bob.userId, sent.id))
        assertEquals(sent.id, bob.next("chat.own.delete").getString("id"))
        assertTrue(ChatStore.getMessage(ctx, bob.userId, sent.id)!!.isDeleted)
    }

    @Test fun offlineSendIsQueuedThenServerSyncAfterReconnectAndIdentityChange() {
        val bob = Peer(stub, "Bob").online()
        val carol = stubUser(stub, "Carol")
        // No WebSocket at this address: the relay's connect fails and it keeps retrying.
        BackendConfig.setWsUrl(ctx, stub.backend.httpBaseUrl().replace("http", "ws") + "/ws")
        val me = signIn(stub, "Alice")
        // Runs the main-looper work queued by sign-in, so the relay starts its failing connect
        // attempts.
        shadowOf(Looper.getMainLooper()).idle()

        ChatRelay.send(ctx, bob.userId, "while offline")!!
        bob.say(me, "b-1", "missed")
        // Gives the unreachable relay time to try. The send must stay queued and Bob must have
        // received nothing.
        Thread.sleep(300)
        assertEquals(1, ChatStore.loadPendingOutgoing(ctx).size)
        assertTrue(bob.all("chat.incoming").isEmpty())

        // Pointing the relay at the stub's WebSocket lets a retry connect. The queued send then
        // goes out and the missed message arrives, which can take several retries, hence the
        // longer wait.
        BackendConfig.setWsUrl(ctx, stub.backend.wsUrl())
        waitFor(20_000, 500) { ChatStore.loadPendingOutgoing(ctx).isEmpty() && ChatStore.getMessage(ctx, bob.userId, "b-1") != null }
        assertEquals("while offline", bob.next("chat.incoming").getString("text"))

        // Bob sends to Carol before the identity switch. After syncIdentityFromWeb the relay comes
        // online as Carol and receives the message, while Alice goes offline.
        bob.say(carol, "b-2", "for carol")
        AccountSessionBridge.syncIdentityFromWeb(ctx, carol, "Carol", null)
        waitFor(20_000, 500) { stub.backend.isOnline(carol) && ChatStore.getMessage(ctx, bob.userId, "b-2") != null }
        assertFalse(stub.backend.isOnline(me))
    }

    @Test fun historySnapshotAndDigestCompare() {
        val bob = Peer(stub, "Bob").online()
        val me = signIn(stub, "Alice")
        val sent = ChatRelay.send(ctx, bob.userId, "one")!!
        waitFor { ChatStore.loadPendingOutgoing(ctx).isEmpty() }

        // The peer asks for this side's history; a request without a limit is ignored.
        for ((id, limit) in listOf("hr-0" to 0, "hr-1" to 10)) {
            bob.send("chat.history.request", JSONObject().put("peerUserId", me).put("requestId", id).put("limit", limit))
        }
        // Only "hr-1" is answered. Its snapshot carries this side's message with out=true, as seen
        // from this side.
        val snap = bob.next("chat.history.snapshot")
        assertEquals("hr-1", snap.getString("requestId"))
        val mine = snap.getJSONArray("messages").getJSONObject(0)
        assertEquals(sent.id, mine.getString("id"))
        assertTrue(mine.getBoolean("out"))

        // Not hydrated yet: opening the chat asks the peer for its history.
        ChatRelay.ensureConversationSync(ctx, bob.userId)
        // While the conversation is not hydrated, ensureConversationSync asks the peer for its
        // full history.
        val req = bob.next("chat.history.request")
        bob.send("chat.history.snapshot", JSONObject().put("toUserId", me).put("requestId", req.getString("requestId"))
            .put("messages", JSONArray().put(JSONObject().put("id", "b-0").put("out", true).put("text", "older").put("ts", 1000L))))
        waitFor { ChatStore.getMessage(ctx, bob.userId, "b-0") != null }
        assertTrue(ChatStore.isHistoryHydrated(ctx, bob.userId))
        assertEquals(listOf("b-0", sent.id), ChatStore.load(ctx, bob.userId).map { it.id })
        assertFalse(ChatStore.getMessage(ctx, bob.userId, "b-0")!!.isOutgoing)

        // Hydrated: a digest is compared instead. The same digest (this side's own) asks nothing more.
        bob.send("chat.history.digest.request", JSONObject().put("peerUserId", me).put("requestId", "pd-1").put("limit", 8))
        // The digest of this side's own two messages is kept and sent back unchanged, so the two
        // digests match.
        val own = bob.next("chat.history.digest.response")
        assertEquals(2, own.getInt("count"))
        ChatRelay.ensureConversationSync(ctx, bob.userId)
        val d1 = bob.next("chat.history.digest.request")
        bob.send("chat.history.digest.response", JSONObject(own.toString()).put("toUserId", me).put("requestId", d1.getString("requestId")))
        // Bob's extra message and its delivered ack give the relay a later frame to handle. The
        // check that follows then shows the matching digest caused no second history request.
        bob.say(me, "b-sync", "after the digest")
        bob.next("chat.relay.delivered")
        assertEquals(1, bob.all("chat.history.request").size)
        // A different digest makes this side fetch the whole history again.
        ChatRelay.ensureConversationSync(ctx, bob.userId)
        // The index 2 takes the second digest request the peer has seen.
        val d2 = bob.next("chat.history.digest.request", 2)
        bob.send("chat.history.digest.response", JSONObject(own.toString()).put("toUserId", me).put("requestId", d2.getString("requestId")).put("digest", "00000000"))
        // A digest that differs from this side's own makes the relay send a second history
        // request.
        bob.next("chat.history.request", 2)
    }

    @Test fun incomingIsToastedOnlyWhileThatChatIsOpenAndScrolledUp() {
        val bob = Peer(stub, "Bob").online()
        val me = signIn(stub, "Alice")
        waitFor { stub.backend.isOnline(me) }
        ShadowToast.reset()
        // Each triple is (peer, chat visible, scrolled to bottom). Only case 0, Bob's chat open
        // and scrolled up, should toast. Scrolled to the bottom, another peer's chat open, or the
        // chat hidden all give no toast.
        val cases = listOf(Triple(bob.userId, true, false), Triple(bob.userId, true, true), Triple("someone-else", true, false), Triple(bob.userId, false, false))
        cases.forEachIndexed { i, (peer, visible, atBottom) ->
            ChatToasts.setChatState(peer, visible, atBottom)
            bob.say(me, "b-$i", "message $i")
            // Waits for the (i+1)th delivered ack, so each message is handled under its own chat
            // state before the state changes.
            bob.next("chat.relay.delivered", i + 1)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Bob: message 0", ShadowToast.getTextOfLatestToast())
        // All four messages count as unread, whatever chat state was set.
        assertEquals(4, unread(bob.userId))
    }

    @Test fun sendAndOwnMessageRulesAndItemOrder() {
        // The only stored message is incoming, so editing or deleting it as one's own must fail
        // and leave it unchanged.
        ChatStore.upsert(ctx, ChatItem("p-1", "1002", null, false, "from the peer", 10L))
        // A blank peer or blank text sends nothing and queues nothing.
        assertNull(ChatRelay.send(ctx, " ", "text"))
        assertNull(ChatRelay.send(ctx, "1002", "   "))
        assertNull(ChatRelay.editOwnMessage(ctx, "1002", "p-1", "changed"))
        assertFalse(ChatRelay.deleteOwnMessage(ctx, "1002", "p-1"))
        assertEquals(listOf("from the peer"), ChatStore.load(ctx, "1002").map { it.text })
        assertTrue(ChatStore.loadPendingOutgoing(ctx).isEmpty())
        // A peer with no messages has nothing to mark, so the call returns 0.
        assertEquals(0, ChatRelay.markConversationRead(ctx, "nobody"))

        val items = listOf(ChatItem("b", "p", null, true, "x", 2L), ChatItem("c", "p", null, true, "x", 1L), ChatItem("a", "p", null, true, "x", 2L))
        // Kotlin's sortedWith is stable, so sorting by ts alone keeps "b" before "a" at ts 2.
        // Adding the id as a tie-breaker puts "a" before "b".
        assertEquals(listOf("c", "b", "a"), items.sortedWith(ChatItemTsComparator()).map { it.id })
        assertEquals(listOf("c", "a", "b"), items.sortedWith(ChatItemTsThenIdComparator(ChatItemTsComparator())).map { it.id })
    }
}
