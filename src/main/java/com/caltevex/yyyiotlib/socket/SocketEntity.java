/*
 * Holds one client connection's MINA session together with its socket_id, boxCode and the
 * connector that created it, as SessionManager stores them. Equality and hashing use the session,
 * socket_id and boxCode but not the connector, so two entries with the same session and ids
 * compare equal even when their connectors differ.
 */
package com.caltevex.yyyiotlib.socket;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class SocketEntity {

    private IoSession ioSession;
    private int socket_id;
    /**
     * boxCode stays 0 when the two-argument constructor is used.
     */
    private int boxCode;
    /**
     * Null unless the four-argument constructor or the setter supplies it;
     * HeartBeatHandler.sessionClosed clears its filter chain and disposes it.
     */
    private NioSocketConnector mSocketConnector;

    public SocketEntity(IoSession ioSession, int socket_id) {
        this.ioSession = ioSession;
        this.socket_id = socket_id;
    }

    public SocketEntity(IoSession ioSession, int socket_id, int boxCode) {
        this.ioSession = ioSession;
        this.socket_id = socket_id;
        this.boxCode = boxCode;
    }

    public SocketEntity(IoSession ioSession, NioSocketConnector mSocketConnector, int socket_id, int boxCode) {
        this.ioSession = ioSession;
        this.mSocketConnector = mSocketConnector;
        this.socket_id = socket_id;
        this.boxCode = boxCode;
    }

    public IoSession getIoSession() {
        return ioSession;
    }

    public void setIoSession(IoSession ioSession) {
        this.ioSession = ioSession;
    }

    public int getSocket_id() {
        return socket_id;
    }

    public void setSocket_id(int socket_id) {
        this.socket_id = socket_id;
    }

    public int getBoxCode() {
        return boxCode;
    }

    public void setBoxCode(int boxCode) {
        this.boxCode = boxCode;
    }

    public NioSocketConnector getmSocketConnector() {
        return mSocketConnector;
    }

    public void setmSocketConnector(NioSocketConnector mSocketConnector) {
        this.mSocketConnector = mSocketConnector;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof SocketEntity))
            return false;
        SocketEntity art = (SocketEntity) obj;
        if (art.ioSession.equals(this.ioSession) && art.socket_id == this.socket_id && art.boxCode == this.boxCode)
            return true;
        else
            return false;
    }

    @Override
    public int hashCode() {
        // Uses the usual 17/31 combination: with an ioSession hash of 1, socket_id 2 and boxCode
        // 3, result goes 17 → 528 → 16370 → 507473.
        int result = 17;
        result = 31 * result + ioSession.hashCode();
        result = 31 * result + socket_id;
        result = 31 * result + boxCode;
        return result;
    }


    @Override
    public String toString() {
        // Produces, for example, id：5&boxCode:2; neither the session nor the connector appears.
        return "id：" + getSocket_id() + "&boxCode:" + getBoxCode();
    }
}
