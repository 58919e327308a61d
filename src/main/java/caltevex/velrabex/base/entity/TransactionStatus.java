/*
 * Mutable record of one transaction's state: counts of bottles, cans and rejects, the last attempt
 * with its int return code, an rvmStatus string, and transaction and voucher ids. With no declared
 * constructor, the counts and return code start at zero and the strings at null until set. No
 * setter checks its input.
 */
package caltevex.velrabex.base.entity;

public class TransactionStatus {
    private String lastAttempt;
    /**
     * A primitive int, so a zero return code cannot be told apart from one that was never set.
     */
    private int lastAttemptReturnCode;
    private int bottleCount;
    private int canCount;
    private int rejectCount;
    private String rvmStatus;
    private String transactionId;
    private String voucherId;

    public void setBottleCount(int bottleCount) {
        this.bottleCount = bottleCount;
    }

    public void setCanCount(int canCount) {
        this.canCount = canCount;
    }

    public void setLastAttempt(String lastAttempt) {
        this.lastAttempt = lastAttempt;
    }

    public void setLastAttemptReturnCode(int lastAttemptReturnCode) {
        this.lastAttemptReturnCode = lastAttemptReturnCode;
    }

    public void setRejectCount(int rejectCount) {
        this.rejectCount = rejectCount;
    }

    public void setRvmStatus(String rvmStatus) {
        this.rvmStatus = rvmStatus;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getVoucherId() {
        return voucherId;
    }

    public int getBottleCount() {
        return bottleCount;
    }

    public int getCanCount() {
        return canCount;
    }

    public int getRejectCount() {
        return rejectCount;
    }

    public String getRvmStatus() {
        return rvmStatus;
    }


    /**
     * lastAttempt is stored as a string; nothing here parses it.
     */
    public String getLastAttempt() {
        return lastAttempt;
    }

    public int getLastAttemptReturnCode() {
        return lastAttemptReturnCode;
    }
}
