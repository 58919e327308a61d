/*
 * Static logging facade that formats each message and forwards it to one slf4j logger named "RVM".
 * Callers keep short Android-style methods (d, i, w, e, v, wtf), and the slf4j binding decides
 * where the output goes. Setting the log root path is delegated to LoggerConfig.
 */
package com.caltevex.logger;

import org.slf4j.LoggerFactory;

/**
 * 门面式 Logger：业务代码继续用 {@code Logger.i(...)} / {@code Logger.e(e, ...)}，底层经
 * {@link org.slf4j.Logger} 输出。
 */
public final class Logger {

    /**
     * Level numbers for log(int, ...), matching the android.util.Log priority values; ASSERT and
     * any unknown number fall into the error branch.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    /**
     * Holder class: the slf4j logger is created when log() first reads RVM, and JVM class
     * initialisation makes that one-time creation thread-safe.
     */
    private static final class LazyLog {
        static final org.slf4j.Logger RVM = LoggerFactory.getLogger("RVM");
    }

    private Logger() {
    }

    private static org.slf4j.Logger log() {
        return LazyLog.RVM;
    }

    /**
     * Formats defensively. A null message gives "", and no args returns the text untouched so a
     * literal % survives. A bad pattern falls back to the raw text: fmt("%d items", "x") throws
     * inside String.format and returns "%d items".
     */
    private static String fmt(String message, Object... args) {
        if (message == null) {
            return "";
        }
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (RuntimeException ignored) {
            return message;
        }
    }

    /** Debug 级别日志 */
    public static void d(String message, Object... args) {
        log().debug(fmt(message, args));
    }

    public static void d(Object object) {
        log().debug(String.valueOf(object));
    }

    public static void i(String message, Object... args) {
        log().info(fmt(message, args));
    }

    public static void w(String message, Object... args) {
        log().warn(fmt(message, args));
    }

    public static void v(String message, Object... args) {
        log().trace(fmt(message, args));
    }

    public static void e(String message, Object... args) {
        log().error(fmt(message, args));
    }

    public static void e(Throwable throwable, String message, Object... args) {
        log().error(fmt(message, args), throwable);
    }

    public static void wtf(String message, Object... args) {
        log().error(fmt(message, args));
    }

    public static void json(String json) {
        log().debug(json);
    }

    public static void xml(String xml) {
        log().debug(xml);
    }

    public static void other(String msg, String message, Object... args) {
        log().info(fmt(message, args));
    }

    public static void log(int level, String tag, String message, Throwable throwable) {
        // The tag becomes a prefix and the message is not passed through fmt. For example,
        // log(WARN, "Net", "down", null) emits "[Net] down" at warn level with no throwable.
        String full = tag != null ? "[" + tag + "] " + message : message;
        switch (level) {
            case VERBOSE:
                log().trace(full, throwable);
                break;
            case DEBUG:
                log().debug(full, throwable);
                break;
            case INFO:
                log().info(full, throwable);
                break;
            case WARN:
                log().warn(full, throwable);
                break;
            case ERROR:
            default:
                log().error(full, throwable);
                break;
        }
    }

    /**
     * 初始化日志根目录（对应 {@link LoggerConfig#setLogRootPath(String)}）。
     */
    public static void init(String logRootPath) {
        LoggerConfig.setLogRootPath(logRootPath);
    }

    public static void clearLogAdapters() {
    }

    public static void setOrderLogMode(boolean mode, String orderType) {
    }

}
