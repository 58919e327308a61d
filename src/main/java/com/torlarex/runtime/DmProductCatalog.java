/*
 * Keeps a product id → barcode table that DmArticleLookup uses to name a booking barcode when only
 * a DM code was scanned. load() reads the table and its version from the JSON file on first use
 * and then holds them in memory. sync() asks StandardDmBarcodes for a catalog newer than the held
 * version and writes it to a temporary file renamed over the cache. Only after that does it swap
 * the in-memory table, and it reports success or failure back either way.
 */
package com.torlarex.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torlarex.backend.init.StandardDmBarcodes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The local DM product catalog: a product id → barcode table kept in a file, loaded lazily and
 * replaced by {@link #sync()} when a newer version is offered.
 */
final class DmProductCatalog implements DmArticleLookup.BookingBarcodes {

    private final File file;
    private final Consumer<String> log;
    /** The accepted catalog, one barcode per product id. */
    private volatile Map<String, String> barcodes;
    /** The catalog version held, sent along when asking for a newer one. */
    private volatile String version;

    DmProductCatalog(final File file, final Consumer<String> log) {
        this.file = file;
        this.log = log;
    }

    @Override
    public String forProduct(final String productId) {
        // The id is trimmed to match the keys, which are stored trimmed when saved by sync(). A
        // product with no row returns null.
        return productId == null ? null : load().get(productId.trim());
    }

    /**
     * Loads first, so the version held in the file is known before the first sync.
     */
    synchronized String version() {
        load();
        return version;
    }

    synchronized int size() {
        return load().size();
    }

    /**
     * Fetches the catalog when a newer one is offered, saves it and replaces the held one only when
     * saving worked, and reports the outcome back either way.
     */
    String sync() {
        final StandardDmBarcodes answers = new StandardDmBarcodes();
        // Sends the held version, which is null when no file or no version field exists. A null
        // answer is reported as current.
        final StandardDmBarcodes.Catalog fetched = answers.fetchIfNewer(version());
        if (fetched == null) {
            return "DM catalog current (" + version() + ", " + size() + " products)";
        }
        // Only usable rows are saved, so the file never holds a product without a barcode.
        final Map<String, String> accepted = barcodes(fetched.entries);
        final JsonObject document = new JsonObject();
        document.addProperty("version", fetched.version);
        final JsonObject table = new JsonObject();
        for (Map.Entry<String, String> entry : accepted.entrySet()) {
            table.addProperty(entry.getKey(), entry.getValue());
        }
        document.add("products", table);
        try {
            final File folder = file.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IllegalStateException("cannot create " + folder);
            }
            // Writing to a sibling ".tmp" file and renaming it means a failed write leaves the
            // previous cache file untouched.
            final File pending = new File(file.getPath() + ".tmp");
            Files.write(pending.toPath(), document.toString().getBytes(StandardCharsets.UTF_8));
            if (!pending.renameTo(file)) {
                throw new IllegalStateException("cannot rename " + pending);
            }
        } catch (final Exception e) {
            // On any failure the backend is told, with the fetched entry count, and the exception
            // propagates. The in-memory table and version stay unchanged.
            answers.reportVersion(fetched.version, false, "saving failed: " + e.getMessage(),
                    fetched.entries.size());
            throw new IllegalStateException("DM catalog not saved: " + e.getMessage(), e);
        }
        // Table and version are swapped together under the same lock as version() and size(), so
        // neither ever sees one without the other.
        synchronized (this) {
            this.barcodes = accepted;
            this.version = fetched.version;
        }
        // Reports the number of usable rows, which can be smaller than the number fetched.
        answers.reportVersion(fetched.version, true, "", accepted.size());
        return "DM catalog " + fetched.version + ": " + accepted.size() + " products with a barcode";
    }

    /** Usable rows only: rows without a product id or a barcode are skipped. */
    static Map<String, String> barcodes(final JsonArray products) {
        final Map<String, String> barcodes = new HashMap<>();
        for (JsonElement element : products) {
            if (!element.isJsonObject()) {
                continue;
            }
            final JsonObject product = element.getAsJsonObject();
            final String productId = text(product, "productId");
            final String barcode = text(product, "barcode");
            // When a product id repeats, the later row wins.
            if (productId != null && barcode != null) {
                barcodes.put(productId, barcode);
            }
        }
        return barcodes;
    }

    private synchronized Map<String, String> load() {
        // After the first call the file is never read again; only sync() replaces the table.
        if (barcodes != null) {
            return barcodes;
        }
        final Map<String, String> loaded = new HashMap<>();
        try {
            if (file.isFile()) {
                final JsonObject document = JsonParser.parseString(
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                version = text(document, "version");
                if (document.has("products") && document.get("products").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry
                            : document.getAsJsonObject("products").entrySet()) {
                        // A value that is not a primitive throws here. The entries read up to that
                        // point are kept by the catch below.
                        loaded.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (final Exception e) {
            log.accept("[DmProductCatalog.load] " + file + " unreadable: " + e);
        }
        // A missing or broken file leaves an empty or partial table that is cached, so load() does
        // not retry it.
        barcodes = loaded; // an unreadable cache is an empty cache, not a crash
        return loaded;
    }

    private static String text(final JsonObject object, final String name) {
        if (!object.has(name) || object.get(name).isJsonNull()) {
            return null;
        }
        final String value = object.get(name).getAsString().trim();
        // Blank strings count as absent, just like missing or JSON null fields.
        return value.isEmpty() ? null : value;
    }
}
