/*
 * Keeps one long-lived WebSocket to the chat relay and moves chat data both ways between it and
 * the local ChatStore. Outgoing messages go into the store and a pending queue first. The queue is
 * flushed only once the socket is open and the endpoint is registered for the current user.
 * Inbound frames are dispatched by their "type" field into store updates, call-signal routing,
 * history and digest exchanges, and server sync pages. Main-thread Handler runnables drive
 * reconnect, heartbeat and history retries, and every change ends in a debounced
 * onConversationChanged callback to listeners. The connection flags opened, connecting,
 * endpointRegistered and registeredUserId gate almost every send.
 */
package com.jallador.dialogeon.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.jallador.dialogeon.BackendConfig
import com.jallador.dialogeon.DeviceDebug
import com.jallador.dialogeon.DeviceIdentity
import com.jallador.dialogeon.RecentContactsStore
import com.jallador.dialogeon.UserIdentity
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Чат-реле поверх WebSocket.
 *
 * Отправка:
 * - сообщение кладём в очередь PendingOutgoingChat и ретраим при reconnect
 * - локальный feed пишем сразу (чтобы UI был мгновенный)
 */
object ChatRelay {
  private const val TAG = "ChatRelay"

  /**
   * A ping goes out every 20 s. The link counts as dead once no inbound frame of any kind has
   * arrived for 45 s, since onMessage refreshes lastPongAt on every frame, not only on pongs.
   */
  private const val HEARTBEAT_INTERVAL_MS = 20_000L
  private const val HEARTBEAT_TIMEOUT_MS = 45_000L
  /**
   * Base and ceiling for the per-peer history retry backoff used by historyRetryDelayMs; attempt 2
   * uses a fixed 10 s between them.
   */
  private const val HISTORY_RETRY_INTERVAL_MS = 5_000L
  private const val HISTORY_RETRY_MAX_INTERVAL_MS = 30_000L
  /**
   * The default digest window in messages. Every digest path clamps its limit to 1..10, so this
   * value must stay within that range to be used as given.
   */
  private const val HISTORY_DIGEST_LIMIT = 8

  /**
   * PEER_HISTORY_LIMIT caps both the history size we ask a peer for and the snapshot we return.
   * CHAT_SYNC_BATCH_LIMIT is the page size for each chat.sync request.
   */
  private const val PEER_HISTORY_LIMIT = 300
  private const val CHAT_SYNC_BATCH_LIMIT = 200

  /**
   * A compact fingerprint of the last `limit` messages of a conversation. Two sides are treated as
   * in agreement only when count, digest and lastMessageId all match.
   */
  private data class ConversationDigest(
    val count: Int,
    val digest: String,
    val lastMessageId: String,
    val limit: Int,
  )

  /**
   * Records the local digest taken when a digest request was sent, keyed by requestId, so the
   * reply is compared against the state at request time rather than at reply time.
   */
  private data class PendingHistoryDigestRequest(
    val peerUserId: String,
    val limit: Int,
    val localDigest: ConversationDigest,
    val requestedAt: Long = System.currentTimeMillis(),
  )

  /**
   * Both callbacks have empty default bodies, so a listener overrides only what it needs. Dispatch
   * always happens on the main thread.
   */
  interface Listener {
    fun onIncomingMessage(item: ChatItem) {}
    /**
     * Сигнал UI: "изменился список/сообщения в этом диалоге".
     */
    fun onConversationChanged(peerUserId: String) {}
  }

  private val mainHandler = Handler(Looper.getMainLooper())
  private val listeners = CopyOnWriteArraySet<Listener>()
  /**
   * Peers that already have a debounced onConversationChanged posted. Guarded by its own monitor
   * because it is touched from OkHttp's callback thread and from the main thread.
   */
  private val pendingConversationNotifyPeers = LinkedHashSet<String>()

  /**
   * Built on first use and shared by every reconnect. A read timeout of 0 disables it, so a quiet
   * socket is never cut by OkHttp, and the heartbeat is what detects a dead link instead.
   */
  private val client: OkHttpClient by lazy {
    OkHttpClient.Builder()
      .retryOnConnectionFailure(true)
      // WebSocket держим долго; не режем по read timeout
      .readTimeout(0, TimeUnit.MILLISECONDS)
      .build()
  }

  /**
   * Retry state for one peer's full-history request. When force is true the request is sent even
   * if ChatStore already marks that peer's history as hydrated.
   */
  private data class PendingHistoryRequest(
    val force: Boolean = false,
    val lastAttemptAt: Long = 0L,
    val attemptCount: Int = 0
  )

  private val pendingHistoryRequests = LinkedHashMap<String, PendingHistoryRequest>()
  private val pendingHistoryDigestRequests = LinkedHashMap<String, PendingHistoryDigestRequest>()

  @Volatile private var appContext: Context? = null
  @Volatile private var websocket: WebSocket? = null

  /**
   * started means start() ran and stop() has not. closed means stop() was called and suppresses
   * all reconnects. opened and connecting describe the current socket. endpointRegistered and
   * registeredUserId describe the server-side registration.
   */
  @Volatile private var started = false
  @Volatile private var opened = false
  @Volatile private var connecting = false
  @Volatile private var closed = false
  @Volatile private var endpointRegistered = false
  @Volatile private var registeredUserId: String? = null

  /**
   * reconnectAttempt drives scheduleReconnect's backoff and is reset to 0 in onOpen. lastPongAt is
   * the time of the last inbound frame and stays 0 until a socket first opens.
   */
  @Volatile private var reconnectAttempt = 0
  @Volatile private var lastPongAt: Long = 0L

  /**
   * One shared Runnable instance lets scheduleConnect remove any already-queued connect, so at
   * most one connect is ever pending.
   */
  private val connectRunnable = Runnable { connectNow() }

  /**
   * Runs on the main looper every HEARTBEAT_INTERVAL_MS and reschedules itself on every path
   * except after stop().
   */
  private val heartbeatRunnable = Runnable {
    if (closed || !started) return@Runnable

    val socket = websocket
    // With no open socket, this tick only kicks a connect if none is in progress and keeps the
    // loop alive, so a dropped connection is retried at least every 20 s.
    if (!opened || socket == null) {
      if (!connecting) {
        scheduleConnect(delayMs = 0L)
      }
      scheduleHeartbeat()
      return@Runnable
    }

    val now = System.currentTimeMillis()
    // Worked example: with lastPongAt at 100,000 and now at 146,000, the gap is 46,000, which is
    // over 45,000, so the socket is cancelled and a reconnect is scheduled. The lastPongAt > 0
    // check skips this before any socket has opened.
    if (lastPongAt > 0L && (now - lastPongAt) > HEARTBEAT_TIMEOUT_MS) {
      Log.w(TAG, "heartbeat timeout -> reconnect")
      forceReconnect()
      scheduleHeartbeat()
      return@Runnable
    }

    val json = JSONObject()
      .put("type", "ping")
      .put("payload", JSONObject())
      .toString()

    // OkHttp's send returns false when it will not enqueue the frame, for example on a closing
    // socket, which is treated here the same as a timeout.
    if (!socket.send(json)) {
      Log.w(TAG, "heartbeat send failed -> reconnect")
      forceReconnect()
    }

    scheduleHeartbeat()
  }

  /**
   * Retries pending history requests every HISTORY_RETRY_INTERVAL_MS. scheduleHistoryRetryLoop
   * stops rescheduling once the pending map is empty.
   */
  private val historyRetryRunnable = Runnable {
    if (closed || !started) return@Runnable
    flushPendingHistoryRequests()
    scheduleHistoryRetryLoop()
  }

  @JvmStatic
  fun start(context: Context) {
    // Keeps the application context, not the caller's, so an Activity is not retained by this
    // singleton.
    appContext = context.applicationContext
    closed = false

    // The first start clears any registration state and connects at once. A repeat start only
    // reconnects when the socket is neither open nor opening, so calling start() again is cheap.
    if (!started) {
      started = true
      endpointRegistered = false
      registeredUserId = null
      scheduleConnect(delayMs = 0L)
    } else if (!opened && !connecting) {
      scheduleConnect(delayMs = 0L)
    }

    // The flushes below do nothing until the socket is open and registered. They matter when
    // start() is called on an already-live connection.
    scheduleHeartbeat()
    scheduleHistoryRetryLoop()
    requestEndpointRegistrationIfNeeded()
    flushPendingMessages()
    flushPendingHistoryRequests()
  }

  @JvmStatic
  fun stop() {
    // closed is set before the socket is closed so that the resulting onClosed callback sees it
    // and does not schedule a reconnect.
    closed = true
    opened = false
    connecting = false
    endpointRegistered = false

    mainHandler.removeCallbacks(connectRunnable)
    mainHandler.removeCallbacks(heartbeatRunnable)
    mainHandler.removeCallbacks(historyRetryRunnable)

    // Code 1000 is the normal-closure status of the WebSocket protocol. runCatching swallows any
    // error from closing an already-dead socket.
    runCatching { websocket?.close(1000, "chat relay stop") }
    websocket = null
    started = false
    registeredUserId = null
  }

  /**
   * Когда пользователь вошёл/вышел/сменил аккаунт — обновляем endpoint.register на текущем сокете,
   * или переподключаемся, если сменился пользователь.
   */
  @JvmStatic
  fun onIdentityChanged(context: Context) {
    appContext = context.applicationContext
    // userChanged is true only when a previous registration exists and names a different user. A
    // first login with registeredUserId null just re-registers on the current socket.
    val currentUserId = UserIdentity.getUserId(context.applicationContext).trim()
    val userChanged = !registeredUserId.isNullOrBlank() && registeredUserId != currentUserId
    // Cleared up front so the next flush or requestEndpointRegistrationIfNeeded re-sends
    // endpoint.register for the current identity.
    endpointRegistered = false

    if (!started) {
      start(context.applicationContext)
      return
    }

    // A different user needs a fresh socket. forceReconnect also nulls registeredUserId, so the
    // new connection registers from scratch.
    if (userChanged) {
      forceReconnect()
      return
    }

    if (!opened && !connecting) {
      scheduleConnect(delayMs = 0L)
      return
    }

    requestEndpointRegistrationIfNeeded()
    flushPendingMessages()
    flushPendingHistoryRequests()
  }

  fun addListener(listener: Listener) {
    listeners.add(listener)
  }

  fun removeListener(listener: Listener) {
    listeners.remove(listener)
  }

  /**
   * Отправить сообщение.
   *
   * Важно: возвращаем локально сохранённый item, чтобы UI мог показать его сразу.
   */
  @JvmOverloads
  fun send(
    context: Context,
    toUserId: String,
    text: String,
    replyTo: ChatItem? = null,
    attachment: ChatAttachment? = null,
  ): ChatItem? {
    // Text is trimmed and cut to MAX_TEXT_LEN (4096) chars. An attachment with a blank url counts
    // as none, so a message needs either non-blank text or a usable attachment.
    val trimmed = text.trim().take(MAX_TEXT_LEN)
    val safeAttachment = attachment?.takeIf { it.url.isNotBlank() }
    if (toUserId.isBlank() || (trimmed.isBlank() && safeAttachment == null)) return null
    val appContext = context.applicationContext
    // Without a local user id nothing is stored or queued, and the method returns null just as it
    // does for empty input.
    if (UserIdentity.getUserId(appContext).isBlank()) return null

    // The id is "m-" plus the first 16 hex digits of a random UUID with its dashes removed. The
    // same id is used in the store, in the pending queue and in the server's chat.ack.
    val id = "m-" + UUID.randomUUID().toString().replace("-", "").take(16)
    val ts = System.currentTimeMillis()
    val replyToId = replyTo?.id
    val replyPreviewText = buildReplyPreview(replyTo)

    val item = ChatItem(
      id = id,
      peerUserId = toUserId,
      peerName = null,
      isOutgoing = true,
      text = trimmed,
      ts = ts,
      replyToId = replyToId,
      replyPreviewText = replyPreviewText,
      attachment = safeAttachment,
      isDeleted = false,
    )

    // The item is stored and queued before any network attempt, so the UI shows it at once and it
    // survives until a chat.ack marks it acked. If the socket is down, it waits in the queue until
    // onOpen or endpoint.registered flushes it.
    ChatStore.upsert(appContext, item)
    ChatStore.enqueueOutgoing(
      appContext,
      PendingOutgoingChat(id, toUserId, trimmed, ts, replyToId, replyPreviewText, safeAttachment),
    )

    notifyConversationChanged(toUserId)
    ensureConnected(appContext)
    flushPendingMessages()

    return item
  }

  @JvmStatic
  fun deleteOwnMessage(context: Context, peerUserId: String, messageId: String): Boolean {
    val appContext = context.applicationContext
    // The local store is updated first, and a null result means the message was not found or could
    // not be deleted. sendDeleteNow then drops the event without queuing it when the socket is not
    // open and registered.
    val updated = ChatStore.markMessageDeleted(appContext, peerUserId, messageId, true) ?: return false
    notifyConversationChanged(peerUserId)
    ensureConnected(appContext)
    sendDeleteNow(peerUserId, updated.id)
    return true
  }

  @JvmStatic
  fun editOwnMessage(context: Context, peerUserId: String, messageId: String, newText: String): ChatItem? {
    val appContext = context.applicationContext
    val updated = ChatStore.editMessage(appContext, peerUserId, messageId, newText, true) ?: return null
    // The pending queue is updated too, so a message that was not yet delivered is retried with
    // the edited text rather than the original.
    ChatStore.updatePendingOutgoingText(appContext, messageId, updated.text)
    notifyConversationChanged(peerUserId)
    ensureConnected(appContext)
    sendEditNow(peerUserId, updated.id, updated.text, updated.changedAt)
    return updated
  }

  /**
   * Попросить relay отдать историю диалога с конкретным peerUserId.
   */
  @JvmStatic
  @JvmOverloads
  fun requestPeerHistory(context: Context, peerUserId: String, force: Boolean = false) {
    if (peerUserId.isBlank()) return
    val appContext = context.applicationContext
    // Without force, a peer whose history is already hydrated is skipped entirely. With force, the
    // request is remembered even then and, through rememberHistoryRequest, resets any earlier
    // retry backoff.
    if (!force && ChatStore.isHistoryHydrated(appContext, peerUserId)) return

    rememberHistoryRequest(peerUserId, force)
    ensureConnected(appContext)
    flushPendingHistoryRequests()
    scheduleHistoryRetryLoop()
  }

  /**
   * Единый вход в чат: поднимаем relay, запрашиваем серверный sync и затем
   * digest или историю диалога.
   */
  @JvmStatic
  fun ensureConversationSync(context: Context, peerUserId: String, forceHistory: Boolean = false) {
    // Trimmed here, unlike requestPeerHistory, so a padded id cannot create a separate
    // conversation key.
    val safePeerUserId = peerUserId.trim()
    if (safePeerUserId.isBlank()) return

    val appContext = context.applicationContext
    ensureConnected(appContext)
    requestServerSync(appContext)

    // For a hydrated conversation, only a cheap digest of the last HISTORY_DIGEST_LIMIT messages
    // is compared. handleHistoryDigestResponse escalates to a forced full history request only if
    // the digests differ.
    if (!forceHistory && ChatStore.isHistoryHydrated(appContext, safePeerUserId)) {
      requestHistoryDigest(appContext, safePeerUserId, limit = HISTORY_DIGEST_LIMIT)
      return
    }

    requestPeerHistory(appContext, safePeerUserId, force = forceHistory)
  }

  @JvmStatic
  fun requestServerSync(context: Context) {
    val appContext = context.applicationContext
    ensureConnected(appContext)
    // The sync cursor is the highest serverTs seen so far. The server is asked for messages after
    // it, CHAT_SYNC_BATCH_LIMIT at a time.
    sendServerSyncNow(appContext, afterServerTs = ChatStore.getLastSyncServerTs(appContext))
  }

  @JvmStatic
  fun markConversationRead(context: Context, peerUserId: String): Int {
    if (peerUserId.isBlank()) return 0
    val appContext = context.applicationContext
    val readAt = System.currentTimeMillis()
    // The store returns only the incoming items it actually changed, so a second call with nothing
    // new returns 0 and sends no chat.read.
    val updatedItems = ChatStore.markConversationIncomingRead(appContext, peerUserId, readAt)
    if (updatedItems.isEmpty()) return 0

    notifyConversationChanged(peerUserId)
    ensureConnected(appContext)
    sendReadNow(peerUserId, updatedItems.map { it.id }, readAt)
    return updatedItems.size
  }

  /**
   * Приём входящего сообщения, пришедшего пушем.
   */
  @JvmStatic
  fun acceptIncomingPush(context: Context, id: String, fromUserId: String, fromName: String?, text: String, ts: Long, replyToId: String? = null, replyPreviewText: String? = null, attachment: ChatAttachment? = null): Boolean {
    val appContext = context.applicationContext
    // serverTs is passed as 0, so a push never moves the sync cursor, and the next chat.sync can
    // still return this message, which the upsert then dedupes by id.
    return acceptIncomingInternal(appContext, id, fromUserId, fromName, text, ts, serverTs = 0L, replyToId = replyToId, replyPreviewText = replyPreviewText, attachment = attachment)
  }

  /**
   * The same three-way decision is used by every public entry point: start if never started,
   * connect if idle, and otherwise make sure the open socket is registered.
   */
  private fun ensureConnected(context: Context) {
    appContext = context.applicationContext
    if (!started) {
      start(context)
      return
    }
    if (!opened && !connecting) {
      scheduleConnect(delayMs = 0L)
      return
    }
    requestEndpointRegistrationIfNeeded()
  }

  private fun connectNow() {
    val ctx = appContext ?: return
    // The connecting flag set next stops a second socket from being created while this one is
    // still handshaking.
    if (closed || connecting || opened) return

    connecting = true
    val url = BackendConfig.getWsUrl(ctx)
    val request = Request.Builder().url(url).build()
    // The URL comes from BackendConfig on every connect, so a changed backend address takes effect
    // on the next reconnect.
    websocket = client.newWebSocket(request, object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        // onOpen can run before newWebSocket has returned, so the field is set here too.
        websocket = webSocket
        connecting = false
        opened = true
        reconnectAttempt = 0
        lastPongAt = System.currentTimeMillis()

        // After open, the order is register, sync, then flush. Sync and flush are refused by their
        // own gates until endpoint.registered arrives, and that handler repeats them.
        scheduleHeartbeat()
        sendEndpointRegister()
        requestServerSync(ctx)
        flushPendingHistoryRequests()
        flushPendingMessages()
      }

      override fun onMessage(webSocket: WebSocket, text: String) {
        // Any inbound frame, not just "pong", counts as proof that the link is alive for the
        // heartbeat timeout.
        lastPongAt = System.currentTimeMillis()
        try {
          val root = JSONObject(text)
          val type = root.optString("type", "")
          val payload = root.optJSONObject("payload") ?: JSONObject()

          when (type) {
            "hello" -> {
              scheduleHeartbeat()
            }
            "pong" -> {
              // heartbeat ack
            }
            WebRtcSignalRouter.TYPE_CALL_INCOMING,
            WebRtcSignalRouter.TYPE_CALL_OUTGOING,
            WebRtcSignalRouter.TYPE_CALL_ANSWER,
            WebRtcSignalRouter.TYPE_CALL_ICE_CANDIDATE,
            WebRtcSignalRouter.TYPE_CALL_END,
            WebRtcSignalRouter.TYPE_CALL_TRANSFER,
            WebRtcSignalRouter.TYPE_CALL_RING_OK,
            WebRtcSignalRouter.TYPE_CALL_RING_ERR,
            -> {
              // Only signal types that do not start with "call." and do not contain "ice" are
              // logged. Every type in this branch goes to WebRtcSignalRouter either way.
              if (!type.startsWith("call.") && !type.contains("ice")) {
                Log.i(TAG, "ROUTER RECV type=$type")
              }
              WebRtcSignalRouter.handleServerMessage(ctx, type, payload)
            }
            "endpoint.registered" -> {
              endpointRegistered = true
              // The userId confirmed by the server wins, and the locally stored id is used only
              // when the payload omits it. This value is what later flushes compare against
              // UserIdentity.getUserId.
              registeredUserId = payload.optString("userId", "").ifBlank {
                UserIdentity.getUserId(ctx).trim()
              }
              flushPendingHistoryRequests()
              flushPendingMessages()
              sendServerSyncNow(ctx, ChatStore.getLastSyncServerTs(ctx))
            }
            "chat.ack" -> {
              val id = payload.optString("id", "")
              val serverTs = payload.optLong("serverTs", 0L)
              // The peer is read from peerUserId, then toUserId, then fromUserId. It is used only
              // to refresh the UI, while the ack itself is keyed by message id alone.
              val peerUserId = payload.optString("peerUserId", "").ifBlank {
                payload.optString("toUserId", "").ifBlank { payload.optString("fromUserId", "") }
              }
              if (id.isNotBlank()) {
                ChatStore.markOutgoingAcked(ctx, id)
                // A non-zero serverTs from an ack also moves the sync cursor forward, so the next
                // chat.sync does not return the message we just sent.
                if (serverTs > 0L) ChatStore.updateLastSyncServerTs(ctx, serverTs)
                if (peerUserId.isNotBlank()) notifyConversationChanged(peerUserId)
              }
            }
            "chat.relay.delivered" -> {
              val toUserId = payload.optString("toUserId", "")
              val messageId = payload.optString("messageId", "")
              val deliveredAt = payload.optLong("deliveredAt", 0L)
              if (toUserId.isNotBlank() && messageId.isNotBlank()) {
                val updated = ChatStore.markMessageDelivered(ctx, toUserId, messageId, deliveredAt)
                if (updated != null) notifyConversationChanged(toUserId)
              }
            }
            "chat.relay.read" -> {
              val toUserId = payload.optString("toUserId", "")
              // A missing array becomes an empty one, and the length check then ignores the frame.
              val messageIds = payload.optJSONArray("messageIds") ?: JSONArray()
              val readAt = payload.optLong("readAt", 0L)
              if (toUserId.isNotBlank() && messageIds.length() > 0) {
                val touchedIds = LinkedHashSet<String>()
                for (i in 0 until messageIds.length()) {
                  val messageId = messageIds.optString(i).trim()
                  if (messageId.isBlank()) continue
                  // Each id is marked separately, and only ids the store actually changed are
                  // collected. The UI is notified once per frame, and only if at least one id
                  // changed.
                  val updated = ChatStore.markMessagesRead(ctx, toUserId, listOf(messageId), readAt)
                  if (updated.isNotEmpty()) touchedIds.add(messageId)
                }
                if (touchedIds.isNotEmpty()) notifyConversationChanged(toUserId)
              }
            }
            "chat.history.request" -> {
              val peerUserId = payload.optString("peerUserId", "")
              val requestId = payload.optString("requestId", "")
              val limit = payload.optInt("limit", 0)
              // A peer asking for our copy of the conversation. This return leaves onMessage
              // entirely when peer, requestId or a positive limit is missing, and the reply is
              // clamped to PEER_HISTORY_LIMIT in sendHistorySnapshot.
              if (peerUserId.isBlank() || requestId.isBlank() || limit <= 0) return
              sendHistorySnapshot(peerUserId, requestId, limit)
            }
            "chat.history.snapshot" -> {
              handleHistorySnapshot(ctx, payload)
            }
            "chat.history.digest.request" ->
              handleHistoryDigestRequest(ctx, payload)
            "chat.history.digest.response" ->
              handleHistoryDigestResponse(ctx, payload)
            "chat.own.delete" -> {
              val chatId = payload.optString("id", "")
              val peerUserId = resolvePayloadPeerUserId(ctx, payload)
              if (chatId.isBlank() || peerUserId.isBlank()) return
              // changedAt falls back from "changedAt" to "ts" and then to the current time.
              ChatStore.markMessageDeleted(
                ctx,
                peerUserId,
                chatId,
                changedAt = payload.optLong("changedAt", payload.optLong("ts", System.currentTimeMillis())),
              )
              notifyConversationChanged(peerUserId)
            }
            "chat.own.edit" -> {
              val chatId = payload.optString("id", "")
              val peerUserId = resolvePayloadPeerUserId(ctx, payload)
              val text = payload.optString("text", "")
              if (chatId.isBlank() || peerUserId.isBlank() || text.isBlank()) return
              // A blank text means the frame is ignored rather than the message being emptied.
              // Deletion arrives only as chat.own.delete.
              ChatStore.editMessage(
                ctx,
                peerUserId,
                chatId,
                newText = text,
                changedAt = payload.optLong("changedAt", payload.optLong("ts", System.currentTimeMillis())),
              )
              notifyConversationChanged(peerUserId)
            }
            "chat.sync.result" -> {
              handleServerSyncResult(ctx, payload)
            }
            "chat.incoming" -> {
              val id = payload.optString("id", "")
              val fromUserId = payload.optString("fromUserId", "")
              val fromName = payload.optString("fromName", "").takeIf { it.isNotBlank() }
              val text = payload.optString("text", "")
              val ts = payload.optLong("ts", 0L)
              val serverTs = payload.optLong("serverTs", 0L)
              val replyToId = payload.optString("replyToId", "").takeIf { it.isNotBlank() }
              val replyPreviewText = payload.optString("replyPreviewText", "").takeIf { it.isNotBlank() }
              val attachment = parseAttachmentJson(payload.optJSONObject("attachment"))

              // The text is checked here, before acceptIncomingInternal, so attachment-only
              // messages pass, but a frame with neither text nor an attachment is dropped without
              // a delivery receipt.
              if (fromUserId.isBlank()) return
              if (text.isNullOrBlank() && attachment == null) return

              acceptIncomingInternal(
                ctx,
                id,
                fromUserId,
                fromName,
                text.orEmpty(),
                ts,
                serverTs,
                replyToId,
                replyPreviewText,
                attachment,
              )
              // The delivery receipt is sent even when the upsert reported no change, so a
              // duplicate delivery still confirms to the sender.
              sendDeliveredNow(fromUserId, id, System.currentTimeMillis())
            }
            else -> Unit
          }
        } catch (t: Throwable) {
          Log.w(TAG, "ws message parse failed", t)
        }
      }

      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Replies to the server's close frame with a normal close so the handshake finishes and
        // onClosed fires.
        webSocket.close(1000, null)
      }

      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // onClosed and onFailure reset state the same way. websocket is nulled so sendRaw and
        // flushes refuse to write until the next onOpen.
        opened = false
        connecting = false
        endpointRegistered = false
        websocket = null
        if (!closed) scheduleReconnect()
      }

      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        opened = false
        connecting = false
        endpointRegistered = false
        websocket = null
        if (!closed) scheduleReconnect()
      }
    })
  }

  /**
   * Worked example: attempts 1, 2 and 3 give exp 0, 1 and 2, which means delays of 1,000, 2,000
   * and 4,000 ms. From attempt 4 on, exp stays at 3, so 1,000 shl 3 = 8,000 is capped to 6,000 ms.
   */
  private fun scheduleReconnect() {
    reconnectAttempt += 1
    val exp = minOf(reconnectAttempt - 1, 3)
    val delay = minOf(6_000L, (1_000L shl exp))
    scheduleConnect(delay)
  }

  private fun scheduleConnect(delayMs: Long) {
    mainHandler.removeCallbacks(connectRunnable)
    mainHandler.postDelayed(connectRunnable, delayMs)
  }

  /**
   * Removing first keeps a single heartbeat chain, however many paths call this.
   */
  private fun scheduleHeartbeat() {
    mainHandler.removeCallbacks(heartbeatRunnable)
    if (closed) return
    mainHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS)
  }

  private fun scheduleHistoryRetryLoop() {
    mainHandler.removeCallbacks(historyRetryRunnable)
    if (closed || !started) return
    // The retry loop stops itself when nothing is pending, and requestPeerHistory or
    // flushPendingHistoryRequests restarts it.
    if (pendingHistoryRequests.isEmpty()) return
    mainHandler.postDelayed(historyRetryRunnable, HISTORY_RETRY_INTERVAL_MS)
  }

  private fun forceReconnect() {
    opened = false
    connecting = false
    endpointRegistered = false
    registeredUserId = null
    // cancel() drops the socket immediately without a close handshake. The OkHttp failure callback
    // that follows also calls scheduleReconnect, so reconnectAttempt may advance twice for one
    // drop.
    runCatching { websocket?.cancel() }
    websocket = null
    if (!closed) {
      scheduleReconnect()
    }
  }

  private fun sendEndpointRegister() {
    val ctx = appContext ?: return
    // endpoint.register is sent only once a server-side user id exists. Otherwise bootstrap runs
    // first and registration happens in its callback if bootstrap succeeded.
    if (UserIdentity.hasServerUserId(ctx)) {
      sendEndpointRegisterNow(ctx)
      return
    }

    UserIdentity.ensureBootstrapped(ctx) { ok ->
      if (!ok || !UserIdentity.hasServerUserId(ctx)) return@ensureBootstrapped
      sendEndpointRegisterNow(ctx)
    }
  }

  private fun sendEndpointRegisterNow(ctx: Context) {
    try {
      val identity = DeviceIdentity.getSnapshot(ctx)
      // The device id sent is the server device code when one is non-blank, and the installation
      // key otherwise. Missing server values are sent as JSON null, not as empty strings.
      val requestedEndpointId = identity.serverDeviceCode?.takeIf { it.isNotBlank() }
        ?: identity.installationKey

      val payload = JSONObject()
        .put("userId", UserIdentity.getUserId(ctx))
        .put("endpointType", "android")
        .put("deviceId", requestedEndpointId)
        .put("deviceCode", identity.serverDeviceCode ?: JSONObject.NULL)
        .put("installationKey", identity.installationKey)
        .put("userDeviceId", identity.serverDeviceId ?: JSONObject.NULL)
        .put("label", "Android")
        .put("canReceiveCalls", true)

      val userId = UserIdentity.getUserId(ctx)
      val appEndpointId = UserIdentity.getEndpointId(ctx)
      DeviceDebug.logSnapshot("chat_register_send", "userId=$userId endpointId=${appEndpointId ?: "—"}", identity)

      sendRaw("endpoint.register", payload)
    } catch (t: Throwable) {
      Log.e(TAG, "sendEndpointRegister failed", t)
    }
  }

  private fun requestEndpointRegistrationIfNeeded() {
    val ctx = appContext ?: return
    // Nothing happens without an open socket and a server user id. Registration then waits until
    // onOpen or bootstrap.
    if (!opened || !UserIdentity.hasServerUserId(ctx)) return

    val currentUserId = UserIdentity.getUserId(ctx).trim()
    if (currentUserId.isBlank()) return

    // A registration held for a different user forces a new socket. A missing or not yet confirmed
    // registration is simply re-sent on the current socket.
    if (!endpointRegistered || registeredUserId != currentUserId) {
      if (registeredUserId != null && registeredUserId != currentUserId) {
        forceReconnect()
        return
      }
      endpointRegistered = false
      sendEndpointRegister()
    }
  }

  private fun sendRaw(type: String, payload: JSONObject): Boolean {
    return try {
      val json = JSONObject()
      json.put("type", type)
      json.put("payload", payload)
      val text = json.toString()
      val socket = websocket
      // Returns false instead of throwing when there is no open socket, so callers can roll back,
      // as sendHistoryDigestRequest does, or stop, as flushPendingHistoryRequests does.
      if (socket == null || !opened) {
        false
      } else {
        socket.send(text)
      }
    } catch (t: Throwable) {
      Log.e(TAG, "ws sendRaw failed type=$type", t)
      false
    }
  }

  private fun flushPendingMessages() {
    val ctx = appContext ?: return
    if (!opened) return
    // This compares against the untrimmed user id. A mismatch triggers registration and defers the
    // flush until endpoint.registered calls it again.
    if (!endpointRegistered || registeredUserId != UserIdentity.getUserId(ctx)) {
      requestEndpointRegistrationIfNeeded()
      return
    }
    val socket = websocket ?: return

    val now = System.currentTimeMillis()
    val pending = ChatStore.loadPendingOutgoing(ctx)
    if (pending.isEmpty()) return

    for (m in pending) {
      if (!shouldAttemptSend(now, m)) continue

      val payload = JSONObject()
        .put("id", m.id)
        .put("toUserId", m.toUserId)
        .put("text", m.text)
        .put("ts", m.ts)
        .put("replyToId", m.replyToId ?: "")
        .put("replyPreviewText", m.replyPreviewText ?: "")
        .put("attachment", buildAttachmentJson(m.attachment))

      val json = JSONObject()
        .put("type", "chat.send")
        .put("payload", payload)

      // The attempt is recorded before the send, so shouldAttemptSend's backoff applies to this
      // message even if the app dies mid-send.
      ChatStore.markOutgoingAttempt(ctx, m.id, now)

      val ok = socket.send(json.toString())
      if (!ok) {
        Log.w(TAG, "flushPendingMessages socket.send returned false for id=${m.id}")
        // The first refused send cancels the socket and ends the pass. The remaining messages stay
        // queued and go out on the flush after reconnect.
        forceReconnect()
        return
      }
    }
  }

  /**
   * A message that was never attempted is sent at once. Otherwise it waits 1.5, 3, 5 or 10 s by
   * attempt count, for example 2 attempts with the last 2,000 ms ago gives a 3,000 ms backoff, so
   * it is skipped this pass.
   */
  private fun shouldAttemptSend(now: Long, msg: PendingOutgoingChat): Boolean {
    val lastAttemptAt = msg.lastAttemptAt
    if (lastAttemptAt <= 0L) return true
    val attempts = msg.attemptCount
    val backoff = when {
      attempts <= 1 -> 1_500L
      attempts == 2 -> 3_000L
      attempts == 3 -> 5_000L
      else -> 10_000L
    }
    return (now - lastAttemptAt) >= backoff
  }

  @Synchronized
  private fun rememberHistoryRequest(peerUserId: String, force: Boolean = false) {
    if (peerUserId.isBlank()) return
    val existing = pendingHistoryRequests[peerUserId]
    // A duplicate request keeps the existing retry state. Only upgrading a non-forced request to
    // forced resets its backoff, so the forced fetch goes out on the next flush.
    val next = when {
      existing == null -> PendingHistoryRequest(force = force)
      force && !existing.force -> existing.copy(force = true, lastAttemptAt = 0L, attemptCount = 0)
      else -> existing
    }
    pendingHistoryRequests[peerUserId] = next
  }

  @Synchronized
  private fun markHistoryRequestSatisfied(peerUserId: String) {
    if (peerUserId.isBlank()) return
    pendingHistoryRequests.remove(peerUserId)
    if (pendingHistoryRequests.isEmpty()) {
      // With no history requests left, the pending retry tick is cancelled instead of firing once
      // for nothing.
      mainHandler.removeCallbacks(historyRetryRunnable)
    }
  }

  @Synchronized
  private fun flushPendingHistoryRequests() {
    val ctx = appContext ?: return
    if (!opened) return
    if (!endpointRegistered || registeredUserId != UserIdentity.getUserId(ctx)) {
      requestEndpointRegistrationIfNeeded()
      return
    }
    if (pendingHistoryRequests.isEmpty()) return

    val now = System.currentTimeMillis()
    // The keys are copied first because the loop removes and replaces entries in the map while it
    // iterates.
    val peerUserIds = pendingHistoryRequests.keys.toList()
    for (peerUserId in peerUserIds) {
      val pending = pendingHistoryRequests[peerUserId] ?: continue
      // A non-forced request is dropped once the store says the history is hydrated, for example
      // by an earlier snapshot, without sending anything.
      if (!pending.force && ChatStore.isHistoryHydrated(ctx, peerUserId)) {
        pendingHistoryRequests.remove(peerUserId)
        continue
      }

      val retryDelayMs = historyRetryDelayMs(pending.attemptCount)
      // Worked example: with attemptCount 1 and the last attempt 3,000 ms ago, the delay is 5,000
      // ms, so this peer waits for a later tick.
      if (pending.lastAttemptAt > 0L && (now - pending.lastAttemptAt) < retryDelayMs) {
        continue
      }

      // A refused send means the socket is unusable, so the pass stops and the untouched entries
      // keep their state for the next tick.
      if (!sendHistoryRequest(peerUserId)) {
        break
      }

      pendingHistoryRequests[peerUserId] = pending.copy(
        lastAttemptAt = now,
        attemptCount = pending.attemptCount + 1,
      )
    }

    scheduleHistoryRetryLoop()
  }

  private fun sendDeleteNow(peerUserId: String, messageId: String) {
    // These fire-and-forget senders all drop the event when the socket is not open and registered,
    // or when an id is blank.
    if (!opened || !endpointRegistered || peerUserId.isBlank() || messageId.isBlank()) return
    val payload = JSONObject()
      .put("toUserId", peerUserId)
      .put("messageId", messageId)
      .put("changedAt", System.currentTimeMillis())
    sendRaw("chat.delete", payload)
  }

  private fun sendEditNow(peerUserId: String, messageId: String, newText: String, editedAt: Long) {
    if (!opened || !endpointRegistered || peerUserId.isBlank() || messageId.isBlank()) return
    // Edited text gets the same trim and MAX_TEXT_LEN cap as send, and an edit that leaves nothing
    // is not sent.
    val safeText = newText.trim().take(MAX_TEXT_LEN)
    if (safeText.isBlank()) return
    val payload = JSONObject()
      .put("toUserId", peerUserId)
      .put("messageId", messageId)
      .put("text", safeText)
      .put("editedAt", editedAt)
    sendRaw("chat.edit", payload)
  }

  private fun sendDeliveredNow(peerUserId: String, messageId: String, deliveredAt: Long) {
    if (!opened || !endpointRegistered || peerUserId.isBlank() || messageId.isBlank()) return
    val payload = JSONObject()
      .put("toUserId", peerUserId)
      .put("messageId", messageId)
      .put("deliveredAt", deliveredAt)
    sendRaw("chat.delivered", payload)
  }

  private fun sendReadNow(peerUserId: String, messageIds: Collection<String>, readAt: Long) {
    if (!opened || !endpointRegistered || peerUserId.isBlank() || messageIds.isEmpty()) return
    // Blank ids are filtered out, and a list that ends up empty sends nothing.
    val array = JSONArray()
    for (messageId in messageIds) {
      if (messageId.isNotBlank()) array.put(messageId)
    }
    if (array.length() <= 0) return
    val payload = JSONObject()
      .put("toUserId", peerUserId)
      .put("messageIds", array)
      .put("readAt", readAt)
    sendRaw("chat.read", payload)
  }

  private fun sendHistoryDigestRequest(peerUserId: String, limit: Int = HISTORY_DIGEST_LIMIT): Boolean {
    val normalizedPeerUserId = peerUserId.trim()
    if (!opened || !endpointRegistered || normalizedPeerUserId.isBlank()) return false
    // The limit is clamped to 1..10 on both sides, so the local and remote digests cover the same
    // window size.
    val safeLimit = limit.coerceIn(1, 10)
    val ctx = appContext ?: return false
    // The requestId is "hd-" plus 16 hex digits from a random UUID. The response is matched to our
    // stored local digest by this id.
    val requestId = "hd-" + UUID.randomUUID().toString().replace("-", "").take(16)

    synchronized(pendingHistoryDigestRequests) {
      pendingHistoryDigestRequests[requestId] = PendingHistoryDigestRequest(
        peerUserId = normalizedPeerUserId,
        limit = safeLimit,
        localDigest = buildConversationDigest(ctx, normalizedPeerUserId, safeLimit),
      )
    }

    val payload = JSONObject()
      .put("peerUserId", normalizedPeerUserId)
      .put("requestId", requestId)
      .put("limit", safeLimit)
    val sent = sendRaw("chat.history.digest.request", payload)
    // The pending entry is removed when the send is refused, so an unsent request does not stay in
    // the map.
    if (!sent) {
      synchronized(pendingHistoryDigestRequests) {
        pendingHistoryDigestRequests.remove(requestId)
      }
    }
    return sent
  }

  private fun requestHistoryDigest(context: Context, peerUserId: String, limit: Int = HISTORY_DIGEST_LIMIT) {
    val appContext = context.applicationContext
    // Digests are compared only for hydrated conversations. Otherwise there is no local baseline,
    // and the full history path applies instead.
    if (!ChatStore.isHistoryHydrated(appContext, peerUserId)) return
    ensureConnected(appContext)
    sendHistoryDigestRequest(peerUserId, limit)
  }

  private fun sendServerSyncNow(context: Context, afterServerTs: Long): Boolean {
    if (!opened || !endpointRegistered) return false
    val payload = JSONObject()
      .put("afterServerTs", afterServerTs.coerceAtLeast(0L))
      .put("limit", CHAT_SYNC_BATCH_LIMIT)
    return sendRaw("chat.sync", payload)
  }

  private fun sendHistoryRequest(peerUserId: String): Boolean {
    if (!opened || !endpointRegistered) return false
    if (peerUserId.isBlank()) return false

    // The "hr-" requestId is not tracked here. The snapshot reply is matched by its fromUserId in
    // handleHistorySnapshot.
    val payload = JSONObject()
      .put("peerUserId", peerUserId)
      .put("requestId", "hr-" + UUID.randomUUID().toString().replace("-", "").take(16))
      .put("limit", PEER_HISTORY_LIMIT)
    return sendRaw("chat.history.request", payload)
  }

  private fun sendHistorySnapshot(toUserId: String, requestId: String, limit: Int) {
    val ctx = appContext ?: return
    if (!opened || !endpointRegistered) return
    if (toUserId.isBlank() || requestId.isBlank()) return

    val safeLimit = limit.coerceIn(1, PEER_HISTORY_LIMIT)
    // Sends the newest safeLimit messages in the store's order, with "out" from our side. The
    // receiving peer flips it in handleHistorySnapshot.
    val items = ChatStore.load(ctx, toUserId).takeLast(safeLimit)
    val array = JSONArray()
    for (m in items) {
      val messageJson = JSONObject()
        .put("id", m.id)
        .put("out", m.isOutgoing)
        .put("text", m.text)
        .put("ts", m.ts)
        .put("deleted", m.isDeleted)
        .put("edited", m.isEdited)
        .put("changedAt", m.changedAt)
        .put("replyToId", m.replyToId ?: "")
        .put("replyPreviewText", m.replyPreviewText ?: "")
        .put("attachment", buildAttachmentJson(m.attachment))
        .put("deliveredAt", m.deliveredAt)
        .put("readAt", m.readAt)
      array.put(messageJson)
    }

    val payload = JSONObject()
      .put("toUserId", toUserId)
      .put("requestId", requestId)
      .put("messages", array)
    sendRaw("chat.history.snapshot", payload)
  }

  private fun handleHistoryDigestRequest(context: Context, payload: JSONObject) {
    // The requester is fromUserId, and the digest is computed over our own copy of the
    // conversation with that user so it can be compared on their side.
    val peerUserId = payload.optString("fromUserId", "")
    val requestId = payload.optString("requestId", "")
    val limit = payload.optInt("limit", HISTORY_DIGEST_LIMIT).coerceIn(1, 10)
    if (peerUserId.isBlank() || requestId.isBlank()) return

    val digest = buildConversationDigest(context, peerUserId, limit)
    val response = JSONObject()
      .put("toUserId", peerUserId)
      .put("requestId", requestId)
      .put("limit", digest.limit)
      .put("count", digest.count)
      .put("digest", digest.digest)
      .put("lastMessageId", digest.lastMessageId)
    sendRaw("chat.history.digest.response", response)
  }

  private fun handleHistoryDigestResponse(context: Context, payload: JSONObject) {
    val requestId = payload.optString("requestId", "")
    if (requestId.isBlank()) return

    val pending = synchronized(pendingHistoryDigestRequests) {
      pendingHistoryDigestRequests.remove(requestId)
    } ?: return

    val remoteDigest = ConversationDigest(
      count = payload.optInt("count", 0).coerceAtLeast(0),
      digest = payload.optString("digest", ""),
      lastMessageId = payload.optString("lastMessageId", ""),
      limit = payload.optInt("limit", pending.limit).coerceIn(1, 10),
    )

    // Any difference in digest, count or last id forces a full history fetch. The limit is parsed
    // but not compared.
    if (remoteDigest.digest != pending.localDigest.digest ||
      remoteDigest.count != pending.localDigest.count ||
      remoteDigest.lastMessageId != pending.localDigest.lastMessageId
    ) {
      requestPeerHistory(context, pending.peerUserId, force = true)
    }
  }

  private fun handleServerSyncResult(ctx: Context, payload: JSONObject) {
    val messages = payload.optJSONArray("messages") ?: JSONArray()
    // The cursor starts at the batch's own serverTs and is raised to the largest per-message
    // serverTs. For example, a batch at 500 with messages at 480 and 520 leaves the cursor at 520.
    var latestServerTs = payload.optLong("serverTs", 0L)
    val touchedPeerUserIds = LinkedHashSet<String>()

    for (i in 0 until messages.length()) {
      val json = messages.optJSONObject(i) ?: continue
      val peerUserId = resolvePayloadPeerUserId(ctx, json)
      val messageId = json.optString("id", "")
      val ts = json.optLong("ts", 0L)
      val changedAt = json.optLong("changedAt", json.optLong("serverTs", 0L))
      val isDeleted = json.optBoolean("deleted", false)
      val isEdited = json.optBoolean("edited", false)
      val replyToId = json.optString("replyToId", "").takeIf { it.isNotBlank() }
      val replyPreviewText = json.optString("replyPreviewText", "").takeIf { it.isNotBlank() }
      val attachment = parseAttachmentJson(json.optJSONObject("attachment"))
      val deliveredAt = json.optLong("deliveredAt", 0L)
      val readAt = json.optLong("readAt", 0L)
      // A message counts as outgoing when it is flagged selfEcho or its fromUserId is the local
      // user. That flag decides whether toName or fromName becomes the contact name.
      val isOutgoing = isPayloadSelfEcho(ctx, json)
      val serverTs = json.optLong("serverTs", 0L)

      if (messageId.isBlank() || peerUserId.isBlank()) continue
      // Deleted messages are kept even with no text or attachment so that the tombstone reaches
      // the store. Other empty messages are skipped.
      if (!isDeleted && json.optString("text", "").isBlank() && attachment == null) continue

      if (isDeleted) {
        // On deletion, the cached image of the old attachment is evicted before the upsert
        // overwrites it.
        ChatStore.getMessage(ctx, peerUserId, messageId)?.attachment?.takeIf { it.isImage }?.let { old ->
          RemoteImageLoader.evict(old.url)
        }
      }

      val contactName = if (isOutgoing) {
        json.optString("toName", "")
      } else {
        json.optString("fromName", "")
      }.takeIf { it.isNotBlank() }

      val changed = ChatStore.upsert(
        ctx,
        ChatItem(
          id = messageId,
          peerUserId = peerUserId,
          peerName = contactName,
          isOutgoing = isOutgoing,
          text = if (isDeleted) "" else json.optString("text", ""),
          ts = ts,
          replyToId = replyToId,
          replyPreviewText = replyPreviewText,
          attachment = attachment,
          isDeleted = isDeleted,
          isEdited = isEdited,
          changedAt = if (changedAt > 0L) changedAt else ts,
          deliveredAt = deliveredAt,
          readAt = readAt,
        ),
      )
      // The recent contact is refreshed only when the upsert reports a real change, so replayed
      // sync pages do not touch contacts.
      if (changed) {
        touchedPeerUserIds.add(peerUserId)
        RecentContactsStore.upsert(ctx, peerUserId, contactName, null)
      }

      if (serverTs > latestServerTs) latestServerTs = serverTs
    }

    if (latestServerTs > 0L) {
      ChatStore.updateLastSyncServerTs(ctx, latestServerTs)
    }

    for (peerUserId in touchedPeerUserIds) {
      notifyConversationChanged(peerUserId)
    }

    // When the server says hasMore, the next page is requested at once from the cursor just saved,
    // so paging continues until the server stops setting the flag.
    if (payload.optBoolean("hasMore", false)) {
      sendServerSyncNow(ctx, ChatStore.getLastSyncServerTs(ctx))
    }
  }

  private fun buildConversationDigest(context: Context, peerUserId: String, limit: Int): ConversationDigest {
    val safeLimit = limit.coerceIn(1, 10)
    val items = ChatStore.load(context, peerUserId).takeLast(safeLimit)
    // Records are joined with U+001E and fields with U+001F, the ASCII record and unit separators,
    // so text with commas or pipes cannot shift field boundaries. Deleted messages contribute
    // empty text.
    val serialized = items.joinToString(separator = "\u001E") { item ->
      listOf(
        item.id,
        if (item.isDeleted) "1" else "0",
        if (item.isEdited) "1" else "0",
        item.replyToId ?: "",
        attachmentDigestPart(item.attachment),
        if (item.isDeleted) "" else item.text,
        item.ts.toString(),
        item.changedAt.toString(),
      ).joinToString(separator = "\u001F")
    }
    return ConversationDigest(
      count = items.size,
      digest = fnv1aHex(serialized),
      lastMessageId = items.lastOrNull()?.id.orEmpty(),
      limit = safeLimit,
    )
  }

  /**
   * Hashes the string's UTF-16 chars with a 32-bit xor-then-multiply loop, where Int overflow
   * wraps as intended. The result is printed as unsigned hex padded to 8 digits.
   */
  private fun fnv1aHex(input: String): String {
    var hash = 0x811C9DC5.toInt()
    for (ch in input) {
      hash = hash xor ch.code
      hash *= 0x01000193
    }
    return java.lang.Long.toUnsignedString((hash.toLong() and 0xFFFFFFFFL), 16).padStart(8, '0')
  }

  /**
   * Resolution order: an explicit peerUserId is used first. Without one, a blank fromUserId gives
   * toUserId. From self to someone else gives toUserId, and everything else gives fromUserId, so
   * from A to self gives A.
   */
  private fun resolvePayloadPeerUserId(context: Context, payload: JSONObject): String {
    val explicitPeerUserId = payload.optString("peerUserId", "").takeIf { it.isNotBlank() }
    if (explicitPeerUserId != null) return explicitPeerUserId

    val selfUserId = UserIdentity.getUserId(context)
    val fromUserId = payload.optString("fromUserId", "")
    val toUserId = payload.optString("toUserId", "")
    return when {
      fromUserId.isBlank() -> toUserId
      fromUserId == selfUserId && toUserId.isNotBlank() && toUserId != selfUserId -> toUserId
      else -> fromUserId
    }
  }

  private fun isPayloadSelfEcho(context: Context, payload: JSONObject): Boolean {
    if (payload.optBoolean("selfEcho", false)) return true
    val selfUserId = UserIdentity.getUserId(context)
    val fromUserId = payload.optString("fromUserId", "")
    return selfUserId.isNotBlank() && fromUserId == selfUserId
  }

  /**
   * Merges a server copy of our own message with any stored one. The stored ts, reply fields,
   * attachment, delete and edit flags and receipts are kept where the new values are missing.
   */
  private fun acceptOutgoingMirrorInternal(
    context: Context,
    id: String,
    peerUserId: String,
    peerName: String?,
    text: String,
    ts: Long,
    serverTs: Long,
    replyToId: String? = null,
    replyPreviewText: String? = null,
    attachment: ChatAttachment? = null,
  ): Boolean {
    val trimmed = text.trim().take(MAX_TEXT_LEN)
    val safeAttachment = attachment?.takeIf { it.url.isNotBlank() }
    if (id.isBlank() || peerUserId.isBlank() || (trimmed.isBlank() && safeAttachment == null)) return false

    val existing = ChatStore.getMessage(context, peerUserId, id)
    val item = ChatItem(
      id = id,
      peerUserId = peerUserId,
      peerName = peerName,
      isOutgoing = true,
      text = trimmed,
      ts = existing?.ts?.takeIf { it > 0L } ?: ts,
      replyToId = replyToId ?: existing?.replyToId,
      replyPreviewText = replyPreviewText ?: existing?.replyPreviewText,
      attachment = safeAttachment ?: existing?.attachment,
      isDeleted = existing?.isDeleted ?: false,
      isEdited = existing?.isEdited ?: false,
      changedAt = maxOf(existing?.changedAt ?: ts, ts),
      deliveredAt = existing?.deliveredAt ?: 0L,
      readAt = existing?.readAt ?: 0L,
    )
    val changed = ChatStore.upsert(context, item)
    if (serverTs > 0L) {
      ChatStore.updateLastSyncServerTs(context, serverTs)
    }
    if (changed) {
      RecentContactsStore.upsert(context, peerUserId, peerName, null)
    }
    return changed
  }

  private fun acceptIncomingInternal(
    context: Context,
    id: String,
    fromUserId: String,
    fromName: String?,
    text: String,
    ts: Long,
    serverTs: Long,
    replyToId: String? = null,
    replyPreviewText: String? = null,
    attachment: ChatAttachment? = null,
  ): Boolean {
    val trimmed = text.trim().take(MAX_TEXT_LEN)
    val safeAttachment = attachment?.takeIf { it.url.isNotBlank() }
    // The validation matches send(): a message needs an id, a sender, and either non-blank text or
    // an attachment with a url.
    if (id.isBlank() || fromUserId.isBlank() || (trimmed.isBlank() && safeAttachment == null)) return false

    val nowTs = System.currentTimeMillis()
    val item = ChatItem(
      id = id,
      peerUserId = fromUserId,
      peerName = fromName,
      isOutgoing = false,
      text = trimmed,
      ts = ts,
      replyToId = replyToId,
      replyPreviewText = replyPreviewText,
      attachment = safeAttachment,
      isDeleted = false,
      isEdited = false,
      changedAt = ts,
      deliveredAt = nowTs,
      readAt = 0L,
    )
    val changed = ChatStore.upsert(context, item)
    if (serverTs > 0L) {
      ChatStore.updateLastSyncServerTs(context, serverTs)
    }
    // The unread counter and the listeners fire only on a real change, so a message arriving by
    // push and again by socket or sync is counted once.
    if (changed) {
      RecentContactsStore.upsert(context, fromUserId, fromName, null)
      UnreadIndex.incrementIncoming(context, fromUserId, buildMessagePreviewText(trimmed, safeAttachment), ts)
      // Listener callbacks are posted to the main thread because this runs on OkHttp's thread for
      // socket frames. One failing listener is logged and does not stop the others.
      mainHandler.post {
        listeners.forEach { listener ->
          runCatching { listener.onIncomingMessage(item) }
            .onFailure { Log.e(TAG, "listener failed", it) }
        }
        notifyConversationChanged(fromUserId)
      }
    }
    return changed
  }

  private fun notifyConversationChanged(peerUserId: String) {
    if (peerUserId.isBlank()) return
    // If the peer already has a notification pending, this call merges into it. Changes within the
    // 120 ms window produce one callback.
    synchronized(pendingConversationNotifyPeers) {
      if (!pendingConversationNotifyPeers.add(peerUserId)) return
    }
    // Небольшой дебаунс: один сигнал UI на пачку изменений в диалоге.
    mainHandler.postDelayed({
      // The peer is removed before dispatch, so a change made inside a listener schedules a new
      // notification instead of being lost.
      synchronized(pendingConversationNotifyPeers) {
        pendingConversationNotifyPeers.remove(peerUserId)
      }
      listeners.forEach { listener ->
        runCatching { listener.onConversationChanged(peerUserId) }
          .onFailure { Log.e(TAG, "conversation listener failed", it) }
      }
    }, 120L)
  }

  private fun handleHistorySnapshot(ctx: Context, payload: JSONObject) {
    val peerUserId = payload.optString("fromUserId", "")
    val peerName = payload.optString("fromName", "").takeIf { it.isNotBlank() }
    val messages = payload.optJSONArray("messages") ?: JSONArray()
    if (peerUserId.isBlank()) return

    // Any snapshot from this peer counts as the answer and marks history hydrated, even an empty
    // one.
    markHistoryRequestSatisfied(peerUserId)
    ChatStore.markHistoryHydrated(ctx, peerUserId, true)

    var changesApplied = false
    for (i in 0 until messages.length()) {
      val j = messages.optJSONObject(i) ?: continue
      val mid = j.optString("id", "")
      val out = j.optBoolean("out", false)
      val text = if (j.optBoolean("deleted", false)) "" else j.optString("text", "")
      val ts = j.optLong("ts", 0L)
      val deleted = j.optBoolean("deleted", false)
      val edited = j.optBoolean("edited", false)
      // A missing or non-positive changedAt falls back to ts.
      val changedAt = j.optLong("changedAt", ts).takeIf { it > 0L } ?: ts
      val replyToId = j.optString("replyToId", "").takeIf { it.isNotBlank() }
      val replyPreviewText = j.optString("replyPreviewText", "").takeIf { it.isNotBlank() }
      val attachment = parseAttachmentJson(j.optJSONObject("attachment"))
      val deliveredAt = j.optLong("deliveredAt", 0L)
      val readAt = j.optLong("readAt", 0L)
      // text может быть пустым, но attachment-only сообщения всё равно нужно показать.
      if (mid.isBlank()) continue
      if (!deleted && text.isBlank() && attachment == null) continue

      val changed = ChatStore.upsert(
        ctx,
        ChatItem(
          id = mid,
          peerUserId = peerUserId,
          peerName = peerName,
          isOutgoing = !out,
          text = text,
          ts = ts,
          replyToId = replyToId,
          replyPreviewText = replyPreviewText,
          attachment = attachment,
          isDeleted = deleted,
          isEdited = edited,
          changedAt = changedAt,
          deliveredAt = deliveredAt,
          readAt = readAt,
        ),
      )
      changesApplied = changesApplied || changed
    }

    if (changesApplied) {
      // Обновляем недавний контакт и его имя.
      RecentContactsStore.upsert(ctx, peerUserId, peerName, null)
      notifyConversationChanged(peerUserId)
    }
  }

  /**
   * Returns null for a missing attachment or one with a blank url. org.json's put with null
   * removes the key, so the attachment field is omitted from the payload.
   */
  private fun buildAttachmentJson(attachment: ChatAttachment?): JSONObject? {
    val safe = attachment?.takeIf { it.url.isNotBlank() } ?: return null
    return JSONObject()
      .put("kind", safe.kind)
      .put("url", safe.url)
      .put("fileName", safe.fileName)
      .put("mimeType", safe.mimeType ?: "")
      .put("sizeBytes", safe.sizeBytes)
      .put("width", safe.width)
      .put("height", safe.height)
  }

  /**
   * Builds the attachment's share of the digest record, joined with "|". No attachment and an
   * attachment with a blank url both give "".
   */
  private fun attachmentDigestPart(attachment: ChatAttachment?): String {
    val safe = attachment?.takeIf { it.url.isNotBlank() } ?: return ""
    return listOf(
      safe.kind,
      safe.url,
      safe.fileName,
      safe.mimeType ?: "",
      safe.sizeBytes.toString(),
      safe.width.toString(),
      safe.height.toString(),
    ).joinToString(separator = "|")
  }

  private fun parseAttachmentJson(obj: JSONObject?): ChatAttachment? {
    obj ?: return null
    val url = obj.optString("url", "").trim()
    if (url.isBlank()) return null
    // Missing kind and fileName default to "file". The size falls back from "sizeBytes" to "size",
    // and size, width and height are clamped to be non-negative.
    return ChatAttachment(
      kind = obj.optString("kind", "file").ifBlank { "file" },
      url = url,
      fileName = obj.optString("fileName", "").ifBlank { "file" },
      mimeType = obj.optString("mimeType", "").takeIf { it.isNotBlank() },
      sizeBytes = obj.optLong("sizeBytes", obj.optLong("size", 0L)).coerceAtLeast(0L),
      width = obj.optInt("width", 0).coerceAtLeast(0),
      height = obj.optInt("height", 0).coerceAtLeast(0),
    )
  }

  private fun buildMessagePreviewText(text: String, attachment: ChatAttachment?): String {
    // Whitespace runs collapse to single spaces, and the text is capped at 140 chars. An
    // attachment-only message gets a fixed label, with the file name capped at 96 chars.
    val cleanText = text.replace('\n', ' ').replace(Regex("\\s+"), " ").trim()
    if (cleanText.isNotBlank()) return cleanText.take(140)
    if (attachment == null) return ""
    if (attachment.isImage) return "Photo"
    val name = attachment.fileName.trim()
    if (name.isBlank()) return "File"
    return "File: ${name.take(96)}"
  }

  /**
   * Deleted messages get a fixed label. A message with no text and no attachment yields null, so
   * no reply preview is stored.
   */
  private fun buildReplyPreview(item: ChatItem?): String? {
    if (item == null) return null
    if (item.isDeleted) return "Deleted message"
    val preview = buildMessagePreviewText(item.text, item.attachment)
    return preview.takeIf { it.isNotBlank() }
  }

  /**
   * The wait grows with the attempt count: 0 sends now, 1 waits 5 s, 2 waits 10 s, and 3 or more
   * wait 30 s.
   */
  private fun historyRetryDelayMs(attemptCount: Int): Long = when {
    attemptCount <= 0 -> 0L
    attemptCount == 1 -> HISTORY_RETRY_INTERVAL_MS
    attemptCount == 2 -> 10_000L
    else -> HISTORY_RETRY_MAX_INTERVAL_MS
  }

  /**
   * The character cap applied to outgoing, edited and incoming text alike.
   */
  const val MAX_TEXT_LEN = 4096
}
