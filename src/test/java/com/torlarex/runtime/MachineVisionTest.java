/*
 * Exercises MachineVision on its own, without the rest of the runtime. Each test installs the
 * model property and the USB camera showing a drawn belt picture, then opens the vision with
 * detection on. It polls the recorded events until the detector reports an object in view. The
 * first test then runs sizing, classification and a one-second fraud watch; the second plugs the
 * camera in only after the open and relies on the vision starting over. await advances the main
 * looper by clockStepMillis every 50 ms, and close resets the overridden system properties so they
 * do not leak into the next test.
 */
package com.torlarex.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.Material;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The AI vision of the deposit as the runtime runs it: {@link MachineVision} opens the AI camera
 * (AiCameraHandler on the UVC camera stand-in, here filming a green bottle lying on the dark belt),
 * its frames go through AiInference to the detector (the NPU stand-in, which finds the object
 * from the frame's pixels) and back to ContainerSizing and FraudDetection, which give the size,
 * the material and the fraud verdict as the deposit's events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = RealSleepSystemClock.class)
public class MachineVisionTest {

    /**
     * Filled by the vision's event callback and polled by await.
     */
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private MachineVision vision;
    /** How far the clock moves on for every 50 ms waited. */
    private long clockStepMillis = 50;

    /** The board's image: the board type the SDK checks (the model ships with the app) and the label list. */
    static void installTheModel(Application app, String... labels) throws Exception {
        // Overrides ro.ztl.model with rk3576; close resets it through
        // ShadowSystemProperties.reset.
        ShadowSystemProperties.override("ro.ztl.model", "rk3576");
        // A label list is written to the files directory only when labels are given. Both tests
        // here and MachineRuntimeTest pass none.
        if (labels.length > 0) {
            Files.write(new File(app.getFilesDir(), "coco_80_labels_list.txt").toPath(), java.util.Arrays.asList(labels));
        }
    }

    static BufferedImage belt(Color object, int left, int top, int width, int height) {
        // A TYPE_INT_RGB image starts all black, so the result is a black 1920 by 1080 frame with
        // one filled rectangle; a width or height of 0 leaves it all black.
        BufferedImage picture = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = picture.createGraphics();
        graphics.setColor(object);
        graphics.fillRect(left, top, width, height);
        graphics.dispose();
        return picture;
    }

    private void open(BufferedImage picture) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The camera is plugged in before open here, unlike in the second test.
        MachineProcess.install(app, "L88-SG");
        MachineRuntimeTest.plugInTheCamera(app, picture);
        open(app);
    }

    private void open(Application app) {
        // Log lines go to standard output and every event lands in events.
        vision = new MachineVision(line -> System.out.println("[vision] " + line), events::add);
        vision.open(app);
        // Detection is switched on right after open, so scenes are reported without any further
        // call.
        vision.setDetectionActive(true);
    }

    private void awaitTheBottleInView() throws InterruptedException {
        assertNotNull("the camera films and the detector sees the object",
                await(InputEvent.VisionScene.class, e -> e.objectsInView, 60_000));
    }

    @After
    public void close() {
        if (vision != null) {
            vision.close();
        }
        ShadowSystemProperties.reset();
    }

    private <T extends Event> T await(Class<T> type, Predicate<T> match, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Unlike MachineRuntimeTest.await, the deadline is checked first and the looper advanced
        // before each look, so an event is only searched for while time remains.
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(clockStepMillis, TimeUnit.MILLISECONDS);
            for (Event event : events) {
                if (type.isInstance(event) && match.test(type.cast(event))) {
                    return type.cast(event);
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void aBottleIsSizedClassifiedAndPassesTheFraudWatch() throws Exception {
        installTheModel(RuntimeEnvironment.getApplication());
        open(belt(new Color(40, 170, 60), 700, 450, 520, 160));
        awaitTheBottleInView();

        // Sizing and classification start together; their events are then awaited one after the
        // other, each for up to 30 s.
        vision.startSizeMeasurement();
        vision.startClassification();
        InputEvent.VisionSized sized = await(InputEvent.VisionSized.class, e -> true, 30_000);
        InputEvent.VisionClassified classified = await(InputEvent.VisionClassified.class, e -> true, 30_000);

        assertNotNull("sized", sized);
        // The drawn rectangle is 520 wide by 160 high, so a reading of its size must come out
        // longer than high.
        assertTrue("a lying bottle is longer than high: " + sized.lengthMm + " x " + sized.heightMm,
                sized.lengthMm > sized.heightMm && sized.heightMm > 0);
        assertNotNull("classified", classified);
        assertTrue(classified.object);
        assertEquals(Material.PLASTIC, classified.material);

        vision.startFraudTracking();
        // One real second of tracking with the single bottle in view, then a stop, after which the
        // verdict is awaited.
        Thread.sleep(1_000);
        vision.stopFraudTracking();
        InputEvent.FraudVerdict verdict = await(InputEvent.FraudVerdict.class, e -> true, 10_000);
        assertNotNull(verdict);
        assertFalse("one bottle, no hand: " + verdict.reason, verdict.fraud);
    }

    @Test
    public void aCameraPluggedInAfterTheOpenIsTakenUpWhenTheVisionStartsOver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installTheModel(app);
        MachineProcess.install(app, "L88-SG");
        open(app);
        MachineRuntimeTest.plugInTheCamera(app, belt(new Color(40, 170, 60), 700, 450, 520, 160));
        // No frames for 20 s, then the vision starts over 15 s later.
        clockStepMillis = 500;
        awaitTheBottleInView();
    }
}
