/*
 * Runs one background task that samples device CPU and memory usage and stores them as two-decimal
 * text in SystemMetrics. The first run is immediate, and the process repeats for the life of the
 * shared single-thread executor. Only the first start call schedules anything, and later calls
 * return at once.
 */
package eu.velrabex.base.logging;

import android.content.Context;

import com.torlarex.domain.hardware.DeviceMetrics;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SystemMetricsService {

    private static final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor();

    private static volatile boolean started = false;

    private SystemMetricsService() {
    }

    public static void start(Context ctx) {

        if (started) {
            return;
        }

        started = true;

        // With fixed delay there are 5 seconds between the end of one run and the start of the
        // next. Everything thrown is caught inside the task, so one failed sample does not cancel
        // the schedule.
        executor.scheduleWithFixedDelay(() -> {
            try {
                double cpu = DeviceMetrics.get().getCpuUsage();
                double ram = DeviceMetrics.get().getMemoryUsage();
                DeviceMetrics.get().getNpuUsage();
                DeviceMetrics.get().getProcessCpuUsage();

                String cpuText = formatPercent(cpu);
                String ramText = formatPercent(ram);

                SystemMetrics.getInstance().setCpu(cpuText);
                SystemMetrics.getInstance().setRam(ramText);


            } catch (Throwable t) {
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * NaN or infinite becomes "0.00"; 42.5 becomes "42.50", and Locale.ENGLISH keeps the dot as
     * decimal separator.
     */
    private static String formatPercent(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "0.00";
        }
        return String.format(Locale.ENGLISH, "%.2f", value);
    }

    private static String safeValue(String value) {
        return (value == null) ? "unknown" : value;
    }
}
