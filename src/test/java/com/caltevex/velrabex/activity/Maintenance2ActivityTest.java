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
import com.caltevex.velrabex.entity.LocalConfigEntity;
import com.caltevex.velrabex.fragment.ViewPagerAdapter;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.SystemFuncHandler;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.After;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.StoragePaths;
import caltevex.velrabex.base.entity.AdEntity;
import caltevex.velrabex.base.entity.DevConfigEntity;
import standin.serial.ControlBoardPeer;

/**
 * The maintenance screen's tabs at work, entered from the running main screen with the control
 * board on its serial line: the status tab shows the device, its bins and the board's live
 * sensors; the config tab shows the configuration and refreshes it; a command tapped on the RVM
 * test tab reaches the board as the frame the serial SDK builds for it; the ads tab lists the
 * downloaded ads.
 */
@RunWith(RobolectricTestRunner.class)
public class Maintenance2ActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> main;
    private ActivityController<Maintenance2Activity> controller;
    private ControlBoardPeer board;

    @BeforeClass
    public static void ownBackendHere() {
        System.setProperty("rvm.backend", "127.0.0.1:9");
    }

    @AfterClass
    public static void clearOwnBackend() {
        System.clearProperty("rvm.backend");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        main.pause().stop().destroy();
        RvmHelper.getInstance().deInit(1);
        board.stop();
    }

    /** The main screen's start-up check opens the board configured in the local settings. */
    private void startWithBoard() throws InterruptedException {
        StoragePaths.useAppDir(folder.getRoot().getAbsolutePath());
        RvmAppStart.hostServices(RuntimeEnvironment.getApplication());
        board = new ControlBoardPeer("/dev/standin-board");
        // the machine's boards, PLC, router and cameras are on this machine
        LocalConfigEntity local = LocalConfigManager.getInstance().getLocalConfigEntity();
        local.setControlBoardSerialPort(board.getPath());
        local.setPlcHost("127.0.0.1");
        local.setRouterHost("127.0.0.1");
        Arrays.fill(Constants.monitoringIp, "127.0.0.1");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 100 && !board.isOpen(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertTrue(board.isOpen());
    }

    /** The operator enters maintenance (the login sets maintenance mode, then opens the screen). */
    private Maintenance2Activity enterMaintenance() {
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
        startWithBoard();
        Maintenance2Activity screen = enterMaintenance();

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

    @Test
    public void statusTabShowsDeviceInfoBinsAndLiveSensors() throws Exception {
        startWithBoard();
        configure(25);
        Constants.MAC_ADDRESS = "02:00:00:00:47:11";
        Maintenance2Activity screen = enterMaintenance();

        View status = page(screen, 0);
        assertEquals("02:00:00:00:47:11", text(status, R.id.tvDevMac));
        assertEquals("PET", text(status, R.id.tvBin1));
        assertEquals("Cans", text(status, R.id.tvBin2));
        RecyclerView eyes = status.findViewById(R.id.SensorStatus).findViewById(R.id.rvHardWareInfo);
        assertEquals(screen.getString(R.string.OFF), text(eyes.getChildAt(0), R.id.tvValue));

        assertTrue(board.pushPhotoEyes(true, false, false, false, 1));
        for (int i = 0; i < 100 && !screen.getString(R.string.ON).equals(text(eyes.getChildAt(0), R.id.tvValue)); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(screen.getString(R.string.ON), text(eyes.getChildAt(0), R.id.tvValue));
        assertEquals(screen.getString(R.string.OFF), text(eyes.getChildAt(1), R.id.tvValue));
    }

    @Test
    public void configTabShowsTheConfigurationAndRefreshes() throws Exception {
        startWithBoard();
        configure(25);
        Maintenance2Activity screen = enterMaintenance();

        View config = page(screen, 1);
        assertEquals("800mm", text(config, R.id.tvSensorInstalledHeight));
        assertEquals("PET: $ 0.25 Cans: $ 0.25", text(config, R.id.tvPriceInfo));
        configure(30); // a new configuration from the backend
        screen.findViewById(R.id.ivRefresh).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("PET: $ 0.30 Cans: $ 0.30", text(config, R.id.tvPriceInfo));
    }

    @Test
    public void adsTabListsTheDownloadedAds() throws Exception {
        startWithBoard();
        // an ad the backend listed and the app downloaded
        AdEntity ad = new AdEntity(1, "banner", "http://127.0.0.1:9/ads/summer.png", null);
        ad.setAdvertName("Summer");
        ad.setAdvertType("img");
        BackendRequestHandler.getInstance().getBannerList().add(ad);
        File file = new File(SystemFuncHandler.getInstance().getLocalFilePath(ad.getImgHref()));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        Maintenance2Activity screen = enterMaintenance();

        View ads = page(screen, 3);
        RecyclerView grid = ads.findViewById(R.id.rvPicVideo);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Summer", text(grid.getChildAt(0), R.id.tv_unit_name));
        assertEquals(View.VISIBLE, ads.findViewById(R.id.iv_ad_img).getVisibility());
    }

    /** The machine's configuration as the own backend sends it: language and two bins. */
    private void configure(int price) {
        AppConfigHandler.getInstance().setDevConfigEntity(main.get(), new Gson().fromJson(
                "{appViewConfig:{viewLanguages:[{languageCode:'en-US',languageName:'English'}]},deviceBoxType:["
                        + "{boxCode:'B1',probeHeight:80,boxHeight:70,typeList:[{name:'PET',price:" + price + "}]},"
                        + "{boxCode:'B2',probeHeight:80,boxHeight:70,typeList:[{name:'Cans',price:" + price + "}]}]}",
                DevConfigEntity.class), true, false);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
