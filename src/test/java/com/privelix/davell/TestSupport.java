package com.privelix.davell;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privelix.davell.DVconstant.DVConstants;
import com.privelix.davell.data.FileManager;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.openSdkPackaging.openSdkPackaging;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.com.broadlink.smarthome.BLSmartHomeAPI;
import standin.Controller;
import standin.World;

/**
 * What the tests share: a fresh set of stand-in devices, the saved list, and waiting for the
 * app's worker threads while the main looper runs.
 */
public final class TestSupport {

    public static final String GENERAL = "02:5a:11:00:00:01";
    public static final String HYBRID = "02:5a:11:00:00:02";
    public static final String RF = "02:5a:11:00:00:03";
    public static final String AC = "02:5a:11:00:00:04";
    public static final String FRESH_AIR = "02:5a:11:00:00:05";

    /** The screens' reads: 23, 22 and 26 registers from register 0. */
    public static final String READ23 = "01030000001705c4";
    public static final String READ22 = "010300000016c404";
    public static final String READ26 = "01030000001ac401";

    private TestSupport() {
    }

    /** The SDK set up as LoadingActivity sets it up, over freshly loaded devices. */
    public static void freshWorld() {
        MyApplication.mBlNetwork = BLNetwork.getInstanceBLNetwork(
                RuntimeEnvironment.getApplication().getFilesDir().toString(), null);
        MyApplication.ConfigNetwork = BLSmartHomeAPI.getInstanceBLNetwork(RuntimeEnvironment.getApplication());
    }

    /** Saves the probed devices of the given MACs as the home list, in that order. */
    public static ArrayList<DeviceInfo> saveDevices(String... macs) {
        ArrayList<DeviceInfo> saved = new ArrayList<>();
        for (String mac : macs) {
            for (DeviceInfo device : openSdkPackaging.probeList()) {
                if (device.getMac().equals(mac)) {
                    saved.add(device);
                }
            }
        }
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, saved);
        return saved;
    }

    /**
     * What the home screen does on a tap: the device selected, its reply to the read frame in
     * MyApplication.ret (taken from the device itself, whatever a test makes the SDK answer).
     */
    public static void load(String mac, String readFrame) {
        MyApplication.selectDeviceMac = mac;
        MyApplication.selectDeviceName = World.current().find(mac).name;
        byte[] frame = new byte[readFrame.length() / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) Integer.parseInt(readFrame.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] reply = World.current().find(mac).controller.answer(frame);
        Arrays.fill(MyApplication.ret, (byte) 0);
        System.arraycopy(reply, 0, MyApplication.ret, 0, reply.length);
    }

    /** Register n as the stand-in device holds it. */
    public static int reg(String mac, int n) {
        byte[] r = World.current().find(mac).controller.answer(frame(3, n, 1));
        return (r[3] & 0xff) << 8 | (r[4] & 0xff);
    }

    /** Changes register n on the device itself, as its own keys or another phone would. */
    public static void writeRegister(String mac, int n, int value) {
        World.current().find(mac).controller.answer(frame(6, n, value));
    }

    private static byte[] frame(int fc, int n, int value) {
        byte[] f = {1, (byte) fc, 0, (byte) n, (byte) (value >> 8), (byte) value, 0, 0};
        int crc = Controller.crc16(f, 6);
        f[6] = (byte) crc;
        f[7] = (byte) (crc >> 8);
        return f;
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a spinner item as a user does: after the screen's last write is done. */
    public static void select(Activity a, int spinner, int position) {
        settle(a.getClass());
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    public static int selected(Activity a, int spinner) {
        return ((Spinner) a.findViewById(spinner)).getSelectedItemPosition();
    }

    /** Presses Back as a user does: after the screen's last write is done. */
    public static void back(Activity a) {
        settle(a.getClass());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Spinners that tell their listener of a selection once, on layout, as on a device (not on each setSelection). */
    public static void realSpinners(boolean on) {
        if (on) {
            System.setProperty("robolectric.useRealSpinnerSelection", "true");
        } else {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /** Runs the main looper until the condition holds (worker threads go on meanwhile). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the main looper until the screen's own worker threads are done, then runs what they posted.
     * The workers start on the main thread (or on a worker) and so join its group, which lists them at once.
     */
    public static void settle(Class<?> screen) {
        waitUntil(() -> {
            ThreadGroup group = Thread.currentThread().getThreadGroup();
            Thread[] all = new Thread[group.activeCount() + 16];
            for (int i = group.enumerate(all) - 1; i >= 0; i--) {
                if (all[i].getClass().getName().startsWith(screen.getName() + "$")) {
                    return false;
                }
            }
            return true;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the activity starts, waited for. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Every text shown under the view, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * The SDK with a fault put on passthrough replies (a code, or a spoiled CRC), on every frame
     * or only on those starting with {@code only}; frames sent are kept, and whether any request
     * came on the main thread, where the module's network call would hold the screen.
     */
    public static class Faulty extends BLNetwork {
        volatile boolean onMain;
        volatile Integer code;
        volatile boolean badCrc;
        volatile String only;
        final List<String> sent = new CopyOnWriteArrayList<>();

        @Override
        public String requestDispatch(String json) {
            onMain |= Looper.myLooper() == Looper.getMainLooper();
            JsonObject in = JsonParser.parseString(json).getAsJsonObject();
            if (!"passthrough".equals(in.get("command").getAsString())) {
                return super.requestDispatch(json);
            }
            sent.add(in.get("data").getAsString());
            if (only != null && !in.get("data").getAsString().startsWith(only)) {
                return super.requestDispatch(json);
            }
            if (code != null) {
                return "{\"code\":" + code + ",\"msg\":\"fault\"}";
            }
            JsonObject out = JsonParser.parseString(super.requestDispatch(json)).getAsJsonObject();
            if (badCrc) {
                String d = out.get("data").getAsString();
                out.addProperty("data", d.substring(0, d.length() - 2) + (d.endsWith("00") ? "01" : "00"));
            }
            return out.toString();
        }
    }
}
