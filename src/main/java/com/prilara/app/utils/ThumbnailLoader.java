package com.prilara.app.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.widget.ImageView;

import com.prilara.app.R;

/**
 * 缩略图加载：按 MediaStore 视频 id 在后台线程取缩略图，再回到界面线程显示。
 */
public class ThumbnailLoader {

    private ThumbnailLoader() {}

    public static void loadThumbnail(Context context, int id, ImageView imageView) {
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        // 列表复用同一个 ImageView 时，只显示最后一次请求的结果
        imageView.setTag(R.id.iv_thumbnail, uri);
        imageView.setImageResource(R.drawable.ic_video);
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    bitmap = resolver.loadThumbnail(uri, new Size(480, 270), null);
                } else {
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, id,
                            MediaStore.Video.Thumbnails.MINI_KIND, null);
                }
            } catch (Exception ignored) {
            }
            final Bitmap result = bitmap;
            imageView.post(() -> {
                if (result != null && uri.equals(imageView.getTag(R.id.iv_thumbnail))) {
                    imageView.setImageBitmap(result);
                }
            });
        }).start();
    }
}
