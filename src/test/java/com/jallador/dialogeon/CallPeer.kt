package com.jallador.dialogeon

import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stub.backend.StubBackend

/** The other party of a call: another user of the stub, driven over its HTTP API and WebSocket relay. */
internal class CallPeer(private val backend: StubBackend, name: String) {
    val userId: String = post("/api/client/bootstrap", JSONObject().put("clientId", "peer-" + UUID.randomUUID()).put("displayName", name))
        .getString("userId")
    private var socket: WebSocketClient? = null
    private val frames = LinkedBlockingQueue<JSONObject>()

    fun post(path: String, body: JSONObject): JSONObject = http("POST", path, body)

    fun call(callId: String): JSONObject = http("GET", "/api/calls/$callId", null)

    fun setState(callId: String, state: String) {
        post("/api/calls/state", JSONObject().put("callId", callId).put("state", state).put("byUserId", userId))
    }

    /** Calls [calleeUserId]; returns the new call id. */
    fun ring(calleeUserId: String): String =
        post("/api/calls/create", JSONObject().put("callerUserId", userId).put("calleeUserId", calleeUserId).put("callerName", "Peer"))
            .getString("callId")

    /** Opens the relay socket and registers as this user. */
    fun connect() {
        val opened = LinkedBlockingQueue<Boolean>()
        socket = object : WebSocketClient(URI(backend.wsUrl())) {
            override fun onOpen(h: ServerHandshake?) { opened.add(true) }
            override fun onMessage(text: String) { frames.add(JSONObject(text)) }
            override fun onClose(code: Int, reason: String?, remote: Boolean) {}
            override fun onError(ex: Exception?) {}
        }.also { it.connect() }
        opened.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("peer socket did not open")
        send("endpoint.register", JSONObject().put("userId", userId))
        next("endpoint.registered")
    }

    fun send(type: String, payload: JSONObject) {
        socket!!.send(JSONObject().put("type", type).put("payload", payload).toString())
    }

    /** The next frame of [type] (others are skipped); the main looper keeps running meanwhile. */
    fun next(type: String): JSONObject {
        var found: JSONObject? = null
        waitFor {
            while (found == null) {
                val f = frames.poll() ?: break
                if (f.optString("type") == type) found = f.getJSONObject("payload")
            }
            found != null
        }
        return found!!
    }

    private fun http(method: String, path: String, body: JSONObject?): JSONObject {
        val c = URL(backend.httpBaseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val s = if (c.responseCode < 400) c.inputStream else c.errorStream
        return JSONObject(s.bufferedReader().readText())
    }
}

/** A signed-in install whose server id is not cached yet: the app's own bootstrap gives it one. Returns the id. */
internal fun signInApp(): String {
    val ctx = org.robolectric.RuntimeEnvironment.getApplication()
    UserIdentity.setAccountInitialized(ctx, true)
    var ok = false
    UserIdentity.ensureBootstrapped(ctx) { ok = it }
    waitFor { ok }
    return UserIdentity.getUserId(ctx)
}

/** The host's ringtone: MediaPlayer can play the default ringtone; returns the players the app makes. */
internal fun hostRingtone(): List<MediaPlayer> {
    val ctx = org.robolectric.RuntimeEnvironment.getApplication()
    val players = CopyOnWriteArrayList<MediaPlayer>()
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), ShadowMediaPlayer.MediaInfo())
    ShadowMediaPlayer.setCreateListener { p, _ -> players.add(p) }
    return players
}

/** Whether [p] is playing, as the host's media player reports it. */
internal fun ringtonePlaying(p: MediaPlayer) = shadowOf(p).state == ShadowMediaPlayer.State.STARTED

/** Waits (main looper running) until [get] gives a value, and returns it. */
internal fun <T> awaitNonNull(get: () -> T?): T {
    var v: T? = null
    waitFor { v = get(); v != null }
    return v!!
}

/** Gives work in flight (HTTP to the stub, posts to the main looper) a moment to finish. */
internal fun letWorkSettle() = repeat(10) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }

/** Moves the main looper's clock on in small steps until [done] holds (delayed posts run as time passes). */
internal fun advanceClockUntil(maxMs: Long = 15_000, stepMs: Long = 100, done: () -> Boolean) {
    var left = maxMs
    while (!done()) {
        if (left <= 0) throw AssertionError("condition not met in $maxMs ms of looper time")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        left -= stepMs
        Thread.sleep(10)
    }
}
