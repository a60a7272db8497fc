/*
 * Displays one library material with its stored transcription, summary and polished text, and lets
 * the user copy, share, export subtitles, translate, request polishing and, for audio, play or
 * upload the file. onCreate reads the launch intent through loadMaterialInfo, which fills the
 * header and calls loadTranscriptionAndSummary. That method walks a chain of lookups through
 * MaterialDataManager, MediaStore and SummaryStore, mirrors any hit back under path and stable-id
 * keys, renders the three sections and rebuilds the tabs. Translate and polish requests go to the
 * PC side as JSON through WebRTCService, each tagged with a time-based id kept in a field.
 * materialUpdatedReceiver, registered from onStart to onStop, matches replies by that id or by
 * path, name or MediaStore id before showing them.
 */
package com.prilara.app.ui.library;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.prilara.app.R;
import com.prilara.app.data.SummaryRecord;
import com.prilara.app.data.SummaryStore;
import com.prilara.app.databinding.ActivityMaterialDetailBinding;
import com.prilara.app.ui.library.models.Material;
import com.prilara.app.utils.ContentTypeDetector;
import com.prilara.app.utils.MaterialDataManager;
import com.prilara.app.webrtc.FileTransferService;
import com.prilara.app.webrtc.WebRTCService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Lifecycle callbacks, click listeners, the receiver (registered without a handler) and
 * View.postDelayed runnables all run on the main thread, so the request-id fields and materialPath
 * are read and written from that one thread.
 */
public class MaterialDetailActivity extends AppCompatActivity {
    /**
     * Intent extra keys written by createIntent and read back in loadMaterialInfo; both sides must
     * use the same strings. The default_tab_index extra read in loadMaterialInfo has no constant
     * here, so a caller that wants a specific tab adds it by that literal name.
     */
    private static final String EXTRA_MATERIAL_ID = "material_id";
    private static final String EXTRA_MATERIAL_TITLE = "material_title";
    private static final String EXTRA_MATERIAL_PATH = "material_path";
    private static final String EXTRA_MATERIAL_TYPE = "material_type";
    private static final String EXTRA_MATERIAL_TAG = "material_tag";
    private static final String EXTRA_MATERIAL_DATE = "material_date";
    private static final String EXTRA_MATERIAL_DURATION = "material_duration";
    private static final String EXTRA_MATERIAL_SIZE = "material_size";

    /**
     * View binding inflated in onCreate and set to null in onDestroy; the receiver, click
     * listeners and delayed runnables all reach views through it.
     */
    private ActivityMaterialDetailBinding binding;
    private String materialPath; // 材料路径
    private MaterialDataManager dataManager;
    /**
     * Created by togglePlayAudio on the first play tap and released on playback failure, in
     * onNewIntent and in onDestroy; null means no source is prepared yet.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Tab that setupTabs selects when it rebuilds the tabs, clamped to 0..2 (0 transcription, 1
     * summary, 2 polish). It is set from the launch intent, updated whenever the user selects a
     * tab, and set to 2 when a matching polish result arrives, so reloads keep the tab in view.
     */
    private int defaultTabIndex = 0; // 默认选择第一个tab（文字转录）
    // 翻译/润色请求跟踪
    private String transReqIdTranscription;
    /**
     * Pending translate request id per scope, set by sendTranslateRequest and cleared by the
     * receiver only when a reply matches by id. While one is non-null, the 10-second runnable
     * posted for that request re-enables its button; once cleared, that runnable does nothing.
     */
    private String transReqIdSummary;
    private String transReqIdPolish;
    // 当前润色请求ID
    private String polishReqId;
    // 材料元信息
    private String materialTitle;
    /**
     * materialTitle is the title chosen in loadMaterialInfo, with path-like titles replaced by a
     * file name; matching steps compare it against MediaStore display names and SummaryStore file
     * names. materialType is the raw content type extra, used for the icon and to decide whether
     * audio controls appear.
     */
    private String materialType;

    /**
     * 创建Intent来启动MaterialDetailActivity
     */
    public static Intent createIntent(android.content.Context context, Material material) {
        // Each Material field goes into its own extra. loadMaterialInfo reads title, path, type,
        // tag, date, duration and size back; the id extra is written here as well.
        Intent intent = new Intent(context, MaterialDetailActivity.class);
        intent.putExtra(EXTRA_MATERIAL_ID, material.getId());
        intent.putExtra(EXTRA_MATERIAL_TITLE, material.getTitle());
        intent.putExtra(EXTRA_MATERIAL_PATH, material.getFilePath());
        intent.putExtra(EXTRA_MATERIAL_TYPE, material.getContentType());
        intent.putExtra(EXTRA_MATERIAL_TAG, material.getTag());
        intent.putExtra(EXTRA_MATERIAL_DATE, material.getDate());
        intent.putExtra(EXTRA_MATERIAL_DURATION, material.getDuration());
        intent.putExtra(EXTRA_MATERIAL_SIZE, material.getFileSize());
        return intent;
    }

    /**
     * Queries the ContentResolver for the DISPLAY_NAME column of the URI and returns the first
     * row's value. Any failure, such as an unparsable string, a plain file path, a missing
     * provider or a missing column, is swallowed and returned as null, so callers treat null as
     * the signal to fall back to the last path segment.
     */
    private String queryDisplayName(String uriStr) {
        try {
            Uri u = Uri.parse(uriStr);
            String[] proj = new String[]{OpenableColumns.DISPLAY_NAME};
            try (Cursor c = getContentResolver().query(u, proj, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int idx = c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                    return c.getString(idx);
                }
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /**
     * Handles four broadcast actions. TRANSLATE_RESULT and POLISH_RESULT carry replies to requests
     * sent from this screen; MATERIAL_UPDATED and SUMMARY_SAVED ask it to reload stored content.
     * Because any material's results arrive here, each reply must be tied to the current material
     * before it is shown. The whole body sits in a catch-all, so a malformed or missing extra ends
     * handling quietly instead of crashing the activity.
     */
    private final BroadcastReceiver materialUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            // A null intent or one with no action cannot be routed and is ignored.
            if (intent == null) return;
            try {
                String action = intent.getAction();
                if (action == null) return;
                // Translation replies name their scope; the three scope branches below take the
                // same steps, each against its own request-id field, translate button and
                // native-text view.
                if ("com.prilara.app.TRANSLATE_RESULT".equals(action)) {
                    boolean ok = intent.getBooleanExtra("ok", false);
                    String scope = intent.getStringExtra("scope");
                    String rid = intent.getStringExtra("requestId");
                    String returnedTranslated = intent.getStringExtra("translatedText");
                    String error = intent.getStringExtra("error");
                    String returnedAndroidPath = intent.getStringExtra("androidPath");
                    String returnedPcPath = intent.getStringExtra("filePath");
                    String returnedFileName = intent.getStringExtra("fileName");
                    String returnedMediaId = intent.getStringExtra("androidMediaId");
                    // A reply without a scope cannot be tied to a section, so it is dropped before
                    // any matching.
                    if (scope == null) return;
                    if ("transcription".equals(scope)) {
                        // 首选：requestId匹配；兜底：按路径/文件名匹配
                        boolean matchedById = (transReqIdTranscription != null && transReqIdTranscription.equals(rid));
                        boolean matchedByRoute = false;
                        try {
                            if (!matchedById) {
                                if (materialPath != null && returnedAndroidPath != null && materialPath.equals(returnedAndroidPath)) {
                                    matchedByRoute = true;
                                }
                                if (!matchedByRoute && returnedFileName != null) {
                                    String cur = null;
                                    if (materialPath != null && materialPath.startsWith("content://")) cur = queryDisplayName(materialPath);
                                    if (cur == null && materialPath != null) {
                                        int i = Math.max(materialPath.lastIndexOf('/'), materialPath.lastIndexOf('\\'));
                                        if (i >= 0 && i + 1 < materialPath.length()) cur = materialPath.substring(i + 1);
                                    }
                                    if (cur != null && cur.equals(returnedFileName)) matchedByRoute = true;
                                }
                                // 兜底2：比较MediaStore Id
                                if (!matchedByRoute && returnedMediaId != null && !returnedMediaId.trim().isEmpty()) {
                                    // resolveMediaStoreId returns the _id of the content URI, or
                                    // of the newest video whose display name equals the title or
                                    // file name; both ids are compared as decimal strings. A blank
                                    // returned id skips this check.
                                    String curMediaId = resolveMediaStoreId(materialPath, materialTitle);
                                    if (curMediaId != null && curMediaId.equals(returnedMediaId)) {
                                        matchedByRoute = true;
                                    }
                                }
                                // 兜底3：按PC路径文件名（最后一段）与当前材料名匹配
                                if (!matchedByRoute && returnedPcPath != null) {
                                    String pcBase = returnedPcPath;
                                    try {
                                        // Taking the larger of the two separator positions handles
                                        // both Windows and Unix paths. Example: C:\clips\talk.mp4
                                        // has its last backslash at index 8, so pcBase becomes
                                        // talk.mp4; a path with no separator is compared whole.
                                        int pi = Math.max(pcBase.lastIndexOf('/'), pcBase.lastIndexOf('\\'));
                                        if (pi >= 0 && pi + 1 < pcBase.length()) pcBase = pcBase.substring(pi + 1);
                                    } catch (Throwable ignored) {}
                                    String cur = null;
                                    if (materialPath != null && materialPath.startsWith("content://")) cur = queryDisplayName(materialPath);
                                    if (cur == null && materialPath != null) {
                                        int i = Math.max(materialPath.lastIndexOf('/'), materialPath.lastIndexOf('\\'));
                                        if (i >= 0 && i + 1 < materialPath.length()) cur = materialPath.substring(i + 1);
                                    }
                                    if (cur != null && cur.equals(pcBase)) matchedByRoute = true;
                                }
                            }
                        } catch (Throwable ignored) {}
                        // Replies for another material, or for a request already answered with no
                        // route match, stop here without touching the UI.
                        if (!matchedById && !matchedByRoute) return;
                        // Only an id match re-enables the button; a reply matched by route alone
                        // leaves a pending request's button disabled until its own reply or its
                        // 10-second timeout.
                        if (binding.btnTranslateTranscription != null && matchedById) binding.btnTranslateTranscription.setEnabled(true);
                        // A successful, non-blank translation is shown in the native-text view
                        // under the original. A failure shows a toast only when the reply carries
                        // an error string, so a failed reply without one changes nothing visible.
                        if (ok && returnedTranslated != null && !returnedTranslated.trim().isEmpty()) {
                            if (binding.tvTranscriptionNative != null) {
                                binding.tvTranscriptionNative.setVisibility(View.VISIBLE);
                                binding.tvTranscriptionNative.setText(returnedTranslated);
                            }
                        } else if (error != null) {
                            Toast.makeText(MaterialDetailActivity.this, getString(R.string.translate_failed_prefix) + error, Toast.LENGTH_SHORT).show();
                        }
                        // Clearing the id marks the request answered, so the pending timeout
                        // runnable for it finds no match and leaves the button as it is.
                        if (matchedById) transReqIdTranscription = null;
                    } else if ("summary".equals(scope)) {
                        // Same matching and rendering as the transcription branch, using the
                        // summary request id, button and native view.
                        boolean matchedById = (transReqIdSummary != null && transReqIdSummary.equals(rid));
                        boolean matchedByRoute = false;
                        try {
                            if (!matchedById) {
                                if (materialPath != null && returnedAndroidPath != null && materialPath.equals(returnedAndroidPath)) {
                                    matchedByRoute = true;
                                }
                                if (!matchedByRoute && returnedFileName != null) {
                                    String cur = null;
                                    if (materialPath != null && materialPath.startsWith("content://")) cur = queryDisplayName(materialPath);
                                    if (cur == null && materialPath != null) {
                                        int i = Math.max(materialPath.lastIndexOf('/'), materialPath.lastIndexOf('\\'));
                                        if (i >= 0 && i + 1 < materialPath.length()) cur = materialPath.substring(i + 1);
                                    }
                                    if (cur != null && cur.equals(returnedFileName)) matchedByRoute = true;
                                }
                                // 兜底2：比较MediaStore Id
                                if (!matchedByRoute && returnedMediaId != null && !returnedMediaId.trim().isEmpty()) {
                                    String curMediaId = resolveMediaStoreId(materialPath, materialTitle);
                                    if (curMediaId != null && curMediaId.equals(returnedMediaId)) {
                                        matchedByRoute = true;
                                    }
                                }
                                // 兜底3：按PC路径文件名（最后一段）与当前材料名匹配
                                if (!matchedByRoute && returnedPcPath != null) {
                                    String pcBase = returnedPcPath;
                                    try {
                                        int pi = Math.max(pcBase.lastIndexOf('/'), pcBase.lastIndexOf('\\'));
                                        if (pi >= 0 && pi + 1 < pcBase.length()) pcBase = pcBase.substring(pi + 1);
                                    } catch (Throwable ignored) {}
                                    String cur = null;
                                    if (materialPath != null && materialPath.startsWith("content://")) cur = queryDisplayName(materialPath);
                                    if (cur == null && materialPath != null) {
                                        int i = Math.max(materialPath.lastIndexOf('/'), materialPath.lastIndexOf('\\'));
                                        if (i >= 0 && i + 1 < materialPath.length()) cur = materialPath.substring(i + 1);
                                    }
                                    if (cur != null && cur.equals(pcBase)) matchedByRoute = true;
                                }
                            }
                        } catch (Throwable ignored) {}
                        if (!matchedById && !matchedByRoute) return;
                        if (binding.btnTranslateSummary != null && matchedById) binding.btnTranslateSummary.setEnabled(true);
                        if (ok && returnedTranslated != null && !returnedTranslated.trim().isEmpty()) {
                            if (binding.tvSummaryNative != null) {
                                binding.tvSummaryNative.setVisibility(View.VISIBLE);
                                binding.tvSummaryNative.setText(returnedTranslated);
                            }
                        } else if (error != null) {
                            Toast.makeText(MaterialDetailActivity.this, getString(R.string.translate_failed_prefix) + error, Toast.LENGTH_SHORT).show();
                        }
                        if (matchedById) transReqIdSummary = null;
                    } else if ("polish".equals(scope)) {
                        // Same steps again for translations of the polished text, using the polish
                        // request id, button and native view.
                        boolean matchedById = (transReqIdPolish != null && transReqIdPolish.equals(rid));
                        boolean matchedByRoute = false;
                        try {
                            if (!matchedById) {
                                if (materialPath != null && returnedAndroidPath != null && materialPath.equals(returnedAndroidPath)) {
                                    matchedByRoute = true;
                                }
                                if (!matchedByRoute && returnedFileName != null) {
                                    String cur = null;
                                    if (materialPath != null && materialPath.startsWith("content://")) cur = queryDisplayName(materialPath);
                                    if (cur == null && materialPath != null) {
                                        int i = Math.max(materialPath.lastIndexOf('/'), materialPath.lastIndexOf('\\'));
                                        if (i >= 0 && i + 1 < materialPath.length()) cur = materialPath.substring(i + 1);
                                    }
                                    if (cur != null && cur.equals(returnedFileName)) matchedByRoute = true;
                                }
                                // 兜底2：比较MediaStore Id
                                if (!matchedByRoute && returnedMediaId != null && !returnedMediaId.trim().isEmpty()) {
                                    String curMediaId = resolveMediaStoreId(materialPath, materialTitle);
                                    if (curMediaId != null && curMediaId.equals(returnedMediaId)) {
                                        matchedByRoute = true;
                                    }
                                }
                                // 兜底3：按PC路径文件名（最后一段）与当前材料名匹配
                                if (!matchedByRoute && returnedPcPath != null) {
                                    String pcBase = returnedPcPath;
                                    try {
                                        int pi = Math.max(pcBase.lastIndexOf('/'), pcBase.lastIndexOf('\\'));
                                        if (pi >= 0 && pi + 1 < pcBase.length()) pcBase = pcBase.substring(pi + 1);
                                    } catch (Throwable ignored) {}
                                    String cur = null;
                                    if (materialPath != null && materialPath.startsWith("content://")) cur = queryDisplayName(materialPath);
                                    if (cur == null && materialPath != null) {
                                        int i = Math.max(materialPath.lastIndexOf('/'), materialPath.lastIndexOf('\\'));
                                        if (i >= 0 && i + 1 < materialPath.length()) cur = materialPath.substring(i + 1);
                                    }
                                    if (cur != null && cur.equals(pcBase)) matchedByRoute = true;
                                }
                            }
                        } catch (Throwable ignored) {}
                        if (!matchedById && !matchedByRoute) return;
                        if (binding.btnTranslatePolish != null && matchedById) binding.btnTranslatePolish.setEnabled(true);
                        if (ok && returnedTranslated != null && !returnedTranslated.trim().isEmpty()) {
                            if (binding.tvPolishNative != null) {
                                binding.tvPolishNative.setVisibility(View.VISIBLE);
                                binding.tvPolishNative.setText(returnedTranslated);
                            }
                        } else if (error != null) {
                            Toast.makeText(MaterialDetailActivity.this, getString(R.string.translate_failed_prefix) + error, Toast.LENGTH_SHORT).show();
                        }
                        if (matchedById) transReqIdPolish = null;
                    }
                } else if ("com.prilara.app.POLISH_RESULT".equals(action)) {
                    // Polish replies use polishReqId and, unlike translations, also compare stable
                    // ids. A matched success renders into the main polish view, saves the text,
                    // selects the polish tab and reloads everything.
                    boolean ok = intent.getBooleanExtra("ok", false);
                    String rid = intent.getStringExtra("requestId");
                    String polished = intent.getStringExtra("polishedText");
                    String error = intent.getStringExtra("error");
                    String androidPath = intent.getStringExtra("androidPath");
                    String filePath = intent.getStringExtra("filePath");
                    String fileName = intent.getStringExtra("fileName");
                    String androidMediaId = intent.getStringExtra("androidMediaId");
                    boolean idMatch = (polishReqId != null && polishReqId.equals(rid));
                    boolean routeMatch = false;
                    try {
                        // Logs every candidate value before matching, so a reply that matched
                        // nothing can be traced afterwards.
                        Log.d("MaterialDetail", "POLISH_RESULT: ok=" + ok + ", rid=" + rid + ", materialPath=" + materialPath + ", androidPath=" + androidPath + ", filePath=" + filePath + ", fileName=" + fileName + ", androidMid=" + androidMediaId);
                    } catch (Throwable ignored) {}
                    try {
                        // Route checks run in order: exact androidPath, fileName against the
                        // current name, MediaStore id, stable ids derived from both paths, then
                        // the base name of filePath. Each later check runs only while nothing has
                        // matched yet.
                        if (!idMatch && materialPath != null && androidPath != null) {
                            if (materialPath.equals(androidPath)) routeMatch = true;
                        }
                        if (!idMatch && !routeMatch && fileName != null) {
                            String cur = null;
                            if (materialPath != null && materialPath.startsWith("content://")) {
                                cur = queryDisplayName(materialPath);
                            }
                            if (cur == null && materialPath != null) {
                                int i = Math.max(materialPath.lastIndexOf('/'), materialPath.lastIndexOf('\\'));
                                if (i >= 0 && i + 1 < materialPath.length()) cur = materialPath.substring(i + 1);
                            }
                            if (cur != null && cur.equals(fileName)) routeMatch = true;
                        }
                        if (!idMatch && !routeMatch && androidMediaId != null && !androidMediaId.trim().isEmpty()) {
                            String curMediaId = null;
                            try { curMediaId = resolveMediaStoreId(materialPath, materialTitle); } catch (Throwable ignored) {}
                            if (curMediaId != null && curMediaId.equals(androidMediaId)) {
                                routeMatch = true;
                            }
                        }
                        // generateStableId is applied to the current path and to the reply's
                        // androidPath, or to filePath when androidPath is blank; the material
                        // matches when both ids are non-null and equal. A throw from either call
                        // leaves routeMatch false and moves on to the base-name check.
                        if (!idMatch && !routeMatch) { try { String ownStableId = dataManager.generateStableId(materialPath); String pathToUse = (androidPath != null && !androidPath.trim().isEmpty()) ? androidPath : filePath; String returnedStableId = dataManager.generateStableId(pathToUse); if (ownStableId != null && returnedStableId != null && ownStableId.equals(returnedStableId)) routeMatch = true; } catch (Throwable ignored) {} }
                        if (!idMatch && !routeMatch && filePath != null) {
                            try {
                                String base = filePath;
                                int r = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
                                if (r >= 0 && r + 1 < base.length()) base = base.substring(r + 1);
                                // filePath is overwritten with its last segment, so everything
                                // below compares the base name only. Example: /home/u/talk.mp4
                                // becomes talk.mp4.
                                filePath = base;
                            } catch (Throwable ignored) {}
                            if (filePath != null) {
                                String cur = null;
                                if (materialPath != null && materialPath.startsWith("content://")) {
                                    cur = queryDisplayName(materialPath);
                                }
                                if (cur == null && materialPath != null) {
                                    int i = Math.max(materialPath.lastIndexOf('/'), materialPath.lastIndexOf('\\'));
                                    if (i >= 0 && i + 1 < materialPath.length()) cur = materialPath.substring(i + 1);
                                }
                                if (cur != null && cur.equals(filePath)) routeMatch = true;
                            }
                        }
                    } catch (Throwable ignored) {}
                    // Nothing matched: the reply belongs to another material and polishReqId stays
                    // as it was.
                    if (!idMatch && !routeMatch) return;
                    try { Log.d("MaterialDetail", "POLISH_RESULT matched: idMatched=" + idMatch + ", routeMatched=" + routeMatch); } catch (Throwable ignored) {}
                    // Only a non-blank polished text is rendered; the polish section, empty-state
                    // and placeholder views are adjusted so the text is visible even before the
                    // reload below.
                    if (ok && polished != null && !polished.trim().isEmpty()) {
                        try { Log.d("MaterialDetail", "Render polish len=" + polished.length()); } catch (Throwable ignored) {}
                        if (binding.tvPolishContent != null) {
                            binding.tvPolishContent.setVisibility(View.VISIBLE);
                            binding.tvPolishContent.setText(polished);
                        }
                        if (binding.tvPolishEmpty != null) binding.tvPolishEmpty.setVisibility(View.GONE);
                        if (binding.layoutPolish != null) binding.layoutPolish.setVisibility(View.VISIBLE);
                        if (binding.layoutEmptyState != null) binding.layoutEmptyState.setVisibility(View.GONE);
                        // Saving under materialPath lets later loads find the text by its path
                        // key, the second step of the polish lookup chain.
                        try { if (materialPath != null) dataManager.savePolish(materialPath, polished); } catch (Throwable ignored) {}
                        // 切换到润色Tab
                        try { defaultTabIndex = 2; } catch (Throwable ignored) {}
                        // selectTab runs while the listener from the last setupTabs is attached,
                        // so it also applies visibility; the reload that follows rebuilds the tabs
                        // with index 2 selected.
                        try { if (binding.tabs != null) binding.tabs.selectTab(binding.tabs.getTabAt(2)); } catch (Throwable ignored) {}
                        // 回显兜底
                        try { loadTranscriptionAndSummary(); } catch (Throwable ignored) {}
                    } else if (error != null) {
                        Toast.makeText(MaterialDetailActivity.this, getString(R.string.polish_failed_prefix) + error, Toast.LENGTH_SHORT).show();
                    }
                    // Any matched reply, success or failure, re-enables the button and clears
                    // polishReqId, so the 10-second runnable from sendPolishRequest finds no
                    // pending request and does nothing.
                    try { if (binding.btnPolishRequest != null) binding.btnPolishRequest.setEnabled(true); } catch (Throwable ignored) {}
                    polishReqId = null;
                } else if ("com.prilara.app.MATERIAL_UPDATED".equals(action) || "com.prilara.app.SUMMARY_SAVED".equals(action)) {
                    // 若为SUMMARY_SAVED，则刷新并直接返回
                    if ("com.prilara.app.SUMMARY_SAVED".equals(action)) {
                        loadTranscriptionAndSummary();
                        return;
                    }
                    // 路径过滤：要求filePath与当前路径匹配，否则按文件名匹配兜底
                    String updated = intent.getStringExtra("filePath");
                    // An update without a filePath cannot be tied to a material and is ignored.
                    if (updated == null) return;
                boolean match = (materialPath != null && materialPath.equals(updated));
                if (!match) {
                    try {
                        String cur = null;
                        if (materialPath != null) {
                            if (materialPath.startsWith("content://")) {
                                cur = queryDisplayName(materialPath);
                            }
                            if (cur == null) {
                                int i = Math.max(materialPath.lastIndexOf('/'), materialPath.lastIndexOf('\\'));
                                cur = (i >= 0 && i + 1 < materialPath.length()) ? materialPath.substring(i + 1) : materialPath;
                            }
                        }
                        String recvName = null;
                        if (updated.startsWith("content://")) {
                            recvName = queryDisplayName(updated);
                        }
                        if (recvName == null) {
                            int r = Math.max(updated.lastIndexOf('/'), updated.lastIndexOf('\\'));
                            recvName = (r >= 0 && r + 1 < updated.length()) ? updated.substring(r + 1) : updated;
                        }
                        if (cur != null && recvName != null && cur.equals(recvName)) match = true;
                    } catch (Throwable ignored) {}
                }
                // Only a matching update reloads, so broadcasts about other materials do not
                // redraw this screen.
                if (match) loadTranscriptionAndSummary();
            }
            } catch (Throwable ignored) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // setDefaultNightMode applies to every AppCompat activity in the process, not just
            // this one; the colours below are also set in code.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } catch (Throwable ignored) {}
        binding = ActivityMaterialDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // 强制浅色背景与黑色文字
        try {
            if (binding.getRoot() != null) binding.getRoot().setBackgroundColor(Color.WHITE);
            if (binding.tvTitle != null) binding.tvTitle.setTextColor(Color.BLACK);
            if (binding.tvTranscriptionContent != null) binding.tvTranscriptionContent.setTextColor(Color.BLACK);
            if (binding.tvSummaryContent != null) binding.tvSummaryContent.setTextColor(Color.BLACK);
            if (binding.tvPolishContent != null) binding.tvPolishContent.setTextColor(Color.BLACK);
            if (binding.tvTranscriptionNative != null) binding.tvTranscriptionNative.setTextColor(Color.BLACK);
            if (binding.tvSummaryNative != null) binding.tvSummaryNative.setTextColor(Color.BLACK);
        } catch (Throwable ignored) {}

        // The toolbar becomes the action bar, and its up arrow is handled in onOptionsItemSelected
        // by finishing the activity.
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.material_details);
        }

        // dataManager must exist before loadMaterialInfo, because that call ends in
        // loadTranscriptionAndSummary, which reads through it. setupClickListeners runs
        // afterwards, so materialType is already known when setupAudioIfNeeded decides whether to
        // show audio controls.
        dataManager = new MaterialDataManager(this);
        loadMaterialInfo();
        setupClickListeners();
    }

    @Override
    protected void onStart() {
        // The receiver is registered here and unregistered in onStop, so results arriving while
        // the activity is stopped are not delivered to it; the reload right after registration
        // reads whatever was stored in the meantime.
        super.onStart();
        try {
            // The filter covers exactly the four actions the receiver handles.
            IntentFilter filter = new IntentFilter("com.prilara.app.MATERIAL_UPDATED");
            filter.addAction("com.prilara.app.SUMMARY_SAVED");
            filter.addAction("com.prilara.app.TRANSLATE_RESULT");
            filter.addAction("com.prilara.app.POLISH_RESULT");
            // The flag overload exists from API 33. With RECEIVER_NOT_EXPORTED, broadcasts from
            // other apps are not delivered; before it, the app's signature permission keeps them out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(materialUpdatedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(materialUpdatedReceiver, filter, "com.prilara.app.permission.INTERNAL_BROADCAST", null);
            }
        } catch (Throwable ignored) {}
        try {
            // On first launch onCreate has already loaded once, so content loads twice; on
            // returning to this screen this is the call that refreshes it.
            loadTranscriptionAndSummary();
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // setIntent makes the new intent the one that loadMaterialInfo reads through
            // getIntent.
            setIntent(intent);
            // The player holds the previous material's audio; the next play tap prepares this one.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
                if (binding.btnPlayAudio != null) binding.btnPlayAudio.setText(getString(R.string.play));
            }
            // Reloads header and content for the new material. Click listeners from onCreate stay
            // attached and read materialPath and materialTitle when tapped, so they act on the new
            // material.
            loadMaterialInfo();
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onStop() {
        try {
            // unregisterReceiver throws when the receiver is not registered, for example when
            // registration failed in onStart; the catch lets super.onStop still run.
            unregisterReceiver(materialUpdatedReceiver);
        } catch (Throwable ignored) {}
        super.onStop();
    }

    private void loadMaterialInfo() {
        // Reads the extras, chooses a readable title, fills the header views, records the path in
        // preferences and then loads stored content. A null intent finishes the activity before
        // anything is read.
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        intent.getIntExtra(EXTRA_MATERIAL_ID, 0);
        String title = intent.getStringExtra(EXTRA_MATERIAL_TITLE);
        materialPath = intent.getStringExtra(EXTRA_MATERIAL_PATH);
        if (materialPath == null) {
            materialPath = intent.getStringExtra(EXTRA_MATERIAL_PATH);
        }
        if (title == null) {
            title = intent.getStringExtra(EXTRA_MATERIAL_TITLE);
        }
        // 标题为空或看起来像路径时，改用显示名/文件名
        try {
            String t = title == null ? "" : title;
            // A title is replaced when it is null, blank, or looks like a path: it contains a
            // slash, a backslash or a drive marker such as C:\. Example:
            // /storage/emulated/0/Download/a.mp3 becomes a.mp3, or the provider's display name for
            // a content URI. When no name can be derived the original title stays.
            boolean needsName = title == null || title.trim().isEmpty()
                    || t.contains(":\\") || t.contains("/") || t.contains("\\");
            if (needsName) {
                String name = null;
                if (materialPath != null && materialPath.startsWith("content://")) {
                    name = queryDisplayName(materialPath);
                }
                if (name == null && materialPath != null) {
                    int i = Math.max(materialPath.lastIndexOf('/'), materialPath.lastIndexOf('\\'));
                    if (i >= 0 && i + 1 < materialPath.length()) name = materialPath.substring(i + 1);
                }
                if (name != null && !name.trim().isEmpty()) {
                    title = name;
                }
            }
        } catch (Throwable ignored) {}
        // materialTitle keeps the chosen title; the name-based lookups and matching steps compare
        // it against file names.
        materialTitle = title;
        String type = intent.getStringExtra(EXTRA_MATERIAL_TYPE);
        if (type == null) {
            type = intent.getStringExtra(EXTRA_MATERIAL_TYPE);
        }
        materialType = type;
        try {
            // The requested tab is clamped into 0..2, so -1 gives 0 and 5 gives 2; a missing extra
            // gives 0.
            defaultTabIndex = Math.max(0, Math.min(2, intent.getIntExtra("default_tab_index", 0)));
        } catch (Throwable ignored) {}
        String tag = intent.getStringExtra(EXTRA_MATERIAL_TAG);
        String date = intent.getStringExtra(EXTRA_MATERIAL_DATE);
        String duration = intent.getStringExtra(EXTRA_MATERIAL_DURATION);
        // Size is a long extra that defaults to 0, and a non-positive size shows the unknown-size
        // text instead of calling formatFileSize.
        long size = intent.getLongExtra(EXTRA_MATERIAL_SIZE, 0L);

        binding.tvTitle.setText(title == null ? getString(R.string.unknown_material) : title);
        binding.tvDate.setText(date == null ? getString(R.string.unknown_time) : date);
        binding.tvDuration.setText(duration == null ? getString(R.string.unknown_duration) : duration);
        binding.tvTag.setText(tag == null ? getString(R.string.uncategorized) : tag);
        binding.tvContentType.setText(ContentTypeDetector.getContentTypeDisplayName(type));
        if (size > 0L) {
            binding.tvFileSize.setText(formatFileSize(size));
        } else {
            binding.tvFileSize.setText(getString(R.string.unknown_size));
        }
        setContentTypeIcon(type);
        try {
            // The current material's path is written under last_detail_material_path in the app's
            // private preferences; each load overwrites it.
            getSharedPreferences("vidspark_prefs", MODE_PRIVATE).edit()
                    .putString("last_detail_material_path", materialPath).apply();
        } catch (Throwable ignored) {}
        loadTranscriptionAndSummary();
    }

    private void setContentTypeIcon(String contentType) {
        // Only the exact lowercase strings text, audio, image and video get their own icons;
        // anything else, including null and mixed case such as Audio, gets the generic file icon.
        int iconRes;
        switch (contentType == null ? "" : contentType) {
            case "text":
                iconRes = R.drawable.ic_text;
                break;
            case "audio":
                iconRes = R.drawable.ic_audio;
                break;
            case "image":
                iconRes = R.drawable.ic_image;
                break;
            case "video":
                iconRes = R.drawable.ic_video;
                break;
            default:
                iconRes = R.drawable.ic_file;
                break;
        }
        binding.ivContentType.setImageResource(iconRes);
    }

    /**
     * Resolves three texts in turn, each through a chain of lookups that stops at the first
     * non-blank hit: transcription, then summary, then polish. When a fallback step finds text, it
     * is mirrored under the path key, the stable id and sometimes a name key, so the next load
     * finds it at the first steps. After rendering, it sets the empty state and rebuilds the tabs;
     * a null materialPath shows the empty state and skips all of this.
     */
    private void loadTranscriptionAndSummary() {
        if (materialPath == null) {
            showEmptyState();
            return;
        }

        String stableId = null;
        try {
            // The stable id is computed once and reused for the id-keyed reads of all three texts;
            // if generation throws it stays null and those reads are skipped.
            stableId = dataManager.generateStableId(materialPath);
        } catch (Throwable ignored) {}

        // 优先使用稳定ID读取转录
        String transcription = null;
        if (stableId != null) {
            try {
                transcription = dataManager.getTranscriptionById(stableId);
                if (transcription != null && !transcription.trim().isEmpty()) {
                    // 首次命中：镜像到路径键，保证后续直取
                    dataManager.mirrorTranscriptionToKey(materialPath, transcription);
                }
            } catch (Throwable ignored) {}
        }

        if (transcription == null || transcription.trim().isEmpty()) {
            // Second step: the text stored directly under the path string.
            transcription = dataManager.getTranscription(materialPath);
        }

        // 二次兜底：按文件名匹配（容忍不同URI形态）
        if (transcription == null || transcription.trim().isEmpty()) {
            if (materialPath != null) {
                // nameForLookup is the provider display name for a content URI, or the URI string
                // itself when that query returns null; for other paths it is File.getName, the
                // text after the last slash.
                String nameForLookup = null;
                String byName = null;
                try {
                    if (materialPath.startsWith("content://")) {
                        nameForLookup = queryDisplayName(materialPath);
                        if (nameForLookup == null) nameForLookup = materialPath;
                    } else {
                        nameForLookup = new java.io.File(materialPath).getName();
                    }
                    byName = dataManager.findTranscriptionByFileName(nameForLookup);
                } catch (Throwable ignored) {}
                if (byName != null && !byName.trim().isEmpty()) {
                    // 镜像保证后续直取，并写入稳定ID与MediaStore ID键
                    try {
                        dataManager.mirrorTranscriptionToKey(materialPath, byName);
                        String sid = dataManager.generateStableId(materialPath);
                        if (sid != null) dataManager.mirrorTranscriptionToId(sid, byName);
                        if (nameForLookup != null) {
                            dataManager.mirrorTranscriptionIdToMediaStoreByName(nameForLookup, byName);
                        }
                    } catch (Throwable ignored) {}
                    transcription = byName;
                }
            }
        }

        // 三次兜底：从SummaryStore按文件名匹配录音回退
        if (transcription == null || transcription.trim().isEmpty()) {
            try {
                // SummaryStore records are matched by file name against materialTitle or the
                // path's last segment; a hit is mirrored under the path key and the stable id.
                String fromStore = fetchTranscriptionFromSummaryStore();
                if (fromStore != null && !fromStore.trim().isEmpty()) {
                    transcription = fromStore;
                    try {
                        if (materialPath != null) {
                            dataManager.mirrorTranscriptionToKey(materialPath, transcription);
                            String sid = dataManager.generateStableId(materialPath);
                            if (sid != null) dataManager.mirrorTranscriptionToId(sid, transcription);
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }

        if (transcription == null || transcription.trim().isEmpty()) {
            if (materialPath != null) {
                // 四次兜底：按显示名定位MediaStore视频ID并读取绑定的转录
                try {
                    // The name tried against MediaStore is the display name, then materialTitle,
                    // then the last path segment. Only the newest video row with exactly that
                    // display name is used (date_added DESC, first row), and its content URI
                    // string is the key passed to getTranscription.
                    String name = null;
                    if (materialPath.startsWith("content://")) {
                        name = queryDisplayName(materialPath);
                    }
                    if (name == null && materialTitle != null) name = materialTitle;
                    if (name == null) {
                        int i = Math.max(materialPath.lastIndexOf('/'), materialPath.lastIndexOf('\\'));
                        if (i >= 0 && i + 1 < materialPath.length()) name = materialPath.substring(i + 1);
                    }
                    if (name != null) {
                        try (Cursor c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                new String[]{"_id", "_display_name"}, "_display_name = ?", new String[]{name},
                                "date_added DESC")) {
                            if (c != null && c.moveToFirst()) {
                                long id = c.getLong(c.getColumnIndex("_id"));
                                Uri itemUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                                String byId = dataManager.getTranscription(itemUri.toString());
                                if (byId != null && !byId.trim().isEmpty()) {
                                    transcription = byId;
                                    try {
                                        dataManager.mirrorTranscriptionToKey(materialPath, byId);
                                        String sid = dataManager.generateStableId(materialPath);
                                        if (sid != null) dataManager.mirrorTranscriptionToId(sid, byId);
                                        dataManager.mirrorTranscriptionIdToMediaStoreByName(name, byId);
                                    } catch (Throwable ignored) {}
                                }
                            }
                        }
                    }
                } catch (Throwable ignore) {}

                // 五次兜底：去掉扩展名后按文件名匹配
                if (transcription == null || transcription.trim().isEmpty()) {
                    String baseName = null;
                    String byName = null;
                    try {
                        String title = materialTitle;
                        if (title == null || title.isEmpty()) {
                            int i = Math.max(materialPath.lastIndexOf('/'), materialPath.lastIndexOf('\\'));
                            title = (i >= 0 && i + 1 < materialPath.length()) ? materialPath.substring(i + 1) : materialPath;
                        }
                        if (title != null) {
                            // The regex removes the last dot and everything after it, so
                            // talk.final.mp4 becomes talk.final, while a name without a dot is
                            // unchanged.
                            baseName = title.replaceAll("\\.[^.]*$", "");
                            byName = dataManager.findTranscriptionByFileName(baseName);
                        }
                    } catch (Throwable ignored) {}
                    if (byName != null && !byName.trim().isEmpty()) {
                        try {
                            dataManager.mirrorTranscriptionToKey(materialPath, byName);
                            String sid = dataManager.generateStableId(materialPath);
                            if (sid != null) dataManager.mirrorTranscriptionToId(sid, byName);
                            String mirrorName = baseName;
                            // The name key is written under materialTitle when there is one,
                            // otherwise under the extension-less name that found the text.
                            if (materialTitle != null && !materialTitle.trim().isEmpty()) mirrorName = materialTitle;
                            if (mirrorName != null) {
                                dataManager.mirrorTranscriptionIdToMediaStoreByName(mirrorName, byName);
                            }
                        } catch (Throwable ignored) {}
                        transcription = byName;
                    }
                }

                // 向PC端请求同步转录（每个材料只请求一次）
                try {
                    // The PC is asked for a transcription at most once per path: the flag key is
                    // built from materialPath.hashCode() and set only after a message was handed
                    // to a non-null service. This block sits inside the empty check made before
                    // the MediaStore step, so it runs even when the extension-less lookup just
                    // above found a transcription.
                    SharedPreferences prefs = getSharedPreferences("vidspark_prefs", MODE_PRIVATE);
                    String reqKey = "pc_req_transcription_" + materialPath.hashCode();
                    if (!prefs.getBoolean(reqKey, false)) {
                        String fileName = null;
                        try {
                            fileName = new File(materialPath).getName();
                        } catch (Throwable ignored) {}
                        JSONObject req = new JSONObject();
                        req.put("type", "request-transcription");
                        req.put("filePath", materialPath);
                        if (fileName != null) req.put("fileName", fileName);
                        req.put("timestamp", System.currentTimeMillis());
                        WebRTCService service = WebRTCService.getOrCreate(this, null);
                        if (service != null) {
                            service.sendMessage(req.toString());
                            Toast.makeText(this, getString(R.string.requested_pc_sync_transcription), Toast.LENGTH_SHORT).show();
                            prefs.edit().putBoolean(reqKey, true).apply();
                        }
                    }
                } catch (Throwable ignored) {}
            }
        }

        // 最终兜底：再次从SummaryStore读取
        if (transcription == null || transcription.trim().isEmpty()) {
            try {
                // Last step repeats the SummaryStore read; on a hit it mirrors only the path key.
                String fromStore = fetchTranscriptionFromSummaryStore();
                if (fromStore != null && !fromStore.trim().isEmpty()) {
                    try {
                        if (materialPath != null) dataManager.mirrorTranscriptionToKey(materialPath, fromStore);
                    } catch (Throwable ignored) {}
                    transcription = fromStore;
                }
            } catch (Throwable ignored) {}
        }

        // 对转录文本进行清洗：去除尾部的“摘要：...”整段
        String cleanTranscription = sanitizeTranscription(transcription);
        // Chapters are rendered only when a transcription remains after cleaning; otherwise the
        // chapter section is hidden together with the text.
        if (cleanTranscription != null && !cleanTranscription.trim().isEmpty()) {
            binding.layoutTranscription.setVisibility(View.VISIBLE);
            binding.tvTranscriptionContent.setText(cleanTranscription);
            binding.tvTranscriptionContent.setVisibility(View.VISIBLE);
            binding.tvTranscriptionEmpty.setVisibility(View.GONE);
            renderChapters();
        } else {
            binding.layoutTranscription.setVisibility(View.VISIBLE);
            binding.tvTranscriptionContent.setVisibility(View.GONE);
            binding.tvTranscriptionEmpty.setVisibility(View.VISIBLE);
            if (binding.sectionChapters != null) binding.sectionChapters.setVisibility(View.GONE);
            if (binding.llChaptersContainer != null) binding.llChaptersContainer.setVisibility(View.GONE);
        }

        // 摘要：优先稳定ID
        String summary = null;
        if (stableId != null) {
            try {
                // A summary found by stable id is mirrored under the path key, the stable id and a
                // name: the display name for a content URI, else the last path segment, else the
                // whole path.
                summary = dataManager.getSummaryById(stableId);
                if (summary != null && !summary.trim().isEmpty()) {
                    dataManager.mirrorSummaryToKey(materialPath, summary);
                    String sid = dataManager.generateStableId(materialPath);
                    if (sid != null) dataManager.mirrorSummaryToId(sid, summary);
                    String name = null;
                    if (materialPath != null) {
                        if (materialPath.startsWith("content://")) {
                            name = queryDisplayName(materialPath);
                        }
                        if (name == null) {
                            int i = Math.max(materialPath.lastIndexOf('/'), materialPath.lastIndexOf('\\'));
                            name = (i >= 0 && i + 1 < materialPath.length()) ? materialPath.substring(i + 1) : materialPath;
                        }
                    }
                    if (name != null) dataManager.mirrorSummaryIdToMediaStoreByName(name, summary);
                }
            } catch (Throwable ignored) {}
        }

        if (summary == null || summary.trim().isEmpty()) {
            // Second step reads the summary stored under the path string.
            summary = dataManager.getSummary(materialPath);
        }
        // 过滤占位摘要（如“完成”或过短文本）
        if (summary != null) {
            String trimmed = summary.trim();
            // Placeholder summaries are dropped so the later lookups still run: the exact text 完成
            // or anything shorter than three characters after trimming, such as ok. Results of the
            // fallbacks below do not pass through this filter.
            if ("完成".equals(trimmed) || trimmed.length() < 3) {
                summary = null;
            }
        }

        // 按文件名匹配摘要
        if (summary == null || summary.trim().isEmpty()) {
            if (materialPath != null) {
                String nameForLookup = null;
                String byName = null;
                try {
                    if (materialPath.startsWith("content://")) {
                        nameForLookup = queryDisplayName(materialPath);
                        if (nameForLookup == null) nameForLookup = materialPath;
                    } else {
                        nameForLookup = new File(materialPath).getName();
                    }
                    // Same name rule as the transcription lookup: display name, URI string, or
                    // File.getName.
                    byName = dataManager.findSummaryByFileName(nameForLookup);
                } catch (Throwable ignored) {}
                if (byName != null && !byName.trim().isEmpty()) {
                    try {
                        dataManager.mirrorSummaryToKey(materialPath, byName);
                        String sid = dataManager.generateStableId(materialPath);
                        if (sid != null) dataManager.mirrorSummaryToId(sid, byName);
                        if (nameForLookup != null) dataManager.mirrorSummaryIdToMediaStoreByName(nameForLookup, byName);
                    } catch (Throwable ignored) {}
                    summary = byName;
                }
            }
        }

        // 按显示名定位MediaStore视频ID读取摘要
        if (summary == null || summary.trim().isEmpty()) {
            if (materialPath != null) {
                try {
                    // Same MediaStore step as for the transcription: newest video with the chosen
                    // display name, read by its content URI string.
                    String name = null;
                    if (materialPath.startsWith("content://")) {
                        name = queryDisplayName(materialPath);
                    }
                    if (name == null && materialTitle != null) name = materialTitle;
                    if (name == null) {
                        int i = Math.max(materialPath.lastIndexOf('/'), materialPath.lastIndexOf('\\'));
                        if (i >= 0 && i + 1 < materialPath.length()) name = materialPath.substring(i + 1);
                    }
                    if (name != null) {
                        try (Cursor c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                new String[]{"_id", "_display_name"}, "_display_name = ?", new String[]{name},
                                "date_added DESC")) {
                            if (c != null && c.moveToFirst()) {
                                long id = c.getLong(c.getColumnIndex("_id"));
                                Uri itemUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                                String byId = dataManager.getSummary(itemUri.toString());
                                if (byId != null && !byId.trim().isEmpty()) {
                                    summary = byId;
                                    try {
                                        dataManager.mirrorSummaryToKey(materialPath, byId);
                                        String sid = dataManager.generateStableId(materialPath);
                                        if (sid != null) dataManager.mirrorSummaryToId(sid, byId);
                                        dataManager.mirrorSummaryIdToMediaStoreByName(name, byId);
                                    } catch (Throwable ignored) {}
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }
        }

        // 去掉扩展名后按文件名匹配摘要
        if (summary == null || summary.trim().isEmpty()) {
            // The extension-less lookup uses materialTitle, or the last path segment when the
            // title is empty; a hit is mirrored under the path key only.
            String byName = null;
            try {
                String title = materialTitle;
                if (title == null || title.isEmpty()) {
                    int i = Math.max(materialPath.lastIndexOf('/'), materialPath.lastIndexOf('\\'));
                    title = (i >= 0 && i + 1 < materialPath.length()) ? materialPath.substring(i + 1) : materialPath;
                }
                if (title != null) {
                    String baseName = title.replaceAll("\\.[^.]*$", "");
                    byName = dataManager.findSummaryByFileName(baseName);
                }
            } catch (Throwable ignored) {}
            if (byName != null && !byName.trim().isEmpty()) {
                try {
                    dataManager.mirrorSummaryToKey(materialPath, byName);
                } catch (Throwable ignored) {}
                summary = byName;
            }
        }

        // 若主数据源未命中摘要，从SummaryStore按文件名兜底
        if (summary == null || summary.trim().isEmpty()) {
            String fromStore = null;
            try {
                // A SummaryStore hit is mirrored under both the path key and the stable id, each
                // in its own try so one failure does not skip the other.
                fromStore = fetchSummaryFromSummaryStore();
            } catch (Throwable ignore) {}
            if (fromStore != null && !fromStore.trim().isEmpty()) {
                if (materialPath != null) {
                    try {
                        dataManager.mirrorSummaryToKey(materialPath, fromStore);
                    } catch (Throwable ignored) {}
                    try {
                        String sid = dataManager.generateStableId(materialPath);
                        if (sid != null) dataManager.mirrorSummaryToId(sid, fromStore);
                    } catch (Throwable ignored) {}
                }
                summary = fromStore;
            }
        }

        // 转录与摘要均缺失时，向PC端请求结果
        boolean noTranscription = cleanTranscription == null || cleanTranscription.trim().isEmpty();
        boolean noSummary = summary == null || summary.trim().isEmpty();
        if (noTranscription && noSummary && materialPath != null) {
            String fileName = null;
            try {
                fileName = new File(materialPath).getName();
            } catch (Throwable ignored) {}
            try {
                JSONObject req = new JSONObject();
                req.put("type", "request-result");
                req.put("filePath", materialPath);
                if (fileName != null) req.put("fileName", fileName);
                req.put("timestamp", System.currentTimeMillis());
                WebRTCService service = WebRTCService.getOrCreate(this, null);
                if (service != null) {
                    service.sendMessage(req.toString());
                }
            } catch (Throwable ignored) {}
        }

        // The summary section is made visible in both branches; only the content and placeholder
        // views switch, and setupTabs then decides which section is actually shown.
        if (summary != null && !summary.trim().isEmpty()) {
            binding.layoutSummary.setVisibility(View.VISIBLE);
            binding.tvSummaryContent.setText(summary);
            binding.tvSummaryContent.setVisibility(View.VISIBLE);
            binding.tvSummaryEmpty.setVisibility(View.GONE);
        } else {
            binding.layoutSummary.setVisibility(View.VISIBLE);
            binding.tvSummaryContent.setVisibility(View.GONE);
            binding.tvSummaryEmpty.setVisibility(View.VISIBLE);
        }

        // 润色：稳定ID -> 路径 -> 文件名
        String polish = null;
        // Polish is read by stable id, then by path, then by display or file name; a name hit is
        // mirrored to the path key only.
        if (stableId != null) {
            try {
                polish = dataManager.getPolishById(stableId);
                try {
                    Log.d("MaterialDetail", "loadT&S polish(byId) len=" + (polish == null ? 0 : polish.length()) + ", sid=" + stableId);
                } catch (Throwable ignored) {}
            } catch (Throwable ignored) {}
        }
        if (polish == null || polish.trim().isEmpty()) {
            try {
                polish = dataManager.getPolish(materialPath);
                Log.d("MaterialDetail", "loadT&S polish(byPath) len=" + (polish == null ? 0 : polish.length()));
            } catch (Throwable ignored) {}
        }
        if (polish == null || polish.trim().isEmpty()) {
            if (materialPath != null) {
                String nameForLookup = null;
                String byName = null;
                try {
                    if (materialPath.startsWith("content://")) {
                        nameForLookup = queryDisplayName(materialPath);
                        if (nameForLookup == null) nameForLookup = materialPath;
                    } else {
                        nameForLookup = new File(materialPath).getName();
                    }
                    byName = dataManager.findPolishByFileName(nameForLookup);
                } catch (Throwable ignored) {}
                if (byName != null && !byName.trim().isEmpty()) {
                    try {
                        Log.d("MaterialDetail", "loadT&S polish(byName) len=" + byName.length() + ", fileName=" + nameForLookup);
                    } catch (Throwable ignored) {}
                    try {
                        dataManager.mirrorPolishToKey(materialPath, byName);
                    } catch (Throwable ignored) {}
                    polish = byName;
                }
            }
        }

        // 润色展示（按有无切换空态）
        binding.layoutPolish.setVisibility(View.VISIBLE);
        if (polish != null && !polish.trim().isEmpty()) {
            binding.tvPolishContent.setText(polish);
            binding.tvPolishContent.setVisibility(View.VISIBLE);
            binding.tvPolishEmpty.setVisibility(View.GONE);
        } else {
            binding.tvPolishContent.setVisibility(View.GONE);
            binding.tvPolishEmpty.setVisibility(View.VISIBLE);
        }

        // The empty state shows only when all three texts are blank after the lookups;
        // applyTabVisibility recomputes it from view visibility right after.
        boolean hasContent = (cleanTranscription != null && !cleanTranscription.trim().isEmpty()) ||
                (summary != null && !summary.trim().isEmpty()) ||
                (polish != null && !polish.trim().isEmpty());
        binding.layoutEmptyState.setVisibility(hasContent ? View.GONE : View.VISIBLE);

        // Tabs are rebuilt last, so applyTabVisibility sees the final visibility of the three
        // content views.
        setupTabs(cleanTranscription, summary);
    }

    /**
     * Rebuilds all three tabs on every load. The selection is made before this call's listener is
     * added, so visibility is applied directly after selecting. The previous load's listener is
     * removed first, and the tab the user picked is kept in defaultTabIndex for the next load.
     */
    private void setupTabs(String transcription, String summary) {
        TabLayout tabs = binding.tabs;
        if (tabs == null) return;
        tabs.removeAllTabs();
        tabs.clearOnTabSelectedListeners();
        TabLayout.Tab transcriptionTab = tabs.newTab().setText(R.string.transcription);
        TabLayout.Tab summaryTab = tabs.newTab().setText(R.string.summary);
        TabLayout.Tab polishTab = tabs.newTab().setText(R.string.polish_content);
        tabs.addTab(transcriptionTab);
        tabs.addTab(summaryTab);
        tabs.addTab(polishTab);
        int index = Math.max(0, Math.min(2, defaultTabIndex));
        tabs.selectTab(tabs.getTabAt(index));
        applyTabVisibility(index);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Remembering the position lets the next rebuild, after a broadcast or onStart,
                // keep the tab the user chose.
                defaultTabIndex = tab.getPosition();
                applyTabVisibility(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Shows one section layout for the position: 0 transcription, 1 summary, any other value
     * polish. The empty-state view is then derived from whether each content text view is visible,
     * so this must run after loadTranscriptionAndSummary has set those views.
     */
    private void applyTabVisibility(int position) {
        if (position == 0) {
            binding.layoutTranscription.setVisibility(View.VISIBLE);
            binding.layoutSummary.setVisibility(View.GONE);
            binding.layoutPolish.setVisibility(View.GONE);
        } else if (position == 1) {
            binding.layoutTranscription.setVisibility(View.GONE);
            binding.layoutSummary.setVisibility(View.VISIBLE);
            binding.layoutPolish.setVisibility(View.GONE);
        } else {
            binding.layoutTranscription.setVisibility(View.GONE);
            binding.layoutSummary.setVisibility(View.GONE);
            binding.layoutPolish.setVisibility(View.VISIBLE);
        }
        // Reading visibility rather than text makes the empty state follow what the last load
        // chose to display.
        boolean noTranscription = binding.tvTranscriptionContent.getVisibility() != View.VISIBLE;
        boolean noSummary = binding.tvSummaryContent.getVisibility() != View.VISIBLE;
        boolean noPolish = binding.tvPolishContent.getVisibility() != View.VISIBLE;
        binding.layoutEmptyState.setVisibility(noTranscription && noSummary && noPolish ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the chapter list from dataManager.getChapters(materialPath): each chapter becomes a
     * row with its time formatted by formatMs and its label or a numbered fallback. Existing rows
     * are removed first, so repeated loads do not duplicate them. A null or empty list hides the
     * section, and any throw leaves the views as they were.
     */
    private void renderChapters() {
        try {
            List<MaterialDataManager.Chapter> chapters = dataManager.getChapters(materialPath);
            if (chapters != null && !chapters.isEmpty()) {
                if (binding.sectionChapters != null) binding.sectionChapters.setVisibility(View.VISIBLE);
                if (binding.llChaptersContainer != null) {
                    binding.llChaptersContainer.removeAllViews();
                    binding.llChaptersContainer.setVisibility(View.VISIBLE);
                    if (binding.tvChapterCount != null) {
                        binding.tvChapterCount.setText(getString(R.string.chapters_count_format, chapters.size()));
                    }
                    for (int i = 0; i < chapters.size(); i++) {
                        MaterialDataManager.Chapter chapter = chapters.get(i);
                        LinearLayout row = new LinearLayout(this);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setPadding(0, dp(6), 0, dp(6));
                        TextView timeView = new TextView(this);
                        timeView.setTextColor(getColorCompat(R.color.primary));
                        timeView.setTextSize(13f);
                        timeView.setText(formatMs(chapter.tsMs));
                        timeView.setPadding(0, 0, dp(12), 0);
                        TextView labelView = new TextView(this);
                        labelView.setTextColor(getColorCompat(R.color.text_primary));
                        labelView.setTextSize(14f);
                        // The fallback number is 1-based: the third chapter without a label gets
                        // number 3.
                        labelView.setText(chapter.label != null && !chapter.label.trim().isEmpty() ? chapter.label
                                : getString(R.string.chapter_label_fallback_format, i + 1));
                        row.addView(timeView);
                        row.addView(labelView);
                        // 点击复制章节
                        row.setOnClickListener(v -> {
                            // The copied text is the time and label joined by two spaces, for
                            // example 01:05  Intro.
                            String text = timeView.getText() + "  " + labelView.getText();
                            copyToClipboard(getString(R.string.chapter), text);
                            Toast.makeText(this, getString(R.string.chapter_copied), Toast.LENGTH_SHORT).show();
                        });
                        binding.llChaptersContainer.addView(row);
                    }
                }
            } else {
                if (binding.sectionChapters != null) binding.sectionChapters.setVisibility(View.GONE);
                if (binding.llChaptersContainer != null) binding.llChaptersContainer.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Converts dp to pixels with the display density and rounds: at a density of 2.75, dp(6) =
     * round(16.5) = 17.
     */
    private int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    /**
     * Falls back to a fixed opaque colour when the resource lookup throws.
     */
    private int getColorCompat(int colorRes) {
        try {
            return ContextCompat.getColor(this, colorRes);
        } catch (Throwable e) {
            return 0xFF333333;
        }
    }

    /**
     * Used only when there is no path; it hides transcription and summary but leaves the polish
     * layout and the tabs as they were.
     */
    private void showEmptyState() {
        binding.layoutTranscription.setVisibility(View.GONE);
        binding.layoutSummary.setVisibility(View.GONE);
        binding.layoutEmptyState.setVisibility(View.VISIBLE);
    }

    /**
     * Wires the buttons once per activity instance. Copy and share read straight from dataManager
     * by path, so they see only text stored under the path key, and they copy the raw
     * transcription, including any trailing summary paragraph that sanitizeTranscription removes
     * on screen. Buttons that are null-checked are treated as optional in the layout.
     */
    private void setupClickListeners() {
        binding.btnCopyTranscription.setOnClickListener(v -> {
            String transcription = dataManager.getTranscription(materialPath);
            if (transcription != null && !transcription.trim().isEmpty()) {
                copyToClipboard(getString(R.string.transcription_content), transcription);
                Toast.makeText(this, getString(R.string.copied_transcription_to_clipboard), Toast.LENGTH_SHORT).show();
            }
        });
        if (binding.btnExportSrt != null) {
            binding.btnExportSrt.setOnClickListener(v -> exportSubtitle("srt"));
        }
        if (binding.btnExportAss != null) {
            binding.btnExportAss.setOnClickListener(v -> exportSubtitle("ass"));
        }
        binding.btnCopySummary.setOnClickListener(v -> {
            String summary = dataManager.getSummary(materialPath);
            if (summary != null && !summary.trim().isEmpty()) {
                copyToClipboard(getString(R.string.summary_content), summary);
                Toast.makeText(this, getString(R.string.copied_summary_to_clipboard), Toast.LENGTH_SHORT).show();
            }
        });
        binding.btnShare.setOnClickListener(v -> shareContent());
        if (binding.btnReprocess != null) {
            binding.btnReprocess.setVisibility(View.GONE);
        }
        if (binding.btnPolishRequest != null) {
            binding.btnPolishRequest.setOnClickListener(v -> {
                try {
                    // The button is disabled before sending; sendPolishRequest re-enables it on
                    // failure, the receiver on a matching reply, and a 10-second runnable while a
                    // polish request is still pending.
                    binding.btnPolishRequest.setEnabled(false);
                } catch (Throwable ignored) {}
                // 显示等待PC润色的提示
                try {
                    if (binding.tvPolishContent != null) binding.tvPolishContent.setVisibility(View.GONE);
                    if (binding.tvPolishEmpty != null) {
                        // This waiting text replaces the placeholder's text for the rest of this
                        // activity's life; later loads only toggle its visibility.
                        binding.tvPolishEmpty.setText(getString(R.string.waiting_pc_polish));
                        binding.tvPolishEmpty.setVisibility(View.VISIBLE);
                    }
                } catch (Throwable ignored) {}
                sendPolishRequest();
            });
        }
        if (binding.btnOptimizeSubtitle != null) {
            binding.btnOptimizeSubtitle.setOnClickListener(v -> {
                try {
                    String fileName;
                    // The name sent is materialTitle, else the display name of a content URI, else
                    // File.getName of the path; it may end up null.
                    if (materialTitle != null && !materialTitle.trim().isEmpty()) {
                        fileName = materialTitle;
                    } else if (materialPath != null) {
                        if (materialPath.startsWith("content://")) {
                            fileName = queryDisplayName(materialPath);
                        } else {
                            try {
                                fileName = new File(materialPath).getName();
                            } catch (Throwable e) {
                                fileName = null;
                            }
                        }
                    } else {
                        fileName = null;
                    }
                    WebRTCService service = WebRTCService.getOrCreate(this, null);
                    // A request needs a service and a non-blank path; otherwise the unable toast
                    // is shown and nothing is sent.
                    if (service != null && materialPath != null && !materialPath.trim().isEmpty()) {
                        service.requestSubtitleExtract(materialPath, fileName, null);
                        Toast.makeText(this, getString(R.string.optimize_subtitle_request_sent), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(this, getString(R.string.optimize_unable_invalid_or_service), Toast.LENGTH_SHORT).show();
                } catch (Throwable e) {
                    Toast.makeText(this, getString(R.string.optimize_request_failed_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (binding.btnTranslateTranscription != null) {
            // Each translate button sends the text currently held by its section's main text view,
            // so the transcription sent is the cleaned one shown on screen, not the stored raw
            // text.
            binding.btnTranslateTranscription.setOnClickListener(v -> sendTranslateRequest("transcription",
                    safeGetText(binding.tvTranscriptionContent)));
        }
        if (binding.btnTranslateSummary != null) {
            binding.btnTranslateSummary.setOnClickListener(v -> sendTranslateRequest("summary",
                    safeGetText(binding.tvSummaryContent)));
        }
        if (binding.btnTranslatePolish != null) {
            binding.btnTranslatePolish.setOnClickListener(v -> sendTranslateRequest("polish",
                    safeGetText(binding.tvPolishContent)));
        }
        setupAudioIfNeeded();
    }

    /**
     * Audio controls appear when materialType contains audio in any case, or, when the type is
     * null, when the resolver reports an audio/ MIME type for the path. A non-null type without
     * audio is final; the MIME type is asked only when the type is null. Failures are logged and
     * leave the controls hidden.
     */
    private void setupAudioIfNeeded() {
        try {
            String type = materialType != null ? materialType.toLowerCase() : null;
            boolean isAudio;
            if (type != null) {
                isAudio = type.contains("audio");
            } else if (materialPath != null) {
                try {
                    String mime = getContentResolver().getType(Uri.parse(materialPath));
                    isAudio = mime != null && mime.startsWith("audio/");
                } catch (Throwable e) {
                    isAudio = false;
                }
            } else {
                isAudio = false;
            }
            if (!isAudio) return;
            if (binding.layoutAudioControls != null) {
                binding.layoutAudioControls.setVisibility(View.VISIBLE);
            }
            if (binding.btnPlayAudio != null) {
                binding.btnPlayAudio.setVisibility(View.VISIBLE);
                binding.btnPlayAudio.setOnClickListener(v -> togglePlayAudio());
            }
            if (binding.btnTranscribeAudio != null) {
                binding.btnTranscribeAudio.setVisibility(View.VISIBLE);
                binding.btnTranscribeAudio.setOnClickListener(v -> startAsrForAudio());
            }
        } catch (Throwable e) {
            Log.w("MaterialDetail", "setupAudioIfNeeded failed: " + e.getMessage());
        }
    }

    /**
     * For a content URI, returns the _id of the first row that URI resolves to. Otherwise, or when
     * that yields nothing, it looks up the newest row in the external video collection whose
     * display name equals the title, or the last path segment when the title is blank. Only the
     * video collection is searched by name, and every error returns null.
     */
    private String resolveMediaStoreId(String path, String title) {
        try {
            if (path != null && path.startsWith("content://")) {
                try (Cursor c = getContentResolver().query(Uri.parse(path), new String[]{"_id"}, null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        return String.valueOf(c.getLong(c.getColumnIndexOrThrow("_id")));
                    }
                }
            }
            String name = title;
            if ((name == null || name.trim().isEmpty()) && path != null) {
                int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
                if (i >= 0 && i + 1 < path.length()) name = path.substring(i + 1);
            }
            if (name != null) {
                try (Cursor c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{"_id", "_display_name"}, "_display_name = ?", new String[]{name},
                        "date_added DESC")) {
                    if (c != null && c.moveToFirst()) {
                        return String.valueOf(c.getLong(c.getColumnIndexOrThrow("_id")));
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * The first tap builds a player for materialPath and prepares it with the synchronous
     * prepare(), so the source is ready before start. Later taps toggle between start and pause on
     * the same player, and the button label follows the state, returning to the play label when
     * playback completes.
     */
    private void togglePlayAudio() {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(player -> {
                    if (binding.btnPlayAudio != null) binding.btnPlayAudio.setText(getString(R.string.play));
                });
                if (materialPath == null) {
                    Toast.makeText(this, getString(R.string.invalid_audio_path), Toast.LENGTH_SHORT).show();
                    return;
                }
                mediaPlayer.setDataSource(this, Uri.parse(materialPath));
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                mediaPlayer.prepare();
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                if (binding.btnPlayAudio != null) binding.btnPlayAudio.setText(getString(R.string.play));
            } else {
                mediaPlayer.start();
                if (binding.btnPlayAudio != null) binding.btnPlayAudio.setText(getString(R.string.pause));
            }
        } catch (Throwable e) {
            // A player that failed is dropped, so the next tap prepares a new one.
            if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
            Toast.makeText(this, getString(R.string.play_failed_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads the audio file to the PC side for speech recognition. A task id asraudio-<millis> is
     * registered with WebRTCService together with the path and title, and the same id is set on a
     * new FileTransferService for its next transfer before sendVideoFile starts. The callbacks
     * only show toasts; progress and replies are ignored.
     */
    private void startAsrForAudio() {
        try {
            if (materialPath == null || materialPath.trim().isEmpty()) {
                Toast.makeText(this, getString(R.string.invalid_audio_path), Toast.LENGTH_SHORT).show();
                return;
            }
            String title = materialTitle;
            if (title == null || title.isEmpty()) {
                // When the title is empty the provider's display name is queried; for a plain file
                // path the query fails quietly and the title stays as it was.
                try (Cursor c = getContentResolver().query(Uri.parse(materialPath),
                        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        title = c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    }
                } catch (Throwable ignored) {}
            }
            WebRTCService service = WebRTCService.getOrCreate(this, null);
            service.connectIfNeeded();
            String taskId = "asraudio-" + System.currentTimeMillis();
            service.registerPendingAsrUpload(taskId, materialPath, title);
            FileTransferService transferService = new FileTransferService(getApplicationContext(), service);
            transferService.setTaskIdForNextTransfer(taskId);
            FileTransferService.FileTransferCallback callback = new FileTransferService.FileTransferCallback() {
                @Override
                public void onTransferStart(String fileName, long fileSize) {
                    try {
                        Toast.makeText(MaterialDetailActivity.this,
                                getString(R.string.asr_upload_start_prefix) + fileName, Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) {}
                }

                @Override
                public void onComplete() {
                    try {
                        Toast.makeText(MaterialDetailActivity.this,
                                getString(R.string.asr_upload_complete), Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) {}
                }

                @Override
                public void onError(String message) {
                    try {
                        Toast.makeText(MaterialDetailActivity.this,
                                getString(R.string.upload_failed_prefix) + message, Toast.LENGTH_LONG).show();
                    } catch (Throwable ignored) {}
                }

                @Override
                public void onProgress(int sent, int total) {
                }

                @Override
                public void onReplyReceived(String reply) {
                }
            };
            transferService.sendVideoFile(materialPath, callback);
        } catch (Throwable e) {
            Toast.makeText(this, getString(R.string.start_asr_failed_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void copyToClipboard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * Builds plain text from the title shown on screen plus the transcription and summary stored
     * under the path key, each added only when non-blank, and hands it to the system share
     * chooser.
     */
    private void shareContent() {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.share_material_prefix)).append(binding.tvTitle.getText()).append("\n\n");
        String transcription = dataManager.getTranscription(materialPath);
        if (transcription != null && !transcription.trim().isEmpty()) {
            sb.append(getString(R.string.transcription_content)).append(":\n").append(transcription).append("\n\n");
        }
        String summary = dataManager.getSummary(materialPath);
        if (summary != null && !summary.trim().isEmpty()) {
            sb.append(getString(R.string.summary_content)).append(":\n").append(summary).append("\n\n");
        }
        if (sb.length() > 0) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            startActivity(Intent.createChooser(shareIntent, getString(R.string.choose_share_target)));
        } else {
            Toast.makeText(this, getString(R.string.nothing_to_share), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Divides by 1024 until the value drops below 1024 or GB is reached, printing one decimal.
     * Example: 1,572,864 bytes → 1536.0 KB → 1.5 MB; 2 TB stays in GB as 2048.0 GB. String.format
     * uses the default locale, so the decimal separator follows it.
     */
    private String formatFileSize(long bytes) {
        if (bytes <= 0L) return "0 B";
        String[] units = new String[]{"B", "KB", "MB", "GB"};
        int unitIndex = 0;
        double size = bytes;
        while (size >= 1024.0 && unitIndex < units.length - 1) {
            size /= 1024.0;
            unitIndex++;
        }
        return String.format("%.1f %s", size, units[unitIndex]);
    }

    /**
     * Negative values become 0, and the hour field appears only when non-zero: 3,725,000 ms is
     * 3725 s → 01:02:05, while 65,000 ms → 01:05.
     */
    private String formatMs(long ms) {
        long totalSeconds = (ms < 0L ? 0L : ms) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Exports when chapters or a transcription exist; in both builders chapters take precedence
     * over the transcription. Any format other than srt is built as ASS, and the file is written
     * to Downloads under the title shown plus the format extension.
     */
    private void exportSubtitle(String format) {
        try {
            List<MaterialDataManager.Chapter> chapters = dataManager.getChapters(materialPath);
            String transcription = dataManager.getTranscription(materialPath);
            if ((chapters == null || chapters.size() < 1) && (transcription == null || transcription.trim().isEmpty())) {
                Toast.makeText(this, getString(R.string.no_subtitles_to_export), Toast.LENGTH_SHORT).show();
                return;
            }
            String content;
            if ("srt".equalsIgnoreCase(format)) {
                content = buildSrt(chapters, transcription);
            } else {
                content = buildAss(chapters, transcription);
            }
            if (content == null || content.trim().isEmpty()) {
                Toast.makeText(this, getString(R.string.export_generate_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            // Characters not allowed in file names are replaced, so a title a:b/c exports as
            // a_b_c.srt.
            String fileName = safeTitleForFile(binding.tvTitle.getText() == null ? "video"
                    : binding.tvTitle.getText().toString()) + "." + format;
            // The MIME type is text/x-ass only for exactly ass, otherwise the SubRip type.
            saveTextToDownloads(fileName, content, format.equals("ass") ? "text/x-ass" : "application/x-subrip");
            Toast.makeText(this, getString(R.string.exported_to_downloads_prefix) + fileName, Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Toast.makeText(this, getString(R.string.export_failed_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each chapter becomes one cue numbered from 1 that runs to the next chapter's timestamp, and
     * the last runs 5 s. Example: chapters at 0 and 12,500 ms give 00:00:00,000 --> 00:00:12,500
     * and 00:00:12,500 --> 00:00:17,500. Without chapters, the trimmed transcription becomes a
     * single cue covering the first ten minutes.
     */
    private String buildSrt(List<MaterialDataManager.Chapter> chapters, String transcription) {
        StringBuilder sb = new StringBuilder();
        if (chapters != null && !chapters.isEmpty()) {
            for (int i = 0; i < chapters.size(); i++) {
                MaterialDataManager.Chapter chapter = chapters.get(i);
                long start = chapter.tsMs;
                // 结束时间取下一章节起点，末章节默认持续5秒
                long end = i + 1 < chapters.size() ? chapters.get(i + 1).tsMs : start + 5000L;
                String label = chapter.label != null && !chapter.label.trim().isEmpty() ? chapter.label
                        : getString(R.string.chapter_label_fallback_format, i + 1);
                sb.append(i + 1).append('\n');
                sb.append(toSrtTime(start)).append(" --> ").append(toSrtTime(end)).append('\n');
                sb.append(label).append("\n\n");
            }
        } else if (transcription != null && !transcription.trim().isEmpty()) {
            sb.append("1\n00:00:00,000 --> 00:10:00,000\n");
            sb.append(transcription.trim()).append("\n\n");
        }
        return sb.toString();
    }

    /**
     * Writes a fixed script header with one Default style, then one Dialogue event per chapter
     * using the same start and end rule as buildSrt, or a single ten-minute event for the
     * transcription. Text goes through escapeAss so braces do not start override blocks and
     * newlines become ASS line breaks.
     */
    private String buildAss(List<MaterialDataManager.Chapter> chapters, String transcription) {
        StringBuilder sb = new StringBuilder("[Script Info]\nScriptType: v4.00+\nWrapStyle: 0\nScaledBorderAndShadow: yes\nYCbCr Matrix: TV.601\n\n[V4+ Styles]\nFormat: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding\nStyle: Default,Arial,18,&H00FFFFFF,&H000000FF,&H00000000,&H64000000,0,0,0,0,100,100,0,0,1,2,0,2,10,10,10,1\n\n[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n");
        if (chapters != null && !chapters.isEmpty()) {
            for (int i = 0; i < chapters.size(); i++) {
                MaterialDataManager.Chapter chapter = chapters.get(i);
                long start = chapter.tsMs;
                long end = i + 1 < chapters.size() ? chapters.get(i + 1).tsMs : start + 5000L;
                String label = chapter.label != null && !chapter.label.trim().isEmpty() ? chapter.label
                        : getString(R.string.chapter_label_fallback_format, i + 1);
                sb.append("Dialogue: 0,").append(toAssTime(start)).append(',').append(toAssTime(end))
                        .append(",Default,,0,0,0,,").append(escapeAss(label)).append('\n');
            }
        } else if (transcription != null && !transcription.trim().isEmpty()) {
            sb.append("Dialogue: 0,00:00:00.00,00:10:00.00,Default,,0,0,0,,").append(escapeAss(transcription.trim()))
                    .append('\n');
        }
        return sb.toString();
    }

    /**
     * Formats HH:MM:SS,mmm after clamping negatives to 0. Example: 3,723,045 ms → 1 h, 2 min, 3 s,
     * 45 ms → 01:02:03,045.
     */
    private String toSrtTime(long ms) {
        if (ms < 0L) ms = 0L;
        long hours = ms / 3600000L;
        long minutes = ms % 3600000L / 60000L;
        long seconds = ms % 60000L / 1000L;
        long millis = ms % 1000L;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d,%03d", hours, minutes, seconds, millis);
    }

    /**
     * ASS times use an unpadded hour and centiseconds, truncating the last millisecond digit:
     * 3,723,045 ms → 1:02:03.04.
     */
    private String toAssTime(long ms) {
        if (ms < 0L) ms = 0L;
        long hours = ms / 3600000L;
        long minutes = ms % 3600000L / 60000L;
        long seconds = ms % 60000L / 1000L;
        long centis = ms % 1000L / 10L;
        return String.format(Locale.getDefault(), "%01d:%02d:%02d.%02d", hours, minutes, seconds, centis);
    }

    /**
     * Backslashes are doubled first, so the \N inserted for newlines afterwards is not doubled
     * itself; braces become parentheses. Example: x{y} followed by a newline and z becomes
     * x(y)\Nz.
     */
    private String escapeAss(String text) {
        return text.replace("\\", "\\\\").replace("{", "(").replace("}", ")").replace("\n", "\\N");
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore; example: Q1: a/b? → Q1_ a_b_.
     */
    private String safeTitleForFile(String title) {
        return title.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * On Android 10 and later inserts a row into MediaStore Downloads and writes the UTF-8 bytes
     * through the returned URI. Earlier versions write straight into the public Downloads folder,
     * creating it when absent, and then ask the media scanner to index the file. Exceptions
     * propagate to exportSubtitle, which shows the failure toast.
     */
    private void saveTextToDownloads(String fileName, String content, String mimeType) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // A null URI from insert becomes an IOException, so exportSubtitle reports a failure
            // instead of success.
            if (uri == null) throw new java.io.IOException("MediaStore insert failed");
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        } else {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloadsDir.exists()) downloadsDir.mkdirs();
            File file = new File(downloadsDir, fileName);
            // FileOutputStream replaces an existing file of the same name in Downloads.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
            try {
                MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Builds a polish-request JSON with the path as filePath and androidPath, a file name, the
     * MediaStore id when known, and a new requestId pl-<millis> kept in polishReqId for the
     * receiver to match. It is sent over the data channel after connectIfNeeded. Any failure shows
     * a toast and re-enables the button; after a send, a 10-second runnable re-enables it while
     * polishReqId is still set.
     */
    private void sendPolishRequest() {
        String fileName = null;
        try {
            WebRTCService service = WebRTCService.getOrCreate(this, null);
            if (service == null) {
                Toast.makeText(this, getString(R.string.pc_not_connected), Toast.LENGTH_SHORT).show();
                try {
                    if (binding.btnPolishRequest != null) binding.btnPolishRequest.setEnabled(true);
                } catch (Throwable ignored) {}
                return;
            }
            try {
                service.connectIfNeeded();
            } catch (Throwable ignored) {}
            JSONObject req = new JSONObject();
            req.put("type", "polish-request");
            req.put("filePath", materialPath);
            try {
                if (materialPath != null) {
                    if (materialPath.startsWith("content://")) {
                        fileName = queryDisplayName(materialPath);
                    } else {
                        fileName = new File(materialPath).getName();
                    }
                }
            } catch (Throwable ignored) {}
            // The file name is the display name for a content URI, else File.getName, else the
            // title shown on screen when the first two are blank.
            req.put("fileName", fileName == null || fileName.trim().isEmpty() ? String.valueOf(binding.tvTitle.getText()) : fileName);
            if (materialPath != null) req.put("androidPath", materialPath);
            try {
                String mediaId = resolveMediaStoreId(materialPath, materialTitle);
                if (mediaId != null && !mediaId.isEmpty()) req.put("androidMediaId", mediaId);
            } catch (Throwable ignored) {}
            // The id is stored before sending, so a reply that arrives quickly already finds it.
            polishReqId = "pl-" + System.currentTimeMillis();
            req.put("requestId", polishReqId);
            req.put("timestamp", System.currentTimeMillis());
            Log.d("MaterialDetail", "send polish request: " + req.toString());
            service.sendDataChannelText(req.toString());
            Toast.makeText(this, getString(R.string.sent_request_to_pc_via_data_channel), Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Toast.makeText(this, getString(R.string.request_failed_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
            try {
                if (binding.btnPolishRequest != null) binding.btnPolishRequest.setEnabled(true);
            } catch (Throwable ignored) {}
            return;
        }
        // 超时后恢复按钮
        try {
            // The timeout tests only that some polish request is still pending, not that it is
            // this one.
            if (binding.btnPolishRequest != null) {
                binding.btnPolishRequest.postDelayed(() -> {
                    if (polishReqId != null) {
                        try {
                            binding.btnPolishRequest.setEnabled(true);
                        } catch (Throwable ignored) {}
                    }
                }, 10000L);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The player is released so its native resources go with the activity; binding is dropped
        // last.
        super.onDestroy();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Throwable ignored) {}
        binding = null;
    }

    private boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Returns the view's current text, or null for a null view; a hidden view still returns the
     * text it last held.
     */
    private String safeGetText(TextView view) {
        return view != null && view.getText() != null ? view.getText().toString() : null;
    }

    /**
     * Picks the target language from the default locale's tag: zh… gives Chinese, en… gives
     * English, and every other locale also gives Chinese. Example: en-GB → English, fr-FR →
     * Chinese.
     */
    private String resolveTargetForOllama() {
        String target = "Chinese";
        try {
            Locale locale = Locale.getDefault();
            String tag = (locale != null ? locale.toLanguageTag() : "zh-CN").toLowerCase(Locale.ROOT);
            if (tag.startsWith("zh")) return "Chinese";
            if (tag.startsWith("en")) target = "English";
        } catch (Throwable ignored) {}
        return target;
    }

    /**
     * Blank text stops with a toast before any state changes. Otherwise the scope's request-id
     * field is set to tr-<millis> and its button disabled before the message is built, so the
     * receiver can match the reply by id. The JSON carries scope, text, target language, request
     * id, the path as both filePath and androidPath, a file name and the MediaStore id when
     * resolved.
     */
    private void sendTranslateRequest(String scope, String text) {
        if (isEmpty(text)) {
            Toast.makeText(this, getString(R.string.no_translatable_content), Toast.LENGTH_SHORT).show();
            return;
        }
        String requestId = "tr-" + System.currentTimeMillis();
        if ("transcription".equals(scope)) {
            transReqIdTranscription = requestId;
            if (binding.btnTranslateTranscription != null) binding.btnTranslateTranscription.setEnabled(false);
        }
        if ("summary".equals(scope)) {
            transReqIdSummary = requestId;
            if (binding.btnTranslateSummary != null) binding.btnTranslateSummary.setEnabled(false);
        }
        if ("polish".equals(scope)) {
            transReqIdPolish = requestId;
            if (binding.btnTranslatePolish != null) binding.btnTranslatePolish.setEnabled(false);
        }
        try {
            JSONObject req = new JSONObject();
            req.put("type", "translate-request");
            req.put("scope", scope);
            req.put("text", text);
            req.put("targetLang", resolveTargetForOllama());
            req.put("requestId", requestId);
            if (materialPath != null) {
                req.put("filePath", materialPath);
                req.put("androidPath", materialPath);
            }
            String fileName;
            try {
                if (materialPath != null) {
                    if (materialPath.startsWith("content://")) {
                        fileName = queryDisplayName(materialPath);
                    } else {
                        fileName = new File(materialPath).getName();
                    }
                } else {
                    fileName = null;
                }
            } catch (Throwable e) {
                fileName = null;
            }
            // The file name falls back to materialTitle when neither the display name nor
            // File.getName gives one; with no title either, fileName is left out of the message.
            if (fileName == null || fileName.trim().isEmpty()) fileName = materialTitle;
            if (fileName != null) req.put("fileName", fileName);
            try {
                String mediaId = resolveMediaStoreId(materialPath, materialTitle);
                if (mediaId != null && !mediaId.isEmpty()) req.put("androidMediaId", mediaId);
            } catch (Throwable ignored) {}
            WebRTCService service = WebRTCService.getOrCreate(this, null);
            // No request is sent, so the scope's button is enabled again at once.
            if (service == null) {
                Toast.makeText(this, getString(R.string.pc_not_connected), Toast.LENGTH_SHORT).show();
                translateButton(scope).setEnabled(true);
                return;
            }
            try {
                service.connectIfNeeded();
            } catch (Throwable ignored) {}
            service.sendDataChannelText(req.toString());
            Toast.makeText(this, getString(R.string.sent_request_to_pc_via_data_channel), Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Toast.makeText(this, getString(R.string.request_failed_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
            // After a failure to build or send, the scope's button is enabled again; the
            // request-id field keeps its value.
            translateButton(scope).setEnabled(true);
            return;
        }
        // 超时后若仍为同一请求则恢复按钮
        try {
            // Each scope gets its own 10-second runnable that re-enables the button only if that
            // scope's field still holds this request id; a reply matched by id, or a newer
            // request, makes it do nothing.
            if ("transcription".equals(scope) && binding.btnTranslateTranscription != null) {
                binding.btnTranslateTranscription.postDelayed(() -> {
                    if (transReqIdTranscription != null && transReqIdTranscription.equals(requestId)) {
                        try {
                            binding.btnTranslateTranscription.setEnabled(true);
                        } catch (Throwable ignored) {}
                    }
                }, 10000L);
            } else if ("summary".equals(scope) && binding.btnTranslateSummary != null) {
                binding.btnTranslateSummary.postDelayed(() -> {
                    if (transReqIdSummary != null && transReqIdSummary.equals(requestId)) {
                        try {
                            binding.btnTranslateSummary.setEnabled(true);
                        } catch (Throwable ignored) {}
                    }
                }, 10000L);
            } else if ("polish".equals(scope) && binding.btnTranslatePolish != null) {
                binding.btnTranslatePolish.postDelayed(() -> {
                    if (transReqIdPolish != null && transReqIdPolish.equals(requestId)) {
                        try {
                            binding.btnTranslatePolish.setEnabled(true);
                        } catch (Throwable ignored) {}
                    }
                }, 10000L);
            }
        } catch (Throwable ignored) {}
    }

    /** The translate button of a scope: transcription, summary, or else polish. */
    private View translateButton(String scope) {
        return "transcription".equals(scope) ? binding.btnTranslateTranscription
                : "summary".equals(scope) ? binding.btnTranslateSummary : binding.btnTranslatePolish;
    }

    /**
     * Scans every SummaryRecord and returns the first non-blank summary whose fileName equals
     * materialTitle or the path's last segment. The segment is cut at the last slash when there is
     * one and only otherwise at the last backslash, so /x/y\z.mp4 gives y\z.mp4. Null file names
     * compare as empty strings, and any error returns null.
     */
    private String fetchSummaryFromSummaryStore() {
        try {
            SummaryStore store = new SummaryStore(this);
            List<SummaryRecord> all = store.getAll();
            if (all == null || all.isEmpty()) return null;
            String targetName = null;
            if (materialPath != null) {
                int idx = (materialPath.lastIndexOf('/') >= 0) ? materialPath.lastIndexOf('/') : materialPath.lastIndexOf('\\');
                targetName = (idx >= 0 && idx + 1 < materialPath.length()) ? materialPath.substring(idx + 1) : materialPath;
            }
            for (SummaryRecord r : all) {
                if (r == null) continue;
                String fileName = r.fileName == null ? "" : r.fileName;
                boolean match = (materialTitle != null && materialTitle.equals(fileName)) ||
                        (targetName != null && targetName.equals(fileName));
                if (match) {
                    String s = r.summary;
                    if (s != null && !s.trim().isEmpty()) return s;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Same scan and name rule as fetchSummaryFromSummaryStore, returning the record's
     * transcription instead; a new SummaryStore is constructed on every call.
     */
    private String fetchTranscriptionFromSummaryStore() {
        try {
            SummaryStore store = new SummaryStore(this);
            List<SummaryRecord> all = store.getAll();
            if (all == null || all.isEmpty()) return null;
            String targetName = null;
            if (materialPath != null) {
                int idx = (materialPath.lastIndexOf('/') >= 0) ? materialPath.lastIndexOf('/') : materialPath.lastIndexOf('\\');
                targetName = (idx >= 0 && idx + 1 < materialPath.length()) ? materialPath.substring(idx + 1) : materialPath;
            }
            for (SummaryRecord r : all) {
                if (r == null) continue;
                String fileName = r.fileName == null ? "" : r.fileName;
                boolean match = (materialTitle != null && materialTitle.equals(fileName)) ||
                        (targetName != null && targetName.equals(fileName));
                if (match) {
                    String t = r.transcription;
                    if (t != null && !t.trim().isEmpty()) return t;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Trims, then deletes from the first 摘要 followed by an ASCII or full-width colon to the end,
     * together with any newlines and dash, equals or em-dash rule right before it; (?s) lets .*
     * cross lines. Runs of three or more newlines then collapse to one blank line. Example: body,
     * two newlines, ---, a newline and 摘要：x becomes body; the marker cuts the text wherever it
     * appears.
     */
    private String sanitizeTranscription(String raw) {
        if (raw == null) return null;
        String text = raw.trim();
        // 去除类似 "\n\n---\n摘要：..." 的尾部段落
        String cleaned = text.replaceAll("(?s)\\n*[-=—]*\\s*摘要[:：].*$", "");
        // 合并多余空行
        cleaned = cleaned.replaceAll("\\n{3,}", "\n\n").trim();
        return cleaned;
    }
}
