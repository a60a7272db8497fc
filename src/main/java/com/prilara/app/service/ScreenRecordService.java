/*
 * Runs screen or audio recording as a foreground service driven by start and stop intents.
 * onStartCommand enters the foreground on every start, starts a capture when none is active, stops
 * it on request, and ends the service whenever no projection is held. The projection field is the
 * marker of an active recording: startRecording sets it and releaseCapture clears it. In highlight
 * mode the virtual display renders into an ImageReader, and a background thread copies each frame
 * onto the encoder surface and periodically feeds one to the detector. stopRecording tears down in
 * a fixed order: overlay, frame thread, recorders, capture objects, then the media store entry,
 * the completion broadcast and the follow-up detection request.
 */
package com.prilara.app.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.prilara.app.R;
import com.prilara.app.config.DetectorConfigManager;
import com.prilara.app.detector.HighlightDetector;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 录屏前台服务
 * START_RECORD 携带 MediaProjection 授权结果开始录制：视频模式录屏幕（include_mic 时带麦克风声音），
 * 音频模式只录声音（include_mic 时录麦克风，否则录系统播放的声音）。录制期间 vidspark_prefs/is_recording 为 true。
 * 通知栏按钮、悬浮停止按钮和 STOP_RECORD 结束录制：文件登记到媒体库，广播 RECORDING_COMPLETED(video_path)。
 * enable_highlight 时每 sample_step 秒采样一次画面，检测到高光即广播 HIGHLIGHT_EVENT(label, ts)，
 * 结束后把文件交给 HighlightDetectionService 做整段检测。
 */
public class ScreenRecordService extends Service {
    private static final String TAG = "ScreenRecordService";

    public static final String ACTION_START = "com.prilara.app.action.START_RECORD";
    public static final String ACTION_STOP = "com.prilara.app.action.STOP_RECORD";
    /**
     * Unlike the other actions this one has no .action segment, so receivers have to match this
     * exact string.
     */
    public static final String ACTION_RECORDING_COMPLETED = "com.prilara.app.RECORDING_COMPLETED";
    public static final String ACTION_HIGHLIGHT_EVENT = "com.prilara.app.action.HIGHLIGHT_EVENT";

    private static final String CHANNEL_ID = "screen_record";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Main-thread handler for the projection callback, so that stop path runs on the same thread
     * as intent handling and the overlay click.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null while a recording runs; startRecording is skipped while it is set, and
     * stopRecording returns at once when it is null, which makes repeated stops harmless.
     */
    private MediaProjection projection;
    /** 视频录制，或音频模式下的麦克风录制 */
    private MediaRecorder recorder;
    /** 音频模式下不带麦克风时录系统声音 */
    private PlaybackAudioRecorder playbackRecorder;
    private VirtualDisplay virtualDisplay;
    /**
     * Target of the current recording; it is deleted when stopping produces no usable data.
     */
    private File outputFile;
    /**
     * Read again at stop time, together with enableHighlight, to choose the media store table and
     * to decide on the follow-up detection.
     */
    private boolean audioOnly;
    private boolean enableHighlight;
    /**
     * Elapsed-realtime start mark, so the stored duration is not affected by changes to the wall
     * clock.
     */
    private long startedAt;
    /**
     * Floating stop button; null when the overlay permission is missing or nothing is recording.
     */
    private Button overlay;

    // 高光模式：虚拟屏幕画面先进 ImageReader，采样后再画到编码器的输入 Surface
    private ImageReader imageReader;
    /**
     * Thread that receives the ImageReader callbacks, so frame copying and detection stay off the
     * main thread.
     */
    private HandlerThread frameThread;
    private HighlightDetector detector;
    /**
     * Minimum gap between two detector samples during recording.
     */
    private long sampleStepMs;
    /**
     * Elapsed-realtime of the last sample; resetting it to 0 lets the first frame after start pass
     * the step check.
     */
    private long lastSampleAt;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // 通过 startForegroundService 启动时每次都必须进入前台
        enterForeground();
        // A start while already recording is ignored, so a repeated request cannot open a second
        // projection.
        if (ACTION_START.equals(action) && projection == null) {
            startRecording(intent);
        } else if (ACTION_STOP.equals(action)) {
            stopRecording();
        }
        // Covers a failed start, a stop, and unknown or null intents: without an active projection
        // the service leaves the foreground and stops.
        if (projection == null) {
            finishService();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Finalizes and reports a recording that is still running when the service is destroyed;
        // it does nothing if the recording was already stopped.
        stopRecording();
        super.onDestroy();
    }

    private void enterForeground() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name and importance, so this
            // can run on every start command.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.recording), NotificationManager.IMPORTANCE_LOW));
        }
        Intent stop = new Intent(this, ScreenRecordService.class).setAction(ACTION_STOP);
        // The notification's stop action sends ACTION_STOP back to this service; recent Android
        // versions require pending intents to declare mutability, hence FLAG_IMMUTABLE.
        PendingIntent stopIntent = PendingIntent.getService(this, 0, stop,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_recording)
                .setContentTitle(getString(R.string.recording_in_progress))
                .setOngoing(true)
                .addAction(0, getString(R.string.action_stop_record), stopIntent)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // 清单中声明的类型（麦克风随录屏一起开始，在前台时取得）
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } catch (SecurityException e) {
                // Android 14 起没有录屏授权时不能以该类型进入前台（空闲时收到停止），服务随即结束
                Log.w(TAG, "无法进入前台: " + e.getMessage());
            }
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void startRecording(Intent intent) {
        // result_data is the result of the screen-capture consent dialog; without it no projection
        // can be obtained and the start fails.
        Intent resultData = intent.getParcelableExtra("result_data");
        // Any record_mode other than audio, in any letter case, means video.
        audioOnly = "audio".equalsIgnoreCase(intent.getStringExtra("record_mode"));
        enableHighlight = intent.getBooleanExtra("enable_highlight", false);
        boolean includeMic = intent.getBooleanExtra("include_mic", false);
        try {
            MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
            projection = resultData != null ? manager.getMediaProjection(Activity.RESULT_OK, resultData) : null;
            if (projection == null) {
                throw new IllegalStateException("录屏授权无效");
            }
            // 系统收回授权（如用户在状态栏停止投屏）时结束录制
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopRecording();
                    finishService();
                }
            }, mainHandler);
            outputFile = newOutputFile();
            if (audioOnly) {
                startAudio(includeMic);
            } else {
                startVideo(includeMic, intent.getStringExtra("record_quality"));
            }
            startedAt = SystemClock.elapsedRealtime();
            // is_recording is written only after capture is running, so a failed start never
            // leaves it true; apply writes it asynchronously.
            getSharedPreferences("vidspark_prefs", MODE_PRIVATE).edit().putBoolean("is_recording", true).apply();
            showOverlay();
        } catch (Exception e) {
            Log.e(TAG, "开始录制失败", e);
            Toast.makeText(this, getString(R.string.start_record_failed_prefix) + e.getMessage(), Toast.LENGTH_LONG).show();
            // Undoes whatever part of the setup succeeded; because this clears projection,
            // onStartCommand ends the service right afterwards.
            releaseCapture();
            if (outputFile != null) {
                outputFile.delete();
            }
        }
    }

    private File newOutputFile() {
        // Android/media/<包名> 下的文件可登记到媒体库；外部存储不可用时退回应用的外部文件目录
        File[] mediaDirs = getExternalMediaDirs();
        // Falls back when no media directory is returned or its first entry is null, for example
        // when that storage is not mounted.
        File base = mediaDirs.length > 0 && mediaDirs[0] != null ? mediaDirs[0] : getExternalFilesDir(null);
        File dir = new File(base, audioOnly ? "Audio" : "Video");
        dir.mkdirs();
        // File names use the local time to the second with US-locale digits, so names sort in
        // recording order.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir, "Prilara_" + stamp + (audioOnly ? ".m4a" : ".mp4"));
    }

    private MediaRecorder newMediaRecorder() {
        // The constructor that takes a context exists from Android 12; older releases only have
        // the no-argument one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(this) : new MediaRecorder();
    }

    /**
     * Without the mic, system playback is recorded through the projection, which needs Android 10;
     * with the mic, a plain MediaRecorder writes AAC from the microphone while the projection is
     * only held.
     */
    private void startAudio(boolean includeMic) throws Exception {
        if (!includeMic) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                throw new IllegalStateException("系统版本过低，无法录制系统声音");
            }
            playbackRecorder = new PlaybackAudioRecorder(projection, outputFile);
            playbackRecorder.start();
            return;
        }
        recorder = newMediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputFile.getAbsolutePath());
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(128_000);
        recorder.setAudioSamplingRate(44100);
        recorder.prepare();
        recorder.start();
    }

    private void startVideo(boolean includeMic, String quality) throws Exception {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 画质：省电 1/2 分辨率，均衡 3/4，高清原分辨率；尺寸取 16 的倍数以适配编码器
        float scale = "hd".equals(quality) ? 1f : "power".equals(quality) ? 0.5f : 0.75f;
        int bitRate = "hd".equals(quality) ? 8_000_000 : "power".equals(quality) ? 2_000_000 : 4_000_000;
        // Example: 1080x2400 at 0.75 gives 810 and 1800, which integer division rounds down to the
        // multiples of 16, 800 and 1792.
        int width = Math.round(metrics.widthPixels * scale) / 16 * 16;
        int height = Math.round(metrics.heightPixels * scale) / 16 * 16;

        recorder = newMediaRecorder();
        if (includeMic) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        // MediaRecorder requires this order: sources, then output format, then encoders and their
        // parameters, then prepare.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputFile.getAbsolutePath());
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (includeMic) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(128_000);
            recorder.setAudioSamplingRate(44100);
        }
        recorder.setVideoSize(width, height);
        recorder.setVideoFrameRate(30);
        recorder.setVideoEncodingBitRate(bitRate);
        // prepare has to come before getSurface, since the input surface exists only after it.
        recorder.prepare();

        // In highlight mode the display draws into the ImageReader and frames reach the encoder
        // surface only through onFrame; otherwise the display feeds the encoder directly.
        Surface target = enableHighlight ? startSampling(width, height, recorder.getSurface()) : recorder.getSurface();
        virtualDisplay = projection.createVirtualDisplay("prilara-record", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, target, null, null);
        recorder.start();
    }

    /** 高光模式：返回虚拟屏幕要输出到的 Surface（ImageReader），每帧转交编码器并按步长采样 */
    private Surface startSampling(int width, int height, Surface encoderSurface) {
        // Clamps the configured step to 1..8 seconds; for example 3 gives 3000 ms and 12 gives
        // 8000 ms.
        int step = getSharedPreferences("vidspark_prefs", MODE_PRIVATE).getInt("sample_step", 2);
        sampleStepMs = Math.max(1, Math.min(8, step)) * 1000L;
        lastSampleAt = 0;
        detector = new HighlightDetector(DetectorConfigManager.getInstance().getThreshold(this));
        frameThread = new HandlerThread("record-frames");
        frameThread.start();
        // Two buffers let the display write the next frame while one is being processed;
        // acquireLatestImage then skips frames that fall behind.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(reader -> onFrame(reader, encoderSurface, width, height),
                new Handler(frameThread.getLooper()));
        return imageReader.getSurface();
    }

    private void onFrame(ImageReader reader, Surface encoderSurface, int width, int height) {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        Bitmap frame;
        try {
            Image.Plane plane = image.getPlanes()[0];
            // A row can be longer than width times 4 bytes, so a bitmap as wide as a padded row
            // takes the raw buffer and is then cropped; 3264-byte rows at 4 bytes per pixel give
            // 816 columns for an 800-pixel frame.
            int rowWidth = plane.getRowStride() / plane.getPixelStride();
            Bitmap padded = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
            ByteBuffer buffer = plane.getBuffer();
            padded.copyPixelsFromBuffer(buffer);
            frame = rowWidth == width ? padded : Bitmap.createBitmap(padded, 0, 0, width, height);
        } finally {
            // Closed in finally so the reader gets its buffer back even if copying fails; with
            // only two buffers, images left open would block further acquires.
            image.close();
        }
        // Every frame is forwarded to the encoder, whether or not it is sampled below.
        Canvas canvas = encoderSurface.lockHardwareCanvas();
        canvas.drawBitmap(frame, 0, 0, null);
        encoderSurface.unlockCanvasAndPost(canvas);

        long now = SystemClock.elapsedRealtime();
        // Example: with a 2000 ms step and a frame about every 33 ms, roughly one frame in sixty
        // reaches the detector.
        if (now - lastSampleAt >= sampleStepMs) {
            lastSampleAt = now;
            String label = detector.next(frame);
            if (label != null) {
                Intent event = new Intent(ACTION_HIGHLIGHT_EVENT).setPackage(getPackageName());
                event.putExtra("label", label);
                // ts is the wall-clock time when the frame was processed, not a position within
                // the recording.
                event.putExtra("ts", System.currentTimeMillis());
                sendBroadcast(event);
            }
        }
    }

    /** 悬浮的停止按钮；没有悬浮窗权限时只有通知栏按钮 */
    private void showOverlay() {
        if (!Settings.canDrawOverlays(this)) {
            return;
        }
        Button stop = new Button(this);
        stop.setText(R.string.action_stop_record);
        stop.setOnClickListener(v -> {
            stopRecording();
            finishService();
        });
        // Uses TYPE_APPLICATION_OVERLAY from Android 8 and TYPE_PHONE before; FLAG_NOT_FOCUSABLE
        // lets keys, and touches outside the button, reach the app below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        getSystemService(WindowManager.class).addView(stop, params);
        overlay = stop;
    }

    private void stopRecording() {
        // Returns when nothing is recording, so the notification, overlay, projection callback and
        // onDestroy can all call this without tearing down twice.
        if (projection == null) {
            return;
        }
        if (overlay != null) {
            getSystemService(WindowManager.class).removeView(overlay);
            overlay = null;
        }
        if (frameThread != null) {
            // 先停掉画面转交，编码器的 Surface 随后就会失效
            imageReader.setOnImageAvailableListener(null, null);
            frameThread.quitSafely();
            try {
                // join waits until any frame already being processed has been drawn, so nothing
                // writes to the encoder surface after recorder.stop.
                frameThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A failure in either recorder marks the whole recording as not saved.
        boolean saved = true;
        try {
            if (recorder != null) {
                recorder.stop();
            }
            if (playbackRecorder != null) {
                playbackRecorder.stop();
            }
        } catch (RuntimeException e) {
            // 录制时间过短、没有写入任何数据
            Log.w(TAG, "录制未生成文件: " + e.getMessage());
            saved = false;
        }
        // Measured before release, from the moment capture started to the stop request.
        long durationMs = SystemClock.elapsedRealtime() - startedAt;
        // Also clears projection, which marks the service as idle for onStartCommand and for later
        // stop calls.
        releaseCapture();
        getSharedPreferences("vidspark_prefs", MODE_PRIVATE).edit().putBoolean("is_recording", false).apply();

        // The completion broadcast goes out in both cases; receivers can recognise a failure by
        // the missing video_path extra.
        Intent completed = new Intent(ACTION_RECORDING_COMPLETED).setPackage(getPackageName());
        if (saved) {
            addToMediaStore(outputFile, durationMs);
            completed.putExtra("video_path", outputFile.getAbsolutePath());
        } else {
            outputFile.delete();
        }
        sendBroadcast(completed);

        // Full-file detection is requested only for saved recordings made with highlight sampling.
        if (saved && enableHighlight) {
            Intent detect = new Intent(this, HighlightDetectionService.class);
            detect.setAction(HighlightDetectionService.ACTION_DETECT);
            detect.putExtra("video_path", outputFile.getAbsolutePath());
            detect.putExtra("use_pc_detection", false);
            startService(detect);
        }
    }

    /** 释放录制用到的全部对象；projection 置空即表示不在录制 */
    private void releaseCapture() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // PlaybackAudioRecorder releases its own objects in its stop method, so only the reference
        // is dropped here.
        playbackRecorder = null;
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        frameThread = null;
        detector = null;
        if (projection != null) {
            // projection is cleared before p.stop because stopping fires the onStop callback,
            // which then finds no projection and returns instead of tearing down again.
            MediaProjection p = projection;
            projection = null;
            p.stop();
        }
    }

    /** 登记到媒体库，素材库即可列出 */
    private void addToMediaStore(File file, long durationMs) {
        long nowSec = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        // DATA points the entry at the existing file in the media directory rather than having the
        // resolver create a new one.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, audioOnly ? "audio/mp4" : "video/mp4");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_ADDED, nowSec);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, nowSec);
        // The same duration column is written for audio entries too; its value is the time between
        // start and stop, not a value read from the file.
        values.put(MediaStore.Video.VideoColumns.DURATION, durationMs);
        // The table follows the recording mode, so audio files are listed with audio and screen
        // recordings with video.
        Uri table = audioOnly ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try {
            getContentResolver().insert(table, values);
        } catch (RuntimeException e) {
            Log.w(TAG, "登记媒体库失败: " + e.getMessage());
        }
    }

    private void finishService() {
        // Removes the recording notification as the service leaves the foreground; stopSelf
        // without a start id then ends the service even if other starts are pending.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
}
