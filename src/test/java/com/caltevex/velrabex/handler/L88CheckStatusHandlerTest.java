/*
 * Runs L88CheckStatusHandler's start-up check with no control board on the configured port. It
 * waits, idling the main looper in wall time, until ClientConstant holds
 * MOTHERBOARD_CONNECTION_FAILED. The handler is a process-wide singleton whose check keeps
 * running, so the @After step ends it and waits for isCheckEnd. It then resets the camera status
 * that later tests read.
 */
package com.caltevex.velrabex.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.entity.LocalConfigEntity;
import com.caltevex.velrabex.manager.LocalConfigManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.pocvideo.ipcutil.MonitorDisplayManager;

/**
 * Start-up check of the RVM: checkMachineStatus opens the boards on the configured serial ports
 * and runs the self-test; a control board that does not answer is reported as a fault.
 */
@RunWith(RobolectricTestRunner.class)
public class L88CheckStatusHandlerTest {

    @BeforeClass
    public static void pointAddressesHere() {
        // Gives clients a backend host before anything in the class reads the setting.
        System.setProperty("rvm.backend", "127.0.0.1:9");
    }

    @After
    public void stopCheck() throws Exception {
        // maintenance mode ends the self-test loop; found cameras end the camera search
        ClientConstant.isRunInMaintenanceModel = true;
        // Marking every camera as found ends the camera search.
        Arrays.fill(MonitorDisplayManager.getInstance().MONITOR_STATUS, true);
        // Allows up to 60 s of wall time, because the item under way finishes before the check
        // notices it should stop.
        long end = System.currentTimeMillis() + 60_000; // the item under way finishes first
        // Each pass runs posted main-looper work and then sleeps 100 ms, so the check's own
        // threads get time to reach the end.
        while (!L88CheckStatusHandler.getInstance().isCheckEnd() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertTrue(L88CheckStatusHandler.getInstance().isCheckEnd());
        // no camera is here: later tests must not take snapshots from it
        Arrays.fill(MonitorDisplayManager.getInstance().MONITOR_STATUS, false);
    }

    @Test
    public void missingControlBoardIsReportedAsFault() throws Exception {
        Arrays.fill(Constants.monitoringIp, "127.0.0.1");
        LocalConfigEntity config = LocalConfigManager.getInstance().getLocalConfigEntity();
        config.setControlBoardSerialPort("/dev/standin-board");
        config.setBarScannerBoardSerialPort("/dev/standin-scanner-a");
        config.setBarScannerBoardSerialPort2("/dev/standin-scanner-b");
        config.setPlcHost("127.0.0.1");
        // Leaves the MAC address empty for this run.
        Constants.MAC_ADDRESS = "";
        // Must be false here; the @After step shows that maintenance mode ends the self-test loop.
        ClientConstant.isRunInMaintenanceModel = false;
        // A plain FragmentActivity is enough as the host passed to checkMachineStatus.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        L88CheckStatusHandler.getInstance().checkMachineStatus(activity);

        long end = System.currentTimeMillis() + 60_000;
        // The fault code is a static written by the check. It is polled at 100 ms intervals, for
        // at most about 600 passes.
        while (ClientConstant.MACHINE_FAULT_CODE != ClientConstant.FaultCode.MOTHERBOARD_CONNECTION_FAILED
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals(ClientConstant.FaultCode.MOTHERBOARD_CONNECTION_FAILED, ClientConstant.MACHINE_FAULT_CODE);
    }
}
