/*
 * Fetches the machine's print-ticket settings and payment method from the backend with blocking
 * calls, each sending the session token that MachineLogin.login sets. Every successful fetch is
 * written to its own storage file through cache, which only logs write failures. The print
 * settings throw when they cannot be fetched. The payment method falls back to the copy that
 * cachedPaymentMethod reads.
 */
package com.torlarex.backend.init;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.caltevex.velrabex.http.L88HttpService;
import com.torlarex.domain.session.UserSession;

import caltevex.velrabex.base.common.StoragePaths;
import caltevex.velrabex.base.http.HttpBuilder;
import caltevex.velrabex.base.utils.FileUtil;

/**
 * Fetches the print-ticket settings and the payment method and caches them on disk.
 */
public final class MachineAssets extends HttpBuilder {

    private static final Gson GSON = new Gson();

    private final L88HttpService l88HttpService = getRetrofit().create(L88HttpService.class);

    /** Returns a summary of how much was fetched; the caching is a side effect. */
    public String fetchPrintConfig() {
        JsonObject config;
        try {
            config = l88HttpService.getVoucherConfig(UserSession.DEVICE_TOKEN)
                .map(new HttpBuilder.HttpResultFunc<>())
                .blockingFirst();
        } catch (Throwable t) {
            // The failure is rethrown with the first message found along its cause chain, and the
            // original is kept as the cause.
            throw new IllegalStateException("print config not available: " + MachineLogin.reason(t), t);
        }
        // A null answer throws instead of being cached, so an earlier cached file is left as it
        // was.
        if (config == null) {
            throw new IllegalStateException("print config empty");
        }
        cache(StoragePaths.PRINT_TICKET_CONFIG, GSON.toJson(config));
        // The summary counts top-level members; for example, an object with 5 keys gives "5
        // settings".
        return config.size() + " settings";
    }

    /**
     * Returns the machine's payment method, falling back to the cached one when the backend
     * is unreachable; null when nothing is cached either.
     */
    public JsonObject fetchPaymentMethod() {
        try {
            JsonObject payment = l88HttpService.getPaymentMethod(UserSession.DEVICE_TOKEN)
                .map(new HttpBuilder.HttpResultFunc<>())
                .blockingFirst();
            // A null answer is neither cached nor returned, so it falls through to the cached copy
            // just as a failure does.
            if (payment != null) {
                cache(StoragePaths.PAYMENT_METHOD, GSON.toJson(payment));
                return payment;
            }
        } catch (Throwable t) {
            Log.w("MachineAssets", "[MachineAssets.fetchPaymentMethod] not available: "
                + MachineLogin.reason(t));
        }
        return cachedPaymentMethod();
    }

    /**
     * Blank or unparseable content, and any error while reading, yield null rather than throwing.
     */
    public static JsonObject cachedPaymentMethod() {
        try {
            String cached = FileUtil.readFileSdcardFile(StoragePaths.PAYMENT_METHOD);
            if (cached == null || cached.trim().isEmpty()) {
                return null;
            }
            return GSON.fromJson(cached, JsonObject.class);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A failed write is only logged, so the fetched value is still returned.
     */
    private static void cache(String file, String json) {
        try {
            FileUtil.writeFileSdcardFile(file, json);
        } catch (Throwable t) {
            Log.w("MachineAssets", "[MachineAssets.cache] could not write " + file + ": " + t);
        }
    }
}
