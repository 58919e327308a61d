package com.torlarex.hardware.l88;

import com.google.gson.Gson;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.torlarex.domain.hardware.DoorListener;
import com.torlarex.domain.hardware.DoorState;
import com.torlarex.domain.hardware.LightBarrierListener;
import com.torlarex.domain.hardware.LightBarrierState;
import com.torlarex.domain.hardware.SensorPort;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Bridges the L88 SDK's status stream to {@link SensorPort}.
 *
 * <ul>
 *   <li><b>Reflection:</b> every sensor getter reads {@code CmdHelper#getPeripheralStatusEntity()}
 *       lazily and returns a safe default while it is {@code null}.
 *   <li><b>Push fan-out:</b> a peripheral-update hook forwards light-barrier state on every frame and
 *       door state only when a value changes.
 *   <li><b>Result frames:</b> {@code onResult} parses the SDK's JSON frames into barcode, QR, firmware,
 *       identity, metal, distance and weight state; unexpected frames go to the diagnostic listener.
 * </ul>
 */
public final class L88SensorAdapter implements SensorPort, ControlCallBack {

    // Metal func codes.
    private static final int FUNC_METAL_STATE_CHANGE = 24120401;
    private static final int FUNC_METAL_REALTIME = 25011102;
    private static final int FUNC_METAL_BASELINE = 25011101;

    /**
     * Eager singleton: the constructor installs the peripheral hook as soon as the class loads,
     * before any listener is set.
     */
    private static final L88SensorAdapter INSTANCE = new L88SensorAdapter();
    private final Gson gson = new Gson();

    private volatile LightBarrierListener barrierListener;
    private volatile DoorListener doorListener;

    /** Latest metal frequency (min/max midpoint of the realtime frame); {@code -1} until measured. */
    private volatile int metalFrequency = -1;
    /** SDK-reported baseline; {@code -1} until seen. */
    private volatile int metalBaseline = -1;
    /** Wall-clock ms of the newest metal frame (realtime, baseline or state change). */
    private volatile long metalLastFrameMs = 0L;
    /** Wall-clock ms of the newest non-zero metal detection + the level from it. */
    private volatile long metalDetectedAtMs = 0L;
    private volatile int metalDetectedValue = 0;

    private volatile int distanceLeftMm = -1;
    private volatile int distanceRightMm = -1;
    private volatile int currentWeightGrams = -1;

    // --- peripheral liveness ---
    private boolean eventHookInstalled = false;
    /** Number of peripheral frames received. */
    private final AtomicLong peripheralFrames = new AtomicLong();                             // >0 ⇒ ≥1 frame received
    /** Wall-clock ms of the newest peripheral frame — drives {@link #isControlBoardAlive(long)}. */
    private volatile long peripheralLastFrameMs = 0L;
    /** Counts down once on the first peripheral frame — lets {@link #awaitFirstStatus(long)} block
     *  until the control board has spoken. Never reset. */
    private final CountDownLatch firstPeripheralFrame = new CountDownLatch(1);
    /** Edge-trigger snapshot for door state — only fire {@link DoorListener#onDoors} when a value
     *  actually flips. */
    private boolean pUpperClosed, pUpperLocked, pLowerClosed, pLowerLocked, pBack, pCompactor;
    /**
     * The first frame seen after a door listener is attached only primes the snapshot and never
     * fires onDoors.
     */
    private boolean doorSnapInit = false;

    // L88-specific callbacks.
    private volatile Consumer<BarcodeRead> barcodeListener;   // -66 barcode frames
    private volatile IntConsumer firmwareListener;            // firmware-update verdict func codes
    private volatile Consumer<String> qrListener;             // 0x76 QR code
    /** Identity reply (func 33): "version|machine id". */
    private volatile String firmwareVersion;
    private volatile String machineId;
    /** Per-scanner firmware versions (func -70, keyed by box code). */
    private volatile String scanFirmwareA;
    private volatile String scanFirmwareB;

    /** Weight frame counter. */
    private volatile long weightFrames;

    private volatile Consumer<String> diagnosticListener;

    private L88SensorAdapter() {
        // Hooking here means liveness counters start counting even if no listener is ever
        // registered.
        installEventHook();
    }

    public void setBarcodeListener(Consumer<BarcodeRead> l) { this.barcodeListener = l; }
    public void setQrListener(Consumer<String> l) { this.qrListener = l; }
    public void setFirmwareListener(IntConsumer l) { this.firmwareListener = l; }
    public void setDiagnosticListener(Consumer<String> l) { this.diagnosticListener = l; }
    private void diag(String s) {
        Consumer<String> l = diagnosticListener;
        // Listener exceptions are swallowed so a failing diagnostic sink cannot abort frame
        // handling.
        if (l != null) try { l.accept(s); } catch (Throwable ignored) {}
    }

    public static L88SensorAdapter get() { return INSTANCE; }

    /** Latest peripheral status entity from the SDK; {@code null} until the first push. */
    private PeripheralStatusEntity status() {
        return CmdHelper.getInstance().getPeripheralStatusEntity();
    }

    public boolean hasStatus() {
        return peripheralFrames.get() > 0;
    }

    /** Has the control board pushed a peripheral frame within {@code maxAgeMs}? */
    public boolean isControlBoardAlive(long maxAgeMs) {
        long last = peripheralLastFrameMs;
        // A last value of 0 means no frame yet, so the board is reported dead until the first push
        // regardless of maxAgeMs.
        return last > 0 && (System.currentTimeMillis() - last) <= maxAgeMs;
    }

    /** Total control-board peripheral frames received. */
    public long peripheralFrameCount() { return peripheralFrames.get(); }

    /**
     * Blocks until the control board has pushed at least one peripheral frame, or {@code timeoutMs} elapses.
     * Returns true once a frame has arrived.
     */
    public boolean awaitFirstStatus(long timeoutMs) {
        if (hasStatus()) return true;
        // The latch is never reset, so after the first frame this returns true immediately
        // forever, even if the board later goes silent.
        try { return firstPeripheralFrame.await(timeoutMs, TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return hasStatus(); }
    }

    // ---- sensor reflection ------------------------------------------------

    @Override public boolean isLightSensor1Active() { PeripheralStatusEntity e = status(); return e != null && e.isLightSensor1Activated(); }
    @Override public boolean isLightSensor2Active() { PeripheralStatusEntity e = status(); return e != null && e.isLightSensor2Activated(); }
    @Override public boolean isLightSensor3Active() { PeripheralStatusEntity e = status(); return e != null && e.isLightSensor3Activated(); }
    @Override public boolean isLightSensor4Active() { PeripheralStatusEntity e = status(); return e != null && e.isLightSensor4Activated(); }

    @Override public int getLightSensorActivationCount(int id) {
        PeripheralStatusEntity e = status();
        // Without a status entity every count reads 0, and ids outside 1 to 4 also read 0.
        if (e == null) return 0;
        switch (id) {
            case 1: return e.getLightSensor1ActivationCount();
            case 2: return e.getLightSensor2ActivationCount();
            case 3: return e.getLightSensor3ActivationCount();
            case 4: return e.getLightSensor4ActivationCount();
            default: return 0;
        }
    }

    @Override public void setLightBarrierListener(LightBarrierListener l) {
        this.barrierListener = l;
        // Re-installing is a no-op after the first call; the hook reads the volatile listener
        // field on each frame.
        installEventHook();
    }

    @Override public void setDoorListener(DoorListener l) {
        this.doorListener = l;
        installEventHook();
    }

    /** Subscribes once to the SDK's per-frame peripheral push. */
    private void installEventHook() {
        // The flag is a plain boolean; it is only touched in the constructor and listener setters,
        // which guard against double subscription.
        if (eventHookInstalled) return;
        CmdHelper.getInstance().setPeripheralUpdateListener(this::onPeripheralUpdated);
        eventHookInstalled = true;
    }

    /** Fires once per parsed control-board frame; updates liveness and fans state out to listeners. */
    private void onPeripheralUpdated(PeripheralStatusEntity e) {
        if (e == null) return;
        // Liveness is updated before listener fan-out so a throwing listener cannot stall
        // isControlBoardAlive.
        peripheralFrames.incrementAndGet();
        peripheralLastFrameMs = System.currentTimeMillis();
        firstPeripheralFrame.countDown();
        try {
            LightBarrierListener bl = this.barrierListener;
            if (bl != null) {
                // Index 0 holds sensor 1 and index 3 holds sensor 4, matching the getter ids.
                boolean[]  tr = new boolean[]  { e.isLightSensor1Activated(),         e.isLightSensor2Activated(),         e.isLightSensor3Activated(),         e.isLightSensor4Activated()         };
                int[]      cn = new int[]      { e.getLightSensor1ActivationCount(),  e.getLightSensor2ActivationCount(),  e.getLightSensor3ActivationCount(),  e.getLightSensor4ActivationCount()  };
                bl.onLightBarriers(new LightBarrierState(tr, cn));
            }

            DoorListener dl = this.doorListener;
            if (dl != null) {
                boolean uC = e.isUpperDoorClosed();
                boolean uL = e.isUpperDoorLocked();
                boolean lC = e.isLowerDoorClosed();
                boolean lL = e.isLowerDoorLocked();
                boolean bd = e.isBackDoorStatus();
                boolean cm = e.isCompactorPlaced();
                // Example: if only the back door flips from false to true, changed is true and one
                // DoorState is delivered with all six current values.
                boolean changed = !doorSnapInit
                        || uC != pUpperClosed || uL != pUpperLocked
                        || lC != pLowerClosed || lL != pLowerLocked
                        || bd != pBack        || cm != pCompactor;
                // The snapshot is refreshed on every frame so the next comparison is against the
                // latest values.
                pUpperClosed = uC; pUpperLocked = uL; pLowerClosed = lC; pLowerLocked = lL; pBack = bd; pCompactor = cm;
                // Requiring doorSnapInit suppresses the initial event; the first frame only
                // establishes the baseline.
                if (changed && doorSnapInit) dl.onDoors(new DoorState(uC, uL, lC, lL, bd, cm));
                doorSnapInit = true;
            }
        } catch (Throwable ignored) { /* never let client errors propagate into the SDK callback thread */ }
    }

    @Override public boolean isLowerDoorClosed() { PeripheralStatusEntity e = status(); return e != null && e.isLowerDoorClosed(); }
    @Override public boolean isLowerDoorLocked() { PeripheralStatusEntity e = status(); return e != null && e.isLowerDoorLocked(); }
    @Override public boolean isUpperDoorClosed() { PeripheralStatusEntity e = status(); return e != null && e.isUpperDoorClosed(); }
    @Override public boolean isUpperDoorLocked() { PeripheralStatusEntity e = status(); return e != null && e.isUpperDoorLocked(); }
    @Override public boolean isBackDoorStatus() { PeripheralStatusEntity e = status(); return e != null && e.isBackDoorStatus(); }
    @Override public boolean isCompactorPlaced() { PeripheralStatusEntity e = status(); return e != null && e.isCompactorPlaced(); }
    @Override public boolean isDistanceLeftStatus() { PeripheralStatusEntity e = status(); return e != null && e.isDistanceLeftStatus(); }
    @Override public boolean isDistanceRightStatus() { PeripheralStatusEntity e = status(); return e != null && e.isDistanceRightStatus(); }
    @Override public boolean isWeightStatus() { PeripheralStatusEntity e = status(); return e != null && e.isWeightStatus(); }
    @Override public int getMetalFrequency() { return metalFrequency; }
    /**
     * Level of the latest non-zero metal detection if it landed at/after {@code sinceMs}, else 0.
     */
    public int metalDetectedSince(long sinceMs) {
        // Example: a detection at 1000 ms with level 40 gives 40 for sinceMs 900 and 0 for sinceMs
        // 1100.
        return metalDetectedAtMs >= sinceMs ? metalDetectedValue : 0;
    }

    /** SDK-reported metal baseline, or {@code -1} until seen. */
    public int metalBaseline() { return metalBaseline; }

    /** True if any metal frame arrived within {@code maxAgeMs}. */
    public boolean isMetalBoardAlive(long maxAgeMs) {
        long last = metalLastFrameMs;
        return last > 0 && (System.currentTimeMillis() - last) <= maxAgeMs;
    }
    @Override public int getDistanceLeftMm() { return distanceLeftMm; }
    @Override public int getDistanceRightMm() { return distanceRightMm; }

    /** Asks the control board for its identity; the reply arrives as a func 33 frame
     *  ({@link #machineId} / {@link #firmwareVersion}). */
    public void requestIdentity() {
        RvmHelper.getInstance().getDevIdAndEnableEntrance(false, false, 0, 0);
    }

    /** Last machine id from the identity reply; {@code null} until seen. */
    public String machineId() { return machineId; }

    /** Last control-board firmware version from the identity reply; {@code null} until seen. */
    public String firmwareVersion() { return firmwareVersion; }

    /** Firmware version of scan board B for {@code scanBox == 2}, otherwise of scan board A;
     *  {@code null} until reported. */
    public String scanFirmwareVersion(int scanBox) {
        // Any box other than 2, including 0 or 1, selects scan board A.
        return scanBox == 2 ? scanFirmwareB : scanFirmwareA;
    }

    @Override public void requestDistance() {
        // Query both distance sensors (1 = left, 2 = right).
        RvmHelper.getInstance().getDistanceByDId(1);
        RvmHelper.getInstance().getDistanceByDId(2);
    }

    @Override public int getCurrentWeightGrams() { return currentWeightGrams; }

    /** Total accepted weight frames received. */
    public long weightFrameCount() { return weightFrames; }

    @Override public void requestWeight() {
        RvmHelper.getInstance().getWeightByWId(1);
    }
    // ---- onResult: L88-specific status frames (metal, distance, weight) ----

    @Override public void onResult(String jsonMessage) {
        // Null or empty frames are dropped silently, without a diagnostic.
        if (jsonMessage == null || jsonMessage.isEmpty()) return;
        CmdResultEntity r;
        try { r = gson.fromJson(jsonMessage, CmdResultEntity.class); }
        catch (Exception e) { diag("frame parse-fail: " + jsonMessage); return; }
        if (r == null) { diag("frame null after parse: " + jsonMessage); return; }

        // Firmware-update verdicts are forwarded by func code and never routed through the branches below.
        if (isFirmwareVerdict(r.getFunc_code())) {
            IntConsumer fl = this.firmwareListener;
            // Verdicts pass only the func code; value, box and raw data are not forwarded.
            if (fl != null) try { fl.accept(r.getFunc_code()); } catch (Throwable ignored) {}
            return;
        }
        // Every branch below needs a value.
        if (r.getValue() == null) { diag("frame null-value func=" + r.getFunc_code() + " box=" + r.getBox_code() + " raw=" + r.getRaw_data()); return; }

        int func = r.getFunc_code();
        // Scan-board firmware version.
        if (func == -70) {
            String ver = r.getValue().trim();
            // BoxCode 2 is scan board B; anything else is scan board A.
            if (r.getBox_code() == 2) scanFirmwareB = ver;
            else scanFirmwareA = ver;
            return;
        }
        // Identity reply: "version|machine id".
        if (func == 33) {
            // Example: "V1.2|M001" sets version "V1.2" and id "M001"; a value without a pipe
            // leaves both unchanged.
            String[] p = r.getValue().split("\\|");
            if (p.length >= 2) {
                firmwareVersion = p[0].trim();
                machineId = p[1].trim();
            }
            return;
        }
        if (func == -66) {
            Consumer<BarcodeRead> bl = this.barcodeListener;
            if (bl != null) try {
                // The barcode listener runs on the SDK callback thread; its exceptions are
                // swallowed.
                bl.accept(new BarcodeRead(r.getValue().trim(), r.getBox_code(), r.getPassage_num(),
                        r.getStatus(), func, r.getRaw_data()));
            } catch (Throwable ignored) {}
            return;
        }
        if (func == 0x76) {   // QR code
            Consumer<String> ql = this.qrListener;
            if (ql != null) try { ql.accept(r.getValue().trim()); } catch (Throwable ignored) {}
            return;
        }
        // Metal realtime: Desc = "minFreq|maxFreq|baseline". Live frequency is the midpoint; a positive
        // baseline updates {@link #metalBaseline}.
        if (func == FUNC_METAL_REALTIME) {
            metalLastFrameMs = System.currentTimeMillis();
            int[] p = splitInts(r.getDesc(), 3);
            if (p != null) {
                // Example: "4000|4200|3900" gives a frequency of 4100 and a baseline of 3900; a
                // baseline of 0 or less keeps the old one.
                metalFrequency = (p[0] + p[1]) / 2;
                if (p[2] > 0) metalBaseline = p[2];
            }
            return;
        }
        // Metal baseline: Value = "baseline|second field"; a positive first field updates the baseline.
        if (func == FUNC_METAL_BASELINE) {
            // The frame time is recorded even when the payload fails to parse, so a malformed
            // frame still counts for isMetalBoardAlive.
            metalLastFrameMs = System.currentTimeMillis();
            int[] p = splitInts(r.getValue(), 2);
            if (p != null && p[0] > 0) metalBaseline = p[0];
            return;
        }

        int parsed;
        // Metal, distance and weight frames carry a single integer; anything else is reported and
        // dropped.
        try { parsed = Integer.parseInt(r.getValue().trim()); }
        catch (NumberFormatException e) {
            diag("frame non-numeric func=" + func + " box=" + r.getBox_code() + " val=" + r.getValue() + " raw=" + r.getRaw_data());
            return;
        }

        if (func == FUNC_METAL_STATE_CHANGE) {
            metalLastFrameMs = System.currentTimeMillis();
            // Ignore the clear tick (0); remember only real detections with their timestamp.
            if (parsed != 0) { metalDetectedValue = parsed; metalDetectedAtMs = metalLastFrameMs; diag("metal detected: " + parsed); }
        } else if (func == 87) {
            // Distance: BoxCode 1 = left, 2 = right.
            if (r.getBox_code() == 1) distanceLeftMm = parsed;
            else if (r.getBox_code() == 2) distanceRightMm = parsed;
        } else if (func == 3 || func == 86) {
            // Weight frames above 1,000,000 are ignored.
            if (parsed <= 1_000_000) {
                this.currentWeightGrams = parsed;
                // weightFrames is a volatile long incremented without locking; this is only atomic
                // when frames arrive on a single thread.
                weightFrames++;
            }
        }
    }

    /**
     * Splits a pipe-joined numeric string into exactly {@code count} ints, or null if the shape is off
     * or a part is not a number. Trims whitespace.
     */
    private static int[] splitInts(String desc, int count) {
        if (desc == null) return null;
        String[] p = desc.split("\\|");
        // Extra or missing parts reject the whole string; "1|2|" splits to two parts, since
        // trailing empty parts are removed.
        if (p.length != count) return null;
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            try { out[i] = Integer.parseInt(p[i].trim()); } catch (NumberFormatException e) { return null; }
        }
        return out;
    }

    /** True for the firmware-update verdict func codes. */
    private static boolean isFirmwareVerdict(int func) {
        // Checked before the null-value guard, so verdict frames are forwarded even without a
        // value.
        return func == 2026032314 || func == 2023092701 || func == 2023092702;
    }

    // ---- unused CallBack methods ------------------------------------------

    @Override public void onDeviceStatusResult(int code, String msg) {}
    @Override public void onSaleResult(String msg) {}
}
