/*
 * Tests RecentContactsStore and its server sync against the stub backend. Local upserts, renames
 * and removals are pushed to the server, and ServerContactsSync.syncDown pulls the server's list
 * and merges it into the local one. server() reads the stub's list directly to see what reached
 * it, while local() keys the store's contacts by user id. Further tests check the store's own
 * naming rules and the order of the list the UI shows.
 */
package com.jallador.dialogeon

import com.jallador.dialogeon.chat.ChatItem
import com.jallador.dialogeon.chat.ChatStore
import java.util.concurrent.CompletableFuture
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule val stub = StubRule()
    private val ctx get() = stub.context
    private val store = RecentContactsStore

    /** The user's contacts as the stub holds them. */
    private fun server(me: String): Map<String, JSONObject> {
        val items = stub.post("/api/contacts/list", JSONObject().put("userId", me)).getJSONArray("items")
        return (0 until items.length()).map { items.getJSONObject(it) }.associateBy { it.getString("contactUserId") }
    }
    /**
     * Runs a pull and returns the Boolean it reports to its callback.
     */
    private fun syncDown() = answer<Boolean> { ServerContactsSync.syncDown(ctx, it) }
    private fun local() = store.getAll(ctx).associateBy { it.userId }

    @Test fun upsertRenameRemoveReachTheServerAndSyncDownMergesItsList() {
        val me = signInApp()
        store.upsert(ctx, "2001", "Anna", "555 2001", lastInteractedAt = 1000)
        store.upsert(ctx, "2002", "Bob", null, lastInteractedAt = 2000)
        store.upsert(ctx, "2003", "Cara", null, lastInteractedAt = 3000)
        // A blank user id is not kept, so the server ends up with three contacts, not four.
        store.upsert(ctx, "  ", "Blank", null)
        // Pushes to the server are asynchronous. The wait ends once all three contacts are on the
        // server and every local entry is marked serverBacked.
        waitFor { server(me).size == 3 && local().values.all { it.serverBacked } }
        assertEquals("555 2001", server(me).getValue("2001").getString("publicNumber"))

        assertTrue(store.rename(ctx, "2001", "Mum"))
        waitFor { server(me)["2001"]?.optString("customDisplayName") == "Mum" }
        assertTrue(store.remove(ctx, "2002"))
        waitFor { "2002" !in server(me) }

        // The other device renames Anna and clears the custom name, removes Cara and adds Dan as "Boss".
        stub.post("/api/contacts/upsert", JSONObject().put("userId", me).put("contactUserId", "2001")
            .put("originalDisplayName", "Anna K").put("lastInteractedAt", 1500))
        stub.post("/api/contacts/delete", JSONObject().put("userId", me).put("contactUserId", "2003"))
        stub.post("/api/contacts/upsert", JSONObject().put("userId", me).put("contactUserId", "2005")
            .put("originalDisplayName", "Dan").put("customDisplayName", "Boss").put("lastInteractedAt", 5000))
        // syncServer = false keeps this contact local only. It survives the merge below and stays
        // not serverBacked.
        store.upsert(ctx, "3001", "Local", null, lastInteractedAt = 500, syncServer = false)

        assertTrue(syncDown())
        // Cara, deleted on the server, is gone after the merge. The rest are newest first by
        // lastInteractedAt: 5000, 1500, 500.
        assertEquals(listOf("2005", "2001", "3001"), store.getAll(ctx).map { it.userId })
        val anna = local().getValue("2001")
        // The server's entry has no custom name, so the merge clears "Mum" and takes "Anna K" as
        // the name.
        assertEquals("Anna K" to null, anna.displayName to anna.customDisplayName)
        assertEquals("Boss" to "Dan", local().getValue("2005").let { it.displayName to it.secondaryOriginalName })
        assertFalse(local().getValue("3001").serverBacked)
    }

    @Test fun pullIsSkippedWithoutServerIdentityOrWhileRunningAndAFailedPullKeepsTheLocalList() {
        store.upsert(ctx, "2001", "Anna", null)
        // With no signed-in identity the pull is skipped and reports false.
        assertFalse(syncDown())
        signInApp()

        // Points the backend at an address the pull cannot reach, so the first pull fails.
        BackendConfig.setHttpBaseUrl(ctx, "http://127.0.0.1:1")
        val first = CompletableFuture<Boolean>()
        ServerContactsSync.syncDown(ctx) { first.complete(it) }
        // A second pull started while the first is still running reports false at once.
        assertFalse(syncDown()) // a pull is already running
        waitFor { first.isDone }
        assertFalse(first.get())
        // The failed pull leaves the local list as it was.
        assertEquals(listOf("2001"), store.getAll(ctx).map { it.userId })

        // An upsert reply that names no contact is an error, not a null result.
        withReply("""{"ok":true}""") {
            // result hands back either the value or the error passed to the callback.
            val (item, error) = result<BackendApi.ContactSyncItem> { BackendApi.upsertContact(ctx, store.getAll(ctx).first(), it) }
            assertNull(item)
            assertTrue(error is IllegalStateException)
        }
    }

    @Test fun storeKeepsNamesAndNumbersByItsRules() {
        // The padded id " 2001 " is trimmed, so the next upsert of "2001" updates the same
        // contact.
        store.upsert(ctx, " 2001 ", "Anna", "555", lastInteractedAt = 10)
        store.upsert(ctx, "2001", null, null, lastInteractedAt = 20) // keeps name and number
        var a = local().getValue("2001")
        assertEquals(Triple("Anna", "555", 20L), Triple(a.originalDisplayName, a.publicNumber, a.lastInteractedAt))
        assertTrue(store.rename(ctx, "2001", "Mum"))
        assertEquals("Mum" to "Anna", local().getValue("2001").let { it.displayName to it.secondaryOriginalName })
        assertTrue(store.rename(ctx, "2001", " Anna ")) // the original name clears the custom one
        a = local().getValue("2001")
        assertNull(a.customDisplayName); assertNull(a.secondaryOriginalName)
        // Renaming to the name already shown changes nothing and returns false, as does renaming
        // or removing an unknown id.
        assertFalse(store.rename(ctx, "2001", "Anna"))
        assertFalse(store.rename(ctx, "9999", "X"))
        assertFalse(store.remove(ctx, "9999"))

        store.upsert(ctx, "2002", null, "777")
        store.upsert(ctx, "2003", "  ", "888", isExisting = false) // a deleted account keeps no number
        assertEquals("777", local().getValue("2002").displayName)
        // A blank name with isExisting = false falls back to the id "2003" for display and drops
        // the number.
        assertEquals("2003" to null, local().getValue("2003").let { it.displayName to it.publicNumber })
        assertNull(local().getValue("2002").originalDisplayName) // the number shown is no original name
        // A custom name with no original name is read back as it was, and a later original name keeps it.
        store.mergeServerSnapshot(ctx, listOf(RecentContactsStore.Contact("2004", "Boss", null, null, 50)))
        store.upsert(ctx, "2004", "Dan", null)
        assertEquals("Boss" to "Dan", local().getValue("2004").let { it.displayName to it.secondaryOriginalName })
    }

    @Test fun sortedListForUiFollowsLastMessageThenNameThenId() {
        store.upsert(ctx, "u1", "Zed", null, lastInteractedAt = 100)
        assertEquals(listOf("u1"), store.getAllSortedForUi(ctx).map { it.userId })
        store.upsert(ctx, "u2", "bob", null, lastInteractedAt = 900)
        store.upsert(ctx, "u3", "Bob", null, lastInteractedAt = 300)
        store.upsert(ctx, "u4", "Amy", null, lastInteractedAt = 400)
        store.upsert(ctx, "u5", "Cy", null, lastInteractedAt = 200)
        // A message's ts, or its changedAt when set, can lift a contact above its own
        // lastInteractedAt: u1 goes from 100 to 1000.
        ChatStore.upsert(ctx, ChatItem(id = "m1", peerUserId = "u1", isOutgoing = false, text = "hi", ts = 1000))
        ChatStore.upsert(ctx, ChatItem(id = "m2", peerUserId = "u3", isOutgoing = true, text = "yo", ts = 900))
        ChatStore.upsert(ctx, ChatItem(id = "m3", peerUserId = "u5", isOutgoing = true, text = "x", ts = 0, changedAt = 900))
        // u1 by its message; u2 (its own time), u3 and u5 (changedAt) tie at 900: bob/Bob by id, then Cy; u4 last.
        assertEquals(listOf("u1", "u2", "u3", "u5", "u4"), store.getAllSortedForUi(ctx).map { it.userId })
    }
}
