package com.torlarex.ui.singapore;

import com.torlarex.runtime.DisplayTexts;
import com.torlarex.velrabex.events.RejectReason;

/**
 * Display text for the Singapore screens, served by the running machine in the
 * selected language.
 */
final class SingaporeTexts {

    /** A source used while the machine is starting and has no texts yet. */
    static final SingaporeTexts NONE = new SingaporeTexts(DisplayTexts.NONE, "en");

    private final DisplayTexts texts;
    private final String language;

    SingaporeTexts(DisplayTexts texts, String language) {
        // A null source becomes the empty source, so the lookups below never need a null check on
        // texts.
        this.texts = texts == null ? DisplayTexts.NONE : texts;
        this.language = language;
    }

    /**
     * Text under the given key. Keys are dot-separated:
     * {@code "transactionSuccessPage.title"}.
     */
    String text(String key) {
        return texts.text(language, key);
    }

    /** A message under the given key. */
    String message(String key) {
        return texts.message(language, key);
    }

    /** An integer setting, or {@code fallback}. */
    int number(String key, int fallback) {
        return texts.number(language, key, fallback);
    }

    /** {@code postingPage.countdown}. */
    int postingCountdown() {
        // The second argument of each countdown lookup is the value used when the key is missing,
        // in the same unit as the configured setting.
        return texts.number(language, "postingPage.countdown", 60);
    }

    /** {@code invalidScanningPage.countdown}. */
    int rejectCountdown() {
        return texts.number(language, "invalidScanningPage.countdown", 5);
    }

    /** {@code faultPage.noActivityDetected.countdown}. */
    int noActivityCountdown() {
        return texts.number(language, "faultPage.noActivityDetected.countdown", 30);
    }

    /** {@code selectPaymentMethodPage.countdown}. */
    int finishCountdown() {
        return texts.number(language, "selectPaymentMethodPage.countdown", 60);
    }

    /** {@code faultPage.block.countdown}. */
    int blockedDoorCountdown() {
        return texts.number(language, "faultPage.block.countdown", 60);
    }

    /** {@code printerFaultPage.countdown}. */
    int printErrorCountdown() {
        return texts.number(language, "printerFaultPage.countdown", 60);
    }

    /** {@code transactionSuccessPage.countdown}. */
    int successCountdown() {
        return texts.number(language, "transactionSuccessPage.countdown", 5);
    }

    /**
     * The caption for a counted group, found by matching the group's
     * {@code code} in the posting page's type list, never by its position.
     * The search stops at the first entry without a code.
     */
    String typeCaption(String code) {
        // A group without a code has no caption.
        if (code == null) {
            return null;
        }
        // At most ten entries are searched, indexes 0 to 9; an eleventh entry is never matched.
        for (int index = 0; index < 10; index++) {
            String candidateCode = text("postingPage.typeList." + index + ".code");
            // A missing code ends the list, so a gap at index 3 hides entries 4 and later even if
            // they exist.
            if (candidateCode == null) {
                return null;
            }
            // The configured code is trimmed but the given code is not, so " cans" from the caller
            // will not match.
            if (code.equals(candidateCode.trim())) {
                return text("postingPage.typeList." + index + ".text");
            }
        }
        return null;
    }

    /** The numeric code for a rejection; 9 when the reason is unknown. */
    static int rejectCode(RejectReason reason) {
        if (reason == null) {
            return 9;
        }
        // Several reasons share one code, e.g. all three barcode reasons give 1, and unlisted
        // reasons give 9 just like null.
        return switch (reason) {
            case NO_BARCODE, UNKNOWN_BARCODE, AMBIGUOUS_BARCODE -> 1;
            case BIN_FULL -> 3;
            case MATERIAL_MISMATCH -> 4;
            case SIZE_MISMATCH, NOT_A_CONTAINER -> 5;
            case WEIGHT_MISMATCH -> 6;
            case FRAUD -> 7;
            case NOTHING_ENTERED -> 10;
            case SENSOR_TIMEOUT -> 18;
            case CAME_TOO_EARLY -> 21;
            default -> 9;
        };
    }

    /**
     * The group behind a rejection: unreadable barcodes and an item not on the
     * list are separate groups; everything else is an invalid object.
     */
    static String rejectGroup(RejectReason reason) {
        // A null reason falls through to "objectInvalid", unlike rejectCode, which maps null to
        // its own unknown code.
        if (reason == RejectReason.NO_BARCODE || reason == RejectReason.AMBIGUOUS_BARCODE) {
            return "barcodeUnreadable";
        }
        if (reason == RejectReason.UNKNOWN_BARCODE) {
            return "containerNotEligible";
        }
        return "objectInvalid";
    }
}
