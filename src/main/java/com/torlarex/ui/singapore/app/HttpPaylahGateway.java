/*
 * Wallet refunds go through a Retrofit service built lazily from HttpBuilder's retrofit. validate
 * sends the order, amount and scanned QR. When the answer succeeds with a transaction id, the
 * amount is remembered under that id, so proceed and query later send the same amount without the
 * caller repeating it. Every call blocks the calling thread until the first emission, and call()
 * turns every outcome, including a null or refused result, into an Answer.
 */
package com.torlarex.ui.singapore.app;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlarex.data.entity.HttpResult;
import com.torlarex.domain.session.DeviceIdentity;
import com.torlarex.domain.session.UserSession;
import com.torlarex.ui.singapore.PaylahGateway;

import com.caltevex.velrabex.http.L88HttpService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import caltevex.velrabex.base.http.HttpBuilder;

/**
 * PayLah refunds through the own cloud's BCRS payment API
 * ({@code c/recycling/app/bcrs/paymentValidateRequest}): a scanned PayLah QR validates the order,
 * the customer's confirmation proceeds it, and a request without a QR reference asks for its state.
 */
final class HttpPaylahGateway extends HttpBuilder implements PaylahGateway {

    private static final String METHOD = "PAYLAH";
    private static final String CURRENCY = "SGD";

    /** The amount of each validated transaction, for the proceed and the queries. */
    private final Map<String, String> amounts = new ConcurrentHashMap<>();

    private L88HttpService service;

    /**
     * Synchronized so concurrent first calls create a single service instance.
     */
    private synchronized L88HttpService service() {
        if (service == null) {
            service = getRetrofit().create(L88HttpService.class);
        }
        return service;
    }

    @Override
    public Answer validate(String orderId, String amount, String qr) {
        Answer answer = call(service().paymentValidateRequest(orderId, timestamp(), supplier(),
                DeviceIdentity.DEVICE_CODE, METHOD, amount, CURRENCY, qr, null, UserSession.DEVICE_TOKEN)
                .blockingFirst());
        // Only a successful answer that carries an id is recorded; for an id never recorded here,
        // proceed and query send a null amount.
        if (!answer.failed && answer.transactionId != null) {
            amounts.put(answer.transactionId, amount);
        }
        return answer;
    }

    @Override
    public Answer proceed(String transactionId, boolean billed) {
        return call(service().paymentProceed(transactionId, timestamp(), supplier(), DeviceIdentity.DEVICE_CODE,
                METHOD, amounts.get(transactionId), CURRENCY, billed, UserSession.DEVICE_TOKEN).blockingFirst());
    }

    @Override
    public Answer query(String transactionId) {
        // Query reuses the validate endpoint: the transaction id goes where validate sends the
        // order id, and the QR slot is null.
        return call(service().paymentValidateRequest(transactionId, timestamp(), supplier(),
                DeviceIdentity.DEVICE_CODE, METHOD, amounts.get(transactionId), CURRENCY, null, null,
                UserSession.DEVICE_TOKEN).blockingFirst());
    }

    /** A refused call carries the server's message; an answer, its fields. */
    private static Answer call(HttpResult<JsonObject> result) {
        // A null result becomes a failure instead of an exception.
        if (result == null) {
            return Answer.failure("no answer");
        }
        // The code is compared as a string; anything but "200" fails with the server's message,
        // or, when that is null, e.g. "code 500".
        if (!"200".equals(result.getCode())) {
            return Answer.failure(result.getMsg() == null ? "code " + result.getCode() : result.getMsg());
        }
        // The body may be null; string() then yields null for every field.
        JsonObject body = result.getResult();
        Answer answer = new Answer();
        answer.status = string(body, "status");
        answer.transactionId = string(body, "transactionId");
        answer.txnRefId = string(body, "txnRefId");
        answer.maskedMobileNumber = string(body, "maskedMobileNumber");
        answer.message = string(body, "message");
        return answer;
    }

    private static String string(JsonObject body, String key) {
        JsonElement value = body == null ? null : body.get(key);
        // Absent keys and JSON nulls both become null; an object or array value makes getAsString
        // throw.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String timestamp() {
        // Whole seconds since the epoch as a decimal string; the division truncates, e.g. 5123 ms
        // gives "5".
        return String.valueOf(System.currentTimeMillis() / 1000L);
    }

    private static String supplier() {
        // The agent id rendered as a string through String.valueOf.
        return String.valueOf(DeviceIdentity.AGENT_ID);
    }
}
