/*
 * Shows the device-management screen that links the phone with a PC client through the shared
 * WebRTCService: a status label, rows that open information and settings dialogs, and buttons for
 * reconnect and diagnostics. On each resume it gets or creates the service singleton and installs
 * a callback whose connection events refresh the status label on the UI thread. It then asks the
 * service to connect if needed. Reconnect, diagnostics and the client check read the same
 * singleton, and the check and reconnect paths each install a callback of their own. onDestroy
 * clears the callback on the service held in the field and drops the binding, which the label
 * updater checks before touching views.
 */
package com.prilara.app.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prilara.app.R;
import com.prilara.app.databinding.ActivityDeviceManagementBinding;
import com.prilara.app.webrtc.WebRTCService;

/**
 * 设备管理Activity - 其他设备连接与同步功能
 */
public class DeviceManagementActivity extends AppCompatActivity {

    /**
     * View binding for the layout. It is set in onCreate and nulled in onDestroy, and
     * updatePcStatusLabel returns early while it is null.
     */
    private ActivityDeviceManagementBinding binding;
    /**
     * Service obtained in onResume, kept so onDestroy can clear the callback installed there. The
     * instances used by reconnect and the client check are local and are not stored here.
     */
    private WebRTCService webrtcService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityDeviceManagementBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Both setup steps read views from the binding inflated just above, so they must run after
        // inflation.
        setupToolbar();
        setupActions();
    }
    
    private void setupToolbar() {
        // The toolbar becomes the action bar so the up arrow shows, and its navigation click
        // simply finishes this screen.
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("设备管理");
        }
        
        binding.toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void setupClickHandlers() {
        // Each row is wired only when the binding has it, so a layout without one of these rows
        // still gets the others.
        if (binding.rowPcConnection != null) {
            binding.rowPcConnection.setOnClickListener(v -> showPcConnectionDialog());
        }
        if (binding.rowSyncSettings != null) {
            binding.rowSyncSettings.setOnClickListener(v -> showSyncSettingsDialog());
        }
        if (binding.rowDeviceList != null) {
            binding.rowDeviceList.setOnClickListener(v -> showDeviceListDialog());
        }
    }
    
    private void showPcConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("PC联动设置");
        builder.setMessage(
            "PC联动功能可以让您：\n\n" +
            "• 一键摘要：将手机录制内容发送到PC进行AI摘要\n" +
            "• 保存到PC：将高光片段自动保存到PC文件夹\n" +
            "• 同步设置：在PC端管理录制与AI参数\n\n" +
            "使用方法：\n" +
            "1. 在电脑上安装并登录游伴酱PC客户端（与手机同一账号）。\n" +
            "2. 保持PC客户端在线，手机即可通过信令与PC建立连接。\n" +
            "3. 成功连接后即可使用一键摘要/保存到PC等功能。\n\n" +
            "下载地址：https://www.download.example/"
        );
        // The positive button checks the connection now, and the neutral button opens the download
        // page in a browser.
        builder.setPositiveButton("检查PC客户端", (dialog, which) -> checkPcClientStatus());
        builder.setNeutralButton("下载PC客户端", (dialog, which) -> {
            // Starting an ACTION_VIEW intent throws when no app can handle it. Catching that shows
            // a short toast instead of crashing the screen.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.download.example/"));
                startActivity(intent);
            } catch (Throwable t) {
                Toast.makeText(this, "无法打开浏览器", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("关闭", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void setupActions() {
        // Rows are wired first, then the two buttons, each only if the layout has it.
        setupClickHandlers();
        
        if (binding.btnReconnect != null) {
            binding.btnReconnect.setOnClickListener(v -> {
                safeReconnect();
            });
        }
        if (binding.btnDiagnostics != null) {
            binding.btnDiagnostics.setOnClickListener(v -> showDiagnosticsDialog());
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so returning to the screen re-installs its callback and
        // nudges a connection attempt. Any failure is swallowed, so the label below is still
        // refreshed from whatever state exists.
        try {
            // 优先从单例获取，必要时创建
            WebRTCService.WebRTCCallback callback = new WebRTCService.WebRTCCallback() {
                @Override public void onSignalingConnected() { runOnUiThread(() -> updatePcStatusLabel()); }
                @Override public void onSignalingDisconnected() { runOnUiThread(() -> updatePcStatusLabel()); }
                @Override public void onDataChannelOpen() { runOnUiThread(() -> updatePcStatusLabel()); }
                @Override public void onDataChannelClosed() { runOnUiThread(() -> updatePcStatusLabel()); }
                @Override public void onPeerConnected() {}
                @Override public void onPeerDisconnected() {}
                @Override public void onTransferProgress(int current, int total) {}
                @Override public void onTransferComplete() {}
                @Override public void onDataChannelError(String error) { runOnUiThread(() -> updatePcStatusLabel()); }
                @Override public void onTransferError(String error) {}
                @Override public void onReplyReceived(String reply) {}
            };
            webrtcService = WebRTCService.getOrCreate(this, callback);
            // setCallback is called as well, so this screen's callback is in place whether or not
            // getOrCreate used the one it was given.
            webrtcService.setCallback(callback);
            // 仅在未连接/未验证时尝试连接
            webrtcService.connectIfNeeded();
        } catch (Throwable ignored) {}
        updatePcStatusLabel();
    }

    private void updatePcStatusLabel() {
        // Callbacks can fire after onDestroy has cleared the binding, and returning here keeps
        // them away from released views.
        if (binding == null) return;
        try {
            // getInstanceOrNull reads the singleton without creating it. With no instance both
            // flags stay false and the label reads not connected.
            WebRTCService ws = WebRTCService.getInstanceOrNull();
            boolean verified = false;
            boolean online = false;
            if (ws != null) {
                // Each query has its own guard, so a throw from one does not discard the other's
                // answer.
                try { online = ws.isConnected(); } catch (Throwable ignored) {}
                try { verified = ws.isAccountVerified(); } catch (Throwable ignored) {}
            }
            // Account verification alone counts as connected. For example, online false and
            // verified true gives finalOnline true, which shows the connected text in the success
            // color.
            final boolean finalOnline = online || verified;
            runOnUiThread(() -> {
                if (binding.textPcConnectionStatus != null) {
                    binding.textPcConnectionStatus.setText(finalOnline ? "已连接" : "未连接");
                    binding.textPcConnectionStatus.setTextColor(getResources().getColor(
                        finalOnline ? R.color.dark_success : R.color.dark_text_hint
                    ));
                }
            });
        } catch (Throwable ignored) {}
    }
    
    private void showSyncSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("同步设置");

        String[] options = {
            "自动同步录制设置",
            "自动上传高光片段",
            "同步AI摘要结果",
            "同步用户偏好设置"
        };
        
        // Initial states match options by index, so the first and third items start checked. The
        // array is built anew on each call, so every opening starts from these defaults.
        boolean[] checked = {true, false, true, false};
        
        builder.setMultiChoiceItems(options, checked, (dialog, which, isChecked) -> {
            // Keeps the array in step with the toggles while the dialog is open.
            checked[which] = isChecked;
        });
        
        builder.setPositiveButton("保存", (dialog, which) -> {
            Toast.makeText(this, "同步设置已保存", Toast.LENGTH_SHORT).show();
        });
        
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void showDeviceListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("已连接设备");
        
        String[] devices = {
            "PC-DESKTOP-ABC123 (在线)",
            "PC-LAPTOP-XYZ789 (离线)",
            "添加新设备..."
        };
        
        builder.setItems(devices, (dialog, which) -> {
            // The last entry is the add action. With three entries, tapping index 2 opens the
            // add-device dialog, while index 0 or 1 shows a toast naming that entry.
            if (which == devices.length - 1) {
                showAddDeviceDialog();
            } else {
                Toast.makeText(this, "已选择：" + devices[which], Toast.LENGTH_SHORT).show();
            }
        });
        
        builder.setNegativeButton("关闭", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void showAddDeviceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("添加PC设备");
        builder.setMessage("请在电脑上安装并登录游伴酱PC客户端（与手机同一账号）。登录后保持客户端在线，手机会通过信令自动识别。\n\n下载地址：https://www.download.example/");
        // Same buttons and handling as the PC connection dialog.
        builder.setPositiveButton("检查PC客户端", (dialog, which) -> checkPcClientStatus());
        builder.setNeutralButton("下载PC客户端", (dialog, which) -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.download.example/"));
                startActivity(intent);
            } catch (Throwable t) {
                Toast.makeText(this, "无法打开浏览器", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("关闭", (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    
    private void enablePcSync() {
        Toast.makeText(this, "PC联动功能已启用", Toast.LENGTH_SHORT).show();
    }

    // 复用WebRTC，强制断开并重新连接信令服务器
    private void safeReconnect() {
        // Installs its own callback the same way onResume does, then tears down and rebuilds the
        // signaling session.
        try {
            WebRTCService.WebRTCCallback callback = new WebRTCService.WebRTCCallback() {
                @Override public void onSignalingConnected() { runOnUiThread(() -> updatePcStatusLabel()); }
                @Override public void onSignalingDisconnected() { runOnUiThread(() -> updatePcStatusLabel()); }
                @Override public void onDataChannelOpen() { runOnUiThread(() -> updatePcStatusLabel()); }
                @Override public void onDataChannelClosed() { runOnUiThread(() -> updatePcStatusLabel()); }
                @Override public void onPeerConnected() {}
                @Override public void onPeerDisconnected() {}
                @Override public void onTransferProgress(int current, int total) {}
                @Override public void onTransferComplete() {}
                @Override public void onDataChannelError(String error) { runOnUiThread(() -> updatePcStatusLabel()); }
                @Override public void onTransferError(String error) {}
                @Override public void onReplyReceived(String reply) {}
            };
            WebRTCService ws = WebRTCService.getOrCreate(this, callback);
            ws.setCallback(callback);
            // Disconnecting first makes the connect below start a fresh session. Each step has its
            // own guard, so a failing disconnect still lets the connect run.
            try { ws.disconnect(); } catch (Throwable ignored) {}
            try { ws.connectToSignalingServer(); } catch (Throwable ignored) {}
            Log.d("DeviceManagement", "Manual reconnect requested: disconnect() + connectToSignalingServer()");
            Toast.makeText(this, "已发起重连（强制重建会话）", Toast.LENGTH_SHORT).show();
            // Refreshes right away with the state just after the calls, and later changes arrive
            // through the callback.
            updatePcStatusLabel();
        } catch (Throwable ex) {
            // Reached when getting or setting up the service throws, because the two service calls
            // above swallow their own errors.
            Toast.makeText(this, "重连失败：" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // 轻量诊断：查看信令与数据通道状态
    private void showDiagnosticsDialog() {
        try {
            // Reads the singleton without creating it, so with no instance all three flags report
            // false.
            WebRTCService ws = WebRTCService.getInstanceOrNull();
            boolean sigOk = false, dcOk = false, dcStable = false;
            if (ws != null) {
                sigOk = ws.isSignalingConnected();
                dcOk = ws.isConnected();
                // Only the stability query has its own guard. A throw from the other two falls to
                // the outer catch, and a toast replaces the dialog.
                try { dcStable = ws.isDataChannelStable(); } catch (Throwable ignored) {}
            }
            StringBuilder sb = new StringBuilder()
                .append("信令连接：").append(sigOk ? "已连接" : "未连接").append("\n")
                .append("数据通道：").append(dcOk ? "已打开" : "未打开").append("\n")
                .append("通道稳定：").append(dcStable ? "是" : "否").append("\n")
                .append("提示：若长期未连接，请确认PC客户端在线，手机与PC网络可达。");
            new AlertDialog.Builder(this)
                .setTitle("连接诊断")
                .setMessage(sb.toString())
                .setPositiveButton("关闭", (dialog, which) -> dialog.dismiss())
                .setNeutralButton("重新连接", (dialog, which) -> safeReconnect())
                .show();
        } catch (Throwable ex) {
            Toast.makeText(this, "无法显示诊断：" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // 检查PC客户端连接状态
    private void checkPcClientStatus(){
        try {
            // Unlike the other callbacks, this one also shows a toast when signaling connects and
            // when the data channel opens, so the user learns of a success that arrives after the
            // check.
            WebRTCService.WebRTCCallback callback = new WebRTCService.WebRTCCallback() {
                @Override public void onSignalingConnected() { Toast.makeText(DeviceManagementActivity.this, "信令已连接", Toast.LENGTH_SHORT).show(); runOnUiThread(() -> updatePcStatusLabel()); }
                @Override public void onSignalingDisconnected() { runOnUiThread(() -> updatePcStatusLabel()); }
                @Override public void onDataChannelOpen() { Toast.makeText(DeviceManagementActivity.this, "已连接到PC客户端", Toast.LENGTH_SHORT).show(); runOnUiThread(() -> updatePcStatusLabel()); }
                @Override public void onDataChannelClosed() { runOnUiThread(() -> updatePcStatusLabel()); }
                @Override public void onPeerConnected() {}
                @Override public void onPeerDisconnected() {}
                @Override public void onTransferProgress(int current, int total) {}
                @Override public void onTransferComplete() {}
                @Override public void onDataChannelError(String error) { runOnUiThread(() -> updatePcStatusLabel()); }
                @Override public void onTransferError(String error) {}
                @Override public void onReplyReceived(String reply) {}
            };
            WebRTCService ws = WebRTCService.getOrCreate(this, callback);
            ws.setCallback(callback);
            
            // 检查连接状态
            boolean isVerified = false;
            boolean isConnected = false;
            try {
                // isConnected is queried only when the account is not verified, and either flag
                // being true is enough to report success.
                isVerified = ws.isAccountVerified();
                if (!isVerified) {
                    isConnected = ws.isConnected();
                }
            } catch (Throwable ignored) {}
            
            if (isVerified || isConnected) {
                Toast.makeText(this, "已连接到PC客户端，可使用联动功能", Toast.LENGTH_SHORT).show();
                updatePcStatusLabel();
            } else {
                // 尝试重新连接
                ws.connectIfNeeded();
                Toast.makeText(this, "正在检查连接，请稍后再试", Toast.LENGTH_SHORT).show();
                updatePcStatusLabel();
            }
        } catch (Throwable ex) {
            Toast.makeText(this, "检查失败：" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared service keeps its callback, so this closed screen lets go of it.
        if (webrtcService != null) webrtcService.setCallback(null);
        binding = null;
    }
}
