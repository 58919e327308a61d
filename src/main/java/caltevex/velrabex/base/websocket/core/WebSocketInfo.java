/*
 * Carries one websocket event to its consumers; each package-private factory builds an instance
 * with just one payload or flag set, and consumers tell the kinds apart by which getter is
 * non-null or true. The disposing flag is the only field changed after construction, through
 * setDisposing.
 */
package caltevex.velrabex.base.websocket.core;

import okhttp3.WebSocket;

import okio.ByteString;

/**
 * One event of a websocket link: opened, a text or binary message, a reconnect, or the link
 * being disposed.
 */
public class WebSocketInfo {
    private WebSocket webSocket;
    private String string;
    private ByteString byteString;
    private boolean onOpen;
    private boolean onReconnect;
    private boolean disposing;

    static WebSocketInfo open(WebSocket webSocket) {
        WebSocketInfo info = new WebSocketInfo();
        info.webSocket = webSocket;
        info.onOpen = true;
        return info;
    }

    /**
     * Text and binary messages leave onOpen and onReconnect false; of string and byteString only
     * the one matching the overload is set, the other stays null.
     */
    static WebSocketInfo message(WebSocket webSocket, String text) {
        WebSocketInfo info = new WebSocketInfo();
        info.webSocket = webSocket;
        info.string = text;
        return info;
    }

    static WebSocketInfo message(WebSocket webSocket, ByteString bytes) {
        WebSocketInfo info = new WebSocketInfo();
        info.webSocket = webSocket;
        info.byteString = bytes;
        return info;
    }

    /**
     * A reconnect event carries no socket, so getWebSocket returns null for it and isOnReconnect
     * must be checked before the socket is used.
     */
    static WebSocketInfo reconnect() {
        WebSocketInfo info = new WebSocketInfo();
        info.onReconnect = true;
        return info;
    }

    public WebSocket getWebSocket() {
        return webSocket;
    }

    public String getString() {
        return string;
    }

    public ByteString getByteString() {
        return byteString;
    }

    public boolean isOnOpen() {
        return onOpen;
    }

    public boolean isOnReconnect() {
        return onReconnect;
    }

    public boolean isDisposing() {
        return disposing;
    }

    public void setDisposing(boolean disposing) {
        this.disposing = disposing;
    }
}
