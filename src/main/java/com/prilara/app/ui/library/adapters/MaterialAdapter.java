/*
 * Binds a list of Material items to item_material rows in a RecyclerView, filling the text fields,
 * a thumbnail, a tag-dependent background and either a colored status label or a "more" button.
 * The list is held by reference, not copied, so the item count and each bind read whatever the
 * caller's list currently holds. Thumbnails come first from a content URI through
 * ContentResolver.loadThumbnail on Android Q and later, then from ThumbnailLoader by id, and last
 * from the Material's resource id. Row and button taps go to an optional listener that can be set
 * after construction.
 */
package com.prilara.app.ui.library.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prilara.app.R;
import com.prilara.app.ui.library.models.Material;
import com.prilara.app.utils.ThumbnailLoader;

import java.util.List;

/**
 * 适配器：将 Material 列表绑定到 RecyclerView
 */
public class MaterialAdapter extends RecyclerView.Adapter<MaterialAdapter.ViewHolder> {

    private final Context context;
    /**
     * Shared with the caller; getItemCount and onBindViewHolder read it live.
     */
    private final List<Material> materials;
    private final boolean showStatus;
    private final boolean showMoreButton;
    /**
     * May stay null; the click lambdas check it at tap time, so it can be set or replaced after
     * rows are bound.
     */
    private OnItemClickListener listener;

    /**
     * onMoreClick receives the tapped more button as the anchor view.
     */
    public interface OnItemClickListener {
        void onItemClick(Material material, int position);
        void onMoreClick(Material material, int position, View anchor);
    }

    public MaterialAdapter(Context context, List<Material> materials,
                           boolean showStatus, boolean showMoreButton) {
        this.context = context;
        this.materials = materials;
        this.showStatus = showStatus;
        this.showMoreButton = showMoreButton;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_material, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Material material = materials.get(position);

        holder.tvTitle.setText(material.getTitle());
        holder.tvDate.setText(material.getDate());
        holder.tvDuration.setText(material.getDuration());
        holder.tvTag.setText(material.getTag());
        
        // 加载缩略图：优先加载URI缩略图，失败则按ID加载或使用占位图
        boolean loaded = false;
        try {
            String thumbUri = material.getThumbnailPath();
            if (thumbUri != null && !thumbUri.isEmpty()) {
                Uri uri = Uri.parse(thumbUri);
                // loadThumbnail exists only from API 29, and only content URIs are tried; other
                // schemes or older devices fall through with loaded still false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && uri != null && "content".equalsIgnoreCase(uri.getScheme())) {
                    Size size = new Size(480, 270);
                    // Runs synchronously while the row binds; any exception is swallowed and the
                    // fallback below handles it.
                    Bitmap thumb = context.getContentResolver()
                            .loadThumbnail(uri, size, null);
                    if (thumb != null) {
                        holder.ivThumbnail.setImageBitmap(thumb);
                        loaded = true;
                    }
                }
            }
        } catch (Throwable ignored) {}

        // URI缩略图未加载成功时的回退
        if (!loaded) {
            // 尝试根据material的ID加载缩略图
            if (material.getId() > 0) {
                // Only positive ids go to ThumbnailLoader; an id of 0 or less shows the Material's
                // own resource.
                ThumbnailLoader.loadThumbnail(context, material.getId(), holder.ivThumbnail);
            } else {
                // 如果无法获取ID，使用默认占位图
                holder.ivThumbnail.setImageResource(material.getThumbnailResId());
            }
        }

        // 设置标签样式
        switch (material.getTag()) {
            // Tags other than these five, including an empty one, get the generic label
            // background.
            case "生活":
                holder.tvTag.setBackgroundResource(R.drawable.bg_tag_life);
                break;
            case "教学":
                holder.tvTag.setBackgroundResource(R.drawable.bg_tag_tutorial);
                break;
            case "短剧":
                holder.tvTag.setBackgroundResource(R.drawable.bg_tag_drama);
                break;
            case "会议":
                holder.tvTag.setBackgroundResource(R.drawable.bg_tag_meeting);
                break;
            case "游戏":
                holder.tvTag.setBackgroundResource(R.drawable.bg_tag_game);
                break;
            default:
                holder.tvTag.setBackgroundResource(R.drawable.bg_tag_label);
                break;
        }

        // 根据配置显示状态或操作按钮
        if (showStatus && material.hasStatus()) {
            // The status label appears only when both showStatus and hasStatus are true, and the
            // more button is then hidden even if showMoreButton is set.
            holder.tvStatus.setVisibility(View.VISIBLE);
            holder.tvStatus.setText(material.getStatus());
            
            // 根据状态设置颜色
            if ("已处理".equals(material.getStatus())) {
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorSuccess));
            } else if ("处理中".equals(material.getStatus())) {
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorWarning));
            } else {
                holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.textSecondary));
            }
            
            holder.btnMore.setVisibility(View.GONE);
        } else {
            holder.tvStatus.setVisibility(View.GONE);
            // Visibility is set in every branch because recycled rows keep whatever state their
            // previous item left.
            if (showMoreButton) {
                holder.btnMore.setVisibility(View.VISIBLE);
            } else {
                holder.btnMore.setVisibility(View.GONE);
            }
        }

        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // getAdapterPosition reads the position at tap time, since inserts or removals can
                // shift it after binding; it returns -1 if the item is gone.
                listener.onItemClick(material, holder.getAdapterPosition());
            }
        });

        holder.btnMore.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMoreClick(material, holder.getAdapterPosition(), v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return materials.size();
    }

    /**
     * Looks up each child view once per inflated row so that binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumbnail;
        TextView tvTitle;
        TextView tvDate;
        TextView tvDuration;
        TextView tvTag;
        TextView tvStatus;
        ImageButton btnMore;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.iv_thumbnail);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvDuration = itemView.findViewById(R.id.tv_duration);
            tvTag = itemView.findViewById(R.id.tv_tag);
            tvStatus = itemView.findViewById(R.id.tv_status);
            btnMore = itemView.findViewById(R.id.btn_more);
        }
    }
}
