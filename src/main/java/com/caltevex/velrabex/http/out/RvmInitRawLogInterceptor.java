package com.caltevex.velrabex.http.out;

import eu.velrabex.base.logging.RvmLogger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp interceptor that logs the raw body of the {@code /recycling/app/rvm/init} response.
 * Only the response body of the rvmInit request is logged, with credential values masked.
 */
public class RvmInitRawLogInterceptor implements Interceptor {

    private static final String TAG = "[RvmInitRawLogInterceptor]";
    private static final String INIT_PATH = "/recycling/app/rvm/init";
    /**
     * Upper bound on how much of the response body is peeked.
     */
    private static final long PEEK_LIMIT_BYTES = 256 * 1024;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        try {
            String path = response.request().url().encodedPath();
            // The check matches on the path suffix, so any base path ahead of the init path still
            // matches. The query string is not part of encodedPath.
            if (!path.endsWith(INIT_PATH)) {
                return response;
            }

            // peekBody reads up to the limit WITHOUT consuming the body, so the downstream
            // converter still receives the full stream.
            String raw = response.peekBody(PEEK_LIMIT_BYTES).string();
            // The length is taken before masking, so it matches the text as received.
            RvmLogger.i(TAG + " raw rvmInit response (" + raw.length() + " chars): " + mask(raw));
        } catch (Exception e) {
            // Never let logging break the request.
            RvmLogger.w(TAG + " could not log the raw rvmInit response: " + e.getMessage());
        }

        return response;
    }

    /**
     * Mask JSON string values whose key contains {@code secret}, {@code password} or {@code token},
     * or whose key is {@code okRandomizingKey}, so they never land in logcat. Other structure is
     * left intact for diagnosis.
     */
    static String mask(String raw) {
        if (raw == null) return "";
        // This is case-insensitive and masks only string values. For example, "accessToken":"abc"
        // becomes "accessToken":"***", while "token":123 and nested objects are left unchanged. A
        // value that contains an escaped quote is masked only up to that quote.
        return raw.replaceAll(
                "(?i)(\"(?:[A-Za-z0-9_]*(?:secret|password|token)[A-Za-z0-9_]*|okRandomizingKey)\"\\s*:\\s*\")[^\"]*(\")",
                "$1***$2");
    }
}
