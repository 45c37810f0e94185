/*
 * Shared string constants for the intent actions and extra keys passed between the receiver, the
 * service, the notification's pending intents and the call activity. Also defines notification ids
 * and channel ids. Sender and reader must use the same constant, since a mismatched key just reads
 * as absent.
 */
package com.jallador.dialogeon;

public final class CallActions {
  private CallActions() {}

  // ===== incoming =====
  public static final String ACTION_INCOMING = "com.jallador.dialogeon.action.INCOMING_CALL";
  /**
   * CallActionReceiver and CallService handle the three accept actions alike. Only ACCEPT_VIDEO
   * also forces video on.
   */
  public static final String ACTION_ACCEPT = "com.jallador.dialogeon.action.ACCEPT_CALL";
  public static final String ACTION_ACCEPT_AUDIO = "com.jallador.dialogeon.action.ACCEPT_CALL_AUDIO";
  public static final String ACTION_ACCEPT_VIDEO = "com.jallador.dialogeon.action.ACCEPT_CALL_VIDEO";
  public static final String ACTION_DECLINE = "com.jallador.dialogeon.action.DECLINE_CALL";
  /**
   * Both the receiver and CallService send HANGUP down the same path as DECLINE.
   */
  public static final String ACTION_HANGUP = "com.jallador.dialogeon.action.HANGUP_CALL";

  // ===== media/ui =====
  public static final String ACTION_START_MEDIA = "com.jallador.dialogeon.action.START_MEDIA";
  public static final String ACTION_END_MEDIA = "com.jallador.dialogeon.action.END_MEDIA";
  public static final String ACTION_CALL_TERMINATED = "com.jallador.dialogeon.action.CALL_TERMINATED";

  public static final String ACTION_SET_LOCAL_AUDIO_ENABLED =
          "com.jallador.dialogeon.action.SET_LOCAL_AUDIO_ENABLED";
  public static final String ACTION_SET_LOCAL_VIDEO_ENABLED =
          "com.jallador.dialogeon.action.SET_LOCAL_VIDEO_ENABLED";

  // ===== extras =====
  public static final String EXTRA_CALL_ID = "extra_call_id";
  public static final String EXTRA_CALLER_NAME = "extra_caller_name";
  public static final String EXTRA_CALLER_USER_ID = "extra_caller_user_id";
  public static final String EXTRA_CALLEE_USER_ID = "extra_callee_user_id";
  public static final String EXTRA_IS_CALLER = "extra_is_caller";
  public static final String EXTRA_BY_REMOTE = "extra_by_remote";

  public static final String EXTRA_ENABLED = "extra_enabled";
  public static final String EXTRA_ENABLE_VIDEO = "extra_enable_video";

  // internal
  public static final String EXTRA_AUTO_ACCEPT = "extra_auto_accept";
  public static final String EXTRA_CALL_ACCEPTED = "extra_call_accepted";
  /**
   * Set by CallActionReceiver when it falls back to a foreground-service start. CallService then
   * always takes the foreground-start path for an incoming call.
   */
  public static final String EXTRA_STARTED_AS_FOREGROUND_SERVICE = "extra_started_as_foreground_service";
  public static final String EXTRA_REQUIRE_FOREGROUND_INCOMING = "extra_require_foreground_incoming";
  public static final String EXTRA_ACCEPTED_WHILE_LOCKED = "extra_accepted_while_locked";

  // call end reason
  public static final String EXTRA_END_REASON = "extra_end_reason";

  public static final String EXTRA_LAUNCHED_FROM_NOTIFICATION_TASK =
          "extra_launched_from_notification_task";

  // ===== NOTIFICATION IDS =====
  public static final int NOTIF_ID_CALL = 9101;
  /**
   * Shares the value 9101 with NOTIF_ID_CALL.
   */
  public static final int NOTIF_ID_CALL_ONGOING = 9101; // ongoing call notification
  /**
   * Also the base of CallNotif.incomingNotifId, which adds an offset of 0 to 99999 derived from
   * the call id's hash. A null call id therefore maps exactly to 9102.
   */
  public static final int NOTIF_ID_CALL_RINGING = 9102; // ringing notification

  // ===== NOTIFICATION CHANNELS =====
  // RINGING: входящий звонок с FullScreen intent
  // ONGOING: тихий канал
  public static final String NOTIF_CH_CALL_ONGOING = "calls_ongoing_v2_silent";
  public static final String NOTIF_CH_CALL_RINGING = "calls_ring_v6_manual_loop";

  /**
   * An alias of the silent ongoing channel id.
   */
  public static final String NOTIF_CH_CALL = NOTIF_CH_CALL_ONGOING;
  public static final String NOTIF_CH_CALL_LOUD = "calls_loud_v1";
}
