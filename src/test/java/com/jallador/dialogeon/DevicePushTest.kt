/*
 * Tests device registration and push-token registration against the stub. A new FCM token starts a
 * device sync and push registration, and DeviceRegistry syncs, joins, throttles, releases and
 * resets the installation. Pending releases are sent again at app start, and native push
 * registration waits for a synced device. runDevice turns a DeviceRegistry completion into a
 * Boolean result, and snapshot reads DeviceIdentity afresh on each use so assertions see the
 * latest stored state.
 */
package com.jallador.dialogeon

import android.content.Intent
import android.os.Looper
import com.jallador.dialogeon.nativecall.NativeCallApi
import com.jallador.dialogeon.nativecall.NativeCallAuthStore
import com.jallador.dialogeon.nativecall.NativePushRegistrar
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
import java.io.IOException
import java.time.Duration

/** Job 6: device and push registration against the stub. */
@RunWith(RobolectricTestRunner::class)
class DevicePushTest {
    @get:Rule val stub = StubRule()
    private val ctx get() = stub.context
    /**
     * A getter rather than a stored value, so each use reflects the state at that moment.
     */
    private val snapshot get() = DeviceIdentity.getSnapshot(ctx)

    /**
     * Wraps a DeviceRegistry call so the test receives the Boolean its Completion reports.
     */
    private fun runDevice(call: (DeviceRegistry.Completion) -> Unit) = answer<Boolean> { done -> call(DeviceRegistry.Completion { done(it) }) }

    @Test fun newFcmTokenBootstrapsSyncsTheDeviceAndRegistersPush() {
        UserIdentity.setAccountInitialized(ctx, true)
        // With the account marked initialised, a new token alone is enough to sync the device and
        // register push.
        fcm().onNewToken("tok-F1")
        waitFor { UserIdentity.getEndpointId(ctx) != null }
        val device = stub.device()
        assertEquals(listOf("1001", "synced", "tok-F1"), listOf(device.getString("userId"), device.getString("status"), device.getString("pushToken")))
        assertEquals(listOf<Any?>("synced", device.getLong("id"), device.getString("deviceCode")),
            listOf(snapshot.serverLastSyncStatus, snapshot.serverDeviceId, snapshot.serverDeviceCode))
        assertEquals("tok-F1" to "tok-F1", UserIdentity.getLastFcmToken(ctx) to NativeCallAuthStore.getPushToken(ctx))
    }

    @Test fun deviceSyncJoinsAndThrottlesAndReleaseResetAndFailureReachTheState() {
        // With no user signed in, the sync fails straight away.
        assertFalse(runDevice { DeviceRegistry.syncIfPossible(ctx, "no_user", it) })
        signInApp()
        val answers = mutableListOf<Boolean>()
        // The second call, made while the first is running, joins it: both callbacks get true. The
        // third call is throttled and also answers true, and only one request reaches
        // /api/devices/sync.
        DeviceRegistry.syncIfPossible(ctx, "first") { answers += it }
        DeviceRegistry.syncIfPossible(ctx, "joins") { answers += it }
        waitFor { answers.size == 2 }
        assertTrue(runDevice { DeviceRegistry.syncIfPossible(ctx, "throttled", it) })
        assertEquals(listOf(true, true), answers)
        assertEquals(1, stub.backend.hits("/api/devices/sync"))

        val key = snapshot.installationKey
        assertTrue(runDevice { DeviceRegistry.releaseIfPossible(ctx, "release", it) })
        // A release marks both the local sync status and the server's device record as "released".
        assertEquals("released" to "released", snapshot.serverLastSyncStatus to stub.device(key).getString("status"))

        // A reset creates a new installation key, raises the generation to 2 and syncs again under
        // the same user, with the reason "reset_resync".
        assertTrue(runDevice { DeviceRegistry.resetInstallation(ctx, "reset", it) })
        assertNotEquals(key, snapshot.installationKey)
        assertEquals(listOf<Any?>(2, "synced", "reset_resync"), listOf(snapshot.generation, snapshot.serverLastSyncStatus, snapshot.serverLastSyncReason))
        assertEquals("1001", stub.device().getString("userId"))

        // A user the server does not know: the failure is kept as the sync state.
        cacheIdentity("4040")
        assertFalse(runDevice { DeviceRegistry.syncIfPossible(ctx, "unknown", it) })
        assertEquals("error", snapshot.serverLastSyncStatus)
        assertTrue(snapshot.serverLastSyncMessage!!.contains("unknown user"))
    }

    @Test fun pendingReleaseStaysUntilTheServerReleasesIt() {
        // The app's start (DialogeonApp.onCreate, as the host calls it) sends a stored pending release.
        val app = ctx as DialogeonApp
        // A blank platform and a never-synced key make the startup release fail. The status
        // becomes "error" and the pending release is kept for a later attempt.
        DeviceIdentity.markPendingRelease(ctx, " ", "inst-android-never-synced", "logout")
        app.onCreate()
        waitFor { snapshot.serverLastSyncStatus == "error" }
        assertEquals("inst-android-never-synced", DeviceIdentity.getPendingRelease(ctx)!!.installationKey)

        signInApp()
        assertTrue(runDevice { DeviceRegistry.syncIfPossible(ctx, "login", it) })
        val key = snapshot.installationKey
        DeviceIdentity.markPendingRelease(ctx, "android", key, "logout")
        // With a synced key, the startup release succeeds, clears the pending entry and records
        // the reason "startup_logout".
        app.onCreate()
        waitFor { DeviceIdentity.getPendingRelease(ctx) == null }
        assertEquals("released" to "startup_logout", stub.device(key).getString("status") to snapshot.serverLastSyncReason)
    }

    @Test fun tokenRegistrationRetriesUntilTheServerKnowsTheUserAndGivesUpAfterFourTries() {
        // The user is cached locally but unknown to the server, so the first attempt errors before
        // any push registration is sent.
        cacheIdentity("1001")
        TokenRegistry.registerFcmToken(ctx, "tok-R1")
        waitFor { snapshot.serverLastSyncStatus == "error" }
        assertEquals(0, stub.backend.hits("/api/push/register"))
        // Once the stub knows the user a retry succeeds, with one register hit and endpoint id 1.
        stubUser(stub, "1001")
        waitFor(15_000, 100) { snapshot.serverLastSyncStatus == "synced" }
        assertEquals(1 to 1L, stub.backend.hits("/api/push/register") to UserIdentity.getEndpointId(ctx))

        cacheIdentity("4040")
        TokenRegistry.registerFcmToken(ctx, "tok-R2")
        // For an unknown user, four tries add hits 2 to 5. Idling ten seconds of main-looper time
        // and letting work settle then shows that no further try follows.
        waitFor(15_000, 100) { stub.backend.hits("/api/push/register") == 5 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        letWorkSettle()
        assertEquals(5, stub.backend.hits("/api/push/register"))
    }

    @Test fun nativeRegistrationWaitsForASyncedDeviceAndTheShellCallReturnsTheBinding() {
        // The token is trimmed and cached at once as "tok-N1", but nothing is registered until the
        // device has synced.
        NativePushRegistrar.onNewToken(ctx, " tok-N1 ")
        signInApp()
        NativePushRegistrar.registerCachedTokenIfPossible(ctx, "not_synced")
        assertEquals("tok-N1" to 0, NativeCallAuthStore.getPushToken(ctx) to stub.backend.hits("/api/push/register"))
        assertTrue(runDevice { DeviceRegistry.syncIfPossible(ctx, "login", it) })
        NativePushRegistrar.registerCachedTokenIfPossible(ctx, "synced")
        waitFor { UserIdentity.getEndpointId(ctx) != null }
        assertEquals("tok-N1", stub.device().getString("pushToken"))

        val binding = NativeCallAuthStore.Binding(1001, null, null, null, null, null, null, null, null)
        // The shell call's binding returns the endpoint id, device id, device code and
        // installation key that this side stores.
        val shell = NativeCallApi.registerPush(ctx, binding, "tok-N2")!!
        assertEquals(listOf<Any?>(UserIdentity.getEndpointId(ctx), snapshot.serverDeviceId, snapshot.serverDeviceCode, snapshot.installationKey),
            listOf(shell.endpointId, shell.userDeviceId, shell.deviceCode, shell.installationKey))
        withReply("""{"ok":true,"binding":{"endpointId":7,"deviceCode":null,"installationKey":null}}""") {
            val nulls = NativeCallApi.registerPush(ctx, binding, "tok-N2")!! // JSON nulls stay null, not the text "null"
            assertEquals(listOf<Any?>(7L, null, null), listOf(nulls.endpointId, nulls.deviceCode, nulls.installationKey))
        }
        NativeCallAuthStore.cacheBindResult(ctx, """{"binding":{"userId":1001,"deviceCode":null,"installationKey":null}}""")
        assertEquals(null to null, NativeCallAuthStore.getBinding(ctx)!!.let { it.deviceCode to it.installationKey })
        // A user the server does not know surfaces as an IOException carrying the server's
        // message.
        assertEquals("unknown user", runCatching { NativeCallApi.registerPush(ctx, binding.copy(userId = 4040), "tok-N2") }
            .exceptionOrNull()!!.let { (it as IOException).message })

        // Clearing local state on logout drops the cached push token.
        NativePushRegistrar.clearLocalState(ctx, "logout")
        assertNull(NativeCallAuthStore.getPushToken(ctx))
    }

    @Test fun bootBroadcastRefreshesPushAndTheMissingFirebaseIsCaught() {
        UserIdentity.setLastFcmToken(ctx, "tok-old")
        // When no one is signed in, the boot broadcast leaves the stored token untouched.
        PushBootstrapReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals("tok-old", UserIdentity.getLastFcmToken(ctx))

        signInApp()
        // The refresh drops the token it replaces, then asks Firebase, which is not there (it throws at once).
        PushBootstrapReceiver().onReceive(ctx, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals("", UserIdentity.getLastFcmToken(ctx))
    }
}
