/*
 * Mutable snapshot of a compress motor's reported state: run state, travel, alert flags, battery
 * voltage, spin direction and speed, dwell time, start-point sensing time, hardware and software
 * versions, and lock motor state. Every field is a plain int that the setters store without range
 * checks, so units and encodings must come from whoever fills the object.
 */
package com.caltevex.yyyiotlib.entity;

public class CompressMotorStateEntity {
    /**
     * These fields start at 0, so a freshly built object reads as stopped with zero values until a
     * report is copied in.
     */
    private int runState = 0;//运行状态
    private int travelDistance = 0;//行程
    private int alertFlag = 0;//报警信息
    private int batteryVoltage = 0;//电池电压
    private int spinDirection = 0;//旋转方向
    private int spinSpeed = 0;//旋转速度
    private int residenceTime = 0;//停留时间
    private int maximumTravelTime = 0;//行程起点净感应时间
    private int hardwareVer = 0;//硬件版本
    private int softwareVer = 0;//软件版本
    /**
     * Starts at -1 unlike the other fields, so a new object shows the lock motor state as not yet
     * reported rather than as state 0.
     */
    private int lockStatus = -1;//锁电机状态

    public int getRunState() {
        return runState;
    }

    public void setRunState(int runState) {
        this.runState = runState;
    }

    public int getTravelDistance() {
        return travelDistance;
    }

    public void setTravelDistance(int travelDistance) {
        this.travelDistance = travelDistance;
    }

    public int getAlertFlag() {
        return alertFlag;
    }

    public void setAlertFlag(int alertFlag) {
        this.alertFlag = alertFlag;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(int batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public int getSpinDirection() {
        return spinDirection;
    }

    public void setSpinDirection(int spinDirection) {
        this.spinDirection = spinDirection;
    }

    public int getSpinSpeed() {
        return spinSpeed;
    }

    public void setSpinSpeed(int spinSpeed) {
        this.spinSpeed = spinSpeed;
    }

    public int getResidenceTime() {
        return residenceTime;
    }

    public void setResidenceTime(int residenceTime) {
        this.residenceTime = residenceTime;
    }

    public int getMaximumTravelTime() {
        return maximumTravelTime;
    }

    public void setMaximumTravelTime(int maximumTravelTime) {
        this.maximumTravelTime = maximumTravelTime;
    }

    public int getHardwareVer() {
        return hardwareVer;
    }

    public void setHardwareVer(int hardwareVer) {
        this.hardwareVer = hardwareVer;
    }

    public int getSoftwareVer() {
        return softwareVer;
    }

    public void setSoftwareVer(int softwareVer) {
        this.softwareVer = softwareVer;
    }

    public int getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    /**
     * Concatenates name=value pairs in declaration order from runState through softwareVer. For
     * example, runState 1 and softwareVer 3, with the rest left at 0, print as
     * CompressMotorStateEntity{runState=1, travelDistance=0, ..., softwareVer=3}.
     */
    @Override
    public String toString() {
        return "CompressMotorStateEntity{" +
                "runState=" + runState +
                ", travelDistance=" + travelDistance +
                ", alertFlag=" + alertFlag +
                ", batteryVoltage=" + batteryVoltage +
                ", spinDirection=" + spinDirection +
                ", spinSpeed=" + spinSpeed +
                ", residenceTime=" + residenceTime +
                ", maximumTravelTime=" + maximumTravelTime +
                ", hardwareVer=" + hardwareVer +
                ", softwareVer=" + softwareVer +
                '}';
    }
}
