/*
 * Translates receipt item types in both directions between the API-side constants of
 * com.velneria.timapi.constants.ReceiptItemType and the string names used in the protocol. Two
 * static hash tables hold the pairs, one keyed by constant and one keyed by name. A static
 * initializer fills both tables once, when the class is first initialized and before any lookup
 * method can run. The three public methods only read those tables, so a value missing from the
 * table they consult comes back as null rather than as an error. Because the two tables are filled
 * separately, a pair must appear in both with identical spelling for a round trip to work.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no instance state; it only holds the two lookup tables and the static methods that read
 * them. It shares its simple name with the API constant type, and an import of that type would
 * clash with the class being declared, so that type is written fully qualified throughout.
 */
public final class ReceiptItemType {

    /**
     * Forward table from API constant to protocol name, read by convert(ReceiptItemType). Keys are
     * matched by the constant type's equals and hashCode. HashMap accepts a null key, so a lookup
     * with null returns null instead of throwing.
     */
    private static final Map<com.velneria.timapi.constants.ReceiptItemType, String> timApi2Protocol = new HashMap<>();
    /**
     * Reverse table from protocol name to API constant, read by convert(String) and
     * convertIfValid. Keys are compared with String.equals, so matching is exact and
     * case-sensitive: "AmountTip" finds AMOUNT_TIP, while "amounttip", or "AmountTip" with a
     * trailing space, finds nothing and yields null.
     */
    private static final Map<String, com.velneria.timapi.constants.ReceiptItemType> protocol2TimApi = new HashMap<>();

    static {
        // Forward pairs. Each protocol name is a literal string and is not computed from the
        // constant, so the spelling here is what goes on the wire. For example, ACT_ID is paired
        // with "ActId". A typo here only shows up later, when the reverse lookup of the correct
        // name fails to round-trip.
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ACT_ID,
            "ActId");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ACC_PER,
            "AccPer");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ACQ_ID,
            "AcqId");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AID,
            "Aid");
        // The amount constants map to names made of the same words in camel case, e.g.
        // AMOUNT_RESERVATION to "AmountReservation". The same strings must be used as keys in the
        // reverse section, so that convert(convert(AMOUNT_RESERVATION)) returns AMOUNT_RESERVATION
        // again.
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AMOUNT,
            "Amount");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AMOUNT_DCC,
            "AmountDcc");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AMOUNT_OTHER,
            "AmountOther");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AMOUNT_RESERVATION,
            "AmountReservation");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AMOUNT_SALDO,
            "AmountSaldo");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AMOUNT_TIP,
            "AmountTip");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AUTH_CODE,
            "AuthCode");
        // AUTH_RESLT is paired with "AuthReslt" exactly as written. A caller passing "AuthResult"
        // to the reverse lookup therefore gets null.
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AUTH_RESLT,
            "AuthReslt");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AUTH_RESP_C,
            "AuthRespC");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AUTH_RESP_TEXT_C,
            "AuthRespTextC");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.BRAND_NAME,
            "BrandName");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.CURRENCY,
            "Currency");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.CURRENCY_DCC,
            "CurrencyDcc");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.DCC_DISCLAIMER,
            "DccDisclaimer");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.DISCLAIMER,
            "Disclaimer");
        // EXPONENT and EXPONENT_DCC are separate keys with separate names. The tables hold names
        // only, not exponent values, so nothing here scales or formats amounts.
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.EXPONENT,
            "Exponent");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.EXPONENT_DCC,
            "ExponentDcc");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.MARKUP_DCC,
            "MarkupDcc");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.MARKUP_EXPONENT_DCC,
            "MarkupExponentDcc");
        // Distinct constants need distinct strings. If two constants were given the same name, the
        // forward table would still answer for both. The reverse table, however, could hold only
        // one of them, and the other would no longer round-trip.
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.CARD_NUMBER_PRINTABLE_MERCHANT,
            "CardNumberPrintableMerchant");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.CARD_NUMBER_PRINTABLE_CARDHOLDER,
            "CardNumberPrintableCardholder");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.RATE_DCC,
            "RateDcc");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.RATE_EXPONENT_DCC,
            "RateExponentDcc");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.TIME_STAMP_DATE,
            "TimeStampDate");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.TIME_STAMP_TIME,
            "TimeStampTime");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.TRM_ID,
            "TrmId");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.TRX_REF_NUM,
            "TrxRefNum");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.TRX_SEQ_CNT,
            "TrxSeqCnt");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.POS_ENTRY_MODE,
            "PosEntryMode");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.CARD_EXPIRY_DATE,
            "CardExpiryDate");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.CARD_NUMBER_ENC,
            "CardNumberEnc");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ECR_SEQ_COUNTER,
            "EcrSeqCounter");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.PAN_RECEIPT_DOL,
            "PanReceiptDol");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.PAN_RECEIPT_DOL_INDEX,
            "PanReceiptDolIndex");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.PRE_AUTHORIZATION_EXP_DATE,
            "PreAuthorizationExpDate");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.TENDER_NAME,
            "TenderName");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.NUMBER_OF_INSTALLMENTS,
            "NumberOfInstallments");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.INSTALLMENT_DISCLAIMER,
            "InstallmentDisclaimer");
        // Each ORIGINAL_ entry has its own name beginning with "Original". These therefore never
        // collide in the reverse table with the plain entries such as "Aid" or "BrandName".
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ORIGINAL_AID,
            "OriginalAid");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ORIGINAL_CARD_NUMBER_PRINTABLE,
            "OriginalCardNumberPrintable");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ORIGINAL_BRAND_NAME,
            "OriginalBrandName");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ORIGINAL_CARD_COUNTRY_CODE,
            "OriginalCardCountryCode");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ORIGINAL_TENDER_NAME,
            "OriginalTenderName");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ORIGINAL_TRANS_REF,
            "OriginalTransRef");
        // For example, convert(AMOUNT_INSTALLMENT_FEE) hashes the constant, finds this entry and
        // returns "AmountInstallmentFee". A constant of the type that is put nowhere in this
        // section makes convert return null.
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AMOUNT_INSTALLMENT_FEE,
            "AmountInstallmentFee");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AMOUNT_INSTALLMENT_TOTAL,
            "AmountInstallmentTotal");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AMOUNT_INSTALLMENT_FIRST,
            "AmountInstallmentFirst");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AMOUNT_INSTALLMENT_ONE,
            "AmountInstallmentOne");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.INTEREST_INSTALLMENT,
            "InterestInstallment");
        // The regulated variants are keys separate from MARKUP_DCC, RATE_DCC and their exponents
        // above. Both sets stay in the table, and each resolves only to its own name.
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.MARKUP_DCC_REGULATED,
            "MarkupDccRegulated");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.MARKUP_EXPONENT_DCC_REGULATED,
            "MarkupExponentDccRegulated");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.RATE_DCC_REGULATED,
            "RateDccRegulated");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.RATE_EXPONENT_DCC_REGULATED,
            "RateExponentDccRegulated");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.KEY_PAN_RECEIPT_INDEX,
            "KeyPanReceiptIndex");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ADDITIONAL_MERCHANT_DATA,
            "AdditionalMerchantData");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.MULTI_ACCOUNT_INDEX,
            "MultiAccountIndex");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.MULTI_CONTRACT_INDEX,
            "MultiContractIndex");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.MERCHANT_TID,
                "MerchantTid");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.CLERK_IDENTIFIER,
            "ClerkIdentifier");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.FUEL_DISPENSER_NUMBER,
            "FuelDispenserNumber");
        // POSDNUMBER maps to "POSDNumber", whose capitals no single case-conversion rule applied
        // to the constant name would produce. This is one reason the names are listed literally.
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.POSDNUMBER,
            "POSDNumber");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.RECEIPT_NUMBER,
            "ReceiptNumber");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.SHIFT_NUMBER,
            "ShiftNumber");

        // This group follows a blank line but belongs to the same forward table. The grouping has
        // no effect on lookups, since a HashMap keeps no insertion order.
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.CARD_PRODUCT_TYPE,
            "CardProductType");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ACCOUNT_TYPE,
            "AccountType");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.SURCHARGE_AMOUNT,
            "SurchargeAmount");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ORIGINAL_TRX_REF_NUM,
            "OriginalTrxRefNum");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.SIGNATURE_LINE,
            "SignatureLine");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ORIGINAL_TRANS_SEQ,
            "OriginalTransSeq");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.BALANCE_EXP_DATE,
            "BalanceExpDate");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AMOUNT_OF_GOODS,
            "AmountOfGoods");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AMOUNT_DUE,
            "AmountDue");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.AMOUNT_TOTAL,
            "AmountTotal");
        // The cardholder and merchant text items are distinct keys. Each resolves only to its own
        // name, with no fallback from one to the other.
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.HOST_CARDHOLDER_TEXT,
            "HostCardholderText");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.HOST_MERCHANT_TEXT,
            "HostMerchantText");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.TRX_OK,
            "TrxOk");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.VERIFIED_BY_DEVICE,
            "VerifiedByDevice");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.PFA_EVT_SEQ_CNT,
            "PfaEvtSeqCnt");

        // Digits inside names are kept as written: LAST4DIGITS_OF_PAN maps to "Last4DigitsOfPan"
        // and EP2TRM_ID to "Ep2TrmId". The reverse entries must use exactly these strings.
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.TRANSACTION_TYPE,
            "TransactionType");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.LAST4DIGITS_OF_PAN,
            "Last4DigitsOfPan");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ORDER_ID,
            "OrderId");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.LANGUAGE_CARDHOLDER,
            "LanguageCardholder");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.LANGUAGE_MERCHANT,
            "LanguageMerchant");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ACCOUNT_NUMBER,
            "AccountNumber");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ACCOUNT_NUMBER_MASKED,
            "AccountNumberMasked");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.CARD_SEQ_NO,
            "CardSeqNo");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.CDGM,
            "Cdgm");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.EMV_DATA,
            "EmvData");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.EP2TRM_ID,
            "Ep2TrmId");
        // An unmasked item and its masked counterpart, such as IBAN and IBAN_MASKED, are different
        // keys, so looking up one never returns the other.
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.IBAN,
            "Iban");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ONLINE,
            "Online");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.SHORT_BANK_CODE,
            "ShortBankCode");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.SHORT_BANK_CODE_MASKED,
            "ShortBankCodeMasked");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.TRACE_NUMBER,
            "TraceNumber");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ELV_CREDITOR_ID,
            "ElvCreditorId");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.ELV_LEGAL_TEXT,
            "ElvLegalText");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.IBAN_MASKED,
            "IbanMasked");
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.MANDATE_ID,
            "MandateId");
        // Last forward entry. Any constant added to this section also needs a matching put in the
        // reverse section that follows, or convert(String) returns null for its name.
        timApi2Protocol.put(com.velneria.timapi.constants.ReceiptItemType.OFFLINE,
            "Offline");

        // Reverse pairs, listed in the same order and blank-line groups as the forward pairs so
        // the two sections can be compared side by side. Each line here should mirror one forward
        // line. A name put here without a forward entry would convert to a constant, but
        // converting that constant back would return null.
        protocol2TimApi.put("ActId", com.velneria.timapi.constants.ReceiptItemType.ACT_ID);
        protocol2TimApi.put("AccPer", com.velneria.timapi.constants.ReceiptItemType.ACC_PER);
        protocol2TimApi.put("AcqId", com.velneria.timapi.constants.ReceiptItemType.ACQ_ID);
        protocol2TimApi.put("Aid", com.velneria.timapi.constants.ReceiptItemType.AID);
        protocol2TimApi.put("Amount", com.velneria.timapi.constants.ReceiptItemType.AMOUNT);
        protocol2TimApi.put("AmountDcc", com.velneria.timapi.constants.ReceiptItemType.AMOUNT_DCC);
        protocol2TimApi.put("AmountOther", com.velneria.timapi.constants.ReceiptItemType.AMOUNT_OTHER);
        protocol2TimApi.put("AmountReservation", com.velneria.timapi.constants.ReceiptItemType.AMOUNT_RESERVATION);
        protocol2TimApi.put("AmountSaldo", com.velneria.timapi.constants.ReceiptItemType.AMOUNT_SALDO);
        protocol2TimApi.put("AmountTip", com.velneria.timapi.constants.ReceiptItemType.AMOUNT_TIP);
        protocol2TimApi.put("AuthCode", com.velneria.timapi.constants.ReceiptItemType.AUTH_CODE);
        protocol2TimApi.put("AuthReslt", com.velneria.timapi.constants.ReceiptItemType.AUTH_RESLT);
        protocol2TimApi.put("AuthRespC", com.velneria.timapi.constants.ReceiptItemType.AUTH_RESP_C);
        protocol2TimApi.put("AuthRespTextC", com.velneria.timapi.constants.ReceiptItemType.AUTH_RESP_TEXT_C);
        protocol2TimApi.put("BrandName", com.velneria.timapi.constants.ReceiptItemType.BRAND_NAME);
        protocol2TimApi.put("Currency", com.velneria.timapi.constants.ReceiptItemType.CURRENCY);
        protocol2TimApi.put("CurrencyDcc", com.velneria.timapi.constants.ReceiptItemType.CURRENCY_DCC);
        protocol2TimApi.put("DccDisclaimer", com.velneria.timapi.constants.ReceiptItemType.DCC_DISCLAIMER);
        protocol2TimApi.put("Disclaimer", com.velneria.timapi.constants.ReceiptItemType.DISCLAIMER);
        protocol2TimApi.put("Exponent", com.velneria.timapi.constants.ReceiptItemType.EXPONENT);
        protocol2TimApi.put("ExponentDcc", com.velneria.timapi.constants.ReceiptItemType.EXPONENT_DCC);
        protocol2TimApi.put("MarkupDcc", com.velneria.timapi.constants.ReceiptItemType.MARKUP_DCC);
        protocol2TimApi.put("MarkupExponentDcc", com.velneria.timapi.constants.ReceiptItemType.MARKUP_EXPONENT_DCC);
        // Names are matched whole, not by prefix. "CardNumberPrintable" on its own is not a key
        // and yields null, even though two keys begin with it.
        protocol2TimApi.put("CardNumberPrintableMerchant", com.velneria.timapi.constants.ReceiptItemType.CARD_NUMBER_PRINTABLE_MERCHANT);
        protocol2TimApi.put("CardNumberPrintableCardholder", com.velneria.timapi.constants.ReceiptItemType.CARD_NUMBER_PRINTABLE_CARDHOLDER);
        protocol2TimApi.put("RateDcc", com.velneria.timapi.constants.ReceiptItemType.RATE_DCC);
        protocol2TimApi.put("RateExponentDcc", com.velneria.timapi.constants.ReceiptItemType.RATE_EXPONENT_DCC);
        protocol2TimApi.put("TimeStampDate", com.velneria.timapi.constants.ReceiptItemType.TIME_STAMP_DATE);
        protocol2TimApi.put("TimeStampTime", com.velneria.timapi.constants.ReceiptItemType.TIME_STAMP_TIME);
        protocol2TimApi.put("TrmId", com.velneria.timapi.constants.ReceiptItemType.TRM_ID);
        protocol2TimApi.put("TrxRefNum", com.velneria.timapi.constants.ReceiptItemType.TRX_REF_NUM);
        protocol2TimApi.put("TrxSeqCnt", com.velneria.timapi.constants.ReceiptItemType.TRX_SEQ_CNT);
        protocol2TimApi.put("PosEntryMode", com.velneria.timapi.constants.ReceiptItemType.POS_ENTRY_MODE);
        protocol2TimApi.put("CardExpiryDate", com.velneria.timapi.constants.ReceiptItemType.CARD_EXPIRY_DATE);
        protocol2TimApi.put("CardNumberEnc", com.velneria.timapi.constants.ReceiptItemType.CARD_NUMBER_ENC);
        protocol2TimApi.put("EcrSeqCounter", com.velneria.timapi.constants.ReceiptItemType.ECR_SEQ_COUNTER);
        protocol2TimApi.put("PanReceiptDol", com.velneria.timapi.constants.ReceiptItemType.PAN_RECEIPT_DOL);
        protocol2TimApi.put("PanReceiptDolIndex", com.velneria.timapi.constants.ReceiptItemType.PAN_RECEIPT_DOL_INDEX);
        protocol2TimApi.put("PreAuthorizationExpDate", com.velneria.timapi.constants.ReceiptItemType.PRE_AUTHORIZATION_EXP_DATE);
        protocol2TimApi.put("TenderName", com.velneria.timapi.constants.ReceiptItemType.TENDER_NAME);
        protocol2TimApi.put("NumberOfInstallments", com.velneria.timapi.constants.ReceiptItemType.NUMBER_OF_INSTALLMENTS);
        protocol2TimApi.put("InstallmentDisclaimer", com.velneria.timapi.constants.ReceiptItemType.INSTALLMENT_DISCLAIMER);
        protocol2TimApi.put("OriginalAid", com.velneria.timapi.constants.ReceiptItemType.ORIGINAL_AID);
        protocol2TimApi.put("OriginalCardNumberPrintable", com.velneria.timapi.constants.ReceiptItemType.ORIGINAL_CARD_NUMBER_PRINTABLE);
        protocol2TimApi.put("OriginalBrandName", com.velneria.timapi.constants.ReceiptItemType.ORIGINAL_BRAND_NAME);
        protocol2TimApi.put("OriginalCardCountryCode", com.velneria.timapi.constants.ReceiptItemType.ORIGINAL_CARD_COUNTRY_CODE);
        protocol2TimApi.put("OriginalTenderName", com.velneria.timapi.constants.ReceiptItemType.ORIGINAL_TENDER_NAME);
        protocol2TimApi.put("OriginalTransRef", com.velneria.timapi.constants.ReceiptItemType.ORIGINAL_TRANS_REF);
        protocol2TimApi.put("AmountInstallmentFee", com.velneria.timapi.constants.ReceiptItemType.AMOUNT_INSTALLMENT_FEE);
        protocol2TimApi.put("AmountInstallmentTotal", com.velneria.timapi.constants.ReceiptItemType.AMOUNT_INSTALLMENT_TOTAL);
        protocol2TimApi.put("AmountInstallmentFirst", com.velneria.timapi.constants.ReceiptItemType.AMOUNT_INSTALLMENT_FIRST);
        protocol2TimApi.put("AmountInstallmentOne", com.velneria.timapi.constants.ReceiptItemType.AMOUNT_INSTALLMENT_ONE);
        protocol2TimApi.put("InterestInstallment", com.velneria.timapi.constants.ReceiptItemType.INTEREST_INSTALLMENT);
        protocol2TimApi.put("MarkupDccRegulated", com.velneria.timapi.constants.ReceiptItemType.MARKUP_DCC_REGULATED);
        protocol2TimApi.put("MarkupExponentDccRegulated", com.velneria.timapi.constants.ReceiptItemType.MARKUP_EXPONENT_DCC_REGULATED);
        protocol2TimApi.put("RateDccRegulated", com.velneria.timapi.constants.ReceiptItemType.RATE_DCC_REGULATED);
        protocol2TimApi.put("RateExponentDccRegulated", com.velneria.timapi.constants.ReceiptItemType.RATE_EXPONENT_DCC_REGULATED);
        protocol2TimApi.put("KeyPanReceiptIndex", com.velneria.timapi.constants.ReceiptItemType.KEY_PAN_RECEIPT_INDEX);
        protocol2TimApi.put("AdditionalMerchantData", com.velneria.timapi.constants.ReceiptItemType.ADDITIONAL_MERCHANT_DATA);
        protocol2TimApi.put("MultiAccountIndex", com.velneria.timapi.constants.ReceiptItemType.MULTI_ACCOUNT_INDEX);
        protocol2TimApi.put("MultiContractIndex", com.velneria.timapi.constants.ReceiptItemType.MULTI_CONTRACT_INDEX);
        protocol2TimApi.put("MerchantTid", com.velneria.timapi.constants.ReceiptItemType.MERCHANT_TID);
        protocol2TimApi.put("ClerkIdentifier", com.velneria.timapi.constants.ReceiptItemType.CLERK_IDENTIFIER);
        protocol2TimApi.put("FuelDispenserNumber", com.velneria.timapi.constants.ReceiptItemType.FUEL_DISPENSER_NUMBER);
        // The key must be "POSDNumber" with this exact capitalization to mirror the forward entry
        // for POSDNUMBER. Any other casing returns null.
        protocol2TimApi.put("POSDNumber", com.velneria.timapi.constants.ReceiptItemType.POSDNUMBER);
        protocol2TimApi.put("ReceiptNumber", com.velneria.timapi.constants.ReceiptItemType.RECEIPT_NUMBER);
        protocol2TimApi.put("ShiftNumber", com.velneria.timapi.constants.ReceiptItemType.SHIFT_NUMBER);

        // This group mirrors the forward group that follows the first blank line. Keeping the
        // groups aligned line for line is the only check that each constant was entered in both
        // directions.
        protocol2TimApi.put("CardProductType", com.velneria.timapi.constants.ReceiptItemType.CARD_PRODUCT_TYPE);
        protocol2TimApi.put("AccountType", com.velneria.timapi.constants.ReceiptItemType.ACCOUNT_TYPE);
        protocol2TimApi.put("SurchargeAmount", com.velneria.timapi.constants.ReceiptItemType.SURCHARGE_AMOUNT);
        protocol2TimApi.put("OriginalTrxRefNum", com.velneria.timapi.constants.ReceiptItemType.ORIGINAL_TRX_REF_NUM);
        protocol2TimApi.put("SignatureLine", com.velneria.timapi.constants.ReceiptItemType.SIGNATURE_LINE);
        protocol2TimApi.put("OriginalTransSeq", com.velneria.timapi.constants.ReceiptItemType.ORIGINAL_TRANS_SEQ);
        protocol2TimApi.put("BalanceExpDate", com.velneria.timapi.constants.ReceiptItemType.BALANCE_EXP_DATE);
        protocol2TimApi.put("AmountOfGoods", com.velneria.timapi.constants.ReceiptItemType.AMOUNT_OF_GOODS);
        protocol2TimApi.put("AmountDue", com.velneria.timapi.constants.ReceiptItemType.AMOUNT_DUE);
        protocol2TimApi.put("AmountTotal", com.velneria.timapi.constants.ReceiptItemType.AMOUNT_TOTAL);
        protocol2TimApi.put("HostCardholderText", com.velneria.timapi.constants.ReceiptItemType.HOST_CARDHOLDER_TEXT);
        protocol2TimApi.put("HostMerchantText", com.velneria.timapi.constants.ReceiptItemType.HOST_MERCHANT_TEXT);
        protocol2TimApi.put("TrxOk", com.velneria.timapi.constants.ReceiptItemType.TRX_OK);
        protocol2TimApi.put("VerifiedByDevice", com.velneria.timapi.constants.ReceiptItemType.VERIFIED_BY_DEVICE);
        protocol2TimApi.put("PfaEvtSeqCnt", com.velneria.timapi.constants.ReceiptItemType.PFA_EVT_SEQ_CNT);

        // This group mirrors the last forward group. Its keys are the exact strings put as values
        // there, including the digits in "Last4DigitsOfPan" and "Ep2TrmId".
        protocol2TimApi.put("TransactionType", com.velneria.timapi.constants.ReceiptItemType.TRANSACTION_TYPE);
        protocol2TimApi.put("Last4DigitsOfPan", com.velneria.timapi.constants.ReceiptItemType.LAST4DIGITS_OF_PAN);
        protocol2TimApi.put("OrderId", com.velneria.timapi.constants.ReceiptItemType.ORDER_ID);
        protocol2TimApi.put("LanguageCardholder", com.velneria.timapi.constants.ReceiptItemType.LANGUAGE_CARDHOLDER);
        protocol2TimApi.put("LanguageMerchant", com.velneria.timapi.constants.ReceiptItemType.LANGUAGE_MERCHANT);
        protocol2TimApi.put("AccountNumber", com.velneria.timapi.constants.ReceiptItemType.ACCOUNT_NUMBER);
        protocol2TimApi.put("AccountNumberMasked", com.velneria.timapi.constants.ReceiptItemType.ACCOUNT_NUMBER_MASKED);
        protocol2TimApi.put("CardSeqNo", com.velneria.timapi.constants.ReceiptItemType.CARD_SEQ_NO);
        protocol2TimApi.put("Cdgm", com.velneria.timapi.constants.ReceiptItemType.CDGM);
        protocol2TimApi.put("EmvData", com.velneria.timapi.constants.ReceiptItemType.EMV_DATA);
        protocol2TimApi.put("Ep2TrmId", com.velneria.timapi.constants.ReceiptItemType.EP2TRM_ID);
        protocol2TimApi.put("Iban", com.velneria.timapi.constants.ReceiptItemType.IBAN);
        protocol2TimApi.put("Online", com.velneria.timapi.constants.ReceiptItemType.ONLINE);
        protocol2TimApi.put("ShortBankCode", com.velneria.timapi.constants.ReceiptItemType.SHORT_BANK_CODE);
        protocol2TimApi.put("ShortBankCodeMasked", com.velneria.timapi.constants.ReceiptItemType.SHORT_BANK_CODE_MASKED);
        protocol2TimApi.put("TraceNumber", com.velneria.timapi.constants.ReceiptItemType.TRACE_NUMBER);
        protocol2TimApi.put("ElvCreditorId", com.velneria.timapi.constants.ReceiptItemType.ELV_CREDITOR_ID);
        protocol2TimApi.put("ElvLegalText", com.velneria.timapi.constants.ReceiptItemType.ELV_LEGAL_TEXT);
        protocol2TimApi.put("IbanMasked", com.velneria.timapi.constants.ReceiptItemType.IBAN_MASKED);
        protocol2TimApi.put("MandateId", com.velneria.timapi.constants.ReceiptItemType.MANDATE_ID);
        // Last reverse entry. After this the tables are not written again anywhere in this class;
        // all later access is through get and containsKey.
        protocol2TimApi.put("Offline", com.velneria.timapi.constants.ReceiptItemType.OFFLINE);
    }

    /**
     * Private and empty so the class cannot be instantiated; all of its behavior is static.
     */
    private ReceiptItemType() {
    }

    /**
     * Maps an API constant to its protocol name with one lookup in the forward table; for example,
     * AMOUNT_TIP returns "AmountTip". A constant with no forward entry, or null, returns null, so
     * callers that write the name into a message must handle null themselves. A literal null
     * argument does not compile, because both overloads accept it; casting it to one parameter
     * type selects the intended overload.
     */
    public static String convert(com.velneria.timapi.constants.ReceiptItemType type) {
        return timApi2Protocol.get(type);
    }

    /**
     * Maps a protocol name to its API constant with one lookup in the reverse table; for example,
     * "TrxSeqCnt" returns TRX_SEQ_CNT. An unknown or null name returns null rather than throwing.
     * Feeding in the result of convert(ReceiptItemType) gives back the original constant only when
     * both tables hold the pair.
     */
    public static com.velneria.timapi.constants.ReceiptItemType convert(String name) {
        return protocol2TimApi.get(name);
    }

    /**
     * Checks that the name is a key before reading it, and returns null otherwise. Its result
     * always equals that of convert(String): an absent name gives null either way, and a present
     * name gives the same stored value. The only difference is the extra hash lookup made here.
     */
    public static com.velneria.timapi.constants.ReceiptItemType convertIfValid(String name) {
        // containsKey and get are two separate lookups. Since nothing in this class writes the
        // table after initialization, both lookups see the same contents.
        return protocol2TimApi.containsKey(name) ? protocol2TimApi.get(name) : null;
    }

}
