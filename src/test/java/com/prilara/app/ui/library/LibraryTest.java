/*
 * Robolectric tests that drive the Library screen of MainActivity end to end against a fake media
 * store holding two videos and one audio file. setUp fills the store and empties the static page
 * cache through reflection, so every test starts from a fresh scan. openLibrary and library reach
 * the LibraryFragment through the bottom navigation and the nav host. showPage and shownTitles
 * read a page's list, and waitUntil polls the main looper because results arrive from work off the
 * main thread. PickedFiles, pickDocument and assertImported stand in for the system document
 * picker and check what an import leaves behind.
 */
package com.prilara.app.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import com.prilara.app.ui.player.VideoSwipeActivity;
import com.prilara.app.ui.summary.SummaryHistoryActivity;
import com.prilara.app.utils.MaterialDataManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import android.widget.PopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import java.io.FileNotFoundException;
import java.time.Duration;
import android.app.Application;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prilara.app.MainActivity;
import com.prilara.app.R;
import com.prilara.app.TestMediaStore;
import com.prilara.app.ui.library.pages.AllMaterialsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private Application app;
    File videoA;
    File videoB;
    File audioC;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so both media read permissions already hold when
        // the Library first queries the store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        // install runs before the addMedia calls so that the rows added below land in the
        // installed store.
        TestMediaStore.install();
        File dir = app.getExternalFilesDir(null);
        // Two rows go into the video collection and one into the audio collection, which gives the
        // three pages their expected counts of 3, 2 and 1 in the tests.
        videoA = TestMediaStore.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dir, "alpha.mp4", "video/mp4", 2048);
        videoB = TestMediaStore.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dir, "beta.mp4", "video/mp4", 4096);
        audioC = TestMediaStore.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, dir, "gamma.mp3", "audio/mpeg", 1024);
        // Each test is a fresh start of the app: the process-wide media cache of the pages starts empty.
        Field cache = AllMaterialsFragment.class.getDeclaredField("sMediaCache");
        // getDeclaredField with setAccessible reaches the field whatever its access, and get(null)
        // works because the field is static.
        cache.setAccessible(true);
        ((List<?>) cache.get(null)).clear();
    }

    /**
     * setup() takes the activity through create, start and resume. Selecting the library tab
     * navigates there, and the idle lets the fragment transaction finish before the caller looks
     * up the fragment. Calling this again builds a second activity, which is how a test simulates
     * a fresh start.
     */
    static MainActivity openLibrary() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_library);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The visible destination is the primary navigation fragment of the nav host's child manager.
     * The cast holds only while the Library is the shown destination, so call this after
     * openLibrary.
     */
    static LibraryFragment library(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_activity_main);
        return (LibraryFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Shows page pos of the Library and returns its list once the media scan has filled it. */
    static RecyclerView showPage(MainActivity activity, int pos, int expectedCount) throws InterruptedException {
        LibraryFragment lib = library(activity);
        ViewPager2 pager = lib.requireView().findViewById(R.id.view_pager);
        // smoothScroll is false so the switch is immediate and the idle below settles it.
        pager.setCurrentItem(pos, false);
        ShadowLooper.idleMainLooper();
        // FragmentStateAdapter tags each page fragment "f" plus its item id, which with default
        // ids is the position, so "f1" is the videos page.
        View page = lib.getChildFragmentManager().findFragmentByTag("f" + pos).requireView();
        RecyclerView rv = page.findViewById(R.id.rv_local);
        // The count is reached only once the background scan has posted its rows; a wrong
        // expectedCount fails after waitUntil's timeout.
        waitUntil(() -> rv.getAdapter().getItemCount() == expectedCount);
        return rv;
    }

    /** The titles the rows of a list show, in order. */
    static List<String> shownTitles(RecyclerView rv) {
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for every adapter position instead of reading
            // the laid-out children, so rows outside the visible area are included too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Polls at most 300 times with a 10 ms sleep, roughly 3 s plus idle time. The last idle and
     * check catch a condition that became true during the final sleep. If it never holds, the
     * assertion fails with "condition not reached".
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The three pages list the device's media: all, videos only, audio only. */
    @Test
    public void pagesListDeviceMedia() throws Exception {
        MainActivity activity = openLibrary();
        // The Library shows exactly three tabs, one per page.
        assertEquals(3, ((com.google.android.material.tabs.TabLayout) library(activity).requireView()
                .findViewById(R.id.tab_layout)).getTabCount());

        RecyclerView all = showPage(activity, 0, 3);
        // Titles are sorted first because the scan's order is not part of what the test checks.
        assertEquals(Arrays.asList("alpha.mp4", "beta.mp4", "gamma.mp3"), sorted(shownTitles(all)));
        // the full scan filled the page: 更多 has nothing left to add
        library(activity).getChildFragmentManager().findFragmentByTag("f0").requireView()
                .findViewById(R.id.tv_load_more).performClick();
        assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
        // The load-more tap left the count at 3, matching the toast above.
        assertEquals(3, all.getAdapter().getItemCount());
        assertEquals(Arrays.asList("alpha.mp4", "beta.mp4"), sorted(shownTitles(showPage(activity, 1, 2))));
        // The audio page has a single row, so no sorting is needed.
        assertEquals(Arrays.asList("gamma.mp3"), shownTitles(showPage(activity, 2, 1)));
    }

    /** The item menu's delete removes the file; a fresh start within the cache's lifetime does not list it again. */
    @Test
    public void deletedItemStaysGone() throws Exception {
        MainActivity activity = openLibrary();
        RecyclerView rv = showPage(activity, 0, 3);
        // findViewHolderForAdapterPosition returns a holder only for a laid-out row; three rows
        // fit on screen.
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(LibraryTest.shownTitles(rv).indexOf("alpha.mp4"));
        row.itemView.findViewById(R.id.btn_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item id 4 is the delete entry this test relies on; its handler asks for
        // confirmation in a dialog.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(4));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // one main-thread task at a time, so the tap below comes before the next layout pass
        for (int i = 0; i < 300 && !"已删除".equals(ShadowToast.getTextOfLatestToast()); i++) {
            // While the looper is idle, the sleep gives the background delete time to post its
            // result; otherwise exactly one queued task runs, so no layout pass sneaks in ahead of
            // the tap.
            if (shadowOf(android.os.Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        // the removed row has no adapter position until the list is laid out again: a tap on it is dropped
        row.itemView.performClick();
        // Null means the dropped tap started no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // The second openLibrary does not clear the static cache, so this checks that the cached
        // list no longer holds alpha.mp4: two rows remain.
        assertEquals(Arrays.asList("beta.mp4", "gamma.mp3"), sorted(shownTitles(showPage(openLibrary(), 0, 2))));
    }

    /** Typing narrows the current page, the clear button restores it. */
    @Test
    public void searchNarrowsAndClearRestores() throws Exception {
        MainActivity activity = openLibrary();
        RecyclerView rv = showPage(activity, 0, 3);
        View root = library(activity).requireView();
        EditText search = root.findViewById(R.id.edit_search);
        View clear = root.findViewById(R.id.btn_clear_search);

        // Upper-case "ALP" against "alpha.mp4" shows the filter ignores case.
        search.setText("ALP");
        // The idle lets the text watcher's filtering reach the list before the titles are read.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("alpha.mp4"), shownTitles(rv));
        assertEquals(View.VISIBLE, clear.getVisibility());

        clear.performClick();
        ShadowLooper.idleMainLooper();
        // Clearing brings back all three rows of page 0.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, clear.getVisibility());
    }

    /** A document provider standing in for the system picker's source: one picked video file. */
    public static class PickedFiles extends ContentProvider {
        /**
         * install registers the provider under this URI's authority, so the content resolver sends
         * this URI to it.
         */
        public static final Uri URI = Uri.parse("content://com.prilara.test.picked/document/clip.mp4");
        /**
         * Static so that install and the provider instance the resolver created share the same
         * file.
         */
        static File file;
        /** When set, the file's content is delivered only once it is counted down. */
        public static java.util.concurrent.CountDownLatch gate;

        public static void install(File pickedFile) {
            file = pickedFile;
            // Reset on each install so a latch left by an earlier test cannot hold up this one.
            gate = null;
            ProviderInfo info = new ProviderInfo();
            info.authority = URI.getAuthority();
            // create(info) registers the provider under the authority set above.
            Robolectric.buildContentProvider(PickedFiles.class).create(info);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        /**
         * Ignores projection, selection and order and always returns one row with the display name
         * and size, the two openable columns a picked document offers.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{file.getName(), file.length()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // With a gate set, waits up to 2 s for the count-down. A timeout or an interrupt
                // becomes a FileNotFoundException, as a failed open.
                if (gate != null && !gate.await(2, java.util.concurrent.TimeUnit.SECONDS)) throw new FileNotFoundException("not delivered");
            } catch (InterruptedException e) {
                throw new FileNotFoundException("interrupted");
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The provider is read-only: insert, delete and update change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Answers the open-document request the Library just made with the picked file. */
    private static void pickDocument(MainActivity activity) {
        // Takes the request the Library made for a result; the action check fails if the last
        // request was anything other than opening a document.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // The result goes back against the same request intent, so it reaches the handler that
        // asked, carrying PickedFiles.URI as data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(PickedFiles.URI));
        ShadowLooper.idleMainLooper();
    }

    private void assertImported(File picked) throws InterruptedException {
        // The import is expected to copy the file into the cache dir under its own name, and the
        // metadata is keyed by that copy's path.
        String cachePath = new File(app.getCacheDir(), picked.getName()).getAbsolutePath();
        // Polled because the copy and the metadata write finish off the main thread; a new
        // MaterialDataManager is created on each poll.
        waitUntil(() -> new MaterialDataManager(app).getMaterialMetadata(cachePath) != null);
        MaterialDataManager.MaterialMetadata meta = new MaterialDataManager(app).getMaterialMetadata(cachePath);
        assertNotNull(meta);
        assertEquals(app.getString(R.string.imported_locally), meta.tag);
        // Both the stored size and the copy's size must equal the source, for example 3000 bytes
        // in addMenuImportsPickedFile.
        assertEquals(picked.length(), meta.fileSize);
        assertEquals(picked.length(), new File(cachePath).length());
        assertEquals(app.getString(R.string.imported_to_library), ShadowToast.getTextOfLatestToast());
    }

    /** The add menu imports a local file: the picked file's metadata is stored; the copy runs off the main thread. */
    @Test
    public void addMenuImportsPickedFile() throws Exception {
        // A 3000-byte file in the app's files dir; PickedFiles serves this same file.
        File picked = TestMediaStore.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, app.getFilesDir(), "clip.mp4", "video/mp4", 3000);
        PickedFiles.install(picked);
        MainActivity activity = openLibrary();

        // the Library's own add button sits directly on its root (each page has another one)
        ViewGroup root = (ViewGroup) library(activity).requireView();
        // Only direct children of the root are checked, so the add buttons inside the pages are
        // not clicked.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i).getId() == R.id.fab_add) root.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 of the add menu's list is the entry that starts the document picker.
        menu.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // The gate is set after the menu step and before the result, so openFile blocks until the
        // count-down. If openFile ran on the main thread inside pickDocument's idle, it would wait
        // out the 2 s, throw, and assertImported would find no metadata.
        PickedFiles.gate = new java.util.concurrent.CountDownLatch(1);
        pickDocument(activity);
        // the picker's result has been handled while the file's content is still on its way
        PickedFiles.gate.countDown();

        assertImported(picked);
    }

    /** The quick action "import" picks a file and stores its metadata; "history" opens the history. */
    @Test
    public void quickActionsImportAndOpenHistory() throws Exception {
        // 5000 bytes, so assertImported checks a different size than the add-menu test.
        File picked = TestMediaStore.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, app.getFilesDir(), "clip.mp4", "video/mp4", 5000);
        PickedFiles.install(picked);
        MainActivity activity = openLibrary();
        RecyclerView actions = library(activity).requireView().findViewById(R.id.recycler_quick_actions_lib);

        clickQuickAction(actions, app.getString(R.string.import_video));
        pickDocument(activity);
        assertImported(picked);

        clickQuickAction(actions, app.getString(R.string.history));
        // The history action starts SummaryHistoryActivity directly.
        assertEquals(SummaryHistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Searches only the laid-out rows, clicks the first one whose title matches and idles the
     * looper. If no row matches, it throws an AssertionError naming the title.
     */
    static void clickQuickAction(RecyclerView actions, String title) {
        for (int i = 0; i < actions.getChildCount(); i++) {
            View row = actions.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tv_action_title)).getText().toString())) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no quick action " + title);
    }

    /** A video item opens the swipe player at that item, which plays it and moves on by swiping. */
    @Test
    public void videoItemOpensSwipePlayerAtThatItem() throws Exception {
        MainActivity activity = openLibrary();
        RecyclerView rv = showPage(activity, 1, 2);
        List<String> titles = shownTitles(rv);
        // Taps the second video; its title is checked against the path passed at index 1.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoSwipeActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<String> paths = intent.getStringArrayListExtra("extra_video_paths");
        // -1 as the default makes a missing start index fail the assertion below.
        int start = intent.getIntExtra("extra_start_index", -1);
        assertEquals(1, start);
        // The path ends with the shown title, so the list passed in follows the page's order.
        assertTrue(paths.get(1).endsWith(titles.get(1)));

        // Robolectric only records started intents, so the player is built here from that same
        // intent.
        VideoSwipeActivity player = Robolectric.buildActivity(VideoSwipeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager2 pager = player.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        VideoView playing = currentVideo(pager);
        assertEquals(paths.get(1), shadowOf(playing).getVideoPath());
        // The video at the start index has been started, not just loaded.
        assertEquals(ShadowVideoView.START, shadowOf(playing).getCurrentVideoState());

        // Moving the pager to item 0 stands in for a swipe.
        pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        VideoView next = currentVideo(pager);
        assertEquals(paths.get(0), shadowOf(next).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(next).getCurrentVideoState());
    }

    private static VideoView currentVideo(ViewPager2 pager) {
        // ViewPager2's first child is its inner RecyclerView; the holder at the current item
        // carries the video view.
        RecyclerView rv = (RecyclerView) pager.getChildAt(0);
        return rv.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView.findViewById(R.id.video_view);
    }

    /** A highlight broadcast shows its toast, flashes an overlay over the Library and speaks a line. */
    @Test
    public void highlightBroadcastShowsToastFlashAndSpeaks() throws Exception {
        MainActivity activity = openLibrary();
        ViewGroup root = (ViewGroup) library(activity).requireView();
        List<View> flashes = new ArrayList<>();
        // Records every view added directly to the Library's root while the broadcast is handled.
        root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) { flashes.add(child); }
            @Override public void onChildViewRemoved(View parent, View child) {}
        });

        app.sendBroadcast(new Intent("com.prilara.app.action.HIGHLIGHT_EVENT").putExtra("label", "五杀").putExtra("ts", 1000L));
        // Advancing the clock 2 s lets the flash's fade and removal run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("检测到高光时刻: 五杀", ShadowToast.getTextOfLatestToast());
        // one full-size overlay flashed over the Library and faded out
        assertEquals(1, flashes.size());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, flashes.get(0).getLayoutParams().width);
        // A null parent means the overlay has already been removed from the root.
        assertEquals(null, flashes.get(0).getParent());

        // the line is spoken once the speech engine is ready
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test calls the init listener itself with SUCCESS; the spoken line is checked only
        // after that call.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("媒体库检测到五杀", shadowOf(tts).getLastSpokenText());
    }

    /**
     * Sorts a copy, so the list passed in keeps its order.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        java.util.Collections.sort(copy);
        return copy;
    }
}
