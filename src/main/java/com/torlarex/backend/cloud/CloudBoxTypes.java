package com.torlarex.backend.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.MachineSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import caltevex.velrabex.base.http.BasicService;
import caltevex.velrabex.base.http.HttpBuilder;

/**
 * The machine's bins and the container types each takes, as the own cloud configures them
 * ({@code getDeviceBoxAndType}); fetched once per session token and kept.
 */
final class CloudBoxTypes extends HttpBuilder {

    /** One container type in one bin. */
    static final class BoxType {
        final String boxCode;
        final String lockNo;
        final String code;
        final String name;
        final String unit;
        final String takePhoto;
        final int priceCents;

        BoxType(String boxCode, String lockNo, String code, String name, String unit, String takePhoto,
                int priceCents) {
            this.boxCode = boxCode;
            this.lockNo = lockNo;
            this.code = code;
            this.name = name;
            this.unit = unit;
            this.takePhoto = takePhoto;
            this.priceCents = priceCents;
        }
    }

    private String token;
    private List<BoxType> types;

    /** The types for this session; fetched again when the token changes. */
    synchronized List<BoxType> get(MachineSession session) throws BackendException {
        if (types != null && session.token.equals(token)) {
            return types;
        }
        JsonArray boxes;
        try {
            boxes = getRetrofit().create(BasicService.class).getDeviceBoxAndType(session.token)
                    .map(new HttpBuilder.HttpResultFunc<>())
                    .blockingFirst();
        } catch (Throwable t) {
            throw new BackendException("the cloud's bins could not be fetched: " + t.getMessage(), t);
        }
        types = Collections.unmodifiableList(parse(boxes));
        token = session.token;
        return types;
    }

    /** Each bin's {@code typeList} entries, in order; a bin without one is a type of its own. */
    static List<BoxType> parse(JsonArray boxes) {
        List<BoxType> out = new ArrayList<>();
        if (boxes == null) {
            return out;
        }
        for (JsonElement element : boxes) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject box = element.getAsJsonObject();
            JsonElement list = box.get("typeList");
            if (list == null || !list.isJsonArray()) {
                out.add(type(box, box));
                continue;
            }
            for (JsonElement type : list.getAsJsonArray()) {
                if (type.isJsonObject()) {
                    out.add(type(box, type.getAsJsonObject()));
                }
            }
        }
        return out;
    }

    private static BoxType type(JsonObject box, JsonObject type) {
        String price = string(type, "price");
        int cents;
        try {
            cents = price == null ? 0 : Integer.parseInt(price.trim());
        } catch (NumberFormatException e) {
            cents = 0;
        }
        return new BoxType(string(box, "boxCode"), string(box, "lockNO"),
                first(string(type, "code"), string(type, "typeCode")),
                first(string(type, "name"), string(type, "typeName")),
                string(type, "unit"), string(type, "isNeedWeighting"), cents);
    }

    private static String first(String a, String b) {
        return a != null ? a : b;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? null : value.getAsString();
    }
}
