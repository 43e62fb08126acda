/*
 * Stand-in for the WebRTC engine (org.hmwebrtc), which cannot be had here: no media flows.
 */
package org.hmwebrtc;

import java.util.ArrayDeque;

import org.hmwebrtc.utils.PerfdogJankCounter;

/**
 * What both renderers do with a frame, drawing aside: report the first frame and each new size to
 * the renderer events, count the frames of the last second and hand each frame's time to the jank
 * counters.
 */
class FrameReporter {
    private RendererCommon.RendererEvents events;
    private PerfdogJankCounter recvJankCounter;
    private PerfdogJankCounter renderJankCounter;
    private final ArrayDeque<Long> frameTimesNs = new ArrayDeque<>();
    private boolean firstFrameRendered;
    private int width;
    private int height;
    private int rotation;

    synchronized void init(RendererCommon.RendererEvents events) {
        this.events = events;
        firstFrameRendered = false;
        width = height = rotation = 0;
    }

    synchronized void setJankMeasuringTool(PerfdogJankCounter recvJankCounter, PerfdogJankCounter renderJankCounter) {
        this.recvJankCounter = recvJankCounter;
        this.renderJankCounter = renderJankCounter;
    }

    synchronized void onFrame(VideoFrame frame) {
        long timeNs = frame.getTimestampNs();
        if (recvJankCounter != null)
            recvJankCounter.update(timeNs);
        if (events != null && !firstFrameRendered) {
            firstFrameRendered = true;
            events.onFirstFrameRendered();
        }
        VideoFrame.Buffer buffer = frame.getBuffer();
        if (buffer.getWidth() != width || buffer.getHeight() != height || frame.getRotation() != rotation) {
            width = buffer.getWidth();
            height = buffer.getHeight();
            rotation = frame.getRotation();
            if (events != null)
                events.onFrameResolutionChanged(width, height, rotation);
        }
        frameTimesNs.addLast(timeNs);
        if (renderJankCounter != null)
            renderJankCounter.update(timeNs);
    }

    /**
     * Frames rendered within the second before the last one.
     */
    synchronized int getEglRenderFps() {
        while (!frameTimesNs.isEmpty() && frameTimesNs.peekLast() - frameTimesNs.peekFirst() >= 1_000_000_000L)
            frameTimesNs.removeFirst();
        return frameTimesNs.size();
    }

    synchronized void release() {
        events = null;
        recvJankCounter = null;
        renderJankCounter = null;
        frameTimesNs.clear();
    }
}
