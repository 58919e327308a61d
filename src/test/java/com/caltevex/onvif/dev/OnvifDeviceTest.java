package com.caltevex.onvif.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.camera.IpCameraPeer;

/**
 * CCTV discovery and snapshot as OnvifUtil.findDev / snapShot drive the ONVIF device: digest
 * login, device information, profile, stream and snapshot URIs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OnvifDeviceTest {
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private IpCameraPeer camera;

    @Before
    public void setUp() throws Exception {
        camera = new IpCameraPeer("secret", JPEG);
        OnvifDevice.getInstance().setPort(camera.getPort());
        OnvifDevice.getInstance().setProtocolVer(10);
    }

    @After
    public void tearDown() {
        camera.close();
    }

    @Test
    public void findsCameraAndItsRtspAddressWithTheRightPassword() {
        OnvifDevice.DevEntity[] found = new OnvifDevice.DevEntity[1];
        OnvifDevice.getInstance().findOnvifDev("127.0.0.1", "secret", entity -> found[0] = entity);
        assertNotNull(found[0].getOnvifDeviceInformation());
        assertEquals("IPC-1", found[0].getOnvifDeviceInformation().getModel());
        assertEquals("rtsp://127.0.0.1:" + camera.getPort() + "/stream1", found[0].getRtspUrl());

        OnvifDevice.getInstance().findOnvifDev("127.0.0.1", "wrong", entity -> found[0] = entity);
        assertNull(found[0].getOnvifDeviceInformation());
        assertEquals("", found[0].getRtspUrl());
    }

    @Test
    public void snapshotIsSavedFromTheSnapshotUri() throws Exception {
        OnvifDevice.getInstance().findOnvifDev("127.0.0.1", "secret", entity -> { });
        File target = new File(temp.getRoot(), "2_A1.jpg");
        CompletableFuture<String> path = new CompletableFuture<>();
        OnvifDevice.getInstance().getSnapShot("127.0.0.1", target.getPath(), path::complete);
        assertEquals(target.getPath(), path.get(10, TimeUnit.SECONDS));
        assertArrayEquals(JPEG, Files.readAllBytes(target.toPath()));
    }
}
