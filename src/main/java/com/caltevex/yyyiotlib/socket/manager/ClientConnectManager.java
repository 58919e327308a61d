/*
 * Opens one TCP client connection per call to connect and reports the outcome through local
 * broadcasts. connect first asks SessionManager to close any session with the same socket id and
 * box code. Then, on an I/O thread, it builds a new connector with codec filters and a
 * HeartBeatHandler, connects, and registers the new session in SessionManager from the connect
 * callback. The result is observed on the Android main thread: success broadcasts
 * SOCKET_CON_SUCCESS, and a failure may broadcast SOCKET_CON_PAUSE. The shared fields keep only
 * the most recent call's connector and subscription.
 */
package com.caltevex.yyyiotlib.socket.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltevex.yyyiotlib.common.IotConstants;
import com.caltevex.yyyiotlib.serial.manager.communication.RecyclingSerialPort;
import com.caltevex.yyyiotlib.socket.codec.FrameCodecFactory;
import com.caltevex.yyyiotlib.socket.codec.HeartBeatHandler;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.InetSocketAddress;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ClientConnectManager {

    private static ClientConnectManager instance;
    NioSocketConnector mSocketConnector;
    Disposable disposable;

    /**
     * Created lazily on the first call and then reused.
     */
    public static ClientConnectManager getInstance() {
        if (null == instance) {
            instance = new ClientConnectManager();
        }
        return instance;
    }

    private ClientConnectManager() {

    }

    public void connect(final Context context, final int socketId, final int boxCode, final String host, final int port) {
        // closeOnFlush does not wait, so the old session may still be closing while the new one
        // connects; HeartBeatHandler.sessionClosed removes its entry later.
        SessionManager.getInstance().disconnectBySocketId(socketId, boxCode);
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> e) throws Exception {
                // A new connector is made per call, so each connection's threads can be disposed
                // on their own when its session closes.
                final NioSocketConnector connector = new NioSocketConnector();
                mSocketConnector = connector;
                connector.getFilterChain().addLast("protocol", new ProtocolCodecFilter(new FrameCodecFactory()));
                DefaultIoFilterChainBuilder filterChain = connector.getFilterChain();
                filterChain.addLast("encoder", new ProtocolCodecFilter(new FrameCodecFactory()));
                filterChain.addLast("decoder", new ProtocolCodecFilter(new FrameCodecFactory()));
                connector.setHandler(new HeartBeatHandler(context));
                InetSocketAddress isa = new InetSocketAddress(host, port);
                // 每次创建新session后绑定至sessionManager，先于该session的任何收发
                ConnectFuture connectFuture = connector.connect(isa, (session, future) ->
                        SessionManager.getInstance().setSession(session, connector, socketId, boxCode));
                // Blocks this I/O thread until the connect succeeds or fails; the main thread is
                // not held.
                connectFuture.awaitUninterruptibly();
                if (!connectFuture.isConnected()) {
                    connector.dispose();
                }
                // After a failed connect, MINA's getSession throws the connect error, and
                // Observable.create routes it to onError instead of onNext.
                e.onNext(connectFuture.getSession());
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    private Disposable ownDisposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        ownDisposable = d;
                        // Each connect overwrites the shared field, so it holds only the latest
                        // subscription.
                        disposable = d;
                        Log.i("SDK", "start subscribe: " + socketId + "|" + boxCode);
                    }

                    @Override
                    public void onNext(Object o) {
                        IoSession ioSession = (IoSession) o;
                        // isConnected is only logged; the success broadcast goes out whatever it
                        // reports.
                        Log.e("SDK", socketId + " ===(onSuccess) is channel open?=== " + ioSession.isConnected());
                        if (context != null) {
                            Intent intent = new Intent(IotConstants.SOCKET_CON_SUCCESS);
                            intent.putExtra("socket_id", socketId);
                            intent.putExtra("box_code", boxCode);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i("SDK", "cancel subscribe(onError): " + socketId + "|" + boxCode + "|");
                        // A failed connect broadcasts SOCKET_CON_PAUSE only when
                        // RecyclingSerialPort.updateFlag equals 3; otherwise the failure is only
                        // logged.
                        if (RecyclingSerialPort.updateFlag == 3){
                            if (context != null) {
                                Intent intent = new Intent(IotConstants.SOCKET_CON_PAUSE);
                                intent.putExtra("socket_id", socketId);
                                intent.putExtra("box_code", boxCode);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        Log.i("SDK", "cancel subscribe: " + socketId + "|" + boxCode);
                        // ownDisposable holds this observer's own subscription, unaffected by
                        // overlapping connects.
                        if (null != ownDisposable && !ownDisposable.isDisposed())
                            ownDisposable.dispose();
                    }
                });
    }
}
