/*
 * Drives HmRtcAdapter under Robolectric. A CallbackRecorder serves as both streamer and player
 * callback, and a static event recorder collects "id param" strings. connect points the adapter at
 * a port with no server and turns reconnection off, so the socket.io connection fails. The tests
 * then call the adapter's peer-connection and signaling callbacks directly and check the recorder
 * or the adapter's HmFrameDelayInfo. tearDown disconnects and clears the static recorder so one
 * test's state does not leak into the next.
 */
package org.webrtc.haima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;

import com.haima.hmcp.rtc.widgets.RtcTextureViewRenderer;

import io.socket.client.IO;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hmwebrtc.RTCStats;
import org.hmwebrtc.RTCStatsReport;
import org.hmwebrtc.StatsReport;
import org.hmwebrtc.VideoFrame;
import org.hmwebrtc.audio.WebRtcAudioTrack;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * What the adapter does without a signaling server: it is set up and connects to an address where
 * nothing listens, and the peer connection's events are handed in as PeerConnectionClient would.
 */
@RunWith(RobolectricTestRunner.class)
public class HmRtcAdapterTest {
    private final CallbackRecorder recorder = new CallbackRecorder();
    /**
     * Written under its own lock from the static recorder callback, as "id param", e.g. "12200
     * a+b%26c".
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private RtcTextureViewRenderer renderer;
    private HmRtcAdapter adapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        renderer = new RtcTextureViewRenderer(activity);
        // A static hook, so tearDown sets it back to null.
        HmRtcAdapter.setCountlyEventRecorderCallback((id, param) -> {
            synchronized (events) {
                events.add(id + " " + param);
            }
        });
    }

    @After
    public void tearDown() {
        // Tests may already have disconnected, so this relies on disconnect tolerating a second
        // call.
        adapter.disconnect();
        HmRtcAdapter.setCountlyEventRecorderCallback(null);
    }

    private void connect(String roomId) throws Exception {
        String url;
        // Binding port 0 picks a free port, and try-with-resources releases it again, so the URL
        // names a port where nothing listens and the connection ends in connect_error.
        try (ServerSocket closed = new ServerSocket(0)) {
            url = "http://localhost:" + closed.getLocalPort();
        }
        adapter = new HmRtcAdapter();
        adapter.setHmStreamerCallback(recorder);
        adapter.setHmPlayerCallback(recorder);
        IO.Options options = new IO.Options();
        // Without this, socket.io would keep retrying and produce further status callbacks during
        // the test.
        options.reconnection = false;
        adapter.initAdapter(activity, renderer, url, url, roomId, "user", options);
        adapter.createConnect();
    }

    /**
     * Arguments alternate name and value; with an odd count the last name is dropped by the
     * integer division, e.g. 5 arguments give 2 values.
     */
    private static StatsReport report(String type, String... namesAndValues) {
        StatsReport.Value[] values = new StatsReport.Value[namesAndValues.length / 2];
        for (int i = 0; i < values.length; i++)
            values[i] = new StatsReport.Value(namesAndValues[2 * i], namesAndValues[2 * i + 1]);
        return new StatsReport(type, values);
    }

    /**
     * One round of legacy stats: an active candidate pair whose ids are built from pair, plus
     * audio and video ssrc reports. Byte counts are cumulative, and statsRoundsFillTheDelayInfo
     * expects the adapter to report differences between rounds on the same pair.
     */
    private static StatsReport[] round(String pair, long pairBytes, long audioBytes, long videoBytes, String codec) {
        return new StatsReport[] {
                report("googCandidatePair", "googActiveConnection", "true", "bytesReceived", "" + pairBytes,
                        "currentRoundTripTime", "0.045", "localCandidateId", "L" + pair, "remoteCandidateId", "R" + pair),
                report("ssrc", "ssrc", "1", "transportId", "t", "mediaType", "audio", "bytesReceived", "" + audioBytes),
                report("ssrc", "ssrc", "2", "transportId", "t", "googTrackId", "v", "mediaType", "video",
                        "bytesReceived", "" + videoBytes, "googFrameRateReceived", "75", "googFrameRateOutput", "70",
                        "googDecodeMs", "4", "googCodecName", codec)};
    }

    /**
     * Only size and time matter; timeMs is turned into the frame timestamp in nanoseconds, e.g. 16
     * becomes 16000000.
     */
    private static VideoFrame frame(int width, int height, long timeMs) {
        return new VideoFrame(new VideoFrame.Buffer() {
            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }
        }, 0, timeMs * 1_000_000L);
    }

    @Test
    public void initTakesTheCidFromTheRoomId() throws Exception {
        // The cid must be the text of the room id before its first '-', so "abc-12-x" gives "abc".
        connect("abc-12-x");
        adapter.disconnect();
        assertTrue(ShadowLog.getLogsForTag("JankStatisticsTool").get(0).msg.startsWith("cid: abc,"));
    }

    @Test
    public void recordedEventsReachTheRecorderUrlEncoded() throws Exception {
        connect("room");
        assertTrue(HmRtcAdapter.isCountlyEventRecorderCallbackSet());
        // The parameter "a b&c" is expected URL-encoded, as "a+b%26c", under id 12200.
        HmRtcAdapter.nativeCallbackDirectly("onRtcNativeWarning", "a b&c");
        adapter.onReConnected();
        // The predicate ignores the call and watches the events list, so await only serves to idle
        // the main looper until the event arrives.
        recorder.await(call -> events.contains("12200 a+b%26c"));
        assertTrue(events.contains("13451 null"));
    }

    @Test
    public void nativeCallbacksReachThePlayerOrComeBackAsExceptions() throws Exception {
        connect("room");
        // Each name maps to the player callback of the same name, with the string argument parsed
        // into its number.
        HmRtcAdapter.nativeCallbackDirectly("onIDRArrived", "42");
        HmRtcAdapter.nativeCallbackDirectly("onIDRDecoded", "43");
        HmRtcAdapter.nativeCallbackDirectly("onIDRReadyToRender", "44");
        HmRtcAdapter.nativeCallbackDirectly("onIDRRendered", "45");
        recorder.await("onIDRRendered 45");
        assertTrue(recorder.calls().containsAll(List.of("onIDRArrived 42", "onIDRDecoded 43", "onIDRReadyToRender 44")));

        // An unknown name and an unparsable argument both come back as report-only exceptions
        // whose text starts with the call name.
        HmRtcAdapter.nativeCallbackDirectly("onNoSuchCallback", "1");
        recorder.await(call -> call.startsWith("onCatchExceptionMsg true Exception, call: onNoSuchCallback"));
        HmRtcAdapter.nativeCallbackDirectly("onIDRArrived", "x");
        recorder.await(call -> call.startsWith("onCatchExceptionMsg true Exception, call: onIDRArrived"));
        // This name is passed through as a non-report-only exception carrying the argument as its
        // message.
        HmRtcAdapter.nativeCallbackDirectly("onPeerErrorFromWebrtcCpp", "crash");
        recorder.await("onCatchExceptionMsg false crash");
    }

    @Test
    public void errorsReachTheCallbackNamedForThem() throws Exception {
        connect("room");
        // The failed real connection arrives first, as onConnectFailed with connect_error.
        recorder.await("onConnectFailed connect_error");
        // Two error strings are expected to go to onConnectFailed and any other peer error to
        // onRtcError. Channel errors go to onRtcError, SDP errors to onConnectFailed, and channel
        // close to onSignalDisconnected.
        adapter.onPeerConnectionError("ICE_CONNECTION_FAILED");
        adapter.onPeerConnectionError("PEER_CONNECTION_FAILED");
        adapter.onPeerConnectionError("no audio");
        adapter.onChannelError("bad message");
        adapter.onSDPError("bad sdp");
        adapter.onChannelClose();
        adapter.onThrowPeerExceptionMsg("peer exception");
        // Waiting for the last call before checking the rest relies on the calls being delivered
        // in the order they were made.
        recorder.await("onCatchExceptionMsg true peer exception");
        assertTrue(recorder.calls().containsAll(List.of("onConnectFailed ICE_CONNECTION_FAILED",
                "onConnectFailed PEER_CONNECTION_FAILED", "onRtcError no audio", "onRtcError bad message",
                "onConnectFailed bad sdp", "onSignalDisconnected")));

        // PEER_CONNECTION_FAILED only records event 13450, while ICE_CONNECTION_FAILED must also
        // report onLostAllConnection and record 13228.
        adapter.onDisconnected("PEER_CONNECTION_FAILED");
        recorder.await(call -> events.contains("13450 null"));
        assertFalse(recorder.has("onDisconnect onLostAllConnection"));
        adapter.onDisconnected("ICE_CONNECTION_FAILED");
        recorder.await("onDisconnect onLostAllConnection");
        assertTrue(events.contains("13228 null"));
        // forceDisconnectRTC reports the same onLostAllConnection instead of its own reason, so
        // the test waits for a second copy.
        adapter.forceDisconnectRTC("kicked");
        recorder.await(call -> recorder.calls().stream().filter(c -> c.equals("onDisconnect onLostAllConnection")).count() == 2);
    }

    @Test
    public void initAsksForTheCameraAndDisconnectUninstallsIt() throws Exception {
        List<String> asked = new ArrayList<>();
        // connect builds another adapter after this registration, yet the assertion below still
        // expects the CAMERA request.
        adapter = new HmRtcAdapter();
        adapter.registerPermissionHandler(asked::add);
        connect("room");
        assertEquals(List.of(Manifest.permission.CAMERA), asked);
        assertTrue(HmCameraWrapper.getInstance().isInstalled());
        adapter.disconnect();
        assertFalse(HmCameraWrapper.getInstance().isInstalled());

        // After unregistering, a second connect must not ask again, so asked keeps its one entry.
        adapter.unRegisterPermissionHandler();
        adapter.disconnect();
        connect("room");
        assertEquals(1, asked.size());
    }

    @Test
    public void speakerMuteReachesTheAudioTrack() throws Exception {
        connect("room");
        adapter.setSpeakerMute(true);
        // The mute state is read back from the static flag on WebRtcAudioTrack.
        assertTrue(WebRtcAudioTrack.isSpeakerMute());
        adapter.setSpeakerMute(false);
        assertFalse(WebRtcAudioTrack.isSpeakerMute());
    }

    @Test
    public void statsRoundsFillTheDelayInfo() throws Exception {
        connect("room");
        // Before onConnected a round changes nothing, so total bitrate stays 0.
        adapter.onPeerConnectionStatsReady(round("1", 1000, 300, 5000, "H264"));
        // The same info object is read again after later rounds without being fetched anew, so the
        // adapter updates it in place.
        HmFrameDelayInfo info = adapter.getFrameDelayInfo();
        assertEquals(0, info.getTotalBitrate());

        adapter.onConnected();
        adapter.onPeerConnectionStatsReady(round("1", 1000, 300, 5000, "H264"));
        // A round trip of 0.045 s reads as 45 ms. The real frame rate 75 comes from
        // googFrameRateReceived, and the real game fps 70 from googFrameRateOutput.
        assertEquals(45, info.getCurrentRoundTripTime());
        assertEquals(1000, info.getTotalBitrate());
        assertEquals(300, info.getBitrateAudio());
        assertEquals(5000, info.getVideoBitrate());
        assertEquals(62, info.getFrameRateOutput());
        assertEquals(75, info.getRealFrameRateOutput());
        assertEquals(62, info.getGameFps());
        assertEquals(70, info.getGameRealFps());
        // Waits for the decode time (googDecodeMs 4) before checking the other callbacks and the
        // codec of the last delay info sent.
        recorder.await("onFrameDecode 4");
        assertTrue(recorder.calls().containsAll(List.of("onBitrate 5000", "onFps 62")));
        assertEquals("H264", recorder.delayInfos.get(recorder.delayInfos.size() - 1).getCodecName());

        // A second round on the same pair gives differences: total 2500 − 1000 = 1500, audio 500 −
        // 300 = 200, video 8000 − 5000 = 3000. The codec "unknow" leaves H264 in place.
        adapter.onPeerConnectionStatsReady(round("1", 2500, 500, 8000, "unknow"));
        assertEquals(1500, info.getTotalBitrate());
        assertEquals(200, info.getBitrateAudio());
        assertEquals(3000, info.getVideoBitrate());
        assertEquals("H264", info.getCodecName());

        // A new pair id restarts the baseline, so total is the raw 400 rather than a difference
        // from 2500.
        adapter.onPeerConnectionStatsReady(round("2", 400, 500, 8000, "H264"));
        assertEquals(400, info.getTotalBitrate());

        // While disconnected, rounds leave total at 400 and video bitrate reads 0.
        adapter.onDisconnected("ICE_CONNECTION_FAILED");
        adapter.onPeerConnectionStatsReady(round("2", 9000, 900, 9000, "H264"));
        assertEquals(400, info.getTotalBitrate());
        assertEquals(0, info.getVideoBitrate());

        // After reconnecting, the newer report format counts only the best_connection pair: 0.12 s
        // gives 120 ms, and 1400 − 400 gives 1000. The 9000 from the disconnected round did not
        // move the baseline.
        adapter.onReConnected();
        adapter.onPeerConnectionStatsReady(new RTCStatsReport(Map.of(
                "a", new RTCStats("candidate-pair", Map.of("best_connection", false, "currentRoundTripTime", 0.5)),
                "b", new RTCStats("candidate-pair", Map.of("best_connection", true, "currentRoundTripTime", 0.12,
                        "bytesReceived", 1400L, "localCandidateId", "L2", "remoteCandidateId", "R2")))));
        assertEquals(120, info.getCurrentRoundTripTime());
        assertEquals(1000, info.getTotalBitrate());
    }

    @Test
    public void frameResolutionIsReportedOncePerSize() throws Exception {
        connect("room");
        // Two frames of one size must give one report, and a new size another.
        renderer.onFrame(frame(1280, 720, 0));
        renderer.onFrame(frame(1280, 720, 16));
        recorder.await("onFrameResolution");
        renderer.onFrame(frame(1920, 1080, 32));
        recorder.await("onFrameResolution 1920x1080");
        // LinkedHashSet drops repeats while keeping first-seen order, and the count below then
        // shows 1280x720 was reported only once.
        List<String> sizes = new ArrayList<>(new java.util.LinkedHashSet<>(recorder.calls()));
        sizes.removeIf(call -> !call.startsWith("onFrameResolution"));
        assertEquals(List.of("onFrameResolution 1280x720", "onFrameResolution 1920x1080"), sizes);
        assertEquals(1, recorder.calls().stream().filter(c -> c.equals("onFrameResolution 1280x720")).count());
    }

    @Test
    public void unevenFramesGiveJankInTheDelayInfo() throws Exception {
        connect("room");
        adapter.onConnected();
        // Frames arrive 16 ms apart except for gaps of 100 ms (48→148) and 200 ms (196→396). Both
        // gaps are expected to count as jank, 300 ms in total, and only the 200 ms gap as a
        // freeze.
        for (long timeMs : new long[] {0, 16, 32, 48, 148, 164, 180, 196, 396})
            renderer.onFrame(frame(1280, 720, timeMs));
        // An empty round is enough for the jank figures to be filled into the delay info.
        adapter.onPeerConnectionStatsReady(new StatsReport[0]);
        HmFrameDelayInfo info = adapter.getFrameDelayInfo();
        assertEquals(2, info.getJankCount());
        assertEquals(300, info.getJankDuration());
        assertEquals(1, info.getFreezeCount());
        assertEquals(200, info.getFreezeDuration());
    }
}
