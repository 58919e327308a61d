/*
 * Per-channel state for an infrared or beam sensor check. It holds the distance thresholds that
 * separate detected from not detected, an enable switch, the start time and duration of a
 * detection window, and a count of valid readings. All fields start at false or 0, so an object
 * does nothing useful until its thresholds and window are set.
 */
package com.caltevex.yyyiotlib.entity;

/**
 * Description：检测对象;多用于红外、对射片通道检测
 */

public class DetectObject {
    /**
     * Fields are package-private, so other classes in this package can read or change them without
     * the setters.
     */
    boolean isValid;//检测对象是否有效
    boolean haveBeenHandled;//检测对象是否被处理
    int validDistance = 0;//有效值判定距离，若传感器检测值小于此值，认为检测到相关对象
    int invalidDistance = 0;//无效值判定距离，若传感器检测值大于此值，认为未检测到相关物体
    /**
     * Counted in 100 ms units, so 30 means a 3 second window, and 0 marks the setting as not in
     * use.
     */
    int detectKeepTime = 0;//装置检测的持续时间(0表示无效, 单位100ms)
    /**
     * Starts at 0 and has no reset here; set it back to 0 through the setter before a new
     * detection run.
     */
    int detectedTimes;//装置有效值(小于等于validDistance)被检测到的总次数
    boolean enableDetect = false;//是否进行检测
    /**
     * Kept as a long so a millisecond timestamp fits without overflow.
     */
    long startDetectTime;// 开始检测时间
    int detectKeepTimeLength;//检测持续时间长度


    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    public boolean isHaveBeenHandled() {
        return haveBeenHandled;
    }

    public void setHaveBeenHandled(boolean haveBeenHandled) {
        this.haveBeenHandled = haveBeenHandled;
    }

    public int getValidDistance() {
        return validDistance;
    }

    public void setValidDistance(int validDistance) {
        this.validDistance = validDistance;
    }

    public int getInvalidDistance() {
        return invalidDistance;
    }

    public void setInvalidDistance(int invalidDistance) {
        this.invalidDistance = invalidDistance;
    }

    public int getDetectKeepTime() {
        return detectKeepTime;
    }

    public void setDetectKeepTime(int detectKeepTime) {
        this.detectKeepTime = detectKeepTime;
    }

    public int getDetectedTimes() {
        return detectedTimes;
    }

    public void setDetectedTimes(int detectedTimes) {
        this.detectedTimes = detectedTimes;
    }

    public boolean isEnableDetect() {
        return enableDetect;
    }

    public void setEnableDetect(boolean enableDetect) {
        this.enableDetect = enableDetect;
    }

    public long getStartDetectTime() {
        return startDetectTime;
    }

    public void setStartDetectTime(long startDetectTime) {
        this.startDetectTime = startDetectTime;
    }

    public int getDetectKeepTimeLength() {
        return detectKeepTimeLength;
    }

    public void setDetectKeepTimeLength(int detectKeepTimeLength) {
        this.detectKeepTimeLength = detectKeepTimeLength;
    }
}
