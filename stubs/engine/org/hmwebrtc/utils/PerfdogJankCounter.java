/*
 * Stand-in for the WebRTC engine's jank counter (org.hmwebrtc.utils), which cannot be had here: a
 * small working replacement that counts jank from frame times by the published PerfDog rule.
 */
package org.hmwebrtc.utils;

/**
 * A frame is a jank when its time is over twice the mean of the three frame times before it and
 * over 83.3 ms, and a big jank when it is also over 125 ms. The durations are the sums of those
 * frame times.
 */
public class PerfdogJankCounter {
    private static final double JANK_MS = 83.3;
    private static final double BIG_JANK_MS = 125;

    public static class JankInfo {
        public long jankCount;
        public long bigJankCount;
        public long jankDuration;
        public long bigJankDuration;
    }

    private final double[] lastFrameTimes = new double[3];
    private int frameTimeCount;
    private long lastTimestampNs = -1;
    private final JankInfo jankInfo = new JankInfo();

    /**
     * Takes the time of a frame; its frame time is the interval since the frame before it.
     */
    public synchronized void update(long timestampNs) {
        if (lastTimestampNs >= 0) {
            double frameTime = (timestampNs - lastTimestampNs) / 1e6;
            if (frameTimeCount >= 3) {
                double mean = (lastFrameTimes[0] + lastFrameTimes[1] + lastFrameTimes[2]) / 3;
                if (frameTime > 2 * mean && frameTime > JANK_MS) {
                    jankInfo.jankCount++;
                    jankInfo.jankDuration += Math.round(frameTime);
                    if (frameTime > BIG_JANK_MS) {
                        jankInfo.bigJankCount++;
                        jankInfo.bigJankDuration += Math.round(frameTime);
                    }
                }
            }
            lastFrameTimes[frameTimeCount++ % 3] = frameTime;
        }
        lastTimestampNs = timestampNs;
    }

    /**
     * The counts so far, copied into out, or into a new JankInfo when out is null.
     */
    public synchronized JankInfo getJankInfo(JankInfo out) {
        JankInfo info = out != null ? out : new JankInfo();
        info.jankCount = jankInfo.jankCount;
        info.bigJankCount = jankInfo.bigJankCount;
        info.jankDuration = jankInfo.jankDuration;
        info.bigJankDuration = jankInfo.bigJankDuration;
        return info;
    }
}
