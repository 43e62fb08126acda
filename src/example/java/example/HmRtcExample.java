/*
 * Runs one full session of HmRtcAdapter inside a Robolectric test: it starts a local
 * SignalingServer, builds a live Activity, connects, waits for the stream, waits for two stats
 * rounds, sends one message on a data channel, then disconnects and stops the server. Both
 * callbacks print every event they get, and two of them drive the run. onConnected sets the
 * connected flag, and onDelayInfoNeedSend counts statsRounds. The test thread polls these through
 * idleUntil, which keeps idling the main looper so that the adapter's callbacks are delivered
 * between checks.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.haima.hmcp.rtc.widgets.RtcTextureViewRenderer;

import io.socket.client.IO;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.haima.HmDCDevice;
import org.webrtc.haima.HmFrameDelayInfo;
import org.webrtc.haima.HmPlayerCallback;
import org.webrtc.haima.HmRtcAdapter;
import org.webrtc.haima.HmStreamerCallback;

import signaling.SignalingServer;

/**
 * The library's example: a player that connects to the stand-in signaling server, prints what its
 * callbacks get and the first stats rounds, sends one message on a data channel and disconnects.
 * Robolectric is its Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class HmRtcExample {
    /**
     * Written by onConnected and read by the idleUntil loop in run. It is volatile so that the
     * loop sees a write made on another thread.
     */
    private volatile boolean connected;
    /**
     * Counts onDelayInfoNeedSend calls. run waits until it reaches 2 before it opens the data
     * channel.
     */
    private volatile int statsRounds;

    /**
     * Prints each signaling, connection and stats event. Only onConnected and onDelayInfoNeedSend
     * change state that run waits on.
     */
    private final HmStreamerCallback streamer = new HmStreamerCallback() {
        @Override public void onSignalStatus(String status) { print("onSignalStatus " + status); }
        @Override public void onSignalConnected() { print("onSignalConnected"); }
        @Override public void onSignalDisconnected() { print("onSignalDisconnected"); }
        @Override public void onSignalSendMessage(String dst, String type, JSONObject message) { print("onSignalSendMessage " + type + " to " + dst); }
        // An SDP body spans many CRLF-separated lines, so each CRLF becomes " | " to keep the
        // message on one printed line.
        @Override public void onSignalReceiveMessage(String type, String message) { print("onSignalReceiveMessage " + type + " " + message.replace("\r\n", " | ")); }
        @Override public void onCreateAnswer() { print("onCreateAnswer"); }
        @Override public void onConnected() { print("onConnected"); connected = true; }
        @Override public void onConnectFailed(String error) { print("onConnectFailed " + error); }
        @Override public void onDisconnect(String reason) { print("onDisconnect " + reason); }
        @Override public void onRtcError(String error) { print("onRtcError " + error); }
        @Override public void onCatchExceptionMsg(String msg, boolean reportOnly) { print("onCatchExceptionMsg " + msg); }
        @Override public void onDelayInfoNeedSend(HmFrameDelayInfo info) {
            print("onDelayInfoNeedSend rtt " + info.getCurrentRoundTripTime() + " ms, total bitrate " + info.getTotalBitrate()
                    + ", video bitrate " + info.getVideoBitrate() + ", fps " + info.getGameFps() + ", codec " + info.getCodecName());
            // Raised once per stats round, after the round's figures are printed.
            statsRounds++;
        }
    };

    /**
     * Prints each player event and changes no state.
     */
    private final HmPlayerCallback player = new HmPlayerCallback() {
        @Override public void onFrameResolution(long width, long height) { print("onFrameResolution " + width + "x" + height); }
        @Override public void onBitrate(long bitrate) { print("onBitrate " + bitrate); }
        @Override public void onFps(int fps) { print("onFps " + fps); }
        @Override public void onFrameDecode(int decodeTime) { print("onFrameDecode " + decodeTime); }
        @Override public void onIDRArrived(long time) { print("onIDRArrived " + time); }
        @Override public void onIDRDecoded(long time) { print("onIDRDecoded " + time); }
        @Override public void onIDRReadyToRender(long time) { print("onIDRReadyToRender " + time); }
        @Override public void onIDRRendered(long time) { print("onIDRRendered " + time); }
    };

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Idles the main looper, where the adapter delivers its callbacks, until done or ten seconds.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 500 passes with a 20 ms sleep each give at least ten seconds. On timeout it returns
        // without failing, so the prints that follow show whatever state was reached.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        Properties settings = new Properties();
        // The server's real address is always read back through server.url() rather than built
        // from this setting.
        settings.setProperty("signaling.port", "0");
        SignalingServer server = new SignalingServer(settings).start();
        print("signaling server stand-in at " + server.url());

        // setup() takes the Activity through create, start and resume, so initAdapter gets a
        // resumed Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HmRtcAdapter adapter = new HmRtcAdapter();
        adapter.setHmStreamerCallback(streamer);
        adapter.setHmPlayerCallback(player);
        // The same server.url() goes in both address arguments. The room and user ids are fixed
        // strings, and the socket options are the defaults.
        adapter.initAdapter(activity, new RtcTextureViewRenderer(activity), server.url(), server.url(),
                "example-room-1", "example-user", new IO.Options());
        adapter.createConnect();
        // If onConnected never comes within the wait, run carries on and the next print shows the
        // adapter's state.
        idleUntil(() -> connected);
        print("isConnected " + adapter.isConnected() + ", isPlaying " + adapter.isPlaying());

        idleUntil(() -> statsRounds >= 2);
        HmDCDevice device = adapter.createHmDCDevice("example");
        // device is null when the adapter has no live peer connection, and send returns false when
        // the channel is not open. Either case prints false.
        print("data channel sent: " + (device != null && device.send("hello".getBytes(StandardCharsets.UTF_8))));

        // Disconnect comes before server.stop so that the adapter leaves while the server is still
        // reachable.
        adapter.disconnect();
        print("disconnect, isConnected " + adapter.isConnected());
        server.stop();
    }
}
