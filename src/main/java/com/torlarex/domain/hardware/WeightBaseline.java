package com.torlarex.domain.hardware;

/** Process-global holder for the zero-weight baseline listener (no-op default). */
public final class WeightBaseline {

  /** The no-op default until {@link #set} installs a real listener. */
  private static volatile WeightBaselineListener LISTENER = () -> {};

  /**
   * Static-only holder; never instantiated.
   */
  private WeightBaseline() {}

  /** Install the weight-baseline listener; {@code null} is ignored. */
  public static void set(WeightBaselineListener listener) {
    // Ignoring null keeps get() from ever returning null.
    if (listener != null) {
      LISTENER = listener;
    }
  }

  /** The active listener. */
  public static WeightBaselineListener get() {
    return LISTENER;
  }
}
