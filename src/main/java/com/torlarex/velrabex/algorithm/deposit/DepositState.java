/*
 * Names the deposit states: IDLE, then a wait for each sensor, measurement, door, verdict or
 * return step.
 */
package com.torlarex.velrabex.algorithm.deposit;

public enum DepositState {

    IDLE,
    WAIT_BARCODE,
    WAIT_ENTRY,
    WAIT_EYE2,
    WAIT_EYE3,
    WAIT_EYE4,
    WAIT_BARCODE_RESOLVED,
    WAIT_WEIGHT,
    WAIT_SIZE,
    WAIT_VISION,
    WAIT_METAL,
    WAIT_PASS_DOOR,
    WAIT_DOOR_CLEAR,
    WAIT_FRAUD_VERDICT,
    WAIT_RETURN,
    WAIT_FLAP_CLOSED
}
