/*
 * Stateless one-shot commands. Each call goes straight to the serial SDK helper, the PLC core, the
 * sorter handler, the sensor adapter or a root shell. Only unlockDoor and belt report back in a
 * Result, and nothing else checks whether the hardware obeyed. weightGrams and metalSince turn the
 * adapter's "nothing" values into null.
 */
package com.torlarex.hardware.init;

import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.SerialTestManager;
import com.torlarex.domain.hardware.RootShell;
import com.torlarex.hardware.l88.L88SensorAdapter;
import com.torlarex.hardware.log.HwLog;
import com.torlarex.hardware.motor.BeltSettings;
import com.torlarex.hardware.motor.L88MotorCore;
import com.torlarex.hardware.motor.SorterDoorHandler;

/**
 * Direct, manual commands to the L88 boards and the PLC, for the service dialogs, the hardware
 * check, the calibration and the backend's remote controls: lamps, entrance light, doors, belt,
 * sorter, compactor, scanners, the screen backlight, the board keep-alive and firmware flashing.
 */
public final class L88ManualControls {

    /** Entrance light colours, by the control board's colour code. */
    public enum EntranceColor {
        RED(1), GREEN(2), BLUE(3), YELLOW(4);

        /**
         * The value sent to set360LedColor; code 0 is used by entranceLightOff, so no colour uses
         * it.
         */
        public final int code;

        EntranceColor(int code) {
            this.code = code;
        }
    }

    /** What a manual command did: a message for the log and a short badge, null when it failed. */
    public static final class Result {
        public final String message;
        /**
         * A null badge marks a failure; the startup check tests only for null.
         */
        public final String badge;

        Result(String message, String badge) {
            this.message = message;
            this.badge = badge;
        }
    }

    /** The belt stage used when a caller names only the direction. */
    private static final int DEFAULT_BELT_STAGE = 3;

    /**
     * There are no instances; every member is static.
     */
    private L88ManualControls() {
    }

    /** The inside lamp. */
    public static void light(boolean on) {
        RvmHelper.getInstance().powerOnInsideLamp(on);
    }

    /** The barcode reader boards' power. */
    public static void scanners(boolean on) {
        // Scanner boards 1 and 2 are always switched together.
        RvmHelper.getInstance().turnOnOrOffScannerPower(1, on);
        RvmHelper.getInstance().turnOnOrOffScannerPower(2, on);
    }

    /** The entrance light ring in one colour. */
    public static void entranceLight(EntranceColor colour) {
        RvmHelper.getInstance().set360LedColor(colour.code);
    }

    public static void entranceLightOff() {
        RvmHelper.getInstance().set360LedColor(0);
    }

    /** The screen backlight, through the root shell. */
    public static void backlight(boolean on) {
        // bl_power takes 0 for a powered screen and 1 for a blanked one, hence the inverted
        // mapping. A failing command only shows in the logged return code.
        int rc = RootShell.get().execRootSilent("echo " + (on ? 0 : 1)
                + " > /sys/class/backlight/backlight/bl_power");
        HwLog.get().i("[L88ManualControls.backlight] " + (on ? "on" : "off") + " (rc " + rc + ")");
    }

    /** Hands the board's keep-alive time for the app to the system, through the root shell. */
    public static void keepAlive(String packageName, int seconds) {
        // The return code is only logged, and a failure does not throw.
        int rc = RootShell.get().execRootSilent("setprop persist.sys.keepalive." + packageName + " " + seconds);
        HwLog.get().i("[L88ManualControls.keepAlive] " + packageName + " " + seconds + " s (rc " + rc + ")");
    }

    /** Unlocks door {@code sensor} (0 the rear, 1 the front). */
    public static Result unlockDoor(int sensor) {
        boolean sent = RvmHelper.getInstance().openL88Door(sensor);
        // A false return from openL88Door gives the "not open" message and a null badge.
        String message = sent ? "door " + sensor + " unlocked" : "door " + sensor + " not unlocked: control board not open";
        HwLog.get().i("[L88ManualControls.unlockDoor] " + message);
        return new Result(message, sent ? "unlocked" : null);
    }

    /** The belt by state: 0 stops it, 1 runs it forward, 2 in reverse. */
    public static Result belt(int state) {
        return belt(state, DEFAULT_BELT_STAGE);
    }

    /** The belt: index 0 stops it, 1 runs it forward and 2 in reverse, at speed stage {@code stage} (1 to 5). */
    public static Result belt(int index, int stage) {
        // Index 0 gives command 0 without consulting the settings, and the stage is ignored. Index
        // 2 uses the reverse command for the stage, and every other index runs forward. Either
        // running command is then adjusted by applyMotorPosition for how the motor is mounted.
        int command = index == 0 ? 0
                : BeltSettings.applyMotorPosition(index == 2 ? BeltSettings.reverse(stage) : BeltSettings.forward(stage));
        boolean ok = L88MotorCore.get().conveyor(command);
        // For example, "stop", "forward 3" or "reverse 1".
        String what = index == 0 ? "stop" : (index == 2 ? "reverse " : "forward ") + (index == 0 ? "" : stage);
        // When the PLC refuses, the message says so and the badge is null.
        String message = "belt " + what + (ok ? "" : " refused: PLC not connected");
        HwLog.get().i("[L88ManualControls.belt] " + message);
        return new Result(message, ok ? "belt " + what : null);
    }

    /** The compactor: 0 stops it, any other value runs that cycle. */
    public static void compactor(int value) {
        // The PLC's return value is not passed on.
        L88MotorCore.get().compactor(value);
    }

    public static void sorterLeft() {
        SorterDoorHandler.get().moveLeft();
    }

    public static void sorterRight() {
        SorterDoorHandler.get().moveRight();
    }

    public static void sorterMiddle() {
        SorterDoorHandler.get().moveCenter();
    }

    /** Stops the belt and the compactor and switches the lamps off. */
    public static void stopAll() {
        // No step's result is checked, and the sorter is left where it is.
        L88MotorCore.get().conveyor(0);
        L88MotorCore.get().compactor(0);
        light(false);
        entranceLightOff();
        HwLog.get().i("[L88ManualControls.stopAll] belt and compactor stopped, lamps off");
    }

    /** The last weight the scale reported, or null before any. */
    public static Integer weightGrams() {
        int grams = L88SensorAdapter.get().getCurrentWeightGrams();
        // A negative value means nothing reported yet; 0 grams is kept as a reading.
        return grams < 0 ? null : grams;
    }

    /** Asks the metal detector for a new baseline. */
    public static void metalBaseline() {
        SerialTestManager.getInstance().initMetalDetectorFrequency();
    }

    /** The metal level detected since {@code epochMs}, or null when none was. */
    public static Integer metalSince(long epochMs) {
        int level = L88SensorAdapter.get().metalDetectedSince(epochMs);
        // Any level of 0 or below maps to null, so a zero level counts as none detected.
        return level <= 0 ? null : level;
    }

    /** Flashes firmware {@code filePath} into {@code board} ("scanA", "scanB", else the control board). */
    public static void flashFirmware(String board, String filePath) {
        // Any name other than exactly "scanA" or "scanB", including null, targets RECYCLE. Calling
        // equals on the literal keeps a null name from throwing.
        RvmHelper.DeviceInterface target = "scanA".equals(board) ? RvmHelper.DeviceInterface.SCANNER_A
                : "scanB".equals(board) ? RvmHelper.DeviceInterface.SCANNER_B : RvmHelper.DeviceInterface.RECYCLE;
        HwLog.get().i("[L88ManualControls.flashFirmware] " + filePath + " to " + target);
        // The update is not awaited, and nothing is returned to the caller.
        RvmHelper.getInstance().updateFirmware(filePath, target);
    }
}
