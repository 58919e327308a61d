/*
 * Boots the app process. onCreate sets a JNA property, runs the base setup, stores itself for
 * getApp, loads saved machine flags, picks backend URLs and seeds stored defaults. It then starts
 * the router, the WebSocket config and a background looper, queues database setup on that looper
 * and installs a global RxJava error handler. The steps depend on their order: getApp returns null
 * until after super.onCreate, and the database message needs the handler built by
 * initHandlerThread. Static accessors give the rest of the program a shared cached thread pool and
 * a main-looper Handler.
 */
package com.caltevex.velrabex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.android.arouter.launcher.ARouter;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.caltevex.velrabex.service.EcrService;
import com.caltevex.velrabex.utils.MachineFlagStore;
import com.dalvanix.uvc.provider.OverallContext;
import com.pelnonor.networkdetector.NetworkDetector;

import eu.velrabex.base.logging.RvmLogger;

import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import caltevex.velrabex.base.BaseApplication;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.utils.DatabaseUtil;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.utils.SharedPreferencesUtils;
import caltevex.velrabex.base.websocket.core.Config;
import caltevex.velrabex.base.websocket.core.RxWebSocket;

import okhttp3.OkHttpClient;

import sg.com.talrobex.paymentapplication.service.IServer;

public class ClientApplication extends BaseApplication {

    public static final String TAG = ClientApplication.class.getSimpleName();

    /**
     * Executor for {@link #getExecutor()} that has a cached thread pool whose
     * threads are terminated on inactivity for more than 60 sec.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Executor for Handler methods (delayed/repeat actions).
     */
    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public static ExecutorService getExecutor() {
        return executorService;
    }


    private IServer server;
    private MediaPlayer okPlayer, errPlayer;
    private String backgroundPath;
    public static Context context;

    public static Handler getMainThreadExecutor() {
        return mainThreadHandler;
    }

    private ExecutorService backgroundExecutor;

    public  String getAppID() {
        return appID;
    }

    private String appID;

    private Handler handler;

    public Handler getHandler() {
        return handler;
    }

    public ExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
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

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public static ClientApplication getApp() {
        return instance;
    }

    static ClientApplication instance;

    @Override
    public void onCreate() {
        LogHandler.info("====================== SYSTEM STARTUP ========================");
        // Set before any JNA use: with jna.nosys true, JNA loads its own bundled native library
        // instead of searching the system library path.
        System.setProperty("jna.nosys", "true");

        super.onCreate();
        instance = this;

        FileUtil.createDir(Constants.BASE_CACHE_DIR);

        // Each flag is read back with false as the default, so all three start false on a device
        // that never stored them.
        ThrMachineInfo.ignoreEye2 = MachineFlagStore.getBoolean("ignoreEye2", false);
        ThrMachineInfo.ignoreBinLeft = MachineFlagStore.getBoolean("ignoreBinLeft", false);
        ThrMachineInfo.ignoreBinRight = MachineFlagStore.getBoolean("ignoreBinRight", false);

        NetworkDetector.getInstance().init(this);
        // The build flag chooses between test and production hosts; setTestServer also lets a
        // system property override both.
        setTestServer(BuildConfig.IS_TEST);

        initConfig();
        OverallContext.baseContext = this;

        // Router logging and debug mode are turned on only for debuggable builds, and they have to
        // be set before ARouter.init.
        if (isDebug(this)) {
            ARouter.openLog();
            ARouter.openDebug();
        }

        ARouter.init(this);
        initWebSocketConfig();
        initHandlerThread();

        // Database setup runs on handler_thread, so it may still be running when onCreate returns.
        mSubThreadHandler.sendEmptyMessage(MSG_INIT_DATABASE);

        // Replaces RxJava's default, which hands errors that no subscriber can take to the
        // thread's uncaught-exception handler. Here they are only logged, and only their cause is
        // written.
        RxJavaPlugins.setErrorHandler(e -> {
            if (e instanceof UndeliverableException) {
                Log.e("RxJava", "Undeliverable exception: " + e.getCause());
            } else {
                Log.e("RxJava", "exception: " + e.getCause());
            }
        });
    }

    private void init() {
        appID = "1";
        handler = new Handler();
        backgroundExecutor = Executors.newFixedThreadPool(10, runnable -> {
            Thread th = new Thread(runnable, "Background executor service");
            th.setPriority(Thread.MIN_PRIORITY);
            th.setDaemon(true);
            return th;
        });
        okPlayer = MediaPlayer.create(this, sg.com.talrobex.paymentapplication.R.raw.ok);
        errPlayer = MediaPlayer.create(this, sg.com.talrobex.paymentapplication.R.raw.err);
    }


    public void initServer(Activity activity) {
        server = new EcrService();
        // Each call makes a fresh server object, initializes it with the activity and only then
        // connects it.
        server.init(activity);
        server.doCommConnect(true);
    }


    public boolean isDebug(Context context) {
        // Tests FLAG_DEBUGGABLE in the application flags; missing application info counts as not
        // debuggable.
        return context.getApplicationInfo() != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Selects the test or production server URLs.
     *
     * @param isTestSelf true for the test servers
     */
    private void setTestServer(boolean isTestSelf) {
        // Within each mode, Constants.isSGServer picks one of the two host families. These
        // assignments overwrite the static Constants fields.
        if (isTestSelf) {  // Testing
            if (!Constants.isSGServer) {
                Constants.BASE_URL           = "https://staging.alpha.example/";
                Constants.WEB_SOCKET_URL     = "wss://staging.alpha.example/websocket?";
            } else {
                Constants.BASE_URL           = "https://staging.beta.example/";
                Constants.WEB_SOCKET_URL     = "wss://staging.beta.example/websocket?";
            }
        } else { // Production
            if (!Constants.isSGServer) {
                Constants.BASE_URL           = "https://prod.alpha.example/";
                Constants.WEB_SOCKET_URL     = "wss://push.alpha.example?";
            } else {
                Constants.BASE_URL           = "https://prod.gamma.example/";
                Constants.WEB_SOCKET_URL     = "wss://prod.gamma.example/websocket?";
            }
        }
        // A backend given as system property "rvm.backend" (host:port; 127.0.0.1:<port> in runs
        // and tests) replaces both addresses.
        String backend = System.getProperty("rvm.backend");
        // Applied after the mode choice, so it wins in either mode. It uses plain http and ws, and
        // an empty value is ignored.
        if (backend != null && !backend.isEmpty()) {
            Constants.BASE_URL           = "http://" + backend + "/";
            Constants.WEB_SOCKET_URL     = "ws://" + backend + "/websocket?";
        }
        Constants.CONFIG_SERVER_URL      = "";
        // The dashboard URL always mirrors the config server URL.
        Constants.DASHBOARD_SERVER_URL   = Constants.CONFIG_SERVER_URL;
        RvmLogger.i("[ClientApplication.setTestServer] base:" + Constants.BASE_URL
            + " configServer:"   + Constants.CONFIG_SERVER_URL
            + " dashboard:"      + Constants.DASHBOARD_SERVER_URL
            + " demo:false");
    }

    private void initConfig() {
        // Each key is written only when missing, so values saved by earlier runs survive restarts.
        if (!SharedPreferencesUtils.contains(getApplicationContext(), "audio_name")) {
            SharedPreferencesUtils.put(getApplicationContext(), "audio_name", "");
        }
        if (!SharedPreferencesUtils.contains(getApplicationContext(), "reboot_count")) {
            SharedPreferencesUtils.put(getApplicationContext(), "reboot_count", 0);
        }
        if (!SharedPreferencesUtils.contains(getApplicationContext(), "init_weight")) {
            SharedPreferencesUtils.put(getApplicationContext(), "init_weight", 0);
        }
    }

    /**
     * 设置websocket全局配置
     */
    private void initWebSocketConfig() {
        // OkHttp pings open sockets every 10 seconds and retries failed connections.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)//允许失败重试
                .pingInterval(10, TimeUnit.SECONDS)
                .build();
        // Set globally on RxWebSocket: logs are tagged webSocket, and a reconnect is tried every
        // 15 seconds.
        Config config = new Config.Builder()
                .setClient(okHttpClient)//全局自定义OkHttpClient
                .setShowLog(true, "webSocket")//是否输出debug日志
                .setReconnectInterval(15, TimeUnit.SECONDS)//重连时间间隔
                .build();
        RxWebSocket.setConfig(config);
    }

    /**
     * The only message handleMessage acts on; it ignores any other what value.
     */
    protected final int MSG_INIT_DATABASE = 1;
    private HandlerThread mHandlerThread;
    private Handler mSubThreadHandler;

    public HandlerThread getMHandlerThread() {
        return mHandlerThread;
    }

    public Handler getMSubThreadHandler() {
        return mSubThreadHandler;
    }

    private void initHandlerThread() {
        mHandlerThread = new HandlerThread("handler_thread");
        // The thread is started before getLooper, which waits until the thread's looper exists.
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mSubThreadHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_INIT_DATABASE) {
                    /* 在子线程初始化数据库 */
                    RvmLogger.i("【INIT DATABASE】 初始化数据库");
                    // Uses the application context, so the database is not tied to any activity.
                    DatabaseUtil.getInstance().setDatabase(getApplicationContext());
                }
            }
        };
    }

    public int getMSG_INIT_DATABASE() {
        return MSG_INIT_DATABASE;
    }
}
