/*
 * Builds the machine's hardware parameters and keepalive checks as fixed data, with a new list on
 * each call and no state shared between calls. all() gives every parameter in one fixed order, and
 * of() filters that order by group. keepaliveChecks() gives the rows HardwareKeepalive watches.
 * Each check id is also a parameter id in all(), so when an init reports ParameterOk or
 * ParameterFailed for that id, HardwareKeepalive's adopt finds the row and takes the result as an
 * answer.
 */
package com.torlarex.velrabex.algorithm.hardware;

import com.torlarex.velrabex.events.HardwareGroup;
import com.torlarex.velrabex.events.HardwareParameter;
import com.torlarex.velrabex.events.KeepaliveCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The machine's hardware parameters and keepalive checks, as data.
 */
public final class HardwareParameters {

    /**
     * Private and empty, so the class is never instantiated and is used only through its static
     * methods.
     */
    private HardwareParameters() {
    }

    public static List<HardwareParameter> all() {
        // Every call to all() builds a new list, so callers never share one instance; the order of
        // the adds below is the order every caller sees.
        List<HardwareParameter> out = new ArrayList<HardwareParameter>();

        // --- Back-end -----------------------------------------------------
        out.add(HardwareParameter.blocking("network", "Network", HardwareGroup.BACKEND));
        out.add(HardwareParameter.blocking("server", "Server",
                HardwareGroup.BACKEND));
        out.add(HardwareParameter.blocking("machineLogin", "Machine Login",
                HardwareGroup.BACKEND, 60_000));
        out.add(HardwareParameter.blocking("machineTemplate",
                "Machine Template (port assignment)", HardwareGroup.BACKEND,
                60_000));
        out.add(HardwareParameter.blocking("machineConfig", "Configuration Files",
                HardwareGroup.BACKEND, 60_000));

        // --- Electronics -------------------------------------------------
        out.add(HardwareParameter.blocking(
                "controlBoard", "Control Board", HardwareGroup.ELECTRONICS));
        out.add(HardwareParameter.blocking(
                "plc", "PLC", HardwareGroup.ELECTRONICS, 60_000));
        out.add(HardwareParameter.blocking("plcModel", "PLC Model", HardwareGroup.ELECTRONICS));
        out.add(HardwareParameter.blocking("plcServo", "PLC Servo Status", HardwareGroup.ELECTRONICS));

        // --- Doors --------------------------------------------------------
        out.add(HardwareParameter.blocking("upperDoorClosed", "Upper Door Closed", HardwareGroup.DOORS));
        out.add(HardwareParameter.blocking("upperDoorLocked", "Upper Door Locked", HardwareGroup.DOORS));
        out.add(HardwareParameter.blocking("lowerDoorClosed", "Lower Door Closed", HardwareGroup.DOORS));
        out.add(HardwareParameter.blocking("lowerDoorLocked", "Lower Door Locked", HardwareGroup.DOORS));
        out.add(HardwareParameter.blocking("backDoorClosed", "Back Door Closed", HardwareGroup.DOORS));

        // --- Measuring ----------------------------------------------------
        out.add(HardwareParameter.optional(
                "leftFillSensor", "Left Fill Level Sensor", HardwareGroup.MEASURING));

        // The fill-level rows use the constructor directly, with a unit of "mm" and three more
        // arguments. The two sensor rows around them use the optional factory.
        out.add(new HardwareParameter("leftFillLevel", "Left Bin Fill Level",
                HardwareGroup.MEASURING, "mm", 30_000, 4000, false));

        out.add(HardwareParameter.optional(
                "rightFillSensor", "Right Fill Level Sensor", HardwareGroup.MEASURING));

        out.add(new HardwareParameter("rightFillLevel", "Right Bin Fill Level",
                HardwareGroup.MEASURING, "mm", 30_000, 4000, false));

        out.add(HardwareParameter.blocking("loadCell", "Load Cell",
                HardwareGroup.MEASURING));
        out.add(HardwareParameter.measured("weight", "Weight Reading",
                HardwareGroup.MEASURING, "g"));

        out.add(HardwareParameter.measured("metalDetector", "Metal Detector Board",
                HardwareGroup.MEASURING, "Hz"));

        // --- Scanning -----------------------------------------------------
        out.add(HardwareParameter.blocking("scanBoardA", "Barcode Reader Board A",
                HardwareGroup.SCANNING, 60_000));

        out.add(HardwareParameter.blocking("scanBoardB", "Barcode Reader Board B",
                HardwareGroup.SCANNING, 60_000));

        out.add(HardwareParameter.optional("printer", "Printer",
                HardwareGroup.SCANNING));

        // --- Moving -------------------------------------------------------
        out.add(HardwareParameter.action("sorterHome",
                "Sorter Door — Reset to zero", HardwareGroup.MOVING, 30_000));
        // The four sorter-door rows use the same group and number as the others in this block and
        // differ only in id and label.
        out.add(HardwareParameter.action("sorterRight", "Sorter Door — Right", HardwareGroup.MOVING, 30_000));
        out.add(HardwareParameter.action("sorterLeft", "Sorter Door — Left", HardwareGroup.MOVING, 30_000));
        out.add(HardwareParameter.action("sorterMid", "Sorter Door — Middle", HardwareGroup.MOVING, 30_000));

        out.add(HardwareParameter.action("conveyorForward",
                "Conveyor Forward", HardwareGroup.MOVING, 30_000));
        out.add(HardwareParameter.action("conveyorReverse",
                "Conveyor Reverse", HardwareGroup.MOVING, 30_000));

        out.add(HardwareParameter.optional("compactorSwitch", "Compactor Limit Switch",
                HardwareGroup.MOVING));
        out.add(HardwareParameter.action("compactorForward", "Compactor Forward",
                HardwareGroup.MOVING, 30_000));
        out.add(HardwareParameter.action("compactorReverse", "Compactor Reverse",
                HardwareGroup.MOVING, 30_000));

        // --- Photo eyes ---------------------------------------------------
        out.add(HardwareParameter.blocking("eye1", "Photo Eye 1", HardwareGroup.PHOTO_EYES));
        out.add(HardwareParameter.blocking("eye2", "Photo Eye 2", HardwareGroup.PHOTO_EYES));
        out.add(HardwareParameter.blocking("eye3", "Photo Eye 3", HardwareGroup.PHOTO_EYES));
        out.add(HardwareParameter.blocking("eye4", "Photo Eye 4", HardwareGroup.PHOTO_EYES));

        // --- Lights -------------------------------------------------------
        out.add(HardwareParameter.optional("statusLight", "Status Light",
                HardwareGroup.EXTERNAL));
        out.add(HardwareParameter.optional("entranceLightRed", "Entrance Light — Red",
                HardwareGroup.EXTERNAL));
        out.add(HardwareParameter.optional("entranceLightGreen", "Entrance Light — Green",
                HardwareGroup.EXTERNAL));
        out.add(HardwareParameter.optional("entranceLightBlue", "Entrance Light — Blue",
                HardwareGroup.EXTERNAL));
        out.add(HardwareParameter.optional("entranceLightYellow", "Entrance Light — Yellow (4)",
                HardwareGroup.EXTERNAL));

        // --- External -----------------------------------------------------
        out.add(HardwareParameter.optional("paymentTerminal", "Payment Terminal",
                HardwareGroup.EXTERNAL));
        // This is the only row here built with a null unit.
        out.add(new HardwareParameter("barcodeDatabase", "Barcode Database",
                HardwareGroup.EXTERNAL, null, 180_000, 60_000, false));

        // --- AI camera ----------------------------------------------------
        out.add(HardwareParameter.blocking("aiCamera", "AI Camera",
                HardwareGroup.ELECTRONICS, 60_000));

        // The list is unmodifiable, so a caller that calls add or remove gets an
        // UnsupportedOperationException instead of changing the shared data.
        return Collections.unmodifiableList(out);
    }

    /** The parameters in the given groups, in the order of all(). */
    public static List<HardwareParameter> of(HardwareGroup... groups) {
        // Each parameter's group is checked with contains on this list. Naming a group twice does
        // not duplicate rows, and passing no groups yields an empty list.
        List<HardwareGroup> wanted = Arrays.asList(groups);
        List<HardwareParameter> out = new ArrayList<HardwareParameter>();
        // Filtering over a fresh all() keeps the original order. For example, of(EXTERNAL) returns
        // the five light rows, then paymentTerminal, then barcodeDatabase, because the lights are
        // also in the EXTERNAL group.
        for (HardwareParameter p : all()) {
            if (wanted.contains(p.group)) {
                out.add(p);
            }
        }
        return Collections.unmodifiableList(out);
    }

    /** The rows the keepalive keeps asking for. */
    public static List<KeepaliveCheck> keepaliveChecks() {
        // List order matters to HardwareKeepalive. Its rows keep this order, and rows never asked
        // all get the same score, with only a strictly higher score replacing the pick. So the
        // first tick asks weight, the next asks leftFillLevel, and so on down the list. Published
        // items and silent labels follow this order too.
        List<KeepaliveCheck> list = new ArrayList<KeepaliveCheck>();
        // Silent-row log lines and KeepaliveChanged use these labels, such as "Weight", rather
        // than the parameter labels from all().
        list.add(new KeepaliveCheck("weight", "Weight", "g",
                3_000, 15_000, false, true));
        list.add(new KeepaliveCheck("leftFillLevel", "Fill level left", "mm",
                30_000, 90_000, false, true));
        list.add(new KeepaliveCheck("rightFillLevel", "Fill level right", "mm",
                30_000, 90_000, false, true));
        // An id missing from this list is never read by the keepalive, and init results for it are
        // ignored.
        list.add(new KeepaliveCheck("controlBoard", "Control board", null, 10_000, 40_000, true, false));
        list.add(new KeepaliveCheck("plc", "PLC", null, 10_000, 40_000, true, false));
        list.add(new KeepaliveCheck("loadCell", "Load cell", null, 10_000, 40_000, true, false));
        list.add(new KeepaliveCheck("metalDetector", "Metal detector", null, 10_000, 40_000, false, false));
        list.add(new KeepaliveCheck("aiCamera", "AI camera", null, 60_000, 180_000, true, false));
        list.add(new KeepaliveCheck("printer", "Printer", null, 60_000, 180_000, false, false));
        // Because the list is unmodifiable, checks cannot be added through this return value.
        // HardwareKeepalive copies it into its own ArrayList at construction.
        return Collections.unmodifiableList(list);
    }
}
