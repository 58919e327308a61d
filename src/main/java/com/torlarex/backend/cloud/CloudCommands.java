package com.torlarex.backend.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlarex.backend.api.CommandChannel;
import com.torlarex.backend.api.MachineCommand;
import com.torlarex.backend.api.MachineCommand.Kind;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Cloud command vocabulary, at rest.
 *
 * <p>The cloud sends a device a JSON envelope naming an operation and, for a few operations, a
 * payload next to it. This class reads that envelope into the backend's vocabulary (the
 * {@link MachineCommand}), and writes back the two things the cloud-facing implementation has to
 * send: the acknowledgement ({@code device_cmd_ack}) and the {@code uploadLiveData} reading.
 *
 * <p>Everything inside this file is wire spelling of that one protocol.
 */
final class CloudCommands {

    private CloudCommands() {
    }

    /**
     * The envelope, if the text is an envelope at all. Text that is not a JSON object yields
     * {@code null}, not a fault.
     */
    static JsonObject object(String text) {
        // A cheap pre-check: only text that opens with a brace is handed to the JSON parser, so
        // plain-text messages on the same channel never reach it.
        if (text == null || !text.trim().startsWith("{")) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Read an envelope into the backend vocabulary. {@code null} for an envelope without a
     * {@code msg_type}; {@link MachineCommand.Kind#OTHER} for an operation this layer does not act on.
     */
    static MachineCommand parse(JsonObject envelope) {
        if (envelope == null || !envelope.has("msg_type")) {
            return null;
        }
        // The original spelling is kept as the command name; only the switch compares it
        // lower-cased, so "RefreshConfig" and "refreshconfig" resolve the same way.
        String type = envelope.get("msg_type").getAsString();
        // A primitive data value comes back as its string; an object or array comes back as its
        // JSON text.
        String data = data(envelope);

        switch (type.toLowerCase(Locale.ROOT)) {
            // --- configuration ---------------------------------------------------
            case "refreshconfig":
            case "refresh":
                return MachineCommand.of(Kind.RELOAD_CONFIG, type);
            case "refreshalladv":
            case "downloadadv":
            case "deleteadv":
                return MachineCommand.of(Kind.REFRESH_ADVERTISING, type);
            case "deletebarcodecodeversion":
                return MachineCommand.of(Kind.UPDATE_ARTICLES, type);

            // the picture the screen asked for, on the transaction it named:
            case "screenshot":
                return snapshot(type, "SCREEN", envelope);
            case "sorterpicture":
                return snapshot(type, "CAMERA", envelope);

            // --- requests answered with one report ---------------------------------
            case "basicinfo":
            case "advinfo":
            case "deviceeorrmsg":
            case "doorstatus":
            case "network":
                return info(type, envelope);

            // --- upgrades ------------------------------------------------------------
            case "app_upgrade":
                return MachineCommand.of(Kind.UPDATE_APP, type, "url", data);
            case "firmware_update":
                return firmware(type, "MAINBOARD", data);
            case "scan_board_a_update":
                return firmware(type, "SCANBOARD_A", data);
            case "scan_board_b_update":
                return firmware(type, "SCANBOARD_B", data);

            // --- service state ---------------------------------------------------------
            case "update_devicestatus": {
                // y puts the machine in service, maintain into maintenance, anything else disables it.
                if (data == null || data.trim().isEmpty()) {
                    return null;
                }
                String value = data.trim();
                // Only "y" and "maintain" are matched, ignoring case; any other non-blank text,
                // "n" included, gives DISABLED.
                String state = "y".equalsIgnoreCase(value) ? "IN_SERVICE"
                        : "maintain".equalsIgnoreCase(value) ? "MAINTENANCE" : "DISABLED";
                return MachineCommand.of(Kind.SERVICE_STATE, type, "serviceState", state);
            }

            // --- log uploads -------------------------------------------------------------
            case "upload_logger_request":
                // Both upload_logger_request and upload_logger_hour map to the HOUR family keyed
                // by name, so they differ only in the command name they carry.
                return logs(type, "HOUR", "name", data);
            case "upload_logger_order":
                return logs(type, "TRANSACTION", "name", data);
            case "upload_logger_hour":
                return logs(type, "HOUR", "name", data);
            case "upload_last_logger_order":
                return logs(type, "TRANSACTION", "count", data);
            case "upload_logger_order_by_day": {
                // The day is taken from data.date first; when that is absent, the whole data value
                // stands in for it.
                String day = field(envelope, "date");
                return logs(type, "TRANSACTION", "date", day != null ? day : data);
            }

            // --- reboots -------------------------------------------------------------------
            case "reboot_app":
            case "safe_reboot_app":
                return MachineCommand.of(Kind.REBOOT_APP, type);
            case "reboot_sys":
                return MachineCommand.of(Kind.REBOOT_SYSTEM, type);

            // --- hardware commands: each maps to a function and a sub-function --------
            case "machine_control":
                return control(type, envelope);
            case "compactor_forward":
                // Each pair is funcId then subFuncId, so compactor_forward becomes function 2,
                // sub-function 1. Conveyor reverse uses sub-function 55, not 2, so these numbers
                // cannot be derived from one another.
                return drive(type, envelope, 2, 1);
            case "compactor_reverse":
                return drive(type, envelope, 2, 2);
            case "compactor_stop":
                return drive(type, envelope, 2, 0);
            case "sorter_center":
                return drive(type, envelope, 1, 2);
            case "sorter_left":
                return drive(type, envelope, 1, 3);
            case "sorter_right":
                return drive(type, envelope, 1, 1);
            case "conveyor_forward":
                return drive(type, envelope, 0, 5);
            case "conveyor_reverse":
                return drive(type, envelope, 0, 55);
            case "conveyor_stop":
                return drive(type, envelope, 0, 0);

            // --- the action triggers ----------------------------------------------------
            case "open_upper_door":
                return action(type, "UNLOCK_UPPER_DOOR");
            case "open_lower_door":
                return action(type, "UNLOCK_LOWER_DOOR");
            case "photo_sensor_learn_high":
                return action(type, "EYE_LEARN_HIGH");
            case "photo_sensor_learn_low":
                return action(type, "EYE_LEARN_LOW");
            case "photo_sensor_learn_noc":
                return action(type, "EYE_LEARN_NOC");
            case "tare_weight":
                return action(type, "TARE");
            case "reset_adc":
                return action(type, "RESET_ADC");
            case "sorter_clear_alarm":
                return action(type, "CLEAR_SORTER_ALARM");
            case "compactor_clear_alarm":
                return action(type, "CLEAR_COMPACTOR_ALARM");

            // --- live view -----------------------------------------------------------------
            case "uploadlivedata":
                return MachineCommand.of(Kind.LIVE_VIEW, type, PARAM_LIVE, LIVE_KEEPALIVE);
            case "inituploadlivedata":
                return MachineCommand.of(Kind.LIVE_VIEW, type, PARAM_LIVE, LIVE_RESEND);

            default:
                // Unknown operations are passed on as OTHER with their payload.
                return MachineCommand.of(Kind.OTHER, type, "data", data);
        }
    }

    /** A request for a report, with the orderId the answer should carry, if the cloud sent one. */
    private static MachineCommand info(String type, JsonObject envelope) {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("info", type);
        String orderId = field(envelope, "orderId");
        if (orderId != null) {
            parameters.put("orderId", orderId);
        }
        // Parameters are kept in insertion order, so info always comes first and orderId is
        // present only when data.orderId was a non-null primitive.
        return new MachineCommand(Kind.INFO_REQUEST, type, parameters);
    }

    /** A function/sub-function pair sent directly; OTHER when either is missing. */
    private static MachineCommand control(String type, JsonObject envelope) {
        String funcId = field(envelope, "funcId");
        String subFuncId = field(envelope, "subFuncId");
        // Both ids must be present in the data object. A command carrying only one of them is not
        // guessed at; it falls through to OTHER.
        if (funcId == null || subFuncId == null) {
            return MachineCommand.of(Kind.OTHER, type, "data", data(envelope));
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("funcId", funcId);
        parameters.put("subFuncId", subFuncId);
        return new MachineCommand(Kind.MACHINE_CONTROL, type, parameters);
    }

    /**
     * A hardware operation the cloud names directly, routed through {@link Kind#MACHINE_CONTROL}
     * as a function/sub-function pair, with the message id and name to acknowledge it under.
     */
    private static MachineCommand drive(String type, JsonObject envelope, int funcId, int subFuncId) {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("funcId", String.valueOf(funcId));
        parameters.put("subFuncId", String.valueOf(subFuncId));
        String id = messageId(envelope);
        // The ack id is never null here. An empty string keeps ack() writing a msg_id field even
        // when the envelope had no id.
        parameters.put("ackId", id == null ? "" : id);
        // The ack name is the cloud's own spelling of the operation, so the acknowledgement echoes
        // back exactly the msg_type that was received.
        parameters.put("ackName", type);
        return new MachineCommand(Kind.MACHINE_CONTROL, type, parameters);
    }

    private static MachineCommand firmware(String type, String board, String url) {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("board", board);
        // A firmware command with no URL is still emitted; the url parameter is simply absent.
        if (url != null) {
            parameters.put("url", url);
        }
        return new MachineCommand(Kind.UPDATE_FIRMWARE, type, parameters);
    }

    private static MachineCommand action(String type, String action) {
        return MachineCommand.of(Kind.HARDWARE_ACTION, type, "action", action);
    }

    /** A picture the operator asked for, tagged with the request's orderId when there is one. */
    private static MachineCommand snapshot(String type, String what, JsonObject envelope) {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("what", what);
        String requestId = field(envelope, "orderId");
        // A blank orderId is treated as absent, and a present one is trimmed before it is stored.
        if (requestId != null && !requestId.trim().isEmpty()) {
            parameters.put("requestId", requestId.trim());
        }
        return new MachineCommand(Kind.SNAPSHOT, type, parameters);
    }

    /** A log upload of the given family; OTHER when the value is missing. */
    private static MachineCommand logs(String type, String family, String key, String value) {
        if (value == null || value.trim().isEmpty()) {
            // A missing or blank value yields an OTHER command carrying no parameters.
            return MachineCommand.of(Kind.OTHER, type);
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("logs", family);
        parameters.put(key, value.trim());
        return new MachineCommand(Kind.UPLOAD_LOGS, type, parameters);
    }

    /**
     * The correlation id a command carries for its acknowledgements: looked up on the envelope
     * first, then in its data object. {@code null} when there is none.
     */
    static String messageId(JsonObject envelope) {
        // Top-level ids win over ids inside data, and msg_id wins over msgId at each level.
        // Top-level values that are objects or arrays are skipped.
        for (String name : new String[]{"msg_id", "msgId"}) {
            JsonElement element = envelope.get(name);
            if (element != null && element.isJsonPrimitive()) {
                return element.getAsString();
            }
        }
        for (String name : new String[]{"msg_id", "msgId"}) {
            String value = field(envelope, name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * The device_cmd_ack envelope: msg_id + cmd + cmd_status, where cmd_status is one of
     * received, executed, executedSuccess and executedFail.
     */
    static String ack(MachineCommand command, CommandChannel.Ack stage) {
        JsonObject data = new JsonObject();
        String id = command.param("ackId");
        String name = command.param("ackName");
        data.addProperty("msg_id", id == null ? "" : id);
        // Commands that were not built by drive() have no ackName and are acknowledged under their
        // own name.
        data.addProperty("cmd", name == null ? command.name : name);
        data.addProperty("cmd_status",
                stage == CommandChannel.Ack.RECEIVED ? "received"
                        : stage == CommandChannel.Ack.STARTED ? "executed"
                        : stage == CommandChannel.Ack.DONE ? "executedSuccess" : "executedFail");

        JsonObject envelope = new JsonObject();
        envelope.addProperty("msg_type", "device_cmd_ack");
        envelope.addProperty("routeTo", "mobileApp");
        envelope.add("data", data);
        return envelope.toString();
    }

    /**
     * A live reading: msg_type uploadLiveData, routeTo mobileApp, {@code subType} naming the
     * reading and data the given JSON.
     */
    static String liveData(String subType, String samplesJson) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("msg_type", "uploadLiveData");
        envelope.addProperty("routeTo", "mobileApp");
        envelope.addProperty("subType", subType);
        // samplesJson must already be valid JSON; it is embedded as a structure, not as a quoted
        // string, and a parse failure propagates to the caller.
        envelope.add("data", JsonParser.parseString(samplesJson));
        return envelope.toString();
    }

    /** String parameters that travel in the data object rather than directly off the envelope. */
    private static String field(JsonObject envelope, String name) {
        JsonElement data = envelope.get("data");
        if (data == null || !data.isJsonObject()) {
            return null;
        }
        JsonElement element = data.getAsJsonObject().get(name);
        // Only primitive values are read. Null, objects and arrays all come back as null.
        return element == null || element.isJsonNull() ? null
                : element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static final String PARAM_LIVE = "live";
    private static final String LIVE_KEEPALIVE = "KEEPALIVE";
    private static final String LIVE_RESEND = "RESEND";

    /**
     * The settings echo: a copy of the settings with state ok, unless there are no settings or the
     * sent text already carries a routeTo. {@code null} means: send nothing.
     */
    static String echo(String send, JsonObject settingSend) {
        // A message that already names a routeTo is not echoed. send must not be null, or
        // contains() throws.
        if (settingSend == null || send.contains("routeTo")) {
            return null;
        }
        // The echo is built on a copy, so adding "state" leaves the caller's settings object
        // unchanged.
        JsonObject echo = settingSend.deepCopy();
        echo.addProperty("state", "ok");
        return echo.toString();
    }

    private static String data(JsonObject envelope) {
        if (!envelope.has("data") || envelope.get("data").isJsonNull()) {
            return null;
        }
        JsonElement data = envelope.get("data");
        return data.isJsonPrimitive() ? data.getAsString() : data.toString();
    }
}
