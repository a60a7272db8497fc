/*
 * Full-screen vertical pager that plays a list of videos, one per page. onCreate reads the path
 * list and start index from the intent, clamps the index and builds VideoPageAdapter. The adapter
 * tracks the holders it has bound, and its playOnly starts the one at a given position and pauses
 * the rest. Page changes, onResume and onPause all go through playOnly. currentPosition is shared
 * with the adapter's bind step, so a page that is bound while it is current starts playing at
 * once.
 */
package com.prilara.app.ui.player;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.prilara.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 全屏视频连播：显示 extra_video_paths 中的视频，从 extra_start_index 开始，上下滑动切换到下一个。
 * 只有当前页的视频在播放，其余页暂停。
 */
public class VideoSwipeActivity extends AppCompatActivity {

    public static final String EXTRA_VIDEO_PATHS = "extra_video_paths";
    public static final String EXTRA_START_INDEX = "extra_start_index";

    private ViewPager2 viewPager;
    private VideoPageAdapter adapter;
    /**
     * Index of the page that should be playing; onBindViewHolder and onResume both read it.
     */
    private int currentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_swipe);

        List<String> paths = getIntent().getStringArrayListExtra(EXTRA_VIDEO_PATHS);
        // With no paths the activity finishes before any view setup and adapter stays null, which
        // is why onResume and onPause check it.
        if (paths == null || paths.isEmpty()) {
            Toast.makeText(this, "没有可播放的视频", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        int start = getIntent().getIntExtra(EXTRA_START_INDEX, 0);
        // Out-of-range start values are clamped: with 5 paths, 9 becomes 4 and -2 becomes 0.
        currentPosition = Math.max(0, Math.min(start, paths.size() - 1));

        viewPager = findViewById(R.id.view_pager);
        viewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        adapter = new VideoPageAdapter(paths);
        viewPager.setAdapter(adapter);
        // false jumps straight to the page without a scroll animation.
        viewPager.setCurrentItem(currentPosition, false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                adapter.playOnly(position);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) adapter.playOnly(currentPosition);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No bound holder reports position -1, so every bound video is paused.
        if (adapter != null) adapter.playOnly(-1);
    }

    /** 每页一个全屏 VideoView */
    private class VideoPageAdapter extends RecyclerView.Adapter<VideoPageAdapter.PageHolder> {
        private final List<String> paths;
        private final List<PageHolder> boundHolders = new ArrayList<>();

        VideoPageAdapter(List<String> paths) {
            this.paths = paths;
        }

        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_page, parent, false);
            return new PageHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            String path = paths.get(position);
            if (path.startsWith("content://") || path.startsWith("file://")) {
                holder.videoView.setVideoURI(Uri.parse(path));
            } else {
                holder.videoView.setVideoPath(path);
            }
            // Holders are reused for other positions, so the contains check keeps each holder in
            // the list only once.
            if (!boundHolders.contains(holder)) boundHolders.add(holder);
            // Play state is also set here, because a page can be bound after onPageSelected has
            // already run for it.
            if (position == currentPosition) {
                holder.videoView.start();
            } else {
                holder.videoView.pause();
            }
        }

        @Override
        public void onViewRecycled(@NonNull PageHolder holder) {
            // Releases the player of a holder that is being recycled and removes the holder from
            // the list, so playOnly no longer touches it.
            holder.videoView.stopPlayback();
            boundHolders.remove(holder);
        }

        @Override
        public int getItemCount() {
            return paths.size();
        }

        /** 只播放指定位置的页面；-1 表示全部暂停 */
        void playOnly(int position) {
            for (PageHolder holder : boundHolders) {
                // Matches on the holder's current binding position, so a reused holder is judged
                // by the page it now shows. A holder with no position never matches and is paused.
                if (holder.getBindingAdapterPosition() == position) {
                    holder.videoView.start();
                } else {
                    holder.videoView.pause();
                }
            }
        }

        class PageHolder extends RecyclerView.ViewHolder {
            final VideoView videoView;

            PageHolder(@NonNull View itemView) {
                super(itemView);
                videoView = itemView.findViewById(R.id.video_view);
            }
        }
    }
}
