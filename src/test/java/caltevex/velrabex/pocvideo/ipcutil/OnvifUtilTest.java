/*
 * Runs OnvifUtil against a local IpCameraPeer that accepts the password "secret" and serves a
 * small generated JPEG as its snapshot. setUp points both monitoring slots at loopback, sets the
 * protocol version and makes the snapshot folder. tearDown clears the two static callbacks so
 * later tests receive nothing. One test checks that findDev reports a camera and its RTSP address
 * only with the right password. The other takes a snapshot straight from the camera, then through
 * the recorder path, where the picture is stored in the database and reported through the upload
 * callback.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltevex.onvif.dev.OnvifDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import caltevex.velrabex.base.BaseApplication;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.MonitorImgEntity;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DatabaseUtil;
import caltevex.velrabex.base.utils.FileUtil;
import standin.camera.IpCameraPeer;

/**
 * CCTV discovery and snapshot through OnvifUtil, the way L88CheckStatusHandler.startToDetectCCTDev
 * and the CCTV tab use it: the camera is looked up by address with the login (digest), reported with
 * its RTSP address, and a snapshot is taken from the camera itself or from the video recorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class OnvifUtilTest {
    /**
     * Built once when the class loads; every snapshot fetched from the camera must equal these
     * bytes exactly.
     */
    private static final byte[] JPEG = jpeg();
    private IpCameraPeer camera;

    @Before
    public void setUp() throws Exception {
        camera = new IpCameraPeer("secret", JPEG);
        // Both slots point at loopback, and each test supplies the port through setParams.
        OnvifUtil.setMonitoringIp(new String[]{"127.0.0.1", "127.0.0.1"});
        OnvifDevice.getInstance().setProtocolVer(10);
        // The CCTV tab creates the snapshot folder before it asks for snapshots.
        FileUtil.createDir(Constants.POC_CAMERA_DIR);
    }

    private static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank 64 by 48 RGB image written out by ImageIO. Its content does not matter, only
            // that the same bytes come back.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            // Turning the checked exception into an unchecked one lets jpeg() initialise a static
            // field.
            throw new IllegalStateException(e);
        }
    }

    @After
    public void tearDown() {
        OnvifUtil.setOnDetectMonitorCallback(null);
        OnvifUtil.setOnUploadResultCallback(null);
        camera.close();
    }

    @Test
    public void findDevReportsTheCameraAndItsRtspAddressOnlyWithTheRightPassword() {
        String[] found = new String[2];
        // Stores isExist and the RTSP address under the slot index, so each findDev call below
        // leaves its result in its own cell.
        OnvifUtil.setOnDetectMonitorCallback((index, isExist, rtspUrl) -> found[index] = isExist + " " + rtspUrl);
        OnvifUtil.setParams(camera.getPort(), "secret", false);
        // The assertion follows with no wait, so the callback must already have run when findDev
        // returns.
        OnvifUtil.findDev(RuntimeEnvironment.getApplication(), 1);
        assertEquals("true rtsp://127.0.0.1:" + camera.getPort() + "/stream1", found[1]);

        OnvifUtil.setParams(camera.getPort(), "wrong", false);
        OnvifUtil.findDev(RuntimeEnvironment.getApplication(), 0);
        // With the wrong password the camera is reported as missing, and nothing follows false in
        // the cell.
        assertEquals("false ", found[0]);
    }

    @Test
    public void snapshotFromTheCameraAndFromTheRecorder() throws Exception {
        OnvifUtil.setParams(camera.getPort(), "secret", false);
        // findDev on slot 0 runs first so the camera is known before snapShot asks it for a
        // picture.
        OnvifUtil.findDev(RuntimeEnvironment.getApplication(), 0);
        CompletableFuture<String> path = new CompletableFuture<>();
        // The file is named from the last two arguments, 2 then A1, giving 2_A1.jpg under
        // POC_CAMERA_DIR. The callback receives that path.
        OnvifUtil.snapShot(0, "A1", "2", path::complete);
        File snap = new File(Constants.POC_CAMERA_DIR, "2_A1.jpg");
        assertEquals(snap.getPath(), path.get(10, TimeUnit.SECONDS));
        assertArrayEquals(JPEG, Files.readAllBytes(snap.toPath()));
        // Deleted so a later run cannot pass on a file left over from this one.
        snap.delete();

        // The recorder (NVR) gives the snapshot of a channel (its address is a setting); the picture
        // is compressed, kept in the database and handed to the OSS upload.
        DatabaseUtil.getInstance().setDatabase(RuntimeEnvironment.getApplication());
        // The snapshot callback is null in the recorder case, so completion is seen through the
        // upload callback instead.
        CompletableFuture<String> uploaded = new CompletableFuture<>();
        OnvifUtil.setOnUploadResultCallback((pathLocal, pathRemote, index) -> uploaded.complete(index + " " + pathRemote));
        // Passing true as the third argument selects the recorder path, which fetches the picture
        // from the URL set next.
        OnvifUtil.setParams(camera.getPort(), "secret", true);
        OnvifUtil.setNvrSnapUrl("http://127.0.0.1:" + camera.getPort() + "/NetworkSnap");
        OnvifUtil.snapShot(1, "A1", "3", null);
        // For slot 1, directory A1 and prefix 3, the remote key is poc_video, the device id, A1,
        // picture, then 3_A1.jpg. The callback's form carries a leading slash.
        assertEquals("1 /poc_video/" + Constants.YYY_DEVICE_ID + "/A1/picture/3_A1.jpg", uploaded.get(10, TimeUnit.SECONDS));
        // Reads the first stored monitor image row, which the test expects to be the one just
        // made.
        MonitorImgEntity stored = DataSourceOperator.getInstance().getMonitorImgDao().queryMonitorImgEntityFormDb().get(0);
        // The stored address is the slot's IP without a port.
        assertEquals("127.0.0.1", stored.getMonitorAddress());
        assertEquals("poc_video/" + Constants.YYY_DEVICE_ID + "/A1/picture/3_A1.jpg", stored.getOssObjectKey());
        assertTrue(new File(stored.getImgLocalSavePath()).length() > 0);
    }
}
