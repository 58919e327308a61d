package com.torlarex.portal.dm.offline;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlarex.portal.dm.DmProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The portal's offline DM manifest: the base build (id, seq, time and one filter file per target),
 * the targets, the products, the BCRS groups and the offline limits. Kept as the JSON it came in.
 */
public final class OfflineManifest {

    /** The key derivation and the file format this version reads. */
    static final int KEY_VERSION = 1;

    private static final Gson GSON = new Gson();

    /** The manifest as received. */
    public final String raw;
    /** The DM mode the portal configures for the machine. */
    public final String dmMode;
    public final String buildId;
    public final long baseSeq;
    public final long builtAtMillis;
    public final int keyVersion;
    public final int fileFormat;
    public final List<BaseFile> files;
    public final List<Target> targets;
    public final Map<String, DmProduct> products;
    public final List<String> bcrsGroups;
    public final Limits limits;

    /** One target's base filter file. */
    public static final class BaseFile {
        public final long targetId;
        public final String sha256;
        /** Where to fetch it: a URL, or a path of the portal API. */
        public final String path;
        public final long size;

        BaseFile(long targetId, String sha256, String path, long size) {
            this.targetId = targetId;
            this.sha256 = sha256;
            this.path = path;
            this.size = size;
        }
    }

    /** A target: the machines (by serial) and the BCRS groups its codes are for. */
    public static final class Target {
        public final long targetId;
        final List<String> serials;
        final List<String> groups;

        Target(long targetId, List<String> serials, List<String> groups) {
            this.targetId = targetId;
            this.serials = serials;
            this.groups = groups;
        }

        /** Whether this machine takes the target: named by its serial, or by one of the given groups. */
        boolean includes(String serial, List<?> machineGroups) {
            if (serial != null && serials.contains(serial)) {
                return true;
            }
            for (String group : groups) {
                if (machineGroups.contains(group)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** How far offline acceptance may go before the machine must be online again. */
    public static final class Limits {
        public static final Limits DEFAULTS = new Limits(24, 7, 200, 50, 5_000L);

        public final long blockListMaxAgeHours;
        public final long baseFilterMaxDays;
        public final long maxAcceptances;
        public final long maxPerProduct;
        public final long maxValueCents;

        Limits(long blockListMaxAgeHours, long baseFilterMaxDays, long maxAcceptances, long maxPerProduct,
               long maxValueCents) {
            this.blockListMaxAgeHours = blockListMaxAgeHours;
            this.baseFilterMaxDays = baseFilterMaxDays;
            this.maxAcceptances = maxAcceptances;
            this.maxPerProduct = maxPerProduct;
            this.maxValueCents = maxValueCents;
        }
    }

    private OfflineManifest(String raw, JsonObject json) {
        this.raw = raw;
        dmMode = text(json, "dmMode");
        buildId = text(json, "buildId");
        baseSeq = number(json, "baseSeq", 0L);
        builtAtMillis = number(json, "builtAt", 0L);
        keyVersion = (int) number(json, "keyVersion", KEY_VERSION);
        fileFormat = (int) number(json, "fileFormat", BaseFilterReader.FORMAT);
        List<BaseFile> files = new ArrayList<>();
        for (JsonElement element : arr(json, "files")) {
            if (element.isJsonObject()) {
                JsonObject file = element.getAsJsonObject();
                files.add(new BaseFile(number(file, "targetId", -1L), text(file, "sha256"), text(file, "path"),
                        number(file, "size", 0L)));
            }
        }
        this.files = Collections.unmodifiableList(files);
        targets = Collections.unmodifiableList(targets(arr(json, "targets")));
        Map<String, DmProduct> products = new LinkedHashMap<>();
        for (JsonElement element : arr(json, "products")) {
            if (element.isJsonObject()) {
                DmProduct product = GSON.fromJson(element, DmProduct.class);
                if (product.productId != null) {
                    products.put(product.productId, product);
                }
            }
        }
        this.products = Collections.unmodifiableMap(products);
        bcrsGroups = Collections.unmodifiableList(strings(arr(json, "bcrsGroups")));
        JsonElement l = json.get("limits");
        if (l != null && l.isJsonObject()) {
            JsonObject o = l.getAsJsonObject();
            Limits d = Limits.DEFAULTS;
            limits = new Limits(number(o, "blockListMaxAgeHours", d.blockListMaxAgeHours),
                    number(o, "baseFilterMaxDays", d.baseFilterMaxDays),
                    number(o, "maxAcceptances", d.maxAcceptances),
                    number(o, "maxPerProduct", d.maxPerProduct),
                    number(o, "maxValueCents", d.maxValueCents));
        } else {
            limits = Limits.DEFAULTS;
        }
    }

    /** The manifest a message or the portal API carries. */
    public static OfflineManifest of(JsonObject payload) {
        return new OfflineManifest(payload.toString(), payload);
    }

    /** A manifest stored as text. */
    static OfflineManifest parse(String raw) {
        return new OfflineManifest(raw, JsonParser.parseString(raw).getAsJsonObject());
    }

    /** Whether this version reads the manifest's keys and files. */
    public boolean formatSupported() {
        return keyVersion == KEY_VERSION && fileFormat == BaseFilterReader.FORMAT;
    }

    /** Each target's file hash. */
    Map<Long, String> fileShas() {
        Map<Long, String> shas = new LinkedHashMap<>();
        for (BaseFile file : files) {
            shas.put(file.targetId, file.sha256);
        }
        return shas;
    }

    static List<Target> targets(JsonArray array) {
        List<Target> out = new ArrayList<>();
        for (JsonElement element : array) {
            if (element.isJsonObject()) {
                JsonObject t = element.getAsJsonObject();
                out.add(new Target(number(t, "targetId", -1L), strings(arr(t, "serials")), strings(arr(t, "groups"))));
            }
        }
        return out;
    }

    /** A number member, or {@code fallback} when it is missing or not a number. */
    static long number(JsonObject object, String key, long fallback) {
        JsonElement value = object == null ? null : object.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return value.getAsLong();
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A text member, or null. */
    static String text(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    /** An array member, or an empty array. */
    static JsonArray arr(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        for (JsonElement element : array) {
            if (element.isJsonPrimitive()) {
                out.add(element.getAsString());
            }
        }
        return out;
    }
}
