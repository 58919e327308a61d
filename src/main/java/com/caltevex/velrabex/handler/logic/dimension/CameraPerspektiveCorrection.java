/*
 * Converts a detected object's pixel bounding box into millimetre width and height using a fixed
 * pinhole model. calculateDimension first turns the pixel height into a height that shrinks with
 * distance from the camera. That height sets a magnification, which pulls the box's left and right
 * edges toward the camera centre column taken from the shared static settings object. The two
 * linear pixel-to-millimetre helpers use ratios from Constants and apply no perspective.
 */
package com.caltevex.velrabex.handler.logic.dimension;

import com.caltevex.velrabex.handler.logic.LogHandler;

import caltevex.velrabex.base.common.Constants;

public class CameraPerspektiveCorrection {

    /**
     * Millimetres per pixel at ground level, used to scale both the height and the corrected
     * width.
     */
    static final double MM_PER_PIXEL = 0.289;
    /**
     * Camera height used by calculateDimension; the cameraHeightInMillimeter value in the settings
     * is not read here.
     */
    static final double CAM_HEIGHT_MM = 560.0;

    // 光学系统参数（相机中心像素等）
    static OpticalSystemSettings settings = new OpticalSystemSettings();


    /**
     * @param x_pixel x坐标点
     * @param y_pixel y坐标点
     * @param width_pixel 宽度
     * @param height_pixel 高度
     * @return 像素(透视校正后) 转 毫米
     */
    public AiDimension calculateDimensionInMillimeters(int x_pixel, int y_pixel, int width_pixel, int height_pixel) {

        return calculateDimension(x_pixel, y_pixel, width_pixel, height_pixel);
    }

    public static AiDimension calculateDimension(int x, int y, int w, int h) {

        final double s  = MM_PER_PIXEL;          // mm/px at camera
        final double Ht = CAM_HEIGHT_MM;
        final int cx = settings.caneraCenterPixelXOffset;                 // center pixel


        // ---------- 1) 高度：透视消失 ----------
        double g_px_mm = Math.max(0, h) * s;        // height in mm at ~ground
        // g·Ht/(Ht+g) stays below Ht for any g ≥ 0, so the divisor Ht − H_mm in the next step is
        // always positive. With h=100: g=28.9 gives H≈27.48, which rounds to 27 mm.
        double H_mm = (g_px_mm * Ht) / (Ht + g_px_mm);   // pinhole-style vanishing


        // ---------- 2) 宽度：仅在“底边”做近似缩放 ----------
        double mag = Ht / (Ht - H_mm);  // 底边放大系数（近似）
        // 右端在中心右侧、左端在中心左侧时，才按放大系数缩回中心
        double xR = (x + w) > cx ? ((x + w) - cx) / mag : (x + w) - cx;
        // Only an edge on the far side of the centre is scaled; an edge on the near side or
        // exactly at cx keeps its raw offset. A negative h is clamped to 0, which gives H=0, mag=1
        // and no scaling at all.
        double xL = x < cx ? (x - cx) / mag : x - cx;


        // Example with cx=880, x=800, w=200, h=100: mag≈1.0516, xR=120/mag≈114.1 and
        // xL=−80/mag≈−76.1, giving L≈54.96, which rounds to 55 mm.
        double L_mm = (xR - xL) * s;               // 底边近似的水平尺寸


        LogHandler.d("[CameraPerspektiveCorrection.calculateDimension] "
                + "px(X=" + x + " XR=" + (x + w) + " W=" + w + " H=" + h + ") "
                + "cx=" + cx
                + " uNah=" + calculateNearEdgePixel(x, w) + "px "
                + "s=" + s + " camH=" + Ht
                + " magnify=" + String.format("%.3f", mag)
                + " => L=" + (int) Math.round(L_mm) + "mm H=" + (int) Math.round(H_mm) + "mm");

        return new AiDimension(
                (int) Math.round(L_mm ),
                (int) Math.round(H_mm ));
    }

    /**
     * Returns the pixel gap from cx to the box edge nearest it when the box lies wholly on one
     * side of cx, for example x=1000 gives 120. It returns 0 when the box spans or touches cx. It
     * feeds only the log line above.
     */
    public static int calculateNearEdgePixel(final int x, final int w) {
        final int cx = settings.caneraCenterPixelXOffset;
        if ((x + w) < cx) return cx - (x + w);
        if (x > cx) return x - cx;
        return 0;
    }

    public static String describeCalibrationModel() {
        return "model=pinhole camH=" + CAM_HEIGHT_MM + "mm cx=" + settings.caneraCenterPixelXOffset
                + "px s=" + MM_PER_PIXEL + "mm/px";
    }


    /**
     * 像素 转 毫米
     */
    public double convertWidthPixelToMillimeter(double widthPixel) {
        // Plain linear scaling with no perspective correction.
        return widthPixel * Constants.aiWidthRatio;
    }

    /**
     * 像素 转 毫米
     */
    public double convertHeightPixelToMillimeter(double heightPixel) {
        return heightPixel * Constants.aiHeightRatio;
    }
}
