/*
 * Backs a bound service whose binder records the set of joined client tokens, the time of the
 * latest heartbeat and the last OSS JSON handed over, while the upload request only logs. Calls
 * arrive through IRemoteApi.Stub.onTransact on binder threads, so several can run at once.
 */
package com.caltevex.velrabex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

import eu.velrabex.base.logging.RvmLogger;

/**
 * Guard service bound by BackTaskHandler: the app joins with a token, sends a heartbeat every
 * beat and hands over the OSS credentials. It keeps the joined tokens, the last heartbeat time and
 * the OSS credentials; uploading the delivery records is the common service's job.
 */
public class GuardService extends Service {

    /**
     * Tokens compare by binder identity, so joining twice with one token keeps one entry. HashSet
     * is not thread-safe, hence the synchronized blocks around each change.
     */
    private final Set<IBinder> clients = new HashSet<>();
    /**
     * Volatile so that a write made on one binder thread is visible on other threads.
     */
    private volatile long lastHeartbeatMillis;
    private volatile String ossEntity;

    private final IRemoteApi.Stub binder = new IRemoteApi.Stub() {
        @Override
        public void join(IBinder token) {
            synchronized (clients) {
                clients.add(token);
            }
            RvmLogger.i("[GuardService] joined, clients: " + clients.size());
        }

        @Override
        public void leave(IBinder token) {
            synchronized (clients) {
                clients.remove(token);
            }
            RvmLogger.i("[GuardService] left, clients: " + clients.size());
        }

        @Override
        public void sendHeartbeat() {
            lastHeartbeatMillis = System.currentTimeMillis();
        }

        @Override
        public void setOssEntity(String json) {
            ossEntity = json;
        }

        @Override
        public void startUploadDeliveryInfo(String deviceToken, boolean isToday) {
            RvmLogger.i("[GuardService] delivery info upload is done by the common service");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
