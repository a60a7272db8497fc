/*
 * Robolectric tests that drive the Creation tab, the highlight-mode screen and RecordingActivity
 * through real clicks, then check the service intents they start, the preferences they write, the
 * broadcasts sent and the text shown. Most tests follow one path: openCreation builds MainActivity
 * and answers the text-to-speech check, a button click opens the screen-capture prompt,
 * answerCapture accepts it, and record or a ServiceController runs ScreenRecordService. The shadow
 * queues of started services and activities are consumed in order, so each getNext call takes the
 * oldest unread intent, and a test must read them in the order the code under test sends them. The
 * shared state is the application field and the "vidspark_prefs" preferences file, both fresh for
 * each test under Robolectric.
 */
package com.prilara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.projection.MediaProjectionManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prilara.app.config.DetectorConfigManager;
import com.prilara.app.service.HighlightDetectionService;
import com.prilara.app.service.ScreenRecordService;
import com.prilara.app.ui.creation.CreationFragment;
import com.prilara.app.ui.library.UploadToPCActivity;
import com.prilara.app.ui.record.HighlightModeActivity;
import com.prilara.app.ui.record.RecordingActivity;
import com.prilara.stubs.BackendStandIn;

import nl.dionsegijn.konfetti.xml.KonfettiView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CreationTest {
    /**
     * Set anew before each test; every shadow query, preference read and broadcast in this class
     * goes through this instance.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed before any activity or service is built in a test.
        TestMediaStore.install();
        // The user has granted what the screen asks for.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // Overlay drawing is reported as allowed for every test.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Video and audio buttons ask for capture, start the recording service, and the file lands in the library. */
    @Test
    public void recordsScreenForVideoAndAudio() {
        MainActivity activity = openCreation();

        activity.findViewById(R.id.btn_video_transcribe).performClick();
        // The returned consent is the exact Intent handed to the activity, so the result_data
        // check below can compare it with assertEquals.
        Intent consent = answerCapture(activity);
        // getNextStartedService removes the intent it returns, so the later call for the audio
        // button sees the audio start and not this video start again.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRecordService.ACTION_START, start.getAction());
        assertEquals("video", start.getStringExtra("record_mode"));
        assertTrue(start.getBooleanExtra("include_mic", false));
        assertFalse(start.getBooleanExtra("enable_highlight", true));
        // No recording settings are stored in this test, so 30 and "balanced" are what the screen
        // sends with untouched settings.
        assertEquals(30, start.getIntExtra("record_buffer_sec", 0));
        assertEquals("balanced", start.getStringExtra("record_quality"));
        assertEquals(consent, start.getParcelableExtra("result_data"));
        assertEquals(app.getString(R.string.recording_in_progress), text(activity, R.id.tv_recording_status));

        // record runs the service, stops it through the notification and returns the path from the
        // completion broadcast.
        String video = record(start);
        assertTrue(video.endsWith(".mp4"));
        assertTrue(inMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video));
        assertEquals(app.getString(R.string.recording_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.tap_to_start_recording), text(activity, R.id.tv_recording_status));

        // The second recording reuses the same activity; the status text has to be back to the
        // idle prompt for this click to start a new capture.
        activity.findViewById(R.id.btn_audio_transcribe).performClick();
        answerCapture(activity);
        start = shadowOf(app).getNextStartedService();
        assertEquals("audio", start.getStringExtra("record_mode"));
        assertTrue(start.getBooleanExtra("include_mic", false));
        String audio = record(start);
        assertTrue(audio.endsWith(".m4a"));
        assertTrue(inMediaStore(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audio));
    }

    /** On first use: the screen asks once for the permissions it lacks; granting them opens the capture prompt. */
    @Test
    @Config(shadows = OnePermissionRequestAtATime.class)
    public void firstRecordingAsksForPermissionsOnce() {
        // Both permissions start denied, so the first click has to ask for them before any capture
        // prompt can open.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = openCreation();

        activity.findViewById(R.id.btn_video_transcribe).performClick();
        // With the shadow below, only the first request is recorded; a second request made while
        // it is pending is answered at once with empty arrays and never appears here.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array holds zeros, and 0 is PERMISSION_GRANTED, so every requested permission
        // is reported as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]); // all PERMISSION_GRANTED (0)
        ShadowLooper.idleMainLooper();
        // The permission toast must not show, meaning the screen did not treat an empty, cancelled
        // answer as a refusal.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.request_record_and_notify_permissions)));
        answerCapture(activity);
        assertEquals(ScreenRecordService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }

    /** As on a device: a permission request made while another one shows is answered at once, empty (cancelled). */
    @Implements(Activity.class)
    public static class OnePermissionRequestAtATime extends ShadowActivity {
        @Implementation
        protected void requestPermissions(String[] permissions, int requestCode) {
            // A recorded request is never cleared in this test, so every request after the first
            // gets the cancelled answer instead of being queued.
            if (getLastRequestedPermission() != null) {
                // Empty permission and result arrays are what the activity gets when a request is
                // cancelled.
                realActivity.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
                return;
            }
            super.requestPermissions(permissions, requestCode);
        }
    }

    /** The detector's threshold comes from the backend when the Creation tab opens; the last good one stays. */
    @Test
    public void detectorThresholdComesFromBackendAndLastGoodOneStays() throws Exception {
        // Port 0 lets the backend bind any free loopback port; baseUrl then reports the port it
        // actually got.
        BackendStandIn backend = new BackendStandIn(0, Duration.ofMinutes(5)).start();
        backend.setDetectorThreshold(0.4);
        // The base URL must be stored before the tab opens, because opening it triggers the
        // threshold fetch.
        app.getSharedPreferences("backend_settings", Context.MODE_PRIVATE).edit()
                .putString("backend_api_base", backend.baseUrl()).commit();
        openCreation();
        // await idles the main looper every 10 ms for up to 10 s; 0.4 set as a double on the
        // backend must come back as exactly 0.4f.
        AccountTestSupport.await(() -> DetectorConfigManager.getInstance().getThreshold(app) == 0.4f);
        backend.stop();
        openCreation();
        // With the backend stopped, the fetch made on reopening fails; the pause gives it time to
        // fail before the stored value is checked with a delta of 0.
        Thread.sleep(500);
        assertEquals(0.4f, DetectorConfigManager.getInstance().getThreshold(app), 0f);
    }

    /** Highlight mode stores the game picked, starts highlight recording and stops it into detection. */
    @Test
    public void highlightModeRecordsAndHandsTheFileToDetection() {
        MainActivity main = openCreation();
        main.findViewById(R.id.btn_go_highlight).performClick();
        // The click starts HighlightModeActivity, and its intent is reused to build that screen so
        // any extras it carries arrive too.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(HighlightModeActivity.class.getName(), open.getComponent().getClassName());
        HighlightModeActivity activity = Robolectric.buildActivity(HighlightModeActivity.class, open).setup().get();

        activity.findViewById(R.id.tv_current_game).performClick();
        // Item index 1 is the second game in the picker; its stored key and its shown label are
        // checked separately.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("pe", prefs().getString("current_game", null));
        assertEquals("和平精英", text(activity, R.id.tv_current_game));

        activity.findViewById(R.id.btn_start_highlight).performClick();
        answerCapture(activity);
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra("enable_highlight", false));
        assertEquals("local", start.getStringExtra("record_mode"));
        assertEquals(app.getString(R.string.recording_in_progress_highlight), text(activity, R.id.tv_status));
        // startCommand(0, 1) passes no flags and start id 1; the stop below reuses this controller
        // with start id 2, so the same service instance handles both.
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class, start)
                .create().startCommand(0, 1);
        assertTrue(prefs().getBoolean("is_recording", false));

        activity.findViewById(R.id.btn_stop_highlight).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRecordService.ACTION_STOP, stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(prefs().getBoolean("is_recording", true));
        // Stopping a highlight recording starts detection with the path from the recording's
        // completion broadcast.
        Intent detect = shadowOf(app).getNextStartedService();
        assertEquals(HighlightDetectionService.ACTION_DETECT, detect.getAction());
        assertEquals(completedPath(), detect.getStringExtra("video_path"));
    }

    /** A realtime highlight event shows on the Creation screen: toast, spoken line, confetti. */
    @Test
    public void highlightEventShowsOnCreationScreen() {
        MainActivity activity = openCreation();
        // setPackage keeps the broadcast inside the app, and idling the main looper lets the
        // screen's receiver run before the checks.
        app.sendBroadcast(new Intent(ScreenRecordService.ACTION_HIGHLIGHT_EVENT).setPackage(app.getPackageName())
                .putExtra("label", "高能时刻").putExtra("ts", System.currentTimeMillis()));
        ShadowLooper.idleMainLooper();

        assertEquals(app.getString(R.string.realtime_highlight_prefix) + "高能时刻", ShadowToast.getTextOfLatestToast());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(tts).getLastSpokenText().contains("高能时刻"));
        assertTrue(((KonfettiView) activity.findViewById(R.id.konfettiView)).isActive());
    }

    /** Detection on a recorded video finds the changed frames and fills the result card; its buttons work. */
    @Test
    public void detectionResultsFillTheResultCard() throws Exception {
        MainActivity activity = openCreation();
        // The bytes are only there so the file exists; duration and frames come from
        // ShadowMediaMetadataRetriever, keyed by this path.
        File video = new File(app.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[4096]);
        }
        String path = video.getAbsolutePath();
        // Announces the recording the way ScreenRecordService does after a stop, before detection
        // runs.
        app.sendBroadcast(new Intent(ScreenRecordService.ACTION_RECORDING_COMPLETED).setPackage(app.getPackageName())
                .putExtra("video_path", path));
        // The video: 8 s, sampled every 2 s (the default step); the picture changes at 4 s and at 8 s.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        // Frames land at i × 2,000,000 µs, that is 0, 2, 4, 6 and 8 s; the colour changes from 2→4
        // s and from 6→8 s, giving the two highlights at 4000 ms and 8000 ms checked below.
        int[] colors = {Color.DKGRAY, Color.DKGRAY, Color.WHITE, Color.WHITE, Color.BLACK};
        for (int i = 0; i < colors.length; i++) {
            Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colors[i]);
            ShadowMediaMetadataRetriever.addFrame(path, i * 2_000_000L, frame);
        }

        // Detection results reach the screen only after the main looper runs, so the loop below
        // idles it every 10 ms, up to 500 rounds (5 s), until the card shows.
        Robolectric.buildService(HighlightDetectionService.class,
                new Intent(HighlightDetectionService.ACTION_DETECT).putExtra("video_path", path)).create().startCommand(0, 1);
        View card = activity.findViewById(R.id.card_recording_result);
        for (int i = 0; i < 500 && card.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, card.getVisibility());
        // The timestamps in the result JSON are in milliseconds, matching the frame times above.
        JSONArray highlights = new JSONArray(lastBroadcast(HighlightDetectionService.ACTION_DETECTION_COMPLETED)
                .getStringExtra("highlights_result"));
        assertEquals(2, highlights.length());
        assertEquals(4000, highlights.getJSONObject(0).getLong("timestamp"));
        assertEquals(8000, highlights.getJSONObject(1).getLong("timestamp"));
        assertEquals("高光: 2个精彩时刻", text(activity, R.id.tv_highlight_count));
        // The 8000 ms duration is shown as 00:08.
        assertEquals("时长: 00:08", text(activity, R.id.tv_video_duration));

        activity.findViewById(R.id.btn_save_to_pc).performClick();
        assertTrue(ShadowToast.showedToast("开始上传到PC..."));

        activity.findViewById(R.id.btn_view_highlights).performClick();
        ShadowLooper.idleMainLooper();
        // The results dialog is added to the Creation fragment's child manager under this tag, not
        // to the activity's manager.
        DialogFragment dialog = (DialogFragment) creation(activity).getChildFragmentManager()
                .findFragmentByTag("HighlightResultsDialog");
        RecyclerView list = dialog.getDialog().findViewById(R.id.highlightsRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent upload = nextStartedActivity(activity, UploadToPCActivity.class);
        assertEquals(path, upload.getStringExtra(UploadToPCActivity.EXTRAS_VIDEO_PATH));
    }

    /** The sample step and the OCR switch are stored. */
    @Test
    public void advancedSettingsAreStored() {
        MainActivity activity = openCreation();
        Spinner step = activity.findViewById(R.id.spinner_sample_step);
        // Spinner position 3 is stored as a sample step of 5; the listener fires only after the
        // looper runs.
        step.setSelection(3);
        ShadowLooper.idleMainLooper();
        assertEquals(5, prefs().getInt("sample_step", 0));

        // The switch starts off, so one click turns OCR on.
        activity.findViewById(R.id.switch_ocr).performClick();
        assertTrue(prefs().getBoolean("ocr_enabled", false));
        assertEquals("OCR识别已启用", ShadowToast.getTextOfLatestToast());
    }

    /** RecordingActivity starts video and audio transcription recording, links to highlight mode and stops. */
    @Test
    public void recordingActivityStartsAndStops() {
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();

        activity.findViewById(R.id.btn_video_transcribe).performClick();
        answerCapture(activity);
        Intent video = shadowOf(app).getNextStartedService();
        assertEquals("video", video.getStringExtra("record_mode"));
        assertTrue(video.getBooleanExtra("include_mic", false));
        assertEquals(app.getString(R.string.started_video_transcribe), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_audio_transcribe).performClick();
        answerCapture(activity);
        Intent audio = shadowOf(app).getNextStartedService();
        assertEquals("audio", audio.getStringExtra("record_mode"));
        // Unlike the Creation tab's audio button, this screen's audio recording sends include_mic
        // as false.
        assertFalse(audio.getBooleanExtra("include_mic", true));

        activity.findViewById(R.id.btn_record_highlight).performClick();
        assertNotNull(nextStartedActivity(activity, HighlightModeActivity.class));

        activity.findViewById(R.id.btn_stop).performClick();
        // The stop button sends ACTION_STOP straight to the recording service.
        assertEquals(ScreenRecordService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertEquals(app.getString(R.string.stopped_recording), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------------------------------

    /** Starts the app and opens the Creation tab; the device's TTS engine reports its voice data present. */
    private MainActivity openCreation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_creation);
        ShadowLooper.idleMainLooper();
        // Opening the tab asks for a TTS data check; it must be the next for-result request, or
        // the action check fails.
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        // CHECK_VOICE_DATA_PASS tells the screen the voice data is present, so it can go on to
        // create its speech engine.
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static CreationFragment creation(MainActivity activity) {
        // The fragment shown in the selected tab is cast to CreationFragment; the cast fails on
        // any other tab.
        return (CreationFragment) MainActivityTest.currentTab(activity);
    }

    /** The user accepts the screen-capture prompt the activity opened; returns the consent it got. */
    private Intent answerCapture(Activity activity) {
        // The system capture intent's component identifies the prompt among the activity's
        // for-result requests.
        ComponentName prompt = app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request;
        // Requests ahead of the prompt are taken from the queue and dropped; if the queue runs out
        // first, the test fails.
        while ((request = shadow.getNextStartedActivityForResult()) != null) {
            if (prompt.equals(request.intent.getComponent())) {
                Intent consent = TestProjection.consent();
                shadow.receiveResult(request.intent, Activity.RESULT_OK, consent);
                ShadowLooper.idleMainLooper();
                return consent;
            }
        }
        fail("no screen capture prompt");
        return null;
    }

    /** Runs the recording service with the start intent, then stops it; returns the completed file's path. */
    private String record(Intent start) {
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class, start)
                .create().startCommand(0, 1);
        assertTrue(prefs().getBoolean("is_recording", false));
        // The user taps the stop action of the recording notification.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification's first action holds the stop intent; it is sent to the same
        // service instance with start id 2.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        // Idling lets the completion broadcast reach receivers on the main thread before the flag
        // and path are read.
        ShadowLooper.idleMainLooper();
        assertFalse(prefs().getBoolean("is_recording", true));
        return completedPath();
    }

    private String completedPath() {
        // Takes the newest completion broadcast, so after several recordings in one test it
        // returns the latest file.
        String path = lastBroadcast(ScreenRecordService.ACTION_RECORDING_COMPLETED).getStringExtra("video_path");
        assertNotNull(path);
        return path;
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // The broadcast list holds everything sent so far in the test; the loop keeps the last
            // match rather than the first.
            if (action.equals(i.getAction())) last = i;
        }
        assertNotNull(action, last);
        return last;
    }

    private static Intent nextStartedActivity(Activity activity, Class<?> target) {
        Intent i;
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents without a component are skipped; every intent taken before the match is
            // dropped from the queue.
            if (i.getComponent() != null && target.getName().equals(i.getComponent().getClassName())) return i;
        }
        fail("not started: " + target.getSimpleName());
        return null;
    }

    private boolean inMediaStore(android.net.Uri table, String path) {
        // Matches rows whose DATA column equals the path; one row is enough for true.
        try (Cursor c = app.getContentResolver().query(table, null, MediaStore.MediaColumns.DATA + "=?",
                new String[]{path}, null)) {
            return c != null && c.moveToFirst();
        }
    }

    private SharedPreferences prefs() {
        // The screens and the recording service store their settings and the is_recording flag in
        // this file.
        return app.getSharedPreferences("vidspark_prefs", Context.MODE_PRIVATE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
