/*
 * Holds static log-directory settings: a root path, by default under external storage, with
 * request, order, other, crash and octopus subpaths derived from it. It also holds an age limit
 * that removeOldLogFile uses to delete stale files beneath the root.
 */
package com.caltevex.logger;

import android.os.Environment;

import java.io.File;

public final class LoggerConfig {

    private LoggerConfig() {

    }

    public static boolean IS_LOGGABLE = true;//set log enable/disable
    public static final String LOG_FILE_TYPE = ".txt";//set log file suffix
    //default log root on external storage
    private static String getDefaultLogRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/VelraBex";
    }
    /**
     * Static fields initialise in textual order, so the root must be assigned here before the
     * subpath fields below read it.
     */
    public static String LOG_ROOT_PATH = getDefaultLogRootPath();
    public static String REQUEST_LOG_PATH = LOG_ROOT_PATH + "/request";
    public static String ORDER_LOG_PATH = LOG_ROOT_PATH + "/order";
    public static String OTHER_LOG_PATH = LOG_ROOT_PATH + "/other";
    public static String CRASH_LOG_PATH = LOG_ROOT_PATH + "/crash";
    public static String OCTOPUS_LOG_PATH = LOG_ROOT_PATH + "/octopus";
    /**
     * 1728000000 ms divided by 86400000 ms per day gives 20 days of retention.
     */
    public static long longest_save_time = 1728000000L;//Specify the longest saved time(millisecond)

    public static String getLogRootPath() {
        return LOG_ROOT_PATH;
    }

    /**
     * Null or empty input is ignored. Otherwise every derived path is rebuilt, because each was
     * concatenated once and would keep pointing at the old root.
     */
    public static void setLogRootPath(String logRootPath) {
        if (logRootPath == null || logRootPath.isEmpty()) {
            return;
        }
        LOG_ROOT_PATH = logRootPath;
        REQUEST_LOG_PATH = logRootPath + "/request";
        ORDER_LOG_PATH = logRootPath + "/order";
        OTHER_LOG_PATH = logRootPath + "/other";
        CRASH_LOG_PATH = logRootPath + "/crash";
        OCTOPUS_LOG_PATH = logRootPath + "/octopus";
    }

    public static void removeOldLogFile(){
        try {
            // Files last modified before now minus the retention window are removed; any exception
            // is logged rather than thrown.
            long savethre = System.currentTimeMillis() - longest_save_time;
            deletefile(new File(LOG_ROOT_PATH),savethre);
        } catch (Exception e) {
            Logger.e(e, "[LoggerConfig.removeOldLogFile] cleanup failed");
        }
    }

    /** Recursively deletes files last modified before savethre, skipping the logback folder */
    private static void deletefile(File file, long savethre) {
        // A non-directory argument stops here, and listFiles returning null on an I/O error also
        // ends this branch. Directories themselves are never deleted, only the files inside them.
        if (file == null || !file.isDirectory()) {
            return;
        }
        File[] fileArr = file.listFiles();
        if (fileArr == null) {
            return;
        }
        for (File infile : fileArr) {
            if (infile.isDirectory()) {
                if (!"logback".equals(infile.getName())) {
                    deletefile(infile, savethre);
                }
            } else if (infile.lastModified() < savethre) {//the time the file last changes less than savethre will be dealed, otherwise not
                infile.delete();
            }
        }
    }
}
