/*
 * Takes one known bottle through L88LogicHandler's deposit states using DepositRig, which owns the
 * machine inputs, the PLC and board, and the LoopClock shadow that drives time. Each rig call
 * feeds one input: a barcode, a photo-eye pattern or a weight reading. The following until call
 * waits for the state that input should cause, so the calls must follow the machine's own
 * sequence. At the end it checks TransactionHandler's count and attempt, and the sorter write the
 * PLC received.
 */
package com.caltevex.velrabex.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.handler.enums.Processing;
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
 * Deposit: a transaction started by L88LogicHandler takes a known bottle through the photo-eyes,
 * barcode, weight and sorter; TransactionHandler counts it, and the compactor and sorter
 * commands reach the PLC at the address of the local configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DepositRig.LoopClock.class)
public class L88LogicHandlerDepositTest {

    /**
     * A new rig is built before each test and stopped after it.
     */
    private DepositRig rig;

    @BeforeClass
    public static void pointBackendHere() {
        System.setProperty("rvm.backend", "127.0.0.1:9");
    }

    @Before
    public void startMachine() throws Exception {
        rig = new DepositRig();
    }

    @After
    public void stopMachine() {
        rig.stop();
    }

    @Test
    public void knownBottleInLimitsIsAcceptedAndCounted() {
        // Registers limits of 20 and 40, so the weight of 30 pushed later falls inside them.
        DepositRig.article("5449000000996", "P", 20, 40);
        DepositRig.startTransaction();
        // The transaction is ready only once the PLC has received "register 500=1". A scan before
        // that would arrive too early.
        DepositRig.awaitReceived(() -> rig.plc.writes().contains("register 500=1"));

        rig.scan("5449000000996");
        assertTrue(DepositRig.until(ClientConstant.WorkFlow.PROCESSING));
        // The four flags are the photo-eyes in order, and the bottle moves from eye 1 towards eye
        // 4.
        rig.eyes(true, false, false, false);
        assertTrue(DepositRig.until(Processing.WAIT_LIGHT_SENSOR2));
        rig.eyes(true, true, false, false);
        assertTrue(DepositRig.until(Processing.WAIT_LIGHT_SENSOR3));
        rig.eyes(false, true, true, false);
        assertTrue(DepositRig.until(Processing.WAIT_GET_WEIGHT));
        // Pushes five equal readings of 30. Weighing must finish before the flow moves on, hence
        // the wait on isRunning.
        for (int i = 0; i < 5; i++) {
            rig.board.pushWeight(1, 30);
        }
        DepositRig.awaitReceived(() -> !WeightHandler.getInstance().isRunning());
        assertTrue(DepositRig.until(Processing.NO_AI_WAIT_LIGHT_SENSOR4));
        rig.eyes(false, false, true, true);
        assertTrue(DepositRig.until(Processing.WAIT_LIGHT_SENSOR4_OUT));
        rig.eyes(false, false, false, false);
        // advanceUntil keeps stepping the clock until the bottle has left eye 4 and has been
        // counted.
        assertTrue(DepositRig.advanceUntil(() -> TransactionHandler.getInstance().getCountBottle() == 1));

        // There is exactly one attempt in the transaction, so the first value is this bottle.
        Containers accepted = TransactionHandler.getInstance().getAttempts().values().iterator().next();
        assertEquals("5449000000996", accepted.getBarcode());
        assertEquals("Y", accepted.getAccepted());
        assertEquals(Integer.valueOf(30), Integer.valueOf(accepted.getWeight()));
        // the sorter opened to the left bin (plastic)
        assertTrue(rig.plc.writes().toString(), rig.plc.writes().contains("register 506=1"));
    }
}
