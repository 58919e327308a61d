/*
 * Lazily created singleton that owns one OkHttp client and at most one socket. initServerWebSocket
 * cancels any existing socket before opening the new one, the listener callbacks set isOpen on
 * OkHttp's threads, and send passes text on only while that flag is set. Nothing here reconnects
 * after a failure, so a fresh initServerWebSocket call is needed.
 */
package com.caltevex.yyyiotlib.websocket;

import android.content.Context;

import com.caltevex.logger.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * WebSocket link of the SDK to the platform (groupId/userId/module query appended to
 * WEB_SOCKET_URL by the callers).
 */
public class WebSocketHelper {

    /**
     * Platform address, set by the app before the link is made.
     */
    public static String WEB_SOCKET_URL = "ws://127.0.0.1:8080/websocket?";

    private static WebSocketHelper instance;

    private final OkHttpClient client = new OkHttpClient();
    private WebSocket webSocket;
    /**
     * volatile because it is written on OkHttp callback threads and read by whichever thread calls
     * send.
     */
    private volatile boolean isOpen;

    public static synchronized WebSocketHelper getInstance() {
        if (instance == null) {
            instance = new WebSocketHelper();
        }
        return instance;
    }

    public void initServerWebSocket(Context context, String url) {
        if (webSocket != null) {
            webSocket.cancel();
        }
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                isOpen = true;
                Logger.i("[WebSocket] connected: " + url);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                isOpen = false;
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                isOpen = false;
                Logger.e("[WebSocket] link failed: " + t.getMessage());
            }
        });
    }

    /**
     * false when the link is not open.
     */
    public boolean send(String text) {
        // Also false when OkHttp refuses the message, for example once the socket is closing.
        return isOpen && webSocket != null && webSocket.send(text);
    }
}
