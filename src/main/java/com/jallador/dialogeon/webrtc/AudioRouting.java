/*
 * Switches the device audio into call mode for a voice session and puts it back afterward, with
 * all state held in static fields shared by every call. start saves the current mode,
 * speakerphone, mic mute and voice-call volume, then sets communication mode, routes to the
 * speaker or not, unmutes, raises voice-call volume, requests transient focus and schedules a
 * re-apply 600 ms later. stop cancels that pending task, abandons focus, clears the communication
 * device, writes the saved values back and forgets them.
 */
package com.jallador.dialogeon.webrtc;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class AudioRouting {
    private static final String TAG = "AUDIO";
    /**
     * The four prev fields are null while no snapshot exists; start fills them and stop restores
     * from them, then resets them to null.
     */
    private static Integer prevMode = null;
    private static Boolean prevSpeaker = null;
    private static Boolean prevMicMute = null;
    private static Integer prevVoiceVolume = null;
    private static AudioManager.OnAudioFocusChangeListener focusListener;
    private static AudioFocusRequest focusReq;
    /**
     * Read by the delayed re-apply task and by the focus listener, so both use the latest start
     * call's choice.
     */
    private static boolean lastSpeakerOn = false;
    /**
     * Bound to the main looper, so the delayed re-apply always runs on the main thread whatever
     * thread called start.
     */
    private static final Handler reapplyHandler = new Handler(Looper.getMainLooper());

    private AudioRouting(){}

    public static void start(Context ctx, boolean speakerOn){
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;

        lastSpeakerOn = speakerOn;

        // Each value is captured only while null, so a second start without a stop keeps the first
        // snapshot rather than the values start itself set.
        if (prevMode == null) prevMode = am.getMode();
        if (prevSpeaker == null) prevSpeaker = am.isSpeakerphoneOn();
        if (prevMicMute == null) prevMicMute = am.isMicrophoneMute();
        if (prevVoiceVolume == null) prevVoiceVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        try {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);

            forceSpeakerRoute(am, speakerOn);

            am.setMicrophoneMute(false);

            // ===== Force VOICE_CALL volume high =====
            try {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                // Example: a max of 7 gives 4.9, truncated to 4. A max of 1 gives 0, and Math.max
                // lifts it to 1 so the stream is never set to zero.
                int target = Math.max(1, (int)(max * 0.70f)); // 70% default
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, target, 0);
                Log.d(TAG, "VOICE_CALL volume set=" + target + "/" + max);
            } catch (Throwable ignored) {}

            requestFocus(am);

            Log.d(TAG, "AudioRouting started: mode=" + am.getMode() +
                    " speaker=" + am.isSpeakerphoneOn());
            // Mode, route and mic are set again after 600 ms on the main thread, unless stop runs
            // first. The route uses lastSpeakerOn as it stands then, not this call's speakerOn.
            reapplyHandler.postDelayed(() -> {
                try {
                    AudioManager am2 = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                    if (am2 != null) {
                        am2.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        forceSpeakerRoute(am2, lastSpeakerOn);
                        am2.setMicrophoneMute(false);
                        Log.d(TAG, "AudioRouting re-applied (delayed): speaker=" + am2.isSpeakerphoneOn());
                    }
                } catch (Throwable ignored) {}
            }, 600);

        } catch (Throwable t) {
            Log.e(TAG, "AudioRouting start error", t);
        }
    }

    public static void stop(Context ctx){
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;

        try {
            // Passing null removes every pending callback on this handler, so the delayed re-apply
            // cannot set communication mode again after the restore below.
            reapplyHandler.removeCallbacksAndMessages(null);
            abandonFocus(am);

            // clear communication device (Android 12+)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    am.clearCommunicationDevice();
                }
            } catch (Throwable ignored) {}

            // Without a snapshot, for example stop before any start, speaker goes off, the mic is
            // unmuted and mode becomes MODE_NORMAL; volume is left unchanged.
            try { am.setSpeakerphoneOn(prevSpeaker != null ? prevSpeaker : false); } catch (Throwable ignored) {}
            try { am.setMicrophoneMute(prevMicMute != null ? prevMicMute : false); } catch (Throwable ignored) {}
            try { am.setMode(prevMode != null ? prevMode : AudioManager.MODE_NORMAL); } catch (Throwable ignored) {}
            try { if (prevVoiceVolume != null) am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, prevVoiceVolume, 0); } catch (Throwable ignored) {}

            // Clearing the snapshot lets the next start capture fresh values.
            prevMode = null;
            prevSpeaker = null;
            prevMicMute = null;
            prevVoiceVolume = null;

            Log.d(TAG, "AudioRouting stopped: mode=" + am.getMode());
        } catch (Throwable t) {
            Log.e(TAG, "AudioRouting stop error", t);
        }
    }

    /** Force route using best available API per Android version */
    private static void forceSpeakerRoute(AudioManager am, boolean speakerOn) {
        // Always do legacy setter too (fallback)
        try { am.setSpeakerphoneOn(speakerOn); } catch (Throwable ignored) {}

        // With the speaker off, the legacy setter above plus clearing the communication device on
        // API 31+ is the whole route change.
        if (!speakerOn) {
            // Clear on API 31+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try { am.clearCommunicationDevice(); } catch (Throwable ignored) {}
            }
            return;
        }

        // Speaker ON
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // The first built-in speaker found is chosen. If none is listed, only the legacy
                // setter has acted, and any exception is only logged as a warning.
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    if (d != null && d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        boolean ok = am.setCommunicationDevice(d);
                        Log.d(TAG, "setCommunicationDevice(SPEAKER) ok=" + ok);
                        return;
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "setCommunicationDevice failed", t);
            }
        }
    }

    private static void requestFocus(AudioManager am) {
        try {
            // The listener is built once and reused, so it keeps the AudioManager from the first
            // call. On regaining focus it restores the speaker through the legacy setter only, not
            // setCommunicationDevice.
            if (focusListener == null) {
                focusListener = focusChange -> {
                    Log.d(TAG, "audioFocus=" + focusChange);
                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        try {
                            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            am.setSpeakerphoneOn(lastSpeakerOn);
                            am.setMicrophoneMute(false);
                        } catch (Throwable ignored) {}
                    }
                };
            }

            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            // Each call builds a new transient request without delayed gain and overwrites
            // focusReq, so abandonFocus only releases the latest one.
            focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();

            int res = am.requestAudioFocus(focusReq);
            Log.d(TAG, "requestAudioFocus res=" + res);
        } catch (Throwable t) {
            Log.e(TAG, "requestFocus error", t);
        }
    }

    private static void abandonFocus(AudioManager am){
        try {
            // Setting focusReq to null makes a second stop skip the abandon call.
            if (focusReq != null) {
                am.abandonAudioFocusRequest(focusReq);
                focusReq = null;
            }
        } catch (Throwable ignored) {}
    }
}
