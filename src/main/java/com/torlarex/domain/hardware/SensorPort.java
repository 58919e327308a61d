package com.torlarex.domain.hardware;

/**
 * Outward electrical-board sensor/device command port used by the transaction pipeline; {@code domain/}
 * does not see protocol frames.
 */
public interface SensorPort {

  /**
   * Separate request methods exist, so these getters may return the last value received rather
   * than reading fresh.
   */
  int getCurrentWeightGrams();

  int getDistanceLeftMm();

  int getDistanceRightMm();

  boolean isWeightStatus();

  /** Register/replace the hardware-free door-status observer. */
  void setDoorListener(DoorListener listener);

  /**
   * Registers the observer that receives LightBarrierState snapshots.
   */
  void setLightBarrierListener(LightBarrierListener listener);

  int getMetalFrequency();

  boolean isLowerDoorClosed();

  boolean isLowerDoorLocked();

  boolean isUpperDoorClosed();

  boolean isUpperDoorLocked();

  boolean isLightSensor1Active();

  boolean isLightSensor2Active();

  boolean isLightSensor3Active();

  boolean isLightSensor4Active();

  /** Activation count for light sensor E1\u2013E4. */
  int getLightSensorActivationCount(int sensorNumber);

  boolean isBackDoorStatus();

  boolean isDistanceLeftStatus();

  boolean isDistanceRightStatus();

  boolean isCompactorPlaced();

  /**
   * Asks the board for a new weight reading; it returns nothing.
   */
  void requestWeight();

  void requestDistance();
}
