package org.webrtc.haima;

import java.util.HashSet;
import java.util.Set;

/**
 * Static settings that the caller sets before initAdapter. The adapter reads them at init.
 */
public class HmRtcGlobalConfig {

    // Decoding and rendering
    public static boolean rtcOpenH265 = false;
    public static boolean rtcFlexFecOpen = false;
    public static boolean useSoftwareDecoder = false;
    public static boolean useSharedContext = false;
    public static boolean rtcUseDirectSurfaceView = false;
    public static boolean rtcEnableMediaCodecOutputDropping = false;
    public static boolean isCloseDecoderLowLatency = false;
    public static boolean forceVP8Format = false;
    public static boolean forceH264Format = false;
    public static int rtcHwDecoderBufferMode = 0;
    public static int rtc_frame_buffer_size_limit = 0;
    public static boolean rtc_frame_info_match_by_pts = false;
    public static boolean useTextureCloningFlag = false;

    // Image adjustment of the renderer
    public static boolean rtcImageAdjustable = false;
    public static float rtcBrightnessRatio = 1.0f;
    public static float rtcContrastRatio = 1.0f;
    public static float rtcSaturationRatio = 1.0f;

    // Rooms whose ICE servers are dropped, so that no client candidate is gathered for them
    public static final Set<String> dropClientCandidateRooms = new HashSet<>();

    public static boolean openH265() {
        return rtcOpenH265;
    }

    public static boolean isFlexFecOpen() {
        return rtcFlexFecOpen;
    }

    public static boolean dropClientCandidate(String roomId) {
        return dropClientCandidateRooms.contains(roomId);
    }
}
