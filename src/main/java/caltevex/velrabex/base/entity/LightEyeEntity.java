/*
 * Plain holder for a lamp status code and its on and off times. All three are boxed, so each may
 * be null; the constructor takes status first, then the on time, then the off time.
 */
package caltevex.velrabex.base.entity;

public class LightEyeEntity {
    private Long lampOffTime;
    private Long lampOnTime;
    private Integer status;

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

    public LightEyeEntity(Integer status, Long lampOnTime,Long lampOffTime){
        this.status = status;
        this.lampOnTime = lampOnTime;
        this.lampOffTime = lampOffTime;
    }
}
