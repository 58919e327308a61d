/*
 * Declares the operations for the machine's drive hardware: the compactor, conveyor and sorter
 * units, their servos and alarms, a PLC check, a Modbus TCP link with heartbeat, and zeroing the
 * weight reading. Implementations choose the transport and encode the action and status integers.
 */
package com.caltevex.velrabex.handler;

public interface IL88Motor {

    int getCompactorServoFaultCode();

    int getCompactorPhaseCurrent();

    int getCompactorSoftFaultCode();

    boolean checkPLC();

    boolean checkPLCWK();

    void initModbusTcp();

    boolean getHeartbeatFromTcp();

    boolean sendHeartbeatToTcp();

    boolean getConveyorSpeed();

    float getConveyorCurrentSpeed();

    boolean setActionForCompactor(int action);

    int getCompactorRunStatus();

    int getConveyorRunStatus();

    int getConveyorUnitSoftCode();

    boolean getSorterPhaseCurrent();

    int getSorterSoftFaultCode();

    int getSorterServoFaultCode();

    boolean checkIsOccurServo1Fault();

    boolean checkIsOccurServo2Fault();

    boolean checkIsOccurServoFault();

    boolean resetServoFault();

    boolean clearSorterAlarm();

    boolean clearCompactorAlarm();

    boolean disabledServo(boolean disabled);

    boolean closeServoPower(boolean open);

    /**
     * Takes a variable number of speeds, so callers may pass none, one or several values.
     */
    boolean setConveyorSpeed(float... speed);

    boolean setActionForSorter(int action);

    boolean setActionForConveyorUnit(int action);

    boolean setActionForSorterToConfirmZeroPosition();

    boolean checkIsSorterResetFinish();

    int getSorterRunStatus();

    int getSorterResetStatus();

    boolean closeSocket(boolean open, int ch);

    boolean setWeightZero();


}
