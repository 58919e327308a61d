package com.torlarex.ui.singapore;

/**
 * The seam to the PayLah QR gateway, plugged in through {@link Holder}.
 *
 * <p>The calls may block; callers run them off the UI thread.
 */
public interface PaylahGateway
{
    /**
     * Validate a scanned QR for the order and amount.
     */
    Answer validate(String orderId, String amount, String qr);

    /**
     * Proceed with, or decline, a validated transaction.
     */
    Answer proceed(String transactionId, boolean billed);

    /** Ask for the state of a transaction. */
    Answer query(String transactionId);

    /**
     * One answer from the gateway.
     */
    final class Answer
    {
        /**
         * True only for answers made by failure(); the other fields are then unset.
         */
        public boolean failed;

        public String status;

        public String transactionId;

        public String txnRefId;

        public String maskedMobileNumber;

        public String message;

        /**
         * Builds an answer for a call that never reached a usable reply; status and transactionId
         * stay null.
         */
        public static Answer failure(String why)
        {
            Answer a = new Answer();
            a.failed = true;
            a.message = why;
            return a;
        }

        @Override
        public String toString()
        {
            return (failed ? "failed" : "answer")
                    + " status=" + status
                    + " txn=" + transactionId
                    + ((message == null) ? "" : " message=" + message);
        }
    }

    /**
     * The plugged-in gateway, or null when there is none.
     */
    final class Holder
    {
        /**
         * Volatile so a gateway set on one thread is seen by the worker and UI threads.
         */
        private static volatile PaylahGateway gateway;

        private Holder() { }

        public static void set(PaylahGateway g) { gateway = g; }

        public static PaylahGateway get() { return gateway; }
    }
}
