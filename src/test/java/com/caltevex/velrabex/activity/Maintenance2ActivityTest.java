package com.caltevex.velrabex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.L88MotorHandler;
import com.caltevex.velrabex.handler.SystemFuncHandler;
import com.caltevex.velrabex.manager.LocalConfigManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import caltevex.velrabex.base.entity.AdEntity;
import standin.serial.ControlBoardPeer;
import standin.serial.ModbusTcpPeer;

/**
 * The maintenance screen's entry and tabs at work: a maintenance QR code read by the board opens
 * it while the machine is not normal; commands tapped on the RVM test tab reach the control
 * board as the frame the serial SDK builds and the PLC as its Modbus write, and a servo fault
 * the PLC reports on entry is reset; the config tab shows the configuration and refreshes it,
 * also after the screen is recreated; the ads tab lists the downloaded ads.
 */
public class Maintenance2ActivityTest extends MaintenanceScreens {

    @Test
    public void maintenanceQrCodeOpensMaintenanceWhileTheMachineIsNotNormal() throws Exception {
        startWithBoard();
        // a maintenance code (type 1): type, status, lock, spare, merchant, expiry, number
        assertTrue(board.pushQrCode("01000000" + "00000001" + "7fffffff" + "303030303030303030303031"));
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && !Maintenance2Activity.class.getName().equals(started.getComponent().getClassName())) {
                started = null;
            }
        }
        assertNotNull(started);
        assertTrue(ClientConstant.isRunInMaintenanceModel);
    }

    @Test
    public void rvmTestTabCommandsReachTheControlBoardAndThePlc() throws Exception {
        ModbusTcpPeer plc = new ModbusTcpPeer(0);
        LocalConfigManager.getInstance().getLocalConfigEntity().setPlcPort(plc.getPort());
        // the PLC reports a servo fault: the general fault coil and the compactor servo's
        plc.setCoil(107, true);
        plc.setCoil(30, true);
        try {
            startWithBoard();
            Maintenance2Activity screen = enterMaintenance();

            View rvmTest = page(screen, 2);
            View doorLocks = rvmTest.findViewById(R.id.cl_door_lock_control);
            assertEquals(screen.getString(R.string.door_control), text(doorLocks, R.id.tvPrintInfoTitle));
            board.clearReceived();
            tap(doorLocks.findViewById(R.id.rvHardWareInfo), 1); // lock lower door
            byte[] frame = board.awaitFrame(f -> ControlBoardPeer.func(f) == 81, 5000);
            assertNotNull(frame);
            assertArrayEquals(ControlBoardPeer.frame(81, 19, new byte[]{2}), frame);
            assertTrue(text(rvmTest, R.id.tv_result_info).contains(screen.getString(R.string.tap_the_door)));

            for (int i = 0; i < 100 && !L88MotorHandler.getInstance().isModbusTcpConnectStatus(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            tap(rvmTest.findViewById(R.id.cl_compressor_control).findViewById(R.id.rvHardWareInfo), 1); // forward
            for (int i = 0; i < 100 && !plc.writes().contains("register 500=1"); i++) {
                Thread.sleep(50);
            }
            assertTrue(plc.writes().toString(), plc.writes().contains("register 500=1")); // compactor action: forward
            // entering maintenance checked the servos and sent the servo fault reset
            for (int i = 0; i < 400 && !plc.writes().contains("coil 110=true"); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertTrue(plc.writes().contains("coil 110=true"));
        } finally {
            plc.stop();
        }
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

        // after a recreate (as a language switch does) the refresh reaches the page shown
        screen = controller.recreate().get();
        config = page(screen, 1);
        configure(35);
        screen.findViewById(R.id.ivRefresh).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("PET: $ 0.35 Cans: $ 0.35", text(config, R.id.tvPriceInfo));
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
}
