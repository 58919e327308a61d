package eu.velrabex.base.logging;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/** Logback converter that prints the current CPU metric, or nothing when it is unknown. */
public class CpuConverter extends ClassicConverter {

    @Override
    public String convert(ILoggingEvent event) {
        // Runs on every logged event that uses this converter, so the metric lookup must stay
        // cheap.
        String cpu = SystemMetrics.getInstance().getCpu();
        // Returns an empty string rather than null so the layout prints nothing for an unknown
        // value.
        return cpu != null ? cpu : "";
    }
}
