/*
 * On each heartbeat, picks up to a fixed number of regular files from the compress folder and
 * uploads them in one request. This happens only when the machine is in its welcome flow, no
 * bottle is being detected and the third-party server is on. Files that PendingImageUploadHandler
 * counts as images are skipped here. The response goes to the subscriber that
 * BackendRequestThrHandler supplies.
 */
package com.caltevex.velrabex.handler;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import eu.velrabex.base.logging.RvmLogger;

/**
 * Sends the machine's compressed files that are no images (the images go through
 * PendingImageUploadHandler) to the third-party server in one multipart request per heartbeat
 * while the machine is idle; the server's answer names the files it took, which are then deleted.
 */
public class MachineFileUploadHandler {

    // Upper bound on files sent in one request.
    static final int MAX_FILES_PER_PASS = 20;

    private static final class Holder {
        static final MachineFileUploadHandler INSTANCE = new MachineFileUploadHandler();
    }

    public static MachineFileUploadHandler getInstance() {
        return Holder.INSTANCE;
    }

    public void onHeartbeat() {
        // Any of the three gates ends the pass before the folder is read, so a busy machine or a
        // switched-off server costs no disk access.
        if (ClientConstant.currentWorkFlow != ClientConstant.WorkFlow.WELCOME
                || L88LogicHandler.getInstance().isBottleDetecting()
                || !L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
            return;
        }
        File[] files = new File(Constants.POC_COMPRESS_DIR).listFiles();
        // listFiles returns null when the folder is missing or cannot be read, and that is treated
        // as nothing to send.
        if (files == null) {
            return;
        }
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            // Subfolders and images are passed over, and the cap is checked per file. With 25
            // eligible files only the first 20 in listFiles order are added, and that order is not
            // sorted.
            if (file.isFile() && !PendingImageUploadHandler.isImage(file.getName()) && paths.size() < MAX_FILES_PER_PASS) {
                paths.add(file.getAbsolutePath());
            }
        }
        // An empty list sends no request at all.
        if (paths.isEmpty()) {
            return;
        }
        RvmLogger.i("[MachineFileUploadHandler.onHeartbeat] sending " + paths.size() + " file(s)");
        L88ThrHttpMethods.getInstance().uploadFiles(
                new ProgressSubscriber<>(BackendRequestThrHandler.getInstance().getUploadImageOnNext()), paths);
    }
}
