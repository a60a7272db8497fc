/*
 * Runs a screen with no layout that takes a video path or content URI from its intent, turns it
 * into a Material and uploads it to the PC through PCSyncService. The screen finishes itself when
 * the upload completes, fails or is cancelled. onCreate checks the extra first, and
 * initWebRTCAndPCSync must run before attachListenerAndStart because the latter uses the
 * webrtcService and pcSyncService fields it sets. Content URIs are first copied into the cache
 * directory so the upload reads a local file, while plain paths are used as given. A successful
 * upload is also recorded through MaterialDataManager.
 */
package com.prilara.app.ui.library;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prilara.app.R;
import com.prilara.app.ui.library.models.Material;
import com.prilara.app.utils.MaterialDataManager;
import com.prilara.app.utils.PCSyncService;
import com.prilara.app.webrtc.FileTransferService;
import com.prilara.app.webrtc.WebRTCService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 独立上传页：不加载布局，将传入的视频上传到PC，
 * 完成/失败后自动关闭。
 */
public class UploadToPCActivity extends AppCompatActivity {

    public static final String EXTRAS_VIDEO_PATH = "video_path";

    /**
     * Set only in initWebRTCAndPCSync, so it is still null in onDestroy when onCreate finished
     * early on a blank path.
     */
    private WebRTCService webrtcService;
    private FileTransferService fileTransferService;
    private PCSyncService pcSyncService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 不加载布局，纯后台处理，完成后自动关闭

        String path = null;
        // An activity normally has an intent, but the check keeps a null one from throwing and
        // routes it to the missing-path toast below.
        if (getIntent() != null) {
            path = getIntent().getStringExtra(EXTRAS_VIDEO_PATH);
        }
        // A missing or whitespace-only path ends the screen before any service is created or
        // connected.
        if (path == null || path.trim().isEmpty()) {
            Toast.makeText(this, "未获取到视频路径", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Any Throwable from service setup, Material building or starting the sync is shown in a
        // toast and ends the screen; buildMaterialFromUri catches its own query and copy errors,
        // so it rarely lands here.
        try {
            initWebRTCAndPCSync();
            Material material;
            if (path.startsWith("content://")) {
                material = buildMaterialFromUri(Uri.parse(path));
            } else {
                material = buildMaterialFromPath(path);
            }
            attachListenerAndStart(material);
        } catch (Throwable e) {
            Toast.makeText(this, "初始化上传失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void initWebRTCAndPCSync() {
        // This first callback only toasts when signaling connects; attachListenerAndStart
        // registers a different callback through setCallback when it has to wait for the PC.
        webrtcService = WebRTCService.getOrCreate(this, new WebRTCService.WebRTCCallback() {
            @Override public void onSignalingConnected() {
                Toast.makeText(UploadToPCActivity.this, "信令已连接", Toast.LENGTH_SHORT).show();
            }
            @Override public void onSignalingDisconnected() {}
            @Override public void onPeerConnected() {}
            @Override public void onPeerDisconnected() {}
            @Override public void onDataChannelOpen() {}
            @Override public void onDataChannelClosed() {}
            @Override public void onReplyReceived(String message) {}
            @Override public void onTransferProgress(int progress, int total) {}
            @Override public void onTransferComplete() {}
            @Override public void onTransferError(String error) {}
            @Override public void onDataChannelError(String error) {}
        });
        // Both helpers are built on the same webrtcService, so the transfer and the sync use one
        // connection.
        fileTransferService = new FileTransferService(this, webrtcService);
        pcSyncService = new PCSyncService(this, webrtcService, fileTransferService);
        webrtcService.connectIfNeeded();
    }

    private void attachListenerAndStart(Material material) {
        // Each terminal event (completed, failed, cancelled) finishes the screen, while start and
        // progress events do not.
        pcSyncService.setOnSyncProgressListener(new PCSyncService.OnSyncProgressListener() {
            @Override public void onSyncStarted(PCSyncService.SyncTask task) {
                Toast.makeText(UploadToPCActivity.this, "开始上传到PC…", Toast.LENGTH_SHORT).show();
            }
            @Override public void onSyncProgress(PCSyncService.SyncTask task, int progress) {}
            @Override public void onSyncCompleted(PCSyncService.SyncTask task) {
                // 记录到“已上传到PC”
                try {
                    // The metadata uses the path the upload worked from, which for a content URI
                    // is the cache copy when copying succeeded; any error is ignored so the toast
                    // and finish still run.
                    new MaterialDataManager(UploadToPCActivity.this)
                            .saveMaterialMetadata(material.getFilePath(), "video", material.getFileSize(), "已上传到PC");
                } catch (Throwable ignored) {}
                Toast.makeText(UploadToPCActivity.this, "已保存到PC", Toast.LENGTH_SHORT).show();
                finish();
            }
            @Override public void onSyncFailed(PCSyncService.SyncTask task, String error) {
                Toast.makeText(UploadToPCActivity.this, "上传失败: " + (error == null ? "未知错误" : error), Toast.LENGTH_LONG).show();
                finish();
            }
            @Override public void onSyncCancelled(PCSyncService.SyncTask task) { finish(); }
            @Override public void onBatchSyncProgress(int completed, int total) {}
            @Override public void onBatchSyncCompleted(List<PCSyncService.SyncTask> completed, List<PCSyncService.SyncTask> failed) {}
        });

        // 连接就绪后开始
        if (webrtcService != null && webrtcService.isConnected()) {
            if (webrtcService == null || !webrtcService.isAccountVerified()) {
                Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_LONG).show();
                finish();
            } else {
                pcSyncService.syncMaterialToPC(material, false);
            }
        } else {
            Toast.makeText(this, "等待PC连接…", Toast.LENGTH_SHORT).show();
            // Not yet connected: sync starts only when the data channel opens, and the account
            // check is repeated at that moment, because verification may arrive with the
            // connection.
            webrtcService.setCallback(new WebRTCService.WebRTCCallback() {
                @Override public void onSignalingConnected() {}
                @Override public void onSignalingDisconnected() {}
                @Override public void onPeerConnected() {}
                @Override public void onPeerDisconnected() {}
                @Override public void onDataChannelOpen() {
                    if (webrtcService != null && webrtcService.isAccountVerified()) {
                        pcSyncService.syncMaterialToPC(material, false);
                    } else {
                        Toast.makeText(UploadToPCActivity.this, getString(R.string.not_connected), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
                @Override public void onDataChannelClosed() {}
                @Override public void onReplyReceived(String message) {}
                @Override public void onTransferProgress(int progress, int total) {}
                @Override public void onTransferComplete() {}
                @Override public void onTransferError(String error) {}
                @Override public void onDataChannelError(String error) {}
            });
            webrtcService.connectIfNeeded();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared service keeps its callback, so this closed screen lets go of it.
        if (webrtcService != null) webrtcService.setCallback(null);
    }

    /**
     * Title is the last path element and size stays 0 when the file does not exist, e.g.
     * "/sdcard/DCIM/a.mp4" gives title "a.mp4".
     */
    private Material buildMaterialFromPath(String videoPath) {
        File file = new File(videoPath);
        String title = file.getName();
        long fileSize = 0L;
        if (file.exists()) {
            fileSize = file.length();
        }
        return new Material(0, title, "", "", "本地", R.mipmap.ic_launcher, null, "video", videoPath, fileSize);
    }

    private Material buildMaterialFromUri(Uri uri) {
        // filePath starts as the URI string and is replaced only after the copy completes, so a
        // failed copy leaves the Material pointing at the URI.
        String filePath = uri.toString();
        String name = uri.getLastPathSegment();
        long size = 0L;
        // Provider query for display name and size; on any error the fallbacks stay the URI's last
        // path segment and size 0.
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                int sizeIdx = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                if (nameIdx != -1) {
                    String displayName = cursor.getString(nameIdx);
                    if (displayName != null && !displayName.isEmpty()) name = displayName;
                }
                // A size of 0 from the provider is replaced at the end of the copy by the cache
                // file's length.
                if (sizeIdx != -1) size = cursor.getLong(sizeIdx);
            }
        } catch (Throwable ignored) {}

        // 复制到应用缓存目录
        String tempName = name == null || name.trim().isEmpty() ? "选中文件" : name;
        // 只取文件名部分，防止名称中的路径分隔符跳出缓存目录
        File cacheFile = new File(getCacheDir(), new File(tempName).getName());
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(cacheFile)) {
            // Copies in 8 KB chunks until read returns -1.
            byte[] buf = new byte[8192];
            int len;
            while (in != null && (len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            filePath = cacheFile.getAbsolutePath();
            if (size == 0L) size = cacheFile.length();
        } catch (Throwable t) {
            // A copy failure only warns; the Material is still returned with the URI string as
            // path and the upload goes ahead.
            Toast.makeText(this, "文件复制失败，可能影响上传:" + t.getMessage(), Toast.LENGTH_LONG).show();
        }

        return new Material(0, tempName, "", "", "本地", R.mipmap.ic_launcher, null, "video", filePath, size);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a non-Activity context, such as a
     * service.
     */
    public static Intent createIntent(Context context, String videoPath) {
        Intent i = new Intent(context, UploadToPCActivity.class);
        i.putExtra(EXTRAS_VIDEO_PATH, videoPath);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }
}
