/*
 * Stand-in for the WebRTC engine (org.hmwebrtc), which cannot be had here: no media flows.
 */
package org.hmwebrtc;

/**
 * Constraints of an offer or answer; the stand-in takes none.
 */
public class MediaConstraints {
}
