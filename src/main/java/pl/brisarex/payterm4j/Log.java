/*
 * Thin wrapper that maps info, warning and error to the java.util.logging levels INFO, WARNING and
 * SEVERE.
 */
package pl.brisarex.payterm4j;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SDK's logger: one java.util.logging logger per class, named after the class, so every SDK
 * record is a child of "pl.brisarex.payterm4j".
 */
class Log {

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    /**
     * Each call makes a new wrapper. Logger.getLogger returns the same logger for the same class
     * name, so wrappers for one class share their level and handlers.
     */
    public static Log of(Class<?> cls) {
        return new Log(Logger.getLogger(cls.getName()));
    }

    public void info(String message) {
        logger.log(Level.INFO, message);
    }

    public void warning(String message) {
        logger.log(Level.WARNING, message);
    }

    public void error(String message, Throwable thrown) {
        logger.log(Level.SEVERE, message, thrown);
    }

}
