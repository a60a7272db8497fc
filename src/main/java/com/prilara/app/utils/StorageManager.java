package com.prilara.app.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * 设备存储空间信息（通过 StatFs 读取外部存储与内部存储）。
 */
public class StorageManager {

    private static final String TAG = "StorageManager";

    private final Context context;

    public StorageManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * 某个存储卷的容量与使用情况。读取失败时各值为 0。
     */
    public static class StorageInfo {
        public final long totalBytes;
        public final long freeBytes;
        public final long usedBytes;
        /** 使用率，0–100 */
        public final double usagePercentage;

        public StorageInfo(long totalBytes, long freeBytes) {
            this.totalBytes = Math.max(0L, totalBytes);
            this.freeBytes = Math.max(0L, Math.min(freeBytes, this.totalBytes));
            this.usedBytes = this.totalBytes - this.freeBytes;
            this.usagePercentage = this.totalBytes > 0 ? (this.usedBytes * 100.0 / this.totalBytes) : 0.0;
        }

        public String getFormattedUsed() {
            return formatBytes(usedBytes);
        }

        public String getFormattedTotal() {
            return formatBytes(totalBytes);
        }
    }

    /**
     * 外部（共享）存储；未挂载或读取失败时返回各值为 0 的信息（不返回 null）。
     */
    public StorageInfo getExternalStorageInfo() {
        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return new StorageInfo(0L, 0L);
            }
            return readStatFs(Environment.getExternalStorageDirectory());
        } catch (Throwable t) {
            Log.w(TAG, "读取外部存储信息失败", t);
            return new StorageInfo(0L, 0L);
        }
    }

    /**
     * 内部存储（/data）；读取失败时返回各值为 0 的信息。
     */
    public StorageInfo getInternalStorageInfo() {
        try {
            return readStatFs(Environment.getDataDirectory());
        } catch (Throwable t) {
            Log.w(TAG, "读取内部存储信息失败", t);
            return new StorageInfo(0L, 0L);
        }
    }

    private StorageInfo readStatFs(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        return new StorageInfo(stat.getTotalBytes(), stat.getAvailableBytes());
    }

    /**
     * 应用素材目录（外部应用目录下的 materials，不可用时为内部 files/materials）占用的字节数。
     */
    public long getMaterialsDirectorySize() {
        File dir = null;
        try {
            dir = context.getExternalFilesDir("materials");
        } catch (Throwable ignored) {}
        if (dir == null) {
            dir = new File(context.getFilesDir(), "materials");
        }
        return directorySize(dir);
    }

    private long directorySize(File file) {
        if (file == null || !file.exists()) return 0L;
        if (file.isFile()) return file.length();
        long total = 0L;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += directorySize(child);
            }
        }
        return total;
    }

    /**
     * 设备存储空间不足时的提示（优先外部存储，无效时用内部存储）；空间充足时返回 null。
     */
    public String getStorageWarningMessage() {
        StorageInfo info = getExternalStorageInfo();
        if (info.totalBytes <= 0) info = getInternalStorageInfo();
        if (info.totalBytes <= 0) return null;
        if (info.usagePercentage >= 95) {
            return "存储空间严重不足，仅剩 " + formatBytes(info.freeBytes) + "，请清理后再录制或导入";
        }
        if (info.usagePercentage >= 85) {
            return "存储空间不足，剩余 " + formatBytes(info.freeBytes);
        }
        return null;
    }

    /**
     * 1024 进制的可读大小，例如 1536 显示为 "1.5 KB"；0 及以下为 "0 B"。
     */
    public static String formatBytes(long bytes) {
        if (bytes <= 0L) return "0 B";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unitIndex = 0;
        double size = bytes;
        while (size >= 1024.0 && unitIndex < units.length - 1) {
            size /= 1024.0;
            unitIndex++;
        }
        if (unitIndex == 0) return bytes + " B";
        return String.format(Locale.getDefault(), "%.1f %s", size, units[unitIndex]);
    }
}
