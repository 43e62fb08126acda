package com.haima.hmcp.utils;

import org.webrtc.haima.HmRtcAdapter;

/**
 * Records the library's events. Each one goes to the recorder that the caller registered with
 * HmRtcAdapter.setCountlyEventRecorderCallback.
 */
public class CountlyUtil {

    public static void recordEvent(String eventId) {
        recordEvent(eventId, null);
    }

    public static void recordEvent(String eventId, String msg) {
        HmRtcAdapter.recordCountlyEvent(Integer.parseInt(eventId), msg);
    }
}
