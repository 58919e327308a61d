/*
 * Creates the four shared TaggedLogger instances once, when AppLog is first loaded. Every caller
 * then uses the same object for a given channel.
 */
package logging;

/**
 * The printer SDK's loggers: "general" and "main" for the transports' progress, "data" for the
 * bytes on the line, "logger" for JALDAZA_2. Each writes through SLF4J under its own name.
 */
public final class AppLog {

    public static final TaggedLogger general = create("printer.general");
    public static final TaggedLogger main = create("printer.main");
    public static final TaggedLogger data = create("printer.data");
    public static final TaggedLogger logger = create("printer.sdk");

    private AppLog() {
    }

    /**
     * Each logger gets initLogger with its name right after construction, before any caller can
     * reach it through the static field.
     */
    private static TaggedLogger create(String name) {
        TaggedLogger taggedLogger = new Slf4jTaggedLogger();
        taggedLogger.initLogger(name);
        return taggedLogger;
    }
}
