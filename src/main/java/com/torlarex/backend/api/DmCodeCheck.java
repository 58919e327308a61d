/*
 * Defines the check of a DM code: decide turns a raw scan into an accepted or rejected Verdict,
 * while accepted, aborted and sessionEnded report what then happened to the container and the
 * session. The string constants name outcomes such as a timeout or a weight mismatch.
 */
package com.torlarex.backend.api;

public interface DmCodeCheck {

    String OTHER = "OTHER";
    String USER_CANCELLED = "USER_CANCELLED";
    String BACKEND_OFF = "BACKEND_OFF";
    String UNAVAILABLE = "UNAVAILABLE";
    String TIMEOUT = "TIMEOUT";
    String MACHINE_ERROR = "MACHINE_ERROR";
    String BARCODE_MISMATCH = "BARCODE_MISMATCH";
    String WEIGHT_MISMATCH = "WEIGHT_MISMATCH";
    String SIZE_MISMATCH = "SIZE_MISMATCH";
    String MATERIAL_MISMATCH = "MATERIAL_MISMATCH";

    boolean active();

    Verdict decide(String raw);

    void accepted(String barcode, String dmCode, String productId);

    void aborted(String barcode, String dmCode);

    void sessionEnded();

    /**
     * toString joins the kind, any reason, an offline mark and the product id when one is set,
     * e.g. "REJECTED WEIGHT_MISMATCH (offline)".
     */
    final class Verdict {

        public enum Kind { ACCEPTED, REJECTED }

        public final Kind kind;
        public final String reason;
        public final Product product;
        public final boolean offline;

        public Verdict(Kind kind, String reason, Product product, boolean offline) {
            this.kind = kind;
            this.reason = reason;
            this.product = product;
            this.offline = offline;
        }

        public boolean accepted() {
            return kind == Kind.ACCEPTED;
        }

        @Override
        public String toString() {
            return kind + (reason == null ? "" : " " + reason)
                    + (offline ? " (offline)" : "")
                    + (product == null || product.productId == null
                    ? "" : " product " + product.productId);
        }
    }

    /**
     * Mutable product data whose boxed limits may be null; checkSizes starts as true.
     */
    final class Product {

        public String productId;
        public String productName;
        public String materialCode;
        public Double weightMin;
        public Double weightMax;
        public Double widthMin;
        public Double widthMax;
        public Double heightMin;
        public Double heightMax;
        public Double depositValue;
        public boolean checkSizes = true;
    }
}
