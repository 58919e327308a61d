package com.caltevex.velrabex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltevex.velrabex.R;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.SystemFuncHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import caltevex.velrabex.base.entity.AdEntity;
import standin.serial.ControlBoardPeer;

/**
 * The maintenance screen's tabs at work: the config tab shows the configuration and refreshes
 * it; a command tapped on the RVM test tab reaches the board as the frame the serial SDK builds
 * for it; the ads tab lists the downloaded ads.
 */
public class Maintenance2ActivityTest extends MaintenanceScreens {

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
}
