package com.caltevex.velrabex.handler;

import com.caltevex.velrabex.handler.logic.TransactionHandler;

import eu.velrabex.base.logging.RvmLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.entity.DevConfigEntity;

/**
 * Deletes the locally queued camera videos and AI-inference frames of a transaction's accepted
 * attempts.
 */
public class AttemptMediaPurgeHandler {

    private static final String TAG = "[AttemptMediaPurgeHandler]";

    private AttemptMediaPurgeHandler() {
    }

    /**
     * Deletes the queued camera videos and AI-inference frames of the transaction's accepted
     * attempts. Nothing is collected when {@link #keepAcceptedAttemptMedia()} is true.
     */
    public void finishTransactionMedia() {
        // An empty set still reaches both delete calls below, so whatever they do with an empty
        // set runs on every call, including when the purge is disabled.
        Set<String> reportIds = collectAcceptedAttemptIds();
        RvmLogger.i(TAG + ".finishTransactionMedia purging media of accepted attempts=" + reportIds.size());
        TransactionVideoHandler.getInstance().shutdown(reportIds);
        AIDetectionHandlerByYolov5.getInstance().deleteFraudFrames(reportIds);
    }

    /**
     * Returns the report ids of the transaction's attempts whose accepted flag equals
     * {@link TransactionHandler#YES}, or an empty set when the purge is disabled, there are no
     * attempts or they cannot be read.
     */
    Set<String> collectAcceptedAttemptIds() {
        if (keepAcceptedAttemptMedia()) {
            RvmLogger.i(TAG + ".collectAcceptedAttemptIds purge disabled by config (keepAcceptedAttemptMedia)");
            return Collections.emptySet();
        }
        Map<String, Containers> attempts = TransactionHandler.getInstance().getAttempts();
        if (attempts == null || attempts.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> reportIds = new HashSet<>();
        try {
            // Iterates a snapshot copy of the attempts map.
            for (Map.Entry<String, Containers> entry : new HashMap<>(attempts).entrySet()) {
                Containers attempt = entry.getValue();
                if (attempt != null && entry.getKey() != null
                        && TransactionHandler.YES.equalsIgnoreCase(attempt.getAccepted())) {
                    reportIds.add(entry.getKey());
                }
            }
        } catch (Exception e) {
            RvmLogger.w(TAG + ".collectAcceptedAttemptIds could not read attempts: " + e.getMessage());
            return Collections.emptySet();
        }
        return reportIds;
    }

    /**
     * True when the storage tiering config asks to keep the media of accepted attempts, which
     * disables this purge.
     */
    static boolean keepAcceptedAttemptMedia() {
        try {
            DevConfigEntity config = AppConfigHandler.getInstance().getDevConfigEntity();
            DevConfigEntity.StorageTiering tiering = config == null ? null : config.getStorageTiering();
            // Both a null flag and a config that cannot be read count as false, so on any doubt
            // the media is purged.
            return tiering != null && Boolean.TRUE.equals(tiering.getKeepAcceptedAttemptMedia());
        } catch (Exception e) {
            RvmLogger.w(TAG + ".keepAcceptedAttemptMedia could not read config: " + e.getMessage());
            return false;
        }
    }

    public static AttemptMediaPurgeHandler getInstance() {
        return Holder.handler;
    }

    /**
     * The holder class creates the instance lazily and thread-safely on the first getInstance
     * call.
     */
    private static final class Holder {
        static final AttemptMediaPurgeHandler handler = new AttemptMediaPurgeHandler();
    }
}
