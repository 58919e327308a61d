/*
 * Mutable holder for data the ECR sets for the following transactions; each field has a plain
 * getter and setter, and a fresh instance has every field null. Besides the no-argument and copy
 * constructors it can be persisted: createSavedState writes the fields into a TimSavedState named
 * transactionData under keys equal to the field names, and the TimSavedState constructor reads
 * them back by the same keys, so the two must be changed together. toString lists every field for
 * logs.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.AllowedAccounts;
import com.velneria.timapi.constants.NgvMode;
import com.velneria.timapi.constants.TokenPanType;
import com.velneria.timapi.constants.TransactionReason;
import com.velneria.timapi.internal.TimSavedState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Transaction data the ECR sets on the terminal and that goes with each following transaction:
 * references of an earlier transaction, allowed features, tokens and the backend-specific ids.
 * Unset values are null.
 */
public class TransactionData {

    /**
     * Booleans are boxed so each has three states; null means not set, which differs from an
     * explicit false.
     */
    private Boolean dccAllowed;
    private Boolean partialApprovalAllowed;
    private Boolean installmentAllowed;
    private Boolean deferredAuthInd;
    private Boolean tipAllowed;
    private Boolean multiCurrencyFlag;
    private Boolean isFinal;
    private Boolean saferpayRecurring;
    /**
     * Optional strings; none is checked for format or length here.
     */
    private String omnichannelPaymentId;
    private String omnichannelMerchantId;
    private String sixTrxRefNum;
    private String saferpayAlias;
    private String cardRef;
    private String acqTransRef;
    private String trmTransRef;
    private String tokenPan;
    private String authCode;
    private String phoneAuthCode;
    private String language;
    /**
     * Numeric values are boxed Longs so null can mean not set; no range is enforced.
     */
    private Long cvc2;
    private Long acqId;
    private Long transRef;
    private Long transSeq;
    private Long ecrSeqCounter;
    private Long ageToCheck;
    private Long forcePosEntryModes;
    /**
     * Integer rather than int for the same reason; it is saved and loaded with addInteger and
     * getInteger, not the Long methods.
     */
    private Integer NGVClearingDelay;
    private NgvMode NGVMode;
    private TransactionReason transactionReason;
    private TokenPanType tokenPanType;
    /**
     * This field and the ones below are collections or TimeDate objects, which need their own
     * handling in the copy constructor and when saving; the EnumSet and lists may be null, which
     * the copy constructor keeps apart from empty.
     */
    private EnumSet<AllowedAccounts> allowedAccounts;
    private TimeDate appExpirationDate;
    private TimeDate trxOriginalDate;
    private List<String> allowedAppList;
    /**
     * Neither written by createSavedState nor read by the TimSavedState constructor, so an
     * instance that is saved and reloaded has it null.
     */
    private List<SubTransaction> subTransactions;

    /**
     * Leaves every field null, meaning nothing is set.
     */
    public TransactionData() {
    }

    /**
     * Copies field by field; strings, boxed numbers and enums cannot change, so both instances can
     * share them, but the three collections get new containers so that changing one instance's set
     * or lists does not reach the other.
     */
    public TransactionData(TransactionData other) {
        this.dccAllowed = other.dccAllowed;
        this.partialApprovalAllowed = other.partialApprovalAllowed;
        this.installmentAllowed = other.installmentAllowed;
        this.deferredAuthInd = other.deferredAuthInd;
        this.tipAllowed = other.tipAllowed;
        this.multiCurrencyFlag = other.multiCurrencyFlag;
        this.isFinal = other.isFinal;
        this.saferpayRecurring = other.saferpayRecurring;
        this.omnichannelPaymentId = other.omnichannelPaymentId;
        this.omnichannelMerchantId = other.omnichannelMerchantId;
        this.sixTrxRefNum = other.sixTrxRefNum;
        this.saferpayAlias = other.saferpayAlias;
        this.cardRef = other.cardRef;
        this.acqTransRef = other.acqTransRef;
        this.trmTransRef = other.trmTransRef;
        this.tokenPan = other.tokenPan;
        this.authCode = other.authCode;
        this.phoneAuthCode = other.phoneAuthCode;
        this.language = other.language;
        this.cvc2 = other.cvc2;
        this.acqId = other.acqId;
        this.transRef = other.transRef;
        this.transSeq = other.transSeq;
        this.ecrSeqCounter = other.ecrSeqCounter;
        this.ageToCheck = other.ageToCheck;
        this.forcePosEntryModes = other.forcePosEntryModes;
        this.NGVClearingDelay = other.NGVClearingDelay;
        this.NGVMode = other.NGVMode;
        this.transactionReason = other.transactionReason;
        this.tokenPanType = other.tokenPanType;
        // EnumSet.copyOf is given an EnumSet here, so the overload used also copies an empty set,
        // whereas the Collection overload throws on an empty collection that is not an EnumSet. A
        // null set stays null.
        this.allowedAccounts = other.allowedAccounts != null ? EnumSet.copyOf(other.allowedAccounts) : null;
        // The two TimeDate references are shared with other, not duplicated.
        this.appExpirationDate = other.appExpirationDate;
        this.trxOriginalDate = other.trxOriginalDate;
        this.allowedAppList = other.allowedAppList != null ? new ArrayList<>(other.allowedAppList) : null;
        // The new ArrayLists hold the same String and SubTransaction objects; only the lists are
        // new, so adding or removing elements in one instance leaves the other unchanged.
        this.subTransactions = other.subTransactions != null ? new ArrayList<>(other.subTransactions) : null;
    }

    /**
     * Getters return the field as stored, null included, so callers test before unboxing, e.g.
     * Boolean.TRUE.equals(data.getDccAllowed()); unboxing a null Boolean throws
     * NullPointerException.
     */
    public Boolean getDccAllowed() {
        return dccAllowed;
    }

    public void setDccAllowed(Boolean value) {
        this.dccAllowed = value;
    }

    public Boolean getPartialApprovalAllowed() {
        return partialApprovalAllowed;
    }

    public void setPartialApprovalAllowed(Boolean value) {
        this.partialApprovalAllowed = value;
    }

    public Boolean getInstallmentAllowed() {
        return installmentAllowed;
    }

    public void setInstallmentAllowed(Boolean value) {
        this.installmentAllowed = value;
    }

    public Boolean getDeferredAuthInd() {
        return deferredAuthInd;
    }

    public void setDeferredAuthInd(Boolean value) {
        this.deferredAuthInd = value;
    }

    public Boolean getTipAllowed() {
        return tipAllowed;
    }

    public void setTipAllowed(Boolean value) {
        this.tipAllowed = value;
    }

    public Boolean getMultiCurrencyFlag() {
        return multiCurrencyFlag;
    }

    public void setMultiCurrencyFlag(Boolean value) {
        this.multiCurrencyFlag = value;
    }

    public Boolean getIsFinal() {
        return isFinal;
    }

    public void setIsFinal(Boolean value) {
        this.isFinal = value;
    }

    public Boolean getSaferpayRecurring() {
        return saferpayRecurring;
    }

    public void setSaferpayRecurring(Boolean value) {
        this.saferpayRecurring = value;
    }

    public String getOmnichannelPaymentId() {
        return omnichannelPaymentId;
    }

    public void setOmnichannelPaymentId(String value) {
        this.omnichannelPaymentId = value;
    }

    public String getOmnichannelMerchantId() {
        return omnichannelMerchantId;
    }

    public void setOmnichannelMerchantId(String value) {
        this.omnichannelMerchantId = value;
    }

    public String getSixTrxRefNum() {
        return sixTrxRefNum;
    }

    public void setSixTrxRefNum(String value) {
        this.sixTrxRefNum = value;
    }

    public String getSaferpayAlias() {
        return saferpayAlias;
    }

    public void setSaferpayAlias(String value) {
        this.saferpayAlias = value;
    }

    public String getCardRef() {
        return cardRef;
    }

    public void setCardRef(String value) {
        this.cardRef = value;
    }

    public String getAcqTransRef() {
        return acqTransRef;
    }

    public void setAcqTransRef(String value) {
        this.acqTransRef = value;
    }

    public String getTrmTransRef() {
        return trmTransRef;
    }

    public void setTrmTransRef(String value) {
        this.trmTransRef = value;
    }

    public String getTokenPan() {
        return tokenPan;
    }

    public void setTokenPan(String value) {
        this.tokenPan = value;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String value) {
        this.authCode = value;
    }

    public String getPhoneAuthCode() {
        return phoneAuthCode;
    }

    public void setPhoneAuthCode(String value) {
        this.phoneAuthCode = value;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String value) {
        this.language = value;
    }

    public Long getCvc2() {
        return cvc2;
    }

    public void setCvc2(Long value) {
        this.cvc2 = value;
    }

    public Long getAcqId() {
        return acqId;
    }

    public void setAcqId(Long value) {
        this.acqId = value;
    }

    public Long getTransRef() {
        return transRef;
    }

    public void setTransRef(Long value) {
        this.transRef = value;
    }

    public Long getTransSeq() {
        return transSeq;
    }

    public void setTransSeq(Long value) {
        this.transSeq = value;
    }

    public Long getEcrSeqCounter() {
        return ecrSeqCounter;
    }

    public void setEcrSeqCounter(Long value) {
        this.ecrSeqCounter = value;
    }

    public Long getAgeToCheck() {
        return ageToCheck;
    }

    public void setAgeToCheck(Long value) {
        this.ageToCheck = value;
    }

    public Long getForcePosEntryModes() {
        return forcePosEntryModes;
    }

    public void setForcePosEntryModes(Long value) {
        this.forcePosEntryModes = value;
    }

    public Integer getNGVClearingDelay() {
        return NGVClearingDelay;
    }

    public void setNGVClearingDelay(Integer value) {
        this.NGVClearingDelay = value;
    }

    public NgvMode getNGVMode() {
        return NGVMode;
    }

    public void setNGVMode(NgvMode value) {
        this.NGVMode = value;
    }

    public TransactionReason getTransactionReason() {
        return transactionReason;
    }

    public void setTransactionReason(TransactionReason value) {
        this.transactionReason = value;
    }

    public TokenPanType getTokenPanType() {
        return tokenPanType;
    }

    public void setTokenPanType(TokenPanType value) {
        this.tokenPanType = value;
    }

    /**
     * Returns the stored set itself, so changes made through it alter this instance and what is
     * later saved or printed.
     */
    public EnumSet<AllowedAccounts> getAllowedAccounts() {
        return allowedAccounts;
    }

    /**
     * Stores the caller's set without copying; the list setters below do the same.
     */
    public void setAllowedAccounts(EnumSet<AllowedAccounts> value) {
        this.allowedAccounts = value;
    }

    public TimeDate getAppExpirationDate() {
        return appExpirationDate;
    }

    public void setAppExpirationDate(TimeDate value) {
        this.appExpirationDate = value;
    }

    public TimeDate getTrxOriginalDate() {
        return trxOriginalDate;
    }

    public void setTrxOriginalDate(TimeDate value) {
        this.trxOriginalDate = value;
    }

    public List<String> getAllowedAppList() {
        return allowedAppList;
    }

    public void setAllowedAppList(List<String> value) {
        this.allowedAppList = value;
    }

    public List<SubTransaction> getSubTransactions() {
        return subTransactions;
    }

    /**
     * A list set here lives only in memory: the copy constructor copies it and toString prints it,
     * but createSavedState leaves it out.
     */
    public void setSubTransactions(List<SubTransaction> value) {
        this.subTransactions = value;
    }

    @Override
    public String toString() {
        // Prints ClassName(dccAllowed=... subTransactions=...) in declaration order, each as
        // name=value separated by spaces, with null printed as null and collections through their
        // own toString, for example allowedAppList=[A, B].
        return this.getClass().getCanonicalName() + "("
               + "dccAllowed=" + dccAllowed
               + " partialApprovalAllowed=" + partialApprovalAllowed
               + " installmentAllowed=" + installmentAllowed
               + " deferredAuthInd=" + deferredAuthInd
               + " tipAllowed=" + tipAllowed
               + " multiCurrencyFlag=" + multiCurrencyFlag
               + " isFinal=" + isFinal
               + " saferpayRecurring=" + saferpayRecurring
               + " omnichannelPaymentId=" + omnichannelPaymentId
               + " omnichannelMerchantId=" + omnichannelMerchantId
               + " sixTrxRefNum=" + sixTrxRefNum
               + " saferpayAlias=" + saferpayAlias
               + " cardRef=" + cardRef
               + " acqTransRef=" + acqTransRef
               + " trmTransRef=" + trmTransRef
               + " tokenPan=" + tokenPan
               + " authCode=" + authCode
               + " phoneAuthCode=" + phoneAuthCode
               + " language=" + language
               + " cvc2=" + cvc2
               + " acqId=" + acqId
               + " transRef=" + transRef
               + " transSeq=" + transSeq
               + " ecrSeqCounter=" + ecrSeqCounter
               + " ageToCheck=" + ageToCheck
               + " forcePosEntryModes=" + forcePosEntryModes
               + " NGVClearingDelay=" + NGVClearingDelay
               + " NGVMode=" + NGVMode
               + " transactionReason=" + transactionReason
               + " tokenPanType=" + tokenPanType
               + " allowedAccounts=" + allowedAccounts
               + " appExpirationDate=" + appExpirationDate
               + " trxOriginalDate=" + trxOriginalDate
               + " allowedAppList=" + allowedAppList
               + " subTransactions=" + subTransactions
               + ")";
    }

    /**
     * Rebuilds an instance from what createSavedState wrote; every key read here must match a key
     * written there, and each scalar field is read with the TimSavedState getter of its type:
     * Boolean, String, Long, Integer or enum.
     */
    public TransactionData(TimSavedState savedState) {
        dccAllowed = savedState.getBoolean("dccAllowed");
        partialApprovalAllowed = savedState.getBoolean("partialApprovalAllowed");
        installmentAllowed = savedState.getBoolean("installmentAllowed");
        deferredAuthInd = savedState.getBoolean("deferredAuthInd");
        tipAllowed = savedState.getBoolean("tipAllowed");
        multiCurrencyFlag = savedState.getBoolean("multiCurrencyFlag");
        isFinal = savedState.getBoolean("isFinal");
        saferpayRecurring = savedState.getBoolean("saferpayRecurring");
        omnichannelPaymentId = savedState.getString("omnichannelPaymentId");
        omnichannelMerchantId = savedState.getString("omnichannelMerchantId");
        sixTrxRefNum = savedState.getString("sixTrxRefNum");
        saferpayAlias = savedState.getString("saferpayAlias");
        cardRef = savedState.getString("cardRef");
        acqTransRef = savedState.getString("acqTransRef");
        trmTransRef = savedState.getString("trmTransRef");
        tokenPan = savedState.getString("tokenPan");
        authCode = savedState.getString("authCode");
        phoneAuthCode = savedState.getString("phoneAuthCode");
        language = savedState.getString("language");
        cvc2 = savedState.getLong("cvc2");
        acqId = savedState.getLong("acqId");
        transRef = savedState.getLong("transRef");
        transSeq = savedState.getLong("transSeq");
        ecrSeqCounter = savedState.getLong("ecrSeqCounter");
        ageToCheck = savedState.getLong("ageToCheck");
        forcePosEntryModes = savedState.getLong("forcePosEntryModes");
        NGVClearingDelay = savedState.getInteger("NGVClearingDelay");
        // The enum getters take the class so the stored value can be turned back into a constant
        // of the right enum type.
        NGVMode = savedState.getEnum("NGVMode", NgvMode.class);
        transactionReason = savedState.getEnum("transactionReason", TransactionReason.class);
        tokenPanType = savedState.getEnum("tokenPanType", TokenPanType.class);
        // createSavedState adds this entry only for a non-null set, so a missing entry stands for
        // null; null is passed as the last argument here.
        allowedAccounts = savedState.getEnumSet("allowedAccounts", AllowedAccounts.class, null);
        // Dates are nested saved states; the cast gives the method reference TimeDate::new the
        // SavedStateLoader type that getSavedState takes for building a TimeDate.
        appExpirationDate = savedState.getSavedState("appExpirationDate", (TimSavedState.SavedStateLoader<TimeDate>) TimeDate::new, null);
        trxOriginalDate = savedState.getSavedState("trxOriginalDate", (TimSavedState.SavedStateLoader<TimeDate>) TimeDate::new, null);
        // The list is read only when getSavedState finds an entry named allowedAppList; otherwise
        // the field stays null, matching the write side, which adds it only for a non-null list.
        allowedAppList = savedState.getSavedState("allowedAppList") != null ? savedState.allString("allowedAppList") : null;
    }

    /**
     * Writes every field except subTransactions under its field name into a new state named
     * transactionData, which TransactionData(TimSavedState) reads back.
     */
    public TimSavedState createSavedState() {
        TimSavedState savedState = new TimSavedState("transactionData");
        // Scalar fields are added even when null; whether a null is stored or skipped is left to
        // TimSavedState.
        savedState.addBoolean("dccAllowed", dccAllowed);
        savedState.addBoolean("partialApprovalAllowed", partialApprovalAllowed);
        savedState.addBoolean("installmentAllowed", installmentAllowed);
        savedState.addBoolean("deferredAuthInd", deferredAuthInd);
        savedState.addBoolean("tipAllowed", tipAllowed);
        savedState.addBoolean("multiCurrencyFlag", multiCurrencyFlag);
        savedState.addBoolean("isFinal", isFinal);
        savedState.addBoolean("saferpayRecurring", saferpayRecurring);
        savedState.addString("omnichannelPaymentId", omnichannelPaymentId);
        savedState.addString("omnichannelMerchantId", omnichannelMerchantId);
        savedState.addString("sixTrxRefNum", sixTrxRefNum);
        savedState.addString("saferpayAlias", saferpayAlias);
        savedState.addString("cardRef", cardRef);
        savedState.addString("acqTransRef", acqTransRef);
        savedState.addString("trmTransRef", trmTransRef);
        savedState.addString("tokenPan", tokenPan);
        savedState.addString("authCode", authCode);
        savedState.addString("phoneAuthCode", phoneAuthCode);
        savedState.addString("language", language);
        savedState.addLong("cvc2", cvc2);
        savedState.addLong("acqId", acqId);
        savedState.addLong("transRef", transRef);
        savedState.addLong("transSeq", transSeq);
        savedState.addLong("ecrSeqCounter", ecrSeqCounter);
        savedState.addLong("ageToCheck", ageToCheck);
        savedState.addLong("forcePosEntryModes", forcePosEntryModes);
        savedState.addInteger("NGVClearingDelay", NGVClearingDelay);
        savedState.addEnum("NGVMode", NGVMode);
        savedState.addEnum("transactionReason", transactionReason);
        savedState.addEnum("tokenPanType", tokenPanType);
        // Collections and dates are added only when non-null, so the reader treats a missing entry
        // as null.
        if (allowedAccounts != null)
            savedState.addEnumSet("allowedAccounts", allowedAccounts);
        if (appExpirationDate != null)
            savedState.addSavedState(appExpirationDate.createSavedState("appExpirationDate"));
        if (trxOriginalDate != null)
            savedState.addSavedState(trxOriginalDate.createSavedState("trxOriginalDate"));
        if (allowedAppList != null)
            savedState.addStrings("allowedAppList", allowedAppList);
        return savedState;
    }
}
