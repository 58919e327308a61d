/*
 * Handles events of the TCP client sessions opened by ClientConnectManager and relays them as
 * local broadcasts. For received bytes, completed sends and closures, it looks up the session's
 * SocketEntity in SessionManager and tags the broadcast with socket_id and box_code. On close it
 * also clears and disposes that entity's connector and removes the entity. When no Context was
 * supplied, no broadcasts are sent, and a closed session's entity is neither disposed nor removed.
 */
package com.caltevex.yyyiotlib.socket.codec;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltevex.yyyiotlib.common.IotConstants;
import com.caltevex.yyyiotlib.socket.SocketEntity;
import com.caltevex.yyyiotlib.socket.manager.SessionManager;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class HeartBeatHandler extends IoHandlerAdapter {

    private final String TAG = HeartBeatHandler.class.getSimpleName();
    public final static String BROADCAST_ACTION = "com.commonlibrary.mina.broadcast";
    public final static String MESSAGE = "message";
    /**
     * May be null; every broadcast and the close clean-up check it first.
     */
    private Context mContext;

    public HeartBeatHandler(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        Log.d(TAG, ConnectUtils.stringNowTime() + " : client called exceptionCaught");
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        byte[] recMsg = (byte[]) message;
        // ClientConnectManager registers each session as it is created, before it receives
        // anything; null only for a session no longer registered, and the extras below then throw.
        SocketEntity se = SessionManager.getInstance().getSocketIdBySession(session);

        if (mContext != null) {
            Intent intent = new Intent(IotConstants.SOCKET_SERVER_MSG);
            intent.putExtra("msg", recMsg);
            intent.putExtra("socket_id", se.getSocket_id());
            intent.putExtra("box_code", se.getBoxCode());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        SocketEntity se = SessionManager.getInstance().getSocketIdBySession(session);
        // 发送成功后发送一条本地广播
        if (mContext != null) {
            // Fires once for each message that MINA reports as written, and carries only the ids,
            // not the bytes.
            Intent intent = new Intent(IotConstants.SOCKET_CLIENT_MSG);
            intent.putExtra("socket_id", se.getSocket_id());
            intent.putExtra("box_code", se.getBoxCode());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }


    @Override
    public void sessionClosed(IoSession session) throws Exception {
        SocketEntity se = SessionManager.getInstance().getSocketIdBySession(session);
        if (se == null) {
            // Entry already removed: still free this session's own connector.
            session.getService().dispose();
            return;
        }
        if (mContext != null) {
            Intent intent = new Intent(IotConstants.SOCKET_CON_CLOSE);
            intent.putExtra("socket_id", se.getSocket_id());
            intent.putExtra("box_code", se.getBoxCode());
            // ClientConnectManager creates a new connector for each connect call, so disposing
            // this one ends only this connection's threads.
            se.getmSocketConnector().getFilterChain().clear();
            se.getmSocketConnector().dispose();
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            // Removal matches by socket_id and boxCode, so it drops the first entry with those
            // ids.
            SessionManager.getInstance().removeSocketEntity(se);
        }
    }

    /**
     * Formats bytes as uppercase two-digit hex separated by spaces: {0x0A, (byte) 0xFF} gives 0A
     * FF, because & 0xFF turns the signed -1 into 255 and single digits get a leading zero. An
     * empty array gives an empty string.
     */
    public static String byte2HexStr(byte[] b) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
            sb.append(" ");
        }
        return sb.toString().toUpperCase().trim();
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {

    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {

    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
    }

}
