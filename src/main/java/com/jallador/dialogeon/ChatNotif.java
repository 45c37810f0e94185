/*
 * Builds and posts the notification for an incoming chat message. notifyMessageNotification
 * derives a per-peer id from ChatActions.notifIdForPeer, and buildMessage fills in the content.
 * buildMessage calls ensureChannel first, so the high-importance channel exists before any
 * notification targets it. The same per-peer id serves as both the PendingIntent request code and
 * the notification id. A later message from the same peer therefore replaces the earlier
 * notification and refreshes its tap intent rather than stacking.
 */
package com.jallador.dialogeon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

/** ساخت و نمایش نوتیفیکیشن‌های پیام ساده (Message پایه) */
public final class ChatNotif {
    /**
     * Bodies longer than this are cut to 512 characters plus "…", so a 600-character message shows
     * as 513 characters.
     */
    private static final int MAX_NOTIF_TEXT = 512;

    private ChatNotif() {}

    /**
     * ✅ IMPORTANT (Oreo+):
     * Notification channel importance is locked after creation.
     * So we force IMPORTANCE_HIGH on a NEW channel id (chat_v3_high).
     */
    public static void ensureChannel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a manager neither channel is created, and buildMessage still targets the v2
        // channel id.
        if (nm == null) return;

        // Legacy channel (keep it, do not force-upgrade there because importance can't be changed later)
        NotificationChannel legacy = new NotificationChannel(
                ChatActions.NOTIF_CH_CHAT,
                "Messages (legacy)",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        legacy.setDescription("Chat messages (legacy)");
        // Creating a channel whose id already exists does not change its importance, so this only
        // keeps the old channel present.
        nm.createNotificationChannel(legacy);

        // ✅ Main high-priority channel (force)
        NotificationChannel ch = new NotificationChannel(
                ChatActions.NOTIF_CH_CHAT_V2,
                "Messages",
                NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Chat messages");
        ch.enableVibration(true);
        ch.setShowBadge(true);
        // From Oreo on, the channel's sound and vibration settings govern alerting rather than the
        // builder defaults.
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        nm.createNotificationChannel(ch);
    }

    /** نوتیفیکیشن پیام عادی */
    public static Notification buildMessage(Context context,
                                                        String peerUserId,
                                                        String peerName,
                                                        String text) {
        // Called on every build so the channel exists even if nothing else created it; repeat
        // calls leave existing importance untouched.
        ensureChannel(context);

        // A null or blank name falls back to peerUserId, which may itself be null.
        String title = (peerName != null && !peerName.trim().isEmpty())
                ? peerName.trim()
                : peerUserId;

        Intent open = new Intent(context, MainActivity.class);
        open.setAction(ChatActions.ACTION_OPEN_CHAT_NOTIFICATION);
        // The same peer id and title go under several extra keys, so a reader checking any one of
        // these keys finds them.
        open.putExtra("extra_open_peer_user_id", peerUserId);
        open.putExtra("extra_open_peer_name", title);
        open.putExtra(ChatActions.EXTRA_PEER_USER_ID, peerUserId);
        open.putExtra(ChatActions.EXTRA_PEER_NAME, title);
        open.putExtra("peerUserId", peerUserId);
        open.putExtra("peerName", title);
        open.putExtra("fromUserId", peerUserId);
        open.putExtra("fromName", title);
        // The query values are URL-encoded, so names with spaces or "&" do not break the URI; the
        // data also takes part in intent matching.
        open.setData(Uri.parse(
                BackendConfig.getWebAppUrl(context) + "?nativeShell=1&peerUserId=" + Uri.encode(peerUserId) +
                        "&peerName=" + Uri.encode(title)
        ));
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top of the task receives the
        // intent through onNewIntent instead of being recreated.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code is per peer, so each peer keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT swaps in the newest extras.
        PendingIntent pi = PendingIntent.getActivity(
                context,
                ChatActions.notifIdForPeer(peerUserId),
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // A null text becomes an empty body rather than failing.
        String body = text == null ? "" : text.trim();
        if (body.length() > MAX_NOTIF_TEXT) {
            body = body.substring(0, MAX_NOTIF_TEXT) + "…";
        }

        // ✅ Versioned channel used here
        return new NotificationCompat.Builder(context, ChatActions.NOTIF_CH_CHAT_V2)
                .setSmallIcon(R.drawable.di_path) // مطمئن شو آیکون‌ت worknotification-size است
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH) // legacy helper
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setOnlyAlertOnce(false)
                .build();
    }

    /** ارسال پیام عادی */
    public static void notifyMessageNotification(Context context,
                                                 String peerUserId,
                                                 String peerName,
                                                 String text) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // No manager means the message is silently not shown.
        if (nm == null) return;

        // For example, a peer id whose hashCode is 1234 maps to 9200 + 34 = 9234, and a null id
        // maps to 9200.
        nm.notify(ChatActions.notifIdForPeer(peerUserId),
                buildMessage(context, peerUserId, peerName, text));
    }
}
