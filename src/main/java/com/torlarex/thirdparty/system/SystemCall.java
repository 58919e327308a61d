/*
 * Makes one blocking, authenticated REST call and turns every kind of failure into a
 * BackendException. post, multipart and get each build their input, fetch a token through
 * SystemAuth, call the Retrofit service and hand the result to unwrap. unwrap reports transport
 * faults as unreachable, HTTP errors as Refused with the status, and a non-"200" envelope code as
 * Refused. postBare checks only the HTTP status. A static Bearer, set through useBearer and shared
 * by all instances, lets the interceptor add an Authorization header to requests.
 */
package com.torlarex.thirdparty.system;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.caltevex.velrabex.http.out.L88ThrHttpService;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.data.entity.HttpResult;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import caltevex.velrabex.base.http.HttpBuilder;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * One authenticated REST call. A transport concern: Retrofit + the session bearer; no domain
 * vocabulary.
 */
final class SystemCall extends HttpBuilder {

    /**
     * Supplies the bearer token for the interceptor; a throw or a null result means the request
     * goes out without an Authorization header.
     */
    interface Bearer {
        String token() throws Exception;
    }

    private static final Gson GSON = new Gson();
    private static final MediaType JSON = MediaType.parse("application/json;charset=UTF-8");
    /**
     * Static and volatile, so one useBearer call affects every SystemCall, and the interceptor
     * thread sees the latest source.
     */
    private static volatile Bearer bearer;

    /**
     * Built once per instance at construction from the inherited Retrofit, which is configured by
     * this class's extraInterceptors override.
     */
    private final L88ThrHttpService service = getRetrofit().create(L88ThrHttpService.class);

    static void useBearer(Bearer bearerSource) {
        bearer = bearerSource;
    }

    @Override
    protected List<Interceptor> extraInterceptors() {
        return Collections.<Interceptor>singletonList(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                okhttp3.Request request = chain.request();
                // Read once into a local so a concurrent useBearer cannot swap the source between
                // the null check and the token call.
                Bearer source = bearer;
                // Requests with no bearer source, and requests whose path ends in /rvm/init, pass
                // through unchanged.
                if (source == null || request.url().encodedPath().endsWith("/rvm/init")) {
                    return chain.proceed(request);
                }
                String tk;
                try {
                    tk = source.token();
                } catch (Exception e) {
                    tk = null;
                }
                if (tk == null) {
                    return chain.proceed(request);
                }
                return chain.proceed(request.newBuilder()
                        .header("Authorization", "Bearer " + tk).build());
            }
        });
    }

    /** A refusal by the server, carrying the HTTP status it came with. */
    static final class Refused extends BackendException {
        final int httpStatus;

        Refused(String message, int httpStatus, Throwable cause) {
            super(message, cause);
            this.httpStatus = httpStatus;
        }
    }

    interface Request {
        Observable<HttpResult<JsonObject>> call(L88ThrHttpService service, String url,
                                                String token, RequestBody body);
    }

    JsonObject post(String url, MachineSession session, Object json, Request request)
            throws BackendException {
        RequestBody body = RequestBody.create(JSON, GSON.toJson(json));
        // The token is fetched before the call, so a failure there surfaces as SystemAuth's
        // exception, not as unreachable.
        String token = SystemAuth.token(session);
        return unwrap(url, () -> request.call(service, url, token, body).blockingFirst());
    }

    /**
     * The caller ignores the body, but a refusal of any kind still surfaces as an exception.
     */
    void postBare(String url, MachineSession session, Object json) throws BackendException {
        RequestBody body = RequestBody.create(JSON, GSON.toJson(json));
        String token = SystemAuth.token(session);
        Response<ResponseBody> response;
        try {
            // Any throw from the stream, including an HTTP error surfacing as an exception, is
            // reported as unreachable with the deepest available message.
            response = service.postBare(url, token, body).blockingFirst();
        } catch (Throwable t) {
            throw new BackendException(url + " unreachable: " + describe(t), t);
        }
        if (response == null) {
            throw new BackendException(url + " answered nothing");
        }
        try {
            if (!response.isSuccessful()) {
                // Reading the error body can throw IOException; the catch below then falls back to
                // the status line's message.
                String error = response.errorBody() == null ? "" : response.errorBody().string();
                throw new Refused("HTTP " + response.code() + ": "
                        + (error.isEmpty() ? response.message() : error),
                        response.code(), null);
            }
        } catch (IOException e) {
            throw new Refused("HTTP " + response.code() + ": " + response.message(), response.code(), e);
        } finally {
            // Closes the body so the connection can be released; the caller never reads it.
            if (response.body() != null) {
                response.body().close();
            }
        }
    }

    JsonObject multipart(String url, MachineSession session, List<MultipartBody.Part> parts)
            throws BackendException {
        String token = SystemAuth.token(session);
        return unwrap(url, () -> service.multipart(url, token, parts).blockingFirst());
    }

    JsonElement get(String url, MachineSession session) throws BackendException {
        String token = SystemAuth.token(session);
        return unwrap(url, () -> service.getJson(url, token).blockingFirst());
    }

    private interface Blocking<T> {
        HttpResult<T> get();
    }

    private static <T> T unwrap(String url, Blocking<T> blocking) throws BackendException {
        HttpResult<T> r;
        try {
            r = blocking.get();
        } catch (Throwable t) {
            Throwable cause = t;
            // Walks the cause chain until it reaches an HttpException or the root, so a wrapped
            // HTTP error is still reported with its status.
            while (cause.getCause() != null && !(cause instanceof HttpException)) {
                cause = cause.getCause();
            }
            if (cause instanceof HttpException) {
                HttpException http = (HttpException) cause;
                throw new Refused("HTTP " + http.code() + ": " + errorBody(http),
                        http.code(), t);
            }
            // Anything that is not an HTTP error, such as a timeout or a failed connection, counts
            // as unreachable.
            throw new BackendException(url + " unreachable: " + describe(t), t);
        }
        if (r == null) {
            throw new BackendException(url + " answered nothing");
        }
        // A result that is itself an encoded {code,msg,result} envelope is judged by the
        // envelope it carries, not by the outer one.
        r = envelope(r);
        String code = r.getCode();
        // An envelope refusal is reported with httpStatus 200, because the transport itself
        // succeeded. For example, code "500" with msg "busy" throws Refused("code 500: busy",
        // 200).
        if (!"200".equals(code)) {
            throw new Refused("code " + code + ": " + r.getMsg(), 200, null);
        }
        return r.getResult();
    }

    /**
     * Replaces a result that is itself an encoded envelope — a JSON STRING carrying
     * {@code {"code","msg","result"}} — with the envelope it carries. Any other payload passes
     * through untouched.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> HttpResult<T> envelope(HttpResult<T> r) {
        // Only a Java String or a JSON string primitive can carry a nested envelope; objects,
        // arrays, numbers and null return unchanged.
        T res = r.getResult();
        String text;
        if (res instanceof String) {
            text = (String) res;
        } else if (res instanceof JsonElement && ((JsonElement) res).isJsonPrimitive()
                && ((JsonElement) res).getAsJsonPrimitive().isString()) {
            text = ((JsonElement) res).getAsString();
        } else {
            return r;
        }
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(text);
        } catch (RuntimeException notJson) {
            return r; // a string payload that is not JSON is a legal answer
        }
        // A JSON object needs a "code" key to count as an envelope. For example, the string
        // {"a":1} stays as the original string result.
        if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("code")) {
            return r; // not an envelope: stays as it was
        }
        JsonObject env = parsed.getAsJsonObject();
        HttpResult unwrapped = new HttpResult<>();
        unwrapped.setCode(env.get("code").isJsonNull() ? null : env.get("code").getAsString());
        unwrapped.setMsg(env.has("msg") && !env.get("msg").isJsonNull()
                ? env.get("msg").getAsString() : null);
        JsonElement inner = env.get("result");
        unwrapped.setResult(inner == null || inner.isJsonNull() ? null : inner);
        // A refusal with a primitive result appends that result to msg. For example, code "401",
        // msg "denied" and result "expired" give the msg "denied — expired".
        if (!"200".equals(unwrapped.getCode()) && inner != null && inner.isJsonPrimitive()) {
            unwrapped.setMsg(unwrapped.getMsg() + " — " + inner.getAsString());
        }
        return unwrapped;
    }

    /**
     * The server's own reason, read from the response's error body; the exception's message when
     * there is none.
     */
    private static String errorBody(HttpException http) {
        try {
            ResponseBody body = http.response() == null ? null : http.response().errorBody();
            String text = body == null ? null : body.string();
            // An empty or missing error body falls back to the exception's own message, as does
            // any failure while reading the body.
            return text == null || text.isEmpty() ? http.message() : text;
        } catch (Exception e) {
            return http.message();
        }
    }

    private static String describe(Throwable t) {
        Throwable cause = t;
        // Descends only while the message is null. For example, a wrapper without a message around
        // an IOException "timeout" yields "timeout"; with no message anywhere it yields the root's
        // simple class name.
        while (cause.getCause() != null && cause.getMessage() == null) {
            cause = cause.getCause();
        }
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }

}
