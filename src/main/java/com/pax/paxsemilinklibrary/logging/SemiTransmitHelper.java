/*
 * Static helpers that run CommProtocol send and receive on a given IComm, setting timeouts first
 * and turning an EcrProtocolException into its int code, with 0 meaning success. receive polls in
 * 500 ms reads until it gets a reply or the deadline passes, and appends the reply to the caller's
 * stream.
 */
package com.pax.paxsemilinklibrary.logging;

import com.pax.gl.commhelper.IComm;
import com.pax.paxsemilinklibrary.api.ResponseCode;
import com.pax.paxsemilinklibrary.util.ConvertUtils;
import com.pax.paxsemilinklibrary.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import pax.comm.protocol.api.CommProtocol;
import pax.comm.protocol.exception.EcrProtocolException;

public class SemiTransmitHelper {

    public static int send(IComm comm, CommProtocol commProtocol, byte[] sendValue, int timeout) {

        if (sendValue != null) {
            LogUtils.i("SemiTransmitManager", "processSend, sendValue:" + new String(sendValue) + ", timeout:" + timeout);
        }
        // The send timeout comes from the caller; the receive timeout is set to 500 ms for any
        // reads the protocol makes while sending.
        comm.setSendTimeout(timeout);
        comm.setRecvTimeout(500);

        try {
            commProtocol.send(sendValue);
        } catch (EcrProtocolException e) {
            LogUtils.e("code:" + e.getExceptionCode() + "\n message:" + e.getMessage());
            return e.getExceptionCode();
        }
        return 0;
    }

    /**
     * Returns 0 after the first recv that does not throw, even if it returned null. Exceptions
     * other than ERR_PROTO_CONN are retried until the deadline, and then the last such code is
     * returned. If the deadline has already passed before any read, the result is ERR_PROTO_RECV.
     */
    public static int receive(IComm comm, CommProtocol commProtocol, int timeout, ByteArrayOutputStream baos) {
        if(baos == null){
           return ResponseCode.SM_COMM_RET_INVALID_PARAM;
        }
        byte[] recvValue;
        int ret;
        // Each protocol read waits at most 500 ms, so the loop re-checks the deadline roughly
        // twice a second.
        comm.setRecvTimeout(500);

        long deadline = System.currentTimeMillis() + timeout;
        LogUtils.i("recv Timeout:" + deadline);
        ret = EcrProtocolException.ERR_PROTO_RECV;

        while (true) {
            try {
                if (System.currentTimeMillis() <= deadline) {
                    recvValue = commProtocol.recv();
                    if (recvValue != null) {
                        LogUtils.i("SemiTransmitManager", "recvValue:" + ConvertUtils.bcd2Str(recvValue));
                        LogUtils.i("SemiTransmitManager", "recvValue,len:" + recvValue.length);

                        try {
                            baos.write(recvValue);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return 0;
                }
                break;
            } catch (EcrProtocolException e) {
                LogUtils.e("code:" + e.getExceptionCode() + "\n message:" + e.getMessage());
                // A lost connection ends the wait at once instead of retrying until the deadline.
                if (e.getExceptionCode() == EcrProtocolException.ERR_PROTO_CONN) {
                    return EcrProtocolException.ERR_PROTO_CONN;
                } else {
                    ret = e.getExceptionCode();
                }
            }
        }
        return ret;

    }
}
