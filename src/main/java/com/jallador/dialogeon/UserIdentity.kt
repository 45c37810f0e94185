/*
 * Stores the app user's identity in one private SharedPreferences file: a local client id, the
 * server user id, display name, dialogeon number, endpoint id, recovery email, the last FCM token
 * and two account flags. A local client id is created on first read and stands in as the user id
 * until a server bootstrap succeeds. ensureBootstrapped runs at most one BackendApi.bootstrap call
 * at a time, writes its result through setBootstrapResult and reports success to all queued
 * callbacks on the main thread. clearAuthenticatedIdentity undoes that binding, and both paths
 * tell DeviceIdentity about the change.
 */
package com.jallador.dialogeon

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.edit
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

object UserIdentity {

    private const val PREFS = "dlg_prefs"
    private const val KEY_CLIENT_ID = "client_id"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_NAME = "user_name"
    private const val KEY_DIALOGEON_NUMBER = "dialogeon_number"
    private const val KEY_ENDPOINT_ID = "endpoint_id"
    private const val KEY_ACCOUNT_INITIALIZED = "account_initialized"
    private const val KEY_PASSWORD_BOUND = "password_bound"
    private const val KEY_RECOVERY_EMAIL = "recovery_email"

    /**
     * Public so callers can show this name when getUserName returns null.
     */
    const val DEFAULT_USER_NAME = "Пользователь"
    private const val KEY_LAST_FCM_TOKEN = "last_fcm_token"

    // Локальный клиентский идентификатор до server bootstrap (fallback для legacy).
    @JvmStatic
    fun getOrCreateClientId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored client id wins; a blank or whitespace-only value is treated as absent and a new
        // one is made below.
        prefs.getString(KEY_CLIENT_ID, null)?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        val legacy = prefs.getString(KEY_USER_ID, null)?.trim().orEmpty()
        // An old install kept its local id under the user id key with a "u-" prefix; it is copied
        // into the client id key, so the user keeps the same id.
        if (legacy.isNotBlank() && legacy.startsWith("u-")) {
            prefs.edit { putString(KEY_CLIENT_ID, legacy) }
            return legacy
        }
        // The 32 hex digits of a UUID without dashes are cut to 24, so a new id is always
        // "android-" plus 24 characters, 32 in total.
        val created = "android-" + UUID.randomUUID().toString().replace("-", "").take(24)
        prefs.edit { putString(KEY_CLIENT_ID, created) }
        return created
    }

    @JvmStatic
    fun setClientId(context: Context, clientId: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            val clean = clientId?.trim().orEmpty()
            if (clean.isNotEmpty()) putString(KEY_CLIENT_ID, clean)
            else remove(KEY_CLIENT_ID)
        }
    }

    @JvmStatic
    fun getUserId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Before any bootstrap, or after clearAuthenticatedIdentity, the client id is returned
        // instead, so the result is never empty.
        prefs.getString(KEY_USER_ID, null)?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        return getOrCreateClientId(context)
    }

    /** True only after a real server userId was assigned (not local client fallback). */
    @JvmStatic
    fun hasServerUserId(context: Context): Boolean {
        val ctx = context.applicationContext
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_USER_ID, null)?.trim().orEmpty()
        if (raw.isBlank()) return false
        // This may create and store a client id as a side effect. The result is false when the
        // stored user id is only the local id, for example user_id "u-1a2b" or user_id equal to
        // the client id.
        val clientId = getOrCreateClientId(ctx)
        if (raw == clientId) return false
        return !raw.startsWith("u-")
    }

    @JvmStatic
    fun isAccountInitialized(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An explicit flag wins. Otherwise both a server user id and a non-blank dialogeon number
        // are needed.
        if (prefs.getBoolean(KEY_ACCOUNT_INITIALIZED, false)) return true
        // Legacy installs that already have server identity count as initialized.
        return hasServerUserId(context) &&
            !getDialogeonNumber(context).isNullOrBlank()
    }

    @JvmStatic
    fun canAutoBootstrap(context: Context): Boolean =
        isAccountInitialized(context) || hasServerUserId(context)

    @JvmStatic
    fun setAccountInitialized(context: Context, initialized: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putBoolean(KEY_ACCOUNT_INITIALIZED, initialized)
        }
    }

    @JvmStatic
    fun getUserName(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_USER_NAME, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    @JvmStatic
    fun setUserName(context: Context, name: String) {
        // A blank name returns early and leaves the old name in place. To erase the name, use
        // clearAuthenticatedIdentity.
        val clean = name.trim().ifEmpty { return }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(KEY_USER_NAME, clean)
        }
    }

    @JvmStatic
    fun getDialogeonNumber(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_DIALOGEON_NUMBER, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    @JvmStatic
    fun setDialogeonNumber(context: Context, number: String) {
        val clean = number.trim().ifEmpty { return }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(KEY_DIALOGEON_NUMBER, clean)
        }
    }

    @JvmStatic
    fun isPasswordBound(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_PASSWORD_BOUND, false)

    @JvmStatic
    fun setPasswordBound(context: Context, bound: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putBoolean(KEY_PASSWORD_BOUND, bound)
        }
    }

    @JvmStatic
    fun getRecoveryEmail(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_RECOVERY_EMAIL, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    @JvmStatic
    fun setRecoveryEmail(context: Context, email: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            val clean = email?.trim().orEmpty()
            // Unlike setUserName, a null or blank email removes the stored value.
            if (clean.isNotEmpty()) putString(KEY_RECOVERY_EMAIL, clean)
            else remove(KEY_RECOVERY_EMAIL)
        }
    }

    /** Removes the server identity; the local client id is kept when preserveClientId is set. */
    @JvmStatic
    fun clearAuthenticatedIdentity(context: Context, preserveClientId: Boolean = true) {
        val ctx = context.applicationContext
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This runs before the edit, so with preserveClientId set a missing client id is created
        // here and survives the clear.
        val keepClientId = if (preserveClientId) getOrCreateClientId(ctx) else null
        prefs.edit {
            if (keepClientId != null) putString(KEY_CLIENT_ID, keepClientId)
            else remove(KEY_CLIENT_ID)
            remove(KEY_USER_ID)
            remove(KEY_USER_NAME)
            remove(KEY_DIALOGEON_NUMBER)
            remove(KEY_ENDPOINT_ID)
            remove(KEY_RECOVERY_EMAIL)
            remove(KEY_LAST_FCM_TOKEN)
            putBoolean(KEY_ACCOUNT_INITIALIZED, false)
            putBoolean(KEY_PASSWORD_BOUND, false)
        }
        DeviceIdentity.noteIdentityCleared(ctx)
    }

    @JvmStatic
    fun setBootstrapResult(context: Context, result: BackendApi.BootstrapResult) {
        val ctx = context.applicationContext
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(KEY_CLIENT_ID, result.clientId)
            putString(KEY_USER_ID, result.userId)
            // A blank display name or number from the server leaves the values already stored
            // unchanged. The initialized flag is set to true either way.
            if (!result.displayName.isNullOrBlank()) putString(KEY_USER_NAME, result.displayName)
            if (!result.dialogeonNumber.isNullOrBlank()) putString(KEY_DIALOGEON_NUMBER, result.dialogeonNumber)
            putBoolean(KEY_ACCOUNT_INITIALIZED, true)
        }
        DeviceIdentity.noteIdentityBound(ctx, result.userId, result.dialogeonNumber)
    }

    @JvmStatic
    fun clearEndpointBinding(context: Context) {
        setEndpointId(context, null)
    }

    /**
     * bootstrapInFlight allows one network request at a time. bootstrapWaiters holds callbacks
     * until that request ends and is read and written only while holding waitersLock.
     */
    private val bootstrapInFlight = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val bootstrapWaiters = mutableListOf<(Boolean) -> Unit>()
    private val waitersLock = Any()

    /**
     * Запускает bootstrap на бэкенде (если его ещё нет). Если userId уже есть — onDone(true) сразу.
     * Повторные вызовы во время запроса только добавляют коллбеки (без гонок).
     */
    @JvmStatic
    fun ensureBootstrapped(context: Context, onDone: ((Boolean) -> Unit)? = null) {
        val appCtx = context.applicationContext
        if (hasServerUserId(appCtx)) {
            dispatchCallback(onDone, true)
            return
        }
        // At this point hasServerUserId is false, so only the stored account-initialized flag can
        // allow the bootstrap.
        if (!canAutoBootstrap(appCtx)) {
            dispatchCallback(onDone, false)
            return
        }
        onDone?.let {
            // The callback is queued before the compareAndSet. A caller that loses the race is
            // still notified when the running request finishes.
            synchronized(waitersLock) { bootstrapWaiters.add(it) }
        }
        if (!bootstrapInFlight.compareAndSet(false, true)) return

        BackendApi.bootstrap(appCtx, getUserName(appCtx), object : BackendApi.Callback<BackendApi.BootstrapResult> {
            override fun onResult(result: BackendApi.BootstrapResult?, error: Throwable?) {
                val ok = if (result != null) {
                    setBootstrapResult(appCtx, result)
                    // Success is checked again after saving, so a result whose userId equals the
                    // client id or starts with "u-" counts as a failure.
                    hasServerUserId(appCtx)
                } else {
                    Log.e("UserIdentity", "bootstrap failed", error)
                    false
                }
                // The flag is cleared before callbacks run, so a callback may call
                // ensureBootstrapped again and start a new request.
                bootstrapInFlight.set(false)
                notifyBootstrapWaiters(ok)
            }
        })
    }

    private fun notifyBootstrapWaiters(ok: Boolean) {
        val snapshot: List<(Boolean) -> Unit>
        synchronized(waitersLock) {
            // Copying and clearing under the lock means each waiter is called once, and callbacks
            // run outside the lock.
            snapshot = bootstrapWaiters.toList()
            bootstrapWaiters.clear()
        }
        snapshot.forEach { dispatchCallback(it, ok) }
    }

    private fun dispatchCallback(cb: ((Boolean) -> Unit)?, ok: Boolean) {
        if (cb == null) return
        // Callbacks run directly on the main thread and are posted to it from any other thread, so
        // callers can always touch the UI.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cb(ok)
        } else {
            mainHandler.post { cb(ok) }
        }
    }

    @JvmStatic
    fun getEndpointId(context: Context): Long? {
        val v = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_ENDPOINT_ID, -1L)
        // -1 is the default for a missing key, and setEndpointId never stores zero or negative
        // values, so any value of 0 or less reads as null.
        return if (v > 0L) v else null
    }

    @JvmStatic
    fun setEndpointId(context: Context, endpointId: Long?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            // A null, zero or negative id removes the key, which is how clearEndpointBinding
            // works.
            if (endpointId != null && endpointId > 0L) putLong(KEY_ENDPOINT_ID, endpointId)
            else remove(KEY_ENDPOINT_ID)
        }
    }

    /**
     * No trimming here, unlike the other string getters, so the token is returned exactly as
     * setLastFcmToken stored it.
     */
    fun getLastFcmToken(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST_FCM_TOKEN, null)

    fun setLastFcmToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(KEY_LAST_FCM_TOKEN, token)
        }
    }

}
