/*
 * Runs one peer connection that answers a remote offer. setRemoteDescription succeeds, and
 * onSetSuccess, with no localSdp yet, creates the answer. onCreateSuccess moves the chosen codec
 * to the front, reports the answer and sets it as local, and the next onSetSuccess reports that
 * the local description is set. The SDP and ICE steps, the stats requests, the teardown and every
 * observer callback are queued on one FIFO executor. Calls therefore run in the order they are
 * made, and the fields they share are touched from one thread. The required call order is
 * createPeerConnectionFactory, then createPeerConnection, then setRemoteDescription. close stops
 * the stats timer, queues the teardown and shuts the executor down, after which new tasks are
 * dropped.
 */
package org.webrtc.haima;

import android.content.Context;

import com.haima.hmcp.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hmwebrtc.DataChannel;
import org.hmwebrtc.EglBase;
import org.hmwebrtc.IceCandidate;
import org.hmwebrtc.MediaCodecVideoDecoderFactory;
import org.hmwebrtc.MediaConstraints;
import org.hmwebrtc.MediaStream;
import org.hmwebrtc.MediaStreamTrack;
import org.hmwebrtc.PeerConnection;
import org.hmwebrtc.PeerConnectionFactory;
import org.hmwebrtc.RTCStatsReport;
import org.hmwebrtc.RtpReceiver;
import org.hmwebrtc.SdpObserver;
import org.hmwebrtc.SessionDescription;
import org.hmwebrtc.SoftwareVideoDecoderFactory;
import org.hmwebrtc.StatsReport;
import org.hmwebrtc.VideoDecoderFactory;
import org.hmwebrtc.VideoSink;
import org.hmwebrtc.VideoTrack;
import org.webrtc.haima.util.ExceptionUtils;

/**
 * Receives the cloud device's stream on one peer connection: answers its offer, exchanges ICE
 * candidates, reports the connection state and the stats rounds. All work runs on one executor
 * thread.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";
    /**
     * Used as the field trials only when videoFlexfecEnabled. Otherwise the trials string is
     * empty.
     */
    private static final String VIDEO_FLEXFEC_FIELDTRIAL =
            "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";

    /**
     * The settings of the peer connection, as initAdapter gives them.
     */
    public static class PeerConnectionParameters {
        /**
         * All fields are final and set once by the constructor. Within this client, only
         * videoFlexfecEnabled, videoCodecHwAcceleration and videoCodec are read.
         */
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean saveInputAudioToFile;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean disableWebRtcAGCAndHPF;
        public final boolean enableRtcEventLog;
        public final DataChannel.Init dataChannelParameters;
        public final String cid;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate,
                String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile,
                boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog,
                DataChannel.Init dataChannelParameters, String cid) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.saveInputAudioToFile = saveInputAudioToFile;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
            this.enableRtcEventLog = enableRtcEventLog;
            this.dataChannelParameters = dataChannelParameters;
            this.cid = cid;
        }
    }

    /**
     * What the peer connection reports to its user.
     */
    public interface PeerConnectionEvents {
        /**
         * Fires with the codec-reordered answer before setLocalDescription is called on it.
         */
        void onLocalDescriptionCreated(SessionDescription sdp);

        void onLocalDescriptionSet(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        /**
         * Fires on every CONNECTED state, before onConnected or onReConnected.
         */
        void onIceConnected();

        void onIceDisconnected();

        /**
         * ICE connected for the first time.
         */
        void onConnected();

        /**
         * ICE connected again after a disconnect.
         */
        void onReConnected();

        /**
         * The connection failed after it had been connected.
         */
        void onDisconnected(String disconnectedReason);

        /**
         * Each stats round calls both overloads: this one with the legacy StatsReport array, the
         * next with the RTCStatsReport.
         */
        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionStatsReady(RTCStatsReport report);

        /**
         * The connection failed before it was ever connected.
         */
        void onPeerConnectionError(String errorMsg);

        /**
         * Gets "createSDP error: " or "setSDP error: " followed by the library's message.
         */
        void onSDPError(String errorMsg);

        /**
         * Gets the task name, then "-->", then the exception text, for any exception thrown inside
         * an executor task.
         */
        void onThrowPeerExceptionMsg(String msg);
    }

    /**
     * One thread gives FIFO order. Fields used only inside its tasks need no locking.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context appContext;
    private final EglBase rootEglBase;
    private final PeerConnectionParameters peerConnectionParameters;
    private final PeerConnectionEvents events;
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();
    /**
     * Guarded by its own monitor, because createHmDCDevice adds on the caller's thread while close
     * clears on the executor.
     */
    private final List<DataChannel> dataChannels = new ArrayList<>();

    private PeerConnectionFactory factory;
    /**
     * Volatile because it is written on the executor but read by createHmDCDevice on the caller's
     * thread.
     */
    private volatile PeerConnection peerConnection;
    private List<VideoSink> remoteSinks;
    /**
     * Null until the answer is created. onSetSuccess uses it to tell the remote offer's success
     * from the local answer's.
     */
    private SessionDescription localSdp;
    /**
     * Guarded by this, through the synchronized enableStatsEvents.
     */
    private Timer statsTimer;
    /**
     * Written on the executor and read by isICEConnected from any thread.
     */
    private volatile boolean iceConnected;
    /**
     * Only ever set to true. It decides onConnected against onReConnected, and onDisconnected
     * against onPeerConnectionError.
     */
    private boolean everConnected;

    public PeerConnectionClient(Context appContext, EglBase eglBase, PeerConnectionParameters peerConnectionParameters,
                                PeerConnectionEvents events) {
        this.appContext = appContext;
        this.rootEglBase = eglBase;
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = events;
    }

    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        execute("createPeerConnectionFactory", () -> {
            String fieldTrials = peerConnectionParameters.videoFlexfecEnabled ? VIDEO_FLEXFEC_FIELDTRIAL : "";
            // The factory builder may be used only after PeerConnectionFactory.initialize, so this
            // step must come first.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext)
                    .setFieldTrials(fieldTrials).createInitializationOptions());
            // The hardware decoder takes the shared EGL context so that it can decode to textures.
            // The software decoder needs no context.
            VideoDecoderFactory decoderFactory = peerConnectionParameters.videoCodecHwAcceleration
                    ? new MediaCodecVideoDecoderFactory(rootEglBase.getEglBaseContext())
                    : new SoftwareVideoDecoderFactory();
            factory = PeerConnectionFactory.builder().setOptions(options)
                    .setVideoDecoderFactory(decoderFactory).createPeerConnectionFactory();
            LogUtils.i(TAG, "Peer connection factory created, hardware decoding: "
                    + peerConnectionParameters.videoCodecHwAcceleration + ", field trials: " + fieldTrials);
        });
    }

    public void createPeerConnection(List<VideoSink> remoteSinks, List<PeerConnection.IceServer> iceServers) {
        execute("createPeerConnection", () -> {
            this.remoteSinks = remoteSinks;
            // Needs the factory from createPeerConnectionFactory. If that was never called, the
            // NullPointerException is caught by execute and reported through
            // onThrowPeerExceptionMsg.
            peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), pcObserver);
            LogUtils.i(TAG, "Peer connection created with " + iceServers.size() + " ICE servers.");
        });
    }

    public void setRemoteDescription(SessionDescription sdp) {
        // The sdpObserver's onSetSuccess for this call is what starts the answer.
        execute("setRemoteDescription", () -> peerConnection.setRemoteDescription(sdpObserver, sdp));
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        execute("addRemoteIceCandidate", () -> peerConnection.addIceCandidate(candidate));
    }

    public void removeRemoteIceCandidates(IceCandidate[] candidates) {
        execute("removeRemoteIceCandidates", () -> peerConnection.removeIceCandidates(candidates));
    }

    public boolean isICEConnected() {
        return iceConnected;
    }

    /**
     * While enabled, asks for both kinds of stats every periodMs.
     */
    public synchronized void enableStatsEvents(boolean enable, int periodMs) {
        // Cancelling first means a repeated enable replaces the timer instead of leaving two
        // running.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (!enable)
            return;
        // The timer thread only queues the getStats task, so the peer connection is still used
        // from the executor alone.
        statsTimer = new Timer("PeerConnectionStats");
        // Runs first with no delay, then every periodMs. A periodMs of 0 or less makes
        // Timer.schedule throw IllegalArgumentException.
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                execute("getStats", () -> {
                    // Skips rounds that fire before createPeerConnection or after close has
                    // cleared the connection.
                    if (peerConnection == null)
                        return;
                    // The cast on null picks the legacy getStats overload that yields a
                    // StatsReport array.
                    peerConnection.getStats(reports -> events.onPeerConnectionStatsReady(reports), (MediaStreamTrack) null);
                    peerConnection.getStats(report -> events.onPeerConnectionStatsReady(report));
                });
            }
        }, 0, periodMs);
    }

    /**
     * Null before the peer connection exists.
     */
    public HmDCDevice createHmDCDevice(String label) {
        // A local copy keeps the null check and the use on the same instance even if close clears
        // the field in between.
        PeerConnection connection = peerConnection;
        if (connection == null)
            return null;
        // Created on the caller's thread, not on the executor, with default channel settings.
        DataChannel dataChannel = connection.createDataChannel(label, new DataChannel.Init());
        synchronized (dataChannels) {
            dataChannels.add(dataChannel);
        }
        return new HmDCDevice(dataChannel);
    }

    public void close() {
        // Stopped before the teardown is queued. A getStats task already queued still runs first,
        // while the connection exists.
        enableStatsEvents(false, 0);
        execute("close", () -> {
            synchronized (dataChannels) {
                // Channels are closed before the connection they belong to is disposed.
                for (DataChannel dataChannel : dataChannels)
                    dataChannel.close();
                dataChannels.clear();
            }
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
            // createConnect hands its EGL base over to this client, so it is released here.
            rootEglBase.release();
            // Makes isICEConnected report false after teardown.
            iceConnected = false;
            LogUtils.i(TAG, "Peer connection closed.");
        });
        // shutdown lets queued tasks finish, including the teardown above, but from here execute
        // drops every new task. A second close therefore only cancels the timer.
        executor.shutdown();
    }

    /**
     * Runs the task on the executor. An exception in it goes to onThrowPeerExceptionMsg.
     */
    private void execute(String what, Runnable task) {
        if (executor.isShutdown())
            return;
        executor.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                events.onThrowPeerExceptionMsg(what + "-->" + ExceptionUtils.toString(e));
            }
        });
    }

    /**
     * Moves the payloads of the codec to the front of the video section's m line.
     */
    private static String preferCodec(String sdp, String codec) {
        // Collects every payload type whose rtpmap names the codec exactly, with case counting,
        // anywhere in the SDP. Pattern.quote keeps characters in the codec name literal.
        Matcher payloads = Pattern.compile("a=rtpmap:(\\d+) " + Pattern.quote(codec) + "/").matcher(sdp);
        List<String> preferred = new ArrayList<>();
        while (payloads.find())
            preferred.add(payloads.group(1));
        // (?m) makes ^ and $ match per line. Group 1 is "m=video port proto" and group 2 the
        // payload list. \r? keeps a CR out of group 2. Only the first video m line is matched.
        Matcher mLine = Pattern.compile("(?m)^(m=video \\S+ \\S+)((?: \\S+)*)\\r?$").matcher(sdp);
        if (preferred.isEmpty() || !mLine.find()) {
            LogUtils.e(TAG, "No payload of " + codec + " in the video section, the codec order stays.");
            return sdp;
        }
        // Example: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 99" with H264 on 98 and 99 becomes
        // "m=video 9 UDP/TLS/RTP/SAVPF 98 99 96 97".
        StringBuilder line = new StringBuilder(mLine.group(1));
        for (String payload : preferred)
            line.append(' ').append(payload);
        // Group 2 starts with a space, so it is trimmed before the split. Payloads already placed
        // in front are skipped, so none appears twice.
        for (String payload : mLine.group(2).trim().split(" ")) {
            if (!preferred.contains(payload))
                line.append(' ').append(payload);
        }
        // Keeps everything before group 1 and after group 2, so the line ending and all other
        // sections stay unchanged.
        return sdp.substring(0, mLine.start(1)) + line + sdp.substring(mLine.end(2));
    }

    /**
     * Either observer method reaches this on its FAILED state, and each call reports separately.
     */
    private void reportFailure(String reason) {
        iceConnected = false;
        if (everConnected)
            events.onDisconnected(reason);
        else
            events.onPeerConnectionError(reason);
    }

    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Observer callbacks come on the library's thread. Queuing them keeps them in order
            // with the other executor tasks.
            execute("onIceCandidate", () -> events.onIceCandidate(candidate));
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            execute("onIceCandidatesRemoved", () -> events.onIceCandidatesRemoved(candidates));
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            execute("onIceConnectionChange", () -> {
                LogUtils.i(TAG, "IceConnectionState: " + newState);
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    iceConnected = true;
                    events.onIceConnected();
                    // The first CONNECTED sets everConnected and reports onConnected. Every later
                    // one reports onReConnected.
                    if (everConnected) {
                        events.onReConnected();
                    } else {
                        everConnected = true;
                        events.onConnected();
                    }
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    // DISCONNECTED only clears the flag and reports it. Only FAILED counts as a
                    // connection failure.
                    iceConnected = false;
                    events.onIceDisconnected();
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    reportFailure("ICE_CONNECTION_FAILED");
                }
            });
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            execute("onConnectionChange", () -> {
                LogUtils.i(TAG, "PeerConnectionState: " + newState);
                if (newState == PeerConnection.PeerConnectionState.FAILED)
                    reportFailure("PEER_CONNECTION_FAILED");
            });
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            execute("onAddTrack", () -> {
                // Only video tracks are attached, to each sink given to createPeerConnection.
                // Audio tracks are left as they are.
                if (receiver.track() instanceof VideoTrack) {
                    for (VideoSink sink : remoteSinks)
                        ((VideoTrack) receiver.track()).addSink(sink);
                }
            });
        }
    }

    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            execute("onCreateSuccess", () -> {
                // A videoCodec such as "H264 High" becomes "H264", the name rtpmap lines carry.
                // Any other name is used as given.
                String codec = peerConnectionParameters.videoCodec.startsWith("H264") ? "H264"
                        : peerConnectionParameters.videoCodec;
                // Keeps the answer's type and swaps in the reordered description. The same object
                // is reported and then set.
                localSdp = new SessionDescription(sdp.type, preferCodec(sdp.description, codec));
                events.onLocalDescriptionCreated(localSdp);
                peerConnection.setLocalDescription(sdpObserver, localSdp);
            });
        }

        @Override
        public void onSetSuccess() {
            execute("onSetSuccess", () -> {
                // A null localSdp means this success came from the remote offer, so the answer is
                // created next. Otherwise the local answer has been set and is reported.
                if (localSdp == null)
                    peerConnection.createAnswer(sdpObserver, new MediaConstraints());
                else
                    events.onLocalDescriptionSet(localSdp);
            });
        }

        @Override
        public void onCreateFailure(String error) {
            execute("onCreateFailure", () -> events.onSDPError("createSDP error: " + error));
        }

        @Override
        public void onSetFailure(String error) {
            execute("onSetFailure", () -> events.onSDPError("setSDP error: " + error));
        }
    }
}
