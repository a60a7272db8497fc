/*
 * Sends one file at a time over a WebRTC DataChannel as a JSON metadata message, then binary
 * chunks of up to 16 KB, then a JSON finish message. Each sendVideoFile overload marks the service
 * busy on the caller's thread and queues a worker on a single-thread executor. The worker waits
 * for the channel, resends metadata until it is acknowledged, and streams chunks under
 * backpressure. It then waits for a closing acknowledgement. A control-message listener registered
 * in the constructor turns acks into flags under ackLock and flowLock and wakes the waiting
 * worker, while every result is posted to the main thread for the callback of the latest accepted
 * send.
 */
package com.prilara.app.webrtc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

/**
 * 文件传输服务
 * 负责通过WebRTC DataChannel传输视频等文件
 */
public class FileTransferService {
    private static final String TAG = "FileTransferService";
    /**
     * Each chunk message holds at most this many bytes, and totalChunks is derived from it: a
     * 40000-byte file gives ceil(40000 / 16384) = 3 chunks of 16384, 16384 and 7232 bytes.
     */
    private static final int CHUNK_SIZE = 16384; // 16KB chunks
    /**
     * waitForWritableOrAck holds the sender while the channel's bufferedAmount is above this
     * value; at exactly 1 MB sending may continue.
     */
    private static final long BUFFERED_HIGH_WATER = 1024 * 1024; // 1MB
    private static final long BUFFERED_LOW_WATER = 256 * 1024;
    
    private final Context context;
    private final WebRTCService webRTCService;
    /**
     * One worker thread, so transfers never overlap; a send queued while another runs waits its
     * turn.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Worker-side callback invocations are posted through this handler so that they run on the
     * main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // 传输状态
    private boolean isTransferring = false;
    /**
     * Written both by the worker and by the WebRTCService progress hook in setupWebRTCCallbacks,
     * so either source can overwrite the other's counts.
     */
    private int totalChunks = 0;
    private int sentChunks = 0;
    
    // 当前传输的文件路径
    private String currentFilePath = null;
    
    // 回调接口
    public interface FileTransferCallback {
        void onTransferStart(String fileName, long fileSize);
        void onProgress(int sent, int total);
        void onComplete();
        void onError(String error);
        void onReplyReceived(String replyText);
    }
    
    /**
     * Replaced by each accepted send call; the chunk loops compare it with their own callback to
     * notice that a later transfer has taken over.
     */
    private FileTransferCallback callback;
    /**
     * Guards waitingAck: waitForMetadataAck waits on this lock and onAckMetadata clears the flag
     * and notifies.
     */
    private final Object ackLock = new Object();
    private volatile boolean waitingAck = false;
    /**
     * Kept so that release can unregister the same listener instance.
     */
    private WebRTCService.ControlMessageListener ftListener;

    // 可靠传输与流控
    private final Object flowLock = new Object();
    /**
     * -1 means no progress ack has arrived in this transfer, which turns off the 64-chunk window
     * check and leaves only the buffer limit.
     */
    private volatile int lastProgressAckChunks = -1;
    /**
     * Set by an ack-finish message or forced by the 20 s timeout in sendFinishAndAwaitAcks.
     */
    private volatile boolean gotAckFinish = false;
    /**
     * Ends the finish wait only when concatMode is true, which both send paths pass.
     */
    private volatile boolean gotFileReceived = false;

    // 下一次传输的可选任务ID（用于闭环回传）
    private volatile String nextTransferTaskId = null;
    /**
     * Copied from nextTransferTaskId when a worker starts, written into metadata and finish, and
     * cleared in the worker's finally block.
     */
    private volatile String currentTaskId = null;
    /**
     * Sent as "action" in the metadata and cleared after each transfer, so it must be set again
     * before every send that needs it.
     */
    private volatile String nextTransferMode = null;
    private volatile String nextAndroidPath = null;
    private volatile String nextAndroidMediaId = null;

    /**
     * Trims the value and maps null or whitespace-only input to null, e.g. " t1 " becomes "t1".
     * The value is kept after transfers until this setter is called again.
     */
    public void setTaskIdForNextTransfer(String taskId) {
        this.nextTransferTaskId = taskId != null && !taskId.trim().isEmpty() ? taskId.trim() : null;
    }
    /**
     * Same normalization as the task ID; unlike it, the mode is cleared when a transfer ends.
     */
    public void setModeForNextTransfer(String mode) {
        this.nextTransferMode = (mode == null || mode.trim().isEmpty()) ? null : mode.trim();
    }
    /**
     * Each key is normalized on its own, so one may be kept while the other becomes null.
     */
    public void setAndroidKeysForNextTransfer(String androidPath, String androidMediaId) {
        this.nextAndroidPath = (androidPath == null || androidPath.trim().isEmpty()) ? null : androidPath.trim();
        this.nextAndroidMediaId = (androidMediaId == null || androidMediaId.trim().isEmpty()) ? null : androidMediaId.trim();
    }
    /**
     * Returns once the channel has room and the receiver is no more than 64 chunks behind. After
     * 15 s it gives up waiting and returns anyway. It throws if the channel is null or leaves
     * OPEN, or if the thread is interrupted.
     */
    private void waitForWritableOrAck(DataChannel dc, int sentChunks) throws IOException {
        long start = System.currentTimeMillis();
        // When the channel is null or not OPEN the loop is skipped or left, which reaches the
        // throw at the end.
        while (dc != null && dc.state() == DataChannel.State.OPEN) {
            long buffered = dc.bufferedAmount();
            boolean roomOk = buffered <= BUFFERED_HIGH_WATER;
            // 渐进式窗口：收到过ack时最多允许未确认 64 块
            boolean ackOk = true;
            synchronized (flowLock) {
                // Example: with lastAck 10, sentChunks up to 74 passes, since 10 + 64 = 74 is not
                // less than 74, while 75 blocks until a newer ack arrives.
                if (lastProgressAckChunks >= 0 && lastProgressAckChunks + 64 < sentChunks) {
                    ackOk = false;
                }
            }
            if (roomOk && ackOk) {
                return;
            }
            // The timeout returns rather than throws, so a silent receiver slows sending to one
            // chunk per 15 s instead of failing it.
            if (System.currentTimeMillis() - start > 15000) { // 15秒后不再等待
                Log.w(TAG, "等待可写/ack超时，继续发送: buffered=" + buffered
                        + ", lastAck=" + lastProgressAckChunks + ", sent=" + sentChunks);
                return;
            }
            try {
                synchronized (flowLock) {
                    // The ack callbacks call notifyAll on flowLock and wake this early;
                    // bufferedAmount changes send no notification, so the 50 ms timeout is what
                    // re-reads it.
                    flowLock.wait(50);
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new IOException("等待背压释放被中断");
            }
        }
        // Reached only when the channel is null or not OPEN, and the sending worker reports it as
        // an error.
        throw new IOException("数据通道已关闭");
    }

    /**
     * Sends the finish message, logging any send failure instead of throwing. It then polls every
     * 100 ms until ack-finish, a progress ack reaching totalChunks, or (in concatMode)
     * file-received. After 20 s it forces the flags and posts full progress, so the caller goes on
     * to report completion. Interruption also ends the wait.
     */
    private void sendFinishAndAwaitAcks(DataChannel dc, boolean concatMode) {
        // 发送 finish，并在超时后继续
        try {
            JSONObject finish = new JSONObject();
            finish.put("type", "finish");
            finish.put("totalChunks", totalChunks);
            if (currentTaskId != null) finish.put("taskId", currentTaskId);
            ByteBuffer buf = ByteBuffer.wrap(finish.toString().getBytes(StandardCharsets.UTF_8));
            // Passing false marks this a text message, which sets control JSON apart from the
            // chunks sent as binary.
            dc.send(new DataChannel.Buffer(buf, false));
            Log.d(TAG, "已发送 finish 指令");
        } catch (Exception e) {
            Log.e(TAG, "发送 finish 指令失败", e);
        }

        long start = System.currentTimeMillis();
        while (true) {
            boolean ok;
            synchronized (flowLock) {
                // With totalChunks 0 and no ack, lastProgressAckChunks is -1, so -1 >= 0 is false
                // and the wait still needs an explicit ack or the timeout.
                ok = gotAckFinish || (lastProgressAckChunks >= totalChunks)
                        || (concatMode && gotFileReceived);
            }
            if (ok) break;
            if (System.currentTimeMillis() - start > 20000) {
                Log.w(TAG, "等待收尾确认超时，继续");
                // 强制标记完成，避免卡住状态
                try {
                    synchronized (flowLock) {
                        gotAckFinish = true;
                        lastProgressAckChunks = totalChunks;
                        flowLock.notifyAll();
                    }
                    if (callback != null) {
                        int finalTotal = totalChunks;
                        mainHandler.post(() -> callback.onProgress(finalTotal, finalTotal));
                    }
                } catch (Throwable ignored) {}
                break;
            }
            try {
                synchronized (flowLock) { flowLock.wait(100); }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    
    /**
     * Registers the hooks at once, so the instance receives WebRTCService events from construction
     * until release.
     */
    public FileTransferService(Context context, WebRTCService webRTCService) {
        this.context = context;
        this.webRTCService = webRTCService;
        setupWebRTCCallbacks();
    }
    
    /**
     * Installs a progress/complete/error hook on WebRTCService that updates the counters and busy
     * flag and forwards to the current callback. It also adds a control listener that turns
     * ack-metadata, progress-ack, ack-finish and file-received messages into flags and
     * notifications.
     */
    private void setupWebRTCCallbacks() {
        // 设置WebRTC文件传输回调
        webRTCService.setFileTransferCallback(new WebRTCService.FileTransferCallback() {
            @Override
            public void onProgress(int sent, int total) {
                // Overwrites the worker's counters with the values reported by WebRTCService.
                FileTransferService.this.sentChunks = sent;
                FileTransferService.this.totalChunks = total;
                if (callback != null) {
                    mainHandler.post(() -> callback.onProgress(sent, total));
                }
            }
            
            @Override
            public void onComplete() {
                // Clearing the busy flag here lets the next sendVideoFile call be accepted.
                isTransferring = false;
                if (callback != null) {
                    mainHandler.post(() -> callback.onComplete());
                }
            }
            
            @Override
            public void onError(String error) {
                isTransferring = false;
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(error));
                }
            }
        });

        // 监听控制消息以获取ack-metadata/reply
        ftListener = new WebRTCService.ControlMessageListener() {
            @Override
            public void onAckMetadata() {
                synchronized (ackLock) {
                    waitingAck = false;
                    ackLock.notifyAll();
                }
            }

            @Override
            public void onReply(String text) {
                if (callback != null) {
                    mainHandler.post(() -> callback.onReplyReceived(text));
                }
            }

            @Override
            public void onProgressAck(int received) {
                synchronized (flowLock) {
                    lastProgressAckChunks = received;
                    flowLock.notifyAll();
                }
            }

            @Override
            public void onAckFinish() {
                synchronized (flowLock) {
                    gotAckFinish = true;
                    // 用本地totalChunks推满已确认进度
                    try {
                        lastProgressAckChunks = totalChunks;
                    } catch (Throwable ignore) {}
                    flowLock.notifyAll();
                }
                // 主动推送一次完成态的进度
                if (callback != null) {
                    try {
                        int finalTotal = FileTransferService.this.totalChunks;
                        mainHandler.post(() -> callback.onProgress(finalTotal, finalTotal));
                    } catch (Throwable ignore) {}
                }
            }

            @Override
            public void onFileReceived() {
                synchronized (flowLock) {
                    gotFileReceived = true;
                    flowLock.notifyAll();
                }
            }
        };
        webRTCService.addControlMessageListener(ftListener);
    }
    
    /**
     * 发送视频文件
     */
    public void sendVideoFile(String filePath, FileTransferCallback callback) {
        // The busy rejection calls onError directly on the caller's thread, not through
        // mainHandler.
        if (isTransferring) {
            if (callback != null) {
                callback.onError("已有文件正在传输中");
            }
            return;
        }
        // 若传入为 content:// Uri（如 SAF 选择器），改走 Uri 通道读取，失败时回退为文件路径
        try {
            if (filePath != null) {
                String trimmedPath = filePath.trim();
                if (trimmedPath.startsWith("content://")) {
                    // 直接走 Uri 发送路径
                    try {
                        sendVideoFile(Uri.parse(trimmedPath), callback);
                        return;
                    } catch (Throwable e) {
                        Log.w(TAG, "content Uri 解析失败，回退文件路径发送: " + e.getMessage());
                    }
                } else if (trimmedPath.startsWith("file://")) {
                    filePath = Uri.parse(trimmedPath).getPath();
                }
            }
        } catch (Throwable ignore) {}
        
        // The callback and busy flag are set before queueing, so a second call made before the
        // worker starts is already rejected.
        this.callback = callback;
        this.isTransferring = true;
        // 记录当前文件路径
        this.currentFilePath = filePath;
        final String path = filePath;
        
        executor.execute(() -> {
            try {
                File file = new File(path);
                // A missing file becomes an IOException that the catch below reports through
                // onError.
                if (!file.exists()) {
                    throw new IOException("文件不存在: " + path);
                }
                
                String fileName = file.getName();
                long fileSize = file.length();
                
                // 通知开始传输
                if (callback != null) {
                    mainHandler.post(() -> callback.onTransferStart(fileName, fileSize));
                }

                // 携带上一请求ID（如有）
                this.currentTaskId = nextTransferTaskId;

                // 重置确认标志
                synchronized (ackLock) { waitingAck = false; }
                // Flags left over from the previous transfer are reset so that its late acks
                // cannot satisfy this transfer's waits.
                synchronized (flowLock) {
                    lastProgressAckChunks = -1;
                    gotAckFinish = false;
                    gotFileReceived = false;
                }

                // 检查DataChannel状态
                DataChannel dataChannel = webRTCService.getDataChannel();
                // The channel must be OPEN before anything is sent; the stability wait below only
                // delays sending and never fails it.
                if (dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) {
                    throw new IOException("数据通道未就绪");
                }

                // 确保数据通道稳定后再发送（最多等待 2500ms）
                final long stableDeadline = System.currentTimeMillis() + 2500;
                // Polls every 100 ms for up to 2.5 s, then sends anyway.
                while (!webRTCService.isDataChannelStable()) {
                    if (System.currentTimeMillis() > stableDeadline) {
                        Log.w(TAG, "等待数据通道稳定超时，继续尝试发送（降级为OPEN）");
                        break; // 不中断发送
                    }
                    try { Thread.sleep(100); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                }

                // 计算总块数
                totalChunks = (int) Math.ceil((double) fileSize / CHUNK_SIZE);
                sentChunks = 0;

                // 插入100ms间隙，避免过快发送
                try { Thread.sleep(100); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }

                // 设置等待标志
                synchronized (ackLock) { waitingAck = true; }
                
                // 发送文件元数据（返回已发送的metadata JSON）
                String metadataJson = sendFileMetadata(dataChannel, file.getName(), "video/mp4", fileSize);
                Log.d(TAG, "metadata 首发时间戳: " + System.currentTimeMillis());
                // 等待metadata确认（含重发与总超时）
                waitForMetadataAck(dataChannel, metadataJson);
                
                // 读取并发送文件内容
                try (FileInputStream fis = new FileInputStream(file)) {
                    byte[] buffer = new byte[CHUNK_SIZE];
                    int bytesRead;
                    
                    // Each read becomes one message of bytesRead bytes, and the cancel check runs
                    // before each send.
                    while ((bytesRead = fis.read(buffer)) != -1) {
                        // Cancelled (a later transfer may have taken the callback since): stop
                        // sending; cancelTransfer has reported it.
                        if (!isTransferring || this.callback != callback) return;
                        // 创建ByteBuffer
                        ByteBuffer byteBuffer = ByteBuffer.allocate(bytesRead);
                        // The bytes are copied into a fresh buffer because the read buffer is
                        // reused by the next read. flip sets position 0 and limit bytesRead so
                        // that exactly those bytes are sent.
                        byteBuffer.put(buffer, 0, bytesRead);
                        ((Buffer) byteBuffer).flip();
                        
                        // 发送数据块
                        DataChannel.Buffer dcBuffer = new DataChannel.Buffer(byteBuffer, true);
                        // Passing true marks the chunk as binary, which sets it apart from the
                        // text control messages.
                        dataChannel.send(dcBuffer);
                        
                        sentChunks++;
                        // 通知进度
                        if (callback != null) {
                            final int progress = sentChunks;
                            // The lambda reads totalChunks when it runs, so a value changed by the
                            // WebRTCService progress hook shows in later updates.
                            mainHandler.post(() -> callback.onProgress(progress, totalChunks));
                        }
                        // 背压 + 渐进式窗口：缓冲与ack任一继续推进
                        waitForWritableOrAck(dataChannel, sentChunks);
                    }
                    // 发出 finish 指令并等待 ack-finish
                    sendFinishAndAwaitAcks(dataChannel, true);
                    
                    Log.d(TAG, "文件传输完成并确认: " + file.getName());
                    // The busy flag is cleared before onComplete is posted, so the callback may
                    // start another send at once.
                    isTransferring = false;
                    if (callback != null) {
                        mainHandler.post(() -> callback.onComplete());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "发送文件失败", e);
                // Channel closure, metadata-ack timeout and read errors all end here with onError.
                isTransferring = false;
                if (callback != null) {
                    final String error = e.getMessage();
                    mainHandler.post(() -> callback.onError(error));
                }
            } finally {
                // 清空当前任务ID与传输模式
                this.currentTaskId = null;
                // The current task ID, the mode and the Android keys are cleared here.
                // nextTransferTaskId stays set and goes out with later transfers until the setter
                // replaces it.
                this.nextTransferMode = null;
                this.nextAndroidPath = null;
                this.nextAndroidMediaId = null;
            }
        });
    }

    /**
     * 发送视频文件（Uri版本）
     * 支持content://等类型，使用ContentResolver流读取
     */
    public void sendVideoFile(Uri uri, FileTransferCallback callback) {
        // Same busy rule as the path overload: rejected synchronously, without changing state.
        if (isTransferring) {
            if (callback != null) {
                callback.onError("已有文件正在传输中");
            }
            return;
        }

        this.callback = callback;
        this.isTransferring = true;

        executor.execute(() -> {
            try {
                // 解析文件名与大小
                String fileName = getFileNameFromUri(uri);
                // May be null, in which case sendFileMetadata leaves out the "mime" field.
                String mime = context.getContentResolver().getType(uri);
                // This can read the whole stream once just to count it, before the stream is
                // opened again for sending.
                long fileSize = getFileSizeFromUri(uri);
                
                if (callback != null) {
                    mainHandler.post(() -> callback.onTransferStart(fileName, fileSize));
                }

                // 携带上一请求ID（如有）
                this.currentTaskId = nextTransferTaskId;

                // 重置确认标志
                synchronized (ackLock) { waitingAck = false; }
                // Acks left over from a previous transfer are cleared here, as in the path
                // overload.
                synchronized (flowLock) { lastProgressAckChunks = -1; gotAckFinish = false; gotFileReceived = false; }

                // 检查DataChannel状态
                DataChannel dataChannel = webRTCService.getDataChannel();
                if (dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) {
                    throw new IOException("数据通道未就绪");
                }

                // 确保数据通道稳定后再发送（最多等待 2500ms）
                final long stableDeadline = System.currentTimeMillis() + 2500;
                while (!webRTCService.isDataChannelStable()) {
                    if (System.currentTimeMillis() > stableDeadline) {
                        Log.w(TAG, "等待数据通道稳定超时，继续尝试发送（降级为OPEN, Uri路径）");
                        break;
                    }
                    try { Thread.sleep(100); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                }

                // 计算总块数
                totalChunks = (int) Math.ceil((double) fileSize / CHUNK_SIZE);
                // fileSize here comes from the _size column or from counting the stream, while the
                // loop below sends as many chunks as the stream yields. totalChunks and sentChunks
                // are therefore counted independently.
                sentChunks = 0;

                // 插入100ms间隙，避免过快发送
                try { Thread.sleep(100); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }

                // 设置等待标志
                synchronized (ackLock) { waitingAck = true; }

                // 发送文件元数据（返回已发送的metadata JSON）
                String metadataJson = sendFileMetadata(dataChannel, fileName, mime, fileSize);
                Log.d(TAG, "metadata 首发时间戳: " + System.currentTimeMillis());
                // 等待metadata确认（含重发与总超时）
                waitForMetadataAck(dataChannel, metadataJson);

                // 通过ContentResolver读取流
                try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                    // openInputStream can return null, which is reported as an error rather than
                    // sending zero chunks.
                    if (is == null) throw new IOException("无法打开文件流");
                    byte[] buffer = new byte[CHUNK_SIZE];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        // Returning here skips finish and onComplete; cancelTransfer has already
                        // posted the error.
                        if (!isTransferring || this.callback != callback) return;
                        ByteBuffer byteBuffer = ByteBuffer.allocate(bytesRead);
                        byteBuffer.put(buffer, 0, bytesRead);
                        ((Buffer) byteBuffer).flip();
                        DataChannel.Buffer dcBuffer = new DataChannel.Buffer(byteBuffer, true);
                        dataChannel.send(dcBuffer);
                        sentChunks++;
                        if (callback != null) {
                            final int progress = sentChunks;
                            mainHandler.post(() -> callback.onProgress(progress, totalChunks));
                        }
                        // 背压 + 渐进式窗口：缓冲与ack任一继续推进
                        waitForWritableOrAck(dataChannel, sentChunks);
                    }
                    // 发出 finish 指令并等待 ack-finish
                    sendFinishAndAwaitAcks(dataChannel, true);
                    Log.d(TAG, "文件传输完成并确认: " + fileName);
                    isTransferring = false;
                    if (callback != null) {
                        mainHandler.post(() -> callback.onComplete());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "发送文件失败", e);
                isTransferring = false;
                if (callback != null) {
                    final String error = e.getMessage();
                    mainHandler.post(() -> callback.onError(error));
                }
            } finally {
                // 清空当前任务ID与传输模式
                this.currentTaskId = null;
                this.nextTransferMode = null;
                this.nextAndroidPath = null;
                this.nextAndroidMediaId = null;
            }
        });
    }
    
    /**
    * 发送文件元数据
    * 返回发送的原始JSON字符串，便于等待期间重发。
    */
    private String sendFileMetadata(DataChannel dataChannel, String fileName, String mimeType, long fileSize) throws IOException {
        // Builds the metadata JSON, adding mime, taskId, action, androidPath and androidMediaId
        // only when they are non-null. It sends the JSON as a text message and returns the string
        // so that waitForMetadataAck can resend identical bytes.
        try {
            JSONObject metadata = new JSONObject();
            metadata.put("type", "metadata");
            metadata.put("name", fileName);
            metadata.put("size", fileSize);
            if (mimeType != null) {
                metadata.put("mime", mimeType);
            }
            // 附带taskId以打通请求-响应
            if (currentTaskId != null) {
                metadata.put("taskId", currentTaskId);
            }
            if (nextTransferMode != null) {
                metadata.put("action", nextTransferMode);
            }
            if (nextAndroidPath != null) {
                metadata.put("androidPath", nextAndroidPath);
            }
            if (nextAndroidMediaId != null) {
                metadata.put("androidMediaId", nextAndroidMediaId);
            }
            // taskId 缺失时不取消，仅记录告警并继续发送
            if (currentTaskId == null) {
                // A missing task ID is logged but still allowed, and the metadata goes out without
                // a taskId field.
                Log.w(TAG, "发送文件元数据时taskId为空（允许），file=" + fileName + ", size=" + fileSize);
            } else {
                Log.d(TAG, "发送文件元数据，taskId=" + currentTaskId + ", file=" + fileName + ", size=" + fileSize);
            }

            String json = metadata.toString();
            ByteBuffer buffer = ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8));
            DataChannel.Buffer dcBuffer = new DataChannel.Buffer(buffer, false);
            dataChannel.send(dcBuffer);

            Log.d(TAG, "已发送文件元数据: " + json);
            return json;
        } catch (JSONException e) {
            // A JSON build failure is wrapped so that the worker's catch reports it like any other
            // IOException.
            throw new IOException("创建文件元数据失败", e);
        }
    }

    /**
    * 等待metadata确认，包含最多5次重发，间隔1.5s，总超时25s。
    * 失败时抛出IOException以终止本次传输。
    */
    private void waitForMetadataAck(DataChannel dataChannel, String metadataJson) throws IOException {
        // Holds ackLock for the whole wait, while ackLock.wait releases it so that onAckMetadata
        // can get in. It checks every 300 ms and resends once 1.5 s have passed since the last
        // send, at most 5 times, so resends fall roughly between 1.5 s and 9 s. It throws once 25
        // s have passed in total.
        final long t0 = System.currentTimeMillis();
        Log.d(TAG, "开始等待 ack-metadata, t0=" + t0);
        synchronized (ackLock) {
            long lastSend = t0;
            int retry = 0;
            while (waitingAck) {
                long now = System.currentTimeMillis();
                long elapsed = now - t0;
                // 总超时25s
                if (elapsed > 25000) {
                    // The flag is cleared on timeout so that a late ack finds no waiter relying on
                    // it.
                    waitingAck = false;
                    Log.e(TAG, "等待ack-metadata超时(25s)，已尝试重发次数: " + retry);
                    throw new IOException("未收到PC端ack-metadata确认");
                }
                // 间隔1.5s进行最多5次重发
                if (now - lastSend >= 1500 && retry < 5) {
                    try {
                        // While the channel is not OPEN no resend happens and retry is not
                        // counted, so it retries on each tick until 25 s.
                        if (dataChannel != null && dataChannel.state() == DataChannel.State.OPEN) {
                            ByteBuffer buf = ByteBuffer.wrap(metadataJson.getBytes(StandardCharsets.UTF_8));
                            DataChannel.Buffer dcBuf = new DataChannel.Buffer(buf, false);
                            dataChannel.send(dcBuf);
                            retry++;
                            lastSend = now;
                            Log.w(TAG, "未收到ack，重发元数据第" + retry + "次 (t=" + (elapsed) + "ms)");
                        } else {
                            Log.e(TAG, "数据通道不可用，无法重发元数据");
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "重发元数据失败", ex);
                    }
                }
                try {
                    ackLock.wait(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("等待ack-metadata时被中断");
                }
            }
        }
    }
    
    /**
     * 从Uri获取文件名
     */
    private String getFileNameFromUri(Uri uri) {
        // Uses the _display_name column for content URIs and otherwise the last path segment, e.g.
        // "/storage/x/clip.mp4" gives "clip.mp4".
        String fileName = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex("_display_name");
                    if (nameIndex >= 0) {
                        fileName = cursor.getString(nameIndex);
                    }
                }
            }
        }
        
        if (fileName == null) {
            fileName = uri.getPath();
            int cut = fileName.lastIndexOf('/');
            if (cut != -1) {
                fileName = fileName.substring(cut + 1);
            }
        }
        
        return fileName;
    }
    
    /**
     * 从Uri获取文件大小
     */
    private long getFileSizeFromUri(Uri uri) {
        long fileSize = 0;
        // A size of 0 is treated as unknown and triggers counting the stream. If both give
        // nothing, 0 is returned, which makes totalChunks 0.
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // A missing _size column leaves 0, which starts the stream count below.
                    int sizeIndex = cursor.getColumnIndex("_size");
                    if (sizeIndex >= 0) {
                        fileSize = cursor.getLong(sizeIndex);
                    }
                }
            }
        }
        
        // 如果无法从ContentResolver获取,尝试打开流来获取
        if (fileSize == 0) {
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                if (is != null) {
                    // available() is only an estimate, so the stream is counted to its end.
                    byte[] buf = new byte[CHUNK_SIZE];
                    int n;
                    while ((n = is.read(buf)) != -1) fileSize += n;
                }
            } catch (IOException e) {
                // After a read error the bytes counted so far are returned as the size.
                Log.e(TAG, "获取文件大小失败", e);
            }
        }
        
        return fileSize;
    }
    
    /**
     * 取消传输
     */
    public void cancelTransfer() {
        // Acts only while a transfer is marked active. It clears the busy flag, which stops the
        // worker before its next chunk, and reports the cancellation through onError.
        if (isTransferring) {
            // The worker checks this flag only at the top of its chunk loop, so a worker in the
            // metadata or finish wait keeps waiting until that wait ends.
            isTransferring = false;
            Log.d(TAG, "文件传输已取消");
            if (callback != null) {
                mainHandler.post(() -> callback.onError("传输已取消"));
            }
        }
    }
    
    /**
     * 处理接收到的回复消息
     */
    public void handleReplyMessage(String replyText) {
        // Forwards a reply the same way the control listener's onReply does, to whichever callback
        // was set last.
        if (callback != null) {
            mainHandler.post(() -> callback.onReplyReceived(replyText));
        }
    }
    
    /**
     * 释放资源
     */
    public void release() {
        // Removing ftListener stops acks and replies from reaching this instance. The active
        // transfer stops at its next chunk; shutdown lets the queued work run.
        cancelTransfer();
        try {
            if (ftListener != null) {
                webRTCService.removeControlMessageListener(ftListener);
            }
        } catch (Throwable ignore) {}
        // shutdown does not interrupt the running worker, so a transfer in a wait finishes that
        // wait first.
        executor.shutdown();
    }
}
