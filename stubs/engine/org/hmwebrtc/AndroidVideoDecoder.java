/*
 * Stand-in for the WebRTC engine (org.hmwebrtc), which cannot be had here: no media flows.
 */
package org.hmwebrtc;

/**
 * The hardware decoder's settings. The stand-in keeps them; it decodes nothing.
 */
public class AndroidVideoDecoder {
    public static boolean isCloseDecoderLowLatency = false;
    public static int rtcHwDecoderBufferMode = 0;
    private static int useSharedContextFlag;
    private static boolean lossFrameFlag;

    public static void setUseSharedContextFlag(int flag) {
        useSharedContextFlag = flag;
    }

    public static void setLossFrameFlag(boolean flag) {
        lossFrameFlag = flag;
    }
}
