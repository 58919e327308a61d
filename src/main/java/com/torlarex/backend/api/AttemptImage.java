package com.torlarex.backend.api;

/**
 * One picture taken during a deposit.
 */
public final class AttemptImage {

    public final String transactionId;
    /** Start of the owning transaction, epoch ms. */
    public final long transactionStartedAt;
    /**
     * The attempt number within the transaction. Together with transactionId it forms the "txn-n"
     * shown in toString.
     */
    public final int attempt;
    public final Kind kind;
    public final String path;
    public final long takenAt;

    /** Which frame this is. */
    public enum Kind { ENTRANCE, AI }

    public AttemptImage(String transactionId, long transactionStartedAt, int attempt, Kind kind,
                        String path, long takenAt) {
        this.transactionId = transactionId;
        this.transactionStartedAt = transactionStartedAt;
        this.attempt = attempt;
        this.kind = kind;
        this.path = path;
        this.takenAt = takenAt;
    }

    @Override
    public String toString() {
        // Prints the kind followed by "txn-attempt", for example "AI T7-2".
        return kind + " " + transactionId + "-" + attempt;
    }
}
