/*
 * Drives one deposit through RvmAlgorithm by submitting input events, then checks the output
 * events it emits and the state it reaches. The setup replaces the timer and door ports from
 * NoHardwarePorts with hand-controlled ones and subscribes an event list before the deposit
 * starts. Timers never fire on their own. A test runs one out with runOut, which removes it from
 * the map and submits TimerFired. The helpers chain the usual sequence: scan, photo eyes, barcode
 * resolution and weight, then vision, metal and the door pass.
 */
package com.torlarex.velrabex.algorithm.deposit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torlarex.velrabex.algorithm.RvmAlgorithm;
import com.torlarex.velrabex.algorithm.host.NoHardwarePorts;
import com.torlarex.velrabex.algorithm.port.DoorPort;
import com.torlarex.velrabex.algorithm.port.Ports;
import com.torlarex.velrabex.algorithm.port.TimerPort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.Material;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.RejectReason;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The deposit rules of {@link DepositStateMachine}, driven through {@link RvmAlgorithm} with the
 * logging ports of {@link NoHardwarePorts} and a timer the test runs out by hand: the weight
 * window, the material check against the metal detector, unknown barcodes, and the fraud verdicts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DepositRulesTest {

    private static final String BARCODE = "4006381333931";
    private static final String OTHER_BARCODE = "5000112637922";

    /**
     * Scheduled timers by key, mapped to their delay. Scheduling a key again replaces its delay.
     * The insertion order lets the failure message in runOut list them in the order they were
     * first set.
     */
    private final Map<String, Long> timers = new LinkedHashMap<>();
    /**
     * Every event emitted since the deposit started, or since a test last cleared the list, in
     * emission order.
     */
    private final List<Event> events = new ArrayList<>();
    private RvmAlgorithm algorithm;
    /**
     * Written only by the door port, so it mirrors whichever door call came last.
     */
    private boolean flapOpen;

    @Before
    public void startADeposit() {
        TimerPort timer = new TimerPort() {
            @Override public void schedule(String key, long delayMillis) { timers.put(key, delayMillis); }
            @Override public void cancel(String key) { timers.remove(key); }
            @Override public void cancelAll() { timers.clear(); }
        };
        DoorPort door = new DoorPort() {
            @Override public void open() { flapOpen = true; }
            @Override public void close() { flapOpen = false; }
        };
        Ports ports = NoHardwarePorts.create(timer);
        // The test's door and timer take the place of those two ports, and every other port comes
        // from NoHardwarePorts.
        algorithm = new RvmAlgorithm(new Ports(ports.conveyor, ports.compactor, door, ports.sorter,
                ports.scale, ports.vision, ports.metalDetector, ports.light, ports.scanner, timer),
                new DepositConfig());
        // Subscribing before DepositStarted captures the events emitted for the start itself.
        algorithm.events().subscribe(events::add);
        algorithm.submit(new InputEvent.DepositStarted());
    }

    private void submit(Event... inputs) {
        for (Event input : inputs) {
            algorithm.submit(input);
        }
    }

    /** The named timer runs out now. */
    private void runOut(String timer) {
        // remove returns null for a key that is not scheduled, so an unset timer fails the test.
        // Removing it also means the same timer cannot be run out twice.
        assertNotNull(timer + " is set: " + timers, timers.remove(timer));
        algorithm.submit(new InputEvent.TimerFired(timer));
    }

    private <T extends Event> T last(Class<T> type) {
        // The search runs from the end, so the most recent event of the type wins. A null result
        // is how tests assert that no such event was emitted.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (type.isInstance(events.get(i))) {
                return type.cast(events.get(i));
            }
        }
        return null;
    }

    private static InputEvent.PhotoEyesChanged eyes(int eye) {
        // A value from 1 to 4 blocks only that eye, and 0 blocks none: eyes(3) gives (false,
        // false, true, false).
        return new InputEvent.PhotoEyesChanged(eye == 1, eye == 2, eye == 3, eye == 4);
    }

    /** A bottle of 10-60 g scanned, in through the eyes, onto the scale. */
    private void scanAndWeigh(int grams) {
        scanAndWeigh(BARCODE, grams);
    }

    private void scanAndWeigh(String barcode, int grams) {
        // The barcode resolves before eye 2 with a 10-60 g window and plastic, so the weight is
        // judged against that window.
        submit(new InputEvent.BarcodeScanned(barcode, "board A"), eyes(1),
                new InputEvent.BarcodeResolved(true, 10, 60, Material.PLASTIC), eyes(2), eyes(3),
                new InputEvent.WeightStable(grams));
    }

    /** Classified as plastic, no metal, the flap open: the bottle passes the door. */
    private void judgeAndPassTheDoor() {
        submit(new InputEvent.VisionClassified(true, Material.PLASTIC), new InputEvent.MetalMeasured(0));
        // The flap may still be open for plastic from the bottle before.
        if (timers.containsKey("doorSettle")) {
            // Running it out only when it is set lets the helper serve both the first bottle and
            // the ones after it.
            runOut("doorSettle");
        }
        // Eye 4 then no eye: the bottle reaches the last eye and clears them all.
        submit(eyes(4), eyes(0));
    }

    @Test
    public void theWeightWindowIsInclusive() {
        // 61 g is one gram over the 60 g maximum. The second bottle sits exactly on the maximum,
        // which shows the upper bound is inclusive.
        scanAndWeigh(61);
        OutputEvent.ContainerRejected rejected = last(OutputEvent.ContainerRejected.class);
        assertNotNull("61 g is over 10-60 g", rejected);
        assertEquals(RejectReason.WEIGHT_MISMATCH, rejected.reason);
        assertEquals(DepositState.WAIT_RETURN, algorithm.state());

        // Sent back out; the next bottle weighs the maximum and goes on to the camera.
        submit(eyes(1), eyes(0));
        // Cleared so that last() sees only the second bottle's events.
        events.clear();
        scanAndWeigh(OTHER_BARCODE, 60);
        assertEquals(null, last(OutputEvent.ContainerRejected.class));
        assertEquals(DepositState.WAIT_VISION, algorithm.state());
    }

    @Test
    public void metalOverrulesTheBarcodesPlastic() {
        scanAndWeigh(30);
        submit(new InputEvent.VisionClassified(true, Material.PLASTIC),
                new InputEvent.MetalMeasured(new DepositConfig().metalThreshold));

        assertEquals(RejectReason.MATERIAL_MISMATCH, last(OutputEvent.ContainerRejected.class).reason);
    }

    @Test
    public void anUnknownBarcodeIsSentBack() {
        submit(new InputEvent.BarcodeScanned(BARCODE, "board A"), eyes(1),
                InputEvent.BarcodeResolved.refused(BARCODE + " is not in the article list"), eyes(2));

        assertEquals(RejectReason.UNKNOWN_BARCODE, last(OutputEvent.ContainerRejected.class).reason);
        assertEquals(DepositState.WAIT_RETURN, algorithm.state());
    }

    @Test
    public void fraudPastTheDoorIsBookedButASecondContainerDoesNotFailThisOne() {
        scanAndWeigh(30);
        judgeAndPassTheDoor();
        assertEquals(DepositState.WAIT_FRAUD_VERDICT, algorithm.state());
        // A HAND verdict rejects with FRAUD and emits no acceptance.
        submit(new InputEvent.FraudVerdict(true, "a hand reached in", InputEvent.FraudVerdict.Kind.HAND));
        assertEquals(RejectReason.FRAUD, last(OutputEvent.ContainerRejected.class).reason);
        assertEquals(null, last(OutputEvent.ContainerAccepted.class));
        // Past the door there is nothing to send back: the next container is awaited.
        assertEquals(DepositState.WAIT_BARCODE, algorithm.state());

        events.clear();
        scanAndWeigh(OTHER_BARCODE, 30);
        judgeAndPassTheDoor();
        // A SECOND_CONTAINER verdict, though flagged true, still lets this bottle be accepted.
        submit(new InputEvent.FraudVerdict(true, "more than one container", InputEvent.FraudVerdict.Kind.SECOND_CONTAINER));
        assertEquals(OTHER_BARCODE, last(OutputEvent.ContainerAccepted.class).barcode);
    }

    @Test
    public void aDmCodeScannedDuringWeighingIsKeptForTheNextContainer() {
        submit(new InputEvent.BarcodeScanned(BARCODE, "board A"), eyes(1),
                new InputEvent.BarcodeResolved(true, 10, 60, Material.PLASTIC), eyes(2), eyes(3));
        assertEquals(DepositState.WAIT_WEIGHT, algorithm.state());
        events.clear();
        // The DM code arrives while the bottle waits on the scale.
        submit(new InputEvent.DmCodeScanned("DM-NEXT"));
        // The list was just cleared, so a lookup request here could only be a new one.
        runOut("barcode");
        assertEquals("no second lookup for the bottle on the scale", null,
                last(OutputEvent.BarcodeLookupRequested.class));

        submit(new InputEvent.WeightStable(30));
        judgeAndPassTheDoor();
        submit(new InputEvent.FraudVerdict(false, "clean"));
        // The accepted bottle carries no DM code, because the scanned one is held for the next
        // container.
        assertEquals(null, last(OutputEvent.ContainerAccepted.class).dmCode);
        // The kept DM code is looked up only once the door close has run out.
        runOut("doorClose");
        assertEquals("DM-NEXT", last(OutputEvent.BarcodeLookupRequested.class).dmCode);
    }

    @Test
    public void finishingTheDepositClosesTheFlap() {
        scanAndWeigh(30);
        judgeAndPassTheDoor();
        submit(new InputEvent.FraudVerdict(false, "clean"));
        assertTrue("the flap is held open after the pass", flapOpen);

        // The customer presses Finish during the hold; a close still pending runs out afterwards.
        submit(new InputEvent.DepositFinished());
        // Finish may itself cancel the close timer, so it is run out only if it is still set.
        if (timers.containsKey("doorClose")) {
            runOut("doorClose");
        }
        assertEquals(DepositState.IDLE, algorithm.state());
        assertFalse("the flap is closed once the deposit is finished", flapOpen);
    }
}
