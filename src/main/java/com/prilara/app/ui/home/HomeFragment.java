/*
 * Drives the home screen: local media counts and storage use, a PC status card with the PC's disk
 * usage, a row of quick actions and a list of up to ten recent materials. File-based quick actions
 * store the chosen action in pendingAction and open the system picker; the picker callback copies
 * the video into the cache on a worker thread, then on the main thread records it, deletes its
 * record, or hands it to PCSyncService to summarize, transcribe or save on the PC. PC state comes
 * from the WebRTCService returned by getOrCreate, through a callback object and a control-message
 * listener that is removed in onPause and onDestroyView and re-added in onResume. A main-thread
 * Handler polls the PC's disk space while the screen is resumed, and summaries returned through
 * PCResultHandler open the detail screen. Callbacks and worker threads can outlive the view, so UI
 * work is posted with runOnUiThread and guarded by isAdded or a null binding.
 */
package com.prilara.app.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilara.app.R;
import com.prilara.app.databinding.FragmentHomeBinding;
import com.prilara.app.ui.home.adapters.FeatureAdapter;
import com.prilara.app.ui.home.adapters.QuickActionAdapter;
import com.prilara.app.ui.home.adapters.RecentAdapter;
import com.prilara.app.ui.home.models.QuickAction;
import com.prilara.app.ui.home.models.RecentItem;
import com.prilara.app.ui.library.MaterialDetailActivity;
import com.prilara.app.ui.library.models.Material;
import com.prilara.app.utils.MaterialDataManager;
import com.prilara.app.utils.PCResultHandler;
import com.prilara.app.utils.PCSyncService;
import com.prilara.app.utils.StorageManager;
import com.prilara.app.webrtc.FileTransferService;
import com.prilara.app.webrtc.WebRTCService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 首页Fragment
 */
public class HomeFragment extends Fragment {

    /**
     * Set in onCreateView and cleared in onDestroyView. Worker threads and service callbacks check
     * it for null before touching views.
     */
    private FragmentHomeBinding binding;
    private HomeViewModel homeViewModel;
    /**
     * Never updated in place: refreshRecents builds a new adapter and swaps it in.
     */
    private RecentAdapter recentAdapter;
    // 功能特性列表适配器
    private FeatureAdapter featureAdapter;
    /**
     * Stays null if getOrCreate throws in initWebRTCAndPCSync, so nearly every use is
     * null-checked.
     */
    private WebRTCService webrtcService;
    /**
     * Built in initWebRTCAndPCSync and built again by the picker flow if that failed. Each upload
     * first installs a progress listener bound to its material through
     * attachSyncListenerAndPersistOnSave.
     */
    private PCSyncService pcSyncService; // PC同步服务
    /**
     * Passed into every PCSyncService this screen builds.
     */
    private FileTransferService fileTransferService;
    /**
     * The same instance goes to pcSyncService and webrtcService, and uiControlListener.onReply
     * also feeds it raw replies.
     */
    private PCResultHandler pcResultHandler; // 结果处理器（接收PC结果）
    /**
     * Last upload percentage that was shown as a toast. -1 means none yet, and it is reset to -1
     * when an upload completes or fails so the next upload starts afresh.
     */
    private int lastProgressShown = -1; // 限流进度Toast
    /**
     * Held in a field so the same instance can be removed in onPause and onDestroyView and added
     * back in onResume.
     */
    private WebRTCService.ControlMessageListener uiControlListener; // 控制消息UI监听器
    // 选择文件回调句柄
    private ActivityResultLauncher<Intent> pickFileLauncher;
    /**
     * Read by the picker callback to pick its branch. Each file-based quick action sets it just
     * before launchPickDocument, and anything it does not recognise runs as "save".
     */
    private String pendingAction = "save"; // import/delete/summarize/transcribe/save

    // 定时轮询磁盘信息
    private final Handler diskHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 30 seconds. onResume starts the chain after 10 seconds and onPause
     * cancels it.
     */
    private final Runnable diskPoller = new Runnable() {
        @Override public void run() {
            try {
                // Asks only while attached and while either signaling or the data channel is up.
                // Otherwise this tick just waits for the next one.
                if (isAdded() && webrtcService != null && (webrtcService.isSignalingConnected() || webrtcService.isConnected())) {
                    requestPcDiskSpace();
                }
            } catch (Throwable ignored) {}
            // Rescheduling sits outside the first try, so a request that fails or is skipped does
            // not end the polling chain.
            try { diskHandler.postDelayed(this, 30_000); } catch (Throwable ignored) {}
        }
    };

    /**
     * Every setup step needs binding, so it is inflated first. initWebRTCAndPCSync runs before
     * setupOnboardingCard, which reads the service's connection state for the card's first
     * visibility. The picker launcher is registered here, before the fragment is started, because
     * the Activity Result API allows registration only at that point.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        homeViewModel =
                new ViewModelProvider(this).get(HomeViewModel.class);

        binding = FragmentHomeBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        // Also starts the first refreshLibraryStats thread. onResume starts another one, so two
        // can run at the same time.
        setupStatsCard();
        setupQuickActionsList();
        setupRecentsList();
        initWebRTCAndPCSync();
        // 初始化首页引导卡片
        setupOnboardingCard();

        // 初始化文件选择回调
        pickFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker, or a result without an Intent, ends here with no
                    // message.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        Uri uri = data.getData();
                        if (uri != null) {
                            try {
                                // The type comes from the ContentResolver. A null type counts as
                                // "not a video" and shows the please-select-video toast.
                                String mimeType = requireContext().getContentResolver().getType(uri);
                                if (mimeType == null || !mimeType.startsWith("video/")) {
                                    showToast(getString(R.string.please_select_video), Toast.LENGTH_LONG);
                                    return;
                                }
                                // pendingAction is set by the quick-action click just before the
                                // picker opens, and is read here because another quick action may
                                // change it during the copy. Any unknown value is handled as "save".
                                final String action = pendingAction;
                                // Copying a large video takes long, so the copy runs on a worker
                                // thread and the chosen action then runs on the main thread,
                                // unless the screen has gone meanwhile.
                                new Thread(() -> {
                                // Any failure here, including the copy or requireActivity after
                                // the fragment has detached, is dropped silently and no action
                                // runs.
                                try {
                                Material material = buildMaterialFromUri(uri);
                                requireActivity().runOnUiThread(() -> {
                                // The copy can take a while, so the fragment may be gone when this
                                // runs. In that case the result is dropped.
                                if (!isAdded()) return;
                                try {
                                switch (action) {
                                    // Only writes local metadata under the cached file's path.
                                    // Nothing is sent to the PC.
                                    case "import":
                                        try {
                                            MaterialDataManager dm = new MaterialDataManager(requireContext());
                                            dm.saveMaterialMetadata(material.getFilePath(), "video", material.getFileSize(), getString(R.string.imported_locally));
                                            showToast(getString(R.string.imported_to_library), Toast.LENGTH_SHORT);
                                        } catch (Throwable ex) {
                                            showToast(getString(R.string.import_failed_prefix) + ex.getMessage(), Toast.LENGTH_LONG);
                                        }
                                        refreshRecents();
                                        return;
                                    // Removes the record keyed by the cache path of the file just
                                    // copied. It therefore matches only a record stored under that
                                    // same path, such as an earlier import that had the same
                                    // display name.
                                    case "delete":
                                        try {
                                            MaterialDataManager dm = new MaterialDataManager(requireContext());
                                            dm.deleteMaterialData(material.getFilePath());
                                            showToast(getString(R.string.record_deleted), Toast.LENGTH_SHORT);
                                        } catch (Throwable ex) {
                                            showToast(getString(R.string.delete_failed_prefix) + ex.getMessage(), Toast.LENGTH_LONG);
                                        }
                                        refreshRecents();
                                        return;
                                    // summarize, transcribe and save follow the same steps: build
                                    // the sync service if it is missing, require an open
                                    // connection, attach the listener, then start the PC request.
                                    case "summarize":
                                        if (pcSyncService == null) {
                                            ensureSignalingConnected();
                                            pcSyncService = new PCSyncService(requireContext(), webrtcService, fileTransferService);
                                        }
                                        // The check comes right after the connect request. If the
                                        // connection is not open at this moment, the action stops
                                        // with a toast and the user has to pick the file again.
                                        if (webrtcService == null || !webrtcService.isConnected()) {
                                            showToast(getString(R.string.not_connected), Toast.LENGTH_LONG);
                                            return;
                                        }
                                        // The listener is attached before the request starts, so
                                        // the start and progress events of this upload reach it.
                                        attachSyncListenerAndPersistOnSave(material);
                                        pcSyncService.summarizeMaterialOnPC(material);
                                        break;
                                    case "transcribe":
                                        if (pcSyncService == null) {
                                            ensureSignalingConnected();
                                            pcSyncService = new PCSyncService(requireContext(), webrtcService, fileTransferService);
                                        }
                                        if (webrtcService == null || !webrtcService.isConnected()) {
                                            showToast(getString(R.string.not_connected), Toast.LENGTH_LONG);
                                            return;
                                        }
                                        attachSyncListenerAndPersistOnSave(material);
                                        pcSyncService.transcribeMaterialOnPC(material);
                                        break;
                                    // Also catches any pendingAction value not listed above.
                                    case "save":
                                    default:
                                        if (pcSyncService == null) {
                                            ensureSignalingConnected();
                                            pcSyncService = new PCSyncService(requireContext(), webrtcService, fileTransferService);
                                        }
                                        if (webrtcService == null || !webrtcService.isConnected()) {
                                            showToast(getString(R.string.not_connected), Toast.LENGTH_LONG);
                                            return;
                                        }
                                        attachSyncListenerAndPersistOnSave(material);
                                        pcSyncService.syncMaterialToPC(material, false);
                                        break;
                                }
                                } catch (Throwable t) {
                                    // Covers exceptions thrown while starting a PC request or
                                    // building the service. Failures reported later arrive through
                                    // the sync listener.
                                    showToast(getString(R.string.start_upload_failed_prefix) + t.getMessage(), Toast.LENGTH_LONG);
                                }
                                });
                                } catch (Throwable ignored) {}
                                }).start();
                                // Returns at once; the result comes later from the worker thread.
                                // The catch below only covers the MIME check and starting that
                                // thread.
                                return;
                            } catch (Throwable t) {
                                showToast(getString(R.string.start_upload_failed_prefix) + t.getMessage(), Toast.LENGTH_LONG);
                            }
                        }
                    }
                });

        return root;
    }

    /**
     * 设置统计卡片
     */
    private void setupStatsCard() {
        // 连接按钮跳转到设备管理
        if (binding.btnConnect != null) {
            // Opens device management. If the activity cannot start, the error text is shown as a
            // toast.
            binding.btnConnect.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(requireContext(), com.prilara.app.ui.settings.DeviceManagementActivity.class));
                } catch (Throwable t) { showToast(getString(R.string.cannot_open_device_management) + t.getMessage(), Toast.LENGTH_LONG);} 
            });
        }
        // PC 可用空间点击跳转到存储详情
        if (binding.textPcSpace != null) {
            // Tapping the PC space text opens the storage details screen.
            binding.textPcSpace.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(requireContext(), com.prilara.app.ui.storage.StorageDetailActivity.class));
                } catch (Throwable t) { showToast(getString(R.string.cannot_open_storage_details) + t.getMessage(), Toast.LENGTH_LONG);} 
            });
        }
        // Fills the three stat fields in the background; onResume refreshes them again.
        refreshLibraryStats();
    }

    /**
     * Creates the services in dependency order: the signaling/WebRTC service, then file transfer
     * over it, then PC sync over both, then the result handler for both. Everything is in one try,
     * so a failure leaves the later fields null and shows a single toast.
     */
    private void initWebRTCAndPCSync() {
        try {
            // Any connection change refreshes the status label. Events that open a link, or that
            // finish or fail a transfer (which can change the PC's free space), also ask for fresh
            // disk info.
            webrtcService = WebRTCService.getOrCreate(requireContext(), new WebRTCService.WebRTCCallback() {
                @Override public void onSignalingConnected() { updatePcStatusLabel(); requestPcDiskSpace(); }
                @Override public void onSignalingDisconnected() { updatePcStatusLabel(); }
                // Peer-level events are ignored; the label follows signaling and data-channel
                // events instead.
                @Override public void onPeerConnected() { }
                @Override public void onPeerDisconnected() { }
                @Override public void onDataChannelOpen() { updatePcStatusLabel(); requestPcDiskSpace(); }
                @Override public void onDataChannelClosed() { updatePcStatusLabel(); }
                @Override public void onDataChannelError(String error) { updatePcStatusLabel(); }
                @Override public void onTransferProgress(int progress, int totalChunks) { }
                @Override public void onTransferComplete() { requestPcDiskSpace(); }
                @Override public void onTransferError(String error) { requestPcDiskSpace(); }
                @Override public void onReplyReceived(String message) { }
            });

            fileTransferService = new FileTransferService(requireContext(), webrtcService);
            pcSyncService = new PCSyncService(requireContext(), webrtcService, fileTransferService);

            // 初始化 PC 结果处理器并挂接到服务
            pcResultHandler = new PCResultHandler(requireContext());
            // 设置结果接收监听，收到摘要后打开详情
            pcResultHandler.setOnResultReceivedListener(new com.prilara.app.utils.PCResultHandler.OnResultReceivedListener() {
                // videoId is treated as a file path. Its last path segment becomes the title, and
                // the detail screen is opened for it.
                @Override public void onSummaryReceived(String videoId, String summary) {
                    // Results that arrive after the fragment has detached are dropped.
                    if (!isAdded()) return; String title = null;
                    try { title = new java.io.File(videoId).getName(); } catch (Throwable ignored) {}
                    // 自动打开详情
                    try {
                        String displayName = (title != null) ? title : getString(R.string.material_details);
                        requireActivity().runOnUiThread(() -> {
                            try {
                                Intent intent = com.prilara.app.ui.library.MaterialDetailActivity.createIntent(requireContext(),
                                        new Material(0, displayName, null, null, null, 0, null, "video", videoId, 0L));
                                startActivity(intent);
                                // 返回首页后刷新“最近”（带上新摘要）
                                refreshRecents();
                            } catch (Throwable ignored) {}
                        });
                    } catch (Throwable t) { showToast(getString(R.string.cannot_open_material_detail_prefix) + t.getMessage(), Toast.LENGTH_LONG); }
                }
                // Transcriptions and progress messages get no UI here.
                @Override public void onTranscriptionReceived(String videoId, String transcription) { }
                @Override public void onError(String videoId, String error) {
                    // No isAdded check is needed here, because showToast already returns when
                    // detached.
                    showToast(getString(R.string.pc_processing_failed_prefix) + error, Toast.LENGTH_LONG);
                }
                @Override public void onProgressUpdate(String videoId, String message, int progress) { }
            });
            // Both registrations get the same handler, so results reach one listener whichever
            // service delivers them.
            pcSyncService.setResultHandler(pcResultHandler);
            webrtcService.setPCResultHandler(pcResultHandler);

            // 初始化 PC 连接状态显示
            updatePcStatusLabel();

            // 注册控制消息监听
            uiControlListener = new WebRTCService.ControlMessageListener() {
                @Override
                public void onReply(String message) {
                    // 交给 PCResultHandler 处理
                    try { if (pcResultHandler != null) pcResultHandler.handlePCMessage(message); } catch (Throwable ignored) {}
                }
                @Override
                public void onDiskSpaceInfo(long totalBytes, long usedBytes, long availBytes) {
                    if (!isAdded()) return;
                    // availBytes is not shown; the text is used/total. For example, used
                    // 1,610,612,736 and total 536,870,912,000 give "1.50GB/500.00GB".
                    String text = formatBytes(usedBytes) + "/" + formatBytes(totalBytes);
                    // 附加盘符（如已知）
                    try {
                        String drive = webrtcService != null ? webrtcService.getLastPrimaryDriveLetter() : null;
                        if (drive != null && !drive.trim().isEmpty()) {
                            // With drive "c" the example becomes "C:  1.50GB/500.00GB", with two
                            // spaces after the colon.
                            text = drive.toUpperCase(Locale.getDefault()) + ":  " + text;
                        }
                    } catch (Throwable ignored) {}
                    final String display = text;
                    requireActivity().runOnUiThread(() -> {
                        // The view may be gone by the time this runs, so binding is checked again
                        // here.
                        if (binding != null && binding.textPcSpace != null) binding.textPcSpace.setText(display);
                    });
                }
                @Override
                public void onAckMetadata() {}
            };
            // Added here once. After that, onPause and onResume remove it and add it back.
            webrtcService.addControlMessageListener(uiControlListener);

            // 进入首页时请求一次磁盘信息
            requestPcDiskSpace();
        } catch (Throwable t) {
            showToast(getString(R.string.init_pc_sync_failed_prefix) + t.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Counts as connected if the data channel is open or, failing that, if the account is
     * verified. If neither holds but signaling is up, it also calls connectIfNeeded, so refreshing
     * the label can start a connection.
     */
    private void updatePcStatusLabel() {
        try {
            boolean connected = false;
            if (webrtcService != null) {
                try { connected = webrtcService.isConnected(); } catch (Throwable ignored) {}
                if (!connected) { try { connected = webrtcService.isAccountVerified(); } catch (Throwable ignored) {} }
                // 尚未连接但信令已连接时，主动尝试连接一次
                if (!connected) {
                    boolean signaling = false;
                    try { signaling = webrtcService.isSignalingConnected(); } catch (Throwable ignored) {}
                    if (signaling) {
                        try { webrtcService.connectIfNeeded(); } catch (Throwable ignored) {}
                    }
                }
            }
            // requireActivity throws if the fragment is detached; the outer catch drops the
            // update.
            if (binding != null && binding.textPcStatusDesc != null) {
                final boolean showConnected = connected;
                requireActivity().runOnUiThread(() -> {
                    // binding can be cleared between posting and running, so it is checked again
                    // here.
                    if (binding == null) return;
                    binding.textPcStatusDesc.setText(getString(showConnected ? R.string.connected : R.string.not_connected));
                    int color = showConnected ? getResources().getColor(R.color.dark_success)
                            : getResources().getColor(R.color.dark_text_secondary);
                    binding.textPcStatusDesc.setTextColor(color);
                    if (binding.textPcSpace != null) {
                        // Each refresh replaces any disk text shown with a placeholder. The
                        // callbacks then call requestPcDiskSpace so a new onDiskSpaceInfo can fill
                        // it in again.
                        binding.textPcSpace.setText(getString(showConnected ? R.string.getting : R.string.not_connected));
                    }
                    // Keeps the onboarding card in step with the same connected value as the
                    // label.
                    updateOnboardingVisibility(showConnected);
                });
            }
        } catch (Throwable ignored) {}
    }

    /**
     * 统计本地素材数量、今日处理数与已用空间
     */
    private void refreshLibraryStats() {
        // MediaStore and metadata queries can be slow, so they run on a new thread. Only the final
        // text is posted to the UI thread.
        new Thread(() -> {
            try {
                // 总量：视频 + 音频，用于数量与存储统计
                long videoCount = queryAndAccumulateMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.SIZE});
                long videoBytes = lastQueryTotalBytes.get();
                long audioCount = queryAndAccumulateMediaStore(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.SIZE});
                long audioBytes = lastQueryTotalBytes.get();
                long totalCount = videoCount + audioCount;
                long usedBytes = videoBytes + audioBytes;

                // 今日处理 = 今天修改且已转写/已摘要/已上传到PC的素材数量
                Calendar cal = Calendar.getInstance();
                // Uses the device's local midnight. For example, a run at 15:42 gives a cutoff of
                // 00:00:00.000 on the same day.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long startOfToday = cal.getTimeInMillis();
                int todayCount = 0;
                try {
                    // requireContext can throw here if the fragment detaches mid-run. The catch
                    // then leaves todayCount at whatever it had reached.
                    MaterialDataManager dm = new MaterialDataManager(requireContext());
                    List<String> paths = dm.getAllMaterialPaths();
                    if (paths != null) {
                        for (String p : paths) {
                            MaterialDataManager.MaterialMetadata meta = dm.getMaterialMetadata(p);
                            // A material counts as processed today only if it was modified since
                            // midnight and has a transcription, a summary, or the tag written by
                            // onSyncCompleted.
                            if (meta != null && meta.lastModified >= startOfToday
                                    && (meta.hasTranscription || meta.hasSummary || "已上传到PC".equals(meta.tag))) {
                                todayCount++;
                            }
                        }
                    }
                } catch (Throwable ignored) {}
                final int today = todayCount;
                // Clamped at zero and narrowed to int for display.
                final int total = (int) Math.max(0L, totalCount);

                // 已用空间：优先外部存储，无效时回退内部存储
                String usedText;
                try {
                    // The app's own StorageManager class. The text shows device storage, not the
                    // media totals; those are used only in the fallback below.
                    StorageManager sm = new StorageManager(requireContext());
                    StorageManager.StorageInfo chosen = sm.getExternalStorageInfo();
                    // Falls back to internal storage when external info is missing or reports a
                    // total of zero or less.
                    if (chosen == null || chosen.totalBytes <= 0) chosen = sm.getInternalStorageInfo();
                    // Two decimals for used, none for total. For example, 37,044,092,928 used of
                    // 137,438,953,472 gives 34.50 and 128.
                    usedText = String.format(Locale.getDefault(), "已用%.2fGB/%.0fGB", chosen.usedBytes / (1024.0 * 1024 * 1024), chosen.totalBytes / (1024.0 * 1024 * 1024));
                } catch (Throwable ignored) {
                    // If storage info cannot be read at all, only the media byte sum is shown,
                    // with no total.
                    usedText = String.format(Locale.getDefault(), "已用%.2fGB", usedBytes / (1024.0 * 1024 * 1024));
                }

                // Checked before posting so that a detached fragment does not reach
                // requireActivity.
                if (binding != null && isAdded()) {
                    final String usedTextFinal = usedText;
                    requireActivity().runOnUiThread(() -> {
                        // The view may have been destroyed since the check above.
                        if (binding == null) return;
                        if (binding.textTotalMaterials != null) {
                            // 视频+音频总量
                            binding.textTotalMaterials.setText(String.valueOf(total));
                        }
                        if (binding.textTodayProcessed != null) {
                            binding.textTodayProcessed.setText(String.valueOf(today)); // 今日处理数量
                        }
                        if (binding.textUsedSpace != null) {
                            binding.textUsedSpace.setText(usedTextFinal); // 文案：已用xx/总容量
                        }
                    });
                }
            } catch (Throwable ignored) {}
        }).start();
    }

    // 辅助：查询一类媒体并累计字节
    // Per thread, since the stats threads from view creation and from resume can run at once.
    private final ThreadLocal<Long> lastQueryTotalBytes = new ThreadLocal<>();
    /**
     * Returns the number of rows in the collection and leaves their summed SIZE in the calling
     * thread's lastQueryTotalBytes. A null cursor or a failed query yields a count of 0 and a byte total of
     * 0. A row whose size cannot be read is still counted but adds no bytes.
     */
    private long queryAndAccumulateMediaStore(Uri collection, String[] projection) {
        // count and bytes stay at zero if the query throws, so a failure looks the same as an
        // empty collection.
        long count = 0;
        long bytes = 0;
        Cursor cursor = null;
        try {
            cursor = requireContext().getContentResolver().query(collection, projection, null, null, null);
            if (cursor != null) {
                // Looks up the first projected column and falls back to the generic SIZE column if
                // that name is not found.
                int sizeIdx = (projection != null && projection.length > 0) ? cursor.getColumnIndex(projection[0]) : cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                if (sizeIdx < 0) sizeIdx = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                while (cursor.moveToNext()) {
                    count++;
                    try {
                        // A row whose size read throws is still counted but adds nothing to bytes.
                        if (sizeIdx >= 0) bytes += cursor.getLong(sizeIdx);
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {} finally {
            // Closed in finally so a cursor is not left open when reading throws.
            if (cursor != null) try { cursor.close(); } catch (Throwable ignored2) {}
        }
        // Always written, even on failure, so the caller never reads a total left over from an
        // earlier query on this thread.
        lastQueryTotalBytes.set(bytes);
        return count;
    }

    /**
     * Steps in units of 1024. Up to MB it shows one decimal and GB shows two: 1023 gives "1023B",
     * 1536 gives "1.5KB", and 5,368,709,120 gives "5.00GB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + "B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.getDefault(), "%.1fKB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.getDefault(), "%.1fMB", mb);
        double gb = mb / 1024.0;
        return String.format(Locale.getDefault(), "%.2fGB", gb);
    }

    /**
     * The single gate for every disk-space request, whether from the poller, the service
     * callbacks, onResume or the redetect button.
     */
    private void requestPcDiskSpace() {
        // 仅在信令已连接或 DataChannel 已打开时发送请求
        try {
            if (webrtcService == null) return;
            boolean ready = false;
            // Either an open data channel or signaling alone is enough. The two checks are tried
            // separately so that an exception in one does not block the other.
            try { ready = webrtcService.isConnected(); } catch (Throwable ignored) {}
            if (!ready) { try { ready = webrtcService.isSignalingConnected(); } catch (Throwable ignored) {} }
            if (ready) {
                webrtcService.requestDiskSpaceThrottled();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Order: refresh the label (which may start a connection), ask for a connection, schedule a
     * retry after 2 seconds, re-add the listener, request disk info, restart polling, then refresh
     * stats and the card.
     */
    @Override public void onResume() {
        super.onResume();
        // 确保离开页面后再进入首页时会重连
        updatePcStatusLabel();
        // 若发现信令已断开，进入首页时主动尝试一次重连
        try { if (webrtcService != null) webrtcService.connectIfNeeded(); } catch (Throwable ignored) {}
        try {
            if (webrtcService != null) {
                // 延迟兜底：若2秒后仍未连接，再尝试一次连接，避免极端时序
                diskHandler.postDelayed(() -> {
                    try { if (webrtcService != null && !webrtcService.isConnected()) { webrtcService.connectIfNeeded(); requestPcDiskSpace(); } } catch (Throwable ignored) {}
                }, 2000);
                // 重新绑定一次控制消息监听，避免前台/后台切换导致监听丢失
                try {
                    // onPause removed the listener, so it is added back here. Removing it first
                    // means it is registered only once even if that removal did not happen.
                    if (uiControlListener != null) {
                        webrtcService.removeControlMessageListener(uiControlListener);
                        webrtcService.addControlMessageListener(uiControlListener);
                    }
                } catch (Throwable ignored) {}
                // 进入首页/恢复时也请求一次磁盘信息
                requestPcDiskSpace();
            }
        } catch (Throwable ignored) {}
        // Start periodic disk poll when on home
        try {
            // Clearing any pending poller first keeps repeated pause and resume from starting two
            // polling chains.
            diskHandler.removeCallbacks(diskPoller);
            diskHandler.postDelayed(diskPoller, 10_000); // 进入10秒后开始轮询，之后每30秒
        } catch (Throwable ignored) {}

        // 刷新本地素材统计（进入首页时）
        refreshLibraryStats();

        // 刷新引导卡可见性
        updateOnboardingVisibility(webrtcService != null && webrtcService.isConnected());
    }

    /**
     * While paused, disk and reply messages for uiControlListener are not received; onResume asks
     * for disk info again.
     */
    @Override public void onPause() {
        super.onPause();
        // 移除监听，避免后台期间造成UI引用与事件堆积
        try {
            if (webrtcService != null && uiControlListener != null) webrtcService.removeControlMessageListener(uiControlListener);
        } catch (Throwable ignored) {}
        // Stop poll
        try { diskHandler.removeCallbacks(diskPoller); } catch (Throwable ignored) {}
    }

    /**
     * 设置快捷操作列表
     */
    private void setupQuickActionsList() {
        // The quick actions scroll horizontally in one row.
        RecyclerView recyclerView = binding.recyclerQuickActions;
        recyclerView.setLayoutManager(
                new LinearLayoutManager(requireContext(),
                LinearLayoutManager.HORIZONTAL, false));

        List<QuickAction> quickActions = createQuickActions();
        // Clicks are routed by comparing the item title with the same string resources used in
        // createQuickActions, so the two lists must use the same resources.
        QuickActionAdapter quickActionAdapter = new QuickActionAdapter(quickActions, item -> {
            // 处理快捷操作点击
            String title = item.getTitle();
            if (title.equals(getString(R.string.history))) {
                Intent intent = new Intent(requireContext(), com.prilara.app.ui.summary.SummaryHistoryActivity.class);
                startActivity(intent);
            } else if (title.equals(getString(R.string.video_transcription))) {
                // 直接进入选择文件流程（转写）
                pendingAction = "transcribe";
                launchPickDocument();
            } else if (title.equals(getString(R.string.save_to_pc))) {
                try {
                    pendingAction = "save";
                    launchPickDocument();
                } catch (Throwable t) {
                    showToast("无法打开选择器: " + t.getMessage(), Toast.LENGTH_LONG);
                }
            } else if (title.equals(getString(R.string.import_video))) {
                pendingAction = "import";
                launchPickDocument();
            } else if (title.equals(getString(R.string.paste_video_link))) {
                // 粘贴直链视频导入
                showPasteLinkDialog();
            } else if (title.equals(getString(R.string.summarize))) {
                pendingAction = "summarize";
                launchPickDocument();
            } else if (title.equals(getString(R.string.delete))) {
                pendingAction = "delete";
                launchPickDocument();
            } else {
                // 其余操作显示暂未开放提示
                showToast(title + " " + getString(R.string.feature_coming_soon), Toast.LENGTH_SHORT);
            }
        });
        recyclerView.setAdapter(quickActionAdapter);
    }

    /**
     * Asks for an openable video document. The result goes to the pickFileLauncher callback
     * registered in onCreateView.
     */
    private void launchPickDocument() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/*");
            pickFileLauncher.launch(intent);
        } catch (Throwable t) {
            showToast("无法打开文件选择器: " + t.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * 创建快捷操作数据（图标 + 标题）
     */
    private List<QuickAction> createQuickActions() {
        // The list order is the display order, and each title is the key the click handler
        // compares against.
        List<QuickAction> actions = new ArrayList<>();
        actions.add(new QuickAction(getString(R.string.history), R.drawable.ic_content_transcription));
        actions.add(new QuickAction(getString(R.string.video_transcription), R.drawable.ic_summarize));
        actions.add(new QuickAction(getString(R.string.save_to_pc), R.drawable.ic_file_import));
        actions.add(new QuickAction(getString(R.string.import_video), R.drawable.ic_file_import));
        // 粘贴直链导入入口（复用文件夹图标）
        actions.add(new QuickAction(getString(R.string.paste_video_link), R.drawable.ic_file_import));
        actions.add(new QuickAction(getString(R.string.summarize), R.drawable.ic_summarize));
        actions.add(new QuickAction(getString(R.string.delete), R.drawable.ic_delete));
        return actions;
    }

    /**
     * 设置最近列表
     */
    private void setupRecentsList() {
        // A vertical list, filled once here and rebuilt later by refreshRecents.
        RecyclerView recyclerView = binding.recyclerRecent;
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        List<RecentItem> recentItems = createRecentsList();
        // 使用带操作的适配器
        recentAdapter = new RecentAdapter(recentItems, new RecentAdapter.OnItemActionListener() {
            @Override
            public void onOpen(RecentItem item) { openRecentItem(item); }

            @Override
            public void onMore(View anchor, RecentItem item) { showRecentItemMenu(anchor, item); }
        });
        recyclerView.setAdapter(recentAdapter);

        // Navigates to the library destination and also selects its bottom navigation tab, so the
        // tab highlight matches the screen shown.
        binding.textViewAll.setOnClickListener(v -> {
            try {
                NavController controller = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment_activity_main);
                controller.navigate(R.id.navigation_library);
                View navView = requireActivity().findViewById(R.id.nav_view);
                if (navView instanceof com.google.android.material.bottomnavigation.BottomNavigationView) {
                    ((com.google.android.material.bottomnavigation.BottomNavigationView) navView).setSelectedItemId(R.id.navigation_library);
                }
            } catch (Throwable t) { showToast("无法打开素材库: " + t.getMessage(), Toast.LENGTH_LONG);} 
        });
    }

    /**
     * 创建最近素材数据（从MaterialDataManager获取最近项目）
     */
    private List<RecentItem> createRecentsList() {
        // Runs on the calling thread and does metadata lookups plus ContentResolver name queries
        // for each item. Any failure leaves the list empty, and an empty list gets the placeholder
        // row.
        List<RecentItem> items = new ArrayList<>();
        try {
            MaterialDataManager dm = new MaterialDataManager(requireContext());
            List<String> materialIds = dm.getAllMaterialPaths();
            // 按最近修改时间倒序排
            Collections.sort(materialIds, (a, b) -> {
                MaterialDataManager.MaterialMetadata metaA = dm.getMaterialMetadata(a);
                MaterialDataManager.MaterialMetadata metaB = dm.getMaterialMetadata(b);
                long ta = metaA != null ? metaA.lastModified : 0;
                long tb = metaB != null ? metaB.lastModified : 0;
                return Long.compare(tb, ta);
            });

            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            for (String materialId : materialIds) {
                if (materialId == null) continue;
                MaterialDataManager.MaterialMetadata meta = dm.getMaterialMetadata(materialId);
                // getDisplayNameForPath can query content providers and MediaStore for each
                // material shown.
                String title = getDisplayNameForPath(materialId);
                // Items without metadata show today's date.
                String date = sdf.format(meta != null ? new java.util.Date(meta.lastModified) : new java.util.Date());

                // 有转写或摘要视为 已完成；其余显示 已保存
                String status;
                if (meta != null) {
                    if (meta.hasTranscription || meta.hasSummary) {
                        status = getString(R.string.completed);
                    } else {
                        status = getString(R.string.saved);
                    }
                } else {
                    status = getString(R.string.saved);
                }

                items.add(new RecentItem(title, date, status, materialId));
                // Stops once ten rows have been added; later materials are not shown.
                if (items.size() >= 10) break; // 最多展示10条
            }
        } catch (Throwable ignored) {}

        if (items.isEmpty()) {
            // This placeholder uses the icon constructor and has no file path, so opening it does
            // nothing and most of its menu actions do nothing.
            items.add(new RecentItem("暂无数据", "—", "—", R.mipmap.ic_launcher));
        }
        return items;
    }

    /**
     * 刷新最近列表（替换适配器）
     */
    private void refreshRecents() {
        // Builds a new adapter with the same listeners. If binding is already null, the catch
        // drops the refresh.
        try {
            List<RecentItem> recentItems = createRecentsList();
            recentAdapter = new RecentAdapter(recentItems, new RecentAdapter.OnItemActionListener() {
                @Override public void onOpen(RecentItem item) { openRecentItem(item); }
                @Override public void onMore(View anchor, RecentItem item) { showRecentItemMenu(anchor, item); }
            });
            binding.recyclerRecent.setAdapter(recentAdapter);
        } catch (Throwable ignored) {}
    }

    /**
     * 应用内播放视频（使用 VideoView 弹窗）
     */
    private void playVideoInDialog(String path) {
        // Blank or null paths are ignored. A dialog also needs an attached fragment.
        if (!isAdded() || path == null || path.trim().isEmpty()) return;
        final VideoView videoView = new VideoView(requireContext());
        try {
            // content: and file: URIs are passed to the player as they are. Anything else is first
            // used as a file path and then replaced by a MediaStore URI if one can be found.
            Uri uri = Uri.parse(path);
            String scheme = uri != null ? uri.getScheme() : null;
            if ("content".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme)) {
                videoView.setVideoURI(uri);
            } else {
                // 直接作为路径处理
                videoView.setVideoPath(path);
                // 再尝试通过 MediaStore 按 _DATA / 文件名解析为内容URI
                try {
                    // Tries an exact path match first, then a display-name match. The last
                    // setVideoURI call wins.
                    Uri mediaUri = resolveToMediaStoreUriByData(requireContext(), path);
                    if (mediaUri == null) mediaUri = resolveToMediaStoreUriByName(requireContext(), safeBaseName(path));
                    if (mediaUri != null) { videoView.setVideoURI(mediaUri); }
                } catch (Throwable ignored2) {}
            }
        } catch (Throwable ignored) {
            // If parsing or resolving throws, playback falls back to the raw path.
            try { videoView.setVideoPath(path); } catch (Throwable ignored2) {}
        }
        videoView.setOnPreparedListener(mp -> {
            try { mp.setLooping(false); } catch (Throwable ignored) {}
            // Playback starts only once the player is prepared; looping is turned off.
            try { videoView.start(); } catch (Throwable ignored) {}
        });
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own. An external player, or a toast, takes over instead.
        videoView.setOnErrorListener((mp, what, extra) -> {
            // 失败兜底：尝试用外部播放器打开，失败则提示
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(path), "video/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Throwable t) {
                showToast("无法播放视频", Toast.LENGTH_LONG);
            }
            return true;
        });
        // The dialog title is the last path segment. Playback is stopped explicitly only from the
        // close button.
        new AlertDialog.Builder(requireContext())
                .setTitle(new java.io.File(path).getName())
                .setView(videoView)
                .setNegativeButton("关闭", (d, w) -> {
                    try { videoView.stopPlayback(); } catch (Throwable ignored) {}
                })
                .show();
    }

    /**
     * Splits on either '/' or '\', so "D:\clips\a.mp4" gives "a.mp4". A path ending in a
     * separator, or with no separator, is returned whole.
     */
    private String safeBaseName(String path) {
        if (path == null) return null;
        try {
            int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            if (pos >= 0 && pos + 1 < path.length()) return path.substring(pos + 1);
        } catch (Throwable ignored) {}
        return path;
    }

    private Uri resolveToMediaStoreUriByData(android.content.Context context, String absolutePath) {
        if (absolutePath == null || absolutePath.startsWith("content://")) return null;
        Cursor cursor = null;
        try {
            String[] projection = new String[]{ MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
            String selection = MediaStore.Video.Media.DATA + " = ?";
            String[] args = new String[]{ absolutePath };
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, args, MediaStore.Video.Media.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            }
        } catch (Throwable ignored) {
        } finally { if (cursor != null) try { cursor.close(); } catch (Throwable ignored) {} }
        return null;
    }

    /**
     * Matches by display name alone, so when files share a name the newest added video is
     * returned, whatever its folder.
     */
    private Uri resolveToMediaStoreUriByName(android.content.Context context, String displayName) {
        if (displayName == null || displayName.trim().isEmpty()) return null;
        Cursor cursor = null;
        try {
            String[] projection = new String[]{ MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME };
            String selection = MediaStore.Video.Media.DISPLAY_NAME + " = ?";
            String[] args = new String[]{ displayName };
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, args, MediaStore.Video.Media.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            }
        } catch (Throwable ignored) {
        } finally { if (cursor != null) try { cursor.close(); } catch (Throwable ignored) {} }
        return null;
    }
    /**
     * 打开最近素材详情或链接。
     */
    private void openRecentItem(RecentItem item) {
        // Routes by path prefix: web links open in the browser, virtual schemes show their
        // summary, and anything else opens the detail screen.
        if (item == null) return;
        String path = item.getFilePath();
        if (path == null) return;
        // 网络链接：用浏览器打开
        if (path.startsWith("http://") || path.startsWith("https://")) {
            openUrlInBrowser(path);
            return;
        }
        // 虚拟/title：仅展示摘要（如存在），不进入详情
        if (path.startsWith("task://") || path.startsWith("url://") || path.startsWith("virtual://")) {
            showSummaryDialog(path);
            return;
        }
        // 优先解析真实文件名，解析不到时回退到文件名
        try {
            String name = getDisplayNameForPath(path);
            if (name == null || name.trim().isEmpty()) {
                try { name = new java.io.File(path).getName(); } catch (Throwable ignored) {}
            }
            // A fixed fallback title is used only when neither the resolver nor File.getName gives
            // a name.
            String title = (name != null) ? name : "素材详情";
            // The detail screen gets only title, type and path; it reads the stored text by path.
            Material material = new Material(0, title, null, null, null, 0, null, "video", path, 0L);
            startActivity(MaterialDetailActivity.createIntent(requireContext(), material));
        } catch (Throwable t) {
            showToast("无法打开详情: " + t.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * 解析素材显示名称
     */
    private String getDisplayNameForPath(String path) {
        // Tries the provider's DISPLAY_NAME, then MediaStore video and audio rows by exact path,
        // then the last path segment.
        if (path == null) return null;
        try {
            // 1) content:// 文档/视频/音频，尝试读取 DISPLAY_NAME
            if (path.startsWith("content://")) {
                Uri uri = Uri.parse(path);
                String[] proj = new String[]{ OpenableColumns.DISPLAY_NAME };
                try (Cursor c = requireContext().getContentResolver().query(uri, proj, null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        // Only the first row is read. If the provider returns a null name, null is
                        // returned from here and the caller's fallback applies.
                        return c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    }
                }
            }
            // 2) 通过 MediaStore 按 DATA 查询（Video/Audio）
            String name = queryDisplayNameByData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
            if (name == null) name = queryDisplayNameByData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, path);
            if (name != null) return name;
        } catch (Throwable ignored) {}

        // 3) 文件路径回退到基础文件名
        String base = null;
        try { base = new java.io.File(path).getName(); } catch (Throwable ignored) {}
        try {
            // 若 base 为空或等于路径本身，手动从最后一个分隔符截取
            if (base == null || base.isEmpty() || base.equals(path)) {
                int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
                base = (pos >= 0 && pos + 1 < path.length()) ? path.substring(pos + 1) : path;
            }
            // 去掉Windows盘符（如 "D:"）
            if (base != null && base.length() > 2 && base.charAt(1) == ':') base = base.substring(2);
        } catch (Throwable ignored) { base = path; }
        return base;
    }

    /**
     * Returns the first matching DISPLAY_NAME, or null when no row matches or the query fails.
     */
    private String queryDisplayNameByData(Uri mediaUri, String absolutePath) {
        Cursor cursor = null;
        try {
            String[] proj = new String[]{ MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA };
            String selection = MediaStore.MediaColumns.DATA + " = ?";
            String[] args = new String[]{ absolutePath };
            cursor = requireContext().getContentResolver().query(mediaUri, proj, selection, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
            }
        } catch (Throwable ignored) {
        } finally { if (cursor != null) try { cursor.close(); } catch (Throwable ignored) {} }
        return null;
    }
    /**
     * 打开外部链接。
     */
    private void openUrlInBrowser(String url) {
        // Uses an ACTION_VIEW intent. If no app can handle it, the error is shown as a toast.
        if (url == null) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable t) { showToast(getString(R.string.cannot_open_link_prefix) + t.getMessage(), Toast.LENGTH_LONG);} 
    }

    /**
     * 弹出摘要对话框（通过 MaterialDataManager 读取）。
     */
    private void showSummaryDialog(String filePath) {
        // A null or whitespace-only summary shows the no-summary text instead of an empty dialog.
        try {
            MaterialDataManager dm = new MaterialDataManager(requireContext());
            String summary = dm.getSummary(filePath);
            String message = (summary == null || summary.trim().isEmpty()) ? getString(R.string.no_summary) : summary;
            new AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.summary))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.close), null)
                    .show();
        } catch (Throwable t) { showToast(getString(R.string.view_summary_failed_prefix) + t.getMessage(), Toast.LENGTH_LONG);} 
    }

    /**
     * 弹出转写对话框（通过 MaterialDataManager 读取）。
     */
    private void showTranscriptionDialog(String filePath) {
        // Works like showSummaryDialog but reads the transcription.
        try {
            MaterialDataManager dm = new MaterialDataManager(requireContext());
            String transcription = dm.getTranscription(filePath);
            String message = (transcription == null || transcription.trim().isEmpty()) ? getString(R.string.no_transcription) : transcription;
            new AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.transcription))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.close), null)
                    .show();
        } catch (Throwable t) { showToast(getString(R.string.view_transcription_failed_prefix) + t.getMessage(), Toast.LENGTH_LONG);} 
    }

    /**
     * 显示右侧三点更多操作菜单。
     */
    private void showRecentItemMenu(View anchor, RecentItem item) {
        // Menu IDs are grouped by item kind: 1xx for web links, 2xx for virtual paths, 3xx for
        // local files. The last argument to add is the display position within each group.
        if (!isAdded()) return;
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        String path = item.getFilePath();
        boolean isUrl = path != null && (path.startsWith("http://") || path.startsWith("https://"));
        boolean isVirtual = path != null && (path.startsWith("task://") || path.startsWith("url://") || path.startsWith("virtual://"));
        // The checks use the same prefixes as openRecentItem, so the menu and a plain tap agree on
        // the item kind.
        if (isUrl) {
            popup.getMenu().add(0, 101, 0, getString(R.string.menu_open_link));
            popup.getMenu().add(0, 102, 1, getString(R.string.menu_view_summary));
            popup.getMenu().add(0, 103, 2, getString(R.string.menu_view_transcription));
            popup.getMenu().add(0, 104, 3, getString(R.string.menu_delete));
        } else if (isVirtual) {
            // 虚拟项：查看摘要、转写和删除
            popup.getMenu().add(0, 202, 0, getString(R.string.menu_view_summary));
            popup.getMenu().add(0, 203, 1, getString(R.string.menu_view_transcription));
            popup.getMenu().add(0, 204, 2, getString(R.string.menu_delete));
        } else {
            popup.getMenu().add(0, 301, 0, getString(R.string.menu_open));
            popup.getMenu().add(0, 302, 1, getString(R.string.menu_details));
            popup.getMenu().add(0, 303, 2, getString(R.string.menu_summarize));
            popup.getMenu().add(0, 304, 3, getString(R.string.menu_save_to_pc));
            popup.getMenu().add(0, 305, 4, getString(R.string.menu_delete));
        }

        popup.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case 101: // 打开链接
                    openUrlInBrowser(item.getFilePath());
                    return true;
                case 102: // 查看摘要
                    showSummaryDialog(item.getFilePath());
                    return true;
                case 103: // 查看转写
                    showTranscriptionDialog(item.getFilePath());
                    return true;
                // All three delete IDs share one branch that removes the record by path. The list
                // is rebuilt even if the delete threw.
                case 104: // 删除
                case 204: // 虚拟项删除
                case 305: // 本地项删除
                    try {
                        MaterialDataManager dm = new MaterialDataManager(requireContext());
                        dm.deleteMaterialData(item.getFilePath());
                        showToast(getString(R.string.deleted), Toast.LENGTH_SHORT);
                    } catch (Throwable ex) { showToast(getString(R.string.delete_failed_prefix) + ex.getMessage(), Toast.LENGTH_LONG);} 
                    refreshRecents();
                    return true;
                case 202: // 虚拟项查看摘要
                    showSummaryDialog(item.getFilePath());
                    return true;
                case 203: // 虚拟项查看转写
                    showTranscriptionDialog(item.getFilePath());
                    return true;
                case 301: // 打开
                    try {
                        // Errors inside playVideoInDialog are mostly handled there. This fallback
                        // runs only if the call itself throws.
                        playVideoInDialog(item.getFilePath());
                    } catch (Throwable t) {
                        // 回退到详情页
                        try { openDetailForMaterial(buildMaterialFromPath(item.getFilePath())); } catch (Throwable ignored) {}
                    }
                    return true;
                case 302: // 详情
                    // Goes through openDetailForMaterial, which stores metadata and copies any
                    // stored text before opening the screen.
                    try { openDetailForMaterial(buildMaterialFromPath(item.getFilePath())); } catch (Throwable t) { showToast(getString(R.string.cannot_open_details) + ": " + t.getMessage(), Toast.LENGTH_LONG);} 
                    return true;
                case 303: // 总结
                    // From this menu, only signaling is nudged. There is no isConnected() check
                    // here, unlike the picker flow. The empty list's placeholder row has no file.
                    if (item.getFilePath() == null) return true;
                    if (pcSyncService == null) { showToast(getString(R.string.pc_service_not_ready), Toast.LENGTH_LONG); return true; }
                    ensureSignalingConnected();
                    Material toSummarize = buildMaterialFromPath(item.getFilePath()); // 构造简易材料信息
                    attachSyncListenerAndPersistOnSave(toSummarize);
                    pcSyncService.summarizeMaterialOnPC(toSummarize);
                    return true;
                case 304: // 保存到PC
                    // Works like summarize but runs syncMaterialToPC, which reports through the
                    // listener attached just before it.
                    if (item.getFilePath() == null) return true;
                    if (pcSyncService == null) { showToast(getString(R.string.pc_service_not_ready), Toast.LENGTH_LONG); return true; }
                    ensureSignalingConnected();
                    Material toSave = buildMaterialFromPath(item.getFilePath());
                    attachSyncListenerAndPersistOnSave(toSave);
                    pcSyncService.syncMaterialToPC(toSave, false);
                    return true;
            }
            // Returning false leaves any unknown ID unhandled.
            return false;
        });
        popup.show();
    }

    /**
     * path must not be null, because new File(path) is built first; the summarize and save menu
     * branches check this before calling.
     */
    private Material buildMaterialFromPath(String path) {
        File f = new File(path);
        String title;
        if (path != null && path.startsWith("content://")) {
            // 尽可能查到展示名
            String displayName = null;
            try {
                Uri uri = Uri.parse(path);
                String[] proj = new String[]{ android.provider.OpenableColumns.DISPLAY_NAME };
                try (Cursor c = requireContext().getContentResolver().query(uri, proj, null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        int idx = c.getColumnIndexOrThrow(android.provider.OpenableColumns.DISPLAY_NAME);
                        displayName = c.getString(idx);
                    }
                }
            } catch (Throwable ignored) {}
            // For content URIs, the provider's display name is preferred over the URI's last
            // segment.
            title = (displayName != null) ? displayName : f.getName();
        } else {
            title = f.getName();
        }
        // The size is known only for plain files that exist. Content URIs get 0 here, and
        // openDetailForMaterial queries their size later.
        long size = f.exists() ? f.length() : 0L;
        String date = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new java.util.Date());
        return new Material(0, title, date, null, null, 0, null, "video", path, size);
    }

    /**
     * 打开素材详情页（MaterialDetailActivity）
     */
    private void openDetailForMaterial(Material material) {
        // Stores metadata under the material's path with a completed tag, which replaces any
        // earlier tag. It then fills in missing text before opening the detail screen.
        if (material == null) return;
        try {
            // 确保文本映射已写入，便于详情页自动读取
            MaterialDataManager dm = new MaterialDataManager(requireContext());
            String key = material.getFilePath();
            String contentType = material.getContentType() != null && !material.getContentType().isEmpty() ? material.getContentType() : "video";
            long size = material.getFileSize();
            // Only content URIs whose size is still unknown trigger the provider query.
            if (size <= 0 && key != null && key.startsWith("content://")) {
                // 补充大小
                try {
                    Uri uri = Uri.parse(key);
                    String[] proj = new String[]{ OpenableColumns.SIZE };
                    try (android.database.Cursor c = requireContext().getContentResolver().query(uri, proj, null, null, null)) {
                        if (c != null && c.moveToFirst()) {
                            int idx = c.getColumnIndexOrThrow(OpenableColumns.SIZE);
                            size = c.getLong(idx);
                        }
                    }
                } catch (Throwable ignored) {}
            }
            dm.saveMaterialMetadata(key, contentType, size, "已完成");

            // If nothing is stored under this path, a transcription saved under the same file name
            // is looked up and copied to this key, so the detail screen finds it by path.
            String transcription = dm.getTranscription(key);
            if (transcription == null || transcription.trim().isEmpty()) {
                try {
                    String fileName = (material.getTitle() != null && !material.getTitle().isEmpty()) ? material.getTitle() : new java.io.File(key).getName();
                    String found = dm.findTranscriptionByFileName(fileName);
                    if (found != null && !found.trim().isEmpty()) dm.mirrorTranscriptionToKey(key, found);
                } catch (Throwable ignored) {}
            }
            // Same lookup and copy for the summary.
            String summary = dm.getSummary(key);
            if (summary == null || summary.trim().isEmpty()) {
                try {
                    String fileName = (material.getTitle() != null && !material.getTitle().isEmpty()) ? material.getTitle() : new java.io.File(key).getName();
                    String found = dm.findSummaryByFileName(fileName);
                    if (found != null && !found.trim().isEmpty()) dm.mirrorSummaryToKey(key, found);
                } catch (Throwable ignored) {}
            }

            // 打开详情页
            startActivity(MaterialDetailActivity.createIntent(requireContext(), material));
        } catch (Throwable t) {
            showToast("打开详情失败:" + t.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Asks for a connection but does not wait. Callers that need an open channel check isConnected
     * afterwards.
     */
    private void ensureSignalingConnected() {
        try {
            if (webrtcService != null) {
                webrtcService.connectIfNeeded();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Installs a listener bound to this material. A later call replaces it, so only the most
     * recent upload's events are reported here.
     */
    private void attachSyncListenerAndPersistOnSave(final com.prilara.app.ui.library.models.Material material) {
        pcSyncService.setOnSyncProgressListener(new com.prilara.app.utils.PCSyncService.OnSyncProgressListener() {
            @Override public void onSyncStarted(com.prilara.app.utils.PCSyncService.SyncTask task) {
                showToast("开始上传到PC…", Toast.LENGTH_SHORT);
            }
            @Override public void onSyncProgress(com.prilara.app.utils.PCSyncService.SyncTask task, int progress) {
                // Shows a toast only after a rise of 20 points or more, or at 100. Starting from
                // -1: 10 is skipped, 19 is shown, 30 is skipped, 39 is shown, and 100 is always
                // shown.
                if (progress >= 100 || progress - lastProgressShown >= 20) {
                    lastProgressShown = progress;
                    showToast("上传进度: " + progress + "%", Toast.LENGTH_SHORT);
                }
            }
            @Override public void onSyncCompleted(com.prilara.app.utils.PCSyncService.SyncTask task) {
                lastProgressShown = -1;
                try {
                    // 上传完成后写入元数据
                    MaterialDataManager dm = new MaterialDataManager(requireContext());
                    // This tag is what refreshLibraryStats counts as processed today. It replaces
                    // the material's earlier tag.
                    dm.saveMaterialMetadata(material.getFilePath(), "video", material.getFileSize(), "已上传到PC");
                } catch (Throwable ignored) {}
                showToast("已保存到PC", Toast.LENGTH_SHORT);
                // The list is rebuilt so the new status appears.
                refreshRecents();
            }
            @Override public void onSyncFailed(com.prilara.app.utils.PCSyncService.SyncTask task, String error) {
                lastProgressShown = -1;
                showToast("上传失败: " + (error != null ? error : "未知错误"), Toast.LENGTH_LONG);
            }
            // Cancellation and batch events get no UI here.
            @Override public void onSyncCancelled(com.prilara.app.utils.PCSyncService.SyncTask task) { }
            @Override public void onBatchSyncProgress(int completed, int total) { }
            @Override public void onBatchSyncCompleted(java.util.List<com.prilara.app.utils.PCSyncService.SyncTask> success, java.util.List<com.prilara.app.utils.PCSyncService.SyncTask> failed) { }
        });
    }

    /**
     * Runs on the picker's worker thread. Any toast it raises is posted through showToast.
     */
    private com.prilara.app.ui.library.models.Material buildMaterialFromUri(Uri uri) {
        // The default title is the URI's last segment, replaced by the provider's DISPLAY_NAME
        // when that is present and not empty.
        String title = uri.getLastPathSegment();
        long size = 0;
        try {
            // A null projection returns all columns, so the name and size columns may be missing;
            // a missing column returns -1 and is skipped.
            try (Cursor c = requireContext().getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIdx = c.getColumnIndex(OpenableColumns.SIZE);
                    if (nameIdx != -1) {
                        String displayName = c.getString(nameIdx);
                        if (displayName != null && !displayName.isEmpty()) title = displayName;
                    }
                    if (sizeIdx != -1) size = c.getLong(sizeIdx);
                }
            }
        } catch (Throwable ignored) {}
        if (title == null || title.trim().isEmpty()) title = "选中文件";
        // 保存一份到缓存，供后续上传时使用稳定路径
        String cacheName = new java.io.File(title).getName();
        // Names that reduce to empty, "." or ".." use the fixed fallback name instead.
        if (cacheName.trim().isEmpty() || ".".equals(cacheName) || "..".equals(cacheName)) cacheName = "选中文件";
        // Files with the same display name share one cache file, so a later pick replaces the
        // earlier copy.
        java.io.File cacheFile = new java.io.File(requireContext().getCacheDir(), cacheName);
        String path = uri.toString();
        try (java.io.InputStream in = requireContext().getContentResolver().openInputStream(uri);
             java.io.FileOutputStream out = new java.io.FileOutputStream(cacheFile)) {
            byte[] buf = new byte[8 * 1024];
            int len;
            while (in != null && (len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            // 使用缓存文件路径
            path = cacheFile.getAbsolutePath();
            // The provider's size wins. The copied length is used only when the provider gave
            // none.
            if (size == 0) size = cacheFile.length();
        } catch (Throwable t) {
            // 复制失败时回退 content:// 路径，但提示风险
            showToast("文件复制失败，可能影响上传:" + t.getMessage(), Toast.LENGTH_LONG);
        }
        // A zero id and the launcher icon; the content type is video and the path is the cache
        // copy, or the content URI if the copy failed.
        return new com.prilara.app.ui.library.models.Material(0, title, "", "", "本地", R.mipmap.ic_launcher, null, "video", path, size);
    }

    /**
     * 粘贴直链导入对话框与发送逻辑
     */
    private void showPasteLinkDialog() {
        // Two checks run before sending: a link must be found in the text, and it must end in a
        // known video extension, optionally followed by a query string.
        if (!isAdded()) return;
        final EditText input = new EditText(requireContext());
        input.setHint(getString(R.string.direct_video_link_hint));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.paste_video_link_import))
                .setMessage(getString(R.string.video_link_description))
                .setView(input)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.confirm), (d, w) -> {
                    String urlRaw = input.getText() != null ? input.getText().toString().trim() : "";
                    // Picks the first link-like part of the pasted text. A link followed by a
                    // Chinese full stop keeps the stop in the match, and normalizeAndTrimUrl then
                    // strips it.
                    String url = extractFirstUrl(urlRaw);
                    if (url == null) {
                        showToast(getString(R.string.enter_valid_link), Toast.LENGTH_LONG);
                        return;
                    }
                    try {
                        String lower = url.toLowerCase(Locale.getDefault());
                        // Checked on the lowercased link, so a link ending in "clip.MP4?x=1"
                        // passes, while a path without one of the five extensions is rejected.
                        if (!lower.matches(".+\\.(mp4|mov|mkv|webm|avi)(\\?.*)?$")) {
                            showToast(getString(R.string.paste_direct_video_link), Toast.LENGTH_LONG);
                            return;
                        }
                    } catch (Throwable ignored) {}
                    emitImportUrl(url);
                })
                .show();
    }

    /**
     * Requires a signaling socket. The request is sent twice: once as a direct event, and once
     * wrapped in an oob-message through signaling-message to be relayed to the PC.
     */
    private void emitImportUrl(String url) {
        try {
            if (webrtcService == null || webrtcService.getSocket() == null) {
                showToast("信令未就绪，稍后再试", Toast.LENGTH_LONG);
                return;
            }
            // The connect request does not block; the emits below go out straight away.
            ensureSignalingConnected();

            // 直接发送到信令服务器的原生事件 import-url-request
            org.json.JSONObject data = new org.json.JSONObject();
            data.put("url", url);
            String title = url;
            // The host becomes the title when the link parses. URI.create throws on characters it
            // rejects, and then the full link is kept as the title.
            try { java.net.URI uri = java.net.URI.create(url); if (uri.getHost() != null) title = uri.getHost(); } catch (Throwable ignored) {}
            data.put("title", title);
            data.put("source", "android-home");
            webrtcService.getSocket().emit("import-url-request", data);

            // 同时经信令 oob-message 中继到电脑
            org.json.JSONObject payload = new org.json.JSONObject();
            payload.put("type", "import-url-request");
            payload.put("data", data);
            // The room id is written into both the inner payload and the outer envelope.
            payload.put("roomId", webrtcService.getRoomId());
            payload.put("timestamp", System.currentTimeMillis());
            org.json.JSONObject envelope = new org.json.JSONObject();
            envelope.put("type", "oob-message");
            envelope.put("data", payload);
            envelope.put("roomId", webrtcService.getRoomId());
            webrtcService.getSocket().emit("signaling-message", envelope);

            showToast("已发送链接导入请求", Toast.LENGTH_SHORT);
        } catch (Throwable t) {
            showToast("发送失败: " + t.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Accepts an http/https or www prefix, or a bare domain followed by a path:
     * "cdn.site.io/a.mp4" passes, while "site.io" alone does not.
     */
    private boolean isLikelyUrl(String text) {
        if (text == null) return false;
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return false;
        String lower = trimmed.toLowerCase(Locale.getDefault());
        if (lower.startsWith("http://") || lower.startsWith("https://")) return true;
        // 容错：仅域名样式或以 www. 开头
        if (lower.startsWith("www.")) return true;
        try {
            // 简单域名正则
            java.util.regex.Pattern domainPattern = java.util.regex.Pattern.compile("^[A-Za-z0-9.-]+\\.[A-Za-z]{2,}(?::\\d+)?/.*$");
            if (domainPattern.matcher(trimmed).find()) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    // 从文本中提取首个 URL（支持 http/https/www/裸域名+路径），并去除常见尾部标点
    private String extractFirstUrl(String text) {
        // Tries explicit http/https first, then www-prefixed text, then a bare domain with a path,
        // adding https to the latter two. The whole-text test runs only if none of these match.
        if (text == null) return null;
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return null;
        try {
            // 1) 明确的 http/https
            java.util.regex.Pattern pHttp = java.util.regex.Pattern.compile("(https?://\\S+)");
            java.util.regex.Matcher mHttp = pHttp.matcher(trimmed);
            if (mHttp.find()) {
                // \S+ runs to the next whitespace, so trailing punctuation is part of the match
                // and is removed in normalizeAndTrimUrl.
                return normalizeAndTrimUrl(mHttp.group(1));
            }
            // 2) www.* 开头
            java.util.regex.Pattern pWww = java.util.regex.Pattern.compile("(www\\.[^\\s]+)");
            java.util.regex.Matcher mWww = pWww.matcher(trimmed);
            if (mWww.find()) {
                String wwwUrl = mWww.group(1);
                if (!wwwUrl.startsWith("http://") && !wwwUrl.startsWith("https://")) wwwUrl = "https://" + wwwUrl;
                return normalizeAndTrimUrl(wwwUrl);
            }
            // 3) 裸域名样式：含 TLD 且包含路径
            java.util.regex.Pattern pDomain = java.util.regex.Pattern.compile("([A-Za-z0-9.-]+\\.[A-Za-z]{2,}(?::\\d+)?/[^\\s]+)");
            java.util.regex.Matcher mDomain = pDomain.matcher(trimmed);
            if (mDomain.find()) {
                String domainUrl = mDomain.group(1);
                domainUrl = "https://" + domainUrl;
                return normalizeAndTrimUrl(domainUrl);
            }
        } catch (Throwable ignored) {}
        // 回退：整体像一个链接则直接使用
        if (isLikelyUrl(trimmed)) return normalizeAndTrimUrl(trimmed);
        return null;
    }

    private String normalizeAndTrimUrl(String url) {
        if (url == null) return null;
        String normalized = url.trim();
        // 去掉常见尾部标点
        while (normalized.endsWith(".") || normalized.endsWith(",") || normalized.endsWith("、") || normalized.endsWith("，") || normalized.endsWith("。") ||
                normalized.endsWith(")") || normalized.endsWith("）") || normalized.endsWith("]") || normalized.endsWith("}") || normalized.endsWith("\"") || normalized.endsWith("'") || normalized.endsWith("…")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        // 裸 www 兜底补全协议
        if (normalized.startsWith("www.")) normalized = "https://" + normalized;
        return normalized;
    }

    /**
     * onPause has already stopped the poller by the time this runs. Here the listener is removed
     * and binding is cleared, so later callbacks skip all view updates.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 移除监听，避免引用销毁中的UI与泄漏
        try {
            if (webrtcService != null && uiControlListener != null) {
                webrtcService.removeControlMessageListener(uiControlListener);
            }
        } catch (Throwable ignored) {}
        binding = null;
    }
    // 首页引导内容初始化与交互
    private void setupOnboardingCard() {
        // Wires the three onboarding buttons, then sets the card's first visibility from the
        // service's current state.
        if (binding == null) return;
        if (binding.btnInstallPcNow != null) {
            binding.btnInstallPcNow.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.product-site.example")));
                } catch (Throwable t) { showToast(getString(R.string.cannot_open_website) + t.getMessage(), Toast.LENGTH_LONG); }
            });
        }
        if (binding.btnRedetectPc != null) {
            binding.btnRedetectPc.setOnClickListener(v -> {
                try {
                    if (webrtcService == null) {
                        showToast(getString(R.string.service_not_initialized), Toast.LENGTH_SHORT);
                        return;
                    }
                    // 重置并重连信令
                    try { webrtcService.disconnect(); } catch (Throwable ignored) {}
                    try { webrtcService.connectToSignalingServer(); } catch (Throwable ignored) {}
                    showToast(getString(R.string.checking_connection), Toast.LENGTH_SHORT);
                    updatePcStatusLabel();
                } catch (Throwable t) { showToast(getString(R.string.check_failed_prefix) + t.getMessage(), Toast.LENGTH_LONG); return; }
                // 延迟拉起磁盘信息
                try {
                    // Checks again after 1.5 seconds, when the new connection may be up, to
                    // refresh the disk text and the label.
                    diskHandler.postDelayed(() -> { try { requestPcDiskSpace(); updatePcStatusLabel(); } catch (Throwable ignored) {} }, 1500);
                } catch (Throwable ignored) {}
            });
        }
        // 了解更多按钮弹出功能亮点说明
        if (binding.btnLearnMore != null) {
            binding.btnLearnMore.setOnClickListener(v -> {
                try {
                    new AlertDialog.Builder(requireContext())
                            .setTitle(getString(R.string.feature_highlights))
                            .setMessage(getString(R.string.feature_highlights_bullets))
                            .setPositiveButton(getString(R.string.got_it), null)
                            .setNegativeButton(getString(R.string.visit_website), (d, w) -> {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.product-site.example")));
                                } catch (Throwable ignored) {}
                            })
                            .show();
                } catch (Throwable ignored) {}
            });
        }
        // 根据当前连接情况初始可见性
        updateOnboardingVisibility(webrtcService != null && webrtcService.isConnected());
    }

    /**
     * The card is shown only while the PC is not connected.
     */
    private void updateOnboardingVisibility(boolean connected) {
        try {
            if (binding != null && binding.cardOnboarding != null) {
                binding.cardOnboarding.setVisibility(connected ? View.GONE : View.VISIBLE);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Can be called from worker threads, since it posts to the UI thread. It does nothing once the
     * fragment has detached.
     */
    private void showToast(String message, int duration) {
        if (!isAdded()) return;
        requireActivity().runOnUiThread(() -> Toast.makeText(requireContext(), message, duration).show());
    }
}
