/*
 * Robolectric tests that drive HmRtcAdapter through its connect lifecycle against a local
 * SignalingServer. They check what reaches the server and the registered callbacks: the offer and
 * answer, the candidates, the codec choice, data channel sends, disconnects and stats. Each test
 * builds its server from the settings and calls connect, which makes a fresh adapter and
 * CallbackRecorder. It then blocks on recorder.await for the callbacks it expects. tearDown
 * disconnects the adapter, stops the server and resets the static HmRtcGlobalConfig fields that
 * tests change, so no state carries into the next test.
 */
package org.webrtc.haima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.haima.hmcp.rtc.widgets.RtcTextureViewRenderer;

import io.socket.client.IO;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import signaling.SignalingServer;

/**
 * Connecting through HmRtcAdapter, against the stand-in signaling server over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class HmRtcConnectTest {
    private static final String ROOM = "cid7-room-1";

    private final Properties settings = new Properties();
    private SignalingServer server;
    private Activity activity;
    private HmRtcAdapter adapter;
    private CallbackRecorder recorder;

    @Before
    public void setUp() {
        // Tests that add settings, such as the codec, must do so before startServer, since
        // startServer hands this object to the server.
        settings.setProperty("signaling.port", "0");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (adapter != null)
            adapter.disconnect();
        if (server != null)
            server.stop();
        // These HmRtcGlobalConfig fields are static, so without this reset a test that turns on
        // H265 or drops candidates would change the tests that run after it.
        HmRtcGlobalConfig.rtcOpenH265 = false;
        HmRtcGlobalConfig.dropClientCandidateRooms.clear();
    }

    private void connect(String serverUrl) {
        adapter = new HmRtcAdapter();
        recorder = new CallbackRecorder();
        adapter.setHmStreamerCallback(recorder);
        adapter.setHmPlayerCallback(recorder);
        IO.Options options = new IO.Options();
        // With socket.io reconnection off, the client does not retry a failed connection attempt,
        // which noServerReachesConnectFailed relies on to see the error.
        options.reconnection = false;
        adapter.initAdapter(activity, new RtcTextureViewRenderer(activity), serverUrl, serverUrl, ROOM, "user", options);
        adapter.createConnect();
    }

    private void startServer() throws Exception {
        server = new SignalingServer(settings).start();
    }

    @Test
    public void createConnectSignalsAnswersAndConnects() throws Exception {
        startServer();
        connect(server.url());
        recorder.await("onConnected");
        assertTrue(recorder.has("onSignalConnected"));
        assertTrue(recorder.has("onSignalSendMessage " + ROOM + " join"));
        assertTrue(recorder.has("onCreateAnswer"));
        String offer = recorder.await("onSignalReceiveMessage offer ");
        assertTrue(offer, offer.contains("m=video 9 UDP/TLS/RTP/SAVPF 96") && offer.contains("a=rtpmap:96 H264/90000"));
        assertTrue(adapter.isConnected());
        assertTrue(adapter.isPlaying());

        // The answer must still list payload 97 beside 96 on its video line, and its direction
        // must be receive-only.
        String answer = server.answer(ROOM);
        assertTrue(answer, answer.contains("m=video 9 UDP/TLS/RTP/SAVPF 96 97\r\n") && answer.contains("a=recvonly"));
        // Waits until exactly two candidates have reached the server, then checks that both are
        // server-reflexive, so no host candidate was among them.
        recorder.await(call -> server.candidates(ROOM).size() == 2);
        for (String candidate : server.candidates(ROOM))
            assertTrue(candidate, candidate.contains(" typ srflx "));
    }

    @Test
    public void droppedClientCandidatesReachNoServer() throws Exception {
        HmRtcGlobalConfig.dropClientCandidateRooms.add(ROOM);
        startServer();
        connect(server.url());
        recorder.await("onConnected");
        // Nothing signals that no candidate will come, so the test waits a fixed 200 ms after
        // connecting before checking that the server got none.
        Thread.sleep(200);
        assertEquals(List.of(), server.candidates(ROOM));
    }

    @Test
    public void h265IsAnsweredOnlyWhenTurnedOn() throws Exception {
        settings.setProperty("signaling.codec", "H265");
        startServer();
        connect(server.url());
        // With the server offering H265 and rtcOpenH265 still off, connecting fails with the
        // no-codec error; disconnect clears this adapter before the next connect replaces it.
        assertTrue(recorder.await("onConnectFailed ").contains("no codec to decode"));
        adapter.disconnect();

        // Set before the second connect, so the new adapter sees it and the answer names H265 for
        // payload 96.
        HmRtcGlobalConfig.rtcOpenH265 = true;
        connect(server.url());
        recorder.await("onConnected");
        assertTrue(server.answer(ROOM).contains("a=rtpmap:96 H265/90000"));
    }

    @Test
    public void dataChannelDeviceSendsOnceConnected() throws Exception {
        startServer();
        // An adapter that was never initialized or connected has no data channel device to give.
        assertNull(new HmRtcAdapter().createHmDCDevice("input"));
        connect(server.url());
        recorder.await("onConnected");
        HmDCDevice device = adapter.createHmDCDevice("input");
        assertNotNull(device);
        assertTrue(device.send("tap".getBytes(StandardCharsets.UTF_8)));
        device.close();
        // After close, the same device refuses to send.
        assertFalse(device.send("tap".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void disconnectLeavesTheRoomAndANewInitConnectsAgain() throws Exception {
        startServer();
        connect(server.url());
        recorder.await("onConnected");
        adapter.disconnect();
        assertFalse(adapter.isConnected());
        assertNull(adapter.createHmDCDevice("input"));
        // Waits until the server no longer has the room, so the second connect joins it afresh.
        recorder.await(call -> !server.hasRoom(ROOM));

        connect(server.url());
        recorder.await("onConnected");
        assertTrue(adapter.isConnected());
    }

    @Test
    public void serverDisconnectOrderReachesOnDisconnect() throws Exception {
        startServer();
        connect(server.url());
        recorder.await("onConnected");
        server.disconnectRoom(ROOM, "kicked");
        recorder.await("onDisconnect onLostAllConnection");
    }

    @Test
    public void noServerReachesConnectFailed() throws Exception {
        startServer();
        String url = server.url();
        // The url of a stopped server has nothing listening; setting server to null keeps tearDown
        // from stopping it a second time.
        server.stop();
        server = null;
        connect(url);
        recorder.await("onConnectFailed connect_error");
    }

    @Test
    public void statsRoundsReachTheCallerOnceConnected() throws Exception {
        startServer();
        connect(server.url());
        recorder.await("onConnected");
        // Both stats callbacks are awaited before the first delay info's codec is read, so at
        // least one round has been delivered.
        recorder.await("onDelayInfoNeedSend");
        recorder.await("onFps ");
        assertEquals("H264", recorder.delayInfos.get(0).getCodecName());
    }
}
