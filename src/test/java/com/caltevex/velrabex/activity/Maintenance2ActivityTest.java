package com.caltevex.velrabex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.RvmAppStart;
import com.caltevex.velrabex.fragment.ViewPagerAdapter;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import caltevex.velrabex.base.common.StoragePaths;
import standin.serial.ControlBoardPeer;

/**
 * The maintenance screen's tabs at work: a command tapped on the RVM test tab reaches the
 * control board as the frame the serial SDK builds for it.
 */
@RunWith(RobolectricTestRunner.class)
public class Maintenance2ActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> main;
    private ActivityController<Maintenance2Activity> controller;
    private ControlBoardPeer board;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
        RvmHelper.getInstance().deInit(1);
        board.stop();
    }

    /**
     * The main screen's start-up check opens the board configured in the local settings; the
     * operator then enters maintenance.
     */
    private Maintenance2Activity openWithBoard() throws InterruptedException {
        StoragePaths.useAppDir(folder.getRoot().getAbsolutePath());
        RvmAppStart.hostServices(RuntimeEnvironment.getApplication());
        board = new ControlBoardPeer("/dev/standin-board");
        LocalConfigManager.getInstance().getLocalConfigEntity().setControlBoardSerialPort(board.getPath());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 100 && !board.isOpen(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertTrue(board.isOpen());
        ClientConstant.isRunInMaintenanceModel = true;
        controller = Robolectric.buildActivity(Maintenance2Activity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static View page(Maintenance2Activity screen, int tab) {
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        ShadowLooper.idleMainLooper();
        ViewPager2 pager = screen.findViewById(R.id.viewPager);
        return ((ViewPagerAdapter) pager.getAdapter()).getFragment(tab).getView();
    }

    /** A finger tap on the grid item, as the grid's item touch listener sees it. */
    private static void tap(RecyclerView grid, int position) {
        View item = grid.getLayoutManager().findViewByPosition(position);
        int[] at = new int[2];
        item.getLocationOnScreen(at);
        int[] gridAt = new int[2];
        grid.getLocationOnScreen(gridAt);
        float x = at[0] + item.getWidth() / 2f;
        float y = at[1] + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            event.offsetLocation(-gridAt[0], -gridAt[1]);
            grid.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rvmTestTabCommandReachesTheControlBoard() throws Exception {
        Maintenance2Activity screen = openWithBoard();

        View rvmTest = page(screen, 2);
        View doorLocks = rvmTest.findViewById(R.id.cl_door_lock_control);
        assertEquals(screen.getString(R.string.door_control),
                ((TextView) doorLocks.findViewById(R.id.tvPrintInfoTitle)).getText().toString());
        RecyclerView grid = doorLocks.findViewById(R.id.rvHardWareInfo);
        board.clearReceived();
        tap(grid, 1); // lock lower door

        byte[] frame = board.awaitFrame(f -> ControlBoardPeer.func(f) == 81, 5000);
        assertNotNull(frame);
        assertArrayEquals(ControlBoardPeer.frame(81, 19, new byte[]{2}), frame);
        assertTrue(((TextView) rvmTest.findViewById(R.id.tv_result_info)).getText().toString()
                .contains(screen.getString(R.string.tap_the_door)));
    }
}
