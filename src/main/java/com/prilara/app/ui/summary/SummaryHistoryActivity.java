/*
 * Builds a filterable history list that merges records from SummaryStore with entries made from
 * each material path known to MaterialDataManager: one entry for each non-blank transcription,
 * summary or polish result, sorted newest first. The merged list is kept in combinedCache. It is
 * rebuilt on clear, on delete, and on the two update actions received between onStart and onStop.
 * After each rebuild, applyFilter narrows it by the selected tab's label, the adapter receives the
 * result, and the empty view is toggled to match. Tapping a row opens the material detail screen
 * when a path can be resolved, and otherwise a local detail screen.
 */
package com.prilara.app.ui.summary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.prilara.app.R;
import com.prilara.app.data.SummaryRecord;
import com.prilara.app.data.SummaryStore;
import com.prilara.app.ui.library.MaterialDetailActivity;
import com.prilara.app.ui.library.models.Material;
import com.prilara.app.utils.MaterialDataManager;

import java.util.ArrayList;
import java.util.List;

public class SummaryHistoryActivity extends AppCompatActivity implements SummaryHistoryAdapter.OnItemClickListener {
    private SummaryStore store;
    private SummaryHistoryAdapter adapter;
    private View emptyView;
    private TabLayout tabsFilter;
    /**
     * Unfiltered merged list; tab switches filter this cache instead of reloading from the store
     * and material data.
     */
    private List<SummaryRecord> combinedCache = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary_history);

        store = new SummaryStore(this);

        RecyclerView rv = findViewById(R.id.recycler_history);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The cache is loaded before the adapter is created, so the first render is complete; the
        // 全部 filter passes every entry through.
        combinedCache = loadCombinedHistory();
        List<SummaryRecord> initial = applyFilter("全部", combinedCache);
        emptyView = findViewById(R.id.empty_view);
        emptyView.setVisibility(initial.isEmpty() ? View.VISIBLE : View.GONE);
        adapter = new SummaryHistoryAdapter(initial, this);
        rv.setAdapter(adapter);

        // 过滤 Tabs
        tabsFilter = findViewById(R.id.tabs_filter);
        if (tabsFilter != null) {
            // These four labels double as the filter keys compared in applyFilter, so renaming a
            // tab means changing those string checks too. The listener is attached after the tabs
            // are added, so the automatic selection of the first tab fires no callback and the
            // list built above stays in place.
            tabsFilter.removeAllTabs();
            tabsFilter.addTab(tabsFilter.newTab().setText("全部"));
            tabsFilter.addTab(tabsFilter.newTab().setText("转录"));
            tabsFilter.addTab(tabsFilter.newTab().setText("摘要"));
            tabsFilter.addTab(tabsFilter.newTab().setText("润色"));
            tabsFilter.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    String filter = String.valueOf(tab.getText());
                    List<SummaryRecord> filtered = applyFilter(filter, combinedCache);
                    adapter.update(filtered);
                    if (emptyView != null) emptyView.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
                }
                @Override public void onTabUnselected(TabLayout.Tab tab) {}
                // Tapping the current tab again reruns the filter on the cached list; it does not
                // reload data.
                @Override public void onTabReselected(TabLayout.Tab tab) { onTabSelected(tab); }
            });
        }

        findViewById(R.id.btn_clear_history).setOnClickListener(v -> {
            // Clearing the store does not touch material-derived entries, which the reload below
            // rebuilds, so the list can remain non-empty after a clear.
            store.clear();
            combinedCache = loadCombinedHistory();
            adapter.update(applyFilter(getCurrentFilter(), combinedCache));
            emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        });

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }

    /**
     * Always returns a new list, and an empty one for a null source. A non-blank transcription
     * marks a transcription and the "[润色]" shortSummary marks a polish; a summary is anything that
     * is neither. A record with both marks matches both 转录 and 润色. A label outside the four tabs
     * yields an empty list.
     */
    private List<SummaryRecord> applyFilter(String filter, List<SummaryRecord> source) {
        List<SummaryRecord> out = new ArrayList<>();
        if (source == null) return out;
        if (filter == null || "全部".equals(filter)) {
            out.addAll(source);
            return out;
        }
        for (SummaryRecord it : source) {
            // Null entries are skipped here, although the 全部 branch above copies the source as is.
            if (it == null) continue;
            boolean isExplicitTranscription = it.transcription != null && !it.transcription.trim().isEmpty();
            boolean isPolish = "[润色]".equals(it.shortSummary);
            boolean isSummary = !isExplicitTranscription && !isPolish;
            if ("转录".equals(filter) && isExplicitTranscription) {
                out.add(it);
                continue;
            }
            if ("摘要".equals(filter) && isSummary) {
                out.add(it);
                continue;
            }
            if ("润色".equals(filter) && isPolish) {
                out.add(it);
                continue;
            }
        }
        return out;
    }

    /**
     * Falls back to 全部 when the tab bar is absent or no tab is selected, so callers always get a
     * usable key.
     */
    private String getCurrentFilter() {
        if (tabsFilter == null || tabsFilter.getSelectedTabPosition() < 0) return "全部";
        TabLayout.Tab tab = tabsFilter.getTabAt(tabsFilter.getSelectedTabPosition());
        CharSequence cs = tab != null ? tab.getText() : "全部";
        return String.valueOf(cs);
    }

    // 结果变更广播
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if ("com.prilara.app.SUMMARY_SAVED".equals(action) || "com.prilara.app.MATERIAL_UPDATED".equals(action)) {
                combinedCache = loadCombinedHistory();
                List<SummaryRecord> list = applyFilter(getCurrentFilter(), combinedCache);
                adapter.update(list);
                if (emptyView != null) emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Registration here pairs with unregistering in onStop, so broadcasts only update the
            // list while the screen is started; onStart itself does not reload the cache.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.prilara.app.SUMMARY_SAVED");
            filter.addAction("com.prilara.app.MATERIAL_UPDATED");
            // RECEIVER_NOT_EXPORTED is available from API 33 and keeps other apps from delivering
            // these actions. Older versions require the app's signature permission from senders.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(updateReceiver, filter, "com.prilara.app.permission.INTERNAL_BROADCAST", null);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which happens if registration in onStart failed.
        try { unregisterReceiver(updateReceiver); } catch (Throwable ignored) {}
    }

    /**
     * Each stage has its own try, so a failure in one keeps whatever earlier stages added, and the
     * method returns a list instead of throwing.
     */
    private List<SummaryRecord> loadCombinedHistory() {
        List<SummaryRecord> all = new ArrayList<>();
        // 1) 历史纪录
        try {
            List<SummaryRecord> hist = store.getAll();
            if (hist != null) all.addAll(hist);
        } catch (Throwable ignored) {}
        // 2) 素材库元数据映射为记录（支持多类型结果）
        try {
            MaterialDataManager mdm = new MaterialDataManager(this);
            List<String> paths = mdm.getAllMaterialPaths();
            if (paths != null) {
                for (String p : paths) {
                    MaterialDataManager.MaterialMetadata md = mdm.getMaterialMetadata(p);
                    // Missing metadata or a non-positive lastModified falls back to the current
                    // time, which sorts that material's entries to the top. All entries from one
                    // path share this timestamp.
                    long created = (md != null && md.lastModified > 0) ? md.lastModified : System.currentTimeMillis();
                    String displayName = safeDisplayName(p);
                    // 每个结果拆分为独立条目
                    // 2.1 转录
                    try {
                        String transcription = mdm.getTranscription(p);
                        if (transcription != null && !transcription.trim().isEmpty()) {
                            SummaryRecord r = new SummaryRecord();
                            r.fileName = displayName; r.filePath = p; r.createdAt = created; r.transcription = transcription;
                            all.add(r);
                        }
                    } catch (Throwable ignored) {}
                    // 2.2 摘要
                    try {
                        String summary = mdm.getSummary(p);
                        if (summary != null && !summary.trim().isEmpty()) {
                            SummaryRecord r = new SummaryRecord();
                            r.fileName = displayName; r.filePath = p; r.createdAt = created; r.summary = summary;
                            all.add(r);
                        }
                    } catch (Throwable ignored) {}
                    // 2.3 润色
                    try {
                        String polish = mdm.getPolish(p);
                        if (polish != null && !polish.trim().isEmpty()) {
                            SummaryRecord r = new SummaryRecord();
                            // A polish is stored in the summary field with "[润色]" in shortSummary;
                            // applyFilter and onItemClick rely on that exact marker to tell it
                            // apart from a summary.
                            r.fileName = displayName; r.filePath = p; r.createdAt = created; r.summary = polish; r.shortSummary = "[润色]";
                            all.add(r);
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        // 3) 按时间倒序
        try { java.util.Collections.sort(all, new java.util.Comparator<SummaryRecord>() {
            // Sorts newest first; for example, a.createdAt=100 and b.createdAt=200 gives a
            // positive result, so b is placed before a. Collections.sort is stable, so equal
            // timestamps keep insertion order: store records first, then each path's
            // transcription, summary and polish.
            @Override public int compare(SummaryRecord a, SummaryRecord b) { return Long.compare(b.createdAt, a.createdAt); }
        }); } catch (Throwable ignored) {}
        return all;
    }

    /**
     * For content URIs, the provider's DISPLAY_NAME is tried first; if no row is returned, the
     * code falls through to the last path segment. For example, "/sdcard/a/b.mp4" gives "b.mp4",
     * and "dir/" is returned whole because nothing follows the slash. Any exception returns the
     * input, or "" for null.
     */
    private String safeDisplayName(String uriOrPath) {
        try {
            if (uriOrPath == null) return "";
            if (uriOrPath.startsWith("content://")) {
                android.net.Uri uri = android.net.Uri.parse(uriOrPath);
                String[] proj = { android.provider.OpenableColumns.DISPLAY_NAME };
                try (android.database.Cursor cur = getContentResolver().query(uri, proj, null, null, null)) {
                    if (cur != null && cur.moveToFirst()) {
                        return cur.getString(cur.getColumnIndexOrThrow(android.provider.OpenableColumns.DISPLAY_NAME));
                    }
                }
            }
            int slash = Math.max(uriOrPath.lastIndexOf('/'), uriOrPath.lastIndexOf('\\'));
            if (slash >= 0 && slash + 1 < uriOrPath.length()) return uriOrPath.substring(slash + 1);
            return uriOrPath;
        } catch (Throwable ignore) { return uriOrPath == null ? "" : uriOrPath; }
    }

    @Override
    public void onItemClick(SummaryRecord item) {
        // 跳转到素材库详情页，默认选中相关 Tab
        int defaultTab = 1; // summary
        // The tab choice follows applyFilter's classification: transcription is tab 0, polish is
        // tab 2, and anything else is summary tab 1. Transcription wins when both marks are
        // present.
        if (item.transcription != null && !item.transcription.trim().isEmpty()) defaultTab = 0; // transcription
        else if ("[润色]".equals(item.shortSummary)) defaultTab = 2; // polish

        // 优先使用本条记录自带的 filePath；没有则尝试根据文件名去素材库匹配
        String filePath = item.filePath;
        // Without a stored path, the code looks for materials whose display name equals the
        // record's fileName and keeps the newest one. The >= comparison lets a later path win a
        // tie, and missing metadata counts as 0, which still beats the initial -1. If nothing
        // matches, filePath stays null and the local detail screen is used.
        if (filePath == null || filePath.trim().isEmpty()) {
            try {
                MaterialDataManager mdm = new MaterialDataManager(this);
                List<String> paths = mdm.getAllMaterialPaths();
                if (paths != null) {
                    String best = null; long bestTime = -1;
                    for (String p : paths) {
                        String name = safeDisplayName(p);
                        if (name != null && name.equals(item.fileName)) {
                            MaterialDataManager.MaterialMetadata md = mdm.getMaterialMetadata(p);
                            long modified = md != null ? md.lastModified : 0L;
                            if (modified >= bestTime) { bestTime = modified; best = p; }
                        }
                    }
                    filePath = best;
                }
            } catch (Throwable ignore) {}
        }

        if (filePath != null && !filePath.trim().isEmpty()) {
            try {
                // 构造最小 Material
                String display = (item.fileName != null && !item.fileName.isEmpty()) ? item.fileName : safeDisplayName(filePath);
                // Only the display name and path come from the record; the other constructor
                // arguments are fixed values, and the chosen tab travels separately as the
                // default_tab_index extra.
                Material m = new Material(0, display, null, null, null, 0, null, "video", filePath, 0L);
                android.content.Intent i = MaterialDetailActivity.createIntent(this, m);
                i.putExtra("default_tab_index", defaultTab);
                startActivity(i);
                // Returning here prevents the local detail screen from also opening; any exception
                // while building or starting the intent falls through to it.
                return;
            } catch (Throwable ignore) {}
        }

        // 回退：若无法定位素材，则打开本地记录详情
        Intent i = new Intent(this, SummaryDetailActivity.class);
        i.putExtra("id", item.id);
        i.putExtra("fileName", item.fileName);
        i.putExtra("createdAt", item.createdAt);
        i.putExtra("summary", item.summary);
        i.putExtra("shortSummary", item.shortSummary);
        i.putExtra("transcription", item.transcription);
        i.putExtra("txtPath", item.txtPath);
        i.putExtra("srtPath", item.srtPath);
        startActivity(i);
    }

    @Override
    public void onItemLongClick(SummaryRecord item) {
        // loadCombinedHistory never sets an id on material-derived entries, so a missing or empty
        // id marks a row that this screen cannot delete.
        if (item == null || item.id == null || item.id.isEmpty()) {
            Toast.makeText(this, "该记录来源于素材库，无法在此删除", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("删除确认")
            .setMessage("确定删除该条历史记录吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除", (dialog, which) -> {
                try {
                    // After deletion the whole list is reloaded and refiltered with the current
                    // tab; any failure is reported with the exception's message instead of closing
                    // the screen.
                    store.deleteById(item.id);
                    combinedCache = loadCombinedHistory();
                    adapter.update(applyFilter(getCurrentFilter(), combinedCache));
                    if (emptyView != null) emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
                } catch (Throwable t) {
                    Toast.makeText(this, "删除失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
            })
            .show();
    }
}
