/*
 * Shows the remote PC's disk space from values cached in the shared WebRTCService: a summary line,
 * a usage bar and a per-drive list. onCreate binds the views, registers a control-message
 * listener, draws whatever values are already cached, then asks for a throttled refresh if the
 * account is verified. When disk info arrives, the listener redraws on the UI thread, reading the
 * service's cached getters rather than the callback arguments. The listener is unregistered in
 * onDestroy.
 */
package com.prilara.app.ui.storage;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prilara.app.R;
import com.prilara.app.model.DriveInfo;
import com.prilara.app.webrtc.WebRTCService;

import java.util.List;
import java.util.Locale;

public class StorageDetailActivity extends AppCompatActivity {

    private TextView txtTitle;
    private TextView txtAggregate;
    private ProgressBar progress;
    private TextView txtUpdated;
    private android.widget.Button btnRefresh;
    private WebRTCService webrtcService;
    private androidx.recyclerview.widget.RecyclerView recyclerDrives;
    private DriveAdapter driveAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_detail);

        txtTitle = findViewById(R.id.txtTitle);
        txtAggregate = findViewById(R.id.txtAggregate);
        progress = findViewById(R.id.progress);
        txtUpdated = findViewById(R.id.txtUpdated);
        btnRefresh = findViewById(R.id.btnRefresh);

        recyclerDrives = findViewById(R.id.recyclerDrives);
        recyclerDrives.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
        driveAdapter = new DriveAdapter();
        recyclerDrives.setAdapter(driveAdapter);

        // A null service leaves render() with negative totals, so it shows the loading text, and
        // renderDrives() submits an empty list.
        webrtcService = WebRTCService.getInstanceOrNull();
        if (webrtcService != null) {
            // The listener field is already set here because field initializers run at
            // construction, before onCreate. A registration failure is swallowed, so the screen
            // still shows cached values but gets no updates.
            try { webrtcService.addControlMessageListener(listener); } catch (Throwable ignored) {}
        }

        btnRefresh.setOnClickListener(v -> {
            // Refresh requests are sent only for a verified account; otherwise the click does
            // nothing.
            if (webrtcService != null && webrtcService.isAccountVerified()) {
                webrtcService.requestDiskSpaceThrottled();
            }
        });

        // Drawing before the request makes cached values appear at once instead of waiting for a
        // reply.
        render();
        renderDrives();

        if (webrtcService != null && webrtcService.isAccountVerified()) {
            webrtcService.requestDiskSpaceThrottled();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webrtcService != null) {
            try { webrtcService.removeControlMessageListener(listener); } catch (Throwable ignored) {}
        }
    }

    private final WebRTCService.ControlMessageListener listener = new WebRTCService.ControlMessageListener() {
        // The arguments are not used; render() reads the service's cached values, which also carry
        // the drive list and drive letter.
        @Override public void onDiskSpaceInfo(long totalBytes, long usedBytes, long freeBytes) {
            runOnUiThread(() -> { render(); renderDrives(); });
        }
        @Override public void onReply(String message) { /* ignore */ }
        @Override public void onAckMetadata() { /* ignore */ }
    };

    /**
     * Priority is the per-drive list, then the single-drive totals, and otherwise a loading
     * placeholder.
     */
    private void render() {
        String drive = (webrtcService != null) ? webrtcService.getLastPrimaryDriveLetter() : null;
        long total = (webrtcService != null) ? webrtcService.getLastTotalBytes() : -1;
        long free = (webrtcService != null) ? webrtcService.getLastFreeBytes() : -1;
        long used = (webrtcService != null) ? webrtcService.getLastUsedBytes() : -1;
        List<DriveInfo> drives = (webrtcService != null) ? webrtcService.getLastDrives() : null;

        if (drives != null && !drives.isEmpty()) {
            // 聚合：累加所有磁盘空间，确保总容量=各驱动之和
            long sumTotal = 0, sumFree = 0, sumUsed = 0;
            // Null entries are skipped and negative sizes clamped to 0. Used is taken as total
            // minus free rather than summed: drives of 500GB/200GB free and 1000GB/100GB free give
            // 1500GB total, 300GB free, 1200GB used, 80%.
            for (DriveInfo info : drives) {
                if (info == null) continue;
                long driveTotal = Math.max(0, info.totalBytes);
                long driveFree = Math.max(0, info.freeBytes);
                sumTotal += driveTotal; sumFree += driveFree;
            }
            sumUsed = Math.max(0, sumTotal - sumFree);
            txtAggregate.setText("总空闲 " + formatBytes(sumFree) + " / 总容量 " + formatBytes(sumTotal));
            // Rounds the float ratio and clamps it to 0..100; a zero total gives 0.
            int percent = (sumTotal > 0) ? Math.min(100, Math.max(0, Math.round(sumUsed * 100f / sumTotal))) : 0;
            progress.setProgress(percent);
            txtTitle.setText("PC 存储空间（全部驱动器）");
            txtUpdated.setText("");
            return;
        }

        // 无盘符信息，退化为聚合值
        if (total > 0 && free >= 0) {
            // A negative used value is rebuilt from the others: total 1000, free 250 gives used
            // 750, so 75%.
            if (used < 0) used = Math.max(0, total - free);
            // 标签中前置驱动盘符与空闲/总量
            String label = "";
            // A blank letter adds no prefix; "c" becomes "C: ".
            if (drive != null && !drive.trim().isEmpty()) {
                label = drive.toUpperCase(java.util.Locale.getDefault()) + ": ";
            }
            txtAggregate.setText(label + formatBytes(free) + " / " + formatBytes(total));
            int percent = (total > 0) ? Math.min(100, Math.max(0, Math.round(used * 100f / total))) : 0;
            progress.setProgress(percent);
            txtTitle.setText("PC 存储空间");
            txtUpdated.setText("");
        } else {
            txtAggregate.setText("获取中…");
            progress.setProgress(0);
            txtTitle.setText("PC 存储空间");
            txtUpdated.setText("");
        }
    }

    /**
     * Uses 1024-based units: negative gives "-", below 1024 plain bytes, KB and MB with one
     * decimal, GB and TB with two. 1536 gives "1.5KB". The decimal separator follows the default
     * locale.
     */
    private String formatBytes(long bytes) {
        if (bytes < 0) return "-";
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        long tb = gb * 1024;
        if (bytes < kb) return bytes + "B";
        double value;
        if (bytes < mb) {
            value = bytes / (double) kb;
            return String.format(Locale.getDefault(), "%.1fKB", value);
        } else if (bytes < gb) {
            value = bytes / (double) mb;
            return String.format(Locale.getDefault(), "%.1fMB", value);
        } else if (bytes < tb) {
            value = bytes / (double) gb;
            return String.format(Locale.getDefault(), "%.2fGB", value);
        } else {
            value = bytes / (double) tb;
            return String.format(Locale.getDefault(), "%.2fTB", value);
        }
    }

    /**
     * Mirrors render()'s null check; a missing service clears the list.
     */
    private void renderDrives() {
        if (webrtcService == null) {
            driveAdapter.submit(java.util.Collections.emptyList());
            return;
        }
        driveAdapter.submit(webrtcService.getLastDrives());
    }
}
