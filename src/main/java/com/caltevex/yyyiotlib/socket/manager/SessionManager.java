/*
 * Keeps a registry of SocketEntity records, one per connected TCP session, and routes writes and
 * closes to them by socket id and box code. ClientConnectManager's connect callback adds entries,
 * and HeartBeatHandler removes them when a session closes; lookups by session compare MINA session
 * ids. The list is copy-on-write, so every loop walks a snapshot, and entries may be removed in
 * the middle of a loop.
 */
package com.caltevex.yyyiotlib.socket.manager;

import android.util.Log;

import com.caltevex.yyyiotlib.common.IotConstants;
import com.caltevex.yyyiotlib.entity.MessageEntity;
import com.caltevex.yyyiotlib.socket.SocketEntity;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class SessionManager {

    private SessionManager() {

    }

    private static SessionManager instance;

    /**
     * Duplicates are allowed: two entries may share a socket id and box code while an old session
     * is still closing.
     */
    private CopyOnWriteArrayList<SocketEntity> sessions = new CopyOnWriteArrayList<SocketEntity>();

    public static SessionManager getInstance() {
        if (null == instance) {
            instance = new SessionManager();
        }

        return instance;
    }

    public void setSession(IoSession session, NioSocketConnector mSocketConnector, int socket_id, int boxCode) {
        SocketEntity socketEntity = new SocketEntity(session, mSocketConnector, socket_id, boxCode);
        sessions.add(socketEntity);
    }

    /**
     * Every matching entry gets the write, not just the first, and the global serial number is set
     * from the message each time. message must be a MessageEntity.
     */
    public void writeToServer(Object message, int socket_id, int boxCode) {
        if (sessions.size() > 0) {
            for (SocketEntity socketEntity : sessions) {
                if (socket_id == socketEntity.getSocket_id() && boxCode == socketEntity.getBoxCode()) {
                    MessageEntity messageEntity = (MessageEntity) message;
                    Log.e("SDK", socket_id + " preparing to send messagecurrent connection count: " + sessions.size());
                    socketEntity.getIoSession().write(messageEntity.getContent_bytes());
                    IotConstants.SERIAL_NUM = messageEntity.getSerial_num();
                }
            }
        }
    }

    public SocketEntity getSocketIdBySession(IoSession session) {
        if (null != sessions && sessions.size() > 0) {
            for (SocketEntity socketEntity : sessions) {
                // Matches on MINA's numeric session id rather than on object identity.
                if (session.getId() == socketEntity.getIoSession().getId()) {
                    return socketEntity;
                }
            }
        }
        return null;
    }

    public boolean disconnectBySocketId(int socket_id, int boxCode) {
        if (null != sessions && sessions.size() > 0) {
            for (SocketEntity socketEntity : sessions) {
                if (socket_id == socketEntity.getSocket_id()
                        && boxCode == socketEntity.getBoxCode()) {
                    IotConstants.IS_SEND_REPOSE_CMD = false;
                    Log.e("SDK", socket_id + "actively closed");
                    // Only the first match is closed, and its entry stays until the close event
                    // reaches HeartBeatHandler. The method returns true whenever a match was
                    // found, even before the close completes.
                    socketEntity.getIoSession().closeOnFlush();
                    return true;
                }
            }
        }
        return false;
    }

    public void removeSocketEntity(SocketEntity entity) {
        if (sessions.size() > 0) {
            for (SocketEntity socketEntity : sessions) {
                if (entity.getSocket_id() == socketEntity.getSocket_id()
                        && entity.getBoxCode() == socketEntity.getBoxCode()) {
                    // remove(Object) uses SocketEntity.equals, so it drops the first entry that
                    // has the same session and ids as this one.
                    sessions.remove(socketEntity);
                    Log.e("SDK", socketEntity.toString() + "removed");
                    break;
                }
            }
        }
    }

    /**
     * Requests a close after pending writes flush for every entry, and drops each entry right away
     * instead of waiting for its close event.
     */
    public void closeSession() {
        if (null != sessions && sessions.size() > 0) {
            for (SocketEntity socketEntity : sessions) {
                socketEntity.getIoSession().closeOnFlush();
                sessions.remove(socketEntity);
            }
            Log.e("SDK", "close all");
        }
    }

    public void closeSessionById(int socket_id, int boxCode) {
        if (null != sessions && sessions.size() > 0) {
            for (SocketEntity socketEntity : sessions) {
                if (socket_id == socketEntity.getSocket_id() && boxCode == socketEntity.getBoxCode()) {
                    Log.e("SDK", socket_id + "notify close");
                    socketEntity.getIoSession().closeOnFlush();
                    break;
                }
            }
        }
    }

    public void removeSession() {
        // Clearing the static reference makes the next getInstance call build a new manager with
        // an empty list.
        instance = null;
        sessions = null;
    }
}
