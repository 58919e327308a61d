/*
 * Drives the system settings fragment inside a bare FragmentActivity under Robolectric. It types
 * digits on the fragment's keypad and reads the shadow's queue of started activities to see what
 * the fragment opened. The first test then builds the activity from the captured intent and
 * replaces its device list. It picks a row in the popup through real touch events, finishes, and
 * reads the path back from the local configuration. Every click is followed by draining the main
 * looper, because the views post their effects to it.
 */
package com.caltevex.velrabex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.caltevex.velrabex.R;
import com.caltevex.velrabex.fragment.maintenance.SysSettingsFragment;
import com.caltevex.velrabex.manager.LocalConfigManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import caltevex.velrabex.base.common.StoragePaths;
import caltevex.velrabex.base.entity.UnitEntity;

/**
 * Serial port settings from the system settings tab: the settings password opens
 * SerialPortSettingsActivity, a device path picked for the control board is saved in the local
 * configuration on finish; a wrong password opens nothing. The password is the one of the local
 * configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SerialPortSettingsActivityTest {

    /**
     * Each test gets a fresh directory that JUnit deletes afterwards; StoragePaths is pointed at
     * it, so configuration written by one test is not read by the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void settingsPasswordOpensSerialPortsAndPickedPathIsStored() throws Exception {
        StoragePaths.useAppDir(folder.getRoot().getAbsolutePath());
        FragmentActivity host = openSysSettings();

        // Wrong digits queue no intent, so getNextStartedActivity gives null.
        enter(host, "123456");
        assertNull(shadowOf(host).getNextStartedActivity());

        // Brings up the keypad again before the second entry.
        host.findViewById(R.id.ivSerialPort).performClick();
        idle();
        enter(host, "251818");
        // getNextStartedActivity also removes the intent from the shadow's queue.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SerialPortSettingsActivity.class.getName(), intent.getComponent().getClassName());

        // setup runs the lifecycle up to a resumed, visible activity, started with the same intent
        // the fragment sent.
        ActivityController<SerialPortSettingsActivity> controller =
                Robolectric.buildActivity(SerialPortSettingsActivity.class, intent).setup();
        SerialPortSettingsActivity activity = controller.get();
        // the serial devices the finder would list from /dev
        activity.unitEntities.clear();
        // With exactly these two entries, row 0 is ttyS1 and row 1 is ttyS3.
        activity.unitEntities.add(new UnitEntity(0, 0, "/dev/ttyS1"));
        activity.unitEntities.add(new UnitEntity(0, 0, "/dev/ttyS3"));

        activity.findViewById(R.id.llControlBoardSerialPort).performClick();
        idle();
        // The popup is not part of the activity's views; the application shadow records the latest
        // PopupWindow shown, which is how its RecyclerView is reached.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = popup.getContentView().findViewById(R.id.recyclerView);
        // getChildAt(1) is the second laid-out row, ttyS3; a touch sequence is sent instead of
        // performClick, since rows are picked through the list's touch listener.
        tap(list, list.getChildAt(1));
        assertEquals("/dev/ttyS3", ((TextView) activity.findViewById(R.id.tvControlBoardSerialPort)).getText().toString());

        activity.findViewById(R.id.tvFinish).performClick();
        idle(); // lets ButterKnife's click guard open again for the next test
        assertTrue(activity.isFinishing());
        LocalConfigManager.getInstance().setClientConfig();
        assertEquals("/dev/ttyS3", LocalConfigManager.getInstance().getLocalConfigEntity().getControlBoardSerialPort());
        // Runs the rest of the lifecycle so the activity does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void settingsPasswordOfTheLocalConfigurationOpensSerialPorts() {
        StoragePaths.useAppDir(folder.getRoot().getAbsolutePath());
        LocalConfigManager.getInstance().setClientConfig();
        // Changes the password on the loaded entity before the fragment is opened, so the keypad
        // check compares against 424242.
        LocalConfigManager.getInstance().getLocalConfigEntity().setSettingsPassword("424242");
        try {
            FragmentActivity host = openSysSettings();
            enter(host, "424242");
            Intent intent = shadowOf(host).getNextStartedActivity();
            assertEquals(SerialPortSettingsActivity.class.getName(), intent.getComponent().getClassName());
        } finally {
            // LocalConfigManager is a singleton, so the changed password would otherwise carry
            // over into later tests in the same process.
            LocalConfigManager.getInstance().setDefaultConfigEntity();
        }
    }

    private static FragmentActivity openSysSettings() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its views can be found on the next line.
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new SysSettingsFragment()).commitNow();
        host.findViewById(R.id.ivSerialPort).performClick();
        idle();
        return host;
    }

    /**
     * Each digit indexes the array by value: '4' minus '0' is 4, giving R.id.tv_four; a non-digit
     * character throws ArrayIndexOutOfBoundsException.
     */
    private static void enter(FragmentActivity host, String digits) {
        int[] keys = {R.id.tv_zero, R.id.tv_one, R.id.tv_two, R.id.tv_three, R.id.tv_four,
                R.id.tv_five, R.id.tv_six, R.id.tv_seven, R.id.tv_eight, R.id.tv_nine};
        for (char c : digits.toCharArray()) {
            host.findViewById(keys[c - '0']).performClick();
        }
        // Enter submits the typed digits, and idle lets the resulting start or rejection run.
        host.findViewById(R.id.tvEnter).performClick();
        idle();
    }

    /** A finger tap on the row, as the list's item touch listener sees it. */
    private static void tap(RecyclerView list, View row) {
        int[] listOnScreen = new int[2];
        int[] rowOnScreen = new int[2];
        list.getLocationOnScreen(listOnScreen);
        row.getLocationOnScreen(rowOnScreen);
        // The row's centre is taken in screen coordinates, then shifted into the list's own
        // coordinates. For example, with the list at (0,100) and a 200×40 row at (0,160), the
        // point (100,180) becomes (100,80).
        float x = rowOnScreen[0] + row.getWidth() / 2f;
        float y = rowOnScreen[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN and UP share one timestamp, a tap with no movement; recycle returns each event
            // to its pool.
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            event.offsetLocation(-listOnScreen[0], -listOnScreen[1]);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /**
     * Runs every task queued on the main looper so far, including ones those tasks post.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
