/*
 * Checks what starting ClientApplication sets up: the global context, backend URLs derived from
 * the rvm.backend property, the RxJava error handler, the database session, the log file and the
 * cache directory.
 */
package com.caltevex.velrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalvanix.uvc.provider.OverallContext;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import eu.velrabex.base.logging.LogPaths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.utils.DatabaseUtil;

/**
 * Process start of the RVM app: ClientApplication from the manifest, in process
 * com.caltevex.velrabex, with its backend pointed at this machine by the rvm.backend setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientApplicationTest {

    /**
     * The property is set in a class-level setup, so it is in place before the test reads the
     * constants that were built from it.
     */
    @BeforeClass
    public static void pointBackendHere() {
        System.setProperty("rvm.backend", "127.0.0.1:9");
    }

    @Test
    public void startSetsUpBackendLoggingAndDatabase() throws Exception {
        ClientApplication app = ClientApplication.getApp();
        assertNotNull(app);
        assertSame(app, OverallContext.baseContext);
        assertEquals("http://127.0.0.1:9/", Constants.BASE_URL);
        assertEquals("ws://127.0.0.1:9/websocket?", Constants.WEB_SOCKET_URL);
        assertNotNull(RxJavaPlugins.getErrorHandler());
        // Waits up to 10 seconds, because the DAO session becomes available some time after the
        // application starts.
        assertNotNull(DatabaseUtil.getInstance().awaitDaoSession(10_000));
        // The log file must already have content, which shows that logging was written during
        // start-up and not merely configured.
        assertTrue(new File(Constants.LOGBACK, "rvm.log").length() > 0);
        assertTrue(new File(Constants.BASE_CACHE_DIR).isDirectory());
        // crash diagnostics and the other log paths are in the app's folder
        assertEquals(Constants.BASE_CACHE_DIR, LogPaths.appDir());
    }
}
