package com.haima.hmcp.rtc.widgets;

import android.content.Context;
import android.util.AttributeSet;

import org.hmwebrtc.SurfaceViewRenderer;

/**
 * The player's SurfaceView renderer. It keeps whether frames are cloned as textures for screen
 * capture.
 */
public class RtcSurfaceViewRenderer extends SurfaceViewRenderer {
    private boolean mUseTextureCloningFlag;

    public RtcSurfaceViewRenderer(Context context) {
        super(context);
    }

    public RtcSurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUseTextureCloningFlag(boolean useTextureCloningFlag) {
        mUseTextureCloningFlag = useTextureCloningFlag;
    }
}
