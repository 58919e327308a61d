/*
 * Watches whether the TF card root can be written and tells FileUtil only when that changes, so
 * recordings move to internal storage when the card fails and back when it recovers. The check is
 * edge-triggered: tfCardWritable holds the last seen state, and a heartbeat that finds the same
 * state does nothing.
 */
package com.caltevex.velrabex.handler;

import java.io.File;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.utils.FileUtil;
import eu.velrabex.base.logging.RvmLogger;

/**
 * Storage tiers of the recordings: the TF card while it can be written, internal storage
 * otherwise. Keeps the backend's tiering settings and checks the card on every heartbeat.
 */
public class StorageTieringHandler {

    private volatile DevConfigEntity.StorageTiering config;
    /**
     * Starts as true, so a writable card on the first heartbeat triggers nothing, while an
     * unwritable one marks the card unavailable at once.
     */
    private volatile boolean tfCardWritable = true;

    private static final class Holder {
        static final StorageTieringHandler INSTANCE = new StorageTieringHandler();
    }

    public static StorageTieringHandler getInstance() {
        return Holder.INSTANCE;
    }

    public void applyConfig(DevConfigEntity.StorageTiering config) {
        this.config = config;
    }

    public void onHeartbeat() {
        String tfRoot = Constants.getTfMirrorRoot();
        // Without a mirror root there is nothing to test, and the stored state stays as it was.
        if (tfRoot == null) {
            return;
        }
        boolean writable = new File(tfRoot).canWrite();
        if (writable == tfCardWritable) {
            return;
        }
        tfCardWritable = writable;
        if (writable) {
            RvmLogger.i("[StorageTieringHandler] TF card writable again: recordings go to " + tfRoot);
            FileUtil.requestSdcardReprobe();
        } else {
            RvmLogger.w("[StorageTieringHandler] TF card not writable: recordings go to internal storage");
            FileUtil.markSdcardUnavailable();
        }
    }
}
