/*
 * Sets up the detection path: a one-byte model file in the files directory, the rk3576 board
 * property, a database, an object store at a local address, the Yolov5 handler on the event bus,
 * and the size detection started. It then feeds the same JPEG of a grey 200 × 500 rectangle
 * through the frame listener up to 200 times, until the processor turns itself inactive. The
 * checks are the container size against DimensionHandler's own result for that rectangle, an AI
 * result of 0, the first AI_RESULT material and the picture name. tearDown restores every
 * singleton and system property the test touched.
 */
package com.caltevex.velrabex.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brametec.rknn_yolov5.YoloDetector.DetectionInfo;
import com.caltevex.velrabex.handler.logic.DimensionHandler;
import com.caltevex.velrabex.handler.logic.dimension.AiDimension;
import com.caltevex.velrabex.utils.AiDetectionProcessor;
import com.caltevex.velrabex.utils.ZTL_YoloV8_app;
import com.caltevex.velrabex.utils.ZTL_YoloV8_infer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import caltevex.velrabex.base.BaseApplication;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.entity.OssEntity;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.OssUploadFile;
import caltevex.velrabex.base.utils.DatabaseUtil;

/**
 * A deposit's AI check: with the size detection started (as L88LogicHandler.startAiSizeDetection
 * starts it), the AI camera's MJPEG frames go from AiCameraHandler's frame listener through the
 * detector, AiResultFilter and AiDetectionProcessor, which give the deposit logic the container's
 * size and the in-range result, and the container's material (event 26) when it is asked for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class AiDetectionJobTest {
    /**
     * Collects the DetectionInfo of each AI_RESULT event in the order they arrive; the test reads
     * the first.
     */
    private final List<DetectionInfo> materials = new ArrayList<>();

    @Subscribe
    public void onEvent(BasicMessageEvent event) {
        if (event.getMessage_id() == BasicEvent.AI_RESULT) {
            materials.add((DetectionInfo) event.getObject());
        }
    }

    @After
    public void tearDown() {
        // Unregisters first, so no event reaches a finished test. It then puts back the static
        // switches, check conditions, model state and property overrides that would otherwise
        // carry into the next test.
        EventBus.getDefault().unregister(this);
        AiDetectionProcessor.getInstance().reset();
        AiCameraHandler.getInstance().setYoloMultiThreadedStatus(false);
        AppConfigHandler.getInstance().setCheckConditions(new boolean[]{true, true, true, false});
        ZTL_YoloV8_infer.getInstance().release();
        AIDetectionHandlerByYolov5.bound = false;
        ShadowSystemProperties.reset();
    }

    @Test
    public void framesOfACanGiveItsSizeAndMaterialToTheDeposit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(),
                "ztl_things_rec_rk3576_yolov8s_int8_2026.7.15_1850.rknn"))) {
            out.write(1);
        }
        // Stays in force for the rest of the test; ShadowSystemProperties.reset in tearDown drops
        // it.
        ShadowSystemProperties.override("ro.ztl.model", "rk3576");
        DatabaseUtil.getInstance().setDatabase(app);
        // The object store as the backend login hands it out (here an address on this machine that
        // takes no upload).
        OssEntity oss = new OssEntity();
        oss.setEndpoint("http://127.0.0.1:9");
        oss.setBucket("rvm");
        OssEntity.StsConfig sts = new OssEntity.StsConfig();
        sts.setAccessKeyId("id");
        sts.setAccessKeySecret("secret");
        sts.setSecurityToken("token");
        oss.setSts_config(sts);
        OssUploadFile.getInstance().initOSS(app, oss);
        EventBus.getDefault().register(this);
        AIDetectionHandlerByYolov5.getInstance().init(app);
        // With this flag set, detections are expected to reach the event bus, which is how
        // materials gets filled.
        AIDetectionHandlerByYolov5.getInstance().getGetDetectionIndexToBus().set(true);
        // AI recognition on in the machine's configuration, and the size detection started as
        // L88LogicHandler.startAiSizeDetection starts it.
        AppConfigHandler.getInstance().setCheckConditions(new boolean[]{true, true, false, true});
        // Set to -1 before the run, so the final 0 can only come from this detection.
        L88LogicHandler.getInstance().setAiResult(-1);
        ZTL_YoloV8_app.getInstance().clearData();
        AiDetectionProcessor.getInstance().startDetection();
        // Switched on only after everything above is ready; tearDown switches it off.
        AiCameraHandler.getInstance().setYoloMultiThreadedStatus(true);

        // A grey can, 200 x 500 px, on a dark belt, as the camera's MJPEG frame.
        BufferedImage image = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new java.awt.Color(190, 190, 190));
        graphics.fillRect(860, 300, 200, 500);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        ByteBuffer pixels = ByteBuffer.wrap(jpeg.toByteArray());
        // At most 200 frames, and none after the processor reports inactive. Each round waits up
        // to 100 × 5 ms for the inference queue to drain, waits 50 ms more, then runs main-looper
        // tasks so posted results land.
        for (int i = 0; i < 200 && AiDetectionProcessor.getInstance().isActive(); i++) {
            // Puts the position back to 0, because the previous onFrame may have read the buffer
            // to its end.
            pixels.rewind();
            AiCameraHandler.getInstance().dataCallBackOne.onFrame(1920, 1080, pixels);
            for (int wait = 0; wait < 100 && ZTL_YoloV8_infer.getInstance().getQueueSize() > 0; wait++) {
                Thread.sleep(5);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(AiDetectionProcessor.getInstance().isActive());
        assertEquals(0, L88LogicHandler.getInstance().getAiResult());
        AiDimension expected = DimensionHandler.getInstance().calculateDimension(860, 300, 200, 500);
        Containers container = AiDetectionProcessor.getInstance().getContainers();
        // The box width is compared with the container's length and the box height with its
        // height; the container's values are cast to int first.
        assertEquals(expected.getWidth(), (int) container.getLength());
        assertEquals(expected.getHeight(), (int) container.getHeight());
        assertEquals("can", materials.get(0).getClassName());
        // The picture of the decision is kept for the container and queued for the upload.
        String picture = L88LogicHandler.getInstance().getContainers().getPicture();
        assertTrue(picture, picture.startsWith("ai_box01_"));
    }
}
