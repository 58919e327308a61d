/*
 * Publishes attempt pictures to an object store using short-lived credentials the cloud vends for
 * the machine. upload derives the order id and picture name through CloudPosting and AttemptIds,
 * builds the object key and hands it to put. put asks client() for a client: the cached one while
 * its lease has more than five minutes left, otherwise a new one built from a blocking credential
 * request made with the session token and read by Sts.of. The client, bucket and expiry are
 * replaced together under the instance lock. A refusal naming a bad access key or an expired token
 * drops the cached client through forget, so the next upload fetches new credentials.
 */
package com.torlarex.backend.cloud;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.google.gson.JsonObject;
import com.torlarex.backend.api.AttemptIds;
import com.torlarex.backend.api.AttemptImage;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.ImageSink;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.init.MachineLogin;
import com.torlarex.data.entity.HttpResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import caltevex.velrabex.base.http.BasicService;
import caltevex.velrabex.base.http.HttpBuilder;

/**
 * Where attempt pictures are published: the cloud's object store.
 *
 * <p>The store is reached with short-lived credentials that the cloud itself vends for this
 * machine. The client is cached and replaced when the lease it was built on is close to expiring.
 *
 * <p>Object keys:
 *
 * <pre>
 *   poc_video/{deviceId}/{orderId}/picture/{name}
 * </pre>
 */
final class CloudImageSink extends HttpBuilder implements ImageSink {

    /** Renew this long before expiry, so an upload in flight is not cut off by the lease. */
    private static final long RENEW_BEFORE_MILLIS = 5 * 60_000L;

    private final Context context;

    /**
     * Written only inside the synchronized client(); forget clears just the client, and that alone
     * forces a rebuild, which also replaces the bucket and expiry.
     */
    private OSS client;
    private String bucket;
    private long expiresAt;

    CloudImageSink(Context context) {
        // Holding the application context keeps the long-lived cached client from retaining the
        // caller's own context.
        this.context = context.getApplicationContext();
    }

    @Override
    public void upload(MachineSession session, AttemptImage image, File file) throws BackendException {
        String orderId = CloudPosting.orderId(image.transactionId, image.transactionStartedAt, session.deviceId);
        String frameJoin = AttemptIds.of(session.serialNumber, image.transactionId, image.attempt);

        String name = image.kind == AttemptImage.Kind.AI
                ? CloudPosting.aiName(frameJoin, orderId)
                : CloudPosting.entranceName(frameJoin, orderId);

        // For example, device D1, order O7 and name n.jpg give the key
        // poc_video/D1/O7/picture/n.jpg.
        String key = "poc_video/" + session.deviceId + "/" + orderId + "/picture/" + name;
        put(session, key, file);
    }

    void put(MachineSession session, String key, File file) throws BackendException {
        OSS store = client(session);
        try {
            // The bucket read here is the one stored with the client that client() has just
            // returned.
            PutObjectRequest request = new PutObjectRequest(bucket, key, file.getAbsolutePath());
            store.putObject(request);
        } catch (ServiceException e) {
            // The lease has gone bad: drop the client so the next upload fetches a fresh one.
            if ("InvalidAccessKeyId".equals(e.getErrorCode()) || "SecurityTokenExpired".equals(e.getErrorCode())) {
                // Only these two error codes drop the client; any other refusal keeps it for the
                // next upload.
                forget();
            }
            throw new BackendException("object store refused " + key + ": "
                    + e.getErrorCode() + " " + e.getMessage(), e);
        } catch (Exception e) {
            throw new BackendException("object store unreachable for " + key + ": " + e.getMessage(), e);
        }
    }

    private synchronized OSS client(MachineSession session) throws BackendException {
        // With an expiry of T, the client is reused while the current time is below T minus 300000
        // ms. An unknown expiry of 0 makes the bound negative, so the client is rebuilt on every
        // call.
        if (client != null && System.currentTimeMillis() < expiresAt - RENEW_BEFORE_MILLIS) {
            return client;
        }

        HttpResult<JsonObject> result;
        try {
            // blockingFirst holds the calling thread, and the lock, until the cloud answers; any
            // throwable becomes a BackendException.
            result = getRetrofit().create(BasicService.class).getOSSSts(session.token).blockingFirst();
        } catch (Throwable t) {
            throw new BackendException("object store credentials unavailable: " + MachineLogin.reason(t), t);
        }
        // The outer answer must carry the string code "200" and a non-null result before its
        // payload is read.
        if (result == null || !"200".equals(result.getCode()) || result.getResult() == null) {
            throw new BackendException("object store credentials refused: "
                    + (result == null ? "no answer" : result.getMsg()));
        }

        Sts sts = Sts.of(result.getResult());
        // This second check reads StatusCode from inside sts_config; a missing or unreadable value
        // becomes 0 and is refused here.
        if (sts.statusCode != 200) {
            throw new BackendException("no object store for this machine: "
                    + sts.statusCode + " " + sts.message);
        }

        // Allows 15 s to connect, 25 s per socket read, at most 5 concurrent requests and 3
        // retries on error.
        ClientConfiguration configuration = new ClientConfiguration();
        configuration.setConnectionTimeout(15_000);
        configuration.setSocketTimeout(25_000);
        configuration.setMaxConcurrentRequest(5);
        configuration.setMaxErrorRetry(3);

        this.client = new OSSClient(context, sts.endpoint,
                new OSSStsTokenCredentialProvider(sts.accessKeyId, sts.accessKeySecret, sts.securityToken),
                configuration);
        this.bucket = sts.bucket;
        this.expiresAt = sts.expiresAt;
        return client;
    }

    private synchronized void forget() {
        client = null;
    }

    /** The STS payload, flattened. */
    static final class Sts {
        String bucket;
        String endpoint;
        String accessKeyId;
        String accessKeySecret;
        String securityToken;
        String message;
        int statusCode;
        /** Epoch millis, from the credential's own Expiration. 0 means unknown, so the client is rebuilt on each use. */
        long expiresAt;

        static Sts of(JsonObject result) {
            Sts sts = new Sts();
            sts.bucket = string(result, "bucket");
            sts.endpoint = string(result, "endpoint");

            // A missing or non-object sts_config becomes an empty object, so the credential fields
            // come out null instead of throwing.
            JsonObject config = result.has("sts_config") && result.get("sts_config").isJsonObject()
                    ? result.getAsJsonObject("sts_config") : new JsonObject();
            sts.accessKeyId = string(config, "AccessKeyId");
            sts.accessKeySecret = string(config, "AccessKeySecret");
            sts.securityToken = string(config, "SecurityToken");
            sts.message = string(config, "Message");
            try {
                sts.statusCode = config.has("StatusCode") ? config.get("StatusCode").getAsInt() : 0;
            } catch (RuntimeException e) {
                sts.statusCode = 0;
            }
            sts.expiresAt = expiry(string(config, "Expiration"));
            return sts;
        }

        /** Parse {@code Expiration} (ISO-8601, UTC). 0 when absent or unreadable. */
        static long expiry(String expiration) {
            if (expiration == null) {
                return 0L;
            }
            try {
                // The pattern ends in seconds followed by a literal Z, so a value with fractional
                // seconds fails to parse and yields 0.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(expiration).getTime();
            } catch (Exception e) {
                return 0L;
            }
        }

        private static String string(JsonObject object, String name) {
            // Returns null for an absent or JSON-null member; any other value goes through
            // getAsString.
            return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
        }
    }
}
