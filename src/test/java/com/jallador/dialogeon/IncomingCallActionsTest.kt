/*
 * Tests the incoming-call screen and the call notification's actions against the stub, with Eve as
 * a Peer ringing the signed-in user. Each path is checked through the call state the stub records,
 * the activities and services the app starts, and whether the ringing screen finishes. screen()
 * and extras() supply the same caller and callee details to each entry point.
 */
package com.jallador.dialogeon

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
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

/** Job 10: the ringing screen and the notification's actions, against the stub; the caller is a [Peer]. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallActionsTest {
    @get:Rule val stub = StubRule()
    private val app get() = stub.context as Application
    private lateinit var me: String
    private lateinit var peer: Peer

    @Before fun setUp() {
        me = signInApp()
        peer = Peer(stub, "Eve")
    }

    /** The ringing screen for [callId], as IncomingCallActivity.show starts it. */
    private fun screen(callId: String): IncomingCallActivity {
        IncomingCallActivity.show(stub.context, callId, "Eve", peer.userId, me)
        // Robolectric does not launch started activities by itself, so the intent show() started
        // is taken and the activity is built from it.
        return Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /**
     * Puts the call id, caller name, caller id and callee id on a call intent for CallService and
     * CallActionReceiver.
     */
    private fun extras(i: Intent, callId: String) = i.putExtra(CallActions.EXTRA_CALL_ID, callId).putExtra(CallActions.EXTRA_CALLER_NAME, "Eve")
        .putExtra(CallActions.EXTRA_CALLER_USER_ID, peer.userId).putExtra(CallActions.EXTRA_CALLEE_USER_ID, me)

    @Test fun acceptSignalsCachesCallerAndOpensCallScreen() {
        val callId = peer.ring(me)
        val a = screen(callId)
        // Accept signals "accepted", saves Eve as a recent contact, opens CallActivity as the
        // callee and sends ACTION_ACCEPT to the service.
        a.findViewById<View>(R.id.btnAccept)!!.performClick()

        waitFor { stub.backend.callState(callId) == "accepted" }
        assertEquals("Eve", RecentContactsStore.getAll(stub.context).single { it.userId == peer.userId }.displayName)
        val call = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, call.component!!.className)
        assertFalse(call.getBooleanExtra("extra_is_caller", true))
        assertEquals(callId, call.getStringExtra("extra_call_id"))
        assertEquals(CallActions.ACTION_ACCEPT, shadowOf(app).nextStartedService.action)
        assertTrue(a.isFinishing)
    }

    @Test fun declineSignalsAndStopsRinging() {
        val ringtone = hostRingtone()
        val callId = peer.ring(me)
        // Starting CallService with ACTION_INCOMING posts the single call notification that the
        // decline must later remove.
        Robolectric.buildService(CallService::class.java, extras(Intent(CallActions.ACTION_INCOMING), callId)).create().startCommand(0, 1)
        val nm = shadowOf(stub.context.getSystemService(NotificationManager::class.java))
        assertEquals(1, nm.allNotifications.size)
        val a = screen(callId)
        a.findViewById<View>(R.id.btnDecline)!!.performClick()

        waitFor { stub.backend.callState(callId) == "declined" }
        assertTrue(a.isFinishing)
        val svc = shadowOf(app).nextStartedService
        assertEquals(CallActions.ACTION_DECLINE, svc.action)
        // The decline command is run on the service by hand. Only then are the notification
        // removed and the ringtone stopped.
        Robolectric.buildService(CallService::class.java, svc).create().startCommand(0, 2)
        assertTrue(nm.allNotifications.isEmpty())
        assertFalse(ringtonePlaying(ringtone.single()))
    }

    @Test fun notificationActionsAcceptOnceAndHangUp() {
        val c1 = peer.ring(me)
        // Accepting from the notification signals "accepted", stops CallService and reopens the
        // ringing screen set to auto-accept with video off.
        CallActionReceiver().onReceive(stub.context, extras(Intent(CallActions.ACTION_ACCEPT_AUDIO), c1))
        waitFor { stub.backend.callState(c1) == "accepted" }
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val ui = shadowOf(app).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, ui.component!!.className)
        assertTrue(ui.getBooleanExtra(CallActions.EXTRA_AUTO_ACCEPT, false))
        assertFalse(ui.getBooleanExtra(CallActions.EXTRA_ENABLE_VIDEO, true))

        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, ui).setup()
        // Auto-accept opens CallActivity once. Pausing and resuming the screen must not start it
        // again, which the null check confirms.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        screen.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)

        // Drains the services started so far, so the next one read belongs to the hangup.
        while (shadowOf(app).nextStartedService != null) Unit
        val c2 = peer.ring(me)
        // A hangup on a ringing call reaches the service as ACTION_DECLINE, and running it signals
        // "declined".
        CallActionReceiver().onReceive(stub.context, extras(Intent(CallActions.ACTION_HANGUP), c2))
        val svc = shadowOf(app).nextStartedService
        assertEquals(CallActions.ACTION_DECLINE, svc.action)
        Robolectric.buildService(CallService::class.java, svc).create().startCommand(0, 1)
        waitFor { stub.backend.callState(c2) == "declined" }
    }

    @Test fun screenClosesOnlyForItsCallAndWhenStubEndsIt() {
        // No call id (a blank field): accept just closes the screen.
        val blank = screen(" ")
        blank.findViewById<View>(R.id.btnAccept)!!.performClick()
        assertTrue(blank.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)

        val c1 = peer.ring(me)
        val a = screen(c1)
        // A dismiss for a different call id leaves this screen open.
        IncomingCallActivity.dismissCurrent("another-call")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(a.isFinishing)
        // Once the stub marks the call "cancelled", advancing the clock lets the screen see the
        // change and finish.
        peer.setState(c1, "cancelled")
        advanceClockUntil { a.isFinishing }

        val c2 = peer.ring(me)
        val b = screen(c2)
        // A dismiss with the screen's own call id closes it.
        IncomingCallActivity.dismissCurrent(c2)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(b.isFinishing)
    }
}
