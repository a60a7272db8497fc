/*
 * Asks whether dataset capture and upload may be enabled and stores the answer in the
 * vidspark_prefs preferences. Callers check shouldShowConsent before showing the dialog. Either
 * button writes the asked flag together with both switches, so the prompt is not offered again,
 * and then tells the optional listener. Upload is stored as true only when capture is true as
 * well.
 */
package com.prilara.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prilara.app.R;

/**
 * 数据采集同意对话框：只询问一次，选择写入 vidspark_prefs 的 enable_dataset_capture / enable_dataset_upload。
 */
public class DatasetConsentDialog extends DialogFragment {

    /**
     * Called after the choice has already been saved. It is set through setConsentListener;
     * without it, the choice is only saved.
     */
    public interface ConsentListener {
        void onConsentGiven(boolean enableCapture, boolean enableUpload);

        void onConsentDeclined();
    }

    private static final String KEY_ASKED = "dataset_consent_asked";

    private ConsentListener consentListener;

    /**
     * Stays true until a button has run save, because save is the only place that writes
     * KEY_ASKED.
     */
    public static boolean shouldShowConsent(Context context) {
        return !prefs(context).getBoolean(KEY_ASKED, false);
    }

    public static DatasetConsentDialog newInstance() {
        return new DatasetConsentDialog();
    }

    public void setConsentListener(ConsentListener listener) {
        this.consentListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_dataset_consent, null, false);
        CheckBox cbCapture = view.findViewById(R.id.cb_enable_capture);
        CheckBox cbUpload = view.findViewById(R.id.cb_enable_upload);
        // 上传以采集为前提
        cbCapture.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Unchecking capture both disables and clears the upload box, so upload cannot stay
            // checked while greyed out.
            cbUpload.setEnabled(isChecked);
            if (!isChecked) {
                cbUpload.setChecked(false);
            }
        });
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.data_collection_settings)
                .setMessage(R.string.dataset_consent_message)
                .setView(view)
                .setPositiveButton(R.string.confirm, (d, which) -> {
                    boolean capture = cbCapture.isChecked();
                    // Capture is ANDed in again here, so upload is false whenever capture is off,
                    // whatever state the layout gives the upload box at the start.
                    boolean upload = capture && cbUpload.isChecked();
                    save(capture, upload);
                    if (consentListener != null) {
                        consentListener.onConsentGiven(capture, upload);
                    }
                })
                .setNegativeButton(R.string.cancel, (d, which) -> {
                    // Cancel counts as an answer: both switches are stored as false and the dialog
                    // will not be offered again.
                    save(false, false);
                    if (consentListener != null) {
                        consentListener.onConsentDeclined();
                    }
                })
                .create();
    }

    /**
     * All three keys go into one editor, so apply stores them together. Dismissing without
     * pressing a button never reaches this method, so KEY_ASKED stays unset.
     */
    private void save(boolean capture, boolean upload) {
        prefs(requireContext()).edit()
                .putBoolean(KEY_ASKED, true)
                .putBoolean("enable_dataset_capture", capture)
                .putBoolean("enable_dataset_upload", upload)
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vidspark_prefs", Context.MODE_PRIVATE);
    }
}
