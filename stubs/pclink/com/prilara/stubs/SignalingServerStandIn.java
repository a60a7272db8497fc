// Stand-in for the signaling server between the phone app and the PC client (socket.io, netty-socketio).
// Clients join the room of their account ("join" {roomId, role: "android"|"pc"}); the server relays
// "signaling-message" and "import-url-request" to the other clients of the room, and sends every client of
// the room "room-status" {roomId, pcOnline, androidOnline} whenever someone joins or leaves.
// Start: java -cp <test class path> com.prilara.stubs.SignalingServerStandIn --port <port> [--host 127.0.0.1]
package com.prilara.stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.LinkedHashMap;
import java.util.Map;

public class SignalingServerStandIn {

    private final SocketIOServer server;

    public SignalingServerStandIn(String host, int port) {
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        server = new SocketIOServer(config);

        server.addEventListener("join", Map.class, (client, data, ack) -> {
            String roomId = String.valueOf(data.get("roomId"));
            String role = String.valueOf(data.get("role"));
            String previous = client.get("roomId");
            if (previous != null && !previous.equals(roomId)) {
                client.leaveRoom(previous);
                sendRoomStatus(previous, client);
            }
            client.set("roomId", roomId);
            client.set("role", role);
            client.joinRoom(roomId);
            log("join " + role + " -> " + roomId);
            sendRoomStatus(roomId, null);
        });
        server.addEventListener("signaling-message", Map.class, (client, data, ack) -> relay(client, "signaling-message", data));
        server.addEventListener("import-url-request", Map.class, (client, data, ack) -> relay(client, "import-url-request", data));
        server.addDisconnectListener(client -> {
            String roomId = client.get("roomId");
            if (roomId != null) {
                log("leave " + client.get("role") + " <- " + roomId);
                client.leaveRoom(roomId);
                sendRoomStatus(roomId, client);
            }
        });
    }

    /** Sends the message to every other client in the sender's room. */
    private void relay(SocketIOClient from, String event, Object data) {
        String roomId = from.get("roomId");
        if (roomId == null) {
            log("drop " + event + " from a client that joined no room");
            return;
        }
        server.getRoomOperations(roomId).sendEvent(event, from, data);
    }

    /** Tells every client of the room whether the PC and the phone of this account are there. */
    private void sendRoomStatus(String roomId, SocketIOClient leaving) {
        boolean pc = false;
        boolean android = false;
        for (SocketIOClient c : server.getRoomOperations(roomId).getClients()) {
            if (leaving != null && c.getSessionId().equals(leaving.getSessionId())) continue;
            String role = c.get("role");
            if ("pc".equals(role)) pc = true;
            if ("android".equals(role)) android = true;
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("roomId", roomId);
        status.put("pcOnline", pc);
        status.put("androidOnline", android);
        for (SocketIOClient c : server.getRoomOperations(roomId).getClients()) {
            if (leaving != null && c.getSessionId().equals(leaving.getSessionId())) continue;
            c.sendEvent("room-status", status);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    private static void log(String s) {
        System.out.println("[signaling] " + s);
    }

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int port = -1;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--host".equals(args[i])) host = args[i + 1];
            if ("--port".equals(args[i])) port = Integer.parseInt(args[i + 1]);
        }
        if (port <= 0) {
            System.err.println("usage: SignalingServerStandIn --port <port> [--host <host>]");
            System.exit(2);
        }
        SignalingServerStandIn s = new SignalingServerStandIn(host, port);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("SIGNALING_READY http://" + host + ":" + port);
        Thread.currentThread().join();
    }
}
