/*
 * Sends local material files from the phone to a connected PC over the WebRTC link and tracks each
 * send as a SyncTask that moves through SyncStatus values. Each public entry point creates a task,
 * stores it in syncTasks, reports the start and queues the work on a single-thread executor, so
 * uploads run one at a time in the order they were submitted. A queued run sends a mode command,
 * hands the file to FileTransferService and blocks on a latch until the transfer callback
 * finishes. It then may ask the PC for a summary or a transcription. inProgressSummaries and
 * summaryTaskByFile, both keyed by file path, block a second summary of the same file; they are
 * cleared when PCResultHandler reports a finalized summary, and on failure or cancel. Most
 * listener callbacks are posted to the main thread.
 */
package com.prilara.app.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.google.gson.JsonObject;
import com.prilara.app.ui.library.models.Material;
import com.prilara.app.webrtc.FileTransferService;
import com.prilara.app.webrtc.WebRTCService;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

/**
 * One instance owns its executor and task map; tasks stay in syncTasks until cleanupCompletedTasks
 * drops completed or cancelled ones, so failed tasks remain available to retrySync.
 */
public class PCSyncService {
    private static final String TAG = "PCSyncService";

    private final Context context;
    private final WebRTCService webrtcService;
    private final FileTransferService fileTransferService;
    private final MaterialDataManager dataManager;
    /**
     * Not final because setResultHandler can replace it; whichever handler is current gets the
     * listener that clears summary marks.
     */
    private PCResultHandler pcResultHandler;
    /**
     * A single worker thread, so a second upload waits in the queue as PENDING until the one
     * before it returns from performSync or the transcribe job.
     */
    private final ExecutorService syncExecutor;
    /**
     * Keyed by taskId and shared by the executor thread, batch monitor threads and callers, hence
     * the concurrent map.
     */
    private final Map<String, SyncTask> syncTasks;
    /**
     * File paths whose summary has been started and not yet finalized, failed or cancelled;
     * summarizeMaterialOnPC refuses a second request for a path found here.
     */
    private final Set<String> inProgressSummaries = ConcurrentHashMap.newKeySet();
    /**
     * File path to the taskId of its running summary, read when building the summary request and
     * when wrapping a PC reply so both carry the taskId.
     */
    private final Map<String, String> summaryTaskByFile = new ConcurrentHashMap<>();
    /**
     * May be null; every call site checks before calling it.
     */
    private OnSyncProgressListener progressListener;
    /**
     * Bound to the main looper so posted listener callbacks run on the UI thread, whichever thread
     * produced them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 同步任务状态
    public enum SyncStatus {
        /**
         * A task starts PENDING, becomes UPLOADING when the executor picks it up, passes through
         * PROCESSING only on the summary path, and ends COMPLETED or FAILED; only cancelSync sets
         * CANCELLED.
         */
        PENDING,        // 等待中
        UPLOADING,      // 上传中
        PROCESSING,     // PC端处理中
        COMPLETED,      // 完成
        FAILED,         // 失败
        CANCELLED       // 已取消
    }

    // 同步任务信息
    public static class SyncTask {
        /**
         * The fields are public and are written both by the executor thread and by callers of
         * cancelSync and retrySync.
         */
        public String taskId;
        public Material material;
        public SyncStatus status;
        /**
         * Upload fills 0 to 80, the end of the upload sets 80, and completion sets 100.
         */
        public int progress;           // 0-100
        public String errorMessage;
        public long startTime;
        /**
         * Stays 0 while the task runs; retrySync resets it to 0 before requeueing.
         */
        public long endTime;
        public boolean deleteLocalAfterSync;
        public boolean requestSummary; // 是否在同步后请求PC摘要

        /**
         * Starts PENDING with startTime set to now; requestSummary stays false unless the caller
         * sets it afterwards.
         */
        public SyncTask(String taskId, Material material, boolean deleteLocalAfterSync) {
            this.taskId = taskId;
            this.material = material;
            this.status = SyncStatus.PENDING;
            this.progress = 0;
            this.deleteLocalAfterSync = deleteLocalAfterSync;
            this.startTime = System.currentTimeMillis();
            this.requestSummary = false;
        }

        /**
         * While endTime has not passed startTime (still 0 for a running task), the duration is
         * measured to now: start 1000, end 0, now 4500 gives 3500 ms.
         */
        public long getDuration() {
            return (endTime > startTime ? endTime : System.currentTimeMillis()) - startTime;
        }

        /**
         * Whole seconds only: 125000 ms gives 125 s, split into 2 minutes and 5 seconds for the
         * minute format; 45000 ms has 0 minutes and uses the seconds-only format.
         */
        public String getFormattedDuration() {
            long duration = getDuration();
            long seconds = duration / 1000;
            long minutes = seconds / 60;
            seconds = seconds % 60;
            
            if (minutes > 0) {
                return String.format("%d分%d秒", minutes, seconds);
            } else {
                return String.format("%d秒", seconds);
            }
        }
    }

    // 同步进度监听器
    public interface OnSyncProgressListener {
        /**
         * onSyncStarted and onSyncCancelled run on the caller's thread, as does onSyncFailed from
         * the connection checks in the summarize and transcribe methods; the executor path posts
         * its calls to the main thread.
         */
        void onSyncStarted(SyncTask task);
        void onSyncProgress(SyncTask task, int progress);
        void onSyncCompleted(SyncTask task);
        void onSyncFailed(SyncTask task, String error);
        void onSyncCancelled(SyncTask task);
        /**
         * completed counts batch tasks that are COMPLETED, FAILED or CANCELLED, recomputed about
         * once per second by monitorBatchSync.
         */
        void onBatchSyncProgress(int completed, int total);
        /**
         * failedTasks also holds the cancelled tasks of the batch.
         */
        void onBatchSyncCompleted(List<SyncTask> successTasks, List<SyncTask> failedTasks);
    }

    /**
     * The service keeps the application context, while MaterialDataManager and the initial
     * PCResultHandler receive the context as passed in.
     */
    public PCSyncService(Context context, WebRTCService webrtcService, FileTransferService fileTransferService) {
        this.context = context.getApplicationContext();
        this.webrtcService = webrtcService;
        this.fileTransferService = fileTransferService;
        this.dataManager = new MaterialDataManager(context);
        this.syncExecutor = Executors.newSingleThreadExecutor();
        this.syncTasks = new ConcurrentHashMap<>();
        
        // 初始化PC端结果处理器，摘要完成后清除进行中标记
        this.pcResultHandler = new PCResultHandler(context);
        // Called with the path of a finished summary; clearing its marks lets a later summary of
        // the same file be started, and the catch keeps any error from leaving the callback.
        this.pcResultHandler.setOnFinalizedListener(summaryPath -> {
            try {
                markSummaryCompleted(summaryPath);
            } catch (Throwable ignored) {}
        });
    }

    /**
     * 在PC上生成摘要（不删除本地文件）。支持进度监听与上传完成后发送摘要请求指令。
     */
    public String summarizeMaterialOnPC(Material material) {
        // Returns the new taskId, the existing taskId when this file already has a summary running
        // (nothing new is sent), or null on an empty path or a missing connection.
        String filePath = material.getFilePath();
        if (filePath == null || filePath.isEmpty()) {
            Log.e(TAG, "summarizeMaterialOnPC: filePath为空");
            return null;
        }

        // 若该文件已有进行中的摘要任务，直接忽略新的摘要请求
        if (inProgressSummaries.contains(filePath)) {
            String existing = summaryTaskByFile.get(filePath);
            Log.w(TAG, "已存在进行中的摘要任务，忽略重复请求: " + filePath + ", taskId=" + existing);
            return existing; // 复用已有taskId但不重复发包
        }

        // The id embeds the material id and the current time in milliseconds, so it is only as
        // unique as the clock.
        String taskId = generateTaskId(material);
        SyncTask task = new SyncTask(taskId, material, false); // 不在同步后删除
        task.requestSummary = true;
        syncTasks.put(taskId, task);
        // 记录为进行中状态，避免重复发起
        inProgressSummaries.add(filePath);
        summaryTaskByFile.put(filePath, taskId);
        // 将taskId与文件在结果处理器中进行注册，便于后续根据taskId定位文件
        try { pcResultHandler.registerTaskFile(taskId, filePath); } catch (Throwable ignored) {}

        Log.d(TAG, "Starting summarize task: " + taskId + " for material: " + material.getTitle());

        // 校验PC连接状态
        try {
            // Checked on the caller's thread so the caller gets null at once; performSync checks
            // again because the link can drop while the task waits in the queue.
            if (!webrtcService.isConnected()) {
                throw new IllegalStateException("PC连接未建立，请先连接PC");
            }
        } catch (Throwable t) {
            Log.e(TAG, "账号一致性校验失败: " + t.getMessage());
            task.status = SyncStatus.FAILED;
            task.errorMessage = t.getMessage();
            // Clearing the marks lets the user ask again for this file; the task stays in
            // syncTasks as FAILED, so retrySync can also requeue it.
            markSummaryCompleted(filePath);
            if (progressListener != null) progressListener.onSyncFailed(task, task.errorMessage);
            return null;
        }

        if (progressListener != null) progressListener.onSyncStarted(task);

        // Runs after any earlier queued upload; requestSummary makes performSync send "summarize"
        // mode and the summary request.
        syncExecutor.execute(() -> performSync(task));
        return taskId;
    }

    /**
     * 仅转写：将文件上传至PC，发送 asr_transcribe_request，不生成摘要。
     */
    public String transcribeMaterialOnPC(Material material) {
        // Unlike the summary path there is no duplicate guard here, and the file is uploaded in
        // "save" mode; the PC is then asked to transcribe with a separate message.
        String filePath = material.getFilePath();
        if (filePath == null || filePath.isEmpty()) {
            Log.e(TAG, "transcribeMaterialOnPC: filePath为空");
            return null;
        }

        String taskId = generateTaskId(material);
        SyncTask task = new SyncTask(taskId, material, false);
        task.requestSummary = false; // clear flag explicitly
        syncTasks.put(taskId, task);
        // 便于后续根据 taskId 定位文件
        try { pcResultHandler.registerTaskFile(taskId, filePath); } catch (Throwable ignored) {}

        Log.d(TAG, "Starting transcribe-only task: " + taskId + " for material: " + material.getTitle());

        // 校验PC连接状态
        try {
            if (!webrtcService.isConnected()) {
                throw new IllegalStateException("PC连接未建立，请先连接PC");
            }
        } catch (Throwable t) {
            Log.e(TAG, "账号一致性校验失败: " + t.getMessage());
            task.status = SyncStatus.FAILED;
            task.errorMessage = t.getMessage();
            if (progressListener != null) progressListener.onSyncFailed(task, task.errorMessage);
            return null;
        }

        if (progressListener != null) progressListener.onSyncStarted(task);

        // Same order as performSync (connection, mode, upload, cancel check), but with no file
        // existence check and no local deletion, and it ends by sending asr_transcribe_request.
        syncExecutor.execute(() -> {
            // A task cancelled while it waited in the queue is not run.
            if (task.status == SyncStatus.CANCELLED) return;
            try {
                task.status = SyncStatus.UPLOADING;
                updateProgress(task, 0);

                if (!webrtcService.isConnected()) {
                    throw new Exception("PC连接未建立，请先连接PC");
                }

                String taskFilePath = task.material.getFilePath();
                if (taskFilePath == null || taskFilePath.isEmpty()) {
                    throw new Exception("文件路径无效");
                }

                // 通知PC为保存/转写模式
                try {
                    // Sent before the file so the PC has switched mode when the data arrives.
                    sendModeCommand("save", task.taskId);
                } catch (Throwable ignored) {}

                // 传递模式到文件传输层
                try { fileTransferService.setModeForNextTransfer("save"); } catch (Throwable ignored) {}
                // 传递Android侧键：原始路径与MediaStore Uri尾段
                try {
                    if (fileTransferService != null) {
                        // The last segment of the matching MediaStore Uri, i.e. its row id; null
                        // when no video or audio row has this path or the segment is blank.
                        String androidMediaIdKey;
                        try {
                            Uri mediaUri = resolveToMediaStoreUriByData(context, taskFilePath);
                            if (mediaUri != null) {
                                androidMediaIdKey = mediaUri.getLastPathSegment();
                                if (androidMediaIdKey == null || androidMediaIdKey.trim().isEmpty()) {
                                    androidMediaIdKey = null;
                                }
                            } else {
                                androidMediaIdKey = null;
                            }
                        } catch (Throwable ignored) {
                            androidMediaIdKey = null;
                        }
                        // Gives the transfer layer both the raw path and the optional media id for
                        // the next send only.
                        fileTransferService.setAndroidKeysForNextTransfer(taskFilePath, androidMediaIdKey);
                    }
                } catch (Throwable ignored) {}
                // Blocks this executor thread for up to ten minutes, so later queued tasks wait
                // behind it.
                if (!sendFileToPC(task, taskFilePath)) {
                    throw new Exception("文件传输失败");
                }
                // A cancel during the upload ends here without the request and without a
                // completion callback, since cancelSync has already reported it.
                if (task.status == SyncStatus.CANCELLED) return;

                // 上传完成后，显式发送 asr_transcribe_request 指令
                try {
                    // Carries taskId, the raw path, the file name and, when MediaStore knows the
                    // file, androidMediaId, so the PC can link its result to the phone's copy.
                    JSONObject req = new JSONObject();
                    req.put("type", "asr_transcribe_request");
                    req.put("taskId", task.taskId);
                    req.put("filePath", taskFilePath);
                    try {
                        req.put("fileName", new File(taskFilePath).getName());
                    } catch (Throwable ignored) {}
                    // 若存在 MediaStore Uri，附带其 lastPathSegment
                    try {
                        String androidMediaIdKey = null;
                        Uri mediaUri = resolveToMediaStoreUriByData(context, taskFilePath);
                        if (mediaUri != null) {
                            String seg = mediaUri.getLastPathSegment();
                            if (seg != null && !seg.trim().isEmpty()) {
                                androidMediaIdKey = seg;
                            }
                        }
                        req.put("androidPath", taskFilePath);
                        if (androidMediaIdKey != null) {
                            req.put("androidMediaId", androidMediaIdKey);
                        }
                    } catch (Throwable ignored) {}
                    // Sent with sendMessage rather than on the data channel; a failure is only
                    // logged and the task is still marked COMPLETED.
                    webrtcService.sendMessage(req.toString());
                } catch (Throwable e) {
                    Log.w(TAG, "发送 asr_transcribe_request 失败: " + e.getMessage());
                }

                // COMPLETED here means the upload finished and the request was attempted; this
                // code does not wait for the PC's transcription.
                task.status = SyncStatus.COMPLETED;
                task.endTime = System.currentTimeMillis();
                updateProgress(task, 100);
                if (progressListener != null) mainHandler.post(() -> progressListener.onSyncCompleted(task));
            } catch (Exception e) {
                // A cancelled task was already reported by cancelSync, so no failure is reported
                // for it.
                if (task.status == SyncStatus.CANCELLED) return;
                task.status = SyncStatus.FAILED;
                task.errorMessage = e.getMessage();
                task.endTime = System.currentTimeMillis();
                Log.e(TAG, "transcribeMaterialOnPC failed", e);
                if (progressListener != null) mainHandler.post(() -> progressListener.onSyncFailed(task, e.getMessage()));
            }
        });

        return taskId;
    }

    /**
     * 查询指定文件路径是否正在生成摘要
     */
    public boolean isSummaryInProgress(String filePath) {
        // A null path is simply not in progress.
        return filePath != null && inProgressSummaries.contains(filePath);
    }

    /**
     * 标记指定文件路径的摘要已完成（用于收到摘要完成回调时）
     */
    public void markSummaryCompleted(String filePath) {
        // Removing a path that is not present changes nothing, so repeated calls from the
        // finalized listener, failure and cancel paths are harmless; null is ignored.
        if (filePath == null) return;
        try {
            inProgressSummaries.remove(filePath);
            summaryTaskByFile.remove(filePath);
            Log.d(TAG, "markSummaryCompleted: " + filePath);
        } catch (Throwable ignored) {}
    }

    /**
     * 设置PC端结果处理器
     */
    public void setResultHandler(PCResultHandler handler) {
        // A null handler keeps the current one. taskIds registered earlier went only to the
        // previous handler object.
        if (handler != null) {
            this.pcResultHandler = handler;
            this.pcResultHandler.setOnFinalizedListener(summaryPath -> {
                try {
                    markSummaryCompleted(summaryPath);
                } catch (Throwable ignored) {}
            });
        }
    }


    /**
     * 设置同步进度监听器
     */
    public void setOnSyncProgressListener(OnSyncProgressListener listener) {
        // Null turns callbacks off; every call site checks before use.
        this.progressListener = listener;
    }

    /**
     * 发送模式指令到PC端，让PC切换到summarize或save模式，并绑定任务ID
     */
    private void sendModeCommand(String mode, String taskId) {
        // Sends only on the data channel; when it is missing or not OPEN the command is logged and
        // dropped, with no signaling fallback as sendSummaryRequest has.
        try {
            DataChannel dc = webrtcService.getDataChannel();
            if (dc == null || dc.state() != DataChannel.State.OPEN) {
                Log.w(TAG, "数据通道未就绪，无法发送模式指令: " + mode);
                return;
            }
            JSONObject command = new JSONObject();
            command.put("type", "command");
            command.put("mode", mode);
            if (taskId != null && !taskId.isEmpty()) {
                command.put("taskId", taskId);
            }
            command.put("timestamp", System.currentTimeMillis());
            // Encoded as UTF-8 and sent with binary set to false, so it goes out as a WebRTC text
            // message.
            ByteBuffer buffer = ByteBuffer.wrap(command.toString().getBytes(StandardCharsets.UTF_8));
            dc.send(new DataChannel.Buffer(buffer, false));
            Log.d(TAG, "已发送模式指令到PC: " + mode + (taskId != null ? ", taskId=" + taskId : ""));
        } catch (Exception e) {
            Log.e(TAG, "发送模式指令失败", e);
        }
    }

    /**
     * 单个素材同步到PC
     */
    public String syncMaterialToPC(Material material, boolean deleteLocalAfterSync) {
        // No connection check, no duplicate guard and requestSummary left false, so this is a
        // save-only upload; performSync does the checks on the executor thread.
        String taskId = generateTaskId(material);
        SyncTask task = new SyncTask(taskId, material, deleteLocalAfterSync);
        
        syncTasks.put(taskId, task);
        
        Log.d(TAG, "Starting sync task: " + taskId + " for material: " + material.getTitle());
        
        if (progressListener != null) {
            progressListener.onSyncStarted(task);
        }
        
        syncExecutor.execute(() -> performSync(task));
        
        return taskId;
    }

    /**
     * 批量同步素材到PC
     */
    public List<String> syncMaterialsToPC(List<Material> materials, boolean deleteLocalAfterSync) {
        // Each material becomes its own task, and the executor runs them one after another; an
        // empty list starts a monitor whose first pass finds 0 of 0 done and reports completion at
        // once.
        List<String> taskIds = new ArrayList<>();
        
        for (Material material : materials) {
            String taskId = syncMaterialToPC(material, deleteLocalAfterSync);
            taskIds.add(taskId);
        }
        
        Log.d(TAG, "Started batch sync with " + taskIds.size() + " tasks");
        
        // 监控批量同步进度
        monitorBatchSync(taskIds);
        
        return taskIds;
    }

    /**
     * 执行同步任务
     */
    private void performSync(SyncTask task) {
        // A task cancelled while it waited in the queue is not run.
        if (task.status == SyncStatus.CANCELLED) return;
        try {
            // UPLOADING is set before the checks, so from here on cancelSync treats the task as
            // active and also calls cancelTransfer.
            task.status = SyncStatus.UPLOADING;
            updateProgress(task, 0);
            
            // 检查PC连接状态
            if (!webrtcService.isConnected()) {
                throw new Exception("PC连接未建立，请先连接PC");
            }
            
            String filePath = task.material.getFilePath();
            if (filePath == null || filePath.isEmpty()) {
                throw new Exception("文件路径无效");
            }
            
            // 检查文件是否存在
            File file = new File(filePath);
            if (!file.exists() && !isFileAccessible(Uri.parse(filePath))) {
                throw new Exception("文件不存在或无法访问");
            }
            
            // 提前发送模式指令，确保PC端在收到文件前已切换模式
            try {
                // The mode goes out before the file so the PC switches to summarize or save before
                // data arrives.
                sendModeCommand(task.requestSummary ? "summarize" : "save", task.taskId);
            } catch (Throwable ignored) {}

            // 设置本次传输的模式提示
            try { fileTransferService.setModeForNextTransfer(task.requestSummary ? "summarize" : "save"); } catch (Throwable ignored) {}

            // 发送文件到PC
            if (!sendFileToPC(task, filePath)) {
                throw new Exception("文件传输失败");
            }
            // A task cancelled during the upload is neither completed nor deleted locally.
            if (task.status == SyncStatus.CANCELLED) return;
            
            // 根据任务需求决定是否发送摘要请求（传输完成后再发）
            if (!task.requestSummary) {
                // 仅保存：不请求摘要
                task.status = SyncStatus.COMPLETED;
                // Save-only path: done after the upload, with local deletion only if the task
                // asked for it.
                task.endTime = System.currentTimeMillis();
                updateProgress(task, 100);
                if (task.deleteLocalAfterSync) {
                    deleteLocalFile(task.material);
                }
                if (progressListener != null) {
                    mainHandler.post(() -> progressListener.onSyncCompleted(task));
                }
                Log.d(TAG, "Sync completed (save-only) for task: " + task.taskId);
                return;
            } else {
                // PROCESSING lasts only while the summary request is sent; the task then becomes
                // COMPLETED without waiting for the PC's answer.
                task.status = SyncStatus.PROCESSING;
                updateProgress(task, 80);
                // 文件已发送到PC，发送摘要请求指令
                try {
                    // A failed summary request is only logged; the task still completes, and its
                    // summary mark stays until the result handler reports the summary finalized.
                    sendSummaryRequest(task.material);
                } catch (Exception e) {
                    Log.e(TAG, "发送摘要请求失败", e);
                }
            }
            
            // 标记为完成状态
            task.status = SyncStatus.COMPLETED;
            task.endTime = System.currentTimeMillis();
            updateProgress(task, 100);
            
            // 如果需要，删除本地文件
            if (task.deleteLocalAfterSync) {
                // Deletion happens only after a successful upload, on both paths.
                deleteLocalFile(task.material);
            }
            
            if (progressListener != null) {
                mainHandler.post(() -> progressListener.onSyncCompleted(task));
            }
            
            Log.d(TAG, "Sync completed (with summary request) for task: " + task.taskId);
            
        } catch (Exception e) {
            // cancelSync has already reported a cancelled task.
            if (task.status == SyncStatus.CANCELLED) return;
            task.status = SyncStatus.FAILED;
            task.errorMessage = e.getMessage();
            task.endTime = System.currentTimeMillis();
            
            Log.e(TAG, "performSync failed for task: " + task.taskId, e);
            // Clearing the mark on failure lets the same file be summarized again.
            if (task.requestSummary) markSummaryCompleted(task.material.getFilePath());
            
            if (progressListener != null) {
                mainHandler.post(() -> progressListener.onSyncFailed(task, e.getMessage()));
            }
        }
    }

    /**
     * 发送文件到PC（使用FileTransferService）
     */
    private boolean sendFileToPC(SyncTask task, String filePath) {
        // Returns true only when onComplete fires before the ten-minute timeout; onError, a
        // timeout or an exception gives false.
        try {
            // Counted down once by onComplete or onError; the executor thread waits on it below.
            CountDownLatch latch = new CountDownLatch(1);
            AtomicBoolean success = new AtomicBoolean(false);
            AtomicReference<String> error = new AtomicReference<>(null);

            FileTransferService.FileTransferCallback callback = new FileTransferService.FileTransferCallback() {
                @Override
                public void onTransferStart(String fileName, long fileSize) {
                    // 传输开始
                    updateProgress(task, 0);
                }

                @Override
                public void onProgress(int current, int total) {
                    // A total of 0 is skipped to avoid dividing by zero.
                    if (total > 0) {
                        // Upload progress occupies first 80%
                        int progress = (int)Math.round((current * 80.0) / total);
                        progress = Math.min(progress, 80);
                        updateProgress(task, progress);
                    }
                }

                @Override
                public void onComplete() {
                    // Upload complete, reached 80%
                    updateProgress(task, 80);
                    success.set(true);
                    latch.countDown();
                }

                @Override
                public void onError(String err) {
                    // The error text is stored on the task as well, but callers only see the false
                    // return.
                    task.errorMessage = err;
                    error.set(err);
                    success.set(false);
                    latch.countDown();
                }

                @Override
                public void onReplyReceived(String reply) {
                    // 将PC回传的reply作为 oob-result 统一交给PCResultHandler处理
                    try {
                        // The reply is wrapped as an oob-result so PCResultHandler handles it like
                        // other PC results, with filePath, fileName and, if this file has a
                        // running summary, its taskId.
                        JsonObject msg = new JsonObject();
                        msg.addProperty("type", "oob-result");
                        msg.addProperty("summary", reply);
                        // 附带当前传输的 filePath
                        msg.addProperty("filePath", filePath);
                        // 附加文件名
                        try {
                            msg.addProperty("fileName", new File(filePath).getName());
                        } catch (Throwable ignored) {}
                        // 附加任务ID映射（来自 summaryTaskByFile）
                        try {
                            String mapped = summaryTaskByFile.get(filePath);
                            if (mapped != null) {
                                msg.addProperty("taskId", mapped);
                                // Registered again so the handler can match the taskId even if it
                                // did not get the first registration.
                                pcResultHandler.registerTaskFile(mapped, filePath);
                            }
                        } catch (Throwable ignored) {}
                        pcResultHandler.handlePCMessage(msg.toString());
                    } catch (Throwable t) {
                        Log.e(TAG, "处理PC回传reply失败", t);
                    }
                }
            };

            // Pass task ID to the next transfer
            try { fileTransferService.setTaskIdForNextTransfer(task.taskId); } catch (Throwable ignored) {}
            // The taskId hint is set just before this send and cleared after the wait, timeout
            // included, so it applies only to this transfer.
            fileTransferService.sendVideoFile(filePath, callback);
            
            // Only the wait is bounded; the transfer itself is not cancelled here on timeout.
            boolean completed = latch.await(10, TimeUnit.MINUTES); // 最多等待10分钟
            
            // Clear taskId hint
            try { fileTransferService.setTaskIdForNextTransfer(null); } catch (Throwable ignored) {}
            if (!completed) {
                task.errorMessage = "文件传输超时";
                return false;
            }
            
            if (!success.get()) {
                return false;
            }
            
            return true;
            
        } catch (Exception e) {
            // Any exception while starting or waiting counts as a failed transfer.
            Log.e(TAG, "Error sending file to PC", e);
            return false;
        }
    }

    /**
     * 检查Uri文件是否可访问
     */
    private boolean isFileAccessible(Uri uri) {
        // Opening and closing a stream through the ContentResolver is the test; any exception,
        // including an unreadable Uri, gives false.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 删除本地文件
     */
    private void deleteLocalFile(Material material) {
        try {
            String filePath = material.getFilePath();
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    if (file.delete()) {
                        Log.d(TAG, "Deleted local file: " + filePath);
                        
                        // 同时删除相关数据
                        dataManager.deleteMaterialData(filePath);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error deleting local file", e);
        }
    }

    /**
     * 更新任务进度
     */
    private void updateProgress(SyncTask task, int progress) {
        // The field is set at once, while the listener gets the value captured here, posted to the
        // main thread.
        task.progress = progress;
        if (progressListener != null) {
            mainHandler.post(() -> progressListener.onSyncProgress(task, progress));
        }
    }

    /**
     * 监控批量同步进度
     */
    private void monitorBatchSync(List<String> taskIds) {
        // One new thread per batch polls syncTasks about once per second. With 3 tasks, one
        // COMPLETED and one FAILED, it reports 2 of 3 and keeps polling; when all 3 are done it
        // reports completion and stops.
        new Thread(() -> {
            while (true) {
                int completed = 0;
                int total = taskIds.size();
                List<SyncTask> successTasks = new ArrayList<>();
                List<SyncTask> failedTasks = new ArrayList<>();
                
                for (String taskId : taskIds) {
                    SyncTask task = syncTasks.get(taskId);
                    if (task != null) {
                        if (task.status == SyncStatus.COMPLETED) {
                            completed++;
                            successTasks.add(task);
                        } else if (task.status == SyncStatus.FAILED || task.status == SyncStatus.CANCELLED) {
                            completed++;
                            failedTasks.add(task);
                        }
                    }
                }
                
                // A final copy so the posted lambda gets the count from this pass.
                final int done = completed;
                if (progressListener != null) {
                    mainHandler.post(() -> progressListener.onBatchSyncProgress(done, total));
                }
                
                if (completed >= total) {
                    // 批量同步完成
                    if (progressListener != null) {
                        // The lists from the last pass hold all success and failure records,
                        // cancelled tasks among the failures.
                        mainHandler.post(() -> progressListener.onBatchSyncCompleted(successTasks, failedTasks));
                    }
                    break;
                }
                
                try {
                    Thread.sleep(1000); // 每秒检查一次
                } catch (InterruptedException e) {
                    // An interrupt ends the monitor without a completion callback.
                    break;
                }
            }
        }).start();
    }

    /**
     * 取消同步任务
     */
    public boolean cancelSync(String taskId) {
        SyncTask task = syncTasks.get(taskId);
        // Only PENDING or UPLOADING tasks can be cancelled. This changes the task record, stops
        // its upload, clears its summary mark and notifies the listener; the executor then skips
        // the task or leaves it cancelled.
        if (task != null && (task.status == SyncStatus.PENDING || task.status == SyncStatus.UPLOADING)) {
            // Read before the status is overwritten, because only an upload that has started needs
            // cancelTransfer.
            boolean uploading = task.status == SyncStatus.UPLOADING;
            task.status = SyncStatus.CANCELLED;
            task.endTime = System.currentTimeMillis();
            if (uploading) fileTransferService.cancelTransfer();
            if (task.requestSummary) markSummaryCompleted(task.material.getFilePath());
            
            if (progressListener != null) {
                // Called directly on the caller's thread, not posted.
                progressListener.onSyncCancelled(task);
            }
            
            Log.d(TAG, "Cancelled sync task: " + taskId);
            return true;
        }
        
        return false;
    }

    /**
     * 重试失败的同步任务
     */
    public boolean retrySync(String taskId) {
        // Only FAILED tasks can be retried; the run is reset and requeued through performSync
        // whichever method created the task, and summary marks cleared on failure are not added
        // back.
        SyncTask task = syncTasks.get(taskId);
        if (task != null && task.status == SyncStatus.FAILED) {
            task.status = SyncStatus.PENDING;
            task.progress = 0;
            task.errorMessage = null;
            task.startTime = System.currentTimeMillis();
            task.endTime = 0;
            
            syncExecutor.execute(() -> performSync(task));
            
            Log.d(TAG, "Retrying sync task: " + taskId);
            return true;
        }
        
        return false;
    }

    /**
     * 获取同步任务信息
     */
    public SyncTask getSyncTask(String taskId) {
        // Returns the live task object, or null for an unknown or cleaned-up id.
        return syncTasks.get(taskId);
    }

    /**
     * 获取所有同步任务
     */
    public List<SyncTask> getAllSyncTasks() {
        // A new list, but the SyncTask objects in it are the same ones the executor keeps
        // updating.
        return new ArrayList<>(syncTasks.values());
    }

    /**
     * 清理完成的同步任务
     */
    public void cleanupCompletedTasks() {
        // FAILED, PENDING, UPLOADING and PROCESSING tasks stay, so failed ones can still be
        // retried.
        syncTasks.entrySet().removeIf(entry -> {
            SyncTask task = entry.getValue();
            return task.status == SyncStatus.COMPLETED || task.status == SyncStatus.CANCELLED;
        });
    }

    /**
     * 生成任务ID
     */
    private String generateTaskId(Material material) {
        // Material id 42 at 5000 ms gives "sync_42_5000".
        return "sync_" + material.getId() + "_" + System.currentTimeMillis();
    }

    /**
     * 发送摘要请求指令到PC端
     */
    private void sendSummaryRequest(Material material) {
        // With the data channel open the request goes out on it and again through sendMessage;
        // otherwise it goes out through sendMessage alone.
        try {
            DataChannel dataChannel = webrtcService.getDataChannel();
            if (dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) {
                Log.w(TAG, "数据通道未就绪，无法发送摘要请求");
                // 回退到信令通道
                try {
                    JSONObject fallback = buildSummaryRequestPayload(material);
                    webrtcService.sendMessage(fallback.toString());
                    Log.d(TAG, "已通过信令回退发送摘要请求");
                } catch (Throwable e) {
                    Log.e(TAG, "信令回退发送摘要请求失败", e);
                }
                return;
            }

            // 构造摘要请求JSON（统一构造，优先数据通道发送）
            JSONObject request = buildSummaryRequestPayload(material);

            // 通过数据通道发送
            ByteBuffer buffer = ByteBuffer.wrap(request.toString().getBytes(StandardCharsets.UTF_8));
            dataChannel.send(new DataChannel.Buffer(buffer, false));

            try {
                String fname = request.optString("fileName", "");
                Log.d(TAG, "已发送摘要请求到PC" + (!fname.isEmpty() ? ": " + fname : ""));
            } catch (Throwable ignored) {
                Log.d(TAG, "已发送摘要请求到PC");
            }
            // 双通道：同时通过信令再发送一份
            try {
                webrtcService.sendMessage(request.toString());
            } catch (Throwable ignored) {}

        } catch (Exception e) {
            Log.e(TAG, "构建或发送摘要请求失败", e);
        }
    }

    /**
     * 构建统一的摘要请求JSON
     */
    private JSONObject buildSummaryRequestPayload(Material material) throws JSONException {
        // fileSize is 0 when the path is not an existing plain file; taskId and androidMediaId are
        // added only when known, and a failure while adding the Android keys leaves them out.
        File file = new File(material.getFilePath());
        String fileName = file.getName();
        long fileSize = file.exists() ? file.length() : 0L;

        JSONObject request = new JSONObject();
        request.put("type", "request");
        request.put("action", "summarize");
        request.put("filePath", material.getFilePath());
        request.put("fileName", fileName);
        request.put("fileSize", fileSize);
        request.put("timestamp", System.currentTimeMillis());

        // 根据文件关联的任务ID注入 taskId（若存在）
        try {
            String taskId = summaryTaskByFile.get(material.getFilePath());
            if (taskId != null) {
                request.put("taskId", taskId);
            }
        } catch (Throwable ignored) {}

        // 携带Android侧可选标识：原始路径与MediaStore Uri尾段
        try {
            String androidPath = material.getFilePath();
            request.put("androidPath", androidPath);
            Uri mediaUri = resolveToMediaStoreUriByData(context, androidPath);
            String androidMediaIdKey = null;
            if (mediaUri != null) {
                String seg = mediaUri.getLastPathSegment();
                if (seg != null && !seg.trim().isEmpty()) {
                    androidMediaIdKey = seg;
                }
            }
            if (androidMediaIdKey != null) {
                request.put("androidMediaId", androidMediaIdKey);
            }
        } catch (Throwable ignored) {}

        return request;
    }

    /**
     * 根据_data路径解析MediaStore Uri（优先视频，其次音频）。
     */
    private Uri resolveToMediaStoreUriByData(Context context, String dataPath) {
        if (context == null) return null;
        if (dataPath == null || dataPath.startsWith("content://")) return null;
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
        String selection = MediaStore.MediaColumns.DATA + " = ?";
        String[] args = new String[]{dataPath};
        Cursor cursor = null;
        // 视频优先
        try {
            // Videos are tried first, newest DATE_ADDED first; a row with _ID 17 gives the video
            // content Uri ending in 17.
            cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, args, MediaStore.MediaColumns.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
        // Reset so the audio query's finally block does not close the video cursor a second time.
        cursor = null;
        // 再尝试音频
        try {
            // Audio is tried only when no video row matched or the video query failed.
            cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, args, MediaStore.MediaColumns.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * 获取同步统计信息
     */
    public String getSyncStats() {
        // CANCELLED falls to the default branch and is not counted in any total.
        int pending = 0, uploading = 0, processing = 0, completed = 0, failed = 0;
        
        for (SyncTask task : syncTasks.values()) {
            switch (task.status) {
                case PENDING:
                    pending++;
                    break;
                case UPLOADING:
                    uploading++;
                    break;
                case PROCESSING:
                    processing++;
                    break;
                case COMPLETED:
                    completed++;
                    break;
                case FAILED:
                    failed++;
                    break;
                default:
                    break;
            }
        }
        
        return String.format("等待:%d 上传:%d 处理:%d 完成:%d 失败:%d", 
            pending, uploading, processing, completed, failed);
    }
}
