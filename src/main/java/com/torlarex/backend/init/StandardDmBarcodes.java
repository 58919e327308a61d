package com.torlarex.backend.init;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.caltevex.velrabex.entity.CheckBarcodeUpdateVersionEntity;
import com.caltevex.velrabex.http.L88HttpService;
import com.torlarex.domain.session.UserSession;

import caltevex.velrabex.base.http.HttpBuilder;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * The two DM-label steps as backend calls: is there a newer file, and what is in it.
 *
 * <p>The check, the download and the parsing each throw on failure.
 */
public final class StandardDmBarcodes extends HttpBuilder {

    private static final Gson GSON = new Gson();

    /**
     * One proxy per instance, created when the object is built.
     */
    private final L88HttpService service = getRetrofit().create(L88HttpService.class);

    /**
     * The downloaded file, entries extracted.
     */
    public static final class Catalog {
        /**
         * Either the file's own version or the one the backend announced; may be null only if both
         * are.
         */
        public final String version;
        /**
         * Never null; an empty array when the file lists no entries.
         */
        public final JsonArray entries;

        Catalog(String version, JsonArray entries) {
            this.version = version;
            this.entries = entries;
        }
    }

    /**
     * @param installedVersion the version already installed, or null when none.
     * @return the newer catalogue, or null when no newer version exists.
     */
    public Catalog fetchIfNewer(String installedVersion) {
        JsonObject check;
        try {
            check = service.checkDmBarcodeUpdateVersion(
                UserSession.DEVICE_TOKEN,
                installedVersion == null ? "0" : installedVersion
            ).map(new HttpResultFunc<>()).blockingFirst();
        } catch (Throwable t) {
            throw new IllegalStateException("DM catalog version check failed: " + MachineLogin.reason(t), t);
        }

        // Null check or missing version means nothing newer; a version without a URL is an error.
        if (check == null) {
            return null;
        }

        CheckBarcodeUpdateVersionEntity update = GSON.fromJson(check, CheckBarcodeUpdateVersionEntity.class);
        if (update == null || update.getVersion() == null) {
            return null;
        }
        if (update.getUrl() == null || update.getUrl().trim().isEmpty()) {
            throw new IllegalStateException("backend offered DM catalog " + update.getVersion() + " but no URL");
        }

        return parse(download(update.getUrl()), update.getVersion());
    }

    /**
     * The file must be a JSON object; entries are taken from the first array found under
     * {@code list}, {@code barcodes} or {@code dmBarcodes}. Without a version of its own,
     * {@code fallbackVersion} — the value the backend announced — is used.
     */
    static Catalog parse(String json, String fallbackVersion) {
        // Malformed JSON throws from the parser and is not wrapped here.
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) {
            throw new IllegalStateException("DM catalog file is no JSON object");
        }
        JsonObject object = root.getAsJsonObject();

        JsonArray entries = null;
        // Key order is the priority: a "list" array wins over "barcodes" and "dmBarcodes".
        for (String key : new String[] { "list", "barcodes", "dmBarcodes" }) {
            // A key holding a non-array is skipped rather than failing the parse.
            if (object.has(key) && object.get(key).isJsonArray()) {
                entries = object.getAsJsonArray(key);
                break;
            }
        }
        if (entries == null) {
            // No matching array gives an empty catalogue rather than an error.
            entries = new JsonArray();
        }

        // Any primitive version counts; a number such as 3 is read as "3". A null or object
        // version falls back.
        String version = object.has("version") && object.get("version").isJsonPrimitive()
            ? object.get("version").getAsString()
            : fallbackVersion;
        return new Catalog(version, entries);
    }

    /**
     * Reports the version with the download outcome, a message and the entry count. A
     * failed report is only logged.
     */
    public void reportVersion(String version, boolean downloadSuccess, String message, int dataCount) {
        try {
            service.uploadDmBarcodeVersion(
                UserSession.DEVICE_TOKEN, version,
                downloadSuccess ? "y" : "n", message == null ? "" : message, dataCount
            ).map(new HttpResultFunc<>()).blockingFirst();
        } catch (Throwable t) {
            Log.w("StandardDmBarcodes", "[StandardDmBarcodes.reportVersion] could not report " + version + ": " + t);
        }
    }

    /**
     * Same contract as the QR-code download: non-2xx or empty body fails with the HTTP code.
     */
    private String download(String url) {
        try {
            Response<ResponseBody> response = service.downLoadJson(url).execute();
            if (!response.isSuccessful() || response.body() == null) {
                throw new IllegalStateException("download returned HTTP " + response.code());
            }
            return response.body().string();
        } catch (Throwable t) {
            // Wraps every failure, including the status exception above, with the deepest readable
            // reason.
            throw new IllegalStateException("DM catalog download failed: " + MachineLogin.reason(t), t);
        }
    }
}
