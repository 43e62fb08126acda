/*
 * Test double for both HmStreamerCallback and HmPlayerCallback that appends one text line per
 * callback to a list, so tests can assert on calls as strings such as "onFps 62". Callbacks may
 * arrive on other threads, so every write goes through the synchronized add, and readers take a
 * copy through calls. await repeatedly idles the Robolectric main looper so posted callbacks run,
 * then tests the copy.
 */
package org.webrtc.haima;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * The caller's callbacks, writing down each call as "name arg arg".
 */
class CallbackRecorder implements HmStreamerCallback, HmPlayerCallback {
    /**
     * Guarded by this object's monitor through add, calls and has.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Filled by onDelayInfoNeedSend under the same monitor; a test reads its last element to see
     * the most recent info sent.
     */
    final List<HmFrameDelayInfo> delayInfos = new ArrayList<>();

    private synchronized void add(String call) {
        calls.add(call);
    }

    synchronized List<String> calls() {
        // Returns a copy so callers can iterate while callbacks keep adding.
        return new ArrayList<>(calls);
    }

    synchronized boolean has(String call) {
        return calls.contains(call);
    }

    /**
     * Idles the main looper until a call matches, for at most ten seconds.
     */
    String await(Predicate<String> match) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give the ten-second limit. Before each check, idle runs
        // the tasks already queued on the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The first recorded call that matches is returned. A predicate may ignore its
            // argument and test other state, as the tests do with their events list.
            for (String call : calls()) {
                if (match.test(call))
                    return call;
            }
            Thread.sleep(20);
        }
        // On timeout the failure message lists every recorded call.
        throw new AssertionError("no matching call in " + calls());
    }

    String await(String prefix) throws InterruptedException {
        return await(call -> call.startsWith(prefix));
    }

    @Override public void onSignalStatus(String status) { add("onSignalStatus " + status); }
    @Override public void onSignalConnected() { add("onSignalConnected"); }
    @Override public void onSignalDisconnected() { add("onSignalDisconnected"); }
    /**
     * Only the destination and type are recorded; the message body is dropped.
     */
    @Override public void onSignalSendMessage(String dst, String messageType, JSONObject message) {
        add("onSignalSendMessage " + dst + " " + messageType);
    }
    @Override public void onSignalReceiveMessage(String type, String message) { add("onSignalReceiveMessage " + type + " " + message); }
    @Override public void onCreateAnswer() { add("onCreateAnswer"); }
    @Override public void onConnected() { add("onConnected"); }
    @Override public void onConnectFailed(String error) { add("onConnectFailed " + error); }
    @Override public void onDisconnect(String reason) { add("onDisconnect " + reason); }
    @Override public void onRtcError(String error) { add("onRtcError " + error); }
    /**
     * reportOnly comes before msg so tests can match a prefix such as "onCatchExceptionMsg true".
     */
    @Override public void onCatchExceptionMsg(String msg, boolean reportOnly) { add("onCatchExceptionMsg " + reportOnly + " " + msg); }
    /**
     * The info and its marker are added under one lock, so once await sees the marker, the info is
     * already in delayInfos.
     */
    @Override public synchronized void onDelayInfoNeedSend(HmFrameDelayInfo info) { delayInfos.add(info); add("onDelayInfoNeedSend"); }
    /**
     * Recorded as widthxheight, e.g. "onFrameResolution 1280x720".
     */
    @Override public void onFrameResolution(long width, long height) { add("onFrameResolution " + width + "x" + height); }
    @Override public void onBitrate(long bitrate) { add("onBitrate " + bitrate); }
    @Override public void onFps(int fps) { add("onFps " + fps); }
    @Override public void onFrameDecode(int decodeTime) { add("onFrameDecode " + decodeTime); }
    @Override public void onIDRArrived(long time) { add("onIDRArrived " + time); }
    @Override public void onIDRDecoded(long time) { add("onIDRDecoded " + time); }
    @Override public void onIDRReadyToRender(long time) { add("onIDRReadyToRender " + time); }
    @Override public void onIDRRendered(long time) { add("onIDRRendered " + time); }
}
