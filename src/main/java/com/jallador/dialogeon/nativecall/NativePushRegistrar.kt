/*
 * Keeps this device's push token registered with the backend and drops a binding that belongs to a
 * different installation. onNewToken and refreshFromFirebase store a token in NativeCallAuthStore
 * and then call registerCachedTokenIfPossible. That method registers the stored token only when a
 * server user exists and the device has synced for that user. On success, the callback saves the
 * endpoint and device ids together with the current installation key. Each path first calls
 * sanitizeClonedBindingIfNeeded, so a binding from another installation is gone before any token
 * is tied to it.
 */
package com.jallador.dialogeon.nativecall

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.jallador.dialogeon.BackendApi
import com.jallador.dialogeon.DeviceIdentity
import com.jallador.dialogeon.TokenRegistry
import com.jallador.dialogeon.UserIdentity

object NativePushRegistrar {
  private const val TAG = "NativePushRegistrar"

  /**
   * Treats the binding as copied only when both trimmed keys are non-blank and differ. For
   * example, bound "abc" and current "xyz" clear the binding and the endpoint id, while a blank
   * key on either side leaves both untouched.
   */
  private fun sanitizeClonedBindingIfNeeded(context: Context) {
    val app = context.applicationContext
    val currentInstallationKey = DeviceIdentity.getSnapshot(app).installationKey.trim()
    val existingBinding = NativeCallAuthStore.getBinding(app)
    val boundInstallationKey = existingBinding?.installationKey?.trim().orEmpty()
    if (boundInstallationKey.isNotBlank() && currentInstallationKey.isNotBlank() && boundInstallationKey != currentInstallationKey) {
      // Only the first 12 characters of each key go to the log.
      Log.w(
        TAG,
        "clear cloned native binding old=${boundInstallationKey.take(12)} current=${currentInstallationKey.take(12)}"
      )
      NativeCallAuthStore.clearBinding(app)
      UserIdentity.setEndpointId(app, null)
    }
  }

  @JvmStatic
  fun onNewToken(context: Context, token: String) {
    val app = context.applicationContext
    val trimmed = token.trim()
    // Blank tokens return before anything is stored, so a saved token is never replaced by an
    // empty one.
    if (trimmed.isBlank()) return
    sanitizeClonedBindingIfNeeded(app)
    NativeCallAuthStore.savePushToken(app, trimmed)
    registerCachedTokenIfPossible(app, reason = "new_token")
  }

  @JvmStatic
  fun registerCachedTokenIfPossible(context: Context, reason: String = "cached") {
    val app = context.applicationContext
    sanitizeClonedBindingIfNeeded(app)
    val pushToken = NativeCallAuthStore.getPushToken(app)?.trim().orEmpty()
    if (pushToken.isBlank()) {
      Log.d(TAG, "skip register: no push token reason=$reason")
      return
    }
    if (!UserIdentity.hasServerUserId(app)) {
      Log.d(TAG, "skip register: no server user reason=$reason")
      return
    }
    val snapshot = DeviceIdentity.getSnapshot(app)
    val currentUserId = UserIdentity.getUserId(app)
    // Status must be exactly "synced", a server device id must exist, and the last sync must be
    // for the current user id, so a sync made under a previous user blocks registration.
    val hasSyncedDevice = snapshot.serverLastSyncStatus == "synced" &&
      snapshot.serverDeviceId != null &&
      snapshot.serverLastSyncUserId == currentUserId
    if (!hasSyncedDevice) {
      Log.d(TAG, "skip register: device sync not ready reason=$reason userId=$currentUserId")
      return
    }

    BackendApi.registerPush(
      app,
      pushToken,
      object : BackendApi.Callback<BackendApi.RegisterPushResult> {
        override fun onResult(result: BackendApi.RegisterPushResult?, error: Throwable?) {
          // A null or not-ok result only logs; nothing is stored and nothing retries here, so a
          // later call must try again.
          if (result == null || !result.ok) {
            Log.w(
              TAG,
              "push register failed reason=$reason userId=${UserIdentity.getUserId(app)}",
              error
            )
            return
          }
          val endpointId = result.endpointId
          val userDeviceId = result.userDeviceId
          // Saves the installation key read at callback time, which is the value
          // sanitizeClonedBindingIfNeeded later compares against.
          NativeCallAuthStore.updatePushRegistration(
            app,
            endpointId,
            userDeviceId,
            result.deviceCode,
            DeviceIdentity.getSnapshot(app).installationKey
          )
          Log.d(TAG, "push registered reason=$reason endpointId=$endpointId userDeviceId=$userDeviceId")
        }
      }
    )
  }

  @JvmStatic
  fun clearLocalState(context: Context, reason: String = "logout") {
    val app = context.applicationContext
    Log.d(TAG, "clearLocalState reason=$reason")
    NativeCallAuthStore.clearBinding(app)
  }

  fun refreshFromFirebase(context: Context, reason: String = "refresh") {
    val app = context.applicationContext
    // The listener runs later, so this method returns before any token is saved or registered.
    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
      if (!task.isSuccessful) {
        Log.w(TAG, "firebase token fetch failed reason=$reason", task.exception)
        // On fetch failure it still tries the previously stored token, with "fallback_" prefixed
        // to the reason.
        registerCachedTokenIfPossible(app, reason = "fallback_$reason")
        return@addOnCompleteListener
      }
      val token = task.result?.trim().orEmpty()
      // A blank token from a successful fetch just stops, without the fallback to the cached
      // token.
      if (token.isBlank()) {
        Log.w(TAG, "firebase token fetch returned blank reason=$reason")
        return@addOnCompleteListener
      }
      TokenRegistry.registerFcmToken(app, token)
      onNewToken(app, token)
    }
  }
}
