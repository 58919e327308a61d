/*
 * Overrides the board model system property to rk3568, initialises the ZTL_YoloV8_infer singleton
 * with the app, and checks that detectWithResults on a small frame returns an empty list. tearDown
 * releases the detector and resets the property overrides, because both the singleton and the
 * shadow's overrides persist across tests.
 */
package com.caltevex.velrabex.utils;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import caltevex.velrabex.base.BaseApplication;

/**
 * The detector's board check: ZTL_YoloV8_infer.init reads the board model, and on a board other than
 * the rk3576 no model is loaded and frames give no detections (the rk3576 path runs in
 * AiDetectionJobTest).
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
    public void otherBoardLoadsNoModelAndDetectsNothing() {
        // The override must be in place before init, since init reads the board model.
        ShadowSystemProperties.override("ro.ztl.model", "rk3568");
        ZTL_YoloV8_infer.getInstance().init(RuntimeEnvironment.getApplication());
        // A 64x48 black frame with one white pixel, so the frame is not blank; with no model
        // loaded, the result is expected to be empty whatever the content.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        frame.setPixel(5, 5, Color.WHITE);
        assertTrue(ZTL_YoloV8_infer.getInstance().detectWithResults(frame).isEmpty());
    }
}
