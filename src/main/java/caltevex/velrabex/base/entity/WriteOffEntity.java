/*
 * Holds one handed-out write-off code with its id, and its date and time as two separate strings
 * whose format is not checked here.
 */
package caltevex.velrabex.base.entity;

/**
 * A write-off (voucher) code already handed out.
 */
public class WriteOffEntity {
    /**
     * Boxed, so it stays null until setId is called.
     */
    private Long id;
    private String code;
    private String date;
    private String time;

    public WriteOffEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
