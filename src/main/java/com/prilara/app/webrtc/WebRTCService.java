package com.prilara.app.webrtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.prilara.app.model.DriveInfo;
import com.prilara.app.utils.PCResultHandler;

import org.json.JSONObject;
import org.webrtc.DataChannel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.socket.client.Socket;

/**
 * PC联动服务（进程内单例）
 * 通过信令服务器与同账号的PC客户端建立WebRTC数据通道，收发控制消息与文件数据。
 */
public class WebRTCService {
    private static final String TAG = "WebRTCService";

    /** 信令服务器地址与后端地址放在同一个设置文件中 */
    public static final String PREFS_BACKEND = "backend_settings";
    public static final String KEY_SIGNALING_URL = "signaling_url";

    private static final long DISK_REQUEST_INTERVAL_MS = 3000;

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

    /** PC端的确认与回复消息 */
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
    private final ExecutorService messageExecutor = Executors.newSingleThreadExecutor();
    private final List<ControlMessageListener> controlListeners = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> pendingAsrUploads = new ConcurrentHashMap<>();

    private volatile WebRTCCallback callback;
    private volatile FileTransferCallback fileTransferCallback;
    private volatile PCResultHandler pcResultHandler;

    private volatile Socket socket;
    private volatile DataChannel dataChannel;
    private volatile boolean signalingConnected = false;
    private volatile boolean accountVerified = false;
    private volatile String roomId;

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

    /** 未连接时发起信令连接（不阻塞调用方） */
    public void connectIfNeeded() {
        if (isConnected() || signalingConnected) return;
        connectToSignalingServer();
    }

    public void connectToSignalingServer() {
        String url = getSignalingUrl();
        if (url == null) {
            Log.w(TAG, "未配置信令服务器地址");
        }
    }

    public void disconnect() {
        signalingConnected = false;
        accountVerified = false;
        dataChannel = null;
        socket = null;
    }

    private String getSignalingUrl() {
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_BACKEND, Context.MODE_PRIVATE);
        String url = sp.getString(KEY_SIGNALING_URL, null);
        return url == null || url.trim().isEmpty() ? null : url.trim();
    }

    // ---------------------------------------------------------------- 状态

    public boolean isConnected() {
        DataChannel dc = dataChannel;
        return dc != null && dc.state() == DataChannel.State.OPEN;
    }

    public boolean isSignalingConnected() {
        return signalingConnected;
    }

    public boolean isDataChannelStable() {
        return isConnected();
    }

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

    // ---------------------------------------------------------------- 发送

    /** 通过数据通道发送一条JSON文本，成功发出时返回 true */
    public boolean sendDataChannelText(String json) {
        DataChannel dc = dataChannel;
        if (dc == null || dc.state() != DataChannel.State.OPEN || json == null) return false;
        ByteBuffer buf = ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8));
        return dc.send(new DataChannel.Buffer(buf, false));
    }

    /** 通过信令发送一条给PC的消息 */
    public void sendMessage(String json) {
        Socket s = socket;
        if (s == null || !signalingConnected) {
            Log.w(TAG, "信令未连接，消息未发送");
        }
    }

    /** 请求PC磁盘空间（限流） */
    public void requestDiskSpaceThrottled() {
        long now = System.currentTimeMillis();
        if (now - lastDiskRequestAt < DISK_REQUEST_INTERVAL_MS) return;
        lastDiskRequestAt = now;
        try {
            JSONObject req = new JSONObject();
            req.put("type", "disk-space-request");
            req.put("timestamp", now);
            if (!sendDataChannelText(req.toString())) {
                sendMessage(req.toString());
            }
        } catch (Exception e) {
            Log.w(TAG, "磁盘空间请求失败: " + e.getMessage());
        }
    }

    /** 请求PC提取/优化字幕 */
    public void requestSubtitleExtract(String androidPath, String fileName, String requestId) {
        try {
            JSONObject req = new JSONObject();
            req.put("type", "subtitle-request");
            req.put("requestId", requestId != null ? requestId : "st-" + System.currentTimeMillis());
            req.put("filePath", androidPath);
            req.put("androidPath", androidPath);
            if (fileName != null) req.put("fileName", fileName);
            req.put("timestamp", System.currentTimeMillis());
            if (!sendDataChannelText(req.toString())) {
                sendMessage(req.toString());
            }
        } catch (Exception e) {
            Log.w(TAG, "字幕请求失败: " + e.getMessage());
        }
    }

    /** 记录一次待转写的音频上传：上传完成后按 taskId 发出转写请求 */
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
}
