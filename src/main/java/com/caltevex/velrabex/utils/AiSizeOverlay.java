package com.caltevex.velrabex.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.brametec.rknn_yolov5.YoloDetector;
import com.caltevex.velrabex.handler.AiCameraHandler;
import com.caltevex.velrabex.handler.logic.DimensionHandler;
import com.caltevex.velrabex.handler.logic.dimension.AiDimension;

import java.util.List;
import java.util.Locale;

/**
 * Draws the container size as a small label on a copy of the captured frame. The caption
 * comes from {@link DimensionHandler}; the label is simply {@code "width x height mm"} taken
 * from the returned dimension.
 */
public final class AiSizeOverlay {

    /**
     * Used both as the text size and as the height of the plate, so the background always fits one
     * line of text.
     */
    private static final float SIZE_TEXT_PX = 44f;

    private AiSizeOverlay() {
    }

    /**
     * True when the list contains at least one container (bottle / can, flattened or not)
     * detection. A null list or null detection is skipped.
     */
    static boolean hasContainer(List<YoloDetector.DetectionInfo> detections) {
        if (detections == null) return false;
        for (YoloDetector.DetectionInfo det : detections) {
            if (det != null && isContainer(det.getClassName())) {
                return true;
            }
        }
        return false;
    }

    static boolean isContainer(String className) {
        return "bottle".equals(className)
                || "can".equals(className)
                || "flatten-can".equals(className)
                || "flatten-bottle".equals(className);
    }

    /**
     * Returns a mutable copy of {@code source} with the size drawn beneath each container
     * box. The text is exactly the {@code "width x height mm"} numbers {@link DimensionHandler}
     * returns. Boxes it cannot size are left unlabelled. The source is returned unchanged when it
     * is null, recycled, has no container detections, or cannot be copied.
     */
    public static Bitmap drawSizeLabels(Bitmap source, List<YoloDetector.DetectionInfo> detections) {
        if (source == null || source.isRecycled() || !hasContainer(detections)) {
            return source;
        }

        // getConfig can return null for some bitmaps; ARGB_8888 is used then so that copy gets a
        // valid config.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap overlay;
        try {
            // Copy as mutable so Canvas can draw on it; source itself is never changed.
            overlay = source.copy(config, true);
        } catch (OutOfMemoryError oom) {
            return source;
        }
        if (overlay == null) {
            return source;
        }

        // Detection coordinates are in preview space; scaling maps them onto the bitmap when the
        // sizes differ.
        float scaleX = overlay.getWidth() / (float) AiCameraHandler.DEFAULT_PREVIEW_WIDTH.intValue();
        float scaleY = overlay.getHeight() / (float) AiCameraHandler.DEFAULT_PREVIEW_HEIGHT.intValue();
        Canvas canvas = new Canvas(overlay);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(SIZE_TEXT_PX);
        textPaint.setFakeBoldText(true);

        Paint boxPaint = new Paint();
        boxPaint.setStyle(Paint.Style.FILL);

        for (YoloDetector.DetectionInfo det : detections) {
            if (det == null || !isContainer(det.getClassName())) {
                continue;
            }
            int bboxWidth = det.getRight() - det.getLeft();
            int bboxHeight = det.getBottom() - det.getTop();
            // Degenerate or inverted boxes are skipped before the dimension lookup.
            if (bboxWidth <= 0 || bboxHeight <= 0) {
                continue;
            }

            // The dimension handler returns null when it cannot size this box; leave it unlabelled.
            AiDimension dimension = DimensionHandler.getInstance().calculateDimension(det);
            if (dimension == null) continue;
            String label = String.format(Locale.US, "%d x %d mm",
                    dimension.getWidth(), dimension.getHeight());

            float left = det.getLeft() * scaleX;
            float top = det.getTop() * scaleY;
            float bottom = det.getBottom() * scaleY;

            // Place the label just beneath the box; clamp to the bitmap if the box sits near
            // the bottom edge so the text is never drawn off-image.
            float labelBaseline = bottom + SIZE_TEXT_PX;
            // Near the bottom, the baseline moves to 8 px above the image edge but never above one
            // text line below the box top.
            if (labelBaseline > overlay.getHeight() - 4) {
                labelBaseline = Math.max(top + SIZE_TEXT_PX, overlay.getHeight() - 8);
            }

            float textWidth = textPaint.measureText(label);
            float padding = 6f;

            // Small filled plate behind the text for legibility over the photo.
            boxPaint.setColor(colorForClass(det.getClassName()));
            // The plate spans from the text top to 8 px under the baseline, with 6 px padding on
            // each side of the text.
            canvas.drawRect(left, labelBaseline - SIZE_TEXT_PX,
                    left + textWidth + padding * 2, labelBaseline + 8f, boxPaint);

            canvas.drawText(label, left + padding, labelBaseline, textPaint);
        }

        return overlay;
    }

    /**
     * Cans are cyan and bottles green; any other class also gets green.
     */
    private static int colorForClass(String className) {
        if ("can".equals(className) || "flatten-can".equals(className)) {
            return Color.CYAN;
        }
        return Color.GREEN;
    }
}
