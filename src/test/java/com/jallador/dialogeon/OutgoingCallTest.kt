/*
 * Starts outgoing calls the way the web page does, by invoking startOutgoingCall on the shell's
 * DialogeonNative bridge through page(). It then drives the resulting OutgoingCallActivity against
 * a Peer on the stub. The callee's side is played by reading the stub's call record with Peer.call
 * and changing it with Peer.setState. Timed behaviour, such as the loud-ring button appearing and
 * the screen polling the call state, is moved forward on the main looper's clock with idleFor and
 * advanceClockUntil. The failure cases check toasts, the status text and the button's restored
 * state.
 */
package com.jallador.dialogeon

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 8: the page's "start call" → CallStarter → OutgoingCallActivity, against the stub; the callee is a [Peer]. */
@RunWith(RobolectricTestRunner::class)
class OutgoingCallTest {
    @get:Rule val stub = StubRule()
    private val app get() = stub.context as Application

    /** The page calls DialogeonNative.startOutgoingCall; returns the screen CallStarter opened (null if none). */
    private fun startFromPage(calleeUserId: String, expectScreen: Boolean = true): Intent? {
        // Each call opens a fresh MainActivity and invokes the bridge method by name through
        // reflection, passing the callee id.
        page()("startOutgoingCall", arrayOf(calleeUserId))
        // With expectScreen false it returns null without waiting, so failure tests can wait for a
        // toast instead.
        return if (expectScreen) awaitNonNull { shadowOf(app).nextStartedActivity } else null
    }

    private fun screen(i: Intent) = Robolectric.buildActivity(OutgoingCallActivity::class.java, i).setup().get()
    private fun loudRing(a: OutgoingCallActivity) = a.findViewById<Button>(R.id.btnLoudRing)!!

    @Test fun pageStartsCallWhichRingsOffersLoudRingAndHandsOffWhenAccepted() {
        val peer = Peer(stub, "Bob")
        // The account is marked initialized, but no server id is cached yet, so starting the call
        // has to bootstrap first; the hasServerUserId check below confirms it did.
        UserIdentity.setAccountInitialized(stub.context, true)
        val next = startFromPage(peer.userId)!!

        val me = UserIdentity.getUserId(stub.context)
        assertTrue(UserIdentity.hasServerUserId(stub.context))
        assertEquals(OutgoingCallActivity::class.java.name, next.component!!.className)
        val callId = next.getStringExtra("extra_call_id")!!
        assertEquals("ringing", stub.backend.callState(callId))
        assertEquals(me, peer.call(callId).getString("callerUserId"))
        assertEquals(me, next.getStringExtra("extra_caller_user_id"))
        assertEquals(peer.userId, next.getStringExtra("extra_callee_user_id"))

        val a = screen(next)
        assertEquals("Calling...", a.findViewById<TextView>(R.id.tvCallStatus)!!.text.toString())
        // At 9.8 s of looper time the button is still hidden, and it must appear within 400 ms
        // more, so it shows up between 9.8 s and 10.2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_800))
        assertEquals(View.GONE, loudRing(a).visibility)
        advanceClockUntil(maxMs = 400) { loudRing(a).visibility == View.VISIBLE }

        loudRing(a).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { peer.call(callId).getBoolean("loudRingRequested") }
        // On success the button is disabled and relabeled; compare the failure case at the end,
        // where it stays enabled with its first label.
        waitFor { !loudRing(a).isEnabled && loudRing(a).text.toString() == "Громкий звонок включен" }

        // The screen learns of the acceptance by polling, so the clock is advanced until it starts
        // CallActivity.
        peer.setState(callId, "accepted")
        var call: Intent? = null
        advanceClockUntil { call = shadowOf(a).nextStartedActivity; call != null }
        assertEquals(CallActivity::class.java.name, call!!.component!!.className)
        assertTrue(call!!.getBooleanExtra("extra_is_caller", false))
        assertEquals(callId, call!!.getStringExtra("extra_call_id"))
        assertEquals(peer.userId, call!!.getStringExtra("extra_callee_user_id"))
        assertTrue(a.isFinishing)
    }

    @Test fun hangupCancelsOnStubAndCalleeDeclineClosesScreenAfterFailedPolls() {
        val peer = Peer(stub, "Bob")
        signInApp()
        val first = startFromPage(peer.userId)!!
        val a = screen(first)
        a.findViewById<View>(R.id.btnHangup)!!.performClick()
        val callId = first.getStringExtra("extra_call_id")!!
        waitFor { stub.backend.callState(callId) == "cancelled" }
        assertTrue(a.isFinishing)
        // Hanging up also sends ACTION_HANGUP to the call service.
        assertEquals(CallActions.ACTION_HANGUP, shadowOf(app).nextStartedService.action)

        val second = startFromPage(peer.userId)!!
        val b = screen(second)
        // Nothing listens on port 1, so every state poll fails while this URL is set.
        BackendConfig.setHttpBaseUrl(stub.context, "http://127.0.0.1:1") // failed polls keep polling
        // Three rounds of 900 ms looper time plus 200 ms real sleep let several failed polls
        // finish without closing the screen.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900)); Thread.sleep(200) }
        BackendConfig.setHttpBaseUrl(stub.context, stub.backend.httpBaseUrl())
        // The URL is restored first, so the decline can only be seen if polling carried on after
        // the failures.
        peer.setState(second.getStringExtra("extra_call_id")!!, "declined")
        advanceClockUntil { b.isFinishing }
        // A declined call closes the screen without starting CallActivity.
        assertNull(shadowOf(b).nextStartedActivity)
    }

    @Test fun startFailsWithoutAccountOrCallee() {
        val peer = Peer(stub, "Bob")
        // No account has been initialized, so the bootstrap fails and no server id is stored.
        startFromPage(peer.userId, expectScreen = false)
        waitFor { ShadowToast.getTextOfLatestToast() == "Bootstrap failed" }
        assertFalse(UserIdentity.hasServerUserId(stub.context))

        signInApp()
        // After sign-in, a blank callee id still fails the start and opens no screen.
        startFromPage("  ", expectScreen = false)
        waitFor { ShadowToast.getTextOfLatestToast() == "Call failed" }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun loudRingDialogCancelSendsNothingAndFailedRequestReenablesButton() {
        val peer = Peer(stub, "Bob")
        signInApp()
        val next = startFromPage(peer.userId)!!
        val callId = next.getStringExtra("extra_call_id")!!
        val a = screen(next)
        advanceClockUntil { loudRing(a).visibility == View.VISIBLE }

        loudRing(a).performClick()
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        // This is read straight away, since cancelling the dialog should post nothing.
        assertFalse(peer.call(callId).getBoolean("loudRingRequested"))

        // With the backend stopped, the confirmed request fails.
        stub.backend.stop()
        loudRing(a).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { a.findViewById<TextView>(R.id.tvCallStatus)!!.text.toString() == "Не удалось включить громкий звонок" }
        assertTrue(loudRing(a).isEnabled)
        assertEquals("Громкий звонок", loudRing(a).text.toString())
    }
}
