package com.caltevex.velrabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.brametec.rknn_yolov5.YoloDetector.DetectionInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import caltevex.velrabex.base.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The detector as the AI camera starts it: ZTL_YoloV8_infer.init reads the board model, YoloDetector
 * loads the model and labels on an rk3576 board, and a frame fed to the queue comes back through the
 * listener with the objects the detector found in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class YoloDetectorTest {

    @After
    public void tearDown() {
        ZTL_YoloV8_infer.getInstance().release();
        ShadowSystemProperties.reset();
    }

    @Test
    public void frameOnRk3576BoardGivesDetectionsThroughTheListener() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The model file the board carries (the NPU stand-in only checks that it is there).
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(),
                "ztl_things_rec_rk3576_yolov8s_int8_2026.7.15_1850.rknn"))) {
            out.write(1);
        }
        ShadowSystemProperties.override("ro.ztl.model", "rk3576");
        ZTL_YoloV8_infer infer = ZTL_YoloV8_infer.getInstance();
        infer.init(context);
        List<List<DetectionInfo>> results = new ArrayList<>();
        infer.setOnDetectionListener((bitmap, detections, bitmapList, createDate) -> results.add(detections));

        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        for (int x = 20; x < 30; x++) {
            for (int y = 10; y < 40; y++) {
                frame.setPixel(x, y, Color.rgb(200, 200, 200));
            }
        }
        infer.addFrame(frame, System.currentTimeMillis());
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, results.size());
        DetectionInfo can = results.get(0).get(0);
        assertEquals("can", can.getClassName());
        assertEquals(20, can.getLeft());
        assertEquals(30, can.getRight());
        assertEquals(30, can.getHeight());
        assertTrue(infer.detectWithResults(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)).isEmpty());
    }

    @Test
    public void otherBoardLoadsNoModelAndDetectsNothing() {
        ShadowSystemProperties.override("ro.ztl.model", "rk3568");
        ZTL_YoloV8_infer.getInstance().init(RuntimeEnvironment.getApplication());
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        frame.setPixel(5, 5, Color.WHITE);
        assertTrue(ZTL_YoloV8_infer.getInstance().detectWithResults(frame).isEmpty());
    }
}
