/*
 * Calls the methods of the shell's DialogeonNative interface by name through the page helper, as
 * the web page would, with the stub backend on the other end. Sign-in from the page syncs the
 * device, registers push and opens the chat relay, while logout releases the device and rotates
 * the installation key. Shared files are read back as base64, whole or in chunks, and cleared with
 * the share's token. Bind results are cached unless they name another installation, and starting a
 * call creates it on the server and opens the ringing screen. ChatRelay is stopped after each test
 * so the relay started by one sign-in does not carry over into the next.
 */
package com.jallador.dialogeon

import android.app.Application
import android.content.Intent
import com.jallador.dialogeon.chat.ChatRelay
import com.jallador.dialogeon.nativecall.NativeCallAuthStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 3: the page calls the shell's DialogeonNative interface. */
@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    @get:Rule val stub = StubRule()
    private val ctx get() = stub.context

    @After fun stopRelay() = ChatRelay.stop()

    /** The page's sign-in: bootstrap on the server as a web client, then hand the identity to the shell. */
    private fun signIn(call: (String, Array<Any?>) -> Any?, clientId: String): JSONObject {
        val user = stub.post("/api/client/bootstrap", JSONObject().put("clientId", clientId).put("displayName", "Web $clientId"))
        call("syncIdentityFromWeb", arrayOf(user.getString("userId"), user.getString("displayName"), user.getString("dialogeonNumber")))
        waitFor { DeviceIdentity.getSnapshot(ctx).serverLastSyncStatus == "synced" }
        return user
    }

    @Test fun signInSyncsTheDeviceRegistersPushAndRelayAndLogoutReleasesIt() {
        fcm().onNewToken("tok-A1")
        val call = page()
        // A blank user id with no number is ignored, so no server user id is stored.
        call("syncIdentityFromWeb", arrayOf(" ", "Nobody", null))
        assertFalse(UserIdentity.hasServerUserId(ctx))

        val userId = signIn(call, "web-ann").getString("userId")
        // The endpoint id comes back once the relay socket registers, and the backend sees the
        // user online only after that registration.
        waitFor { UserIdentity.getEndpointId(ctx) != null && stub.backend.isOnline(userId) }
        assertEquals(listOf(userId, "Web web-ann", "555$userId"),
            listOf(UserIdentity.getUserId(ctx), UserIdentity.getUserName(ctx), UserIdentity.getDialogeonNumber(ctx)))
        val key = DeviceIdentity.getSnapshot(ctx).installationKey
        val device = stub.device(key)
        // The token handed over before sign-in reaches the device record through exactly one push
        // registration.
        assertEquals(listOf(userId, "synced", "tok-A1"), listOf(device.getString("userId"), device.getString("status"), device.getString("pushToken")))
        assertEquals(1, stub.backend.hits("/api/push/register"))

        // The contact is stored only locally (syncServer = false), so emptying the list can only
        // come from the logout.
        RecentContactsStore.upsert(ctx, "1009", "Dee", null, syncServer = false)
        call("performNativeLogout", arrayOf())
        // Logout releases the old key on the server and drops the relay. The pending release is
        // cleared afterwards, hence the second wait.
        waitFor { stub.device(key).getString("status") == "released" && !stub.backend.isOnline(userId) }
        waitFor { DeviceIdentity.getPendingRelease(ctx) == null }
        val after = DeviceIdentity.getSnapshot(ctx)
        assertNotEquals(key, after.installationKey)
        assertEquals(2, after.generation)
        assertFalse(UserIdentity.hasServerUserId(ctx))
        assertNull(UserIdentity.getEndpointId(ctx))
        assertNull(NativeCallAuthStore.getPushToken(ctx))
        assertTrue(RecentContactsStore.getAll(ctx).isEmpty())
    }

    @Test fun pageReadsTheStagedShareInChunksAndClearsIt() {
        // Ten bytes 0 to 9 encode to AAECAwQFBgcICQ==, and the chunk from offset 6 with room for
        // 100 holds only bytes 6 to 9, giving BgcICQ==.
        val shared = sharedFile("photo.jpg", ByteArray(10) { it.toByte() })
        val call = page(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "Trip").putExtra(Intent.EXTRA_STREAM, shared))
        val meta = JSONObject(call("consumePendingMetaJson", arrayOf()) as String)
        assertEquals("Trip", meta.getString("title"))
        val id = meta.getJSONArray("files").getJSONObject(0).getString("id")
        // The id is built from the share index and the file extension, not from the file name.
        assertEquals("shared-0.jpg", id)
        assertEquals("AAECAwQFBgcICQ==", call("consumePendingFileBase64", arrayOf(id)))
        assertEquals("BgcICQ==", call("consumePendingFileChunkBase64", arrayOf(id, 6L, 100)))
        // Mistakes the store checks for: a path for an id, a blank id, an offset past the end, another share's token.
        assertEquals(listOf("", "", ""), listOf(call("consumePendingFileBase64", arrayOf("../$id")),
            call("consumePendingFileBase64", arrayOf(" ")), call("consumePendingFileChunkBase64", arrayOf(id, 10L, 100))))
        // A token that is not this share's returns false and leaves the share staged; the real
        // token clears it, after which the meta reads as an empty string.
        assertEquals(false, call("clearPendingPayload", arrayOf("ns-other")))
        assertEquals(true, call("clearPendingPayload", arrayOf(meta.getString("token"))))
        assertEquals("", call("consumePendingMetaJson", arrayOf()))
    }

    @Test fun callBindingIsCachedAndRegisteredUnlessItBelongsToAnotherInstallation() {
        fcm().onNewToken("tok-B1")
        val call = page()
        // Read as a Long so it compares equal to the binding's userId in the list below.
        val userId = signIn(call, "web-bo").getLong("userId")
        waitFor { UserIdentity.getEndpointId(ctx) != null }
        val key = DeviceIdentity.getSnapshot(ctx).installationKey
        fun bind(installationKey: String) = call("cacheBindResult", arrayOf(JSONObject().put("ok", true)
            .put("binding", JSONObject().put("userId", userId).put("installationKey", installationKey).put("displayName", "Bo")).toString()))

        bind(key)
        // userDeviceId 1 is the stub's first device id. The second push registration comes from
        // the bind, after the first one at sign-in.
        waitFor { NativeCallAuthStore.getBinding(ctx)?.endpointId != null }
        val binding = NativeCallAuthStore.getBinding(ctx)!!
        assertEquals(listOf<Any?>(userId, "Bo", "tok-B1", 1L), listOf(binding.userId, binding.displayName, binding.pushToken, binding.userDeviceId))
        waitFor { stub.backend.hits("/api/push/register") == 2 }

        // Text that is no JSON keeps the binding; the cached token is registered again all the same.
        call("cacheBindResult", arrayOf("{not json"))
        assertEquals(binding, NativeCallAuthStore.getBinding(ctx))
        waitFor { stub.backend.hits("/api/push/register") == 3 }
        // A binding copied from another installation is dropped with the token, so nothing is registered for it.
        bind("inst-android-elsewhere")
        assertNull(NativeCallAuthStore.getBinding(ctx))
        assertNull(NativeCallAuthStore.getPushToken(ctx))
        // The count stays at 3, so the dropped binding caused no registration.
        assertEquals(3, stub.backend.hits("/api/push/register"))
    }

    @Test fun startCallCreatesItOnTheServerAndOpensTheRingingScreen() {
        val call = page()
        signIn(call, "web-cy")
        val peer = stubUser(stub, "peer")
        val app = ctx as Application
        // The stub's calls/create puts the call in the ringing state, and its id reaches the
        // ringing screen as extra_call_id.
        call("startOutgoingCall", arrayOf(peer))
        val ringing = awaitNonNull { shadowOf(app).nextStartedActivity }
        assertEquals(OutgoingCallActivity::class.java.name, ringing.component!!.className)
        assertEquals("ringing", stub.backend.callState(ringing.getStringExtra("extra_call_id")!!))

        // The stub answers 404 for an unknown callee, which the shell turns into the Call failed
        // toast without starting any activity.
        call("startOutgoingCall", arrayOf("no-such-user"))
        waitFor { ShadowToast.getTextOfLatestToast() == "Call failed" }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
