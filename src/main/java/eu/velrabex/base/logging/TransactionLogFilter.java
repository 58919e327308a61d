/*
 * Filters events by the txId key of the MDC. A missing or empty txId means DENY, which drops the
 * event. Any other value returns NEUTRAL, so the next filter or the appender still decides.
 */
package eu.velrabex.base.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * Logback filter (assets/logback.xml) that lets through only the lines logged inside a
 * transaction, i.e. with an MDC txId.
 */
public class TransactionLogFilter extends Filter<ILoggingEvent> {

    @Override
    public FilterReply decide(ILoggingEvent event) {
        String txId = event.getMDCPropertyMap().get("txId");
        return txId == null || txId.isEmpty() ? FilterReply.DENY : FilterReply.NEUTRAL;
    }
}
