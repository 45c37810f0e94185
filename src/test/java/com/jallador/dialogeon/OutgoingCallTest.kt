package com.jallador.dialogeon

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 8: the page's "start call" → CallStarter → OutgoingCallActivity, against the stub; the callee is a [CallPeer]. */
@RunWith(RobolectricTestRunner::class)
class OutgoingCallTest {
    @get:Rule val stub = StubRule()
    private val app get() = stub.context as Application

    /** The page calls DialogeonNative.startOutgoingCall; returns the screen CallStarter opened (null if none). */
    private fun startFromPage(calleeUserId: String, expectScreen: Boolean = true): Intent? {
        val shell = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(shell.findViewById<WebView>(R.id.shellWebView)).getJavascriptInterface(MainActivity.JS_INTERFACE_NAME)
        bridge.javaClass.getDeclaredMethod("startOutgoingCall", String::class.java).apply { isAccessible = true }.invoke(bridge, calleeUserId)
        if (!expectScreen) return null
        var next: Intent? = null
        waitFor { next = shadowOf(app).nextStartedActivity; next != null }
        return next
    }

    private fun loudRing(a: OutgoingCallActivity) = a.findViewById<Button>(R.id.btnLoudRing)!!

    @Test fun pageStartsCallWhichRingsOffersLoudRingAndHandsOffWhenAccepted() {
        val peer = CallPeer(stub.backend, "Bob")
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

        val a = Robolectric.buildActivity(OutgoingCallActivity::class.java, next).setup().get()
        assertEquals("Calling...", a.findViewById<TextView>(R.id.tvCallStatus)!!.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_800))
        assertEquals(View.GONE, loudRing(a).visibility)
        advanceClockUntil(maxMs = 400) { loudRing(a).visibility == View.VISIBLE }

        loudRing(a).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { peer.call(callId).getBoolean("loudRingRequested") }
        waitFor { !loudRing(a).isEnabled && loudRing(a).text.toString() == "Громкий звонок включен" }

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
        val peer = CallPeer(stub.backend, "Bob")
        signInApp()
        val first = startFromPage(peer.userId)!!
        val a = Robolectric.buildActivity(OutgoingCallActivity::class.java, first).setup().get()
        a.findViewById<View>(R.id.btnHangup)!!.performClick()
        val callId = first.getStringExtra("extra_call_id")!!
        waitFor { stub.backend.callState(callId) == "cancelled" }
        assertTrue(a.isFinishing)
        assertEquals(CallActions.ACTION_HANGUP, shadowOf(app).nextStartedService.action)

        val second = startFromPage(peer.userId)!!
        val b = Robolectric.buildActivity(OutgoingCallActivity::class.java, second).setup().get()
        BackendConfig.setHttpBaseUrl(stub.context, "http://127.0.0.1:1") // failed polls keep polling
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900)); Thread.sleep(200) }
        BackendConfig.setHttpBaseUrl(stub.context, stub.backend.httpBaseUrl())
        peer.setState(second.getStringExtra("extra_call_id")!!, "declined")
        advanceClockUntil { b.isFinishing }
        assertNull(shadowOf(b).nextStartedActivity)
    }

    @Test fun startFailsWithoutAccountOrCallee() {
        val peer = CallPeer(stub.backend, "Bob")
        startFromPage(peer.userId, expectScreen = false)
        waitFor { ShadowToast.getTextOfLatestToast() == "Bootstrap failed" }
        assertFalse(UserIdentity.hasServerUserId(stub.context))

        signInApp()
        startFromPage("  ", expectScreen = false)
        waitFor { ShadowToast.getTextOfLatestToast() == "Call failed" }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun loudRingDialogCancelSendsNothingAndFailedRequestReenablesButton() {
        val peer = CallPeer(stub.backend, "Bob")
        signInApp()
        val next = startFromPage(peer.userId)!!
        val callId = next.getStringExtra("extra_call_id")!!
        val a = Robolectric.buildActivity(OutgoingCallActivity::class.java, next).setup().get()
        advanceClockUntil { loudRing(a).visibility == View.VISIBLE }

        loudRing(a).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(peer.call(callId).getBoolean("loudRingRequested"))

        stub.backend.stop()
        loudRing(a).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { a.findViewById<TextView>(R.id.tvCallStatus)!!.text.toString() == "Не удалось включить громкий звонок" }
        assertTrue(loudRing(a).isEnabled)
        assertEquals("Громкий звонок", loudRing(a).text.toString())
    }
}
