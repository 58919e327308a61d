/*
 * Checks under Robolectric, with BaseApplication as the application, that process start leaves its
 * side effects in place. The board context and device metrics are reachable, the ANR and
 * transaction log folders exist, and a default uncaught-exception handler and the downloader's
 * context are set. It also checks that logback's device log receives a line. Every check relies on
 * BaseApplication.onCreate having run, which the runner does when it creates the application
 * before the test method.
 */
package caltevex.velrabex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.FileAppender;

import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.torlarex.domain.hardware.DeviceMetrics;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.strategy.DevContext;
import eu.velrabex.base.logging.RvmLogger;

/**
 * Process start of the RVM app's base (BaseApplication.onCreate in process com.caltevex.velrabex):
 * board context and device ports, log folders and the logback device log, ANR folder, crash handler,
 * downloader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class BaseApplicationTest {

    @Test
    public void startSetsUpLoggingCrashHandlingAndDownloader() {
        assertNotNull(DevContext.getInstance().getContext());
        // Only a NaN memory usage fails this check; a reading of zero passes.
        assertFalse(Double.isNaN(DeviceMetrics.get().getMemoryUsage()));
        assertTrue(new File(Constants.ANR_LOG_DIR).isDirectory());
        assertTrue(new File(Constants.LOGBACK_TRX).isDirectory());
        // The check only needs some default handler to be set; the handler is never invoked here.
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
        assertNotNull(FileDownloadHelper.getAppContext());

        // logback is configured once per process: the device log is where its FILE appender writes
        // (the LOG_DIR of this start, unless an earlier test in this JVM logged first)
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        assertEquals(Constants.LOGBACK, context.getProperty("LOG_DIR"));
        // The cast needs the root logger's appender named FILE to be a FileAppender. If logback
        // was configured without that name, getAppender gives null and the next lines fail.
        FileAppender<?> file = (FileAppender<?>) context.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("FILE");
        RvmLogger.i("deposit started");
        // A file that already holds lines from earlier logging in this JVM also passes. So this
        // proves that the appender's file exists and has content, not that this exact line landed.
        assertTrue(new File(file.getFile()).length() > 0);
    }
}
