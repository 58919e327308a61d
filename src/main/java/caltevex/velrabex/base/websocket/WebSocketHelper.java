/*
 * Owns the app's single websocket link: initServerWebSocket subscribes a WebSocketSubscriber to
 * RxWebSocket, whose callbacks keep the open WebSocket in a volatile field, feed HeartbeatManager
 * and post each text message on EventBus. isWebSocketHaveOpen and send read that field from any
 * thread.
 */
package caltevex.velrabex.base.websocket;

import android.content.Context;

import eu.velrabex.base.logging.RvmLogger;

import okhttp3.WebSocket;

import org.greenrobot.eventbus.EventBus;

import caltevex.velrabex.base.common.EventType;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.websocket.core.HeartbeatManager;
import caltevex.velrabex.base.websocket.core.RxWebSocket;
import caltevex.velrabex.base.websocket.core.WebSocketSubscriber;

/**
 * The RVM app's websocket link to the platform (Constants.WEB_SOCKET_URL + groupId/userId/module):
 * messages from it go out as {@link EventType.BasicEvent#PROCESS_WEBSOCKET_MSG} events and count
 * as heartbeats.
 */
public class WebSocketHelper {

    private static final WebSocketHelper INSTANCE = new WebSocketHelper();

    private WebSocketSubscriber subscriber;
    private volatile WebSocket webSocket;

    public static WebSocketHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void initServerWebSocket(Context context, String url) {
        // Any earlier subscriber is disposed and the socket cleared first, so the helper reports
        // the link closed until the new one opens.
        if (subscriber != null) {
            subscriber.dispose();
        }
        webSocket = null;
        subscriber = new WebSocketSubscriber() {
            @Override
            protected void onOpen(WebSocket ws) {
                webSocket = ws;
                // Opening counts as a heartbeat, so the link reads as normal before the first
                // message arrives.
                HeartbeatManager.getInstance().onHeartbeat();
                RvmLogger.i("[WebSocketHelper] connected: " + url);
            }

            @Override
            protected void onMessage(String text) {
                HeartbeatManager.getInstance().onHeartbeat();
                EventBus.getDefault().post(new BasicMessageEvent(EventType.BasicEvent.PROCESS_WEBSOCKET_MSG, text));
            }

            @Override
            protected void onReconnect() {
                webSocket = null;
            }

            @Override
            protected void onClose() {
                webSocket = null;
            }
        };
        RxWebSocket.get(url).subscribe(subscriber);
    }

    public boolean isWebSocketHaveOpen() {
        return webSocket != null;
    }

    /**
     * @return false when the link is not open
     */
    public boolean send(String text) {
        // One read of the field keeps the null check and the send on the same socket; OkHttp's
        // send returns false when the socket is closing or its queue is full.
        WebSocket ws = webSocket;
        return ws != null && ws.send(text);
    }
}
