/*
 * Shows recent video entries in a RecyclerView, one row per RecentItem, with a thumbnail, title,
 * date and status label. Each view holder sets up its click handlers once, and bind fills the row
 * every time the holder is used or reused. The thumbnail goes through a chain of sources:
 * remote-looking paths get a fixed icon, content Uris try the platform thumbnail call, any Uri
 * with a scheme goes to Glide, and anything left is opened with MediaMetadataRetriever. That last
 * step tries direct access first, then two MediaStore lookups. If every step fails, the item's own
 * resource or a placeholder is shown.
 */
package com.prilara.app.ui.home.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.prilara.app.R;
import com.prilara.app.ui.home.models.RecentItem;

import java.util.List;

public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.RecentViewHolder> {
    
    /**
     * The caller's list, kept as given. Bind, item count and the click handlers all read it
     * directly, so any change to it needs a matching notify call before the next layout.
     */
    private List<RecentItem> recentItems;
    /**
     * May be null. Then row clicks fall back to a toast and more-button clicks do nothing.
     */
    private final OnItemActionListener listener;

    
    /**
     * Builds an adapter with no listener.
     */
    public RecentAdapter(List<RecentItem> recentItems) {
        this(recentItems, null);
    }

    
    public RecentAdapter(List<RecentItem> recentItems, OnItemActionListener listener) {
        this.recentItems = recentItems;
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public RecentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recent_video, parent, false);
        return new RecentViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull RecentViewHolder holder, int position) {
        RecentItem item = recentItems.get(position);
        holder.bind(item);
    }
    
    @Override
    public int getItemCount() {
        return recentItems.size();
    }
    
    /**
     * Non-static so its click handlers can read the adapter's list and listener. The handlers are
     * set once per holder and look up the item by position at click time, so they stay correct
     * after the holder is rebound to another row.
     */
    public class RecentViewHolder extends RecyclerView.ViewHolder {
        
        private ImageView imgThumbnail;
        private TextView textTitle;
        private TextView textDate;
        private TextView textStatus;
        
        public RecentViewHolder(@NonNull View itemView) {
            super(itemView);
            
            imgThumbnail = itemView.findViewById(R.id.iv_thumbnail);
            textTitle = itemView.findViewById(R.id.tv_video_title);
            textDate = itemView.findViewById(R.id.tv_date);
            textStatus = itemView.findViewById(R.id.tv_status);
            // 使用固定ID绑定更多按钮
            View moreButton = itemView.findViewById(R.id.iv_more);
            
            // 设置点击监听
            itemView.setOnClickListener(v -> {
                // getAdapterPosition returns NO_POSITION while the item is being removed or before
                // layout settles. The guard drops clicks in that window instead of indexing the
                // list with -1.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    RecentItem item = recentItems.get(position);
                    if (listener != null) {
                        listener.onOpen(item);
                    } else {
                        Toast.makeText(v.getContext(), "打开 " + item.getTitle(), 
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            
            // 设置更多按钮点击监听
            if (moreButton != null) {
                // Attached only when the layout has the more button. Without it, the row supports
                // only the open action.
                moreButton.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        RecentItem item = recentItems.get(position);
                        if (listener != null) {
                            // The clicked button itself is passed as the anchor view.
                            listener.onMore(v, item);
                        }
                    }
                });
            }
        }
        
        /**
         * Each part below sets the image, title, status text, background and text color. This way
         * nothing from the holder's previous item survives a rebind.
         */
        public void bind(RecentItem item) {
            // 使用 Glide 加载缩略图
            try {
                // A recycled row may still have a Glide load pending for its earlier item. Clearing
                // it keeps that load from replacing the image set below.
                Glide.with(itemView.getContext()).clear(imgThumbnail);
                // Used only by the Glide step. Its 480x270 size matches the loadThumbnail request.
                RequestOptions opts = new RequestOptions()
                        .override(480, 270) // 降采样尺寸，16:9
                        .centerCrop()
                        .placeholder(R.drawable.placeholder_video)
                        .error(R.drawable.placeholder_video)
                        .dontAnimate();

                // Set by whichever step first puts an image into the view. Each later step runs
                // only while it is still false.
                boolean handled = false;
                String path = item.getFilePath();

                // 1) 远程占位（仅显示图标，不解码视频）
                boolean isRemote = path != null && (path.startsWith("http://")
                        || path.startsWith("https://")
                        || path.startsWith("task://")
                        || path.startsWith("url://")
                        || path.startsWith("virtual://"));
                // These schemes get an icon and are never decoded. Because handled is set, none of
                // the later steps runs for them.
                if (isRemote) {
                    imgThumbnail.setImageResource(R.drawable.ic_file_import);
                    handled = true;
                }

                // 2) MediaStore Uri：优先使用 loadThumbnail（API 29+）
                if (!handled && path != null && !path.trim().isEmpty()) {
                    Uri uri = null;
                    try {
                        // A plain path such as /sdcard/a.mp4 parses into a Uri with a null scheme.
                        // It does not fail, so later checks must test the scheme.
                        uri = Uri.parse(path);
                    } catch (Throwable ignored) {}
                    // loadThumbnail exists only from API 29 and is given only content Uris here.
                    // On older devices a content Uri skips this step and goes to Glide.
                    if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && "content".equalsIgnoreCase(uri.getScheme())) {
                        try {
                            // The bitmap is produced before bind continues. An exception or null
                            // result leaves handled false, so Glide gets the same Uri next.
                            Bitmap bmp = itemView.getContext().getContentResolver()
                                    .loadThumbnail(uri, new Size(480, 270), null);
                            if (bmp != null) {
                                imgThumbnail.setImageBitmap(bmp);
                                handled = true;
                            }
                        } catch (Throwable ignored) {}
                    }
                    // 3) 使用 Glide 加载 Uri，配合降采样
                    if (!handled && uri != null && uri.getScheme() != null) {
                        // Glide loads asynchronously, so handled becomes true once the request is
                        // queued. A later load failure shows the error drawable from opts and does
                        // not reach step 4. A plain file path has no scheme, which Glide cannot
                        // load, so it goes to step 4.
                        try {
                            Glide.with(itemView.getContext())
                                    .load(uri)
                                    .apply(opts)
                                    .into(imgThumbnail);
                            handled = true;
                        } catch (Throwable ignored) {}
                    }
                    // 4) 最后兜底：MediaMetadataRetriever 抽帧
                    if (!handled) {
                        try {
                            // For example, a path like /storage/emulated/0/Movies/clip.mp4 has no
                            // scheme and reaches this step.
                            Bitmap frame = createVideoThumbnail(itemView.getContext(), path);
                            if (frame != null) {
                                imgThumbnail.setImageBitmap(frame);
                                handled = true;
                            }
                        } catch (Throwable ignored) {}
                    }
                }

                // Reached for null or blank paths and when every step above failed.
                if (!handled) {
                    int res = item.getThumbnailResId();
                    if (res != 0) imgThumbnail.setImageResource(res);
                    else imgThumbnail.setImageResource(R.drawable.placeholder_video);
                }
            } catch (Throwable e) {
                // Any unexpected error in the chain ends in the same fallback as an unhandled
                // path.
                int res = item.getThumbnailResId();
                if (res != 0) imgThumbnail.setImageResource(res);
                else imgThumbnail.setImageResource(R.drawable.placeholder_video);
            }

            // 设置标题 - 对链接类型进行优化显示
            try {
                // Uses the same scheme list as the thumbnail check, so a row's title and icon
                // agree.
                String filePath = item.getFilePath();
                boolean isRemotePath = filePath != null && (filePath.startsWith("http://") || 
                                                           filePath.startsWith("https://") ||
                                                           filePath.startsWith("task://") ||
                                                           filePath.startsWith("url://") ||
                                                           filePath.startsWith("virtual://"));
                
                if (isRemotePath) {
                    // 对于链接文件，使用更简洁的标题显示
                    if (filePath != null && filePath.length() > 60) {
                        // Cuts long remote paths to 60 characters. A 90-character URL keeps its
                        // first 57 characters plus three dots; a path of exactly 60 characters is
                        // shown whole.
                        String displayTitle = filePath.substring(0, 57) + "...";
                        textTitle.setText(displayTitle);
                    } else {
                        textTitle.setText(filePath != null ? filePath : item.getTitle());
                    }
                } else {
                    // 本地文件直接显示标题
                    textTitle.setText(item.getTitle());
                }
            } catch (Throwable e) {
                textTitle.setText(item.getTitle());
            }
            
            textDate.setText(item.getDate());
            
            // 设置状态 - 对链接文件进行特殊处理
            try {
                // Remote rows get their own wording keyed on the item's status string. Local rows
                // show the status unchanged.
                String filePath = item.getFilePath();
                boolean isRemotePath = filePath != null && (filePath.startsWith("http://") || 
                                                           filePath.startsWith("https://") ||
                                                           filePath.startsWith("task://") ||
                                                           filePath.startsWith("url://") ||
                                                           filePath.startsWith("virtual://"));
                
                if (isRemotePath) {
                    // 对于链接文件，根据status显示不同状态
                    String status = item.getStatus();
                    if ("已完成".equals(status)) {
                        textStatus.setText("链接已完成");
                    } else if ("处理中".equals(status)) {
                        textStatus.setText("链接处理中");
                    } else {
                        textStatus.setText("链接");
                    }
                } else {
                    // 本地文件直接显示状态
                    textStatus.setText(item.getStatus());
                }
            } catch (Throwable e) {
                textStatus.setText(item.getStatus());
            }
            
            // 根据状态设置不同的颜色和样式
            if ("已完成".equals(item.getStatus())) {
                textStatus.setBackgroundResource(R.color.green_50);
                textStatus.setTextColor(itemView.getContext().getResources().getColor(R.color.green_600));
            } else if ("处理中".equals(item.getStatus())) {
                textStatus.setBackgroundResource(R.color.blue_50);
                textStatus.setTextColor(itemView.getContext().getResources().getColor(R.color.blue_600));
            } else {
                // Any other status, including null, gets a transparent background and gray text.
                // The styling checks the raw status, so remote and local rows with the same status
                // get the same colors.
                textStatus.setBackgroundColor(itemView.getContext().getResources().getColor(android.R.color.transparent));
                textStatus.setTextColor(itemView.getContext().getResources().getColor(android.R.color.darker_gray));
            }
        }

        /**
         * Opens the video by up to four routes, stopping at the first that succeeds, and returns
         * its frame at or near time zero. Returns null when no route works or frame extraction
         * fails. The finally block releases the retriever on every path, including the early null
         * return.
         */
        private Bitmap createVideoThumbnail(android.content.Context ctx, String path) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                boolean opened = false;
                Uri uri = null;
                try { uri = Uri.parse(path); } catch (Throwable ignore) {}
                
                // 尝试1: 直接使用URI
                if (uri != null && ("content".equalsIgnoreCase(uri.getScheme()) || "file".equalsIgnoreCase(uri.getScheme()))) {
                    // Only content and file Uris use the context-based data source. Other schemes
                    // go straight to the path-based attempt.
                    try { 
                        retriever.setDataSource(ctx, uri); 
                        opened = true; 
                    } catch (Throwable ignore) {}
                }
                
                // 尝试2: 直接使用路径
                if (!opened) {
                    try { 
                        // Covers plain filesystem paths, which have no scheme and so skip the
                        // first attempt.
                        retriever.setDataSource(path); 
                        opened = true; 
                    } catch (Throwable ignore) {}
                }
                
                // 尝试3: 根据路径解析MediaStore URI
                if (!opened) {
                    try { 
                        // Helps when the path is a real file path that the retriever could not
                        // open directly, but MediaStore has indexed under that exact path.
                        Uri mediaUri = resolveToMediaStoreUriByData(ctx, path);
                        if (mediaUri != null) { 
                            retriever.setDataSource(ctx, mediaUri); 
                            opened = true; 
                        } 
                    } catch (Throwable ignore) {}
                }
                
                // 尝试4: 根据文件名解析MediaStore URI
                if (!opened) {
                    try { 
                        String baseName = safeBaseName(path);
                        // Last resort, matching on the file name alone.
                        Uri mediaUri = resolveToMediaStoreUriByName(ctx, baseName);
                        if (mediaUri != null) { 
                            retriever.setDataSource(ctx, mediaUri); 
                            opened = true; 
                        } 
                    } catch (Throwable ignore) {}
                }
                
                // Reached when none of the four routes opened a source.
                if (!opened) return null;
                
                // 获取第一帧作为缩略图
                return retriever.getFrameAtTime(0);
            } catch (Throwable e) {
                return null;
            } finally {
                try { retriever.release(); } catch (Throwable ignore) {}
            }
        }

        /**
         * Returns the text after the last / or \ separator. "/sdcard/Movies/a.mp4" gives "a.mp4".
         * A path with no separator, or one ending in a separator such as "dir/", is returned
         * unchanged.
         */
        private String safeBaseName(String path) {
            if (path == null) return null;
            try {
                int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
                return (i >= 0 && i + 1 < path.length()) ? path.substring(i + 1) : path;
            } catch (Throwable e) {
                return path;
            }
        }

        /**
         * Finds the MediaStore video row whose stored file path equals the given path and returns
         * its content Uri. Returns null when there is no match or the query fails. Content Uris
         * are rejected up front, since they are not file paths.
         */
        private Uri resolveToMediaStoreUriByData(android.content.Context ctx, String path) {
            if (path == null || path.startsWith("content://")) return null;
            Cursor c = null;
            try {
                String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
                String sel = MediaStore.Video.Media.DATA + " = ?";
                String[] args = new String[]{ path };
                c = ctx.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, sel, args,
                        MediaStore.Video.Media.DATE_ADDED + " DESC"
                );
                // When several rows match, the DATE_ADDED DESC order picks the most recently added
                // one.
                if (c != null && c.moveToFirst()) {
                    long id = c.getLong(c.getColumnIndex(MediaStore.Video.Media._ID));
                    return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                }
            } catch (Throwable ignore) {
            } finally {
                // Closes the cursor after both success and failure.
                try { if (c != null) c.close(); } catch (Throwable ignore) {}
            }
            return null;
        }

        /**
         * Same lookup, keyed on DISPLAY_NAME. When several videos share the name, the most
         * recently added is taken, and it may be a different file from the one the path named.
         */
        private Uri resolveToMediaStoreUriByName(android.content.Context ctx, String baseName) {
            if (baseName == null || baseName.trim().isEmpty()) return null;
            Cursor c = null;
            try {
                String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME };
                String sel = MediaStore.Video.Media.DISPLAY_NAME + " = ?";
                String[] args = new String[]{ baseName };
                c = ctx.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, sel, args,
                        MediaStore.Video.Media.DATE_ADDED + " DESC"
                );
                if (c != null && c.moveToFirst()) {
                    long id = c.getLong(c.getColumnIndex(MediaStore.Video.Media._ID));
                    return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                }
            } catch (Throwable ignore) {
            } finally {
                try { if (c != null) c.close(); } catch (Throwable ignore) {}
            }
            return null;
        }
    }
    
    /**
     * Callbacks for row actions, called from the holder's click handlers.
     */
    public interface OnItemActionListener {
        void onOpen(RecentItem item);
        void onMore(View anchor, RecentItem item);
    }
}
