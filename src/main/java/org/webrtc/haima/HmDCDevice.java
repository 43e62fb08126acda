package org.webrtc.haima;

import java.nio.ByteBuffer;

import org.hmwebrtc.DataChannel;

/**
 * A data channel to the cloud device, on the live peer connection.
 */
public class HmDCDevice {
    private final DataChannel mDataChannel;

    HmDCDevice(DataChannel dataChannel) {
        mDataChannel = dataChannel;
    }

    /**
     * False when the channel is not open.
     */
    public boolean send(byte[] data) {
        return mDataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(data), true));
    }

    public void close() {
        mDataChannel.close();
    }
}
