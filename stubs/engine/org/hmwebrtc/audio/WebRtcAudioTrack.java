/*
 * Stand-in for the WebRTC engine (org.hmwebrtc), which cannot be had here: no media flows.
 */
package org.hmwebrtc.audio;

/**
 * The audio output of the remote stream; with no media, only its mute setting.
 */
public class WebRtcAudioTrack {
    private static volatile boolean speakerMute = false;

    public static void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    public static boolean isSpeakerMute() {
        return speakerMute;
    }
}
