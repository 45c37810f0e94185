/*
 * Builds, posts and removes the ringing notification for an incoming call. buildIncoming makes a
 * full-screen, ongoing, call-category notification; tapping it opens IncomingCallActivity, and its
 * three buttons decline through CallService or accept, with or without video, through the
 * activity. A ringing notification can sit under three keys: the fixed tag-and-id slot used for
 * direct posts, the per-call id derived from the call id (which CallService passes to
 * startForeground), and the plain ringing id. Posting and cancelling clear all of them, and the
 * last per-call id is kept in static state between calls.
 */
package com.jallador.dialogeon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class CallNotif {
  private static final String TAG = "CallNotif";

  /**
   * Per-call id of the most recent direct post, kept so the next post or cancel can remove it. It
   * is null again after cancelIncoming.
   */
  private static Integer lastIncomingNotifId = null;

  public static final String ACTIVE_INCOMING_TAG = "incoming_call_active";
  public static final int ACTIVE_INCOMING_ID = 0;

  private CallNotif() {}

  /**
   * Adds a different salt (2, 4, 5 or 6) to the per-call id, so each pending intent of one call
   * gets its own request code.
   */
  private static int reqCode(String callId, int salt) {
    return incomingNotifId(callId) + salt;
  }

  public static int incomingNotifId(String callId) {
    // The remainder stays below 100000 in size, so after Math.abs and adding 9102 the ids run from
    // 9102 to 109101. A null id gives 0 + 9102 = 9102, the same as NOTIF_ID_CALL_RINGING.
    return Math.abs((callId == null ? 0 : callId.hashCode()) % 100000) + CallActions.NOTIF_ID_CALL_RINGING;
  }

  // ==============================
  // INCOMING (ringing)
  // ==============================

  public static Notification buildIncoming(
          Context ctx,
          String callId,
          String callerName,
          String callerUserId,
          String calleeUserId
  ) {
    // Inputs are trimmed and nulls become empty strings. A blank caller name falls back to the app
    // name for both the title and the extras.
    String cid = callId == null ? "" : callId.trim();
    String name = (callerName == null || callerName.trim().isEmpty())
            ? "Dialogeon"
            : callerName.trim();
    String callerId = callerUserId == null ? "" : callerUserId.trim();
    String calleeId = calleeUserId == null ? "" : calleeUserId.trim();

    Intent ui = new Intent(ctx, IncomingCallActivity.class)
            .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            )
            .putExtra(CallActions.EXTRA_CALL_ID, cid)
            .putExtra(CallActions.EXTRA_CALLER_NAME, name)
            .putExtra(CallActions.EXTRA_CALLER_USER_ID, callerId)
            .putExtra(CallActions.EXTRA_CALLEE_USER_ID, calleeId);

    // Used both as the tap action and as the full-screen intent. It carries no action and no
    // accept flags.
    PendingIntent openPI = PendingIntent.getActivity(
            ctx,
            reqCode(cid, 2),
            ui,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // Decline goes straight to CallService rather than the receiver, carrying the identity extras
    // the service passes to its decline signaling.
    PendingIntent declinePI = PendingIntent.getService(
            ctx,
            reqCode(cid, 4),
            new Intent(ctx, CallService.class)
                    .setAction(CallActions.ACTION_DECLINE)
                    .putExtra(CallActions.EXTRA_CALL_ID, cid)
                    .putExtra(CallActions.EXTRA_CALLER_NAME, name)
                    .putExtra(CallActions.EXTRA_CALLER_USER_ID, callerId)
                    .putExtra(CallActions.EXTRA_CALLEE_USER_ID, calleeId),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // Both accept buttons open the activity directly, so neither passes through
    // CallActionReceiver. They differ only in action, request-code salt and EXTRA_ENABLE_VIDEO.
    PendingIntent acceptWithoutCameraPI = PendingIntent.getActivity(
            ctx,
            reqCode(cid, 5),
            new Intent(ctx, IncomingCallActivity.class)
                    .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    )
                    .setAction(CallActions.ACTION_ACCEPT_AUDIO)
                    .putExtra(CallActions.EXTRA_CALL_ID, cid)
                    .putExtra(CallActions.EXTRA_CALLER_NAME, name)
                    .putExtra(CallActions.EXTRA_CALLER_USER_ID, callerId)
                    .putExtra(CallActions.EXTRA_CALLEE_USER_ID, calleeId)
                    .putExtra(CallActions.EXTRA_AUTO_ACCEPT, true)
                    .putExtra(CallActions.EXTRA_CALL_ACCEPTED, true)
                    .putExtra(CallActions.EXTRA_ENABLE_VIDEO, false),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    PendingIntent acceptWithCameraPI = PendingIntent.getActivity(
            ctx,
            reqCode(cid, 6),
            new Intent(ctx, IncomingCallActivity.class)
                    .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    )
                    .setAction(CallActions.ACTION_ACCEPT_VIDEO)
                    .putExtra(CallActions.EXTRA_CALL_ID, cid)
                    .putExtra(CallActions.EXTRA_CALLER_NAME, name)
                    .putExtra(CallActions.EXTRA_CALLER_USER_ID, callerId)
                    .putExtra(CallActions.EXTRA_CALLEE_USER_ID, calleeId)
                    .putExtra(CallActions.EXTRA_AUTO_ACCEPT, true)
                    .putExtra(CallActions.EXTRA_CALL_ACCEPTED, true)
                    .putExtra(CallActions.EXTRA_ENABLE_VIDEO, true),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // setOnlyAlertOnce keeps reposts of this notification from alerting again.
    // FOREGROUND_SERVICE_IMMEDIATE asks for it to show at once when it is used with
    // startForeground.
    NotificationCompat.Builder b =
            new NotificationCompat.Builder(ctx, CallActions.NOTIF_CH_CALL_RINGING)
                    .setSmallIcon(R.drawable.ic_stat_call)
                    .setContentTitle(name)
                    .setContentText("Входящий звонок")
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(openPI)
                    .setFullScreenIntent(openPI, true)
                    .setForegroundServiceBehavior(
                            NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE
                    )
                    .addAction(0, "Отклонить", declinePI)
                    .addAction(0, "Принять без камеры", acceptWithoutCameraPI)
                    .addAction(0, "Принять с камерой", acceptWithCameraPI);

    return b.build();
  }

  /**
   * Posts the incoming call notification under a stable tag + id,
   * removing previously posted ringing notifications.
   */
  public static void notifyIncomingCallNotification(
      Context ctx,
      String callId,
      Notification notification
  ) {
    // Nothing is posted and lastIncomingNotifId stays unchanged when NotifUtil reports that call
    // notifications cannot be posted.
    if (!NotifUtil.canPostCallNotifications(ctx)) {
      Log.w(TAG, "notifyIncomingCallNotification skipped: notifications not allowed callId=" + callId);
      return;
    }

    NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
    int newId = incomingNotifId(callId);

    // remove previously posted ringing notif
    Integer lastId = lastIncomingNotifId;
    // Removes a different call's per-call notification. The same call's id is handled by the
    // cancel after posting.
    if (lastId != null && lastId != newId) {
      nm.cancel(lastIncomingNotifId);
    }
    nm.cancel(CallActions.NOTIF_ID_CALL_RINGING);
    nm.cancel(ACTIVE_INCOMING_TAG, ACTIVE_INCOMING_ID);

    // stable tag + id
    nm.notify(ACTIVE_INCOMING_TAG, ACTIVE_INCOMING_ID, notification);

    // After posting to the fixed slot, any untagged notification under this call's own id is
    // removed, so the call shows in one place.
    nm.cancel(newId);

    lastIncomingNotifId = newId;
  }

  public static void cancelIncoming(Context ctx, String callId) {
    NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);

    nm.cancel(CallActions.NOTIF_ID_CALL_RINGING);
    nm.cancel(ACTIVE_INCOMING_TAG, ACTIVE_INCOMING_ID);

    // A null or blank call id skips only the per-call id. The fixed slot, the plain ringing id and
    // the remembered last id are still cleared.
    if (callId != null && !callId.trim().isEmpty()) {
      nm.cancel(incomingNotifId(callId));
    }

    Integer lastId = lastIncomingNotifId;
    if (lastId != null) {
      nm.cancel(lastId);
      lastIncomingNotifId = null;
    }
  }

  public static void dumpActiveCallNotifications(Context ctx, String tag) {
    try {
      NotificationManager nm =
              (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;

      // Only the count is logged, with -1 for a null array. Errors are logged, not thrown.
      StatusBarNotification[] active = nm.getActiveNotifications();
      int count = active == null ? -1 : active.length;
      Log.d(TAG, tag + " activeNotifications count=" + count);
    } catch (Throwable t) {
      Log.w(TAG, tag + " activeNotifications dump failed", t);
    }
  }
}
