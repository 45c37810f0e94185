/*
 * Turns push data messages into call teardown, chat notifications or a ringing incoming call,
 * routing on the trimmed, lowercased "type" field. Incoming calls are checked against this user's
 * server id, bootstrapping the identity first if there is none. The server's call state is then
 * fetched asynchronously, and only a call still awaiting answer reaches the UI step. That step
 * drops repeat rings through the companion's timestamp map, which every instance shares. It then
 * starts CallService, posts a fallback notification and may open the overlay activity. Token
 * refreshes are forwarded to two registrars.
 */
package com.jallador.dialogeon

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jallador.dialogeon.chat.ChatToasts
import com.jallador.dialogeon.nativecall.NativePushRegistrar
import java.util.LinkedHashMap
import java.util.Locale

class AppFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "FCM"
        /**
         * Maps callId to the time it last rang, in wall-clock milliseconds. It lives in the
         * companion, so pushes handled by system-created instances and by forContext instances see
         * the same entries. Every access is synchronized on the map itself.
         */
        private val recentIncomingCalls = LinkedHashMap<String, Long>()

        /** The push handling bound to [context], for call frames that arrive on the chat socket. */
        internal fun forContext(context: Context) =
            AppFirebaseMessagingService().apply { attachBaseContext(context.applicationContext) }
    }

    /**
     * Reads the previous ring time before pruning entries older than 15 s, and reports a duplicate
     * when that ring was under 8 s ago. A duplicate does not refresh the stored time. Example:
     * rings at t=0 and t=5000 give a stored 0, so the second is suppressed; a ring at t=9000
     * passes (9000 ≥ 8000) and stores 9000.
     */
    private fun shouldSuppressDuplicate(callId: String): Boolean {
        val now = System.currentTimeMillis()
        synchronized(recentIncomingCalls) {
            val previous = recentIncomingCalls[callId] ?: 0L
            recentIncomingCalls.entries.removeIf { (_, ts) -> now - ts > 15_000L }
            if (previous > 0L && now - previous < 8_000L) {
                return true
            }
            recentIncomingCalls[callId] = now
            return false
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        Log.d(
            TAG,
            "onMessageReceived from=${message.from} messageId=${message.messageId} sentTime=${message.sentTime} ttl=${message.ttl} collapseKey=${message.collapseKey} data=${data}"
        )

        // Messages without a data payload carry nothing this service routes on.
        if (data.isEmpty()) return

        // A missing type becomes an empty string, which matches no known type, so such pushes can
        // only ring through the fallback check below.
        val type = data["type"]?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val callId = data["callId"]?.trim().orEmpty()
        val isIncomingType =
            type == "incoming_call" ||
                type == "incoming-call" ||
                type == "call" ||
                type == "ring"
        val isChatMessageType =
            type == "chat_message" ||
                type == "chat-message"

        // Call-state and stop-ringing types are checked before every other branch, so they never
        // ring even if they also carry call ids.
        if (
            type == "stop_ringing" ||
            type == "call-state" ||
            type == "stop-ringing" ||
            type == "call_state"
        ) {
            handleCallStateUpdate(data)
            return
        }

        if (
            type == "call.accepted_elsewhere" ||
            type == "call_accepted_elsewhere" ||
            type == "call-accepted-elsewhere"
        ) {
            handleCallTerminalPush(data, fallbackState = "accepted_elsewhere")
            return
        }

        if (isChatMessageType) {
            handleChatMessage(data)
            return
        }

        // Pushes of any other type are still handled as incoming calls
        // when they carry callId, calleeUserId and callerUserId.
        if (!isIncomingType) {
            // Named incoming types skip these checks. handleIncomingCall then lets guest callers
            // through without a callerUserId.
            if (callId.isBlank()) return
            if (data["calleeUserId"].isNullOrBlank()) return
            if (data["callerUserId"].isNullOrBlank()) return
        }

        handleIncomingCall(data)
    }

    private fun handleCallStateUpdate(data: Map<String, String>) {
        val callId = data["callId"]?.trim().orEmpty()
        val state = data["state"]?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // Any non-empty state other than the two pre-answer states tears the call down. Example:
        // "Ended" lowercases to "ended" and dismisses, while "RINGING" becomes "ringing" and is
        // ignored.
        val shouldDismiss = callId.isNotBlank() && state.isNotBlank() && state != "ringing" && state != "incoming_seen"
        if (!shouldDismiss) return
        Log.d(TAG, "call_state dismiss incoming callId=$callId state=$state")
        // The call is marked terminal before the service, notification and activity are torn down.
        // Each teardown step runs in its own runCatching, so one failure does not skip the others.
        CallRuntimeGuards.markTerminal(callId)
        runCatching {
            val stop = Intent(this, CallService::class.java)
            stop.putExtra("extra_call_id", callId)
            stopService(stop)
        }
        runCatching { CallNotif.cancelIncoming(this, callId) }
        runCatching { IncomingCallActivity.dismissCurrent(callId) }
    }

    /**
     * Performs the same teardown as a state update but without inspecting any state. fallbackState
     * is only logged. It is internal and is also reached from handleIncomingCall when the server
     * reports a state past ringing.
     */
    internal fun handleCallTerminalPush(data: Map<String, String>, fallbackState: String) {
        val callId = data["callId"]?.trim().orEmpty()
        if (callId.isBlank()) return
        Log.d(
            TAG,
            "call_terminal dismiss incoming callId=$callId type=${data["type"]} fallbackState=$fallbackState"
        )
        CallRuntimeGuards.markTerminal(callId)
        runCatching {
            val stop = Intent(this, CallService::class.java)
            stop.putExtra("extra_call_id", callId)
            stopService(stop)
        }
        runCatching { CallNotif.cancelIncoming(this, callId) }
        runCatching { IncomingCallActivity.dismissCurrent(callId) }
    }

    private fun handleChatMessage(data: Map<String, String>) {
        val fromUserId = data["fromUserId"]?.trim().orEmpty()
        val fromName = data["fromName"]?.trim()?.ifBlank { null }
        val toUserId = data["toUserId"]?.trim().orEmpty()
        val preview = buildChatNotificationText(data)

        if (fromUserId.isBlank()) {
            Log.d(TAG, "chat_message ignored: missing fromUserId data=$data")
            return
        }

        val appContext = applicationContext
        // Without a server user id, myUserId stays empty, which disables the recipient check
        // below.
        val myUserId = if (UserIdentity.hasServerUserId(appContext)) {
            UserIdentity.getUserId(appContext)
        } else {
            ""
        }
        // A message is dropped only when both ids are known and differ. A missing toUserId is
        // always accepted.
        if (toUserId.isNotBlank() && myUserId.isNotBlank() && toUserId != myUserId) {
            Log.d(
                TAG,
                "chat_message ignored: not my toUserId fromUserId=$fromUserId toUserId=$toUserId myUserId=$myUserId"
            )
            return
        }

        val appForeground = DialogeonApp.isInForeground()
        val procForeground = AppState.isAppInForeground(this)
        val suppressedByOpenChat = ChatToasts.shouldSuppressForPeer(fromUserId)
        val notificationsAllowed = NotifUtil.canPostNotifications(this)
        Log.d(
            TAG,
            "chat_message received fromUserId=$fromUserId toUserId=$toUserId appForeground=$appForeground procForeground=$procForeground suppressForVisibleChat=$suppressedByOpenChat canPostNotifications=$notificationsAllowed"
        )

        // An open chat with this peer stops everything, including contact caching. Otherwise the
        // sender is cached before the permission check, so the contact is saved even when
        // notifications are off.
        if (suppressedByOpenChat) {
            Log.d(TAG, "chat_message suppressed for currently open chat fromUserId=$fromUserId")
            return
        }

        runCatching {
            RecentContactsStore.upsert(
                appContext,
                fromUserId,
                fromName.orEmpty(),
                null
            )
        }.onFailure { Log.w(TAG, "failed to cache chat sender contact", it) }

        if (!notificationsAllowed) {
            Log.w(TAG, "chat_message skipped: notifications disabled fromUserId=$fromUserId")
            return
        }

        runCatching {
            // The sender id stands in as the title when no display name was sent.
            ChatNotif.notifyMessageNotification(this, fromUserId, fromName ?: fromUserId, preview)
        }.onFailure {
            Log.e(TAG, "chat_message notification failed fromUserId=$fromUserId", it)
        }
    }

    /**
     * Newlines and whitespace runs collapse to single spaces, e.g. "hi\n\n  there" becomes "hi
     * there". Without text, the priority is an image kind, then a file name cut to 96 characters,
     * then any other kind, then the fixed default text.
     */
    private fun buildChatNotificationText(data: Map<String, String>): String {
        val previewText = data["text"]
            ?.replace("\n", " ")
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            .orEmpty()
        if (previewText.isNotBlank()) return previewText
        val attachmentKind = data["attachmentKind"]?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val attachmentFileName = data["attachmentFileName"]?.trim().orEmpty()
        return when {
            attachmentKind == "image" -> "Photo"
            attachmentFileName.isNotBlank() -> "File: ${attachmentFileName.take(96)}"
            attachmentKind.isNotBlank() -> "Attachment"
            else -> "Новое сообщение"
        }
    }

    internal fun handleIncomingCall(data: Map<String, String>) {
        val appContext = applicationContext

        val callId = data["callId"]?.trim().orEmpty()
        // Each candidate is trimmed and skipped when blank, so a blank callerName falls through to
        // caller, then fromName, then "Dialogeon".
        val callerName =
            data["callerName"]?.trim()?.ifBlank { null }
                ?: data["caller"]?.trim()?.ifBlank { null }
                ?: data["fromName"]?.trim()?.ifBlank { null }
                ?: "Dialogeon"

        val callerUserId = data["callerUserId"]?.trim().orEmpty()
        val callerPublicNumber = data["callerDialogeonNumber"]?.trim()?.ifBlank { null }
            ?: data["callerPublicNumber"]?.trim()?.ifBlank { null }
        val calleeUserId = data["calleeUserId"]?.trim().orEmpty()
        // Only a value equal to "true" after trimming, ignoring case, marks a guest. A missing key
        // gives false.
        val isGuestCaller = data["isGuestCaller"]?.trim().equals("true", ignoreCase = true)

        if (callId.isBlank()) {
            Log.d(TAG, "incoming_call ignored: missing callId data=$data")
            return
        }

        if (calleeUserId.isBlank()) {
            Log.d(TAG, "incoming_call ignored: missing calleeUserId callId=$callId data=$data")
            return
        }
        // Guest calls may ring without a callerUserId. In that case the contact cache step later
        // is skipped.
        if (!isGuestCaller && callerUserId.isBlank()) {
            Log.d(TAG, "incoming_call ignored: missing callerUserId callId=$callId data=$data")
            return
        }

        // Rings only when the call is addressed to this user and the server still reports it as awaiting answer.
        fun proceedIfMine() {
            val myUserId = UserIdentity.getUserId(appContext)
            Log.d(
                TAG,
                "incoming_call proceedIfMine callId=$callId myUserId=$myUserId calleeUserId=$calleeUserId tokenPrefix=${UserIdentity.getLastFcmToken(appContext)?.take(24).orEmpty()}"
            )
            // The comparison is exact, so ids differing only in case or spacing are ignored.
            if (calleeUserId != myUserId) {
                Log.d(TAG, "incoming_call ignored (not my calleeUserId). myUserId=$myUserId calleeUserId=$calleeUserId")
                return
            }

            // The rest runs inside the callback, after this function and handleIncomingCall have
            // returned.
            BackendApi.getCallMeta(appContext, callId, object : BackendApi.Callback<BackendApi.CallMetaResult> {
                override fun onResult(result: BackendApi.CallMetaResult?, error: Throwable?) {
                    val state = result?.state?.trim().orEmpty()
                    val isRingingOrPreAnswer = state == "ringing" || state == "incoming_seen"
                    Log.d(
                        TAG,
                        "incoming_call getCallMeta callId=$callId state=$state preAnswerState=$isRingingOrPreAnswer loudRingRequested=${result?.loudRingRequested} error=${error?.javaClass?.simpleName}"
                    )

                    // When the lookup fails or returns no state, the push payload alone decides
                    // and the call still rings.
                    if (error != null || result == null || state.isBlank()) {
                        Log.w(
                            TAG,
                            "incoming_call call meta unavailable -> using push payload fallback for callId=$callId",
                            error
                        )
                    } else if (!isRingingOrPreAnswer) {
                        Log.d(
                            TAG,
                            "incoming_call ignored and dismissed: call is no longer awaiting answer. callId=$callId state=$state"
                        )
                        handleCallTerminalPush(
                            data,
                            fallbackState = state.ifBlank { "not_ringing" }
                        )
                        return
                    }

                    // Cache caller metadata for the contacts UI
                    if (callerUserId.isNotBlank()) {
                        runCatching {
                            RecentContactsStore.upsert(
                                appContext,
                                callerUserId,
                                callerName,
                                callerPublicNumber
                            )
                        }.onFailure { Log.w(TAG, "failed to cache caller contact", it) }
                    }

                    // This is the call that should ring: show UI / start CallService
                    showIncomingCallUi(callId, callerName, callerUserId, calleeUserId)
                }
            })
        }

        // An identity already known lets ringing start at once. Otherwise ringing waits for
        // bootstrap, and a failed bootstrap drops the call silently apart from a log line.
        if (UserIdentity.hasServerUserId(appContext)) {
            Log.d(
                TAG,
                "incoming_call using existing bootstrap callId=$callId userId=${UserIdentity.getUserId(appContext)}"
            )
            proceedIfMine()
        } else {
            Log.d(TAG, "incoming_call ensureBootstrapped callId=$callId hasServerUserId=false")
            UserIdentity.ensureBootstrapped(appContext) { ok ->
                if (!ok) {
                    Log.w(TAG, "incoming_call ignored: bootstrap failed callId=$callId")
                    return@ensureBootstrapped
                }
                proceedIfMine()
            }
        }
    }

    private fun showIncomingCallUi(
        callId: String,
        callerName: String,
        callerUserId: String,
        calleeUserId: String
    ) {
        val appForeground = DialogeonApp.isInForeground()
        val procForeground = AppState.isAppInForeground(this)
        val notificationsAllowed = NotifUtil.canPostNotifications(this)
        val locked = runCatching {
            val km = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
            km?.isKeyguardLocked == true
        }.getOrDefault(false)
        Log.d(
            TAG,
            "incoming_call accepted for UI callId=$callId callerName=$callerName callerUserId=$callerUserId calleeUserId=$calleeUserId appForeground=$appForeground procForeground=$procForeground locked=$locked canPostNotifications=$notificationsAllowed"
        )

        // This check runs after the server lookup. Two pushes for one call therefore both query
        // the server, but only the first rings within the 8 s window.
        if (shouldSuppressDuplicate(callId)) {
            Log.d(TAG, "incoming_call duplicate suppressed callId=$callId")
            return
        }

        // Clear the terminal mark only for calls that passed the duplicate check.
        CallRuntimeGuards.clearTerminal(callId)
        // Runs only after the terminal mark is cleared, so a callId that was torn down earlier can
        // ring again as a new attempt.
        CallSignaling.markIncomingSeen(callId, callerName, callerUserId.ifBlank { null }, calleeUserId.ifBlank { null })

        // Wake the screen briefly.
        WakeHelper.wakeScreen(this, 3000L)

        // 1) Start the call service; if a plain start fails, fall back to a foreground service start.
        val serviceIntent = Intent(this, CallService::class.java).apply {
            action = "com.jallador.dialogeon.action.INCOMING_CALL"
            putExtra("extra_call_id", callId)
            putExtra("extra_caller_name", callerName)
            putExtra("extra_caller_user_id", callerUserId)
            putExtra("extra_callee_user_id", calleeUserId)
        }
        // It becomes true only when startService returns without throwing. Android background
        // limits can make that call throw while the app is not in the foreground.
        var plainServiceStarted = false
        runCatching {
            Log.d(TAG, "showIncomingCallUi startService ACTION_INCOMING callId=$callId requireForegroundIncoming=false")
            startService(serviceIntent)
            plainServiceStarted = true
        }.onFailure {
            Log.w(TAG, "start incoming service as plain service failed, fallback to FGS callId=$callId", it)
        }
        // The foreground start is tried only when notifications may be posted, since a foreground
        // service has to show one. The two extras tell CallService how it was started.
        if (!plainServiceStarted && notificationsAllowed) {
            runCatching {
                serviceIntent.putExtra("extra_require_foreground_incoming", true)
                serviceIntent.putExtra("extra_started_as_foreground_service", true)
                Log.d(TAG, "showIncomingCallUi startForegroundService ACTION_INCOMING callId=$callId requireForegroundIncoming=true")
                ContextCompat.startForegroundService(this, serviceIntent)
            }.onFailure {
                Log.e(TAG, "start incoming foreground service failed callId=$callId", it)
            }
        }

        // 2) If the plain service start failed, post the incoming call notification directly
        //    when the app is in the background or the screen is locked.
        val shouldNotifyPlain = !plainServiceStarted && notificationsAllowed && ((!appForeground && !procForeground) || locked)
        if (shouldNotifyPlain) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
            if (nm != null) {
                Log.d(TAG, "showIncomingCallUi notify incoming directly from FCM fallback-only callId=$callId")
                CallNotif.notifyIncomingCallNotification(
                    this,
                    callId,
                    CallNotif.buildIncoming(this, callId, callerName, callerUserId, calleeUserId)
                )
                // Logs the active call notifications after posting, tagged with this callId.
                CallNotif.dumpActiveCallNotifications(this, "FCM fallback-only incoming notify callId=$callId")
            } else {
                Log.w(TAG, "showIncomingCallUi NotificationManager is null callId=$callId")
            }
        }

        // 3) Skip the overlay activity only when the app is in the foreground and the screen is unlocked.
        val shouldTryTopOverlay =
            !appForeground || !procForeground || locked
        if (shouldTryTopOverlay) {
            runCatching {
                Log.d(TAG, "showIncomingCallUi start top overlay activity callId=$callId")
                IncomingCallActivity.show(this, callId, callerName, callerUserId, calleeUserId)
            }.onFailure {
                Log.w(TAG, "showIncomingCallUi start top overlay activity failed callId=$callId", it)
            }
        } else {
            Log.d(TAG, "showIncomingCallUi skip top overlay activity in foreground callId=$callId")
        }
    }

    override fun onNewToken(token: String) {
        // Only the token length is logged.
        Log.d(TAG, "onNewToken tokenLen=${token.length}")
        // Each registrar runs in its own runCatching, so a failure in the first does not keep the
        // token from reaching the second.
        runCatching {
            TokenRegistry.registerFcmToken(this, token)
        }.onFailure { Log.e(TAG, "TokenRegistry.registerFcmToken failed", it) }

        runCatching {
            NativePushRegistrar.onNewToken(this, token)
        }.onFailure { Log.e(TAG, "NativePushRegistrar.onNewToken failed", it) }
    }
}
