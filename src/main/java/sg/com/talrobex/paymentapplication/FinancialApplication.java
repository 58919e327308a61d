/*
 * Process-wide Application that publishes itself through a static getter and a static context,
 * then builds shared services in onCreate. These are the app version, a main-thread Handler, a
 * ten-thread background pool and two sound players. The ECR server is created only when an
 * activity calls initServer, so getServer returns null until then. Every getter depends on
 * onCreate having run first.
 */
package sg.com.talrobex.paymentapplication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.pax.paxsemilinklibrary.util.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pax.comm.protocol.api.Debug;

import sg.com.talrobex.paymentapplication.service.EcrService;
import sg.com.talrobex.paymentapplication.service.IServer;

public class FinancialApplication extends Application {

    public static final String TAG = "FinancialApplication";

    /**
     * Holds the application context once onCreate assigns it; it is null before that.
     */
    public static Context context;

    private static FinancialApplication financialApplication;
    public static FinancialApplication getApp() {
        return financialApplication;
    }
    private String version;
    private Handler handler;
    private String appID;
    private ExecutorService backgroundExecutor;
    private MediaPlayer okPlayer;
    private MediaPlayer errPlayer;

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    private String backgroundPath;
    private IServer server;

    @Override
    public void onCreate() {
        super.onCreate();
        // getApp() returns null until this assignment runs.
        financialApplication = this;
        context = this;
        init();

        // set semi debug level
        LogUtils.setDebugLevel(LogUtils.EDebugLevel.DEBUG_LEVEL_ALL);
        Debug.setDebugLevel(Debug.EDebugLevel.DEBUG_LEVEL_ALL);
    }

    public void exitApplication() {
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void init() {


        // The app ID is the fixed string "1".
        appID = "1";
        // The version stays null if the package lookup throws.
        this.version = updateVersion();

        // Handler() binds to the calling thread's Looper. onCreate runs on the main thread, so
        // runOnUiThread and runOnUiThreadDelay post to the main thread.
        handler = new Handler();
        // Runs at most 10 tasks at once, and later tasks wait in the pool's queue. The threads are
        // daemon and lowest priority, so they never keep the process alive.
        this.backgroundExecutor = Executors.newFixedThreadPool(10, r -> {
            Thread thread = new Thread(r, "Background executor service");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setDaemon(true);
            return thread;
        });

        // MediaPlayer.create returns null if creation fails, so these getters can return null.
        okPlayer = MediaPlayer.create(this, R.raw.ok);
        errPlayer = MediaPlayer.create(this, R.raw.err);

    }

    /**
     * Each call replaces any earlier server with a new EcrService, binds it to the given activity,
     * then starts its comm connection.
     */
    public void initServer(Activity activity) {
        server = new EcrService();
        this.server.init(activity);
        this.server.doCommConnect(true);
    }

    private String updateVersion() {
        String version = null;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                    0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return version;
    }

    public String getAppID() {
        return appID;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The runnable is always queued, never run inline, even when called from the main thread.
     */
    public void runOnUiThread(Runnable runnable) {
        this.handler.post(runnable);
    }

    public void runOnUiThreadDelay(Runnable runnable, long delayMillis) {
        this.handler.postDelayed(runnable, delayMillis);
    }

    public void runInBackground(Runnable runnable) {
        // The Future is discarded, so an exception thrown by the runnable is kept inside it and
        // never reported.
        this.backgroundExecutor.submit(runnable);
    }

    public IServer getServer() {
        return server;
    }


    public MediaPlayer getOkPlayer() {
        return okPlayer;
    }

    public MediaPlayer getErrPlayer() {
        return errPlayer;
    }




}
