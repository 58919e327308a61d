/*
 * Lists the protocol's option entry names as enum constants and looks them up by their exact
 * namespaced string, either throwing or returning null when the name is unknown.
 */
package com.velneria.timapi.protocol.constants.sixml;

/**
 * Constants for option entries.
 *
 */
public enum OptionType {

    SIXML_AUTO_COMMIT("sixml:AutoCommit"),
    SIXML_PROTOCOL_LEVEL("sixml:ProtocolLevel"),
    SIXML_COMMIT_TIMEOUT("sixml:CommitTimeout"),
    SIXML_PROCEED_TIMEOUT("sixml:ProceedTimeout"),
    SIXML_GUIDES("sixml:Guides"),
    SIXML_CARD_INSERTION_TIMEOUT("sixml:CardInsertionTimeout"),
    SIXML_CARD_REMOVAL_TIMEOUT("sixml:CardRemovalTimeout"),
    SIXML_AUTO_SHIFT_MANAGEMENT("sixml:AutoShiftManagement"),
    SIXML_AUTO_SHUTTER_MANAGEMENT("sixml:AutoShutterManagement"),
    SIXML_PARTIAL_APPROVAL("sixml:PartialApproval"),
    SIXML_DCC("sixml:Dcc"),
    SIXML_TIP("sixml:Tip"),
    SIXML_PARTIAL_COMMIT("sixml:PartialCommit"),
    SIXML_PROCEED_REQUIRED("sixml:ProceedRequired"),
    SIXML_ALLOW_CLOSED_CARD_INSERT("sixml:AllowClosedCardInsert"),
    SIXML_QRCTIMEOUT("sixml:QRCTimeout"),
    SIXML_LATE_CHECKIN_TIMEOUT("sixml:LateCheckinTimeout"),
    SIXML_FAST_NTF_MODE("sixml:FastNtfMode"),
    SIXML_PERSISTENT_STATE("sixml:PersistentState"),
    SIXML_THIRD_PARTY_APPS("sixml:ThirdPartyApps");

    /**
     * Full wire name, including the "sixml:" prefix.
     */
    public final String value;

    OptionType(String value) {
        this.value = value;
    }

    /**
     * Linear scan over all 20 constants using an exact, case-sensitive match. "AutoCommit" without
     * the prefix, or null, is not found and ends in an IllegalArgumentException with no message.
     */
    public static OptionType withValue(String value) {
        for (OptionType optionType : values()) {
            if (optionType.value.equals(value)) {
                return optionType;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Same scan as withValue, but returns null instead of throwing when nothing matches.
     */
    public static OptionType withValueIfValid(String value) {
        for (OptionType optionType : values()) {
            if (optionType.value.equals(value)) {
                return optionType;
            }
        }
        return null;
    }
}
