package com.torlarex.domain.hardware;

/** Notified when the zero-weight baseline has been established. */
public interface WeightBaselineListener {

  /**
   * Called once the zero-weight baseline has been set.
   */
  void onBaselineEstablished();
}
