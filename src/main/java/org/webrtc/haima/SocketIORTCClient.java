/*
 * Carries WebRTC signaling over a socket.io connection and turns each incoming "message" event
 * into a call on the SignalingEvents given at construction. connectToRoom must run before any send
 * method, because send reads the roomParameters and socket that connectToRoom sets. Connection
 * events pass through status, which logs them and reports them unless preRelease has set released;
 * only then is the matching events callback made. Outgoing messages are JSON objects tagged with
 * type and room id; they are emitted and then reported to events. disconnectFromRoom sends leave
 * while still connected, removes every handler and closes the socket.
 */
package org.webrtc.haima;

import com.haima.hmcp.utils.LogUtils;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hmwebrtc.IceCandidate;
import org.hmwebrtc.PeerConnection;
import org.hmwebrtc.SessionDescription;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.haima.util.ExceptionUtils;

/**
 * The signaling client on socket.io. Every message either way is a "message" event whose JSON
 * names its type: join, answer, candidate, remove-candidates and leave go to the server;
 * ice-servers, offer, candidate, remove-candidates, disconnect and report-event come from it.
 */
public class SocketIORTCClient implements AppRTCClient {
    private static final String TAG = "SocketIORTCClient";
    /**
     * One event name carries traffic both ways; the "type" field inside the JSON tells messages
     * apart.
     */
    private static final String EVENT_MESSAGE = "message";

    private final SignalingEvents events;
    /**
     * Never null, because a null argument is replaced by default IO.Options.
     */
    private final IO.Options options;
    /**
     * Set by connectToRoom; send reads its roomId for every outgoing message.
     */
    private RoomConnectionParameters roomParameters;
    /**
     * Null until connectToRoom and again after disconnectFromRoom, which uses the null to skip a
     * second close.
     */
    private Socket socket;
    // Set by preRelease: from then on nothing is handed to events.
    private volatile boolean released = false;

    public SocketIORTCClient(SignalingEvents events, IO.Options opt) {
        this.events = events;
        this.options = opt != null ? opt : new IO.Options();
    }

    @Override
    public void connectToRoom(RoomConnectionParameters connectionParameters) {
        roomParameters = connectionParameters;
        // IO.socket only builds the client; no connection is opened until socket.connect() at the
        // end of this method.
        socket = IO.socket(URI.create(connectionParameters.serverUrl), options);
        socket.on(Socket.EVENT_CONNECT, args -> {
            if (status(Socket.EVENT_CONNECT))
                events.onChannelConnected();
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
            if (status(Socket.EVENT_CONNECT_ERROR))
                events.onChannelError("connect_error");
        });
        socket.on(Socket.EVENT_DISCONNECT, args -> {
            if (status(Socket.EVENT_DISCONNECT))
                events.onChannelClose();
        });
        // Message events check released directly rather than through status, so they are not
        // logged. Only the first argument is parsed, and a missing argument becomes null, which
        // onMessage reports as a signal exception.
        socket.on(EVENT_MESSAGE, args -> {
            if (!released)
                onMessage(args.length > 0 ? args[0] : null);
        });
        LogUtils.i(TAG, "connect to " + connectionParameters.serverUrl + ", room " + connectionParameters.roomId);
        // Reported synchronously before connect(), so "connecting" reaches events ahead of any
        // connect or connect_error status.
        status("connecting");
        socket.connect();
    }

    /**
     * Reports the status, unless released. True when events are still handed on.
     */
    private boolean status(String status) {
        LogUtils.i(TAG, "signal status: " + status);
        // Logging still happens after release; only the hand-off to events stops, and the false
        // return also keeps the caller's follow-up callback from firing.
        if (released)
            return false;
        events.onChannelConnectStatus(status);
        return true;
    }

    private void onMessage(Object data) {
        // Any failure lands in the catch below and is reported with the raw data and stack trace:
        // data that is not a JSONObject, a missing required field, a wrong type, or an exception
        // thrown by an events callback.
        try {
            JSONObject message = (JSONObject) data;
            String type = message.getString("type");
            switch (type) {
                case "ice-servers": {
                    // Each server must have urls, while username and credential are read with
                    // optString and may be absent.
                    JSONArray servers = message.getJSONArray("iceServers");
                    List<PeerConnection.IceServer> iceServers = new ArrayList<>();
                    for (int i = 0; i < servers.length(); i++) {
                        JSONObject server = servers.getJSONObject(i);
                        iceServers.add(new PeerConnection.IceServer(server.getString("urls"),
                                server.optString("username"), server.optString("credential")));
                    }
                    // onConnectedToRoom is reached only here, once the ICE server list has
                    // arrived.
                    events.onConnectedToRoom(iceServers);
                    break;
                }
                case "offer":
                    events.onRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER,
                            message.getString("sdp")));
                    break;
                case "candidate":
                    events.onRemoteIceCandidate(toCandidate(message.getJSONObject("candidate")));
                    break;
                case "remove-candidates": {
                    JSONArray array = message.getJSONArray("candidates");
                    // Sized from the JSON up front; an empty candidates array still calls
                    // onRemoteIceCandidatesRemoved, with a zero-length array.
                    IceCandidate[] candidates = new IceCandidate[array.length()];
                    for (int i = 0; i < array.length(); i++)
                        candidates[i] = toCandidate(array.getJSONObject(i));
                    events.onRemoteIceCandidatesRemoved(candidates);
                    break;
                }
                case "disconnect":
                    // reason is optional here, while report-event below requires id and treats msg
                    // as optional.
                    events.forceDisconnectRTC(message.optString("reason"));
                    break;
                case "report-event":
                    events.onReportEvent(message.getString("id"), message.optString("msg"));
                    break;
                default:
                    // An unknown type is reported through events rather than thrown, so the
                    // handler keeps running.
                    events.onThrowSignalExceptionMsg("Unknown signal message: " + message);
                    break;
            }
        } catch (Exception e) {
            events.onThrowSignalExceptionMsg("Signal message " + data + "-->" + ExceptionUtils.toString(e));
        }
    }

    /**
     * Reads the same three keys that toJson writes; sdpMLineIndex must be an int, or getInt
     * throws.
     */
    private static IceCandidate toCandidate(JSONObject json) throws JSONException {
        return new IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"), json.getString("candidate"));
    }

    private static JSONObject toJson(IceCandidate candidate) {
        // Building from a Map avoids the checked JSONException that JSONObject.put declares, so
        // toJson can be called without a try block.
        Map<String, Object> json = new HashMap<>();
        json.put("sdpMid", candidate.sdpMid);
        json.put("sdpMLineIndex", candidate.sdpMLineIndex);
        json.put("candidate", candidate.sdp);
        return new JSONObject(json);
    }

    /**
     * Sends a message of the type to the room, with value under key when key is not null, and
     * reports it through onChannelSendMessage.
     */
    private void send(String type, String key, Object value) {
        try {
            JSONObject message = new JSONObject();
            message.put("type", type);
            message.put("room", roomParameters.roomId);
            if (key != null)
                message.put(key, value);
            // The emit still happens after release; only the report to events is skipped.
            socket.emit(EVENT_MESSAGE, message);
            if (!released)
                events.onChannelSendMessage(roomParameters.roomId, type, message);
        } catch (JSONException e) {
            // Only JSON errors are caught here; any other exception from emit or from reading
            // roomParameters reaches the caller.
            events.onThrowSignalExceptionMsg("send " + type + "-->" + ExceptionUtils.toString(e));
        }
    }

    @Override
    public void sendJoinMsgToRoom() {
        send("join", null, null);
    }

    @Override
    public void sendAnswerSdp(SessionDescription sdp) {
        // Only the description text is sent, because the "answer" type already says what kind of
        // SDP it is.
        send("answer", "sdp", sdp.description);
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {
        send("candidate", "candidate", toJson(candidate));
    }

    @Override
    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {
        // Each removed candidate is encoded as toJson does, kept in array order.
        JSONArray array = new JSONArray();
        for (IceCandidate candidate : candidates)
            array.put(toJson(candidate));
        send("remove-candidates", "candidates", array);
    }

    @Override
    public void preRelease() {
        // Only sets the flag; the socket stays open until disconnectFromRoom. Because the field is
        // volatile, the change is visible to the threads that run the socket handlers.
        released = true;
    }

    @Override
    public void disconnectFromRoom() {
        // A call before connectToRoom, or a second call, does nothing.
        if (socket == null)
            return;
        // leave is sent only on a live connection, and send still reports it to events unless
        // released.
        if (socket.connected())
            send("leave", null, null);
        // Removing every handler before close keeps the disconnect that close causes from reaching
        // onChannelClose.
        socket.off();
        socket.close();
        socket = null;
    }
}
