/*
 * Holds one snapshot of a bin unit's peripheral state: doors, locks, bin and compactor placement,
 * distance and weight sensors, feed-hole status, and the light sensors of the left and right feed
 * openings. Most fields are plain flags with getters and setters. The four left light sensors are
 * the exception: markLightSensorActivated updates each flag and also counts how often it switches
 * from off to on. Those counts last for the object's lifetime and can be carried forward with
 * copy, which clones only the left sensor flags and counters.
 */
package com.caltevex.yyyiotlib.entity;

/**
 * Bin状态
 * <p>
 * 进料口光感、上下门、bin归位、压缩机归位、距离传感器、重量传感器、进料口及后门的状态
 */
public class PeripheralStatusEntity {
    /**
     * Boxed, so it stays null until setNumber is called; neither copy nor toString carries it.
     */
    private Integer number;
    /**
     * Boxed like number, so it is null until set, and it is also left out by copy and toString.
     */
    private Long timestamp;
    //后门状态
    private boolean backDoorStatus;

    //左进料口光感1激活状态
    private boolean isLightSensor1Activated;

    //左进料口光感2激活状态
    private boolean isLightSensor2Activated;

    //左进料口光感3激活状态
    private boolean isLightSensor3Activated;

    //左进料口光感4激活状态
    private boolean isLightSensor4Activated;

    //左进料口光感1激活计数器
    private int lightSensor1ActivationCount;
    //左进料口光感2激活计数器
    private int lightSensor2ActivationCount;
    //左进料口光感3激活计数器
    private int lightSensor3ActivationCount;
    //左进料口光感4激活计数器
    private int lightSensor4ActivationCount;

    //上门关闭状态
    private boolean isUpperDoorClosed;
    //下门关闭状态
    private boolean isLowerDoorClosed;
    //左bin是否归位
    private boolean isLeftBinPlaced;
    //右bin是否归位
    private boolean isRightBinPlaced;
    //压缩机是否归位
    private boolean isCompactorPlaced;
    //上门锁住状态
    private boolean isUpperDoorLocked;
    //下门锁住状态
    private boolean isLowerDoorLocked;
    //左bin距离传感器状态
    private boolean distanceLeftStatus;
    //右bin距离传感器状态
    private boolean distanceRightStatus;
    //重量传感器状态
    private boolean weightStatus;
    //左进料口状态
    private int leftHoleStatus;
    //右进料口状态
    private int rightHoleStatus;


    //右进料口光感激活状态
    private boolean isLightSensor1ActivatedR;
    /**
     * Right-side flags 2 to 4 have no counters, and markLightSensorActivated never changes any
     * right-side flag, so they change only through their own setters.
     */
    private boolean isLightSensor2ActivatedR;
    private boolean isLightSensor3ActivatedR;
    private boolean isLightSensor4ActivatedR;

    //右侧重量传感器状态
    private boolean weightStatusR;

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isBackDoorStatus() {
        return backDoorStatus;
    }

    public void setBackDoorStatus(boolean backDoorStatus) {
        this.backDoorStatus = backDoorStatus;
    }

    public boolean isLightSensor1Activated() {
        return isLightSensor1Activated;
    }

    /**
     * Writes the flag directly and leaves lightSensor1ActivationCount alone, so setting true here
     * also makes a later markLightSensorActivated(1, true) see the sensor as already on and skip
     * counting; the same holds for sensors 2 to 4.
     */
    public void setLightSensor1Activated(boolean lightSensor1Activated) {
        isLightSensor1Activated = lightSensor1Activated;
    }

    public boolean isLightSensor2Activated() {
        return isLightSensor2Activated;
    }

    public void setLightSensor2Activated(boolean lightSensor2Activated) {
        isLightSensor2Activated = lightSensor2Activated;
    }

    public boolean isLightSensor3Activated() {
        return isLightSensor3Activated;
    }

    public void setLightSensor3Activated(boolean lightSensor3Activated) {
        isLightSensor3Activated = lightSensor3Activated;
    }

    public boolean isLightSensor4Activated() {
        return isLightSensor4Activated;
    }

    public void setLightSensor4Activated(boolean lightSensor4Activated) {
        isLightSensor4Activated = lightSensor4Activated;
    }

    // Method to mark the light sensor as activated and increment the count if it was not activated before
    public void markLightSensorActivated(int sensorIndex, boolean activated) {
        // Only indexes 1 to 4 match a case; any other index falls through the switch and changes
        // nothing. Example for sensor 1, starting off: calls with true, true, false, true leave
        // the count at 2, because only the first and last calls are off-to-on transitions.
        switch (sensorIndex) {
            case 1:
                // Counts only a rising edge: a repeated true while already on, or any false,
                // leaves the counter unchanged.
                if (activated && !isLightSensor1Activated) {
                    lightSensor1ActivationCount++;
                }
                // The flag is assigned after the check on purpose, since the check must read the
                // previous state; with the two steps swapped the counter would never increase.
                isLightSensor1Activated = activated;
                break;
            case 2:
                if (activated && !isLightSensor2Activated) {
                    lightSensor2ActivationCount++;
                }
                isLightSensor2Activated = activated;
                break;
            case 3:
                if (activated && !isLightSensor3Activated) {
                    lightSensor3ActivationCount++;
                }
                isLightSensor3Activated = activated;
                break;
            case 4:
                if (activated && !isLightSensor4Activated) {
                    lightSensor4ActivationCount++;
                }
                isLightSensor4Activated = activated;
                break;
        }
    }


    // Getters for the activation count
    public int getLightSensor1ActivationCount() {
        // Counters have no setter or reset and only grow through markLightSensorActivated; after
        // Integer.MAX_VALUE rising edges the int wraps to a negative value.
        return lightSensor1ActivationCount;
    }

    public int getLightSensor2ActivationCount() {
        return lightSensor2ActivationCount;
    }

    public int getLightSensor3ActivationCount() {
        return lightSensor3ActivationCount;
    }

    public int getLightSensor4ActivationCount() {
        return lightSensor4ActivationCount;
    }

    public boolean isUpperDoorClosed() {
        return isUpperDoorClosed;
    }

    public void setUpperDoorClosed(boolean upperDoorClosed) {
        isUpperDoorClosed = upperDoorClosed;
    }

    public boolean isLowerDoorClosed() {
        return isLowerDoorClosed;
    }

    public void setLowerDoorClosed(boolean lowerDoorClosed) {
        isLowerDoorClosed = lowerDoorClosed;
    }

    public boolean isLeftBinPlaced() {
        return isLeftBinPlaced;
    }

    public void setLeftBinPlaced(boolean leftBinPlaced) {
        isLeftBinPlaced = leftBinPlaced;
    }

    public boolean isRightBinPlaced() {
        return isRightBinPlaced;
    }

    public void setRightBinPlaced(boolean rightBinPlaced) {
        isRightBinPlaced = rightBinPlaced;
    }

    public boolean isCompactorPlaced() {
        return isCompactorPlaced;
    }

    public void setCompactorPlaced(boolean compactorPlaced) {
        isCompactorPlaced = compactorPlaced;
    }

    public boolean isUpperDoorLocked() {
        return isUpperDoorLocked;
    }

    public void setUpperDoorLocked(boolean upperDoorLocked) {
        isUpperDoorLocked = upperDoorLocked;
    }

    public boolean isLowerDoorLocked() {
        return isLowerDoorLocked;
    }

    public void setLowerDoorLocked(boolean lowerDoorLocked) {
        isLowerDoorLocked = lowerDoorLocked;
    }

    public boolean isDistanceLeftStatus() {
        return distanceLeftStatus;
    }

    public void setDistanceLeftStatus(boolean distanceLeftStatus) {
        this.distanceLeftStatus = distanceLeftStatus;
    }

    public boolean isDistanceRightStatus() {
        return distanceRightStatus;
    }

    public void setDistanceRightStatus(boolean distanceRightStatus) {
        this.distanceRightStatus = distanceRightStatus;
    }

    public boolean isWeightStatus() {
        return weightStatus;
    }

    public void setWeightStatus(boolean weightStatus) {
        this.weightStatus = weightStatus;
    }

    public int getLeftHoleStatus() {
        return leftHoleStatus;
    }

    public void setLeftHoleStatus(int leftHoleStatus) {
        this.leftHoleStatus = leftHoleStatus;
    }

    public int getRightHoleStatus() {
        return rightHoleStatus;
    }

    public void setRightHoleStatus(int rightHoleStatus) {
        this.rightHoleStatus = rightHoleStatus;
    }

    public boolean isLightSensor1ActivatedR() {
        return isLightSensor1ActivatedR;
    }

    public void setLightSensor1ActivatedR(boolean lightSensor1ActivatedR) {
        isLightSensor1ActivatedR = lightSensor1ActivatedR;
    }

    public boolean isLightSensor2ActivatedR() {
        return isLightSensor2ActivatedR;
    }

    public void setLightSensor2ActivatedR(boolean lightSensor2ActivatedR) {
        isLightSensor2ActivatedR = lightSensor2ActivatedR;
    }

    public boolean isLightSensor3ActivatedR() {
        return isLightSensor3ActivatedR;
    }

    public void setLightSensor3ActivatedR(boolean lightSensor3ActivatedR) {
        isLightSensor3ActivatedR = lightSensor3ActivatedR;
    }

    public boolean isLightSensor4ActivatedR() {
        return isLightSensor4ActivatedR;
    }

    public void setLightSensor4ActivatedR(boolean lightSensor4ActivatedR) {
        isLightSensor4ActivatedR = lightSensor4ActivatedR;
    }

    public boolean isWeightStatusR() {
        return weightStatusR;
    }

    public void setWeightStatusR(boolean weightStatusR) {
        this.weightStatusR = weightStatusR;
    }

    /**
     * The copy gets only the four left light-sensor flags and their counters; every other field
     * keeps its default (false, 0 or null). That lets edge counting continue from the current
     * state on a fresh snapshot.
     */
    public PeripheralStatusEntity copy() {
        PeripheralStatusEntity copy = new PeripheralStatusEntity();
        copy.setLightSensor1Activated(this.isLightSensor1Activated());
        copy.setLightSensor2Activated(this.isLightSensor2Activated());
        copy.setLightSensor3Activated(this.isLightSensor3Activated());
        copy.setLightSensor4Activated(this.isLightSensor4Activated());
        // Counters are assigned field to field because there are no setters for them; routing
        // through markLightSensorActivated would add to the counts instead of copying them.
        copy.lightSensor1ActivationCount = this.lightSensor1ActivationCount;
        copy.lightSensor2ActivationCount = this.lightSensor2ActivationCount;
        copy.lightSensor3ActivationCount = this.lightSensor3ActivationCount;
        copy.lightSensor4ActivationCount = this.lightSensor4ActivationCount;
        return copy;
    }

    @Override
    public String toString() {
        // The string covers the left sensor flags, the doors, locks, placement, distance, weight,
        // hole and back-door fields; number, timestamp, the counters, the right-side light flags
        // and weightStatusR are left out.
        return "Bin状态{" +
                "左进料口光感1=" + isLightSensor1Activated +
                ", 左进料口光感2=" + isLightSensor2Activated +
                ", 左进料口光感3=" + isLightSensor3Activated +
                ", 左进料口光感4=" + isLightSensor4Activated +
                ", 上门关紧=" + isUpperDoorClosed +
                ", 下门关紧=" + isLowerDoorClosed +
                ", 左bin归位=" + isLeftBinPlaced +
                ", 右bin归位=" + isRightBinPlaced +
                ", 压缩机归位=" + isCompactorPlaced +
                ", 上门锁住=" + isUpperDoorLocked +
                ", 下门锁住=" + isLowerDoorLocked +
                ", 左bin距离传感器状态=" + distanceLeftStatus +
                ", 右bin距离传感器状态=" + distanceRightStatus +
                ", 重量传感器=" + weightStatus +
                ", 左进料口状态=" + leftHoleStatus +
                ", 右进料口状态=" + rightHoleStatus +
                ", 后门状态=" + backDoorStatus +
                '}';
    }
}
