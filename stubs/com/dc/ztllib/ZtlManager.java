package com.dc.ztllib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Stand-in for the ZTL board SDK's ZtlManager (not served by any registry): the machine's load
 * read from /proc (CPU since the previous reading, memory in use, this process's CPU). There is
 * no NPU here (its load reads as "") and no root shell of the board (root commands do not run).
 */
public class ZtlManager {

    private static final ZtlManager INSTANCE = new ZtlManager();

    private long lastTotal;
    private long lastIdle;
    private long lastProcessTicks;
    private long lastProcessTotal;

    public static ZtlManager GetInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
    }

    /**
     * @return CPU in use since the previous reading, in percent; NaN when /proc/stat is unreadable
     */
    public synchronized double getCPUUsage() {
        long[] cpu = readCpu();
        if (cpu == null) {
            return Double.NaN;
        }
        long total = cpu[0] - lastTotal;
        long idle = cpu[1] - lastIdle;
        lastTotal = cpu[0];
        lastIdle = cpu[1];
        return total <= 0 ? 0 : 100.0 * (total - idle) / total;
    }

    /**
     * @return memory in use, in percent of the total; NaN when /proc/meminfo is unreadable
     */
    public double getMemoryUsage() {
        long total = -1;
        long available = -1;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    total = Long.parseLong(line.replaceAll("\\D+", ""));
                } else if (line.startsWith("MemAvailable:")) {
                    available = Long.parseLong(line.replaceAll("\\D+", ""));
                }
            }
        } catch (IOException | NumberFormatException e) {
            return Double.NaN;
        }
        return total <= 0 || available < 0 ? Double.NaN : 100.0 * (total - available) / total;
    }

    public String getNpuUsage() {
        return "";
    }

    /**
     * @return CPU used by this process since the previous reading, in percent of the machine
     */
    public synchronized double getProcessCpuUsage() {
        long[] cpu = readCpu();
        long ticks = readProcessTicks();
        if (cpu == null || ticks < 0) {
            return Double.NaN;
        }
        long total = cpu[0] - lastProcessTotal;
        long used = ticks - lastProcessTicks;
        lastProcessTotal = cpu[0];
        lastProcessTicks = ticks;
        return total <= 0 ? 0 : 100.0 * used / total;
    }

    /**
     * Root commands need the board: here none is run (a reboot or file copy as root must not
     * reach the machine the program runs on).
     *
     * @return -1, the command did not run
     */
    public int execRootCmdSilent(String cmd) {
        Log.w("ZtlManager", "no ZTL board here, root command not run: " + cmd);
        return -1;
    }

    /** total and idle jiffies of all CPUs, or null */
    private static long[] readCpu() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            String[] f = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < f.length; i++) {
                total += Long.parseLong(f[i]);
            }
            return new long[]{total, Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0)};
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** user + system jiffies of this process, or -1 */
    private static long readProcessTicks() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"))) {
            String line = reader.readLine();
            String[] f = line.substring(line.lastIndexOf(')') + 2).split("\\s+");
            return Long.parseLong(f[11]) + Long.parseLong(f[12]);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
