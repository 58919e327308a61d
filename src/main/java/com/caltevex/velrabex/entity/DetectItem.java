/*
 * Describes one check in an ordered list: its position, item and status labels in Chinese and
 * English, a timeout in milliseconds and a retry value. The seven-argument constructor is the only
 * one, so every instance starts with all values supplied, and setters can change any of them
 * later.
 */
package com.caltevex.velrabex.entity;

public class DetectItem {
    private int order;  // 顺序
    private String chineseName;  // 检测项中文名称
    private String chineseStatusName;
    private String englishName;  // 检测项英文名称
    private String englishStatusName;

    /**
     * Primitive longs, so they can never be null and 0 is a real stored value.
     */
    private long timeoutMs;  // 超时时间（毫秒）
    private long retryTime;

    public void setChineseName(String chineseName) {
        this.chineseName = chineseName;
    }

    public void setChineseStatusName(String chineseStatusName) {
        this.chineseStatusName = chineseStatusName;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public void setEnglishStatusName(String englishStatusName) {
        this.englishStatusName = englishStatusName;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setRetryTime(long retryTime) {
        this.retryTime = retryTime;
    }

    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public String getChineseStatusName() {
        return chineseStatusName;
    }

    public String getEnglishStatusName() {
        return englishStatusName;
    }

    /**
     * Argument order is order, chineseName, englishName, chineseStatusName, englishStatusName:
     * four adjacent Strings, so swapping two still compiles and silently mislabels the item.
     */
    public DetectItem(int order, String chineseName, String englishName,String chineseStatusName, String englishStatusName, long timeoutMs, long retryTime) {
        this.order = order;
        this.chineseName = chineseName;
        this.englishName = englishName;
        this.chineseStatusName = chineseStatusName;
        this.englishStatusName = englishStatusName;
        this.timeoutMs = timeoutMs;
        this.retryTime = retryTime;
    }

    public int getOrder() {
        return order;
    }

    public String getChineseName() {
        return chineseName;
    }

    public String getEnglishName() {
        return englishName;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public long getRetryTime() {
        return retryTime;
    }
}
