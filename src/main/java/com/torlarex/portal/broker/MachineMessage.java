package com.torlarex.portal.broker;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

/**
 * Transport-agnostic parse of a machine-channel message (Gson).
 *
 * <p>{@code key} is the dedup/trace key: the body {@code commandId}, else the
 * {@code message_id} header, else the body {@code id}. {@code outboxId} is the
 * body {@code id} when it is a number. For COMMAND messages {@code command} is
 * read from {@code payload.command}.
 */
public final class MachineMessage {

    public final String key;
    public final Long outboxId;
    public final String commandId;
    public final String event;
    public final String command;
    public final String serialNumber;
    public final String createdAt;
    /** The {@code payload} element, or {@link JsonNull#INSTANCE} when absent. */
    public final JsonElement payload;

    private MachineMessage(String key, Long outboxId, String commandId, String event, String command,
            String serialNumber, String createdAt, JsonElement payload) {
        this.key = key;
        this.outboxId = outboxId;
        this.commandId = commandId;
        this.event = event;
        this.command = command;
        this.serialNumber = serialNumber;
        this.createdAt = createdAt;
        this.payload = payload;
    }

    /** The handler-registry key: {@code event:command} for COMMAND, else the
     * event alone. */
    public String name() {
        return command != null ? event + ":" + command : event;
    }

    /**
     * Parse a body. {@code headerEvent} and {@code messageId} are envelope
     * fallbacks used only when the body omits them. Returns null for anything
     * unparsable as a machine message.
     */
    public static MachineMessage parse(byte[] body, String headerEvent, String messageId) {
        if (body == null) {
            return null;
        }
        JsonObject object;
        try {
            // Any parse error or a non-object root makes the message unparsable, which the
            // dispatcher rejects.
            JsonElement root = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) {
                return null;
            }
            object = root.getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        /* Body `event` first, header as fallback. */
        String event = text(object, "event");
        if (event == null) {
            // Whitespace-only header or body values count as absent because trim returns null for
            // them.
            event = trim(headerEvent);
        }
        if (event == null) {
            return null;
        }
        /* Any primitive `id` is kept as a string, but only a number becomes
         * the outboxId. */
        JsonElement idElement = object.get("id");
        String id = null;
        Long outboxId = null;
        if (idElement != null && idElement.isJsonPrimitive()) {
            id = trim(idElement.getAsString());
            // A numeric string such as "42" stays a text id only; just a JSON number becomes
            // outboxId.
            if (idElement.getAsJsonPrimitive().isNumber()) {
                try {
                    // A fractional number like 4.5 is cut to 4 here; a value too large for a long
                    // leaves outboxId null.
                    outboxId = idElement.getAsLong();
                } catch (NumberFormatException ignored) {
                    outboxId = null;
                }
            }
        }
        String commandId = text(object, "commandId");
        JsonElement payloadElement = object.get("payload");
        JsonElement payload = payloadElement != null ? payloadElement : JsonNull.INSTANCE;
        /* The command selector is payload.command. */
        String command = null;
        // Only COMMAND events get a command, so name() carries the colon form just for them.
        if ("COMMAND".equals(event) && payload.isJsonObject()) {
            command = text(payload.getAsJsonObject(), "command");
        }
        /* Dedup key: commandId, else the header message_id, else the body id. */
        String key = commandId != null ? commandId
                : trim(messageId) != null ? trim(messageId) : id;
        return new MachineMessage(key, outboxId, commandId, event, command,
                text(object, "serialNumber"), text(object, "createdAt"), payload);
    }

    private static String text(JsonObject object, String field) {
        JsonElement element = object.get(field);
        // Objects and arrays count as absent; only primitives yield text, and numbers come back as
        // their string form.
        return element != null && element.isJsonPrimitive() ? trim(element.getAsString()) : null;
    }

    private static String trim(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
