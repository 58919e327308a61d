/*
 * Holds the running state last reported for an order: order and previous-order ids, status with
 * reason and remark, and a timestamp. It is filled only through the no-argument constructor and
 * setters.
 */
package caltevex.velrabex.base.entity;

/**
 * Last running state reported for an order.
 */
public class UploadRunningLogEntity {
    /**
     * Every field is a boxed Long or a String, so an unset one reads as null. Unboxing getId,
     * getOrderId, getPreOrderId or getTimestamp into a long before it is set throws
     * NullPointerException.
     */
    private Long id;
    private Long orderId;
    private Long preOrderId;
    private String status;
    private String reason;
    private String remark;
    private Long timestamp;

    public UploadRunningLogEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public Long getPreOrderId() {
        return preOrderId;
    }

    public void setPreOrderId(Long preOrderId) {
        this.preOrderId = preOrderId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
