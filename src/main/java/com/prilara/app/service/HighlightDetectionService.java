/*
 * Runs highlight detection on a video file off the main thread and reports the outcome by
 * broadcast. onStartCommand hands each detect request to a single worker thread, so requests run
 * one at a time in arrival order. detect samples frames at a configurable step and feeds them in
 * time order to a fresh detector. It always returns a completion intent carrying either the result
 * array or an error message. Each task stops the service with its own start id once its broadcast
 * is sent.
 */
package com.prilara.app.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.util.Log;

import com.prilara.app.config.DetectorConfigManager;
import com.prilara.app.detector.HighlightDetector;
import com.prilara.app.model.HighlightItem;

import org.json.JSONArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地高光检测服务
 * DETECT_HIGHLIGHTS(video_path)：按 sample_step 秒的间隔取视频帧逐一送入检测器，
 * 结果以 DETECTION_COMPLETED 广播：highlights_result 为高光列表 JSON（见 HighlightItem），失败时为 error_message。
 */
public class HighlightDetectionService extends Service {
    private static final String TAG = "HighlightDetection";

    public static final String ACTION_DETECT = "com.prilara.app.action.DETECT_HIGHLIGHTS";
    public static final String ACTION_DETECTION_COMPLETED = "com.prilara.app.action.DETECTION_COMPLETED";

    /**
     * A single thread, so queued videos are analysed one after another rather than in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_DETECT.equals(intent.getAction())) {
            // 只有本地检测：use_pc_detection 不改变处理方式
            String videoPath = intent.getStringExtra("video_path");
            executor.execute(() -> {
                sendBroadcast(detect(videoPath));
                // stopSelf with this start id does nothing if a newer request has arrived since,
                // so jobs still queued are not cut off.
                stopSelf(startId);
            });
        } else {
            stopSelf(startId);
        }
        // The service is not restarted if its process is killed, so an interrupted request is not
        // redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private Intent detect(String videoPath) {
        // setPackage limits the broadcast to this app's own receivers.
        Intent result = new Intent(ACTION_DETECTION_COMPLETED).setPackage(getPackageName());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (videoPath == null) {
                throw new IllegalArgumentException("缺少视频路径");
            }
            retriever.setDataSource(videoPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null) {
                throw new IllegalStateException("无法读取视频时长");
            }
            long durationMs = Long.parseLong(duration);
            // Reads the step in seconds from the shared settings and clamps it to 1..8; for
            // example 0 becomes 1 s and 20 becomes 8 s.
            int step = getSharedPreferences("vidspark_prefs", MODE_PRIVATE).getInt("sample_step", 2);
            long stepMs = Math.max(1, Math.min(8, step)) * 1000L;
            HighlightDetector detector = new HighlightDetector(DetectorConfigManager.getInstance().getThreshold(this));

            JSONArray highlights = new JSONArray();
            // Frames are taken at 0, one step, two steps and so on, up to and including the
            // duration; a 5000 ms video with a 2 s step gives 0, 2000 and 4000 ms.
            for (long t = 0; t <= durationMs; t += stepMs) {
                // getFrameAtTime takes microseconds, hence the factor 1000; a position whose frame
                // cannot be decoded is skipped.
                Bitmap frame = retriever.getFrameAtTime(t * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame == null) {
                    continue;
                }
                String label = detector.next(frame);
                if (label != null) {
                    // The score is rounded to two decimals, for example 0.6248 becomes
                    // round(62.48) / 100 = 0.62.
                    highlights.put(new HighlightItem(t, label, Math.round(detector.getLastScore() * 100) / 100.0).toJson());
                }
            }
            result.putExtra("highlights_result", highlights.toString());
        } catch (Exception e) {
            Log.e(TAG, "高光检测失败: " + videoPath, e);
            result.putExtra("error_message", e.getMessage());
        } finally {
            try {
                // Release runs on both paths, and an exception from it is dropped so the
                // completion intent is still returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return result;
    }
}
