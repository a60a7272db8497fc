/*
 * Screen for starting and stopping a highlight recording. onCreate asks for notification
 * permission on Android 13 and above. bind then loads the mic, OCR and current-game choices from
 * the vidspark_prefs SharedPreferences into the views and wires the buttons. Start saves the
 * checkbox states back to preferences and asks the system for screen-capture consent.
 * onActivityResult passes a granted result Intent to startRecording, which sends a START_RECORD
 * action to ScreenRecordService with highlight on and local mode. Stop sends STOP_RECORD to the
 * same service, and the game picker and label both read and write the current_game key.
 */
package com.prilara.app.ui.record;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.prilara.app.R;
import com.prilara.app.service.ScreenRecordService;

/**
 * 录高光界面：启动前通过 MediaProjection 请求授权，
 * 产出 result_data 后传给 ScreenRecordService（enable_highlight = true）。
 */
public class HighlightModeActivity extends AppCompatActivity {

    /**
     * Request codes keep the projection consent result apart from the notification permission
     * request; only REQ_PROJECTION is checked in onActivityResult.
     */
    private static final int REQ_PROJECTION = 10110;
    private static final int REQ_POST_NOTI  = 10111;

    /**
     * These views are looked up in bind and may be null if the layout lacks an id, so every use
     * checks for null first.
     */
    private TextView tvCurrentGame, tvStatus;
    private CheckBox cbMic, cbOcr;
    private SharedPreferences prefs;

    /**
     * Parallel arrays: the code at index i is the stored preference value and the name at the same
     * index is what the picker and label show, so both arrays must keep the same length and order.
     */
    private final String[] gameCodes = new String[]{"wzry", "pe", "lolm", "genshin", "minecraft"};
    private final String[] gameNames = new String[]{"王者荣耀", "和平精英", "LOL手游", "原神", "我的世界"};

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.record_highlight));
        setContentView(R.layout.activity_highlight_mode);
        requestPostNotificationIfNeeded();
        prefs = getSharedPreferences("vidspark_prefs", MODE_PRIVATE);
        // bind runs only after prefs is assigned because it reads the stored defaults from it.
        bind();
    }

    private void bind() {
        Button btnStart = findViewById(R.id.btn_start_highlight);
        Button btnStop  = findViewById(R.id.btn_stop_highlight);
        cbMic = findViewById(R.id.cb_include_mic);
        cbOcr = findViewById(R.id.cb_enable_ocr);
        tvStatus = findViewById(R.id.tv_status);
        tvCurrentGame = findViewById(R.id.tv_current_game);

        // Defaults apply when a key was never stored: mic on, OCR off, and the first game code.
        boolean micDef = prefs.getBoolean("include_mic_default", true);
        boolean ocrEn  = prefs.getBoolean("ocr_enabled", false);
        String current = prefs.getString("current_game", gameCodes[0]);

        // 初始化 CheckBox 状态
        if (cbMic != null) cbMic.setChecked(micDef);
        if (cbOcr != null) cbOcr.setChecked(ocrEn);

        updateGameLabel(current);

        if (tvCurrentGame != null) {
            tvCurrentGame.setOnClickListener(v -> showGamePicker());
        }

        if (btnStart != null) btnStart.setOnClickListener(v -> requestProjection());
        if (btnStop != null)  btnStop.setOnClickListener(v -> stopRecording());
    }

    /**
     * Preselects the stored game by case-insensitive code match and falls back to index 0 when the
     * stored code is not in the list; for example, a stored "PE" selects index 1.
     */
    private void showGamePicker() {
        int current = 0;
        String curCode = prefs.getString("current_game", gameCodes[0]);
        for (int i = 0; i < gameCodes.length; i++) {
            if (gameCodes[i].equalsIgnoreCase(curCode)) { current = i; break; }
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.select_current_game))
                .setSingleChoiceItems(gameNames, current, (dialog, which) -> {
                    String code = gameCodes[which];
                    // Picking an item saves its code and refreshes the label at once; apply writes
                    // the preference asynchronously.
                    prefs.edit().putString("current_game", code).apply();
                    updateGameLabel(code);
                    dialog.dismiss();
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * Resolves a code to its display name; a code not found in gameCodes, such as an empty string,
     * shows the game_wzry string resource instead.
     */
    private void updateGameLabel(String code) {
        if (tvCurrentGame == null) return;
        String label = getString(R.string.game_wzry);
        for (int i = 0; i < gameCodes.length; i++) {
            if (gameCodes[i].equalsIgnoreCase(code)) { label = gameNames[i]; break; }
        }
        tvCurrentGame.setText(label);
    }

    /**
     * On Android 13 (TIRAMISU) and above, posting notifications needs a runtime grant; older
     * versions skip the request entirely.
     */
    private void requestPostNotificationIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_POST_NOTI);
            }
        }
    }

    private void requestProjection() {
        try {
            // Checkbox states are saved before the consent screen opens, so they become the next
            // defaults even if the user then denies capture.
            if (cbMic != null) prefs.edit().putBoolean("include_mic_default", cbMic.isChecked()).apply();
            if (cbOcr != null) prefs.edit().putBoolean("ocr_enabled", cbOcr.isChecked()).apply();

            // A null manager means screen capture is unavailable here, so the request stops after
            // a toast.
            MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            if (mgr == null) {
                Toast.makeText(this, getString(R.string.device_not_support_screen_record), Toast.LENGTH_SHORT).show();
                return;
            }
            startActivityForResult(mgr.createScreenCaptureIntent(), REQ_PROJECTION);
        } catch (Throwable e) {
            Toast.makeText(this, getString(R.string.request_screen_record_permission_failed_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled consent dialog or a missing data Intent only shows a toast, and no service
        // call is made.
        if (requestCode == REQ_PROJECTION) {
            if (resultCode == RESULT_OK && data != null) {
                startRecording(data);
            } else {
                Toast.makeText(this, getString(R.string.user_cancelled_or_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startRecording(Intent data) {
        try {
            Intent svc = new Intent(this, ScreenRecordService.class);
            svc.setAction("com.prilara.app.action.START_RECORD");
            // The consent result Intent is handed over whole under result_data for the service to
            // use.
            svc.putExtra("result_data", data);
            svc.putExtra("enable_highlight", true);
            // Mic inclusion is read from the checkbox as it stands when the consent result
            // arrives.
            svc.putExtra("include_mic", cbMic != null && cbMic.isChecked());
            svc.putExtra("record_mode", "local");  // 录高光默认本地模式
            startService(svc);
            Toast.makeText(this, getString(R.string.recording_started_highlight), Toast.LENGTH_SHORT).show();
            if (tvStatus != null) tvStatus.setText(getString(R.string.recording_in_progress_highlight));
        } catch (Throwable e) {
            Toast.makeText(this, getString(R.string.start_recording_failed_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the stop action without checking whether a recording was started from this screen,
     * then marks the status as stopped.
     */
    private void stopRecording() {
        try {
            Intent svc = new Intent(this, ScreenRecordService.class);
            svc.setAction("com.prilara.app.action.STOP_RECORD");
            startService(svc);
            Toast.makeText(this, getString(R.string.recording_stopped), Toast.LENGTH_SHORT).show();
            if (tvStatus != null) tvStatus.setText(getString(R.string.stopped));
        } catch (Throwable e) {
            Toast.makeText(this, getString(R.string.stop_recording_failed_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
