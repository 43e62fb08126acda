/*
 * One process-wide instance, reached through getInstance, keeps the Activity, the camera settings
 * and the permission handler. Every method is synchronized on it, so calls from different threads
 * see one state. installCamera records the Activity, and when the camera permission is missing it
 * asks the handler. For that request to be made, registerPermissionHandler must come before
 * installCamera. uninstallCamera clears the Activity and the settings but keeps the handler, and
 * isInstalled reports only whether an Activity is held.
 */
package org.webrtc.haima;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.haima.hmcp.beans.CameraConfig;
import com.haima.hmcp.listeners.HmPermissionHandler;
import com.haima.hmcp.utils.LogUtils;

/**
 * Holds the Activity and the camera settings of the running adapter, and asks the caller's
 * permission handler for the camera when the Activity lacks it.
 */
public class HmCameraWrapper {
    private static final String TAG = "HmCameraWrapper";
    private static final HmCameraWrapper sInstance = new HmCameraWrapper();

    private Activity mActivity;
    private CameraConfig mCameraConfig;
    private HmPermissionHandler mPermissionHandler;

    public static HmCameraWrapper getInstance() {
        return sInstance;
    }

    public synchronized void installCamera(Activity activity) {
        mActivity = activity;
        // checkSelfPermission on Activity exists from API level 23. With no handler registered,
        // the missing permission is only logged.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.i(TAG, "camera permission not granted, ask the permission handler.");
            if (mPermissionHandler != null)
                mPermissionHandler.requestPermission(Manifest.permission.CAMERA);
        }
    }

    public synchronized void uninstallCamera() {
        mActivity = null;
        mCameraConfig = null;
    }

    public synchronized boolean isInstalled() {
        return mActivity != null;
    }

    public synchronized void setCameraConfig(CameraConfig config) {
        mCameraConfig = config;
    }

    public synchronized void registerPermissionHandler(HmPermissionHandler handler) {
        mPermissionHandler = handler;
    }

    public synchronized void unRegisterPermissionHandler() {
        mPermissionHandler = null;
    }
}
