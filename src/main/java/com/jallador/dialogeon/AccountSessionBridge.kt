/*
 * Applies web-session sign-in and sign-out to the native side. syncIdentityFromWeb stores the user
 * id, name and number passed in from the web layer. It then asks DeviceRegistry to sync, and only
 * when that reports success does it refresh push registration through TokenRegistry and
 * NativePushRegistrar. performNativeLogout does the reverse: it releases the current installation
 * key, clears push state and user-scoped stores, stops incoming-call UI, rotates the key and
 * clears the authenticated identity. Both methods end by calling ChatRelay.onIdentityChanged so
 * the chat relay follows the new identity.
 */
package com.jallador.dialogeon

import android.content.Context
import android.content.Intent
import android.util.Log
import com.jallador.dialogeon.chat.ChatRelay
import com.jallador.dialogeon.chat.ChatStore
import com.jallador.dialogeon.chat.UnreadIndex
import com.jallador.dialogeon.nativecall.NativePushRegistrar

object AccountSessionBridge {
    private const val TAG = "AcctSessionBridge"

    @JvmStatic
    fun syncIdentityFromWeb(context: Context, userId: String?, displayName: String?, dialogeonNumber: String?) {
        // The application context is used so that the callback object and the stores hold no
        // Activity reference.
        val appContext = context.applicationContext
        val cleanUserId = userId?.trim().orEmpty()
        // A null or whitespace-only userId returns before anything is stored, so an empty id never
        // replaces a stored server id.
        if (cleanUserId.isBlank()) {
            Log.d(TAG, "syncIdentityFromWeb skipped: blank userId")
            return
        }

        // prevUserId is only used in the log line below. It is empty unless a server user id was
        // already stored.
        val prevUserId = if (UserIdentity.hasServerUserId(appContext)) UserIdentity.getUserId(appContext) else ""
        // Blank name or number become null, so the two setters below skip them and the previously
        // stored values are kept.
        val cleanName = displayName?.trim()?.takeIf { it.isNotBlank() }
        val cleanNumber = dialogeonNumber?.trim()?.takeIf { it.isNotBlank() }

        // The existing client id, or a newly created one, is reused, so only the server-side
        // fields change.
        UserIdentity.setBootstrapResult(
            appContext,
            BackendApi.BootstrapResult(
                UserIdentity.getOrCreateClientId(appContext),
                cleanUserId,
                cleanName,
                cleanNumber
            )
        )
        cleanName?.let { UserIdentity.setUserName(appContext, it) }
        cleanNumber?.let { UserIdentity.setDialogeonNumber(appContext, it) }

        Log.d(TAG, "syncIdentityFromWeb applied userId=$cleanUserId prevUserId=${prevUserId.ifBlank { "" }} number=${cleanNumber.orEmpty()}")

        try {
            // Push registration is refreshed only after a successful device sync. On failure the
            // callback logs and returns without touching push state.
            DeviceRegistry.syncIfPossible(appContext, "web_identity_sync", object : DeviceRegistry.Completion {
                override fun onDone(ok: Boolean) {
                    if (!ok) {
                        Log.w(TAG, "skip push refresh after web identity sync: device sync failed userId=$cleanUserId")
                        return
                    }
                    // Each push step has its own try, so a throw in the token refresh still lets
                    // the cached-token registration run.
                    try {
                        TokenRegistry.refreshPushRegistration(appContext, "web_identity_sync")
                    } catch (t: Throwable) {
                        Log.w(TAG, "TokenRegistry.refreshPushRegistration failed", t)
                    }
                    try {
                        NativePushRegistrar.registerCachedTokenIfPossible(appContext, "web_identity_sync")
                    } catch (t: Throwable) {
                        Log.w(TAG, "NativePushRegistrar.registerCachedTokenIfPossible failed", t)
                    }
                }
            })
        } catch (t: Throwable) {
            // A throw while starting the sync is logged and does not stop the chat relay
            // notification below.
            Log.w(TAG, "DeviceRegistry.syncIfPossible failed", t)
        }

        // Relay errors are swallowed, so the identity sync cannot fail at its last step.
        try { ChatRelay.onIdentityChanged(appContext) } catch (_: Throwable) {}
    }

    @JvmStatic
    fun performNativeLogout(context: Context, reason: String = "web_logout") {
        val appContext = context.applicationContext
        // The snapshot is taken before the key is rotated, so the log and the release both use the
        // key of the session being ended.
        val snapshot = DeviceIdentity.getSnapshot(appContext)
        Log.d(
            TAG,
            "performNativeLogout reason=$reason userId=${UserIdentity.getUserId(appContext)} installationKey=${DeviceDebug.shortOpaque(snapshot.installationKey)}"
        )

        try {
            // A blank installation key skips the release entirely. Otherwise the key is marked
            // pending release before the release request is made.
            if (snapshot.installationKey.isNotBlank()) {
                DeviceIdentity.markPendingRelease(appContext, "android", snapshot.installationKey, reason)
                DeviceRegistry.releaseSpecificIfPossible(
                    appContext,
                    "android",
                    snapshot.installationKey,
                    reason,
                    null
                )
            }
        } catch (t: Throwable) {
            Log.w(TAG, "releaseSpecificIfPossible failed reason=$reason", t)
        }

        try {
            TokenRegistry.clearLocalRegistrationState(appContext, reason)
        } catch (t: Throwable) {
            Log.w(TAG, "clearLocalRegistrationState failed reason=$reason", t)
        }

        // These four clears share one try, so a throw in any of them skips the ones after it in
        // this block.
        try {
            RecentContactsStore.clearAll(appContext)
            ChatStore.clearAll(appContext)
            UnreadIndex.clearAll(appContext)
            UserIdentity.clearEndpointBinding(appContext)
        } catch (t: Throwable) {
            Log.w(TAG, "user-scoped local cleanup failed reason=$reason", t)
        }

        try {
            stopIncomingUi(appContext)
        } catch (_: Throwable) {}

        // Rotation and identity clearing sit outside any try and run after all cleanup, so a throw
        // here reaches the caller.
        DeviceIdentity.rotateInstallationKey(appContext, reason)

        UserIdentity.clearAuthenticatedIdentity(appContext)

        try { ChatRelay.onIdentityChanged(appContext) } catch (_: Throwable) {}
    }

    /**
     * Ends incoming-call UI by stopping CallService and cancelling the incoming-call notification.
     */
    private fun stopIncomingUi(context: Context) {
        context.stopService(Intent(context, CallService::class.java))
        CallNotif.cancelIncoming(context, null)
    }
}
