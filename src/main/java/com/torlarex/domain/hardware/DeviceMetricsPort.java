package com.torlarex.domain.hardware;

/**
 * Outward device-metrics port (dependency inversion). {@code domain} depends on this interface and
 * the implementation is installed via {@link DeviceMetrics#set}.
 */
public interface DeviceMetricsPort {

  /** Whole-system CPU load, or {@code Double.NaN} when unknown. */
  double getCpuUsage();

  /** Whole-system memory utilization, or {@code Double.NaN} when unknown. */
  double getMemoryUsage();

  /** This process's CPU load, or {@code Double.NaN} when unknown. */
  double getProcessCpuUsage();

  /** The NPU usage reading, or {@code null} when it can't be read. */
  String getNpuUsage();
}
