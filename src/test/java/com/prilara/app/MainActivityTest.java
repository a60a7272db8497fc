/*
 * Robolectric tests that build MainActivity through its full lifecycle and check its start tab,
 * its bottom bar and its saved language. currentTab reads the primary navigation fragment from the
 * NavHostFragment's child manager, and the tests idle the main looper first so queued transactions
 * have run. The start test also draws the decor view into a 1080x1920 bitmap and writes it as a
 * PNG under target/.
 */
package com.prilara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prilara.app.ui.home.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * HomeFragmentTest uses this too. It returns null when the host has no primary fragment yet,
     * and the cast fails if the container holds anything other than a NavHostFragment.
     */
    public static Fragment currentTab(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_activity_main);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The start: MainActivity shows Home under the bottom bar; the picture of the screen goes to target/. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startsOnHome() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks queued on the main looper during setup so the navigation fragment is
        // committed before it is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(currentTab(activity) instanceof HomeFragment);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Exact measure specs and a layout at 0,0 size the view tree to the bitmap; NATIVE
        // graphics mode makes draw produce real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen-main.png");
        // The path is relative to the working directory, so target/ is created there when it is
        // missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        assertTrue(out.length() > 0);
    }

    @Test
    public void bottomBarSwitchesTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        // The bar must hold exactly four menu items.
        assertEquals(4, nav.getMenu().size());
        nav.setSelectedItemId(R.id.navigation_home);
        ShadowLooper.idleMainLooper();
        assertTrue(currentTab(activity) instanceof HomeFragment);
    }

    @Test
    public void savedLanguageAppliesToActivities() {
        // commit writes synchronously, so the language is stored before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putString("app_language", "en").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("en", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // applyLanguage on the built activity must also yield a context whose first locale is the
        // saved one.
        assertEquals("en", PrilaraApplication.applyLanguage(activity).getResources().getConfiguration()
                .getLocales().get(0).getLanguage());
    }
}
