package com.jallador.dialogeon;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

/** Whether this app may post notifications. */
public final class NotifUtil {
  private NotifUtil() {}

  /** False when notifications are off for the app, which includes a missing POST_NOTIFICATIONS grant. */
  public static boolean canPostNotifications(Context ctx) {
    return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
  }

  /** Also false when the user has blocked the ringing channel. */
  public static boolean canPostCallNotifications(Context ctx) {
    if (!canPostNotifications(ctx)) return false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    NotificationChannel ch = NotificationManagerCompat.from(ctx).getNotificationChannel(CallActions.NOTIF_CH_CALL_RINGING);
    return ch == null || ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }
}
