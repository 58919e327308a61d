/*
 * Tests MonitorActivity against a local IpCameraPeer instead of a real camera. setUp starts the
 * peer, points slot 0 of the shared static Constants.monitoringIp at it, marks camera 0 connected
 * and binds the file downloader's service in-process; tearDown puts each of these back, so the
 * order of tests does not matter. The tests build the activity only after this setup. Because the
 * activity's results arrive on the main looper, each wait goes through await, which sleeps and
 * drains that looper in turn.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltevex.velrabex.entity.LocalConfigEntity;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.chexiaoya.wukong.activation.R;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import caltevex.velrabex.base.BaseApplication;
import caltevex.velrabex.base.common.Constants;
import standin.camera.IpCameraPeer;

/**
 * The camera's recordings screen (MonitorTestFragment's "playback"): an hour is picked, the camera's
 * SD card is queried for the recordings of that hour, they are downloaded and listed, and a tapped
 * one plays in the player dialog. The camera's CGI queries log in with the camera password of the
 * local configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MonitorActivityTest {
    /**
     * Twelve bytes shaped like the start of an MP4 file (a box size, then "ftyp"); each recording
     * serves them, and the downloaded file must equal them byte for byte.
     */
    private static final byte[] CLIP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
    private IpCameraPeer camera;
    private String cameraIp;
    private FileDownloadService downloadService;

    @Before
    public void setUp() throws Exception {
        // The camera password here is "123456", the same value the second test restores into the
        // local configuration when it ends.
        camera = new IpCameraPeer("123456", new byte[0]);
        // Saved so that tearDown can restore the shared static entry.
        cameraIp = Constants.monitoringIp[0];
        // Slot 0 is the one the activity uses, because the test starts it with monitorIpIndex 0.
        Constants.monitoringIp[0] = "127.0.0.1:" + camera.getPort();
        Constants.CONFIG_POC_VIDEO = true;
        IPCameraUtil.setCameraConnectState(0, true);
        // The downloader's service, bound as the system would bind it.
        Application app = RuntimeEnvironment.getApplication();
        // Setting the service up in Robolectric and registering its binder makes the downloader's
        // bindService call reach this instance and not a separate process.
        downloadService = Robolectric.setupService(FileDownloadService.SeparateProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                downloadService.onBind(new Intent(app, FileDownloadService.SeparateProcessService.class)));
    }

    @After
    public void tearDown() {
        Constants.monitoringIp[0] = cameraIp;
        Constants.CONFIG_POC_VIDEO = false;
        IPCameraUtil.setCameraConnectState(0, false);
        // The service is destroyed before the camera closes, so no download is still talking to a
        // closed peer.
        downloadService.onDestroy();
        camera.close();
    }

    @Test
    public void listsTheRecordingsOfTheHourAndPlaysOne() throws Exception {
        // Today in the same yyyyMMdd form the recordings are filed under; Locale.US keeps the
        // digits ASCII.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // Two recordings, at 14:05:00 and 15:30:00, so only one falls in the hour that is picked
        // below.
        camera.addRecording(today, "140500", CLIP);
        camera.addRecording(today, "153000", CLIP);

        ActivityController<MonitorActivity> controller = Robolectric.buildActivity(MonitorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MonitorActivity.class).putExtra("monitorIpIndex", 0)).setup();
        MonitorActivity activity = controller.get();
        ViewGroup labels = activity.findViewById(R.id.labels);
        // Clicks label 14; the test then expects only 140500 in the list, so the 153000 recording
        // must be left out.
        labels.getChildAt(14).performClick();

        File local = new File(Constants.POC_CAMERA_DIR, "140500.mp4");
        // Waits until the single item's download has finished, for at most 1000 rounds of 10 ms,
        // about 10 s.
        await(() -> activity.videoAdapter.getData().size() == 1 && activity.videoAdapter.getData().get(0).getStatus() == VideoAdapter.LOADED);
        assertEquals(local.getPath(), activity.videoAdapter.getData().get(0).getLocal_url());
        assertArrayEquals(CLIP, Files.readAllBytes(local.toPath()));

        // A tap on the listed recording.
        RecyclerView list = activity.findViewById(R.id.rv_video);
        int[] at = new int[2];
        View item = list.getChildAt(0).findViewById(R.id.cl_root);
        item.getLocationOnScreen(at);
        // The centre of the item in screen coordinates; the decor view covers the whole window, so
        // these coordinates reach the item through normal touch dispatch.
        float x = at[0] + item.getWidth() / 2f, y = at[1] + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, so the two form a tap rather than a long press.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click and the dialog it opens before the player is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The player dialog is reached through a static field; its videoLeft container holds the
        // VideoView as its first child.
        VideoView player = (VideoView) ((ViewGroup) PlayerFragment.hintDialogFragment.videoLeft).getChildAt(0);
        ShadowVideoView shadow = shadowOf(player);
        assertEquals(local.getPath(), shadow.getVideoPath());
        // START means start() was called on the player after its path was set.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        controller.pause().stop().destroy();
    }

    @Test
    public void cameraQueriesLogInWithTheCameraPasswordOfTheLocalConfiguration() throws Exception {
        LocalConfigEntity config = LocalConfigManager.getInstance().getLocalConfigEntity();
        // A one-element array, because the listener lambda cannot assign to a local variable.
        String[] answer = new String[1];
        IPCameraUtil.setOnGetQueryResultListener((index, result, status) -> answer[0] = result);
        // A second camera that accepts only "654321", so an answer comes back only if the query
        // logs in with the password set on the next line.
        try (IpCameraPeer other = new IpCameraPeer("654321", new byte[0])) {
            config.setCameraPassword("654321");
            IPCameraUtil.setDevCodec("127.0.0.1:" + other.getPort(), 0, false);
            await(() -> answer[0] != null);
            assertEquals("(配置)主码流打开；子码流打开", answer[0]);
        } finally {
            // Restores the password and removes the listener even if the wait or the assertion
            // fails.
            config.setCameraPassword("123456");
            IPCameraUtil.setOnGetQueryResultListener(null);
        }
    }

    /**
     * Polls up to 1000 times, sleeping 10 ms and draining the main looper each round; on timeout
     * it returns quietly and leaves the failure to the assertion that follows.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
