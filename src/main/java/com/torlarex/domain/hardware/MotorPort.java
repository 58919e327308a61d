package com.torlarex.domain.hardware;

/**
 * Outward electrical-board command port used by the transaction pipeline; {@code domain/} does not
 * see the serial transport or command bytes.
 */
public interface MotorPort {

  /**
   * Every command returns a boolean, presumably whether it was sent or accepted.
   */
  boolean setCompactorAction(int direction);

  boolean setConveyorAction(int conveyorPosition);

  boolean setSorterAction(int action);

  boolean sorterConfirmZeroPosition();

  boolean resetServoFault();

  boolean sendHeartbeat();

  /**
   * This overload takes a direction plus a flag for reversing together with the compactor.
   */
  boolean setConveyorAction(int direction, boolean reverseWithCompactor);
}
