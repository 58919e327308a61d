package com.torlarex.ui.singapore;

/**
 * A contactless (EzLink card) payment terminal, plugged in through {@link Holder}.
 */
public interface EzlinkTerminal
{
    /** Whether a reader is there to take a sale. */
    boolean available();

    /** Tells the terminal that a deposit has started. */
    void depositStarted();

    /** Whether a charge is running on the reader. */
    boolean inProgress();

    /**
     * Charge {@code value} to the card on the reader for the order {@code orderId}; the outcome
     * arrives on {@code listener}.
     */
    void sale(String orderId, long value, Listener listener);

    /** The customer cancelled at the reader. */
    void cancel();

    /** The session is ending; ask the reader to stop. */
    void abandon(String reason);

    /** Outcomes of a sale. */
    interface Listener
    {
        /**
         * The charge went through.
         */
        void paid(Result result);

        /** Declined by the reader. */
        void refused(Result result);

        /** The outcome is not known. */
        void pending(Result result, String detail);

        /** The sale could not be made. */
        void failed(Result result, String detail);
    }

    /** What the reader reported for a sale. */
    final class Result
    {
        public String orderId;

        public String transactionId;

        public String cardNumber;

        /** What the reader charged. */
        public double charged;

        public String errorCode;

        public String errorMsg;

        @Override
        public String toString()
        {
            // The error message is left out when empty so log lines stay short.
            return "txn=" + transactionId + " order=" + orderId
                    + " code=" + errorCode
                    + ((errorMsg == null || errorMsg.isEmpty()) ? "" : " msg=" + errorMsg)
                    + " charged=" + charged;
        }
    }

    /** Where the plugged-in terminal is kept; null when there is none. */
    final class Holder
    {
        /**
         * Volatile so that a terminal set on one thread is seen on the others without locking.
         */
        private static volatile EzlinkTerminal terminal;

        private Holder() { }

        public static void set(EzlinkTerminal t) { terminal = t; }

        public static EzlinkTerminal get() { return terminal; }
    }
}
