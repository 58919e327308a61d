/*
 * Converts YOLO detection boxes from pixels into millimetre dimensions, using one shared
 * CameraPerspektiveCorrection held by a lazily created singleton.
 */
package com.caltevex.velrabex.handler.logic;

import com.brametec.rknn_yolov5.YoloDetector;
import com.caltevex.velrabex.handler.logic.dimension.AiDimension;
import com.caltevex.velrabex.handler.logic.dimension.CameraPerspektiveCorrection;

public class DimensionHandler {
    private CameraPerspektiveCorrection correction;

    public DimensionHandler() {
        correction = new CameraPerspektiveCorrection();
    }

    public AiDimension calculateDimension(int pixelLeft, int pixelTop, int pixelWidth, int pixelHeight) {
        return correction.calculateDimensionInMillimeters(pixelLeft, pixelTop, pixelWidth, pixelHeight);
    }

    public AiDimension calculateDimension(YoloDetector.DetectionInfo info) {
        // Turns box edges into an origin plus size; for example left 100 and right 400 give a
        // width of 300.
        return calculateDimension(info.getLeft(), info.getTop(),
                info.getRight() - info.getLeft(), info.getBottom() - info.getTop());
    }

    public static DimensionHandler getInstance() {
        return Holder.handler;
    }

    private static final class Holder {
        static final DimensionHandler handler = new DimensionHandler();
    }
}
