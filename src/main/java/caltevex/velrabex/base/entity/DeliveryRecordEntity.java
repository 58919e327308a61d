/*
 * Holds one delivery as plain mutable fields with getter and setter pairs and no logic: order id,
 * a date text alongside a long time value, the user's token and login type and value, the delivery
 * content and detail as strings, and an Integer flag.
 */
package caltevex.velrabex.base.entity;

/**
 * A delivery (order) kept until the backend has taken it.
 */
public class DeliveryRecordEntity {
    /**
     * Boxed, so it stays null until something sets it; time_mills, by contrast, is a primitive
     * that starts at 0.
     */
    private Long id;
    private String order_id;
    private String date_time;
    private long time_mills;
    private String user_token;
    private String loginType;
    private String loginValue;
    private String delivery_content;
    private String rvmDetail;
    /**
     * Boxed, so null is a fourth state apart from any number, and unboxing it into an int throws
     * NullPointerException.
     */
    private Integer toPostService;

    /**
     * Leaves every field at its default (null, or 0 for time_mills), so a record is filled only
     * through the setters.
     */
    public DeliveryRecordEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getDate_time() {
        return date_time;
    }

    public void setDate_time(String date_time) {
        this.date_time = date_time;
    }

    public long getTime_mills() {
        return time_mills;
    }

    public void setTime_mills(long time_mills) {
        this.time_mills = time_mills;
    }

    public String getUser_token() {
        return user_token;
    }

    public void setUser_token(String user_token) {
        this.user_token = user_token;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getLoginValue() {
        return loginValue;
    }

    public void setLoginValue(String loginValue) {
        this.loginValue = loginValue;
    }

    public String getDelivery_content() {
        return delivery_content;
    }

    public void setDelivery_content(String delivery_content) {
        this.delivery_content = delivery_content;
    }

    public String getRvmDetail() {
        return rvmDetail;
    }

    public void setRvmDetail(String rvmDetail) {
        this.rvmDetail = rvmDetail;
    }

    public Integer getToPostService() {
        return toPostService;
    }

    public void setToPostService(Integer toPostService) {
        this.toPostService = toPostService;
    }
}
