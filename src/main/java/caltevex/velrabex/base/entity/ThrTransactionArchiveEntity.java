/*
 * Carries one archived transaction row: the voucher id, a payload string, the time kept both as
 * text (date_time and date) and as a long (time_mills), the accepted and rejected container
 * counts, a write-off code and mark, and the voucher-printed flag. It is a plain mutable bean with
 * a getter and a setter for every field and no other logic.
 */
package caltevex.velrabex.base.entity;

public class ThrTransactionArchiveEntity {
    private Long id;
    private String voucherId;
    private String payload;
    private String date_time;
    private String date;
    /**
     * Primitive long, so it is 0 when the no-argument constructor is used and can never be null,
     * unlike the boxed fields around it.
     */
    private long time_mills;
    /**
     * Boxed counts may be null, so callers unboxing them into an int need a null check first.
     */
    private Integer numberOfAcceptedContainers;
    private Integer numberOfRejectedContainers;
    private String writeOffCode;
    private String writeOffMark;
    /**
     * FALSE while the voucher of this transaction still has to be printed; null on rows stored
     * before the flag existed.
     */
    private Boolean voucherPrinted;

    /**
     * Sets eight of the eleven fields; writeOffCode, writeOffMark and voucherPrinted stay null and
     * must be set through their setters afterwards if needed.
     */
    public ThrTransactionArchiveEntity(Long id, String voucherId, String payload, String date_time, String date, long time_mills, Integer numberOfAcceptedContainers, Integer numberOfRejectedContainers) {
        this.id = id;
        this.voucherId = voucherId;
        this.payload = payload;
        this.date_time = date_time;
        this.date = date;
        this.time_mills = time_mills;
        this.numberOfAcceptedContainers = numberOfAcceptedContainers;
        this.numberOfRejectedContainers = numberOfRejectedContainers;
    }

    /**
     * Leaves every field null except time_mills, which starts at 0.
     */
    public ThrTransactionArchiveEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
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

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public Integer getNumberOfAcceptedContainers() {
        return numberOfAcceptedContainers;
    }

    public void setNumberOfAcceptedContainers(Integer numberOfAcceptedContainers) {
        this.numberOfAcceptedContainers = numberOfAcceptedContainers;
    }

    public Integer getNumberOfRejectedContainers() {
        return numberOfRejectedContainers;
    }

    public void setNumberOfRejectedContainers(Integer numberOfRejectedContainers) {
        this.numberOfRejectedContainers = numberOfRejectedContainers;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getWriteOffCode() {
        return writeOffCode;
    }

    public void setWriteOffCode(String writeOffCode) {
        this.writeOffCode = writeOffCode;
    }

    public String getWriteOffMark() {
        return writeOffMark;
    }

    public void setWriteOffMark(String writeOffMark) {
        this.writeOffMark = writeOffMark;
    }

    /**
     * Returns the boxed value as stored, so callers must handle null separately from FALSE.
     */
    public Boolean getVoucherPrinted() {
        return voucherPrinted;
    }

    public void setVoucherPrinted(Boolean voucherPrinted) {
        this.voucherPrinted = voucherPrinted;
    }
}
