/*
 * Posts each transaction once, using the form fields from CloudPosting plus the device token. It
 * first tries the online endpoint with a public-account user token, cached for ten minutes. If
 * that post fails for any reason other than an expired device token, the cached user token is
 * dropped. It then retries on the offline endpoint with the MD5 token derived from the order id.
 * The receipt carries the voucher id when there is one, otherwise the order id.
 */
package com.torlarex.backend.cloud;

import com.google.gson.JsonObject;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.SessionExpiredException;
import com.torlarex.backend.api.TransactionReceipt;
import com.torlarex.backend.api.TransactionReport;
import com.torlarex.backend.api.TransactionSink;
import com.torlarex.backend.init.MachineLogin;
import com.torlarex.data.entity.HttpResult;

import java.util.Map;
import java.util.TimeZone;

import caltevex.velrabex.base.entity.CommonUserEntity;
import caltevex.velrabex.base.http.BasicService;
import caltevex.velrabex.base.http.HttpBuilder;

/**
 * Memposting transaksi ke awan. Mula-mula dalam talian dengan token pengguna akaun awam;
 * jika itu gagal, luar talian dengan token yang diterbitkan daripada orderId.
 */
final class CloudTransactionSink extends HttpBuilder implements TransactionSink {

    /**
     * A fetched user token is reused for ten minutes after it was obtained, then fetched again.
     */
    private static final long USER_TOKEN_MILLIS = 10 * 60 * 1000L;

    private final CloudBoxTypes boxTypes;
    private String userToken;
    private long userTokenAt;

    CloudTransactionSink(CloudBoxTypes boxTypes) {
        this.boxTypes = boxTypes;
    }

    @Override
    public TransactionReceipt post(MachineSession session, TransactionReport report)
            throws BackendException {
        Map<String, String> fields = CloudPosting.fields(
                report, session.deviceId, boxTypes.get(session),
                session.serialNumber, TimeZone.getDefault());
        // The device token travels in every post, online or offline.
        fields.put("$access_token", session.token);
        String orderId = fields.get("orderId");

        String user = userToken(session);
        String onlineFailure = null;
        if (user != null) {
            fields.put("app_user_token", user);
            try {
                JsonObject response = call(CloudPosting.ONLINE, fields);
                return receipt(response, report, orderId);
            } catch (SessionExpiredException e) {
                // Token peranti ditolak; pos luar talian tidak dicuba.
                throw e;
            } catch (BackendException failed) {
                onlineFailure = failed.getMessage();
                // The online error is kept for the combined message, and the cached user token is
                // dropped so that the next post logs in again.
                forgetUserToken();
            }
        }

        // The same field map is reused, so these puts replace the online user token and add the
        // public-account login fields.
        fields.put("app_user_token", CloudPosting.offlineToken(orderId));
        fields.put("loginType", "publicAccount");
        fields.put("loginValue", "-");

        try {
            JsonObject response = call(CloudPosting.OFFLINE, fields);
            return receipt(response, report, orderId);
        } catch (SessionExpiredException e) {
            throw e;
        } catch (BackendException failed) {
            // When both attempts fail, the message names the online failure first, if there was
            // one, and then the offline failure.
            throw new BackendException((onlineFailure == null ? "" : "online: " + onlineFailure + "; ")
                    + "offline: " + failed.getMessage(), failed);
        }
    }

    private JsonObject call(String location, Map<String, String> fields) throws BackendException {
        HttpResult result;
        try {
            result = getRetrofit().create(BasicService.class).postForm(location, fields).blockingFirst();
        } catch (Throwable e) {
            throw new BackendException(location + " unreachable: " + MachineLogin.reason(e), e);
        }
        if (result == null) {
            throw new BackendException(location + ": no answer");
        }
        if (!"200".equals(result.getCode())) {
            String message = result.getMsg() == null ? "" : result.getMsg();
            // Only a refusal message containing this marker counts as an expired device token.
            // Every other non-200 answer is an ordinary failure.
            if (message.contains("token失效")) {
                throw new SessionExpiredException("the cloud refused the device token");
            }
            throw new BackendException(location + " refused: code " + result.getCode() + " " + message);
        }
        return (JsonObject) result.getResult();
    }

    private static TransactionReceipt receipt(JsonObject response, TransactionReport report,
                                               String orderId) {
        // The response body is not read; the receipt id comes from the report or the order id
        // alone.
        return new TransactionReceipt(report.voucherId != null ? report.voucherId : orderId);
    }

    private synchronized String userToken(MachineSession session) {
        long now = System.currentTimeMillis();
        // The cached token is returned only while it is non-null and younger than the ten-minute
        // limit. Otherwise a fresh public-account login is attempted.
        if (userToken != null && now - userTokenAt < USER_TOKEN_MILLIS) {
            return userToken;
        }
        try {
            HttpResult<CommonUserEntity> result =
                    getRetrofit().create(BasicService.class).loginByPublicAccount(session.token)
                            .blockingFirst();
            if (result != null && "200".equals(result.getCode())
                    && result.getResult() != null && result.getResult().getApp_user_token() != null) {
                userToken = result.getResult().getApp_user_token();
                userTokenAt = now;
                return userToken;
            }
        } catch (Throwable ignore) {
            // Tiada token pengguna; pos luar talian digunakan.
        }
        return null;
    }

    private synchronized void forgetUserToken() {
        userToken = null;
    }
}
