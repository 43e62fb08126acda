/*
 * Stand-in for the WebRTC engine (org.hmwebrtc), which cannot be had here: no media flows.
 */
package org.hmwebrtc;

import java.nio.ByteBuffer;

/**
 * A data channel: it opens when ICE connects and takes what is sent while it is open.
 */
public class DataChannel {
    public enum State { CONNECTING, OPEN, CLOSED }

    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    private final String label;
    private volatile State state = State.CONNECTING;

    DataChannel(String label) {
        this.label = label;
    }

    void open() {
        if (state == State.CONNECTING)
            state = State.OPEN;
    }

    public State state() {
        return state;
    }

    public boolean send(Buffer buffer) {
        return state == State.OPEN;
    }

    public void close() {
        state = State.CLOSED;
    }
}
