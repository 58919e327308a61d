package com.torlarex.thirdparty.system;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlarex.backend.api.MachineCommand;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Translates the system server's command stream into {@link MachineCommand}s.
 *
 * <p>The event <em>named by the wire</em> travels on the command's type — verbatim, even for
 * {@code OTHER}, so an unknown command still arrives with its name and raw data.
 *
 * <p>Pure and side-effect free.
 */
public final class SystemCommands {

    private SystemCommands() {
    }

    /**
     * @return the command for one SSE event, or {@code null} for an unnamed event or a heartbeat.
     */
    public static MachineCommand parse(String eventName, String data) {
        // Event names are matched case-insensitively and ignoring surrounding whitespace.
        String type = eventName == null ? "" : eventName.trim().toUpperCase(Locale.ROOT);
        if (type.isEmpty() || "HEARTBEAT".equals(type)) {
            return null;
        }
        // data may be a JSON object or a JSON-encoded string of one.
        JsonObject inner = object(data);

        switch (type) {
            case "COMMAND":
                return command(inner, data);
            case "REMOTEMANAGEMENT":
                return remoteManagement(inner, data);
            case "PRINTDIALOG":
            case "PRINTOUTDIALOG":
                return printout(type, inner, data, true);
            case "SIMPLEPRINTOUT":
                return printout(type, inner, data, false);
            case "UPDATEDEVICESTATUS":
                return deviceStatus(inner, data);
            default:
                return other(type, data);
        }
    }

    /** Sub-router over the inner {@code command} strings of {@code type=COMMAND}. */
    private static MachineCommand command(JsonObject inner, String raw) {
        String sub = string(inner, "command");
        if (sub == null) {
            return other("COMMAND", raw);
        }
        // Matching is case-insensitive, but the sub-command is passed on exactly as it arrived.
        switch (sub.trim().toUpperCase(Locale.ROOT)) {
            case "BLOCK":
                return MachineCommand.of(MachineCommand.Kind.SERVICE_STATE, sub, "serviceState", "DISABLED");
            case "UNBLOCK":
                return MachineCommand.of(MachineCommand.Kind.SERVICE_STATE, sub, "serviceState", "IN_SERVICE");
            case "UPDATE-MAINBOARD-FW":
                return firmware(sub, "MAINBOARD", inner);
            case "UPDATE-SCANBOARD-A-FW":
                return firmware(sub, "SCANBOARD_A", inner);
            case "UPDATE-SCANBOARD-B-FW":
                return firmware(sub, "SCANBOARD_B", inner);
            case "IGNORE_BIN_LEFT":
            case "IGNORE_BIN_RIGHT": {
                // message1 carries the on/off state.
                String state = string(inner, "message1");
                Map<String, String> done = new LinkedHashMap<>();
                // Only the LEFT suffix is checked; any other name in this case maps to RIGHT.
                done.put("bin", sub.toUpperCase(Locale.ROOT).endsWith("LEFT") ? "LEFT" : "RIGHT");
                String shown = state == null ? "" : state.trim().toLowerCase(Locale.ROOT);
                // Only on, true, 1 and yes switch the bin on; a missing or other value gives
                // "false".
                done.put("on", String.valueOf(shown.equals("on") || shown.equals("true")
                        || shown.equals("1") || shown.equals("yes")));
                return new MachineCommand(MachineCommand.Kind.IGNORE_BIN, sub, done);
            }
            case "SCREENSHOT":
                return snapshot(sub, "SCREEN", string(inner, "message1"));
            case "AI-CAMERA-IMAGE":
                return snapshot(sub, "CAMERA", string(inner, "message1"));
            case "RESET-SERVO-FAULT":
                return drive(sub, "RESET_SERVO_FAULT", inner);
            case "RESTART-DRIVE":
                return drive(sub, "RESTART", inner);
            case "SET-DRIVE-PARAM":
                return drive(sub, "SET_PARAMETER", inner);
            case "UPDATE-APP":
                return updateApp(sub, inner);
            case "LIVE-DATA":         // message1 = interval in seconds
                return MachineCommand.of(MachineCommand.Kind.LIVE_DATA, sub, "seconds", string(inner, "message1"));
            case "REBOOT-SYSTEM":
                return MachineCommand.of(MachineCommand.Kind.REBOOT_SYSTEM, sub);
            case "REBOOT-APP":
                return MachineCommand.of(MachineCommand.Kind.REBOOT_APP, sub);
            case "RELOADINITDATA":
                return MachineCommand.of(MachineCommand.Kind.RELOAD_CONFIG, sub);
            case "CLEANDIALOG":
                return MachineCommand.of(MachineCommand.Kind.OPEN_CLEANING_DIALOG, sub);
            case "SEALDIALOG":
                return MachineCommand.of(MachineCommand.Kind.OPEN_SEAL_DIALOG, sub);
            case "UPDATEBARCODES":
                return MachineCommand.of(MachineCommand.Kind.UPDATE_ARTICLES, sub);
            case "SHOWPRINTDIALOG": {
                // message1 carries the lines, with escaped "\n" as separators.
                String lines = string(inner, "message1");
                Map<String, String> params = new LinkedHashMap<>();
                // Turns the two literal characters backslash-n into a real newline, e.g. "a\nb"
                // becomes two lines.
                params.put("lines", lines == null ? "" : lines.replace("\\n", "\n"));
                params.put("dialog", "true");
                return new MachineCommand(MachineCommand.Kind.PRINT, sub, params);
            }
            default:
                // Unknown sub-commands pass through verbatim with their messages.
                LinkedHashMap<String, String> passthrough = new LinkedHashMap<>();
                putIfSet(passthrough, "message1", string(inner, "message1"));
                putIfSet(passthrough, "message2", string(inner, "message2"));
                return new MachineCommand(MachineCommand.Kind.OTHER, sub, passthrough);
        }
    }

    private static MachineCommand firmware(String sub, String board, JsonObject inner) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("board", board);
        putIfSet(params, "url", string(inner, "message1"));
        return new MachineCommand(MachineCommand.Kind.UPDATE_FIRMWARE, sub, params);
    }

    private static MachineCommand drive(String sub, String driveAction, JsonObject inner) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("driveAction", driveAction);
        putIfSet(params, "axis", string(inner, "message1"));
        putIfSet(params, "assignment", string(inner, "message2"));
        return new MachineCommand(MachineCommand.Kind.DRIVE_COMMAND, sub, params);
    }

    private static MachineCommand updateApp(String sub, JsonObject inner) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        putIfSet(params, "url", string(inner, "message1"));
        // A missing or non-object update field adds nothing beyond the url.
        JsonElement up = inner == null ? null : inner.get("update");
        if (up != null && up.isJsonObject()) {
            JsonObject u = up.getAsJsonObject();
            putIfSet(params, "sha256", string(u, "sha256"));
            putIfSet(params, "packageName", string(u, "packageName"));
            putIfSet(params, "versionName", string(u, "versionName"));
            putIfSet(params, "versionCode", string(u, "versionCode"));
            putIfSet(params, "size", string(u, "size"));
            putIfSet(params, "notBefore", string(u, "notBefore"));
            putIfSet(params, "notAfter", string(u, "notAfter"));
            putIfSet(params, "allowDowngrade", string(u, "allowDowngrade"));
        }
        return new MachineCommand(MachineCommand.Kind.UPDATE_APP, sub, params);
    }

    /**
     * REMOTEMANAGEMENT. {@code param1} means something different under each sub-command: the
     * transaction to resend, or the date a listing covers.
     */
    private static MachineCommand remoteManagement(JsonObject inner, String raw) {
        String command = string(inner, "command");
        if (command == null) {
            return other("REMOTEMANAGEMENT", raw);
        }
        // Sub-command names here are compared case-insensitively after trimming.
        if ("resend_transaction".equalsIgnoreCase(command.trim())) {
            return MachineCommand.of(MachineCommand.Kind.RESEND_TRANSACTION, command,
                    "voucherId", string(inner, "param1"));
        }
        if ("list_transactions".equalsIgnoreCase(command.trim())) {
            return MachineCommand.of(MachineCommand.Kind.LIST_TRANSACTIONS, command,
                    "date", day(string(inner, "param1")));
        }
        // Without a date: the listing is not limited to one day.
        if ("list_all_transactions".equalsIgnoreCase(command.trim())) {
            return MachineCommand.of(MachineCommand.Kind.LIST_TRANSACTIONS, command);
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        putIfSet(params, "param1", string(inner, "param1"));
        putIfSet(params, "param2", string(inner, "param2"));
        return new MachineCommand(MachineCommand.Kind.OTHER, command, params);
    }

    /** {@code yyyy-MM-dd…} or {@code yyyyMMdd…} → {@code yyyyMMdd}; any other shape is returned
     *  trimmed. */
    static String day(String raw) {
        if (raw == null) {
            return null;
        }
        String d = raw.trim();
        // Takes the first ten characters and drops the dashes, e.g. "2024-01-05T10:00" becomes
        // "20240105".
        if (d.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            return d.substring(0, 10).replace("-", "");
        }
        // Keeps the first eight digits, e.g. "20240105123000" becomes "20240105".
        if (d.matches("\\d{8}.*")) {
            return d.substring(0, 8);
        }
        return d; // unknown shape: hand it on rather than guess
    }

    /**
     * PRINTDIALOG / PRINTOUTDIALOG / SIMPLEPRINTOUT — the printLines array joined by newlines;
     * without such an array the event passes through as {@code OTHER}.
     */
    private static MachineCommand printout(String type, JsonObject inner, String raw, boolean dialog) {
        JsonElement lines = inner == null ? null : inner.get("printLines");
        if (lines != null && lines.isJsonArray()) {
            StringBuilder body = new StringBuilder();
            for (JsonElement line : lines.getAsJsonArray()) {
                if (body.length() > 0) {
                    body.append('\n');
                }
                // A null entry becomes an empty line, a primitive gives its text, and an object or
                // array gives its JSON.
                body.append(line == null || line.isJsonNull() ? "" : line.isJsonPrimitive() ? line.getAsString() : line.toString());
            }
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("lines", body.toString());
            if (dialog) {
                params.put("dialog", "true");
            }
            return new MachineCommand(MachineCommand.Kind.PRINT, type, params);
        }
        return other(type, raw);
    }

    private static MachineCommand snapshot(String sub, String what, String requestId) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("what", what);
        // A blank request id is left out rather than sent as empty.
        String id = requestId == null ? "" : requestId.trim();
        if (!id.isEmpty()) {
            params.put("requestId", id);
        }
        return new MachineCommand(MachineCommand.Kind.SNAPSHOT, sub, params);
    }

    /**
     * update_deviceStatus — the state arrives in {@code data}, mapped by {@link #serviceState}.
     */
    private static MachineCommand deviceStatus(JsonObject inner, String raw) {
        String data = string(inner, "data");
        if (data == null || data.trim().isEmpty()) {
            return other("UPDATEDEVICESTATUS", raw);
        }
        return MachineCommand.of(MachineCommand.Kind.SERVICE_STATE, "update_deviceStatus", "serviceState", serviceState(data));
    }

    /**
     * update_deviceStatus {@code data} → {@link MachineCommand.Kind#SERVICE_STATE}: {@code "y"} is
     * in service, {@code "maintain"} maintenance; anything else disabled.
     */
    static String serviceState(String data) {
        // The caller has already rejected null and blank input, so trim cannot fail here.
        String d = data.trim();
        if ("y".equalsIgnoreCase(d)) {
            return "IN_SERVICE";
        }
        if ("maintain".equalsIgnoreCase(d)) {
            return "MAINTENANCE";
        }
        return "DISABLED";
    }

    private static MachineCommand other(String type, String raw) {
        return MachineCommand.of(MachineCommand.Kind.OTHER, type, "data", raw);
    }

    /**
     * Parses {@code text} as a JSON object, unwrapping up to two layers of JSON-encoded strings.
     * Never throws: anything that is not an object yields {@code null}.
     */
    private static JsonObject object(String text) {
        if (text == null) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            // Each layer that is a JSON string is parsed again, at most twice; e.g. "\"{...}\""
            // becomes the object.
            for (int layers = 0; layers < 2 && element != null && element.isJsonPrimitive()
                    && element.getAsJsonPrimitive().isString(); layers++) {
                element = JsonParser.parseString(element.getAsString());
            }
            return element == null || !element.isJsonObject() ? null : element.getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** String form of a field; objects and arrays are rendered as JSON. {@code null} when absent. */
    private static String string(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        JsonElement field = object.get(key);
        // A number comes back as its text, e.g. 5 becomes "5", so every value reaches the command
        // as a string.
        return field.isJsonPrimitive() ? field.getAsString() : field.toString();
    }

    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
