package com.caltevex.velrabex.handler;

import android.text.TextUtils;

import com.caltevex.velrabex.ClientConstant;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.MonitorImgEntity;
import caltevex.velrabex.base.utils.DataSourceOperator;

/**
 * Retries pending image uploads on the heartbeat while the machine is idle.
 * Each pass registers image files in the compress directory that no database
 * row knows about, drops rows whose local file is gone, and uploads the rest
 * (at most {@link #MAX_UPLOADS_PER_PASS} per pass), skipping uploads that
 * {@link UploadInFlightGuard} reports as already running.
 *
 * <p>TOM robot files carry the order id in their name and use the OSS path
 * ({@code toService = 0}); all other orphan files are tagged for the non-OSS
 * path ({@code toService = 1}). Never throws out of {@link #onHeartbeat()}.
 */
public class PendingImageUploadHandler {

    private PendingImageUploadHandler() {
    }

    private static final class Holder {
        static final PendingImageUploadHandler handler = new PendingImageUploadHandler();
    }

    public static PendingImageUploadHandler getInstance() {
        return Holder.handler;
    }

    /**
     * Only sweeps while idle; any failure of the pass is logged.
     */
    public void onHeartbeat() {
        // Sweeping only on the welcome screen with no bottle detection running keeps uploads and
        // database writes out of an active recycling session.
        if (!isMachineIdle()) return;
        try {
            sweep();
        } catch (Exception e) {
            RvmLogger.e("[PendingImageUploadHandler.onHeartbeat] pass failed: " + e, e);
        }
    }

    private boolean isMachineIdle() {
        return ClientConstant.currentWorkFlow == ClientConstant.WorkFlow.WELCOME
                && !L88LogicHandler.getInstance().isBottleDetecting();
    }

    void sweep() {
        DataSourceOperator dao = DataSourceOperator.getInstance().getMonitorImgDao();
        List<MonitorImgEntity> entities = dao.queryMonitorImgEntityFormDb();
        if (entities == null) entities = new ArrayList<>();

        int picked = registerOrphanFiles(dao, entities);
        // Re-reads the rows so the ones just inserted are uploaded in this same pass.
        if (picked > 0) entities = dao.queryMonitorImgEntityFormDb();

        int sent = 0, dropped = 0, inFlight = 0;
        for (MonitorImgEntity entity : entities) {
            String path = entity.getImgLocalSavePath();
            // A row without a path counts as having a missing file and is deleted as well.
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                // The local file is gone, so the row can never upload; drop it.
                dao.queryAndDeleteMonitorImgEntityFromDb(entity.getOssObjectKey(), false);
                dropped++;
            } else if (sent >= MAX_UPLOADS_PER_PASS) {
                // Over budget: left for the next pass.
            } else if (UploadInFlightGuard.getInstance().isInFlight(entity.getOssObjectKey())) {
                inFlight++;
            } else {
                upload(entity);
                sent++;
            }
        }
        if (picked > 0 || sent > 0 || dropped > 0 || inFlight > 0) {
            RvmLogger.i("[PendingImageUploadHandler.sweep] " + picked + " unregistered file(s) picked up, "
                    + sent + " image(s) sent, " + dropped + " row(s) without a file dropped, "
                    + inFlight + " already on their way, "
                    + Math.max(0, entities.size() - sent - dropped - inFlight)
                    + " left for the next pass");
        }
    }

    // Upper bound on uploads started in a single sweep.
    static final int MAX_UPLOADS_PER_PASS = 20;

    private void upload(MonitorImgEntity entity) {
        String filePath = entity.getImgLocalSavePath();
        String ossKey = entity.getOssObjectKey();
        Integer toService = entity.getToService();
        // A null toService falls through to the OSS path, like 0.
        if (toService != null && toService == 1) {
            // Non-OSS path.
            BackendRequestThrHandler.getInstance().uploadImage(filePath, ossKey);
        } else {
            BackendRequestHandler.getInstance().uploadMonitorImgByOss(filePath, ossKey, true);
        }
    }

    /**
     * Inserts one row per image file in the compress directory that no row
     * knows about. Once inserted, the file's absolute path is known to later
     * passes, so it is not registered twice.
     */
    private int registerOrphanFiles(DataSourceOperator dao, List<MonitorImgEntity> entities) {
        File[] files = new File(Constants.POC_COMPRESS_DIR).listFiles();
        // listFiles returns null when the directory is missing or unreadable; both cases register
        // nothing.
        if (files == null || files.length == 0) return 0;

        Set<String> knownPaths = new HashSet<>();
        for (MonitorImgEntity entity : entities) {
            if (!TextUtils.isEmpty(entity.getImgLocalSavePath())) {
                knownPaths.add(entity.getImgLocalSavePath());
            }
        }
        int picked = 0;
        for (File file : files) {
            if (!file.isFile()
                    || knownPaths.contains(file.getAbsolutePath())
                    || !isImage(file.getName())) {
                continue;
            }
            String key = ossKeyFor(file.getName());
            // TOM robot names without an order id after the last underscore give no key and are
            // skipped.
            if (key == null) continue;
            MonitorImgEntity entity = new MonitorImgEntity();
            entity.setOrderId(orderIdFor(file.getName()));
            entity.setMonitorAddress("");
            entity.setOssObjectKey(key);
            entity.setImgLocalSavePath(file.getAbsolutePath());
            // Adding picked keeps ids distinct when several files are registered within the same
            // millisecond.
            entity.setId(System.currentTimeMillis() + picked);
            entity.setToService(isTomRobotsName(file.getName()) ? 0 : 1);
            dao.insertMonitorImgEntityToDb(entity);
            RvmLogger.i("[PendingImageUploadHandler.registerOrphanFiles] picked up an image no row knew about: "
                    + file.getName() + " -> " + key);
            picked++;
        }
        return picked;
    }

    static boolean isImage(String fileName) {
        // Only a case-insensitive ".jpg" suffix counts as an image.
        return fileName != null && fileName.toLowerCase().endsWith(".jpg");
    }

    static final String THIRD_PARTY_KEY_PREFIX = "poc_video/picture/";

    static String ossKeyFor(String fileName) {
        if (!isImage(fileName)) return null;
        if (isTomRobotsName(fileName)) {
            String orderId = orderIdFor(fileName);
            if (TextUtils.isEmpty(orderId)) return null;
            // Example: "box01_123.jpg" gives
            // "poc_video/<YYY_DEVICE_ID>/123/picture/box01_123.jpg".
            return "poc_video/" + Constants.YYY_DEVICE_ID + "/" + orderId + "/picture/" + fileName;
        }
        return THIRD_PARTY_KEY_PREFIX + fileName;
    }

    static boolean isTomRobotsName(String fileName) {
        return fileName != null && (fileName.startsWith("box0") || fileName.startsWith("ai_box0"));
    }

    /** The order id is the part of the name after the last underscore, without the extension. */
    static String orderIdFor(String fileName) {
        if (!isTomRobotsName(fileName)) return "";
        // Strips the four characters of ".jpg"; this assumes the caller has already checked the
        // suffix, as ossKeyFor does through isImage. Example: "ai_box01_a_77.jpg" becomes
        // "ai_box01_a_77", and the order id is "77".
        String stem = fileName.substring(0, fileName.length() - 4);
        int idx = stem.lastIndexOf('_');
        if (idx < 0 || idx == stem.length() - 1) return "";
        return stem.substring(idx + 1);
    }
}
