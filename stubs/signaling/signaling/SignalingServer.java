/*
 * Stand-in for the cloud's signaling server and its cloud device, which cannot be had here: a
 * socket.io server on netty-socketio that speaks the messages of SocketIORTCClient.
 */
package signaling;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * On a join it sends the ICE servers of its settings (a STUN and a TURN address) and an offer that
 * it composes: an opus audio section, a video section in the codec of its settings and a data
 * channel section. It keeps the answer and the candidates that it receives, sends a candidate of
 * its own once it holds the answer, and can order a room to disconnect.
 *
 * Settings (system properties when run alone): signaling.host (127.0.0.1), signaling.port (8090;
 * 0 takes a free port), signaling.codec (H264), signaling.stun, signaling.turn,
 * signaling.turn.username, signaling.turn.credential.
 */
public class SignalingServer {
    private static final String CRLF = "\r\n";

    /**
     * What the server holds of one joined room.
     */
    private static class Room {
        final SocketIOClient client;
        final List<String> candidates = new CopyOnWriteArrayList<>();
        volatile String answer;

        Room(SocketIOClient client) {
            this.client = client;
        }
    }

    private final Properties settings;
    private final String host;
    private final int port;
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final SocketIOServer server;

    public SignalingServer(Properties settings) throws IOException {
        this.settings = settings;
        host = settings.getProperty("signaling.host", "127.0.0.1");
        int configuredPort = Integer.parseInt(settings.getProperty("signaling.port", "8090"));
        port = configuredPort != 0 ? configuredPort : freePort();
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addEventListener("message", Map.class, (client, data, ack) -> onMessage(client, data));
        server.addDisconnectListener(client -> rooms.values().removeIf(room -> room.client == client));
    }

    /**
     * netty-socketio does not report the port that it bound for 0, so a free one is found first.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public SignalingServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    public String url() {
        return "http://" + host + ":" + port;
    }

    public boolean hasRoom(String roomId) {
        return rooms.containsKey(roomId);
    }

    public String answer(String roomId) {
        Room room = rooms.get(roomId);
        return room == null ? null : room.answer;
    }

    public List<String> candidates(String roomId) {
        Room room = rooms.get(roomId);
        return room == null ? List.of() : room.candidates;
    }

    /**
     * Orders the client in the room to disconnect.
     */
    public void disconnectRoom(String roomId, String reason) {
        Room room = rooms.get(roomId);
        if (room != null)
            room.client.sendEvent("message", Map.of("type", "disconnect", "reason", reason));
    }

    @SuppressWarnings("unchecked")
    private void onMessage(SocketIOClient client, Map<String, Object> message) {
        String roomId = String.valueOf(message.get("room"));
        Room room = rooms.get(roomId);
        switch (String.valueOf(message.get("type"))) {
            case "join":
                rooms.put(roomId, new Room(client));
                client.sendEvent("message", Map.of("type", "ice-servers", "iceServers", List.of(
                        Map.of("urls", settings.getProperty("signaling.stun", "stun:" + host + ":3478")),
                        Map.of("urls", settings.getProperty("signaling.turn", "turn:" + host + ":3478"),
                                "username", settings.getProperty("signaling.turn.username", "cloud"),
                                "credential", settings.getProperty("signaling.turn.credential", "device")))));
                client.sendEvent("message", Map.of("type", "offer", "sdp", offer()));
                break;
            case "answer":
                if (room == null || room.answer != null)
                    break;
                room.answer = String.valueOf(message.get("sdp"));
                client.sendEvent("message", Map.of("type", "candidate", "candidate", Map.of("sdpMid", "0",
                        "sdpMLineIndex", 0, "candidate", "candidate:1 1 udp 2122260223 " + host + " " + port
                                + " typ host generation 0")));
                break;
            case "candidate":
                if (room != null)
                    room.candidates.add(String.valueOf(((Map<String, Object>) message.get("candidate")).get("candidate")));
                break;
            case "remove-candidates":
                if (room != null) {
                    for (Object candidate : (List<Object>) message.get("candidates"))
                        room.candidates.remove(String.valueOf(((Map<String, Object>) candidate).get("candidate")));
                }
                break;
            case "leave":
                rooms.remove(roomId);
                break;
            default:
                break;
        }
    }

    private String offer() {
        String codec = settings.getProperty("signaling.codec", "H264");
        return "v=0" + CRLF + "o=- " + System.nanoTime() + " 2 IN IP4 " + host + CRLF + "s=-" + CRLF + "t=0 0" + CRLF
                + "a=group:BUNDLE 0 1 2" + CRLF
                + section("audio 9 UDP/TLS/RTP/SAVPF 111", 0, "a=sendonly", "a=rtpmap:111 opus/48000/2",
                        "a=fmtp:111 minptime=10;useinbandfec=1")
                + section("video 9 UDP/TLS/RTP/SAVPF 96 97 98", 1, "a=sendonly", "a=rtpmap:96 " + codec + "/90000",
                        "a=rtcp-fb:96 nack", "a=rtcp-fb:96 nack pli", "a=rtpmap:97 rtx/90000", "a=fmtp:97 apt=96",
                        "a=rtpmap:98 flexfec-03/90000")
                + section("application 9 UDP/DTLS/SCTP webrtc-datachannel", 2, "a=sctp-port:5000");
    }

    private static String section(String media, int mid, String... attributes) {
        StringBuilder section = new StringBuilder("m=" + media + CRLF + "c=IN IP4 0.0.0.0" + CRLF
                + "a=ice-ufrag:cloud" + CRLF + "a=ice-pwd:clouddevicestandinpassword" + CRLF
                + "a=setup:actpass" + CRLF + "a=mid:" + mid + CRLF);
        for (String attribute : attributes)
            section.append(attribute).append(CRLF);
        return section.toString();
    }

    /**
     * Runs the server alone with the settings from system properties, until it is stopped.
     */
    public static void main(String[] args) throws Exception {
        SignalingServer server = new SignalingServer(System.getProperties()).start();
        System.out.println("Signaling server stand-in at " + server.url());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
