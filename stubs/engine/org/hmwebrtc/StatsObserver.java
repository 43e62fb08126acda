/*
 * Stand-in for the WebRTC engine (org.hmwebrtc), which cannot be had here: no media flows.
 */
package org.hmwebrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
