package caltevex.velrabex.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.torlarex.domain.hardware.DeviceMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.strategy.DevContext;
import eu.velrabex.base.logging.RvmLogger;

/**
 * Process start of the RVM app's base (BaseApplication.onCreate in process com.caltevex.velrabex):
 * board context and device ports, log folders and the logback files, ANR folder, crash handler,
 * downloader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class BaseApplicationTest {

    @Test
    public void startSetsUpLoggingCrashHandlingAndDownloader() {
        assertNotNull(DevContext.getInstance().getContext());
        assertFalse(Double.isNaN(DeviceMetrics.get().getMemoryUsage()));
        assertTrue(new File(Constants.ANR_LOG_DIR).isDirectory());
        assertTrue(new File(Constants.LOGBACK_TRX).isDirectory());
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
        assertNotNull(FileDownloadHelper.getAppContext());

        RvmLogger.startTransaction("T42");
        RvmLogger.i("deposit started");
        RvmLogger.clearAll();
        assertTrue(new File(Constants.LOGBACK, "rvm.log").length() > 0);
        assertTrue(new File(Constants.LOGBACK_TRX, "T42.log").length() > 0);
    }
}
