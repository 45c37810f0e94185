/*
 * Wraps each request the Android client makes to its backend's JSON-over-HTTP API. Every public
 * method captures the application context, builds a JSON body from its arguments and from identity
 * held by UserIdentity and DeviceIdentity, and runs the request on a shared thread pool. It then
 * parses the reply into a small result class and hands it to a Callback on the main thread. All
 * traffic goes through request, which adds identity headers, turns non-2xx statuses into
 * exceptions and normalizes any reply into a JSONObject. Parsing tolerates differing servers by
 * letting firstNonBlank try several alternative key names. syncInstallationDevice refuses to run
 * until a server user id is stored, and the call methods read back the endpoint id that
 * registerPush caches.
 */
package com.jallador.dialogeon

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.io.readText
import kotlin.io.use
import kotlin.jvm.JvmStatic
import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP-клиент к backend.
 *
 * Ответы разбираются вручную через org.json, без Gson/Moshi.
 */
object BackendApi {

    private const val TAG = "BackendApi"
    /**
     * A cached pool reuses idle threads or creates new ones without limit, so concurrent calls run
     * in parallel and their callbacks can arrive in any order.
     */
    private val io: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Every outcome is posted through this handler, so onResult always runs on the main thread,
     * even for failures.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * On success the result is set and the error is null. On failure the error is set and the
     * result is null. The exceptions are the Boolean methods, which pass false with the error, and
     * getCallState, which can pass a null result with a null error when the reply has no state.
     */
    interface Callback<T> {
        fun onResult(result: T?, error: Throwable?)
    }

    /**
     * Built only by parseBootstrap. userId is always present, because parsing throws without it.
     * clientId falls back to the locally stored id when the reply omits it.
     */
    data class BootstrapResult(
        val clientId: String,
        val userId: String,
        val displayName: String?,
        val dialogeonNumber: String?
    )

    /**
     * This is the common result of getAuthStatus, bindPassword and loginByNumber. passwordSet is
     * false whenever the reply omits it.
     */
    data class AuthStatusResult(
        val identity: BootstrapResult,
        val passwordSet: Boolean,
        val recoveryEmail: String?
    )

    /**
     * ok is true on every delivered success. The other fields are null when the reply lacks the
     * key, or when an id is not numeric.
     */
    data class RegisterPushResult(
        val ok: Boolean,
        val endpointId: Long?,
        val userDeviceId: Long?,
        val deviceCode: String?,
        val installationKey: String?
    )

    /**
     * The device fields come from a nested device object when the reply has one. message always
     * comes from the top level of the reply.
     */
    data class DeviceSyncResult(
        val deviceId: Long?,
        val deviceCode: String?,
        val userId: String?,
        val platform: String?,
        val message: String?
    )

    /**
     * callId is mandatory. The two user ids and callerName fall back to the values the request
     * sent when the reply omits them.
     */
    data class CreateCallResult(
        val callId: String,
        val callerUserId: String,
        val calleeUserId: String,
        val callerName: String?,
        val status: String?,
        val failureReason: String?
    )

    /**
     * loudRingRequested defaults to false when the reply omits it.
     */
    data class CallMetaResult(
        val state: String?,
        val loudRingRequested: Boolean
    )

    /**
     * lastInteractedAt is the sort key used by listContacts and is 0 when the server omits it.
     * isExisting defaults to true.
     */
    data class ContactSyncItem(
        val contactUserId: String,
        val displayName: String?,
        val customDisplayName: String?,
        val originalDisplayName: String?,
        val publicNumber: String?,
        val lastInteractedAt: Long,
        val isExisting: Boolean
    )

    /**
     * Because delivery is posted, an exception thrown inside onResult surfaces on the main thread,
     * not in the worker's catch block.
     */
    private fun <T> deliver(callback: Callback<T>, result: T?, error: Throwable?) {
        mainHandler.post { callback.onResult(result, error) }
    }

    @JvmStatic
    fun bootstrap(context: Context, preferredName: String?, callback: Callback<BootstrapResult>) {
        // Only the application context is captured by the worker, so an Activity passed in is not
        // held while the request is in flight.
        val appContext = context.applicationContext
        io.execute {
            try {
                // The same client id is sent both as clientId and as deviceId.
                val clientId = UserIdentity.getOrCreateClientId(appContext)
                val body = JSONObject().apply {
                    put("clientId", clientId)
                    put("endpointType", "android")
                    put("deviceId", clientId)
                    put("label", BackendConfig.endpointLabel)
                    // A null preferredName is sent as an explicit JSON null under all three name
                    // keys, rather than leaving those keys out.
                    put("displayName", preferredName ?: JSONObject.NULL)
                    put("name", preferredName ?: JSONObject.NULL)
                    put("userName", preferredName ?: JSONObject.NULL)
                    put("canReceiveCalls", true)
                }
                val json = post(appContext, "/api/client/bootstrap", body)
                // If the reply lacks every user id key, this throws. The catch below then delivers
                // that exception as the error.
                val result = parseBootstrap(appContext, json)
                deliver(callback, result, null)
            } catch (t: Throwable) {
                Log.e(TAG, "bootstrap failed", t)
                deliver(callback, null, t)
            }
        }
    }

    @JvmStatic
    fun getAuthStatus(context: Context, callback: Callback<AuthStatusResult>) {
        val appContext = context.applicationContext
        io.execute {
            try {
                val body = JSONObject().apply {
                    put("clientId", UserIdentity.getOrCreateClientId(appContext))
                    // The number is optional. When none is stored, the key is still sent, with a
                    // JSON null value.
                    put("dialogeonNumber", UserIdentity.getDialogeonNumber(appContext) ?: JSONObject.NULL)
                }
                val json = post(appContext, "/api/client/auth/status", body)
                val result = parseAuthStatus(appContext, json)
                deliver(callback, result, null)
            } catch (t: Throwable) {
                Log.e(TAG, "getAuthStatus failed", t)
                deliver(callback, null, t)
            }
        }
    }

    @JvmStatic
    fun bindPassword(
        context: Context,
        password: String,
        recoveryEmail: String?,
        callback: Callback<AuthStatusResult>
    ) {
        val appContext = context.applicationContext
        io.execute {
            try {
                val body = JSONObject().apply {
                    put("clientId", UserIdentity.getOrCreateClientId(appContext))
                    put("password", password)
                    put("recoveryEmail", recoveryEmail ?: JSONObject.NULL)
                }
                val json = post(appContext, "/api/client/auth/bind", body)
                // The bind reply is parsed the same way as a bootstrap reply, so it must carry a
                // user id or the whole call fails.
                val result = parseAuthStatus(appContext, json)
                deliver(callback, result, null)
            } catch (t: Throwable) {
                Log.e(TAG, "bindPassword failed", t)
                deliver(callback, null, t)
            }
        }
    }

    @JvmStatic
    fun loginByNumber(
        context: Context,
        dialogeonNumber: String,
        password: String,
        callback: Callback<AuthStatusResult>
    ) {
        val appContext = context.applicationContext
        io.execute {
            try {
                // The body carries no clientId, but the client id still reaches the server through
                // the header that request adds.
                val body = JSONObject().apply {
                    put("dialogeonNumber", dialogeonNumber)
                    put("password", password)
                }
                val json = post(appContext, "/api/client/auth/login", body)
                val result = parseAuthStatus(appContext, json)
                deliver(callback, result, null)
            } catch (t: Throwable) {
                Log.e(TAG, "loginByNumber failed", t)
                deliver(callback, null, t)
            }
        }
    }

    @JvmStatic
    fun syncInstallationDevice(
        context: Context,
        reason: String,
        callback: Callback<DeviceSyncResult>
    ) {
        val appContext = context.applicationContext
        io.execute {
            try {
                // This fails before any network traffic when no server user id is stored, and the
                // failure is delivered as an error.
                val userId = if (UserIdentity.hasServerUserId(appContext)) {
                    UserIdentity.getUserId(appContext)
                } else {
                    throw IllegalStateException("server userId not ready")
                }

                val snapshot = DeviceIdentity.getSnapshot(appContext)
                DeviceDebug.logSnapshot(
                    "api_sync_request",
                    "reason=$reason userId=${UserIdentity.getUserId(appContext)} pushToken=${DeviceDebug.shortOpaque(UserIdentity.getLastFcmToken(appContext))}",
                    snapshot
                )

                val body = JSONObject().apply {
                    put("userId", userId)
                    put("platform", "android")
                    put("installationKey", snapshot.installationKey)
                    put("label", BackendConfig.endpointLabel)
                    put("appVersion", BackendConfig.getAppVersionName(appContext))
                    put(
                        "osVersion",
                        "Android ${Build.VERSION.RELEASE ?: "?"} (SDK ${Build.VERSION.SDK_INT})"
                    )
                    // The last cached push token is sent, or a JSON null when none is cached.
                    put("pushToken", UserIdentity.getLastFcmToken(appContext) ?: JSONObject.NULL)
                    put("notificationsEnabled", true)
                    put("canReceiveCalls", true)
                    put("reason", reason)
                }

                val json = post(appContext, "/api/devices/sync", body)
                // The reply may wrap the device record in a device object; parseDeviceSync handles
                // both shapes.
                val result = parseDeviceSync(json)
                DeviceDebug.log(
                    "api_sync_response",
                    "reason=$reason deviceId=${result.deviceId ?: "—"} deviceCode=${DeviceDebug.shortOpaque(result.deviceCode)} userId=${result.userId ?: "—"} message=${result.message ?: "—"}"
                )
                deliver(callback, result, null)
            } catch (t: Throwable) {
                Log.e(TAG, "syncInstallationDevice failed reason=$reason", t)
                deliver(callback, null, t)
            }
        }
    }

    @JvmStatic
    fun releaseInstallationDevice(
        context: Context,
        reason: String,
        callback: Callback<DeviceSyncResult>
    ) {
        val appContext = context.applicationContext
        // The installation key is read on the caller's thread before any work is queued. The
        // release itself then runs on the pool through releaseSpecificInstallationDevice.
        val installationKey = DeviceIdentity.getSnapshot(appContext).installationKey
        releaseSpecificInstallationDevice(
            context = context,
            platform = "android",
            installationKey = installationKey,
            reason = reason,
            callback = callback
        )
    }

    /**
     * Any platform and key pair can be released here, not only this installation's. The body
     * carries no user id, although the headers still identify the calling device.
     */
    @JvmStatic
    fun releaseSpecificInstallationDevice(
        context: Context,
        platform: String,
        installationKey: String,
        reason: String,
        callback: Callback<DeviceSyncResult>
    ) {
        val appContext = context.applicationContext
        io.execute {
            try {
                DeviceDebug.log(
                    "api_release_specific_request",
                    "reason=$reason platform=$platform installationKey=${DeviceDebug.shortOpaque(installationKey)}"
                )
                val body = JSONObject().apply {
                    put("platform", platform)
                    put("installationKey", installationKey)
                    put("reason", reason)
                }

                val json = post(appContext, "/api/devices/release", body)
                val result = parseDeviceSync(json)
                DeviceDebug.log(
                    "api_release_specific_response",
                    "reason=$reason platform=$platform installationKey=${DeviceDebug.shortOpaque(installationKey)} deviceId=${result.deviceId ?: "—"} deviceCode=${DeviceDebug.shortOpaque(result.deviceCode)} message=${result.message ?: "—"}"
                )
                deliver(callback, result, null)
            } catch (t: Throwable) {
                Log.e(TAG, "releaseSpecificInstallationDevice failed reason=$reason platform=$platform", t)
                deliver(callback, null, t)
            }
        }
    }

    @JvmStatic
    fun registerPush(context: Context, pushToken: String, callback: Callback<RegisterPushResult>) {
        val appContext = context.applicationContext
        io.execute {
            try {
                val userId = UserIdentity.getUserId(appContext)
                val clientId = UserIdentity.getOrCreateClientId(appContext)
                val snapshot = DeviceIdentity.getSnapshot(appContext)
                // The server-assigned device code is preferred. A null or blank code falls back to
                // the installation key. For example, a code of "  " with key K sends K as
                // deviceId.
                val stableDeviceId = snapshot.serverDeviceCode?.takeIf { it.isNotBlank() } ?: snapshot.installationKey

                val body = JSONObject().apply {
                    put("clientId", clientId)
                    put("userId", userId)
                    put("pushToken", pushToken)
                    // The token is sent under both pushToken and token.
                    put("token", pushToken)
                    put("endpointType", "android")
                    put("deviceId", stableDeviceId)
                    put("deviceCode", snapshot.serverDeviceCode ?: JSONObject.NULL)
                    put("installationKey", snapshot.installationKey)
                    put("userDeviceId", snapshot.serverDeviceId ?: JSONObject.NULL)
                    put("label", BackendConfig.endpointLabel)
                    put("canReceiveCalls", true)
                }
                DeviceDebug.logSnapshot(
                    "api_push_request",
                    "userId=$userId clientId=${DeviceDebug.shortOpaque(clientId)} endpointIdCached=${UserIdentity.getEndpointId(appContext) ?: "—"} token=${DeviceDebug.shortOpaque(pushToken)}",
                    snapshot
                )

                val result = post(appContext, "/api/push/register", body)

                // Ids may arrive as JSON numbers or strings. firstNonBlank stringifies both, and
                // toLongOrNull turns anything non-numeric into null. For example, 17 or "17"
                // becomes 17L, while "abc" becomes null.
                val endpointId = firstNonBlank(result, "endpointId", "id")?.toLongOrNull()
                val userDeviceId = firstNonBlank(result, "userDeviceId", "deviceRecordId")?.toLongOrNull()
                val deviceCode = firstNonBlank(result, "deviceCode")
                val installationKey = firstNonBlank(result, "installationKey")
                DeviceDebug.log(
                    "api_push_response",
                    "endpointId=${endpointId ?: "—"} userId=$userId userDeviceId=${userDeviceId ?: "—"} deviceCode=${DeviceDebug.shortOpaque(deviceCode)} installationKey=${DeviceDebug.shortOpaque(installationKey)}"
                )
                // The id is stored only when the reply has a numeric one. Otherwise the previously
                // cached endpoint id is left as it was. createCall, updateCallState and
                // requestLoudRing read it back.
                if (endpointId != null) {
                    UserIdentity.setEndpointId(appContext, endpointId)
                }

                // ok is fixed at true, because reaching this line already means a 2xx reply that
                // parsed.
                deliver(callback, RegisterPushResult(
                    ok = true,
                    endpointId = endpointId,
                    userDeviceId = userDeviceId,
                    deviceCode = deviceCode,
                    installationKey = installationKey
                ), null)
            } catch (t: Throwable) {
                Log.e(TAG, "registerPush failed", t)
                deliver(callback, null, t)
            }
        }
    }

    @JvmStatic
    fun createCall(context: Context, calleeUserId: String, callerName: String?, callback: Callback<CreateCallResult>) {
        val appContext = context.applicationContext
        io.execute {
            try {
                val callerUserId = UserIdentity.getUserId(appContext)
                val clientId = UserIdentity.getOrCreateClientId(appContext)
                // This is null until registerPush has stored an endpoint id. In that case all
                // endpoint keys are left out of the body.
                val callerEndpointId = UserIdentity.getEndpointId(appContext)
                val snapshot = DeviceIdentity.getSnapshot(appContext)
                val stableDeviceId = snapshot.serverDeviceCode?.takeIf { it.isNotBlank() } ?: snapshot.installationKey

                val result = post(
                    appContext,
                    "/api/calls/create",
                    JSONObject().apply {
                        put("callerUserId", callerUserId)
                        put("calleeUserId", calleeUserId)
                        put("callerName", callerName ?: JSONObject.NULL)
                        put("clientId", clientId)
                        put("deviceId", stableDeviceId)
                        put("deviceCode", snapshot.serverDeviceCode ?: JSONObject.NULL)
                        put("installationKey", snapshot.installationKey)
                        put("userDeviceId", snapshot.serverDeviceId ?: JSONObject.NULL)
                        put("endpointType", "android")
                        put("label", BackendConfig.endpointLabel)
                        put("canReceiveCalls", true)
                        // The cached endpoint id is sent under three key spellings.
                        if (callerEndpointId != null) {
                            put("callerEndpointId", callerEndpointId)
                            put("caller_endpoint_id", callerEndpointId)
                            put("endpointId", callerEndpointId)
                        }
                    }.also {
                        // The log runs once the body is built and before post is invoked, so the
                        // request is logged even when the network call then fails.
                        DeviceDebug.logSnapshot(
                            "api_call_create_request",
                            "callerUserId=$callerUserId calleeUserId=${calleeUserId} callerEndpointId=${callerEndpointId ?: "—"} clientId=${DeviceDebug.shortOpaque(clientId)}",
                            snapshot
                        )
                    }
                )

                // A reply without callId or id throws here and is delivered as an error, even
                // though the HTTP call itself succeeded. failureReason takes the first of
                // failureReason, message or error, so a plain message field also ends up there.
                val parsed = CreateCallResult(
                    callId = firstNonBlank(result, "callId", "id") ?: throw IllegalStateException("callId missing in /api/calls/create response"),
                    callerUserId = firstNonBlank(result, "callerUserId") ?: callerUserId,
                    calleeUserId = firstNonBlank(result, "calleeUserId") ?: calleeUserId,
                    callerName = firstNonBlank(result, "callerName", "displayName") ?: callerName,
                    status = firstNonBlank(result, "status", "state"),
                    failureReason = firstNonBlank(result, "failureReason", "message", "error")
                )
                DeviceDebug.log(
                    "api_call_create_response",
                    "callId=${parsed.callId} callerUserId=${parsed.callerUserId} calleeUserId=${parsed.calleeUserId} callerEndpointIdCached=${callerEndpointId ?: "—"}"
                )
                deliver(callback, parsed, null)
            } catch (t: Throwable) {
                Log.e(TAG, "createCall failed", t)
                deliver(callback, null, t)
            }
        }
    }

    @JvmStatic
    fun updateCallState(
        context: Context,
        action: String,
        callId: String,
        callerName: String?,
        callerUserId: String?,
        calleeUserId: String?,
        callback: Callback<Boolean>
    ) {
        val appContext = context.applicationContext
        io.execute {
            try {
                val snapshot = DeviceIdentity.getSnapshot(appContext)
                val body = JSONObject().apply {
                    put("callId", callId)
                    put("callerName", callerName ?: JSONObject.NULL)
                    put("callerUserId", callerUserId ?: JSONObject.NULL)
                    put("calleeUserId", calleeUserId ?: JSONObject.NULL)
                    // The action argument travels to the server as the state field.
                    put("state", action)
                    put("clientId", UserIdentity.getOrCreateClientId(appContext))
                    put("byUserId", UserIdentity.getUserId(appContext))
                    put("endpointType", "android")
                    put("installationKey", snapshot.installationKey)
                    put("deviceCode", snapshot.serverDeviceCode ?: JSONObject.NULL)
                    put("userDeviceId", snapshot.serverDeviceId ?: JSONObject.NULL)
                    // The endpoint keys are added only when an endpoint id is cached.
                    UserIdentity.getEndpointId(appContext)?.let { endpointId ->
                        put("byEndpointId", endpointId)
                        put("endpointId", endpointId)
                    }
                }
                // The reply body is ignored. Only a non-2xx status or a transport error counts as
                // failure.
                post(appContext, "/api/calls/state", body)
                deliver(callback, true, null)
            } catch (t: Throwable) {
                Log.e(TAG, "updateCallState failed action=$action callId=$callId", t)
                // A failure delivers false together with the error, not a null result.
                deliver(callback, false, t)
            }
        }
    }

    @JvmStatic
    fun requestLoudRing(context: Context, callId: String, callback: Callback<Boolean>) {
        val appContext = context.applicationContext
        io.execute {
            try {
                val body = JSONObject().apply {
                    put("callId", callId)
                    put("clientId", UserIdentity.getOrCreateClientId(appContext))
                    put("userId", UserIdentity.getUserId(appContext))
                    // The endpoint id is included only when one is cached.
                    UserIdentity.getEndpointId(appContext)?.let { put("endpointId", it) }
                }
                post(appContext, "/api/calls/loud-ring", body)
                deliver(callback, true, null)
            } catch (t: Throwable) {
                Log.e(TAG, "requestLoudRing failed callId=$callId", t)
                deliver(callback, false, t)
            }
        }
    }

    @JvmStatic
    fun listContacts(context: Context, callback: Callback<List<ContactSyncItem>>) {
        val appContext = context.applicationContext
        io.execute {
            try {
                val body = JSONObject().apply {
                    put("userId", UserIdentity.getUserId(appContext))
                    put("clientId", UserIdentity.getOrCreateClientId(appContext))
                }
                val json = post(appContext, "/api/contacts/list", body)
                // parseContacts accepts an items or contacts array, or a bare array reply. It
                // returns the list newest first.
                deliver(callback, parseContacts(json), null)
            } catch (t: Throwable) {
                Log.e(TAG, "listContacts failed", t)
                deliver(callback, null, t)
            }
        }
    }

    @JvmStatic
    fun upsertContact(context: Context, contact: RecentContactsStore.Contact, callback: Callback<ContactSyncItem>) {
        val appContext = context.applicationContext
        io.execute {
            try {
                val body = JSONObject().apply {
                    put("userId", UserIdentity.getUserId(appContext))
                    put("clientId", UserIdentity.getOrCreateClientId(appContext))
                    put("contactUserId", contact.userId)
                    put("displayName", contact.displayName)
                    put("customDisplayName", contact.customDisplayName ?: JSONObject.NULL)
                    put("originalDisplayName", contact.originalDisplayName ?: JSONObject.NULL)
                    put("publicNumber", contact.publicNumber ?: JSONObject.NULL)
                    // The timestamp is sent as stored, and the server's copy is what listContacts
                    // later sorts by.
                    put("lastInteractedAt", contact.lastInteractedAt)
                    put("isExisting", contact.isExisting)
                }
                val json = post(appContext, "/api/contacts/upsert", body)
                // The upsert reply may wrap the contact in item or contact. A reply with no id key
                // is reported as an error, even on HTTP success.
                val item = parseSingleContact(json) ?: throw IllegalStateException("contactUserId missing in /api/contacts/upsert response")
                deliver(callback, item, null)
            } catch (t: Throwable) {
                Log.e(TAG, "upsertContact failed userId=${contact.userId}", t)
                deliver(callback, null, t)
            }
        }
    }

    @JvmStatic
    fun deleteContact(context: Context, contactUserId: String, callback: Callback<Boolean>) {
        val appContext = context.applicationContext
        io.execute {
            try {
                val body = JSONObject().apply {
                    put("userId", UserIdentity.getUserId(appContext))
                    put("clientId", UserIdentity.getOrCreateClientId(appContext))
                    put("contactUserId", contactUserId)
                }
                // Only the status matters here; the reply body is discarded.
                post(appContext, "/api/contacts/delete", body)
                deliver(callback, true, null)
            } catch (t: Throwable) {
                Log.e(TAG, "deleteContact failed userId=$contactUserId", t)
                deliver(callback, false, t)
            }
        }
    }

    @JvmStatic
    fun getCallMeta(context: Context, callId: String, callback: Callback<CallMetaResult>) {
        val appContext = context.applicationContext
        io.execute {
            try {
                // Пробуем пути по очереди, отдаём первый успешный ответ
                var lastError: Throwable? = null
                // The path form is tried first and the query form second, and the first reply that
                // parses wins. If both fail, the error from the second attempt is the one
                // delivered.
                for (path in listOf(
                    "/api/calls/$callId",
                    "/api/calls/get?callId=$callId"
                )) {
                    try {
                        val json = get(appContext, path)
                        deliver(callback, CallMetaResult(
                            state = firstNonBlank(json, "state", "status"),
                            loudRingRequested = json.optBoolean("loudRingRequested", false)
                        ), null)
                        // return@execute leaves the worker lambda, so after a delivery neither the
                        // second path nor the final throw runs.
                        return@execute
                    } catch (t: Throwable) {
                        lastError = t
                    }
                }
                // Each failed attempt sets lastError, and the list always has two paths, so the
                // fallback exception is only a type-level default.
                throw lastError ?: IllegalStateException("Call meta unavailable")
            } catch (t: Throwable) {
                deliver(callback, null, t)
            }
        }
    }

    @JvmStatic
    fun getCallState(context: Context, callId: String, callback: Callback<String>) {
        val appContext = context.applicationContext
        io.execute {
            try {
                // Пробуем пути по очереди, отдаём первый успешный ответ
                var lastError: Throwable? = null
                for (path in listOf(
                    "/api/calls/$callId",
                    "/api/calls/get?callId=$callId"
                )) {
                    try {
                        // A reply with neither state nor status delivers null with no error.
                        // Callers should treat that as an unknown state, not a failed request.
                        deliver(callback, firstNonBlank(get(appContext, path), "state", "status"), null)
                        return@execute
                    } catch (t: Throwable) {
                        lastError = t
                    }
                }
                throw lastError ?: IllegalStateException("Call state unavailable")
            } catch (t: Throwable) {
                deliver(callback, null, t)
            }
        }
    }

    private fun parseBootstrap(context: Context, json: JSONObject): BootstrapResult {
        // Keys are tried in order. For example, a reply with "id" of 42 and no "userId" yields
        // userId "42". A missing clientId falls back to the locally stored client id rather than
        // failing.
        val clientId = firstNonBlank(json, "clientId", "deviceId") ?: UserIdentity.getOrCreateClientId(context)
        val userId = firstNonBlank(json, "userId", "id", "dialogeonUserId")
            ?: throw IllegalStateException("userId missing in bootstrap response")
        val displayName = firstNonBlank(json, "displayName", "name", "userName")
        val dialogeonNumber = firstNonBlank(json, "dialogeonNumber", "number", "publicNumber")
        return BootstrapResult(clientId, userId, displayName, dialogeonNumber)
    }

    private fun parseAuthStatus(context: Context, json: JSONObject): AuthStatusResult {
        val identity = parseBootstrap(context, json)
        // Auth replies reuse the bootstrap parse, so they too must carry a user id. A missing
        // passwordSet reads as false.
        val passwordSet = json.optBoolean("passwordSet", false)
        val recoveryEmail = firstNonBlank(json, "recoveryEmail")
        return AuthStatusResult(identity, passwordSet, recoveryEmail)
    }

    private fun parseDeviceSync(json: JSONObject): DeviceSyncResult {
        // device may hold a nested object. If the key holds something else, such as a string,
        // optJSONObject returns null and the top level is used instead.
        val device = if (json.has("device") && !json.isNull("device")) {
            json.optJSONObject("device") ?: json
        } else {
            json
        }
        // The device fields are read from the unwrapped object. message is read from the outer
        // reply, with status as the fallback key.
        return DeviceSyncResult(
            deviceId = firstNonBlank(device, "id", "deviceId")?.toLongOrNull(),
            deviceCode = firstNonBlank(device, "deviceCode", "code"),
            userId = firstNonBlank(device, "userId"),
            platform = firstNonBlank(device, "platform"),
            message = firstNonBlank(json, "message", "status")
        )
    }

    private fun parseContacts(json: JSONObject): List<ContactSyncItem> {
        val items = buildList {
            // items takes precedence, so when both keys exist, contacts is ignored. A bare JSON
            // array reply also arrives here under items, because parseJsonObject wraps it that
            // way.
            when {
                json.has("items") && !json.isNull("items") -> {
                    val array = json.optJSONArray("items") ?: JSONArray()
                    for (index in 0 until array.length()) {
                        // Elements that are not objects, and contacts without any id key, are
                        // dropped without error.
                        array.optJSONObject(index)?.let { parseSingleContact(it) }?.let(::add)
                    }
                }

                json.has("contacts") && !json.isNull("contacts") -> {
                    val array = json.optJSONArray("contacts") ?: JSONArray()
                    for (index in 0 until array.length()) {
                        array.optJSONObject(index)?.let { parseSingleContact(it) }?.let(::add)
                    }
                }

                else -> Unit
            }
        }
        // The list is sorted newest first. Missing timestamps read as 0 and sink to the end. Equal
        // timestamps keep the server's order, because sortedByDescending is stable.
        return items.sortedByDescending { it.lastInteractedAt }
    }

    private fun parseSingleContact(json: JSONObject): ContactSyncItem? {
        // A contact may arrive wrapped in item or contact, or bare. When a wrapper key holds a
        // non-object, the outer object is parsed instead.
        val item = if (json.has("item") && !json.isNull("item")) {
            json.optJSONObject("item") ?: json
        } else if (json.has("contact") && !json.isNull("contact")) {
            json.optJSONObject("contact") ?: json
        } else {
            json
        }
        // The id is required. For example, {"userId":"u1"} yields contactUserId "u1", while a
        // record with none of the three keys makes this return null.
        val contactUserId = firstNonBlank(item, "contactUserId", "userId", "id") ?: return null
        val customDisplayName = firstNonBlank(item, "customDisplayName")
        val originalDisplayName = firstNonBlank(item, "originalDisplayName")
        // The display name falls back in order: displayName, then name, then customDisplayName,
        // then originalDisplayName. A record with only originalDisplayName "Ann" therefore shows
        // "Ann".
        val displayName = firstNonBlank(item, "displayName", "name") ?: customDisplayName ?: originalDisplayName
        return ContactSyncItem(
            contactUserId = contactUserId,
            displayName = displayName,
            customDisplayName = customDisplayName,
            originalDisplayName = originalDisplayName,
            publicNumber = firstNonBlank(item, "publicNumber", "dialogeonNumber", "number"),
            lastInteractedAt = item.optLong("lastInteractedAt", 0L),
            isExisting = if (item.has("isExisting")) item.optBoolean("isExisting", true) else true
        )
    }

    private fun get(context: Context, path: String): JSONObject = request(context, "GET", path, null)

    private fun post(context: Context, path: String, body: JSONObject): JSONObject = request(context, "POST", path, body)

    private fun request(context: Context, method: String, path: String, body: JSONObject?): JSONObject {
        // The path is appended verbatim to the base URL, so it must begin with a slash and carry
        // any query string itself.
        val url = URL(BackendConfig.getHttpBaseUrl(context) + path)
        val appContext = context.applicationContext
        val snapshot = DeviceIdentity.getSnapshot(appContext)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Timeouts are in milliseconds: 10 seconds to connect and 15 seconds to read.
            connectTimeout = 10000
            readTimeout = 15000
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("x-dialogeon-client-id", UserIdentity.getOrCreateClientId(appContext))
            setRequestProperty("x-dialogeon-endpoint-type", "android")

            // Identity headers are added only when there is a value to send. The device id header
            // needs a non-null id, and the code and installation key headers need non-blank
            // values.
            snapshot.serverDeviceId?.let {
                setRequestProperty("x-dialogeon-user-device-id", it.toString())
            }
            snapshot.serverDeviceCode?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("x-dialogeon-device-code", it)
            }
            snapshot.installationKey.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("x-dialogeon-installation-key", it)
            }

            // Output is enabled only when there is a body, so GET requests write nothing.
            if (body != null) {
                doOutput = true
            }
        }

        return try {
            if (body != null) {
                // use closes the writer, which flushes and closes the body stream before the
                // status is read.
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }
            }

            // Reading responseCode sends the request if it has not been sent yet, and blocks until
            // the status line arrives.
            val status = connection.responseCode
            if (status !in 200..299) {
                // A failing reply may have no error stream, in which case the message carries the
                // status alone.
                val errorText = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                // For example, a 404 with body "not found" becomes "HTTP 404 for /api/calls/x: not
                // found". A blank error body leaves off everything from the colon onward.
                throw IllegalStateException("HTTP $status for $path${if (!errorText.isNullOrBlank()) ": $errorText" else ""}")
            }

            // Only a 2xx reply reaches this line. Its text is parsed by parseJsonObject, which may
            // still throw on malformed JSON.
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                parseJsonObject(reader.readText())
            }
        } finally {
            // The connection is released whether the request succeeded or threw.
            connection.disconnect()
        }
    }

    /**
     * Any reply becomes an object. Empty text gives {}, "[1]" becomes {"items":[1]}, and plain
     * text "ok" becomes {"value":"ok"}. Text starting with a brace that is not valid JSON throws.
     */
    private fun parseJsonObject(rawText: String): JSONObject {
        val text = rawText.trim()
        if (text.isEmpty()) return JSONObject()
        return when {
            text.startsWith("{") -> JSONObject(text)
            text.startsWith("[") -> JSONObject().put("items", JSONArray(text))
            else -> JSONObject().put("value", text)
        }
    }

    /**
     * The first key whose value is present, non-null and non-blank wins, trimmed. For example,
     * with {"id":" ","deviceId":" ab "} and keys id, deviceId, the result is "ab". Numbers and
     * booleans are returned as their string form.
     */
    private fun firstNonBlank(json: JSONObject, vararg keys: String): String? {
        for (key in keys) {
            if (json.has(key) && !json.isNull(key)) {
                val value = json.opt(key)?.toString()?.trim()
                // A value that stringifies to the literal text "null" is treated as absent.
                if (!value.isNullOrBlank() && value != "null") {
                    return value
                }
            }
        }
        return null
    }
}
