/*
 * Shows a list of Material records as RecyclerView rows, each with a title, date, duration, size,
 * tag, type icon, thumbnail, processing badges, sync chip and processing-phase line. The list
 * passed in is used directly. The update methods change one entry in place and then call
 * notifyItemChanged, so bind re-reads that entry. One listener field handles taps on the row, the
 * more button and the summary badge, and it is read when each tap happens. Thumbnails for video
 * content URIs on Android Q and later are first loaded by ContentResolver on a worker thread, with
 * Glide as the fallback; every other thumbnail goes straight to Glide.
 */
package com.prilara.app.ui.library.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prilara.app.R;
import com.prilara.app.ui.library.models.Material;
import com.prilara.app.utils.StorageManager;

import java.util.List;

public class MaterialAdapterEnhanced extends RecyclerView.Adapter<MaterialAdapterEnhanced.MaterialViewHolder> {

    /**
     * Held by reference, so changes a caller makes to this list appear on the next bind or notify
     * for the affected rows.
     */
    private List<Material> materials;
    /**
     * Used to inflate rows, to reach the ContentResolver and as the Glide request scope.
     */
    private Context context;
    /**
     * When false, each bind hides the whole badge container whatever the material holds.
     */
    private boolean showProcessingBadges;
    /**
     * Checked only by updateSyncProgress; bind never reads it.
     */
    private boolean showSyncProgress;

    // 点击监听器接口
    public interface OnItemClickListener {
        void onItemClick(Material material, int position);
        /**
         * Also receives the button view that was tapped, alongside the material and its position.
         */
        void onMoreClick(Material material, int position, View view);
        void onSummaryBadgeClick(Material material, int position);
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Both display flags default to true here.
     */
    public MaterialAdapterEnhanced(Context context, List<Material> materials) {
        this.context = context;
        this.materials = materials;
        this.showProcessingBadges = true;
        this.showSyncProgress = true;
    }

    public MaterialAdapterEnhanced(Context context, List<Material> materials, boolean showProcessingBadges, boolean showSyncProgress) {
        this.context = context;
        this.materials = materials;
        this.showProcessingBadges = showProcessingBadges;
        this.showSyncProgress = showSyncProgress;
    }

    @NonNull
    @Override
    public MaterialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches row views itself; the parent is
        // passed only so the layout's root params resolve.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_material_enhanced, parent, false);
        return new MaterialViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MaterialViewHolder holder, int position) {
        // Holders are recycled, so bind must reset every view it touches rather than rely on what
        // an earlier row left behind.
        Material material = materials.get(position);
        holder.bind(material, position);
    }

    @Override
    public int getItemCount() {
        return materials.size();
    }

    /**
     * ViewHolder 内部类
     */
    public class MaterialViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivThumbnail;
        private ImageView ivContentType;
        private TextView tvDuration;
        private TextView tvTitle;
        private TextView tvTag;
        private TextView tvDate;
        private TextView tvFileSize;
        private TextView tvResolution; // 分辨率显示

        // 处理状态徽章
        private TextView badgeTranscription;
        private TextView badgeSummary;

        // 操作按钮
        private ImageButton btnMore;

        // 同步状态相关
        private LinearLayout layoutSyncStatus;
        private ImageView ivSyncIcon;
        private TextView tvSyncStatus;
        private LinearLayout layoutSyncProgress;
        private TextView tvSyncProgress;
        private ProgressBar progressSync;

        // 处理状态相关
        private LinearLayout layoutProcessingStatus;
        private ProgressBar progressProcessing;
        private TextView tvProcessingStatus;

        // 处理状态徽章容器
        private LinearLayout layoutProcessBadges;

        /**
         * initViews must run first, because setupClickListeners uses btnMore and badgeSummary.
         * Listeners are attached once per holder, not once per bind.
         */
        public MaterialViewHolder(@NonNull View itemView) {
            super(itemView);
            initViews();
            setupClickListeners();
        }

        private void initViews() {
            ivThumbnail = itemView.findViewById(R.id.iv_thumbnail);
            ivContentType = itemView.findViewById(R.id.iv_content_type);
            tvDuration = itemView.findViewById(R.id.tv_duration);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvTag = itemView.findViewById(R.id.tv_tag);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);
            tvResolution = itemView.findViewById(R.id.tv_resolution);

            badgeTranscription = itemView.findViewById(R.id.badge_transcription);
            badgeSummary = itemView.findViewById(R.id.badge_summary);
            btnMore = itemView.findViewById(R.id.btn_more);

            layoutSyncStatus = itemView.findViewById(R.id.layout_sync_status);
            ivSyncIcon = itemView.findViewById(R.id.iv_sync_icon);
            tvSyncStatus = itemView.findViewById(R.id.tv_sync_status);
            layoutSyncProgress = itemView.findViewById(R.id.layout_sync_progress);
            tvSyncProgress = itemView.findViewById(R.id.tv_sync_progress);
            progressSync = itemView.findViewById(R.id.progress_sync);

            layoutProcessingStatus = itemView.findViewById(R.id.layout_processing_status);
            progressProcessing = itemView.findViewById(R.id.progress_processing);
            tvProcessingStatus = itemView.findViewById(R.id.tv_processing_status);

            layoutProcessBadges = itemView.findViewById(R.id.layout_process_badges);
        }

        private void setupClickListeners() {
            itemView.setOnClickListener(v -> {
                if (onItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // The position is read at click time rather than captured in bind, so it
                    // follows rows that moved after binding; a row being removed has none and its
                    // clicks are dropped. The listener field is also read at click time, so a
                    // listener set after holders exist still receives clicks.
                    onItemClickListener.onItemClick(materials.get(getAdapterPosition()), getAdapterPosition());
                }
            });

            // Follows the same position and listener rules as the row click.
            btnMore.setOnClickListener(v -> {
                if (onItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    onItemClickListener.onMoreClick(materials.get(getAdapterPosition()),
                            getAdapterPosition(), v);
                }
            });

            // 普通点击监听
            if (badgeSummary != null) {
                badgeSummary.setOnClickListener(v -> {
                    if (onItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        onItemClickListener.onSummaryBadgeClick(materials.get(getAdapterPosition()),
                                getAdapterPosition());
                    }
                });
                // 处理触摸抬起事件
                badgeSummary.setOnTouchListener((v, event) -> {
                    // The badge callback runs when a touch is lifted on the badge; the down and
                    // move events are consumed without a callback.
                    if (event != null && event.getAction() == android.view.MotionEvent.ACTION_UP) {
                        if (onItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                            onItemClickListener.onSummaryBadgeClick(materials.get(getAdapterPosition()),
                                    getAdapterPosition());
                        }
                    }
                    // 返回 true 阻止 RecyclerView item 处理（不触发卡片点击）
                    return true;
                });
            }
        }

        /**
         * Each step below overwrites state left by whatever row this holder showed before.
         */
        public void bind(Material material, int position) {
            // 基本信息
            tvTitle.setText(material.getTitle());
            tvDate.setText(material.getDate());
            // A null duration is shown as empty text, so a recycled row does not keep the previous
            // row's duration.
            tvDuration.setText(material.getDuration() != null ? material.getDuration() : "");

            // 设置文件大小和分辨率（占位实现）
            if (material.getFileSize() > 0) {
                tvFileSize.setText(StorageManager.formatBytes(material.getFileSize()));
            } else {
                tvFileSize.setText("未知大小");
            }

            tvResolution.setText("HD"); // 高清标识作为占位

            // 标签
            setupTag(material);

            // 内容类型图标
            setupContentTypeIcon(material);

            // 缩略图
            loadThumbnail(material);

            // 处理徽章
            setupProcessingBadges(material);

            // 同步状态
            setupSyncStatus(material);

            // 处理状态
            setupProcessingStatus(material);
        }

        private void setupTag(Material material) {
            // A null material or a null tag is treated as an empty tag.
            String tagText = (material != null) ? material.getTag() : null;
            if (tagText == null) tagText = "";
            // Whitespace-only tags also count as uncategorized and get the default background.
            if (tagText.trim().isEmpty()) {
                tvTag.setText("未分类");
                tvTag.setBackgroundResource(R.drawable.bg_tag_label);
            } else {
                tvTag.setText(tagText);
                int tagBackground = R.drawable.bg_tag_label;
                // The match is exact and untrimmed, so a known tag with a trailing space shows its
                // text as given but keeps the default background.
                if ("游戏".equals(tagText)) {
                    tagBackground = R.drawable.bg_tag_game;
                } else if ("教学".equals(tagText)) {
                    tagBackground = R.drawable.bg_tag_tutorial;
                } else if ("会议".equals(tagText)) {
                    tagBackground = R.drawable.bg_tag_meeting;
                } else if ("短剧".equals(tagText)) {
                    tagBackground = R.drawable.bg_tag_drama;
                }
                tvTag.setBackgroundResource(tagBackground);
            }
        }

        private void setupContentTypeIcon(Material material) {
            int iconRes;
            // getContentType must not be null, since a switch on a null String throws
            // NullPointerException. Any unlisted type gets the generic file icon.
            switch (material.getContentType()) {
                case "video":
                    iconRes = R.drawable.ic_video;
                    break;
                case "audio":
                    iconRes = R.drawable.ic_audio;
                    break;
                case "image":
                    iconRes = R.drawable.ic_image;
                    break;
                case "text":
                    iconRes = R.drawable.ic_text;
                    break;
                default:
                    iconRes = R.drawable.ic_file;
                    break;
            }
            ivContentType.setImageResource(iconRes);
        }

        private void loadThumbnail(Material material) {
            // Load a real thumbnail; fallback to placeholder
            String thumb = material.getThumbnailPath();
            // The tag names the thumbnail this row now wants, so a late background result for an
            // earlier binding is dropped. A Glide load still pending from an earlier binding is
            // cleared, so it cannot replace what this binding shows.
            ivThumbnail.setTag(thumb);
            // This clear is wrapped so a Glide failure cannot abort the rest of bind.
            try { Glide.with(context).clear(ivThumbnail); } catch (Throwable ignored) {}
            // With no path, the placeholder is shown and no load of any kind starts.
            if (thumb == null || thumb.isEmpty()) {
                ivThumbnail.setImageResource(R.drawable.ic_video);
                return;
            }

            // Glide options shared by both loading paths
            com.bumptech.glide.request.RequestOptions baseOptions = new com.bumptech.glide.request.RequestOptions()
                    .transform(new com.bumptech.glide.load.resource.bitmap.RoundedCorners(12))
                    .placeholder(R.drawable.ic_video)
                    .error(R.drawable.ic_video)
                    .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC);

            final boolean isVideo = "video".equals(material.getContentType());
            final android.net.Uri uri = android.net.Uri.parse(thumb);

            // For video with content:// URI on Android Q+, try ContentResolver.loadThumbnail off main thread and post to UI
            if (isVideo && thumb.startsWith("content://") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                try {
                    final android.content.ContentResolver resolver = context.getContentResolver();
                    // This is the same 480 by 270 size the Glide override requests, so both paths
                    // ask for the same dimensions.
                    final android.util.Size size = new android.util.Size(480, 270);
                    // Each qualifying bind starts its own thread; the bitmap is handed back to the
                    // UI thread with View.post.
                    new Thread(() -> {
                        android.graphics.Bitmap bmp = null;
                        try {
                            // Any failure leaves bmp null, which sends the posted step to the
                            // Glide fallback.
                            bmp = resolver.loadThumbnail(uri, size, null);
                        } catch (Throwable ignored) {}
                        final android.graphics.Bitmap finalBmp = bmp;
                        ivThumbnail.post(() -> {
                            // Example: a row bound to thumbnail A is recycled to show B before A's
                            // thread ends; the tag is now B, so A's result is discarded.
                            if (!thumb.equals(ivThumbnail.getTag())) return;
                            if (finalBmp != null) {
                                ivThumbnail.setImageBitmap(finalBmp);
                            } else {
                                // Fallback to Glide with the shared options
                                try {
                                    // This runs on the UI thread after the tag check, so the
                                    // fallback applies only to the thumbnail that is still
                                    // current.
                                    Glide.with(context)
                                            .load(uri)
                                            .apply(baseOptions.override(480, 270).dontAnimate())
                                            .into(ivThumbnail);
                                } catch (Throwable t) {
                                    ivThumbnail.setImageResource(R.drawable.ic_video);
                                }
                            }
                        });
                    }).start();
                    // Returning here keeps the main Glide load below from also starting; the catch
                    // only sees failures that happen before the thread starts.
                    return;
                } catch (Throwable ignored) {
                    // Fall through to Glide-only
                }
            }

            // Reached for non-video items, for non-content URIs, on releases before Q, or when
            // starting the thread failed.
            try {
                Glide.with(context)
                        .load(uri)
                        .apply(baseOptions.override(480, 270).dontAnimate())
                        .into(ivThumbnail);
            } catch (Throwable t) {
                ivThumbnail.setImageResource(R.drawable.ic_video);
            }
        }

        private void setupProcessingBadges(Material material) {
            // Returning early leaves the two individual badges in whatever state they had, since
            // only the container is hidden.
            if (!showProcessingBadges) {
                layoutProcessBadges.setVisibility(View.GONE);
                return;
            }

            // 转录徽章
            if (material.hasTranscription()) {
                badgeTranscription.setVisibility(View.VISIBLE);
            } else {
                badgeTranscription.setVisibility(View.GONE);
            }

            // 摘要徽章
            if (material.hasSummary()) {
                badgeSummary.setVisibility(View.VISIBLE);
            } else {
                badgeSummary.setVisibility(View.GONE);
            }

            // 如果有任何徽章，显示容器
            boolean hasAnyBadge = material.hasTranscription() || material.hasSummary();
            // The container is shown if either badge is; for example, a transcription with no
            // summary shows the container with only the transcription badge.
            layoutProcessBadges.setVisibility(hasAnyBadge ? View.VISIBLE : View.GONE);
        }

        private void setupSyncStatus(Material material) {
            String status = material.getStatus();
            // Only these three status strings show the sync chip; a null or any other status hides
            // it. The switch below needs no default for that reason.
            if (status != null && (status.equals("同步中") || status.equals("已同步") || status.equals("同步失败"))) {
                layoutSyncStatus.setVisibility(View.VISIBLE);
                tvSyncStatus.setText(status);

                switch (status) {
                    case "已同步":
                        ivSyncIcon.setImageResource(R.drawable.ic_check);
                        layoutSyncStatus.setBackgroundResource(R.drawable.bg_status_good);
                        break;
                    case "同步中":
                        ivSyncIcon.setImageResource(R.drawable.ic_sync);
                        layoutSyncStatus.setBackgroundResource(R.drawable.bg_sync_status);
                        break;
                    case "同步失败":
                        ivSyncIcon.setImageResource(R.drawable.ic_error);
                        layoutSyncStatus.setBackgroundResource(R.drawable.bg_status_error);
                        break;
                }
            } else {
                layoutSyncStatus.setVisibility(View.GONE);
            }
        }
        /**
         * 设置处理状态显示
         */
        private void setupProcessingStatus(Material material) {
            String phase = material.getProcessingPhase();
            // A null or empty phase hides the whole processing line.
            if (phase != null && !phase.isEmpty()) {
                // 显示处理状态容器
                layoutProcessingStatus.setVisibility(View.VISIBLE);

                // 设置状态文本
                tvProcessingStatus.setText(getProcessingStatusText(phase));

                // 显示/隐藏进度条
                if (phase.equals("transcribing") || phase.equals("summarizing")) {
                    progressProcessing.setVisibility(View.VISIBLE);
                } else {
                    progressProcessing.setVisibility(View.GONE);
                }
            } else {
                // 隐藏处理状态容器
                layoutProcessingStatus.setVisibility(View.GONE);
            }
        }
        /**
         * 获取处理状态的显示文本
         */
        private String getProcessingStatusText(String phase) {
            // The caller has already ruled out a null phase, which this switch would reject. Any
            // phase not listed gets the generic in-progress text.
            switch (phase) {
                case "uploading":
                    return "上传中...";
                case "transcribing":
                    return "转录中...";
                case "summarizing":
                    return "摘要中...";
                case "completed":
                    return "处理完成";
                case "failed":
                    return "处理失败";
                default:
                    return "处理中...";
            }
        }

        /**
         * 更新同步进度
         */
        public void updateSyncProgress(int progress) {
            // With the flag off, the progress views are left untouched.
            if (!showSyncProgress) return;

            // Only 1 through 99 show the bar. 0, 100 and values out of range hide it; for example,
            // 100 hides the bar instead of showing a full one.
            if (progress > 0 && progress < 100) {
                layoutSyncProgress.setVisibility(View.VISIBLE);
                progressSync.setProgress(progress);
                tvSyncProgress.setText(progress + "%");
            } else {
                layoutSyncProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 更新材料的同步进度
     */
    public void updateMaterialSyncProgress(int position, int progress) {
        // Positions outside the list are ignored; a valid one makes RecyclerView rebind that row.
        if (position >= 0 && position < materials.size()) {
            notifyItemChanged(position);
        }
    }

    /**
     * 更新材料状态
     */
    public void updateMaterialStatus(int position, String status) {
        if (position >= 0 && position < materials.size()) {
            // The shared Material is updated before the notify, so setupSyncStatus reads the new
            // status when the row rebinds.
            materials.get(position).setStatus(status);
            notifyItemChanged(position);
        }
    }

    /**
     * 更新材料处理阶段（轻量级更新，不触发全量刷新）
     */
    public void updateMaterialProcessingPhase(int position, String phase) {
        if (position >= 0 && position < materials.size()) {
            // Only this row is rebound, and setupProcessingStatus picks up the new phase.
            materials.get(position).setProcessingPhase(phase);
            notifyItemChanged(position);
        }
    }

    /**
     * 根据ID查找材料位置
     */
    public int findPositionById(long id) {
        // Linear scan that returns the first match, so with duplicate ids the earliest row wins;
        // -1 means no match.
        for (int i = 0; i < materials.size(); i++) {
            if (materials.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 根据文件路径查找材料位置
     */
    public int findPositionByPath(String filePath) {
        for (int i = 0; i < materials.size(); i++) {
            // Calls equals on each stored path with the argument, so a null argument matches
            // nothing; the result is the first match or -1.
            if (materials.get(i).getFilePath().equals(filePath)) {
                return i;
            }
        }
        return -1;
    }
}
