/*
 * Shows the detected highlights for one video in a scrollable list and lets the user send them to
 * a PC. newInstance packs the highlight JSON text and the video path into arguments.
 * onCreateDialog parses the JSON into HighlightItem objects, binds them to a RecyclerView and puts
 * their count in the title. The upload button and every dismissal are reported to the parent
 * fragment only when that parent implements OnHighlightActionListener; the dialog holds no
 * listener reference of its own.
 */
package com.prilara.app.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilara.app.R;
import com.prilara.app.model.HighlightItem;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 高光检测结果列表；“上传到PC”与关闭通过父 Fragment 实现的 OnHighlightActionListener 回报。
 */
public class HighlightResultsDialog extends DialogFragment {

    public interface OnHighlightActionListener {
        void onUploadToPC(String videoPath, List<HighlightItem> highlights);

        void onDialogDismissed();
    }

    private static final String ARG_HIGHLIGHTS = "highlights";
    private static final String ARG_VIDEO_PATH = "video_path";

    /**
     * highlights is the JSON text handed to HighlightItem.parseList. Keeping it in the arguments
     * lets the dialog rebuild its list when it is recreated.
     */
    public static HighlightResultsDialog newInstance(String highlights, String videoPath) {
        HighlightResultsDialog dialog = new HighlightResultsDialog();
        Bundle args = new Bundle();
        args.putString(ARG_HIGHLIGHTS, highlights);
        args.putString(ARG_VIDEO_PATH, videoPath);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        String videoPath = requireArguments().getString(ARG_VIDEO_PATH);
        List<HighlightItem> items = new ArrayList<>();
        // A missing argument falls back to "[]". On a parse error the empty list is kept, so the
        // dialog still opens, with a count of 0 in its title.
        try {
            items = HighlightItem.parseList(requireArguments().getString(ARG_HIGHLIGHTS, "[]"));
        } catch (JSONException e) {
            Log.w("HighlightResultsDialog", "高光结果解析失败: " + e.getMessage());
        }
        RecyclerView list = (RecyclerView) LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_highlight_results, null, false);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(new HighlightAdapter(items));

        // Effectively final copy, so the button lambda can capture the parsed list.
        List<HighlightItem> highlights = items;
        return new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.highlights) + "（" + items.size() + "）")
                .setView(list)
                .setPositiveButton(R.string.start_upload_to_pc, (d, which) -> {
                    // The listener is resolved at click time from the current parent fragment.
                    OnHighlightActionListener listener = listener();
                    if (listener != null) {
                        listener.onUploadToPC(videoPath, highlights);
                    }
                })
                .setNegativeButton(R.string.close, null)
                .create();
    }

    /**
     * Runs however the dialog closes, including after the upload button, so in that case
     * onDialogDismissed follows onUploadToPC.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        OnHighlightActionListener listener = listener();
        if (listener != null) {
            listener.onDialogDismissed();
        }
    }

    /**
     * Looked up on each call instead of cached. An activity host, or a parent without the
     * interface, yields null, and the callbacks are skipped.
     */
    private OnHighlightActionListener listener() {
        Fragment parent = getParentFragment();
        return parent instanceof OnHighlightActionListener ? (OnHighlightActionListener) parent : null;
    }

    private static class HighlightAdapter extends RecyclerView.Adapter<HighlightAdapter.Holder> {
        private final List<HighlightItem> items;

        HighlightAdapter(List<HighlightItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_highlight, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            HighlightItem item = items.get(position);
            // timestamp is read as milliseconds: 125000 gives 125 s, shown as 02:05. Minutes are
            // not capped, so 3725000 shows as 62:05.
            long seconds = item.timestamp / 1000;
            holder.time.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
            holder.label.setText(item.label);
            // score is read as a 0..1 fraction: 0.874 rounds to 87 and shows as 87%.
            holder.score.setText(String.format(Locale.getDefault(), "%d%%", Math.round(item.score * 100)));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            final TextView time;
            final TextView label;
            final TextView score;

            Holder(View itemView) {
                super(itemView);
                time = itemView.findViewById(R.id.timeText);
                label = itemView.findViewById(R.id.labelText);
                score = itemView.findViewById(R.id.scoreText);
            }
        }
    }
}
