/*
 * Sets up the app process: the static block seeds log-directory system properties when the class
 * loads, and onCreate resolves the current process name. Only for two named processes does it run
 * a fixed startup chain: device context, metrics, log paths and Logback directories, the ANR
 * watchdog, Logger, TF-card handling, the crash handler, the downloader, and removal of the update
 * flag file. Watchdog ANR events reach handleAnr, which copies system trace files into the ANR log
 * directory and logs the error under an ANR transaction tag. Any other process does only the base
 * Application setup.
 */
package caltevex.velrabex.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ch.qos.logback.classic.LoggerContext;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.caltevex.logger.Logger;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;

import eu.velrabex.base.logging.LogPaths;
import eu.velrabex.base.logging.ProcessLogFiles;
import eu.velrabex.base.logging.SystemMetricsService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.strategy.DevContext;
import caltevex.velrabex.base.utils.DeviceSetting;
import caltevex.velrabex.base.utils.CrashHandler;
import caltevex.velrabex.base.utils.FileUtil;

import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class BaseApplication extends Application {

    static {
        // Logback builtin <file> / <sift>: default log dir at log start (before initLogbackPaths).
        System.setProperty("LOG_DIR", Constants.LOGBACK);
        // Set in a static block so the values exist at class load, before onCreate and before any
        // Logback config reads them.
        System.setProperty("TX_LOG_DIR", Constants.LOGBACK_TRX);
        // Per-process log suffix, so each OS process has its own log file.
        System.setProperty("PROC", ProcessLogFiles.suffixForThisProcess());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A null result means the process list was unavailable or had no entry for this pid, and
        // then nothing below runs.
        String processName = getProcessName(this, android.os.Process.myPid());
        if (processName != null) {
            boolean defaultProcess = processName.equals("com.caltevex.velrabex");
            boolean leeschProcess = processName.equals("caltevex.velrabex.assistant");
            // A process with any other name gets only super.onCreate.
            if (defaultProcess || leeschProcess) {
                //Context初始化
                DevContext.initDev(this);
                DeviceSetting.context = this;

                // Start system resource monitor.
                SystemMetricsService.start(this);

                // The app's folder for the log paths (crash diagnostics), then logback dirs before logger init.
                LogPaths.install(Constants.BASE_CACHE_DIR);
                // The directories must exist and the properties be published before Logger.init,
                // because the ANR watchdog and logger both write under them.
                initLogbackPaths();

                // ANR watchdog, installed before Logger.init.
                initAnrWatchdog();

                //日志体系初始化
                Logger.init(Constants.LOGGER);
                org.slf4j.LoggerFactory.getLogger("BaseApplication")
                        .info(Constants.RECORDING_ON_TF_CARD
                                ? "TF card detected - recording storage (logs/video/images): " + Constants.RECORDING_DIR
                                : "No TF card - recording storage on internal storage: " + Constants.RECORDING_DIR);

                // Media listener for TF-card hot-plug, only when recording on the TF card.
                if (Constants.RECORDING_ON_TF_CARD) {
                    // The media receiver is registered only in this branch; without a card at
                    // start, only the async late-mount check runs.
                    registerTfCardMediaReceiver();
                } else {
                    // Catch a TF card that mounts after app start.
                    Constants.detectTfCardLateMountAsync();
                }

                //异常初始化
                CrashHandler.getInstance().init(this);

                //文件下载器
                FileDownloader.setupOnApplicationOnCreate(this)
                        .connectionCreator(new FileDownloadUrlConnection.Creator(new FileDownloadUrlConnection.Configuration()
                                .connectTimeout(30_000) // set connection timeout.
                                .readTimeout(30_000) // set read timeout.
                        ))
                        .commit();

                //清除更新标志
                File file = new File(Constants.UPDATE_CONFIG);
                // The delete result is ignored, so a failed delete leaves the flag file in place
                // for the next start.
                if (file.exists())
                    file.delete();

            }
        }

    }

    /**
     * Create the log dirs and publish them as logback context properties.
     */
    private void initLogbackPaths() {
        // mkdirs returns false when the directory already exists; the result is ignored, so
        // repeated starts are harmless.
        new File(Constants.LOGGER).mkdirs();
        new File(Constants.LOGBACK).mkdirs();
        new File(Constants.LOGBACK_TRX).mkdirs();

        // The cast holds only when SLF4J is bound to Logback Classic; with another binding it
        // throws ClassCastException out of onCreate.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Repeats the static-block values as context properties, so the Logback context resolves
        // them too.
        context.putProperty("LOG_DIR", Constants.LOGBACK);
        context.putProperty("TX_LOG_DIR", Constants.LOGBACK_TRX);
    }

    /**
     * Media listener for TF-card mount and removal events.
     */
    private void registerTfCardMediaReceiver() {
        // Any exception while building or registering the receiver is logged as a warning, so
        // onCreate continues without hot-plug tracking.
        try {
            BroadcastReceiver media = new BroadcastReceiver() {
                @Override
                public void onReceive(android.content.Context context, Intent intent) {
                    String action = intent != null ? intent.getAction() : null;
                    // A null intent or action is ignored.
                    if (action == null) return;
                    // Only MOUNTED triggers a re-probe; every other action in the filter is
                    // treated as the card being gone.
                    if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                        // Card inserted: request a re-probe.
                        FileUtil.requestSdcardReprobe();
                    } else {
                        // REMOVED / UNMOUNTED / EJECT / BAD_REMOVAL: mark the card unavailable.
                        FileUtil.markSdcardUnavailable();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            // Media broadcasts carry file: data URIs, and without this scheme the filter would not
            // match them.
            filter.addDataScheme("file");
            registerReceiver(media, filter);
            org.slf4j.LoggerFactory.getLogger("BaseApplication")
                    .info("TF-card media receiver registered");
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger("BaseApplication")
                    .warn("TF-card media receiver registration failed: " + e);
        }
    }

    /**
     * Start ANR watchdog and route ANR events to the ANR logger.
     */
    private void initAnrWatchdog() {
        new File(Constants.ANR_LOG_DIR).mkdirs();
        // The watchdog reports an ANR when the main thread does not respond within 5000 ms;
        // setIgnoreDebugger(true) makes it report even while a debugger is attached.
        new ANRWatchDog(5000)
                .setIgnoreDebugger(true)
                .setANRListener(this::handleAnr)
                .start();
    }

    /**
     * Runs on the watchdog's thread, not the main thread.
     */
    private void handleAnr(ANRError e) {
        org.slf4j.Logger anr = org.slf4j.LoggerFactory.getLogger("ANR");
        // MDC is thread-local; the finally block removes txId so later logs on this thread are not
        // tagged ANR.
        MDC.put("txId", "ANR");
        try {
            new File(Constants.ANR_LOG_DIR).mkdirs();
            copySystemAnrFiles();
            anr.error("[ANR] Application Not Responding", e);
        } catch (Throwable t) {
            anr.error("[ANR] Failed while handling ANR", t);
        } finally {
            MDC.remove("txId");
        }
    }

    /**
     * Copy system ANR trace candidates into the ANR log dir (best-effort).
     */
    private void copySystemAnrFiles() {
        // When /data/anr is unreadable or absent, listFiles returns null and nothing is copied.
        File srcDir = new File("/data/anr");
        File[] files = srcDir.listFiles();
        if (files == null || files.length == 0) return;

        // All copies from one ANR share one stamp, so traces.txt and anr_x become
        // <stamp>-traces.txt and <stamp>-anr_x and sort together.
        String stamp = new SimpleDateFormat("yyyyMMdd.HHmmssSSS", Locale.getDefault()).format(new Date());
        for (File src : files) {
            if (src == null || !src.isFile()) continue;
            String name = src.getName();
            // Only traces.txt and files starting with anr_ are copied.
            if (!"traces.txt".equals(name) && !name.startsWith("anr_")) continue;
            File dest = new File(Constants.ANR_LOG_DIR, stamp + "-" + name);
            try {
                // A failure on one file does not stop the remaining copies.
                copyFile(src, dest);
            } catch (IOException ignored) {
                // Best-effort copy; failures are ignored.
            }
        }
    }

    private void copyFile(File src, File dest) throws IOException {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1 at end of file.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.flush();
        }
    }

    /**
     * Linear scan over running processes; returns null when the list is null or no entry has this
     * pid.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = manager.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningApps) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return null;
    }
}
