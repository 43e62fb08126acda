/*
 * Stand-in for the WebRTC engine (org.hmwebrtc), which cannot be had here: no media flows.
 */
package org.hmwebrtc;

import android.content.Context;

public class ContextUtils {
    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context;
    }
}
