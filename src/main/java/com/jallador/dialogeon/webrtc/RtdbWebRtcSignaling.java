/*
 * Keeps the shape of a signaling API, with callbacks for remote offer, answer, ICE and state plus
 * start, stop and write methods, but every body is empty: calls have no effect, and no Events
 * method is ever invoked.
 */
package com.jallador.dialogeon.webrtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Deprecated signaling implementation.
 * This class intentionally does nothing.
 */
@Deprecated
public final class RtdbWebRtcSignaling {

    public interface Events {
        void onRemoteOffer(SessionDescription offer);
        void onRemoteAnswer(SessionDescription answer);
        void onRemoteIce(IceCandidate candidate);
        void onRemoteState(String state);
    }

    public RtdbWebRtcSignaling(String callId, boolean isCaller, Events events) {
        // no-op
    }

    public void start() {
        // no-op
    }

    public void stop() {
        // no-op
    }

    public void writeLocalSdp(SessionDescription sdp) {
        // no-op
    }

    public void writeLocalIce(IceCandidate c) {
        // no-op
    }

    public void setState(String state) {
        // no-op
    }
}
