package com.jallador.dialogeon

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stub.backend.StubBackend

/** Starts the stub backend on free ports and points the app's settings at it. */
class StubRule : ExternalResource() {
    lateinit var backend: StubBackend
    val context: Context get() = RuntimeEnvironment.getApplication()

    override fun before() {
        backend = StubBackend(0, 0).also { it.start() }
        BackendConfig.setHttpBaseUrl(context, backend.httpBaseUrl())
        BackendConfig.setWsUrl(context, backend.wsUrl())
        BackendConfig.setUpdateManifestUrl(context, backend.updateManifestUrl())
        BackendConfig.setWebAppUrl(context, backend.httpBaseUrl() + "/")
        PublicCallLinks.apiBaseUrl = backend.httpBaseUrl()
    }

    override fun after() = backend.stop()
}

/**
 * Runs the main looper until [done] holds or [timeoutMs] passes; the app's work runs on other threads too.
 * With [stepMs], each turn also moves the looper's clock on by that much (delayed posts run as time passes).
 */
fun waitFor(timeoutMs: Long = 10_000, stepMs: Long = 0, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).run { if (stepMs > 0) idleFor(Duration.ofMillis(stepMs)) else idle() }
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** Moves the main looper's clock on in [stepMs] steps until [done] holds, for at most [maxMs] of looper time. */
internal fun advanceClockUntil(maxMs: Long = 15_000, stepMs: Long = 100, done: () -> Boolean) {
    val end = SystemClock.uptimeMillis() + maxMs
    if (!done()) waitFor(60_000, stepMs) {
        done() || if (SystemClock.uptimeMillis() >= end) throw AssertionError("condition not met in $maxMs ms of looper time") else false
    }
}

/** Waits (main looper running) until [get] gives a value, and returns it. */
internal fun <T> awaitNonNull(get: () -> T?): T {
    var v: T? = null
    waitFor { v = get(); v != null }
    return v!!
}

/** Starts [call] and waits (main looper running) for what it hands to its callback. */
internal fun <T> answer(call: ((T) -> Unit) -> Unit): T {
    val f = CompletableFuture<T>()
    call { f.complete(it) }
    waitFor { f.isDone }
    return f.get()
}

/** Runs one BackendApi call and returns what it delivers on the main thread. */
internal fun <T> result(call: (BackendApi.Callback<T>) -> Unit) = answer<Pair<T?, Throwable?>> { done ->
    call(object : BackendApi.Callback<T> { override fun onResult(result: T?, error: Throwable?) = done(result to error) })
}

/** Gives work in flight (HTTP to the stub, posts to the main looper) a moment to finish. */
internal fun letWorkSettle() = repeat(10) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }

/** Runs [block] with the app's HTTP base URL at a server that answers every request with [json]. */
internal fun withReply(json: String, block: () -> Unit) {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { ex -> json.toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { out -> out.write(it) } } }
    server.start()
    val ctx = RuntimeEnvironment.getApplication()
    val before = BackendConfig.getHttpBaseUrl(ctx)
    BackendConfig.setHttpBaseUrl(ctx, "http://127.0.0.1:${server.address.port}")
    try { block() } finally { BackendConfig.setHttpBaseUrl(ctx, before); server.stop(0) }
}

/** A file URI as another app shares it: the file lies outside this app's own data. */
internal fun sharedFile(name: String, bytes: ByteArray? = null): Uri =
    Uri.fromFile(File(RuntimeEnvironment.getApplication().externalCacheDir, name).apply { if (bytes != null) writeBytes(bytes) })

/** POSTs [body] to the stub (GETs [path] without one) as another client (the web page, another user) would; returns its JSON answer. */
internal fun StubRule.post(path: String, body: JSONObject? = null): JSONObject {
    val c = URL(backend.httpBaseUrl() + path).openConnection() as HttpURLConnection
    if (body != null) {
        c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    return JSONObject(c.inputStream.bufferedReader().readText())
}

/** The stub's record of the device with [key] (this install's by default). */
internal fun StubRule.device(key: String = DeviceIdentity.getSnapshot(context).installationKey) = JSONObject(backend.deviceJson(key)!!)

/** A stub account; returns its userId. */
internal fun stubUser(stub: StubRule, name: String): String =
    stub.post("/api/client/bootstrap", JSONObject().put("clientId", "web-$name").put("displayName", name)).getString("userId")

/** Signs this app in as the web page does (bridge call syncIdentityFromWeb); returns the userId. */
internal fun signIn(stub: StubRule, name: String): String =
    stubUser(stub, name).also { AccountSessionBridge.syncIdentityFromWeb(stub.context, it, name, null) }

/** A signed-in install whose server id is not cached yet: the app's own bootstrap gives it one. Returns the id. */
internal fun signInApp(): String {
    val ctx = RuntimeEnvironment.getApplication()
    UserIdentity.setAccountInitialized(ctx, true)
    var ok = false
    UserIdentity.ensureBootstrapped(ctx) { ok = it }
    waitFor { ok }
    return UserIdentity.getUserId(ctx)
}

/** Caches [userId] as this install's server identity, as a finished bootstrap does, without asking the stub. */
internal fun cacheIdentity(userId: String, name: String? = null) = RuntimeEnvironment.getApplication().let {
    UserIdentity.setBootstrapResult(it, BackendApi.BootstrapResult(UserIdentity.getOrCreateClientId(it), userId, name, null))
}

/** The other user, driven over the stub's HTTP API and relay WebSocket as its own app would. */
internal class Peer(private val stub: StubRule, name: String) : WebSocketClient(URI(stub.backend.wsUrl())) {
    val userId = stubUser(stub, name)
    private val frames = CopyOnWriteArrayList<JSONObject>()
    override fun onOpen(h: ServerHandshake?) {}
    override fun onMessage(m: String) { frames.add(JSONObject(m)) }
    override fun onClose(code: Int, reason: String?, remote: Boolean) {}
    override fun onError(e: Exception?) {}
    /** Opens the relay socket and registers as this user. */
    fun online() = apply {
        connectBlocking()
        send("endpoint.register", JSONObject().put("userId", userId))
        next("endpoint.registered")
    }
    fun send(type: String, p: JSONObject) = send(JSONObject().put("type", type).put("payload", p).toString())
    fun all(type: String) = frames.filter { it.optString("type") == type }.map { it.getJSONObject("payload") }
    /** The [n]th frame of [type] to arrive; the main looper keeps running meanwhile. */
    fun next(type: String, n: Int = 1): JSONObject { waitFor { all(type).size >= n }; return all(type)[n - 1] }
    fun say(to: String, id: String, text: String) =
        send("chat.send", JSONObject().put("id", id).put("toUserId", to).put("text", text).put("ts", System.currentTimeMillis()))
    fun call(callId: String) = stub.post("/api/calls/$callId")
    fun setState(callId: String, state: String) {
        stub.post("/api/calls/state", JSONObject().put("callId", callId).put("state", state).put("byUserId", userId))
    }
    /** Calls [calleeUserId]; returns the new call id. */
    fun ring(calleeUserId: String): String =
        stub.post("/api/calls/create", JSONObject().put("callerUserId", userId).put("calleeUserId", calleeUserId).put("callerName", "Peer"))
            .getString("callId")
}

/** Opens the shell (on [intent]) and returns a caller of the page's DialogeonNative interface. */
internal fun page(intent: Intent? = null): (String, Array<Any?>) -> Any? {
    val shell = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    val bridge = shadowOf(shell.findViewById<WebView>(R.id.shellWebView)).getJavascriptInterface(MainActivity.JS_INTERFACE_NAME)
    return { name, args -> bridge.javaClass.declaredMethods.first { it.name == name }.also { it.isAccessible = true }.invoke(bridge, *args) }
}

/** The URL the shell's WebView loaded last. */
internal fun loaded(shell: MainActivity) = shadowOf(shell.findViewById<WebView>(R.id.shellWebView)).lastLoadedUrl

/** The app's FCM service, as the host creates it. */
internal fun fcm(): AppFirebaseMessagingService = Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get()

/** Delivers a data push the way FCM does. */
internal fun push(vararg data: Pair<String, String>) =
    fcm().onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

/** Presses button [which] (DialogInterface.BUTTON_...) of the dialog shown last. */
internal fun clickDialog(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()

/** The host's ringtone: MediaPlayer can play the default ringtone; returns the players the app makes. */
internal fun hostRingtone(): List<MediaPlayer> {
    val ctx = RuntimeEnvironment.getApplication()
    val players = CopyOnWriteArrayList<MediaPlayer>()
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), ShadowMediaPlayer.MediaInfo())
    ShadowMediaPlayer.setCreateListener { p, _ -> players.add(p) }
    return players
}

/** Whether [p] is playing, as the host's media player reports it. */
internal fun ringtonePlaying(p: MediaPlayer) = shadowOf(p).state == ShadowMediaPlayer.State.STARTED
