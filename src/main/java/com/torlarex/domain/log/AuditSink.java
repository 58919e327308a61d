/*
 * Single-method sink taking a log type, a file name, a write-to-file flag and a message.
 */
package com.torlarex.domain.log;

public interface AuditSink {

  void addLog(String type, String fileName, boolean printToFile, String message);
}
