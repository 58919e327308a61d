package com.caltevex.velrabex.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.InetAddresses;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import caltevex.velrabex.base.BaseApplication;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.OssEntity;
import caltevex.velrabex.base.entity.PocEntity;
import caltevex.velrabex.base.http.OssUploadFile;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DatabaseUtil;
import caltevex.velrabex.base.utils.FileUtil;
import standin.backend.OwnBackendStandIn;
import standin.camera.OssPeer;

/**
 * The CCTV clip of an order goes to the upload when the server asks for it (websocket message
 * watch_poc_video, which WebSocketMsgHandler hands to queryVideAndUpload): the file name is
 * reported, the clip is put into the object store under the machine's poc_video folder, the record
 * is marked uploaded (status 2) and the local copy removed; a failed upload keeps the clip for the
 * next ask; a record whose file is gone gives false.
 * The recorder's start/stopRecording are empty in the code, so the clip's record is stored here as
 * the recorder would leave it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class, shadows = CCTVVideoRecorderTest.ShadowInetAddresses.class)
public class CCTVVideoRecorderTest {
    /**
     * Robolectric's InetAddresses takes every host name for a numeric address; the OSS client asks
     * it whether its endpoint is an IP (then it wants a Host header setting that OssUploadFile does
     * not make). This answers as a device does.
     */
    @Implements(InetAddresses.class)
    public static class ShadowInetAddresses {
        @Implementation
        protected static boolean isNumericAddress(String address) {
            return address.matches("\\d{1,3}(\\.\\d{1,3}){3}") || address.contains(":");
        }
    }

    private static final byte[] CLIP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};

    @Test
    public void watchPocVideoUploadsTheClipOfTheOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseUtil.getInstance().setDatabase(app);
        // The device's MIME table, which the OSS client reads the content type from.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        try (OwnBackendStandIn backend = new OwnBackendStandIn(); OssPeer store = new OssPeer()) {
            Constants.BASE_URL = backend.url();
            OssEntity oss = new OssEntity();
            oss.setEndpoint(store.endpoint());
            oss.setBucket("rvm");
            OssEntity.StsConfig sts = new OssEntity.StsConfig();
            sts.setAccessKeyId("id");
            sts.setAccessKeySecret("secret");
            sts.setSecurityToken("token");
            oss.setSts_config(sts);
            OssUploadFile.getInstance().initOSS(app, oss);

            String order = "20261214093000001";
            FileUtil.createDir(Constants.POC_CAMERA_DIR);
            File clip = new File(Constants.POC_CAMERA_DIR, order + ".mp4");
            Files.write(clip.toPath(), CLIP);
            PocEntity record = new PocEntity();
            record.setOrder_id(order);
            record.setLocalVideoPaths(clip.getPath());
            record.setStatus(1);
            DataSourceOperator.getInstance().getPocDao().insertPocRecordToDb(record);

            // What WebSocketMsgHandler does on watch_poc_video.
            assertTrue(CCTVVideoRecorder.getInstance().queryVideAndUpload(order));

            await(() -> DataSourceOperator.getInstance().getPocDao().queryPocFromDb(order).getStatus() == 2);
            assertEquals(2, DataSourceOperator.getInstance().getPocDao().queryPocFromDb(order).getStatus());
            assertArrayEquals(CLIP, store.object("poc_video/" + Constants.YYY_DEVICE_ID + "/" + order + "/video/" + clip.getName()));
            assertFalse(clip.exists());
            await(() -> backend.received().stream().anyMatch(r -> r.path.endsWith("/reportUploadFileInfo")));
            assertTrue(backend.received().stream().anyMatch(r -> r.path.endsWith("/reportUploadFileInfo")
                    && order.equals(r.form.get("orderId")) && ("[\"" + clip.getName() + "\"]").equals(r.form.get("fileNames"))));

            // An upload that fails while the store is away keeps the clip, and the next ask uploads it.
            String retried = "20261214100000003";
            Files.write(clip.toPath(), CLIP);
            record = new PocEntity();
            record.setOrder_id(retried);
            record.setLocalVideoPaths(clip.getPath());
            record.setStatus(1);
            DataSourceOperator.getInstance().getPocDao().insertPocRecordToDb(record);
            oss.setEndpoint("http://localhost:9");
            OssUploadFile.getInstance().initOSS(app, oss);
            assertTrue(CCTVVideoRecorder.getInstance().queryVideAndUpload(retried));
            await(() -> ReflectionHelpers.<Integer>getField(CCTVVideoRecorder.getInstance(), "failUploadCount") == 1);
            oss.setEndpoint(store.endpoint());
            OssUploadFile.getInstance().initOSS(app, oss);
            assertTrue(CCTVVideoRecorder.getInstance().queryVideAndUpload(retried));
            await(() -> DataSourceOperator.getInstance().getPocDao().queryPocFromDb(retried).getStatus() == 2);
            assertEquals(2, DataSourceOperator.getInstance().getPocDao().queryPocFromDb(retried).getStatus());

            // The record of an order whose file is gone.
            record = new PocEntity();
            record.setOrder_id("20261214100000002");
            record.setLocalVideoPaths(clip.getPath());
            DataSourceOperator.getInstance().getPocDao().insertPocRecordToDb(record);
            assertFalse(CCTVVideoRecorder.getInstance().queryVideAndUpload("20261214100000002"));
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }
}
