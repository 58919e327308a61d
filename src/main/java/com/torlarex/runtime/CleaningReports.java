package com.torlarex.runtime;

import android.graphics.Bitmap;

import com.torlarex.backend.api.CleaningReport;
import com.torlarex.backend.runtime.BackendReporting;
import com.torlarex.backend.runtime.CleaningCourier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Closes a finished cleaning: takes a picture with the AI camera, files it in
 * {@code dir}, and hands the report to the backend reporting. Runs on its own
 * single-thread executor, because it waits for the lamp and the camera.
 *
 * <p>The lamp is switched on for each picture. A picture that comes out dark
 * or missing is retaken once; the brighter of the two is kept.
 *
 * <p>Picture or no picture, the report is submitted.
 */
final class CleaningReports implements Consumer<CleaningReport> {

    /** JPEG quality of the saved picture. */
    static final int JPEG_QUALITY = 85;

    /** Longest wait for a frame from the camera. */
    static final long FRAME_WAIT_MILLIS = 6_000;

    /** How long saved pictures are kept. */
    private static final long KEEP_MILLIS = 8L * 24 * 60 * 60 * 1000;

    /** Mean luma below which the first picture counts as dark and is retaken. */
    static final double DARK_PICTURE_LUMA = 15.0;

    /** Sampling stride for the darkness measure. */
    static final int LUMA_SAMPLE_STEP = 16;

    /** Time the lamp is given before each picture. */
    static final long SETTLE_MILLIS = 1_500;

    /**
     * A single thread keeps reports in arrival order, so two cleanings never drive the lamp and
     * camera at once; being a daemon, it does not hold the process open.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "cleaning-report");
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.setDaemon(true);
                return thread;
            });

    private final Camera camera;
    private final BackendReporting reporting;
    private final Consumer<Boolean> lamp;            // true = on
    private final BooleanSupplier lampMayGoOff;      // whether the lamp may be switched off afterwards
    private final BooleanSupplier switchedOff;       // true = take no picture
    private final File dir;
    private final Consumer<String> log;

    CleaningReports(Camera camera, BackendReporting reporting,
                    Consumer<Boolean> lamp, BooleanSupplier lampMayGoOff,
                    BooleanSupplier switchedOff, File dir, Consumer<String> log) {
        this.camera = camera;
        this.reporting = reporting;
        this.lamp = lamp;
        this.lampMayGoOff = lampMayGoOff;
        this.switchedOff = switchedOff;
        this.dir = dir;
        this.log = log;
    }

    @Override
    public void accept(CleaningReport report) {
        worker.execute(() -> report(report));
    }

    private void report(CleaningReport report) {
        CleaningReport toSend;
        try {
            // Runs before each report, so pictures older than eight days are pruned only when
            // cleanings happen.
            removeOld();
            long[] pictureTime = new long[1];
            Bitmap picture =
                    switchedOff.getAsBoolean() ? null : closingPicture(pictureTime);
            if (picture == null) {
                log.accept("[CleaningReports.report] no picture of the AI camera"
                        + " — reporting without one");
                toSend = report;
            } else {
                File file = save(report.cleaningId, picture);
                // Recycled right after saving, since the bitmap is not needed once the JPEG is
                // written or has failed.
                picture.recycle();
                // Only a picture that was saved is attached to the report.
                toSend = file == null ? report
                        : report.withPicture(file.getAbsolutePath(), pictureTime[0]);
            }
        } catch (Throwable t) {
            log.accept("[CleaningReports.report] closing picture failed: " + t);
            toSend = report;
        }
        // Submitted in a separate try so that any picture failure above still ends in a queued
        // report.
        try {
            reporting.submit("cleaning", toSend.reportId(),
                    CleaningCourier.payload(toSend));
            log.accept("[CleaningReports.report] " + toSend + " queued");
        } catch (Throwable t) {
            log.accept("[CleaningReports.report] cleaning " + report.cleaningId
                    + " not queued: " + t);
        }
    }

    /**
     * The picture, or null; its time goes to {@code pictureTime[0]}. Afterwards
     * the lamp is switched off if {@code lampMayGoOff} allows it.
     */
    private Bitmap closingPicture(long[] pictureTime) throws InterruptedException {
        Bitmap picture = null;
        try {
            picture = litFrame();
            // Stamped after the frame arrives, so the time is that of the picture, not of the
            // request.
            long stamped = System.currentTimeMillis();
            // A missing frame counts as darker than any real one.
            double luma = picture == null ? -1.0 : meanLuma(picture);
            pictureTime[0] = stamped;
            if (luma >= DARK_PICTURE_LUMA) {
                return picture;
            }
            // Missing or dark: take a second picture and keep it only if it is brighter.
            log.accept("[CleaningReports.closingPicture] picture "
                    + (picture == null ? "missing" : "dark (mean luma " + Math.round(luma) + ")")
                    + " — lamp on again and a second picture");
            Bitmap retry = litFrame();
            double retryLuma = retry == null ? -1.0 : meanLuma(retry);
            log.accept("[CleaningReports.closingPicture] second picture mean luma "
                    + Math.round(retryLuma));
            // A missing retry scores -1, so it never replaces a real first picture; if both are
            // missing, null comes back.
            if (retryLuma > luma) {
                if (picture != null) {
                    picture.recycle();
                }
                pictureTime[0] = System.currentTimeMillis();
                return retry;
            }
            if (retry != null) {
                retry.recycle();
            }
            return picture;
        } finally {
            // In finally so that the lamp is also released on interruption or a camera exception,
            // when the supplier allows it.
            if (lampMayGoOff.getAsBoolean()) {
                lamp.accept(false);
            }
        }
    }

    /** Lamp on, let it settle, then a frame. */
    private Bitmap litFrame() throws InterruptedException {
        lamp.accept(true);
        Thread.sleep(SETTLE_MILLIS);
        return camera.takeStill(FRAME_WAIT_MILLIS);
    }

    private File save(String cleaningId, Bitmap picture) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            log.accept("[CleaningReports.save] cannot create " + dir);
            return null;
        }
        File file = new File(dir, cleaningId + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (Exception e) {
            log.accept("[CleaningReports.save] " + file.getName() + " not written: " + e);
            return null;
        }
        return file;
    }

    /** Mean luma of one sample every sixteen pixels in each direction. */
    private static double meanLuma(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Ceiling division matches the loop's sample count; example: 100×50 gives 7·4 = 28
        // samples.
        int []samples = new int[((width + LUMA_SAMPLE_STEP - 1) / LUMA_SAMPLE_STEP)
                * ((height + LUMA_SAMPLE_STEP - 1) / LUMA_SAMPLE_STEP)];
        int count = 0;
        for (int y = 0; y < height; y += LUMA_SAMPLE_STEP) {
            for (int x = 0; x < width; x += LUMA_SAMPLE_STEP) {
                samples[count++] = bitmap.getPixel(x, y);
            }
        }
        return meanLuma(samples, count);
    }

    /** Android-free core of the darkness measure. */
    static double meanLuma(int[] rgb, int count) {
        // An empty bitmap reads as fully dark (0), so it is retaken.
        if (count <= 0) {
            return 0.0;
        }
        double sum = 0;
        for (int i = 0; i < count; i++) {
            // Perceptual weights.
            sum += ((rgb[i] >> 16) & 0xFF) * 0.299
                    + ((rgb[i] >> 8) & 0xFF) * 0.587
                    + (rgb[i] & 0xFF) * 0.114;
        }
        return sum / count;
    }

    private void removeOld() {
        File[] files = dir.listFiles((folder, name) -> name.endsWith(".jpg"));
        if (files == null) {
            return;
        }
        long cutoff = System.currentTimeMillis() - KEEP_MILLIS;
        for (File file : files) {
            if (file.lastModified() < cutoff && !file.delete()) {
                log.accept("[CleaningReports.removeOld] cannot delete " + file);
            }
        }
    }

    /** Picture source. {@code takeStill} may return null when no frame came. */
    interface Camera {
        Bitmap takeStill(long maxWaitMillis) throws InterruptedException;
    }
}
