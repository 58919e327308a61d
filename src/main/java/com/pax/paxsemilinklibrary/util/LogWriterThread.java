/*
 * Drains FileLogger's queue on a background thread, writing each line, then exits; the static
 * running flag tells queueLog whether a new writer must be started.
 */
package com.pax.paxsemilinklibrary.util;

import android.util.Log;

public class LogWriterThread extends Thread {
    public static boolean running = false;

    public LogWriterThread() {
        LogWriterThread.running = true;
    }

    @Override
    public void run() {
        LogWriterThread.running = true;
        while (!FileLogger.logQueue.isEmpty()) {
            // Errors are caught per line, so one failed write does not stop the drain.
            try {
                String log = (String) FileLogger.logQueue.poll();
                FileLogger.writeLogFile(log);
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
                e.printStackTrace();
            }
        }
        LogWriterThread.running = false;
    }
}
