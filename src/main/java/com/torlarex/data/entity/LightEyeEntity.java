/*
 * Mutable holder of a status code and two lamp times, all boxed, so each may be null. The
 * constructor and setters store values exactly as given.
 */
package com.torlarex.data.entity;

public class LightEyeEntity {
    private Integer status;
    private Long lampOnTime;
    private Long lampOffTime;

    public void setLampOffTime(Long lampOffTime) {
        this.lampOffTime = lampOffTime;
    }

    public void setLampOnTime(Long lampOnTime) {
        this.lampOnTime = lampOnTime;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }

    public Long getLampOnTime() {
        return lampOnTime;
    }

    public Long getLampOffTime() {
        return lampOffTime;
    }

    /**
     * No range or null check is made here; a null status or time is stored and later returned as
     * null.
     */
    public LightEyeEntity(Integer status, Long lampOnTime, Long lampOffTime) {
        this.status = status;
        this.lampOnTime = lampOnTime;
        this.lampOffTime = lampOffTime;
    }
}
