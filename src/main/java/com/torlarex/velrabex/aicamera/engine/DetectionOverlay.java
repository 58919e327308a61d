package com.torlarex.velrabex.aicamera.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.torlarex.rvmai.DetectionInfo;
import com.torlarex.velrabex.aicamera.AiLog;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Draws detection boxes and labels onto a camera frame, in solid RED.
 */
public final class DetectionOverlay {

    private static final int RED = Color.RED;

    /**
     * Volatile so the immutable-frame warning is logged about once across threads; two threads
     * racing may both log it.
     */
    private static volatile boolean warnedImmutable;

    private DetectionOverlay() {
    }

    /**
     * Draw {@code results} onto {@code frame}.
     *
     * Stroke width and text size scale with the frame width (relative to 640 px)
     * so they stay readable on larger frames.
     *
     * @param frame   the frame bitmap to annotate.
     * @param results detection boxes in frame coordinates; may be null/empty.
     * @return {@code frame} itself, or a mutable copy of it when {@code frame} is immutable.
     */
    public static Bitmap draw(Bitmap frame, List<DetectionInfo> results) {
        // Nothing to draw leaves the frame untouched and returns it as given, even when it is
        // immutable.
        if (frame == null || frame.isRecycled() || results == null || results.isEmpty()) return frame;
        // When frame is not mutable we draw into a copy instead; an immutable bitmap
        // would make the Canvas constructor throw IllegalStateException.
        if (!frame.isMutable()) {
            if (!warnedImmutable) {
                warnedImmutable = true;
                AiLog.get().w(
                        "[DetectionOverlay.draw] frame is not mutable — copying it to draw; decode with inMutable to avoid that");
            }
            // Catch all throwables if the copy fails. If allocation fails, fall back to the original frame.
            final Bitmap copy;
            try {
                // Throwable is caught to include OutOfMemoryError from allocating a full ARGB_8888
                // copy; on failure the caller gets the unannotated frame.
                copy = frame.copy(Bitmap.Config.ARGB_8888, true);
            } catch (Throwable t) {
                return frame;
            }
            if (copy == null) return frame;
            // From here the caller receives a new bitmap and owns it; the original frame is
            // neither modified nor recycled.
            frame = copy;
        }
        Canvas canvas = new Canvas(frame);
        // Scale never drops below 1, so frames narrower than 640 px keep the base sizes; a 1920 px
        // frame gives scale 3, a 9 px stroke and 48 px text.
        float scale = Math.max(1f, frame.getWidth() / 640f);

        Paint boxPaint = new Paint();
        boxPaint.setColor(RED);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(3f * scale);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(RED);
        textPaint.setTextSize(16f * scale);

        Iterator<DetectionInfo> iterator = results.iterator();
        while (iterator.hasNext()) {
            DetectionInfo info = iterator.next();
            canvas.drawRect(info.getLeft(), info.getTop(), info.getRight(), info.getBottom(), boxPaint);
            canvas.drawText(
                    String.format(Locale.US, "%s %.1f%%", info.getClassName(), info.getConfidence() * 100f),
                    info.getLeft(),
                    Math.max(textPaint.getTextSize(), info.getTop() - 4f * scale),
                    textPaint);
        }
        return frame;
    }
}
