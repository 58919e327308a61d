/*
 * Each request asks KeycloakTokenHandler for its token, which can block the request thread while a
 * fresh one is fetched synchronously.
 */
package com.caltevex.velrabex.http.out;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求时注入 Bearer token。
 * Keycloak 未启用或无 token 时原样透传。
 */
public class KeycloakAuthInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!KeycloakTokenHandler.getInstance().isActive()) {
            return chain.proceed(request);
        }
        String token = KeycloakTokenHandler.getInstance().getValidToken();
        if (token == null) {
            return chain.proceed(request);
        }
        // header() replaces any Authorization value the request already carried instead of adding
        // a second one.
        Request newReq = request.newBuilder()
                .header("Authorization", "Bearer " + token)
                .build();
        return chain.proceed(newReq);
    }
}
