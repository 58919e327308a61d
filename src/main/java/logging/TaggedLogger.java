/*
 * Declares a logging contract in which initLogger sets up the logger once, then each level method
 * takes a tag shown with the message, and the Object... overloads pass args on for placeholder
 * formatting.
 */
package logging;

public interface TaggedLogger {
    public void initLogger(String tag);
    public void warn(String tag, String message);
    public void warn(String tag, String message, Throwable throwable);
    public void warn(String tag, String message, Object... args);
    public void debug(String tag, String message);
    public void debug(String tag, String message, Object... args);
    public void info(String tag, String message);
    public void info(String tag, String message, Object... args);
    public void error(String tag, String message, Object... args);
}
