package org.webrtc.haima;

import java.util.List;

import org.hmwebrtc.IceCandidate;
import org.hmwebrtc.PeerConnection;
import org.hmwebrtc.SessionDescription;
import org.json.JSONObject;

/**
 * The signaling client: joins a room on the signaling server and carries the SDP and the ICE
 * candidates between this client and the cloud device.
 */
public interface AppRTCClient {

    /**
     * Where the signaling server is and which room to join.
     */
    class RoomConnectionParameters {
        public final String serverUrl;
        public final String roomId;
        public final String url;

        public RoomConnectionParameters(String serverUrl, String roomId, String url) {
            this.serverUrl = serverUrl;
            this.roomId = roomId;
            this.url = url;
        }
    }

    void connectToRoom(RoomConnectionParameters connectionParameters);

    void sendJoinMsgToRoom();

    void sendAnswerSdp(SessionDescription sdp);

    void sendLocalIceCandidate(IceCandidate candidate);

    void sendLocalIceCandidateRemovals(IceCandidate[] candidates);

    /**
     * Stops handing events on, ahead of disconnectFromRoom.
     */
    void preRelease();

    void disconnectFromRoom();

    /**
     * What the signaling channel reports to its user.
     */
    interface SignalingEvents {
        void onConnectedToRoom(List<PeerConnection.IceServer> iceServers);

        void onRemoteDescription(SessionDescription sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);

        void forceDisconnectRTC(String reason);

        void onReportEvent(String id, String msg);

        void onThrowSignalExceptionMsg(String msg);

        void onChannelConnectStatus(String connectStatus);

        void onChannelConnected();

        void onChannelClose();

        void onChannelError(String description);

        void onChannelSendMessage(String dst, String messageType, JSONObject message);
    }
}
