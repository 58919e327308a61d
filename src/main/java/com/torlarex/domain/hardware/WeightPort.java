package com.torlarex.domain.hardware;

/**
 * Outward weight-board port (dependency inversion). {@code domain} depends on this interface; it
 * carries no infra types.
 */
public interface WeightPort {

  /** Start reading the weight board. */
  void startMeasurement();

  void stop();

  /**
   * Declared separately from stop(), so the two calls are not interchangeable.
   */
  void stopMonitoring();

  boolean isRunning();

  int getRealWeight();
}
