/*
 * Checks that the maintenance status tab shows the device's MAC address, the bin names from the
 * configuration, the board's photo-eye states and the bin fill levels. It relies on the shared
 * setup in MaintenanceScreens, and the steps must run in order: start the board, load the
 * configuration, set the MAC address, then enter maintenance. Live values are polled by idling the
 * main looper in short sleeps, because they arrive from the serial side rather than in the same
 * call.
 */
package com.caltevex.velrabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.caltevex.velrabex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import caltevex.velrabex.base.common.Constants;

/**
 * The maintenance screen's status tab shows the device, its bins with their fill levels and the
 * board's live sensors.
 * Its own class: the live sensors reach the tab through EventBus on the main thread, which a test
 * run before it in the same process can leave stalled.
 */
public class MachineStatusTabTest extends MaintenanceScreens {

    @Test
    public void statusTabShowsDeviceInfoBinsAndLiveSensors() throws Exception {
        startWithBoard();
        configure(25);
        // Set before the screen is built, so the status tab reads this address when it fills in
        // its fields.
        Constants.MAC_ADDRESS = "02:00:00:00:47:11";
        Maintenance2Activity screen = enterMaintenance();

        // the screen keeps the tab of the last visit until a tab is picked: the operator picks the status tab
        page(screen, 1);
        View status = page(screen, 0);
        assertEquals("02:00:00:00:47:11", text(status, R.id.tvDevMac));
        assertEquals("PET", text(status, R.id.tvBin1));
        assertEquals("Cans", text(status, R.id.tvBin2));
        RecyclerView eyes = status.findViewById(R.id.SensorStatus).findViewById(R.id.rvHardWareInfo);
        // Before any photo-eye message, the first sensor row must read OFF.
        assertEquals(screen.getString(R.string.OFF), text(eyes.getChildAt(0), R.id.tvValue));

        // The last argument is the message counter; this is the board peer's first photo-eye push
        // in this test, so it is 1.
        assertTrue(board.pushPhotoEyes(true, false, false, false, 1));
        // Polls for up to 100 × 50 ms = 5 s. Idling the main looper on each pass lets events
        // posted to the main thread reach the tab.
        for (int i = 0; i < 100 && !screen.getString(R.string.ON).equals(text(eyes.getChildAt(0), R.id.tvValue)); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(screen.getString(R.string.ON), text(eyes.getChildAt(0), R.id.tvValue));
        // Only eye 1 was pushed as on, so the second row must still read OFF.
        assertEquals(screen.getString(R.string.OFF), text(eyes.getChildAt(1), R.id.tvValue));

        // the bins' range finders, read from the RVM test tab, give the fill levels shown here
        board.setDistance(1, 400);
        board.setDistance(2, 100);
        View rvmTest = page(screen, 2);
        // Tapping the first range-finder item asks the board for a reading; the loop below waits
        // until the result text shows bin 2's 100 mm.
        tap(rvmTest.findViewById(R.id.cl_rangefinder).findViewById(R.id.rvHardWareInfo), 0);
        for (int i = 0; i < 100 && !text(rvmTest, R.id.tv_result_info).contains("100mm"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        page(screen, 0);
        // Moves the main looper's clock 1.1 s ahead, so posts delayed by up to that long have run
        // before the fill levels are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("57%", text(status, R.id.tvBin1FillLevel)); // (800 - 400) mm of a 700 mm bin
        // (800 - 100) mm of the 700 mm bin is 700/700, so the level shows 100%.
        assertEquals("100%", text(status, R.id.tvBin2FillLevel));
    }
}
