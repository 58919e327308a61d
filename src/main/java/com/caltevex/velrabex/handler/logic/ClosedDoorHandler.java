package com.caltevex.velrabex.handler.logic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.caltevex.velrabex.handler.AiCameraHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;

import eu.velrabex.base.logging.RvmLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import caltevex.velrabex.base.utils.ThreadManager;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ClosedDoorHandler {

    /* While true, a final blocked verdict (5/5 detections) is only logged and
     * onPass runs instead of onFail; the streak frames are still saved to faults/. */
    public static volatile boolean LOG_ONLY_MODE = true;

    /* ------------------------------------------------------------------
     *  Reference settle: before the reference image is taken, live frames are
     *  sampled until the door region is bright enough and two consecutive
     *  samples agree, or the sample budget runs out.
     * ------------------------------------------------------------------ */
    /** minimum door-region mean for a lit chamber / usable reference */
    private static final double REFERENCE_MIN_ROI_MEAN = 60.0;
    private static final long REFERENCE_SETTLE_INTERVAL_MS = 350;
    private static final int REFERENCE_SETTLE_MAX_SAMPLES = 6;
    private static final double REFERENCE_SETTLE_MAX_DELTA = 12.0;
    // Vùng miệng cửa (tọa độ tuyệt đối trong ảnh): x >= DOOR_ROI_LEFT.
    private static final int DOOR_ROI_LEFT = 1650;
    // Dải trên của vùng kiểm tra
    private static final int DOOR_ROI_TOP_BAND_START = 110;
    private static final int DOOR_ROI_TOP_BAND_END = 300;
    private static final int DOOR_ROI_BOTTOM_BAND_START = 690;

    // Dải dưới của vùng kiểm tra; phần còn lại bị đè trắng khi tìm contour.
    private static final int DOOR_ROI_BOTTOM_BAND_END = 860;

    /**
     * Các dải dùng để ĐO pixel tối (<= GAP_DARK_T) trong ảnh ref/current -- chỉ để
     * ghi log metric khe; KHÔNG đè trước khi findContours.
     */
    private static final int GAP_FLAP_LEFT = 200;
    private static final int GAP_FLAP_RIGHT = 1600;
    private static final int GAP_OPEN_TOP = 360;
    private static final int GAP_OPEN_MID = 540;
    private static final int GAP_OPEN_BOTTOM = 720;
    private static final int GAP_DARK_T = 50;          // ngưỡng pixel tối
    /** a blocked verdict is vetoed when the detection-band deviation stays below this */
    private static final double GAP_VETO_MIN_DEV = 0.1;

    private String referenceBitmap;

    /*
     * Cached reference, NO marker and NO blur -- built from the reference image
     * at capture time; null when the reference could not be loaded or was rejected.
     */
    private Mat cachedRefGrayUnmarked = null;

    /**
     * The first sample can never settle, because lastRoiMean starts at -1. Settling therefore
     * needs at least two samples: both at least 60 and no more than 12 apart (70 after 62 passes,
     * 75 after 62 does not).
     */
    boolean isSettledSample(double roiMean, double lastRoiMean) {
        return roiMean >= REFERENCE_MIN_ROI_MEAN
                && lastRoiMean >= 0
                && Math.abs(roiMean - lastRoiMean) <= REFERENCE_SETTLE_MAX_DELTA;
    }

    /**
     * Returns without reporting whether the chamber settled. When the budget runs out, the capture
     * still goes ahead and isReferenceUsable applies the brightness gate on its own.
     */
    private void waitForLitChamber() {
        double lastRoiMean = -1;
        // Up to 6 samples 350 ms apart give at most about 2100 ms of waiting, which is the figure
        // in the final log line; changing either constant makes that message wrong.
        for (int i = 0; i < REFERENCE_SETTLE_MAX_SAMPLES; i++) {
            Bitmap frame = AiCameraHandler.getInstance().getNv21DataBitmap();
            // The frame is measured before it is recycled, and its mean is the only thing kept, so
            // no Mat or bitmap outlives one iteration.
            double roiMean = doorRegionMean(frame);
            if (frame != null) {
                frame.recycle();
            }
            // A null frame or one smaller than the door window gives -1, and lastRoiMean stays
            // put, so the next readable sample is compared with the last readable one, not with a
            // gap.
            if (roiMean < 0) {
                // unreadable frame: wait and retry without updating the previous sample
                SystemClock.sleep(REFERENCE_SETTLE_INTERVAL_MS);
                continue;
            }
            // accepted only when lit AND close to the previous lit sample
            if (isSettledSample(roiMean, lastRoiMean)) {
                LogHandler.i("[ClosedDoorHandler.waitForLitChamber] chamber lit and settled after "
                        + i + " sample(s), door region mean="
                        + String.format(Locale.US, "%.1f", roiMean));
                return;
            }
            LogHandler.d("[ClosedDoorHandler.waitForLitChamber] sample " + i
                    + " door region mean=" + String.format(Locale.US, "%.1f", roiMean)
                    + " (previous=" + String.format(Locale.US, "%.1f", lastRoiMean)
                    + ") — not lit/settled yet");
            // A dark sample is stored as well, so a later sample can only settle against it if
            // both are at least 60 and within 12 of each other. For example 40 then 75 fails,
            // while 75 then 80 passes on the second of the two.
            lastRoiMean = roiMean;
            SystemClock.sleep(REFERENCE_SETTLE_INTERVAL_MS);
        }
        // The 2100 ms in this message is 6 × 350 written out by hand.
        LogHandler.e("[ClosedDoorHandler.waitForLitChamber] chamber never settled within 2100ms — capturing anyway; isReferenceUsable decides whether the reference is kept");
    }

    /**
     * Returns at once. The reference is set later, from a background thread and the camera
     * callback, so a check started right after this call may still find no cached reference and
     * pass.
     */
    public void createReferenceImage() {
        // This gate must stay first, because OpenCV calls below would fail when the library was
        // never loaded.
        if (!HardwareSettingHandler.checkBlockedDoor()) {
            LogHandler.d("[ClosedDoorHandler.createReferenceImage] blocked-door detection is off — no reference image, and OpenCV is not loaded in that case");
            return;
        }
        /*
         * The settle runs on a dedicated daemon thread so the caller does not
         * wait for the chamber lamp.
         */
        Thread referenceSettleThread = new Thread(() -> {
            waitForLitChamber();
            captureReferenceImage();
        }, "blocked-door-reference");
        // As a daemon thread, the settle loop cannot keep the process alive while it sleeps.
        referenceSettleThread.setDaemon(true);
        referenceSettleThread.start();
    }

    /**
     * The cached reference is written from the camera callback but read from pool threads in
     * checkBlockedDoorInternal. It is left null, never a Mat that failed the gate.
     */
    private void captureReferenceImage() {
        AiCameraHandler.getInstance().takePicture("BlockedDoor-ReferenceImage", "blocked", 100, path -> {
            LogHandler.i("[ClosedDoorHandler] referenceImage: " + path);
            // The path is stored even when the image is rejected. The fault folder and debug paths
            // stay resolvable, but detection is skipped while cachedRefGrayUnmarked is null.
            referenceBitmap = path;
            Mat ref = loadImageAsMat(path, true, "ref");
            if (ref.empty()) {
                cachedRefGrayUnmarked = null;
            } else if (!isReferenceUsable(ref)) {
                // A rejected Mat is released here because no other reference to it remains.
                ref.release();
                cachedRefGrayUnmarked = null;
            } else {
                // Stored unmarked and unblurred, because each check clones it before markDoor
                // paints over it in place.
                cachedRefGrayUnmarked = ref;
                LogHandler.i("[ClosedDoorHandler] cached reference Mat: " + ref.cols() + "x" + ref.rows());
            }
            // Keep a timestamped copy of the reference image next to the original
            // when verbose logging is enabled.
            if (ThrMachineInfo.isVerboseLoggingEnabled) {
                try {
                    String debugTimestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
                    File src = new File(path);
                    String srcName = src.getName();
                    // A name without a dot gets the timestamp at the end and no extension: for
                    // "ref" the copy is "ref-20240101_120000_000".
                    int dotIdx = srcName.lastIndexOf('.');
                    String nameWithoutExt = (dotIdx >= 0) ? srcName.substring(0, dotIdx) : srcName;
                    String ext = (dotIdx >= 0) ? srcName.substring(dotIdx) : "";
                    File debugCopyReferenceFile = new File(src.getParent(), nameWithoutExt + "-" + debugTimestamp + ext);
                    Files.copy(src.toPath(), debugCopyReferenceFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    LogHandler.i("[ClosedDoorHandler] copied referenceImage: " + debugCopyReferenceFile.getAbsolutePath());
                } catch (IOException e) {
                    RvmLogger.e("[ClosedDoorHandler] failed to copy referenceImage", e);
                }
            }
        });
    }

    /**
     * Mean of the door window (x >= DOOR_ROI_LEFT, y from DOOR_ROI_TOP_BAND_START
     * to DOOR_ROI_BOTTOM_BAND_END). Return -1 when {@code gray} is null/empty/too
     * small (no readable evidence), never a number that could pass a gate.
     */
    private double doorRegionMean(Mat gray) {
        // The window needs at least DOOR_ROI_LEFT+1 columns and DOOR_ROI_BOTTOM_BAND_END (860)
        // rows. For a 1920×1080 frame it spans x 1650..1919 and y 110..859, which is 270×750
        // pixels.
        if (gray == null || gray.empty()
                || gray.cols() <= DOOR_ROI_LEFT
                || gray.rows() < DOOR_ROI_BOTTOM_BAND_END) {
            // -1 lies below REFERENCE_MIN_ROI_MEAN, so an unreadable image can never be taken as
            // lit or usable.
            return -1;
        }
        Mat roi = gray.submat(new Rect(
                DOOR_ROI_LEFT, DOOR_ROI_TOP_BAND_START,
                gray.cols() - DOOR_ROI_LEFT, DOOR_ROI_BOTTOM_BAND_END - DOOR_ROI_TOP_BAND_START));
        double mean = Core.mean(roi).val[0];
        roi.release();
        return mean;
    }

    /** Same measurement on a live bitmap -- the settle loop samples frames
     *  directly instead of going through an image file. */
    private double doorRegionMean(Bitmap frame) {
        if (frame == null) {
            return -1;
        }
        Mat src = new Mat();
        Utils.bitmapToMat(frame, src);
        Mat gray = new Mat();
        // Converted as RGBA, which matches what Utils.bitmapToMat produces, unlike the BGR
        // conversion used for file-loaded images.
        Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGBA2GRAY);
        src.release();
        double mean = doorRegionMean(gray);
        gray.release();
        return mean;
    }

    /** The reference is kept only when its door region is bright enough. */
    boolean isReferenceUsable(Mat gray) {
        double roiMean = doorRegionMean(gray);
        // A -1 result from an unreadable image also falls into this branch and is logged as "too
        // dark".
        if (roiMean < REFERENCE_MIN_ROI_MEAN) {
            LogHandler.e("[ClosedDoorHandler.isReferenceUsable] reference rejected: door region too dark (mean="
                    + String.format(Locale.US, "%.1f", roiMean)
                    + " < 60.0) — inside lamp not lit yet? blocked-door check disabled for this transaction");
            return false;
        }
        LogHandler.i("[ClosedDoorHandler.isReferenceUsable] reference accepted, door region mean="
                + String.format(Locale.US, "%.1f", roiMean));
        return true;
    }

    /**
     * Đè trắng mọi vùng ngoài hai dải cửa: chỉ giữ x >= DOOR_ROI_LEFT với
     * y trong [DOOR_ROI_TOP_BAND_START, DOOR_ROI_TOP_BAND_END) và
     * [DOOR_ROI_BOTTOM_BAND_START, DOOR_ROI_BOTTOM_BAND_END).
     */
    private void markDoor(Mat gray) {
        Scalar white = new Scalar(255, 255, 255);
        // The four fills leave only two rectangles untouched. With the current constants these are
        // x≥1650 with y in 110..299 and y in 690..859; everything else becomes 255 in both images,
        // so it produces no difference.
        Imgproc.rectangle(gray, new Point(0, 0), new Point(DOOR_ROI_LEFT, gray.rows()), white, -1);
        Imgproc.rectangle(gray, new Point(0, 0), new Point(gray.cols(), DOOR_ROI_TOP_BAND_START), white, -1);
        Imgproc.rectangle(gray, new Point(0, DOOR_ROI_TOP_BAND_END), new Point(gray.cols(), DOOR_ROI_BOTTOM_BAND_START), white, -1);
        Imgproc.rectangle(gray, new Point(0, DOOR_ROI_BOTTOM_BAND_END), new Point(gray.cols(), gray.rows()), white, -1);
    }

    /** Đếm pixel tối (<= GAP_DARK_T) trong dải (l,t)-(r,b); tọa độ được kẹp vào biên ảnh. */
    private long darkArea(Mat gray, int l, int t, int r, int b) {
        // A -1 result means the band is unreadable, which is different from 0 dark pixels.
        if (gray == null || gray.empty()) return -1;
        // Clamping to the image edges keeps submat inside the Mat, and a band that clamps to zero
        // width or height is reported as -1.
        l = Math.max(0, Math.min(l, gray.cols()));
        r = Math.max(0, Math.min(r, gray.cols()));
        t = Math.max(0, Math.min(t, gray.rows()));
        b = Math.max(0, Math.min(b, gray.rows()));
        if (r <= l || b <= t) return -1;
        Mat roi = gray.submat(new Rect(l, t, r - l, b - t));
        Mat dark = new Mat();
        Imgproc.threshold(roi, dark, GAP_DARK_T, 255, Imgproc.THRESH_BINARY_INV);
        long n = Core.countNonZero(dark);
        roi.release();
        dark.release();
        return n;
    }

    /** Đo darkRef/darkCur + dev trên 1 dải, ghi log. Trả dev (<0 nếu không đọc được). */
    private double logGapBand(String name, Mat refGray, Mat curGray, int l, int t, int r, int b) {
        long ref = darkArea(refGray, l, t, r, b);
        long cur = darkArea(curGray, l, t, r, b);
        if (ref < 0 || cur < 0) return -1;
        // An empty reference band gives a ratio of 1 (no change) when the current band is also
        // empty, and infinity when the current band has dark pixels. For example, ref=400 and
        // cur=500 give a ratio of 1.25 and a dev of 0.25.
        double ratio = ref > 0 ? (double) cur / ref
                : (cur > 0 ? Double.POSITIVE_INFINITY : 1.0);
        double dev = Double.isInfinite(ratio) ? Double.POSITIVE_INFINITY : Math.abs(ratio - 1.0);
        LogHandler.i(String.format(Locale.US,
                "[BlockedDoorAI.gapMetrics] %s darkRef=%d darkCur=%d ratio=%.2f dev=%.2f",
                name, ref, cur, ratio, dev));
        return dev;
    }

    /**
     * Đo + LOG metric cho mọi dải khe. Trả detection-dev (max của 2 dải det;
     * <0 nếu không đọc được). Ảnh chỉ đọc.
     */
    private double logGapMetricsAndDetectionDeviation(Mat refGray, Mat curGray) {
        // Starting at -1 means that, when both detection bands are unreadable, the caller sees a
        // negative value and the veto does not apply.
        double detDev = -1;
        if (refGray == null || curGray == null || refGray.empty() || curGray.empty()
                || refGray.cols() != curGray.cols() || refGray.rows() != curGray.rows()) {
            return -1;
        }
        int w = refGray.cols();
        double dTop = logGapBand("det-top", refGray, curGray, DOOR_ROI_LEFT, DOOR_ROI_TOP_BAND_START, w, DOOR_ROI_TOP_BAND_END);
        double dBot = logGapBand("det-bot", refGray, curGray, DOOR_ROI_LEFT, DOOR_ROI_BOTTOM_BAND_START, w, DOOR_ROI_BOTTOM_BAND_END);
        // The open-up and open-lo bands are only logged. Their deviation never affects the
        // verdict.
        logGapBand("open-up", refGray, curGray, GAP_FLAP_LEFT, GAP_OPEN_TOP, GAP_FLAP_RIGHT, GAP_OPEN_MID);
        logGapBand("open-lo", refGray, curGray, GAP_FLAP_LEFT, GAP_OPEN_MID, GAP_FLAP_RIGHT, GAP_OPEN_BOTTOM);
        if (dTop >= 0) detDev = Math.max(detDev, dTop);
        if (dBot >= 0) detDev = Math.max(detDev, dBot);
        return detDev;
    }

    /**
     * Prepare an image as pure 8-bit single-channel grayscale.
     * This function does NOT call blur().
     */
    private Mat prepareGrayImageForProcessing(Mat src, String label, String path) {
        if (src == null || src.empty()) {
            LogHandler.e("[BlockedDoorAI] " + label + " image is empty. path=" + path);
            return new Mat();
        }

        Mat gray = new Mat();

        if (src.channels() == 1) {
            src.copyTo(gray);
        } else {
            // BGR2GRAY here and RGBA2GRAY in the live path weight the channels differently, so a
            // reference and a live frame may differ slightly in grey level for the same scene.
            Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY);
        }

        // markDoor, threshold and countNonZero all assume 8-bit single-channel input. Other depths
        // are converted with saturation.
        if (gray.type() != CvType.CV_8UC1) {
            Mat converted = new Mat();
            gray.convertTo(converted, CvType.CV_8UC1);
            gray.release();
            gray = converted;
        }

        return gray;
    }

    private Mat loadImageAsMat(String path, boolean makeGray, String label) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                LogHandler.e("[BlockedDoorAI] BitmapFactory.decodeFile returned null. label=" + label + ", path=" + path);
                return new Mat();
            }

            Mat src = new Mat();
            Utils.bitmapToMat(bitmap, src);
            // The bitmap is recycled once its pixels are copied into src, and src stays valid
            // afterwards.
            bitmap.recycle();

            if (makeGray) {
                return prepareGrayImageForProcessing(src, label, path);
            }

            if (src.type() != CvType.CV_8UC4 && src.type() != CvType.CV_8UC3) {
                Mat converted = new Mat();
                src.convertTo(converted, CvType.CV_8UC4);
                src.release();
                return converted;
            }

            return src;
        } catch (Exception e) {
            LogHandler.e("[BlockedDoorAI] failed to load image as Mat. label=" + label + ", path=" + path, e);
            return new Mat();
        }
    }

    private boolean applySafeBlur(Mat src, Mat dst, String label, String path) {
        try {
            // The 5×5 box blur removes single-pixel noise before the difference is taken, and
            // again on the difference before the threshold.
            Imgproc.blur(src, dst, new Size(5, 5));
            if (dst.empty()) {
                LogHandler.e("[BlockedDoorAI] blur returned empty result. label=" + label + ", image=" + path);
                return false;
            }
            return true;
        } catch (Exception e) {
            LogHandler.e("[BlockedDoorAI] blur failed. label=" + label
                    + ", type=" + src.type()
                    + ", size=" + src.cols() + "x" + src.rows()
                    + ", image=" + path, e);
            return false;
        }
    }

    private String buildDebugImagePath(String path, String suffix) {
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex < 0) return path + suffix;
        return path.substring(0, dotIndex) + suffix + path.substring(dotIndex);
    }

    private void saveDebugImage(String path, String suffix, Mat mat) {
        saveDebugImage(path, suffix, mat, false);
    }

    // Writes an intermediate detection step as a separate image, only when enabled.
    private void saveDebugImage(String path, String suffix, Mat mat, boolean enabled) {
        if (!enabled) return;
        try {
            if (mat == null || mat.empty()) {
                LogHandler.e("[BlockedDoorAI] saveDebugImage skipped because mat is empty. suffix=" + suffix + ", image=" + path);
                return;
            }
            String debugPath = buildDebugImagePath(path, suffix);
            boolean ok = Imgcodecs.imwrite(debugPath, mat);
            if (ok) {
                LogHandler.i("[BlockedDoorAI] saved debug image: " + debugPath);
            } else {
                LogHandler.e("[BlockedDoorAI] failed to save debug image: " + debugPath);
            }
        } catch (Exception e) {
            LogHandler.e("[BlockedDoorAI] exception while saving debug image. suffix=" + suffix + ", image=" + path, e);
        }
    }

    /**
     * Convert a debug image to color so drawn contours stay visible.
     */
    private Mat toColorDebugImage(Mat grayOrColor) {
        if (grayOrColor == null || grayOrColor.empty()) {
            return new Mat();
        }
        if (grayOrColor.channels() == 1) {
            Mat color = new Mat();
            Imgproc.cvtColor(grayOrColor, color, Imgproc.COLOR_GRAY2BGR);
            return color;
        }
        Mat copied = new Mat();
        grayOrColor.copyTo(copied);
        return copied;
    }

    /**
     * Linearly maps current onto the reference mean and standard deviation, so a lamp brightness
     * change alone gives little difference. For example rm=120, rs=40, cm=100, cs=20 give alpha=2
     * and beta=-80, so 100 maps to 120. A standard deviation below 1 is raised to 1 to avoid
     * dividing by zero.
     */
    private Mat normalizeBrightnessAndContrast(Mat ref, Mat current) {
        MatOfDouble refMean = new MatOfDouble();
        MatOfDouble refStd = new MatOfDouble();
        MatOfDouble curMean = new MatOfDouble();
        MatOfDouble curStd = new MatOfDouble();

        Core.meanStdDev(ref, refMean, refStd);
        Core.meanStdDev(current, curMean, curStd);

        double rm = refMean.toArray()[0];
        // After markDoor both images are mostly white 255, so these statistics come mostly from
        // the mask and not from the door bands alone.
        double rs = Math.max(refStd.toArray()[0], 1.0);
        double cm = curMean.toArray()[0];
        double cs = Math.max(curStd.toArray()[0], 1.0);

        double alpha = rs / cs;
        double beta = rm - alpha * cm;

        Mat normalized = new Mat();
        current.convertTo(normalized, -1, alpha, beta);
        return normalized;
    }

    /**
     * A contour counts when any vertex lies at or beyond width-margin. With width 1920 and margin
     * 200 that is x≥1720.
     */
    private boolean contourTouchesRightEdge(MatOfPoint c, int width, int margin) {
        double edge = width - margin;

        Point[] points = c.toArray();
        for (Point p : points) {
            if (p.x >= edge) {
                return true;
            }
        }

        return false;
    }

    private boolean isLikelyOnlyDoorEdge(MatOfPoint contour) {
        double area = Imgproc.contourArea(contour);
        Rect box = Imgproc.boundingRect(contour);

        // A degenerate box counts as a door edge, so the contour is dropped and not flagged.
        if (box.width <= 0 || box.height <= 0) return true;

        // Any one of these makes the contour a door edge. For example, a 40×300 box has an aspect
        // ratio of 7.5 and is rejected, even if it is filled.
        double aspectRatio = (double) box.height / Math.max(box.width, 1);
        double fillRatio = area / Math.max((double) box.width * box.height, 1.0);
        double thickness = getThickness(contour);

        // Cạnh miệng cửa: hẹp, kéo dài, thưa hoặc mảnh
        return box.width < 35
                || aspectRatio > 5.0
                || fillRatio < 0.22
                || thickness < 18;
    }

    private boolean runBlockingElementsDetection(Mat refGray, Mat currentGray, Mat currentColor, String debugImagePath) {
        return runBlockingElementsDetection(refGray, currentGray, currentColor, debugImagePath, /*recordFaults*/ false);
    }

    /**
     * refGray and currentGray are painted white in place by markDoor, so callers must pass copies
     * of anything they keep. Returns false on any blur failure or weak evidence.
     */
    private boolean runBlockingElementsDetection(Mat refGray, Mat currentGray, Mat currentColor, String debugImagePath, boolean recordFaults) {
        // recordFaults gates all the per-step saveDebugImage dumps.
        // original ref/current gray images (before markDoor)
        saveDebugImage(debugImagePath, "-01-ref-gray", refGray, recordFaults);
        saveDebugImage(debugImagePath, "-02-current-gray", currentGray, recordFaults);
        saveDebugImage(debugImagePath, "-03-current-color", currentColor, recordFaults);

        // Gap-band darkness metrics, measured on the unmarked images.
        double detGapDeviation = logGapMetricsAndDetectionDeviation(refGray, currentGray);

        // white out everything outside the door bands (refGray + currentGray)
        markDoor(refGray);
        markDoor(currentGray);

        // marked gray images
        saveDebugImage(debugImagePath, "-04-ref-marked", refGray, recordFaults);
        saveDebugImage(debugImagePath, "-05-current-marked", currentGray, recordFaults);

        LogHandler.i("[BlockedDoorAI] refMat size=" + refGray.cols() + "x" + refGray.rows()
                + " type=" + refGray.type()
                + " channels=" + refGray.channels()
                + " depth=" + refGray.depth());

        LogHandler.i("[BlockedDoorAI] currentMat size=" + currentGray.cols() + "x" + currentGray.rows()
                + " type=" + currentGray.type()
                + " channels=" + currentGray.channels()
                + " depth=" + currentGray.depth());

        Mat ref = new Mat();
        Mat current = new Mat();

        if (!applySafeBlur(refGray, ref, "ref", debugImagePath)) {
            releaseMats(ref, current);
            return false;
        }
        if (!applySafeBlur(currentGray, current, "current", debugImagePath)) {
            releaseMats(ref, current);
            return false;
        }

        // blur outputs
        saveDebugImage(debugImagePath, "-06-ref-blurred", ref, recordFaults);
        saveDebugImage(debugImagePath, "-07-current-blurred", current, recordFaults);

        Mat currentNormalized = normalizeBrightnessAndContrast(ref, current);

        // normalized output
        saveDebugImage(debugImagePath, "-08-current-normalized", currentNormalized, recordFaults);

        Mat diff = new Mat();
        Core.absdiff(ref, currentNormalized, diff);

        // diff before threshold
        saveDebugImage(debugImagePath, "-09-diff", diff, recordFaults);

        // This count is only logged. It runs before the blur and threshold, so it counts even tiny
        // differences.
        int changedBeforeThreshold = Core.countNonZero(diff);
        LogHandler.i("[BlockedDoorAI] diff created. changedPixelsPreThreshold=" + changedBeforeThreshold);

        Mat diffBlur = new Mat();
        if (!applySafeBlur(diff, diffBlur, "diff", debugImagePath)) {
            releaseMats(ref, current, currentNormalized, diff, diffBlur);
            return false;
        }

        // blurred diff output
        saveDebugImage(debugImagePath, "-10-diff-blurred", diffBlur, recordFaults);

        Mat secondDiff = new Mat();
        // Pixels whose blurred difference exceeds 15 count as changed.
        Imgproc.threshold(diffBlur, secondDiff, 15, 255, Imgproc.THRESH_BINARY);

        // threshold output
        saveDebugImage(debugImagePath, "-11-threshold", secondDiff, recordFaults);

        int changed = Core.countNonZero(secondDiff);
        // Fewer than 2200 changed pixels ends the check early as not blocked, before any contour
        // is examined.
        if (changed < 2200) {
            releaseMats(ref, current, currentNormalized, diff, diffBlur, secondDiff);
            return false;
        }

        List<MatOfPoint> pointsList = new ArrayList<>();
        Mat hierarchy = new Mat();

        Imgproc.findContours(secondDiff, pointsList, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        int debugEdgeMargin = 200;

        // width is taken from the blurred current Mat, which has the same size as the input, so
        // the right-edge test uses the full frame width.
        int width = current.cols();
        releaseMats(ref, current, currentNormalized, diff, diffBlur, secondDiff, hierarchy);
        List<MatOfPoint> debugC = new ArrayList<>();
        boolean blocked = false;
        double dImpact = 0;
        double dThich = 0;

        for (MatOfPoint contour : pointsList) {
            double area = Imgproc.contourArea(contour);

            // A contour is kept only if it has an area of at least 1800, reaches the right margin,
            // and does not look like the door edge itself.
            if (area < 1800) continue;

            boolean touchesRightEdge = contourTouchesRightEdge(contour, width, debugEdgeMargin);

            if (!touchesRightEdge) continue;

            if (isLikelyOnlyDoorEdge(contour)) continue;

            debugC.add(contour);

            blocked = true;
            dImpact += area;
            double thickness = getThickness(contour);
            dThich = Math.max(dThich, thickness);
        }

        // preview of the kept contours before the area/thickness guard
        Mat previewColor = toColorDebugImage(currentColor);
        Imgproc.drawContours(previewColor, debugC, -1, new Scalar(0, 0, 255), 2);

        saveDebugImage(debugImagePath, "-12-contours-preview", previewColor, recordFaults);
        previewColor.release();

        // The kept contours must together cover at least 2600 area and at least one must be 24
        // thick. For example, one contour with area 2000 and thickness 30 is cleared by the area
        // sum.
        if (impringementGuard(dImpact, dThich)) {
            releaseMats(pointsList.toArray(new Mat[0]));
            return false;
        }

        Imgproc.drawContours(currentColor, debugC, -1, new Scalar(0, 0, 255), 1);

        // final AI overlay image
        saveDebugImage(debugImagePath, "-13-contours-final", currentColor, recordFaults);
        releaseMats(pointsList.toArray(new Mat[0]));

        // Veto: the dark area in the detection bands barely changed versus the reference.
        if (blocked && detGapDeviation >= 0 && detGapDeviation < GAP_VETO_MIN_DEV) {
            LogHandler.i(String.format(Locale.US,
                    "[BlockedDoorAI] blocked verdict vetoed: detection area unchanged (maxDev=%.2f < %.2f) -> frame-edge artifact, not a real block",
                    detGapDeviation, GAP_VETO_MIN_DEV));
            return false;
        }
        return blocked;
    }

    public boolean hasBlockingElements(String refImgPath, String currentImgPath) {
        if (refImgPath == null) {
            return false;
        }
        if (currentImgPath == null) {
            return false;
        }

        // Each call decodes the files again. The loaded Mats are not released here.
        Mat ref = loadImageAsMat(refImgPath, true, "ref");
        Mat current = loadImageAsMat(currentImgPath, true, "current");

        // current color mat -- used to draw contours on.
        Mat currentCol = loadImageAsMat(currentImgPath, false, "color");

        if (ref.empty() || current.empty() || currentCol.empty()) {
            LogHandler.e("[BlockedDoorAI] image not loaded. refEmpty=" + ref.empty()
                    + ", currentEmpty=" + current.empty()
                    + ", colorEmpty=" + currentCol.empty()
                    + ", refImage=" + refImgPath
                    + ", currentImage=" + currentImgPath);
            return false;
        }

        // This should not happen after prepareGrayImageForProcessing, but an empty conversion
        // result is still rejected, not processed.
        if (ref.type() != CvType.CV_8UC1 || current.type() != CvType.CV_8UC1) {
            LogHandler.e("[BlockedDoorAI] invalid image type before processing. refType=" + ref.type()
                    + ", currentType=" + current.type()
                    + ", refImage=" + refImgPath
                    + ", currentImage=" + currentImgPath);
            return false;
        }

        return runBlockingElementsDetection(ref, current, currentCol, currentImgPath);
    }

    private boolean hasBlockingElements(Mat refMat, Bitmap bitmap, String debugImagePath) {
        return hasBlockingElements(refMat, bitmap, debugImagePath, false);
    }

    // recordFaults forwards to runBlockingElementsDetection and enables the per-step image dumps.
    private boolean hasBlockingElements(Mat refMat, Bitmap currentBitmap, String debugImagePath, boolean recordFaults) {
        // With no cached reference or no frame, the result is "not blocked".
        if (refMat == null || refMat.empty()) return false;
        if (currentBitmap == null) return false;

        /*
         * The refMat is cloned below before being handed to the detection,
         * which marks it in place.
         */
        Mat currentRgba = new Mat();
        // bitmapToMat gives RGBA, so the 4-channel branch is the normal path.
        Utils.bitmapToMat(currentBitmap, currentRgba);

        Mat currentGray = new Mat();

        if (currentRgba.channels() == 4) {
            Imgproc.cvtColor(currentRgba, currentGray, Imgproc.COLOR_RGBA2GRAY);
        } else if (currentRgba.channels() == 3) {
            Imgproc.cvtColor(currentRgba, currentGray, Imgproc.COLOR_RGB2GRAY);
        } else {
            currentRgba.copyTo(currentGray);
        }

        if (currentGray.type() != CvType.CV_8UC1) {
            Mat converted = new Mat();
            currentGray.convertTo(converted, CvType.CV_8UC1);
            currentGray.release();
            currentGray = converted;
        }

        Mat currentColor = new Mat();
        currentRgba.copyTo(currentColor);

        currentRgba.release();

        String safeDebugImagePath = debugImagePath != null
                ? debugImagePath
                : "BlockedDoor-unknown.jpg";

        // The clone protects the cached reference from markDoor. Without it, the second check
        // would compare against an already whitened reference.
        Mat refCopy = refMat.clone();
        boolean result = runBlockingElementsDetection(refCopy, currentGray, currentColor, safeDebugImagePath, recordFaults);
        releaseMats(refCopy, currentGray, currentColor);
        return result;
    }

    public double getThickness(MatOfPoint contour) {
        MatOfPoint2f contour2f = new MatOfPoint2f();
        // minAreaRect requires float points, so the integer contour is converted first.
        contour.convertTo(contour2f, CvType.CV_32F);
        RotatedRect rect = Imgproc.minAreaRect(contour2f);
        return Math.min(rect.size.width, rect.size.height);
    }

    /**
     * Checks the current frame against the reference up to 5 times in a row.
     * <p>
     * A check that is not blocked ends the sequence with onPass. After 5
     * consecutive blocked checks the streak is saved to faults/ and onFail runs
     * (or onPass while LOG_ONLY_MODE is on).
     *
     * @param onPass run when the door is not blocked, or on a final verdict in log-only mode
     * @param onFail run on a final blocked verdict when log-only mode is off
     */
    public void checkBlockedDoor(Runnable onPass, Runnable onFail) {
        checkBlockedDoorInternal(0, onPass, onFail);
    }

    /**
     * Each attempt runs on the pool and then hops to the main looper. A blocked attempt schedules
     * the next one 100 ms later, so at most 5 attempts (0..4) are made in sequence.
     */
    private void checkBlockedDoorInternal(
            int checkCount,
            Runnable onPass,
            Runnable onFail) {
        // timestamp for this check's debug image path
        String callTs = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        ThreadManager.getThreadPollProxy().execute(() -> {
            // A fresh streak forgets every frame of the previous one.
            if (checkCount == 0) {
                // The streak list is not synchronized. It is only safe while attempts never
                // overlap, so two checkBlockedDoor calls at once would share it.
                discardBlockedStreakFrames();
            }
            Bitmap currentBitmap = AiCameraHandler.getInstance().getNv21DataBitmap();
            String debugImagePath = referenceBitmap != null
                    ? new File(new File(referenceBitmap).getParent(), "BlockedDoor-" + callTs + ".jpg").getAbsolutePath()
                    : null;
            LogHandler.i("[BlockedDoorAI] check attempt=" + checkCount);
            boolean blocked;
            if (cachedRefGrayUnmarked != null && !cachedRefGrayUnmarked.empty()) {
                // Runs with the step dumps off. They are written only by the rerun in
                // saveBlockedDoorFault.
                blocked = hasBlockingElements(cachedRefGrayUnmarked, currentBitmap, debugImagePath);
            } else {
                LogHandler.e("[ClosedDoorHandler] cachedRefGrayUnmarked not available, skip check");
                blocked = false;
            }

            if (blocked) {
                // The frame is kept, not recycled, so that the fault dump can write it. It is
                // recycled later by discardBlockedStreakFrames.
                blockedStreakFrames.add(currentBitmap);
                // On the fifth consecutive blocked check the dump runs here on the pool thread,
                // before the verdict is posted to the main thread.
                if (checkCount >= 4) {
                    // Streak complete: persist it before the frames are recycled.
                    saveBlockedDoorFault();
                }
            } else {
                discardBlockedStreakFrames();
                if (currentBitmap != null) {
                    currentBitmap.recycle();
                }
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                if (!blocked) {
                    onPass.run();
                    return;
                }

                // Still need more checks?
                if (checkCount < 4) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> checkBlockedDoorInternal(checkCount + 1, onPass, onFail), 100);
                } else {
                    // FINAL verdict: all 5 checks blocked.
                    LogHandler.info("[BlockedDoorAI] 5/5 consecutive detections -> DOOR_BLOCKED verdict"
                            + (LOG_ONLY_MODE ? " (LOG-ONLY: suppressed, collecting reference data; streak frames saved)" : " (fault triggered)"), true);
                    if (LOG_ONLY_MODE) {
                        // In log-only mode a full 5/5 streak still reaches onPass, and onFail is
                        // never called.
                        onPass.run();
                    } else {
                        onFail.run();
                    }
                }
            });
        });
    }

    /**
     * Frames collected by the current blocked streak; recycled when the streak ends.
     */
    private final List<Bitmap> blockedStreakFrames = new ArrayList<>();

    /**
     * Recycle and forget every frame of a streak that is finished or dead.
     */
    private void discardBlockedStreakFrames() {
        for (Bitmap frame : blockedStreakFrames) {
            if (frame != null) {
                frame.recycle();
            }
        }
        blockedStreakFrames.clear();
    }

    /**
     * Dump the blocked streak that just completed to faults/ next to the
     * reference image: a copy of the reference, every streak frame, and the
     * per-step detection images for the last frame.
     */
    private void saveBlockedDoorFault() {
        // Called only after a blocked frame was added, so this guard covers only a streak cleared
        // in between.
        if (blockedStreakFrames.isEmpty()) {
            return;
        }
        try {
            if (referenceBitmap == null) {
                LogHandler.e("[ClosedDoorHandler.saveBlockedDoorFault] no referenceBitmap, cannot resolve output folder");
                discardBlockedStreakFrames();
                return;
            }
            String nowStr = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            File refFile = new File(referenceBitmap);
            File faultsDir = new File(refFile.getParentFile(), "faults");
            // A failed mkdirs is only logged. The writes below then fail one by one and are logged
            // too.
            if (!faultsDir.exists() && !faultsDir.mkdirs()) {
                LogHandler.e("[ClosedDoorHandler.saveBlockedDoorFault] failed to create dir: " + faultsDir.getAbsolutePath());
            }
            String base = "BlockedDoor-FAULT-" + nowStr;
            // the reference frame: the actual input the detector compared
            try {
                File refDst = new File(faultsDir, base + "-reference.jpg");
                java.nio.file.Files.copy(refFile.toPath(), refDst.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                LogHandler.e("[ClosedDoorHandler.saveBlockedDoorFault] failed to copy reference", e);
            }
            for (int i = 0; i < blockedStreakFrames.size(); i++) {
                Bitmap frame = blockedStreakFrames.get(i);
                if (frame == null || frame.isRecycled()) {
                    continue;
                }
                File dst = new File(faultsDir, base + "-frame" + i + ".jpg");
                try (FileOutputStream out = new FileOutputStream(dst)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (Exception e) {
                    LogHandler.e("[ClosedDoorHandler.saveBlockedDoorFault] failed to write " + dst.getAbsolutePath(), e);
                }
            }
            // rerun the detection on the last frame with the per-step image dumps enabled
            Bitmap last = blockedStreakFrames.get(blockedStreakFrames.size() - 1);
            // Reruns the detection only to write the per-step images. Its result is ignored.
            if (last != null && !last.isRecycled() && cachedRefGrayUnmarked != null && !cachedRefGrayUnmarked.empty()) {
                String debugPath = new File(faultsDir, base + ".jpg").getAbsolutePath();
                hasBlockingElements(cachedRefGrayUnmarked, last, debugPath, true);
            }
            LogHandler.i("[ClosedDoorHandler.saveBlockedDoorFault] saved " + blockedStreakFrames.size()
                    + " frame(s) + reference + overlays to " + faultsDir.getAbsolutePath());
        } catch (Exception e) {
            LogHandler.e("[ClosedDoorHandler.saveBlockedDoorFault] unexpected error", e);
        } finally {
            // Always runs, so the streak frames are recycled even when writing fails.
            discardBlockedStreakFrames();
        }
    }

    /**
     * Lazy holder: the single instance is created on first use, with class-loading thread safety.
     */
    public static ClosedDoorHandler getInstance() {
        return Holder.handler;
    }

    private static final class Holder {
        static final ClosedDoorHandler handler = new ClosedDoorHandler();
    }

    /**
     * Returns true to clear the verdict: a total contour area below 2600 or a maximum thickness
     * below 24 means not blocked.
     */
    private boolean impringementGuard(double dImpact, double dThich) {
        return dImpact < 2600 || dThich < 24;
    }

    private static void releaseMats(Mat... mats) {
        for (Mat m : mats) {
            if (m != null) {
                m.release();
            }
        }
    }
}
