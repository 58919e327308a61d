/*
 * Records that a voucher id was used, together with the usedAt value and the transaction it was
 * used in, as a plain bean that can also be created through Lombok's builder.
 */
package caltevex.velrabex.base.entity;

import lombok.Builder;

@Builder

public class UsedVoucherId {
    private Long id;
    private String voucherId;
    private Long usedAt;
    private String transactionId;

    /**
     * Lombok's builder calls this all-arguments constructor, so its parameter order must match the
     * field order.
     */
    public UsedVoucherId(Long id, String voucherId, Long usedAt, String transactionId) {
        this.id = id;
        this.voucherId = voucherId;
        this.usedAt = usedAt;
        this.transactionId = transactionId;
    }

    public UsedVoucherId() {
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

    public Long getUsedAt() {
        return usedAt;
    }

    public void setUsedAt(Long usedAt) {
        this.usedAt = usedAt;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
