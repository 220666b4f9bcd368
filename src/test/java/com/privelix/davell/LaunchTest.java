/*
 * Follows the launcher's path once: LoadingActivity is set up, its first-launch popup is agreed
 * to, the Intent it then starts must name MainActivity, and MainActivity is built from that
 * Intent. The home screen's texts and row count are printed, not asserted.
 */
package com.privelix.davell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start, as the launcher starts the app: LoadingActivity, its first-launch popup answered
 * "agree", then the home screen, whose texts and rows are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherReachesHome() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // A second of looper time passes first, so the popup has to be showing by then to be
        // found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.agree).performClick();

        Intent next = TestSupport.nextStarted(loading);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the captured Intent rather than a bare one, so home starts as LoadingActivity
        // started it.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== Home screen ==");
        System.out.print(TestSupport.texts(home.getWindow().getDecorView()));
        ListView rows = home.findViewById(R.id.device_list_view);
        System.out.println("== " + rows.getAdapter().getCount() + " device rows ==");
    }
}
