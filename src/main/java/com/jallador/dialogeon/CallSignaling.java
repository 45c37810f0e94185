/*
 * Sends call state changes to the backend. init must run first to store the application context,
 * or every call throws IllegalStateException. Each public verb calls setState with a fixed state
 * string. setState calls BackendApi.updateCallState and turns its callback into a completed Task
 * for the optional listener.
 */
package com.jallador.dialogeon;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Сигнальный слой: переводит логические состояния звонка в вызовы BackendApi.
 */
public final class CallSignaling {
  /**
   * Volatile so a context stored by init on one thread is seen by calls on others.
   */
  private static volatile Context appContext;

  private static final String TAG = "CALL_SIG";

  public static void init(@NonNull Context ctx) {
    appContext = ctx.getApplicationContext();
  }

  public static void setState(
      @NonNull String callId,
      @Nullable String callerName,
      @Nullable String callerUserId,
      @Nullable String calleeUserId,
      @NonNull String state,
      @Nullable OnCompleteListener<Void> onDone
  ) {
    Context ctx = ctx();
    BackendApi.updateCallState(
        ctx,
        state,
        callId,
        callerName,
        callerUserId,
        calleeUserId,
        new BackendApi.Callback<Boolean>() {
          @Override
          public void onResult(Boolean ok, Throwable err) {
            Task<Void> task;
            // Success depends on err alone; the Boolean result is not checked. A non-Exception
            // Throwable is wrapped so Tasks.forException can accept it.
            if (err == null) {
              task = Tasks.forResult(null);
              Log.d(TAG, "setState ok callId=" + callId + " state=" + state);
            } else {
              task = Tasks.forException(err instanceof Exception
                  ? (Exception) err
                  : new Exception(err));
              Log.e(TAG, "setState failed callId=" + callId + " state=" + state, err);
            }
            // With no listener, the outcome is only logged.
            if (onDone != null) onDone.onComplete(task);
          }
        }
    );
  }

  private static Context ctx() {
    if (appContext == null) {
      // Thrown synchronously to the caller. CallActionReceiver and CallService catch and log it
      // around their accept and decline calls.
      throw new IllegalStateException("CallSignaling.init(context) was not called");
    }
    return appContext;
  }

  public static void markIncomingSeen(
      @NonNull String callId,
      @Nullable String callerName,
      @Nullable String callerUserId,
      @Nullable String calleeUserId
  ) {
    // Passes no listener, so its outcome is only logged.
    setState(callId, callerName, callerUserId, calleeUserId, "incoming_seen", null);
  }

  public static void accept(
      @NonNull String callId,
      @Nullable String callerName,
      @Nullable String callerUserId,
      @Nullable String calleeUserId,
      @Nullable OnCompleteListener<Void> onDone
  ) {
    setState(callId, callerName, callerUserId, calleeUserId, "accepted", onDone);
  }

  public static void decline(
      @NonNull String callId,
      @Nullable String callerName,
      @Nullable String callerUserId,
      @Nullable String calleeUserId,
      @Nullable OnCompleteListener<Void> onDone
  ) {
    setState(callId, callerName, callerUserId, calleeUserId, "declined", onDone);
  }

  /**
   * accept, decline, cancel and end differ only in the state string they send and forward their
   * listener unchanged.
   */
  public static void cancel(
      @NonNull String callId,
      @Nullable String callerName,
      @Nullable String callerUserId,
      @Nullable String calleeUserId,
      @Nullable OnCompleteListener<Void> onDone
  ) {
    setState(callId, callerName, callerUserId, calleeUserId, "cancelled", onDone);
  }

  public static void end(
      @NonNull String callId,
      @Nullable String callerName,
      @Nullable String callerUserId,
      @Nullable String calleeUserId,
      @Nullable OnCompleteListener<Void> onDone
  ) {
    setState(callId, callerName, callerUserId, calleeUserId, "ended", onDone);
  }
}
