/*
 * Opens a UDP client session with MINA's datagram connector and acts as both its event handler and
 * its connect listener. connect waits for the connect attempt to finish and then adds this object
 * as a listener; operationComplete then stores the session if the connect succeeded. sendData
 * writes through that stored session, and the handler callbacks only log.
 */
package com.caltevex.yyyiotlib.socket.manager;

import android.util.Log;

import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;

public class UdpClient extends IoHandlerAdapter implements IoFutureListener<ConnectFuture> {

    public static final String TAG = UdpClient.class.getSimpleName();
    /**
     * A shared instance is made on the first getInstance call; the public constructor also allows
     * separate instances, each with its own connector.
     */
    static UdpClient udpClient = null;
    private IoConnector connector;
    private IoSession session;

    public static UdpClient getInstance() {
        if (null == udpClient) {
            udpClient = new UdpClient();
        }
        return udpClient;
    }

    public UdpClient() {
        this.connector = new NioDatagramConnector();
        connector.setHandler(this);
    }

    public void connect(String ip, int port) {
        // The future is already complete when the listener is added, so MINA notifies it at once
        // on this thread and session is set before connect returns. A failed connect leaves any
        // earlier session in place.
        ConnectFuture connFuture = connector.connect(new InetSocketAddress(ip, port));
        //等待连接创建完成
        connFuture.awaitUninterruptibly();
        //增加连接监听器
        connFuture.addListener(this);
    }

    private void sendData(byte[] bytes) throws InterruptedException {
        // With no stored session, the data is dropped without any error.
        if (session != null) {
            // The buffer is fixed at 512 bytes without auto-expand, so bytes must fit in 512. flip
            // then sets the limit to the bytes written and the position to 0, so the write sends
            // just those bytes.
            IoBuffer buffer = IoBuffer.allocate(512);
            buffer.put(bytes);
            //重要的一步：反转缓冲区，很多调试错误都是由于这步未执行
            buffer.flip();
            session.write(buffer);
        }
    }


    /**
     * 异常
     */
    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        cause.printStackTrace();
        Log.e(TAG, String.valueOf(cause.getMessage()));
    }

    /**
     * 接收消息
     */
    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        Log.e(TAG, "session have received");
    }

    /**
     * 消息已发送
     */
    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        Log.e(TAG, "session have sent");
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {

    }

    /**
     * 会话创建
     */
    @Override
    public void sessionCreated(IoSession session) throws Exception {
        Log.e(TAG, "session have Created");
    }

    /**
     * 会话空闲
     */
    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        Log.e(TAG, "session is idle");
    }

    /**
     * 通道打开
     */
    @Override
    public void sessionOpened(IoSession session) throws Exception {
        Log.e(TAG, "session have opened");
    }

    /**
     * 连接完成回调，连接成功时保存session
     */
    @Override
    public void operationComplete(ConnectFuture future) {
        if (future.isConnected()) {
            session = future.getSession();
        }
    }
}
