/*
 * Captures six door and compactor flags once in public final fields, so a DoorListener that
 * receives it sees a value that cannot change afterwards.
 */
package com.torlarex.domain.hardware;

/** Immutable snapshot of the door states. */
public final class DoorState {

  public final boolean upperClosed;
  public final boolean upperLocked;
  public final boolean lowerClosed;
  public final boolean lowerLocked;
  public final boolean backClosed;
  public final boolean compactorPlaced;

  /**
   * Every parameter is a boolean, so callers must pass them in exactly this order, because a
   * swapped pair still compiles.
   */
  public DoorState(boolean upperClosed,
                   boolean upperLocked,
                   boolean lowerClosed,
                   boolean lowerLocked,
                   boolean backClosed,
                   boolean compactorPlaced) {
    this.upperClosed = upperClosed;
    this.upperLocked = upperLocked;
    this.lowerClosed = lowerClosed;
    this.lowerLocked = lowerLocked;
    this.backClosed = backClosed;
    this.compactorPlaced = compactorPlaced;
  }
}
