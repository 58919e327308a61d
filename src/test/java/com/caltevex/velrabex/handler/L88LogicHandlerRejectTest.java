/*
 * Checks four ways a deposit fails in L88LogicHandler. Each test drives the machine through
 * DepositRig up to the failing input and waits for the matching reject workflow. It then checks,
 * through assertRejected, the single recorded attempt and its reason. Every test starts with one
 * known plastic article and an open transaction set up in @Before, so any other barcode is
 * unknown.
 */
package com.caltevex.velrabex.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.handler.enums.Processing;
import com.caltevex.velrabex.handler.logic.RejectReason;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.handler.logic.WeightHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import caltevex.velrabex.base.entity.Containers;

/**
 * The deposit's reject rules: an unknown barcode, a bottle outside its weight limits, a can that the
 * metal detector does not confirm and a bottle that does not reach photo-eye 2 in time are
 * rejected, each with its reject reason, and none is counted as accepted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DepositRig.LoopClock.class)
public class L88LogicHandlerRejectTest {

    private DepositRig rig;

    @BeforeClass
    public static void pointBackendHere() {
        System.setProperty("rvm.backend", "127.0.0.1:9");
    }

    @Before
    public void startMachine() throws Exception {
        rig = new DepositRig();
        // Registers the only known barcode, with limits of 20 and 40.
        DepositRig.article("5449000000996", "P", 20, 40);
        // Opens the transaction before each test, so each test begins at the scan.
        DepositRig.startTransaction();
    }

    @After
    public void stopMachine() {
        rig.stop();
    }

    /**
     * Waits until one rejection has been counted, then checks the only attempt. It expects the
     * barcode, "N" as the accepted flag, the reason in its forPosting form, and zero accepted
     * bottles.
     */
    private static void assertRejected(String barcode, RejectReason reason) {
        assertTrue(DepositRig.advanceUntil(() -> TransactionHandler.getInstance().getCountRejected() == 1));
        Containers rejected = TransactionHandler.getInstance().getAttempts().values().iterator().next();
        assertEquals(barcode, rejected.getBarcode());
        assertEquals("N", rejected.getAccepted());
        assertEquals(reason.forPosting(), rejected.getRejectReason());
        assertEquals(0, TransactionHandler.getInstance().getCountBottle());
    }

    @Test
    public void unknownBarcodeIsRejected() {
        rig.scan("4006381333931");
        // untilRejected waits for the given reject workflow state.
        assertTrue(DepositRig.untilRejected(ClientConstant.WorkFlow.REJECT_QRCODE));
        assertRejected("4006381333931", RejectReason.BARCODE_UNKNOWN);
    }

    @Test
    public void bottleAboveItsWeightLimitIsRejected() {
        rig.scan("5449000000996");
        assertTrue(DepositRig.until(ClientConstant.WorkFlow.PROCESSING));
        rig.eyes(true, false, false, false);
        assertTrue(DepositRig.until(Processing.WAIT_LIGHT_SENSOR2));
        rig.eyes(true, true, false, false);
        assertTrue(DepositRig.until(Processing.WAIT_LIGHT_SENSOR3));
        rig.eyes(false, true, true, false);
        assertTrue(DepositRig.until(Processing.WAIT_GET_WEIGHT));
        for (int i = 0; i < 5; i++) {
            // 41 is one above the upper limit of 40, so the weight check fails.
            rig.board.pushWeight(1, 41);
        }
        DepositRig.awaitReceived(() -> !WeightHandler.getInstance().isRunning());
        assertTrue(DepositRig.untilRejected(ClientConstant.WorkFlow.REJECT_WEIGHT));
        assertRejected("5449000000996", RejectReason.WEIGHT_OUT_OF_RANGE);
    }

    @Test
    public void canWithoutMetalIsRejectedAsMaterialMismatch() {
        // Registers limits of 10 and 20. The weight of 15 is within them, so only the material
        // check can reject this can.
        DepositRig.article("9002490100070", "A", 10, 20);
        rig.scan("9002490100070");
        assertTrue(DepositRig.until(ClientConstant.WorkFlow.PROCESSING));
        rig.eyes(true, false, false, false);
        assertTrue(DepositRig.until(Processing.WAIT_LIGHT_SENSOR2));
        rig.eyes(true, true, false, false);
        assertTrue(DepositRig.until(Processing.WAIT_LIGHT_SENSOR3));
        rig.eyes(false, true, true, false);
        assertTrue(DepositRig.until(Processing.WAIT_GET_WEIGHT));
        for (int i = 0; i < 5; i++) {
            rig.board.pushWeight(1, 15);
        }
        DepositRig.awaitReceived(() -> !WeightHandler.getInstance().isRunning());
        // the metal detector reported nothing: the sorter would take it for a bottle
        assertTrue(DepositRig.untilRejected(ClientConstant.WorkFlow.MATERIAL_FRAUD));
        assertRejected("9002490100070", RejectReason.MATERIAL_MISMATCH);
    }

    @Test
    public void bottleNotReachingPhotoEye2IsRejectedAfterThreeSeconds() {
        rig.scan("5449000000996");
        assertTrue(DepositRig.until(ClientConstant.WorkFlow.PROCESSING));
        rig.eyes(true, false, false, false);
        assertTrue(DepositRig.until(Processing.WAIT_LIGHT_SENSOR2));
        // 250 ticks stand for 2.5 s, which is less than the time allowed for reaching eye 2.
        for (int i = 0; i < 250; i++) {
            DepositRig.tick(); // 2.5 s without photo-eye 2: still waiting
        }
        // Still waiting for eye 2 here shows the timeout has not fired early.
        assertEquals(Processing.WAIT_LIGHT_SENSOR2, L88LogicHandler.getInstance().getProcessing());
        // Keeps advancing past the limit until the timeout rejection appears.
        assertTrue(DepositRig.untilRejected(ClientConstant.WorkFlow.REJECT_OTHER));
        assertRejected("5449000000996", RejectReason.PHOTO_EYE_2_TIMEOUT);
    }
}
