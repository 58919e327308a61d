package com.torlarex.domain.payment;

import java.util.function.Supplier;

/**
 * A build's credit terminal bundled with its identity: the {@link #key()} selector together with
 * the {@link PaymentPort} supplier the domain layer talks through.
 */
public interface PaymentTerminals {

  /** The slot for a build without a card device: null key and a null terminal. */
  PaymentTerminals NONE = of(null, () -> null);

  /** The selector; null or blank when no card device is fitted. */
  String key();

  /** The payment port, or null when none is available. */
  PaymentPort terminal();

  /** Whether a card device is fitted, judged on a non-blank {@link #key()}; null-safe. */
  static boolean isFitted(PaymentTerminals terminals) {
    // A null bundle counts as not fitted, just like a null or blank key.
    if (terminals == null) {
      return false;
    }
    String key = terminals.key();
    // Whitespace-only keys count as blank.
    return key != null && !key.trim().isEmpty();
  }

  /** Build the bundle; {@code terminal} is invoked on every {@link #terminal()} read. */
  static PaymentTerminals of(final String key, final Supplier<PaymentPort> terminal) {
    // Nothing is cached: each terminal() call queries the supplier, so it may return a different
    // port each time.
    return new PaymentTerminals() {
      @Override public String key() {
        return key;
      }

      @Override public PaymentPort terminal() {
        // A null supplier is allowed and makes terminal() return null.
        return terminal == null ? null : terminal.get();
      }

      @Override public String toString() {
        // Prints "none" when no device is fitted, so a blank key never appears in the output.
        return PaymentTerminals.isFitted(this) ? key : "none";
      }
    };
  }
}
