package com.caltevex.yyyiotlib.serial.manager.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.serial.ControlBoardPeer;

/**
 * The weighing board through WeighingHelper, and the food-waste machine's main board and LED board
 * through FoodWHelper, on the stand-in lines of their default device paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeighingHelperTest {

    private final ControlBoardPeer board = new ControlBoardPeer("/dev/ttyS4");
    private final IOrtHelper helper = WeighingHelper.getInstance();

    @After
    public void closeBoard() {
        helper.deInit(0);
        board.stop();
    }

    @Test
    public void deInitThenInitDevOpensThePortAgain() {
        assertTrue(helper.initDev(RuntimeEnvironment.getApplication(), 0));
        helper.deInit(0);
        assertTrue(helper.initDev(RuntimeEnvironment.getApplication(), 0));
    }

    @Test
    public void foodWasteDeInitClosesItsPortsAndInitDevOpensThemAgain() {
        ControlBoardPeer led = new ControlBoardPeer("/dev/ttyS3");
        IFoodWHelper foodW = FoodWHelper.getInstance();
        assertTrue(foodW.initDev(RuntimeEnvironment.getApplication(), 1));
        // A send that succeeds here and fails after deInit is how the test sees that the helper
        // had the LED port open and then closed it.
        assertTrue(led.send(new byte[]{0}));
        foodW.deInit(0);
        assertFalse(led.send(new byte[]{0}));
        assertTrue(foodW.initDev(RuntimeEnvironment.getApplication(), 1));
        foodW.deInit(0);
        led.stop();
    }
}
