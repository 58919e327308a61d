package com.torlarex.domain.hardware;

/** Process-global accessor for the device CPU/memory metrics. */
public final class DeviceMetrics {

  /** The no-op default: every read returns "unknown" until {@link #set} installs the real port. */
  private static volatile DeviceMetricsPort PORT = new DeviceMetricsPort() {
    // Each metric reads as NaN rather than zero, so callers can tell "unknown" from an idle
    // reading.
    @Override public double getCpuUsage() { return Double.NaN; }
    @Override public double getMemoryUsage() { return Double.NaN; }
    @Override public double getProcessCpuUsage() { return Double.NaN; }
    @Override public String getNpuUsage() { return null; }
  };

  /**
   * Static-only holder; never instantiated.
   */
  private DeviceMetrics() {}

  /** Install the device-metrics adapter; {@code null} is ignored. */
  public static void set(DeviceMetricsPort port) { if (port != null) PORT = port; }

  /** The active port; reads are unknown until {@link #set} is called. */
  public static DeviceMetricsPort get() { return PORT; }
}
