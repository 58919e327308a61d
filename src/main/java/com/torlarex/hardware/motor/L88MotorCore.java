package com.torlarex.hardware.motor;

import com.torlarex.hardware.log.HwLog;
import com.zgkxzx.modbus4And.requset.ModbusParam;
import com.zgkxzx.modbus4And.requset.ModbusReq;
import com.zgkxzx.modbus4And.requset.OnRequestBack;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Motor + PLC facade over the Modbus-TCP master.
 *
 * <p><b>Connection model:</b> the Modbus channel is opened from {@link #init()},
 * retrying up to six times, three seconds apart, if the PLC isn't up yet.
 * {@link #shutdown()} closes the channel. Every motor control call here just
 * checks the {@link #connected} flag and writes directly.
 */
public final class L88MotorCore {

    // ===== PLC Modbus-TCP endpoint ========================================
    private static final String HOST = "192.168.2.88";
    private static final int PORT = 502;
    /** The PLC address in use: the fixed one unless {@link #setAddress} names another. */
    private static volatile String host = HOST;
    private static volatile int port = PORT;

    private static final int SLAVE = 1;

    // ===== Register / coil map ============================================
    private static final int REG_CONVEYOR = 502;
    private static final int REG_COMPACTOR = 500;
    private static final int REG_SORTER = 506;

    /** Holding register written to return the sorter servo to zero. */
    private static final int REG_SORTER_ZERO = 113;
    /** Coil driving the door servo. */
    private static final int REG_DOOR_SERVO = 29;

    /** Holding register read for the sorter servo's fault code. */
    private static final int REG_SORTER_FAULT_CODE = 0x141E;

    private static final int COIL_SORTER_FAULT = 0x001F;
    private static final int COIL_CONFIRM_SORTER_ZERO = 0x0015;
    private static final int COIL_COMPACTOR_ALARM = 0x012C;
    private static final int COIL_SORTER_ALARM = 0x012D;
    private static final int COIL_SERVO_RESET_FAULT = 0x006E;

    // ===== Timeouts =======================================================
    public static final long WRITE_ACK_TIMEOUT_MS = 4000L;
    /** Bound for a single servo-driver I/O call. */
    public static final long SERVO_IO_TIMEOUT_MS = 2000L;
    /** Pause after an acknowledged blocking write. */
    public static final long WRITE_SETTLE_MS = 200L;

    /**
     * Give up after this many connect attempts. Each attempt is bounded by
     * {@code ModbusParam.setTimeout(2000)}, so a hard-down PLC eventually
     * produces an onFailed instead of hanging forever.
     */
    private static final int MAX_RETRIES = 6;
    private static final long RETRY_DELAY_MS = 3000L;

    /** Single shared instance so every caller shares one Modbus channel + state. */
    private static final L88MotorCore INSTANCE = new L88MotorCore();

    /** Points the PLC link at another Modbus TCP address; takes effect at the next connect. */
    public static void setAddress(String host, int port) {
        L88MotorCore.host = host;
        L88MotorCore.port = port;
    }

    public static L88MotorCore get() {
        return INSTANCE;
    }

    private volatile boolean connected = false;
    private volatile int isPLS = 0;            // 0 default, 1 Siemens, 2 Weikong
    private volatile int attempt = 0;
    private volatile boolean initInFlight = false;

    private volatile int compactorCurrent = -1;
    private volatile int sorterCurrent = -1;

    /** PLC firmware version (reg 6096), read once and cached; -1 when not yet read / unreadable. */
    private volatile long firmware = -1L;

    /** Servo drive access routed over this core's Modbus channel. */
    private final ServoDrives drives = new ServoDrives(new ServoDrives.Plc() {
        @Override public boolean connected() { return connected; }
        @Override public long firmware() { return plcFirmware(); }
        // These bridges let ServoDrives reuse this core's single channel and blocking timeouts
        // instead of opening its own.
        @Override public PlcServo.Sample readServo(PlcServo.Axis axis) { return L88MotorCore.this.readServo(axis); }
        @Override public boolean triggerServoRead() { return L88MotorCore.this.triggerServoRead(); }
        @Override public short[] read(int reg, int count) {
            return L88MotorCore.this.readRegistersAwait("drive register 0x" + Integer.toHexString(reg), reg, count,
                    true, L88MotorCore.SERVO_IO_TIMEOUT_MS);
        }
        @Override public boolean write(int reg, int value) {
            return L88MotorCore.this.writeRegAwait("drive register 0x" + Integer.toHexString(reg), reg, value,
                    L88MotorCore.SERVO_IO_TIMEOUT_MS);
        }
        @Override public boolean resetServoFault() { return L88MotorCore.this.resetServoFaultAwait(); }
    }, ms -> {
        // Restores the interrupt flag so a drive sequence can see it and stop.
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }, message -> HwLog.get().i(message));

    private Consumer<String> statusListener;

    private L88MotorCore() {
    }

    /**
     * Register the sink every status line is also pushed to. Pass {@code null} to detach.
     */
    public void setStatusListener(Consumer<String> listener) {
        this.statusListener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    public int plcType() {
        return isPLS;
    }

    private void status(String msg) {
        HwLog.get().i("[L88MotorCore] " + msg);
        Consumer<String> l = statusListener;
        if (l != null) {
            // The listener runs on whichever thread produced the status line, often the Modbus
            // callback thread, so it must not block.
            try {
                l.accept(msg);
            } catch (Throwable ignored) {
                // the listener must never break motor control
            }
        }
    }

    private int reg(int base) {
        // On a PLC detected as type 2 every biased address is shifted by 0x1000, so coil 0x001F is
        // sent as 0x101F; types 0 and 1 use the address unchanged. Callers passing
        // deviceAddr=false skip this shift.
        return isPLS == 2 ? base + 0x1000 : base;
    }

    // ===== Lifecycle ======================================================

    /**
     * Open the Modbus channel. Retries up to {@link #MAX_RETRIES} times,
     * {@link #RETRY_DELAY_MS} apart, if the PLC isn't up yet. Ignored while a
     * connect attempt is already in flight.
     */
    public void init() {
        // A second init while a connect attempt is pending is dropped; reconnect has no such
        // guard, so it can start a parallel attempt.
        if (initInFlight) return;
        attempt = 0;
        tryInit();
    }

    /**
     * Reconnect now, outside the startup retry loop. Resets the attempt count,
     * so a down PLC gets the full retry budget again.
     */
    public void reconnect() {
        connected = false;
        attempt = 0;
        status("manual reconnect requested");
        tryInit();
    }

    private void tryInit() {
        attempt++;
        initInFlight = true;
        ModbusReq.getInstance()
                .setParam(new ModbusParam()
                        .setHost(host)
                        .setPort(port)
                        .setEncapsulated(false)   // MODBUS-TCP, not RTU-over-TCP
                        .setKeepAlive(true)
                        .setTimeout(2000)         // never hang past 2s
                        .setRetries(0))           // WE do the retries, not the lib
                .init(new OnRequestBack<String>() {
                    @Override
                    public void onSuccess(String msg) {
                        initInFlight = false;
                        connected = true;
                        status("Modbus connected: " + host + ":" + port + " (attempt " + attempt + ")");
                        // Detection runs only after a successful connect, so until its reply
                        // arrives the type is still 0 and early commands go to unbiased addresses.
                        detectPlc();
                    }

                    @Override
                    public void onFailed(String msg) {
                        initInFlight = false;
                        connected = false;
                        // With MAX_RETRIES = 6 there are five retries, 3 s apart, after the first
                        // attempt. Each attempt can take up to its 2 s timeout, so the worst case
                        // before giving up is about 27 s.
                        if (attempt < MAX_RETRIES) {
                            status("Modbus connect failed (attempt " + attempt + "/" + MAX_RETRIES
                                    + "), retrying in 3s: " + msg);
                            scheduleRetry();
                        } else {
                            status("Modbus connect failed (attempt " + attempt + "/" + MAX_RETRIES
                                    + ") — giving up, use MB RECONNECT: " + msg);
                        }
                    }
                });
    }

    /** Close the Modbus channel. */
    public void shutdown() {
        // The flag is cleared before the channel is destroyed, so new commands are refused
        // immediately and do not race the close.
        connected = false;
        try {
            ModbusReq.getInstance().destory();
            status("Modbus closed");
        } catch (Throwable t) {
            status("Modbus close error: " + t);
        }
    }

    private void scheduleRetry() {
        Thread retry = new Thread(() -> {
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException ignored) {
                return;
            }
            // Skips the retry if a connect succeeded meanwhile, for example through a manual
            // reconnect.
            if (!connected) tryInit();
        }, "L88MotorCore-retry");
        // As a daemon thread, a pending retry never keeps the process alive.
        retry.setDaemon(true);
        retry.start();
    }

    private void detectPlc() {
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] msg) {
                // A value of 888 at 0x01C2 marks type 1 and stops detection; anything else,
                // including an empty reply, goes on to probe 0x11C2, which is the same register
                // with the type-2 bias already added.
                if (msg != null && msg.length > 0 && msg[0] == 888) {
                    isPLS = 1;
                    status("PLC = Siemens");
                } else {
                    detectWeikong();
                }
            }

            @Override
            public void onFailed(String msg) {
                // A failed probe leaves the type at 0, so later commands use unbiased addresses
                // even if the PLC actually needs the bias.
                isPLS = 0;
                status("PLC detect failed: " + msg);
            }
        }, SLAVE, 0x01C2, 1);
    }

    private void detectWeikong() {
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] msg) {
                // Only a read of exactly 3 marks type 2; any other value, or an empty reply, falls
                // back to type 0 so addresses stay unbiased.
                isPLS = (msg != null && msg.length > 0 && msg[0] == 3) ? 2 : 0;
                status("PLC = " + (isPLS == 2 ? "Weikong (+0x1000)" : "default"));
            }

            @Override
            public void onFailed(String msg) {
                isPLS = 0;
                status("Weikong detect failed: " + msg);
            }
        }, SLAVE, 0x11C2, 1);
    }

    // ===== Motor commands =================================================
    //
    // Each command early-returns WITHOUT writing when {@link #connected} is
    // false, so a write while disconnected never waits on a channel that
    // isn't ready.

    public boolean conveyor(int value) {
        // The caller's value can be remapped depending on which side the motor is mounted on; the
        // remapped value is what gets written, and the change is logged.
        int applied = BeltSettings.applyMotorPosition(value);
        if (applied != value)
            status("conveyor " + value + " -> " + applied + " (motor on the right)");
        return writeReg("conveyor", REG_CONVEYOR, applied);
    }

    /** Push the per-position belt speed profile (see {@link BeltSettings#speedProfile()}). */
    public boolean applyBeltSpeedProfile() {
        float[] profile = BeltSettings.speedProfile();
        status("belt speed profile " + Arrays.toString(profile)
                + " (motor " + (BeltSettings.isMotorOnLeft() ? "left" : "right") + ")");
        return setConveyorSpeed(profile);
    }

    public boolean compactor(int value) {
        return writeReg("compactor", REG_COMPACTOR, value);
    }

    public boolean sorter(int value) {
        return writeReg("sorter", REG_SORTER, value);
    }

    /**
     * Return the sorter servo to its zero position. Same connection-gated
     * fire-and-forget write as {@link #sorter(int)}.
     */
    public boolean sorterReturnToZero() {
        return writeReg("sorter zero", REG_SORTER_ZERO, 1);
    }

    /** Clear a sorter servo alarm — coil 0x012D. */
    public boolean clearSorterAlarm() {
        return writeCoilCmd("clear sorter alarm", COIL_SORTER_ALARM, true);
    }

    /** Clear a compactor alarm — coil 0x012C. */
    public boolean clearCompactorAlarm() {
        return writeCoilCmd("clear compactor alarm", COIL_COMPACTOR_ALARM, true);
    }

    /** Reset a drive/servo fault — coil 0x006E. */
    public boolean resetServoFault() {
        return writeCoilCmd("reset servo fault", COIL_SERVO_RESET_FAULT, true);
    }

    /** Confirm the sorter is back at zero — coil 0x0015. */
    public boolean confirmSorterZero() {
        return writeCoilCmd("sorter return to zero", COIL_CONFIRM_SORTER_ZERO, true);
    }

    /** Drive the door servo coil; {@code true} closes, {@code false} opens. */
    public boolean doorServo(boolean close) {
        return writeCoilCmd("door servo " + (close ? "close" : "open"), REG_DOOR_SERVO, close);
    }

    /**
     * Write a coil and log the outcome. Connection-gated like {@link #writeReg};
     * completion is best-effort.
     */
    private boolean writeCoilCmd(String name, int coil, boolean value) {
        if (!connected) { status("skip " + name + " — Modbus not connected"); return false; }
        ModbusReq.getInstance().writeCoil(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String msg) {
                status(name + " ok");
            }

            @Override
            public void onFailed(String msg) {
                status(name + " failed: " + msg);
            }
        }, SLAVE, reg(coil), value);
        // True means only that the request was sent; the PLC's answer arrives later and is
        // reported only through the status log.
        return true;
    }

    public boolean setConveyorSpeed(float... speeds) {
        if (!connected) {
            status("skip set-speed — not connected");
            return false;
        }
        short[] write = new short[10];
        // Types 0 and 2 get each speed as a real32 pair, low word first; type 1 gets a zero high
        // word and the speed truncated to a short, so 12.7 becomes 12. At most five speeds are
        // sent, and unused slots stay zero, so the write always covers ten words.
        if (isPLS != 1) {
            for (int i = 0; i < speeds.length && i < 5; i++) {
                short[] words = floatToRegisters(speeds[i]);
                write[i * 2] = words[0];
                write[i * 2 + 1] = words[1];
            }
        } else {
            for (int i = 0; i < speeds.length && i < 5; i++) {
                write[i * 2] = 0;
                write[i * 2 + 1] = (short) speeds[i];
            }
        }
        ModbusReq.getInstance().writeRegisters(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String msg) {
                status("belt speed set: " + Arrays.toString(speeds));
            }

            @Override
            public void onFailed(String msg) {
                status("belt speed failed: " + msg);
            }
        }, SLAVE, reg(0x03F0), write);
        return true;
    }

    private static short[] floatToRegisters(float value) {
        int bits = Float.floatToIntBits(value);
        // Low word first: 1.0f has bits 0x3F800000, giving {0x0000, 0x3F80}. The arithmetic shift
        // is safe because the cast to short keeps only the low 16 bits.
        return new short[]{(short) (bits & 0xffff), (short) ((bits >> 16) & 0xffff)};
    }

    public int compactorCurrent() {
        return compactorCurrent;
    }

    public int sorterCurrent() {
        return sorterCurrent;
    }

    /** Refresh the cached compactor current. */
    public void readCompactorCurrent() {
        readReg(0x012C, v -> compactorCurrent = v);
    }

    /** Refresh the cached sorter current. */
    public void readSorterCurrent() {
        readReg(0x012E, v -> sorterCurrent = v);
    }

    /** Read the sorter servo's current, delivered on the Modbus thread. */
    public void readSorterCurrent(IntConsumer sink) {
        readReg(0x012E, sink);
    }

    /** Read the sorter servo's fault coil (0x001F): true when it has faulted. Delivered on the Modbus thread. */
    public void readSorterFault(Consumer<Boolean> sink) {
        // When disconnected the sink is never called, and a failed read is silent too, so callers
        // must not wait for a reply.
        if (!connected) return;
        ModbusReq.getInstance().readCoil(new OnRequestBack<boolean[]>() {
            @Override
            public void onSuccess(boolean[] msg) {
                if (msg != null && msg.length > 0) sink.accept(msg[0]);
            }

            @Override
            public void onFailed(String msg) {
            }
        }, SLAVE, reg(COIL_SORTER_FAULT), 1);
    }

    /** Read the sorter servo's fault code (reg 0x141E). Delivered on the Modbus thread. */
    public void readSorterFaultCode(IntConsumer sink) {
        readReg(REG_SORTER_FAULT_CODE, sink);
    }

    // ===== Real32 register writes =========================================

    /**
     * Write a float value to a 32-bit register pair — two words, low word first.
     * Connection-gated and fire-and-forget, like {@link #writeReg}.
     */
    public boolean writeReal(String name, int register, float value) {
        if (!connected) { status("skip " + name + " — Modbus not connected"); return false; }
        short[] words = floatToRegisters(value);
        ModbusReq.getInstance().writeRegisters(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String msg) {
                status(name + " = " + value + " ok");
            }

            @Override
            public void onFailed(String msg) {
                status(name + " = " + value + " failed: " + msg);
            }
        }, SLAVE, reg(register), words);
        return true;
    }

    // ===== Read-back observation (delivered to a listener on the Modbus thread)

    private void readReg(int register, IntConsumer sink) {
        if (!connected) return;
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] msg) {
                // Only the first word is delivered, as a signed short widened to int.
                if (msg != null && msg.length > 0) sink.accept(msg[0]);
            }

            @Override
            public void onFailed(String msg) {
            }
        }, SLAVE, reg(register), 1);
    }

    // ===== Blocking PLC access ============================================
    //
    // The register writes above are fire-and-forget. These variants block the
    // CALLER until the PLC has ACKed (or a timeout), so a composite sequence
    // is known-complete before the next step runs. They reuse this class's
    // single Modbus channel and return a boolean instead of throwing.

    /** Write one holding register and block until the PLC acks. */
    public boolean writeRegAwait(String name, int register, int value, long timeoutMs) {
        if (!connected) { status("skip " + name + " — Modbus not connected"); return false; }
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean ok = new AtomicBoolean(false);
        ModbusReq.getInstance().writeRegister(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String msg) { ok.set(true); status(name + " -> " + value + " ok"); done.countDown(); }

            @Override
            public void onFailed(String msg) { status(name + " -> " + value + " failed: " + msg); done.countDown(); }
        }, SLAVE, reg(register), value);
        return awaitAck(done, ok, name, timeoutMs);
    }

    /** Write one coil and block until the PLC acks. */
    public boolean writeCoilAwait(String name, int register, boolean value, long timeoutMs) {
        if (!connected) { status("skip " + name + " — Modbus not connected"); return false; }
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean ok = new AtomicBoolean(false);
        ModbusReq.getInstance().writeCoil(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String msg) { ok.set(true); status(name + " ok"); done.countDown(); }

            @Override
            public void onFailed(String msg) { status(name + " failed: " + msg); done.countDown(); }
        }, SLAVE, reg(register), value);
        return awaitAck(done, ok, name, timeoutMs);
    }

    private boolean awaitAck(CountDownLatch done, AtomicBoolean ok, String name, long timeoutMs) {
        try {
            // A timeout returns false even if the PLC later acks; the settle pause runs only after
            // an answer, whether that answer was a success or a failure.
            if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                status(name + " — no answer within " + timeoutMs + " ms");
                return false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        try {
            // An interrupt during the settle pause still returns the ack result but keeps the
            // interrupt flag set for the caller.
            Thread.sleep(WRITE_SETTLE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return ok.get();
    }

    /** Blocking conveyor write (confirmed). */
    public boolean conveyorAwait(int value) {
        return writeRegAwait("conveyor", REG_CONVEYOR, BeltSettings.applyMotorPosition(value), WRITE_ACK_TIMEOUT_MS);
    }

    /** Blocking compactor write (confirmed). */
    public boolean compactorAwait(int value) {
        return writeRegAwait("compactor", REG_COMPACTOR, value, WRITE_ACK_TIMEOUT_MS);
    }

    /** Blocking sorter write (confirmed). */
    public boolean sorterAwait(int value) {
        return writeRegAwait("sorter", REG_SORTER, value, WRITE_ACK_TIMEOUT_MS);
    }

    /** Blocking sorter return-to-zero (confirmed). */
    public boolean sorterReturnToZeroAwait() {
        return writeRegAwait("sorter zero", REG_SORTER_ZERO, 1, WRITE_ACK_TIMEOUT_MS);
    }

    /** Blocking servo fault reset (coil 0x006E, confirmed). */
    public boolean resetServoFaultAwait() {
        return writeCoilAwait("reset servo fault", COIL_SERVO_RESET_FAULT, true, WRITE_ACK_TIMEOUT_MS);
    }

    /** Blocking sorter return-to-zero confirm (coil 0x0015, confirmed). */
    public boolean confirmSorterZeroAwait() {
        return writeCoilAwait("sorter return to zero", COIL_CONFIRM_SORTER_ZERO, true, WRITE_ACK_TIMEOUT_MS);
    }

    /** Blocking sorter alarm clear (coil 0x012D, confirmed). */
    public boolean clearSorterAlarmAwait() {
        return writeCoilAwait("clear sorter alarm", COIL_SORTER_ALARM, true, WRITE_ACK_TIMEOUT_MS);
    }

    // ===== Servo live read-back ===========================================

    /**
     * PLC firmware version, or {@code -1} if unreadable.
     * Reads reg 6096 (2 words low-word-first) and caches the result.
     */
    public long plcFirmware() {
        // Zero and -1 both count as not yet read, so a failed read is retried on the next call and
        // only a positive version is cached.
        if (firmware > 0) return firmware;
        Long v = PlcServo.versionLowWordFirst(
                readRegistersAwait("plc firmware", 6096, 2, false, SERVO_IO_TIMEOUT_MS));
        if (v == null) return -1L;   // unreadable — recheck next time
        firmware = v;
        status("plc firmware " + v + (PlcServo.supportsJamDetection(v) ? " — servo torque available"
                : " — below 20260812, servo torque not available"));
        return v;
    }

    /** True if this PLC's firmware supports the servo torque/jam path. */
    public boolean supportsServoTorque() {
        return PlcServo.supportsJamDetection(plcFirmware());
    }

    /**
     * Fetch one servo axis's live torque/deviation/speed. Fires the read-trigger
     * coil, then reads the axis registers. Returns an invalid
     * {@link PlcServo.Sample} if the firmware lacks torque support or any read
     * fails. Blocking; call off the UI thread.
     */
    public PlcServo.Sample readServo(PlcServo.Axis axis) {
        // The firmware check may itself block for up to SERVO_IO_TIMEOUT_MS on the first call, and
        // again on later calls while the version stays unreadable.
        if (!supportsServoTorque()) return PlcServo.Sample.invalid();
        if (!triggerServoRead()) return PlcServo.Sample.invalid();
        Long torque = PlcServo.signedWord(
                readRegistersAwait(axis + " torque", axis.actualTorque, 1, true, SERVO_IO_TIMEOUT_MS));
        Long peakTorque = PlcServo.signedWord(readRegistersAwait(axis + " peak torque",
                axis.peakTorque, 1, true, SERVO_IO_TIMEOUT_MS));
        Long deviation = PlcServo.dintHighWordFirst(readRegistersAwait(axis + " deviation",
                axis.deviationPulse, 2, true, SERVO_IO_TIMEOUT_MS));
        Long speed = PlcServo.signedWord(
                readRegistersAwait(axis + " speed", axis.actualSpeed, 1, true, SERVO_IO_TIMEOUT_MS));
        // All four reads must succeed; a single failure discards the whole sample instead of
        // returning partial values. In the worst case the trigger and four reads block for up to
        // about 10 s in total.
        if (torque == null || peakTorque == null || deviation == null || speed == null)
            return PlcServo.Sample.invalid();
        return new PlcServo.Sample(true, torque, peakTorque, deviation, speed);
    }

    /** Fire the servo-read trigger coil (unbiased address) so the PLC refreshes live values. */
    public boolean triggerServoRead() {
        // The trigger coil is sent unbiased and logs only failures; a false return makes readServo
        // give up before any axis read.
        return writeCoilAwait("trigger servo read", 0xC032, true, false, SERVO_IO_TIMEOUT_MS);
    }

    /** Servo drive access, routed over this core's Modbus channel. */
    public ServoDrives drives() {
        return drives;
    }

    /** Sorter servo live position (reg 0x01FC). */
    public int readSorterPosition() {
        return PlcServo.position(readRegistersAwait("sorter position", 0x01FC, 1, true, SERVO_IO_TIMEOUT_MS));
    }

    /** Sorter speed for the given speed slot (real32), or null for an unknown slot. */
    public Float readSorterSpeed(int rpm) {
        int reg = PlcServo.speedRegister(rpm);
        // A negative register from speedRegister means the slot is unknown; nothing is sent in
        // that case.
        if (reg < 0) return null;
        // Decoding depends on the detected PLC type, so before detection finishes the value is
        // decoded with type 0 rules.
        return PlcServo.speed(readRegistersAwait("sorter speed " + rpm, reg, 2, true, SERVO_IO_TIMEOUT_MS), isPLS);
    }

    /** Write the sorter speed for the given speed slot — 2-word real32. */
    public boolean writeSorterSpeed(int rpm, float rpmValue) {
        int reg = PlcServo.speedRegister(rpm);
        if (reg < 0) return false;
        return writeRegistersAwait("sorter speed " + rpm + " = " + rpmValue + " rpm", reg,
                PlcServo.speedWords(rpmValue, isPLS), SERVO_IO_TIMEOUT_MS);
    }

    /** Sorter homing speed (reg 1030, real32). */
    public Float readSorterHomingSpeed() {
        return PlcServo.speed(readRegistersAwait("sorter homing speed", 0x0406, 2, true, SERVO_IO_TIMEOUT_MS), isPLS);
    }

    /** Blocking multi-register read; returns the words, or null on failure/timeout. */
    private short[] readRegistersAwait(String name, int register, int count, boolean deviceAddr, long timeoutMs) {
        if (!connected) return null;
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the callback hand the reply back to the waiting thread; a reply
        // shorter than count is treated as a failure and leaves it null.
        final short[][] out = new short[][]{null};
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] msg) { if (msg != null && msg.length >= count) out[0] = msg; done.countDown(); }

            @Override
            public void onFailed(String msg) { HwLog.get().w("[L88MotorCore.readRegistersAwait] " + name + " failed: " + msg); done.countDown(); }
        }, SLAVE, deviceAddr ? reg(register) : register, count);
        try {
            // On timeout the request stays outstanding, and a late reply only writes into the
            // abandoned holder.
            if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                HwLog.get().w("[L88MotorCore.readRegistersAwait] " + name + " — no answer within " + timeoutMs + " ms");
                return null;
            }
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
        return out[0];
    }

    /** Blocking multi-register write; true once the PLC acks. */
    private boolean writeRegistersAwait(String name, int register, short[] words, long timeoutMs) {
        if (!connected) { status("skip " + name + " — Modbus not connected"); return false; }
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean ok = new AtomicBoolean(false);
        ModbusReq.getInstance().writeRegisters(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String msg) { ok.set(true); status(name + " ok"); done.countDown(); }

            @Override
            public void onFailed(String msg) { status(name + " failed: " + msg); done.countDown(); }
        }, SLAVE, reg(register), words);
        return awaitAck(done, ok, name, timeoutMs);
    }

    /** Blocking coil write with an optional {@code reg()} address bias; logs only failures. */
    private boolean writeCoilAwait(String name, int register, boolean value, boolean deviceAddr, long timeoutMs) {
        if (!connected) { status("skip " + name + " — Modbus not connected"); return false; }
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean ok = new AtomicBoolean(false);
        ModbusReq.getInstance().writeCoil(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String msg) { ok.set(true); done.countDown(); }

            @Override
            public void onFailed(String msg) { status(name + " failed: " + msg); done.countDown(); }
        }, SLAVE, deviceAddr ? reg(register) : register, value);
        return awaitAckQuietly(done, ok, name, timeoutMs);
    }

    /**
     * Same as awaitAck but with no settle pause, so repeated servo reads are not slowed by 200 ms
     * each.
     */
    private boolean awaitAckQuietly(CountDownLatch done, AtomicBoolean ok, String name, long timeoutMs) {
        try {
            if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                status(name + " — no answer within " + timeoutMs + " ms");
                return false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return ok.get();
    }

    /** Fire-and-forget holding-register write. */
    private boolean writeReg(String name, int register, int value) {
        if (!connected) {
            status("skip " + name + " — Modbus not connected");
            return false;
        }
        // The start time is captured so the success log shows the round-trip time of the
        // acknowledgement.
        final long sentAt = System.currentTimeMillis();
        ModbusReq.getInstance().writeRegister(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String msg) {
                status(name + " -> " + value + " ok (" + (System.currentTimeMillis() - sentAt) + " ms)");
            }

            @Override
            public void onFailed(String msg) {
                status(name + " -> " + value + " failed: " + msg);
            }
        }, SLAVE, reg(register), value);
        return true;
    }
}
