/*
 * Turns an RxJava observer of WebSocketInfo events into overridable callbacks for open, text or
 * binary message, reconnect and close. onNext tests the event's flags in a fixed order, so an open
 * event wins over any payload it carries, and a disposing event cancels the stored subscription
 * before onClose runs. onComplete reports a close only for a stream that had opened; onError only
 * logs.
 */
package caltevex.velrabex.base.websocket.core;

import android.util.Log;

import com.torlarex.data.log.DataLog;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import okhttp3.WebSocket;

import okio.ByteString;

public abstract class WebSocketSubscriber implements Observer<WebSocketInfo> {

    protected Disposable disposable;

    private boolean hasOpened;

    @Override
    public final void onSubscribe(Disposable disposable) {
        this.disposable = disposable;
    }

    @Override
    public final void onNext(WebSocketInfo webSocketInfo) {
        if (webSocketInfo.isOnOpen()) {
            hasOpened = true;
            onOpen(webSocketInfo.getWebSocket());
        } else if (webSocketInfo.getString() != null) {
            onMessage(webSocketInfo.getString());
        } else if (webSocketInfo.getByteString() != null) {
            onMessage(webSocketInfo.getByteString());
        } else if (webSocketInfo.isOnReconnect()) {
            onReconnect();
        } else if (webSocketInfo.isDisposing()) {
            // Clears the disposing flag on the info object, then cancels the subscription and
            // reports the close.
            webSocketInfo.setDisposing(false);
            dispose();
            onClose();
        }
    }

    /**
     * Does nothing when no subscription has arrived yet or it is already disposed, so repeated
     * calls are harmless.
     */
    public final void dispose() {
        if (disposable != null && !disposable.isDisposed()) {
            Log.i("[WebSocket]", " WebSocket WebSocketSubscriber dispose()");
            disposable.dispose();
        }
    }

    @Override
    public void onError(Throwable e) {

        DataLog.get().e("Exception:",e);
    }

    @Override
    public final void onComplete() {
        if (hasOpened) {
            //已连接过的流结束
            onClose();
        }
    }

    //连接成功后调用
    protected void onOpen(WebSocket webSocket) {

    }

    //返回字符串消息
    protected void onMessage(String text) {

    }

    //返回ByteString消息
    protected void onMessage(ByteString byteString) {

    }

    //连接断开 或者 发生异常，流关闭
    protected void onClose() {

    }

    //监测到网络断开后重连时调用
    protected void onReconnect() {

    }
}
