/*
 * Keeps one shared client-credentials token per process behind a lazily created singleton.
 * configure must run first; until it sets a usable config, getValidToken and forceRefresh return
 * null. Both are synchronized and call fetchToken under the lock, so concurrent callers wait for a
 * single token request.
 */
package com.caltevex.velrabex.http.out;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.caltevex.velrabex.entity.AppInitEntity;
import com.torlarex.data.log.DataLog;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keycloak Client Credentials token 管理器，过期前 30s 刷新。
 *
 * 使用方式：
 *   KeycloakTokenHandler.getInstance().configure(keycloakConfig);
 *   String token = KeycloakTokenHandler.getInstance().getValidToken();
 */
public class KeycloakTokenHandler {

    /**
     * With expires_in of 300 s, a token fetched at time T is reused until T+270 s.
     */
    private static final long REFRESH_SKEW_MS = 30_000L; // 过期前 30s 视为过期

    /**
     * The JVM initialises Holder on the first getInstance call, creating exactly one instance
     * without explicit locking.
     */
    private static final class Holder {
        private static final KeycloakTokenHandler INSTANCE = new KeycloakTokenHandler();
    }

    public static KeycloakTokenHandler getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Built without the Keycloak interceptor or authenticator, so token requests carry no bearer
     * header and a failing token call cannot trigger another refresh.
     */
    private final OkHttpClient client;

    private volatile String accessToken;
    private volatile long expiresAtMillis = 0L;

    private AppInitEntity.KeycloakConfig config;

    private KeycloakTokenHandler() {
        this.client = buildClient();
    }

    public synchronized void configure(AppInitEntity.KeycloakConfig cfg) {
        this.config = cfg;
        // 配置切换时清掉 token 缓存，下次请求强制重新获取
        this.accessToken = null;
        this.expiresAtMillis = 0L;
        if (isActive()) {
            DataLog.get().i("[KeycloakTokenHandler.configure] Keycloak ENABLED, tokenEndpoint="
                    + tokenEndpoint());
        } else {
            DataLog.get().i("[KeycloakTokenHandler.configure] Keycloak DISABLED, using legacy App-Device-Token");
        }
    }

    public boolean isActive() {
        AppInitEntity.KeycloakConfig cfg = this.config;
        return cfg != null && cfg.isUsable();
    }

    /** 返回可用 token；过期或不存在则同步获取。 */
    public synchronized String getValidToken() {
        if (!isActive()) return null;
        // Example: an expiry at 1,000,000 ms means a call at 970,000 ms already refetches. A
        // failed fetch returns null and leaves the expiry unchanged, so the next call tries again.
        if (accessToken == null || System.currentTimeMillis() >= expiresAtMillis - REFRESH_SKEW_MS) {
            return fetchToken();
        }
        return accessToken;
    }

    /** Expiry (epoch ms) of the token held; 0 when there is none. */
    public long getTokenExpiryMillis() {
        return expiresAtMillis;
    }

    /** 401 触发强制刷新 */
    public synchronized String forceRefresh() {
        if (!isActive()) return null;
        // Clearing first means a failed fetch leaves no token and a zero expiry, so getValidToken
        // also refetches next time.
        this.accessToken = null;
        this.expiresAtMillis = 0L;
        return fetchToken();
    }

    /**
     * Callers hold the lock and have checked isActive, so config is non-null here; a null scope is
     * sent as an empty value.
     */
    private String fetchToken() {
        try {
            FormBody body = new FormBody.Builder()
                    .add("grant_type", "client_credentials")
                    .add("client_id", config.getClientId())
                    .add("client_secret", config.getClientSecret())
                    .add("scope", config.getScope() == null ? "" : config.getScope())
                    .build();

            Request req = new Request.Builder()
                    .url(tokenEndpoint())
                    .post(body)
                    .build();

            try (Response resp = client.newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) {
                    DataLog.get().e("[KeycloakTokenHandler.fetchToken] token request failed: "
                            + resp.code());
                    return null;
                }
                String json = resp.body().string();
                JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
                // A reply without access_token makes get return null, so the call throws and the
                // catch returns null.
                this.accessToken = obj.get("access_token").getAsString();
                // A missing expires_in defaults to 60 s, which with the 30 s skew leaves about 30
                // s of reuse. Expiry is counted from when the reply arrived.
                long expiresInSec = obj.has("expires_in") ? obj.get("expires_in").getAsLong() : 60L;
                this.expiresAtMillis = System.currentTimeMillis() + expiresInSec * 1000L;
                DataLog.get().i("[KeycloakTokenHandler.fetchToken] obtained new token, expires_in="
                        + expiresInSec + "s");
                return this.accessToken;
            }
        } catch (Exception e) {
            DataLog.get().e("[KeycloakTokenHandler.fetchToken] exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * A non-blank tokenEndpoint wins. Otherwise one trailing slash is trimmed from serverUrl and
     * the realm's openid-connect token path is appended.
     */
    private String tokenEndpoint() {
        if (config.getTokenEndpoint() != null && !config.getTokenEndpoint().trim().isEmpty()) {
            return config.getTokenEndpoint().trim();
        }
        String base = config.getServerUrl().trim();
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/realms/" + config.getRealm() + "/protocol/openid-connect/token";
    }

    private OkHttpClient buildClient() {
        // Connect and read may each take up to 30 s, while other callers wait on the lock.
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }
}
