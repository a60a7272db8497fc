package com.prilara.app.ui.summary;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilara.app.R;
import com.prilara.app.data.SummaryRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SummaryHistoryAdapter extends RecyclerView.Adapter<SummaryHistoryAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(SummaryRecord item);
        void onItemLongClick(SummaryRecord item);
    }

    private final List<SummaryRecord> items = new ArrayList<>();
    private final OnItemClickListener listener;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public SummaryHistoryAdapter(List<SummaryRecord> items, OnItemClickListener listener) {
        if (items != null) this.items.addAll(items);
        this.listener = listener;
    }

    public void update(List<SummaryRecord> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_summary_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SummaryRecord item = items.get(position);
        holder.tvTitle.setText(item.fileName != null && !item.fileName.isEmpty() ? item.fileName : "未命名");
        holder.tvTime.setText(item.createdAt > 0 ? timeFormat.format(new Date(item.createdAt)) : "");
        // 与历史页过滤一致：有转录算转录，"[润色]" 标记算润色，其余算摘要
        String preview;
        if (item.transcription != null && !item.transcription.trim().isEmpty()) {
            holder.tvType.setText("转录");
            preview = item.transcription;
        } else if ("[润色]".equals(item.shortSummary)) {
            holder.tvType.setText("润色");
            preview = item.summary;
        } else {
            holder.tvType.setText("摘要");
            preview = item.summary != null && !item.summary.trim().isEmpty() ? item.summary : item.shortSummary;
        }
        holder.tvPreview.setText(preview != null ? preview.trim() : "");
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onItemLongClick(item);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;
        final TextView tvTime;
        final TextView tvType;
        final TextView tvPreview;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvType = itemView.findViewById(R.id.tv_type);
            tvPreview = itemView.findViewById(R.id.tv_preview);
        }
    }
}
