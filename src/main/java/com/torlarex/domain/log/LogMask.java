package com.torlarex.domain.log;

/** Masks credentials before they reach the file/logcat logger. */
public final class LogMask {

  /**
   * Puts back the quoted key and the closing quote around the masked value.
   */
  private static final String REPLACEMENT = "$1***$2";

  private LogMask() {}

  /**
   * This turns a configuration line such as {@code "PaymentEnvironmentSecret":
   * "..."} into one whose secret value is deliberately withheld.
   */
  public static String secrets(String message) {
    // A null message becomes an empty string, so callers can log the result directly.
    if (message == null) {
      return "";
    }
    // Matching is case-insensitive on any quoted key containing secret, password or token, or
    // exactly okRandomizingKey; only the quoted string value is replaced.
    return message.replaceAll(
        "(?i)(\"(?:[A-Za-z0-9_]*(?:secret|password|token)[A-Za-z0-9_]*"
            + "|okRandomizingKey)\"\\s*:\\s*\")[^\"]*(\")",
        REPLACEMENT);
  }
}
