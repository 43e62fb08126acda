/*
 * Stand-in for the WebRTC engine (org.hmwebrtc), which cannot be had here: no media flows.
 */
package org.hmwebrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.hmwebrtc.utils.PerfdogJankCounter;

/**
 * A renderer on a SurfaceView. It draws nothing; it reports the frames it is given.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final FrameReporter reporter = new FrameReporter();

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        reporter.init(rendererEvents);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        reporter.onFrame(frame);
    }

    public int getEglRenderFps() {
        return reporter.getEglRenderFps();
    }

    public void setJankMeasuringTool(PerfdogJankCounter recvJankCounter, PerfdogJankCounter renderJankCounter) {
        reporter.setJankMeasuringTool(recvJankCounter, renderJankCounter);
    }

    // Drawing settings: nothing is drawn here.
    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setImageAdjustable(boolean adjustable) {
    }

    public void setBrightnessRatio(float ratio) {
    }

    public void setContrastRatio(float ratio) {
    }

    public void setSaturationRatio(float ratio) {
    }

    public void releaseEglSurface() {
    }

    public void release() {
        reporter.release();
    }
}
