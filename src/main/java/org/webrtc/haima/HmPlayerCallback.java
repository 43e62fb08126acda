package org.webrtc.haima;

/**
 * Implemented by the caller: what the player shows of the stream.
 */
public interface HmPlayerCallback {
    void onFrameResolution(long width, long height);

    void onBitrate(long bitrate);

    void onFps(int fps);

    void onFrameDecode(int decodeTime);

    void onIDRArrived(long time);

    void onIDRDecoded(long time);

    void onIDRReadyToRender(long time);

    void onIDRRendered(long time);
}
