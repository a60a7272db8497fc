/*
 * Mainly redirects. It takes a file name from the intent, finds a stored material path whose base
 * name matches it, opens MaterialDetailActivity with a stub Material, and finishes. Only if that
 * path throws does it fall back to its own layout, which shows summary and transcription text from
 * the extras in two tabs.
 */
package com.prilara.app.ui.summary;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prilara.app.R;

import java.io.File;
import java.util.List;

public class SummaryDetailActivity extends AppCompatActivity {

    private TextView tabSummary;
    private TextView tabTrans;
    private TextView content;

    private String summary;
    private String transcription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // 仅根据 fileName（或 txtPath 兜底推导 fileName）跳转详情页
        String fileName = null;
        try {
            fileName = getIntent().getStringExtra("fileName");
            // A blank fileName is derived from txtPath by removing a trailing ".txt":
            // "/x/clip.mp4.txt" gives "clip.mp4".
            if (fileName == null || fileName.trim().isEmpty()) {
                String txtPath = getIntent().getStringExtra("txtPath");
                if (txtPath != null) {
                    try {
                        File f = new File(txtPath);
                        String name = f.getName();
                        fileName = name.replaceAll("\\.txt$", "");
                    } catch (Throwable ignored) {}
                }
            }

            // 解析匹配到的素材路径
            String matched = null;
            com.prilara.app.utils.MaterialDataManager mdm = new com.prilara.app.utils.MaterialDataManager(this);
            List<String> paths = mdm.getAllMaterialPaths();
            if (paths != null && fileName != null) {
                // Both sides are lowercased with Locale.ROOT, and the whole base name, extension
                // included, must match. The first match wins.
                String target = fileName.toLowerCase(java.util.Locale.ROOT);
                for (String p : paths) {
                    if (p == null) continue;
                    String base;
                    // For content URIs the display name comes from ContentResolver, and the URI's
                    // last path segment is used if the query fails or returns nothing.
                    if (p.startsWith("content://")) {
                        // 尝试通过 ContentResolver 查询显示名
                        base = null;
                        try (Cursor c = getContentResolver().query(Uri.parse(p), new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                            if (c != null && c.moveToFirst()) {
                                int idx = c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                                base = c.getString(idx);
                            }
                        } catch (Throwable ignored) {
                            // 忽略查询异常，下方使用兜底逻辑
                        }
                        if (base == null) {
                            try { base = new File(p).getName(); } catch (Throwable ignored) {}
                        }
                    } else {
                        base = new File(p).getName();
                    }
                    if (base != null) {
                        String lowerBase = base.toLowerCase(java.util.Locale.ROOT);
                        if (lowerBase.equals(target)) { matched = p; break; }
                    }
                }
            }

            // Used as the title when no name could be found.
            if (fileName == null || fileName.isEmpty()) fileName = "素材详情";
            com.prilara.app.ui.library.models.Material stub = new com.prilara.app.ui.library.models.Material(
                    0, fileName, null, null, null, 0, null, "video",
                    matched != null ? matched : ("nameonly://" + fileName), 0
            );
            startActivity(com.prilara.app.ui.library.MaterialDetailActivity.createIntent(this, stub));
            finish();
            return;
        } catch (Throwable ignored) {}

        // 兜底显示摘要页（保持功能可用，避免空白）
        setContentView(R.layout.activity_summary_detail);
        // Reached only when the redirect above throws.
        tabSummary = findViewById(R.id.tab_summary);
        tabTrans = findViewById(R.id.tab_transcription);
        content = findViewById(R.id.tv_content);

        // Missing extras become empty strings, so both tabs always have text to show.
        summary = getIntent().getStringExtra("summary");
        if (summary == null) summary = "";
        transcription = getIntent().getStringExtra("transcription");
        if (transcription == null) transcription = "";
        // 若转录中包含误拼入的摘要标题，仅保留摘要前的转录内容
        transcription = sanitizeTranscription(transcription);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        tabSummary.setOnClickListener(v -> showSummary());
        tabTrans.setOnClickListener(v -> showTranscription());

        // 默认显示转录；若为空则显示摘要
        if (!transcription.isEmpty()) {
            showTranscription();
        } else {
            showSummary();
        }
    }

    /**
     * Exactly one tab is marked selected, and the content view shows that tab's text.
     */
    private void showSummary() {
        tabSummary.setSelected(true);
        tabTrans.setSelected(false);
        content.setText(summary);
    }

    private void showTranscription() {
        tabSummary.setSelected(false);
        tabTrans.setSelected(true);
        content.setText(transcription);
    }

    /**
     * Markers are tried in array order, and the first one found past index 0 cuts the text there
     * and trims it: "hello\n【摘要】x" gives "hello". A marker at index 0 is not cut, so that text is
     * kept whole.
     */
    private String sanitizeTranscription(String raw) {
        if (raw == null) return "";
        String result = raw;
        String[] markers = new String[]{
                "【视频摘要】",
                "【摘要】",
                "\n【视频摘要】",
                "\n【摘要】"
        };
        for (String m : markers) {
            int idx = result.indexOf(m);
            if (idx > 0) {
                result = result.substring(0, idx).trim();
                break;
            }
        }
        return result;
    }
}
