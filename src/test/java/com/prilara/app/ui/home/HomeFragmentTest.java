/*
 * Robolectric tests of the home tab that MainActivity shows: the media and storage statistics, the
 * recent list with its row menu and thumbnails, the quick actions, the PC card and the view-all
 * link. setUp registers TestMediaStore before each test so that MediaStore queries from the app
 * read the rows a test adds. Materials are also recorded through MaterialDataManager. Results
 * produced off the main thread are awaited with waitFor, which alternates short sleeps with idling
 * the main looper. Each RecyclerView is measured and laid out by hand before its holders are
 * looked up, because findViewHolderForAdapterPosition only finds rows that are bound.
 */
package com.prilara.app.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prilara.app.MainActivity;
import com.prilara.app.MainActivityTest;
import com.prilara.app.R;
import com.prilara.app.TestMediaStore;
import com.prilara.app.ui.home.adapters.RecentAdapter;
import com.prilara.app.ui.home.models.RecentItem;
import com.prilara.app.ui.library.LibraryFragment;
import com.prilara.app.ui.library.LibraryTest;
import com.prilara.app.ui.settings.DeviceManagementActivity;
import com.prilara.app.ui.storage.StorageDetailActivity;
import com.prilara.app.ui.summary.SummaryHistoryActivity;
import com.prilara.app.utils.MaterialDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private Context context;
    private File dir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The app's own external files directory; the media files written there give the absolute
        // paths stored in the MediaStore rows.
        dir = context.getExternalFilesDir(null);
        TestMediaStore.install();
    }

    /**
     * Checks up to 100 times, 50 ms apart (about 5 seconds), and idles the main looper after each
     * sleep so posted results land; the final assert fails the test if the condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void statsCountMediaStoreRowsTodayResultsAndStorage() throws Exception {
        // Three rows in all, each 10 bytes: two in the video table and one in the audio table.
        File video = TestMediaStore.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dir, "a.mp4", "video/mp4", 10);
        TestMediaStore.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dir, "b.mp4", "video/mp4", 10);
        TestMediaStore.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, dir, "c.m4a", "audio/mp4", 10);
        MaterialDataManager dm = new MaterialDataManager(context);
        // Only a.mp4 is recorded with the uploaded-to-PC status and b.mp4 stays local, which
        // matches the processed count of 1 expected below.
        dm.saveMaterialMetadata(video.getPath(), "video", 10, "已上传到PC");
        dm.saveMaterialMetadata(new File(dir, "b.mp4").getPath(), "video", 10, "本地");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the default block size of 4096 bytes, 1024*1024 blocks make 4 GB in total and
        // 768*1024 free blocks make 3 GB, which leaves the 1.00 GB used that is asserted below.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024 * 1024, 768 * 1024, 768 * 1024);

        MainActivity activity = start();
        // The total of 3 counts rows from both the video and audio tables, and it is filled in
        // later, so the test waits for it.
        waitFor(() -> text(activity, R.id.text_total_materials).equals("3"));
        assertEquals("1", text(activity, R.id.text_today_processed));
        assertEquals("已用1.00GB/4GB", text(activity, R.id.text_used_space));
    }

    @Test
    public void recentListShowsStoredMaterialsAndMenuDeleteRemovesRow() throws Exception {
        String path = new File(dir, "talk.mp4").getPath();
        MaterialDataManager dm = new MaterialDataManager(context);
        dm.saveMaterialMetadata(path, "video", 10, "本地");
        dm.saveTranscription(path, "大家好");
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        // The retriever returns this frame for the path at time 0; the file itself is never
        // written.
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);

        MainActivity activity = start();
        RecyclerView recents = activity.findViewById(R.id.recycler_recent);
        // measure(0, 0) uses UNSPECIFIED specs, and the layout that follows binds the visible rows
        // so that position 0 has a holder.
        recents.measure(0, 0);
        recents.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder row = recents.findViewHolderForAdapterPosition(0);
        assertEquals("talk.mp4", ((TextView) row.itemView.findViewById(R.id.tv_video_title)).getText().toString());
        // A material with a saved transcription shows the completed status.
        assertEquals("已完成", ((TextView) row.itemView.findViewById(R.id.tv_status)).getText().toString());
        // a plain file path gets its thumbnail from the video's first frame
        Bitmap shown = ((BitmapDrawable) ((ImageView) row.itemView.findViewById(R.id.iv_thumbnail)).getDrawable()).getBitmap();
        assertEquals(frame.getWidth() + "x" + frame.getHeight(), shown.getWidth() + "x" + shown.getHeight());

        row.itemView.findViewById(R.id.iv_more).performClick();
        // Runs menu item 305 directly on the latest popup instead of clicking a visible entry.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(305, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(new MaterialDataManager(context).getAllMaterialPaths().isEmpty());
        // Laying out again rebinds the rows after the data change, so position 0 reflects the new
        // list.
        recents.layout(0, 0, 1080, 1920);
        // With no materials left, the adapter holds one placeholder row, not zero.
        assertEquals(1, recents.getAdapter().getItemCount());
        View placeholder = recents.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("暂无数据", ((TextView) placeholder.findViewById(R.id.tv_video_title)).getText().toString());

        // the placeholder row has no file: summarize and save to PC from its menu do nothing
        for (int id : new int[]{303, 304}) {
            placeholder.findViewById(R.id.iv_more).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
            ShadowLooper.idleMainLooper();
        }
        // Still one row: neither menu action added or removed an item.
        assertEquals(1, recents.getAdapter().getItemCount());
    }

    /** A recycled row rebound to a link keeps the link icon when its earlier Glide load ends. */
    @Test
    public void reboundRowKeepsItsOwnThumbnail() throws Exception {
        MainActivity activity = start();
        // An adapter built outside the fragment, with a content URI that no provider serves
        // followed by an https address.
        RecentAdapter adapter = new RecentAdapter(Arrays.asList(
                new RecentItem("gone.mp4", "—", "本地", "content://com.prilara.test.none/gone.mp4"),
                new RecentItem("link", "—", "处理中", "https://example.com/v.mp4")));
        // One holder is bound twice, as recycling would do: first to the content row, whose load
        // cannot succeed, then to the link row.
        RecentAdapter.RecentViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        ImageView thumb = holder.itemView.findViewById(R.id.iv_thumbnail);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // A fixed wait of 20 × 50 ms gives the first load time to end and try to set its result.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The link row's import icon must still be showing.
        assertEquals(R.drawable.ic_file_import, shadowOf(thumb.getDrawable()).getCreatedFromResId());
    }

    /** The import quick action copies the picked video off the main thread and stores it. */
    @Test
    public void importQuickActionCopiesPickedVideoOffTheMainThread() throws Exception {
        // 3000 bytes, so the size of the copy can be checked afterward.
        File picked = TestMediaStore.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dir, "clip.mp4", "video/mp4", 3000);
        LibraryTest.PickedFiles.install(picked);
        // countDown runs on the test thread only after receiveResult returns, so a copy that read
        // the bytes inside receiveResult would wait on this latch forever.
        LibraryTest.PickedFiles.gate = new CountDownLatch(1);
        MainActivity activity = start();
        RecyclerView actions = activity.findViewById(R.id.recycler_quick_actions);
        actions.measure(0, 0);
        // A 4000-pixel width lays out enough quick actions that position 3 has a holder.
        actions.layout(0, 0, 4000, 300);
        // Position 3 is the import action.
        actions.findViewHolderForAdapterPosition(3).itemView.performClick();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(LibraryTest.PickedFiles.URI));
        // the provider hands out the bytes only once the result has been delivered
        LibraryTest.PickedFiles.gate.countDown();
        // The copy is expected in the cache directory under the picked file's name.
        String cachePath = new File(context.getCacheDir(), "clip.mp4").getAbsolutePath();
        // The metadata appears only once the background copy has finished and stored it.
        waitFor(() -> new MaterialDataManager(context).getMaterialMetadata(cachePath) != null);
        assertEquals(3000, new File(cachePath).length());
        assertEquals(context.getString(R.string.imported_to_library), ShadowToast.getTextOfLatestToast());
    }


    @Test
    public void historyQuickActionOpensSummaryHistory() {
        MainActivity activity = start();
        RecyclerView actions = activity.findViewById(R.id.recycler_quick_actions);
        actions.measure(0, 0);
        actions.layout(0, 0, 1080, 300);
        // Position 0 is the history action.
        actions.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SummaryHistoryActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void pcCardOpensDeviceManagementAndStorageDetail() {
        MainActivity activity = start();
        // With no device connected, the card shows the not-connected status.
        assertEquals("未连接", text(activity, R.id.text_pc_status_desc));
        activity.findViewById(R.id.btn_connect).performClick();
        assertEquals(DeviceManagementActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.text_pc_space).performClick();
        assertEquals(StorageDetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viewAllSwitchesToLibraryTab() {
        MainActivity activity = start();
        activity.findViewById(R.id.text_view_all).performClick();
        ShadowLooper.idleMainLooper();
        // View all must both show LibraryFragment and mark the library item selected in the bottom
        // bar.
        assertTrue(MainActivityTest.currentTab(activity) instanceof LibraryFragment);
        assertEquals(R.id.navigation_library,
                ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getSelectedItemId());
    }
}
