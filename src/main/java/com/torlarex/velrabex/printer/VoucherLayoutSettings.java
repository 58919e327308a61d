package com.torlarex.velrabex.printer;

/**
 * Renderer configuration injected from outside, so {@link VoucherLayout} does not
 * depend on any host config model.
 */
public interface VoucherLayoutSettings {

    /** True renders a QR code of {@link #qrCodeUrl()} plus the voucher id; false selects the code by {@link #voucherCodeType()}. */
    boolean useQrCodeUrl();

    /** URL prefix prepended to the voucher id when rendering the QR code. */
    String qrCodeUrl();

    /** When true render the bottom-logo bitmap (from cache). */
    boolean showBottomLogo();

    /** Voucher-code type selector; switches between QR / EAN-128 barcode / Code128. */
    String voucherCodeType();

    /** Optional payment-voucher text printed on the voucher. */
    String paymentVoucherContent();

    /** Filesystem directory holding cached logo files. */
    String logoCacheDir();

    /** Logo URL; its file name locates the cached logo. */
    String topLogoUrl();

    /** Voucher code type: EAN-128 / GS1. */
    public static final String MG_EAN128_OV_001 = "MG_EAN128_OV_001";

    /** Voucher code type: Code128. */
    public static final String CODE_128_VOUCHER_ID = "CODE_128_VOUCHER_ID";

    /** Process-wide handle for the active renderer settings. */
    final class Holder {
        /**
         * Defaults give a QR code of the job's own content, no bottom logo and no payment text,
         * until install is called.
         */
        private static volatile VoucherLayoutSettings current = new VoucherLayoutSettings() {
            @Override public boolean useQrCodeUrl() { return false; }
            @Override public String qrCodeUrl() { return ""; }
            @Override public boolean showBottomLogo() { return false; }
            @Override public String voucherCodeType() { return ""; }
            @Override public String paymentVoucherContent() { return ""; }
            @Override public String logoCacheDir() { return ""; }
            @Override public String topLogoUrl() { return ""; }
        };

        private Holder() {
        }

        /**
         * Null is ignored, so get() always returns a usable settings object.
         */
        public static void install(VoucherLayoutSettings settings) {
            if (settings != null) {
                current = settings;
            }
        }

        public static VoucherLayoutSettings get() {
            return current;
        }
    }
}
