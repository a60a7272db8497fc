/*
 * Robolectric tests of the material detail screen, reached from an item's menu in the Library.
 * setUp registers DownloadsMediaStore as the MediaStore provider, adds one video and one audio
 * row, empties the page cache, and stores a transcription, summary and polish under the video's
 * absolute path. openDetail uses LibraryTest's helpers to reach the item, picks the detail entry
 * and builds the started activity. Inserts into the Downloads collection are pointed at real files
 * in the public Downloads folder, so the export test reads the exported files from disk.
 */
package com.prilara.app.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.prilara.app.MainActivity;
import com.prilara.app.R;
import com.prilara.app.TestMediaStore;
import com.prilara.app.utils.MaterialDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaterialDetailTest {

    /** The device's MediaStore with its Downloads collection backed by files in the public Downloads folder. */
    public static class DownloadsMediaStore extends TestMediaStore {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only Downloads inserts are redirected: DATA becomes the public Downloads folder plus
            // the display name, so "lesson.mp4.srt" lands at Downloads/lesson.mp4.srt. Other
            // collections go to the base store unchanged.
            if (uri.getPath().contains("/downloads")) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // Creates the folder so that opening a file in it works on fresh storage.
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA,
                        new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getAbsolutePath());
            }
            return super.insert(uri, values);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Looks up the row's DATA path and opens that file with the caller's mode string
            // parsed, so write modes used for exports open it for writing; try-with-resources
            // closes the cursor.
            try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                c.moveToFirst();
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
            }
        }
    }

    private Application app;
    private File video;
    private File audio;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registered under MediaStore.AUTHORITY, this provider answers every MediaStore URI in
        // these tests.
        Robolectric.buildContentProvider(DownloadsMediaStore.class).create(info);
        File dir = app.getExternalFilesDir(null);
        video = TestMediaStore.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dir, "lesson.mp4", "video/mp4", 2048);
        audio = TestMediaStore.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, dir, "talk.mp3", "audio/mpeg", 1024);
        Field cache = com.prilara.app.ui.library.pages.AllMaterialsFragment.class.getDeclaredField("sMediaCache");
        cache.setAccessible(true);
        ((List<?>) cache.get(null)).clear();

        // Results are keyed by the video's absolute path, which the detail screen must use for its
        // lookups.
        MaterialDataManager data = new MaterialDataManager(app);
        data.saveTranscription(video.getAbsolutePath(), "大家好，今天讲第一课。");
        data.saveSummary(video.getAbsolutePath(), "第一课的要点总结");
        data.savePolish(video.getAbsolutePath(), "润色后的第一课讲稿");
    }

    /** Opens the Library, finds the item with that title on page pos and picks "详情" in its menu. */
    private MaterialDetailActivity openDetail(int pos, int count, String title) throws Exception {
        MainActivity activity = LibraryTest.openLibrary();
        RecyclerView rv = LibraryTest.showPage(activity, pos, count);
        int index = LibraryTest.shownTitles(rv).indexOf(title);
        rv.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.btn_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item id 6 is the detail entry this test relies on.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(6));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MaterialDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The detail activity is built from the recorded intent, since starting it is only
        // recorded.
        MaterialDetailActivity detail = Robolectric.buildActivity(MaterialDetailActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return detail;
    }

    private static String text(MaterialDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The detail screen shows the stored transcription, summary and polish, one tab each. */
    @Test
    public void detailShowsStoredResultsByTab() throws Exception {
        // a file of the same name in another folder keeps its own results
        new MaterialDataManager(app).saveTranscription(new File(app.getFilesDir(), "lesson.mp4").getAbsolutePath(), "另一个同名文件的转录");
        // Page 0 lists both rows; the item is found by title.
        MaterialDetailActivity detail = openDetail(0, 2, "lesson.mp4");
        TabLayout tabs = detail.findViewById(R.id.tabs);

        assertEquals("lesson.mp4", text(detail, R.id.tv_title));
        // The transcription shown is the one stored for this path, not for the same-named file
        // above, so the lookup goes by full path.
        assertEquals("大家好，今天讲第一课。", text(detail, R.id.tv_transcription_content));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_transcription).getVisibility());

        // Tab 1 shows the summary and hides the transcription.
        tabs.selectTab(tabs.getTabAt(1));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_summary).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.layout_transcription).getVisibility());
        assertEquals("第一课的要点总结", text(detail, R.id.tv_summary_content));

        // Tab 2 shows the polish.
        tabs.selectTab(tabs.getTabAt(2));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_polish).getVisibility());
        assertEquals("润色后的第一课讲稿", text(detail, R.id.tv_polish_content));
    }

    /** A stored list that cannot be read (here the chapters) costs only that list: after a restart the results still show. */
    @Test
    public void unreadableChaptersKeepOtherResults() throws Exception {
        // Stores text that is not valid JSON under "chapters"; commit writes it at once, before
        // the detail screen reads it.
        app.getSharedPreferences("material_data", Context.MODE_PRIVATE).edit().putString("chapters", "{broken").commit();
        Field loadedFrom = MaterialDataManager.class.getDeclaredField("loadedFrom");
        loadedFrom.setAccessible(true);
        // Setting the static loadedFrom to null stands for the restart named above, before the
        // detail screen opens.
        loadedFrom.set(null, null);

        MaterialDetailActivity detail = openDetail(0, 2, "lesson.mp4");
        assertEquals("大家好，今天讲第一课。", text(detail, R.id.tv_transcription_content));
        assertEquals("润色后的第一课讲稿", text(detail, R.id.tv_polish_content));
    }

    /** Copy, SRT and ASS export to Downloads, share. */
    @Test
    public void detailCopiesExportsAndShares() throws Exception {
        MaterialDetailActivity detail = openDetail(0, 2, "lesson.mp4");

        detail.findViewById(R.id.btn_copy_transcription).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the transcription, unchanged, as the clip's first item.
        assertEquals("大家好，今天讲第一课。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        detail.findViewById(R.id.btn_export_srt).performClick();
        // One cue spanning 0 to 10 minutes carries the whole transcription; the file is named
        // after the title plus ".srt".
        assertEquals("1\n00:00:00,000 --> 00:10:00,000\n大家好，今天讲第一课。\n\n",
                new String(Files.readAllBytes(new File(downloads, "lesson.mp4.srt").toPath()), StandardCharsets.UTF_8));
        detail.findViewById(R.id.btn_export_ass).performClick();
        String ass = new String(Files.readAllBytes(new File(downloads, "lesson.mp4.ass").toPath()), StandardCharsets.UTF_8);
        assertTrue(ass.startsWith("[Script Info]"));
        // The ASS export carries the same single line from 0:00 to 10:00 as a Dialogue event.
        assertTrue(ass.contains("Dialogue: 0,00:00:00.00,00:10:00.00,Default,,0,0,0,,大家好，今天讲第一课。"));

        detail.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // The share goes through a chooser, which wraps the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains("lesson.mp4") && shared.contains("大家好，今天讲第一课。") && shared.contains("第一课的要点总结"));
    }

    /** An audio item's detail plays and pauses the audio. */
    @Test
    public void audioDetailPlaysAndPauses() throws Exception {
        // Robolectric's media player shadow needs media info registered for a data source; this
        // registers a 60000 ms track for the audio's path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(audio.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Page 2 holds the one audio row.
        MaterialDetailActivity detail = openDetail(2, 1, "talk.mp3");
        TextView play = detail.findViewById(R.id.btn_play_audio);
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();
        // The first tap starts playback and turns the button into pause; the second tap turns it
        // back to play.
        assertEquals(app.getString(R.string.pause), play.getText().toString());
        play.performClick();
        assertEquals(app.getString(R.string.play), play.getText().toString());
    }
}
