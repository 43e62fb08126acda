package org.webrtc.haima;

import com.haima.hmcp.utils.LogUtils;

import org.hmwebrtc.utils.PerfdogJankCounter;

/**
 * Jank of one stream, from three sources: the stream's own figures from the stats rounds, frames
 * as they are received, and frames as they are rendered. The figures are logged under the
 * stream's cid when it ends.
 */
public class JankStatisticsTool {
    private static final String TAG = "JankStatisticsTool";

    /**
     * The jank figures that the stream's stats report.
     */
    public static class NativeJankInfo {
        public int jankCount;
        public int bigJankCount;
        public int jankDuration;
        public int bigJankDuration;
        public int fps;
    }

    private final boolean mForTextureView;
    private PerfdogJankCounter mRenderJankCounter;
    private PerfdogJankCounter mRecvJankCounter;
    private final NativeJankInfo mNativeJankInfo = new NativeJankInfo();
    private String mCid;

    private JankStatisticsTool(boolean forTextureView, PerfdogJankCounter renderJankCounter) {
        mForTextureView = forTextureView;
        mRenderJankCounter = renderJankCounter;
    }

    public static PerfdogJankCounter createEglRenderJankCounter() {
        return new PerfdogJankCounter();
    }

    public static JankStatisticsTool createJankTool(boolean forTextureView, PerfdogJankCounter renderJankCounter) {
        return new JankStatisticsTool(forTextureView, renderJankCounter);
    }

    /**
     * Starts the count of the stream cid, with a fresh receive counter.
     */
    public synchronized void create(String cid) {
        mCid = cid;
        mRecvJankCounter = new PerfdogJankCounter();
    }

    public synchronized PerfdogJankCounter getRecvJankCounter() {
        return mRecvJankCounter;
    }

    /**
     * Keeps the stream's own figures of the last stats round.
     */
    public synchronized void update(NativeJankInfo info) {
        mNativeJankInfo.jankCount = info.jankCount;
        mNativeJankInfo.bigJankCount = info.bigJankCount;
        mNativeJankInfo.jankDuration = info.jankDuration;
        mNativeJankInfo.bigJankDuration = info.bigJankDuration;
        mNativeJankInfo.fps = info.fps;
    }

    /**
     * Logs the stream's three jank figures under its cid and drops the counters.
     */
    public synchronized void destroy() {
        LogUtils.i(TAG, "cid: " + mCid + (mForTextureView ? ", TextureView" : ", SurfaceView")
                + ", stream jank: " + mNativeJankInfo.jankCount + "/" + mNativeJankInfo.jankDuration
                + "ms, big " + mNativeJankInfo.bigJankCount + "/" + mNativeJankInfo.bigJankDuration
                + "ms, fps " + mNativeJankInfo.fps
                + "; " + describe("recv", mRecvJankCounter) + "; " + describe("render", mRenderJankCounter));
        mRecvJankCounter = null;
        mRenderJankCounter = null;
    }

    private static String describe(String name, PerfdogJankCounter counter) {
        if (counter == null)
            return name + " jank: none";
        PerfdogJankCounter.JankInfo info = counter.getJankInfo(null);
        return name + " jank: " + info.jankCount + "/" + info.jankDuration + "ms, big "
                + info.bigJankCount + "/" + info.bigJankDuration + "ms";
    }
}
