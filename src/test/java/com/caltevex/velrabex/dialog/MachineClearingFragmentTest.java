/*
 * Drives the cleaning dialog end to end against a ControlBoardPeer on a named serial path, with
 * the backend, PLC, router and cameras pointed at local addresses. The app's storage, the board
 * path and the hosts are set before MainActivity is built, so the activity opens them on start.
 * The waits drain the main looper and sleep in turn, because board frames arrive from the serial
 * side. Control board frames are told apart by their function code: 89 for the lamp and 81 for the
 * doors.
 */
package com.caltevex.velrabex.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.RvmAppStart;
import com.caltevex.velrabex.activity.MainActivity;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.StoragePaths;
import caltevex.velrabex.base.entity.DevConfigEntity;
import standin.serial.ControlBoardPeer;

/**
 * Machine clearing: the cleaner password on the operator keypad opens the cleaning dialog in
 * maintenance mode; its door button unlocks a door on the control board; it steps through its
 * three cleaning steps and the last finish closes it and leaves maintenance mode.
 */
@RunWith(RobolectricTestRunner.class)
public class MachineClearingFragmentTest {

    @BeforeClass
    public static void ownBackendHere() {
        // A system property that points the backend at a local address for every test in the
        // class; it is cleared after the class.
        System.setProperty("rvm.backend", "127.0.0.1:9");
    }

    @AfterClass
    public static void clearOwnBackend() {
        System.clearProperty("rvm.backend");
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cleanerPasswordStepsThroughCleaning() throws Exception {
        // App storage goes under the temporary folder, which the rule deletes after the test.
        StoragePaths.useAppDir(folder.getRoot().getAbsolutePath());
        RvmAppStart.hostServices(RuntimeEnvironment.getApplication());
        ControlBoardPeer board = new ControlBoardPeer("/dev/standin-board");
        // Set before the activity is built, so it opens the peer's path as its control board.
        LocalConfigManager.getInstance().getLocalConfigEntity().setControlBoardSerialPort(board.getPath());
        // the PLC, router and cameras are on this machine
        LocalConfigManager.getInstance().getLocalConfigEntity().setPlcHost("127.0.0.1");
        LocalConfigManager.getInstance().getLocalConfigEntity().setRouterHost("127.0.0.1");
        Arrays.fill(Constants.monitoringIp, "127.0.0.1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // Waits up to 100 rounds of 100 ms for the app to open the board.
        for (int i = 0; i < 100 && !board.isOpen(); i++) {
            idle();
            Thread.sleep(100);
        }
        DevConfigEntity.CleanerSetting setting = new DevConfigEntity.CleanerSetting();
        setting.setCleanerPassword("9753");
        // Set after start, so the keypad check compares what is typed with "9753".
        AppConfigHandler.getInstance().setCleanerSetting(setting);

        // Drops earlier frames, so the lamp and door checks see only frames sent from here on.
        board.clearReceived();
        activity.findViewById(R.id.llDate).performClick();
        idle();
        int[] keys = {R.id.tv_nine, R.id.tv_seven, R.id.tv_five, R.id.tv_three};
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        activity.findViewById(R.id.tvEnter).performClick();
        idle();
        assertTrue(ClientConstant.isRunInMaintenanceModel);
        // The inside lamp lights the machine for the cleaning: its last command is "on".
        for (int i = 0; i < 100 && lampCommands(board).size() < 4; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        List<byte[]> lamp = lampCommands(board);
        assertArrayEquals(new byte[]{1}, ControlBoardPeer.data(lamp.get(lamp.size() - 1)));

        View dialog = null;
        // Keeps the view of the last MachineClearingFragment found; if none is shown, dialog stays
        // null and the next lookup fails.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MachineClearingFragment) {
                dialog = fragment.getView();
            }
        }
        TextView step = dialog.findViewById(R.id.tvQrCodeLogin);
        assertEquals("Step1\nClean Barcode reader", step.getText().toString());
        board.clearReceived();
        tap(dialog.findViewById(R.id.rv_door_control), 1); // unlock the lower door
        // Waits up to 5 s for the first frame with function 81 and compares it whole.
        assertArrayEquals(ControlBoardPeer.frame(81, 19, new byte[]{2}),
                board.awaitFrame(f -> ControlBoardPeer.func(f) == 81, 5000));
        dialog.findViewById(R.id.llFinish).performClick();
        assertEquals("Step2\nClean Conveyor", step.getText().toString());
        dialog.findViewById(R.id.llFinish).performClick();
        assertEquals("Step3\nClean Eye-light", step.getText().toString());
        assertEquals(activity.getString(R.string.finish), ((TextView) dialog.findViewById(R.id.tvFinish)).getText().toString());

        dialog.findViewById(R.id.llFinish).performClick();
        idle();
        // Closing the dialog removes its view from the hierarchy.
        assertNull(dialog.getParent());
        assertFalse(ClientConstant.isRunInMaintenanceModel);
        main.pause().stop().destroy();
        // Called before board.stop(), so the app's side of the serial link is shut down while the
        // peer is still there.
        RvmHelper.getInstance().deInit(1);
        board.stop();
    }

    /** The inside lamp's on/off commands the board has received, oldest first. */
    private static List<byte[]> lampCommands(ControlBoardPeer board) {
        // Frames received since the last clearReceived whose function code is 89, in arrival
        // order.
        return board.received().stream().filter(f -> ControlBoardPeer.func(f) == 89).collect(Collectors.toList());
    }

    /** A finger tap on the grid item, as the grid's item touch listener sees it. */
    private static void tap(RecyclerView grid, int position) {
        // Only laid-out items are found; an item scrolled out of view would give null here.
        View item = grid.getLayoutManager().findViewByPosition(position);
        int[] at = new int[2];
        item.getLocationOnScreen(at);
        int[] gridAt = new int[2];
        grid.getLocationOnScreen(gridAt);
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp, so the grid sees a tap, not a long press.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + item.getWidth() / 2f, at[1] + item.getHeight() / 2f, 0);
            // Moves the point from screen coordinates to grid coordinates; for example, an item
            // centre at (400, 570) in a grid at (100, 400) gives (300, 170).
            event.offsetLocation(-gridAt[0], -gridAt[1]);
            grid.dispatchTouchEvent(event);
            // The event is recycled right after dispatch, because each MotionEvent from obtain
            // must be given back.
            event.recycle();
        }
        // Runs the click handlers the grid posted before the caller checks their effect.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
