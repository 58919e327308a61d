/*
 * Extends java.util.logging.Formatter, so a Handler calls format once per record and writes the
 * returned text as it is.
 */
package com.velneria.timapi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Log formatter writing one line per record: time, level, thread, logger, message; a thrown
 * exception follows with its stack trace.
 */
public class SimpleLineLogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringBuilder line = new StringBuilder();
        // SimpleDateFormat keeps mutable state, so one is made per call rather than shared;
        // Locale.US fixes how the digits and separators are written.
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(record.getMillis())));
        line.append(' ').append(record.getLevel().getName());
        line.append(" [").append(record.getThreadID()).append("] ");
        line.append(record.getLoggerName()).append(": ");
        // formatMessage is the Formatter helper that localizes the message and fills {0}-style
        // parameters before the text is appended.
        line.append(formatMessage(record));
        line.append(System.lineSeparator());
        // The trace comes after the line break, so a record with an exception spans several lines;
        // printStackTrace ends each of its own lines.
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        return line.toString();
    }
}
