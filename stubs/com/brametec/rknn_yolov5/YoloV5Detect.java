package com.brametec.rknn_yolov5;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the RKNN NPU detector (native librknn model runner, not served). It loads the
 * label list like the real one and "detects" from the frame's own pixels: pixels that differ
 * clearly from the background colour (the frame's top-left corner) are grouped column-wise into
 * objects; each object's box is where those pixels lie, and its class follows its colour —
 * grey/white (low saturation) gives "can", a coloured object "bottle", a skin tone "hand" —
 * taken from the label list when the list holds that name. No fixed answer: an empty frame gives
 * no detection.
 */
public class YoloV5Detect {
    private static final int BACKGROUND_TOLERANCE = 60;
    private final List<String> labels = new ArrayList<>();
    private boolean initialized;
    private int nextTrackId = 1;

    public boolean init(String modelPath, String labelsPath, boolean useZeroCopy) {
        File model = new File(modelPath);
        if (!model.isFile()) {
            return false;
        }
        labels.clear();
        try (BufferedReader reader = new BufferedReader(new FileReader(labelsPath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    labels.add(line.trim());
                }
            }
        } catch (IOException e) {
            return false;
        }
        initialized = true;
        return true;
    }

    public List<YoloDetector.DetectionInfo> detectWithResults(Bitmap bitmap) {
        List<YoloDetector.DetectionInfo> results = new ArrayList<>();
        if (!initialized) {
            return results;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int background = pixels[0];
        boolean[] columnUsed = new boolean[width];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (differs(pixels[y * width + x], background)) {
                    columnUsed[x] = true;
                    break;
                }
            }
        }
        int x = 0;
        while (x < width) {
            if (!columnUsed[x]) {
                x++;
                continue;
            }
            int left = x;
            while (x < width && columnUsed[x]) {
                x++;
            }
            int right = x;
            int top = height, bottom = 0;
            long r = 0, g = 0, b = 0, count = 0;
            for (int cx = left; cx < right; cx++) {
                for (int y = 0; y < height; y++) {
                    int p = pixels[y * width + cx];
                    if (differs(p, background)) {
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y + 1);
                        r += Color.red(p);
                        g += Color.green(p);
                        b += Color.blue(p);
                        count++;
                    }
                }
            }
            String className = classify((int) (r / count), (int) (g / count), (int) (b / count));
            if (className == null) {
                continue;
            }
            float filled = count / (float) ((right - left) * (bottom - top));
            results.add(new YoloDetector.DetectionInfo(className, Math.min(0.99f, 0.5f + filled / 2f),
                    left, top, right, bottom, new float[0], nextTrackId++));
        }
        return results;
    }

    public void release() {
        initialized = false;
        labels.clear();
    }

    private String classify(int r, int g, int b) {
        float[] hsv = new float[3];
        Color.RGBToHSV(r, g, b, hsv);
        String name;
        if (hsv[1] < 0.2f) {
            name = "can";
        } else if (hsv[0] >= 10f && hsv[0] <= 40f && r > g && g > b) {
            name = "hand";
        } else {
            name = "bottle";
        }
        return labels.contains(name) ? name : null;
    }

    private static boolean differs(int pixel, int background) {
        return Math.abs(Color.red(pixel) - Color.red(background))
                + Math.abs(Color.green(pixel) - Color.green(background))
                + Math.abs(Color.blue(pixel) - Color.blue(background)) > BACKGROUND_TOLERANCE;
    }
}
