/*
 * Registers the device's FCM push token with the backend once local identity, the server userId
 * and the server device sync are in place. registerFcmToken saves the token, checks these gates,
 * and then either calls doRegister or syncs the device first. Failed gates and failed backend
 * calls go through scheduleRetry, which re-checks identity on the main thread before calling
 * doRegister, up to MAX_RETRIES attempts. refreshPushRegistration deletes the FCM token and the
 * Firebase installation, then fetchFreshToken feeds a new token back into registerFcmToken.
 * clearLocalRegistrationState wipes the saved token and the native push state.
 */
package com.jallador.dialogeon

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.jallador.dialogeon.nativecall.NativePushRegistrar

/**
 * Центральная регистрация FCM token.
 *
 * - token сохраняется локально перед отправкой
 * - если identity не инициализирована, ничего не шлём
 * - если server userId или device sync ещё не готовы, регистрация повторяется позже
 */
object TokenRegistry {

    private const val TAG = "TOKEN_REG"
    /**
     * The delay is fixed and does not grow with the attempt number.
     */
    private const val RETRY_DELAY_MS = 1200L
    /**
     * Attempts are numbered from 1. If attempt 1 fails in doRegister, retries run attempts 2, 3
     * and 4, and a failed attempt 4 stops because 4 < 4 is false.
     */
    private const val MAX_RETRIES = 4

    /**
     * Retries are posted to the main looper, so their bodies run on the main thread whichever
     * thread scheduled them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun registerFcmToken(context: Context, token: String) {
        // A blank token returns before anything is stored, so the previously saved token is kept.
        if (token.isBlank()) return

        val appContext = context.applicationContext
        // Saved before any gate, so a token skipped here can be picked up later by
        // registerCachedTokenIfPossible.
        UserIdentity.setLastFcmToken(appContext, token)

        val tokenShort = DeviceDebug.shortOpaque(token)
        val userId = UserIdentity.getUserId(appContext)
        val hasServerUserId = UserIdentity.hasServerUserId(appContext)
        val endpointId = UserIdentity.getEndpointId(appContext)
        val snapshot = DeviceIdentity.getSnapshot(appContext)

        DeviceDebug.logSnapshot(
            stage = "token_register_begin",
            message = "token=$tokenShort userId=$userId hasServerUserId=$hasServerUserId " +
                "endpointId=${endpointId ?: "—"}",
            snapshot = snapshot
        )

        // With no way to bootstrap and no server userId there is nothing to register against;
        // unlike the failures below, no retry is scheduled here.
        if (!UserIdentity.canAutoBootstrap(appContext) && !UserIdentity.hasServerUserId(appContext)) {
            Log.d(TAG, "skip token register: identity is not initialized yet")
            return
        }

        // Both failure branches below restart the retry chain at attempt 1, which calls doRegister
        // after RETRY_DELAY_MS.
        UserIdentity.ensureBootstrapped(appContext) { ready ->
            if (!ready) {
                Log.e(TAG, "skip token register: bootstrap failed")
                scheduleRetry(appContext, token, nextAttempt = 1)
                return@ensureBootstrapped
            }

            if (!UserIdentity.hasServerUserId(appContext)) {
                Log.w(TAG, "skip token register: server userId not ready yet")
                scheduleRetry(appContext, token, nextAttempt = 1)
                return@ensureBootstrapped
            }

            // Re-read after bootstrap; the snapshot taken above only feeds the log.
            val post = DeviceIdentity.getSnapshot(appContext)
            val postUserId = UserIdentity.getUserId(appContext)
            // Ready only if the last sync succeeded, produced a device id, and was done for the
            // current user. For example, a synced status recorded for a previous userId is not
            // ready and triggers a fresh sync first.
            val syncedReady = post.serverLastSyncStatus == "synced" &&
                post.serverDeviceId != null &&
                post.serverLastSyncUserId == postUserId

            if (syncedReady) {
                doRegister(appContext, token, attempt = 1)
            } else {
                Log.d(
                    TAG,
                    "defer token register until device sync is ready userId=$postUserId " +
                        "reason=snapshot_gate"
                )
                DeviceRegistry.syncIfPossible(
                    appContext,
                    "push_register_gate",
                    object : DeviceRegistry.Completion {
                        override fun onDone(ok: Boolean) {
                            if (ok) {
                                doRegister(appContext, token, attempt = 1)
                            } else {
                                scheduleRetry(appContext, token, nextAttempt = 1)
                            }
                        }
                    }
                )
            }
        }
    }

    @JvmStatic
    fun registerCachedTokenIfPossible(context: Context) {
        // Trimmed before the checks, so a whitespace-only token counts as blank.
        val token = UserIdentity.getLastFcmToken(context)?.trim().orEmpty()
        if (token.isBlank()) return
        // Tokens saved with the FAILED: prefix are never sent to the backend.
        if (token.startsWith("FAILED:")) return
        registerFcmToken(context, token)
    }

    /**
     * Сбрасывает сохранённый token и локальное состояние NativePushRegistrar,
     * затем удаляет текущий token в Firebase.
     */
    @JvmStatic
    fun clearLocalRegistrationState(context: Context, reason: String = "logout") {
        val appContext = context.applicationContext
        Log.d(
            TAG,
            "clearLocalRegistrationState reason=$reason userId=${UserIdentity.getUserId(appContext)} " +
                "endpointId=${UserIdentity.getEndpointId(appContext)}"
        )
        UserIdentity.setLastFcmToken(appContext, "")
        // Each step has its own try, so a throw from NativePushRegistrar still lets the Firebase
        // token be deleted.
        try {
            NativePushRegistrar.clearLocalState(appContext, reason)
        } catch (t: Throwable) {
            Log.w(TAG, "NativePushRegistrar.clearLocalState failed reason=$reason", t)
        }
        try {
            // Only a synchronous throw is caught here; the outcome of the returned task is not
            // observed.
            FirebaseMessaging.getInstance().deleteToken()
        } catch (_: Throwable) {
            // no-op
        }
    }

    /**
     * Принудительная смена FCM token в пределах текущей установки.
     *
     * Важно:
     * - сначала удаляем текущий token
     * - затем удаляем FirebaseInstallations профиль установки
     * - после этого (даже если удаление не удалось) запрашиваем новый token у Firebase
     * - новый token сохраняется и регистрируется через registerFcmToken
     */
    @JvmStatic
    fun refreshPushRegistration(context: Context, reason: String = "manual") {
        val appContext = context.applicationContext
        Log.d(
            TAG,
            "refreshPushRegistration reason=$reason userId=${UserIdentity.getUserId(appContext)} " +
                "hasServerUserId=${UserIdentity.hasServerUserId(appContext)} " +
                "endpointId=${UserIdentity.getEndpointId(appContext)}"
        )

        // Cleared first, so registerCachedTokenIfPossible sees a blank token and skips instead of
        // re-registering the old one while the refresh runs.
        UserIdentity.setLastFcmToken(appContext, "")

        FirebaseMessaging.getInstance().deleteToken()
            .addOnCompleteListener { tokenTask ->
                if (!tokenTask.isSuccessful) {
                    Log.w(TAG, "deleteToken failed reason=$reason", tokenTask.exception)
                } else {
                    Log.d(TAG, "deleteToken success reason=$reason")
                }

                // Runs whether or not deleteToken succeeded. A failed installation delete still
                // leads to a fresh token fetch, only with a different stage label.
                FirebaseInstallations.getInstance().delete()
                    .addOnCompleteListener { deleteTask ->
                        if (!deleteTask.isSuccessful) {
                            Log.w(TAG, "FirebaseInstallations.delete failed reason=$reason", deleteTask.exception)
                            fetchFreshToken(reason, appContext, stage = "after_token_delete")
                            return@addOnCompleteListener
                        }

                        Log.d(TAG, "FirebaseInstallations.delete success reason=$reason")
                        fetchFreshToken(reason, appContext, stage = "after_installation_delete")
                    }
            }
    }

    private fun fetchFreshToken(reason: String, context: Context, stage: String) {
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "fresh token fetch failed reason=$reason stage=$stage", task.exception)
                    return@addOnCompleteListener
                }

                // A null result becomes an empty string and is rejected along with the blank case.
                val freshToken = task.result?.trim().orEmpty()
                if (freshToken.isBlank()) {
                    Log.w(TAG, "fresh token fetch returned blank token reason=$reason stage=$stage")
                    return@addOnCompleteListener
                }

                Log.d(
                    TAG,
                    "fresh token fetched reason=$reason stage=$stage token=${DeviceDebug.shortOpaque(freshToken)}"
                )

                UserIdentity.setLastFcmToken(context, freshToken)
                // The fresh token passes through the same gates as any other token; the native
                // registrar is notified afterwards, and a failure there is only logged.
                registerFcmToken(context, freshToken)

                try {
                    NativePushRegistrar.onNewToken(context, freshToken)
                } catch (t: Throwable) {
                    Log.e(TAG, "NativePushRegistrar.onNewToken failed during refresh stage=$stage", t)
                }
            }
    }

    private fun doRegister(context: Context, token: String, attempt: Int) {
        BackendApi.registerPush(context, token, object : BackendApi.Callback<BackendApi.RegisterPushResult> {
            override fun onResult(result: BackendApi.RegisterPushResult?, error: Throwable?) {
                // A null result and a result with ok false are treated the same.
                if (result == null || !result.ok) {
                    Log.e(
                        TAG,
                        "token register failed attempt=$attempt userId=${UserIdentity.getUserId(context)} " +
                            "hasServerUserId=${UserIdentity.hasServerUserId(context)}",
                        error
                    )
                    // The next retry uses attempt + 1; once attempt reaches MAX_RETRIES, the chain
                    // ends here.
                    if (attempt < MAX_RETRIES) {
                        scheduleRetry(context, token, attempt + 1)
                    }
                    return
                }

                // Either identifier is enough. A null userDeviceId with deviceCode abc counts,
                // while a null id with a blank deviceCode does not.
                val hasServerDevice = result.userDeviceId != null || !result.deviceCode.isNullOrBlank()
                if (hasServerDevice) {
                    DeviceIdentity.noteServerDeviceSynced(
                        context = context,
                        deviceId = result.userDeviceId,
                        deviceCode = result.deviceCode,
                        userId = UserIdentity.getUserId(context),
                        reason = "push_register_response",
                        message = "endpointId=${result.endpointId ?: "—"}"
                    )
                }

                DeviceDebug.logSnapshot(
                    stage = "token_registered",
                    message = "endpointId=${result.endpointId ?: "—"} token=${DeviceDebug.shortOpaque(token)}",
                    snapshot = DeviceIdentity.getSnapshot(context)
                )

                // A follow-up device sync with no completion callback; its result is not awaited.
                DeviceRegistry.syncIfPossible(context, "push_registered", null)
            }
        })
    }

    private fun scheduleRetry(context: Context, token: String, nextAttempt: Int) {
        // Callers already check the limit; this guard stops any call that goes past it.
        if (nextAttempt > MAX_RETRIES) return
        mainHandler.postDelayed({
            // The identity gate is re-evaluated when the retry runs; if it still fails, the chain
            // stops without another retry.
            if (!UserIdentity.canAutoBootstrap(context) && !UserIdentity.hasServerUserId(context)) {
                Log.d(TAG, "retry skipped: identity is still not initialized attempt=$nextAttempt")
                return@postDelayed
            }

            UserIdentity.ensureBootstrapped(context) { ready ->
                if (!ready) {
                    Log.e(TAG, "retry skipped: bootstrap failed attempt=$nextAttempt")
                    if (nextAttempt < MAX_RETRIES) {
                        scheduleRetry(context, token, nextAttempt + 1)
                    }
                    return@ensureBootstrapped
                }

                // Unlike registerFcmToken, this path calls doRegister without checking the
                // device-sync snapshot.
                if (!UserIdentity.hasServerUserId(context)) {
                    Log.w(TAG, "retry delayed: server userId still not ready attempt=$nextAttempt")
                    if (nextAttempt < MAX_RETRIES) {
                        scheduleRetry(context, token, nextAttempt + 1)
                    }
                    return@ensureBootstrapped
                }

                // The retry number becomes the attempt number, so a failure inside doRegister
                // continues the same count.
                doRegister(context, token, nextAttempt)
            }
        }, RETRY_DELAY_MS)
    }
}
