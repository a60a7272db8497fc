/*
 * Entry screen offering video transcription, audio transcription, highlight recording and stop.
 * The video and audio buttons set the mode fields and then request screen-capture consent. When
 * onActivityResult receives a granted result, startRecording reads those fields to build a
 * START_RECORD Intent for ScreenRecordService. The highlight button hands off to
 * HighlightModeActivity, and stop sends STOP_RECORD to the service.
 */
package com.prilara.app.ui.record;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.prilara.app.R;
import com.prilara.app.service.ScreenRecordService;

public class RecordingActivity extends AppCompatActivity {
    /**
     * These request codes differ from HighlightModeActivity's, and only REQ_PROJECTION is handled
     * in onActivityResult.
     */
    private static final int REQ_PROJECTION = 10010;
    private static final int REQ_POST_NOTI = 10011;
    /**
     * Mode state comes from the last button press. It must be set before requestProjection because
     * startRecording reads it later, when the consent result arrives.
     */
    private boolean pendingHighlight = false;
    private String currentRecordMode = "video";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.recording));
        setContentView(R.layout.activity_recording_simple);
        requestPostNotificationIfNeeded();
        setupButtons();
    }

    private void setupButtons() {
        Button btnVideoTranscribe = findViewById(R.id.btn_video_transcribe);
        Button btnAudioTranscribe = findViewById(R.id.btn_audio_transcribe);
        Button btnRecordHighlight = findViewById(R.id.btn_record_highlight);
        Button btnStop = findViewById(R.id.btn_stop);
        if (btnVideoTranscribe != null) {
            btnVideoTranscribe.setOnClickListener(v -> {
                pendingHighlight = false;
                currentRecordMode = "video";
                requestProjection();
            });
        }
        if (btnAudioTranscribe != null) {
            btnAudioTranscribe.setOnClickListener(v -> {
                pendingHighlight = false;
                currentRecordMode = "audio";
                requestProjection();
            });
        }
        // Highlight recording is delegated to its own screen, which runs its own consent flow
        // instead of using this activity's fields.
        if (btnRecordHighlight != null) btnRecordHighlight.setOnClickListener(v -> startActivity(new Intent(this, HighlightModeActivity.class)));
        if (btnStop != null) btnStop.setOnClickListener(v -> stopRecording());
    }

    private void requestPostNotificationIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_POST_NOTI);
            }
        }
    }

    /**
     * A missing MediaProjectionManager or any thrown error ends in a toast without opening the
     * consent screen.
     */
    private void requestProjection() {
        try {
            MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            if (mgr == null) {
                Toast.makeText(this, getString(R.string.device_not_support_screen_capture), Toast.LENGTH_SHORT).show();
                return;
            }
            startActivityForResult(mgr.createScreenCaptureIntent(), REQ_PROJECTION);
        } catch (Throwable e) {
            Toast.makeText(this, getString(R.string.request_projection_failed_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Denied or cancelled consent, or a null data Intent, only shows a toast and starts
        // nothing.
        if (requestCode == REQ_PROJECTION) {
            if (resultCode == RESULT_OK && data != null) {
                startRecording(data);
            } else {
                Toast.makeText(this, getString(R.string.user_cancelled_or_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startRecording(Intent data) {
        try {
            Intent svc = new Intent(this, ScreenRecordService.class);
            svc.setAction("com.prilara.app.action.START_RECORD");
            svc.putExtra("result_data", data);
            svc.putExtra("enable_highlight", pendingHighlight);
            // The mic follows the mode: "video" gives include_mic true, while "audio" in any
            // letter case gives false.
            svc.putExtra("include_mic", !"audio".equalsIgnoreCase(currentRecordMode));
            svc.putExtra("record_mode", currentRecordMode);
            startService(svc);
            // The toast shows the highlight string when pendingHighlight is set. Otherwise it
            // shows the video string for exactly "video" and the audio string for any other mode.
            Toast.makeText(this, pendingHighlight ? getString(R.string.started_highlight) : getString("video".equals(currentRecordMode) ? R.string.started_video_transcribe : R.string.started_audio_transcribe), Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Toast.makeText(this, getString(R.string.start_record_failed_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The stop action is sent without checking whether a recording is active.
     */
    private void stopRecording() {
        try {
            Intent svc = new Intent(this, ScreenRecordService.class);
            svc.setAction("com.prilara.app.action.STOP_RECORD");
            startService(svc);
            Toast.makeText(this, getString(R.string.stopped_recording), Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Toast.makeText(this, getString(R.string.stop_record_failed_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
