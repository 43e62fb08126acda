/*
 * Stand-in for the WebRTC engine (org.hmwebrtc), which cannot be had here: no media flows.
 */
package org.hmwebrtc;

/**
 * The remote streams that a track belongs to; the stand-in names none.
 */
public class MediaStream {
}
