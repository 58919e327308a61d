package com.torlarex.domain.hardware;

/** Process-global accessor for the root-shell capability (no-op default). */
public final class RootShell {

  /** The no-op default: {@code -1} (error) for every command until {@link #set} installs a real port. */
  private static volatile RootShellPort PORT = command -> -1;

  /**
   * Static-only holder; never instantiated.
   */
  private RootShell() {}

  /** Install the root-shell adapter; {@code null} is ignored. */
  public static void set(RootShellPort port) {
    // A null port is ignored, so the -1 default or the last installed port stays active.
    if (port != null) {
      PORT = port;
    }
  }

  /** The active port ({@code -1} no-op default until {@link #set} is called). */
  public static RootShellPort get() {
    // Callers should fetch the port on each use, because a later set can replace it.
    return PORT;
  }
}
