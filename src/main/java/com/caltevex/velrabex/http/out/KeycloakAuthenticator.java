/*
 * OkHttp calls authenticate after a 401. Returning null hands that 401 to the caller; returning a
 * request retries it with a token forced fresh by KeycloakTokenHandler.
 */
package com.caltevex.velrabex.http.out;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * 401 时强制刷新 token 后重试一次。
 * 防循环：最多重试 1 次（priorResponse 标记）。
 */
public class KeycloakAuthenticator implements Authenticator {

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        if (!KeycloakTokenHandler.getInstance().isActive()) return null;
        // 已经重试过一次还是 401，停止
        if (responseCount(response) >= 2) return null;

        String newToken = KeycloakTokenHandler.getInstance().forceRefresh();
        if (newToken == null) return null;

        return response.request().newBuilder()
                .header("Authorization", "Bearer " + newToken)
                .build();
    }

    /**
     * Counts the response and its priorResponse chain: the first 401 counts 1 and is retried, and
     * a 401 on that retry counts 2 and stops.
     */
    private int responseCount(Response response) {
        int count = 1;
        while ((response = response.priorResponse()) != null) count++;
        return count;
    }
}
