package com.torlarex.domain;

/**
 * Logging indirection for the domain, so domain code does not reference {@code android.util.Log}
 * directly.
 */
public interface Logger {

    /** Debug-level message. */
    void d(String message);

    /** Info-level message. */
    void i(String message);

    /** Warning-level message. */
    void w(String message);

    /** Error-level message without a throwable. */
    void e(String message);

    /** Error-level message with a throwable. */
    void e(String message, Throwable throwable);
}
