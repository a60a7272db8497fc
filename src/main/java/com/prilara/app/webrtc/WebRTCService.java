package com.prilara.app.webrtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.prilara.app.identity.UserIdentityManager;
import com.prilara.app.model.DriveInfo;
import com.prilara.app.utils.PCResultHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * PC联动服务（进程内单例）
 * 通过 socket.io 信令服务器加入账号房间，与同账号的PC客户端建立 WebRTC 数据通道；
 * 一条有序、可靠的数据通道承载 JSON 文本与文件二进制分块。
 */
public class WebRTCService {
    private static final String TAG = "WebRTCService";

    /** 信令服务器地址与后端地址放在同一个设置文件中 */
    public static final String PREFS_BACKEND = "backend_settings";
    public static final String KEY_SIGNALING_URL = "signaling_url";

    // 信令事件
    public static final String EVENT_JOIN = "join";
    public static final String EVENT_ROOM_STATUS = "room-status";
    public static final String EVENT_SIGNALING_MESSAGE = "signaling-message";

    // PC 端发往手机的消息类型（与 PC 客户端约定）
    public static final String MSG_ACK_METADATA = "ack-metadata";
    public static final String MSG_ACK_PROGRESS = "ack-progress";
    public static final String MSG_ACK_FINISH = "ack-finish";
    public static final String MSG_FILE_RECEIVED = "file-received";
    public static final String MSG_REPLY = "reply";
    public static final String MSG_DISK_SPACE = "disk-space";
    // 手机发往 PC 的请求类型
    public static final String MSG_DISK_SPACE_REQUEST = "disk-space-request";
    public static final String MSG_SUBTITLE_REQUEST = "subtitle-request";

    private static final String DATA_CHANNEL_LABEL = "fileTransfer";
    private static final long DISK_REQUEST_INTERVAL_MS = 3000;
    private static final long STABLE_AFTER_OPEN_MS = 300;

    private static volatile WebRTCService instance;

    public interface WebRTCCallback {
        void onSignalingConnected();
        void onSignalingDisconnected();
        void onPeerConnected();
        void onPeerDisconnected();
        void onDataChannelOpen();
        void onDataChannelClosed();
        void onDataChannelError(String error);
        void onTransferProgress(int current, int total);
        void onTransferComplete();
        void onTransferError(String error);
        void onReplyReceived(String reply);
    }

    /** PC端的确认与回复消息（在收到消息的线程上调用） */
    public interface ControlMessageListener {
        void onAckMetadata();
        void onReply(String text);
        default void onProgressAck(int received) {}
        default void onAckFinish() {}
        default void onFileReceived() {}
        /** 参数顺序：总容量、已用、可用 */
        default void onDiskSpaceInfo(long totalBytes, long usedBytes, long freeBytes) {}
    }

    public interface FileTransferCallback {
        void onProgress(int sent, int total);
        void onComplete();
        void onError(String error);
    }

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 信令与连接的所有状态变更都在这条线程上顺序执行 */
    private final ExecutorService linkExecutor = Executors.newSingleThreadExecutor();
    /** PC 结果交给 PCResultHandler 处理（不在主线程） */
    private final ExecutorService messageExecutor = Executors.newSingleThreadExecutor();
    private final List<ControlMessageListener> controlListeners = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> pendingAsrUploads = new ConcurrentHashMap<>();

    private volatile WebRTCCallback callback;
    /** 当前文件传输方的回调；进度与结果由传输方根据 PC 的确认自行汇报 */
    private volatile FileTransferCallback fileTransferCallback;
    private volatile PCResultHandler pcResultHandler;

    private volatile Socket socket;
    private volatile String socketUrl;
    private volatile boolean signalingConnected = false;
    private volatile boolean accountVerified = false;
    private volatile String roomId;

    private PeerConnectionFactory factory;
    private volatile PeerConnection peerConnection;
    private volatile DataChannel dataChannel;
    private volatile long dataChannelOpenAt = 0;
    private boolean remoteDescriptionSet = false;
    private final List<IceCandidate> pendingRemoteCandidates = new ArrayList<>();
    private volatile boolean peerConnected = false;
    private volatile boolean transferInProgress = false;

    private volatile long lastDiskRequestAt = 0;
    private volatile String lastPrimaryDriveLetter;
    private volatile long lastTotalBytes = -1;
    private volatile long lastFreeBytes = -1;
    private volatile long lastUsedBytes = -1;
    private volatile List<DriveInfo> lastDrives = new ArrayList<>();

    private WebRTCService(Context context) {
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static WebRTCService getOrCreate(Context context, WebRTCCallback callback) {
        if (instance == null) {
            synchronized (WebRTCService.class) {
                if (instance == null) {
                    instance = new WebRTCService(context);
                }
            }
        }
        if (callback != null) {
            instance.setCallback(callback);
        }
        return instance;
    }

    public static WebRTCService getInstanceOrNull() {
        return instance;
    }

    public void setCallback(WebRTCCallback callback) {
        this.callback = callback;
    }

    public void setFileTransferCallback(FileTransferCallback callback) {
        this.fileTransferCallback = callback;
    }

    public void setPCResultHandler(PCResultHandler handler) {
        this.pcResultHandler = handler;
    }

    public void addControlMessageListener(ControlMessageListener listener) {
        if (listener != null && !controlListeners.contains(listener)) {
            controlListeners.add(listener);
        }
    }

    public void removeControlMessageListener(ControlMessageListener listener) {
        controlListeners.remove(listener);
    }

    // ---------------------------------------------------------------- 连接

    /** 未连接时发起连接，已在连接中则不重复（不阻塞调用方） */
    public void connectIfNeeded() {
        linkExecutor.execute(() -> {
            String url = getSignalingUrl();
            if (socket == null || (url != null && !url.equals(socketUrl))) {
                openSignaling();
            } else if (!socket.connected() && !socket.isActive()) {
                socket.connect();
            } else if (accountVerified && peerConnection == null) {
                startPeer();
            }
        });
    }

    /** 重新建立信令连接（强制重建会话） */
    public void connectToSignalingServer() {
        linkExecutor.execute(this::openSignaling);
    }

    public void disconnect() {
        linkExecutor.execute(() -> {
            closePeer();
            closeSignaling();
        });
    }

    private String getSignalingUrl() {
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_BACKEND, Context.MODE_PRIVATE);
        String url = sp.getString(KEY_SIGNALING_URL, null);
        return url == null || url.trim().isEmpty() ? null : url.trim();
    }

    private void openSignaling() {
        closeSignaling();
        String url = getSignalingUrl();
        if (url == null) {
            Log.w(TAG, "未配置信令服务器地址");
            notifyCallback(cb -> cb.onDataChannelError("未配置信令服务器地址"));
            return;
        }
        roomId = new UserIdentityManager(appContext).getUid();
        try {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.reconnection = true;
            Socket s = IO.socket(url, options);
            s.on(Socket.EVENT_CONNECT, args -> linkExecutor.execute(() -> {
                if (s != socket) return;
                signalingConnected = true;
                try {
                    JSONObject join = new JSONObject();
                    join.put("roomId", roomId);
                    join.put("role", "android");
                    s.emit(EVENT_JOIN, join);
                } catch (Exception e) {
                    Log.e(TAG, "加入房间失败", e);
                }
                notifyCallback(WebRTCCallback::onSignalingConnected);
            }));
            s.on(Socket.EVENT_DISCONNECT, args -> linkExecutor.execute(() -> {
                if (s != socket) return;
                signalingConnected = false;
                accountVerified = false;
                notifyCallback(WebRTCCallback::onSignalingDisconnected);
            }));
            s.on(EVENT_ROOM_STATUS, args -> linkExecutor.execute(() -> {
                if (s != socket || args.length == 0 || !(args[0] instanceof JSONObject)) return;
                onRoomStatus((JSONObject) args[0]);
            }));
            s.on(EVENT_SIGNALING_MESSAGE, args -> linkExecutor.execute(() -> {
                if (s != socket || args.length == 0 || !(args[0] instanceof JSONObject)) return;
                onSignalingMessage((JSONObject) args[0]);
            }));
            socket = s;
            socketUrl = url;
            s.connect();
        } catch (Exception e) {
            Log.e(TAG, "信令连接失败", e);
            notifyCallback(cb -> cb.onDataChannelError("信令连接失败: " + e.getMessage()));
        }
    }

    private void closeSignaling() {
        Socket s = socket;
        socket = null;
        socketUrl = null;
        accountVerified = false;
        if (s != null) {
            s.off();
            s.disconnect();
        }
        if (signalingConnected) {
            signalingConnected = false;
            notifyCallback(WebRTCCallback::onSignalingDisconnected);
        }
    }

    /** 服务器告知房间内同账号PC是否在线 */
    private void onRoomStatus(JSONObject status) {
        boolean pcOnline = status.optBoolean("pcOnline", false);
        accountVerified = pcOnline;
        if (pcOnline) {
            if (peerConnection == null) startPeer();
        } else {
            closePeer();
        }
    }

    private void onSignalingMessage(JSONObject msg) {
        String type = msg.optString("type", "");
        switch (type) {
            case "answer":
                onAnswer(msg.optString("sdp", null));
                break;
            case "ice-candidate":
                onRemoteCandidate(msg);
                break;
            case "oob-message": {
                Object data = msg.opt("data");
                if (data != null) handlePcText(data.toString());
                break;
            }
            default:
                handlePcText(msg.toString());
                break;
        }
    }

    // ---------------------------------------------------------------- 对等连接

    private void startPeer() {
        closePeer();
        try {
            if (factory == null) {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext)
                        .createInitializationOptions());
                factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            }
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(new ArrayList<>());
            final PeerConnection[] holder = new PeerConnection[1];
            PeerConnection pc = factory.createPeerConnection(config, new PeerConnection.Observer() {
                @Override
                public void onIceCandidate(IceCandidate candidate) {
                    linkExecutor.execute(() -> {
                        if (holder[0] != peerConnection) return;
                        sendLocalCandidate(candidate);
                    });
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                    linkExecutor.execute(() -> {
                        if (holder[0] != peerConnection) return;
                        onIceState(state);
                    });
                }
            });
            holder[0] = pc;
            peerConnection = pc;
            remoteDescriptionSet = false;
            pendingRemoteCandidates.clear();

            DataChannel.Init init = new DataChannel.Init();
            init.ordered = true;
            DataChannel dc = pc.createDataChannel(DATA_CHANNEL_LABEL, init);
            dc.registerObserver(new DataChannel.Observer() {
                @Override
                public void onBufferedAmountChange(long previousAmount) {
                }

                @Override
                public void onStateChange() {
                    onDataChannelState(dc);
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    if (dc != dataChannel) return;
                    if (buffer.binary) {
                        Log.w(TAG, "忽略PC发来的二进制数据");
                        return;
                    }
                    ByteBuffer data = buffer.data;
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);
                    handlePcText(new String(bytes, StandardCharsets.UTF_8));
                }
            });
            dataChannel = dc;

            pc.createOffer(new SdpAdapter() {
                @Override
                public void onCreateSuccess(SessionDescription sdp) {
                    linkExecutor.execute(() -> {
                        if (pc != peerConnection) return;
                        emitSignaling("offer", sdp.description);
                        pc.setLocalDescription(new SdpAdapter(), sdp);
                    });
                }

                @Override
                public void onCreateFailure(String error) {
                    notifyCallback(cb -> cb.onDataChannelError("创建连接请求失败: " + error));
                }
            }, new MediaConstraints());
        } catch (Throwable t) {
            Log.e(TAG, "创建对等连接失败", t);
            notifyCallback(cb -> cb.onDataChannelError("创建对等连接失败: " + t.getMessage()));
        }
    }

    private void onAnswer(String sdp) {
        PeerConnection pc = peerConnection;
        if (pc == null || sdp == null) return;
        pc.setRemoteDescription(new SdpAdapter() {
            @Override
            public void onSetSuccess() {
                linkExecutor.execute(() -> {
                    if (pc != peerConnection) return;
                    remoteDescriptionSet = true;
                    for (IceCandidate c : pendingRemoteCandidates) pc.addIceCandidate(c);
                    pendingRemoteCandidates.clear();
                });
            }

            @Override
            public void onSetFailure(String error) {
                notifyCallback(cb -> cb.onDataChannelError("应答处理失败: " + error));
            }
        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    private void onRemoteCandidate(JSONObject msg) {
        PeerConnection pc = peerConnection;
        JSONObject c = msg.optJSONObject("candidate");
        if (pc == null || c == null) return;
        IceCandidate candidate = new IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"),
                c.optString("candidate"));
        if (remoteDescriptionSet) {
            pc.addIceCandidate(candidate);
        } else {
            pendingRemoteCandidates.add(candidate);
        }
    }

    private void sendLocalCandidate(IceCandidate candidate) {
        try {
            JSONObject c = new JSONObject();
            c.put("candidate", candidate.sdp);
            c.put("sdpMid", candidate.sdpMid);
            c.put("sdpMLineIndex", candidate.sdpMLineIndex);
            JSONObject msg = new JSONObject();
            msg.put("type", "ice-candidate");
            msg.put("candidate", c);
            msg.put("roomId", roomId);
            Socket s = socket;
            if (s != null) s.emit(EVENT_SIGNALING_MESSAGE, msg);
        } catch (Exception e) {
            Log.e(TAG, "发送ICE候选失败", e);
        }
    }

    private void emitSignaling(String type, String sdp) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", type);
            msg.put("sdp", sdp);
            msg.put("roomId", roomId);
            Socket s = socket;
            if (s != null) s.emit(EVENT_SIGNALING_MESSAGE, msg);
        } catch (Exception e) {
            Log.e(TAG, "发送信令失败", e);
        }
    }

    private void onIceState(PeerConnection.IceConnectionState state) {
        switch (state) {
            case CONNECTED:
            case COMPLETED:
                if (!peerConnected) {
                    peerConnected = true;
                    notifyCallback(WebRTCCallback::onPeerConnected);
                }
                break;
            case FAILED:
                closePeer();
                break;
            case DISCONNECTED:
            case CLOSED:
                if (peerConnected) {
                    peerConnected = false;
                    notifyCallback(WebRTCCallback::onPeerDisconnected);
                }
                break;
            default:
                break;
        }
    }

    private void onDataChannelState(DataChannel dc) {
        if (dc != dataChannel) return;
        DataChannel.State state = dc.state();
        if (state == DataChannel.State.OPEN) {
            dataChannelOpenAt = System.currentTimeMillis();
            notifyCallback(WebRTCCallback::onDataChannelOpen);
        } else if (state == DataChannel.State.CLOSED) {
            dataChannelOpenAt = 0;
            if (transferInProgress) {
                transferInProgress = false;
                notifyCallback(cb -> cb.onTransferError("数据通道已关闭"));
            }
            notifyCallback(WebRTCCallback::onDataChannelClosed);
            // 通道关闭后释放这次对等连接，之后 connectIfNeeded 或房间状态会重新发起
            linkExecutor.execute(() -> {
                if (dc == dataChannel) closePeer();
            });
        }
    }

    private void closePeer() {
        PeerConnection pc = peerConnection;
        DataChannel dc = dataChannel;
        peerConnection = null;
        dataChannel = null;
        remoteDescriptionSet = false;
        pendingRemoteCandidates.clear();
        boolean wasOpen = dataChannelOpenAt > 0;
        dataChannelOpenAt = 0;
        if (dc != null) dc.close();
        if (pc != null) pc.close();
        if (wasOpen) notifyCallback(WebRTCCallback::onDataChannelClosed);
        if (peerConnected) {
            peerConnected = false;
            notifyCallback(WebRTCCallback::onPeerDisconnected);
        }
    }

    // ---------------------------------------------------------------- 状态

    /** 到PC的数据通道已打开 */
    public boolean isConnected() {
        DataChannel dc = dataChannel;
        return dc != null && dc.state() == DataChannel.State.OPEN;
    }

    public boolean isSignalingConnected() {
        return signalingConnected;
    }

    /** 数据通道已打开并稳定了一小段时间 */
    public boolean isDataChannelStable() {
        return isConnected() && dataChannelOpenAt > 0
                && System.currentTimeMillis() - dataChannelOpenAt >= STABLE_AFTER_OPEN_MS;
    }

    /** 服务器报告同账号的PC在房间内 */
    public boolean isAccountVerified() {
        return accountVerified;
    }

    public DataChannel getDataChannel() {
        return dataChannel;
    }

    public Socket getSocket() {
        return socket;
    }

    public String getRoomId() {
        return roomId;
    }

    // ---------------------------------------------------------------- 收到PC消息

    private void handlePcText(String text) {
        JSONObject msg = null;
        try {
            msg = new JSONObject(text);
        } catch (Exception ignored) {
        }
        String type = msg != null ? msg.optString("type", "") : "";
        switch (type) {
            case MSG_ACK_METADATA:
                transferInProgress = true;
                for (ControlMessageListener l : controlListeners) l.onAckMetadata();
                break;
            case MSG_ACK_PROGRESS: {
                int received = msg.optInt("received", 0);
                int total = msg.optInt("total", 0);
                for (ControlMessageListener l : controlListeners) l.onProgressAck(received);
                notifyCallback(cb -> cb.onTransferProgress(received, total));
                break;
            }
            case MSG_ACK_FINISH:
                for (ControlMessageListener l : controlListeners) l.onAckFinish();
                break;
            case MSG_FILE_RECEIVED:
                transferInProgress = false;
                for (ControlMessageListener l : controlListeners) l.onFileReceived();
                notifyCallback(WebRTCCallback::onTransferComplete);
                onUploadReceived(msg);
                break;
            case MSG_REPLY: {
                String reply = msg.optString("text", "");
                for (ControlMessageListener l : controlListeners) l.onReply(reply);
                notifyCallback(cb -> cb.onReplyReceived(reply));
                break;
            }
            case MSG_DISK_SPACE:
                onDiskSpace(msg);
                break;
            default:
                deliverToResultHandler(text);
                break;
        }
    }

    private void deliverToResultHandler(String text) {
        messageExecutor.execute(() -> {
            PCResultHandler h = pcResultHandler;
            if (h == null) {
                h = new PCResultHandler(appContext);
                pcResultHandler = h;
            }
            h.handlePCMessage(text);
        });
    }

    /** 上传完成：若是待转写的音频，发出转写请求 */
    private void onUploadReceived(JSONObject msg) {
        String taskId = msg.optString("taskId", "");
        String[] pending = pendingAsrUploads.remove(taskId);
        if (pending == null) return;
        try {
            String androidPath = pending[0];
            String title = pending[1];
            JSONObject req = new JSONObject();
            req.put("type", "asr_transcribe_request");
            req.put("taskId", taskId);
            req.put("filePath", androidPath);
            String fileName = title != null && !title.trim().isEmpty() ? title : msg.optString("name", null);
            if (fileName == null && androidPath != null) fileName = new File(androidPath).getName();
            if (fileName != null) req.put("fileName", fileName);
            req.put("androidPath", androidPath);
            sendToPc(req.toString());
        } catch (Exception e) {
            Log.e(TAG, "发送转写请求失败", e);
        }
    }

    private void onDiskSpace(JSONObject msg) {
        long total = msg.optLong("totalBytes", -1);
        long free = msg.optLong("freeBytes", -1);
        long used = msg.optLong("usedBytes", total >= 0 && free >= 0 ? total - free : -1);
        List<DriveInfo> drives = new ArrayList<>();
        JSONArray arr = msg.optJSONArray("drives");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject d = arr.optJSONObject(i);
                if (d == null) continue;
                String letter = d.optString("letter", "");
                drives.add(new DriveInfo(letter.isEmpty() ? null : letter,
                        d.optLong("totalBytes", 0), d.optLong("freeBytes", 0)));
            }
        }
        String primary = msg.optString("primaryDrive", "");
        lastPrimaryDriveLetter = primary.isEmpty() ? null : primary;
        lastTotalBytes = total;
        lastFreeBytes = free;
        lastUsedBytes = used;
        lastDrives = drives;
        for (ControlMessageListener l : controlListeners) l.onDiskSpaceInfo(total, used, free);
    }

    // ---------------------------------------------------------------- 发送

    /** 通过数据通道发送一条JSON文本，成功发出时返回 true */
    public boolean sendDataChannelText(String json) {
        DataChannel dc = dataChannel;
        if (dc == null || dc.state() != DataChannel.State.OPEN || json == null) return false;
        ByteBuffer buf = ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8));
        return dc.send(new DataChannel.Buffer(buf, false));
    }

    /** 通过信令把一条消息（oob-message）转给房间内的PC */
    public void sendMessage(String json) {
        Socket s = socket;
        if (s == null) {
            Log.w(TAG, "信令未建立，消息未发送");
            return;
        }
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("type", "oob-message");
            envelope.put("data", new JSONObject(json));
            envelope.put("roomId", roomId);
            s.emit(EVENT_SIGNALING_MESSAGE, envelope);
        } catch (Exception e) {
            Log.e(TAG, "信令消息发送失败", e);
        }
    }

    /** 数据通道打开时走数据通道，否则走信令 */
    private void sendToPc(String json) {
        if (!sendDataChannelText(json)) {
            sendMessage(json);
        }
    }

    /** 请求PC磁盘空间；间隔内重复调用时把已缓存的数值再交给监听者 */
    public void requestDiskSpaceThrottled() {
        long now = System.currentTimeMillis();
        if (now - lastDiskRequestAt < DISK_REQUEST_INTERVAL_MS) {
            if (lastTotalBytes > 0) {
                for (ControlMessageListener l : controlListeners) {
                    l.onDiskSpaceInfo(lastTotalBytes, lastUsedBytes, lastFreeBytes);
                }
            }
            return;
        }
        lastDiskRequestAt = now;
        try {
            JSONObject req = new JSONObject();
            req.put("type", MSG_DISK_SPACE_REQUEST);
            req.put("timestamp", now);
            sendToPc(req.toString());
        } catch (Exception e) {
            Log.w(TAG, "磁盘空间请求失败: " + e.getMessage());
        }
    }

    /** 请求PC提取/优化该文件的字幕 */
    public void requestSubtitleExtract(String androidPath, String fileName, String requestId) {
        try {
            JSONObject req = new JSONObject();
            req.put("type", MSG_SUBTITLE_REQUEST);
            req.put("requestId", requestId != null ? requestId : "st-" + System.currentTimeMillis());
            req.put("filePath", androidPath);
            req.put("androidPath", androidPath);
            if (fileName != null) req.put("fileName", fileName);
            req.put("timestamp", System.currentTimeMillis());
            sendToPc(req.toString());
        } catch (Exception e) {
            Log.w(TAG, "字幕请求失败: " + e.getMessage());
        }
    }

    /** 记录一次待转写的音频上传：PC收到该 taskId 的文件后发出转写请求 */
    public void registerPendingAsrUpload(String taskId, String androidPath, String title) {
        if (taskId == null) return;
        pendingAsrUploads.put(taskId, new String[]{androidPath, title});
        PCResultHandler h = pcResultHandler;
        if (h != null && androidPath != null) h.registerTaskFile(taskId, androidPath);
    }

    // ---------------------------------------------------------------- 磁盘信息缓存

    public String getLastPrimaryDriveLetter() {
        return lastPrimaryDriveLetter;
    }

    public long getLastTotalBytes() {
        return lastTotalBytes;
    }

    public long getLastFreeBytes() {
        return lastFreeBytes;
    }

    public long getLastUsedBytes() {
        return lastUsedBytes;
    }

    public List<DriveInfo> getLastDrives() {
        return lastDrives;
    }

    // ---------------------------------------------------------------- 工具

    private interface CallbackCall {
        void call(WebRTCCallback cb);
    }

    /** WebRTCCallback 一律在主线程调用 */
    private void notifyCallback(CallbackCall call) {
        mainHandler.post(() -> {
            WebRTCCallback cb = callback;
            if (cb != null) call.call(cb);
        });
    }

    private static class SdpAdapter implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, "SDP创建失败: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, "SDP设置失败: " + error);
        }
    }
}
