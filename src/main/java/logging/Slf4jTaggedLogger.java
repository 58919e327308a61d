/*
 * Implements TaggedLogger on top of SLF4J: initLogger binds one named SLF4J logger, and every
 * level method puts the tag in square brackets before the message and then delegates, so tag "Net"
 * with message "x={}" becomes "[Net] x={}", with any args filling the {} placeholders. initLogger
 * must run first, because the logger field stays null until then and any earlier log call throws
 * NullPointerException.
 */
package logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Slf4jTaggedLogger implements TaggedLogger {

    /**
     * Set only by initLogger; the tag given there names the SLF4J logger, while the tag passed on
     * each call only changes the message text.
     */
    private  Logger logger;

    @Override
    public void initLogger( String tag) {
        logger = LoggerFactory.getLogger(tag);
    }

    @Override
    public void warn(String tag, String message) {
        String fullName = "[" + tag + "]";
        logger.warn(fullName + " " + message);
    }

    @Override
    public void warn(String tag, String message, Throwable throwable) {
        String fullName = "[" + tag + "]";
        logger.error(fullName + " " + message, message, throwable);
    }

    @Override
    public void warn(String tag, String message, Object... args) {
        String fullName = "[" + tag + "]";
        logger.warn(fullName + " " + message, args);
    }

    @Override
    public void debug(String tag, String message) {
        String fullName = "[" + tag + "]";
        logger.debug(fullName + " " + message);
    }

    @Override
    public void debug(String tag, String message, Object... args) {
        String fullName = "[" + tag + "]";
        logger.debug(fullName + " " + message, args);
    }

    @Override
    public void info(String tag, String message) {
        String fullName = "[" + tag + "]";
        logger.info(fullName + " " + message);
    }

    @Override
    public void info(String tag, String message, Object... args) {
        String fullName = "[" + tag + "]";
        logger.info(fullName + " " + message, args);
    }

    @Override
    public void error(String tag, String message, Object... args) {
        String fullName = "[" + tag + "]";
        logger.error(fullName + " " + message, args);
    }
}
