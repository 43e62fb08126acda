/*
 * Stand-in for the WebRTC engine (org.hmwebrtc), which cannot be had here: no media flows.
 */
package org.hmwebrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Hardware decoding: H264, H265 once turned on, VP8 when forced.
 */
public class MediaCodecVideoDecoderFactory implements VideoDecoderFactory {
    private static boolean h265;
    private static boolean vp8;

    public MediaCodecVideoDecoderFactory(EglBase.Context sharedContext) {
    }

    public static void turnOnH265(boolean on) {
        h265 = on;
    }

    public static void forceMatchVP8(boolean force) {
        vp8 = force;
    }

    public static void forceMatchH264(boolean force) {
        // H264 is matched by every decoder the stand-in knows.
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> codecs = new ArrayList<>();
        codecs.add(new VideoCodecInfo("H264"));
        if (h265)
            codecs.add(new VideoCodecInfo("H265"));
        if (vp8)
            codecs.add(new VideoCodecInfo("VP8"));
        return codecs.toArray(new VideoCodecInfo[0]);
    }
}
