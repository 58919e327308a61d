/*
 * Generic message envelope: the message type and route are fixed constants for every instance,
 * while the subtype and payload come from the two-argument constructor or the setters; the
 * no-argument constructor leaves both null until set.
 */
package com.torlarex.data.entity;

/**
 * 实体类
 */
public class UploadLiveData<T> {
    private final String msg_type = "uploadLiveData";
    private final String routeTo = "mobileApp";
    private String subType;
    private T data;

    public String getRouteTo() {
        return routeTo;
    }

    public String getMsg_type() {
        return msg_type;
    }

    public String getSubType() {
        return subType;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public UploadLiveData() {
    }

    public UploadLiveData(String subType, T data) {
        this.subType = subType;
        this.data = data;
    }
}
