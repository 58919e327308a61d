/*
 * Builds the deposit machine for the tests. It sets up serial peers for the control board and
 * scanner A and a Modbus TCP peer whose port goes into the local configuration. It applies the
 * hardware configuration parsed from JSON and runs the start-up steps in order. The deposit loop
 * runs on the thread named ThreadManager-single and sleeps through LoopClock, so its timeouts pass
 * only when the test moves Robolectric's paused clock. tick moves the clock 10 ms and waits for
 * the loop to sleep again, advanceUntil repeats ticks until a condition holds, and awaitReceived
 * waits in real time for what the peers sent. stop ends the loop and shuts down the helper and the
 * peers.
 */
package com.caltevex.velrabex.handler;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.entity.LocalConfigEntity;
import com.caltevex.velrabex.handler.enums.Processing;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DatabaseUtil;
import standin.serial.ControlBoardPeer;
import standin.serial.ModbusTcpPeer;

/**
 * The machine of the deposit tests: control board and scanner board A on the serial stand-in, the
 * PLC on a Modbus TCP peer at the address of the local configuration, the machine configuration
 * as the backend sends it, and a clock that only the test moves.
 */
class DepositRig {

    /**
     * The deposit loop (ThreadManager-single) sleeps until the test has moved the machine clock;
     * other threads sleep on the wall clock without moving it. So every timeout of the deposit
     * flow runs on the test's steps alone.
     */
    @Implements(SystemClock.class)
    public static class LoopClock extends ShadowPausedSystemClock {
        /**
         * The paused-clock time at which the loop's current sleep ends; tick reads it to see that
         * the loop has gone back to sleep. It is volatile because the loop thread writes it and
         * the test thread reads it.
         */
        static volatile long loopAsleepUntil;

        @Implementation
        protected static void sleep(long millis) {
            try {
                // Every other thread sleeps in real time and leaves the paused clock alone.
                if (!"ThreadManager-single".equals(Thread.currentThread().getName())) {
                    Thread.sleep(millis);
                    return;
                }
                // Example: at uptime 1000, a sleep(50) sets until to 1050. The loop then waits in
                // 1 ms real sleeps until five 10 ms ticks have moved the clock to 1050.
                long until = uptimeMillis() + millis;
                loopAsleepUntil = until;
                while (uptimeMillis() < until) {
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and returns at once, so an interrupted loop thread does
                // not wait for the clock.
                Thread.currentThread().interrupt();
            }
        }
    }

    final ControlBoardPeer board = new ControlBoardPeer("/dev/standin-board");
    final ControlBoardPeer scannerA = new ControlBoardPeer("/dev/standin-scanner-a");
    final ModbusTcpPeer plc;
    private int eyeCounter;

    DepositRig() throws Exception {
        // Created with port 0; the port it reports through getPort goes into the configuration
        // below, so the app connects to this peer.
        plc = new ModbusTcpPeer(0);
        LocalConfigEntity config = LocalConfigManager.getInstance().getLocalConfigEntity();
        config.setPlcHost("127.0.0.1");
        config.setPlcPort(plc.getPort());
        // The deposit flow runs with maintenance mode off.
        ClientConstant.isRunInMaintenanceModel = false;
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // weighing and barcode check on; no blocked-door camera, no AI
        AppConfigHandler.getInstance().setDevConfigEntity(activity, new Gson().fromJson(
                "{\"appViewConfig\":{\"viewLanguages\":[]},\"deviceBoxType\":[],\"hardwareSetting\":"
                        + "{\"barcodeDatabaseVerification\":\"open\",\"qrCodeScanner\":\"open\",\"weighingCell\":\"y\","
                        + "\"checkBlockedDoor\":\"close\",\"multithreading\":\"close\"}}", DevConfigEntity.class), true, true);
        // Waits up to 10 s for the database session; null means it was not ready, and the rig
        // fails.
        assertTrue(DatabaseUtil.getInstance().awaitDaoSession(10_000) != null);
        // the start-up check has ended with a normal machine (L88CheckStatusHandlerTest runs it)
        L88CheckStatusHandler.getInstance().setMachineNormal(true);

        // as L88CheckStatusHandler.initSerialPort and MainActivity do at start-up
        RvmHelper.getInstance().setSerialPortPath(board.getPath(), scannerA.getPath(), "/dev/standin-scanner-b");
        // initDev must return true, or the rig fails at once.
        assertTrue(RvmHelper.getInstance().initDev(activity, 0));
        RvmHelper.getInstance().addControlCallBack(L88LogicHandler.getInstance().getControlCallBack());
        TransactionHandler.getInstance().init(activity);
        L88MotorHandler.getInstance().init(activity);
        L88MotorHandler.getInstance().initModbusTcp();
        // Waits until the motor handler reports its Modbus TCP link to the peer.
        awaitReceived(L88MotorHandler.getInstance()::isModbusTcpConnectStatus);
        // the board's status report: doors closed and locked, bins and compactor in place, belt free
        assertTrue(board.pushStatus());
        // The lower door's closed flag is taken as the sign that the status report arrived.
        awaitReceived(() -> CmdHelper.getInstance().getPeripheralStatusEntity().isLowerDoorClosed());
        // All four eyes off as the starting state; this report is number 1.
        eyes(false, false, false, false);
    }

    /**
     * Stores one barcode record with the given material and weight limits. The other limits are
     * fixed: length 150 to 200, height 60 to 80, and a fee of 0.25.
     */
    static void article(String barcode, String material, int weightMin, int weightMax) {
        BarCodeInfo info = new BarCodeInfo();
        info.setBarcode(barcode);
        info.setMaterial(material);
        info.setWeightMin(weightMin);
        info.setWeightMax(weightMax);
        info.setLengthMin(150);
        info.setLengthMax(200);
        info.setHeightMin(60);
        info.setHeightMax(80);
        info.setDepositFee(0.25);
        DataSourceOperator.getInstance().insertBarCodeInfoToDb(info);
    }

    /** The board reports the photo-eyes; returns once the app holds that state. */
    void eyes(boolean eye1, boolean eye2, boolean eye3, boolean eye4) {
        // ++eyeCounter gives each report a new number, 1, 2, 3 and so on, over the rig's life. The
        // wait tolerates a missing status, and if the requested state equals the one already held,
        // it passes at once.
        assertTrue(board.pushPhotoEyes(eye1, eye2, eye3, eye4, ++eyeCounter));
        awaitReceived(() -> {
            PeripheralStatusEntity s = CmdHelper.getInstance().getPeripheralStatusEntity();
            return s != null && s.isLightSensor1Activated() == eye1 && s.isLightSensor2Activated() == eye2
                    && s.isLightSensor3Activated() == eye3 && s.isLightSensor4Activated() == eye4;
        });
    }

    /** Scanner board A reads a barcode; returns once the app has it buffered. */
    void scan(String barcode) {
        assertTrue(scannerA.pushBarcode(1, barcode));
        // A barcode already pending would satisfy this wait at once.
        awaitReceived(L88LogicHandler.getInstance().getBarcodeHandler()::hasPendingBarcode);
    }

    /**
     * Both overloads return whether the state was reached within 1000 ticks, and neither fails on
     * its own.
     */
    static boolean until(Processing processing) {
        return advanceUntil(() -> L88LogicHandler.getInstance().getProcessing() == processing);
    }

    static boolean until(ClientConstant.WorkFlow workFlow) {
        return advanceUntil(() -> ClientConstant.currentWorkFlow == workFlow);
    }

    /** Runs the loop until it queues a reject of that workflow, then waits for the reject to be taken. */
    static boolean untilRejected(ClientConstant.WorkFlow workFlow) {
        // Either the workflow itself or its name in the error map counts, since a reject may be
        // queued before the switch. The real-time wait then lets the switch happen and fails the
        // test if it never comes. The return value reflects only the first part.
        boolean queued = advanceUntil(() -> ClientConstant.currentWorkFlow == workFlow
                || L88LogicHandler.getInstance().getErrorMessage().containsKey(workFlow.name()));
        awaitReceived(() -> ClientConstant.currentWorkFlow == workFlow);
        return queued;
    }

    /** Starts a transaction and runs it to where the scanner window is open. */
    static void startTransaction() {
        L88LogicHandler.getInstance().startNewTransaction();
        assertTrue(until(ClientConstant.WorkFlow.READY_ONE));
        tick(); // READY_ONE's first tick opens the scan window
    }

    /**
     * Moves the machine clock 10 ms at a time, each step waiting for the deposit loop to run its
     * tick, until the condition holds (at most 10 s of machine time).
     */
    static boolean advanceUntil(BooleanSupplier condition) {
        // At most 1000 ticks of 10 ms, 10 s of machine time. The condition is checked once more at
        // the end, so reaching it on the last tick still counts.
        for (int step = 0; step < 1000 && !condition.getAsBoolean(); step++) {
            tick();
        }
        return condition.getAsBoolean();
    }

    /** One tick of the deposit loop. */
    static void tick() {
        // Moves the paused clock 10 ms and runs the main-looper tasks due in that span.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        long now = SystemClock.uptimeMillis();
        // now is read after the move. If the loop's sleep ends later, say at 1050 with the clock
        // at 1010, the wait passes at once. If the move reached the sleep's end, the wait lasts
        // until the loop has run its tick and begun a new sleep. A loop that has stopped bottle
        // detection also ends the wait, so tick cannot hang after the loop ends.
        awaitReceived(() -> LoopClock.loopAsleepUntil > now || !L88LogicHandler.getInstance().isBottleDetecting());
    }

    /** Waits on the wall clock, with the machine clock held, for what a peer sent to arrive. */
    static void awaitReceived(BooleanSupplier condition) {
        // A real-time limit of 10 s; the final assertTrue fails with "not received in time" if the
        // condition never held. On an interrupt, it keeps the flag and returns without asserting.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        assertTrue("not received in time", condition.getAsBoolean());
    }

    void stop() {
        // Stops the loop first and lets 20 ms of main-looper tasks run. It then clears the deposit
        // data before the serial helper and the peers are shut down.
        L88LogicHandler.getInstance().setBottleDetecting(false);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        L88LogicHandler.getInstance().clearRecycleData();
        RvmHelper.getInstance().deInit(1);
        board.stop();
        scannerA.stop();
        plc.stop();
    }
}
