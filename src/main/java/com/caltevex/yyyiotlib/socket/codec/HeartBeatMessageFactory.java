/*
 * Supplies a keep-alive policy in which no message counts as a heartbeat request or response, and
 * no heartbeat request or reply object is ever produced, so all traffic is left to the normal
 * handler.
 */
package com.caltevex.yyyiotlib.socket.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

/**
 * 心跳包工厂类
 */
public class HeartBeatMessageFactory implements KeepAliveMessageFactory {

    //判断是否心跳请求，恒返回false
    @Override
    public boolean isRequest(IoSession session, Object message) {
        return false;
    }

    //判断是否心跳响应，恒返回false
    @Override
    public boolean isResponse(IoSession session, Object message) {
        return false;
    }

    @Override
    public Object getResponse(IoSession session, Object request) {
        return null;
    }

    @Override
    public Object getRequest(IoSession session) {
        return null;
    }
}
