/*
 * Delivers incoming calls from a Peer on the stub backend and checks what the app starts in
 * response: the CallService ringing intent, the IncomingCallActivity screen, the ringing
 * notification and the ringtone. Calls arrive either as FCM data pushes through push() or over the
 * chat relay socket. Each test first rings with Peer.ring so the stub holds a real call, then
 * reads the stub's call state back to see what the app reported. Robolectric only records service
 * and activity starts, so the tests build CallService and the screen by hand from the recorded
 * intents.
 */
package com.jallador.dialogeon

import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.widget.TextView
import com.jallador.dialogeon.chat.ChatRelay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9: an incoming call by push (and on the chat socket), against the stub; the caller is a [Peer]. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallPushTest {
    @get:Rule val stub = StubRule()
    /**
     * Cast so shadowOf(app) gives the queues of started and stopped services and activities; each
     * next... read removes the entry it returns.
     */
    private val app get() = stub.context as Application
    /**
     * Set by signInApp, which bootstraps this install against the stub, so it is a real stub user
     * id.
     */
    private lateinit var me: String
    private lateinit var peer: Peer

    /** The phone is locked, so the ringing screen shows whatever the app's foreground state. */
    @Before fun setUp() {
        // Locked before sign-in and before any call, so every test in this class checks the
        // locked-phone case.
        shadowOf(stub.context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        me = signInApp()
        peer = Peer(stub, "Alice")
    }

    /**
     * The caller name in the push is "Alice", while Peer.ring tells the stub "Peer", so a title of
     * "Alice" shows the screen and notification take the name from the push.
     */
    private fun incoming(callId: String, callee: String = me) =
        arrayOf("type" to "incoming_call", "callId" to callId, "callerUserId" to peer.userId, "calleeUserId" to callee, "callerName" to "Alice")

    /**
     * The first push must start the service and the screen exactly once; a second push for the
     * same call starts nothing; a cancelled call_state tears everything down.
     */
    @Test fun pushRingsOnceAndCallStatePushDismisses() {
        val ringtone = hostRingtone()
        val callId = peer.ring(me)
        push(*incoming(callId))
        // awaitNonNull keeps the main looper turning, because the push is handled partly off the
        // main thread.
        val svc = awaitNonNull { shadowOf(app).nextStartedService }
        val screen = awaitNonNull { shadowOf(app).nextStartedActivity }
        assertEquals(CallActions.ACTION_INCOMING, svc.action)
        assertEquals(callId, svc.getStringExtra(CallActions.EXTRA_CALL_ID))
        assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)
        // The duplicate push is sent only after the app has reported the call as seen to the stub.
        waitFor { stub.backend.callState(callId) == "incoming_seen" }
        push(*incoming(callId))
        // About a second of looper turns; after that, both queues must still be empty.
        letWorkSettle()
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedActivity)

        // Only onStartCommand with the recorded ACTION_INCOMING intent posts the notification and
        // starts the ringtone, so both are checked after this.
        val service = Robolectric.buildService(CallService::class.java, svc).create().startCommand(0, 1)
        val nm = shadowOf(stub.context.getSystemService(NotificationManager::class.java))
        val n = nm.allNotifications.single()
        assertEquals(CallActions.NOTIF_CH_CALL_RINGING, n.channelId)
        assertEquals("Alice", n.extras.getString(Notification.EXTRA_TITLE))
        // The list is filled by hostRingtone's create listener; single() requires exactly one
        // MediaPlayer.
        assertTrue(ringtonePlaying(ringtone.single()))
        val ui = Robolectric.buildActivity(IncomingCallActivity::class.java, screen).setup().get()
        assertEquals("Alice", ui.findViewById<TextView>(R.id.tvCallerName)!!.text.toString())

        push("type" to "call_state", "callId" to callId, "state" to "cancelled")
        // Runs the teardown work that handling the push posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ui.isFinishing)
        assertTrue(nm.allNotifications.isEmpty())
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        // The ringtone is checked only after the service has been destroyed.
        assertFalse(ringtonePlaying(ringtone.single()))
    }

    @Test fun pushRules() {
        // Not for this user, or no callee at all: nothing rings, the call is not even marked seen.
        val c1 = peer.ring(me)
        // Neither a callee id that belongs to someone else nor a blank one may ring.
        push(*incoming(c1, callee = peer.userId))
        push(*incoming(c1, callee = " "))
        letWorkSettle()
        assertNull(shadowOf(app).nextStartedActivity)
        // The state is still "ringing", so the app never reported incoming_seen for these pushes.
        assertEquals("ringing", stub.backend.callState(c1))

        // The stub no longer reports it ringing: the ringing UI is dismissed instead.
        val c2 = peer.ring(me)
        // The call is cancelled on the stub before the push arrives, so the app must find out from
        // the stub.
        peer.setState(c2, "cancelled")
        push(*incoming(c2))
        assertEquals(CallService::class.java.name, awaitNonNull { shadowOf(app).nextStoppedService }.component!!.className)
        assertNull(shadowOf(app).nextStartedActivity)
        // The call id is now recorded as terminal in CallRuntimeGuards.
        assertTrue(CallRuntimeGuards.isTerminal(c2))

        // A push of no known type that names caller, callee and call rings too; 8 s after that ring it rings again.
        val c3 = peer.ring(me)
        push("callId" to c3, "callerUserId" to peer.userId, "calleeUserId" to me)
        val screen = awaitNonNull { shadowOf(app).nextStartedActivity }
        // This waits in real time, 100 ms past the 8 s named above.
        Thread.sleep(8_100)
        push(*incoming(c3))
        assertEquals(c3, awaitNonNull { shadowOf(app).nextStartedActivity }.getStringExtra("extra_call_id"))

        // A "ringing" state leaves the screen up; accepted elsewhere closes it.
        val ui = Robolectric.buildActivity(IncomingCallActivity::class.java, screen).setup().get()
        push("type" to "call_state", "callId" to c3, "state" to "ringing")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ui.isFinishing)
        push("type" to "call.accepted_elsewhere", "callId" to c3)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ui.isFinishing)
    }

    /**
     * With the relay running, no push is sent: the screen must start from the socket frame alone,
     * after the stub reports this user online.
     */
    @Test fun incomingCallOnChatSocketGoesThroughRouter() {
        ChatRelay.start(stub.context)
        try {
            waitFor { stub.backend.isOnline(me) }
            val callId = peer.ring(me)
            val screen = awaitNonNull { shadowOf(app).nextStartedActivity }
            assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)
            assertEquals(callId, screen.getStringExtra("extra_call_id"))
            waitFor { stub.backend.callState(callId) == "incoming_seen" }

            val ui = Robolectric.buildActivity(IncomingCallActivity::class.java, screen).setup().get()
            peer.setState(callId, "cancelled")
            // The cancellation reaches the app over the socket, so this polls while the looper
            // runs.
            waitFor { ui.isFinishing }
            assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        } finally {
            // Stopping in finally keeps the socket from outliving a failed test.
            ChatRelay.stop()
        }
    }
}
