// Stand-in for the PC client, in a JVM of its own (webrtc-java, socket.io client).
// It joins the account's room on the signaling server, answers the phone's WebRTC offer, receives files by the
// phone's FileTransferService protocol (command, metadata, binary chunks, finish) into the folder it is given and
// acks them (ack-metadata, ack-progress, file-received, ack-finish), reports the folder's disk space (disk-space),
// and answers summarize, ASR, result/transcription, polish, translate, subtitle and link-import requests with the
// messages the phone's PCResultHandler reads (progress, result, asr_transcribe_result, polish-result,
// translate-result, error). Answers go over the data channel when it is open, else over signaling as oob-message.
// Start: java -cp <test class path> com.prilara.stubs.PcClientStandIn --signaling <url> --room <uid> --folder <dir>
package com.prilara.stubs;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PcClientStandIn {

    static final int CHUNK_SIZE = 16384;
    /** An ack-progress goes out every this many chunks, and when the file is complete. */
    static final int PROGRESS_ACK_EVERY = 16;
    /** The same request arriving again within this time (data channel and signaling copies) is answered once. */
    static final long DUPLICATE_WINDOW_MS = 60_000;

    private final String signalingUrl;
    private final String roomId;
    private final File folder;

    /** Signaling, data channel and file handling run in order on this thread. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Link downloads run here so they do not hold up transfers. */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();

    private Socket socket;
    private PeerConnectionFactory factory;
    private RTCPeerConnection peer;
    private volatile RTCDataChannel channel;
    private boolean remoteSet = false;
    private final List<RTCIceCandidate> pendingCandidates = new ArrayList<>();

    private String pendingMode;
    private Incoming incoming;
    private final Map<String, Received> receivedByName = new HashMap<>();
    private final Map<String, Received> receivedByTask = new HashMap<>();
    private final Map<String, Long> handled = new HashMap<>();

    /** A file being received. */
    private static class Incoming {
        String name;
        long size;
        String taskId;
        String mode;
        String androidPath;
        String androidMediaId;
        File part;
        FileOutputStream out;
        long bytes;
        int chunks;
        boolean done;
    }

    /** A file received completely. */
    private static class Received {
        String name;
        File file;
        long size;
        String sha256;
    }

    public PcClientStandIn(String signalingUrl, String roomId, File folder) {
        this.signalingUrl = signalingUrl;
        this.roomId = roomId;
        this.folder = folder;
    }

    public void start() throws Exception {
        folder.mkdirs();
        factory = new PeerConnectionFactory(new HeadlessAudioDeviceModule());
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = true;
        socket = IO.socket(signalingUrl, options);
        socket.on(Socket.EVENT_CONNECT, args -> executor.execute(() -> {
            JSONObject join = new JSONObject();
            put(join, "roomId", roomId);
            put(join, "role", "pc");
            socket.emit("join", join);
            System.out.println("PC_READY room=" + roomId + " folder=" + folder.getAbsolutePath());
        }));
        socket.on("room-status", args -> executor.execute(() -> {
            JSONObject status = (JSONObject) args[0];
            if (!status.optBoolean("androidOnline", false)) closePeer();
        }));
        socket.on("signaling-message", args -> executor.execute(() -> onSignaling((JSONObject) args[0])));
        socket.on("import-url-request", args -> executor.execute(() -> importUrl((JSONObject) args[0])));
        socket.connect();
    }

    // ------------------------------------------------------------------ signaling and peer

    private void onSignaling(JSONObject msg) {
        String type = msg.optString("type");
        switch (type) {
            case "offer":
                onOffer(msg.optString("sdp"));
                break;
            case "ice-candidate": {
                JSONObject c = msg.optJSONObject("candidate");
                if (c == null || peer == null) break;
                RTCIceCandidate candidate = new RTCIceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"),
                        c.optString("candidate"));
                if (remoteSet) peer.addIceCandidate(candidate);
                else pendingCandidates.add(candidate);
                break;
            }
            case "oob-message": {
                JSONObject data = msg.optJSONObject("data");
                if (data != null) onRequest(data);
                break;
            }
            default:
                onRequest(msg);
        }
    }

    private void onOffer(String sdp) {
        closePeer();
        final RTCPeerConnection[] holder = new RTCPeerConnection[1];
        RTCPeerConnection pc = factory.createPeerConnection(new RTCConfiguration(), new PeerConnectionObserver() {
            @Override
            public void onIceCandidate(RTCIceCandidate candidate) {
                executor.execute(() -> {
                    if (holder[0] != peer) return;
                    JSONObject c = new JSONObject();
                    put(c, "candidate", candidate.sdp);
                    put(c, "sdpMid", candidate.sdpMid);
                    put(c, "sdpMLineIndex", candidate.sdpMLineIndex);
                    JSONObject msg = new JSONObject();
                    put(msg, "type", "ice-candidate");
                    put(msg, "candidate", c);
                    put(msg, "roomId", roomId);
                    socket.emit("signaling-message", msg);
                });
            }

            @Override
            public void onDataChannel(RTCDataChannel dc) {
                executor.execute(() -> {
                    if (holder[0] != peer) return;
                    attachChannel(dc);
                });
            }
        });
        holder[0] = pc;
        peer = pc;
        remoteSet = false;
        pendingCandidates.clear();
        pc.setRemoteDescription(new RTCSessionDescription(RTCSdpType.OFFER, sdp), new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                executor.execute(() -> {
                    if (pc != peer) return;
                    remoteSet = true;
                    for (RTCIceCandidate c : pendingCandidates) pc.addIceCandidate(c);
                    pendingCandidates.clear();
                    pc.createAnswer(new RTCAnswerOptions(), new CreateSessionDescriptionObserver() {
                        @Override
                        public void onSuccess(RTCSessionDescription answer) {
                            executor.execute(() -> {
                                if (pc != peer) return;
                                JSONObject msg = new JSONObject();
                                put(msg, "type", "answer");
                                put(msg, "sdp", answer.sdp);
                                put(msg, "roomId", roomId);
                                socket.emit("signaling-message", msg);
                                pc.setLocalDescription(answer, new LoggingSetObserver("local answer"));
                            });
                        }

                        @Override
                        public void onFailure(String error) {
                            log("answer failed: " + error);
                        }
                    });
                });
            }

            @Override
            public void onFailure(String error) {
                log("offer rejected: " + error);
            }
        });
    }

    private void attachChannel(RTCDataChannel dc) {
        channel = dc;
        dc.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
            }

            @Override
            public void onStateChange() {
                RTCDataChannelState state = dc.getState();
                log("data channel " + state);
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                ByteBuffer src = buffer.data.duplicate();
                byte[] bytes = new byte[src.remaining()];
                src.get(bytes);
                boolean binary = buffer.binary;
                executor.execute(() -> {
                    if (binary) onChunk(bytes);
                    else onText(new String(bytes, StandardCharsets.UTF_8));
                });
            }
        });
    }

    private void closePeer() {
        RTCDataChannel dc = channel;
        channel = null;
        RTCPeerConnection pc = peer;
        peer = null;
        remoteSet = false;
        pendingCandidates.clear();
        if (dc != null) {
            dc.unregisterObserver();
            dc.close();
        }
        if (pc != null) pc.close();
    }

    /** Over the data channel when open, else as oob-message through signaling. */
    private void send(JSONObject msg) {
        RTCDataChannel dc = channel;
        if (dc != null && dc.getState() == RTCDataChannelState.OPEN) {
            try {
                dc.send(new RTCDataChannelBuffer(ByteBuffer.wrap(msg.toString().getBytes(StandardCharsets.UTF_8)), false));
                return;
            } catch (Exception e) {
                log("data channel send failed, using signaling: " + e.getMessage());
            }
        }
        JSONObject envelope = new JSONObject();
        put(envelope, "type", "oob-message");
        put(envelope, "data", msg);
        put(envelope, "roomId", roomId);
        socket.emit("signaling-message", envelope);
    }

    // ------------------------------------------------------------------ file transfer

    private void onText(String text) {
        JSONObject msg;
        try {
            msg = new JSONObject(text);
        } catch (Exception e) {
            log("ignored text: " + text);
            return;
        }
        switch (msg.optString("type")) {
            case "metadata":
                onMetadata(msg);
                break;
            case "finish":
                onFinish(msg);
                break;
            default:
                onRequest(msg);
        }
    }

    private void onMetadata(JSONObject metadata) {
        String name = new File(metadata.optString("name", "file")).getName();
        long size = metadata.optLong("size", 0);
        String taskId = optString(metadata, "taskId");
        Incoming cur = incoming;
        boolean resend = cur != null && !cur.done && cur.chunks == 0 && cur.name.equals(name) && cur.size == size
                && (taskId == null ? cur.taskId == null : taskId.equals(cur.taskId));
        if (!resend) {
            if (cur != null && !cur.done) discard(cur);
            Incoming in = new Incoming();
            in.name = name;
            in.size = size;
            in.taskId = taskId;
            in.mode = optString(metadata, "action") != null ? optString(metadata, "action") : (pendingMode != null ? pendingMode : "save");
            in.androidPath = optString(metadata, "androidPath");
            in.androidMediaId = optString(metadata, "androidMediaId");
            pendingMode = null;
            in.part = new File(folder, name + ".part");
            try {
                in.out = new FileOutputStream(in.part);
            } catch (IOException e) {
                sendError(taskId, in.androidPath, name, "PC端无法写入文件: " + e.getMessage());
                return;
            }
            incoming = in;
            log("receiving " + name + " (" + size + " bytes, mode " + in.mode + ")");
        }
        JSONObject ack = new JSONObject();
        put(ack, "type", "ack-metadata");
        put(ack, "name", name);
        put(ack, "size", size);
        put(ack, "taskId", taskId);
        send(ack);
        if (!resend && size == 0) complete(incoming);
    }

    private void onChunk(byte[] bytes) {
        Incoming in = incoming;
        if (in == null || in.done) {
            log("chunk without a file in progress: " + bytes.length + " bytes");
            return;
        }
        try {
            in.out.write(bytes);
        } catch (IOException e) {
            sendError(in.taskId, in.androidPath, in.name, "PC端写入失败: " + e.getMessage());
            discard(in);
            incoming = null;
            return;
        }
        in.bytes += bytes.length;
        in.chunks++;
        if (in.bytes >= in.size) {
            complete(in);
        } else if (in.chunks % PROGRESS_ACK_EVERY == 0) {
            sendProgressAck(in);
        }
    }

    private void sendProgressAck(Incoming in) {
        JSONObject ack = new JSONObject();
        put(ack, "type", "ack-progress");
        put(ack, "received", in.chunks);
        put(ack, "total", (int) ((in.size + CHUNK_SIZE - 1) / CHUNK_SIZE));
        put(ack, "taskId", in.taskId);
        send(ack);
    }

    private void complete(Incoming in) {
        File target = new File(folder, in.name);
        try {
            in.out.close();
            Files.move(in.part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            sendError(in.taskId, in.androidPath, in.name, "PC端保存失败: " + e.getMessage());
            return;
        }
        in.done = true;
        Received r = new Received();
        r.name = in.name;
        r.file = target;
        r.size = target.length();
        r.sha256 = sha256(target);
        receivedByName.put(r.name, r);
        if (in.taskId != null) receivedByTask.put(in.taskId, r);
        log("saved " + target.getAbsolutePath() + " (" + r.size + " bytes)");
        sendProgressAck(in);
        JSONObject msg = new JSONObject();
        put(msg, "type", "file-received");
        put(msg, "name", r.name);
        put(msg, "size", r.size);
        put(msg, "path", target.getAbsolutePath());
        put(msg, "taskId", in.taskId);
        put(msg, "mode", in.mode);
        send(msg);
    }

    private void onFinish(JSONObject finish) {
        Incoming in = incoming;
        JSONObject ack = new JSONObject();
        put(ack, "type", "ack-finish");
        put(ack, "taskId", optString(finish, "taskId"));
        put(ack, "received", in != null ? in.chunks : 0);
        if (in != null && !in.done) {
            sendError(in.taskId, in.androidPath, in.name,
                    "文件不完整: 收到 " + in.bytes + "/" + in.size + " 字节");
            discard(in);
            incoming = null;
        }
        send(ack);
    }

    private void discard(Incoming in) {
        try {
            in.out.close();
        } catch (IOException ignored) {
        }
        in.part.delete();
    }

    // ------------------------------------------------------------------ requests

    private void onRequest(JSONObject request) {
        String type = request.optString("type");
        switch (type) {
            case "command":
                pendingMode = optString(request, "mode");
                break;
            case "request":
                if ("summarize".equals(request.optString("action"))) summarize(request);
                else if ("import_from_url".equals(request.optString("action"))) importUrl(request);
                else log("unknown request action: " + request);
                break;
            case "asr_transcribe_request":
                transcribe(request);
                break;
            case "request-transcription":
            case "request-result":
                resultFor(request, "request-result".equals(type));
                break;
            case "polish-request":
                polish(request);
                break;
            case "translate-request":
                translate(request);
                break;
            case "subtitle-request":
                subtitle(request);
                break;
            case "import-url-request":
                importUrl(request);
                break;
            case "disk-space-request":
                diskSpace();
                break;
            default:
                log("ignored message: " + request);
        }
    }

    /** True the first time a request key is seen within the duplicate window. */
    private boolean firstTime(String key) {
        long now = System.currentTimeMillis();
        Long seen = handled.get(key);
        handled.put(key, now);
        return seen == null || now - seen > DUPLICATE_WINDOW_MS;
    }

    private Received find(String taskId, String fileName, String path) {
        if (taskId != null && receivedByTask.containsKey(taskId)) return receivedByTask.get(taskId);
        if (fileName != null && receivedByName.containsKey(new File(fileName).getName())) {
            return receivedByName.get(new File(fileName).getName());
        }
        if (path != null && receivedByName.containsKey(new File(path).getName())) {
            return receivedByName.get(new File(path).getName());
        }
        return null;
    }

    private void summarize(JSONObject request) {
        String taskId = optString(request, "taskId");
        if (!firstTime("summarize:" + (taskId != null ? taskId : request.optString("fileName")))) return;
        String androidPath = optString(request, "androidPath");
        String fileName = optString(request, "fileName");
        Received r = find(taskId, fileName, androidPath);
        if (r == null) {
            sendError(taskId, androidPath, fileName, "PC端未找到文件: " + fileName);
            return;
        }
        // The two progress messages carry fixed values, 30 and 70, and go out back to back just
        // before the result, with no transcribing or summarizing work between them.
        sendProgress(taskId, androidPath, r.name, "transcribing", 30);
        sendProgress(taskId, androidPath, r.name, "summarizing", 70);
        JSONObject result = new JSONObject();
        put(result, "type", "result");
        put(result, "taskId", taskId);
        put(result, "filePath", androidPath);
        put(result, "androidPath", androidPath);
        put(result, "androidMediaId", optString(request, "androidMediaId"));
        put(result, "fileName", r.name);
        put(result, "transcription", transcriptionOf(r));
        put(result, "summary", summaryOf(r));
        send(result);
    }

    private void transcribe(JSONObject request) {
        String taskId = optString(request, "taskId");
        if (!firstTime("asr:" + taskId)) return;
        String androidPath = optString(request, "androidPath");
        String fileName = optString(request, "fileName");
        Received r = find(taskId, fileName, androidPath);
        if (r == null) {
            sendError(taskId, androidPath, fileName, "PC端未找到文件: " + fileName);
            return;
        }
        sendProgress(taskId, androidPath, r.name, "transcribing", 50);
        JSONObject result = new JSONObject();
        put(result, "type", "asr_transcribe_result");
        put(result, "taskId", taskId);
        put(result, "filePath", androidPath);
        put(result, "androidPath", androidPath);
        put(result, "androidMediaId", optString(request, "androidMediaId"));
        put(result, "fileName", r.name);
        put(result, "transcription", transcriptionOf(r));
        send(result);
    }

    /** The phone asks for results of a file it shows; answered only for files this PC has. */
    private void resultFor(JSONObject request, boolean withSummary) {
        String path = optString(request, "filePath");
        String fileName = optString(request, "fileName");
        Received r = find(null, fileName, path);
        if (r == null) {
            log("no result for " + fileName);
            return;
        }
        if (!firstTime(request.optString("type") + ":" + path)) return;
        JSONObject result = new JSONObject();
        put(result, "type", "result");
        put(result, "filePath", path);
        put(result, "androidPath", path);
        put(result, "fileName", r.name);
        put(result, "transcription", transcriptionOf(r));
        if (withSummary) put(result, "summary", summaryOf(r));
        send(result);
    }

    private void polish(JSONObject request) {
        String requestId = optString(request, "requestId");
        if (!firstTime("polish:" + requestId)) return;
        String fileName = optString(request, "fileName");
        String androidPath = optString(request, "androidPath");
        Received r = find(null, fileName, androidPath != null ? androidPath : optString(request, "filePath"));
        JSONObject result = new JSONObject();
        put(result, "type", "polish-result");
        put(result, "requestId", requestId);
        put(result, "filePath", optString(request, "filePath"));
        put(result, "fileName", fileName);
        put(result, "androidPath", androidPath);
        put(result, "androidMediaId", optString(request, "androidMediaId"));
        if (r == null) {
            put(result, "ok", false);
            put(result, "error", "PC端未找到文件: " + fileName);
        } else {
            put(result, "ok", true);
            // Polishing only puts a marker in front of the generated transcription text; the
            // wording itself is not changed.
            put(result, "polishedText", "【润色】" + transcriptionOf(r));
        }
        send(result);
    }

    private void translate(JSONObject request) {
        String requestId = optString(request, "requestId");
        if (!firstTime("translate:" + requestId)) return;
        String text = request.optString("text", "");
        String target = request.optString("targetLang", "Chinese");
        JSONObject result = new JSONObject();
        put(result, "type", "translate-result");
        put(result, "requestId", requestId);
        put(result, "scope", optString(request, "scope"));
        put(result, "filePath", optString(request, "filePath"));
        put(result, "fileName", optString(request, "fileName"));
        put(result, "androidPath", optString(request, "androidPath"));
        put(result, "androidMediaId", optString(request, "androidMediaId"));
        if (text.trim().isEmpty()) {
            put(result, "ok", false);
            put(result, "error", "没有可翻译的内容");
        } else {
            put(result, "ok", true);
            // No translation takes place: the text comes back unchanged behind the target language
            // in brackets, so text "hello" with no targetLang gives "[Chinese] hello".
            put(result, "translatedText", "[" + target + "] " + text);
        }
        send(result);
    }

    private void subtitle(JSONObject request) {
        String requestId = optString(request, "requestId");
        if (!firstTime("subtitle:" + requestId)) return;
        String androidPath = optString(request, "androidPath");
        String fileName = optString(request, "fileName");
        Received r = find(null, fileName, androidPath);
        if (r == null) {
            sendError(null, androidPath, fileName, "PC端未找到文件: " + fileName);
            return;
        }
        // The subtitle text is the generated transcription behind a marker. It is written as one
        // cue from 0 to 10 seconds, whatever the media's length, so "talk.mp3" gives "talk.srt",
        // overwriting any file of that name.
        String text = "（字幕已优化）" + transcriptionOf(r);
        String base = r.name.contains(".") ? r.name.substring(0, r.name.lastIndexOf('.')) : r.name;
        File srt = new File(folder, base + ".srt");
        try {
            Files.write(srt.toPath(), ("1\n00:00:00,000 --> 00:00:10,000\n" + text + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            sendError(null, androidPath, fileName, "字幕写入失败: " + e.getMessage());
            return;
        }
        JSONObject result = new JSONObject();
        put(result, "type", "result");
        put(result, "filePath", androidPath);
        put(result, "androidPath", androidPath);
        put(result, "fileName", r.name);
        put(result, "transcription", text);
        put(result, "srtPath", srt.getAbsolutePath());
        send(result);
    }

    /** Link import: {url, title?, taskId?}, or the same nested in "data". Downloads the link into the folder. */
    private void importUrl(JSONObject message) {
        JSONObject request = message.optJSONObject("data") != null && message.optJSONObject("data").has("url") ? message.optJSONObject("data") : message;
        String url = optString(request, "url");
        if (url == null || !firstTime("import:" + url)) return;
        String taskId = optString(request, "taskId");
        String title = optString(request, "title");
        // Download progress is a single fixed 10, sent before the download starts. Only the result
        // or an error follows it.
        sendProgress(taskId, null, null, "downloading", 10);
        jobs.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(30_000);
                String name = new File(new URL(url).getPath()).getName();
                if (name.isEmpty()) name = "link-" + System.currentTimeMillis();
                File target = new File(folder, name);
                try (InputStream in = conn.getInputStream()) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                String fileName = name;
                executor.execute(() -> {
                    Received r = new Received();
                    r.name = fileName;
                    r.file = target;
                    r.size = target.length();
                    r.sha256 = sha256(target);
                    receivedByName.put(r.name, r);
                    if (taskId != null) receivedByTask.put(taskId, r);
                    JSONObject result = new JSONObject();
                    put(result, "type", "result");
                    put(result, "taskId", taskId);
                    put(result, "url", url);
                    put(result, "fileName", title != null ? title : r.name);
                    put(result, "transcription", transcriptionOf(r));
                    put(result, "summary", summaryOf(r));
                    send(result);
                });
            } catch (Exception e) {
                executor.execute(() -> sendError(taskId, null, title, "链接下载失败: " + e.getMessage()));
            }
        });
    }

    private void diskSpace() {
        try {
            Path path = folder.toPath().toAbsolutePath();
            FileStore store = Files.getFileStore(path);
            long total = store.getTotalSpace();
            long free = store.getUsableSpace();
            String letter = null;
            String root = path.getRoot() != null ? path.getRoot().toString() : "";
            if (root.length() >= 2 && root.charAt(1) == ':') letter = root.substring(0, 1).toUpperCase(Locale.ROOT);
            JSONObject drive = new JSONObject();
            put(drive, "letter", letter);
            put(drive, "name", store.name());
            put(drive, "totalBytes", total);
            put(drive, "freeBytes", free);
            JSONObject msg = new JSONObject();
            put(msg, "type", "disk-space");
            put(msg, "primaryDrive", letter);
            put(msg, "totalBytes", total);
            put(msg, "usedBytes", total - free);
            put(msg, "freeBytes", free);
            put(msg, "drives", new JSONArray().put(drive));
            send(msg);
        } catch (IOException e) {
            sendError(null, null, null, "读取磁盘空间失败: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ texts and helpers

    static String transcriptionOf(Received r) {
        // No speech recognition runs: the text is built from the file's name, its size and the
        // first 12 characters of its SHA-256 hex. When hashing failed, those 12 characters are all
        // of "unknown-hash".
        return "PC端转写：文件《" + r.name + "》，大小 " + r.size + " 字节，SHA-256 " + r.sha256.substring(0, 12) + "。";
    }

    /**
     * The summary is likewise fixed wording around the file's name and size, not drawn from its
     * content.
     */
    static String summaryOf(Received r) {
        return "PC端摘要：《" + r.name + "》共 " + r.size + " 字节，已在PC端处理完成。";
    }

    private void sendProgress(String taskId, String path, String fileName, String phase, int progress) {
        JSONObject msg = new JSONObject();
        put(msg, "type", "progress");
        put(msg, "taskId", taskId);
        put(msg, "filePath", path);
        put(msg, "fileName", fileName);
        put(msg, "phase", phase);
        put(msg, "progress", progress);
        send(msg);
    }

    private void sendError(String taskId, String path, String fileName, String error) {
        log("error: " + error);
        JSONObject msg = new JSONObject();
        put(msg, "type", "error");
        put(msg, "taskId", taskId);
        put(msg, "filePath", path);
        put(msg, "fileName", fileName);
        put(msg, "error", error);
        send(msg);
    }

    private static String sha256(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(Files.readAllBytes(f.toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "unknown-hash";
        }
    }

    private static String optString(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        String s = String.valueOf(o.opt(key));
        return s.trim().isEmpty() ? null : s;
    }

    /** Leaves out null values: the phone's result handler needs such fields absent, not JSON null. */
    private static void put(JSONObject o, String key, Object value) {
        if (value == null) return;
        try {
            o.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String s) {
        System.out.println("[pc] " + s);
    }

    private static class LoggingSetObserver implements SetSessionDescriptionObserver {
        private final String what;

        LoggingSetObserver(String what) {
            this.what = what;
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(String error) {
            log(what + " failed: " + error);
        }
    }

    public static void main(String[] args) throws Exception {
        String url = null;
        String room = null;
        String dir = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--signaling".equals(args[i])) url = args[i + 1];
            if ("--room".equals(args[i])) room = args[i + 1];
            if ("--folder".equals(args[i])) dir = args[i + 1];
        }
        if (url == null || room == null || dir == null) {
            System.err.println("usage: PcClientStandIn --signaling <url> --room <uid> --folder <dir>");
            System.exit(2);
        }
        new PcClientStandIn(url, room, new File(dir)).start();
        Thread.currentThread().join();
    }
}
