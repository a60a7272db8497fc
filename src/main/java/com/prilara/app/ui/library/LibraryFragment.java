/*
 * Runs the media library screen: a tabbed pager of material lists, a search box that filters the
 * visible tab, a row of quick actions and an add button. The save, import, summarize and delete
 * actions store the chosen action in pendingAction, open the system video picker, copy the picked
 * video into the cache directory on a background thread, and then run the action on the main
 * thread. Saving and summarizing go through a chain of WebRTCService, FileTransferService and
 * PCSyncService that is built lazily, and a PCResultHandler reports the computer's progress. A
 * pasted direct video link is sent over the signaling socket instead. While the screen is resumed,
 * a broadcast receiver turns highlight events into a toast, a fading overlay and a spoken
 * announcement.
 */
package com.prilara.app.ui.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.prilara.app.R;
import com.prilara.app.databinding.FragmentLibraryBinding;
import com.prilara.app.service.ScreenRecordService;
import com.prilara.app.service.TtsAnnouncer;
import com.prilara.app.ui.home.adapters.QuickActionAdapter;
import com.prilara.app.ui.home.models.QuickAction;
import com.prilara.app.ui.library.adapter.LibraryPagerAdapter;
import com.prilara.app.ui.library.models.Material;
import com.prilara.app.ui.summary.SummaryHistoryActivity;
import com.prilara.app.utils.MaterialDataManager;
import com.prilara.app.utils.PCResultHandler;
import com.prilara.app.utils.PCSyncService;
import com.prilara.app.webrtc.FileTransferService;
import com.prilara.app.webrtc.WebRTCService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LibraryFragment extends Fragment {

    /**
     * Tab pages that can filter themselves implement this; performSearch calls onSearch only on
     * the page currently shown.
     */
    public interface SearchableFragment {
        void onSearch(String query);
    }

    /**
     * Set in onCreateView and cleared in onDestroyView, so code that runs after the view is gone
     * must not reach views through it.
     */
    private FragmentLibraryBinding binding;
    /**
     * These services are shared by every action. initWebRTCAndPCSync fills them, and the save and
     * summarize branches rebuild any that are still null in the order WebRTC, file transfer, sync,
     * because each constructor takes the one before it.
     */
    private WebRTCService webrtcService;
    private FileTransferService fileTransferService;
    private PCSyncService pcSyncService;
    private PCResultHandler pcResultHandler;

    // 进度与状态
    private ProgressBar progressBar;
    private TextView progressTitle;
    private TextView progressMsg;

    private ActivityResultLauncher<Intent> pickFileLauncher;
    private Dialog progressDialog;
    private int lastProgressShown = -1; // 最近一次进度，避免重复Toast刷屏
    /**
     * The quick-action and add-menu handlers write this just before opening the picker. The result
     * callback copies it once, so a later tap cannot change an action that is already copying.
     */
    private String pendingAction = "save"; // save|import|summarize|delete
    private static final String TAG = "LibraryFragment";
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding must exist before setupTabsAndPager, setupActions and setupQuickActions run
        // below, because all three read views from it.
        binding = FragmentLibraryBinding.inflate(inflater, container, false);
        // 初始化 WebRTC 与 PC 同步服务
        initWebRTCAndPCSync();
        // 初始化文件选择器
        pickFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick, or a result without data or URI, is ignored without any
                    // message.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri uri = result.getData().getData();
                        if (uri != null) {
                            try {
                                // 类型校验：必须是视频
                                String mime = requireContext().getContentResolver().getType(uri);
                                // A null MIME type counts as not a video, so unknown content and,
                                // for example, an image/png pick both stop here with the same
                                // toast.
                                if (mime == null || !mime.startsWith("video/")) {
                                    Toast.makeText(requireContext(), getString(R.string.please_select_video), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // Every action, delete included, first copies the whole picked
                                // video into the cache directory. The copy runs off the main
                                // thread and the action continues on it once the copy is done.
                                String action = pendingAction;
                                new Thread(() -> {
                                Material material;
                                // requireContext throws if the screen was left during the copy.
                                try { material = buildMaterialFromUri(uri); } catch (Throwable t) { return; }
                                // postToMain drops the runnable if the fragment is no longer
                                // added, so the action is skipped without a message when the user
                                // leaves during the copy.
                                postToMain(() -> {
                                try {
                                // Any value that is not import, delete or summarize falls into the
                                // default branch and is treated as save.
                                switch (action) {
                                    case "import":
                                        // 实现导入功能：添加到材料库
                                        try {
                                            MaterialDataManager dm = new MaterialDataManager(requireContext());
                                            // The metadata is keyed by the material's file path:
                                            // the cache path from buildMaterialFromUri, or the
                                            // content URI string when the copy failed.
                                            dm.saveMaterialMetadata(material.getFilePath(), "video", material.getFileSize(), getString(R.string.imported_locally));
                                            Toast.makeText(requireContext(), getString(R.string.imported_to_library), Toast.LENGTH_SHORT).show();
                                        } catch (Throwable t) {
                                            Toast.makeText(requireContext(), getString(R.string.import_failed_prefix)+t.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                    case "delete":
                                        // 实现删除功能（此处删除本地元数据）
                                        try {
                                            MaterialDataManager dm = new MaterialDataManager(requireContext());
                                            // The record to remove is named only by the file path.
                                            // That path comes from the picked file's display name,
                                            // so picking the same file again gives the same cache
                                            // path.
                                            dm.deleteMaterialData(material.getFilePath());
                                            Toast.makeText(requireContext(), getString(R.string.record_deleted), Toast.LENGTH_SHORT).show();
                                        } catch (Throwable t) {
                                            Toast.makeText(requireContext(), "删除失败: "+t.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                    case "summarize":
                                        // 摘要由电脑端完成
                                        try {
                                            // Each service step has its own try. A failure leaves
                                            // the later fields null, and the null check below then
                                            // reports the service as not ready. getOrCreate gets
                                            // no callback here.
                                            if (webrtcService == null) webrtcService = WebRTCService.getOrCreate(requireContext(), null);
                                        } catch (Throwable ignore) {}
                                        try {
                                            if (fileTransferService == null) {
                                                fileTransferService = new FileTransferService(requireContext(), webrtcService);
                                            }
                                        } catch (Throwable ignore) {}
                                        try {
                                            if (pcSyncService == null) {
                                                pcSyncService = new PCSyncService(requireContext(), webrtcService, fileTransferService);
                                            }
                                        } catch (Throwable ignore) {}
                                        if (pcSyncService == null) {
                                            Toast.makeText(requireContext(), getString(R.string.pc_service_not_ready), Toast.LENGTH_LONG).show();
                                            break;
                                        }
                                        // Connection is requested first, then the listener is
                                        // attached, and only then is the connected state checked.
                                        // If the link is not yet up, the action ends with a toast,
                                        // but the listener stays attached.
                                        ensureSignalingConnected();
                                        attachSyncListenerAndPersistOnSave(material);
                                        if (webrtcService == null || !webrtcService.isConnected()) {
                                            Toast.makeText(requireContext(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
                                            break;
                                        }
                                        // The computer does the summarizing. Its progress and
                                        // results come back through the PCResultHandler listeners
                                        // set up in initWebRTCAndPCSync.
                                        pcSyncService.summarizeMaterialOnPC(material);
                                        break;
                                    case "save":
                                    default:
                                        // 保存到电脑
                                        try {
                                            if (webrtcService == null) webrtcService = WebRTCService.getOrCreate(requireContext(), null);
                                        } catch (Throwable ignore) {}
                                        try {
                                            if (fileTransferService == null) {
                                                fileTransferService = new FileTransferService(requireContext(), webrtcService);
                                            }
                                        } catch (Throwable ignore) {}
                                        try {
                                            if (pcSyncService == null) {
                                                pcSyncService = new PCSyncService(requireContext(), webrtcService, fileTransferService);
                                            }
                                        } catch (Throwable ignore) {}
                                        if (pcSyncService == null) {
                                            Toast.makeText(requireContext(), getString(R.string.pc_service_not_ready), Toast.LENGTH_LONG).show();
                                            break;
                                        }
                                        // 惰性连接信令；若未连接也展示友好提示
                                        ensureSignalingConnected();
                                        // 订阅上传进度/状态
                                        attachSyncListenerAndPersistOnSave(material);
                                        if (webrtcService == null || !webrtcService.isConnected()) {
                                            Toast.makeText(requireContext(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
                                            break;
                                        }
                                        // 发送到电脑
                                        pcSyncService.syncMaterialToPC(material, false);

                                        break; 
                                }
                                } catch (Throwable t) {
                                    // Any exception thrown inside the chosen branch is reported
                                    // with the upload-failure prefix, whatever the action was.
                                    Toast.makeText(requireContext(), getString(R.string.start_upload_failed_prefix)+t.getMessage(), Toast.LENGTH_LONG).show();
                                }
                                });
                                }).start();
                            } catch (Throwable t) {
                                // Reached when resolving the MIME type or starting the copy thread
                                // throws.
                                Toast.makeText(requireContext(), getString(R.string.start_upload_failed_prefix)+t.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
        );
        // These run after the launcher is registered, so quick-action taps can always reach
        // pickFileLauncher.
        setupTabsAndPager();
        setupActions();
        setupQuickActions();
        return binding.getRoot();
    }

    /**
     * If anything in this first block throws, a toast appears and the method returns before
     * creating the result handler. The save and summarize branches can still rebuild the services
     * later, but progress dialogs then get no remote updates.
     */
    private void initWebRTCAndPCSync() {
        try {
            WebRTCService.WebRTCCallback callback = new WebRTCService.WebRTCCallback() {
                @Override public void onSignalingConnected() {}
                @Override public void onSignalingDisconnected() {}
                @Override public void onPeerConnected() {}
                @Override public void onPeerDisconnected() {}
                @Override public void onDataChannelOpen() {}
                @Override public void onDataChannelClosed() {}
                @Override public void onReplyReceived(String message) {}
                @Override public void onDataChannelError(String error) {}
                @Override public void onTransferProgress(int fileId, int progress) {}
                @Override public void onTransferComplete() {}
                @Override public void onTransferError(String error) {}
            };
            // The application context keeps the service from holding on to this screen's activity.
            // The empty callback is also passed to setCallback below.
            webrtcService = WebRTCService.getOrCreate(requireContext().getApplicationContext(), callback);
            webrtcService.setCallback(callback);
            webrtcService.connectIfNeeded();
            fileTransferService = new FileTransferService(requireContext(), webrtcService);
            pcSyncService = new PCSyncService(requireContext(), webrtcService, fileTransferService);
        } catch (Throwable t) {
            Toast.makeText(requireContext(), "初始化PC同步失败: "+t.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // 初始化结果处理器，并注入服务
        try {
            pcResultHandler = new PCResultHandler(requireContext());
            // Every listener method is wrapped in postToMain. That runs it on the UI thread and
            // drops it if the fragment is detached at the moment of posting.
            pcResultHandler.setOnResultReceivedListener(new PCResultHandler.OnResultReceivedListener(){
                @Override public void onTranscriptionReceived(String taskId, String outputPath) {
                    postToMain(() -> {
                        updateProgressDialog(null, "转录完成，正在生成摘要...", 70);
                        Toast.makeText(requireContext(), "收到转录结果", Toast.LENGTH_SHORT).show();
                    });
                }
                @Override public void onSummaryReceived(String taskId, String outputPath) {
                    postToMain(() -> {
                        dismissProgressDialog();
                        Toast.makeText(requireContext(), "收到摘要结果", Toast.LENGTH_SHORT).show();
                    });
                }
                @Override public void onProgressUpdate(String taskId, String stage, int progress) {
                    postToMain(() -> {
                        // 按阶段映射进度：转录[0-50]，摘要[50-100]
                        if ("transcribing".equals(stage)) {
                            updateProgressDialog(null, "正在转录视频...", Math.min(50, progress));
                        } else if ("summarizing".equals(stage)) {
                            // Summarizing fills the upper half of the bar. For example,
                            // summarizing at 30 shows 80, and summarizing at 70 is capped at 50
                            // and shows 100.
                            updateProgressDialog(null, "正在生成摘要...", 50 + Math.min(50, progress));
                        } else if ("completed".equals(stage)) {
                            updateProgressDialog(null, "处理完成", 100);
                            dismissProgressDialog();
                        } else {
                            // Any other stage clamps progress into 0 to 100, so -5 shows 0 and 130
                            // shows 100. The stage name is added in parentheses when one is given.
                            updateProgressDialog(null, "处理中..." + (stage==null?"":"("+stage+")"), Math.max(0, Math.min(progress, 100)));
                        }
                        // 若收到完成或进度达到 100，立即关闭弹窗
                        if ("done".equalsIgnoreCase(stage) || "completed".equalsIgnoreCase(stage) || progress >= 100) {
                            dismissProgressDialog();
                        }
                    });
                }
                @Override public void onError(String taskId, String error) {
                    postToMain(() -> {
                        dismissProgressDialog();
                        Toast.makeText(requireContext(), "处理失败: "+(error==null?"未知错误":error), Toast.LENGTH_LONG).show();
                    });
                }
            });
            // 处理结束（成功或错误）后确保关闭弹窗
            pcResultHandler.setOnFinalizedListener(taskId -> postToMain(this::dismissProgressDialog));
            // The WebRTC service and the sync service get the same handler instance, so results
            // reaching either one end up in the listeners above.
            webrtcService.setPCResultHandler(pcResultHandler);
            pcSyncService.setResultHandler(pcResultHandler);
        } catch (Throwable ignore) {}
    }

    // 保障 WebRTC/PCSync 在使用前可用，不在 onCreateView 中自动调用
    private void ensureSyncReady() {
        // Rebuilds only when the WebRTC or sync service is missing. initWebRTCAndPCSync then
        // replaces all the services and the result handler, not just the missing one.
        try {
            if (webrtcService == null || pcSyncService == null) {
                initWebRTCAndPCSync();
            }
        } catch (Throwable ignore) {}
    }

    private void setupTabsAndPager() {
        ViewPager2 pager = binding.viewPager;
        pager.setAdapter(new LibraryPagerAdapter(this));
        TabLayout tabs = binding.tabLayout;
        // Positions 0, 1 and 2 get the all, video and audio titles. Any further position keeps an
        // empty tab label.
        TabLayoutMediator mediator = new TabLayoutMediator(tabs, pager, (tab, pos) -> {
            switch (pos) {
                case 0: tab.setText(R.string.all_materials); break;
                case 1: tab.setText(R.string.video_materials); break;
                case 2: tab.setText(R.string.audio_materials); break;
            }
        });
        // attach links tab taps and page swipes in both directions. It must come after setAdapter,
        // because TabLayoutMediator needs the pager's adapter to be set.
        mediator.attach();
    }

    private void setupActions() {
        EditText search = binding.editSearch;
        ImageButton clear = binding.btnClearSearch;
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every keystroke toggles the clear button and searches at once. The keyboard search
            // action below only repeats a search for the current text.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                performSearch(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch(search.getText().toString());
                return true;
            }
            return false;
        });
        // setText fires onTextChanged, which already hides the button and searches with an empty
        // string. The explicit call repeats that search.
        clear.setOnClickListener(v -> {
            search.setText("");
            performSearch("");
        });
        // 添加按钮：弹出操作面板（导入本地/粘贴视频链接）
        binding.fabAdd.setOnClickListener(v -> showMediaPickerDialog());
    }

    /**
     * The first menu item sets pendingAction to import and opens the picker. The second opens a
     * link dialog whose field is prefilled only when a URL can be extracted from the first
     * clipboard item.
     */
    private void showMediaPickerDialog() {
        try {
            String[] items = {getString(R.string.import_local_file), getString(R.string.paste_video_link_summarize)};
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.add_material))
                    .setItems(items, (d, which) -> {
                        if (which == 0) {
                            // 导入本地
                            pendingAction = "import";
                            launchPickDocument();
                        } else if (which == 1) {
                            // 粘贴视频链接并提交给PC
                            final android.widget.EditText et = new android.widget.EditText(requireContext());
                            et.setHint(getString(R.string.direct_video_link_hint));
                            et.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_URI);
                            // Converts 16 dp to pixels; for example, a density of 3.0 gives 48 px
                            // on every side.
                            int padding = (int) (16 * getResources().getDisplayMetrics().density);
                            et.setPadding(padding, padding, padding, padding);
                            // 读取剪贴板，自动提取 URL
                            try {
                                ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                if (cm != null && cm.hasPrimaryClip()) {
                                    ClipData cd = cm.getPrimaryClip();
                                    if (cd != null && cd.getItemCount() > 0) {
                                        // coerceToText turns non-text clips, such as URIs or
                                        // intents, into text, so a link copied as a URI still
                                        // gives a string to search.
                                        CharSequence cs = cd.getItemAt(0).coerceToText(requireContext());
                                        if (cs != null) {
                                            String raw = cs.toString();
                                            String url = extractFirstUrl(raw);
                                            if (url != null) {
                                                et.setText(url);
                                                et.setSelection(url.length());
                                                Toast.makeText(requireContext(), getString(R.string.recognized_link_prefix)+ellipsize(url, 80), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable ignore) {}

                            new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                                    .setTitle(getString(R.string.enter_video_direct_link))
                                    .setMessage(getString(R.string.video_link_description))
                                    .setView(et)
                                    .setPositiveButton(getString(R.string.confirm), (dd, ww) -> {
                                        String urlText = et.getText()==null?null:et.getText().toString();
                                        String url = urlText==null?"":urlText.trim();
                                        if (!isLikelyUrl(url)) {
                                            // 尝试从任意文本中再次提取一次
                                            String extracted = extractFirstUrl(urlText);
                                            if (extracted != null) url = extracted;
                                        }
                                        if (!isLikelyUrl(url)) {
                                            Toast.makeText(requireContext(), getString(R.string.enter_valid_link), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        try {
                                            String lower = url.toLowerCase(Locale.getDefault());
                                            boolean isDirectVideo = lower.matches(".+\\.(mp4|mov|mkv|webm|avi)(\\?.*)?$");
                                            if (!isDirectVideo) {
                                                Toast.makeText(requireContext(), getString(R.string.paste_direct_video_link), Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                        } catch (Throwable ignore) {}
                                        Toast.makeText(requireContext(), getString(R.string.preparing_import_prefix)+ellipsize(url, 80), Toast.LENGTH_SHORT).show();
                                        // The task id is a fixed prefix plus the current time in
                                        // milliseconds. The same id is registered with the result
                                        // handler here and again inside the send method, and it
                                        // travels in the request.
                                        String taskId = "url_import_" + System.currentTimeMillis();
                                        try { if (pcResultHandler != null) pcResultHandler.registerTaskFile(taskId, url); } catch (Throwable ignore) {}
                                        showProgressDialog(getString(R.string.importing_video_from_link), getString(R.string.preparing_download), 0);
                                        sendUrlImportViaSignalingInLib(url, taskId);
                                    })
                                    .setNegativeButton(getString(R.string.cancel), null)
                                    .setNeutralButton(getString(R.string.paste), (dd2, which2) -> {
                                        try {
                                            ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                            if (cm != null && cm.hasPrimaryClip()) {
                                                ClipData cd = cm.getPrimaryClip();
                                                if (cd != null && cd.getItemCount() > 0) {
                                                    CharSequence cs = cd.getItemAt(0).coerceToText(requireContext());
                                                    if (cs != null) {
                                                        String raw = cs.toString();
                                                        String url = extractFirstUrl(raw);
                                                        if (url != null) {
                                                            et.setText(url);
                                                            et.setSelection(url.length());
                                                            Toast.makeText(requireContext(), getString(R.string.recognized_link_prefix)+ellipsize(url, 80), Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            // 未识别到 URL，但允许原样粘贴，用户可手动修正
                                                            String trimmed = raw.trim();
                                                            et.setText(trimmed);
                                                            et.setSelection(trimmed.length());
                                                            Toast.makeText(requireContext(), getString(R.string.not_recognized_url_pasted_original), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Throwable ignore) {}
                                    })
                                    .show();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show();
        } catch (Throwable t) {
            Toast.makeText(requireContext(), getString(R.string.cannot_show_add_menu_prefix)+t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tab pages are looked up by tag "f" plus the current position, so "f1" is the video tab. A
     * page that does not exist yet, or does not implement SearchableFragment, is skipped, so the
     * query is not applied to it.
     */
    private void performSearch(String query) {
        LibraryPagerAdapter adapter = (LibraryPagerAdapter) binding.viewPager.getAdapter();
        if (adapter != null) {
            int currentItem = binding.viewPager.getCurrentItem();
            Fragment fragment = getChildFragmentManager().findFragmentByTag("f" + currentItem);
            if (fragment instanceof SearchableFragment) {
                ((SearchableFragment) fragment).onSearch(query);
            }
        }
    }

    /**
     * Taps are sent to handlers by comparing title text with the same string resources, not by
     * position, so every title must stay distinct. The four file actions differ only in the
     * pendingAction value they set before opening the picker.
     */
    private void setupQuickActions() {
        // 统一为横向，查看历史作为第一项
        androidx.recyclerview.widget.RecyclerView rv = binding.recyclerQuickActionsLib;
        // The list view is optional in the layout; without it, no quick actions are set up.
        if (rv == null) return; // 视图不存在，跳过
        rv.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        java.util.List<QuickAction> actions = new java.util.ArrayList<>();
        actions.add(new QuickAction(getString(R.string.history), R.drawable.ic_content_transcription));
        // 顺序：保存 -> 导入 -> 摘要 -> 删除
        actions.add(new QuickAction(getString(R.string.save_to_pc), R.drawable.ic_file_import));
        actions.add(new QuickAction(getString(R.string.import_video), R.drawable.ic_file_import));
        actions.add(new QuickAction(getString(R.string.summarize), R.drawable.ic_summarize));
        actions.add(new QuickAction(getString(R.string.delete), R.drawable.ic_delete));

        QuickActionAdapter adapter = new QuickActionAdapter(actions, action -> {
            String title = action.getTitle();
            if (getString(R.string.history).equals(title)) {
                startActivity(new Intent(requireContext(), SummaryHistoryActivity.class));
            } else if (getString(R.string.save_to_pc).equals(title)) {
                pendingAction = "save";
                launchPickDocument();
            } else if (getString(R.string.import_video).equals(title)) {
                pendingAction = "import";
                launchPickDocument();
            } else if (getString(R.string.summarize).equals(title)) {
                pendingAction = "summarize";
                launchPickDocument();
            } else if (getString(R.string.delete).equals(title)) {
                pendingAction = "delete";
                launchPickDocument();
            }
        });
        rv.setAdapter(adapter);
    }

    // 惰性连接信令，不主动弹提示，避免干扰
    private void ensureSignalingConnected() {
        // This is a null-tolerant wrapper. Callers still check isConnected afterwards, because the
        // connection is not waited for.
        if (webrtcService != null) {
            webrtcService.connectIfNeeded();
        }
    }

    // 订阅上传进度与最终状态；上传成功后记录本地元数据并提示
    private void attachSyncListenerAndPersistOnSave(Material material) {
        // Each save or summarize installs a fresh listener that captures its own material. That
        // material's path and size are what get recorded when the upload completes.
        pcSyncService.setOnSyncProgressListener(new PCSyncService.OnSyncProgressListener() {
            @Override
            public void onSyncStarted(PCSyncService.SyncTask task) {
                Toast.makeText(requireContext(), getString(R.string.start_upload_to_pc), Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onSyncProgress(PCSyncService.SyncTask task, int progress) {
                // 进度跳变显示，降低刷屏频率
                if (progress >= 100 || progress - lastProgressShown >= 20) {
                    lastProgressShown = progress;
                    Toast.makeText(requireContext(), getString(R.string.upload_progress, progress), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onSyncCompleted(PCSyncService.SyncTask task) {
                // The throttle resets here and on failure, so the next upload starts reporting
                // from its first progress value.
                lastProgressShown = -1;
                try {
                    // 发送成功，记录本地元数据；提示“已保存到电脑”
                    MaterialDataManager dm = new MaterialDataManager(requireContext());
                    // A metadata failure is swallowed, so the success toast below still appears.
                    dm.saveMaterialMetadata(material.getFilePath(), "video", material.getFileSize(), getString(R.string.saved_to_pc));
                } catch (Throwable ignore) {}
                Toast.makeText(requireContext(), getString(R.string.saved_to_pc), Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onSyncFailed(PCSyncService.SyncTask task, String error) {
                lastProgressShown = -1;
                Toast.makeText(requireContext(), getString(R.string.upload_failed_prefix)+(error==null?"未知错误":error), Toast.LENGTH_LONG).show();
            }
            @Override public void onSyncCancelled(PCSyncService.SyncTask task) {}
            @Override public void onBatchSyncProgress(int completedTasks, int totalTasks) {}
            @Override public void onBatchSyncCompleted(List<PCSyncService.SyncTask> completed, List<PCSyncService.SyncTask> failed) {}
        });
    }

    // 打开系统文件选择器，仅允许视频
    private void launchPickDocument() {
        try {
            // OPEN_DOCUMENT with the openable category limits the picker to documents that
            // openInputStream can read. The video type is checked again by MIME type in the result
            // callback.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/*");
            pickFileLauncher.launch(intent);
        } catch (Throwable t) {
            Toast.makeText(requireContext(), "无法打开文件选择器: "+t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // 构建 Material：将 Uri 复制到临时文件，并更新 filePath 为可读取的本地路径
    private Material buildMaterialFromUri(@NonNull Uri uri) {
        // This runs on the background copy thread. The name starts as the URI's last path segment
        // and is replaced by the provider's display name when one is present. The size comes from
        // the provider's SIZE column, otherwise from the copied file's length.
        String name = uri.getLastPathSegment();
        long size = 0L;
        // 读取 OpenableColumns 以获得名称与大小
        try (Cursor cursor = requireContext().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex != -1) {
                    String displayName = cursor.getString(nameIndex);
                    if (displayName != null && !displayName.isEmpty()) name = displayName;
                }
                if (sizeIndex != -1) {
                    size = cursor.getLong(sizeIndex);
                }
            }
        } catch (Throwable ignore) {}

        // getName keeps only the part after the last separator, so "a/b/clip.mp4" becomes
        // "clip.mp4" and the copy stays directly in the cache directory. Names of "." or ".." fall
        // back to the fixed name, and a later pick with the same name overwrites the same cache
        // file.
        if (name == null || name.trim().isEmpty()) name = "选中文件";
        String fileName = new File(name).getName();
        if (fileName.trim().isEmpty() || ".".equals(fileName) || "..".equals(fileName)) fileName = "选中文件";
        File cacheFile = new File(requireContext().getCacheDir(), fileName);
        // If the copy throws, the material keeps this content URI string as its path.
        String path = uri.toString(); // fallback

        // 将内容复制到临时文件，保证后续读取为本地文件
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(cacheFile)) {
            // A null stream still leaves an empty cache file. Its path is returned with size 0
            // unless the provider reported a size.
            if (in != null) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            out.flush();
            path = cacheFile.getAbsolutePath();
            // The provider's size takes precedence; only a missing or zero size falls back to the
            // number of bytes written.
            if (size == 0L) size = cacheFile.length();
        } catch (Throwable t) {
            // 如果复制失败，仍返回Material，但 filePath 保持为 uri（后续可能无法上传）
            postToMain(() -> Toast.makeText(requireContext(), "文件复制失败，可能影响上传:"+t.getMessage(), Toast.LENGTH_LONG).show());
        }

        // Only the name, the video type, the path and the size come from the picked file; the
        // other arguments are fixed values.
        return new Material(
                0,
                name,
                "",
                "",
                "本地",
                R.mipmap.ic_launcher,
                null,
                "video",
                path,
                size    // 文件大小
        );
    }

    @Override
    public void onDestroyView() {
        // The receiver is also removed in onPause. The registration flag makes this second call do
        // nothing.
        super.onDestroyView();
        unregisterHighlightReceiver();
        binding = null;
    }

    // 广播接收器，用于接收高光事件
    private BroadcastReceiver highlightReceiver;
    /**
     * Guards against double registration and unregistering a receiver that was never added. Only
     * registerHighlightReceiver and unregisterHighlightReceiver change it.
     */
    private boolean isHighlightReceiverRegistered = false;

    // 注册高光事件广播接收器
    private void registerHighlightReceiver() {
        if (highlightReceiver == null) {
            highlightReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver reads the "label" and "ts" extras. A missing timestamp defaults
                    // to the time the event was received.
                    if (ScreenRecordService.ACTION_HIGHLIGHT_EVENT.equals(intent.getAction())) {
                        String label = intent.getStringExtra("label");
                        long timestamp = intent.getLongExtra("ts", System.currentTimeMillis());
                        handleHighlightEvent(label, timestamp);
                    }
                }
            };
        }

        if (!isHighlightReceiverRegistered) {
            try {
                IntentFilter filter = new IntentFilter(ScreenRecordService.ACTION_HIGHLIGHT_EVENT);
                // 解决 Android 14+ 的 RECEIVER_EXPORTED/RECEIVER_NOT_EXPORTED 限制
                try {
                    // From API 33 the receiver is registered as not exported, so other apps'
                    // broadcasts cannot reach it. Older versions instead require the sender to
                    // hold the app's internal broadcast permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // TIRAMISU = API 33 (包含 Android 14)
                        requireContext().registerReceiver(highlightReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        requireContext().registerReceiver(highlightReceiver, filter, "com.prilara.app.permission.INTERNAL_BROADCAST", null);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "注册高光事件广播接收器失败: " + e.getMessage(), e);
                }
                isHighlightReceiverRegistered = true;
                Log.d(TAG, "已注册高光事件广播接收器");
            } catch (Exception e) {
                Log.e(TAG, "注册高光事件广播接收器失败: " + e.getMessage(), e);
            }
        }
    }

    // 注销高光事件广播接收器
    private void unregisterHighlightReceiver() {
        // Unregistration needs a context, so it runs while the fragment is still attached, from
        // onPause or onDestroyView.
        if (isHighlightReceiverRegistered && highlightReceiver != null) {
            try {
                requireContext().unregisterReceiver(highlightReceiver);
                isHighlightReceiverRegistered = false;
                Log.d(TAG, "已注销高光事件广播接收器");
            } catch (Exception e) {
                Log.e(TAG, "注销高光事件广播接收器失败: " + e.getMessage(), e);
            }
        }
    }

    // 处理高光事件
    private void handleHighlightEvent(String label, long timestamp) {
        // Missing or empty labels are ignored. A receiver registered without a handler already
        // runs on the main thread, and runOnUiThread then executes immediately.
        if (label == null || label.isEmpty()) return;
        
        Log.d(TAG, "收到高光事件: " + label + ", 时间戳: " + timestamp);
        
        // 确保在UI线程上执行
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                try {
                    // 显示提示信息
                    showHighlightFeedback(label);
                    
                    // 语音播报高光事件
                    TtsAnnouncer.getInstance().speak("媒体库检测到" + label);
                    
                } catch (Exception e) {
                    Log.e(TAG, "处理高光事件失败: " + e.getMessage(), e);
                }
            });
        }
    }

    // 显示高光事件反馈
    private void showHighlightFeedback(String label) {
        // 显示 Toast 提示
        Toast.makeText(requireContext(), "检测到高光时刻: " + label, Toast.LENGTH_SHORT).show();
        
        // 添加视觉反馈效果
        try {
            // 创建简单的视觉反馈
            View highlightView = new View(requireContext());
            highlightView.setBackgroundResource(android.R.color.holo_orange_light);
            highlightView.setAlpha(0.5f);
            
            // 添加到视图层级
            ViewGroup rootView = binding.getRoot();
            // The overlay is added last, so it draws over every child. The end action removes it
            // after the 1000 ms fade, so repeated highlights do not leave overlays behind.
            rootView.addView(highlightView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ));
            
            // 淡出动画
            highlightView.animate()
                .alpha(0f)
                .setDuration(1000)
            .withEndAction(() -> rootView.removeView(highlightView))
                .start();
                
        } catch (Exception e) {
            Log.e(TAG, "显示高光反馈效果失败: " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        // Registering here and unregistering in onPause means highlights are handled only while
        // the screen is in the foreground.
        super.onResume();
        // 重新注册高光事件广播接收器
        registerHighlightReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // 注销高光事件广播接收器，避免内存泄漏
        unregisterHighlightReceiver();
    }

    private void showProgressDialog(String title, String message, int progress) {
    }

    private void updateProgressDialog(String title, String message, int progress) {
    }

    private void dismissProgressDialog() {
    }

    private void postToMain(Runnable action) {
        // Attachment is checked when the action is posted, not when it runs. An action queued just
        // before detaching can still run.
        if (!isAdded() || getActivity() == null) return;
        getActivity().runOnUiThread(action);
    }

    /**
     * 通过信令通道构建并发送导入URL请求
     */
    private boolean sendUrlImportViaSignalingInLib(String url, String taskId) {
        // Returns false without sending if the service is missing or signaling is not connected.
        // Otherwise the same url, taskId and roomId are emitted twice: once as the
        // import-url-request event, and once wrapped in a signaling-message of type oob-message.
        try {
            WebRTCService svc = webrtcService;
            if (svc == null) {
                Toast.makeText(requireContext(), getString(R.string.please_connect_pc_first), Toast.LENGTH_SHORT).show();
                return false;
            }
            try { svc.connectIfNeeded(); } catch (Throwable ignore) {}
            boolean signalingConnected = false;
            try { signalingConnected = svc.isSignalingConnected(); } catch (Throwable ignore) {}
            // A connection that was just requested is not awaited. If it is not up yet, the user
            // sees a try-later toast and has to confirm the link again.
            if (!signalingConnected) {
                Toast.makeText(requireContext(), getString(R.string.connecting_signaling_try_later), Toast.LENGTH_SHORT).show();
                return false;
            }
            // 提前登记任务文件名，便于最终完成/结果展示时兜底
            try { if (pcResultHandler != null) pcResultHandler.registerTaskFile(taskId, url); } catch (Throwable ignore) {}

            org.json.JSONObject request = new org.json.JSONObject();
            request.put("url", url);
            request.put("taskId", taskId);
            request.put("roomId", svc.getRoomId());
            // Each object takes its own timestamp, so the two emitted copies can differ by a few
            // milliseconds.
            request.put("timestamp", System.currentTimeMillis());
            // 优先原生事件名
            svc.getSocket().emit("import-url-request", request);

            // 兼容：封装为 signaling-message(type=oob-message) 发送
            org.json.JSONObject oobData = new org.json.JSONObject();
            oobData.put("type", "import-url-request");
            oobData.put("url", url);
            oobData.put("taskId", taskId);
            oobData.put("roomId", svc.getRoomId());
            oobData.put("timestamp", System.currentTimeMillis());
            org.json.JSONObject wrapper = new org.json.JSONObject();
            wrapper.put("type", "oob-message");
            wrapper.put("data", oobData);
            wrapper.put("roomId", svc.getRoomId());
            svc.getSocket().emit("signaling-message", wrapper);

            Toast.makeText(requireContext(), getString(R.string.sent_link_import_request), Toast.LENGTH_SHORT).show();
            android.util.Log.d(TAG, "emit(import-url-request): "+request);
            android.util.Log.d(TAG, "emit(signaling-message oob-message): "+wrapper);
            return true;
        } catch (Throwable t) {
            Toast.makeText(requireContext(), getString(R.string.send_failed_prefix)+t.getMessage(), Toast.LENGTH_LONG).show();
            android.util.Log.e(TAG, "发送URL导入失败", t);
            return false;
        }
    }

    // 基础URL判定
    private boolean isLikelyUrl(String s) {
        if (s == null) return false;
        String t = s.trim();
        if (t.isEmpty()) return false;
        String lower = t.toLowerCase(Locale.getDefault());
        if (lower.startsWith("http://") || lower.startsWith("https://")) return true;
        if (lower.startsWith("www.")) return true;
        if (Pattern.compile("^[A-Za-z0-9.-]+\\.[A-Za-z]{2,}(?::\\d+)?/.*$").matcher(t).find()) return true;
        return false;
    }

    // 从任意文本中提取第一个可用的URL
    private String extractFirstUrl(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (t.isEmpty()) return null;
        try {
            Pattern p1 = Pattern.compile("(https?://\\S+)");
            Matcher m1 = p1.matcher(t);
            if (m1.find()) {
                return normalizeAndTrimUrl(m1.group(1));
            }
            Pattern p2 = Pattern.compile("(www\\.[^\\s]+)");
            Matcher m2 = p2.matcher(t);
            if (m2.find()) {
                String url = m2.group(1);
                if (!url.startsWith("http")) url = "https://" + url;
                return normalizeAndTrimUrl(url);
            }
            Pattern p3 = Pattern.compile("([A-Za-z0-9.-]+\\.[A-Za-z]{2,}(?::\\d+)?/[^\\s]+)");
            Matcher m3 = p3.matcher(t);
            if (m3.find()) {
                return normalizeAndTrimUrl("https://" + m3.group(1));
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /**
     * Strips trailing punctuation one character at a time until none is left. For example,
     * 'x.mp4"),' loses the comma, then the bracket, then the quote, leaving x.mp4. A URL that
     * really ends in one of these characters loses it too.
     */
    private String normalizeAndTrimUrl(String url) {
        if (url == null) return null;
        String u = url.trim();
        // 常见尾随标点：., , 、 ， 。 ) ） ] } " ' … 等，循环去除
        while (u.endsWith(".") || u.endsWith(",") || u.endsWith("、") || u.endsWith("，") || u.endsWith("。")
                || u.endsWith(")") || u.endsWith("）") || u.endsWith("]") || u.endsWith("}")
                || u.endsWith("\"") || u.endsWith("'") || u.endsWith("…")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /**
     * The result is at most max characters, with the ellipsis as the last one. With max 80, a
     * 100-character URL keeps its first 79 characters plus the ellipsis.
     */
    private String ellipsize(String s, int max) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        return s.substring(0, Math.max(0, max - 1)) + "…";
    }
}
