package com.torlarex.backend.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One action the machine is asked to carry out.
 *
 * <p>The {@link #name} is the command's original name. Parameters are optional and
 * kind-specific; use {@link #param}.
 */
public final class MachineCommand {

    /** What a command asks the machine to do. */
    public enum Kind {
        SERVICE_STATE,
        RELOAD_CONFIG,
        UPDATE_ARTICLES,
        REBOOT_APP,
        REBOOT_SYSTEM,
        UPDATE_APP,
        UPDATE_FIRMWARE,
        IGNORE_BIN,
        RESEND_TRANSACTION,
        OPEN_SEAL_DIALOG,
        OPEN_CLEANING_DIALOG,
        INFO_REQUEST,
        MACHINE_CONTROL,
        REFRESH_ADVERTISING,
        LIVE_DATA,
        DRIVE_COMMAND,
        PRINT,
        SNAPSHOT,
        LIST_TRANSACTIONS,
        HARDWARE_ACTION,
        UPLOAD_LOGS,
        LIVE_VIEW,
        OTHER
    }

    // ---- parameter names and values ----

    public static final String KEEPALIVE = "KEEPALIVE";
    public static final String NAME = "name";
    public static final String PACKAGE_NAME = "packageName";
    public static final String VOUCHER_ID = "voucherId";
    public static final String ORDER_ID = "orderId";
    public static final String DATE = "date";
    public static final String AXIS = "axis";
    public static final String COMMAND_ID = "commandId";
    public static final String ACK_ID = "ackId";
    public static final String ACK_NAME = "ackName";
    public static final String ALLOW_DOWNGRADE = "allowDowngrade";

    public static final String REQUEST_ID = "requestId";
    public static final String ON = "on";
    public static final String SECONDS = "seconds";
    public static final String LIVE = "live";
    public static final String COUNT = "count";

    /** Which logs an upload is about — {@link #LOGS_HOUR} or {@link #LOGS_TRANSACTION}. */
    public static final String WHAT = "what";
    public static final String LOGS = "logs";
    public static final String LOGS_HOUR = "HOUR";
    public static final String LOGS_TRANSACTION = "TRANSACTION";
    public static final String RESEND = "RESEND";
    public static final String LINES = "lines";

    public static final String SERVICE_STATE = "serviceState";
    public static final String IN_SERVICE = "IN_SERVICE";
    public static final String MAINTENANCE = "MAINTENANCE";
    public static final String DISABLED = "DISABLED";

    public static final String NOT_BEFORE = "notBefore";
    public static final String NOT_AFTER = "notAfter";

    public static final String URL = "url";
    public static final String SHA256 = "sha256";
    public static final String SIZE = "size";
    public static final String VERSION_NAME = "versionName";
    public static final String VERSION_CODE = "versionCode";
    public static final String BIN = "bin";

    /** The board a firmware command is about. */
    public static final String BOARD = "board";
    public static final String MAINBOARD = "MAINBOARD";
    public static final String SCANBOARD_A = "SCANBOARD_A";
    public static final String SCANBOARD_B = "SCANBOARD_B";

    /** The sections a device-info request asks for, in its {@link #INFO} param. The
     *  misspelt "deviceEorrMsg" is the value as it appears on the wire. */
    public static final String INFO = "info";
    public static final String INFO_BASIC = "basicInfo";
    public static final String INFO_DOORS = "doorStatus";
    public static final String INFO_ADVERTISING = "advInfo";
    public static final String INFO_ERROR = "deviceEorrMsg";
    public static final String INFO_NETWORK = "network";

    public static final String FUNC_ID = "funcId";
    public static final String SUB_FUNC_ID = "subFuncId";

    /** What a snapshot captures: {@link #SCREEN} or {@link #CAMERA}. */
    public static final String DIALOG = "dialog";
    public static final String SCREEN = "SCREEN";
    public static final String CAMERA = "CAMERA";

    /** The param of an {@link Kind#IGNORE_BIN} command. */
    public static final String ASSIGNMENT = "assignment";

    /** What a drive command does. */
    public static final String DRIVE_ACTION = "driveAction";
    public static final String DRIVE_SET_PARAMETER = "SET_PARAMETER";
    public static final String DRIVE_RESTART = "RESTART";
    public static final String DRIVE_RESET_SERVO_FAULT = "RESET_SERVO_FAULT";

    /** The param of a {@link Kind#HARDWARE_ACTION}, and its values. */
    public static final String ACTION = "action";
    public static final String ACTION_CLEAR_SORTER_ALARM = "CLEAR_SORTER_ALARM";
    public static final String ACTION_CLEAR_COMPACTOR_ALARM = "CLEAR_COMPACTOR_ALARM";
    public static final String ACTION_EYE_LEARN_HIGH = "EYE_LEARN_HIGH";
    public static final String ACTION_EYE_LEARN_LOW = "EYE_LEARN_LOW";
    public static final String ACTION_EYE_LEARN_NOC = "EYE_LEARN_NOC";
    public static final String ACTION_RESET_ADC = "RESET_ADC";
    public static final String ACTION_TARE = "TARE";
    public static final String ACTION_UNLOCK_UPPER_DOOR = "UNLOCK_UPPER_DOOR";
    public static final String ACTION_UNLOCK_LOWER_DOOR = "UNLOCK_LOWER_DOOR";

    // -------------------------------------------------------------- fields

    public final Kind kind;
    public final String name;
    public final Map<String, String> params;

    /**
     * The params map is copied into an unmodifiable map in insertion order, so later changes to
     * the caller's map never reach the command; a null map gives an empty one.
     */
    public MachineCommand(Kind kind, String name, Map<String, String> params) {
        this.kind = kind;
        this.name = name;
        this.params = Collections.unmodifiableMap(
                new LinkedHashMap<String, String>(params == null ? Collections.<String, String>emptyMap() : params));
    }

    /**
     * A command with no parameters at all.
     */
    public static MachineCommand of(Kind kind, String name) {
        return new MachineCommand(kind, name, null);
    }

    /**
     * A null value adds no entry, so param(paramName) later returns null just as if the parameter
     * had never been set.
     */
    public static MachineCommand of(Kind kind, String name, String paramName, String paramValue) {
        Map<String, String> params = new LinkedHashMap<>();
        if (paramValue != null) {
            params.put(paramName, paramValue);
        }
        return new MachineCommand(kind, name, params);
    }

    /** The {@code paramName} parameter, or {@code null} when the command did not have one. */
    public String param(String paramName) {
        return params.get(paramName);
    }

    /** A copy of this command with one more parameter; a {@code null} value leaves the command
     *  as it is. */
    public MachineCommand with(String name, String value) {
        // Returning this keeps with() chains cheap when an optional value is absent; every other
        // call builds a new command and leaves this one unchanged.
        if (value == null) {
            return this;
        }
        // Copying keeps the existing order, and a name already present keeps its place with the
        // new value.
        Map<String, String> params = new LinkedHashMap<>(this.params);
        params.put(name, value);
        return new MachineCommand(kind, this.name, params);
    }

    @Override
    public String toString() {
        // Example: kind PRINT, name "p1", params {count=2} prints "PRINT (p1) {count=2}"; a null
        // name and empty params print only the kind.
        return kind + (name == null ? "" : " (" + name + ")")
                + (params.isEmpty() ? "" : " " + params);
    }
}
