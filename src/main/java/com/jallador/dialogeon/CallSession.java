/*
 * Holds process-wide call state in static volatile fields (the media engine, remote audio and
 * video readiness, and a state string) and calls every registered listener after each setter and
 * after clear. Listeners sit in a copy-on-write list, so notifying walks a snapshot while other
 * threads add or remove. Reads need no lock, but the three remote flags are written one by one, so
 * a reader on another thread can briefly see a mix of old and new values.
 */
package com.jallador.dialogeon;

import com.jallador.dialogeon.webrtc.CallMediaEngine;

import java.util.concurrent.CopyOnWriteArrayList;

/** Shared in-process call state with change listeners. */
public final class CallSession {

    public interface Listener {
        void onSessionUpdated();
    }

    /**
     * All state is static, so no instance is ever made.
     */
    private CallSession() {}

    private static volatile CallMediaEngine media;
    private static volatile boolean remoteAudioReady;
    private static volatile boolean remoteVideoReady;
    private static volatile boolean mediaEstablished;
    /**
     * setState accepts null; getState turns a null back into "idle".
     */
    private static volatile String state = "idle";
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void setMedia(CallMediaEngine m) {
        media = m;
        notifyListeners();
    }
    public static CallMediaEngine getMedia() { return media; }
    public static void setState(String s) {
        state = s;
        notifyListeners();
    }

    public static void setRemoteMediaState(boolean audio, boolean video) {
        remoteAudioReady = audio;
        remoteVideoReady = video;
        // Recomputed on each call, so it can turn false again. For example, audio=false and
        // video=true gives true, and a later false and false gives false.
        mediaEstablished = audio || video;
        notifyListeners();
    }

    public static String getState() { return state != null ? state : "idle"; }

    public static boolean isRemoteAudioReady() { return remoteAudioReady; }

    public static boolean isRemoteVideoReady() { return remoteVideoReady; }

    /** True once remote audio or video is ready. */
    public static boolean isMediaEstablished() { return mediaEstablished; }

    /**
     * Resets every field to its start value and notifies, but leaves registered listeners in
     * place.
     */
    public static void clear() {
        media = null;
        remoteAudioReady = false;
        remoteVideoReady = false;
        mediaEstablished = false;
        state = "idle";
        notifyListeners();
    }

    public static void addListener(Listener listener) {
        if (listener == null) return;
        // addIfAbsent compares with equals, so a listener added twice still gets one callback per
        // change.
        listeners.addIfAbsent(listener);
    }

    public static void removeListener(Listener listener) {
        if (listener == null) return;
        listeners.remove(listener);
    }

    public static void notifyListeners() {
        // Runs synchronously on the caller's thread. A throwing listener is skipped so the rest
        // still run.
        for (Listener listener : listeners) {
            try {
                listener.onSessionUpdated();
            } catch (Throwable ignored) {
            }
        }
    }
}
