/*
 * Twelve methods that the caller implements to hear signaling, connection and statistics events.
 * The example prints each one, takes onConnected as the sign that the stream is up, and counts
 * onDelayInfoNeedSend calls as stats rounds.
 */
package org.webrtc.haima;

import org.json.JSONObject;

/**
 * Implemented by the caller: signaling, connection and stream statistics of the adapter.
 */
public interface HmStreamerCallback {
    void onSignalStatus(String status);

    void onSignalConnected();

    void onSignalDisconnected();

    void onSignalSendMessage(String dst, String messageType, JSONObject message);

    void onSignalReceiveMessage(String type, String message);

    void onCreateAnswer();

    void onConnected();

    void onConnectFailed(String error);

    void onDisconnect(String reason);

    void onRtcError(String error);

    void onCatchExceptionMsg(String msg, boolean reportOnly);

    /**
     * Gets the round's figures as an HmFrameDelayInfo. The example reads the round-trip time,
     * bitrates, fps and codec from it.
     */
    void onDelayInfoNeedSend(HmFrameDelayInfo info);
}
