/*
 * Binds a list of QuickAction entries to rows that show an icon and a title, and forwards taps to
 * a listener supplied by the caller. The list and the listener are fixed at construction. Each
 * holder installs its click handler once and resolves the tapped item from its adapter position at
 * click time, so a recycled row reports the item it currently shows.
 */
package com.prilara.app.ui.home.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilara.app.R;
import com.prilara.app.ui.home.models.QuickAction;

import java.util.List;

/**
 * 快捷操作适配器：每项显示图标和标题，点击回调给调用方
 */
public class QuickActionAdapter extends RecyclerView.Adapter<QuickActionAdapter.QuickActionViewHolder> {

    /**
     * Held by reference; later changes to this list only appear after the adapter is notified.
     */
    private final List<QuickAction> quickActions;
    private final OnQuickActionClickListener listener;

    public QuickActionAdapter(List<QuickAction> quickActions, OnQuickActionClickListener listener) {
        this.quickActions = quickActions;
        this.listener = listener;
    }

    @NonNull
    @Override
    public QuickActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_quick_action, parent, false);
        return new QuickActionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull QuickActionViewHolder holder, int position) {
        holder.bind(quickActions.get(position));
    }

    @Override
    public int getItemCount() {
        return quickActions.size();
    }

    /**
     * A non-static inner class, so the click handler can reach the adapter's list and listener.
     */
    public class QuickActionViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imgIcon;
        private final TextView textTitle;

        public QuickActionViewHolder(@NonNull View itemView) {
            super(itemView);
            imgIcon = itemView.findViewById(R.id.iv_action_icon);
            textTitle = itemView.findViewById(R.id.tv_action_title);

            itemView.setOnClickListener(v -> {
                // Position is read when the click happens, not captured at bind time. Clicks that
                // arrive while the position is NO_POSITION are ignored, and so is every click when
                // no listener was given.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onQuickActionClick(quickActions.get(position));
                }
            });
        }

        public void bind(QuickAction action) {
            imgIcon.setImageResource(action.getIconResId());
            textTitle.setText(action.getTitle());
        }
    }

    /**
     * 快捷操作点击回调
     */
    public interface OnQuickActionClickListener {
        void onQuickActionClick(QuickAction action);
    }
}
