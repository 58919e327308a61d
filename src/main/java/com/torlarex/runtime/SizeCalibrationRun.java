package com.torlarex.runtime;

import android.os.Handler;
import android.os.Looper;

import com.torlarex.domain.detection.Detection;
import com.torlarex.domain.optical.AiDimension;
import com.torlarex.hardware.init.L88ManualControls;
import com.torlarex.logic.dimension.DimensionPositionFit;
import com.torlarex.logic.dimension.PinholeSizeModel;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import caltevex.velrabex.base.common.StoragePaths;

/**
 * Records what the detector sees of a container on the belt, one CSV line per
 * bottle or can detection, so the dimension model can be checked against it.
 *
 * <p>While the run is going the belt turns and every container is routed by
 * hand: cans to the left, everything else to the right. The run stops by itself
 * a few seconds after the last detection.
 */
public final class SizeCalibrationRun {

    /** Stage argument passed to the belt when a run starts. */
    private static final int BELT_STAGE = 4;

    /** No detection for this long ends the run. */
    private static final long IDLE_STOP_MILLIS = 3_000L;

    private final Consumer<String> log;
    private final PinholeSizeModel model;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Volatile so that onFrame, which takes no lock, sees a start or stop made on another thread.
     */
    private volatile boolean running;
    private String expectedLabel = "";
    private File file;
    private FileWriter writer;
    private DimensionPositionFit fit;
    private int rows;
    private long startedAtMillis;

    /**
     * Kept as one instance so that removeCallbacks can find and cancel the pending idle stop
     * before it is posted again.
     */
    private final Runnable stopWhenIdle = new Runnable() {
        @Override public void run() { stop(); }
    };

    public SizeCalibrationRun(PinholeSizeModel model, Consumer<String> log) {
        this.model = model;
        this.log = log;
    }

    public boolean isRunning() {
        return running;
    }

    /** The CSV of the last or current run. */
    public File file() {
        return file;
    }

    /**
     * @param expectedLabel the label the run expects, written into the header;
     *        {@code null} is written as empty.
     */
    public synchronized void start(String expectedLabel, int imageWidthPx) {
        // A second start while recording is ignored; the open file and fit are left as they are.
        if (running) {
            return;
        }
        try {
            File dir = new File(StoragePaths.appDir(), "sizecal");
            if (!dir.exists() && !dir.mkdirs()) {
                log.accept("[SizeCalibrationRun.start] cannot create " + dir);
                return;
            }
            // Names are second-precision, so two runs started within the same second write to the
            // same file name.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.UK).format(new Date());
            file = new File(dir, stamp + ".csv");
            writer = new FileWriter(file);
            writer.write("# size calibration run " + stamp + "\n");
            writer.write("# expected: " + (expectedLabel == null ? "" : expectedLabel) + "\n");
            writer.write("# model: " + model.calibration() + "\n");
            writer.write("ms,class,confidence,left,top,right,bottom,widthPx,heightPx,"
                    + "nearEdgePx,magnify,lengthMm,heightMm\n");
            // Null is stored as empty so that the stop log line never prints "null".
            this.expectedLabel = expectedLabel == null ? "" : expectedLabel;
            fit = new DimensionPositionFit(model.calibration().opticalAxisPx, imageWidthPx);
            rows = 0;
            startedAtMillis = System.currentTimeMillis();
            // Set only after the file and fit exist, so onFrame never writes to a half-prepared
            // run.
            running = true;
            L88ManualControls.belt(1, BELT_STAGE);
            log.accept("[SizeCalibrationRun.start] recording to " + file.getAbsolutePath()
                    + " — put the container on the belt");
            // Armed at start too, so a run that sees no container still stops after three seconds.
            armIdleStop();
        } catch (Throwable e) {
            log.accept("[SizeCalibrationRun.start] failed: " + e);
            // Any failure, including one from the belt after running was set, leaves the run
            // marked as not running; the writer may stay open until the next stop or start.
            running = false;
        }
    }

    /** Called for every detector frame; cheap when nothing is recording. */
    public void onFrame(List<Detection> detections) {
        // Read without the lock, so a frame arriving just after stop may still pass this check;
        // write then finds a null writer and skips the line.
        if (!running || detections == null || detections.isEmpty()) {
            return;
        }
        // Every container in one frame shares the same offset from the start of the run.
        long ms = System.currentTimeMillis() - startedAtMillis;
        for (Detection d : detections) {
            String type = d.getClassName();
            if (!"bottle".equals(type) && !"can".equals(type)) {
                continue;
            }
            // Sizes come from the box edges, e.g. left 120 and right 300 give widthPx 180.
            int widthPx = d.getRight() - d.getLeft();
            int heightPx = d.getBottom() - d.getTop();
            AiDimension real = model.measure(d.getLeft(), widthPx, heightPx);
            fit.add(d.getLeft(), d.getRight(), real);
            write(ms + "," + type + "," + String.format(Locale.UK, "%.2f", d.getConfidence())
                    + "," + d.getLeft() + "," + d.getTop() + "," + d.getRight() + "," + d.getBottom()
                    + "," + widthPx + "," + heightPx + "," + model.nearEdgePixels(d.getLeft(), widthPx)
                    + "," + String.format(Locale.UK, "%.3f", model.magnification(heightPx))
                    + "," + real.getWidth() + "," + real.getHeight() + "\n");
            rows++;
            // Route each container while recording: cans left, everything else right.
            sorterFor(type);
        }
        // Re-armed only for frames with at least one detection of any class, so the run ends three
        // seconds after the last non-empty frame.
        armIdleStop();
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        // Cleared first, so a repeated stop from the idle timer returns at once.
        running = false;
        ui.removeCallbacks(stopWhenIdle);
        try {
            // The belt and sorter are tried before the file is closed, and a hardware error does
            // not keep the footer from being written.
            L88ManualControls.belt(0);
            // Put the sorter back in the middle after the hand routing.
            L88ManualControls.sorterMiddle();
        } catch (Throwable e) {
            log.accept("[SizeCalibrationRun.stop] the machine did not stop cleanly: " + e);
        }
        try {
            if (writer != null) {
                // Summary footer: row count, the fit and its length at the optical axis.
                AiDimension length = fit == null ? null : fit.lengthAtAxis();
                writer.write("# rows: " + rows + "\n");
                writer.write("# fit: " + (fit == null ? "none" : fit.describe()) + "\n");
                writer.write("# lengthAtAxis: " + (length == null
                        ? "not enough frames"
                        : length.getWidth() + "mm x " + length.getHeight() + "mm") + "\n");
                writer.flush();
                writer.close();
            }
            log.accept("[SizeCalibrationRun.stop] " + rows + " row(s) for " + expectedLabel
                    + " in " + (file == null ? "?" : file.getName())
                    + (fit == null ? "" : " — " + fit.describe()));
        } catch (Throwable e) {
            log.accept("[SizeCalibrationRun.stop] could not close the file: " + e);
        }
        // Cleared even when close fails, so a later write never touches the old stream.
        writer = null;
    }

    private void armIdleStop() {
        ui.removeCallbacks(stopWhenIdle);
        ui.postDelayed(stopWhenIdle, IDLE_STOP_MILLIS);
    }

    private void sorterFor(String containerType) {
        try {
            if ("can".equals(containerType)) {
                L88ManualControls.sorterLeft();
            } else {
                L88ManualControls.sorterRight();
            }
        } catch (Throwable ignored) {
        }
    }

    private void write(String line) {
        try {
            if (writer != null) {
                writer.write(line);
            }
        } catch (Throwable e) {
            log.accept("[SizeCalibrationRun.write] " + e);
        }
    }
}
