/*
 * Connects a socket-based signaling client and a WebRTC peer connection to the embedding app, and
 * forwards signaling, connection and stream events to HmStreamerCallback and HmPlayerCallback.
 * initAdapter must run first: it stores the context, sets decoder and renderer options, builds the
 * connection parameters and the signaling client, and starts a stats thread and a worker thread.
 * createConnect then builds the peer connection and joins the room, and disconnect tears
 * everything down. Most callbacks follow one pattern: check the weakly held context, post peer or
 * signaling work to the worker handler, then send a message code to a main-looper handler that
 * calls the app callbacks. Stats are parsed into one shared HmFrameDelayInfo under its monitor,
 * and a clone of it is delivered from the stats thread.
 */
package org.webrtc.haima;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.haima.hmcp.beans.CameraConfig;
import com.haima.hmcp.listeners.HmPermissionHandler;
import com.haima.hmcp.rtc.widgets.RtcSurfaceViewRenderer;
import com.haima.hmcp.rtc.widgets.RtcTextureViewRenderer;
import com.haima.hmcp.utils.CountlyUtil;
import com.haima.hmcp.utils.LogUtils;

import io.socket.client.IO;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hmwebrtc.AndroidVideoDecoder;
import org.hmwebrtc.ContextUtils;
import org.hmwebrtc.EglBase;
import org.hmwebrtc.IceCandidate;
import org.hmwebrtc.MediaCodecVideoDecoderFactory;
import org.hmwebrtc.PeerConnection;
import org.hmwebrtc.PeerConnectionFactory;
import org.hmwebrtc.RTCStats;
import org.hmwebrtc.RTCStatsReport;
import org.hmwebrtc.RendererCommon;
import org.hmwebrtc.SessionDescription;
import org.hmwebrtc.StatsReport;
import org.hmwebrtc.SurfaceViewRenderer;
import org.hmwebrtc.TextureViewRenderer;
import org.hmwebrtc.VideoFrame;
import org.hmwebrtc.VideoSink;
import org.hmwebrtc.audio.WebRtcAudioTrack;
import org.hmwebrtc.utils.PerfdogJankCounter;
import org.json.JSONObject;
import org.webrtc.haima.util.ExceptionUtils;

public class HmRtcAdapter implements AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents {

    /**
     * Message codes for the main-looper handler built in initHmAdapterHandler. Each code selects
     * which app callback runs there. Codes that have no case in that switch, such as
     * MSG_ON_ICE_CANDIDATE, fall to the default and do nothing.
     */
    public static final int MSG_CONNECT_FAILED_INTERNAL = 1;
    public static final int MSG_ON_CONNECT_ROOM = 2;
    public static final int MSG_ON_REMOTE_DESCRIPTION = 3;
    public static final int MSG_ON_REMOTE_ICE_CANDIDATE = 4;
    public static final int MSG_ON_REMOTE_ICE_CANDIDATES_REMOVED = 5;
    public static final int MSG_ON_CHANNEL_ERROR = 6;
    public static final int MSG_ON_CHANNEL_CONNECT_STATUS = 7;
    public static final int MSG_ON_CHANNEL_CONNECTED = 8;
    public static final int MSG_ON_CHANNEL_SEND_MESSAGE = 9;
    /**
     * Bundle keys under which onChannelSendMessage stores the message type and destination, read
     * back by the MSG_ON_CHANNEL_SEND_MESSAGE case.
     */
    public static final String ON_CHANNEL_SEND_MESSAGE_TYPE = "type";
    public static final String ON_CHANNEL_SEND_MESSAGE_TO = "to";
    public static final int MSG_ON_LOCAL_DESCRIPTION_CREATED = 10;
    public static final int MSG_ON_LOCAL_DESCRIPTION_SET = 11;
    public static final int MSG_ON_ICE_CANDIDATE = 12;
    public static final int MSG_ON_ICE_CANDIDATES_REMOVED = 13;
    public static final int MSG_ON_CONNECTED = 14;
    public static final int MSG_ON_DISCONNECTED = 15;
    public static final int MSG_CALLBACK_FRAME_RESOLUTION = 16;
    public static final int MSG_THROW_EXCEPTION_MSG = 17;
    /**
     * Code 0 delivers the error text to onRtcError; reportError is the only sender.
     */
    public static final int MSG_REPORT_ERROR = 0;

    /**
     * Log tag, also used as the name of the worker HandlerThread created in initHmAdapterHandler.
     */
    private static final String TAG = "SocketIO";

    /**
     * A fixed sink handed to the peer connection. createConnect points it at the view renderer,
     * and disconnect clears its target so that late frames are dropped instead of reaching a
     * released view.
     */
    private final ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();
    /**
     * Sinks passed to createPeerConnection in onConnectedToRoom. It holds the proxy after
     * createConnect and is emptied by disconnect.
     */
    private final List<VideoSink> remoteSinks = new ArrayList<>();

    // Signaling client 用于连接服务器，提供了对应的实现
    @Nullable
    private SocketIORTCClient appRtcClient;
    /**
     * Server URL, room id and URL given to initAdapter; startCall passes them to connectToRoom.
     */
    private AppRTCClient.RoomConnectionParameters roomConnectionParameters;

    /**
     * The last adapter that finished initAdapter, cleared by disconnect. HmCallbackRunnable calls
     * methods on it by name. It is written together with the worker handler under mInstanceLock.
     */
    private static HmRtcAdapter mInstance = null;
    private static Object mInstanceLock = new Object();

    // Peer connection statistics callback period in ms.
    private static final int STAT_CALLBACK_PERIOD = 1000;

    /**
     * At most one of these two fields is set, by initRenderInstance from the sink passed to
     * initAdapter. Both are released and nulled in renderRelease.
     */
    private SurfaceViewRenderer mSurfaceRenderer;//用于播放的surfaceView
    private TextureViewRenderer mTextureRenderer;//用于播放的TextureView

    /**
     * Held weakly so the adapter does not keep the Activity alive. A null or cleared reference
     * makes nearly every callback below return early. That is how events arriving before
     * initAdapter or after disconnect are ignored.
     */
    private WeakReference<Context> mContextRef;
    /**
     * Both callbacks are optional, and every use checks for null. Most calls run on the main
     * looper, but statRunnable calls them from the stats thread.
     */
    private HmStreamerCallback mStreamerCallback;
    private HmPlayerCallback mPlayerCallback;

    /**
     * Handler for the "getStats thread", guarded by statsHandlerLock. It runs statRunnable after
     * each legacy stats batch. initAdapter recreates it and disconnect quits it.
     */
    @Nullable
    private Handler statsThreadHandler;
    private Object statsHandlerLock = new Object();
    /**
     * Set to true by onConnected and back to false by the next createConnect; disconnect does not
     * touch it.
     */
    private boolean isPlaying = false;

    /**
     * Last frame size reported through RenderEventCallback. Zero means unknown, and the resolution
     * callback waits until both values are nonzero.
     */
    private long mFrameWidth;
    private long mFrameHeigh;
    /**
     * Whether the current width and height have already been posted to the player. It is re-armed
     * when either dimension changes or when resetStreamInfo runs.
     */
    private boolean isCalled = false;
    /**
     * Room id from initAdapter. Its prefix becomes the cid, and onConnectedToRoom passes it to
     * HmRtcGlobalConfig.dropClientCandidate.
     */
    private String mRoomId = null;

    //创建webrtc与服务器传递的会话协商数据类（sdp：定义一些列参数进行双方协商媒体；ICE Candidate：描述如何传递数据）
    @Nullable
    private PeerConnectionClient peerConnectionClient;
    /**
     * Built once in initAdapter and reused by every createConnect until the adapter is initialized
     * again.
     */
    @Nullable
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;

    /**
     * Created in initAdapter. The stats parsers write it and statRunnable clones it, each while
     * holding this object's own monitor.
     */
    private HmFrameDelayInfo mFrameDelayInfo;


    /**
     * Set in startCall. onConnected subtracts it from the current time to get the setup duration,
     * which it stores as net time.
     */
    private long callStartedTimeMs;

    /**
     * Static app hook used by recordCountlyEvent; while it is null, those events are skipped.
     */
    private static HmCountlyEventRecorderCallback sgCountlyEventRecorderCallback;

    /**
     * Posted to the worker thread by nativeCallbackDirectly. It calls a public method of the
     * current adapter by name with one String argument, for example onIDRArrived with a timestamp
     * string.
     */
    static class HmCallbackRunnable implements Runnable {
        private String mMethodName;
        private String mParam;

        public HmCallbackRunnable(String methodName, String param) {
            mMethodName = methodName;
            mParam = param;
        }

        @Override
        public void run() {
            // Holding mInstanceLock for the whole call keeps disconnect from clearing mInstance or
            // quitting the worker while the target method runs. The invoked method therefore
            // executes with the lock held.
            synchronized (mInstanceLock) {
                try {
                    if (mInstance != null) {
                        // getMethod finds only public methods whose single parameter is a String.
                        // An unknown name, or an exception thrown inside the invoked method, lands
                        // in the catch below and is reported through throwExceptionMsg.
                        Method m = mInstance.getClass().getMethod(mMethodName, String.class);
                        if (m == null) {
                            mInstance.throwExceptionMsg("Exception, method: " + mMethodName + " is not implement.");
                        } else {
                            m.invoke(mInstance, mParam);
                        }
                    } else {
                        LogUtils.e(TAG, "HmRtcAdapter instance is null, quit this runnable.");
                    }
                } catch (Exception e) {
                    mInstance.throwExceptionMsg("Exception, call: " + mMethodName + ", " + e.toString());
                }
            }
        }
    }


    /**
     * Does nothing; the instance cannot connect until initAdapter has run.
     */
    public HmRtcAdapter() {

    }

    /**
     * Prepares one session and must precede createConnect. It runs in order: context utilities and
     * camera, the re-init guard, renderer and jank tooling, decoder flags, connection parameters,
     * signaling client, stats thread, and finally the worker and UI handlers with mInstance.
     * Because mInstance is published last, HmCallbackRunnable reaches this adapter only after
     * everything else is in place. disconnect clears the context, so this method can run again
     * afterwards.
     */
    public void initAdapter(Context context, VideoSink localRender, String url, String serverUrl,
                            String roomID, String userID,IO.Options opt) {
        LogUtils.e(TAG, "init Adapter");

        ContextUtils.initialize(context.getApplicationContext());

        // Camera setup needs an Activity and API 21 or higher. It uses whatever setCameraConfig
        // stored before this call, and it runs ahead of the guard below, so a repeated call still
        // reaches it.
        if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HmCameraWrapper.getInstance().installCamera((Activity)context);
            HmCameraWrapper.getInstance().setCameraConfig(mCameraConfig);
        } else {
            LogUtils.e(TAG, "Android 4.4 not supported or Context isn't an Activity, we can't init camera.");
        }

        // A context that is still live means an earlier initAdapter was not followed by
        // disconnect. In that case the method stops here and leaves the existing session's state
        // unchanged.
        if (mContextRef != null && mContextRef.get() != null) {
            LogUtils.e(TAG, "fatal error: don't init adapter multiple times.");
            return;
        }
        mContextRef = new WeakReference<Context>(context);
        // Records which renderer type was supplied; the later steps and initRender branch on which
        // of the two fields is non-null.
        initRenderInstance(localRender);
        mFrameDelayInfo = new HmFrameDelayInfo();
        mNativeJankInfo = new JankStatisticsTool.NativeJankInfo();

        // cid is the part of the room id before the first '-'
        mRoomId = roomID;
        String cid = "";
        // Examples: "abc-7f" gives the cid "abc". "abc", and "-abc" (dash at index 0), both give
        // the whole room id. A null room id leaves the cid empty.
        if (mRoomId != null) {
            int index = mRoomId.indexOf("-");
            if (index > 0)
                cid = mRoomId.substring(0, index);
            else
                cid = roomID;
        }

        // Chooses the codec preference passed to the peer connection. The H265 flag on the decoder
        // factory is set on both branches, so a setting from an earlier session does not carry
        // over.
        String videoCodec = "H264 Baseline";
        if (HmRtcGlobalConfig.openH265()) {
            videoCodec = "H265";
            MediaCodecVideoDecoderFactory.turnOnH265(true);
        } else {
            MediaCodecVideoDecoderFactory.turnOnH265(false);
        }

        // The texture cloning flag is pushed only to the Rtc* renderer subclasses; plain
        // SurfaceViewRenderer or TextureViewRenderer sinks keep their own setting.
        if (localRender instanceof RtcSurfaceViewRenderer) {
            LogUtils.e(TAG, "screenCap useTextureCloningFlag: " + HmRtcGlobalConfig.useTextureCloningFlag);
            ((RtcSurfaceViewRenderer) localRender).setUseTextureCloningFlag(HmRtcGlobalConfig.useTextureCloningFlag);
        } else if (localRender instanceof RtcTextureViewRenderer) {
            LogUtils.e(TAG, "screenCap useTextureCloningFlag: " + HmRtcGlobalConfig.useTextureCloningFlag);
            ((RtcTextureViewRenderer) localRender).setUseTextureCloningFlag(HmRtcGlobalConfig.useTextureCloningFlag);
        }

        // The jank tool is told whether a surface renderer is absent, and it may come back null,
        // so each later use checks for it. Its receive counter and the EGL render counter are then
        // handed to whichever renderer exists.
        mJankCounter = JankStatisticsTool.createEglRenderJankCounter();
        mJankTool = JankStatisticsTool.createJankTool(mSurfaceRenderer == null, mJankCounter);
        if(mJankTool!=null)
            mJankTool.create(cid);

        // Image adjustment values from the global config are applied to whichever renderer was
        // supplied, before createConnect initializes it.
        if (mSurfaceRenderer != null) {
            mSurfaceRenderer.setImageAdjustable(HmRtcGlobalConfig.rtcImageAdjustable);
            mSurfaceRenderer.setBrightnessRatio(HmRtcGlobalConfig.rtcBrightnessRatio);
            mSurfaceRenderer.setContrastRatio(HmRtcGlobalConfig.rtcContrastRatio);
            mSurfaceRenderer.setSaturationRatio(HmRtcGlobalConfig.rtcSaturationRatio);

            mSurfaceRenderer.setJankMeasuringTool((mJankTool != null) ? mJankTool.getRecvJankCounter() : null, mJankCounter);
        }

        if (mTextureRenderer != null) {
            mTextureRenderer.setImageAdjustable(HmRtcGlobalConfig.rtcImageAdjustable);
            mTextureRenderer.setBrightnessRatio(HmRtcGlobalConfig.rtcBrightnessRatio);
            mTextureRenderer.setContrastRatio(HmRtcGlobalConfig.rtcContrastRatio);
            mTextureRenderer.setSaturationRatio(HmRtcGlobalConfig.rtcSaturationRatio);

            mTextureRenderer.setJankMeasuringTool((mJankTool != null) ? mJankTool.getRecvJankCounter() : null, mJankCounter);
        }



        // Direct SurfaceView rendering takes precedence over the shared context (SurfaceTexture)
        // mode. Otherwise the decoder renders YUV.
        if (HmRtcGlobalConfig.rtcUseDirectSurfaceView) {
            AndroidVideoDecoder.setUseSharedContextFlag(MEDIA_CODEC_RENDER_MODE_SURFACEVIEW);
        } else if (HmRtcGlobalConfig.useSharedContext) {
            AndroidVideoDecoder.setUseSharedContextFlag(MEDIA_CODEC_RENDER_MODE_SURFACETEXTURE);
        } else {
            AndroidVideoDecoder.setUseSharedContextFlag(MEDIA_CODEC_RENDER_MODE_YUV);
        }

        // These setters and fields are static on the decoder, factory and frame classes. Their
        // values affect decoders created later in the process, not only the ones belonging to this
        // adapter.
        AndroidVideoDecoder.setLossFrameFlag(HmRtcGlobalConfig.rtcEnableMediaCodecOutputDropping);
        AndroidVideoDecoder.isCloseDecoderLowLatency = HmRtcGlobalConfig.isCloseDecoderLowLatency;
        MediaCodecVideoDecoderFactory.forceMatchVP8(HmRtcGlobalConfig.forceVP8Format);
        MediaCodecVideoDecoderFactory.forceMatchH264(HmRtcGlobalConfig.forceH264Format);
        AndroidVideoDecoder.rtcHwDecoderBufferMode = HmRtcGlobalConfig.rtcHwDecoderBufferMode;
        // Hardware decoding is used unless the global config asks for the software decoder. The
        // flag goes into the connection parameters below.
        boolean useHardwareVideoDecoder = !HmRtcGlobalConfig.useSoftwareDecoder;
        VideoFrame.setHaimaFrameBufferSize(HmRtcGlobalConfig.rtc_frame_buffer_size_limit);
        VideoFrame.setFrameInfoMatchByPts(HmRtcGlobalConfig.rtc_frame_info_match_by_pts);

        LogUtils.i(TAG, "init Adapter got and set cid: " + cid +
                ", use SharedContext is: " + HmRtcGlobalConfig.useSharedContext +
                ", force vp8 is: " + HmRtcGlobalConfig.forceVP8Format +
                ", force h264 is: " + HmRtcGlobalConfig.forceH264Format +
                ", use hardware decoder: " + useHardwareVideoDecoder+
                ", rtc frame buffer size for render: " + HmRtcGlobalConfig.rtc_frame_buffer_size_limit+
                ", rtc frame info match by pts: " + HmRtcGlobalConfig.rtc_frame_info_match_by_pts
                );

        //peerConnectionParameters为和WebRTC交互设置的初始参数
        peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(true, false,
                        false, 0, 0, 0, 0, videoCodec, useHardwareVideoDecoder,
                        HmRtcGlobalConfig.isFlexFecOpen(),
                        0, "opus", true, false,false, false,true,
                        true,true,true,false,null, cid);

        // These room parameters are what startCall hands to connectToRoom.
        roomConnectionParameters = new AppRTCClient.RoomConnectionParameters(serverUrl, roomID, url);
        //SocketIORTCClient为连接类，回调用于给ui等层面提供响应消息。
        appRtcClient = new SocketIORTCClient(this, opt);
        // Any stats thread left from an earlier init is quit before a new one starts, so the
        // adapter holds a single stats thread at a time.
        synchronized (statsHandlerLock) {
            if (statsThreadHandler != null) {
                statsThreadHandler.getLooper().quit();
                statsThreadHandler = null;
            }
            HandlerThread sThread = new HandlerThread("getStats thread");
            sThread.start();
            statsThreadHandler = new Handler(sThread.getLooper());
        }
        // The worker handler and mInstance are replaced together under the lock that
        // HmCallbackRunnable and nativeCallbackDirectly also take. Neither of them can see one
        // updated without the other.
        synchronized (mInstanceLock) {
            initHmAdapterHandler();
            mInstance = this;
        }
    }

    /**
     * Must be set before initAdapter, which passes it to HmCameraWrapper; a value set later is not
     * forwarded.
     */
    private CameraConfig mCameraConfig;
    public void setCameraConfig(CameraConfig config) {
        mCameraConfig = config;
    }

    /**
     * Creates the worker thread, named by TAG, that runs peer and signaling work, plus a
     * main-looper handler that turns message codes into app callbacks. An existing worker is quit
     * first, which also drops any runnables still queued on it. The lint warning is suppressed
     * because the anonymous handler keeps a reference to this adapter.
     */
    @SuppressLint("HandlerLeak")
    private void initHmAdapterHandler() {
        if (mMainHandler != null) {
            LogUtils.e(TAG, "Did u forget call disconnect?");
            mMainHandler.getLooper().quit();
            mMainHandler = null;
        }

        HandlerThread sThread = new HandlerThread(TAG);
        sThread.start();
        mMainHandler = new Handler(sThread.getLooper());

        // The UI handler is static and replaced on every init. Messages sent through it call back
        // through the adapter that built it.
        sMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the main looper, so every app callback dispatched here happens on the UI
                // thread. Cases with an empty body deliberately take no action.
                switch (msg.what) {
                    case MSG_REPORT_ERROR: {
                        String error = String.valueOf(msg.obj);
                        if (mStreamerCallback != null)
                            mStreamerCallback.onRtcError(error);
                        break;
                    }
                    // With no streamer callback, the failure is rerouted through reportError as a
                    // generic error.
                    case MSG_CONNECT_FAILED_INTERNAL: {
                        String error = String.valueOf(msg.obj);
                        if (mStreamerCallback != null)
                            mStreamerCallback.onConnectFailed(error);
                        else
                            reportError(error);
                        break;
                    }
                    case MSG_ON_CONNECT_ROOM:
                        break;
                    // The type name and the SDP text of the remote description are forwarded to
                    // the app as a received signaling message.
                    case MSG_ON_REMOTE_DESCRIPTION:
                        try {
                            SessionDescription sdp = (SessionDescription) msg.obj;

                            if (mStreamerCallback != null) {
                                mStreamerCallback.onSignalReceiveMessage(sdp.type.canonicalForm(), sdp.description);
                            }
                        } catch (Exception e) {
                            throwExceptionMsg("onRemoteDescription-->" + ExceptionUtils.toString(e));
                        }
                        break;
                    // Only the candidate's SDP string is forwarded, with an empty second argument.
                    case MSG_ON_REMOTE_ICE_CANDIDATE:
                        try {
                            IceCandidate candidate = (IceCandidate) msg.obj;
                            if (mStreamerCallback != null) {
                                mStreamerCallback.onSignalReceiveMessage(candidate.sdp, "");
                            }
                        } catch (Exception e) {
                            throwExceptionMsg("onRemoteIceCandidate-->" + ExceptionUtils.toString(e));
                        }
                        break;
                    case MSG_ON_REMOTE_ICE_CANDIDATES_REMOVED:
                        break;
                    case MSG_ON_CHANNEL_ERROR: {
                        String error = String.valueOf(msg.obj);
                        if (mStreamerCallback != null)
                            mStreamerCallback.onConnectFailed(error);
                        break;
                    }
                    case MSG_ON_CHANNEL_CONNECT_STATUS:
                        String connectStatus = String.valueOf(msg.obj);
                        if (mStreamerCallback != null)
                            mStreamerCallback.onSignalStatus(connectStatus);
                        break;
                    case MSG_ON_CHANNEL_CONNECTED:
                        if (mStreamerCallback != null)
                            mStreamerCallback.onSignalConnected();
                        break;
                    // The destination and type come from the Bundle filled in
                    // onChannelSendMessage, and the JSON body comes from msg.obj.
                    case MSG_ON_CHANNEL_SEND_MESSAGE: {
                        if (mStreamerCallback != null) {
                            Bundle data = msg.getData();
                            String dst = data.getString(ON_CHANNEL_SEND_MESSAGE_TO);
                            String messageType = data.getString(ON_CHANNEL_SEND_MESSAGE_TYPE);
                            JSONObject message = (JSONObject) msg.obj;
                            mStreamerCallback.onSignalSendMessage(dst, messageType, message);
                        }
                        break;
                    }
                    case MSG_ON_LOCAL_DESCRIPTION_SET:
                        break;
                    case MSG_ON_ICE_CANDIDATES_REMOVED:
                        break;
                    case MSG_ON_CONNECTED:
                        try {
                            if (mStreamerCallback != null)
                                mStreamerCallback.onConnected();
                        } catch (Exception e) {
                            throwExceptionMsg("onConnected-->" + ExceptionUtils.toString(e));
                        }
                        break;
                    // "PEER_CONNECTION_FAILED" records event 13450 and returns without calling
                    // onDisconnect. "ICE_CONNECTION_FAILED" records 13228 and still calls
                    // onDisconnect. Any other reason, including the empty one from
                    // forceDisconnectRTC, goes straight to onDisconnect. The comparisons ignore
                    // case, and nothing happens when no streamer callback is set.
                    case MSG_ON_DISCONNECTED:
                        try {
                            LogUtils.i(TAG, "P2P disconnected");
                            String disconnectReason = String.valueOf(msg.obj);
                            if (mStreamerCallback != null) {
                                if ("PEER_CONNECTION_FAILED".equalsIgnoreCase(disconnectReason)) {
                                    CountlyUtil.recordEvent("13450");
                                    return;
                                } else if ("ICE_CONNECTION_FAILED".equalsIgnoreCase(disconnectReason)) {
                                    CountlyUtil.recordEvent("13228");
                                }
                                mStreamerCallback.onDisconnect("onLostAllConnection");
                            }
                        } catch (Exception e) {
                            throwExceptionMsg("onDisconnected-->" + ExceptionUtils.toString(e));
                        }
                        break;
                    case MSG_ON_LOCAL_DESCRIPTION_CREATED:
                        if (mStreamerCallback != null)
                            mStreamerCallback.onCreateAnswer();
                        break;
                    // The size is read from the fields when this message runs, not when it was
                    // sent.
                    case MSG_CALLBACK_FRAME_RESOLUTION:
                        if (mPlayerCallback != null)
                            mPlayerCallback.onFrameResolution(mFrameWidth, mFrameHeigh);
                        break;
                    // The Bundle comes from internalThrowExceptionMsg; if the flag is missing,
                    // reportOnly defaults to true.
                    case MSG_THROW_EXCEPTION_MSG:
                        String throwMsg = null;
                        boolean reportOnly = true;
                        Bundle data = msg.getData();
                        if (data != null) {
                            reportOnly = data.getBoolean("report_only", true);
                            throwMsg = data.getString("throw_exception_msg");
                        }
                        if (mStreamerCallback != null)
                            mStreamerCallback.onCatchExceptionMsg(throwMsg, reportOnly);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Passes the flag to the static setter on WebRtcAudioTrack rather than to an object owned by
     * this connection.
     */
    public void setSpeakerMute(boolean speakerMute) {
        WebRtcAudioTrack.setSpeakerMute(speakerMute);
    }

    /**
     * Builds the media side of a session and starts signaling, and requires initAdapter to have
     * run. A failure at any step, including a missing renderer, is caught here and delivered
     * through throwExceptionMsg instead of reaching the caller.
     */
    public void createConnect() {
        //创建并初始化 PeerConnectionClient类
        try {
            LogUtils.i(TAG, "create connect");

            // Clears the playing flag and the stored resolution, so the first frame of the new
            // call triggers a fresh resolution callback.
            isPlaying = false;
            resetStreamInfo();

            // A new EGL context is created for each call and shared by the renderer and the peer
            // connection client. It is released here only when no renderer exists to take it.
            EglBase rootEglBase = EglBase.create();
            VideoSink viewRenderer = initRender(rootEglBase);
            if (viewRenderer == null) {
                rootEglBase.release();
                throw new NullPointerException("ViewRenderer is not Null, must pass SurfaceViewRenderer or TextureViewRenderer");
            }
            remoteProxyRenderer.setTarget(viewRenderer);

            // Each call appends the proxy to the list; disconnect empties it.
            remoteSinks.add(remoteProxyRenderer);
            Context context = mContextRef == null ? null : mContextRef.get();
            if (context == null)
                LogUtils.e(TAG, "Context ref is null when create Connection");
            peerConnectionClient =
                    new PeerConnectionClient(context.getApplicationContext(), rootEglBase, peerConnectionParameters, this);
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            // The factory is created before startCall, whose room join leads to onConnectedToRoom
            // calling createPeerConnection on this same client.
            peerConnectionClient.createPeerConnectionFactory(options);
            // Connects the signaling client to the room.
            startCall();

        } catch (Exception e) {
            throwExceptionMsg("create connect-->" + ExceptionUtils.toString(e));
        }
    }

    /**
     * Stores the sink in whichever field matches its type. Any other sink type sets neither field,
     * and createConnect later fails on it.
     */
    private void initRenderInstance(VideoSink rendererView) {
        if (rendererView instanceof SurfaceViewRenderer) {
            mSurfaceRenderer = (SurfaceViewRenderer) rendererView;
        } else if (rendererView instanceof TextureViewRenderer) {
            mTextureRenderer = (TextureViewRenderer) rendererView;
        }
    }

    public void setHmStreamerCallback(HmStreamerCallback callback) {
        mStreamerCallback = callback;
    }

    public void setHmPlayerCallback(HmPlayerCallback callback) {
        mPlayerCallback = callback;
    }


    /**
     * Initializes the existing renderer with the shared EGL context and aspect-fill scaling. Only
     * the texture renderer gets renderEventCallback, so frame-resolution callbacks to the player
     * come only from that path.
     */
    private VideoSink initRender(EglBase rootEglBase) {
        if (mSurfaceRenderer != null) {
            mSurfaceRenderer.init(rootEglBase.getEglBaseContext(), null);
            mSurfaceRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            LogUtils.d(TAG, "initRender: thread = " + Thread.currentThread() + " ,mSurfaceRenderer = " + mSurfaceRenderer);
            return mSurfaceRenderer;
        } else if (mTextureRenderer != null) {
            mTextureRenderer.init(rootEglBase.getEglBaseContext(), renderEventCallback);
            mTextureRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            LogUtils.d(TAG, "initRender: thread = " + Thread.currentThread() + " ,mTextureRenderer = " + mTextureRenderer);
            return mTextureRenderer;
        }else{
            LogUtils.d(TAG, "initRender: thread = " + Thread.currentThread() + " ,return null");
            return null;
        }
    }

    /**
     * Tears the session down in an order that stops new work first. The stats and worker threads
     * go first, then frame delivery, then the peer connection and signaling, and last the
     * renderers and the context.
     */
    public void disconnect() {
        LogUtils.e(TAG, "Call disconnect.");

        // The quit is posted to the stats thread itself, so any statRunnable queued before it
        // still runs. Work posted after the quit is not run.
        synchronized (statsHandlerLock) {
            if (statsThreadHandler != null) {
                statsThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        statsThreadHandler.getLooper().quit();
                        statsThreadHandler = null;
                    }
                });
            }
        }

        // Clearing mInstance and quitting the worker under the lock stops HmCallbackRunnable and
        // postRunnableToThread from using them. From this point processRunOnUiThread also drops UI
        // messages, because it checks the worker handler.
        synchronized (mInstanceLock) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                HmCameraWrapper.getInstance().uninstallCamera();

            mInstance = null;
            if (mMainHandler != null) {
                mMainHandler.getLooper().quit();
                mMainHandler = null;
            }
        }

        // Signaling is pre-released before the peer connection closes, and disconnected from the
        // room only after it has closed.
        if (appRtcClient != null) {
            appRtcClient.preRelease();
        }
        // Detaching the proxy first means frames that arrive while the connection closes are
        // dropped rather than reaching renderers that are released below.
        remoteProxyRenderer.setTarget(null);
        remoteSinks.clear();
        if (peerConnectionClient != null) {
            LogUtils.i(TAG, "Close peer connection client.");
            peerConnectionClient.close();
            LogUtils.i(TAG, "Close peer connection client end.");
            peerConnectionClient = null;

        }
        if (appRtcClient != null) {
            LogUtils.i(TAG, "Disconnect signal server.");

            appRtcClient.disconnectFromRoom();

            LogUtils.i(TAG, "Disconnect signal server end.");
            appRtcClient = null;
        }
        // Renderers and the jank tool are released before the context is cleared. Clearing the
        // context makes the checks in late callbacks return early.
        renderRelease();
        if (mContextRef != null) {
            mContextRef.clear();
            mContextRef = null;
        }
        LogUtils.e(TAG, "Call disconnect end.");
    }

    private void renderRelease() {
        if (mSurfaceRenderer != null) {
            LogUtils.d(TAG, "renderRelease: thread = " + Thread.currentThread() + " ,mSurfaceRenderer = " + mSurfaceRenderer);
            mSurfaceRenderer.release();
            mSurfaceRenderer = null;
        }
        if (mTextureRenderer != null) {
            LogUtils.d(TAG, "renderRelease: thread = " + Thread.currentThread() + " ,mTextureRenderer = " + mTextureRenderer);
            mTextureRenderer.release();
            mTextureRenderer = null;
        }

        if (null != mJankTool) {
            mJankTool.destroy();
            mJankTool = null;
        }
    }

    /**
     * Sends the text to onRtcError on the main looper; nothing is sent once the context is gone.
     */
    private void reportError(final String error) {
        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when reportError.");
            return;
        }

        processRunOnUiThread(MSG_REPORT_ERROR, error, null);
    }

    /**
     * Sends the message to onConnectFailed on the main looper, or to onRtcError when no streamer
     * callback is set.
     */
    private void connectFailedInternal(final String errorMsg) {
        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when connectFailedInternal.");
            return;
        }
        processRunOnUiThread(MSG_CONNECT_FAILED_INTERNAL, errorMsg, null);
    }

    /**
     * The time is taken before joining so that onConnected can measure setup time. A failed join
     * is reported through throwExceptionMsg instead of being thrown.
     */
    private void startCall() {
        callStartedTimeMs = System.currentTimeMillis();
        try {
            appRtcClient.connectToRoom(roomConnectionParameters);
        } catch (Exception e) {
            throwExceptionMsg("connectToRoom-->" + ExceptionUtils.toString(e));
        }
    }

    // -----Implementation of AppRTCClient.AppRTCSignalingEvents ---------------

    private boolean postRunnableToThread(Runnable r) {
        // Returns false once disconnect has nulled the worker handler. Callers then log, usually
        // record event 12200, and return before sending their UI message.
        synchronized (mInstanceLock) {
            if (mMainHandler == null) {
                return false;
            }
            mMainHandler.post(r);
            return true;
        }
    }

    /**
     * Creates the peer connection on the worker thread using the servers from the room, then sends
     * a UI message that has no action. When dropClientCandidate is true for this room, an empty
     * server list is passed instead.
     */
    @Override
    public void onConnectedToRoom(final List<PeerConnection.IceServer> iceServers) {
        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when onConnectedToRoom.");
            CountlyUtil.recordEvent("12200", "Context is null when onConnectedToRoom");
            return;
        }

        if (!postRunnableToThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(!HmRtcGlobalConfig.dropClientCandidate(mRoomId)) {
                        peerConnectionClient.createPeerConnection(remoteSinks, iceServers);
                    } else {
                        //drop it.
                        List<PeerConnection.IceServer> iceServersDummy = new ArrayList<>();
                        peerConnectionClient.createPeerConnection(remoteSinks, iceServersDummy);
                    }
                } catch (Exception e) {
                    throwExceptionMsg("onConnectedToRoomInternal-->" + ExceptionUtils.toString(e));
                }
            }
        })) {
            LogUtils.e(TAG, "Fatal error: mMainHandler is null when onConnectedToRoom.");
            CountlyUtil.recordEvent("12200", "mMainHandler is null when onConnectedToRoom");
            return;
        }

        processRunOnUiThread(MSG_ON_CONNECT_ROOM, iceServers, null);
    }

    /**
     * Applies the remote SDP on the worker thread and separately hands its type and text to the
     * streamer callback on the main looper. The two run on different threads, so neither is
     * guaranteed to finish first.
     */
    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when onRemoteDescription.");
            CountlyUtil.recordEvent("12200", "Context is null when onRemoteDescription");
            return;
        }

        if (!postRunnableToThread(new Runnable() {
            @Override
            public void run() {
                try {
                    peerConnectionClient.setRemoteDescription(sdp);
                } catch (Exception e) {
                    throwExceptionMsg("onRemoteDescription-->" + ExceptionUtils.toString(e));
                }
            }
        })) {
            LogUtils.e(TAG, "Fatal error: mMainHandler is null when onRemoteDescription.");
            CountlyUtil.recordEvent("12200", "mMainHandler is null when onRemoteDescription");
            return;
        }

        processRunOnUiThread(MSG_ON_REMOTE_DESCRIPTION, sdp, null);
    }
    /**
     * Forwarded as a report-only message.
     */
    @Override
    public void onThrowSignalExceptionMsg(String msg) {
        throwExceptionMsg(msg);
    }

    @Override
    public void onReportEvent(String id, String msg) {
        CountlyUtil.recordEvent(id, msg);
    }

    /**
     * Reported with reportOnly false, unlike throwExceptionMsg. Its public signature with a single
     * String argument lets HmCallbackRunnable call it by name.
     */
    public void onPeerErrorFromWebrtcCpp(String error) {
        internalThrowExceptionMsg(error, false);
    }

    /**
     * The reason is not used. The call behaves like a disconnect with an empty reason, which ends
     * in onDisconnect("onLostAllConnection").
     */
    @Override
    public void forceDisconnectRTC(String reason) {
        onDisconnected("");
    }

    /**
     * Adds the candidate on the worker thread. If the peer client does not exist yet, the
     * candidate is reported and dropped rather than queued.
     */
    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when onRemoteIceCandidate.");
            CountlyUtil.recordEvent("12200", "context is null when onRemoteIceCandidate");
            return;
        }

        if (!postRunnableToThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (peerConnectionClient == null) {
                        LogUtils.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
                        throwExceptionMsg("onRemoteIceCandidate-->peerConnectionClient is null");
                        return;
                    }
                    peerConnectionClient.addRemoteIceCandidate(candidate);
                } catch (Exception e) {
                    throwExceptionMsg("onRemoteIceCandidate-->" + ExceptionUtils.toString(e));
                }
            }
        })) {
            LogUtils.e(TAG, "Fatal error: mMainHandler is null when onRemoteIceCandidate.");
            CountlyUtil.recordEvent("12200", "mMainHandler is null when onRemoteIceCandidate");
            return;
        }

        processRunOnUiThread(MSG_ON_REMOTE_ICE_CANDIDATE, candidate, null);
    }

    /**
     * A removal for a peer client that does not exist is only logged.
     */
    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when onRemoteIceCandidatesRemoved.");
            CountlyUtil.recordEvent("12200", "context is null when onRemoteIceCandidatesRemoved");
            return;
        }

        if (!postRunnableToThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (peerConnectionClient == null) {
                        LogUtils.e(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
                        return;
                    }
                    peerConnectionClient.removeRemoteIceCandidates(candidates);
                } catch (Exception e) {
                    throwExceptionMsg("onRemoteIceCandidateRemoved-->" + ExceptionUtils.toString(e));
                }
            }
        })) {
            LogUtils.e(TAG, "Fatal error: mMainHandler is null when onRemoteIceCandidatesRemoved.");
            CountlyUtil.recordEvent("12200", "mMainHandler is null when onRemoteIceCandidatesRemoved");
            return;
        }

        processRunOnUiThread(MSG_ON_REMOTE_ICE_CANDIDATES_REMOVED, candidates, null);
    }

    /**
     * Runs on whichever thread the signaling client calls from, with no context check and no hop
     * to the UI thread.
     */
    @Override
    public void onChannelClose() {
        if (null != mStreamerCallback) {
            mStreamerCallback.onSignalDisconnected();
        }
    }

    /**
     * Only "connect_error" counts as a connection failure and goes to onConnectFailed; any other
     * description goes to onRtcError.
     */
    @Override
    public void onChannelError(final String description) {
        if (TextUtils.equals("connect_error", description)) {
            Context context = mContextRef == null ? null : mContextRef.get();
            if (context == null) {
                LogUtils.e(TAG, "Fatal error: context is null when onChannelError.");
                return;
            }

            processRunOnUiThread(MSG_ON_CHANNEL_ERROR, description, null);
        } else {
            reportError(description);
        }
    }

    @Override
    public void onChannelConnectStatus(final String connectStatus) {
        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when onChannelConnectStatus.");
            return;
        }
        processRunOnUiThread(MSG_ON_CHANNEL_CONNECT_STATUS, connectStatus, null);
    }

    /**
     * Once the channel is up, the join message is sent from the worker thread. It is sent only if
     * the peer client exists, ICE is not already connected and the signaling client still exists.
     * Each failed condition is reported instead of sending.
     */
    @Override
    public void onChannelConnected() {
        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when onChannelConnected.");
            return;
        }

        if (!postRunnableToThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null == peerConnectionClient) {
                        onThrowPeerExceptionMsg("Fatal error: peerConnectionClient is null when send join msg.");
                    } else {
                        if (peerConnectionClient.isICEConnected()) {
                            onThrowPeerExceptionMsg("Fatal error: Send join on CONNECTED state.");
                        } else {
                            if (null != appRtcClient) {
                                appRtcClient.sendJoinMsgToRoom();
                            } else {
                                onThrowPeerExceptionMsg("Fatal error: appRtcClient is null when send join msg.");
                            }
                        }
                    }
                } catch (Exception e) {
                    throwExceptionMsg("onChannelConnected-->" + ExceptionUtils.toString(e));
                }
            }
        })) {
            LogUtils.e(TAG, "Fatal error: mMainHandler is null when onChannelConnected.");
            return;
        }

        processRunOnUiThread(MSG_ON_CHANNEL_CONNECTED, null, null);
    }

    /**
     * The type and destination travel in the message Bundle, and the JSON body travels as msg.obj.
     */
    @Override
    public void onChannelSendMessage(String dst, String messageType, JSONObject message) {
        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when onChannelSendMessage.");
            return;
        }

        Bundle data = new Bundle();
        data.putString(ON_CHANNEL_SEND_MESSAGE_TO, dst);
        data.putString(ON_CHANNEL_SEND_MESSAGE_TYPE, messageType);
        processRunOnUiThread(MSG_ON_CHANNEL_SEND_MESSAGE, message, data);
    }

    // -----Implementation of PeerConnectionClient.PeerConnectionEvents.---------
    @Override
    public void onLocalDescriptionCreated(final SessionDescription sdp) {
        // Only notifies onCreateAnswer. The SDP itself is sent later, from onLocalDescriptionSet.
        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when callbackCreateAnswer.");
            return;
        }

        processRunOnUiThread(MSG_ON_LOCAL_DESCRIPTION_CREATED, sdp, null);
    }

    /**
     * Sends the answer SDP through signaling from the worker thread once the local description has
     * been applied. Nothing is sent after disconnect has nulled the signaling client.
     */
    @Override
    public void onLocalDescriptionSet(final SessionDescription sdp) {
        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when onLocalDescription.");
            CountlyUtil.recordEvent("12200", "context is null when onLocalDescriptionSet");
            return;
        }

        if (!postRunnableToThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    try {
                        appRtcClient.sendAnswerSdp(sdp);
                    } catch (Exception e) {
                        throwExceptionMsg("sendAnswerSdp-->" + ExceptionUtils.toString(e));
                    }
                }
            }
        })) {
            LogUtils.e(TAG, "Fatal error: mMainHandler is null when onLocalDescriptionSet.");
            CountlyUtil.recordEvent("12200", "mMainHandler is null when onLocalDescriptionSet");
            return;
        }

        processRunOnUiThread(MSG_ON_LOCAL_DESCRIPTION_SET, sdp, null);
    }

    /**
     * Candidates for which isHostGenaration() returns true are logged and kept local; all other
     * candidates are sent through signaling.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when onIceCandidate.");
            CountlyUtil.recordEvent("12200", "context is null when onIceCandidate");
            return;
        }

        if (!postRunnableToThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    try {
                        if (candidate.isHostGenaration()) {
                            LogUtils.i(TAG, "Ignore this Local Candidate, don't send to ROM.");
                        } else {
                            appRtcClient.sendLocalIceCandidate(candidate);
                        }
                    } catch (Exception e) {
                        throwExceptionMsg("sendLocalIceCandidate-->" + ExceptionUtils.toString(e));
                    }
                }
            }
        })) {
            LogUtils.e(TAG, "Fatal error: mMainHandler is null when onIceCandidate.");
            CountlyUtil.recordEvent("12200", "mMainHandler is null when onIceCandidate");
            return;
        }

        processRunOnUiThread(MSG_ON_ICE_CANDIDATE, candidate, null);
    }

    /**
     * Removals are forwarded through signaling on the worker thread while the signaling client
     * exists.
     */
    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when onIceCandidatesRemoved.");
            CountlyUtil.recordEvent("12200", "context is null when onIceCandidatesRemoved");
            return;
        }

        if (!postRunnableToThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    try {
                        appRtcClient.sendLocalIceCandidateRemovals(candidates);
                    } catch (Exception e) {
                        throwExceptionMsg("sendLocalIceCandidateRemovals-->" + ExceptionUtils.toString(e));
                    }
                }
            }
        })) {
            LogUtils.e(TAG, "Fatal error: mMainHandler is null when onIceCandidatesRemoved.");
            CountlyUtil.recordEvent("12200", "mMainHandler is null when onIceCandidatesRemoved");
            return;
        }

        processRunOnUiThread(MSG_ON_ICE_CANDIDATES_REMOVED, candidates, null);
    }


    @Override
    public void onIceConnected() {
        //Empty method, do not need.
    }

    @Override
    public void onIceDisconnected() {
        //Empty method, do not need.
    }


    /**
     * Marks the connection live for the stats parser and stores the setup time. For example, a
     * call started at 10000 ms and connected at 10850 ms stores 850. It then turns on stats every
     * STAT_CALLBACK_PERIOD ms on the worker thread. The flag and net time are set before the
     * context check, so they update even if the later steps are skipped.
     */
    @Override
    public void onConnected() {
        //P2P连接通了
        this.currentConnectStatus = true;
        LogUtils.e(TAG,"peerConnectionClient onConnected:"+currentConnectStatus);
        isPlaying = true;
        long netTime = System.currentTimeMillis() - callStartedTimeMs;
        mFrameDelayInfo.setNetTime(netTime);

        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when onConnected.");
            CountlyUtil.recordEvent("12200", "context is null when onConnected");
            return;
        }


        if (!postRunnableToThread(new Runnable() {
            @Override
            public void run() {
                try {
                    peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
                } catch (Exception e) {
                    throwExceptionMsg("onConnected-->" + ExceptionUtils.toString(e));
                }
            }
        })) {
            LogUtils.e(TAG, "Fatal error: mMainHandler is null when onConnected.");
            CountlyUtil.recordEvent("12200", "mMainHandler is null when onConnected");
            return;
        }

        processRunOnUiThread(MSG_ON_CONNECTED, null, null);
    }

    /**
     * A reconnection only restores the status flag and records an event; no UI callback is sent.
     */
    @Override
    public void onReConnected() {
        this.currentConnectStatus = true;
        LogUtils.e(TAG,"peerConnectionClient onReConnected:"+currentConnectStatus);
        CountlyUtil.recordEvent("13451");
    }

    /**
     * The status flag is cleared first, so parseStateIntoDelayInfo ignores stats batches that
     * arrive after the drop.
     */
    @Override
    public void onDisconnected(final String disconnectedReason) {
        this.currentConnectStatus = false;
        LogUtils.e(TAG,"peerConnectionClient onDisconnected:"+currentConnectStatus);
        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when onDisconnected.");
            return;
        }

        // Below API 21, the EGL surfaces of the existing renderer are released here, before the UI
        // is told about the disconnect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.e(TAG, "Android API " + Build.VERSION.SDK_INT + " is lower than 21,executing the following code");
            if (mSurfaceRenderer != null)
                mSurfaceRenderer.releaseEglSurface();
            if (mTextureRenderer != null)
                mTextureRenderer.releaseEglSurface();
        }
        processRunOnUiThread(MSG_ON_DISCONNECTED, disconnectedReason, null);
    }

    /**
     * Reads legacy stats into mFrameDelayInfo, and does nothing for a null batch or while not
     * connected. Candidate pairs supply round-trip time and total bytes, but only for the active
     * connection. "ssrc" reports supply the audio and video figures.
     */
    private void parseStateIntoDelayInfo(StatsReport[] reports) {
        if(reports == null){
            return;
        }
        if(!this.currentConnectStatus) {
            return;
        }
        for (StatsReport report : reports) {
            if ("googCandidatePair".equals(report.type)) {
                long newBytesReceived = 0;
                long currentRoundTripTime = 0;
                boolean activeConnection = false;
                String localCandidateId = null;
                String remoteCandidateId = null;
                for (StatsReport.Value value : report.values) {
                    switch (value.name) {
                        case "googActiveConnection":
                            activeConnection = Boolean.parseBoolean(value.value);
                            break;
                        case "bytesReceived":
                            newBytesReceived = Long.parseLong(value.value);
                            break;
                        case "currentRoundTripTime":
                            // Round-trip time arrives in seconds; for example, "0.042" becomes 42
                            // ms.
                            currentRoundTripTime = (long) (1000f * Float.parseFloat(value.value));
                            break;
                        case "localCandidateId":
                            localCandidateId = value.value;
                            break;
                        case "remoteCandidateId":
                            remoteCandidateId = value.value;
                            break;
                    }
                }
                if (activeConnection) {
                    mFrameDelayInfo.setCurrentRoundTripTime(currentRoundTripTime);
                    mFrameDelayInfo.updateTotalBitrate(newBytesReceived,
                                                    localCandidateId,
                                                    remoteCandidateId,
                                                    1);
                }
            }
            if ("ssrc".equals(report.type)) {
                // The media kind is read by position: values[2] for audio and values[3] for video.
                // A report with fewer entries throws. The catch in onPeerConnectionStatsReady then
                // logs it, and the rest of the batch is skipped.
                if ("audio".equals(report.values[2].value)) {
                    for (StatsReport.Value value : report.values) {
                        //比特率数据
                        if ("bytesReceived".equals(value.name)) {
                            long bytesReceivedByAudio = Long.parseLong(value.value);
                            mFrameDelayInfo.setBytesAudioReceived(bytesReceivedByAudio);
                            // Bytes counted since getLastAudioBytesReceived(). For example, 52000
                            // minus 40000 gives 12000; dividing by 1 keeps it as bytes per
                            // one-second stats period.
                            long bytesAudio = (bytesReceivedByAudio - mFrameDelayInfo.getLastAudioBytesReceived()) / 1;
                            mFrameDelayInfo.setBitrateAudio(bytesAudio);
                        }
                        //音频电平
                        if ("audioOutputLevel".equals(value.name)) {
                            int audioLevel = Integer.parseInt(value.value);


                            mFrameDelayInfo.setAudioLevel(audioLevel);
                        }
                    }
                }

                if ("video".equals(report.values[3].value)) {
                    // Render fps is taken from the renderer itself rather than from the report;
                    // whichever renderer exists supplies it.
                    if (mSurfaceRenderer != null) {
                        mFrameDelayInfo.setFrameRateEglRender(mSurfaceRenderer.getEglRenderFps());
                    }
                    if (mTextureRenderer != null) {
                        mFrameDelayInfo.setFrameRateEglRender(mTextureRenderer.getEglRenderFps());
                    }
                    for (StatsReport.Value value : report.values) {
                        switch (value.name) {
                            //控制延时
                            case "googCurrentDelayMs":
                                long delayTime = Long.parseLong(value.value);

                                mFrameDelayInfo.setDelayTime(delayTime);
                                mFrameDelayInfo.setNowDelayTime(mFrameDelayInfo.getDelayTime());
                                break;
                            case "bytesReceived":
                                long newVideoBytesReceived = Long.parseLong(value.value);

                                mFrameDelayInfo.setVideoBytesReceived(newVideoBytesReceived);
                                //控制比特率
                                long bytesComputed = (newVideoBytesReceived - mFrameDelayInfo.getLastVideoBytesReceived()) / 1;
                                // Same difference-based bitrate as the audio path, here using
                                // getLastVideoBytesReceived().
                                mFrameDelayInfo.setVideoBitrate(bytesComputed);
                                break;
                            case "googRenderDelayMs":
                                int renderTime = Integer.parseInt(value.value);
                                mFrameDelayInfo.setRenderTime(renderTime);
                                break;
                            case "googDecodeMs":
                                int decodeTime = Integer.parseInt(value.value);
                                mFrameDelayInfo.setDecodeTime(decodeTime);
                                break;
                            case "googJitterBufferMs":
                                mFrameDelayInfo.setJitterBuffer(Long.parseLong(value.value));
                                break;
                            case "googFrameWidthReceived":
                                mFrameDelayInfo.setFrameWidthReceived(Long.parseLong(value.value));
                                break;
                            case "googFrameHeightReceived":
                                mFrameDelayInfo.setFrameHeightReceived(Long.parseLong(value.value));
                                break;
                                //码流内部数据
                            case "framesDecoded":
                                mFrameDelayInfo.setReciveFrameCount(Integer.parseInt(value.value));
                                break;
                            case "packetsReceived":
                                mFrameDelayInfo.setPacketsReceived(Long.parseLong(value.value));
                                break;
                            case "packetsLost":
                                mFrameDelayInfo.setPacketsLost(Long.parseLong(value.value));
                                break;
                            //延时差值
                            case "googTargetDelayMs":
                                mFrameDelayInfo.setTargetDelay(Long.parseLong(value.value));
                                break;
                            //fps 其他内容
                            case "googNacksSent":
                                mFrameDelayInfo.setNacksSent(Long.parseLong(value.value));
                                break;
                            case "googPlisSent":
                                mFrameDelayInfo.setPliSent(Long.parseLong(value.value));
                                break;
                            case "googFrameRateReceived":
                                final long receivedFps = Long.parseLong(value.value);

                                // Displayed rates are capped at HM_CONST_SMOOTHFPS (62), while the
                                // uncapped value is kept separately. For example, 75 is stored as
                                // 62 and as real 75.
                                mFrameDelayInfo.setFrameRateOutput(receivedFps > HM_CONST_SMOOTHFPS ? HM_CONST_SMOOTHFPS : receivedFps);
                                mFrameDelayInfo.setRealFrameRateOutput(receivedFps);
                                break;
                            case "googFrameRateDecoded":
                                final long decodedFps = Long.parseLong(value.value);
                                // The decoded rate uses the same cap as the received rate above.
                                mFrameDelayInfo.setFrameRateDecode(decodedFps > HM_CONST_SMOOTHFPS ? HM_CONST_SMOOTHFPS : decodedFps);
                                mFrameDelayInfo.setRealFrameRateDecode(decodedFps);
                                break;
                            case "googFrameRateOutput":
                                final int outputFps = Integer.parseInt(value.value);
                                // The output rate fills the game fps fields. The capped value
                                // feeds onFps in statRunnable and the fps in the native jank info.
                                mFrameDelayInfo.setGameFps(outputFps > HM_CONST_SMOOTHFPS ? HM_CONST_SMOOTHFPS : outputFps);
                                mFrameDelayInfo.setGameRealFps(outputFps);
                                break;
                            case "googContentType":
                                mFrameDelayInfo.setContentType(value.value);
                                break;
                            case "googCodecName":
                                // Empty values and "unknow" in any letter case are ignored, so the
                                // name stored earlier is kept.
                                if (!TextUtils.isEmpty(value.value) && !"unknow".equals(value.value.toLowerCase())) {
                                    mFrameDelayInfo.setCodecName(value.value);
                                }
                                break;
                            case "codecImplementationName":
                                if (!TextUtils.isEmpty(value.value) && !"unknow".equals(value.value.toLowerCase())) {
                                    mFrameDelayInfo.setCodecImplementationName(value.value);
                                }
                                break;
                            // FEC, clock offset, freeze, jank and variance figures come from
                            // custom report keys and are parsed as ints.
                            case "haimaFecPackets":
                                int fecPackets = Integer.parseInt(value.value);
                                mFrameDelayInfo.setFecPackets(fecPackets);
                                break;
                            case "haimaFecRecovered":
                                int fecRecovered = Integer.parseInt(value.value);
                                mFrameDelayInfo.setFecRecovered(fecRecovered);
                                break;
                            case "haimaRemoteToLocalClockOffset":
                                int clockOffset = Integer.parseInt(value.value);
                                mFrameDelayInfo.setRemoteToLocalClockOffset(clockOffset);
                                break;
                            // These four jank and freeze values can be replaced right after
                            // parsing by the render jank counter in onPeerConnectionStatsReady.
                            case "haimaFreezeCount":
                                mFrameDelayInfo.setFreezeCount(Integer.parseInt(value.value));
                                break;
                            case "haimaJankCount":
                                mFrameDelayInfo.setJankCount(Integer.parseInt(value.value));
                                break;
                            case "haimaFreezeDuration":
                                mFrameDelayInfo.setFreezeDuration(Integer.parseInt(value.value));
                                break;
                            case "haimaJankDuration":
                                mFrameDelayInfo.setJankDuration(Integer.parseInt(value.value));
                                break;
                            case "haimaDecodeVariance":
                                mFrameDelayInfo.setDecodeVariance(Integer.parseInt(value.value));
                                break;
                            case "haimaRenderVariance":
                                mFrameDelayInfo.setRenderVariance(Integer.parseInt(value.value));
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs once per stats period. It parses the batch, copies the report-based jank figures into
     * mNativeJankInfo, and then lets the render jank counter overwrite those figures in
     * mFrameDelayInfo, all under one monitor. After that it posts statRunnable and feeds the jank
     * tool.
     */
    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        synchronized (mFrameDelayInfo) {
            try {
                parseStateIntoDelayInfo(reports);
                if(mJankTool!=null) {
                    // Copied before the block below runs, so the jank tool receives the figures
                    // from the report while HmFrameDelayInfo ends up holding the render counter's
                    // figures.
                    mNativeJankInfo.jankDuration = mFrameDelayInfo.getJankDuration();
                    mNativeJankInfo.bigJankDuration = mFrameDelayInfo.getFreezeDuration();
                    mNativeJankInfo.jankCount = mFrameDelayInfo.getJankCount();
                    mNativeJankInfo.bigJankCount = mFrameDelayInfo.getFreezeCount();
                    mNativeJankInfo.fps = mFrameDelayInfo.getGameFps();
                }
                if (mJankCounter != null) {
                    PerfdogJankCounter.JankInfo jankInfo = mJankCounter.getJankInfo(null);
                    // The counter's values are cast to int for HmFrameDelayInfo.
                    mFrameDelayInfo.setJankCount((int)jankInfo.jankCount);
                    mFrameDelayInfo.setFreezeCount((int)jankInfo.bigJankCount);
                    mFrameDelayInfo.setJankDuration((int)jankInfo.jankDuration);
                    mFrameDelayInfo.setFreezeDuration((int)jankInfo.bigJankDuration);
                }
            } catch (Exception e) {
                // A parse failure leaves the info partly updated for this period and is only
                // logged.
                LogUtils.e(TAG, "parseStateIntoDelayInfo has a Exception:" + e.toString());
            }
        }

        // Delivery happens on the stats thread, after the monitor above has been released.
        synchronized (statsHandlerLock) {
            if (statsThreadHandler != null) {
                statsThreadHandler.post(statRunnable);
            }
        }

        if (null != mJankTool) {
            mJankTool.update(mNativeJankInfo);
        }
    }

    @Override
    public void onPeerConnectionStatsReady(RTCStatsReport report) {
        // Same lock as the legacy stats and the clone in statRunnable.
        synchronized (mFrameDelayInfo) {
            // The newer report format updates only round-trip time and bitrate, and it does not
            // post statRunnable; delivery depends on the legacy batches.
            parseRTCStatsReport(report);
        }
    }

    // ---- implements PeerConnectionClient.PeerConnectionEvents ----
    @Override
    public void onPeerConnectionError(final String errorMsg) {
        LogUtils.d(TAG,"==HmRtcAdapter->onPeerConnectionError");
        // The two named failure strings count as connection failures; any other text is reported
        // as a generic RTC error.
        if ("ICE_CONNECTION_FAILED".equals(errorMsg)) {
            connectFailedInternal(errorMsg);
        } else if ("PEER_CONNECTION_FAILED".equals(errorMsg)) {
            connectFailedInternal(errorMsg);
        } else {
            reportError(errorMsg);
        }
    }

    @Override
    public void onSDPError(String errorMsg) {
        // SDP errors are treated as connection failures.
        connectFailedInternal(errorMsg);
    }

    @Override
    public void onThrowPeerExceptionMsg(String msg) {
        throwExceptionMsg(msg);
    }
    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Called by createConnect so that the first resolution of the next stream is reported again.
     */
    public void resetStreamInfo() {
        mFrameHeigh = 0;
        mFrameWidth = 0;
        isCalled = false;
    }

    private void parseRTCStatsReport(RTCStatsReport report) {
        /*控制延时*/
        Collection<RTCStats> rtcStatsCollection = report.getStatsMap().values();
        for (RTCStats rtcStats : rtcStatsCollection) {
            // Only candidate pairs whose best_connection member parses as true are used.
            if (!"candidate-pair".equals(rtcStats.getType())) {
                continue;
            }

            Map<String, Object> memberMap = rtcStats.getMembers();
            if (!memberMap.containsKey("best_connection") || !Boolean.parseBoolean(memberMap.get("best_connection").toString())) {
                continue;
            }

            if (memberMap.containsKey("currentRoundTripTime")) {
                Object currentRoundTripTime = memberMap.get("currentRoundTripTime");
                try {
                    // Converts seconds to milliseconds; for example, 0.035 becomes 35. An
                    // unparsable value skips the rest of this pair, including its bitrate update.
                    long newCurrentRoundTripTime = (long) (1000d * Double.parseDouble(currentRoundTripTime.toString()));
                    mFrameDelayInfo.setCurrentRoundTripTime(newCurrentRoundTripTime);
                } catch (NumberFormatException nfe) {
                    continue;
                }
            }

            if (memberMap.containsKey("bytesReceived")) {
                // Passes the whole member map; the trailing 1 matches the value used by the legacy
                // parser.
                mFrameDelayInfo.updateTotalBitrate(memberMap, 1);
            }
        }
    }


    private void receiveFrameWidth(long mWidth) {
        // A change of width re-arms the one-shot resolution callback.
        if (mFrameWidth != mWidth) {
            isCalled = false;
        }
        mFrameWidth = mWidth;
        callbackFrameResolution();
    }

    private void receiveFrameHeight(long mHeight) {
        // A change of height re-arms it the same way.
        if (mFrameHeigh != mHeight) {
            isCalled = false;
        }
        mFrameHeigh = mHeight;
        callbackFrameResolution();
    }

    private void callbackFrameResolution() {
        // Posts at most once per size. For example, a width of 1280 with a height of 0 returns
        // early, then a height of 720 posts, and repeated 1280x720 frames post nothing until
        // either dimension changes. isCalled is set before the context check, so a post skipped
        // there is not retried for the same size.
        if (mFrameWidth == 0 || mFrameHeigh == 0) {
            return;
        }
        if (null == mPlayerCallback) {
            return;
        }
        if (isCalled) {
            return;
        }

        LogUtils.i(TAG, "Fast resolution-> " + mFrameWidth + " * " + mFrameHeigh);
        isCalled = true;

        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when callbackFrameResolution.");
            return;
        }

        processRunOnUiThread(MSG_CALLBACK_FRAME_RESOLUTION, null, null);
    }

    /**
     * Attached only to the texture renderer in initRender. Its resolution changes feed the
     * one-shot player callback.
     */
    private class RenderEventCallback implements RendererCommon.RendererEvents {

        @Override
        public void onFirstFrameRendered() {
            LogUtils.d(TAG, "first video frame will be rendering");
        }

        @Override
        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
            LogUtils.d(TAG, "Frame Resolution Changed:" + videoWidth + "x" + videoHeight);
            receiveFrameWidth(videoWidth);
            receiveFrameHeight(videoHeight);
        }
    }

    /**
     * Sends a report-only message to onCatchExceptionMsg on the main looper. The catch blocks of
     * the worker runnables above use it.
     */
    public void throwExceptionMsg(String msg) {
        internalThrowExceptionMsg(msg, true);
    }

    /**
     * Only logs and returns when the context is gone, that is before initAdapter or after
     * disconnect.
     */
    private void internalThrowExceptionMsg(String msg, boolean reportOnly) {
        Context context = mContextRef == null ? null : mContextRef.get();
        if (context == null) {
            LogUtils.e(TAG, "Fatal error: context is null when throwExceptionMsg.");
            return;
        }

        Bundle data = new Bundle();
        data.putBoolean("report_only", reportOnly);
        data.putString("throw_exception_msg", msg);
        processRunOnUiThread(MSG_THROW_EXCEPTION_MSG, null, data);
    }

    @Nullable
    public HmFrameDelayInfo getFrameDelayInfo() {
        if (mFrameDelayInfo == null) {
            return null;
        }
        return mFrameDelayInfo;
    }

    /**
     * App-supplied receiver for analytics events raised through recordCountlyEvent.
     */
    public interface HmCountlyEventRecorderCallback {
        void recordCountlyEvent(String eventId, String eventParam);
    }

    public static void setCountlyEventRecorderCallback(HmCountlyEventRecorderCallback callback) {
        sgCountlyEventRecorderCallback = callback;
    }

    public static boolean isCountlyEventRecorderCallbackSet() {
        return sgCountlyEventRecorderCallback != null;
    }

    /**
     * The event id becomes a string and the parameter is URL-encoded as UTF-8, so "a b&c" is
     * passed as "a+b%26c". A null parameter stays null, and any exception is only logged.
     */
    public static void recordCountlyEvent(int eventId, String eventParam) {
        try {
            if (sgCountlyEventRecorderCallback != null) {
                String encodedParam = eventParam != null ? URLEncoder.encode(eventParam, "utf-8") : null;
                sgCountlyEventRecorderCallback.recordCountlyEvent(String.valueOf(eventId), encodedParam);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "recordCountlyEvent got Exception: " + e.toString());
        }
    }

    /**
     * Static entry point that runs the named adapter method on the worker thread. It does nothing
     * while no worker handler exists, as before the first initAdapter or after disconnect.
     */
    public static void nativeCallbackDirectly(String eventId, String param) {
        synchronized (mInstanceLock) {
            if (mMainHandler == null) {
                LogUtils.e(TAG, "Adapter was not init or disconnected.");
                return;
            }

            mMainHandler.post(new HmCallbackRunnable(eventId, param));
        }
    }

    public void onIDRArrived(String time) {
        // The event is recorded even without a player callback. A non-numeric time makes parseLong
        // throw; when HmCallbackRunnable is the caller, it catches that and reports it.
        CountlyUtil.recordEvent("13248", "Time: " + time);
        if (null == mPlayerCallback) {
            return;
        }

        mPlayerCallback.onIDRArrived(Long.parseLong(time));
    }

    public void onIDRDecoded(String time) {
        CountlyUtil.recordEvent("13249", "Time: " + time);
        if (null == mPlayerCallback) {
            return;
        }

        mPlayerCallback.onIDRDecoded(Long.parseLong(time));
    }

    public void onIDRReadyToRender(String time) {
        CountlyUtil.recordEvent("13234", "Time: " + time);
        if (null == mPlayerCallback) {
            return;
        }

        mPlayerCallback.onIDRReadyToRender(Long.parseLong(time));
    }

    public void onIDRRendered(String time) {
        // Unlike the other three IDR steps, no analytics event is recorded here.
        if (null == mPlayerCallback) {
            return;
        }

        mPlayerCallback.onIDRRendered(Long.parseLong(time));
    }

    public void onRtcNativeWarning(String msg) {
        CountlyUtil.recordEvent("12200", msg);
    }

    /**
     * Reflects the ICE connection state of the peer client, and is false before createConnect or
     * after disconnect.
     */
    public boolean isConnected() {
        if (null == peerConnectionClient) {
            return false;
        }

        return peerConnectionClient.isICEConnected();
    }

    private void processRunOnUiThread(int what, Object obj, Bundle data) {
        // Sends a message code with its payload to the main-looper handler. The guard checks the
        // worker handler rather than sMainHandler, so after disconnect nulls it, every UI message
        // is dropped and recorded as event 12200.
        if (mMainHandler != null) {
            Message msg = sMainHandler.obtainMessage(what);
            msg.obj = obj;
            msg.setData(data);
            sMainHandler.sendMessage(msg);
        } else {
            LogUtils.e(TAG, "Fatal error: mMainHandler is null when processRunOnUiThread.");
            CountlyUtil.recordEvent("12200", "mMainHandler is null when processRunOnUiThread");
        }
    }

    @Nullable
    public HmDCDevice createHmDCDevice(String label) {
        if (peerConnectionClient == null)
            return null;

        return peerConnectionClient.createHmDCDevice(label);
    }

    public void registerPermissionHandler(HmPermissionHandler handler) {
        HmCameraWrapper.getInstance().registerPermissionHandler(handler);
    }

    public void unRegisterPermissionHandler() {
        HmCameraWrapper.getInstance().unRegisterPermissionHandler();
    }

    /**
     * Upper bound on the displayed frame rates; the raw rates are stored next to them.
     */
    private static final int HM_CONST_SMOOTHFPS = 62;
    /**
     * Decoder output modes passed to AndroidVideoDecoder.setUseSharedContextFlag in initAdapter: 0
     * for YUV buffers, 1 for a SurfaceTexture, 2 for direct SurfaceView rendering.
     */
    private static final int MEDIA_CODEC_RENDER_MODE_YUV = 0;
    private static final int MEDIA_CODEC_RENDER_MODE_SURFACETEXTURE = 1;
    private static final int MEDIA_CODEC_RENDER_MODE_SURFACEVIEW = 2;

    /**
     * Both handlers are static. The first runs peer and signaling work and the second runs app
     * callbacks. Each initAdapter replaces them, so a later adapter takes them over.
     */
    private static Handler mMainHandler;
    private static Handler sMainHandler;

    ////////////Fps show
    final Runnable statRunnable = new Runnable() {

        @Override
        public void run() {
            // Clones the info under its monitor so that callbacks get a stable copy while the next
            // batch may already be changing the original. A failed clone skips delivery for this
            // period.
            HmFrameDelayInfo newFrameDelayInfo = null;
            synchronized (mFrameDelayInfo) {
                try {
                    newFrameDelayInfo = mFrameDelayInfo.clone();
                } catch (CloneNotSupportedException e) {
                    LogUtils.e(TAG, "CloneNotSupportedException:" + e.toString());
                }
            }
            if (newFrameDelayInfo != null) {
                if (null != mStreamerCallback) {
                    mStreamerCallback.onDelayInfoNeedSend(newFrameDelayInfo);
                }

                if (null != mPlayerCallback) {
                    // The player gets the video bitrate, the capped game fps and the decode time,
                    // all read from the same clone.
                    mPlayerCallback.onBitrate(newFrameDelayInfo.getVideoBitrate());
                    mPlayerCallback.onFps(newFrameDelayInfo.getGameFps());
                    mPlayerCallback.onFrameDecode(newFrameDelayInfo.getDecodeTime());
                }
            }
        }
    };

    /**
     * Indirection that keeps the sink list fixed while the real renderer is attached and detached.
     * Frames that arrive with no target are logged and dropped.
     */
    static private class ProxyVideoSink implements VideoSink {
        private VideoSink target;

        @Override
        public void onFrame(VideoFrame frame) {
            if (target == null) {
                LogUtils.d(TAG, "Dropping frame in proxy because target is null.");
                return;
            }

            target.onFrame(frame);
        }

        public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    /**
     * Holds the report-based jank figures that are copied each stats period for mJankTool.
     */
    private JankStatisticsTool.NativeJankInfo mNativeJankInfo;
    /**
     * The jank tool for this session, which may be null; renderRelease destroys it.
     */
    private JankStatisticsTool mJankTool;
    /**
     * Render jank counter shared with the renderers; its values replace the report's jank figures
     * in HmFrameDelayInfo.
     */
    private PerfdogJankCounter mJankCounter;

    /**
     * The single instance passed to the texture renderer in initRender.
     */
    private final RenderEventCallback renderEventCallback = new RenderEventCallback();

    /**
     * Set by onConnected and onReConnected and cleared by onDisconnected. While it is false,
     * parseStateIntoDelayInfo skips all work.
     */
    Boolean currentConnectStatus =false;
}
