package com.caltevex.velrabex.activity;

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
import com.caltevex.velrabex.entity.LocalConfigEntity;
import com.caltevex.velrabex.fragment.ViewPagerAdapter;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.StoragePaths;
import caltevex.velrabex.base.entity.DevConfigEntity;
import standin.serial.ControlBoardPeer;

/**
 * The maintenance screen entered from the running main screen, with the control board on its
 * serial line and the own backend, PLC, router and cameras pointed at this machine.
 */
@RunWith(RobolectricTestRunner.class)
abstract class MaintenanceScreens {

    /**
     * A fresh folder for each test, used as the app's storage directory, so files from one test do
     * not reach the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only by startWithBoard; tearDown and configure use it without a null check, so every
     * test must call startWithBoard first.
     */
    ActivityController<MainActivity> main;
    /**
     * Stays null in tests that never enter maintenance; tearDown checks for that.
     */
    ActivityController<Maintenance2Activity> controller;
    ControlBoardPeer board;

    @BeforeClass
    public static void ownBackendHere() {
        // Set once before any test in the class and removed after the last one.
        System.setProperty("rvm.backend", "127.0.0.1:9");
    }

    @AfterClass
    public static void clearOwnBackend() {
        System.clearProperty("rvm.backend");
    }

    @After
    public void tearDown() {
        // Tears down in reverse order: the maintenance screen, the main screen, the serial helper
        // for port 1, the board peer, then the maintenance flag.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        main.pause().stop().destroy();
        RvmHelper.getInstance().deInit(1);
        board.stop();
        ClientConstant.isRunInMaintenanceModel = false; // as the next start finds it
    }

    /** The main screen's start-up check opens the board configured in the local settings. */
    void startWithBoard() throws InterruptedException {
        // Storage is redirected before the host services start, so they use the temporary folder.
        StoragePaths.useAppDir(folder.getRoot().getAbsolutePath());
        RvmAppStart.hostServices(RuntimeEnvironment.getApplication());
        board = new ControlBoardPeer("/dev/standin-board");
        // the machine's boards, PLC, router and cameras are on this machine
        LocalConfigEntity local = LocalConfigManager.getInstance().getLocalConfigEntity();
        // The board peer's path replaces the configured serial port, so the start-up check opens
        // the peer.
        local.setControlBoardSerialPort(board.getPath());
        local.setPlcHost("127.0.0.1");
        local.setRouterHost("127.0.0.1");
        Arrays.fill(Constants.monitoringIp, "127.0.0.1");
        // Building the main activity starts the check that opens the board.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 100 × 100 ms = 10 s for the port to open, idling the main looper on each
        // pass, then asserts that it opened.
        for (int i = 0; i < 100 && !board.isOpen(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertTrue(board.isOpen());
    }

    /** The operator enters maintenance (the login sets maintenance mode, then opens the screen). */
    Maintenance2Activity enterMaintenance() {
        // The flag is set before the activity is built, so the screen starts in maintenance mode.
        ClientConstant.isRunInMaintenanceModel = true;
        controller = Robolectric.buildActivity(Maintenance2Activity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    static View page(Maintenance2Activity screen, int tab) {
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        // Idling lets the tab selection reach the pager before its fragment's view is read.
        ShadowLooper.idleMainLooper();
        ViewPager2 pager = screen.findViewById(R.id.viewPager);
        return ((ViewPagerAdapter) pager.getAdapter()).getFragment(tab).getView();
    }

    /** A finger tap on the grid item, as the grid's item touch listener sees it. */
    static void tap(RecyclerView grid, int position) {
        // Works only for positions the layout manager has laid out; other positions give no view.
        View item = grid.getLayoutManager().findViewByPosition(position);
        int[] at = new int[2];
        item.getLocationOnScreen(at);
        int[] gridAt = new int[2];
        grid.getLocationOnScreen(gridAt);
        // The centre is taken in screen coordinates and then shifted by the grid's screen origin.
        // An item at (100, 250) that is 80×40, in a grid at (20, 200), is tapped at (120, 70) in
        // grid coordinates.
        float x = at[0] + item.getWidth() / 2f;
        float y = at[1] + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP carry the same time, so the listener sees a quick tap, not a long press.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            event.offsetLocation(-gridAt[0], -gridAt[1]);
            grid.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The machine's configuration as the own backend sends it: language and two bins. */
    void configure(int price) {
        // The JSON uses unquoted names and single quotes, which Gson's lenient reading accepts.
        // Both bins get the same price, probe height 80 and box height 70.
        AppConfigHandler.getInstance().setDevConfigEntity(main.get(), new Gson().fromJson(
                "{appViewConfig:{viewLanguages:[{languageCode:'en-US',languageName:'English'}]},deviceBoxType:["
                        + "{boxCode:'B1',probeHeight:80,boxHeight:70,typeList:[{name:'PET',price:" + price + "}]},"
                        + "{boxCode:'B2',probeHeight:80,boxHeight:70,typeList:[{name:'Cans',price:" + price + "}]}]}",
                DevConfigEntity.class), true, false);
    }

    static String text(View parent, int id) {
        // Fails with ClassCastException if the view found is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
