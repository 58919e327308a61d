package logging;

/**
 * Each call passes its own tag, so one logger can prefix lines with different tags; initLogger
 * must run before any other method.
 */
public interface TaggedLogger {
    public void initLogger(String tag);
    public void warn(String tag, String param1);
    public void warn(String tag, String param1, Throwable throwable);
    public void warn(String tag, String param1, Object... param2);
    public void debug(String tag, String param1);
    public void debug(String tag, String param1, Object... param2);
    public void info(String tag, String param1);
    public void info(String tag, String param1, Object... param2);
    public void error(String tag, String param1, Object... param2);
}
