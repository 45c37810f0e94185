/*
 * Runs the ringing phase of an incoming call and handles its decline and accept commands.
 * ACTION_INCOMING applies the ringing audio setup, wakes the screen and shows the ringing
 * notification, either posted directly or as this service's foreground notification. Decline,
 * hang-up and accept each report the new state through CallSignaling, undo the ringing and stop
 * this start. Each start overwrites the callId field, which stopRinging then uses.
 */
package com.jallador.dialogeon;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.jallador.dialogeon.audio.IncomingCallAudioGuard;

public class CallService extends Service {

  private static final String TAG = "CallService";

  private String callId;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    callId = intent != null ? intent.getStringExtra(CallActions.EXTRA_CALL_ID) : null;
    String callerName = intent != null ? intent.getStringExtra(CallActions.EXTRA_CALLER_NAME) : null;
    String callerUserId = intent != null ? intent.getStringExtra(CallActions.EXTRA_CALLER_USER_ID) : null;
    String calleeUserId = intent != null ? intent.getStringExtra(CallActions.EXTRA_CALLEE_USER_ID) : null;
    // True only when the starter flagged a foreground-service start, as CallActionReceiver's
    // fallback does.
    boolean startedAsForeground = intent != null
        && intent.getBooleanExtra(CallActions.EXTRA_STARTED_AS_FOREGROUND_SERVICE, false);

    Log.d(TAG, "onStartCommand action=" + action
        + " callId=" + callId
        + " startedAsFgs=" + startedAsForeground
        + " appForeground=" + DialogeonApp.isInForeground()
        + " procForeground=" + AppState.isAppInForeground(this));

    if (CallActions.ACTION_DECLINE.equals(action)
        || CallActions.ACTION_HANGUP.equals(action)) {

      try {
        CallSignaling.decline(callId != null ? callId : "", callerName, callerUserId, calleeUserId, null);
      } catch (Throwable t) {
        Log.w(TAG, "decline signaling failed callId=" + callId, t);
      }

      stopRinging();
      stopSelf(startId);
      return START_NOT_STICKY;
    }

    if (CallActions.ACTION_ACCEPT.equals(action)
            || CallActions.ACTION_ACCEPT_AUDIO.equals(action)
            || CallActions.ACTION_ACCEPT_VIDEO.equals(action)) {
      boolean enableVideo = CallActions.ACTION_ACCEPT_VIDEO.equals(action)
              || (intent != null && intent.getBooleanExtra(CallActions.EXTRA_ENABLE_VIDEO, false));

      try {
        CallSignaling.accept(callId != null ? callId : "", callerName, callerUserId, calleeUserId, null);
      } catch (Throwable t) {
        Log.w(TAG, "accept signaling failed callId=" + callId, t);
      }

      // Here accept only signals and stops ringing; opening the call screen is left to the UI
      // path.
      stopRinging();
      Log.d(TAG, "accept handled callId=" + callId + " enableVideo=" + enableVideo + " (activity launch delegated to UI path)");
      stopSelf(startId);
      return START_NOT_STICKY;
    }

    // Any other action, including a null intent, just stops this start.
    if (!CallActions.ACTION_INCOMING.equals(action)) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }

    try {
      IncomingCallAudioGuard.apply(this);
    } catch (Throwable ignored) {
    }

    WakeHelper.wakeScreen(this, 3000L);
    Notification n = CallNotif.buildIncoming(this, callId, callerName, callerUserId, calleeUserId);

    try {
      // While the app is visible and the service was not started as foreground,
      // post the notification directly instead of starting this service in the foreground.
      boolean shouldForegroundStart =
              startedAsForeground
                      || !DialogeonApp.isInForeground()
                      || !AppState.isAppInForeground(this);

      // A foreground start is chosen unless the starter did not flag one and both checks report
      // the app visible. Flagged but visible gives a foreground start; not flagged with both
      // checks true gives a direct post.
      if (!shouldForegroundStart) {
        CallNotif.notifyIncomingCallNotification(this, callId, n);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // From Android Q on, the phone-call foreground type is passed. The per-call id is used
        // here, not the fixed tagged slot.
        startForeground(CallNotif.incomingNotifId(callId), n, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
      } else {
        startForeground(CallNotif.incomingNotifId(callId), n);
      }
    } catch (Throwable th) {
      // Any failure, including a refused foreground start, falls back to a direct post.
      Log.w(TAG, "incoming startForeground failed, fallback to notify callId=" + callId, th);
      CallNotif.notifyIncomingCallNotification(this, callId, n);
    }

    // Sticky only for the ringing case, so the system may recreate the service; a restart with a
    // null intent is stopped by the action check above.
    return START_STICKY;
  }

  private void stopRinging() {
    try {
      stopForeground(STOP_FOREGROUND_REMOVE);
    } catch (Throwable ignored) {
    }

    try {
      CallNotif.cancelIncoming(this, callId);
    } catch (Throwable ignored) {
    }

    try {
      IncomingCallAudioGuard.restore(this);
    } catch (Throwable ignored) {
    }
  }

  @Override
  public void onDestroy() {
    // Teardown also runs on destroy, so a stopService from CallActionReceiver removes the
    // notification and restores audio as well.
    stopRinging();
    super.onDestroy();
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
