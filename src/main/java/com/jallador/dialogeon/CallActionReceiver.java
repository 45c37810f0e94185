/*
 * Handles the accept and decline broadcasts for an incoming call. Accepts report the accepted
 * state through CallSignaling, tear down the ringing service, its notification and the ringing
 * audio setup, then open IncomingCallActivity marked as already accepted. Declines and hang-ups
 * are forwarded to CallService as a decline, and the service does its own signaling and cleanup.
 * Any other action is ignored.
 */
package com.jallador.dialogeon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.jallador.dialogeon.audio.IncomingCallAudioGuard;

public class CallActionReceiver extends BroadcastReceiver {

  private static final String TAG = "CallActionReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent != null ? intent.getAction() : null;
    String callId = intent != null ? intent.getStringExtra(CallActions.EXTRA_CALL_ID) : null;

    Log.d(TAG, "onReceive action=" + action + " callId=" + callId);

    if (CallActions.ACTION_ACCEPT.equals(action)
            || CallActions.ACTION_ACCEPT_AUDIO.equals(action)
            || CallActions.ACTION_ACCEPT_VIDEO.equals(action)) {
      // The three accept actions share one path. Only ACTION_ACCEPT_VIDEO, or an
      // EXTRA_ENABLE_VIDEO of true on any of them, turns video on.
      boolean enableVideo = CallActions.ACTION_ACCEPT_VIDEO.equals(action)
              || (intent != null && intent.getBooleanExtra(CallActions.EXTRA_ENABLE_VIDEO, false));
      String callerName = intent != null
              ? intent.getStringExtra(CallActions.EXTRA_CALLER_NAME)
              : null;
      String callerUserId = intent != null
              ? intent.getStringExtra(CallActions.EXTRA_CALLER_USER_ID)
              : null;
      String calleeUserId = intent != null
              ? intent.getStringExtra(CallActions.EXTRA_CALLEE_USER_ID)
              : null;

      try {
        // A null call id is sent as an empty string. Any failure, including CallSignaling not
        // being initialised, is only logged, so the teardown and UI launch below still run.
        CallSignaling.accept(
                callId != null ? callId : "",
                callerName,
                callerUserId,
                calleeUserId,
                null
        );
      } catch (Throwable t) {
        Log.w(TAG, "accept signaling failed callId=" + callId, t);
      }

      // Останавливаем сервис, убираем нотификацию и восстанавливаем аудио
      try {
        // Stopping CallService runs its onDestroy teardown. The cancel and restore calls after it
        // repeat that teardown here, so it still happens when no service instance is running.
        context.stopService(new Intent(context, CallService.class)
                .putExtra(CallActions.EXTRA_CALL_ID, callId));
      } catch (Throwable ignored) {
      }
      try {
        CallNotif.cancelIncoming(context, callId);
      } catch (Throwable ignored) {
      }
      try {
        IncomingCallAudioGuard.restore(context);
      } catch (Throwable ignored) {
      }

      // Открываем UI входящего звонка
      Intent ui = new Intent(context, IncomingCallActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                      | Intent.FLAG_ACTIVITY_CLEAR_TOP
                      | Intent.FLAG_ACTIVITY_SINGLE_TOP
                      | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
              .setAction(action);
      // Every extra of the incoming broadcast is copied first, so the three puts below override
      // any values it carried.
      if (intent != null) ui.putExtras(intent);
      ui.putExtra(CallActions.EXTRA_AUTO_ACCEPT, true);
      ui.putExtra(CallActions.EXTRA_CALL_ACCEPTED, true);
      ui.putExtra(CallActions.EXTRA_ENABLE_VIDEO, enableVideo);
      context.startActivity(ui);
      return;
    }

    if (CallActions.ACTION_DECLINE.equals(action) || CallActions.ACTION_HANGUP.equals(action)) {

      // Hang-up is mapped onto the service's decline action, which handles both the same way.
      Intent svc = new Intent(context, CallService.class)
              .setAction(CallActions.ACTION_DECLINE);
      if (intent != null) svc.putExtras(intent);

      try {
        context.startService(svc);
      } catch (Throwable t) {
        Log.w(TAG, "decline startService failed", t);
        try {
          // If a plain start throws, the same intent is retried as a foreground service. It is
          // flagged so CallService takes the foreground path, and a second failure is dropped.
          ContextCompat.startForegroundService(
                  context,
                  svc.putExtra(CallActions.EXTRA_STARTED_AS_FOREGROUND_SERVICE, true)
          );
        } catch (Throwable ignored) {
        }
      }
    }
  }
}
