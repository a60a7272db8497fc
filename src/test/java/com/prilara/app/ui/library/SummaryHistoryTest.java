/*
 * Tests the summary history screen opened from the Library's history quick action. Setup adds one
 * video to the test MediaStore with a saved transcription, and writes two stored summary records
 * as Gson JSON straight into the "summary_store" preferences. The list therefore mixes one
 * material-backed entry (lesson.mp4) with two records that have no material (周会.mp4, 旧视频.mp4).
 * openHistory drives the Library click, checks the launched intent and builds the activity from
 * it, and row finds a list row by its shown title. The tests cover the filter tabs, long-press
 * deletion, click routing, clearing, and the redirect from summary detail to material detail.
 */
package com.prilara.app.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.prilara.app.MainActivity;
import com.prilara.app.R;
import com.prilara.app.TestMediaStore;
import com.prilara.app.data.SummaryRecord;
import com.prilara.app.data.SummaryStore;
import com.prilara.app.ui.summary.SummaryDetailActivity;
import com.prilara.app.ui.summary.SummaryHistoryActivity;
import com.prilara.app.utils.MaterialDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SummaryHistoryTest {

    /**
     * Robolectric's application, shared by setup and the store and transcription checks.
     */
    private Application app;
    /**
     * The MediaStore video whose absolute path later intents must carry as material_path.
     */
    private File video;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen is built, because the material-backed row comes from the
        // MediaStore entry added next.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        TestMediaStore.install();
        // Registers a 2048-byte video in the app's external files folder and returns its file; the
        // history is expected to list it under this display name.
        video = TestMediaStore.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, app.getExternalFilesDir(null),
                "lesson.mp4", "video/mp4", 2048);
        // The transcription is keyed by the absolute path; the test expects this to give
        // lesson.mp4 a row beside the two stored records.
        new MaterialDataManager(app).saveTranscription(video.getAbsolutePath(), "课堂转录文本");
        app.getSharedPreferences("summary_store", Context.MODE_PRIVATE).edit()
                .putString("records", new Gson().toJson(Arrays.asList(
                        record("r1", "周会.mp4", 3000L, "本周会议要点"),
                        record("r2", "旧视频.mp4", 2000L, "旧视频的摘要")))).commit();
    }

    /**
     * Sets only id, fileName, createdAt and summary; every other field keeps its default, which is
     * what makes these records have no material of their own.
     */
    private static SummaryRecord record(String id, String fileName, long createdAt, String summary) {
        SummaryRecord r = new SummaryRecord();
        r.id = id;
        r.fileName = fileName;
        r.createdAt = createdAt;
        r.summary = summary;
        return r;
    }

    /** Opens the history from the Library's quick action. */
    private SummaryHistoryActivity openHistory() throws Exception {
        MainActivity activity = LibraryTest.openLibrary();
        LibraryTest.clickQuickAction(LibraryTest.library(activity).requireView().findViewById(R.id.recycler_quick_actions_lib),
                app.getString(R.string.history));
        // getNextStartedActivity removes the intent from the queue, and the assertion proves the
        // quick action went to the history screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SummaryHistoryActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the captured intent keeps whatever extras the Library put on it; setup()
        // runs create, start and resume.
        SummaryHistoryActivity history = Robolectric.buildActivity(SummaryHistoryActivity.class, intent).setup().get();
        // Runs posted work such as list loads before callers read the RecyclerView.
        ShadowLooper.idleMainLooper();
        return history;
    }

    /**
     * Idles first so the list reflects the latest change. The adapter position is the title's
     * index in shownTitles, so shownTitles must report titles in adapter order.
     */
    private static RecyclerView.ViewHolder row(RecyclerView rv, String title) {
        ShadowLooper.idleMainLooper();
        List<String> titles = LibraryTest.shownTitles(rv);
        return rv.findViewHolderForAdapterPosition(titles.indexOf(title));
    }

    /** Stored results are listed and filtered; a long press deletes a stored record; a click opens the detail. */
    @Test
    public void historyListsFiltersDeletesAndOpens() throws Exception {
        SummaryHistoryActivity history = openHistory();
        RecyclerView rv = history.findViewById(R.id.recycler_history);
        TabLayout tabs = history.findViewById(R.id.tabs_filter);

        // Both sides are sorted because the display order is not under test here.
        assertEquals(sorted("lesson.mp4", "周会.mp4", "旧视频.mp4"), sorted(LibraryTest.shownTitles(rv)));
        // Tab 1 keeps only the material-backed entry and tab 2 keeps only the stored records.
        tabs.selectTab(tabs.getTabAt(1));
        assertEquals(Collections.singletonList("lesson.mp4"), LibraryTest.shownTitles(rv));
        tabs.selectTab(tabs.getTabAt(2));
        assertEquals(sorted("周会.mp4", "旧视频.mp4"), sorted(LibraryTest.shownTitles(rv)));

        // Long-pressing 周会.mp4 must open a confirmation dialog; its positive button performs the
        // delete.
        row(rv, "周会.mp4").itemView.performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("旧视频.mp4"), LibraryTest.shownTitles(rv));
        // The store itself drops from 2 records to 1, not just the visible list.
        assertEquals(1, new SummaryStore(app).getAll().size());

        // Back on tab 0, all remaining entries are listed again.
        tabs.selectTab(tabs.getTabAt(0));
        row(rv, "lesson.mp4").itemView.performClick();
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(MaterialDetailActivity.class.getName(), detail.getComponent().getClassName());
        // A material-backed row opens MaterialDetailActivity with the video's absolute path and
        // tab index 0.
        assertEquals(video.getAbsolutePath(), detail.getStringExtra("material_path"));
        assertEquals(0, detail.getIntExtra("default_tab_index", -1));

        // At this point only 旧视频.mp4 is still stored. After clearing, lesson.mp4 remains because
        // it comes from the material, and the empty view stays hidden because the list is not
        // empty.
        history.findViewById(R.id.btn_clear_history).performClick();
        assertEquals(Collections.singletonList("lesson.mp4"), LibraryTest.shownTitles(rv));
        assertEquals(View.GONE, history.findViewById(R.id.empty_view).getVisibility());
    }

    /** A record with no material of its own opens the summary detail, which redirects to the material detail. */
    @Test
    public void summaryDetailRedirectsToMaterialDetail() throws Exception {
        SummaryHistoryActivity history = openHistory();
        RecyclerView rv = history.findViewById(R.id.recycler_history);

        // 旧视频.mp4 has no material, so its click goes to SummaryDetailActivity and carries the
        // stored summary text.
        row(rv, "旧视频.mp4").itemView.performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(SummaryDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("旧视频的摘要", intent.getStringExtra("summary"));

        SummaryDetailActivity summary = Robolectric.buildActivity(SummaryDetailActivity.class, intent).setup().get();
        Intent detail = shadowOf(summary).getNextStartedActivity();
        assertEquals(MaterialDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("旧视频.mp4", detail.getStringExtra("material_title"));
        assertEquals("nameonly://旧视频.mp4", detail.getStringExtra("material_path"));
        assertTrue(summary.isFinishing());
    }

    /**
     * Arrays.asList gives a fixed-size list that can still be sorted in place.
     */
    private static List<String> sorted(String... items) {
        List<String> list = Arrays.asList(items);
        Collections.sort(list);
        return list;
    }

    /**
     * Sorts the given list in place and returns it, so the list passed in must be mutable.
     */
    private static List<String> sorted(List<String> items) {
        Collections.sort(items);
        return items;
    }
}
