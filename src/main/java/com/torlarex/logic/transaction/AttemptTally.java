package com.torlarex.logic.transaction;

import java.util.List;

/**
 * Sums a list of attempts into accepted containers, rejections and the value
 * that goes on the voucher.
 */
public final class AttemptTally {

    /**
     * Only the static tally method is used, so no instance is ever made.
     */
    private AttemptTally() {
    }

    /** One attempt reduced to the facts this method needs. */
    public static final class Attempt {
        public final boolean accepted;
        public final boolean iron;
        /**
         * Counted into the voucher total only when the attempt was accepted.
         */
        public final double price;

        public Attempt(boolean accepted, boolean iron, double price) {
            this.accepted = accepted;
            this.iron = iron;
            this.price = price;
        }
    }

    /** The summed figures of a list of attempts. */
    public static final class Tally {
        public final int iron;
        public final int nonIron;
        public final int rejected;
        /**
         * Sum of the prices of accepted attempts only; rejected attempts add nothing.
         */
        public final double voucherTotal;

        public Tally(int iron, int nonIron, int rejected, double voucherTotal) {
            this.iron = iron;
            this.nonIron = nonIron;
            this.rejected = rejected;
            this.voucherTotal = voucherTotal;
        }

        /** @return every accepted container, iron or not */
        public int accepted() {
            return iron + nonIron;
        }
    }

    /** @return the figures for every attempt given */
    public static Tally tally(List<Attempt> attempts) {
        // An empty list gives zero counts and a total of 0; a null list throws when the loop
        // starts.
        int iron = 0;
        int nonIron = 0;
        int rejected = 0;
        double voucherTotal = 0;
        for (Attempt attempt : attempts) {
            if (attempt.accepted) {
                // Iron decides only which accepted counter grows; rejected attempts are counted
                // once whatever their iron flag.
                if (attempt.iron) {
                    iron++;
                } else {
                    nonIron++;
                }
                // Doubles are summed in list order, so e.g. ten prices of 0.1 can total slightly
                // under 1.0.
                voucherTotal += attempt.price;
            } else {
                rejected++;
            }
        }
        return new Tally(iron, nonIron, rejected, voucherTotal);
    }

}
