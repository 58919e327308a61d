package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

/**
 * Stand-in for PAX GL's comm channel interface (PAX comm SDK, not served): the members the semilink
 * library calls.
 */
public interface IComm {

    enum EConnectStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    void setConnectTimeout(int timeoutMs);

    void setSendTimeout(int timeoutMs);

    void setRecvTimeout(int timeoutMs);

    void connect() throws CommException;

    void disconnect() throws CommException;

    EConnectStatus getConnectStatus();

    void send(byte[] data) throws CommException;

    /**
     * Receives up to expLen bytes; returns fewer (possibly none) when the receive timeout passes.
     */
    byte[] recv(int expLen) throws CommException;

    void cancelRecv();

    /** Drops the bytes received and not yet read. */
    void reset();
}
