/*
 * Runs the app's user-facing flows under Robolectric on a tall screen so that every row fits: the
 * first start and its agreement popup, the home list and its refresh, row taps, the long-press
 * menu, drag reordering, the back-key question, the settings and voice entries, and the probe
 * screen. Each test seeds its devices and saved lists through HomeSupport before building home. It
 * then changes a device's status or registers through World.current() and checks the rows,
 * dialogs, toasts and saved files that follow. Clicks post their work to the main looper, so tests
 * idle it, or wait on a helper, before asserting.
 */
package com.privelix.davell;

import static com.privelix.davell.HomeSupport.dialog;
import static com.privelix.davell.HomeSupport.image;
import static com.privelix.davell.HomeSupport.list;
import static com.privelix.davell.HomeSupport.longPress;
import static com.privelix.davell.HomeSupport.message;
import static com.privelix.davell.HomeSupport.row;
import static com.privelix.davell.HomeSupport.rowShowing;
import static com.privelix.davell.HomeSupport.savedMacs;
import static com.privelix.davell.HomeSupport.shownMacs;
import static com.privelix.davell.HomeSupport.text;
import static com.privelix.davell.TestSupport.AC;
import static com.privelix.davell.TestSupport.FRESH_AIR;
import static com.privelix.davell.TestSupport.GENERAL;
import static com.privelix.davell.TestSupport.HYBRID;
import static com.privelix.davell.TestSupport.RF;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.privelix.davell.DVconstant.DVConstants;
import com.privelix.davell.Voice.SelectAreaActivity;
import com.privelix.davell.agreement.PrivacyPolicy;
import com.privelix.davell.agreement.UserLicenseAgreement;
import com.privelix.davell.data.FileManager;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.openSdkPackaging.openSdkPackaging;
import com.privelix.davell.probe_device.ProbeDeviceActivity;
import com.privelix.davell.view.DragListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import standin.World;

/**
 * The home jobs, each run as a user runs it: the start, the home list and what its rows and
 * menus do, the settings and voice screens, the probe screen. The devices are the stand-ins.
 * The phone is a tall one, so every row is on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class HomeJobsTest {

    /**
     * DragListView.FLAG is static and outlives the activity, so a test that leaves drag mode on
     * would otherwise start the next test already dragging.
     */
    @After
    public void dragModeOff() {
        DragListView.FLAG = false;
    }

    /**
     * Runs every task already queued on the main looper, so posted dialogs, list updates and
     * toasts exist before the next assertion looks for them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Version shown, the popup's links and "decline" (LaunchTest has "agree"), then a start over saved devices. */
    @Test
    public void start() {
        // setup() drives create, start and resume; the version label is looked up by the id as the
        // layout spells it.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals("Version:1.0", ((TextView) loading.findViewById(R.id.versionNmae)).getText().toString());
        // The popup is only found after the main looper's clock is moved on; one second is enough
        // for it to be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());

        // Each link starts a screen. Its intent is taken from the shadow's started-activity queue,
        // and the screen is built with that intent to check that its layout shows some text.
        popup.getContentView().findViewById(R.id.agreement).performClick();
        Intent agreement = shadowOf(loading).getNextStartedActivity();
        assertEquals(UserLicenseAgreement.class.getName(), agreement.getComponent().getClassName());
        assertFalse(TestSupport.texts(Robolectric.buildActivity(UserLicenseAgreement.class, agreement).setup().get()
                .getWindow().getDecorView()).isEmpty());
        popup.getContentView().findViewById(R.id.privacy).performClick();
        Intent privacy = shadowOf(loading).getNextStartedActivity();
        assertEquals(PrivacyPolicy.class.getName(), privacy.getComponent().getClassName());
        Robolectric.buildActivity(PrivacyPolicy.class, privacy).setup();

        // Declining shows the not-authorized toast and closes the popup, yet home is still
        // started.
        popup.getContentView().findViewById(R.id.no_agree).performClick();
        assertEquals(loading.getString(R.string.user_not_authorized3), ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isShowing());
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(loading).getComponent().getClassName());

        // Next start: no popup; the saved devices are handed to the SDK before home shows.
        TestSupport.freshWorld();
        // After freshWorld, only GENERAL and HYBRID are saved. The loader then forwards straight
        // to home and finishes itself, and both MACs report "LOCAL", so they were registered with
        // the SDK during the start.
        TestSupport.saveDevices(GENERAL, HYBRID);
        ActivityController<LoadingActivity> again = Robolectric.buildActivity(LoadingActivity.class).setup();
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(again.get()).getComponent().getClassName());
        assertTrue(again.get().isFinishing());
        assertEquals("LOCAL", openSdkPackaging.getDeviceState(GENERAL));
        assertEquals("LOCAL", openSdkPackaging.getDeviceState(HYBRID));
    }

    /** On a first start, a tap beside the popup closes it, and the start goes on to home. */
    @Test
    public void popupTappedAway() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // ACTION_OUTSIDE sent to the popup's root view is the event a PopupWindow gets for a touch
        // beyond its bounds; the coordinates do not matter for it.
        long t = SystemClock.uptimeMillis();
        popup.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertFalse(popup.isShowing());
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(loading).getComponent().getClassName());
    }

    /** Rows with state, power, set and room temperature; pull to refresh reads again. */
    @Test
    public void homeList() throws Exception {
        // FRESH_AIR is marked offline before home is built, so its first read fails and its row is
        // drawn from no data.
        HomeSupport.seed(GENERAL, HYBRID, RF, FRESH_AIR);
        World.current().find(FRESH_AIR).status = "offline";
        MainActivity home = HomeSupport.home();
        // Rows keep the order in which the devices were seeded.
        assertEquals(Arrays.asList(GENERAL, HYBRID, RF, FRESH_AIR), shownMacs(home));

        View general = row(home, GENERAL);
        assertEquals("Living room", text(general, R.id.device_name));
        assertEquals("22.5°C", text(general, R.id.set_temp));
        assertEquals("21.5°C", text(general, R.id.room_temp));
        assertEquals(R.drawable.s_local, image(general, R.id.device_state));
        assertEquals(R.drawable.power_on, image(general, R.id.power));
        View hybrid = row(home, HYBRID);
        assertEquals("22.0°C", text(hybrid, R.id.set_temp));
        assertEquals("21.0°C", text(hybrid, R.id.room_temp));
        assertEquals("Hybrid", text(hybrid, R.id.device_type));
        View rf = row(home, RF);
        assertEquals("21.0°C", text(rf, R.id.set_temp));
        assertEquals("20.0°C", text(rf, R.id.room_temp));
        assertEquals(View.VISIBLE, rf.findViewById(R.id.device_lock).getVisibility());
        View silent = row(home, FRESH_AIR);
        // A device that gave no reply shows "--°C" for both temperatures, the offline icon and the
        // power-off icon.
        assertEquals("--°C", text(silent, R.id.set_temp));
        assertEquals("--°C", text(silent, R.id.room_temp));
        assertEquals(R.drawable.s_off_line, image(silent, R.id.device_state));
        assertEquals(R.drawable.power_off, image(silent, R.id.power));

        // Someone turns the living room off and sets 24 °C; the fresh-air unit comes back.
        TestSupport.writeRegister(GENERAL, 0, 0x0030);
        TestSupport.writeRegister(GENERAL, 1, 0x2b30);
        World.current().find(FRESH_AIR).status = "online";
        pull(home.findViewById(R.id.swipeRefreshLayout));
        // The row is fetched again by the value it should now show, because the refresh rebuilds
        // the rows and the earlier View may no longer be in the list.
        general = rowShowing(home, GENERAL, R.id.set_temp, "24.0°C");
        assertEquals(R.drawable.power_off, image(general, R.id.power));
        View back = rowShowing(home, FRESH_AIR, R.id.set_temp, "1.0°C");
        assertEquals(R.drawable.s_local, image(back, R.id.device_state));
        assertEquals(R.drawable.power_on, image(back, R.id.power));
        // The spinner has to be off again once every read has come back.
        assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    /**
     * A finger pulling the list down well past the refresh distance. The layout calls its
     * listener when its spinner's view animation ends, which Robolectric never reports to the
     * view (it runs view animations without drawing them), so that last call is made here.
     */
    private static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // The finger goes down at y=10, moves in 20-pixel steps to y=600 (30 moves), and lifts
        // there, 590 pixels in all. Event times rise with y, so the layout sees an ordered
        // gesture.
        float x = layout.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        // If the drag had fallen short of the trigger distance, this fails here rather than in a
        // silent missing refresh.
        assertTrue(layout.isRefreshing());
        // mListener is SwipeRefreshLayout's private field for the listener. getDeclaredField
        // throws NoSuchFieldException if the library no longer has a field by that name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // The refresh's replies are posted back to the main looper; idling applies them to the
        // rows.
        idle();
    }

    /** A tap reads the device and opens the control screen of its hard type, or says why not. */
    @Test
    public void openDevice() {
        // Positions 0, 1 and 2 are GENERAL, HYBRID and AC, in seed order.
        HomeSupport.seed(GENERAL, HYBRID, AC);
        MainActivity home = HomeSupport.home();

        // Opening a row reads the device first and fills MyApplication's selected MAC, name and
        // ret registers. ret[47] is the hard type the routing uses: 2 lies in 0-15, so the general
        // screen opens.
        HomeSupport.open(home, 0);
        assertEquals(ControlDeviceGeneral.class.getName(), TestSupport.nextStarted(home).getComponent().getClassName());
        assertEquals(GENERAL, MyApplication.selectDeviceMac);
        assertEquals("Living room", MyApplication.selectDeviceName);
        assertEquals(2, MyApplication.ret[47]);
        HomeSupport.open(home, 1);
        assertEquals(ControlDeviceHybrid.class.getName(), TestSupport.nextStarted(home).getComponent().getClassName());
        assertEquals(HYBRID, MyApplication.selectDeviceMac);
        // The AC's hard type is not in the hybrid range, so it also gets the general screen.
        HomeSupport.open(home, 2);
        assertEquals(ControlDeviceGeneral.class.getName(), TestSupport.nextStarted(home).getComponent().getClassName());

        // With HYBRID offline, its read fails. Nothing is started, and the dialog carries the
        // message for error -3.
        World.current().find(HYBRID).status = "offline";
        HomeSupport.open(home, 1);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(dialog().isShowing());
        assertEquals(home.getString(R.string.probe_list_code_error_3), message(dialog()));
    }

    /** Six fast taps on a row show its firmware version, and open nothing. */
    @Test
    public void firmware() {
        HomeSupport.seed(GENERAL);
        MainActivity home = HomeSupport.home();
        // Six taps in quick succession, with no looper idle between them, count as the firmware
        // gesture rather than as six opens.
        for (int i = 0; i < 6; i++) {
            HomeSupport.tap(list(home), 0);
        }
        idle();
        assertEquals(home.getString(R.string.firmware_version) + ":v10032", message(dialog()));
        // Moving the clock on lets any delayed single-tap action run; none of them may start a
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** The long-press menu of a row: its entries and a pick. */
    private static Dialog menuPick(MainActivity home, int position, int entry, String expected) {
        // Checks that the entry at the given index is labelled as expected before clicking it, so
        // a reordered menu fails here and not at a later step. The dialog returned is whichever
        // one the pick opened last.
        longPress(list(home), position);
        androidx.appcompat.app.AlertDialog menu = (androidx.appcompat.app.AlertDialog) dialog();
        assertEquals(expected, menu.getListView().getAdapter().getItem(entry).toString());
        menu.getListView().performItemClick(null, entry, entry);
        idle();
        return dialog();
    }

    /**
     * Presses the positive button of the dialog a menu pick opened, then lets its posted work run.
     */
    private static void confirm(Dialog dialog) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Rename from the long-press menu: the device, the row and the history take the name. */
    @Test
    public void rename() throws Exception {
        HomeSupport.seed(GENERAL, HYBRID);
        MainActivity home = HomeSupport.home();

        // Entry 0 is rename; its name field starts with the device's current name.
        Dialog rename = menuPick(home, 0, 0, home.getString(R.string.main_modify));
        EditText name = rename.findViewById(R.id.name);
        assertEquals("Living room", name.getText().toString());
        name.setText("Hall");
        confirm(rename);
        rowShowing(home, GENERAL, R.id.device_name, "Hall");
        assertEquals("Hall", World.current().find(GENERAL).name);
        // Every history entry with GENERAL's MAC must carry the new name; if the history held
        // none, this loop checks nothing.
        for (DeviceInfo seen : historyOf()) {
            if (seen.getMac().equals(GENERAL)) {
                assertEquals("Hall", seen.getName());
            }
        }

        // Offline, the rename fails: a failure toast appears and the row keeps the name from the
        // first rename.
        World.current().find(GENERAL).status = "offline";
        rename = menuPick(home, 0, 0, home.getString(R.string.main_modify));
        ((EditText) rename.findViewById(R.id.name)).setText("Porch");
        confirm(rename);
        assertEquals(home.getString(R.string.main_modify_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("Hall", text(row(home, GENERAL), R.id.device_name));
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<DeviceInfo> historyOf() throws Exception {
        // readObjectFromFile returns Object, so the list is cast unchecked.
        return (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(DVConstants.HISTORY_KEY);
    }

    /** Lock from the long-press menu, then unlock, which fails while the device is away. */
    @Test
    public void lockUnlock() {
        HomeSupport.seed(GENERAL);
        MainActivity home = HomeSupport.home();
        assertEquals(View.GONE, row(home, GENERAL).findViewById(R.id.device_lock).getVisibility());

        // Entry 1 reads "lock" while the device is unlocked and "unlock" once it is locked; the
        // position stays the same.
        confirm(menuPick(home, 0, 1, home.getString(R.string.main_lock)));
        // The lock command completes asynchronously, so the test waits for the icon rather than
        // asserting at once.
        TestSupport.waitUntil(() -> row(home, GENERAL).findViewById(R.id.device_lock).getVisibility() == View.VISIBLE);
        assertEquals(1, World.current().find(GENERAL).lock);

        // While the device is offline, unlock gives a plain failure toast and the lock register
        // stays 1.
        World.current().find(GENERAL).status = "offline";
        confirm(menuPick(home, 0, 1, home.getString(R.string.main_unlock)));
        assertEquals(home.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, World.current().find(GENERAL).lock);

        World.current().find(GENERAL).status = "online";
        confirm(menuPick(home, 0, 1, home.getString(R.string.main_unlock)));
        TestSupport.waitUntil(() -> row(home, GENERAL).findViewById(R.id.device_lock).getVisibility() == View.GONE);
        assertEquals(0, World.current().find(GENERAL).lock);
    }

    /** Delete from the long-press menu: the row goes and the saved list is rewritten. */
    @Test
    public void delete() throws Exception {
        HomeSupport.seed(GENERAL, HYBRID, RF);
        MainActivity home = HomeSupport.home();
        // Entry 2 on position 1 deletes HYBRID; the list and DEVICE_KEY must then both read
        // GENERAL, RF.
        confirm(menuPick(home, 1, 2, home.getString(R.string.main_delete)));
        TestSupport.waitUntil(() -> shownMacs(home).equals(Arrays.asList(GENERAL, RF)));
        assertEquals(Arrays.asList(GENERAL, RF), savedMacs(DVConstants.DEVICE_KEY));
    }

    /** Drag mode, a row dragged one place down, the order saved when home stops. */
    @Test
    public void reorder() throws Exception {
        HomeSupport.seed(GENERAL, HYBRID, RF);
        // Home is kept as a controller here because the order is only written when the activity
        // stops.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // Waiting for RF's reading means every first read has landed before the drag starts.
        rowShowing(home, RF, R.id.set_temp, "21.0°C");
        TextView menu = home.findViewById(R.id.txt_drag_menu);

        // The drag entry toggles DragListView.FLAG and its label, and turns pull-to-refresh off so
        // a vertical drag moves a row and does not refresh.
        home.findViewById(R.id.rel_drag_menu).performClick();
        assertTrue(DragListView.FLAG);
        assertEquals(home.getString(R.string.main_change_move), menu.getText().toString());
        assertFalse(home.findViewById(R.id.swipeRefreshLayout).isEnabled());
        HomeSupport.drag(list(home), 0, 1);
        assertEquals(Arrays.asList(HYBRID, GENERAL, RF), shownMacs(home));
        home.findViewById(R.id.rel_drag_menu).performClick();
        assertFalse(DragListView.FLAG);
        assertEquals(home.getString(R.string.main_change_edit), menu.getText().toString());

        // Stopping home is what writes the dragged order to DEVICE_KEY.
        controller.pause().stop();
        assertEquals(Arrays.asList(HYBRID, GENERAL, RF), savedMacs(DVConstants.DEVICE_KEY));
    }

    /**
     * Back asks before quitting. Its "yes" ends the process (System.exit), so only the
     * question and "cancel" are run here.
     */
    @Test
    public void quit() {
        HomeSupport.seed(GENERAL);
        MainActivity home = HomeSupport.home();
        // A full press, down then up, is sent, so the back handler runs whichever of the two
        // events it acts on.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        androidx.appcompat.app.AlertDialog quit = (androidx.appcompat.app.AlertDialog) dialog();
        assertTrue(quit.isShowing());
        assertEquals(home.getString(R.string.is_quit), message(quit));
        assertEquals(home.getString(R.string.yes), quit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Cancel closes the question and leaves home running.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(quit.isShowing());
        assertFalse(home.isFinishing());
    }

    /** The settings and voice entries open their screens. */
    @Test
    public void settingsAndVoice() {
        HomeSupport.seed();
        MainActivity home = HomeSupport.home();
        home.findViewById(R.id.main_setting).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // Each started screen is built from its intent; a non-empty text list shows that its
        // layout inflated.
        assertFalse(TestSupport.texts(Robolectric.buildActivity(SettingActivity.class, settings).setup().get()
                .getWindow().getDecorView()).isEmpty());
        home.findViewById(R.id.ll_voice).performClick();
        Intent voice = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectAreaActivity.class.getName(), voice.getComponent().getClassName());
        assertFalse(TestSupport.texts(Robolectric.buildActivity(SelectAreaActivity.class, voice).setup().get()
                .getWindow().getDecorView()).isEmpty());
    }

    /** The probe screen: history and LAN merged, refresh, delete from history, a pick shown at home. */
    @Test
    public void probe() throws Exception {
        HomeSupport.seed(GENERAL);
        MainActivity home = HomeSupport.home();
        // the history now holds the five devices on the LAN; one of them leaves, one joins
        World.current().find(FRESH_AIR).status = "offline";
        home.findViewById(R.id.ll_probe).performClick();
        Intent probe = shadowOf(home).getNextStartedActivity();
        assertEquals(ProbeDeviceActivity.class.getName(), probe.getComponent().getClassName());
        ActivityController<ProbeDeviceActivity> controller = Robolectric.buildActivity(ProbeDeviceActivity.class, probe).setup();
        ProbeDeviceActivity screen = controller.get();
        ListView found = screen.findViewById(R.id.device_list_view);
        // settle waits for the screen's background probe and its posted results, so the count
        // reflects the merged list.
        TestSupport.settle(ProbeDeviceActivity.class);
        assertEquals(5, found.getAdapter().getCount());
        assertEquals(Arrays.asList(GENERAL, HYBRID, RF, AC, FRESH_AIR), savedMacs(DVConstants.HISTORY_KEY));

        // A new device joins the network before refresh. Refresh shows a loading dialog until the
        // probe ends, then the hint toast, and the new device is appended as the sixth row.
        World.current().join("wifi_config");
        screen.findViewById(R.id.btn_refresh).performClick();
        Dialog loading = dialog();
        assertTrue(loading.isShowing());
        TestSupport.settle(ProbeDeviceActivity.class);
        assertFalse(loading.isShowing());
        assertEquals(screen.getString(R.string.refresh_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(6, found.getAdapter().getCount());
        assertEquals("New thermostat", text(probeRow(found, 5), R.id.device_name));

        // long press on the fresh-air unit, which is away: it leaves the history
        assertEquals(FRESH_AIR, text(probeRow(found, 4), R.id.qr_message));
        probeRow(found, 4).performLongClick();
        AlertDialog delete = (AlertDialog) dialog();
        assertEquals(screen.getString(R.string.delete_device_hint), message(delete));
        // Confirming removes the unit from both the list and HISTORY_KEY.
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(5, found.getAdapter().getCount());
        assertFalse(savedMacs(DVConstants.HISTORY_KEY).contains(FRESH_AIR));

        // a tap on the kitchen adds it to home and returns
        HomeSupport.tap(found, 1);
        assertTrue(screen.isFinishing());
        assertEquals(456789, shadowOf(screen).getResultCode());
        assertEquals(Arrays.asList(GENERAL, HYBRID), savedMacs(DVConstants.DEVICE_KEY));
        // The probe screen is destroyed and home is built again, so the new home reads the saved
        // list that now includes the kitchen.
        controller.pause().stop().destroy();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Kitchen", text(rowShowing(home, HYBRID, R.id.set_temp, "22.0°C"), R.id.device_name));
        // Both statics must refer to the very same list object, not two equal lists.
        assertSame(MyApplication.DeviceList, MyApplication.deviceArrayList);
    }

    private static View probeRow(ListView list, int position) {
        // Idling first lets adapter changes lay out. getChildAt indexes visible children only,
        // hence the offset; on this tall screen the first visible position is 0, so position 5 is
        // child 5.
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
