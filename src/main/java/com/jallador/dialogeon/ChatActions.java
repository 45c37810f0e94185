package com.jallador.dialogeon;

/** انواع و ثابت‌های پیام ساده (Message پایه) */
public final class ChatActions {
    private ChatActions() {}

    /** Extra: شناسهٔ کاربر طرف مقابل (peerUserId) */
    public static final String EXTRA_PEER_USER_ID = "extra_peer_user_id";
    /** Extra: نام نمایشی طرف مقابل (peerName) */
    public static final String EXTRA_PEER_NAME    = "extra_peer_name";

    /** Notification channels */
    public static final String NOTIF_CH_CHAT    = "chat";      // legacy (old installs may keep it forever)
    public static final String NOTIF_CH_CHAT_V2 = "chat_v3_high";

    /** ✅ Notification ID پایه برای پیام‌های تک‌نفره */
    public static final int NOTIF_ID_CHAT_BASE = 9200;

    /** ثابت شناسه نوتیفیکیشن برای هر peer */
    public static int notifIdForPeer(String peerUserId) {
        // A null peer gets the base id 9200, so all null-peer notifications share one slot.
        if (peerUserId == null) return NOTIF_ID_CHAT_BASE;
        // The same peer always maps to the same id, so a newer message replaces the older one.
        // Different peers may share a slot.
        return NOTIF_ID_CHAT_BASE + (Math.abs(peerUserId.hashCode()) % 400); // 400 اتاقک کافی است
    }

    /** Action نوتیف برای بازکردن مستقیم چت */
    public static final String ACTION_OPEN_CHAT_NOTIFICATION =
            "com.jallador.dialogeon.OPEN_CHAT_NOTIFICATION";
}
