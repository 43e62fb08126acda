/*
 * Stand-in for the WebRTC engine (org.hmwebrtc), which cannot be had here: no media flows.
 */
package org.hmwebrtc;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The peer connection. It answers an offer with the offer's own sections, keeping the video
 * payloads that its decoders take; once the local description is set it gathers a host candidate
 * and one server-reflexive candidate per ICE server; ICE connects when both descriptions are set
 * and a remote candidate has been added, and disconnects when the last one is removed. Stats come
 * from this state.
 */
public class PeerConnection {
    public enum IceConnectionState { CONNECTED, DISCONNECTED, FAILED }

    public enum PeerConnectionState { CONNECTED, DISCONNECTED, FAILED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.urls = Arrays.asList(uri);
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final String CRLF = "\r\n";
    private static final List<String> VIDEO_HELPERS = Arrays.asList("rtx", "red", "ulpfec");

    private final RTCConfiguration config;
    private final Observer observer;
    private final Set<String> videoCodecs = new HashSet<>();
    private final boolean flexfec;
    private final String address = InetAddress.getLoopbackAddress().getHostAddress();
    private final int port = ThreadLocalRandom.current().nextInt(40000, 60000);
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final List<String> remoteKinds = new ArrayList<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceCandidate hostCandidate;
    private String codecName = "";
    private boolean connected;
    private boolean closed;

    PeerConnection(RTCConfiguration config, Observer observer, VideoCodecInfo[] codecs, boolean flexfec) {
        this.config = config;
        this.observer = observer;
        this.flexfec = flexfec;
        for (VideoCodecInfo codec : codecs)
            videoCodecs.add(codec.name);
    }

    /**
     * In this stub the description is applied synchronously and the observer is called before this
     * returns, unlike WebRTC, which applies it asynchronously and reports on its signaling thread.
     */
    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String[] sections = sdp.description.split(CRLF + "(?=m=)");
        if (closed || !sdp.description.startsWith("v=0") || sections.length < 2) {
            sdpObserver.onSetFailure("SessionDescription is NULL or cannot be parsed.");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        for (int i = 1; i < sections.length; i++) {
            String kind = sections[i].substring(2, sections[i].indexOf(' '));
            remoteKinds.add(kind);
            if ("video".equals(kind))
                observer.onAddTrack(new RtpReceiver(new VideoTrack()), new MediaStream[0]);
        }
        updateConnection();
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
            return;
        }
        String[] sections = remoteDescription.description.split(CRLF + "(?=m=)");
        StringBuilder answer = new StringBuilder("v=0" + CRLF + "o=- " + System.nanoTime() + " 2 IN IP4 "
                + address + CRLF + "s=-" + CRLF + "t=0 0" + CRLF);
        for (String line : sections[0].split(CRLF)) {
            if (line.startsWith("a=group:"))
                answer.append(line).append(CRLF);
        }
        try {
            for (int i = 1; i < sections.length; i++)
                answer.append(answerSection(sections[i]));
        } catch (IllegalArgumentException e) {
            sdpObserver.onCreateFailure(e.getMessage());
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer.toString()));
    }

    private String answerSection(String section) {
        String[] lines = section.split(CRLF);
        String[] mLine = lines[0].split(" ");
        boolean video = "m=video".equals(mLine[0]);
        Set<String> dropped = new HashSet<>();
        boolean decodable = !video;
        for (String line : lines) {
            if (!video || !line.startsWith("a=rtpmap:"))
                continue;
            String payload = line.substring(9, line.indexOf(' '));
            String codec = line.substring(line.indexOf(' ') + 1, line.indexOf('/'));
            if (videoCodecs.contains(codec.toUpperCase()))
                decodable = true;
            else if (!VIDEO_HELPERS.contains(codec) && !(flexfec && "flexfec-03".equals(codec)))
                dropped.add(payload);
        }
        if (!decodable)
            throw new IllegalArgumentException("Failed to set remote video description: no codec to decode.");

        StringBuilder answer = new StringBuilder(mLine[0] + " " + mLine[1] + " " + mLine[2]);
        for (int i = 3; i < mLine.length; i++) {
            if (!dropped.contains(mLine[i]))
                answer.append(' ').append(mLine[i]);
        }
        // The ICE credentials are fixed in this stub, whereas WebRTC generates random ones for
        // each session.
        answer.append(CRLF).append("a=ice-ufrag:hmst").append(CRLF).append("a=ice-pwd:hmstandinpeerconnection")
                .append(CRLF).append("a=setup:active").append(CRLF);
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            if (line.matches("a=(ice-ufrag|ice-pwd|setup|candidate|end-of-candidates).*"))
                continue;
            if (line.matches("a=(sendonly|sendrecv|recvonly|inactive)")) {
                answer.append("a=recvonly").append(CRLF);
                continue;
            }
            String[] attribute = line.split("[: ]");
            if (line.matches("a=(rtpmap|fmtp|rtcp-fb):.*") && dropped.contains(attribute[1]))
                continue;
            answer.append(line).append(CRLF);
        }
        return answer.toString();
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed || remoteDescription == null) {
            sdpObserver.onSetFailure("SetLocalDescription called in a wrong state.");
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        codecName = negotiatedVideoCodec(sdp.description);

        String mid = sdp.description.replaceFirst("(?s).*?a=mid:(\\S+).*", "$1");
        // Candidates here are built from the loopback address and a random port and reported
        // synchronously, instead of being gathered from the network interfaces and ICE servers as
        // WebRTC does.
        hostCandidate = new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 " + address + " " + port
                + " typ host generation 0");
        observer.onIceCandidate(hostCandidate);
        int foundation = 2;
        for (IceServer server : config.iceServers) {
            observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:" + foundation++ + " 1 udp 1686052607 "
                    + address + " " + (port + foundation) + " typ srflx raddr " + address + " rport " + port
                    + " generation 0"));
        }
        updateConnection();
    }

    /**
     * The codec of the first payload of the answer's video section.
     */
    private static String negotiatedVideoCodec(String description) {
        for (String section : description.split(CRLF + "(?=m=)")) {
            if (!section.startsWith("m=video"))
                continue;
            String payload = section.split(CRLF)[0].split(" ")[3];
            return section.replaceFirst("(?s).*a=rtpmap:" + payload + " ([^/]+)/.*", "$1");
        }
        return "";
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null)
            return false;
        remoteCandidates.add(candidate);
        updateConnection();
        return true;
    }

    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        for (IceCandidate candidate : candidates)
            remoteCandidates.removeIf(c -> c.sdp.equals(candidate.sdp));
        updateConnection();
        return true;
    }

    private void updateConnection() {
        // ICE counts as connected here once both descriptions and one remote candidate are
        // present, while WebRTC runs connectivity checks before it reports CONNECTED.
        boolean nowConnected = !closed && localDescription != null && remoteDescription != null
                && !remoteCandidates.isEmpty();
        if (nowConnected == connected)
            return;
        connected = nowConnected;
        if (connected) {
            for (DataChannel channel : dataChannels)
                channel.open();
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        } else {
            observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
            observer.onConnectionChange(PeerConnectionState.DISCONNECTED);
        }
    }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        if (connected)
            channel.open();
        dataChannels.add(channel);
        return channel;
    }

    public void getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        List<StatsReport> reports = new ArrayList<>();
        synchronized (this) {
            if (connected) {
                // Every value here is a fixed zero or true, unlike WebRTC, which reports measured
                // traffic and round-trip times.
                reports.add(new StatsReport("googCandidatePair", new StatsReport.Value[] {
                        new StatsReport.Value("googActiveConnection", "true"),
                        new StatsReport.Value("bytesReceived", "0"),
                        new StatsReport.Value("currentRoundTripTime", "0"),
                        new StatsReport.Value("localCandidateId", candidateId(hostCandidate)),
                        new StatsReport.Value("remoteCandidateId", candidateId(remoteCandidates.get(0)))}));
            }
            for (String kind : remoteKinds) {
                if ("audio".equals(kind)) {
                    reports.add(new StatsReport("ssrc", new StatsReport.Value[] {
                            new StatsReport.Value("ssrc", "1"), new StatsReport.Value("transportId", "0"),
                            new StatsReport.Value("mediaType", kind), new StatsReport.Value("bytesReceived", "0"),
                            new StatsReport.Value("audioOutputLevel", "0")}));
                } else if ("video".equals(kind)) {
                    reports.add(new StatsReport("ssrc", new StatsReport.Value[] {
                            new StatsReport.Value("ssrc", "2"), new StatsReport.Value("transportId", "0"),
                            new StatsReport.Value("googTrackId", "video"), new StatsReport.Value("mediaType", kind),
                            new StatsReport.Value("bytesReceived", "0"),
                            new StatsReport.Value("googFrameRateReceived", "0"),
                            new StatsReport.Value("googCodecName", codecName)}));
                }
            }
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> stats = new HashMap<>();
        synchronized (this) {
            if (connected) {
                Map<String, Object> members = new HashMap<>();
                members.put("best_connection", true);
                members.put("currentRoundTripTime", 0.0);
                members.put("bytesReceived", 0L);
                members.put("localCandidateId", candidateId(hostCandidate));
                members.put("remoteCandidateId", candidateId(remoteCandidates.get(0)));
                stats.put("CP", new RTCStats("candidate-pair", members));
            }
        }
        callback.onStatsDelivered(new RTCStatsReport(stats));
    }

    private static String candidateId(IceCandidate candidate) {
        return "RTCIceCandidate_" + Integer.toHexString(candidate.sdp.hashCode());
    }

    /**
     * This stub only flags the connection as closed and closes its data channels; WebRTC also
     * releases the native connection.
     */
    public synchronized void dispose() {
        closed = true;
        connected = false;
        for (DataChannel channel : dataChannels)
            channel.close();
    }
}
