package caltevex.velrabex.base.common;

import android.os.Environment;
import android.util.Log;

import com.torlarex.data.log.DataLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * On-device storage locations. Config and data live under external storage
 * (BASE_CACHE_DIR); a writable TF card found under /storage at class load
 * holds the bulky recordings, logs and snapshots (RECORDING_DIR).
 */
public class StoragePaths {
    public static final String SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String BASE_CACHE_DIR = SDCARD_DIR + "/RVM";
    public static final String BASE_APP_UPDATE = SDCARD_DIR + "/AutoInstaller";

    // ---- TF card detection ---------------
    // At class load /storage is scanned for a mounted, app-writable external volume.
    private static final String TF_TAG = "StoragePaths.scanForWritableTfCard";
    /**
     * Runs during class initialisation, so the first touch of StoragePaths pays for a scan of
     * /storage and a write probe. It is volatile because detectTfCardLateMountAsync may set it
     * later from another thread.
     */
    public static volatile File TF_CARD_DIR = scanForWritableTfCard();
    // whether a TF card was found at class load
    public static final boolean RECORDING_ON_TF_CARD = TF_CARD_DIR != null;
    /** Bulky/bursty cache root: TF card when present else internal. */
    public static final String RECORDING_DIR = RECORDING_ON_TF_CARD
            ? TF_CARD_DIR.getAbsolutePath() + "/RVM" : BASE_CACHE_DIR;

    /**
     * Root for the config files; {@link #BASE_CACHE_DIR} unless
     * {@link #useAppDir(String)} moved it.
     */
    private static String appDir = BASE_CACHE_DIR;

    /**
     * Moves appDir and the config path constants to the given directory
     * and creates it. Null or blank input is ignored.
     *
     * @param tempDir absolute path of the new root
     */
    public static void useAppDir(String tempDir) {
        // Null, empty or whitespace-only input leaves appDir and every config path unchanged.
        if (tempDir == null || tempDir.trim().isEmpty()) {
            return;
        }
        // Strip trailing slash for stable string concatenation by consumers
        // (they append "/configfile" etc.).
        String normalised = tempDir.trim();
        // The loop strips repeated slashes, e.g. "/data/x//" becomes "/data/x". An input of only
        // slashes ends as "" and the paths become root-relative such as "/todi_config.txt".
        while (normalised.endsWith("/")) {
            normalised = normalised.substring(0, normalised.length() - 1);
        }
        appDir = normalised;
        // Refresh the config path constants to the new root.
        AISLE_LOCK_STYLES = normalised + "/aisleConfig.txt";
        CLIENT_CONFIG = normalised + "/todi_config.txt";
        CLIENT2_CONFIG = normalised + "/todi_server_config.txt";
        CLIENT_DEVICE_INFO = normalised + "/deviceinfo.txt";
        CLIENT_DELIVERY_TYPES = normalised + "/deliverytypes.txt";
        SERVER_CONFIG = normalised + "/server_config.txt";
        PRINT_TICKET_CONFIG = normalised + "/print_config.txt";
        LOCAL_CONFIG = normalised + "/local_config.txt";
        PAYMENT_METHOD = normalised + "/payment_method.txt";
        CLIENT_7_DAY_DATE = normalised + "/7day.txt";
        CLIENT_5_NEW = normalised + "/5new.txt";
        AD_CACHE_DIR = normalised + "/ad.txt";
        AD_CONFIG_CACHE_DIR = normalised + "/ad_cofing.txt";
        // Pre-create the directory tree.
        new File(normalised).mkdirs();
    }

    /**
     * Active filesystem root for config. Returns {@link #BASE_CACHE_DIR}
     * normally; returns the directory given to {@link #useAppDir(String)}
     * if it has been called in this process.
     */
    public static String appDir() {
        return appDir;
    }

    /** Absolute path of the TF-card RVM mirror if mounted, else null.
     *  Reflects {@link #TF_CARD_DIR}, which
     *  {@link #detectTfCardLateMountAsync()} can set later. */
    public static String getTfMirrorRoot() {
        // Read into a local once so a concurrent late-mount write cannot change the value between
        // the null check and the use.
        File dir = TF_CARD_DIR;
        return (dir != null) ? dir.getAbsolutePath() + "/RVM" : null;
    }
    private static final long TF_DETECT_RETRY_MS = 500;
    private static final int TF_DETECT_ATTEMPTS = 6;
    private static volatile boolean tfLateMountStarted = false;

    /**
     * Synchronized together with the started flag, so at most one retry thread runs per process.
     * It is never started if a card was already found at class load.
     */
    public static synchronized void detectTfCardLateMountAsync() {
        if (tfLateMountStarted || TF_CARD_DIR != null) {
            return;
        }
        tfLateMountStarted = true;
        Thread t = new Thread(() -> {
            // Counting starts at 2 because the class-load scan counts as attempt 1. That gives
            // five more tries about 500 ms apart, roughly 2.5 s in total.
            for (int attempt = 2; attempt <= TF_DETECT_ATTEMPTS; attempt++) {
                try {
                    Thread.sleep(TF_DETECT_RETRY_MS);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and gives up without logging the "no card"
                    // warning.
                    Thread.currentThread().interrupt();
                    return;
                }
                File found = scanForWritableTfCard(true);
                if (found != null) {
                    TF_CARD_DIR = found;
                    DataLog.get().i("[StoragePaths.detectTfCardLateMountAsync] TF card detected "
                            + "(late mount) at " + found.getAbsolutePath()
                            + " (attempt " + attempt + ")");
                    return;
                }
            }
            DataLog.get().w("[StoragePaths.detectTfCardLateMountAsync] no writable TF card "
                    + "after " + TF_DETECT_ATTEMPTS + " attempts -> using internal storage");
        }, "tf-card-late-mount");
        // Daemon, so a pending retry never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * The class-load variant logs through android Log, since DataLog is not used at that point.
     */
    private static File scanForWritableTfCard() {
        return scanForWritableTfCard(false);
    }

    // Returns the first mounted, app-writable volume under /storage, or null.
    // lateMount sends the log lines to DataLog instead of android Log.
    private static File scanForWritableTfCard(boolean lateMount) {
        try {
            File storage = new File("/storage");
            File[] volumes = storage.listFiles();
            if (volumes == null) {
                return null;
            }
            for (File vol : volumes) {
                String name = vol.getName();
                // Skip framework pseudo-volumes and the emulated primary
                // (the emulated one IS the internal storage behind
                // BASE_CACHE_DIR).
                if ("emulated".equals(name) || "self".equals(name)) {
                    continue;
                }
                // A zero total space marks an unmounted or placeholder entry. The first writable
                // match wins in listFiles order, which is unspecified.
                if (vol.isDirectory() && vol.getTotalSpace() > 0) {
                    // Accept the volume only if an app-owned dir on it can
                    // actually be written.
                    if (isAppDirWritable(vol)) {
                        return vol;
                    } else if (lateMount) {
                        DataLog.get().w("[StoragePaths.scanForWritableTfCard] volume "
                                + name + " present but not app-writable (skipped)");
                    } else {
                        Log.w(TF_TAG, "[StoragePaths.scanForWritableTfCard] volume " + name
                                + " present but not app-writable (skipped)");
                    }
                }
            }
        } catch (Exception e) {
            // SDK API variance should not break the app -> just use internal.
            if (lateMount) {
                DataLog.get().w("[StoragePaths.scanForWritableTfCard] storage scan failed: " + e);
            } else {
                Log.w(TF_TAG, "[StoragePaths.scanForWritableTfCard] storage scan failed: " + e);
            }
        }
        return null;
    }

    /**
     * True only if a marker file can be written AND synced under
     * {@code volume}/RVM, so callers never pick a read-only card.
     */
    private static boolean isAppDirWritable(File volume) {
        File probeDir = new File(volume, "RVM");
        File marker;
        try {
            // As a side effect this creates <volume>/RVM on any candidate, even one that later
            // fails the write probe.
            if (!probeDir.exists() && !probeDir.mkdirs()) {
                return false;
            }
            marker = new File(probeDir, ".rvm_probe");
        } catch (Exception e) {
            return false;
        }
        try (FileOutputStream fos = new FileOutputStream(marker)) {
            fos.write('1');
            fos.flush();
            // Without the sync, a write to a read-only card can appear to succeed from the cache,
            // and the failure would surface only later.
            fos.getFD().sync();   // force through FUSE -> surfaces RO now
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The marker is deleted on both the success and failure paths, so the probe leaves
            // only the RVM directory behind.
            try { marker.delete(); } catch (Exception ignore) { }
        }
    }

    // ---- Config and log paths -----
    public static String AISLE_LOCK_STYLES = BASE_CACHE_DIR + "/aisleConfig.txt";
    /**
     * Follows the TF card when one was found at class load, while LOGBACK and the other logger
     * subdirectories stay on internal storage.
     */
    public static String LOGGER =    //device log
            RECORDING_DIR+"/logger";
    public static String LOGBACK =
            BASE_CACHE_DIR + "/logger/logback";
    public static String LOGBACK_TRX =    //trx files
            LOGBACK + "/transactions";
    /**
     * It derives from LOGGER, so it moves to the TF card along with LOGGER.
     */
    public static String ANR_LOG_DIR  = LOGGER + "/anr-log" ; //anr log
    public static String PAYMENT_LOG_DIR =
            BASE_CACHE_DIR + "/logger/paymentterminal";
    public static String AI_AUTO_TESTS =
            BASE_CACHE_DIR + "/logger/ai-testcases";
    public static String AI_BARCODE_TESTS =
            BASE_CACHE_DIR + "/logger/ai-barcodetestcases";
    public static String CLIENT_CONFIG = BASE_CACHE_DIR + "/todi_config.txt";
    public static String CLIENT2_CONFIG = BASE_CACHE_DIR + "/todi_server_config.txt";
    public static String CLIENT_DEVICE_INFO = BASE_CACHE_DIR + "/deviceinfo.txt";
    public static String CLIENT_DELIVERY_TYPES = BASE_CACHE_DIR + "/deliverytypes.txt";
    public static String SERVER_CONFIG = BASE_CACHE_DIR + "/server_config.txt";
    public static String PRINT_TICKET_CONFIG = BASE_CACHE_DIR + "/print_config.txt";
    public static String LOCAL_CONFIG = BASE_CACHE_DIR + "/local_config.txt";
    public static String PAYMENT_METHOD = BASE_CACHE_DIR + "/payment_method.txt";
    public static String CLIENT_7_DAY_DATE = BASE_CACHE_DIR + "/7day.txt";
    public static String CLIENT_5_NEW = BASE_CACHE_DIR + "/5new.txt";
    public static String AD_CACHE_DIR = BASE_CACHE_DIR + "/ad.txt";
    public static String AD_CONFIG_CACHE_DIR = BASE_CACHE_DIR + "/ad_cofing.txt";
    public static String WELCOME_AUDIO_OGG = BASE_CACHE_DIR + "/welocome.OGG";
    public static String LOGIN_AUDIO_OGG = BASE_CACHE_DIR + "/login.OGG";

    // ---- Cache directories; RECORDING_DIR-based ones go to the TF card when mounted ---------
    public static final String VIDEO_CACHE_DIR = RECORDING_DIR+ "/Video";
    public static final String CLEANER_CACHE_DIR = BASE_CACHE_DIR+ "/Cleaner";
    public static final String DEFAULT_VIDEO_CACHE_DIR = VIDEO_CACHE_DIR+"/default";
    public static final String LOG_CACHE_DIR = RECORDING_DIR+"/log";
    public static final String ACFACE_DIR = BASE_CACHE_DIR+"/acface";
    public static String DEFAULT_TEST_URL =
            VIDEO_CACHE_DIR + "/default.mp4";
    public static final String APK_CACHE_DIR = BASE_CACHE_DIR+"/apk";
    public static final String PHOTO_DIR = RECORDING_DIR+"/img";
    public static final String AD_IMAGE_DIR = BASE_CACHE_DIR + "/ad_img";
    public static final String POC_CAMERA_SNAPSHOT_DIR = RECORDING_DIR + "/snapshot";
    public static final String POC_CAMERA_DIR = RECORDING_DIR + "/poc_video";
    public static final String POC_COMPRESS_DIR = BASE_CACHE_DIR + "/poc_video/compress";
    public static final String POC_FRAUD_DIR = BASE_CACHE_DIR + "/poc_video/fraud";
    public static final String TRANSACTION_VIDEO = BASE_CACHE_DIR + "/transaction_video";
    /**
     * The nesting under POC_CAMERA_DIR puts it on the TF card too, while POC_COMPRESS_DIR and
     * POC_FRAUD_DIR stay on internal storage.
     */
    public static final String FFMPEG_RECORD_VIDEO = POC_CAMERA_DIR + "/FFMPEG";
    public static final String UPDATE_CONFIG = BASE_CACHE_DIR + "/update.json";
    public static final String BARCODE_LIST = BASE_CACHE_DIR + "/barcode.json";
    public static String ROUTE =
            BASE_CACHE_DIR + "/route.txt";
    public static String LOCATION =
            BASE_CACHE_DIR + "/location.txt";
    public static final String STATISTICAL_DATA = BASE_CACHE_DIR + "/statistical";
    public static String DATA_SCREE_CONFIG
            = BASE_CACHE_DIR + "/data_screen_config.txt";
    public static String DEVICE_FLAGS = BASE_CACHE_DIR + "/device_flags.txt";
    public static final String EVALUATION_CONFIG = BASE_CACHE_DIR + "/evaluation.json";
    public static final String FIRMWARE_UPDATE_CONFIG = BASE_CACHE_DIR + "/firmware_update.json";
    public static final String APP_THEME_LIST = BASE_CACHE_DIR + "/themes.json";
    public static final String FACE_FEATURES = ACFACE_DIR + File.separator + "register" +
            File.separator + "features";
    public static final String FACE_IMGS = ACFACE_DIR + File.separator + "register" + File.separator + "imgs";
    public static final String REGISTER_FAILED = ACFACE_DIR + File.separator + "register" + File.separator + "failed";
    /**
     * The value already starts with a slash after File.separator, which yields
     * "features//sync_record.txt"; Java's File normalises the double slash.
     */
    public static final String FACE_SYNC = FACE_FEATURES + File.separator + "/sync_record.txt";
}
