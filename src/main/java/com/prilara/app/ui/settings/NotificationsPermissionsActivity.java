package com.prilara.app.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.prilara.app.R;

/**
 * 通知与权限：每一行打开对应的系统设置页面。
 */
public class NotificationsPermissionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_permissions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.notifications_permissions_title));
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        findViewById(R.id.row_notification_settings).setOnClickListener(v ->
                open(notificationSettingsIntent(), R.string.cannot_open_notification_settings));
        findViewById(R.id.row_permission_settings).setOnClickListener(v ->
                open(appDetailsIntent(), R.string.cannot_open_permission_settings));
        // 相机、麦克风、存储权限都在应用详情的权限页中管理
        findViewById(R.id.row_camera_permission).setOnClickListener(v ->
                open(appDetailsIntent(), R.string.cannot_open_permission_settings));
        findViewById(R.id.row_microphone_permission).setOnClickListener(v ->
                open(appDetailsIntent(), R.string.cannot_open_permission_settings));
        findViewById(R.id.row_storage_permission).setOnClickListener(v ->
                open(appDetailsIntent(), R.string.cannot_open_permission_settings));
        findViewById(R.id.row_overlay_permission).setOnClickListener(v ->
                open(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri()),
                        R.string.cannot_open_overlay_settings));
    }

    private Intent notificationSettingsIntent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        }
        return appDetailsIntent();
    }

    private Intent appDetailsIntent() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri());
    }

    private Uri packageUri() {
        return Uri.parse("package:" + getPackageName());
    }

    private void open(Intent intent, int errorRes) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getString(errorRes), Toast.LENGTH_SHORT).show();
        }
    }
}
