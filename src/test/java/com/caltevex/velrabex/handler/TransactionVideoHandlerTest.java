/*
 * Checks that deposit-attempt frames from the AI camera are written to one MP4 file per attempt,
 * and that only the accepted attempt's video is removed when the transaction's media is finished.
 * The test starts a new video, then feeds frames while the current attempt id in L88LogicHandler's
 * containers changes. It waits for each attempt's file to appear before moving on, because frames
 * are handled off the test thread. It then records attempt outcomes in TransactionHandler and runs
 * the purge, which reads those outcomes.
 */
package com.caltevex.velrabex.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltevex.velrabex.handler.logic.TransactionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import caltevex.velrabex.base.BaseApplication;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.Containers;

/**
 * The video of each deposit attempt: once the deposit is ready (L88LogicHandler at READY_ONE starts
 * a new video), the AI camera's frames are encoded into an MP4 named after the current attempt; a
 * frame of the next attempt closes the previous file, and at the end of the transaction
 * (AttemptMediaPurgeHandler.finishTransactionMedia) the videos of the accepted attempts are deleted
 * while the others stay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class TransactionVideoHandlerTest {

    @Test
    public void eachAttemptGetsItsVideoAndAcceptedOnesArePurged() throws Exception {
        // A blank 640x480 image is encoded as JPEG in memory, and its bytes become the frame
        // passed to the camera callback on every call.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ByteBuffer frame = ByteBuffer.wrap(jpeg.toByteArray());
        // The expected file names are the attempt ids with ".mp4" added, inside
        // Constants.TRANSACTION_VIDEO.
        File rejected = new File(Constants.TRANSACTION_VIDEO, "attempt-1.mp4");
        File accepted = new File(Constants.TRANSACTION_VIDEO, "attempt-2.mp4");

        // The device's H.264 encoder, with buffers that take a 640x360 NV12 frame (the encoding
        // itself passes the frame through).
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(640 * 360 * 3 / 2, 640 * 360 * 3 / 2,
                (in, out) -> out.put(in)));

        // The video is started before any attempt id is set, so the first frames already find a
        // recording in progress.
        TransactionVideoHandler.getInstance().startNewVideo();
        L88LogicHandler.getInstance().getContainers().setAttemptId("attempt-1");
        // Six frames 50 ms apart, roughly 300 ms of input for attempt-1.
        feed(frame, 6);
        // There is no assertion here; if the file never appears, the check on rejected.length() at
        // the end fails instead.
        await(rejected::exists);
        // Switching the id before the next frames is what should close attempt-1's file, according
        // to the class comment.
        L88LogicHandler.getInstance().getContainers().setAttemptId("attempt-2");
        feed(frame, 6);
        await(accepted::exists);

        // The transaction ends with attempt 2 accepted and attempt 1 rejected.
        Map<String, Containers> attempts = new HashMap<>();
        // The map is keyed by the same ids used in the file names; the purge decides which file to
        // delete from each entry's accepted flag.
        attempts.put("attempt-1", attempt(TransactionHandler.NO));
        attempts.put("attempt-2", attempt(TransactionHandler.YES));
        TransactionHandler.getInstance().setAttempts(attempts);
        AttemptMediaPurgeHandler.getInstance().finishTransactionMedia();
        // The deletion may happen on another thread, so the test polls for it before asserting.
        await(() -> !accepted.exists());
        assertFalse(accepted.exists());
        // A non-zero length shows that the rejected attempt's video kept the encoded data and was
        // not only created.
        assertTrue(rejected.length() > 0);
    }

    /**
     * Builds a Containers that carries nothing but the accepted flag, which is all the purge needs
     * here.
     */
    private static Containers attempt(String accepted) {
        Containers containers = new Containers();
        containers.setAccepted(accepted);
        return containers;
    }

    /**
     * Each call rewinds the buffer to position 0, so every onFrame sees the whole JPEG even if an
     * earlier call moved the position.
     */
    private static void feed(ByteBuffer frame, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            frame.rewind();
            AiCameraHandler.getInstance().dataCallBackOne.onFrame(640, 480, frame);
            Thread.sleep(50);
        }
    }

    /**
     * Polls every 10 ms for at most 1000 rounds, about 10 seconds. It returns quietly on timeout,
     * so callers must assert the condition afterwards.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }
}
