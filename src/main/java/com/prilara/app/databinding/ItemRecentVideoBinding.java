/*
 * Binds the five child views of the recent-video item layout, whose root is a ConstraintLayout,
 * into final fields. Inflate builds the tree and passes it to bind. Bind checks each ID in turn
 * and throws, naming the first one not found, so a returned binding never holds a null view.
 */
package com.prilara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilara.app.R;

/** Views bound for {@code item_recent_video.xml}. */
public final class ItemRecentVideoBinding implements ViewBinding {

    /**
     * Kept private and handed out by getRoot as a ConstraintLayout, the same type bind casts the
     * root to.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView ivMore;

    @NonNull
    public final ImageView ivThumbnail;

    @NonNull
    public final TextView tvDate;

    @NonNull
    public final TextView tvStatus;

    @NonNull
    public final TextView tvVideoTitle;

    /**
     * Only bind calls this, and only after all five lookups have succeeded.
     */
    private ItemRecentVideoBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivMore,
            @NonNull ImageView ivThumbnail, @NonNull TextView tvDate, @NonNull TextView tvStatus,
            @NonNull TextView tvVideoTitle) {
        this.rootView = rootView;
        this.ivMore = ivMore;
        this.ivThumbnail = ivThumbnail;
        this.tvDate = tvDate;
        this.tvStatus = tvStatus;
        this.tvVideoTitle = tvVideoTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemRecentVideoBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes, such as its width and height, are not
        // applied. Calling the three-argument form with the real container and false keeps them.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemRecentVideoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated with attachToRoot false, so root is always the item view itself. Adding it to
        // parent, when asked, happens on the next line, and parent must then be non-null.
        View root = inflater.inflate(R.layout.item_recent_video, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemRecentVideoBinding bind(@NonNull View rootView) {
        int id;
        // Same labeled-block pattern: a null lookup breaks out with id holding the missing ID. For
        // example, a layout without tv_status stops at the fourth lookup, reports that name and
        // never reaches tv_video_title.
        missingId: {
            id = R.id.iv_more;
            ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
            if (ivMore == null) {
                break missingId;
            }

            id = R.id.iv_thumbnail;
            ImageView ivThumbnail = ViewBindings.findChildViewById(rootView, id);
            if (ivThumbnail == null) {
                break missingId;
            }

            id = R.id.tv_date;
            TextView tvDate = ViewBindings.findChildViewById(rootView, id);
            if (tvDate == null) {
                break missingId;
            }

            id = R.id.tv_status;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            id = R.id.tv_video_title;
            TextView tvVideoTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvVideoTitle == null) {
                break missingId;
            }

            // Casts the root to ConstraintLayout; a root of another class throws
            // ClassCastException here.
            return new ItemRecentVideoBinding((ConstraintLayout) rootView, ivMore, ivThumbnail, tvDate, tvStatus,
                    tvVideoTitle);
        }
        // getResourceName turns the integer ID into its package:type/name form, so the message is
        // readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
