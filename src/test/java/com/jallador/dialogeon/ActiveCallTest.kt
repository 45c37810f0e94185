package com.jallador.dialogeon

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.View
import java.time.Duration
import org.json.JSONObject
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

/** Job 11: CallActivity with CallMediaEngine and WsWebRtcSignaling; the other party is a [Peer] on the stub's relay. */
@RunWith(RobolectricTestRunner::class)
class ActiveCallTest {
    @get:Rule val stub = StubRule()
    private lateinit var me: String
    private lateinit var peer: Peer
    private val audio get() = stub.context.getSystemService(AudioManager::class.java)!!

    @Before fun setUp() {
        me = signInApp()
        peer = Peer(stub, "Carol").online()
    }

    /** The intent OutgoingCallActivity (caller) or IncomingCallActivity (callee) opens the call screen with. */
    private fun callScreen(callId: String, isCaller: Boolean): CallActivity {
        val i = Intent(stub.context, CallActivity::class.java).putExtra("extra_call_id", callId).putExtra("extra_caller_name", "Carol")
            .putExtra("extra_caller_user_id", if (isCaller) me else peer.userId).putExtra("extra_callee_user_id", if (isCaller) peer.userId else me)
            .putExtra("extra_is_caller", isCaller)
        return Robolectric.buildActivity(CallActivity::class.java, i).setup().get()
    }

    private fun sdp(vararg tracks: String) = "v=0\r\n" + tracks.joinToString("") { "m=${it.substringBefore(':')} 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:- ${it.substringAfter(':')}\r\n" }

    @Test fun callerOffersTakesAnswerShowsRemoteMediaAndClosesWhenPeerEnds() {
        val callId = stub.post("/api/calls/create", JSONObject().put("callerUserId", me).put("calleeUserId", peer.userId)).getString("callId")
        peer.setState(callId, "accepted")
        val a = callScreen(callId, isCaller = true)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(audio.isSpeakerphoneOn)

        val offer = peer.next("webrtc.offer")
        assertTrue(offer.getString("sdp").contains("m=video"))
        assertEquals(me, offer.getString("fromUserId"))
        assertEquals("0", peer.next("webrtc.ice").getString("sdpMid"))
        peer.send("webrtc.ice", JSONObject().put("callId", callId).put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:9 1 udp 1 127.0.0.1 9 typ host"))
        peer.send("webrtc.answer", JSONObject().put("callId", callId).put("sdp", sdp("audio:peerA", "video:peerV")))
        waitFor { CallSession.isRemoteVideoReady() }
        assertTrue(CallSession.isRemoteAudioReady())
        assertEquals("connected", CallSession.getState())
        waitFor { a.findViewById<View>(R.id.videoStatusText)!!.visibility == View.GONE }

        a.findViewById<View>(R.id.btnSwitchCam)!!.performClick()
        assertFalse(a.isFinishing)
        peer.send("call.end", JSONObject().put("callId", callId))
        waitFor { a.isFinishing }
        assertEquals("ended", stub.backend.callState(callId))
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertEquals("ended", CallSession.getState())
        assertNull(CallSession.getMedia())
    }

    @Test fun calleeAnswersOfferAndHangupEndsCallOnStub() {
        val callId = peer.ring(me)
        peer.setState(callId, "accepted")
        val a = callScreen(callId, isCaller = false)
        waitFor { stub.backend.isOnline(me) }
        peer.send("webrtc.offer", JSONObject().put("callId", callId).put("sdp", sdp("audio:peerA")))

        val answer = peer.next("webrtc.answer")
        assertTrue(answer.getString("sdp").contains("a=msid:- ARDAMSa0"))
        waitFor { CallSession.isRemoteAudioReady() }
        assertFalse(CallSession.isRemoteVideoReady())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.videoStatusText)!!.visibility)

        a.findViewById<View>(R.id.btnHangup)!!.performClick()
        assertTrue(a.isFinishing)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the start's delayed re-apply stays cancelled
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        waitFor { stub.backend.callState(callId) == "ended" }
        assertEquals(callId, peer.next("call.ended").getString("callId"))
    }

    @Test fun withoutCallIdScreenClosesAtOnce() {
        val a = callScreen("", isCaller = true)
        assertTrue(a.isFinishing)
        assertNull(CallSession.getMedia())
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }
}
