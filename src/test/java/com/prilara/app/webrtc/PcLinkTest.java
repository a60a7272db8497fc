/*
 * Tests the phone-to-PC link end to end. A signaling process on a free local port and a PC process
 * are started once for the class; the PC joins ROOM and saves files into pcFolder. Before each
 * test, setUp points the app at that signaling URL, sets the app's local_uid to ROOM so it joins
 * the same room, and installs PickerMediaStore as the MediaStore provider. After each test,
 * tearDown detaches and disconnects the shared WebRTCService. Replies arrive on other threads and
 * are handed to the main looper, so tests wait with waitFor, which keeps idling the looper until a
 * condition holds or time runs out.
 */
package com.prilara.app.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.prilara.app.MainActivity;
import com.prilara.app.R;
import com.prilara.app.TestMediaStore;
import com.prilara.app.ui.library.MaterialDetailActivity;
import com.prilara.app.ui.library.models.Material;
import com.prilara.app.ui.library.pages.AllMaterialsFragment;
import com.prilara.app.ui.settings.DeviceManagementActivity;
import com.prilara.app.ui.storage.StorageDetailActivity;
import com.prilara.app.utils.MaterialDataManager;
import com.prilara.app.utils.PCSyncService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.DataChannel;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The PC link from the app's start, against the signaling and PC stand-ins (started once for the class,
 * the PC in the account's room, saving into its own folder).
 */
@RunWith(RobolectricTestRunner.class)
public class PcLinkTest {

    /**
     * A random UUID per run, used both as the PC's room and as the app's local_uid so the two meet
     * in the same room.
     */
    private static final String ROOM = UUID.randomUUID().toString();
    /**
     * The first three lines the diagnostics dialog must start with while the link is live.
     */
    private static final String LIVE = "信令连接：已连接\n数据通道：已打开\n通道稳定：是\n";
    /**
     * Static fields are shared by all tests: the processes live for the whole class.
     */
    private static String signalingUrl;
    private static File pcFolder;
    private static Process signaling;
    private static Process pc;

    /**
     * Set fresh in each setUp.
     */
    private Application app;
    /**
     * The app's external files folder, where tests put the files they send.
     */
    private File dir;

    /** The device's MediaStore, also answering a picked document's type and content. */
    public static class PickerMediaStore extends TestMediaStore {
        /**
         * Answers with the MIME_TYPE column of the row the URI points to, or null if the query
         * finds no row.
         */
        @Override
        public String getType(Uri uri) {
            try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                c.moveToFirst();
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
            }
        }
    }

    @BeforeClass
    public static void startStandIns() throws Exception {
        // The port is picked first because both the signaling process and the URL given to the app
        // and the PC need it.
        int port = StandIns.freePort();
        signalingUrl = "http://127.0.0.1:" + port;
        signaling = StandIns.startSignaling(port);
        pcFolder = Files.createTempDirectory("pc-standin").toFile();
        // Started after signaling because the PC needs the signaling URL.
        pc = StandIns.startPc(signalingUrl, ROOM, pcFolder);
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        // The PC is stopped before the signaling it is connected to.
        StandIns.stop(pc);
        StandIns.stop(signaling);
    }

    @Before
    public void setUp() throws Exception {
        // forgetService runs here and again at the end of tearDown, bracketing each test.
        StandIns.forgetService();
        app = RuntimeEnvironment.getApplication();
        // commit() is synchronous, so the URL is saved before any MainActivity reads it.
        app.getSharedPreferences(WebRTCService.PREFS_BACKEND, Context.MODE_PRIVATE).edit()
                .putString(WebRTCService.KEY_SIGNALING_URL, signalingUrl).commit();
        app.getSharedPreferences("user_identity", Context.MODE_PRIVATE).edit().putString("local_uid", ROOM).commit();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registered under MediaStore.AUTHORITY so MediaStore URIs, including the document handed
        // back from the picker, resolve through PickerMediaStore.
        Robolectric.buildContentProvider(PickerMediaStore.class).create(info);
        dir = app.getExternalFilesDir(null);
    }

    @After
    public void tearDown() throws Exception {
        WebRTCService service = WebRTCService.getInstanceOrNull();
        if (service != null) {
            // the screens of this test let go of the link, so none of them reconnects it into the next test
            service.setCallback(null);
            service.disconnect();
            // Allows up to 10 s for signaling to report the disconnect before the next test
            // starts.
            waitFor(() -> !service.isSignalingConnected(), 10_000);
        }
        StandIns.forgetService();
    }

    /** Home connects to the PC of the account's room and says so. */
    @Test
    public void homeShowsPcConnected() throws Exception {
        MainActivity activity = startConnected();
        // Once connected, Home hides its onboarding card.
        assertEquals(View.GONE, activity.findViewById(R.id.card_onboarding).getVisibility());
    }

    /** Home shows the PC's disk space (used/total of the PC folder's disk); the storage screen lists its drive. */
    @Test
    public void homeShowsPcDiskSpaceAndStorageScreenListsDrives() throws Exception {
        MainActivity activity = startConnected();
        // The total size of the disk holding pcFolder, which the PC reports. For example,
        // 549755813888 bytes is 512 GiB and shows as "512.00GB".
        long total = Files.getFileStore(pcFolder.toPath()).getTotalSpace();
        assertTrue(waitFor(() -> text(activity, R.id.text_pc_space).endsWith("/" + gb(total)), 15_000));

        activity.findViewById(R.id.text_pc_space).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StorageDetailActivity.class.getName(), next.getComponent().getClassName());
        StorageDetailActivity storage = Robolectric.buildActivity(StorageDetailActivity.class, next).setup().get();
        RecyclerView drives = storage.findViewById(R.id.recyclerDrives);
        // Measuring and laying out creates the view holders that findViewHolderForAdapterPosition
        // reads.
        drives.measure(0, 0);
        drives.layout(0, 0, 1080, 1920);
        // The PC reports exactly one drive here.
        assertEquals(1, drives.getAdapter().getItemCount());
        View row = drives.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("驱动器 1", ((TextView) row.findViewById(R.id.txtDriveTitle)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.txtDriveStats)).getText().toString().endsWith("总容量 " + gb(total)));
    }

    /** A video picked with Home's "保存到PC" reaches the PC folder byte for byte and is marked as uploaded. */
    @Test
    public void videoPickedInHomeIsSavedToPc() throws Exception {
        File video = TestMediaStore.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dir, "trip.mp4", "video/mp4", 100_000);
        // addMedia registered a 100000-byte entry; writeRandom fills the file with seeded bytes
        // and keeps them for the byte-for-byte check.
        byte[] bytes = writeRandom(video, 100_000);
        MainActivity activity = startConnected();

        clickQuickAction(activity, "保存到PC");
        // The quick action must start a document picker for a result, which the test then answers
        // itself.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The returned URI sits under the video collection, so PickerMediaStore supplies its type
        // and content.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1")));

        File saved = new File(pcFolder, "trip.mp4");
        // Saving can take a while, so the toast is awaited for up to 30 s before the file on the
        // PC is compared.
        assertTrue(waitFor(() -> ShadowToast.showedToast("已保存到PC"), 30_000));
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        // The uploaded copy's metadata is keyed by a same-named path in the app's cache folder,
        // and its tag marks it as uploaded.
        String cached = new File(app.getCacheDir(), "trip.mp4").getAbsolutePath();
        assertEquals("已上传到PC", new MaterialDataManager(app).getMaterialMetadata(cached).tag);
    }

    /**
     * A transfer cancelled as it starts sends no file, and a queued save to PC cancelled before it runs keeps its
     * file on the phone and sends nothing; the transfers after them go through.
     */
    @Test
    public void cancelledTransferAndSyncSendNothing() throws Exception {
        startConnected();
        WebRTCService service = WebRTCService.getInstanceOrNull();
        // A FileTransferService built on the live service, so transfers use the connected channel.
        FileTransferService transfers = new FileTransferService(app, service);
        File cut = new File(dir, "cut.mp4");
        File next = new File(dir, "next.mp4");
        writeRandom(cut, 200_000);
        writeRandom(next, 20_000);
        // Slots 0 and 1 are set by the two transfers' onComplete callbacks, and waitFor reads
        // them.
        boolean[] done = new boolean[2];
        transfers.sendVideoFile(cut.getPath(), completion(done, 0));
        // Cancelled right after the 200000-byte transfer starts.
        transfers.cancelTransfer();
        transfers.sendVideoFile(next.getPath(), completion(done, 1));
        assertTrue(waitFor(() -> done[1], 30_000));
        // Once the later 20000-byte transfer has completed, the cancelled one has still not
        // completed and never reached the PC.
        assertFalse(done[0]);
        assertFalse(new File(pcFolder, "cut.mp4").exists());

        PCSyncService sync = new PCSyncService(app, service, transfers);
        File dropped = new File(dir, "dropped.mp4");
        writeRandom(dropped, 20_000);
        sync.syncMaterialToPC(material(1, next), false);
        // Its returned task id is what cancelSync needs; true from cancelSync means the task was
        // cancelled.
        String cancelled = sync.syncMaterialToPC(material(2, dropped), true);
        assertTrue(sync.cancelSync(cancelled));
        String last = sync.syncMaterialToPC(material(3, next), false);
        // The test waits on the last sync only; by then the cancelled task must show CANCELLED.
        assertTrue(waitFor(() -> sync.getSyncTask(last).status == PCSyncService.SyncStatus.COMPLETED, 30_000));
        assertEquals(PCSyncService.SyncStatus.CANCELLED, sync.getSyncTask(cancelled).status);
        // Cancelling keeps the file on the phone and sends nothing to the PC.
        assertTrue(dropped.exists());
        assertFalse(new File(pcFolder, "dropped.mp4").exists());
    }

    /**
     * "总结" on a recent item fails while the PC is away and works once it is connected: the item is uploaded,
     * and the PC's transcription and summary are stored and shown in the detail screen.
     */
    @Test
    public void summarizeOnPcStoresAndShowsResults() throws Exception {
        File video = new File(dir, "lesson.mp4");
        writeRandom(video, 40_000);
        // Saving metadata with the "本地" tag puts the file into Home's recent list.
        new MaterialDataManager(app).saveMaterialMetadata(video.getPath(), "video", video.length(), "本地");
        SharedPreferences settings = app.getSharedPreferences(WebRTCService.PREFS_BACKEND, Context.MODE_PRIVATE);
        // Without a signaling URL the app cannot connect, so the first attempt must fail with the
        // toast below.
        settings.edit().remove(WebRTCService.KEY_SIGNALING_URL).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Position 0 is the only recent item; 303 is the menu item id passed through to the popup.
        recentMenu(activity, 0, 303);
        assertTrue(ShadowToast.showedToast("上传失败: PC连接未建立，请先连接PC"));

        settings.edit().putString(WebRTCService.KEY_SIGNALING_URL, signalingUrl).commit();
        // With the URL restored, pausing and resuming the activity is what the test uses to make
        // it connect.
        controller.pause().resume();
        waitConnected(activity);
        recentMenu(activity, 0, 303);
        // peekNextStartedActivity checks without removing, so the intent can still be read on the
        // next line.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 30_000));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MaterialDetailActivity.class.getName(), next.getComponent().getClassName());

        MaterialDataManager data = new MaterialDataManager(app);
        // Both results come from the PC and are stored under the phone file's path; their text
        // includes the file name and its 40000-byte size.
        assertTrue(data.getTranscription(video.getPath()).startsWith("PC端转写：文件《lesson.mp4》，大小 40000 字节"));
        assertTrue(data.getSummary(video.getPath()).startsWith("PC端摘要：《lesson.mp4》共 40000 字节"));
        MaterialDetailActivity detail = Robolectric.buildActivity(MaterialDetailActivity.class, next).setup().get();
        assertEquals(data.getTranscription(video.getPath()), text(detail, R.id.tv_transcription_content));
        assertEquals(data.getSummary(video.getPath()), text(detail, R.id.tv_summary_content));

        // the recent list holds the material's own row only, and its 删除 removes it
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView recents = home.findViewById(R.id.recycler_recent);
        assertEquals(1, recents.getAdapter().getItemCount());
        recentMenu(home, 0, 305);
        assertTrue(new MaterialDataManager(app).getAllMaterialPaths().isEmpty());
    }

    /** "转写" in the detail screen of an audio opened from the Library uploads it; the PC's ASR transcription is stored and shown. */
    @Test
    public void asrFromDetailScreenStoresTranscription() throws Exception {
        // A 30000-byte audio entry, which the Library's audio page must list.
        File audio = TestMediaStore.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, dir, "memo.m4a", "audio/mp4", 30_000);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        // The field is static, so clearing it makes the Library query media again instead of
        // reusing a list held from earlier.
        Field cache = AllMaterialsFragment.class.getDeclaredField("sMediaCache");  // a fresh start of the app
        cache.setAccessible(true);
        ((List<?>) cache.get(null)).clear();
        MainActivity activity = startConnected();

        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_library);
        ShadowLooper.idleMainLooper();
        // The Library fragment is the nav host's primary navigation fragment.
        Fragment library = ((NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_activity_main)).getChildFragmentManager().getPrimaryNavigationFragment();
        ((ViewPager2) library.requireView().findViewById(R.id.view_pager)).setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        // ViewPager2's fragment adapter tags each page "f" plus its item id, so "f2" is the page
        // selected just before.
        RecyclerView audios = library.getChildFragmentManager().findFragmentByTag("f2").requireView().findViewById(R.id.rv_local);
        // The audio list loads asynchronously and must hold only the one audio entry.
        assertTrue(waitFor(() -> audios.getAdapter().getItemCount() == 1, 10_000));
        audios.measure(0, 0);
        audios.layout(0, 0, 1080, 1920);
        audios.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_more).performClick();
        // Menu item id 6 of the item's popup opens the detail screen launched next.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(6, 0);
        MaterialDetailActivity detail = Robolectric.buildActivity(MaterialDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        detail.findViewById(R.id.btn_transcribe_audio).performClick();
        // Transcribing uploads the audio; the PC's reply names the file and its 30000-byte size
        // and is shown in the detail screen.
        assertTrue(waitFor(() -> text(detail, R.id.tv_transcription_content).startsWith("PC端转写：文件《memo.m4a》，大小 30000 字节"), 30_000));
        assertEquals(text(detail, R.id.tv_transcription_content), new MaterialDataManager(app).getTranscription(audio.getPath()));
    }

    /** Polish in the detail screen of a file the PC holds shows the PC's polish; translating it shows the translation. */
    @Test
    public void polishAndTranslateInDetailShowPcAnswers() throws Exception {
        File video = new File(dir, "talk.mp4");
        writeRandom(video, 20_000);
        new MaterialDataManager(app).saveMaterialMetadata(video.getPath(), "video", video.length(), "本地");
        MainActivity activity = startConnected();
        recentMenu(activity, 0, 304);
        // The menu action must leave the whole 20000-byte file in the PC folder before the detail
        // screen is opened.
        assertTrue(waitFor(() -> new File(pcFolder, "talk.mp4").length() == 20_000, 30_000));

        RecyclerView recents = activity.findViewById(R.id.recycler_recent);
        recents.findViewHolderForAdapterPosition(0).itemView.performClick();
        MaterialDetailActivity detail = Robolectric.buildActivity(MaterialDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        detail.findViewById(R.id.btn_polish_request).performClick();
        // The polish reply is the PC's transcription with a "【润色】" prefix, and it is also saved
        // under the file's path.
        assertTrue(waitFor(() -> text(detail, R.id.tv_polish_content).startsWith("【润色】PC端转写：文件《talk.mp4》"), 20_000));
        String polished = text(detail, R.id.tv_polish_content);
        assertEquals(polished, new MaterialDataManager(app).getPolish(video.getPath()));

        detail.findViewById(R.id.btn_translate_polish).performClick();
        // The translation ends with "] " followed by the polished text, and it must be visible.
        assertTrue(waitFor(() -> text(detail, R.id.tv_polish_native).endsWith("] " + polished), 20_000));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_polish_native).getVisibility());
    }

    /** Device management's diagnostics show the live link; its reconnect replaces the link with a new one. */
    @Test
    public void deviceManagementDiagnosticsAndReconnect() throws Exception {
        MainActivity activity = startConnected();
        // Home's connect button opens device management.
        activity.findViewById(R.id.btn_connect).performClick();
        DeviceManagementActivity dm = Robolectric.buildActivity(DeviceManagementActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("已连接", text(dm, R.id.text_pc_connection_status));
        WebRTCService service = WebRTCService.getInstanceOrNull();
        // Kept so the reconnect can be shown to replace the channel object, not just to reopen the
        // same one.
        DataChannel before = service.getDataChannel();

        dm.findViewById(R.id.btn_diagnostics).performClick();
        AlertDialog diagnostics = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogMessage(diagnostics).startsWith(LIVE));
        // The diagnostics dialog's neutral button forces a rebuild of the session.
        diagnostics.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("已发起重连（强制重建会话）", ShadowToast.getTextOfLatestToast());
        // Compares references: the new channel must be a different object, and it must also be
        // stable.
        assertTrue(waitFor(() -> service.getDataChannel() != before && service.isDataChannelStable(), 30_000));

        assertEquals("已连接", text(dm, R.id.text_pc_connection_status));
        dm.findViewById(R.id.btn_diagnostics).performClick();
        assertTrue(dialogMessage((AlertDialog) ShadowDialog.getLatestDialog()).startsWith(LIVE));
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the app and waits until Home shows the PC as connected. */
    private MainActivity startConnected() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitConnected(activity);
        return activity;
    }

    /** Waits until Home shows the PC as connected and the data channel to it is open and stable. */
    private static void waitConnected(MainActivity activity) throws Exception {
        // Both must hold: Home's status text and a stable data channel on the service. Up to 30 s
        // is allowed.
        assertTrue("Home did not connect to the PC", waitFor(() -> "已连接".equals(text(activity, R.id.text_pc_status_desc))
                && WebRTCService.getInstanceOrNull().isDataChannelStable(), 30_000));
    }

    private static void clickQuickAction(MainActivity activity, String title) {
        RecyclerView actions = activity.findViewById(R.id.recycler_quick_actions);
        actions.measure(0, 0);
        // Each position up to getItemCount needs a laid-out view holder, which this large layout
        // is meant to provide. A missing holder would end the loop with a NullPointerException.
        actions.layout(0, 0, 4000, 300);
        for (int i = 0; i < actions.getAdapter().getItemCount(); i++) {
            View item = actions.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(((TextView) item.findViewById(R.id.tv_action_title)).getText().toString())) {
                item.performClick();
                return;
            }
        }
        // Reached only when no item's title equals the requested one.
        throw new AssertionError("no quick action " + title);
    }

    /** Picks a menu item (HomeFragment's ids) in the "more" menu of a recent item. */
    private static void recentMenu(MainActivity activity, int position, int itemId) {
        RecyclerView recents = activity.findViewById(R.id.recycler_recent);
        recents.measure(0, 0);
        recents.layout(0, 0, 1080, 1920);
        // The "more" icon opens the popup, and the item id is then run directly on the menu
        // Robolectric recorded.
        recents.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    private static Material material(int id, File f) {
        // A video material whose id, name, path and length come from the file; the remaining
        // arguments are fixed values.
        return new Material(id, f.getName(), "", "", "本地", R.mipmap.ic_launcher, null, "video", f.getPath(), f.length());
    }

    /** A transfer callback that marks done[i] when the transfer completes. */
    private static FileTransferService.FileTransferCallback completion(boolean[] done, int i) {
        // Only onComplete does anything, so errors leave done[i] false.
        return new FileTransferService.FileTransferCallback() {
            @Override public void onTransferStart(String fileName, long fileSize) {}
            @Override public void onProgress(int sent, int total) {}
            @Override public void onComplete() { done[i] = true; }
            @Override public void onError(String error) {}
            @Override public void onReplyReceived(String replyText) {}
        };
    }

    private static String dialogMessage(AlertDialog dialog) {
        // Reads the AlertDialog's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Home and the drive list show capacities of 1 GiB and more like this. */
    private static String gb(long bytes) {
        // Bytes are divided by 1024³ and shown with two decimals. For example, 1610612736 bytes
        // becomes "1.50GB". The default locale sets the decimal separator, as it does for the
        // app's own text.
        return String.format(Locale.getDefault(), "%.2fGB", bytes / (1024.0 * 1024 * 1024));
    }

    /** Fills the file with random bytes of the given size and returns them. */
    private static byte[] writeRandom(File f, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded from the file name's hash, so the same name always gets the same bytes.
        new Random(f.getName().hashCode()).nextBytes(data);
        Files.write(f.toPath(), data);
        return data;
    }

    /** Runs the main looper (where the app's callbacks arrive) until the condition holds. */
    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Wall-clock deadline, because the PC's replies arrive on other threads in real time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        // One last idle and check after the deadline, so a condition that comes true just at the
        // timeout still counts. The result is returned and not asserted, so callers wrap it in
        // assertTrue.
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }
}
