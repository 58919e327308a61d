/*
 * Wraps an OkHttp websocket in an RxJava Observable: each subscription opens a socket whose
 * listener emits open and message events and turns a close or failure into an error. retryWhen
 * answers each error by resubscribing after the configured pause, which opens a fresh socket. The
 * Config in force when get is called is captured, so a later setConfig only affects new
 * observables.
 */
package caltevex.velrabex.base.websocket.core;

import android.util.Log;

import io.reactivex.rxjava3.core.Observable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Websocket links as streams of {@link WebSocketInfo}; a link that fails or closes is made again
 * after the reconnect interval of the {@link Config}, until the subscriber disposes.
 */
public final class RxWebSocket {

    private static volatile Config config = new Config.Builder().build();

    private RxWebSocket() {
    }

    public static void setConfig(Config config) {
        RxWebSocket.config = config;
    }

    public static Observable<WebSocketInfo> get(String url) {
        final Config c = config;
        final AtomicInteger attempts = new AtomicInteger();
        return Observable.<WebSocketInfo>create(emitter -> {
            // The counter survives resubscriptions, so every attempt after the first is announced
            // with a reconnect event before its socket is made.
            if (attempts.getAndIncrement() > 0) {
                emitter.onNext(WebSocketInfo.reconnect());
            }
            WebSocket webSocket = c.client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    log(c, "open " + url);
                    emitter.onNext(WebSocketInfo.open(webSocket));
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    emitter.onNext(WebSocketInfo.message(webSocket, text));
                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    emitter.onNext(WebSocketInfo.message(webSocket, bytes));
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    log(c, "closed " + code + " " + reason);
                    // tryOnError does nothing once the stream has ended or been disposed, so a
                    // close after a failure, or after disposal, raises no second error.
                    emitter.tryOnError(new IllegalStateException("closed: " + code));
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    log(c, "failure " + t);
                    emitter.tryOnError(t);
                }
            });
            // Ending the stream, by disposal or by an error before a retry, runs this and closes
            // the socket with the normal code 1000.
            emitter.setCancellable(() -> webSocket.close(1000, "disposed"));
        }).retryWhen(errors -> errors.flatMap(e -> Observable.timer(c.reconnectIntervalMillis, TimeUnit.MILLISECONDS)));
    }

    private static void log(Config c, String message) {
        if (c.showLog) {
            Log.d(c.logTag, message);
        }
    }
}
