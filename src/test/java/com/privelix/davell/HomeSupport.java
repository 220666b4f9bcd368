package com.privelix.davell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privelix.davell.data.FileManager;
import com.privelix.davell.view.DragListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the home and probe tests share: the home screen over the saved devices, its rows read as
 * they are shown, taps on them, the dialogs they open and the saved lists.
 */
final class HomeSupport {

    private HomeSupport() {
    }

    /** Fresh stand-in devices, these saved as the home list, drag mode off. */
    static void seed(String... macs) {
        TestSupport.freshWorld();
        TestSupport.saveDevices(macs);
        DragListView.FLAG = false;
    }

    /** The home screen started as LoadingActivity starts it, every row's first read waited for. */
    static MainActivity home() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = list(home);
        TestSupport.waitUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((Map<?, ?>) list.getAdapter().getItem(i)).get("device_state").equals(R.drawable.s_init)) {
                    return false;
                }
            }
            return list.getChildCount() == list.getAdapter().getCount();
        });
        return home;
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.device_list_view);
    }

    /** The row that shows this MAC, or null. */
    static View row(Activity activity, String mac) {
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.device_mac);
            if (shown != null && mac.equals(shown.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits until the row of this MAC shows that text in that view; returns the row. */
    static View rowShowing(Activity activity, String mac, int id, String text) {
        TestSupport.waitUntil(() -> row(activity, mac) != null && text.equals(text(row(activity, mac), id)));
        return row(activity, mac);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The drawable resource an ImageView shows. */
    static int image(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The MACs of the rows, top to bottom. */
    static List<String> shownMacs(Activity activity) {
        List<String> macs = new ArrayList<>();
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            macs.add(text(list.getChildAt(i), R.id.device_mac));
        }
        return macs;
    }

    /** A tap on the row at that position. */
    static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /**
     * A tap on a home row, then the wait for its click chain to close: the row opens 500 ms
     * later on the looper's clock, and taps are chained on the wall clock, so both move on.
     */
    static void open(MainActivity home, int position) {
        tap(list(home), position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void longPress(ListView list, int position) {
        list.getChildAt(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last. */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Drags the row at from onto the row at to, as a finger does. */
    static void drag(ListView list, int from, int to) {
        View a = list.getChildAt(from);
        View b = list.getChildAt(to);
        float x = a.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, a.getTop() + a.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, b.getTop() + b.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, b.getTop() + b.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The saved home list (DEVICE_KEY) or the probe history (HISTORY_KEY), as MACs. */
    @SuppressWarnings("unchecked")
    static List<String> savedMacs(String key) throws IOException {
        List<String> macs = new ArrayList<>();
        for (DeviceInfo device : (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(key)) {
            macs.add(device.getMac());
        }
        return macs;
    }

}
