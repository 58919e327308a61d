/*
 * Describes one snapshot upload job as plain fields with accessors and no logic: the order and
 * monitor it belongs to, where the image lies locally, its object key, a posting flag and the last
 * error text.
 */
package caltevex.velrabex.base.entity;

/**
 * A snapshot waiting for upload to OSS; toService 1 also posts it to the own backend; errorMsg holds the last upload error.
 */
public class MonitorImgEntity {
    private Long id;
    private String orderId;
    private String monitorAddress;
    /**
     * A path text only; nothing here checks that the file exists.
     */
    private String imgLocalSavePath;
    /**
     * null until something sets it.
     */
    private String ossObjectKey;
    /**
     * Boxed, so null and 0 are both "not 1", and unboxing a null into an int throws
     * NullPointerException.
     */
    private Integer toService;
    /**
     * Stays null until an error is recorded; nothing here clears it.
     */
    private String errorMsg;

    public MonitorImgEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getMonitorAddress() {
        return monitorAddress;
    }

    public void setMonitorAddress(String monitorAddress) {
        this.monitorAddress = monitorAddress;
    }

    public String getImgLocalSavePath() {
        return imgLocalSavePath;
    }

    public void setImgLocalSavePath(String imgLocalSavePath) {
        this.imgLocalSavePath = imgLocalSavePath;
    }

    public String getOssObjectKey() {
        return ossObjectKey;
    }

    public void setOssObjectKey(String ossObjectKey) {
        this.ossObjectKey = ossObjectKey;
    }

    public Integer getToService() {
        return toService;
    }

    public void setToService(Integer toService) {
        this.toService = toService;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
