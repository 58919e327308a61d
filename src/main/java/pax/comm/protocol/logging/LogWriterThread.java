/*
 * Writes queued FileLogger lines until the queue is empty, then clears the static running flag so
 * the next enqueueLine starts a new writer.
 */
package pax.comm.protocol.logging;

public class LogWriterThread extends Thread {
    public static boolean running;

    public LogWriterThread() {
        running = true;
    }

    public void run() {
        running = true;
        while (!FileLogger.pendingLines.isEmpty()) {
            try {
                String s = (String) FileLogger.pendingLines.poll();
                FileLogger.writeLine(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        running = false;
    }
}
