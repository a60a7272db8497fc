package com.prilara.app.ui.library.pages;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prilara.app.R;
import com.prilara.app.databinding.FragmentMaterialListBinding;
import com.prilara.app.ui.library.LibraryFragment;
import com.prilara.app.ui.library.MaterialDetailActivity;
import com.prilara.app.ui.library.adapters.MaterialAdapterEnhanced;
import com.prilara.app.ui.library.models.Material;
import com.prilara.app.ui.library.widgets.GridSpacingItemDecoration;
import com.prilara.app.ui.player.VideoSwipeActivity;
import com.prilara.app.utils.MaterialDataManager;
import com.prilara.app.utils.PCResultHandler;
import com.prilara.app.utils.PCSyncService;
import com.prilara.app.utils.StorageManager;
import com.prilara.app.webrtc.FileTransferService;
import com.prilara.app.webrtc.WebRTCService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.DataChannel;

/**
 * 全部Tab：素材数据与界面
 */
public class AllMaterialsFragment extends Fragment 
        implements WebRTCService.WebRTCCallback, LibraryFragment.SearchableFragment {

    /**
     * Argument key read in onCreateView into tabType; newInstance and newInstanceWithTag store
     * "all" when given null, so the key is always present for instances built through them.
     */
    private static final String ARG_TAB_TYPE = "tab_type";
    /**
     * Argument key read at the end of setupViews; a non-blank value checks the matching chip and
     * filters by that tag, while a missing or blank value leaves the filter at "全部".
     */
    private static final String ARG_INITIAL_TAG = "initial_tag";

    private static final String TAG = "AllMaterialsFragment";
    /**
     * Request code passed to requestPermissions in checkPermissionsAndLoadVideos and matched in
     * onRequestPermissionsResult; any other code is ignored there.
     */
    private static final int REQUEST_READ_STORAGE = 1001;
    /**
     * Only onActivityResult compares against this code; launches through pickVideoLauncher deliver
     * their result to the callback registered in setupPickers instead.
     */
    private static final int REQUEST_PICK_VIDEO = 1002;
    /**
     * Both cache readers reuse sMediaCache only when it is non-empty and now minus
     * sMediaCacheTimeMs is at most 120000 ms; stamped at time t, a read at t plus 119 s reuses it
     * and a read at t plus 121 s goes back to MediaStore.
     */
    private static final long MEDIA_CACHE_TTL_MS = 2 * 60 * 1000L; // 2分钟缓存
    /**
     * loadNextPage asks for this many rows while nextOffset is 0 and LOAD_MORE_SIZE rows
     * afterwards.
     */
    private static final int FIRST_PAGE_SIZE = 20;
    /**
     * A page counts as full only when it returns exactly its limit; with nextOffset 20 and a limit
     * of 10, a page of 7 rows sets hasMore false and nextOffset to 27.
     */
    private static final int LOAD_MORE_SIZE = 10;
    // 禁用自动加载更多，改为仅在用户点击“更多”时加载下一页
    private static final boolean ENABLE_AUTO_LOAD_MORE = false;
    
    // 静态缓存，避免重复加载媒体库
    private static List<Material> sMediaCache = new ArrayList<>();
    /**
     * Time of the last fill of sMediaCache, which is static and so shared by every instance in the
     * process. A full scan replaces the cache with its own list, loadNextPage only seeds it while
     * it is empty, and removeMaterialFromLists drops deleted items from it.
     */
    private static long sMediaCacheTimeMs = 0L;
    /**
     * Set in onCreateView; results posted from worker threads check it for null before touching
     * views.
     */
    private FragmentMaterialListBinding binding;
    
    // 数据管理器
    private MaterialDataManager dataManager;
    /**
     * Created in initWebRTC; it receives every PC reply from onReplyReceived and calls back the
     * listeners set there, and it also keeps the taskId to URL pairs registered by the link import
     * methods.
     */
    private PCResultHandler pcResultHandler;
    /**
     * Created in initWebRTC, or lazily on the worker thread of updateStorageInfo with the
     * application context when that runs first.
     */
    private StorageManager storageManager;
    
    // PC同步服务
    private PCSyncService pcSyncService;
    /**
     * Only initWebRTC assigns it, from the shared instance with this fragment as callback, so
     * importVideoFromUrl stops with a toast until a summarize or sync request has run
     * ensureWebRTC.
     */
    private WebRTCService webrtcService;
    /**
     * Built on webrtcService in initWebRTC; onReplyReceived hands each reply to it before
     * PCResultHandler.
     */
    private FileTransferService fileTransferService;
    // 记录已打开过详情的路径，避免重复打开
    private final Set<String> openedDetailSet = new HashSet<>();
    
    // 数据列表
    private List<Material> recentMaterials = new ArrayList<>();
    /**
     * The filtered list shown by localAdapter; the adapter is given this same list object in
     * setupViews, so every change clears or adds in place and then notifies the adapter instead of
     * assigning a new list.
     */
    private List<Material> localMaterials = new ArrayList<>();
    /**
     * Unfiltered source for applyFilters: each filter pass rebuilds localMaterials from it, so an
     * item added only to localMaterials would vanish on the next pass, which is why onPickedVideo
     * inserts into both.
     */
    private List<Material> allLocalMaterials = new ArrayList<>();
    /**
     * "全部" turns category filtering off; filterByTag maps null to it.
     */
    private String currentTag = "全部";
    /**
     * Trimmed search text from onSearch; applyFilters lower-cases it and matches it against title,
     * summary and transcription, and an empty value matches everything.
     */
    private String currentQuery = "";
    /**
     * applyFilters keeps only matching content types for "video" or "audio"; any other value,
     * including the default, keeps both.
     */
    private String tabType = "all"; // "all" | "video" | "audio"
    /**
     * Count of video rows already paged in; it is both the MediaStore offset of the next page and
     * the test that picks the first-page size.
     */
    private int nextOffset = 0;
    /**
     * Stops loadNextPage from starting a second query while one runs; it is set on the calling
     * thread and cleared on the main thread after the page is merged.
     */
    private boolean isLoadingPage = false;
    /**
     * Written by the loadNextPage worker and read by the "更多" handler; loadFromCacheOrScan sets it
     * false, so after a full scan a tap only shows "没有更多了".
     */
    private boolean hasMore = true;
    private boolean userHasScrolled = false;
    private long lastLoadRequestMs = 0L;
    /**
     * Names the scan that may publish: each scan loop runs only while it is still this thread, so
     * assigning a newer scan makes an older one leave its loops and skip its final publish.
     */
    private volatile Thread mediaScanThread;
    /**
     * Set by onStop through cancelMediaScanSafely and checked on every cursor row of both scan
     * loops and before the final publish.
     */
    private volatile boolean mediaScanCancelled = false;

    /**
     * Registered in setupPickers during onCreateView and launched by importVideo.
     */
    private ActivityResultLauncher<Intent> pickVideoLauncher;
    
    // 适配器
    private MaterialAdapterEnhanced recentAdapter;
    /**
     * Grid adapter over localMaterials; recentAdapter is the one over recentMaterials, and both
     * share the click listener built in setupViews.
     */
    private MaterialAdapterEnhanced localAdapter;
    
    // 进度对话框
    private Dialog progressDialog;
    private TextView progressTitle, progressMsg;
    private ProgressBar progressBar;
    private ProgressBar spinnerBar;
    // 避免重复弹窗的状态跟踪
    private boolean progressDialogSuppressed = false;
    // 延迟发送：待在DataChannel就绪后自动发送的摘要请求
    private Material pendingSummaryMaterial = null;
    // 延迟发送：待在DataChannel就绪后自动发送的URL导入
    private String pendingUrlImport = null;
    /**
     * Paired with pendingUrlImport: importVideoFromUrl fills both when the data channel is not
     * open, and onDataChannelOpen clears both before resending, so a second open does not send
     * again. There is one slot, so a newer pending import overwrites an older one.
     */
    private String pendingUrlTaskId = null;

    // 监听素材更新广播，刷新UI状态
    private final BroadcastReceiver materialUpdateReceiver = new BroadcastReceiver() {
        // Runs on the main thread and only while the fragment is started, since onStart registers
        // it and onStop removes it.
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action is ignored; any other action than the two below falls
            // through with no effect.
            if (intent == null) return;
            try {
                String action = intent.getAction();
                if (action == null) return;
            // SUMMARY_SAVED reloads the whole list, while MATERIAL_UPDATED touches only the items
            // for its filePath extra; a missing or blank extra does nothing, and the surrounding
            // catch keeps any failure inside the receiver.
            if (("com.prilara.app.MATERIAL_UPDATED".equals(action) || "com.prilara.app.SUMMARY_SAVED".equals(action))) {
                // SUMMARY_SAVED：触发一次全量刷新
                if ("com.prilara.app.SUMMARY_SAVED".equals(action)) {
                    // refreshMaterials goes through loadFromCacheOrScan, so within two minutes of
                    // the last full scan this reapplies the cached items instead of querying
                    // MediaStore again.
                    try { refreshMaterials(); } catch (Throwable ignored) {}
                    try { updateUI(); } catch (Throwable ignored) {}
                    return;
                }
                // MATERIAL_UPDATED：只刷新受影响素材的徽章
                String filePath = intent.getStringExtra("filePath");
                if (filePath != null && !filePath.trim().isEmpty()) {
                    refreshBadgesFor(filePath);
                }
            }
            } catch (Throwable ignored) {}
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come first: setupViews reads views from the binding and the load started below
        // publishes into adapters that setupViews creates.
        binding = FragmentMaterialListBinding.inflate(inflater, container, false);
        
        // tabType is read before loading starts so that the very first applyFilters already
        // narrows to the requested type.
        if (getArguments() != null) {
            String type = getArguments().getString(ARG_TAB_TYPE);
            if (type != null) tabType = type;
        }
        
        // Order matters: adapters exist before checkPermissionsAndLoadVideos, whose cache branch
        // calls applyFilters at once, and setupPickers registers the launcher while the fragment
        // is still being created.
        setupViews();
        setupPickers();
        checkPermissionsAndLoadVideos();
        
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps one registration per start; if
        // registration fails the error is swallowed, and the unregister in onStop throws into its
        // own catch.
        try {
            IntentFilter filter = new IntentFilter("com.prilara.app.MATERIAL_UPDATED");
            filter.addAction("com.prilara.app.SUMMARY_SAVED");
            // The receiver is registered as not exported from API 33, so broadcasts from other
            // apps are not delivered; before API 33 the app's signature permission keeps them out.
            // Broadcasts this app sends, such as the one in playVideoInDialog, still arrive.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(materialUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                requireContext().registerReceiver(materialUpdateReceiver, filter, "com.prilara.app.permission.INTERNAL_BROADCAST", null);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Stops the scan first so its loops end at the next row check once the fragment is no longer
     * visible, then removes the receiver before calling super.
     */
    @Override
    public void onStop() {
        try { cancelMediaScanSafely(); } catch (Throwable ignored) {}
        try { requireContext().unregisterReceiver(materialUpdateReceiver); } catch (Throwable ignored) {}
        super.onStop();
    }

    /**
     * Raises the flag before interrupting, so both scan loops leave at their next row check
     * whatever the interrupt does to the running query.
     */
    private void cancelMediaScanSafely() {
        try { mediaScanCancelled = true; } catch (Throwable ignored) {}
        try {
            if (mediaScanThread != null && mediaScanThread.isAlive()) {
                mediaScanThread.interrupt();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * 刷新指定文件的徽章显示（不重新执行完整的数据加载）
     */
    private void refreshBadgesFor(String filePath) {
        // Reads the stored summary and transcription for the path, copies only non-blank values
        // onto the loaded Material (so blanks never clear earlier ones) and marks it "completed"
        // when either exists. Both grids then redraw that item by id; an item can sit in both
        // lists at once.
        try {
            // The broadcast can arrive before initWebRTC has run, so the data manager is created
            // here on demand, as several other methods do.
            if (dataManager == null) {
                dataManager = new MaterialDataManager(requireContext());
            }
            String summary = dataManager.getSummary(filePath);
            String transcription = dataManager.getTranscription(filePath);
            // findMaterialByFilePath also falls back to file name and title matching, so a result
            // keyed by a PC-side path can still land on a local item with the same file name.
            Material m = findMaterialByFilePath(filePath);
            if (m != null) {
                if (summary != null && !summary.trim().isEmpty()) {
                    m.setSummary(summary);
                }
                if (transcription != null && !transcription.trim().isEmpty()) {
                    m.setTranscription(transcription);
                }
                if ((summary != null && !summary.trim().isEmpty()) || (transcription != null && !transcription.trim().isEmpty())) {
                    m.setProcessingPhase("completed");
                }
                // 通知适配器对特定项刷新
                int idx;
                // findPositionById gives -1 for an item the adapter does not hold, and such an
                // adapter is simply skipped.
                idx = recentAdapter.findPositionById(m.getId());
                if (idx >= 0) recentAdapter.notifyItemChanged(idx);
                idx = localAdapter.findPositionById(m.getId());
                if (idx >= 0) localAdapter.notifyItemChanged(idx);
                // 刷新列表与空状态
                updateUI();
            } else {
                // 如果当前未加载到该文件的Material对象，则进行一次轻量刷新
                try { refreshMaterials(); } catch (Throwable ignored) {}
                // When no loaded item matches, the list is reloaded and the result becomes visible
                // once the reloaded item carries it.
                updateUI();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * A null type becomes "all"; no initial tag is stored, so the grid starts unfiltered.
     */
    public static AllMaterialsFragment newInstance(String type) {
        AllMaterialsFragment fragment = new AllMaterialsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TAB_TYPE, type == null ? "all" : type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null tag is left out of the arguments, which setupViews treats the same as no tag.
     */
    public static AllMaterialsFragment newInstanceWithTag(String type, String initialTag) {
        AllMaterialsFragment fragment = new AllMaterialsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TAB_TYPE, type == null ? "all" : type);
        // An empty tag is still stored here, but setupViews skips blank tags, so it has no effect.
        if (initialTag != null) {
            args.putString(ARG_INITIAL_TAG, initialTag);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 按文件路径在当前列表中查找素材
     */
    private Material findMaterialByPath(String path) {
        // Exact path match over recentMaterials then localMaterials only; unlike
        // findMaterialByFilePath it neither searches allLocalMaterials nor matches by file name,
        // so an item hidden by the current filter is not found here.
        if (path == null) return null;
        for (Material m : recentMaterials) {
            if (path.equals(m.getFilePath())) return m;
        }
        for (Material m : localMaterials) {
            if (path.equals(m.getFilePath())) return m;
        }
        return null;
    }

    /**
     * 若结果已就绪且未打开详情，则根据路径找到素材并彈出详情页
     */
    private void openDetailIfNeeded(String filePath) {
        // Opens the detail screen for a path at most once per fragment instance: the
        // transcription, summary and finalized callbacks all call this, and whichever comes first
        // marks the path in openedDetailSet.
        if (filePath == null) return;
        try {
            // The path is marked before startActivity, so a failed launch still counts as opened
            // and is not retried by later results.
            if (openedDetailSet.contains(filePath)) return;
            Material m = findMaterialByPath(filePath);
            if (m != null) {
                openedDetailSet.add(filePath);
                startActivity(MaterialDetailActivity.createIntent(requireContext(), m));
                return;
            }
            // 虚拟素材回退：从本地缓存直接取结果并展示
            if (dataManager == null) dataManager = new MaterialDataManager(requireContext());
            String summary = dataManager.getSummary(filePath);
            String transcription = dataManager.getTranscription(filePath);
            if ((summary != null && !summary.trim().isEmpty()) || (transcription != null && !transcription.trim().isEmpty())) {
                String derivedTitle = deriveTitleFromPath(filePath);
                String dateStr = "";
                try { dateStr = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(new java.util.Date()); } catch (Throwable ignored) {}
                Material virtual = new com.prilara.app.ui.library.models.Material(Math.abs(filePath.hashCode()), derivedTitle, dateStr, null, "链接导入", 0, null, "video", filePath, 0L);
                openedDetailSet.add(filePath);
                startActivity(MaterialDetailActivity.createIntent(requireContext(), virtual));
            }
        } catch (Throwable ignored) {}
    }

    // 从filePath派生一个人类可读的标题（用于虚拟条目）
    private String deriveTitleFromPath(String filePath) {
        // Keeps the last segment after a forward or back slash, cuts long task-style names, then
        // drops any query part. For "/sdcard/Movies/clip.mp4?t=5" the result is "clip.mp4". A
        // trailing slash leaves the whole string, since the index check requires a character after
        // the slash.
        try {
            if (filePath == null || filePath.trim().isEmpty()) return "链接导入";
            String s = filePath;
            // 取最后的路径段
            int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
            // For "a/b/" the last slash is the final character, so slash plus 1 equals the length
            // and nothing is cut.
            if (slash >= 0 && slash + 1 < s.length()) s = s.substring(slash + 1);
            // 如果是虚拟任务，避免过长
            if (s.startsWith("task") || s.startsWith("virtual") || s.startsWith("url")) {
                // The 24-character cut happens before the query part is removed, so a long name's
                // query text can count toward those 24 characters; a 30-character segment starting
                // with "task" becomes its first 24 characters plus "…".
                if (s.length() > 24) s = s.substring(0, 24) + "…";
            }
            // 去掉查询参数
            int q = s.indexOf('?');
            // A '?' at index 0 is kept, since only a positive index cuts; an empty result falls
            // back to "链接导入".
            if (q > 0) s = s.substring(0, q);
            return s.isEmpty() ? "链接导入" : s;
        } catch (Throwable ignored) {
            return "链接导入";
        }
    }

    // 虚拟摘要详情弹窗
    private void showVirtualSummaryDialog(String title, String summary) {
        // Shows the summary as selectable text inside a scroll view; the copy button puts it on
        // the clipboard under the label "summary", and both other buttons only close the dialog.
        try {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(requireContext());
            builder.setTitle("摘要详情（链接导入）");
            android.widget.ScrollView sv = new android.widget.ScrollView(requireContext());
            android.widget.TextView tv = new android.widget.TextView(requireContext());
            // 16 dp converted to pixels with the screen density; at density 2.0 the padding is 32
            // px on every side.
            int pad = (int) (16 * getResources().getDisplayMetrics().density);
            tv.setPadding(pad, pad, pad, pad);
            tv.setTextIsSelectable(true);
            tv.setText(summary);
            sv.addView(tv);
            builder.setView(sv);
            // The clipboard write and its toast sit in a catch, so a missing clipboard service
            // ends silently after the dialog closes.
            builder.setPositiveButton("复制摘要", (d, w) -> {
                try {
                    ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("summary", summary));
                    android.widget.Toast.makeText(requireContext(), "已复制到剪贴板", android.widget.Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {}
            });
            builder.setNegativeButton("关闭", null);
            builder.setNeutralButton("知道了", null);
            builder.show();
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the whole PC pipeline in a fixed order: local helpers first, then the result
     * listeners, then the shared WebRTCService with this fragment as callback, then
     * FileTransferService and PCSyncService on top of it. The same PCResultHandler is handed to
     * both services, and setupPCSyncListener must run last because it uses pcSyncService.
     */
    private void initWebRTC() {
        // These three are created anew here, replacing any copy that other methods created on
        // demand earlier.
        dataManager = new MaterialDataManager(requireContext());
        pcResultHandler = new PCResultHandler(requireContext());
        storageManager = new StorageManager(requireContext());
        
        // 设置PC结果处理监听器
        pcResultHandler.setOnResultReceivedListener(new PCResultHandler.OnResultReceivedListener() {
            @Override
            public void onTranscriptionReceived(String filePath, String transcription) {
                // Every listener body goes through postToMain because results may arrive off the
                // main thread, and postToMain drops them once the fragment has left its activity.
                postToMain(() -> {
                    updateProgressDialog(null, "转录完成，正在生成摘要...", 70);
                    updateMaterialWithTranscription(filePath, transcription);
                    android.widget.Toast.makeText(requireContext(), "收到转录结果", android.widget.Toast.LENGTH_SHORT).show();
                    // 转录首次返回时也可能触发打开详情
                    openDetailIfNeeded(filePath);
                });
            }
            
            @Override
            public void onSummaryReceived(String filePath, String summary) {
                postToMain(() -> {
                    dismissProgressDialog();
                    updateMaterialWithSummary(filePath, summary);
                    android.widget.Toast.makeText(requireContext(), "收到摘要结果", android.widget.Toast.LENGTH_SHORT).show();
                    openDetailIfNeeded(filePath);
                });
            }
            
            @Override
            public void onProgressUpdate(String filePath, String phase, int percentage) {
                postToMain(() -> {
                    updateProgressDisplay(filePath, phase, percentage);
                    // The two phases share one 0 to 100 scale: transcribing is capped at 50, and
                    // summarizing is capped at 50 then shifted up by 50, so summarizing at 30
                    // gives 80 and at 70 gives 100.
                    if ("transcribing".equals(phase)) {
                        updateProgressDialog(null, "正在转录视频...", Math.min(50, percentage));
                    } else if ("summarizing".equals(phase)) {
                        updateProgressDialog(null, "正在生成摘要...", Math.min(50, percentage) + 50);
                    } else if ("completed".equals(phase)) {
                        updateProgressDialog(null, "处理完成", 100);
                        dismissProgressDialog();
                    } else {
                        String display = phase != null && !phase.isEmpty() ? ("处理中...(" + phase + ")") : "处理中...";
                        // Unknown phases show their name in brackets and clamp the percentage to 0
                        // to 100; -5 gives 0 and 120 gives 100.
                        updateProgressDialog(null, display, Math.max(0, Math.min(percentage, 100)));
                    }
                    // Independent of the branch above, so "done" in any case, "completed" or a
                    // percentage of 100 or more all end with the same call.
                    if ("done".equalsIgnoreCase(phase) || "completed".equalsIgnoreCase(phase) || percentage >= 100) {
                        dismissProgressDialog();
                    }
                });
            }
            
            @Override
            public void onError(String filePath, String error) {
                postToMain(() -> {
                    android.widget.Toast.makeText(requireContext(), "处理错误: " + error, android.widget.Toast.LENGTH_LONG).show();
                    dismissProgressDialog();
                });
            }
        });
        // Once a task is finalized, the stored results are read back rather than trusting earlier
        // callbacks; transcription is applied before summary so the summary's auto-tagging and
        // detail opening come last, and the list is then reloaded.
        pcResultHandler.setOnFinalizedListener(filePath -> postToMain(() -> {
            dismissProgressDialog();
            try {
                if (dataManager == null) dataManager = new MaterialDataManager(requireContext());
                String summary = dataManager.getSummary(filePath);
                String transcription = dataManager.getTranscription(filePath);
                // When nothing non-blank is stored, only the "处理完成" toast shows, but the list is
                // still reloaded below.
                if ((summary != null && !summary.trim().isEmpty()) || (transcription != null && !transcription.trim().isEmpty())) {
                    if (transcription != null && !transcription.trim().isEmpty()) updateMaterialWithTranscription(filePath, transcription);
                    if (summary != null && !summary.trim().isEmpty()) updateMaterialWithSummary(filePath, summary);
                    android.widget.Toast.makeText(requireContext(), "摘要已生成", android.widget.Toast.LENGTH_SHORT).show();
                    openDetailIfNeeded(filePath);
                } else {
                    android.widget.Toast.makeText(requireContext(), "处理完成", android.widget.Toast.LENGTH_SHORT).show();
                }
                // 按最新结果刷新列表
                refreshMaterials();
            } catch (Throwable ignored) {}
        }));
        
        // 获取 WebRTCService 全局单例并设置回调
        webrtcService = WebRTCService.getOrCreate(requireContext(), this);
        
        // 创建文件传输服务
        fileTransferService = new FileTransferService(requireContext(), webrtcService);
        
        // 创建PC同步服务
            pcSyncService = new PCSyncService(requireContext(), webrtcService, fileTransferService);
            // Wires the same result handler into the sync service that this fragment's listeners
            // were set on, so results from syncs and summaries meet in one place.
            pcSyncService.setResultHandler(pcResultHandler);
        webrtcService.setPCResultHandler(pcResultHandler);
        // Needs pcSyncService, which the lines just above create.
        setupPCSyncListener();
    }

    // 确保 WebRTC 与同步服务已初始化
    private void ensureWebRTC() {
        // Rebuilds everything when either service is missing, then asks for a connection on every
        // call; connection errors are swallowed, so callers check pcSyncService and isConnected
        // themselves afterwards.
        if (webrtcService == null || pcSyncService == null) {
            initWebRTC();
        }
        try { if (webrtcService != null) webrtcService.connectIfNeeded(); } catch (Throwable ignored) {}
    }

    /**
     * 设置PC同步监听器
     */
    private void setupPCSyncListener() {
        // Each SyncTask carries its Material and a deleteLocalAfterSync flag; every callback posts
        // to the main thread, writes a status string onto the item and refreshes its rows in both
        // grids.
        pcSyncService.setOnSyncProgressListener(new PCSyncService.OnSyncProgressListener() {
            @Override
            public void onSyncStarted(PCSyncService.SyncTask task) {
                postToMain(() -> {
                    android.widget.Toast.makeText(requireContext(), "开始同步: " + task.material.getTitle(), android.widget.Toast.LENGTH_SHORT).show();
                    updateMaterialSyncStatus(task.material, "同步中");
                });
            }
            
            @Override
            public void onSyncProgress(PCSyncService.SyncTask task, int progress) {
                postToMain(() -> {
                    updateMaterialSyncProgress(task.material, progress);
                });
            }
            
            @Override
            public void onSyncCompleted(PCSyncService.SyncTask task) {
                postToMain(() -> {
                    android.widget.Toast.makeText(requireContext(), "同步完成: " + task.material.getTitle(), android.widget.Toast.LENGTH_SHORT).show();
                    updateMaterialSyncStatus(task.material, "已同步");
                    // 更新元数据缓存：标记该素材已上传到PC
                    try {
                        if (dataManager == null) {
                            dataManager = new MaterialDataManager(requireContext());
                        }
                        // A null or empty content type is stored as "video"; the status "已上传到PC"
                        // marks the file as copied to the PC in the saved metadata.
                        String type = (task.material.getContentType() != null && !task.material.getContentType().isEmpty()) ? task.material.getContentType() : "video";
                        long size = task.material.getFileSize();
                        dataManager.saveMaterialMetadata(task.material.getFilePath(), type, size, "已上传到PC");
                    } catch (Throwable ignored) {}
                    // 如果需要删除本地文件
                    if (task.deleteLocalAfterSync) {
                        // Only tasks flagged to delete the local copy leave the lists; syncToPC
                        // passes false, so copies it starts stay listed.
                        removeMaterialFromLists(task.material);
                    }
                    // 更新存储空间信息
                    updateStorageInfo();
                });
            }
            
            @Override
            public void onSyncFailed(PCSyncService.SyncTask task, String error) {
                postToMain(() -> {
                    android.widget.Toast.makeText(requireContext(), "同步失败: " + error, android.widget.Toast.LENGTH_LONG).show();
                    updateMaterialSyncStatus(task.material, "同步失败");
                });
            }
            
            @Override
            public void onSyncCancelled(PCSyncService.SyncTask task) {
                postToMain(() -> {
                    android.widget.Toast.makeText(requireContext(), "同步已取消: " + task.material.getTitle(), android.widget.Toast.LENGTH_SHORT).show();
                    // A null status clears the item's sync label instead of setting a new one.
                    updateMaterialSyncStatus(task.material, null);
                });
            }
            
            @Override
            public void onBatchSyncProgress(int completed, int total) {
                postToMain(() -> {
                    Log.d(TAG, "批量同步进度: " + completed + "/" + total);
                });
            }
            
            @Override
            public void onBatchSyncCompleted(List<PCSyncService.SyncTask> succeeded, List<PCSyncService.SyncTask> failed) {
                postToMain(() -> {
                    String message = String.format("批量同步完成: 成功%d个，失败%d个", succeeded.size(), failed.size());
                    android.widget.Toast.makeText(requireContext(), message, android.widget.Toast.LENGTH_LONG).show();
                    // 更新存储空间信息
                    updateStorageInfo();
                });
            }
        });
    }

    /**
     * 使用外部应用打开素材
     */
    private void openMaterial(Material material) {
        // The stored path is parsed as a URI and sent to whichever app handles it; any failure
        // shows "cannot open" and logs.
        try {
            Uri uri = Uri.parse(material.getFilePath());
            String mimeType = "audio".equals(material.getContentType()) ? "audio/*" :
                           ("video".equals(material.getContentType()) ? "video/*" : "*/*");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(requireContext(), getString(R.string.cannot_open_file), Toast.LENGTH_SHORT).show();
            Log.e(TAG, "openMaterial error", e);
        }
    }

    /**
     * Item ids must match the click handler below: 1 open, 2 summarize, 6 details, 3 save to PC, 4
     * delete; the order argument places details third in the menu.
     */
    private void showItemMenu(Material material, View anchor) {
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        
        // 添加菜单项
        popup.getMenu().add(0, 1, 0, getString(R.string.menu_open));
        popup.getMenu().add(0, 2, 1, getString(R.string.menu_summarize));
        // “详情”入口（视频/音频点击后可直达详情页）
        popup.getMenu().add(0, 6, 2, getString(R.string.menu_details));
        popup.getMenu().add(0, 3, 3, getString(R.string.menu_save_to_pc));
        popup.getMenu().add(0, 4, 4, getString(R.string.menu_delete));
        
        // 设置点击监听器
        popup.setOnMenuItemClickListener(item -> {
            // Returns true for the five known ids and false for anything else, so unknown items
            // are left to the menu's default handling.
            int itemId = item.getItemId();
            
            // Videos play in the quick dialog, audio opens the detail screen with a toast if that
            // fails, and other types open the detail screen with no fallback.
            if (itemId == 1) {
                // 打开
                if ("video".equals(material.getContentType())) {
                    // 快捷播放（弹窗）
                    playVideoInDialog(material.getFilePath());
                } else if ("audio".equals(material.getContentType())) {
                    // 音频：直接进入详情页（详情页已集成播放/转录/摘要）
                    try {
                        startActivity(MaterialDetailActivity.createIntent(requireContext(), material));
                    } catch (Throwable ignored) {
                        Toast.makeText(requireContext(), getString(R.string.cannot_open_details), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // 其他类型：也尝试进入详情页
                    startActivity(MaterialDetailActivity.createIntent(requireContext(), material));
                }
                return true;
            } else if (itemId == 2) {
                // 摘要
                summarizeMaterial(material);
                return true;
            } else if (itemId == 3) {
                // 保存到PC
                syncToPC(material);
                return true;
            } else if (itemId == 6) {
                // 详情（独立可见，适用于视频/音频）
                try {
                    startActivity(MaterialDetailActivity.createIntent(requireContext(), material));
                } catch (Throwable ignored) {
                    Toast.makeText(requireContext(), getString(R.string.cannot_open_details), Toast.LENGTH_SHORT).show();
                }
                return true;
            } else if (itemId == 4) {
                // 删除
                deleteMaterial(material);
                return true;
            }
            
            return false;
        });
        
        // 显示弹出菜单
        popup.show();
    }

    /**
     * Records "处理中" for the item first, then either sends it for summarizing right away or, while
     * not connected, parks it in pendingSummaryMaterial and starts signaling so onDataChannelOpen
     * can send it.
     */
    private void summarizeMaterial(Material material) {
        // May build the whole PC pipeline on first use; if it still leaves pcSyncService null, the
        // toast below ends the request.
        ensureWebRTC();
        if (pcSyncService == null) {
            Toast.makeText(requireContext(), "PC同步服务未就绪", Toast.LENGTH_SHORT).show();
            return;
        }
        // 先写入进行中占位，避免首次返回前状态未落盘
        try {
            // The in-progress status is written before any send so it is saved even if the first
            // reply never comes; a null or empty content type is stored as "video".
            if (dataManager == null) dataManager = new MaterialDataManager(requireContext());
            String type = (material.getContentType() != null && !material.getContentType().isEmpty()) ? material.getContentType() : "video";
            long size = material.getFileSize();
            dataManager.saveMaterialMetadata(material.getFilePath(), type, size, "处理中");
        } catch (Throwable ignored) {}
        // When connected, a path that the sync service already reports as in progress gets a toast
        // and nothing else, so repeated taps send one request.
        if (webrtcService != null && webrtcService.isConnected()) {
            // 防止重复发送：如该素材摘要已在进行，则提示不再重复
            try {
                // A failing in-progress check is ignored and the request goes ahead.
                if (pcSyncService.isSummaryInProgress(material.getFilePath())) {
                    Toast.makeText(requireContext(), "该视频已在摘要处理中，无需重复发送", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Throwable ignored) {}
            Toast.makeText(requireContext(), "已发送到PC进行摘要...", Toast.LENGTH_SHORT).show();
                            material.setProcessingPhase("summarizing");
            updateMaterialProcessing(material);
            // Checked again because the connection can drop between the first check and this send;
            // in that case the item keeps its "summarizing" phase and only a toast is shown.
            if (webrtcService != null && webrtcService.isConnected()) {
                pcSyncService.summarizeMaterialOnPC(material);
            } else {
            Toast.makeText(requireContext(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
            }
        } else {
            // 未连接时：排队，待DataChannel就绪后自动发送
            pendingSummaryMaterial = material;
            Toast.makeText(requireContext(), "正在连接PC，将在连接建立后自动发送摘要请求", Toast.LENGTH_SHORT).show();
            // One pending slot: a second request while disconnected replaces the first one, which
            // is then never sent.
            if (webrtcService != null) webrtcService.connectToSignalingServer();
        }
    }

    /**
     * Copies one item to the PC while keeping the local file; unlike summarizing, a request made
     * while disconnected is not queued, it only shows the "not connected" toast.
     */
    private void syncToPC(Material material) {
        ensureWebRTC();
        if (pcSyncService == null) {
            Toast.makeText(requireContext(), "PC同步服务未就绪", Toast.LENGTH_SHORT).show();
            return;
        }
        if (webrtcService != null && webrtcService.isConnected()) {
            // false keeps the local file, so onSyncCompleted never removes items started here.
            pcSyncService.syncMaterialToPC(material, false); // 复制到PC，不删除本地
        } else {
            Toast.makeText(requireContext(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Asks for confirmation, then deletes on a worker thread and posts the outcome to the main
     * thread, where a success removes the item from every list and refreshes storage figures.
     */
    private void deleteMaterial(Material material) {
        // Captured once so the worker thread and the posted result use this context instead of
        // calling requireContext after the fragment may have detached.
        Context context = requireContext();
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle("删除确认")
                .setMessage("确定要删除该文件吗？此操作将从设备中物理删除。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> {
            // Deletion runs off the main thread and tries a content URI delete, then a MediaStore
            // delete by DATA path, then a direct file delete. A file already missing counts as
            // deleted; a content URI that neither delete removed does not. The media scan runs
            // whatever the outcome.
            new Thread(() -> {
                        boolean ok = false;
                        try {
                            String path = material.getFilePath();
                            if (path != null && !path.isEmpty()) {
                                ContentResolver cr = context.getContentResolver();
                                // 多策略尝试删除：content Uri -> MediaStore 按路径 -> 传统文件删除
                                try {
                                    if (path.startsWith("content://")) {
                                        Uri uri = Uri.parse(path);
                                        // A content URI counts as deleted only when the resolver
                                        // reports at least one removed row.
                                        ok = cr.delete(uri, null, null) > 0;
                    } else {
                                        ok = false;
                                    }
                                } catch (Throwable ignored) { ok = false; }
                                if (!ok) {
                try {
                                        // The second try matches the MediaStore DATA column
                                        // exactly against the stored string, which is how items
                                        // from the full scan store their paths.
                                        int rows = cr.delete(
                                                MediaStore.Files.getContentUri("external"),
                                                MediaStore.MediaColumns.DATA + "=?",
                                                new String[]{path}
                                        );
                                        ok = rows > 0;
                    } catch (Throwable ignored) { ok = false; }
                                }
                                if (!ok) {
                                    try {
                                        File f = new File(path);
                                        ok = f.exists() ? f.delete() : !path.startsWith("content://"); // 若已不存在，视为成功
                                    } catch (Throwable ignored) {}
                                }
                                // 强制触发媒体扫描，避免残留索引
                                try { MediaScannerConnection.scanFile(context, new String[]{path}, null, null); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}

                        // Copied into an effectively final local so the posted lambda can read it.
                        boolean finalDeleted = ok;
                        // Posted straight to the main looper rather than through postToMain, so
                        // the toast and list update run even if the fragment has since detached.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (finalDeleted) {
                                Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show();
                                removeMaterialFromLists(material);
                try { updateStorageInfo(); } catch (Throwable ignored) {}
                    } else {
                                Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }).start();
                })
                .show();
    }

    /**
     * Finds the item by id in each grid and pushes its current phase to that row; a grid that
     * lacks the item is skipped.
     */
    private void updateMaterialProcessing(Material material) {
        // 更新最近列表（RecyclerView adapter）
        int recentIdx;
        recentIdx = recentAdapter.findPositionById(material.getId());
        if (recentIdx >= 0) {
            recentAdapter.updateMaterialProcessingPhase(recentIdx, material.getProcessingPhase());
        }
        
        // 更新本地列表（RecyclerView adapter）
        int localIdx;
        localIdx = localAdapter.findPositionById(material.getId());
        if (localIdx >= 0) {
            localAdapter.updateMaterialProcessingPhase(localIdx, material.getProcessingPhase());
        }
        
    }

    /**
     * Looks the path up in recentMaterials then localMaterials only, so an item hidden by the
     * current filter keeps its old phase until it is found by another route.
     */
    private void updateProgressDisplay(String filePath, String phase, int percentage) {
        if (filePath == null) return;
        
        // 优先在最近列表中查找
        Material material = null;
        for (Material m : recentMaterials) {
            if (filePath.equals(m.getFilePath())) {
                material = m;
                break;
            }
        }
        
        // 如果在最近列表中找不到，再到本地列表查找
        if (material == null) {
            for (Material m : localMaterials) {
                if (filePath.equals(m.getFilePath())) {
                    material = m;
                    break;
                }
            }
        }
        
        // A path found in neither list is ignored.
        if (material != null) {
            material.setProcessingPhase(phase);
            updateMaterialProcessing(material);
        }
    }

    /**
     * Builds both grids and every listener; it must run before any load because loads publish into
     * these adapters, and it ends by applying an initial tag from the arguments.
     */
    private void setupViews() {
        // 初始化最近列表
        if (binding.layoutRecent != null) {
            // The recent section stays hidden until updateMaterialWithTranscription or
            // updateMaterialWithSummary adds an item to it.
            binding.layoutRecent.setVisibility(View.GONE);
        }
        recentAdapter = new MaterialAdapterEnhanced(requireContext(), recentMaterials, true, false);
        binding.rvRecent.setAdapter(recentAdapter);
        binding.rvRecent.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        // 8 dp in pixels; at density 3.0 this is 24 px, used for both two-column grids.
        int spacing = (int) (8 * getResources().getDisplayMetrics().density);
        binding.rvRecent.addItemDecoration(new GridSpacingItemDecoration(2, spacing, true));

        // 初始化本地列表
        localAdapter = new MaterialAdapterEnhanced(requireContext(), localMaterials, true, true);
        binding.rvLocal.setAdapter(localAdapter);
        binding.rvLocal.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        binding.rvLocal.addItemDecoration(new GridSpacingItemDecoration(2, spacing, true));
        try {
            // Fixed size lets RecyclerView skip relayout of the grid when only item contents
            // change.
            binding.rvLocal.setHasFixedSize(true);
        } catch (Throwable ignored) {}
        try {
            // Keeps 20 off-screen rows bound so scrolling back does not rebind them.
            binding.rvLocal.setItemViewCacheSize(20);
        } catch (Throwable ignored) {}
        try {
            binding.rvLocal.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView rv, int newState) {
                    super.onScrollStateChanged(rv, newState);
                    try {
                        // 滚动时暂停图片加载，停止时恢复，避免主线程卡顿
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            Glide.with(rv).resumeRequests();
                        } else {
                            Glide.with(rv).pauseRequests();
                        }
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}

        // 共用点击/菜单处理（最近与本地均生效）
        MaterialAdapterEnhanced.OnItemClickListener sharedListener = new MaterialAdapterEnhanced.OnItemClickListener() {
            // Videos open a swipe player over every video in the current filtered list, starting
            // at the tapped one; if building or launching fails, the quick dialog plays only the
            // tapped file.
            @Override
            public void onItemClick(Material m, int pos) {
                // 视频优先进入全屏连续播放；音频仍尝试进入详情页
                boolean isVideo = "video".equals(m.getContentType());
                if (isVideo) {
                    try {
                        java.util.ArrayList<String> paths = new java.util.ArrayList<>();
                        // Iterates a copy, so the list can change during the loop without
                        // disturbing it.
                        java.util.List<Material> source = new java.util.ArrayList<>(localMaterials);
                        int startIndex = 0;
                        int idx = 0;
                        for (int i = 0; i < source.size(); i++) {
                            Material it = source.get(i);
                            if ("video".equals(it.getContentType()) && it.getFilePath() != null) {
                                paths.add(it.getFilePath());
                                // startIndex counts videos only: for [audio A, video B, video C] a
                                // tap on C gives paths [B, C] and index 1; a tapped item missing
                                // from the local list, such as one from the recent grid, starts at
                                // 0.
                                if (it.getId() == m.getId()) {
                                    startIndex = idx;
                                }
                                idx++;
                            }
                        }
                        Intent intent = new Intent(requireContext(), VideoSwipeActivity.class);
                        intent.putStringArrayListExtra(VideoSwipeActivity.EXTRA_VIDEO_PATHS, paths);
                        intent.putExtra(VideoSwipeActivity.EXTRA_START_INDEX, startIndex);
                        startActivity(intent);
                        return;
                    } catch (Throwable ignored) {}
                    // Reached only when the swipe player could not be started, since a successful
                    // launch returns above.
                    playVideoInDialog(m.getFilePath());
                } else if ("audio".equals(m.getContentType())) {
                    // 音频：直接进入详情页（详情页已集成播放/转录/摘要）
                    try {
                        startActivity(MaterialDetailActivity.createIntent(requireContext(), m));
                    } catch (Throwable ignored) {
                        Toast.makeText(requireContext(), "无法打开音频详情", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // 其他类型：打开详情页
                    startActivity(MaterialDetailActivity.createIntent(requireContext(), m));
                }
            }
            @Override
            public void onMoreClick(Material m, int pos, View anchor) {
                showItemMenu(m, anchor);
            }
            @Override
            public void onSummaryBadgeClick(Material m, int pos) {
                // 点击摘要徽章：打开详情查看摘要
                startActivity(MaterialDetailActivity.createIntent(requireContext(), m));
            }
        };
        recentAdapter.setOnItemClickListener(sharedListener);
        localAdapter.setOnItemClickListener(sharedListener);

        if (binding.chipGroupCategory != null) {
            try {
                // Three kinds of listener are attached: the multi-id one, the older single-id one
                // and per-chip clicks. One tap can therefore call filterByTag more than once,
                // which only repeats the same filtering, since applyFilters always rebuilds from
                // allLocalMaterials.
                binding.chipGroupCategory.setOnCheckedStateChangeListener((group, checkedIds) -> {
                    if (checkedIds == null || checkedIds.isEmpty()) {
                        filterByTag("全部");
                        return;
                    }
                    // Only the first checked id counts; an id outside the five known chips falls
                    // back to "全部".
                    int id = checkedIds.get(0);
                    if (id == R.id.chip_game) {
                        filterByTag("游戏");
                    } else if (id == R.id.chip_teach) {
                        filterByTag("教学");
                    } else if (id == R.id.chip_meeting) {
                        filterByTag("会议");
                    } else if (id == R.id.chip_drama) {
                        filterByTag("短剧");
                    } else if (id == R.id.chip_life) {
                        filterByTag("生活");
                    } else {
                        filterByTag("全部");
                    }
                });
            } catch (Throwable ignored) {}
            // 旧版监听
            try {
                // NO_ID means no chip is checked, which also resets to "全部".
                binding.chipGroupCategory.setOnCheckedChangeListener((group, checkedId) -> {
                    if (checkedId == View.NO_ID) {
                        filterByTag("全部");
                    } else if (checkedId == R.id.chip_game) {
                        filterByTag("游戏");
                    } else if (checkedId == R.id.chip_teach) {
                        filterByTag("教学");
                    } else if (checkedId == R.id.chip_meeting) {
                        filterByTag("会议");
                    } else if (checkedId == R.id.chip_drama) {
                        filterByTag("短剧");
                    } else if (checkedId == R.id.chip_life) {
                        filterByTag("生活");
                    } else {
                        filterByTag("全部");
                    }
                });
            } catch (Throwable ignored) {}

            // 逐个 Chip 的点击监听
            try {
                // Each chip reads its own checked state after the tap: checked filters by its tag
                // and unchecked goes back to "全部".
                if (binding.chipGame != null) {
                    binding.chipGame.setOnClickListener(v -> {
                        try {
                            boolean checked = ((com.google.android.material.chip.Chip)v).isChecked();
                            filterByTag(checked ? "游戏" : "全部");
                        } catch (Throwable ignored) {}
                    });
                }
                if (binding.chipTeach != null) {
                    binding.chipTeach.setOnClickListener(v -> {
                        try {
                            boolean checked = ((com.google.android.material.chip.Chip)v).isChecked();
                            filterByTag(checked ? "教学" : "全部");
                        } catch (Throwable ignored) {}
                    });
                }
                if (binding.chipMeeting != null) {
                    binding.chipMeeting.setOnClickListener(v -> {
                        try {
                            boolean checked = ((com.google.android.material.chip.Chip)v).isChecked();
                            filterByTag(checked ? "会议" : "全部");
                        } catch (Throwable ignored) {}
                    });
                }
                if (binding.chipDrama != null) {
                    binding.chipDrama.setOnClickListener(v -> {
                        try {
                            boolean checked = ((com.google.android.material.chip.Chip)v).isChecked();
                            filterByTag(checked ? "短剧" : "全部");
                        } catch (Throwable ignored) {}
                    });
                }
                if (binding.chipLife != null) {
                    binding.chipLife.setOnClickListener(v -> {
                        try {
                            boolean checked = ((com.google.android.material.chip.Chip)v).isChecked();
                            filterByTag(checked ? "生活" : "全部");
                        } catch (Throwable ignored) {}
                    });
                }
            } catch (Throwable ignored) {}
        }

        // 设置按钮监听器
        binding.fabAdd.setOnClickListener(v -> importVideo());
        if (binding.btnSort != null) {
            binding.btnSort.setOnClickListener(v -> showSortOptions());
        }
        binding.tvManageStorage.setOnClickListener(v -> manageStorage());

        // 明确的“更多”加载按钮：根据状态动态显示与文案
        try {
            if (binding.tvLoadMore != null) {
                binding.tvLoadMore.setOnClickListener(v -> {
                    // Taps during a page load are ignored; afterwards hasMore picks between
                    // loading the next page and the "没有更多了" toast.
                    if (isLoadingPage) return;
                    if (hasMore) {
                        try { Toast.makeText(requireContext(), "正在加载更多...", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
                        loadNextPage();
                    } else {
                        try { Toast.makeText(requireContext(), "没有更多了", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
                    }
                });
                // 初始状态
                if (hasMore) {
                    binding.tvLoadMore.setVisibility(View.VISIBLE);
                } else {
                    binding.tvLoadMore.setVisibility(View.GONE);
                }
            }
        } catch (Throwable ignored) {}
        
        // 更新存储信息
        updateStorageInfo();
        
        // 设置按钮监听
        binding.tvViewAllRecent.setOnClickListener(v -> viewAllRecent());
        binding.tvViewAllLocal.setOnClickListener(v -> viewAllLocal());
        // “点击添加第一个视频”同样触发导入流程
        binding.btnAddVideo.setOnClickListener(v -> importVideo());

        // 初始传入的标签，自动选中并过滤
        try {
            // selectTag checks the chip, which may already fire the listeners above; filterByTag
            // is called again so a tag without a chip still filters, and matchesCategory lets
            // every item through for such a tag.
            Bundle args = getArguments();
            if (args != null) {
                String initTag = args.getString(ARG_INITIAL_TAG);
                if (initTag != null && !initTag.trim().isEmpty()) {
                    selectTag(initTag);
                    filterByTag(initTag);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Checks the chip for one of the five known tags; any other tag changes no chip.
     */
    private void selectTag(String tag) {
        if (binding == null) return;
        try {
            if ("游戏".equals(tag) && binding.chipGame != null) binding.chipGame.setChecked(true);
            else if ("教学".equals(tag) && binding.chipTeach != null) binding.chipTeach.setChecked(true);
            else if ("会议".equals(tag) && binding.chipMeeting != null) binding.chipMeeting.setChecked(true);
            else if ("短剧".equals(tag) && binding.chipDrama != null) binding.chipDrama.setChecked(true);
            else if ("生活".equals(tag) && binding.chipLife != null) binding.chipLife.setChecked(true);
        } catch (Throwable ignored) {}
    }

    /**
     * Reads storage figures off the main thread and posts the text and bar update. External
     * storage is used unless it reports zero or negative total bytes, in which case internal
     * storage is shown; the bar value is rounded and capped at 100, so 63.6 percent shows 64.
     */
    private void updateStorageInfo() {
        new Thread(() -> {
            try {
                // 确保 storageManager 已初始化
                if (storageManager == null) {
                    try {
                        storageManager = new StorageManager(requireContext().getApplicationContext());
                    } catch (Throwable ignored) {}
                }
                if (storageManager == null) return;
                // 优先外部，若外部不可用则回退内部
                StorageManager.StorageInfo si = storageManager.getExternalStorageInfo();
                // Any failure before the post, including requireContext after detaching, ends in
                // the catch below and leaves the old figures.
                if (si.totalBytes <= 0) {
                    si = storageManager.getInternalStorageInfo();
                }
                storageManager.getMaterialsDirectorySize();
                storageManager.getStorageWarningMessage();
                StorageManager.StorageInfo displayStorageInfo = si;
                // postToMain drops the update when the fragment is no longer added, and the
                // binding is checked again because the view may be gone.
                postToMain(() -> {
                    if (binding == null) return;
                    try {
                        if (binding.tvStorageUsed != null)
                            binding.tvStorageUsed.setText(displayStorageInfo.getFormattedUsed());
                        if (binding.tvUsedStorage != null)
                            binding.tvUsedStorage.setText("已用: " + displayStorageInfo.getFormattedUsed());
                        if (binding.tvTotalStorage != null) {
                            binding.tvTotalStorage.setText("总计: " + displayStorageInfo.getFormattedTotal() + " （PC: 未连接）");
                        }
                        if (binding.progressStorage != null)
                            binding.progressStorage.setProgress((int) Math.min(100, Math.round(displayStorageInfo.usagePercentage)));
                    } catch (Throwable ignored) {}
                });
            } catch (Exception e) {
                Log.e(TAG, "Error updating storage info", e);
            }
        }).start();
    }

    /**
     * The status is stored on the Material itself and then pushed to its row in each grid; null
     * clears it.
     */
    private void updateMaterialSyncStatus(Material material, String status) {
        material.setStatus(status);
        int recentIdx = recentAdapter.findPositionById(material.getId());
        if (recentIdx >= 0) {
            recentAdapter.updateMaterialStatus(recentIdx, status);
        }
        int localIdx = localAdapter.findPositionById(material.getId());
        if (localIdx >= 0) {
            localAdapter.updateMaterialStatus(localIdx, status);
        }
    }

    /**
     * Progress goes to the grid rows only and is not stored on the Material.
     */
    private void updateMaterialSyncProgress(Material material, int progress) {
        Log.d(TAG, "Sync progress for " + material.getTitle() + ": " + progress + "%");
        int recentIdx = recentAdapter.findPositionById(material.getId());
        if (recentIdx >= 0) {
            recentAdapter.updateMaterialSyncProgress(recentIdx, progress);
        }
        int localIdx = localAdapter.findPositionById(material.getId());
        if (localIdx >= 0) {
            localAdapter.updateMaterialSyncProgress(localIdx, progress);
        }
    }

    // 从所有列表中移除该素材并刷新界面
    private void removeMaterialFromLists(Material material) {
        // Removes by id, so every entry with that id goes from all three lists and the shared
        // cache. Ids from one full scan start at 1000 and rise by one per item, so they are
        // distinct within one scan.
        recentMaterials.removeIf(m -> m.getId() == material.getId());
        localMaterials.removeIf(m -> m.getId() == material.getId());
        allLocalMaterials.removeIf(m -> m.getId() == material.getId());
        // The shared cache is a copy of the last scan, so it loses the item too.
        sMediaCache.removeIf(m -> m.getId() == material.getId());
        recentAdapter.notifyDataSetChanged();
        localAdapter.notifyDataSetChanged();
        updateUI();
    }

    private void showImportOptions() {
        Toast.makeText(requireContext(), "DEBUG: 显示导入选项对话框", Toast.LENGTH_SHORT).show();
        
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle("导入素材");
        String[] options = {"从本地选择", "粘贴视频链接（一键摘要）", "从剪贴板快速导入"};
        // The index picks the route: 0 opens the system picker, 1 the link dialog and 2 imports
        // straight from the clipboard.
        builder.setItems(options, (dialog, which) -> {
            if (which == 0) {
                importVideo();
            } else if (which == 1) {
                showVideoLinkImportDialog();
            } else if (which == 2) {
                quickImportFromClipboard();
            }
        });
        builder.show();
    }

    /**
     * Collects a link, accepting typed text, a clipboard prefill, a paste button and the
     * keyboard's done or go action. The import button tries in order: the trimmed text, the first
     * link in the clipboard when the text is empty, and a link pulled out of the raw text; it
     * shows an error toast only when none looks like a link.
     */
    private void showVideoLinkImportDialog() {
        Toast.makeText(requireContext(), "DEBUG: 进入视频链接导入对话框", Toast.LENGTH_SHORT).show();
        android.util.Log.d(TAG, "显示视频链接导入对话框");
        
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle("从链接导入视频");
        
        // Built in code and passed to the builder, so the button lambdas read its text when they
        // run.
        android.widget.EditText editText = new android.widget.EditText(requireContext());
        editText.setHint("请输入或粘贴视频链接（支持抖音、B站、YouTube等）");
        editText.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_URI);
        // 预填：如果剪贴板已有URL，则自动填充提高效率
        try {
            ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip()) {
                ClipData clip = cm.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    // coerceToText also turns non-text clip items, such as URIs, into text, so the
                    // extractor always gets a string.
                    CharSequence cs = clip.getItemAt(0).coerceToText(requireContext());
                    if (cs != null) {
                        String raw = cs.toString();
                        String url = extractFirstUrl(raw);
                        if (url != null) {
                            editText.setText(url);
                            editText.setSelection(url.length());
                            android.util.Log.d(TAG, "已从剪贴板预填URL: raw=\"" + raw + "\" extracted=\"" + url + "\"");
                            Toast.makeText(requireContext(), "已识别链接: " + ellipsize(url, 80), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        builder.setView(editText);
        
        builder.setPositiveButton("导入", (dialog, which) -> {
            String raw = editText.getText().toString();
            // getText never gives null here, so the null test only guards the trim.
            String url = (raw == null) ? "" : raw.trim();
            android.util.Log.d(TAG, "导入按钮点击，原始输入(raw): " + raw);
            // 回退1：若用户未在输入框内粘贴，尝试读取剪贴板中的第一个URL
            if (url.isEmpty()) {
                try {
                    ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null && cm.hasPrimaryClip()) {
                        ClipData clip = cm.getPrimaryClip();
                        if (clip != null && clip.getItemCount() > 0) {
                            CharSequence cs = clip.getItemAt(0).coerceToText(requireContext());
                            if (cs != null) {
                                String rawClip = cs.toString();
                                String fromClip = extractFirstUrl(rawClip);
                                android.util.Log.d(TAG, "输入为空，尝试从剪贴板提取URL，rawClip=\"" + rawClip + "\" extracted=\"" + fromClip + "\"");
                                if (fromClip != null) {
                                    url = fromClip;
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }
            // 回退2：若非URL样式，直接尝试从原始输入中抽取
            if (!isLikelyUrl(url)) {
                String fromRaw = extractFirstUrl(raw);
                android.util.Log.d(TAG, "尝试从原始输入中提取URL，extracted=\"" + fromRaw + "\"");
                if (fromRaw != null) url = fromRaw;
            }
            // The final check runs on whatever the fallbacks produced; a clipboard link found
            // above can still be replaced by one pulled from the raw text.
            if (isLikelyUrl(url)) {
                android.util.Log.d(TAG, "点击导入，准备从URL导入: " + url);
                Toast.makeText(requireContext(), "准备导入: " + ellipsize(url, 80), Toast.LENGTH_SHORT).show();
                importVideoFromUrl(url);
            } else {
                android.util.Log.w(TAG, "未检测到有效URL，raw=\"" + raw + "\"");
                Toast.makeText(requireContext(), "请输入有效的视频链接", Toast.LENGTH_SHORT).show();
            }
        });
        
        builder.setNegativeButton("取消", null);
        // 中性按钮用于显式“粘贴”
        builder.setNeutralButton("粘贴", (dialog, which) -> {
            // Inserts the extracted link when there is one, otherwise the trimmed clipboard text,
            // and the toast says which happened.
            try {
                ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null && cm.hasPrimaryClip()) {
                    ClipData clip = cm.getPrimaryClip();
                    if (clip != null && clip.getItemCount() > 0) {
                        CharSequence cs = clip.getItemAt(0).coerceToText(requireContext());
                        if (cs != null) {
                            String raw = cs.toString();
                            String url = extractFirstUrl(raw);
                            String toInsert = url != null ? url : raw.trim();
                            editText.setText(toInsert);
                            editText.setSelection(toInsert.length());
                            android.util.Log.d(TAG, "粘贴剪贴板文本: raw=\"" + raw + "\" extracted=\"" + url + "\"");
                            if (url != null) {
                                Toast.makeText(requireContext(), "已识别链接: " + ellipsize(url, 80), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(requireContext(), "未识别到URL，已粘贴原文本", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {}
        });
        
        // Created rather than shown directly so the show listener can attach first; the positive
        // button exists only once the dialog is shown.
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> {
            // 支持软键盘回车直接触发“导入”
            Button posBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            editText.setOnEditorActionListener((v, actionId, event) -> {
                // A hardware Enter counts only on its down event, so one key press does not click
                // twice.
                boolean isEnter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
                if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || isEnter) && posBtn != null) {
                    posBtn.performClick();
                    return true;
                }
                return false;
            });
        });
        dialog.show();
    }

    // 判定是否像一个URL：支持完整URL或疑似域名/路径
    private boolean isLikelyUrl(String s) {
        if (s == null) return false;
        String t = s.trim();
        if (t.isEmpty()) return false;
        String lower = t.toLowerCase(Locale.getDefault());
        if (lower.startsWith("http://") || lower.startsWith("https://")) return true;
        if (lower.startsWith("www.")) return true;
        // 支持不带协议的常见链接：包含点号+路径/域名
        // 例如 b23.tv/xxxx、v.douyin.com/xxxx、www.youtube.com/watch?v=... 等
        try {
            // The top-level part needs at least two letters, and the required slash is what
            // separates "example.com/v" from plain words with dots.
            String regex = "^[A-Za-z0-9.-]+\\.[A-Za-z]{2,}(?::\\d+)?/.*$"; // 域名+路径
            if (Pattern.compile(regex).matcher(t).find()) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    // 从文本中提取第一个URL（优先http/https，其次www、再次本地域名形式）
    private String extractFirstUrl(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.isEmpty()) return null;
        try {
            // 1) 标准http/https
            Pattern p1 = Pattern.compile("(https?://\\S+)");
            Matcher m1 = p1.matcher(s);
            // \S+ stops only at whitespace, so trailing punctuation is captured and left to
            // normalizeAndTrimUrl.
            if (m1.find()) return normalizeAndTrimUrl(m1.group(1));
            // 2) www.
            Pattern p2 = Pattern.compile("(www\\.[^\\s]+)");
            Matcher m2 = p2.matcher(s);
            if (m2.find()) {
                String url = m2.group(1);
                // The http test guards the prefix, so a match that already starts with http is not
                // given a second scheme.
                return normalizeAndTrimUrl(url.startsWith("http") ? url : ("https://" + url));
            }
            // 3) 疑似不带协议的域名/路径
            Pattern p3 = Pattern.compile("([A-Za-z0-9.-]+\\.[A-Za-z]{2,}(?::\\d+)?/[^\\s]+)");
            Matcher m3 = p3.matcher(s);
            if (m3.find()) {
                return normalizeAndTrimUrl("https://" + m3.group(1));
            }
        } catch (Throwable ignored) {}
        return null;
    }

    // 去除末尾常见中文/标点等不属于URL的字符
    private String normalizeAndTrimUrl(String s) {
        if (s == null) return null;
        String t = s.trim();
        // 去除尾部常见多余标点
        while (t.endsWith(".") || t.endsWith(",") || t.endsWith("、") || t.endsWith("，") || t.endsWith("。") || t.endsWith(")") || t.endsWith("）") || t.endsWith("]") || t.endsWith("}") || t.endsWith("\"") || t.endsWith("'") || t.endsWith("…")) {
            t = t.substring(0, t.length() - 1);
        }
        return t;
    }

    // 安全截断展示
    private String ellipsize(String s, int max) {
        // Keeps strings of up to max characters and otherwise returns max minus 1 characters plus
        // "…"; with max 80 a 100-character link becomes 79 characters and an ellipsis.
        if (s == null) return "";
        if (s.length() <= max) return s;
        // Math.max keeps the substring end at 0 when max is 0 or less, so the result is just "…".
        return s.substring(0, Math.max(0, max - 1)) + "…";
    }

    /**
     * 从URL导入视频（由PC端下载）
     * - 注册taskId到url的映射，保证结果回传在任何状态下都不丢失
     * - 数据通道就绪时直接携带taskId发送
     * - 数据通道未就绪时：先建立连接，并在DataChannel打开后补发请求
     */
    private void importVideoFromUrl(String videoUrl) {
        // The taskId is registered before anything is sent, so a reply can be matched back to the
        // URL whichever route the request takes.
        if (webrtcService == null) {
            Toast.makeText(requireContext(), "请先连接PC端", Toast.LENGTH_SHORT).show();
            return;
        }

        // 显示进度对话框
        progressDialogSuppressed = false;
        showProgressDialog("正在从链接导入视频...", "准备下载...", -1);

        // 生成任务ID并注册URL映射
        String taskId = "url_import_" + System.currentTimeMillis();
        // The id combines a fixed prefix with the current time in milliseconds.
        android.util.Log.d(TAG, "为链接导入生成taskId: " + taskId + " -> " + videoUrl);
        if (pcResultHandler != null) {
            pcResultHandler.registerTaskFile(taskId, videoUrl);
            android.util.Log.d(TAG, "已注册链接导入taskId: " + taskId + " -> " + videoUrl);
        }

        DataChannel dc = null;
        try { dc = webrtcService.getDataChannel(); } catch (Throwable ignored) {}
        // Only OPEN counts as ready; a connecting or closing channel takes the pending route
        // below.
        boolean dcReady = (dc != null) && (dc.state() == DataChannel.State.OPEN);
        if (dcReady) {
            android.util.Log.d(TAG, "数据通道已打开，直接发送URL导入: " + videoUrl + ", taskId=" + taskId);
            // On this route the pending fields are left untouched, so an older pending import is
            // kept.
            sendUrlImportRequest(videoUrl, taskId);
        } else {
            // 若未连接则主动连接，并在DataChannel打开后自动补发
            pendingUrlImport = videoUrl;
            // Both fields are read back in onDataChannelOpen, which resends with this same taskId.
            pendingUrlTaskId = taskId;
            android.util.Log.d(TAG, "数据通道未就绪，缓存链接导入请求，使用taskId: " + taskId);
            try { webrtcService.connectIfNeeded(); } catch (Throwable ignored) {}
            Toast.makeText(requireContext(), "正在连接PC，连接后自动发送", Toast.LENGTH_SHORT).show();
            android.util.Log.d(TAG, "数据通道未就绪，已缓存链接导入请求: " + videoUrl);
        }
    }

    /**
     * 发送URL导入请求
     */
    private void sendUrlImportRequest(String videoUrl, String taskId) {
        // Sends two messages over the data channel, a mode command and then the import request,
        // both carrying the same taskId. When the channel is not open, either send returns false,
        // or anything throws, the request goes through signaling instead.
        try {
            if (webrtcService == null) {
                throw new Exception("WebRTC服务未初始化");
            }

            // 检查数据通道状态
            DataChannel dc = webrtcService.getDataChannel();
            // Checked again because the channel may have closed since the caller looked.
            boolean dataChannelReady = dc != null && dc.state() == DataChannel.State.OPEN;
            
            android.util.Log.d(TAG, "【调试】数据通道状态: " + (dc != null ? dc.state() : "null") + ", 是否就绪: " + dataChannelReady);
            
            // 再次确保注册映射（以防调用前未注册）
            if (pcResultHandler != null) {
                pcResultHandler.registerTaskFile(taskId, videoUrl);
                android.util.Log.d(TAG, "确认链接导入taskId已注册: " + taskId + " -> " + videoUrl);
            }

            // Signaling carries the request with the same taskId, so the PC's answer can still be
            // matched.
            if (!dataChannelReady) {
                android.util.Log.w(TAG, "【调试】数据通道未就绪，尝试通过信令服务器发送 import-url-request");
                sendUrlImportViaSignaling(videoUrl, taskId);
                return;
            }

            // 首先发送模式指令：进入“导入+摘要”模式
            org.json.JSONObject modeMsg = new org.json.JSONObject();
            modeMsg.put("type", "command");
            modeMsg.put("mode", "import_and_summarize");
            modeMsg.put("taskId", taskId);
            modeMsg.put("timestamp", System.currentTimeMillis());
            String modeJson = modeMsg.toString();
            android.util.Log.d(TAG, "【调试】发送模式指令: " + modeJson);
            // A failed mode command skips the import request on the channel and sends the import
            // through signaling instead.
            boolean okMode = webrtcService.sendDataChannelText(modeJson);
            android.util.Log.d(TAG, "【调试】模式指令发送结果: " + (okMode ? "成功" : "失败"));
            // Ends this route early so the channel never gets an import request without its mode
            // command.
            if (!okMode) {
                android.util.Log.w(TAG, "【调试】模式指令发送失败，尝试通过信令服务器发送");
                sendUrlImportViaSignaling(videoUrl, taskId);
                return;
            }

            // 创建JSON请求
            org.json.JSONObject json = new org.json.JSONObject();
            // Request fields: fixed type and action, the URL, the taskId and the send time in
            // milliseconds.
            json.put("type", "request");
            json.put("action", "import_from_url");
            json.put("url", videoUrl);
            json.put("taskId", taskId); // 使用指定的taskId
            json.put("timestamp", System.currentTimeMillis());
            String jsonString = json.toString();

            android.util.Log.d(TAG, "【调试】发送导入请求: " + jsonString);

            // 发送请求
            boolean ok = webrtcService.sendDataChannelText(jsonString);
            android.util.Log.d(TAG, "【调试】导入请求发送结果: " + (ok ? "成功" : "失败"));
            
            // When the request fails after the mode command went out, the import still reaches the
            // PC through signaling.
            if (!ok) {
                android.util.Log.w(TAG, "【调试】导入请求发送失败，尝试通过信令服务器发送");
                // 在信令fallback时也重申一次映射
                if (pcResultHandler != null) {
                    pcResultHandler.registerTaskFile(taskId, videoUrl);
                    android.util.Log.d(TAG, "信令fallback时注册taskId: " + taskId + " -> " + videoUrl);
                }
                sendUrlImportViaSignaling(videoUrl, taskId);
                return;
            }

        } catch (Exception e) {
            // The toast shows the exception message, and the signaling attempt runs with its own
            // catch, so a second failure is only logged.
            android.util.Log.e(TAG, "发送URL导入请求失败", e);
            android.widget.Toast.makeText(requireContext(), "发送失败: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
            try {
                sendUrlImportViaSignaling(videoUrl, taskId);
            } catch (Exception inner) {
                android.util.Log.e(TAG, "信令服务器fallback也失败", inner);
            }
        }
    }

    /**
     * Sends the import through the signaling socket, only while signaling is connected, as two
     * emits: a direct "import-url-request" event and the same data wrapped as an "oob-message"
     * inside "signaling-message", both carrying the roomId. It returns true after emitting;
     * otherwise it asks for a connection, shows a retry toast and returns false.
     */
    private boolean sendUrlImportViaSignaling(String videoUrl, String taskId) {
        try {
            // A null webrtcService skips to the else branch, where calling connectIfNeeded throws
            // and the catch shows the error toast.
            if (webrtcService != null && webrtcService.isSignalingConnected()) {
                // 在发送信令请求前再注册一次映射（兜底）
                if (pcResultHandler != null) {
                    pcResultHandler.registerTaskFile(taskId, videoUrl);
                    android.util.Log.d(TAG, "信令发送前注册taskId: " + taskId + " -> " + videoUrl);
                }
                org.json.JSONObject data = new org.json.JSONObject();
                data.put("url", videoUrl);
                data.put("taskId", taskId);
                data.put("roomId", webrtcService.getRoomId());
                data.put("timestamp", System.currentTimeMillis());

                // 1) 直接事件 import-url-request
                io.socket.client.Socket socket = webrtcService.getSocket();
                String extra = data.toString();
                String socketId = socket != null ? socket.id() : "null";
                android.util.Log.d(TAG, "【调试】信令连接状态: connected=" + webrtcService.isSignalingConnected()
                        + ", socketId=" + socketId
                        + ", roomId=" + webrtcService.getRoomId());
                android.util.Log.d(TAG, "【调试】emit(import-url-request): " + extra);
                // A null socket throws a NullPointerException here, which the catch below turns
                // into a toast, and the result is false.
                socket.emit("import-url-request", data);

                // 2) 兼容性 oob-message 包装
                org.json.JSONObject oobData = new org.json.JSONObject();
                oobData.put("type", "import-url-request");
                oobData.put("url", videoUrl);
                oobData.put("taskId", taskId);
                oobData.put("roomId", webrtcService.getRoomId());
                oobData.put("timestamp", System.currentTimeMillis());

                org.json.JSONObject msg = new org.json.JSONObject();
                // The outer message also carries the roomId, alongside the copy inside the wrapped
                // data.
                msg.put("type", "oob-message");
                msg.put("data", oobData);
                msg.put("roomId", webrtcService.getRoomId());

                android.util.Log.d(TAG, "【调试】emit(signaling-message oob-message import-url-request): " + msg);
                socket.emit("signaling-message", msg);

                Toast.makeText(requireContext(), "已通过信令服务器发送链接导入请求（包含直接事件与oob冗余）", Toast.LENGTH_SHORT).show();
                // true means both emits were handed to the socket, not that the PC received them.
                return true;
            } else {
                // 尝试重新连接信令
                android.util.Log.e(TAG, "【调试】信令服务器未连接，无法发送fallback请求");
                // Only starts connecting; the request itself is not queued, so the user must
                // import again.
                webrtcService.connectIfNeeded();
                Toast.makeText(requireContext(), "正在连接信令服务器，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception se) {
            android.util.Log.e(TAG, "【调试】通过信令服务器发送URL导入请求失败", se);
            Toast.makeText(requireContext(), "发送失败: " + se.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * 快速导入 - 从剪贴板自动读取URL并开始导入
     */
    private void quickImportFromClipboard() {
        // Imports the first link found in the clipboard and returns; every other outcome,
        // including a read error, ends in the toast at the bottom.
        try {
            ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip()) {
                ClipData clip = cm.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    CharSequence cs = clip.getItemAt(0).coerceToText(requireContext());
                    if (cs != null) {
                        String raw = cs.toString();
                        String url = extractFirstUrl(raw);
                        if (url != null) {
                            android.util.Log.d(TAG, "从剪贴板快速导入URL: raw=\"" + raw + "\" extracted=\"" + url + "\"");
                            importVideoFromUrl(url);
                            return;
                        } else {
                            android.util.Log.w(TAG, "剪贴板未提取到URL，raw=\"" + raw + "\"");
                        }
                    }
                }
            }
        } catch (Throwable e) {
            android.util.Log.e(TAG, "读取剪贴板失败", e);
        }
        // Reached on an empty clipboard, on text with no link, or after a read error.
        Toast.makeText(requireContext(), "剪贴板没有有效的视频链接", Toast.LENGTH_SHORT).show();
    }

    /**
     * The index maps to a sort key: 0 newest first, 1 oldest first, 2 largest first, 3 by name.
     */
    private void showSortOptions() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle("排序方式");
        
        String[] sortOptions = {
            "按时间（最新优先）", 
            "按时间（最旧优先）", 
            "按文件大小", 
            "按文件名"
        };
        
        builder.setItems(sortOptions, (dialog, which) -> {
            switch (which) {
                case 0: sortMaterials("date_desc"); break;
                case 1: sortMaterials("date_asc"); break;
        case 2: sortMaterials("size"); break;
                case 3: sortMaterials("name"); break;
            }
        });
        
        builder.show();
    }

    /**
     * Sorts only localMaterials, the current filtered list, so the next applyFilters pass restores
     * the order of allLocalMaterials.
     */
    private void sortMaterials(String sortType) {
        switch (sortType) {
            case "date_desc":
                // 按时间降序（最新优先）
                localMaterials.sort((a, b) -> {
                    String dateA = a.getDate() != null ? a.getDate() : "";
                    String dateB = b.getDate() != null ? b.getDate() : "";
                    // Dates are "yyyy-MM-dd" strings, so text order is calendar order; a missing
                    // date sorts as "" and so last here, and items from the same day keep their
                    // order because List.sort is stable.
                    return dateB.compareTo(dateA); // 降序
                });
                break;
            case "date_asc":
                // 按时间升序（最旧优先）
                localMaterials.sort((a, b) -> {
                    String dateA = a.getDate() != null ? a.getDate() : "";
                    String dateB = b.getDate() != null ? b.getDate() : "";
                    return dateA.compareTo(dateB); // 升序
                });
                break;
            case "name":
                // Case-insensitive, so "clip.mp4" and "Clip.mp4" compare equal and keep their
                // order.
                localMaterials.sort((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
                break;
            case "size":
                // b before a puts the largest file first.
                localMaterials.sort((a, b) -> Long.compare(b.getFileSize(), a.getFileSize()));
                break;
        }
        
        // A key outside the four cases leaves the order unchanged, still redraws the grid and
        // reports "默认".
        localAdapter.notifyDataSetChanged();
        Toast.makeText(requireContext(), "已按" + getSortTypeName(sortType) + "排序", Toast.LENGTH_SHORT).show();
    }

    private String getSortTypeName(String sortType) {
        switch (sortType) {
            case "date_desc": return "时间（最新优先）";
            case "date_asc": return "时间（最旧优先）";
            case "name": return "文件名";
            case "size": return "文件大小";
            default: return "默认";
        }
    }

    /**
     * API 33 and up needs both media permissions, video and audio; older releases need the storage
     * read permission. With all granted it loads at once; otherwise it asks, and
     * onRequestPermissionsResult continues.
     */
    private void checkPermissionsAndLoadVideos() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ (API 33+)
            permissions = new String[]{
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO
            };
        } else {
            // Android 12及以下
            permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
        
        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) 
                    != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        
        if (allGranted) {
            loadFromCacheOrScan();
        } else {
            // The fragment's own request, so the answer returns to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(permissions, REQUEST_READ_STORAGE);
        }
    }

    /**
     * Fills both lists from a fresh cache and sets nextOffset past it so paging continues after
     * the cached rows; with 20 cached items the next page asks for 10 rows at offset 20. Otherwise
     * it clears both lists and loads the first page of 20.
     */
    private void loadFromCacheOrFirstPage() {
        try {
            long now = System.currentTimeMillis();
            // The same freshness test as loadFromCacheOrScan: non-empty and no older than two
            // minutes.
            if (sMediaCache != null && !sMediaCache.isEmpty() && (now - sMediaCacheTimeMs) <= MEDIA_CACHE_TTL_MS) {
                allLocalMaterials.clear();
                allLocalMaterials.addAll(sMediaCache);
                localMaterials.clear();
                localMaterials.addAll(allLocalMaterials);
                nextOffset = allLocalMaterials.size();
                hasMore = true; // 下一页游标继续
                applyFilters();
                updateStorageInfo();
                return;
            }
        } catch (Throwable ignored) {}
        // 执行首次分页加载（不做全量扫描）
        nextOffset = 0;
        // Set before loadNextPage, which returns at once while hasMore is false.
        hasMore = true;
        localMaterials.clear();
        allLocalMaterials.clear();
        loadNextPage();
    }

    /**
     * Fetches one page of video rows newest first on a worker thread, turns each into a Material
     * whose path and thumbnail are its content URI, and appends the page to both lists on the main
     * thread. hasMore becomes false when a page comes back short or the query fails.
     */
    private void loadNextPage() {
        if (isLoadingPage || !hasMore) return;
        // Set on the calling thread before the worker starts, so a second tap in between is
        // already rejected.
        isLoadingPage = true;
        new Thread(() -> {
            List<Material> page = new ArrayList<>();
            Cursor cursor = null;
            try {
                // Videos only; paging never reads audio rows.
                Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String[] projection = new String[]{
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DATE_ADDED,
                        MediaStore.Video.Media.DURATION
                };
                // 20 rows for the first page and 10 afterwards.
                int limit = (nextOffset == 0) ? FIRST_PAGE_SIZE : LOAD_MORE_SIZE;
                // API 26 and up passes sort, limit and offset to the provider; older releases
                // fetch every row sorted and skip and cut in the loop below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Bundle args = new Bundle();
                    String[] sortCols = new String[]{MediaStore.Video.Media.DATE_ADDED};
                    args.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, sortCols);
                    args.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                    args.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
                    args.putInt(ContentResolver.QUERY_ARG_OFFSET, nextOffset);
                    cursor = requireContext().getContentResolver().query(uri, projection, args, null);
                } else {
                    // 兼容路径：按时间降序查询，在循环中手动跳过与截取
                    String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";
                    cursor = requireContext().getContentResolver().query(uri, projection, null, null, sortOrder);
                }
                if (cursor != null) {
                    int idCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                    int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                    int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                    int dateCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
                    int durCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                    int fetched = 0;
                    int index = 0;
                    // On API 26 and up the provider already applied the offset and limit, so every
                    // row returned is kept.
                    while (cursor.moveToNext()) {
                        // 兼容路径下手动跳过前nextOffset条
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && index < nextOffset) { index++; continue; }
                        // The older branch stops after limit rows; with nextOffset 20 and limit 10
                        // it skips rows 0 to 19 and keeps rows 20 to 29.
                        if (fetched >= limit && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) break;
                        long id = cursor.getLong(idCol);
                        String name = cursor.getString(nameCol);
                        // A negative stored size is shown as 0.
                        long size = Math.max(0L, cursor.getLong(sizeCol));
                        long dateSec = 0L;
                        try { dateSec = cursor.getLong(dateCol); } catch (Throwable ignored) {}
                        long durationMs = 0L;
                        try { durationMs = cursor.getLong(durCol); } catch (Throwable ignored) {}
                        Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                        String dateStr;
                        // DATE_ADDED is in seconds and multiplied to milliseconds; a missing or
                        // zero value shows today's date.
                        try { dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(dateSec > 0 ? dateSec * 1000L : System.currentTimeMillis())); } catch (Throwable ignored) { dateStr = ""; }
                        String durationStr = null;
                        int durationSeconds = 0;
                        // Whole seconds; 95500 ms gives 95, and the duration text is left null.
                        try { durationSeconds = (int) Math.max(0, durationMs / 1000); } catch (Throwable ignored) {}
                        // The MediaStore row id folded into int range keeps the same id for the
                        // same row across pages, which adapter lookups and removal rely on.
                        Material m = new Material(
                                (int) (id % Integer.MAX_VALUE),
                                name,
                                dateStr,
                                durationStr,
                                null,
                                durationSeconds,
                                null,
                                "video",
                                contentUri.toString(),
                                size
                        );
                        // The content URI doubles as thumbnail source, since no file path is read
                        // on this route.
                        m.setThumbnailPath(contentUri.toString());
                        page.add(m);
                        fetched++;
                    }
                    // A short page means the end: 7 rows against a limit of 10 sets hasMore false
                    // and adds 7 to nextOffset.
                    hasMore = (fetched == limit);
                    nextOffset += fetched;
                } else {
                    // A null cursor counts as the end of the list.
                    hasMore = false;
                }
            } catch (Throwable ignored) {
                // Any failure also ends paging, and the rows already read this time are still
                // published below.
                hasMore = false;
            } finally {
                if (cursor != null) {
                    try { cursor.close(); } catch (Throwable ignored) {}
                }
            }
            // 回到主线程并更新状态
            postToMain(() -> {
                // postToMain drops the page if the fragment has detached, and isLoadingPage then
                // stays set for this instance.
                try {
                    // Appended to both lists; applyFilters right after rebuilds localMaterials
                    // from allLocalMaterials anyway.
                    allLocalMaterials.addAll(page);
                    localMaterials.addAll(page);
                    // 更新全局缓存
                    try {
                        if (sMediaCache == null) sMediaCache = new ArrayList<>();
                        // Only an empty cache is seeded, and only with this page, so later pages
                        // never reach it.
                        if (sMediaCache.isEmpty()) { sMediaCache.addAll(page); sMediaCacheTimeMs = System.currentTimeMillis(); }
                    } catch (Throwable ignored) {}
                    applyFilters();
                    updateUI();
                } finally {
                    // Cleared in finally so a failing merge does not block later pages.
                    isLoadingPage = false;
                }
                // 更新“更多”按钮文案/可见性
                try {
                    // The button stays visible either way; when there is no more, its text says
                    // so.
                    if (binding != null && binding.tvLoadMore != null) {
                        if (hasMore) {
                            binding.tvLoadMore.setVisibility(View.VISIBLE);
                            binding.tvLoadMore.setText("更多");
                        } else {
                            // 没有更多也显示一条提示文本，避免用户以为没点到
                            binding.tvLoadMore.setVisibility(View.VISIBLE);
                            binding.tvLoadMore.setText("没有更多了");
                        }
                    }
                } catch (Throwable ignored) {}
            });
        }).start();
    }

    /**
     * Unlike loadFromCacheOrFirstPage, the cache or the full scan fills the whole list, so
     * nothing is left to page and "更多" appends nothing.
     */
    private void loadFromCacheOrScan() {
        // Cleared first, so after this load the "更多" button only shows "没有更多了".
        hasMore = false;
        try {
            long now = System.currentTimeMillis();
            // On the cached route only allLocalMaterials is filled; applyFilters builds
            // localMaterials from it.
            if (sMediaCache != null && !sMediaCache.isEmpty() && (now - sMediaCacheTimeMs) <= MEDIA_CACHE_TTL_MS) {
                allLocalMaterials.clear();
                allLocalMaterials.addAll(sMediaCache);
                applyFilters();
                updateStorageInfo();
                return;
            }
        } catch (Throwable ignored) {}
        // A stale or empty cache starts a full scan of video and then audio.
        loadLocalVideos();
    }

    /**
     * Scans all video rows and then all audio rows with positive size, newest first, on a worker
     * thread. It attaches any stored summary or transcription, posts partial lists every 40 videos
     * and every 50 audio files, and at the end replaces allLocalMaterials and the shared cache. An
     * empty or cancelled scan publishes no final list and leaves the cache as it was.
     */
    private void loadLocalVideos() {
        // Stops the previous scan's loops at once, before mediaScanThread is replaced.
        try { mediaScanCancelled = true; } catch (Throwable ignored) {}
        // Assigned before start, so the new thread's first loop check already sees itself as
        // current.
        mediaScanThread = new Thread(() -> {
            try {
                // requireContext throws once the fragment has detached; the outer catch then logs
                // and nothing is published.
                ContentResolver contentResolver = requireContext().getContentResolver();
                List<Material> loadedMaterials = new ArrayList<>();
                // 视频与音频共用同一个递增ID
                int materialId = 1000;
                
                // Query videos from MediaStore
                Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String[] videoProjection = {
                    MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.DATE_ADDED,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATA
                };
                
                try {
                    // Rows with zero or unknown size are left out.
                    String selection = MediaStore.Video.Media.SIZE + " > 0";
                    try (Cursor cursor = contentResolver.query(
                        videosUri,
                        videoProjection,
                            selection,
                        null,
                        MediaStore.Video.Media.DATE_ADDED + " DESC")) {
                        
                        if (cursor != null) {
                            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                            int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
                            int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                                int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                            
                            int videoCount = 0;
                            // Stops when the cursor ends, onStop cancels, or a newer scan has
                            // replaced this one.
                            while (cursor.moveToNext() && !mediaScanCancelled && mediaScanThread == Thread.currentThread()) {
                                long id = cursor.getLong(idColumn);
                                String name = cursor.getString(nameColumn);
                                // Seconds since the epoch, multiplied by 1000 for Date below.
                                long dateAdded = cursor.getLong(dateColumn);
                                long duration = cursor.getLong(durationColumn);
                                long size = cursor.getLong(sizeColumn);
                                // The file path from the DATA column becomes filePath, so results
                                // from this scan are keyed by file path, unlike paged items, which
                                // use content URIs.
                                String path = cursor.getString(dataColumn);
                                
                                // Format date
                                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                    .format(new Date(dateAdded * 1000));
                                
                                // Format duration
                                String durationStr = formatDuration(duration);
                                
                                // Create Material object
                                Material material = new Material(
                                    materialId++,
                                    name,
                                    date,
                                        durationStr,
                                        "视频",
                                        R.drawable.ic_video_placeholder,
                                        "本地",
                                    "video",
                                    path,
                                    size
                                );
                                
                                try {
                                    // Without a data manager, which happens when no PC feature or
                                    // broadcast has created one yet, items start with no stored
                                    // results.
                                    if (dataManager != null) {
                                        String summary = dataManager.getSummary(path);
                                        if (summary != null && !summary.trim().isEmpty()) {
                                            material.setSummary(summary);
                                            material.setProcessingPhase("completed");
                                        }
                                        String transcription = dataManager.getTranscription(path);
                                        if (transcription != null && !transcription.trim().isEmpty()) {
                                            material.setTranscription(transcription);
                                            material.setProcessingPhase("completed");
                                        }
                                    }
                                } catch (Throwable ignored) {}
                                // The thumbnail uses the content URI built from the row id, while
                                // filePath stays the DATA path.
                                android.net.Uri thumbUri = android.content.ContentUris.withAppendedId(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                                material.setThumbnailPath(thumbUri.toString());
                                loadedMaterials.add(material);
                                videoCount++;
                                // Every 40th video posts a snapshot copy, since loadedMaterials
                                // keeps growing on this thread while the main thread reads the
                                // copy.
                                if ((videoCount % 40) == 0) {
                                    final List<Material> progressCopy = new ArrayList<>(loadedMaterials);
                                    postToMain(() -> {
                                        // Partial posts check isAdded and the binding because a
                                        // partial post may land after the view is gone.
                                        if (!isAdded() || binding == null) return;
                                        allLocalMaterials.clear();
                                        allLocalMaterials.addAll(progressCopy);
                                        applyFilters();
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error loading videos: " + e.getMessage(), e);
                }
                
                // Load audios (use same list)
                try {
                    Uri audiosUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    String[] audioProjection = {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DATE_ADDED,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DATA
                    };
                    
                    try (Cursor cursor = contentResolver.query(
                        audiosUri,
                        audioProjection,
                        MediaStore.Audio.Media.SIZE + " > 0",
                        null,
                        MediaStore.Audio.Media.DATE_ADDED + " DESC")) {
                        
                        if (cursor != null) {
                            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                            int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED);
                            int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                            int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                            
                            int audioCount = 0;
                            // Same exit conditions as the video loop; audio ids continue from the
                            // video ids, so after 3 videos the first audio file gets 1003.
                            while (cursor.moveToNext() && !mediaScanCancelled && mediaScanThread == Thread.currentThread()) {
                                long id = cursor.getLong(idColumn);
                                String name = cursor.getString(nameColumn);
                                long dateAdded = cursor.getLong(dateColumn);
                                long duration = cursor.getLong(durationColumn);
                                long size = cursor.getLong(sizeColumn);
                                String path = cursor.getString(dataColumn);
                                
                                // Format date
                                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                    .format(new Date(dateAdded * 1000));
                                
                                // Format duration
                                String durationStr = formatDuration(duration);
                                
                                // Create Material object
                                Material material = new Material(
                                    materialId++,
                                    name,
                                    date,
                                        durationStr,
                                        "音频",
                                        R.drawable.ic_audio_placeholder,
                                        "本地",
                                    "audio",
                                    path,
                                    size
                                );
                                
                                try {
                                    if (dataManager != null) {
                                        String summary = dataManager.getSummary(path);
                                        if (summary != null && !summary.trim().isEmpty()) {
                                            material.setSummary(summary);
                                            material.setProcessingPhase("completed");
                                        }
                                        String transcription = dataManager.getTranscription(path);
                                        if (transcription != null && !transcription.trim().isEmpty()) {
                                            material.setTranscription(transcription);
                                            material.setProcessingPhase("completed");
                                        }
                                    }
                                } catch (Throwable ignored) {}
                                android.net.Uri thumbUri = android.content.ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                                material.setThumbnailPath(thumbUri.toString());
                                loadedMaterials.add(material);
                                audioCount++;
                                // Audio progress posts every 50 items and carries the videos
                                // loaded before them as well.
                                if ((audioCount % 50) == 0) {
                                    final List<Material> progressCopy = new ArrayList<>(loadedMaterials);
                                    postToMain(() -> {
                                        if (!isAdded() || binding == null) return;
                                        allLocalMaterials.clear();
                                        allLocalMaterials.addAll(progressCopy);
                                        applyFilters();
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error loading audios: " + e.getMessage(), e);
                }

                // Update UI on main thread
                if (!mediaScanCancelled && mediaScanThread == Thread.currentThread() && !loadedMaterials.isEmpty()) {
                    // The cache gets its own copy, stamped now, so the next two minutes of loads
                    // reuse it.
                    sMediaCache = new ArrayList<>(loadedMaterials);
                    sMediaCacheTimeMs = System.currentTimeMillis();
                    // Posting needs the fragment attached; the cache above is updated even if this
                    // post is dropped.
                    postToMain(() -> {
                        // Checked again on the main thread because the view may be gone by the
                        // time the post runs.
                        if (!isAdded() || binding == null) return;
                        allLocalMaterials.clear();
                        allLocalMaterials.addAll(loadedMaterials);
                        applyFilters();
                        updateStorageInfo();
                    });
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error in loadLocalVideos: " + e.getMessage(), e);
            }
        });
        // The flag is cleared just before the new thread starts, so the loops of this scan run
        // until onStop sets it again. A scan that a newer one replaced as mediaScanThread stops
        // and publishes nothing.
        mediaScanCancelled = false;
        // A failed start is swallowed, and mediaScanThread then names a thread that never runs.
        try { mediaScanThread.start(); } catch (Throwable ignored) {}
    }

    /**
     * 在弹窗中播放视频
     */
    private void playVideoInDialog(String videoPath) {
        // Before playing, looks up a transcription for the video under several keys, copies any it
        // finds to the other keys the data manager offers and broadcasts MATERIAL_UPDATED, so this
        // fragment's receiver refreshes the item. Then it plays the file in a dialog and falls
        // back to an outside player if the dialog fails.
        if (videoPath == null || videoPath.trim().isEmpty()) {
            Toast.makeText(requireContext(), "无效的视频路径", Toast.LENGTH_SHORT).show();
            return;
        }

        // 尝试补齐并镜像转录到多种主键
        try {
            // A fresh manager is used here instead of the dataManager field, so this works before
            // initWebRTC has run.
            MaterialDataManager mdm = new MaterialDataManager(requireContext());
            // 优先按直接key读取
            String transcription = mdm.getTranscription(videoPath);
            // 若直接key读取为空，按文件名匹配
            if (transcription == null || transcription.trim().isEmpty()) {
                // A stored result under the exact path wins; only when none is stored is it looked
                // up by file name.
                String name = null;
                // Content URIs are named by their DISPLAY_NAME, falling back to the whole URI
                // string when the query gives nothing.
                if (videoPath.startsWith("content://")) {
                    name = queryDisplayName(requireContext(), Uri.parse(videoPath));
                    if (name == null) name = videoPath;
                } else {
                    // File paths use the last segment: "/sdcard/DCIM/a.mp4" gives "a.mp4", while
                    // "dir/" has nothing after its slash and stays whole.
                    int slash = Math.max(videoPath.lastIndexOf('/'), videoPath.lastIndexOf('\\'));
                    name = (slash >= 0 && slash + 1 < videoPath.length()) ? videoPath.substring(slash + 1) : videoPath;
                }
                String byName = mdm.findTranscriptionByFileName(name);
                if (byName != null && !byName.trim().isEmpty()) {
                    // A name match is copied to the exact path key, so the next lookup succeeds
                    // directly.
                    mdm.mirrorTranscriptionToKey(videoPath, byName);
                    transcription = byName;
                }
            }
            // The mirroring below runs only when a non-blank transcription was found.
            if (transcription != null && !transcription.trim().isEmpty()) {
                // 镜像到稳定ID
                try {
                    // A null stable id skips this mirror only.
                    String stableId = mdm.generateStableId(videoPath);
                    if (stableId != null) {
                        mdm.mirrorTranscriptionToId(stableId, transcription);
                    }
                } catch (Throwable ignored) {}
                // 镜像到MediaStore按文件名（按ID与按name两种键）
                try {
                    // Unlike the lookup above, a failed DISPLAY_NAME query leaves name null here,
                    // and the check below then skips both mirrors.
                    String name = null;
                    if (videoPath.startsWith("content://")) {
                        name = queryDisplayName(requireContext(), Uri.parse(videoPath));
                    } else {
                        int slash = Math.max(videoPath.lastIndexOf('/'), videoPath.lastIndexOf('\\'));
                        name = (slash >= 0 && slash + 1 < videoPath.length()) ? videoPath.substring(slash + 1) : videoPath;
                    }
                    if (name != null && !name.trim().isEmpty()) {
                        mdm.mirrorTranscriptionIdToMediaStoreByName(name, transcription);
                        mdm.mirrorTranscriptionToMediaStoreByName(name, transcription);
                    }
                } catch (Throwable ignored) {}
                // 通知相关界面刷新角标/可见性
                try {
                    // The receiver registered in onStart picks this up and calls refreshBadgesFor
                    // with the same path.
                    android.content.Intent broadcast = new android.content.Intent("com.prilara.app.MATERIAL_UPDATED");
                    broadcast.putExtra("filePath", videoPath);
                    requireContext().sendBroadcast(broadcast);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        try {
            // 创建对话框
            Dialog dialog = new Dialog(requireContext());
            // Removes the title bar so the player fills the dialog.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // 创建视频播放器
            VideoView videoView = new VideoView(requireContext());
            MediaController mediaController = new MediaController(requireContext());
            // Anchoring the controller to the view places its controls over the video.
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            // Loading starts from here; playback begins from the prepared listener set below.
            videoView.setVideoPath(videoPath);

            // 设置弹窗内容
            dialog.setContentView(videoView);

            // 设置弹窗大小
            dialog.getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            );

            // 显示弹窗
            dialog.show();

            // 开始播放
            videoView.setOnPreparedListener(mp -> videoView.start());

        } catch (Throwable e) {
            // 若弹窗播放失败，回退到外部应用播放
            try {
                // Reached only if building or showing the dialog throws; an error during playback
                // inside the dialog does not come here.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(videoPath), "video/*");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // 直接启动外部应用；由系统根据 MIME 选择
                startActivity(intent);
            } catch (Throwable ignored) {
                Toast.makeText(requireContext(), "无法播放视频", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the DISPLAY_NAME of the first row, or null when there is no row, the query fails or
     * the column is missing; the cursor is closed in every case.
     */
    private String queryDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = new String[]{ MediaStore.MediaColumns.DISPLAY_NAME };
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            // moveToFirst returns false on an empty cursor, which gives null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) try { cursor.close(); } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Formats milliseconds as h:mm:ss when an hour or more, otherwise m:ss; 3723000 ms gives
     * "1:02:03", 65000 gives "1:05", and zero or negative gives "未知".
     */
    private String formatDuration(long durationMs) {
        if (durationMs <= 0) return "未知";
        
        // Integer division drops partial seconds, so 65999 ms still shows "1:05".
        long seconds = (durationMs / 1000) % 60;
        long minutes = (durationMs / (1000 * 60)) % 60;
        long hours = durationMs / (1000 * 60 * 60);
        
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
        }
    }

    /**
     * Stores the tag and refilters; null resets to "全部".
     */
    private void filterByTag(String tag) {
        currentTag = tag == null ? "全部" : tag;
        applyFilters();
    }

    /**
     * Rebuilds localMaterials in place from allLocalMaterials. An item passes when it fits the tab
     * type, the category tag and the search text together, and a "全部" tag and an empty query pass
     * everything. recentMaterials is never filtered here.
     */
    private void applyFilters() {
        // Lower-cased with the default locale, the same as the fields it is compared with.
        String query = currentQuery == null ? "" : currentQuery.toLowerCase(Locale.getDefault());
        String tag = currentTag == null ? "全部" : currentTag;
        List<Material> filtered = new ArrayList<>();
        for (Material m : allLocalMaterials) {
            // 类型过滤
            if ("video".equals(tabType) && !"video".equals(m.getContentType())) continue;
            // An "audio" tab drops every item that is not audio, including items with a null type.
            if ("audio".equals(tabType) && !"audio".equals(m.getContentType())) continue;
            // 分类标签过滤
            boolean matchCategory = true;
            // For "会议", an item passes if its category tag is "会议" or its text contains a meeting
            // keyword.
            if (!"全部".equals(tag)) {
                matchCategory = matchesCategory(m, tag);
            }
            // 搜索过滤：匹配标题、摘要、转录
            boolean matchQuery = true;
            // Each of the three fields is tested as a plain substring; a null field never matches.
            if (!query.isEmpty()) {
                boolean inTitle = m.getTitle() != null && m.getTitle().toLowerCase(Locale.getDefault()).contains(query);
                boolean inSummary = m.getSummary() != null && m.getSummary().toLowerCase(Locale.getDefault()).contains(query);
                boolean inTranscript = m.getTranscription() != null && m.getTranscription().toLowerCase(Locale.getDefault()).contains(query);
                matchQuery = inTitle || inSummary || inTranscript;
            }
            if (matchCategory && matchQuery) {
                filtered.add(m);
            }
        }
        // Cleared and refilled rather than replaced, because localAdapter holds this exact list
        // object.
        localMaterials.clear();
        localMaterials.addAll(filtered);
        if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
        }
        updateUI();
    }

    /**
     * Passes items whose stored category tag equals the tag; otherwise it searches the lower-cased
     * title, summary, transcription and path for that tag's keywords. A tag outside the five known
     * ones lets every item through.
     */
    private boolean matchesCategory(Material m, String tag) {
        if (m == null || tag == null) return false;
        // 优先使用自动标注的类别
        String cat = m.getCategoryTag();
        // The stored tag wins only when it equals the requested tag; a different stored tag still
        // goes on to the keyword search.
        if (cat != null && tag.equals(cat)) return true;
        // 组合文本（标题/摘要/转录/路径）
        StringBuilder sb = new StringBuilder();
        try { if (m.getTitle() != null) sb.append(m.getTitle()).append(' '); } catch (Throwable ignored) {}
        try { if (m.getSummary() != null) sb.append(m.getSummary()).append(' '); } catch (Throwable ignored) {}
        try { if (m.getTranscription() != null) sb.append(m.getTranscription()).append(' '); } catch (Throwable ignored) {}
        try { if (m.getFilePath() != null) sb.append(m.getFilePath()).append(' '); } catch (Throwable ignored) {}
        // A title "LOL 排位" becomes "lol 排位 ", which matches "lol" under "游戏".
        String text = sb.toString().toLowerCase(Locale.getDefault());
        // Empty only when all four fields are null.
        if (text.isEmpty()) return false;
        // These lists differ from the auto-tagging lists in updateMaterialWithSummary, for
        // instance "moba" and "讲解" appear only here, so an item can pass a tag filter without
        // having been auto-tagged with it.
        switch (tag) {
            case "游戏":
                return containsAny(text, "游戏", "moba", "lol", "dota", "击杀", "对局", "战术", "上分", "排位", "出装");
            case "教学":
                return containsAny(text, "教学", "教程", "如何", "步骤", "技巧", "方法", "指南", "演示", "讲解");
            case "会议":
                return containsAny(text, "会议", "纪要", "讨论", "议题", "参会", "行动项", "同步会", "会议记录", "会议总结");
            case "短剧":
                return containsAny(text, "短剧", "剧情", "故事", "角色", "剧本", "演员", "导演", "电影", "电视剧");
            case "生活":
                return containsAny(text, "生活", "日常", "美食", "旅行", "健康", "运动", "购物", "家居", "娱乐", "休闲", "兴趣", "爱好");
            default:
                return true;
        }
    }

    /**
     * Redraws both grids completely, then shows the empty layout or the local grid depending only
     * on localMaterials; the recent list does not affect the empty state.
     */
    private void updateUI() {
        // 更新列表
        if (recentAdapter != null) recentAdapter.notifyDataSetChanged();
        if (localAdapter != null) localAdapter.notifyDataSetChanged();
        
        // 更新UI可见性
        try {
            if (binding != null) {
                // A null list counts as empty, as an empty one does.
                boolean isEmpty = (localMaterials == null || localMaterials.isEmpty());
                if (binding.layoutEmpty != null) {
                    binding.layoutEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE); // layoutEmpty
                }
                if (binding.rvLocal != null) {
                    binding.rvLocal.setVisibility(isEmpty ? View.GONE : View.VISIBLE); // rvLocal
                }
            }
        } catch (Throwable ignored) {}
    }

    // 重新读取素材（优先使用缓存）
    private void refreshMaterials() {
        // Goes through the cache when it is fresh, so this costs little within two minutes of the
        // last full scan.
        try { loadFromCacheOrScan(); } catch (Throwable ignored) {}
    }

    /**
     * The callback checks for a returned URI rather than the result code; a picker closed without
     * a choice returns no data and is ignored.
     */
    private void setupPickers() {
        try {
            // Registered during view creation, while the fragment is still being created.
            pickVideoLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result != null && result.getData() != null) {
                        Uri uri = result.getData().getData();
                        if (uri != null) onPickedVideo(uri);
                    }
                }
            );
        } catch (Throwable ignored) {}
    }

    /**
     * Asks the document picker for one openable video; if launching throws, it retries once with
     * the older content picker and otherwise does nothing.
     */
    private void importVideo() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/*");
            pickVideoLauncher.launch(intent);
        } catch (Throwable ignored) {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/*");
                pickVideoLauncher.launch(intent);
            } catch (Throwable ignored2) {}
        }
    }

    /**
     * Reads the picked URI's name, size and duration where the provider offers them, stores
     * metadata with no status and puts the new item at the top of both lists. Its id is the
     * absolute hash of the URI string; it is not added to sMediaCache.
     */
    private void onPickedVideo(Uri uri) {
        // A result arriving after the fragment left its activity is dropped.
        if (!isAdded() || uri == null) return;
        try {
            // 获取显示名称与基本信息
            String displayName = null;
            long size = 0L;
            long durationMs = 0L;
            // The try-with-resources closes the cursor; a failing query leaves name, size and
            // duration at their defaults.
            try (Cursor c = requireContext().getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    // getColumnIndex gives -1 for columns the provider does not offer, so those
                    // values keep their defaults.
                    int nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIdx = c.getColumnIndex(OpenableColumns.SIZE);
                    int durIdx = c.getColumnIndex(MediaStore.Video.Media.DURATION);
                    if (nameIdx != -1) displayName = c.getString(nameIdx);
                    if (sizeIdx != -1) size = c.getLong(sizeIdx);
                    if (durIdx != -1) durationMs = c.getLong(durIdx);
                }
            } catch (Throwable ignored) {}
            // Without a usable display name the URI's last path segment is shown instead.
            if (displayName == null || displayName.trim().isEmpty()) displayName = uri.getLastPathSegment();
            // 生成日期字符串
            String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            String durationStr = formatDuration(durationMs);
            // 使用content Uri作为路径
            String filePath = uri.toString();
            // durationSeconds is 0 even when a duration was read; only the duration text carries
            // it.
            Material m = new Material(
                Math.abs(filePath.hashCode()),
                displayName,
                dateStr,
                durationStr,
                null,
                0,
                null,
                "video",
                filePath,
                size
            );

            // 保存元数据（类型/大小/路径）
            try {
                // A null status stores the item without summary, transcription or processing
                // state.
                if (dataManager == null) dataManager = new MaterialDataManager(requireContext());
                // 不写摘要/转录，仅保存元数据
                dataManager.saveMaterialMetadata(filePath, "video", size, null);
            } catch (Throwable ignored) {}

            // 更新列表与界面
            allLocalMaterials.add(0, m);
            // Added to both lists so it shows now and survives the next filter pass, which still
            // drops it on an "audio" tab because its type is "video".
            localMaterials.add(0, m);
            if (localAdapter != null) localAdapter.notifyItemInserted(0);
            updateUI();
        } catch (Throwable ignored) {}
    }

    /**
     * Trims the query and refilters; null or blank clears the search.
     */
    @Override
    public void onSearch(String query) {
        currentQuery = query == null ? "" : query.trim();
        applyFilters();
    }

    /**
     * Reacts only to a successful result for REQUEST_PICK_VIDEO that carries a URI.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_VIDEO && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                processSelectedVideo(uri);
            }
        }
    }

    /**
     * Continues loading only when every returned result is granted; an empty result array also
     * counts as granted and starts loading.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, 
                                         int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == REQUEST_READ_STORAGE) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            // The same loader as the granted path in checkPermissionsAndLoadVideos.
            if (allGranted) {
                loadFromCacheOrScan();
                } else {
                Toast.makeText(requireContext(), 
                    "读取本地媒体权限被拒绝，无法加载素材", 
                    Toast.LENGTH_SHORT).show();
            }
        }
    }

    // WebRTCService.WebRTCCallback 实现
    @Override
    public void onSignalingConnected() {
        // Each callback toasts through postToMain, so it may run on any thread and is dropped once
        // the fragment has detached.
        postToMain(() -> android.widget.Toast.makeText(requireContext(), "信令服务器已连接", android.widget.Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onSignalingDisconnected() {
        postToMain(() -> android.widget.Toast.makeText(requireContext(), "信令服务器已断开", android.widget.Toast.LENGTH_SHORT).show());
    }

    /**
     * When the channel opens, sends the pending summary request first and then the pending link
     * import; each field is cleared before its send, so a failure is logged and never retried.
     */
    @Override
    public void onDataChannelOpen() {
        postToMain(() -> {
            android.widget.Toast.makeText(requireContext(), "数据通道已打开", android.widget.Toast.LENGTH_SHORT).show();
            // 数据通道一旦就绪，自动发送待摘要请求
            if (pendingSummaryMaterial != null && pcSyncService != null) {
                // Read and cleared together so a second open cannot send it twice.
                Material m = pendingSummaryMaterial;
                pendingSummaryMaterial = null;
                try {
                    android.widget.Toast.makeText(requireContext(), "已自动发送摘要请求到PC", android.widget.Toast.LENGTH_SHORT).show();
                    m.setProcessingPhase("summarizing");
                    updateMaterialProcessing(m);
                    // The in-progress check avoids a duplicate when the same item was sent by
                    // another route meanwhile.
                    if (!pcSyncService.isSummaryInProgress(m.getFilePath())) {
                        pcSyncService.summarizeMaterialOnPC(m);
                    } else {
                        android.util.Log.d(TAG, "Skip auto summarize, already in progress: " + m.getFilePath());
                    }
                } catch (Throwable t) {
                    android.util.Log.e(TAG, "自动发送摘要请求失败", t);
                }
            }
            // 自动发送待URL导入
            if (pendingUrlImport != null) {
                try {
                    String url = pendingUrlImport;
                    // A missing stored id gets a fresh time-based one, which is registered just
                    // below because nothing registered it earlier.
                    String tid = pendingUrlTaskId != null ? pendingUrlTaskId : ("url_import_" + System.currentTimeMillis());
                    // 若没有预先注册（兜底），先注册一次
                    if (pcResultHandler != null && pendingUrlTaskId == null) {
                        pcResultHandler.registerTaskFile(tid, url);
                        android.util.Log.d(TAG, "补充注册自动发送的链接导入taskId: " + tid + " -> " + url);
                    }
                    // Cleared before sending, so an exception inside the send does not leave the
                    // request queued.
                    pendingUrlImport = null;
                    pendingUrlTaskId = null;
                    // This runs on the main thread inside postToMain, so its toasts and fallbacks
                    // also run there.
                    sendUrlImportRequest(url, tid);
                    android.widget.Toast.makeText(requireContext(), "已自动发送链接导入请求到PC", android.widget.Toast.LENGTH_SHORT).show();
                } catch (Throwable t) {
                    android.util.Log.e(TAG, "自动发送链接导入请求失败", t);
                }
            }
        });
    }

    @Override
    public void onDataChannelClosed() {
        postToMain(() -> android.widget.Toast.makeText(requireContext(), "数据通道已关闭", android.widget.Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onDataChannelError(String msg) {
        postToMain(() -> android.widget.Toast.makeText(requireContext(), "数据通道错误: " + msg, android.widget.Toast.LENGTH_LONG).show());
        // Logged on the calling thread, so it is recorded even when the toast is dropped.
        Log.e(TAG, "DataChannel error: " + msg);
    }

    @Override
    public void onPeerConnected() {
        postToMain(() -> android.widget.Toast.makeText(requireContext(), "对端已连接", android.widget.Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onPeerDisconnected() {
        postToMain(() -> android.widget.Toast.makeText(requireContext(), "对端已断开", android.widget.Toast.LENGTH_SHORT).show());
    }

    /**
     * Hands each reply to FileTransferService, then PCResultHandler, then checks the raw text: if
     * it contains "导入", "下载" or "摘要" anywhere, including inside a summary body, it toasts the
     * whole reply and reloads the list; otherwise it only logs.
     */
    @Override
    public void onReplyReceived(String reply) {
        // 将PC回复交给 FileTransferService 处理
        if (fileTransferService != null) {
            // Errors from either handler are contained so the next handler and the text check
            // still run.
            try { fileTransferService.handleReplyMessage(reply); } catch (Throwable ignored) {}
        }
        // 将所有回复消息转发给PCResultHandler处理
        if (pcResultHandler != null) {
            try {
                android.util.Log.d(TAG, "将回复消息转发给PCResultHandler处理: " + reply);
                // PCResultHandler's listeners set in initWebRTC post their own work to the main
                // thread.
                pcResultHandler.handlePCMessage(reply);
            } catch (Throwable e) {
                android.util.Log.e(TAG, "PCResultHandler处理消息失败", e);
            }
        }
        // 导入/下载/摘要类回复：关闭进度并刷新列表
        try {
            // A plain substring test, so any JSON reply carrying these words in any field takes
            // this branch.
            if (reply != null && (reply.contains("导入") || reply.contains("下载") || reply.contains("摘要"))) {
                postToMain(() -> {
                    dismissProgressDialog();
                    android.widget.Toast.makeText(requireContext(), "导入完成: " + reply, android.widget.Toast.LENGTH_LONG).show();
                    refreshMaterials(); // 刷新列表
                });
                // Returns so the generic log below is skipped for these replies.
                return;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "处理导入结果失败", e);
        }
        // Routed through postToMain, so the log is skipped after the fragment detaches.
        postToMain(() -> Log.d(TAG, "收到PC回复: " + reply));
    }

    /**
     * Logged only; progress is not shown on screen.
     */
    @Override
    public void onTransferProgress(int current, int total) {
        Log.d(TAG, "Transfer progress: " + current + "/" + total);
    }

    @Override
    public void onTransferComplete() {
        postToMain(() -> android.widget.Toast.makeText(requireContext(), "传输完成", android.widget.Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onTransferError(String error) {
        postToMain(() -> android.widget.Toast.makeText(requireContext(), "传输错误: " + error, android.widget.Toast.LENGTH_LONG).show());
        Log.e(TAG, "Transfer error: " + error);
    }

    // 在主线程安全地执行任务
    private void postToMain(Runnable r) {
        // Drops the task when the fragment is not added or has no activity; runOnUiThread runs it
        // at once on the main thread and otherwise posts it.
        if (!isAdded() || getActivity() == null) return;
        getActivity().runOnUiThread(r);
    }

    // 更新素材状态
    private void updateMaterialWithTranscription(String filePath, String transcription) {
        if (filePath == null || transcription == null) return;
        
        // Uses the broad lookup, so a result for a PC-side path with the same file name lands on
        // the local item.
        Material target = findMaterialByFilePath(filePath);
        if (target != null) {
            // 更新转录信息
            target.setTranscription(transcription);
            target.setProcessingPhase("completed");
            
            // 保存到数据管理器
            try {
                // Without a data manager the result lives only in memory until the next load.
                if (dataManager != null) {
                    dataManager.saveTranscription(filePath, transcription);
                }
            } catch (Throwable ignored) {}
            
            // 检查是否已在最近列表中
            boolean inRecent = false;
            // Presence is checked by id, so the same item is never added to the recent list twice.
            for (Material m : recentMaterials) {
                if (m.getId() == target.getId()) {
                    inRecent = true;
                    break;
                }
            }
            
            if (!inRecent) {
                // 不在最近列表中则加入首位
                recentMaterials.add(0, target);
                // The list holds at most 10: adding an eleventh item drops the one at the end.
                if (recentMaterials.size() > 10) { // 限制最近数量
                    recentMaterials.remove(recentMaterials.size() - 1);
                }
                recentAdapter.notifyDataSetChanged();
                // The first result makes the recent section visible; nothing here hides it again.
                if (binding.layoutRecent != null) {
                    binding.layoutRecent.setVisibility(View.VISIBLE);
                }
            }
            
            // 更新UI中的处理状态
            int recentIdx;
            // The index is looked up after any insert, so an item just added at the front is found
            // at position 0.
            recentIdx = recentAdapter.findPositionById(target.getId());
            if (recentIdx >= 0) {
                recentAdapter.updateMaterialProcessingPhase(recentIdx, target.getProcessingPhase());
                recentAdapter.notifyItemChanged(recentIdx);
            }
            
            int localIdx;
            localIdx = localAdapter.findPositionById(target.getId());
            if (localIdx >= 0) {
                localAdapter.updateMaterialProcessingPhase(localIdx, target.getProcessingPhase());
                localAdapter.notifyItemChanged(localIdx);
            }
            
            // 若当前视图没有该项（例如未加载或筛选状态），则刷新列表确保UI可见
            if (recentIdx < 0 && localIdx < 0) {
                recentAdapter.notifyDataSetChanged();
                localAdapter.notifyDataSetChanged();
                updateUI();
            }
            
            Log.d(TAG, "Updated material with transcription: " + filePath);
        } else {
            Log.w(TAG, "Cannot find material for path: " + filePath);
            // 对于任务型虚拟条目(task:// / url:// / virtual://)，合成最小占位并展示
            try {
                if (filePath.startsWith("task://") || filePath.startsWith("url://") || filePath.startsWith("virtual://")) {
                    if (dataManager == null) dataManager = new MaterialDataManager(requireContext());
                    try { dataManager.saveTranscription(filePath, transcription); } catch (Throwable ignored) {}
                    String title = deriveTitleFromPath(filePath);
                    String dateStr = "";
                    try { dateStr = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(new java.util.Date()); } catch (Throwable ignored) {}
                    Material virtual = new Material(
                        Math.abs(filePath.hashCode()),
                        title,
                        dateStr,
                        null,
                        "链接导入",
                        0,
                        null,
                        "video",
                        filePath,
                        0L
                    );
                    virtual.setTranscription(transcription);
                    virtual.setProcessingPhase("completed");
                    recentMaterials.add(0, virtual);
                    // Same limit of 10 as for loaded items.
                    if (recentMaterials.size() > 10) {
                        recentMaterials.remove(recentMaterials.size() - 1);
                    }
                    if (recentAdapter != null) recentAdapter.notifyDataSetChanged();
                    updateUI();
                    // 自动展开详情
                    openDetailIfNeeded(filePath);
                }
            } catch (Throwable e) {
                Log.w(TAG, "Failed to synthesize virtual material for transcription: " + e.getMessage());
            }
        }
    }

    /**
     * Works like updateMaterialWithTranscription for summaries, adding two steps: it guesses a
     * category tag when none is set, and it opens the detail screen the first time a path gets a
     * summary, falling back to showTextResultsDialog if the launch throws.
     */
    private void updateMaterialWithSummary(String filePath, String summary) {
        if (filePath == null || summary == null) return;
        
        // 隐藏加载对话框
        dismissProgressDialog();
        
        // Same lookup order as for transcriptions: exact path in each list, then file name, then
        // title.
        Material target = findMaterialByFilePath(filePath);
        if (target != null) {
            // 更新摘要信息
            target.setSummary(summary);
            target.setProcessingPhase("completed");
            
            // 保存到数据管理器
            try {
                if (dataManager != null) {
                    dataManager.saveSummary(filePath, summary);
                }
            } catch (Throwable ignored) {}

            // 自动打标（仅当尚未设置分类时进行分类推断）
            try {
                String tag = target.getCategoryTag();
                // An existing non-blank tag is never overwritten.
                if (tag == null || tag.trim().isEmpty()) {
                    String low = summary.toLowerCase(Locale.getDefault());
                    String detected = null;
                    // Groups are tested in this order and the first hit wins; a summary containing
                    // both "教程" and "会议" is tagged "教学".
                    if (containsAny(low, "游戏", "打野", "上分", "对局", "战术", "出装", "排位", "击杀")) {
                        detected = "游戏";
                    } else if (containsAny(low, "教学", "教程", "如何", "步骤", "技巧", "方法", "指南", "演示")) {
                        detected = "教学";
                    } else if (containsAny(low, "会议", "纪要", "讨论", "议题", "参会", "行动项", "同步会", "会议记录")) {
                        detected = "会议";
                    } else if (containsAny(low, "短剧", "剧情", "故事", "角色", "剧本", "演员", "导演", "电影", "电视剧")) {
                        detected = "短剧";
                    } else if (containsAny(low, "生活", "日常", "美食", "旅行", "健康", "运动", "购物", "家居", "娱乐", "休闲", "兴趣", "爱好")) {
                        detected = "生活";
                    }
                    // A summary matching no group leaves the tag empty, so the next summary for
                    // the item tries again.
                    if (detected != null) {
                        target.setCategoryTag(detected);
                        Log.d(TAG, "Auto-tagged material: " + target.getTitle() + " -> " + detected);
                    }
                }
            } catch (Throwable e) {
                Log.w(TAG, "Auto category tagging failed: " + e.getMessage());
            }
            
            // 检查是否已在最近列表中
            boolean inRecent = false;
            for (Material m : recentMaterials) {
                if (m.getId() == target.getId()) {
                    inRecent = true;
                    break;
                }
            }
            
            // Same front insert and limit of 10 as for transcriptions.
            if (!inRecent) {
                // 不在最近列表中则加入首位
                recentMaterials.add(0, target);
                if (recentMaterials.size() > 10) {
                    recentMaterials.remove(recentMaterials.size() - 1);
                }
                recentAdapter.notifyDataSetChanged();
                if (binding.layoutRecent != null) {
                    binding.layoutRecent.setVisibility(View.VISIBLE);
                }
            }
            
            // 更新UI中的处理状态
            int recentIdx;
            // Looked up after the insert, so a newly added recent item is found.
            recentIdx = recentAdapter.findPositionById(target.getId());
            if (recentIdx >= 0) {
                recentAdapter.updateMaterialProcessingPhase(recentIdx, target.getProcessingPhase());
                recentAdapter.notifyItemChanged(recentIdx);
            }
            
            int localIdx;
            localIdx = localAdapter.findPositionById(target.getId());
            if (localIdx >= 0) {
                localAdapter.updateMaterialProcessingPhase(localIdx, target.getProcessingPhase());
                localAdapter.notifyItemChanged(localIdx);
            }
            
            Log.d(TAG, "Updated material with summary: " + filePath);
            
            // 跳转到详情页
            try {
                // 防重复：仅当未打开过详情时才自动跳转一次
                if (!openedDetailSet.contains(filePath)) {
                    // Marked before launching, so openDetailIfNeeded, which callers run right
                    // after this, finds the path and does not open it again.
                    openedDetailSet.add(filePath);
                    Intent intent = MaterialDetailActivity.createIntent(requireContext(), target);
                    startActivity(intent);
                } else {
                    Log.d(TAG, "Detail already opened for: " + filePath);
                }
            } catch (Throwable e) {
                // The fallback launches the same screen again, with its own retry and toast
                // handling.
                Log.e(TAG, "启动MaterialDetailActivity失败，回退到弹窗展示", e);
                showTextResultsDialog(target);
            }
        } else {
            Log.w(TAG, "Cannot find material for path: " + filePath);
            // 对于任务型虚拟条目(task:// / url:// / virtual://)，也合成最小占位并展示
            try {
                if (filePath.startsWith("task://") || filePath.startsWith("url://") || filePath.startsWith("virtual://")) {
                    if (dataManager == null) dataManager = new MaterialDataManager(requireContext());
                    try { dataManager.saveSummary(filePath, summary); } catch (Throwable ignored) {}
                    String title = deriveTitleFromPath(filePath);
                    String dateStr = "";
                    try { dateStr = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(new java.util.Date()); } catch (Throwable ignored) {}
                    Material virtual = new Material(
                        Math.abs(filePath.hashCode()),
                        title,
                        dateStr,
                        null,
                        "链接导入",
                        0,
                        null,
                        "video",
                        filePath,
                        0L
                    );
                    virtual.setSummary(summary);
                    virtual.setProcessingPhase("completed");
                    // Front insert limited to 10 entries, as for loaded items.
                    recentMaterials.add(0, virtual);
                    if (recentMaterials.size() > 10) {
                        recentMaterials.remove(recentMaterials.size() - 1);
                    }
                    if (recentAdapter != null) recentAdapter.notifyDataSetChanged();
                    updateUI();
                    // 自动展开详情
                    openDetailIfNeeded(filePath);
                }
            } catch (Throwable e) {
                Log.w(TAG, "Failed to synthesize virtual material for summary: " + e.getMessage());
            }
        }
    }

    /**
     * true when the text contains any keyword after lower-casing the keyword with the default
     * locale; null text gives false and null keywords are skipped.
     */
    private boolean containsAny(String lower, String... keywords) {
        if (lower == null) return false;
        for (String k : keywords) {
            if (k == null) continue;
            // An empty keyword would match any text, because every string contains "".
            if (lower.contains(k.toLowerCase(Locale.getDefault()))) return true;
        }
        return false;
    }

    /**
     * Searches by exact path in recentMaterials, localMaterials and allLocalMaterials, then by
     * file name and finally by title, both case-insensitive and over allLocalMaterials only. The
     * first hit wins, so two files with the same name in different folders resolve to whichever
     * comes first there.
     */
    private Material findMaterialByFilePath(String filePath) {
        if (filePath == null) return null;
        
        // 按路径优先查找
        for (Material m : recentMaterials) {
            if (filePath.equals(m.getFilePath())) {
                return m;
            }
        }
        
        for (Material m : localMaterials) {
            if (filePath.equals(m.getFilePath())) {
                return m;
            }
        }
        
        // 从全局素材列表中查找
        for (Material m : allLocalMaterials) {
            if (filePath.equals(m.getFilePath())) {
                return m;
            }
        }
        
        // 按文件名查找备选
        String fileName = extractFileName(filePath);
        // "C:\\videos\\Clip.MP4" yields "Clip.MP4", which matches a local
        // "/sdcard/Movies/clip.mp4" below.
        if (fileName != null) {
            // 精确文件名匹配（最高优先级）
            for (Material m : allLocalMaterials) {
                // A stored null path gives a null name, which equalsIgnoreCase treats as no match.
                String mFileName = extractFileName(m.getFilePath());
                if (fileName.equalsIgnoreCase(mFileName)) {
                    return m;
                }
            }
            
            // 标题匹配（次优先级）
            for (Material m : allLocalMaterials) {
                // Titles come from DISPLAY_NAME in the scans, so this catches items whose path has
                // no readable name, such as content URIs.
                if (m.getTitle() != null && fileName.equalsIgnoreCase(m.getTitle())) {
                    return m;
                }
            }
        }
        
        return null;
    }

    /**
     * Returns the part after the last '/', otherwise after the last '\\', keeping the extension; a
     * path with neither comes back whole.
     */
    private String extractFileName(String path) {
        if (path == null) return null;
        
        // 提取文件名（不含路径）
        int lastSlash = path.lastIndexOf('/');
        // A forward slash wins even when a backslash follows it: "a/b\\c" gives "b\\c".
        if (lastSlash >= 0 && lastSlash + 1 < path.length()) {
            return path.substring(lastSlash + 1);
        }
        
        // Reached when there is no '/', or when the last '/' is the final character: "dir/" has no
        // backslash and comes back as "dir/".
        lastSlash = path.lastIndexOf('\\'); // Windows路径
        if (lastSlash >= 0 && lastSlash + 1 < path.length()) {
            path = path.substring(lastSlash + 1);
        }
        
        // 不移除扩展名，便于精确匹配
        return path;
    }

    /**
     * Opens the detail screen for the item; when the fragment is not added it retries once after
     * 300 ms, and a failed launch falls back to a toast.
     */
    private void showTextResultsDialog(Material material) {
        Log.d(TAG, "打开详情页显示结果: " + material.getTitle());
        
        // 如果Fragment未附加到Activity，延迟后重试
        if (!isAdded()) {
            // The Handler uses the calling thread's looper; callers run on the main thread, so the
            // retry runs there too, and a fragment still not added after 300 ms only logs.
            new Handler().postDelayed(() -> {
                if (isAdded()) {
                    try {
                        Intent intent = MaterialDetailActivity.createIntent(requireContext(), material);
                        startActivity(intent);
                    } catch (Throwable e) {
                        Log.e(TAG, "延迟打开详情页失败", e);
                    }
                } else {
                    Log.e(TAG, "延迟后Fragment仍未附加到Activity，放弃打开详情页");
                }
            }, 300);
            return;
        }
        
        // An attached fragment launches at once; only a launch failure reaches the toast below.
        try {
            Intent intent = MaterialDetailActivity.createIntent(requireContext(), material);
            startActivity(intent);
        } catch (Throwable e) {
            // The toast tells the user to open the item by hand; if even the toast fails, only the
            // log remains.
            Log.e(TAG, "打开详情页失败", e);
            // 回退到Toast提示
            try {
                android.widget.Toast.makeText(requireContext(), "摘要处理完成，请点击素材查看结果", 
                               android.widget.Toast.LENGTH_LONG).show();
            } catch (Exception toastEx) {
                Log.e(TAG, "显示Toast失败", toastEx);
            }
        }
    }

    // 空实现
    private void showSummarizeDialog() {}
    private void manageStorage() {}
    private void viewAllRecent() {}
    private void viewAllLocal() {}
    private void updateProgressDialog(String title, String msg, int percent) {}
    private void dismissProgressDialog() {}
    private void showProgressDialog(String title, String msg, int percent) {}
    private void showProgressDialog(String title, String msg, int percent, int total) {}
    private void showEditOptions() {}
    private void showDeleteConfirmDialog() {}
    private void processSelectedVideo(Uri uri) {}
}
