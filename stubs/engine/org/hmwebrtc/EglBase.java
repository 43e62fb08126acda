/*
 * Stand-in for the WebRTC engine (org.hmwebrtc), which cannot be had here: no media flows.
 */
package org.hmwebrtc;

/**
 * The EGL context that renderers and decoders share. Nothing is drawn here.
 */
public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
