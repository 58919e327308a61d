package com.torlarex.domain.hardware;

/** Hardware-free door-state callback. */
public interface DoorListener {
  /**
   * Receives a full DoorState snapshot on each callback, not just the door that changed.
   */
  void onDoors(DoorState state);
}
