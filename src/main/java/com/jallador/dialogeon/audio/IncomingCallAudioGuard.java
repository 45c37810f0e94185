/*
 * Plays the device's default ringtone in a loop and later stops it. apply first tries a looping
 * MediaPlayer and falls back to a Ringtone if any player step throws; restore stops and frees
 * whichever one is held. Both methods lock the class and share the static fields, and the active
 * flag turns further apply calls into no-ops until restore clears it. hasNotificationPolicyAccess
 * is a separate check that answers false on any error.
 */
package com.jallador.dialogeon.audio;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public final class IncomingCallAudioGuard {

    private static final String TAG = "IncomingCallAudio";

    /**
     * Set only after playback has actually started, so a failed apply can be retried.
     */
    private static boolean active;

    private static MediaPlayer mediaPlayer;

    /**
     * Holds the fallback only; it is set after the MediaPlayer path has failed and its player has
     * been released.
     */
    private static Ringtone ringtone;

    private IncomingCallAudioGuard() {
    }

    public static synchronized void apply(Context context) {
        if (active || context == null) {
            return;
        }

        Context appCtx = context.getApplicationContext();

        try {
            // If no default ringtone is set, the notification sound is used; if neither exists,
            // nothing plays and active stays false.
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (ringtoneUri == null) {
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            if (ringtoneUri == null) {
                Log.w(TAG, "apply: no ringtone uri available");
                return;
            }

            // The same attributes go to both the MediaPlayer and the fallback Ringtone.
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            try {
                MediaPlayer player = new MediaPlayer();
                // Held at once, so releasePlayer frees it when a step below throws.
                mediaPlayer = player;
                player.setAudioAttributes(attrs);
                player.setDataSource(appCtx, ringtoneUri);
                player.setLooping(true);
                player.prepare();
                player.start();
                active = true;
                Log.d(TAG, "apply: started looping MediaPlayer ringtone");
                return;
            } catch (Throwable mpErr) {
                Log.w(TAG, "apply: MediaPlayer ringtone failed, fallback to Ringtone", mpErr);
                // Frees the half-built player before the Ringtone path runs.
                releasePlayer();
            }

            Ringtone fallback = RingtoneManager.getRingtone(appCtx, ringtoneUri);
            if (fallback == null) {
                Log.w(TAG, "apply: ringtone instance is null");
                return;
            }
            // Failures here are ignored so the sound still plays, though it may not loop;
            // setLooping on Ringtone needs API 28 (P).
            try {
                fallback.setAudioAttributes(attrs);
            } catch (Throwable ignored) {
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    fallback.setLooping(true);
                } catch (Throwable ignored) {
                }
            }
            fallback.play();
            ringtone = fallback;
            active = true;
            Log.d(TAG, "apply: started ringtone fallback");
        } catch (Throwable t) {
            // Frees both sound sources and clears the flag, so the next apply starts from a clean
            // state.
            Log.w(TAG, "apply failed", t);
            releasePlayer();
            stopRingtoneOnly();
            active = false;
        }
    }

    public static synchronized void restore(Context context) {
        // Also cleans up when a sound is held but active is false.
        if (!active && ringtone == null && mediaPlayer == null) {
            return;
        }
        releasePlayer();
        stopRingtoneOnly();
        active = false;
        Log.d(TAG, "restore");
    }

    /**
     * Each step is wrapped on its own so release still runs if stop or reset throws, and the
     * finally block always clears the field.
     */
    private static void releasePlayer() {
        try {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (Throwable ignored) {
                }
                try {
                    mediaPlayer.reset();
                } catch (Throwable ignored) {
                }
                try {
                    mediaPlayer.release();
                } catch (Throwable ignored) {
                }
            }
        } finally {
            mediaPlayer = null;
        }
    }

    private static void stopRingtoneOnly() {
        try {
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
        } catch (Throwable ignored) {
        } finally {
            ringtone = null;
        }
    }

    /**
     * A null context or manager, or any exception, yields false.
     */
    public static boolean hasNotificationPolicyAccess(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm != null && nm.isNotificationPolicyAccessGranted();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
