package com.torlarex.backend.init;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.caltevex.velrabex.entity.BarcodeEntity;
import com.caltevex.velrabex.entity.CheckBarcodeUpdateVersionEntity;
import com.caltevex.velrabex.http.L88HttpService;
import com.torlarex.domain.session.UserSession;

import caltevex.velrabex.base.http.HttpBuilder;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * The QR-code file steps as in-process backend calls: is there a newer file, and what
 * does it contain.
 *
 * <p>The check, the download and the reading of the file each throw on failure.
 */
public final class StandardBarcodes extends HttpBuilder {

    private static final Gson GSON = new Gson();

    private final L88HttpService l88HttpService = getRetrofit().create(L88HttpService.class);

    /**
     * @param installedVersion the version already installed, sent verbatim — {@code "0.0"}
     *                         when nothing is installed.
     * @return the entity to persist, or null when no newer version exists.
     */
    public BarcodeEntity fetchIfNewer(String installedVersion) {
        JsonObject check;
        try {
            // A null installed version is sent as "0.0" so the backend offers any available file.
            check = l88HttpService.checkBarcodeUpdateVersion(
                UserSession.DEVICE_TOKEN,
                installedVersion == null ? "0.0" : installedVersion
            ).map(new HttpBuilder.HttpResultFunc<>()).blockingFirst();
        } catch (Throwable t) {
            throw new IllegalStateException("barcode version check failed: " + MachineLogin.reason(t), t);
        }

        // A null check result means no update, not an error.
        if (check == null) {
            return null;
        }

        CheckBarcodeUpdateVersionEntity update = GSON.fromJson(check, CheckBarcodeUpdateVersionEntity.class);
        // A missing version is likewise read as nothing newer.
        if (update == null || update.getVersion() == null) {
            return null;
        }
        // Offering a version without a URL is a backend inconsistency and fails the step instead
        // of reporting no update.
        if (update.getUrl() == null || update.getUrl().trim().isEmpty()) {
            throw new IllegalStateException("backend offered version " + update.getVersion()
                + " but no download URL");
        }

        String json = download(update.getUrl());
        // Gson returns null for empty input, which is caught just below; malformed JSON throws
        // from here uncaught by this method.
        BarcodeEntity entity = GSON.fromJson(json, BarcodeEntity.class);
        if (entity == null) {
            throw new IllegalStateException("barcode file could not be read");
        }
        // Keeps the persisted entity versioned so the next check sends a real installed version.
        if (entity.getVersion() == null) {
            // A file without a version of its own takes the one the backend announced.
            entity.setVersion(update.getVersion());
        }
        return entity;
    }

    /**
     * Reports the installed version to the backend. A failed report is only logged.
     */
    public void reportVersion(String version) {
        // Blocks until the backend answers; the result is discarded.
        try {
            l88HttpService.uploadBarcodeVersion(UserSession.DEVICE_TOKEN, version)
                .map(new HttpBuilder.HttpResultFunc<>())
                .blockingFirst();
        } catch (Throwable t) {
            Log.w("StandardBarcodes", "[StandardBarcodes.reportVersion] could not report " + version + ": " + t);
        }
    }

    /** Downloads the file at the URL the backend offered and returns its body. */
    private String download(String url) {
        try {
            // Synchronous call; the URL comes from the backend's check response.
            Response<ResponseBody> response = l88HttpService.downLoadJson(url).execute();
            // A non-2xx status or missing body fails the step with the HTTP code.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IllegalStateException("download returned HTTP " + response.code());
            }
            // string() reads the whole body into memory and closes it.
            return response.body().string();
        } catch (Throwable t) {
            throw new IllegalStateException("barcode file download failed: " + MachineLogin.reason(t), t);
        }
    }
}
