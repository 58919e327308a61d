package logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every message is prefixed with "[tag] "; the SLF4J logger is only created by initLogger, so
 * calling a log method first throws NullPointerException.
 */
public class Slf4jTaggedLogger implements TaggedLogger {

    private  Logger logger;

    @Override
    public void initLogger( String tag) {
        logger = LoggerFactory.getLogger(tag);
    }

    @Override
    public void warn(String tag, String param1) {
        String fullName = "[" + tag + "]";
        logger.warn(fullName + " " + param1);
    }

    @Override
    public void warn(String tag, String param1, Throwable throwable) {
        String fullName = "[" + tag + "]";
        logger.error(fullName + " " + param1, param1, throwable);
    }

    @Override
    public void warn(String tag, String param1, Object... param2) {
        String fullName = "[" + tag + "]";
        logger.warn(fullName + " " + param1, param2);
    }

    @Override
    public void debug(String tag, String param) {
        String fullName = "[" + tag + "]";
        logger.debug(fullName + " " + param);
    }

    @Override
    public void debug(String tag, String param1, Object... param2) {
        String fullName = "[" + tag + "]";
        logger.debug(fullName + " " + param1, param2);
    }

    @Override
    public void info(String tag, String param) {
        String fullName = "[" + tag + "]";
        logger.info(fullName + " " + param);
    }

    @Override
    public void info(String tag, String param, Object... args) {
        String fullName = "[" + tag + "]";
        logger.info(fullName + " " + param, args);
    }

    @Override
    public void error(String tag, String param1, Object... param2) {
        String fullName = "[" + tag + "]";
        logger.error(fullName + " " + param1, param2);
    }
}
