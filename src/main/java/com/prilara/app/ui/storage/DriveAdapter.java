package com.prilara.app.ui.storage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilara.app.R;
import com.prilara.app.model.DriveInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * PC 驱动器列表：每行显示盘符、空闲/总容量与使用率进度条。
 */
public class DriveAdapter extends RecyclerView.Adapter<DriveAdapter.ViewHolder> {

    private final List<DriveInfo> drives = new ArrayList<>();

    public DriveAdapter() {
    }

    /**
     * 替换显示的列表；null 视为空列表，列表中的 null 项被跳过。
     */
    public void submit(List<DriveInfo> list) {
        drives.clear();
        if (list != null) {
            for (DriveInfo drive : list) {
                if (drive != null) drives.add(drive);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drive, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DriveInfo drive = drives.get(position);
        long total = Math.max(0, drive.totalBytes);
        long free = Math.max(0, drive.freeBytes);
        long used = Math.max(0, total - free);

        String title;
        if (drive.letter != null && !drive.letter.trim().isEmpty()) {
            title = drive.letter.trim().toUpperCase(Locale.getDefault()) + ":";
        } else {
            title = "驱动器 " + (position + 1);
        }
        holder.txtDriveTitle.setText(title);
        holder.txtDriveStats.setText("空闲 " + formatBytes(free) + " / 总容量 " + formatBytes(total));
        int percent = (total > 0) ? Math.min(100, Math.max(0, Math.round(used * 100f / total))) : 0;
        holder.progressDrive.setProgress(percent);
    }

    @Override
    public int getItemCount() {
        return drives.size();
    }

    /**
     * 与存储详情页相同的 1024 进制格式，例如 1536 显示为 "1.5KB"。
     */
    private String formatBytes(long bytes) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        long tb = gb * 1024;
        if (bytes < kb) return bytes + "B";
        if (bytes < mb) return String.format(Locale.getDefault(), "%.1fKB", bytes / (double) kb);
        if (bytes < gb) return String.format(Locale.getDefault(), "%.1fMB", bytes / (double) mb);
        if (bytes < tb) return String.format(Locale.getDefault(), "%.2fGB", bytes / (double) gb);
        return String.format(Locale.getDefault(), "%.2fTB", bytes / (double) tb);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtDriveTitle;
        final TextView txtDriveStats;
        final ProgressBar progressDrive;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtDriveTitle = itemView.findViewById(R.id.txtDriveTitle);
            txtDriveStats = itemView.findViewById(R.id.txtDriveStats);
            progressDrive = itemView.findViewById(R.id.progressDrive);
        }
    }
}
