/*
 * Stand-in for the WebRTC engine (org.hmwebrtc), which cannot be had here: no media flows.
 */
package org.hmwebrtc;

public class VideoFrame {
    public interface Buffer {
        int getWidth();

        int getHeight();
    }

    // Settings of the engine's frame queue, kept for the decoder that is not here.
    private static int haimaFrameBufferSize;
    private static boolean frameInfoMatchByPts;

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public static void setHaimaFrameBufferSize(int size) {
        haimaFrameBufferSize = size;
    }

    public static void setFrameInfoMatchByPts(boolean matchByPts) {
        frameInfoMatchByPts = matchByPts;
    }
}
