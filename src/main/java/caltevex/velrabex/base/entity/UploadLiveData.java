/*
 * Generic message wrapper pairing a subType string with a payload of type T. msg_type and routeTo
 * are fixed final strings, "uploadLiveData" and "mobileApp", with getters only. The no-argument
 * constructor leaves subType and data null.
 */
package caltevex.velrabex.base.entity;

public class UploadLiveData<T> {

    public void setData(T data) {
        this.data = data;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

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

    private final String msg_type = "uploadLiveData";
    private String subType;
    private T data;
    private final String routeTo = "mobileApp";

    public UploadLiveData(String subType, T data) {
        this.subType = subType;
        this.data = data;
    }

    public UploadLiveData() {
    }

}
