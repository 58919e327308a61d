/*
 * Appends timestamped log lines to a per-day text file in the root of external storage without
 * making callers wait on file I/O. queueLog stamps a line, puts it on a shared queue and starts a
 * LogWriterThread when none is marked running; that thread drains the queue through writeLogFile.
 * deleteOldLogs prunes files carrying the log prefix by their modification time. The static
 * running flag on LogWriterThread is the only coordination between the producers and the writer.
 */
package com.pax.paxsemilinklibrary.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FileLogger {
    /**
     * Log files live directly under the external storage root, and deleteOldLogs scans that same
     * directory, so both must point at one place for pruning to find the files.
     */
    public static String baseDir = Environment.getExternalStorageDirectory().getPath() + "/";
    public static ConcurrentLinkedQueue logQueue = new ConcurrentLinkedQueue<String>();
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private static String logFilePrefix = "SemiLink_Master_log_";
    /**
     * Negative day offset added to the current time in deleteOldLogs: -2 puts the cutoff two days
     * back.
     */
    private static int retentionDays = -2;

    /**
     * Synchronized so two callers cannot both see the flag as false and start two writers; the
     * LogWriterThread constructor sets the flag before start for the same reason.
     */
    public synchronized static void queueLog(String log, boolean enableWriteLog) {
        if (!(enableWriteLog)) {
            return;
        }
        String line = timeFormat.format(new Date()) + "----------------------" + log;
        logQueue.add(line);
        if (!LogWriterThread.running) {
            new LogWriterThread().start();
        }
    }

    public static void writeLogFile(String log) {

        // The file name is recomputed on every call, so a line written after midnight goes into
        // the next day's file.
        File file = new File(baseDir + logFilePrefix + currentFileDate() + ".txt");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e("tag", "行为日志：在"
                        + file.getPath() + "创建文件失败！");
                e.printStackTrace();
            }
        }
        FileWriter fileWriter = null;
        try {
            // Append mode keeps earlier lines; each call opens and closes the file to write a
            // single line.
            fileWriter = new FileWriter(file, true);
            BufferedWriter bf = new BufferedWriter(fileWriter);
            bf.write(log);
            bf.newLine();
            bf.close();
            fileWriter.close();
        }catch (IOException e){
            e.printStackTrace();
        }

    }

    /**
     * delete old log files.
     */
    public static void deleteOldLogs() {
        File root = Environment.getExternalStorageDirectory();
        // Deletion happens as a side effect inside the filter; the array that listFiles returns is
        // not used.
        root.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.getName().contains(logFilePrefix)) {
                    long time = pathname.lastModified();
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DAY_OF_YEAR, retentionDays);
                    Date cutoff = calendar.getTime();
                    Date modified = new Date(time);
                    // A file is deleted if it was modified before the cutoff or carries a future
                    // timestamp; for example, a file last touched three days ago is removed, while
                    // one from yesterday is kept.
                    if (modified.before(cutoff) || modified.after(new Date())) {
                        pathname.delete();
                    }
                }

                return pathname.getName().contains(logFilePrefix);
            }
        });
    }

    private static String currentFileDate() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1; nothing is zero-padded, so month 3, day 5
        // gives "-3-5" in the name.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return year + "-" + month + "-" + day;
    }

}
