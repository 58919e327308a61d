/*
 * Writes log messages to the local RvmLogger file and, for the info, warn, debug and error
 * families, also queues an audit-log upload through L88ThrHttpMethods. The short-named methods (i,
 * w, d, e) and verbose only write locally. The long-named ones go through logAsync, which writes
 * the file first and then submits the upload, passing uploadRemote along rather than deciding with
 * it. Uploads run on one daemon thread in submission order.
 */
package com.caltevex.velrabex.handler.logic;

import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;

import eu.velrabex.base.logging.RvmLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 安全审计中心：统一日志上传与输出处理类
 * 核心特性：
 * 1. 文件日志（RvmLogger）立即写入，确保异常时本地数据不丢失
 * 2. 第三方远程上传（sendAuditLog）异步执行，避免阻塞主业务
 */
public class LogHandler {

    // 异步日志任务线程池：
    private static final ExecutorService logExecutor = new ThreadPoolExecutor(
            1, 1, 0L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(200),
            new ThreadFactory() {
                // Numbers the threads starting from 1. With one core thread and one maximum
                // thread, only a replacement thread would get a higher number.
                private final AtomicInteger count = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "log-handler-thread-" + count.getAndIncrement());
                    // Daemon threads do not keep the JVM alive, so uploads still queued when the
                    // program exits are lost.
                    t.setDaemon(true);
                    return t;
                }
            }, new ThreadPoolExecutor.DiscardOldestPolicy()
    );

    // 日志级别：INFO
    public static void i(String message) {
        RvmLogger.i(message);
    }

    /**
     * The one-argument forms pass uploadRemote=false but still queue a sendAuditLog call; the flag
     * only travels on as a parameter.
     */
    public static void info(String message) {
        info(message, false);
    }

    public static void info(String message, boolean uploadRemote) {
        logAsync("info", message, uploadRemote);
    }

    // 日志级别：WARN
    public static void w(String message) {
        RvmLogger.w(message);
    }

    public static void warn(String message) {
        warn(message, false);
    }

    public static void warn(String message, boolean uploadRemote) {
        logAsync("warn", message, uploadRemote);
    }
    // 测试日志
    public static void junitLog(String message) {
        RvmLogger.d(String.valueOf(message));
    }

    // 日志级别：DEBUG
    public static void d(String message) {
        RvmLogger.d(message);
    }

    /**
     * 日志级别：VERBOSE (详尽)
     * 只有当 ThrMachineInfo.isVerboseLoggingEnabled 为 true 时才会真正写入文件
     */
    public static void verbose(String message) {
        // The flag is read on each call rather than cached here.
        if (ThrMachineInfo.isVerboseLoggingEnabled) {
            RvmLogger.d(message); // 复用 d 级别输出，但多了一层开关
        }
    }

    public static void debug(String message) {
        debug(message, false);
    }

    public static void debug(String message, boolean uploadRemote) {
        logAsync("debug", message, uploadRemote);
    }

    // 日志级别：ERROR
    public static void e(String message) {
        RvmLogger.e(message);
    }

    public static void e(String message, Exception e) {
        RvmLogger.e(message, e);
    }

    public static void error(String message) {
        error(message, false);
    }

    public static void error(String message, boolean uploadRemote) {
        logAsync("error", message, uploadRemote);
    }

    /**
     * 核心调度：
     * 1. 立即输出至 RvmLogger 文件系统（同步执行）
     * 2. 异步提交远程审计日志请求，uploadRemote 标志一并传入
     */
    private static void logAsync(String level, String message, boolean uploadRemote) {
        // Every Throwable is caught, so a logging failure, including a rejected submission, never
        // reaches the caller.
        try {
            // 首先立即写入 RvmLogger 文件（保证断电或异常不丢失）
            writeLocalLog(level, message);

            // 触发异步非阻塞的远程 API 请求
            logExecutor.execute(() -> {
                // Swallowing Throwable keeps a failing upload from killing the only worker thread.
                // With a 200-slot queue and DiscardOldestPolicy, a backlog drops the oldest
                // pending upload instead of blocking the caller.
                try {
                    L88ThrHttpMethods.getInstance().sendAuditLog(level, message, uploadRemote);
                } catch (Throwable ignore) {
                }
            });
        } catch (Throwable e) {
            // 极端防护：出错时再尝试写一次本地日志，不能让日志模块因为任何异常导致调用方崩溃
            try {
                writeLocalLog(level, message);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * 真正写本地文件
     */
    private static void writeLocalLog(String level, String message) {
        // Level matching is exact and case-sensitive; any other string, including "info", falls
        // through to RvmLogger.i.
        if ("warn".equals(level)) {
            RvmLogger.w(message);
        } else if ("error".equals(level)) {
            RvmLogger.e(message);
        } else if ("debug".equals(level)) {
            RvmLogger.d(message);
        } else {
            RvmLogger.i(message);
        }
    }

}
