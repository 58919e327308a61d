/*
 * Appends time-stamped log lines to one text file per day under the external storage root. Callers
 * add lines through enqueueLine, which queues them on the shared pendingLines queue and starts a
 * LogWriterThread when the running flag is clear; that thread drains the queue through writeLine.
 * deleteOldLogs removes log files outside the retention window.
 */
package pax.comm.protocol.logging;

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
    public static String storageDir = Environment.getExternalStorageDirectory().getPath() + "/";
    public static ConcurrentLinkedQueue pendingLines = new ConcurrentLinkedQueue();
    private static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private static String filePrefix = "ECRProtocol_log_";
    /**
     * Negative offset for Calendar.add: files last modified more than two days before now count as
     * old.
     */
    private static int retentionDays = -2;

    /**
     * Lines are dropped when logging is false; otherwise the time of day is prefixed and a writer
     * thread is started only if none is marked running.
     */
    public synchronized static void enqueueLine(String s, boolean logging) {
        if (!logging)
            return;
        pendingLines.add(timeFormat.format(new Date()) + "----------------------" + s);
        if (!LogWriterThread.running) {
            LogWriterThread logWriterThread = new LogWriterThread();
            logWriterThread.start();
        }
    }

    /**
     * 日志写入
     * @param s
     */
    public static void writeLine(String s) {
        // The name includes today's stamp, so a new file begins each day.
        File logFile = new File(storageDir + filePrefix + todayFileStamp() + ".txt");

        if (!logFile.exists()) {
            logFile.getParentFile().mkdirs();
            // If creation fails the error is logged and the append below is still attempted.
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                Log.e("tag", "行为日志：在" + logFile.getPath() + "创建文件失败！");
                e.printStackTrace();
            }
        }

        try {
            // Each line opens, appends and closes the file; closing the BufferedWriter flushes the
            // line to disk.
            FileWriter fw = new FileWriter(logFile, true);//true表示在文本末尾续写
            BufferedWriter bw = new BufferedWriter(fw);//带缓冲的BufferedWriter，用于写文本数据
            bw.write(s);
            bw.newLine();
            bw.close();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前日期
     * @return
     */
    private static String todayFileStamp() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR) ;
        // Calendar.MONTH is zero-based, hence the +1; month and day are not zero-padded.
        int month= cal.get(Calendar.MONTH) + 1 ;
        int day = cal.get(Calendar.DATE) ;

        return year + "-" + month + "-" + day;
    }

    /**
     * 删除之前的日志
     */
    public static void deleteOldLogs() {
        // Deletion happens inside the filter as listFiles visits each entry of the storage root;
        // files whose modification time lies in the future are deleted too.
        Environment.getExternalStorageDirectory().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.getName().contains(filePrefix)) {
                    long lastModified = file.lastModified();
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_YEAR, retentionDays);
                    Date pastDate = cal.getTime();
                    Date fileDate = new Date(lastModified);
                    if (fileDate.before(pastDate) || fileDate.after(new Date()))
                        file.delete();
                }
                return file.getName().contains(filePrefix);
            }
        });

    }
}
