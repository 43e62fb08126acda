package com.haima.hmcp.rtc.widgets;

import android.content.Context;
import android.util.AttributeSet;

import org.hmwebrtc.TextureViewRenderer;

/**
 * The player's TextureView renderer. It keeps whether frames are cloned as textures for screen
 * capture.
 */
public class RtcTextureViewRenderer extends TextureViewRenderer {
    private boolean mUseTextureCloningFlag;

    public RtcTextureViewRenderer(Context context) {
        super(context);
    }

    public RtcTextureViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUseTextureCloningFlag(boolean useTextureCloningFlag) {
        mUseTextureCloningFlag = useTextureCloningFlag;
    }
}
