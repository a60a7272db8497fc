/*
 * Drives a recording screen: a tap runs permission checks and the MediaProjection consent screen,
 * then starts ScreenRecordService with an intent carrying the chosen mode, buffer length, quality
 * and microphone flag. Broadcast receivers, registered between onResume and onPause, react to
 * recording completion, finished highlight detection and realtime highlight events with toasts, a
 * spoken line and a confetti burst. A finished detection can reveal a result card whose buttons
 * play, inspect or upload the video. The isRecording field is mirrored into the is_recording
 * preference so the button state survives leaving the screen. Uploads and game requests go through
 * a PCSyncService built over a WebRTC connection when the view is created.
 */
package com.prilara.app.ui.creation;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.prilara.app.R;
import com.prilara.app.config.DetectorConfigManager;
import com.prilara.app.databinding.FragmentCreationBinding;
import com.prilara.app.service.DatasetCollector;
import com.prilara.app.service.HighlightDetectionService;
import com.prilara.app.service.ScreenRecordService;
import com.prilara.app.ui.dialog.HighlightResultsDialog;
import com.prilara.app.ui.record.HighlightModeActivity;
import com.prilara.app.utils.PCSyncService;
import com.prilara.app.webrtc.FileTransferService;
import com.prilara.app.webrtc.WebRTCService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.models.Size;
import nl.dionsegijn.konfetti.xml.KonfettiView;

/**
 * 创作主界面
 * 
 * 功能模块：
 * 1. 录制控制（开始/停止）
 */
public class CreationFragment extends Fragment implements HighlightResultsDialog.OnHighlightActionListener {

    /**
     * View binding, non-null only between onCreateView and onDestroyView; the receivers use it
     * without checks because they are registered only between onResume and onPause.
     */
    private FragmentCreationBinding binding;



    /**
     * Local copy of the recording state: startScreenCapture sets it true, stopRecording and the
     * completion receiver set it false, and onResume overwrites it with the is_recording
     * preference whenever the two differ.
     */
    private boolean isRecording = false;

    // 录制参数
    private String selectedMode = "local";
    /**
     * Seconds of buffer sent to the service as record_buffer_sec; the buffer buttons set 15, 30 or
     * 60, and loadSelectionsFromPrefs may replace the initial value with the stored one.
     */
    private int selectedBufferSec = 30;
    /**
     * Quality key sent as record_quality; the quality buttons write power, balanced or hd.
     */
    private String selectedQuality = "balanced";

    /**
     * Key read by playConfetti; any value other than rain or blast falls through to the celebrate
     * burst.
     */
    private String selectedEffect = "celebrate"; // celebrate, rain, blast

    /**
     * Obtained in onCreateView; startRecording asks it for the consent intent, so recording cannot
     * start before the view exists.
     */
    private MediaProjectionManager projectionManager;
    /**
     * Created lazily by initTts and shut down and nulled in onDestroyView; speakTts and
     * showVoicePicker call initTts first when it is null.
     */
    private TextToSpeech tts;
    /**
     * The chosen voice outlives the engine: initTts reapplies it in its init callback whenever a
     * new engine is built for a new view.
     */
    private Voice selectedTtsVoice;
    /**
     * The callback ignores which permissions were requested: whenever the prerequisites hold
     * afterwards, recording starts, including after the notification-only request from
     * ensurePostNotificationPermission.
     */
    private final ActivityResultLauncher<String[]> requestPermissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                if (hasRecordingPrerequisites()) {
                    // 权限已授予，直接开始录制
                    startRecording();
                } else {
                    // Reached when RECORD_AUDIO, or POST_NOTIFICATIONS on API 33 and above, is
                    // still missing after the dialog; nothing retries until the user taps again.
                    Toast.makeText(requireContext(),
                            getString(R.string.request_record_and_notify_permissions),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            });

    /**
     * Receives the MediaProjection consent result; the returned data intent is what the service
     * needs to capture the screen, so it is forwarded whole to startRecordingService.
     */
    private final ActivityResultLauncher<Intent> startScreenCapture = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
                    startRecordingService(result.getData());
                    // Set after the service intent is sent; updateRecordingUI then switches the
                    // button to its stop look and zeroes the trigger and export labels.
                    isRecording = true;
                    updateRecordingUI();
                } else {
                    Toast.makeText(requireContext(),
                            getString(R.string.recording_permission_denied),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            });

    /**
     * Result of the voice-data check launched by ensureTtsReady; only a pass creates the engine
     * here, though speakTts and showVoicePicker still create it on demand later.
     */
    private final ActivityResultLauncher<Intent> ttsDataCheckLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == android.speech.tts.TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    initTts();
                } else {
                    Log.w("CreationFragment", "Missing TTS voices, skip auto-guide");
                    // 提示用户安装语音数据
                    try {
                        // Wrapped because the result may arrive after the fragment is detached,
                        // when requireContext throws; the hint is then simply skipped.
                        Toast.makeText(requireContext(), getString(R.string.tts_not_installed_hint), Toast.LENGTH_LONG)
                                .show();
                    } catch (Throwable ignored) {
                    }
                }
            });

    /**
     * On completion it clears the recording flag and keeps the path for the result card; it does
     * not start highlight detection itself.
     */
    private final BroadcastReceiver recordingCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.prilara.app.RECORDING_COMPLETED".equals(intent.getAction())) {
                String videoPath = intent.getStringExtra("video_path");
                isRecording = false;
                updateRecordingUI();

                // A completion broadcast without a path keeps the previous path instead of
                // clearing it.
                if (videoPath != null) {

                    lastRecordedVideoPath = videoPath;
                }

                Toast.makeText(requireContext(), getString(R.string.recording_completed), Toast.LENGTH_SHORT).show();


            }
        }
    };

    // 视频录制完成后的状态管理
    private String lastRecordedVideoPath;

    private PCSyncService pcSyncService;

    /**
     * Returns from the result card to the recording card; failures are logged rather than thrown,
     * so a missing view cannot crash the back button.
     */
    private void switchToRecordingCard() {
        try {
            // 隐藏结果卡片并切回录制卡片文案
            if (binding.cardRecordingResult != null) {
                binding.cardRecordingResult.setVisibility(View.GONE);
            }

            safeSetText(binding.tvRecordingStatus, getString(R.string.tap_to_start_recording));
        } catch (Throwable t) {
            Log.w("CreationFragment", "切回录制卡片失败: " + t.getMessage());
        }
    }

    /**
     * Asks only for POST_NOTIFICATIONS and only on API 33 and above when it is not yet granted;
     * because it shares requestPermissionsLauncher, a grant here can start recording through that
     * launcher's callback.
     */
    private void ensurePostNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (requireContext().checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                try {
                    requestPermissionsLauncher.launch(new String[]{ android.Manifest.permission.POST_NOTIFICATIONS });
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * A non-null highlights extra wins even when an error extra is also present; when both are
     * null the broadcast is dropped without any feedback.
     */
    private final BroadcastReceiver highlightDetectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.prilara.app.action.DETECTION_COMPLETED".equals(intent.getAction())) {
                String highlights = intent.getStringExtra("highlights_result");
                String error = intent.getStringExtra("error_message");
                if (highlights != null) {
                    Log.d("CreationFragment", "highlight detection success: " + highlights);
                    Toast.makeText(requireContext(), getString(R.string.detecting_highlights_done), Toast.LENGTH_SHORT).show();
                    // TTS播报
                    speakTts(buildAnnouncement("detect_done", null));
                    // 播放特效
                    playConfetti(selectedEffect);
                    // 显示结果对话框
                    showHighlightResultsDialog(highlights, lastRecordedVideoPath);
                } else if (error != null) {
                    // The failure path shows the error text after a localized prefix; no speech or
                    // confetti is played.
                    Log.e("CreationFragment", "highlight detection failed: " + error);
                    Toast.makeText(requireContext(), getString(R.string.detecting_highlights_failed_prefix) + error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Fires per realtime highlight event; the ts extra only feeds the log and defaults to the
     * current time, and a null label becomes a generic phrase in the toast and the spoken line.
     */
    private final BroadcastReceiver realtimeHighlightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.prilara.app.action.HIGHLIGHT_EVENT".equals(intent.getAction())) {
                String label = intent.getStringExtra("label");
                Log.d("CreationFragment", "realtime highlight: " + label + ", ts=" + intent.getLongExtra("ts", System.currentTimeMillis()));
                Toast.makeText(requireContext(), getString(R.string.realtime_highlight_prefix) + (label != null ? label : getString(R.string.great_moment)), Toast.LENGTH_SHORT).show();
                // TTS播报+播放特效
                speakTts(buildAnnouncement("realtime", label));
                // The effect follows selectedEffect at the moment of the event, so a choice made
                // in showEffectPicker applies from the next event on.
                playConfetti(selectedEffect);
            }
        }
    };

    /**
     * The projection manager and PC sync service are created before any button can start recording
     * or uploading, and the stored selections load before the buttons are wired; ensureTtsReady
     * comes last because its result reaches initTts, which touches the binding.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentCreationBinding.inflate(inflater, container, false);

        // 初始化MediaProjectionManager
        projectionManager = (MediaProjectionManager) requireContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // 初始化PC同步服务
        initPCSyncService();

        // 加载持久化配置
        loadSelectionsFromPrefs();

        setupActions();
        setupGameRecordingCard();

        // 预置TTS语音以保证开箱即用（不依赖录制）
        ensureTtsReady();

        return binding.getRoot();
    }

    /**
     * Broadcasts that arrive while the screen is in the background are missed, since the receivers
     * live only from here to onPause; the is_recording preference lets this method catch up on the
     * recording state.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 注册广播接收器
        try {
            IntentFilter filter = new IntentFilter("com.prilara.app.RECORDING_COMPLETED");
            // From API 33 registerReceiver takes RECEIVER_NOT_EXPORTED, which keeps other apps
            // from delivering these actions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(recordingCompletedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                requireContext().registerReceiver(highlightDetectionReceiver, new IntentFilter("com.prilara.app.action.DETECTION_COMPLETED"), Context.RECEIVER_NOT_EXPORTED);
                requireContext().registerReceiver(realtimeHighlightReceiver, new IntentFilter("com.prilara.app.action.HIGHLIGHT_EVENT"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Below API 33 only senders holding the app's signature permission reach them.
                requireContext().registerReceiver(recordingCompletedReceiver, filter, "com.prilara.app.permission.INTERNAL_BROADCAST", null);
                requireContext().registerReceiver(highlightDetectionReceiver, new IntentFilter("com.prilara.app.action.DETECTION_COMPLETED"), "com.prilara.app.permission.INTERNAL_BROADCAST", null);
                requireContext().registerReceiver(realtimeHighlightReceiver, new IntentFilter("com.prilara.app.action.HIGHLIGHT_EVENT"), "com.prilara.app.permission.INTERNAL_BROADCAST", null);
            }
        } catch (Throwable e) {
            // A registration failure is only logged; the screen keeps working without the
            // broadcast-driven updates.
            Log.e("CreationFragment", "注册录制完成广播失败: " + e.getMessage(), e);
        }

        // 每次回到前台异步刷新检测配置
        try {
            // The refresh runs asynchronously on every return to the foreground; any exception
            // from starting it is swallowed, so detection settings cannot block the screen.
            DetectorConfigManager.getInstance().refreshAsync(requireContext());
        } catch (Throwable ignored) {}
        // 同步录制状态（返回应用时，如服务仍在录制则显示“停止录制”）
        try {
            // Reads the flag that stopRecording clears, so coming back while the service still
            // records shows the stop state; updateRecordingUI runs only on a change, since its
            // recording branch resets the mark counters and shows a toast.
            android.content.SharedPreferences sp = requireContext().getSharedPreferences("vidspark_prefs", android.content.Context.MODE_PRIVATE);
            boolean active = sp.getBoolean("is_recording", false);
            if (isRecording != active) {
                isRecording = active;
                updateRecordingUI();
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onPause() {
        super.onPause();

        // 注销广播接收器
        try {
            // All three unregister calls share one catch. An IllegalArgumentException from any of
            // them skips the calls after it. onResume registers all three.
            requireContext().unregisterReceiver(recordingCompletedReceiver);
            requireContext().unregisterReceiver(highlightDetectionReceiver);
            requireContext().unregisterReceiver(realtimeHighlightReceiver);
        } catch (IllegalArgumentException e) {
            Log.w("CreationFragment", "接收器未注册: " + e.getMessage());
        }
    }

    // ==================== 录制控制 ====================

    private void startRecording() {
        // 录制前主动检查并申请权限
        // requestRecordingPermissions also asks for POST_NOTIFICATIONS on API 33+, so the launcher
        // runs once. The permission result callback restarts startRecording, so returning here
        // does not lose the request.
        if (!hasRecordingPrerequisites()) {
            requestRecordingPermissions();
            return;
        }
        // 需要悬浮窗权限以显示录制控制面板
        try {
            // The overlay check does not block: the settings screen opens and the consent request
            // below is still launched straight after it.
            if (!android.provider.Settings.canDrawOverlays(requireContext())) {
                Toast.makeText(requireContext(), "请先授予悬浮窗权限以显示录制控制", Toast.LENGTH_LONG).show();
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        android.net.Uri.parse("package:" + requireContext().getPackageName())));
            }
        } catch (Throwable ignored) {}
        // The consent screen's result arrives in startScreenCapture, which is the only place the
        // service is started.
        startScreenCapture.launch(projectionManager.createScreenCaptureIntent());
    }

    /**
     * Stops in two steps, first delivering the STOP action to the service and then calling
     * stopService; each step is wrapped, so a failure in one still runs the rest and the UI always
     * returns to idle.
     */
    private void stopRecording() {
        try {
            Intent action = new Intent(requireContext(), ScreenRecordService.class);
            action.setAction("com.prilara.app.action.STOP_RECORD");
            ContextCompat.startForegroundService(requireContext(), action);
        } catch (Throwable ignored) {}
        try {
            requireContext().stopService(new Intent(requireContext(), ScreenRecordService.class));
        } catch (Throwable ignored) {}
        // 同步置位录制状态为未录制（供其他页面读取）
        try {
            // Cleared here so that a later onResume reads idle and does not flip the button back
            // to stop.
            requireContext().getSharedPreferences("vidspark_prefs", android.content.Context.MODE_PRIVATE)
                    .edit().putBoolean("is_recording", false).apply();
        } catch (Throwable ignored) {}
        isRecording = false;
        updateRecordingUI();
    }

    /**
     * Packs everything the service reads into one intent: the consent data under result_data plus
     * the current selections. selectedMode is read at this point, so the mode set by the video or
     * audio button before startRecording is the one sent, even after the permission and consent
     * round trips.
     */
    private void startRecordingService(Intent resultData) {
        Intent serviceIntent = new Intent(requireContext(), ScreenRecordService.class);
        serviceIntent.setAction("com.prilara.app.action.START_RECORD");
        serviceIntent.putExtra("result_data", resultData);
        serviceIntent.putExtra("record_mode", selectedMode);
        serviceIntent.putExtra("record_buffer_sec", selectedBufferSec);
        serviceIntent.putExtra("record_quality", selectedQuality);
        // 不启用实时高光检测
        serviceIntent.putExtra("enable_highlight", false);
        
        // 读取麦克风开关，默认关闭
        try {
            android.content.SharedPreferences sp = requireContext().getSharedPreferences("vidspark_prefs", android.content.Context.MODE_PRIVATE);
            // include_mic defaults to false, but the video and audio buttons store true before
            // calling startRecording, so both of those paths record the microphone.
            boolean includeMic = sp.getBoolean("include_mic", false);
            serviceIntent.putExtra("include_mic", includeMic);
            Toast.makeText(requireContext(), getString(includeMic ? R.string.mic_on : R.string.mic_off), Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}

        // ContextCompat.startForegroundService uses plain startService below API 26.
        ContextCompat.startForegroundService(requireContext(), serviceIntent);

        // 启动录制后自动返回后台，进入全局模式
        try {
            // 优先最小化当前Activity
            requireActivity().moveTaskToBack(true);
            // 再尝试返回桌面，确保不停留在应用内
            Intent home = new Intent(Intent.ACTION_MAIN);
            // After the task is moved back, a HOME intent with NEW_TASK opens the launcher, so the
            // user lands on the home screen while recording continues in the service.
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
        } catch (Throwable ignored) {}
    }

    /**
     * Switches one button between its start and stop looks. The recording branch also clears the
     * manual marks and the export label, so it should only run on a real transition; onResume
     * guards its call for that reason.
     */
    private void updateRecordingUI() {
        if (isRecording) {
            // 录制中：开始录制按钮变成停止按钮
            if (binding.btnStartRecording != null) {
                binding.btnStartRecording.setEnabled(true); // 确保按钮可点击
                binding.btnStartRecording.setText(getString(R.string.stop_recording));
                binding.btnStartRecording
                        .setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.dark_error)));
            }

            if (binding.tvRecordingStatus != null) {
                binding.tvRecordingStatus.setText(getString(R.string.recording_in_progress));
            }
            if (binding.ivRecordingIcon != null) {
                binding.ivRecordingIcon.setImageResource(R.drawable.ic_recording);
            }

            // 录制开始：统一显示“录制中”，触发与导出从 0 开始
            safeSetText(binding.tvStateRecording, getString(R.string.status_recording));
            // Starting a recording zeroes the trigger counter and the stored manual timestamps, so
            // counts never carry over from one recording to the next.
            resetManualMarkCount();
            safeSetText(binding.tvStateExports, getString(R.string.exports_zero));

            Toast.makeText(requireContext(), getString(R.string.recording_in_progress), Toast.LENGTH_SHORT).show();
        } else {
            // 未录制：停止按钮变成开始录制按钮
            if (binding.btnStartRecording != null) {
                binding.btnStartRecording.setEnabled(true); // 确保按钮可点击
                binding.btnStartRecording.setText(getString(R.string.action_record));
                binding.btnStartRecording
                        .setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.dark_primary)));
            }

            if (binding.tvRecordingStatus != null) {
                binding.tvRecordingStatus.setText(getString(R.string.tap_to_start_recording));
            }
            if (binding.ivRecordingIcon != null) {
                binding.ivRecordingIcon.setImageResource(R.drawable.ic_video_placeholder);
            }

            // 录制结束：显示“待机”
            safeSetText(binding.tvStateRecording, getString(R.string.status_idle));
        }
    }

    /**
     * Asks HighlightDetectionService to analyse the file with use_pc_detection false; this
     * fragment learns the outcome only if a DETECTION_COMPLETED broadcast arrives while
     * highlightDetectionReceiver is registered.
     */
    private void startHighlightDetection(String videoPath) {
        // 使用本地检测
        Log.d("CreationFragment", "startHighlightDetection: " + videoPath);
        
        Toast.makeText(requireContext(), getString(R.string.detecting_highlights), Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(requireContext(), HighlightDetectionService.class);
        intent.setAction("com.prilara.app.action.DETECT_HIGHLIGHTS");
        intent.putExtra("video_path", videoPath);
        intent.putExtra("use_pc_detection", false); // 强制本地

        Toast.makeText(requireContext(), getString(R.string.using_local_detection), Toast.LENGTH_SHORT).show();

        // 使用startService而不是startForegroundService
        requireContext().startService(intent);
    }

    /**
     * Despite its name it shows the inline result card, not a dialog; if the layout has no such
     * card, only the stored path changes. The scroll request, info fill and button wiring then run
     * in that order, all reading the same highlights text and path.
     */
    private void showHighlightResultsDialog(String highlights, String videoPath) {
        // 保存视频路径供后续使用
        lastRecordedVideoPath = videoPath;

        // 显示录制结果卡片
        if (binding.cardRecordingResult != null) {
            binding.cardRecordingResult.setVisibility(View.VISIBLE);

            // 滚动到结果区域，确保用户能看到
            scrollToRecordingResult();

            // 更新视频信息
            updateVideoResultInfo(videoPath, highlights);

            // 设置按钮点击事件
            setupRecordingResultButtons(highlights, videoPath);
        }
    }

    /**
     * 更新视频结果信息
     */
    private void updateVideoResultInfo(String videoPath, String highlights) {
        // Thumbnail and duration each open their own MediaMetadataRetriever on the path; the marks
        // label uses manualMarkCount as it stands, which updateRecordingUI reset when recording
        // began.
        try {
            // 生成视频缩略图
            generateVideoThumbnail(videoPath);

            // 获取视频时长
            updateVideoDuration(videoPath);

            // 更新高光信息
            updateHighlightCount(highlights);

            // 显示手动标记数量
            if (binding.tvManualMarks != null) {
                binding.tvManualMarks.setText(getString(R.string.manual_marks_label, manualMarkCount));
            }

        } catch (Exception e) {
            Log.e("CreationFragment", "更新视频信息失败", e);
        }
    }

    /**
     * 设置录制结果按钮点击事件
     */
    private void setupRecordingResultButtons(String highlights, String videoPath) {
        // 播放视频按钮
        if (binding.btnPlayVideo != null) {
            // Each listener captures this call's path and highlights; a later result replaces
            // them, so the buttons always act on the most recent result.
            binding.btnPlayVideo.setOnClickListener(v -> playRecordedVideo(videoPath));
        }

        // 查看高光按钮
        if (binding.btnViewHighlights != null) {
            binding.btnViewHighlights.setOnClickListener(v -> {
                // A fresh dialog is built for every tap from the raw highlights text and shown
                // through the child fragment manager.
                HighlightResultsDialog dialog = HighlightResultsDialog.newInstance(highlights, videoPath);
                dialog.show(getChildFragmentManager(), "HighlightResultsDialog");
            });
        }

        // 保存到PC按钮
        if (binding.btnSaveToPc != null) {
            binding.btnSaveToPc.setOnClickListener(v -> saveVideoToPC(videoPath));
        }

        // 返回录制按钮
        if (binding.btnBackToRecord != null) {
            binding.btnBackToRecord.setOnClickListener(v -> switchToRecordingCard());
        }
    }

    // OnHighlightActionListener 接口实现
    @Override
    public void onUploadToPC(String videoPath, java.util.List<com.prilara.app.model.HighlightItem> highlights) {
        // Only the path is forwarded to UploadToPCActivity; the highlight list received from the
        // dialog is not passed on.
        Toast.makeText(requireContext(), "正在将视频上传到PC端...", Toast.LENGTH_SHORT).show();
        startActivity(com.prilara.app.ui.library.UploadToPCActivity.createIntent(requireContext(), videoPath));
    }

    @Override
    public void onDialogDismissed() {
        // 对话框被关闭时的处理
        Log.d("CreationFragment", "高光检测结果对话框已关闭");
    }

    // ==================== 游戏录制 ====================

    private void setupGameRecordingCard() {
        // 录制视频按钮
        if (binding.btnVideoTranscribe != null) {
            // Both transcribe buttons force the microphone on and set the mode, then enter the
            // common start path, which may first detour through the permission dialog.
            binding.btnVideoTranscribe.setOnClickListener(v -> {
                try {
                    requireContext().getSharedPreferences("vidspark_prefs", android.content.Context.MODE_PRIVATE)
                            .edit().putBoolean("include_mic", true).apply();
                } catch (Throwable ignored) {}
                selectedMode = "video";
                startRecording();
            });
        }

        // 录制音频按钮
        if (binding.btnAudioTranscribe != null) {
            binding.btnAudioTranscribe.setOnClickListener(v -> {
                try {
                    requireContext().getSharedPreferences("vidspark_prefs", android.content.Context.MODE_PRIVATE)
                            .edit().putBoolean("include_mic", true).apply();
                } catch (Throwable ignored) {}
                selectedMode = "audio";
                startRecording();
            });
        }

        // 精彩时刻按钮 - 跳转到高光检测页面
        if (binding.btnGoHighlight != null) {
            // Opening the highlight page is wrapped, so a launch failure shows its message instead
            // of crashing.
            binding.btnGoHighlight.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(requireContext(), HighlightModeActivity.class));
                } catch (Throwable t) {
                    Toast.makeText(requireContext(), getString(R.string.cannot_open_highlight_page_prefix) + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // 隐藏其他不需要的按钮（保持界面简洁）
        if (binding.btnStartRecording != null) {
            // The generic start button is hidden, so recording starts only from the video and
            // audio buttons; updateRecordingUI still sets its text and tint while it is hidden.
            binding.btnStartRecording.setVisibility(View.GONE);
        }
        if (binding.btnPlayVideo != null) {
            binding.btnPlayVideo.setVisibility(View.GONE);
        }

        // 隐藏录制结果卡片，让界面更简洁
        try {
            // Everything in this block is hidden at creation; the result card becomes visible
            // again only through showHighlightResultsDialog.
            if (binding.cardRecordingResult != null) {
                binding.cardRecordingResult.setVisibility(View.GONE);
            }

            // 隐藏其他不需要的UI元素
            if (binding.groupBuffer != null)
                binding.groupBuffer.setVisibility(View.GONE);
            if (binding.groupQuality != null)
                binding.groupQuality.setVisibility(View.GONE);
            if (binding.spinnerCurrentGame != null)
                binding.spinnerCurrentGame.setVisibility(View.GONE);
            if (binding.btnVoiceSelection != null)
                binding.btnVoiceSelection.setVisibility(View.GONE);
            if (binding.btnEffectSelection != null)
                binding.btnEffectSelection.setVisibility(View.GONE);
            if (binding.btnTtsManagement != null)
                binding.btnTtsManagement.setVisibility(View.GONE);
            if (binding.btnDatasetCaptureUpload != null)
                binding.btnDatasetCaptureUpload.setVisibility(View.GONE);
            if (binding.btnDatasetCaptureOnly != null)
                binding.btnDatasetCaptureOnly.setVisibility(View.GONE);
            if (binding.btnClearDataset != null)
                binding.btnClearDataset.setVisibility(View.GONE);
        } catch (Throwable ignored) {}
    }

    /** 若布局包含游戏选择与数据采集按钮则予以启用 */
    private void setupGameAndMenuControlsIfPresent() {
        // All controls share one catch, so a failure part way, such as a missing resource array,
        // leaves the controls after it without listeners.
        try {
            // 游戏选择
            if (binding.spinnerCurrentGame != null) {
                android.content.Context ctx = requireContext();
                android.widget.ArrayAdapter<CharSequence> adapter = android.widget.ArrayAdapter.createFromResource(ctx,
                        R.array.game_names, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                binding.spinnerCurrentGame.setAdapter(adapter);

                // 回显持久化选择
                android.content.SharedPreferences sp = ctx.getSharedPreferences("vidspark_prefs", android.content.Context.MODE_PRIVATE);
                // The stored game key defaults to wzry and is matched case-insensitively against
                // the values array; an unknown key selects position 0. Example: values a, B,
                // request_new with stored b selects index 1.
                String current = sp.getString("current_game", "wzry");
                String[] values = getResources().getStringArray(R.array.game_values);
                int index = 0;
                for (int i = 0; i < values.length; i++) {
                    if (values[i].equalsIgnoreCase(current)) {
                        index = i;
                        break;
                    }
                }
                binding.spinnerCurrentGame.setSelection(index, false);

                binding.spinnerCurrentGame.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                        // Names and values are parallel resource arrays indexed by spinner
                        // position; the request_new entry opens the form instead of being saved.
                        String[] vals = getResources().getStringArray(R.array.game_values);
                        if (position >= 0 && position < vals.length) {
                            String value = vals[position];
                            
                            // 检查是否是"请求支持新游戏"选项
                            if ("request_new".equals(value)) {
                                // 弹出请求表单
                                showGameRequestForm();
                                // 恢复到之前的选择
                                String previousGame = sp.getString("current_game", "wzry");
                                // Restores the previously stored game by exact match; if that key
                                // is not found, the spinner stays on the request entry, though
                                // nothing is saved.
                                for (int i = 0; i < vals.length; i++) {
                                    if (vals[i].equals(previousGame)) {
                                        binding.spinnerCurrentGame.setSelection(i, false);
                                        break;
                                    }
                                }
                                return;
                            }
                            
                            // 正常的游戏选择
                            sp.edit().putString("current_game", value).apply();
                            
                            // 显示游戏名称而不是value
                            String[] names = getResources().getStringArray(R.array.game_names);
                            // Guards against a names array shorter than the values array; the
                            // preference has already been saved even when no name is shown.
                            if (position < names.length) {
                                Toast.makeText(requireContext(), "已切换到：" + names[position], Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
                });
            }

            // 语音选择
            if (binding.btnVoiceSelection != null) {
                binding.btnVoiceSelection.setOnClickListener(v -> showVoicePicker());
            }
            // 动效选择
            if (binding.btnEffectSelection != null) {
                binding.btnEffectSelection.setOnClickListener(v -> showEffectPicker());
            }
            // TTS管理
            if (binding.btnTtsManagement != null) {
                binding.btnTtsManagement.setOnClickListener(v -> openTtsInstallOrSettings());
            }

            // 数据采集：采集并上传
            if (binding.btnDatasetCaptureUpload != null) {
                // Both dataset buttons only write the two preference flags; the capture-only
                // button keeps capture on and upload off.
                binding.btnDatasetCaptureUpload.setOnClickListener(v -> {
                    android.content.Context ctx = requireContext();
                    android.content.SharedPreferences sp = ctx.getSharedPreferences("vidspark_prefs", android.content.Context.MODE_PRIVATE);
                    sp.edit()
                            .putBoolean("enable_dataset_capture", true)
                            .putBoolean("enable_dataset_upload", true)
                            .apply();
                    Toast.makeText(ctx, "已开启：采集并上传（Wi‑Fi/充电时上传）", Toast.LENGTH_LONG).show();
                });
            }

            // 数据采集：仅本地
            if (binding.btnDatasetCaptureOnly != null) {
                binding.btnDatasetCaptureOnly.setOnClickListener(v -> {
                    android.content.Context ctx = requireContext();
                    android.content.SharedPreferences sp = ctx.getSharedPreferences("vidspark_prefs", android.content.Context.MODE_PRIVATE);
                    sp.edit()
                            .putBoolean("enable_dataset_capture", true)
                            .putBoolean("enable_dataset_upload", false)
                            .apply();
                    Toast.makeText(ctx, "已开启：仅本地采集（不上传）", Toast.LENGTH_LONG).show();
                });
            }

            // 清理采集数据
            if (binding.btnClearDataset != null) {
                // Clearing is delegated to DatasetCollector; any failure is shown to the user with
                // its message.
                binding.btnClearDataset.setOnClickListener(v -> {
                    try {
                        DatasetCollector.clearDataset(requireContext());
                        Toast.makeText(requireContext(), "已清理采集数据", Toast.LENGTH_SHORT).show();
                    } catch (Throwable t) {
                        Toast.makeText(requireContext(), "清理失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // 录制缓冲长度设置
            setupBufferLengthButtons();
            
            // 录制质量设置
            setupQualityButtons();

        } catch (Throwable t) {
            Log.w("CreationFragment", "setupGameAndMenuControlsIfPresent 失败: " + t.getMessage());
        }
    }

    /** 设置缓冲长度选择按钮 */
    private void setupBufferLengthButtons() {
        // Marks the 30-second button checked at setup; selectedBufferSec changes only when a
        // button is clicked, and each click toasts the new length.
        try {
            if (binding.groupBuffer != null) {
                // 设置默认选中30秒
                if (binding.btnBuf30 != null) {
                    binding.btnBuf30.setChecked(true);
                }
                
                // 15秒按钮
                if (binding.btnBuf15 != null) {
                    binding.btnBuf15.setOnClickListener(v -> {
                        selectedBufferSec = 15;
                        Toast.makeText(requireContext(), "缓冲长度：15秒", Toast.LENGTH_SHORT).show();
                    });
                }
                
                // 30秒按钮
                if (binding.btnBuf30 != null) {
                    binding.btnBuf30.setOnClickListener(v -> {
                        selectedBufferSec = 30;
                        Toast.makeText(requireContext(), "缓冲长度：30秒", Toast.LENGTH_SHORT).show();
                    });
                }
                
                // 60秒按钮
                if (binding.btnBuf60 != null) {
                    binding.btnBuf60.setOnClickListener(v -> {
                        selectedBufferSec = 60;
                        Toast.makeText(requireContext(), "缓冲长度：60秒", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        } catch (Throwable t) {
            Log.w("CreationFragment", "setupBufferLengthButtons 失败: " + t.getMessage());
        }
    }
    
    /** 设置录制质量选择按钮 */
    private void setupQualityButtons() {
        // Marks the balanced button checked at setup; selectedQuality changes only on a click,
        // each of which toasts the chosen mode.
        try {
            if (binding.groupQuality != null) {
                // 设置默认选中均衡模式
                if (binding.btnQualityBalanced != null) {
                    binding.btnQualityBalanced.setChecked(true);
                }
                
                // 省电模式按钮
                if (binding.btnQualityPower != null) {
                    binding.btnQualityPower.setOnClickListener(v -> {
                        selectedQuality = "power";
                        Toast.makeText(requireContext(), "录制质量：省电模式", Toast.LENGTH_SHORT).show();
                    });
                }
                
                // 均衡模式按钮
                if (binding.btnQualityBalanced != null) {
                    binding.btnQualityBalanced.setOnClickListener(v -> {
                        selectedQuality = "balanced";
                        Toast.makeText(requireContext(), "录制质量：均衡模式", Toast.LENGTH_SHORT).show();
                    });
                }
                
                // 高清模式按钮
                if (binding.btnQualityHd != null) {
                    binding.btnQualityHd.setOnClickListener(v -> {
                        selectedQuality = "hd";
                        Toast.makeText(requireContext(), "录制质量：高清模式", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        } catch (Throwable t) {
            Log.w("CreationFragment", "setupQualityButtons 失败: " + t.getMessage());
        }
    }
    
    /** 显示数据采集同意对话框 */
    private void showDatasetConsentDialogIfNeeded() {
        // Whether to ask is decided by DatasetConsentDialog.shouldShowConsent; the listener here
        // only picks a toast, with three texts for the capture and upload combinations and one for
        // declining.
        try {
            if (com.prilara.app.ui.dialog.DatasetConsentDialog.shouldShowConsent(requireContext())) {
                com.prilara.app.ui.dialog.DatasetConsentDialog dialog = 
                    com.prilara.app.ui.dialog.DatasetConsentDialog.newInstance();
                
                dialog.setConsentListener(new com.prilara.app.ui.dialog.DatasetConsentDialog.ConsentListener() {
                    @Override
                    public void onConsentGiven(boolean enableCapture, boolean enableUpload) {
                        String message = "";
                        if (enableCapture) {
                            if (enableUpload) {
                                message = "已开启数据采集和上传，感谢您的支持！";
                            } else {
                                message = "已开启本地数据采集";
                            }
                        } else {
                            message = "您可以随时在高级设置中修改数据采集选项";
                        }
                        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                    }
                    
                    @Override
                    public void onConsentDeclined() {
                        Toast.makeText(requireContext(), "您可以随时在高级设置中开启数据采集来帮助改进检测效果", Toast.LENGTH_LONG).show();
                    }
                });
                
                dialog.show(getChildFragmentManager(), "DatasetConsentDialog");
            }
        } catch (Throwable t) {
            Log.w("CreationFragment", "showDatasetConsentDialogIfNeeded 失败: " + t.getMessage());
        }
    }

    /** 使用下拉选择更多选项（语音、动画等） */
    private void showOptionsDialog() {
        boolean micEnabled = false;
        try {
            micEnabled = requireContext().getSharedPreferences("vidspark_prefs", android.content.Context.MODE_PRIVATE)
                    .getBoolean("include_mic", false);
        } catch (Throwable ignored) {}
        // micEnabled is assigned twice, so the lambda below cannot capture it; includeMic is the
        // effectively final copy that both the menu label and the toggle read.
        boolean includeMic = micEnabled;
        String[] options = new String[]{
                "选择语音",
                "选择动效",
                "安装/管理TTS语音",
                includeMic ? "关闭麦克风录音" : "开启麦克风录音"
        };
        // Index 3 writes the opposite of the value read when the menu opened; indexes 0 to 2 open
        // the voice picker, the effect picker and the TTS screens.
        new AlertDialog.Builder(requireContext())
                .setTitle("录制完成反馈设置")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        showVoicePicker();
                    } else if (which == 1) {
                        showEffectPicker();
                    } else if (which == 2) {
                        openTtsInstallOrSettings();
                    } else if (which == 3) {
                        // 切换麦克风录音
                        try {
                            android.content.SharedPreferences sp = requireContext().getSharedPreferences("vidspark_prefs", android.content.Context.MODE_PRIVATE);
                            sp.edit().putBoolean("include_mic", !includeMic).apply();
                            Toast.makeText(requireContext(), includeMic ? "已关闭麦克风录音" : "已开启麦克风录音", Toast.LENGTH_SHORT).show();
                        } catch (Throwable ignored) {}
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Tries four destinations in turn; a startActivity that throws, such as
     * ActivityNotFoundException when nothing handles the action, falls through to the next. Only
     * when the plain settings screen also fails does the user get a toast, and all four errors are
     * logged together.
     */
    private void openTtsInstallOrSettings() {
        // 先尝试直接进入TTS安装
        try {
            startActivity(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA"));
        } catch (Throwable e) {
            // 回退到厂商相关设置入口
            try {
                startActivity(new Intent("android.settings.VOICE_INPUT_SETTINGS"));
            } catch (Throwable e1) {
                try {
                    startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                } catch (Throwable e2) {
                    try {
                        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                    } catch (Throwable e3) {
                        Toast.makeText(requireContext(), "无法打开TTS安装或设置", Toast.LENGTH_SHORT).show();
                        Log.w("CreationFragment", "启动TTS安装/设置失败: " + e + ", " + e1 + ", " + e2 + ", " + e3);
                    }
                }
            }
        }
    }

    /**
     * Needs a live engine: with none it starts one and asks the user to try again instead of
     * listing voices.
     */
    private void showVoicePicker() {
        if (tts == null) {
            initTts();
            Toast.makeText(requireContext(), "正在初始化语音引擎，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        java.util.Set<Voice> voices = tts.getVoices();
        if (voices == null || voices.isEmpty()) {
            // 无可用语音，引导前往安装/设置
            new AlertDialog.Builder(requireContext())
                    .setTitle("未发现可用语音")
                    .setMessage("当前设备未安装或未下载TTS语音数据。是否前往安装/管理？")
                    .setPositiveButton("前往安装", (d, w) -> openTtsInstallOrSettings())
                    .setNegativeButton("稍后", null)
                    .show();
            return;
        }
        // The voice set is copied into one list so the label array and the click handler share the
        // same order, and which indexes both.
        java.util.ArrayList<Voice> list = new java.util.ArrayList<>(voices);
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Voice v = list.get(i);
            java.util.Locale loc = v.getLocale();
            String langDisplay = loc != null ? loc.toString() : "未知";
            // Example: a voice with locale zh_CN and name n is listed as zh_CN - n; a null locale
            // shows 未知 instead.
            names[i] = langDisplay + (v.getName() != null ? " - " + v.getName() : "");
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("选择语音")
                .setItems(names, (d, which) -> {
                    selectedTtsVoice = list.get(which);
                    try {
                        // Applied at once and kept in selectedTtsVoice so initTts can reapply it
                        // to a future engine; the spoken confirmation already uses the new voice.
                        tts.setVoice(selectedTtsVoice);
                        speakTts("已切换语音");
                    } catch (Throwable t) {
                        Toast.makeText(requireContext(), "设置语音失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * options and keys are parallel arrays, so which selects both the label in the toast and the
     * key stored in selectedEffect; a new effect needs an entry in both and a case in
     * playConfetti.
     */
    private void showEffectPicker() {
        String[] options = new String[]{"庆祝烟花", "彩带雨", "中心爆裂"};
        String[] keys = new String[]{"celebrate", "rain", "blast"};
        new AlertDialog.Builder(requireContext())
                .setTitle("选择动画动效")
                .setItems(options, (d, which) -> {
                    selectedEffect = keys[which];
                    Toast.makeText(requireContext(), "已选择：" + options[which], Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void initTts() {
        // Returns early when an engine exists, so the button wiring and setupAdvancedSettings
        // below run only when a new engine is created, at most once per view.
        if (tts != null) return;
        tts = new TextToSpeech(requireContext().getApplicationContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                try {
                    // The language result is only logged; a missing Chinese voice does not stop
                    // the rest of the setup. The callback reads the tts field assigned by the
                    // enclosing statement.
                    int result = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                    if (selectedTtsVoice != null) {
                        tts.setVoice(selectedTtsVoice);
                    }
                    try {
                        // Marks output as accessibility speech; a failure here is ignored and does
                        // not skip the log line below.
                        tts.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build());
                    } catch (Throwable ignored) {}
                    Log.d("CreationFragment", "TTS 初始化完成, result=" + result);
                } catch (Throwable t) {
                    Log.w("CreationFragment", "TTS 初始化异常: " + t.getMessage());
                }
            } else {
                Log.e("CreationFragment", "TTS 初始化失败: status=" + status);
            }
        });
        // TTS管理按钮
        binding.btnTtsManagement.setOnClickListener(v -> {
            // 启动TTS数据检查界面
            startActivity(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA));
        });
        
        // 设置高级设置
        setupAdvancedSettings();
    }

    /**
     * The voice-data check runs as an activity whose result reaches ttsDataCheckLauncher; only
     * when launching it throws does this method create the engine directly.
     */
    private void ensureTtsReady() {
        // 检查TTS语音数据，就绪则初始化
        try {
            ttsDataCheckLauncher.launch(new Intent(android.speech.tts.TextToSpeech.Engine.ACTION_CHECK_TTS_DATA));
        } catch (Throwable t) {
            Log.w("CreationFragment", "无法检查TTS数据: " + t.getMessage());
            // 尝试仍然初始化，由初始化回调处理错误
            initTts();
        }
    }

    /**
     * QUEUE_FLUSH drops anything still being spoken so the newest announcement wins, and every
     * call reuses one utterance id; all errors are swallowed, so speech is best effort.
     */
    private void speakTts(String text) {
        try {
            if (tts == null) initTts();
            if (tts != null) {
                // 清空队列后立即播放
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "highlight_done");
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Picks a random line per call from a new Random. detect_done draws from four fixed texts;
     * realtime fills %s in one of five templates, using 精彩瞬间 when the label is null or empty; any
     * other type returns an empty string. Example: realtime, null label and the second template
     * give 高能预警：精彩瞬间！
     */
    private String buildAnnouncement(String type, @Nullable String label) {
        // 多样化的播报文案
        String[] doneTexts = new String[]{
                "高光检测完成，已为你标注关键时刻。",
                "检测结束，精彩镜头就绪，随时查看！",
                "扫描完毕，精彩瞬间一网打尽。",
                "分析完成，已定位多个高光片段。"
        };
        String[] realtimeTemplates = new String[]{
                "精彩瞬间！%s刚刚发生。",
                "高能预警：%s！",
                "好球！检测到%s。",
                "漂亮！%s触发高光。",
                "节奏拉满，%s到来。"
        };
        java.util.Random rnd = new java.util.Random();
        if ("detect_done".equals(type)) {
            return doneTexts[rnd.nextInt(doneTexts.length)];
        } else if ("realtime".equals(type)) {
            String safeLabel = (label == null || label.isEmpty()) ? "精彩瞬间" : label;
            String tpl = realtimeTemplates[rnd.nextInt(realtimeTemplates.length)];
            return String.format(Locale.getDefault(), tpl, safeLabel);
        }
        return "";
    }

    // ==================== 持久化 ====================

    private android.content.SharedPreferences prefs() {
        // creation_prefs holds only mode, buffer and quality; the microphone, game, dataset,
        // sampling, OCR and recording flags live in the other preference file used throughout this
        // class.
        return requireContext().getSharedPreferences("creation_prefs", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Each key falls back to the field's initial value, so with nothing stored the selections stay
     * local, 30 and balanced.
     */
    private void loadSelectionsFromPrefs() {
        try {
            android.content.SharedPreferences sp = prefs();
            selectedMode = sp.getString("mode", selectedMode);
            selectedBufferSec = sp.getInt("buffer", selectedBufferSec);
            selectedQuality = sp.getString("quality", selectedQuality);
        } catch (Throwable ignored) {}
    }

    /**
     * Writes the same three keys that loadSelectionsFromPrefs reads; apply persists them in the
     * background.
     */
    private void saveSelectionsToPrefs() {
        try {
            android.content.SharedPreferences.Editor ed = prefs().edit();
            ed.putString("mode", selectedMode);
            ed.putInt("buffer", selectedBufferSec);
            ed.putString("quality", selectedQuality);
            ed.apply();
        } catch (Throwable ignored) {}
    }

    // ==================== 动效 ====================

    private void playConfetti(String effect) {
        // Unknown keys reach the celebrate burst through the shared default label; a null key
        // makes the String switch throw, which the catch logs. Rain emits 60 per second for one
        // second from near the top centre over 120 degrees; blast releases at most 150 pieces from
        // the centre in every direction within 300 ms; celebrate emits 80 per second for two
        // seconds, about 160 pieces, from the top edge over 45 degrees.
        try {
            KonfettiView view = binding.konfettiView;
            // A layout without the confetti view turns every effect into a no-op.
            if (view == null) return;
            switch (effect) {
                case "rain": {
                    // 彩带雨
                    PartyFactory party = new PartyFactory(new Emitter(1, TimeUnit.SECONDS).perSecond(60))
                            .spread(120)
                            .position(new Position.Relative(0.5, 0.1))
                            .sizes(new Size(6, 5f, 0.2f), new Size(10, 6f, 0.25f))
                            .timeToLive(2500L);
                    view.start(party.build());
                    break;
                }
                case "blast": {
                    // 中心爆裂
                    PartyFactory party = new PartyFactory(new Emitter(300, TimeUnit.MILLISECONDS).max(150))
                            .spread(360)
                            .position(new Position.Relative(0.5, 0.5))
                            .sizes(new Size(6, 6f, 0.25f))
                            .timeToLive(2000L);
                    view.start(party.build());
                    break;
                }
                case "celebrate":
                default: {
                    // 庆祝烟花
                    PartyFactory party = new PartyFactory(new Emitter(2, TimeUnit.SECONDS).perSecond(80))
                            .spread(45)
                            .position(new Position.Relative(0.5, 0.0))
                            .sizes(new Size(8, 5f, 0.2f))
                            .timeToLive(3000L);
                    view.start(party.build());
                    break;
                }
            }
        } catch (Throwable t) {
            Log.w("CreationFragment", "播放动效失败: " + t.getMessage());
        }
    }

    private void safeSetText(android.widget.TextView tv, String text) {
        if (tv != null) {
            tv.setText(text);
        }
    }

    /**
     * Drops the binding and shuts the engine down; nulling tts makes initTts build a new engine,
     * and rewire its button and the advanced settings, for the next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    private void setupActions() {
    }
    
    private void setupRecordingControlsIfPresent() {
    }
    
    /**
     * RECORD_AUDIO is required on every version; POST_NOTIFICATIONS counts only from API 33, where
     * it is a runtime permission. Screen-capture consent and the overlay permission are not part
     * of this check.
     */
    private boolean hasRecordingPrerequisites() {
        return ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
               (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED);
    }
    
    /**
     * On API 33 and above both permissions go into one launcher call, so the callback sees their
     * combined outcome once.
     */
    private void requestRecordingPermissions() {
        if (!isAdded()) return; // Fragment未附加到Activity时不执行权限申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionsLauncher.launch(new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.POST_NOTIFICATIONS});
        } else {
            requestPermissionsLauncher.launch(new String[]{android.Manifest.permission.RECORD_AUDIO});
        }
    }
    
    /**
     * Kept equal to manualHighlights.size(): recordManualHighlight raises both and
     * resetManualMarkCount clears both.
     */
    private int manualMarkCount = 0;
    private final List<Long> manualHighlights = new ArrayList<>();
    
    /**
     * Adds a mark without refreshing the label; updateManualMarkCount writes the label separately.
     */
    private void recordManualHighlight(long timestamp) {
        manualHighlights.add(timestamp);
        manualMarkCount++;
        
        Log.d("CreationFragment", "manual highlight: " + timestamp + ", total: " + manualMarkCount);
    }
    
    private void updateManualMarkCount() {
        safeSetText(binding.tvStateTriggers, "标记：" + manualMarkCount);
    }
    
    private void resetManualMarkCount() {
        manualHighlights.clear();
        manualMarkCount = 0;
        safeSetText(binding.tvStateTriggers, "触发：0");
    }
    
    /**
     * Builds the upload chain from the bottom up: a WebRTC connection with a callback that ignores
     * every event, a file transfer layer on it, and PCSyncService over both. If any step throws,
     * pcSyncService stays null; saveVideoToPC then reports not ready and submitGameRequest saves
     * requests locally.
     */
    private void initPCSyncService() {
        try {
            // 空实现的 WebRTC 回调
            WebRTCService.WebRTCCallback cb = new WebRTCService.WebRTCCallback() {
                @Override public void onSignalingConnected() {}
                @Override public void onSignalingDisconnected() {}
                @Override public void onPeerConnected() {}
                @Override public void onPeerDisconnected() {}
                @Override public void onDataChannelOpen() {}
                @Override public void onDataChannelClosed() {}
                @Override public void onReplyReceived(String reply) {}
                @Override public void onTransferProgress(int progressPercent, int totalBytes) {}
                @Override public void onTransferComplete() {}
                @Override public void onTransferError(String error) {}
                @Override public void onDataChannelError(String error) {}
            };
            com.prilara.app.webrtc.WebRTCService webRTCService = com.prilara.app.webrtc.WebRTCService.getOrCreate(requireContext().getApplicationContext(), cb);
            webRTCService.setCallback(cb);
            webRTCService.connectIfNeeded();

            FileTransferService fileTransferService = new FileTransferService(requireContext().getApplicationContext(), webRTCService);
            pcSyncService = new com.prilara.app.utils.PCSyncService(requireContext().getApplicationContext(), webRTCService, fileTransferService);
        } catch (Exception e) {
            Log.e("CreationFragment", "初始化PC同步失败", e);
        }
    }
    
    /**
     * A missing file or one under 1024 bytes is treated as still being written and gets the same
     * wait message as an unexpected error, pointing the user to the library instead of a player.
     */
    private void playRecordedVideo(String videoPath) {
        try {
            java.io.File videoFile = new java.io.File(videoPath);
            if (!videoFile.exists()) {
                // 视频文件不存在，可能是正在生成中
                android.widget.Toast.makeText(requireContext(), 
                    "视频正在生成中，请稍后在素材库查看", 
                    android.widget.Toast.LENGTH_LONG).show();
                return;
            }
            
            // 检查文件大小，如果太小可能是正在写入
            if (videoFile.length() < 1024) {
                android.widget.Toast.makeText(requireContext(), 
                    "视频正在生成中，请稍后在素材库查看", 
                    android.widget.Toast.LENGTH_LONG).show();
                return;
            }
            
            // 尝试使用系统默认视频播放器播放
            // A player reads the recording through its MediaStore content URI (a bare path has no
            // scheme); a file outside MediaStore keeps its file:// URI.
            android.net.Uri videoUri = android.net.Uri.fromFile(videoFile);
            // The lookup matches the absolute path against the DATA column; a null cursor or no
            // row keeps the file URI, and try-with-resources closes the cursor.
            try (android.database.Cursor c = requireContext().getContentResolver().query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{android.provider.MediaStore.Video.Media._ID}, android.provider.MediaStore.Video.Media.DATA + "=?", new String[]{videoPath}, null)) {
                if (c != null && c.moveToFirst()) videoUri = android.content.ContentUris.withAppendedId(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
            }
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(videoUri, "video/*");
            // The read grant lets the receiving player open the content URI.
            intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            
            try {
                // A missing player lands in this catch with its own message, separate from the
                // outer catch's wait text.
                startActivity(intent);
            } catch (Exception e) {
                // 如果系统播放器不可用，提示用户安装播放器
                android.widget.Toast.makeText(requireContext(), 
                    "请安装视频播放器或在素材库中查看视频", 
                    android.widget.Toast.LENGTH_LONG).show();
            }
            
        } catch (Exception e) {
            Log.e("CreationFragment", "播放视频失败", e);
            // 如果播放失败，显示友好提示而不是错误信息
            android.widget.Toast.makeText(requireContext(), 
                "视频正在生成中，请稍后在素材库查看", 
                android.widget.Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Waits 300 ms on the main looper so the card just made visible has been laid out and getTop
     * reports its position; without a scroll view it only requests focus.
     */
    private void scrollToRecordingResult() {
        try {
            // 延迟一下确保UI已经完全显示
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                if (binding.cardRecordingResult != null && binding.scrollView != null) {
                    // 滚动到结果区域
                    binding.scrollView.smoothScrollTo(0, binding.cardRecordingResult.getTop());
                } else if (binding.cardRecordingResult != null) {
                    // 如果没有ScrollView，尝试使用requestFocus
                    binding.cardRecordingResult.requestFocus();
                }
            }, 300); // 延迟300ms
        } catch (Exception e) {
            Log.w("CreationFragment", "滚动到结果区域失败", e);
        }
    }
    
    /**
     * getFrameAtTime takes microseconds, so 1000000 picks a frame near one second; a null frame
     * leaves the previous thumbnail. The retriever is released in finally, even when setDataSource
     * throws.
     */
    private void generateVideoThumbnail(String videoPath) {
        try {
            if (binding.ivVideoThumbnail != null) {
                android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
                try {
                    retriever.setDataSource(videoPath);
                
                    // 取第1秒的帧作为缩略图
                    Bitmap thumbnail = retriever.getFrameAtTime(1000000); // 1秒
                    if (thumbnail != null) {
                        binding.ivVideoThumbnail.setImageBitmap(thumbnail);
                    }
                } finally {
                    retriever.release();
                }
            }
        } catch (Exception e) {
            Log.w("CreationFragment", "生成视频缩略图失败: " + e.getMessage());
        }
    }
    
    /**
     * Example: 125400 ms gives 125 s, shown as 02:05; minutes are not capped at 59, so 3725000 ms
     * shows 62:05.
     */
    private void updateVideoDuration(String videoPath) {
        try {
            if (binding.tvVideoDuration != null) {
                android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
                try {
                    retriever.setDataSource(videoPath);
                
                    String durationStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (durationStr != null) {
                        // A non-numeric duration throws here and is only logged, leaving the label
                        // unchanged; the retriever is still released.
                        long durationMs = Long.parseLong(durationStr);
                        long seconds = durationMs / 1000;
                        long minutes = seconds / 60;
                        seconds = seconds % 60;
                    
                        binding.tvVideoDuration.setText(String.format("时长: %02d:%02d", minutes, seconds));
                    }
                } finally {
                    retriever.release();
                }
            }
        } catch (Exception e) {
            Log.w("CreationFragment", "获取视频时长失败: " + e.getMessage());
        }
    }
    
    /**
     * Counts occurrences of the word timestamp in the raw result text instead of parsing it. split
     * drops trailing empty strings, so text ending in timestamp counts one fewer: a timestamp b
     * timestamp c gives three parts and 2, while a timestamp gives one part and 0; null or empty
     * text shows 0.
     */
    private void updateHighlightCount(String highlights) {
        try {
            if (binding.tvHighlightCount != null) {
                // 解析高光数量
                int count = 0;
                if (highlights != null && !highlights.isEmpty()) {
                    // 按 "timestamp" 出现次数统计高光数量
                    String[] parts = highlights.split("timestamp");
                    count = parts.length - 1;
                }
                binding.tvHighlightCount.setText("高光: " + count + "个精彩时刻");
            }
        } catch (Exception e) {
            Log.w("CreationFragment", "update highlight count failed: " + e.getMessage());
        }
    }
    
    /**
     * Wraps the file in a Material of type video titled with the current local time as
     * yyyyMMdd_HHmmss, installs a progress listener, then starts the asynchronous sync; the
     * listener is set before syncMaterialToPC so the start and end events reach it.
     */
    private void saveVideoToPC(String videoPath) {
         if (pcSyncService == null) {
             Toast.makeText(requireContext(), "PC同步服务未就绪", Toast.LENGTH_SHORT).show();
             return;
         }
         
         try {
             java.io.File videoFile = new java.io.File(videoPath);
             if (videoFile.exists()) {
                 // 创建 Material 对象用于同步
                 String videoTitle = "录制视频_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(new java.util.Date());
                 String createTime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(new java.util.Date());
                 com.prilara.app.ui.library.models.Material videoMaterial = new com.prilara.app.ui.library.models.Material(
                     0,
                     videoTitle,
                     createTime,
                     "",
                     null,
                     0,
                     null,
                     "video",
                     videoPath,
                     videoFile.length()
                 );
                 
                 // 设置同步进度监听器
                 pcSyncService.setOnSyncProgressListener(new PCSyncService.OnSyncProgressListener() {
                    // Sync events may come after this screen is gone, so isAdded is checked first
                    // because requireActivity throws when detached; the toast is then posted to
                    // the UI thread.
                    @Override
                    public void onSyncStarted(PCSyncService.SyncTask task) {
                        if (!isAdded()) return; // the screen may be gone when the sync ends
                        requireActivity().runOnUiThread(() -> {
                            Toast.makeText(requireContext(), "开始上传到PC...", Toast.LENGTH_SHORT).show();
                        });
                    }
                    
                    @Override
                    public void onSyncProgress(PCSyncService.SyncTask task, int progress) {
                        // 不显示进度
                    }
                    
                    @Override
                    public void onSyncCompleted(PCSyncService.SyncTask task) {
                        if (!isAdded()) return; // the screen may be gone when the sync ends
                        requireActivity().runOnUiThread(() -> {
                            Toast.makeText(requireContext(), "✅ 已保存到PC", Toast.LENGTH_SHORT).show();

                            speakTts("视频已成功保存到PC端");
                        });
                    }
                    
                    @Override
                    public void onSyncFailed(PCSyncService.SyncTask task, String error) {
                        if (!isAdded()) return; // the screen may be gone when the sync ends
                        requireActivity().runOnUiThread(() -> {
                            Toast.makeText(requireContext(), "保存失败: " + error, Toast.LENGTH_SHORT).show();
                        });
                    }
                    
                    @Override
                    public void onSyncCancelled(PCSyncService.SyncTask task) {
                        // 取消时不显示提示
                    }
                    
                    @Override
                    public void onBatchSyncProgress(int completed, int total) {
                        // 批量同步不需要处理
                    }
                    
                    @Override
                    public void onBatchSyncCompleted(java.util.List<PCSyncService.SyncTask> completed, java.util.List<PCSyncService.SyncTask> failed) {
                        // 批量同步不需要处理
                    }
                });
                
                // 启动异步同步
                String taskId = pcSyncService.syncMaterialToPC(videoMaterial, false);
                // Only the task id is logged here; the outcome arrives through the listener set
                // above.
                Log.d("CreationFragment", "启动PC同步任务: " + taskId);
                 
             } else {
                 Toast.makeText(requireContext(), "视频文件不存在", Toast.LENGTH_SHORT).show();
             }
        } catch (Exception e) {
             Toast.makeText(requireContext(), "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
             Log.e("CreationFragment", "保存视频到PC失败", e);
         }
     }
     
     /**
      * Builds the form in code: an explanation, a name field, a type spinner over gameTypes and an
      * optional contact field. On submit an empty trimmed name only shows a toast; the AlertDialog
      * closes after any positive-button click, so the typed values are not kept.
      */
     private void showGameRequestForm() {
         AlertDialog.Builder builder = 
             new AlertDialog.Builder(requireContext());
         builder.setTitle("请求新增游戏支持");
         
         // 创建表单布局
         android.widget.LinearLayout layout = new android.widget.LinearLayout(requireContext());
         layout.setOrientation(android.widget.LinearLayout.VERTICAL);
         // setPadding takes raw pixels, so this spacing varies with screen density.
         layout.setPadding(50, 40, 50, 10);
         
         // 添加说明文字
         android.widget.TextView tvInfo = new android.widget.TextView(requireContext());
         tvInfo.setText("请填写您希望支持的游戏信息，我们会尽快评估并添加支持：");
         tvInfo.setTextColor(ContextCompat.getColor(requireContext(), R.color.dark_text_secondary));
         tvInfo.setPadding(0, 0, 0, 20);
         layout.addView(tvInfo);
         
         // 游戏名称输入
         android.widget.EditText etGameName = new android.widget.EditText(requireContext());
         etGameName.setHint("游戏名称（如：崩坏：星穹铁道）");
         etGameName.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.dark_primary)));
         etGameName.setTextColor(ContextCompat.getColor(requireContext(), R.color.black));
         etGameName.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.dark_text_hint));
         layout.addView(etGameName);
         
         // 游戏类型选择
         android.widget.TextView tvType = new android.widget.TextView(requireContext());
         tvType.setText("游戏类型：");
         tvType.setTextColor(ContextCompat.getColor(requireContext(), R.color.dark_text_secondary));
         tvType.setPadding(0, 20, 0, 10);
         layout.addView(tvType);
         
         android.widget.Spinner spinnerType = new android.widget.Spinner(requireContext());
         String[] gameTypes = {"MOBA", "射击游戏", "RPG", "动作游戏", "策略游戏", "休闲游戏", "其他"};
         android.widget.ArrayAdapter<String> typeAdapter = new android.widget.ArrayAdapter<>(
             requireContext(), android.R.layout.simple_spinner_item, gameTypes);
         typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         spinnerType.setAdapter(typeAdapter);
         layout.addView(spinnerType);
         
         // 联系方式
         android.widget.EditText etContact = new android.widget.EditText(requireContext());
         etContact.setHint("联系方式（QQ/微信/邮箱，选填）");
         etContact.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.dark_primary)));
         etContact.setTextColor(ContextCompat.getColor(requireContext(), R.color.black));
         etContact.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.dark_text_hint));
         android.widget.LinearLayout.LayoutParams contactParams = new android.widget.LinearLayout.LayoutParams(
             android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
             android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
         );
         contactParams.topMargin = 20;
         etContact.setLayoutParams(contactParams);
         layout.addView(etContact);
         
         builder.setView(layout);
         
         // 提交按钮
         builder.setPositiveButton("提交请求", (dialog, which) -> {
             String gameName = etGameName.getText().toString().trim();
             // The spinner starts at position 0, so the selected position always indexes inside
             // gameTypes.
             String gameType = gameTypes[spinnerType.getSelectedItemPosition()];
             String contact = etContact.getText().toString().trim();
             
             if (gameName.isEmpty()) {
                 Toast.makeText(requireContext(), "请输入游戏名称", Toast.LENGTH_SHORT).show();
                 return;
             }
             
             // 保存请求并尝试发送到PC端
             submitGameRequest(gameName, gameType, contact);
         });
         
         builder.setNegativeButton("取消", null);
         builder.create().show();
     }
     
     /**
      * Formats the request as text, showing 未提供 for a blank contact, then sends it to the PC as a
      * text file in the cache directory; saveGameRequestLocally is used instead when the service
      * is missing, when writing the file throws, or when the sync reports failure.
      */
     private void submitGameRequest(String gameName, String gameType, String contact) {
         try {
             // 创建请求数据
             String requestData = String.format(
                 "游戏名称: %s\n游戏类型: %s\n联系方式: %s\n请求时间: %s",
                 gameName, gameType, contact.isEmpty() ? "未提供" : contact,
                 new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                     .format(new java.util.Date())
             );
             
             // 尝试通过PC同步服务发送请求
             if (pcSyncService != null) {
                 try {
                     // 创建一个文本文件包含请求信息
                     java.io.File requestFile = new java.io.File(requireContext().getCacheDir(), 
                         "game_request_" + System.currentTimeMillis() + ".txt");
                     // The millisecond timestamp in the file name keeps successive requests from
                     // sharing one file.
                     java.io.FileWriter writer = new java.io.FileWriter(requestFile);
                     writer.write(requestData);
                     writer.close();
                     
                     // 创建Material对象用于同步
                     String requestTitle = "游戏请求: " + gameName;
                     String createTime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
                         .format(new java.util.Date());
                     com.prilara.app.ui.library.models.Material requestMaterial = new com.prilara.app.ui.library.models.Material(
                         0,
                         requestTitle,
                         createTime,
                         "",
                         null,
                         0,
                         null,
                         "text",
                         requestFile.getAbsolutePath(),
                         requestFile.length()
                     );
                     
                     // 设置同步进度监听器
                     pcSyncService.setOnSyncProgressListener(new PCSyncService.OnSyncProgressListener() {
                        @Override
                        public void onSyncStarted(PCSyncService.SyncTask task) {
                            if (!isAdded()) return; // the screen may be gone when the sync ends
                            requireActivity().runOnUiThread(() -> {
                                Toast.makeText(requireContext(), "正在发送请求到PC端...", Toast.LENGTH_SHORT).show();
                            });
                        }
                        
                        @Override
                        public void onSyncProgress(PCSyncService.SyncTask task, int progress) {
                            // 不显示进度
                        }
                        
                        @Override
                        public void onSyncCompleted(PCSyncService.SyncTask task) {
                            if (!isAdded()) return; // the screen may be gone when the sync ends
                            requireActivity().runOnUiThread(() -> {
                                Toast.makeText(requireContext(), "✅ 游戏请求已提交，感谢您的建议！", Toast.LENGTH_LONG).show();
                            });
                        }
                        
                        @Override
                        public void onSyncFailed(PCSyncService.SyncTask task, String error) {
                            if (!isAdded()) return; // the screen may be gone when the sync ends
                            // On failure the same text is stored locally, and that method shows
                            // its own confirmation toast.
                            requireActivity().runOnUiThread(() -> {
                                // 如果PC同步失败，保存到本地
                                saveGameRequestLocally(requestData);
                            });
                        }
                        
                        @Override
                        public void onSyncCancelled(PCSyncService.SyncTask task) {
                        }
                        
                        @Override
                        public void onBatchSyncProgress(int completed, int total) {
                            // 批量同步不需要处理
                        }
                        
                        @Override
                        public void onBatchSyncCompleted(java.util.List<PCSyncService.SyncTask> completed, java.util.List<PCSyncService.SyncTask> failed) {
                            // 批量同步不需要处理
                        }
                    });
                    
                    // 启动异步同步
                    String taskId = pcSyncService.syncMaterialToPC(requestMaterial, false);
                    Log.d("CreationFragment", "启动PC请求同步任务: " + taskId);
                     
                 } catch (Exception e) {
                     // 如果文件创建失败，保存到SharedPreferences
                     saveGameRequestLocally(requestData);
                 }
             } else {
                 // PC服务不可用，保存到本地
                 saveGameRequestLocally(requestData);
             }
             
         } catch (Exception e) {
             Toast.makeText(requireContext(), "提交失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
             Log.e("CreationFragment", "提交游戏请求失败", e);
         }
     }
     
     /**
      * Appends to one growing string under requests rather than keeping a list; the first request
      * also starts with the separator, since the stored default is empty. A write failure is only
      * logged, with no toast.
      */
     private void saveGameRequestLocally(String requestData) {
         try {
             android.content.SharedPreferences prefs = requireContext().getSharedPreferences(
                 "game_requests", android.content.Context.MODE_PRIVATE);
             String existing = prefs.getString("requests", "");
             existing += "\n\n--- 新请求 ---\n" + requestData;
             prefs.edit().putString("requests", existing).apply();
             
             Toast.makeText(requireContext(), "✅ 游戏请求已保存，将在下次连接PC时同步", Toast.LENGTH_LONG).show();
         } catch (Exception e) {
             Log.e("CreationFragment", "保存游戏请求失败", e);
         }
     }
     
     /**
      * 设置高级设置功能
      */
     private void setupAdvancedSettings() {
         // Runs from initTts, so these controls get their state and listeners only when a new
         // engine is created; both settings persist into the same preference file as the recording
         // flags.
         android.content.Context ctx = requireContext();
         android.content.SharedPreferences sp = ctx.getSharedPreferences("vidspark_prefs", android.content.Context.MODE_PRIVATE);
         
         // 采样步长设置
         if (binding.spinnerSampleStep != null) {
             android.widget.ArrayAdapter<CharSequence> adapter = android.widget.ArrayAdapter.createFromResource(ctx,
                     R.array.sample_step_names, android.R.layout.simple_spinner_item);
             adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
             binding.spinnerSampleStep.setAdapter(adapter);
             
             // 回显持久化的采样步长
             int current = sp.getInt("sample_step", 2);
             String[] values = getResources().getStringArray(R.array.sample_step_values);
             int index = 1; // 未匹配时默认选第二项
             for (int i = 0; i < values.length; i++) {
                 try {
                     if (Integer.parseInt(values[i]) == current) {
                         index = i;
                         break;
                     }
                 } catch (Throwable ignored) {}
             }
             binding.spinnerSampleStep.setSelection(index, false);
             
             binding.spinnerSampleStep.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                 @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                     String[] vals = getResources().getStringArray(R.array.sample_step_values);
                     if (position >= 0 && position < vals.length) {
                         try {
                             int step = Integer.parseInt(vals[position]);
                             // 确保步长在合理范围内
                             if (step < 1) step = 1;
                             // Clamps to the range 1 to 8 before saving, so an array value of 0 is
                             // stored as 1 and 12 as 8; a value that fails to parse saves nothing.
                             if (step > 8) step = 8;
                             sp.edit().putInt("sample_step", step).apply();
                         } catch (Throwable ignored) {}
                     }
                 }
                 @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
             });
         }
         
         // OCR开关设置
         if (binding.switchOcr != null) {
             // 回显OCR开关状态
             boolean ocrEnabled = sp.getBoolean("ocr_enabled", false);
             // The switch is set before its listener is attached, so restoring the stored state
             // neither writes it back nor shows a toast.
             binding.switchOcr.setChecked(ocrEnabled);
             
             binding.switchOcr.setOnCheckedChangeListener((buttonView, isChecked) -> {
                 sp.edit().putBoolean("ocr_enabled", isChecked).apply();
                 
                 String message = isChecked ? "OCR识别已启用" : "OCR识别已关闭";
                 Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
             });
         }
     }
}
