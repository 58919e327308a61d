/*
 * Answers the L88 startup hardware checks. open loads the serial port list, starts the boards and
 * the PLC core on a worker thread, and sets the open flag when both succeed. read starts one
 * thread per parameter. answer either reads a sensor or PLC value, or passes moving parts and
 * lights to move, which acts only while movement is allowed. Every outcome, including a thrown
 * error, reaches the event consumer as one ParameterReported. applySerialPorts saves a changed
 * port set and runs the registered callback so the owner can start again.
 */
package com.torlarex.hardware.init;

import android.content.Context;

import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.torlarex.hardware.l88.L88Board;
import com.torlarex.hardware.l88.L88SensorAdapter;
import com.torlarex.hardware.l88.SerialPorts;
import com.torlarex.hardware.motor.BeltSettings;
import com.torlarex.hardware.motor.L88MotorCore;
import com.torlarex.hardware.motor.SorterDoorHandler;
import com.torlarex.velrabex.algorithm.hardware.HardwarePort;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import caltevex.velrabex.base.common.StoragePaths;

/**
 * The L88 serial boards and the PLC as a startup step: opens the control, scanner and meter boards
 * and the PLC link, and answers each board parameter of the startup sequence from what the boards
 * and the PLC report. The serial ports come from {@code <appDir>/serial-ports.txt} (one path a line:
 * control, scanner A, scanner B, meter), else the boards' defaults.
 */
public final class L88HardwareInitAdapter implements HardwarePort {

    /** The parameters this adapter answers, in the order of the startup sequence. */
    private static final String[] PARAMETERS = {
            "controlBoard", "plc", "plcModel", "plcServo",
            "upperDoorClosed", "upperDoorLocked", "lowerDoorClosed", "lowerDoorLocked", "backDoorClosed",
            "leftFillSensor", "leftFillLevel", "rightFillSensor", "rightFillLevel",
            "loadCell", "weight", "metalDetector", "scanBoardA", "scanBoardB",
            "sorterHome", "sorterRight", "sorterLeft", "sorterMid", "conveyorForward", "conveyorReverse",
            "compactorSwitch", "compactorForward", "compactorReverse", "eye1", "eye2", "eye3", "eye4",
            "statusLight", "entranceLightRed", "entranceLightGreen", "entranceLightBlue", "entranceLightYellow"};

    /** How long the control board gets to send its first status frame. */
    private static final long FIRST_STATUS_MS = 5_000L;

    private final Context context;
    private final Consumer<Event> events;
    private final Consumer<String> log;
    /**
     * The three volatile fields are written from the caller's threads and read on the
     * per-parameter worker threads.
     */
    private volatile boolean movementAllowed;
    private volatile Runnable serialPortsChanged;
    /**
     * It is set only after both the board init and the PLC init return without throwing. answer
     * refuses every parameter while it is false, and close clears it.
     */
    private volatile boolean open;

    public L88HardwareInitAdapter(Context context, Consumer<Event> events, Consumer<String> log) {
        // The application context is stored instead of the one passed in, so the adapter holds no
        // shorter-lived component.
        this.context = context.getApplicationContext();
        this.events = events;
        this.log = log;
    }

    /** The parameter ids the boards answer. */
    public static String[] parameters() {
        // A copy is returned, so callers cannot reorder or overwrite the shared table.
        return PARAMETERS.clone();
    }

    /** Whether the moving parts may be driven by the startup checks. */
    public void setMovementAllowed(boolean allowed) {
        movementAllowed = allowed;
    }

    /** Run when the backend changes the serial ports; the new ports need a fresh start. */
    public void onSerialPortsChanged(Runnable action) {
        serialPortsChanged = action;
    }

    /** The file that holds the serial ports. */
    public static File serialPortsFile() {
        return new File(StoragePaths.appDir(), "serial-ports.txt");
    }

    /** Opens the boards and the PLC link off the caller's thread, then runs {@code opened}. */
    public void open(Runnable opened) {
        // opened runs after success and after failure alike. A caller learns of a failed open only
        // through later reads, which report "boards not open".
        new Thread(() -> {
            SerialPorts ports = SerialPorts.load(serialPortsFile());
            log.accept("[L88HardwareInitAdapter.open] " + ports);
            try {
                L88Board.init(context, ports);
                L88MotorCore.get().init();
                // This line is reached only when both inits returned normally; a throw from either
                // leaves the flag false.
                open = true;
            } catch (Throwable t) {
                log.accept("[L88HardwareInitAdapter.open] boards failed to open: " + t);
            }
            opened.run();
        }, "l88-boards-open").start();
    }

    public void close() {
        // The flag is cleared before the PLC and the boards are shut down, so checks that begin
        // after this point report "boards not open".
        open = false;
        L88MotorCore.get().shutdown();
        RvmHelper.getInstance().deInit(1);
    }

    /** Belt settings from the template; a null speed keeps the current one. */
    public void applyBeltConfiguration(String motorPosition, Integer startingSpeed, Integer runningSpeed) {
        // A null motor position leaves the stored one in place.
        if (motorPosition != null) {
            BeltSettings.setMotorPosition(motorPosition);
        }
        // Both speeds are written together, and a null takes the current value. For example, null
        // and 40 keep the current starting speed and set the running speed to 40.
        BeltSettings.setSpeeds(startingSpeed != null ? startingSpeed : BeltSettings.startingSpeed(),
                runningSpeed != null ? runningSpeed : BeltSettings.speedAfterStartup());
        // The log shows the arguments as given, so a kept speed appears as null.
        log.accept("[L88HardwareInitAdapter.applyBeltConfiguration] motor " + motorPosition
                + ", speeds " + startingSpeed + "/" + runningSpeed);
    }

    /** Serial ports from the configuration; a change is saved and announced. */
    public void applySerialPorts(String control, String scanA, String scanB, String meter) {
        // When none of the four names counts as given, neither the file nor the callback is
        // touched.
        if (!SerialPorts.anyNamed(control, scanA, scanB, meter)) {
            return;
        }
        File file = serialPortsFile();
        SerialPorts current = SerialPorts.load(file);
        // wanted is built from the four given names together with the current set. If it equals
        // what the file already holds, nothing is written and the callback does not run.
        SerialPorts wanted = SerialPorts.of(control, scanA, scanB, meter, current);
        if (wanted.equals(current)) {
            return;
        }
        try {
            // When the save fails, the method returns before the callback, so the file and the
            // ports in use stay as they were.
            wanted.save(file);
        } catch (IOException e) {
            log.accept("[L88HardwareInitAdapter.applySerialPorts] could not save " + wanted + ": " + e);
            return;
        }
        log.accept("[L88HardwareInitAdapter.applySerialPorts] serial ports now " + wanted);
        // The volatile field is read once into a local, so a replacement or a clear during the
        // check cannot turn the run into a null call.
        Runnable action = serialPortsChanged;
        if (action != null) {
            action.run();
        }
    }

    @Override
    public void read(String parameter) {
        // Each check runs on its own thread named after the parameter, so slow ones do not block
        // the caller and several can run at once. Slow checks include the sorter moves and the
        // control-board wait of up to five seconds. Any Throwable becomes a failed report carrying
        // the error text.
        new Thread(() -> {
            try {
                answer(parameter);
            } catch (Throwable t) {
                report(parameter, false, "error: " + t);
            }
        }, "l88-init-" + parameter).start();
    }

    private void answer(String parameter) {
        L88SensorAdapter sensors = L88SensorAdapter.get();
        L88MotorCore plc = L88MotorCore.get();
        // This is checked before the switch, so no parameter touches the hardware before a
        // successful open or after close.
        if (!open) {
            report(parameter, false, "boards not open");
            return;
        }
        switch (parameter) {
            case "controlBoard":
                // It passes only if the first status arrives within FIRST_STATUS_MS. The value is
                // the firmware text, or null when the board gave no version.
                report(parameter, sensors.awaitFirstStatus(FIRST_STATUS_MS),
                        sensors.firmwareVersion() != null ? "firmware " + sensors.firmwareVersion() : null);
                return;
            case "plc":
                report(parameter, plc.isConnected(), null);
                return;
            case "plcModel":
                // The model is reported even while the PLC is disconnected; the check then fails
                // but still shows the type.
                report(parameter, plc.isConnected(), "type " + plc.plcType());
                return;
            case "plcServo":
                // It passes when the PLC is connected and drives() returns any non-null value.
                report(parameter, plc.isConnected() && plc.drives() != null, null);
                return;
            case "upperDoorClosed":
                report(parameter, sensors.isUpperDoorClosed(), null);
                return;
            case "upperDoorLocked":
                report(parameter, sensors.isUpperDoorLocked(), null);
                return;
            case "lowerDoorClosed":
                report(parameter, sensors.isLowerDoorClosed(), null);
                return;
            case "lowerDoorLocked":
                report(parameter, sensors.isLowerDoorLocked(), null);
                return;
            case "backDoorClosed":
                report(parameter, sensors.isBackDoorStatus(), null);
                return;
            case "leftFillSensor":
                report(parameter, sensors.isDistanceLeftStatus(), null);
                return;
            case "rightFillSensor":
                report(parameter, sensors.isDistanceRightStatus(), null);
                return;
            case "leftFillLevel":
            case "rightFillLevel": {
                // For example, "leftFillLevel" reads the left sensor. A reading of 350 passes with
                // value "350", and a negative reading fails with "no distance reported".
                boolean left = parameter.startsWith("left");
                sensors.requestDistance();
                int mm = left ? sensors.getDistanceLeftMm() : sensors.getDistanceRightMm();
                report(parameter, mm >= 0, mm >= 0 ? String.valueOf(mm) : "no distance reported");
                return;
            }
            case "loadCell":
                report(parameter, sensors.isWeightStatus(), null);
                return;
            case "weight": {
                sensors.requestWeight();
                // A negative value means no weight; 0 grams is a valid reading and passes.
                int grams = sensors.getCurrentWeightGrams();
                report(parameter, grams >= 0, grams >= 0 ? String.valueOf(grams) : "no weight reported");
                return;
            }
            case "metalDetector": {
                // No fresh reading is requested here; the frequency the adapter already holds is
                // used, and a negative value fails.
                int hz = sensors.getMetalFrequency();
                report(parameter, hz >= 0, hz >= 0 ? String.valueOf(hz) : "no frequency reported");
                return;
            }
            case "scanBoardA":
                // The SDK's "live" flag is true while the board is disconnected.
                report(parameter, !RvmHelper.getInstance().getScanALive(), sensors.scanFirmwareVersion(1));
                return;
            case "scanBoardB":
                // The flag is inverted the same way for scanner B, and the value is the firmware
                // of scanner 2.
                report(parameter, !RvmHelper.getInstance().getScanBLive(), sensors.scanFirmwareVersion(2));
                return;
            case "compactorSwitch":
                report(parameter, sensors.isCompactorPlaced(), null);
                return;
            case "eye1":
            case "eye2":
            case "eye3":
            case "eye4": {
                // A photo eye passes when the board reports it and its beam is not interrupted.
                boolean interrupted = eyeInterrupted(sensors, parameter.charAt(3) - '0');
                // For example, with "eye3", charAt(3) is '3', so eye 3 is read. Without status
                // from the control board the eye fails whatever its flag says. With status and a
                // clear beam it passes with a null value.
                report(parameter, sensors.hasStatus() && !interrupted,
                        !sensors.hasStatus() ? "no status from the control board" : interrupted ? "interrupted" : null);
                return;
            }
            default:
                // Every parameter not matched above, including unknown ids, goes to move.
                move(parameter, plc);
        }
    }

    /**
     * Only 1 to 4 arrive from answer; any other number falls to eye 4.
     */
    private static boolean eyeInterrupted(L88SensorAdapter sensors, int eye) {
        switch (eye) {
            case 1:
                return sensors.isLightSensor1Active();
            case 2:
                return sensors.isLightSensor2Active();
            case 3:
                return sensors.isLightSensor3Active();
            default:
                return sensors.isLightSensor4Active();
        }
    }

    /** The moving parts and the lights: driven only while movement is allowed. */
    private void move(String parameter, L88MotorCore plc) {
        // The check comes before anything is driven, so a refused check still produces a failed
        // report instead of no report.
        if (!movementAllowed) {
            report(parameter, false, "movement not allowed");
            return;
        }
        SorterDoorHandler sorter = SorterDoorHandler.get();
        switch (parameter) {
            case "sorterHome":
                // The await variants block this worker thread until the sorter answers, and their
                // boolean is the result.
                report(parameter, sorter.resetToZeroAwait(), null);
                return;
            case "sorterRight":
                report(parameter, sorter.moveRightAwait(), null);
                return;
            case "sorterLeft":
                report(parameter, sorter.moveLeftAwait(), null);
                return;
            case "sorterMid":
                report(parameter, sorter.moveCenterAwait(), null);
                return;
            case "conveyorForward":
            case "conveyorReverse": {
                // The belt starts at stage 1 and is stopped at once with command 0, whatever the
                // start returned. Only the start's badge, non-null when the PLC accepted it,
                // decides the result; the stop's return is not checked.
                boolean ok = L88ManualControls.belt(parameter.endsWith("Forward") ? 1 : 2, 1).badge != null;
                plc.conveyor(0);
                report(parameter, ok, null);
                return;
            }
            case "compactorForward":
                // The stop command is sent only when the forward cycle's await returned true. Both
                // must return true for the check to pass.
                report(parameter, plc.compactorAwait(1) && plc.compactor(0), null);
                return;
            case "compactorReverse":
                report(parameter, plc.compactorAwait(2) && plc.compactor(0), null);
                return;
            case "statusLight":
                // Lights always report success, because these commands return nothing to check.
                L88ManualControls.light(true);
                report(parameter, true, null);
                return;
            case "entranceLightRed":
            case "entranceLightGreen":
            case "entranceLightBlue":
            case "entranceLightYellow":
                // For example, "entranceLightBlue" gives "Blue", then "BLUE", which is colour code
                // 3. Locale.ROOT keeps the upper-casing independent of the device language.
                L88ManualControls.entranceLight(L88ManualControls.EntranceColor.valueOf(
                        parameter.substring("entranceLight".length()).toUpperCase(java.util.Locale.ROOT)));
                report(parameter, true, null);
                return;
            default:
                // This is reached by any id not handled above, but only while movement is allowed;
                // otherwise "movement not allowed" is reported first.
                report(parameter, false, "not verified \u2014 the board adapter does not own this parameter");
        }
    }

    private void report(String parameter, boolean ok, String value) {
        // Every result leaves through here, on the worker thread that produced it.
        events.accept(new HardwareEvent.ParameterReported(parameter, ok, value));
    }
}
