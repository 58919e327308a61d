/*
 * Posts one taught article to the third-party server and blocks until it answers. send builds the
 * endpoint from the trimmed server domain and wraps the article with the barcode list version in a
 * JSON object. It sends this through the Retrofit service with the device token, and turns every
 * failure into an IllegalStateException.
 */
package com.torlarex.thirdparty.init;

import com.google.gson.Gson;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.domain.session.UserSession;

import com.caltevex.velrabex.http.out.L88ThrHttpService;

import java.util.LinkedHashMap;
import java.util.Map;

import caltevex.velrabex.base.http.HttpBuilder;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Teaches the third-party server an article the operator taught the machine
 * ({@code <serverDomain>/recycling/app/barcode/update}), under the machine's barcode list version.
 */
public final class ThirdPartyArticleTeach extends HttpBuilder {

    private static final Gson GSON = new Gson();
    /**
     * JSON media type with a UTF-8 charset for the request body.
     */
    private static final MediaType JSON = MediaType.parse("application/json;charset=UTF-8");

    /**
     * @throws IllegalStateException when the server has no address, cannot be reached or refuses
     */
    public void send(DevConfigEntity.ThirdPartyApiServer server, String version, Map<String, Object> article) {
        String domain = server.getServerDomain();
        if (domain == null || domain.trim().isEmpty()) {
            throw new IllegalStateException("the third-party server has no address");
        }
        domain = domain.trim();
        // A single trailing slash is removed, so the joined URL has no double slash before the
        // path.
        String url = (domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain)
                + "/recycling/app/barcode/update";
        Map<String, Object> body = new LinkedHashMap<>();
        // LinkedHashMap keeps the field order, version then barcode, in the serialized JSON.
        body.put("version", version);
        body.put("barcode", article);
        try {
            getRetrofit().create(L88ThrHttpService.class)
                    .updateBarcode(url, UserSession.DEVICE_TOKEN, RequestBody.create(JSON, GSON.toJson(body)))
                    .map(new HttpBuilder.HttpResultFunc<>())
                    .blockingFirst();
        } catch (Throwable t) {
            // Any throwable, errors included, is wrapped with its cause kept.
            throw new IllegalStateException("the third-party server refused the article: " + t.getMessage(), t);
        }
    }
}
