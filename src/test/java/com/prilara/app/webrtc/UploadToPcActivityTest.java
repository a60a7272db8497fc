package com.prilara.app.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.prilara.app.identity.UserIdentityManager;
import com.prilara.app.ui.library.UploadToPCActivity;
import com.prilara.app.utils.MaterialDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** UploadToPCActivity.createIntent(ctx, path) uploads that file to the PC stand-in and closes. */
@RunWith(RobolectricTestRunner.class)
public class UploadToPcActivityTest {

    private Process signaling;
    private Process pc;

    @Before
    public void setUp() throws Exception {
        StandIns.forgetService();
    }

    @After
    public void tearDown() throws Exception {
        WebRTCService service = WebRTCService.getInstanceOrNull();
        // Disconnect before forgetting: forgetService only nulls the static field, so a connected
        // service would otherwise be dropped without disconnect being called.
        if (service != null) service.disconnect();
        StandIns.forgetService();
        // stop returns at once on null, so teardown also works when the test failed before
        // starting a process.
        StandIns.stop(pc);
        StandIns.stop(signaling);
    }

    @Test
    public void uploadsTheFileToThePcAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = StandIns.freePort();
        String url = "http://127.0.0.1:" + port;
        signaling = StandIns.startSignaling(port);
        app.getSharedPreferences(WebRTCService.PREFS_BACKEND, Context.MODE_PRIVATE).edit()
                .putString(WebRTCService.KEY_SIGNALING_URL, url).commit();
        File pcFolder = Files.createTempDirectory("pc-standin").toFile();
        pc = StandIns.startPc(url, new UserIdentityManager(app).getUid(), pcFolder);

        byte[] data = new byte[50_000];
        // Seed 3 gives the same content on every run, so a mismatch reproduces.
        new Random(3).nextBytes(data);
        File video = new File(app.getFilesDir(), "match.mp4");
        Files.write(video.toPath(), data);

        UploadToPCActivity activity = Robolectric.buildActivity(UploadToPCActivity.class,
                UploadToPCActivity.createIntent(app, video.getAbsolutePath())).setup().get();

        assertTrue("upload did not finish", waitFor(activity::isFinishing, 60000));
        assertEquals("已保存到PC", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(data, Files.readAllBytes(new File(pcFolder, "match.mp4").toPath()));
        assertEquals("已上传到PC", new MaterialDataManager(app).getMaterialMetadata(video.getAbsolutePath()).tag);
    }

    /**
     * Polls every 50 ms and idles Robolectric's main looper each round so posted callbacks run.
     * The final idle and check count a condition met during the last sleep. With 60000 ms this
     * makes at most 1200 rounds.
     */
    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long waited = 0; waited < timeoutMs && !condition.getAsBoolean(); waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
