package com.prilara.app.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prilara.app.MainActivity;
import com.prilara.app.MainActivityTest;
import com.prilara.app.R;
import com.prilara.app.TestMediaStore;
import com.prilara.app.ui.library.LibraryFragment;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private Context context;
    private File dir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dir = context.getExternalFilesDir(null);
        TestMediaStore.install();
    }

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
        File video = TestMediaStore.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dir, "a.mp4", "video/mp4", 10);
        TestMediaStore.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dir, "b.mp4", "video/mp4", 10);
        TestMediaStore.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, dir, "c.m4a", "audio/mp4", 10);
        MaterialDataManager dm = new MaterialDataManager(context);
        dm.saveMaterialMetadata(video.getPath(), "video", 10, "已上传到PC");
        dm.saveMaterialMetadata(new File(dir, "b.mp4").getPath(), "video", 10, "本地");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024 * 1024, 768 * 1024, 768 * 1024);

        MainActivity activity = start();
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

        MainActivity activity = start();
        RecyclerView recents = activity.findViewById(R.id.recycler_recent);
        recents.measure(0, 0);
        recents.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder row = recents.findViewHolderForAdapterPosition(0);
        assertEquals("talk.mp4", ((TextView) row.itemView.findViewById(R.id.tv_video_title)).getText().toString());
        assertEquals("已完成", ((TextView) row.itemView.findViewById(R.id.tv_status)).getText().toString());

        row.itemView.findViewById(R.id.iv_more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(305, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(new MaterialDataManager(context).getAllMaterialPaths().isEmpty());
        recents.layout(0, 0, 1080, 1920);
        assertEquals(1, recents.getAdapter().getItemCount());
        assertEquals("暂无数据", ((TextView) recents.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tv_video_title)).getText().toString());
    }

    @Test
    public void historyQuickActionOpensSummaryHistory() {
        MainActivity activity = start();
        RecyclerView actions = activity.findViewById(R.id.recycler_quick_actions);
        actions.measure(0, 0);
        actions.layout(0, 0, 1080, 300);
        actions.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SummaryHistoryActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void pcCardOpensDeviceManagementAndStorageDetail() {
        MainActivity activity = start();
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
        assertTrue(MainActivityTest.currentTab(activity) instanceof LibraryFragment);
        assertEquals(R.id.navigation_library,
                ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getSelectedItemId());
    }
}
