/*
 * Holds one SIXML OriginalTransactionResponse element as nullable fields and converts between it
 * and an XmlNode tree, with null meaning "not present" throughout. Outcome, ResultCode and
 * Function are XML attributes. Language, ErrorMessage and the two disclaimers are plain-text child
 * elements. The remaining fields are nested containers built from, and written back to, child
 * elements. Objects come from the empty constructor, the copy constructor or the XmlNode
 * constructor, may be changed through the setters, and toXmlNode then writes out only the fields
 * that are non-null.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.XmlNode;

/**
 * The unqualified xmlHasAttribute, xmlGetAttribute, xmlHasChild, xmlGetChild, xmlSetAttribute and
 * xmlAddChild helpers used below are inherited through SixmlContainer, and toXmlNode overrides
 * that type's method.
 */
public class OriginalTransactionResponse extends SixmlContainer {

    /**
     * Outcome and Function are carried as attributes of the element itself, so they never appear
     * as child elements in toXmlNode.
     */
    private String m_Outcome;
    /**
     * Boxed so that null can mean the attribute is absent, which is different from 0L, the value
     * the XmlNode constructor stores for an empty attribute.
     */
    private Long m_ResultCode;
    private String m_Function;
    /**
     * Nested containers below are each read from, and written as, one child element of the same
     * name with the sixml prefix.
     */
    private TransactionInformation m_TransactionInformation;
    private LastStatusReceipt m_LastStatusReceipt;
    private Amount m_Amount;
    private AmountDcc m_AmountDcc;
    private AmountSaldo m_AmountSaldo;
    private AmountDue m_AmountDue;
    private AmountTip m_AmountTip;
    private AmountOther m_AmountOther;
    private AmountSurcharge m_AmountSurcharge;
    /**
     * Text-only fields: these keep just the element's text content, with no wrapper type.
     */
    private String m_DccDisclaimer;
    private String m_Disclaimer;
    private CardData m_CardData;
    private PrintData m_PrintData;
    private CustomerData m_CustomerData;
    private String m_Language;
    private Basket m_Basket;
    private AdditionalInfoList m_AdditionalInfoList;
    private LoyaltyCashbackAmount m_LoyaltyCashbackAmount;
    private String m_ErrorMessage;
    private NativeError m_NativeError;
    private PpInfo m_PpInfo;
    private AdditionalErrorInfoList m_AdditionalErrorInfoList;

    /**
     * Every field is left null, so calling toXmlNode on a fresh instance gives a bare
     * sixml:OriginalTransactionResponse element with no attributes or children.
     */
    public OriginalTransactionResponse() {
        m_Outcome = null;
        m_ResultCode = null;
        m_Function = null;
        m_TransactionInformation = null;
        m_LastStatusReceipt = null;
        m_Amount = null;
        m_AmountDcc = null;
        m_AmountSaldo = null;
        m_AmountDue = null;
        m_AmountTip = null;
        m_AmountOther = null;
        m_AmountSurcharge = null;
        m_DccDisclaimer = null;
        m_Disclaimer = null;
        m_CardData = null;
        m_PrintData = null;
        m_CustomerData = null;
        m_Language = null;
        m_Basket = null;
        m_AdditionalInfoList = null;
        m_LoyaltyCashbackAmount = null;
        m_ErrorMessage = null;
        m_NativeError = null;
        m_PpInfo = null;
        m_AdditionalErrorInfoList = null;
    }

    /**
     * super(obj) must come first under Java rules, so the base-class part is copied before any
     * field here is touched. Each field is first reset to null and then filled only where obj has
     * a value, so absent fields stay absent in the copy.
     */
    public OriginalTransactionResponse(OriginalTransactionResponse obj) {
        super(obj);

        m_Outcome = null;
        m_ResultCode = null;
        m_Function = null;
        m_TransactionInformation = null;
        m_LastStatusReceipt = null;
        m_Amount = null;
        m_AmountDcc = null;
        m_AmountSaldo = null;
        m_AmountDue = null;
        m_AmountTip = null;
        m_AmountOther = null;
        m_AmountSurcharge = null;
        m_DccDisclaimer = null;
        m_Disclaimer = null;
        m_CardData = null;
        m_PrintData = null;
        m_CustomerData = null;
        m_Language = null;
        m_Basket = null;
        m_AdditionalInfoList = null;
        m_LoyaltyCashbackAmount = null;
        m_ErrorMessage = null;
        m_NativeError = null;
        m_PpInfo = null;
        m_AdditionalErrorInfoList = null;

        // String and Long values are immutable, so copying the reference is enough and later
        // changes to obj cannot reach the copy through these fields.
        if (obj.m_Outcome != null) {
            m_Outcome = obj.m_Outcome;
        }

        if (obj.m_ResultCode != null) {
            m_ResultCode = obj.m_ResultCode;
        }

        if (obj.m_Function != null) {
            m_Function = obj.m_Function;
        }

        // Container fields get new instances through their own copy constructors, so calling a
        // setter on the copy never replaces anything held by obj, and the reverse holds too.
        if (obj.m_TransactionInformation != null) {
            m_TransactionInformation = new TransactionInformation(obj.m_TransactionInformation);
        }

        if (obj.m_LastStatusReceipt != null) {
            m_LastStatusReceipt = new LastStatusReceipt(obj.m_LastStatusReceipt);
        }

        if (obj.m_Amount != null) {
            m_Amount = new Amount(obj.m_Amount);
        }

        if (obj.m_AmountDcc != null) {
            m_AmountDcc = new AmountDcc(obj.m_AmountDcc);
        }

        if (obj.m_AmountSaldo != null) {
            m_AmountSaldo = new AmountSaldo(obj.m_AmountSaldo);
        }

        if (obj.m_AmountDue != null) {
            m_AmountDue = new AmountDue(obj.m_AmountDue);
        }

        if (obj.m_AmountTip != null) {
            m_AmountTip = new AmountTip(obj.m_AmountTip);
        }

        if (obj.m_AmountOther != null) {
            m_AmountOther = new AmountOther(obj.m_AmountOther);
        }

        if (obj.m_AmountSurcharge != null) {
            m_AmountSurcharge = new AmountSurcharge(obj.m_AmountSurcharge);
        }

        if (obj.m_DccDisclaimer != null) {
            m_DccDisclaimer = obj.m_DccDisclaimer;
        }

        if (obj.m_Disclaimer != null) {
            m_Disclaimer = obj.m_Disclaimer;
        }

        if (obj.m_CardData != null) {
            m_CardData = new CardData(obj.m_CardData);
        }

        if (obj.m_PrintData != null) {
            m_PrintData = new PrintData(obj.m_PrintData);
        }

        if (obj.m_CustomerData != null) {
            m_CustomerData = new CustomerData(obj.m_CustomerData);
        }

        if (obj.m_Language != null) {
            m_Language = obj.m_Language;
        }

        if (obj.m_Basket != null) {
            m_Basket = new Basket(obj.m_Basket);
        }

        if (obj.m_AdditionalInfoList != null) {
            m_AdditionalInfoList = new AdditionalInfoList(obj.m_AdditionalInfoList);
        }

        if (obj.m_LoyaltyCashbackAmount != null) {
            m_LoyaltyCashbackAmount = new LoyaltyCashbackAmount(obj.m_LoyaltyCashbackAmount);
        }

        if (obj.m_ErrorMessage != null) {
            m_ErrorMessage = obj.m_ErrorMessage;
        }

        if (obj.m_NativeError != null) {
            m_NativeError = new NativeError(obj.m_NativeError);
        }

        if (obj.m_PpInfo != null) {
            m_PpInfo = new PpInfo(obj.m_PpInfo);
        }

        if (obj.m_AdditionalErrorInfoList != null) {
            m_AdditionalErrorInfoList = new AdditionalErrorInfoList(obj.m_AdditionalErrorInfoList);
        }
    }

    /**
     * No super call with the XML is made, so only SixmlContainer's no-argument constructor runs.
     * Every field starts null and is filled only if the matching attribute or child exists, so
     * missing parts of the XML stay null rather than getting defaults.
     */
    public OriginalTransactionResponse(XmlNode xml) {
        m_Outcome = null;
        m_ResultCode = null;
        m_Function = null;
        m_TransactionInformation = null;
        m_LastStatusReceipt = null;
        m_Amount = null;
        m_AmountDcc = null;
        m_AmountSaldo = null;
        m_AmountDue = null;
        m_AmountTip = null;
        m_AmountOther = null;
        m_AmountSurcharge = null;
        m_DccDisclaimer = null;
        m_Disclaimer = null;
        m_CardData = null;
        m_PrintData = null;
        m_CustomerData = null;
        m_Language = null;
        m_Basket = null;
        m_AdditionalInfoList = null;
        m_LoyaltyCashbackAmount = null;
        m_ErrorMessage = null;
        m_NativeError = null;
        m_PpInfo = null;
        m_AdditionalErrorInfoList = null;

        // Attribute lookups use the bare name, while child lookups further down use the
        // sixml-prefixed element name.
        if (xmlHasAttribute(xml, "Outcome")) {
            m_Outcome = xmlGetAttribute(xml, "Outcome");
        }

        if (xmlHasAttribute(xml, "ResultCode")) {
            // An empty attribute is mapped to 0L instead of being passed to Long.parseLong, which
            // would throw on "". For example, ResultCode="" gives 0L and ResultCode="17" gives
            // 17L. Text that is not a number, such as "abc", still makes Long.parseLong throw
            // NumberFormatException out of this constructor.
            m_ResultCode = !xmlGetAttribute(xml, "ResultCode").isEmpty() ? Long.parseLong(xmlGetAttribute(xml, "ResultCode")) : 0L;
        }

        if (xmlHasAttribute(xml, "Function")) {
            m_Function = xmlGetAttribute(xml, "Function");
        }

        // Nested containers parse their own subtree through their XmlNode constructors, so any
        // error inside a child comes out of that child's constructor.
        if (xmlHasChild(xml, "sixml:TransactionInformation")) {
            m_TransactionInformation = new TransactionInformation(xmlGetChild(xml, "sixml:TransactionInformation"));
        }

        if (xmlHasChild(xml, "sixml:LastStatusReceipt")) {
            m_LastStatusReceipt = new LastStatusReceipt(xmlGetChild(xml, "sixml:LastStatusReceipt"));
        }

        if (xmlHasChild(xml, "sixml:Amount")) {
            m_Amount = new Amount(xmlGetChild(xml, "sixml:Amount"));
        }

        if (xmlHasChild(xml, "sixml:AmountDcc")) {
            m_AmountDcc = new AmountDcc(xmlGetChild(xml, "sixml:AmountDcc"));
        }

        if (xmlHasChild(xml, "sixml:AmountSaldo")) {
            m_AmountSaldo = new AmountSaldo(xmlGetChild(xml, "sixml:AmountSaldo"));
        }

        if (xmlHasChild(xml, "sixml:AmountDue")) {
            m_AmountDue = new AmountDue(xmlGetChild(xml, "sixml:AmountDue"));
        }

        if (xmlHasChild(xml, "sixml:AmountTip")) {
            m_AmountTip = new AmountTip(xmlGetChild(xml, "sixml:AmountTip"));
        }

        if (xmlHasChild(xml, "sixml:AmountOther")) {
            m_AmountOther = new AmountOther(xmlGetChild(xml, "sixml:AmountOther"));
        }

        if (xmlHasChild(xml, "sixml:AmountSurcharge")) {
            m_AmountSurcharge = new AmountSurcharge(xmlGetChild(xml, "sixml:AmountSurcharge"));
        }

        // Only the text content is kept, so any attributes or markup inside this child element are
        // not stored.
        if (xmlHasChild(xml, "sixml:DccDisclaimer")) {
            m_DccDisclaimer = xmlGetChild(xml, "sixml:DccDisclaimer").getTextContent();
        }

        if (xmlHasChild(xml, "sixml:Disclaimer")) {
            m_Disclaimer = xmlGetChild(xml, "sixml:Disclaimer").getTextContent();
        }

        // Children are checked in a fixed order, but each check is independent, so the order of
        // elements in the incoming XML does not affect which fields get filled.
        if (xmlHasChild(xml, "sixml:CardData")) {
            m_CardData = new CardData(xmlGetChild(xml, "sixml:CardData"));
        }

        if (xmlHasChild(xml, "sixml:PrintData")) {
            m_PrintData = new PrintData(xmlGetChild(xml, "sixml:PrintData"));
        }

        if (xmlHasChild(xml, "sixml:CustomerData")) {
            m_CustomerData = new CustomerData(xmlGetChild(xml, "sixml:CustomerData"));
        }

        if (xmlHasChild(xml, "sixml:Language")) {
            // Language is stored exactly as the element's text, with no parsing or checking of its
            // value.
            m_Language = xmlGetChild(xml, "sixml:Language").getTextContent();
        }

        if (xmlHasChild(xml, "sixml:Basket")) {
            m_Basket = new Basket(xmlGetChild(xml, "sixml:Basket"));
        }

        if (xmlHasChild(xml, "sixml:AdditionalInfoList")) {
            m_AdditionalInfoList = new AdditionalInfoList(xmlGetChild(xml, "sixml:AdditionalInfoList"));
        }

        if (xmlHasChild(xml, "sixml:LoyaltyCashbackAmount")) {
            m_LoyaltyCashbackAmount = new LoyaltyCashbackAmount(xmlGetChild(xml, "sixml:LoyaltyCashbackAmount"));
        }

        // ErrorMessage is kept as raw text; the structured error details go into NativeError and
        // AdditionalErrorInfoList below.
        if (xmlHasChild(xml, "sixml:ErrorMessage")) {
            m_ErrorMessage = xmlGetChild(xml, "sixml:ErrorMessage").getTextContent();
        }

        if (xmlHasChild(xml, "sixml:NativeError")) {
            m_NativeError = new NativeError(xmlGetChild(xml, "sixml:NativeError"));
        }

        if (xmlHasChild(xml, "sixml:PpInfo")) {
            m_PpInfo = new PpInfo(xmlGetChild(xml, "sixml:PpInfo"));
        }

        if (xmlHasChild(xml, "sixml:AdditionalErrorInfoList")) {
            m_AdditionalErrorInfoList = new AdditionalErrorInfoList(xmlGetChild(xml, "sixml:AdditionalErrorInfoList"));
        }
    }

    /**
     * Getters return the stored reference as is, with no copy and no default, so a caller changing
     * a returned container changes this object.
     */
    public String getOutcome() {
        return m_Outcome;
    }

    /**
     * Setters store the given reference without checks. Passing null removes that attribute or
     * child from the next toXmlNode output.
     */
    public void setOutcome(String value) {
        m_Outcome = value;
    }

    /**
     * Can be null when the attribute was absent, or 0 when it was present but empty, so callers
     * that care about the difference must check for null first.
     */
    public Long getResultCode() {
        return m_ResultCode;
    }

    /**
     * A value set here is written back by toXmlNode using Long.toString, so, for example, 42L
     * becomes ResultCode="42".
     */
    public void setResultCode(Long value) {
        m_ResultCode = value;
    }

    public String getFunction() {
        return m_Function;
    }

    public void setFunction(String value) {
        m_Function = value;
    }

    /**
     * The container setters and getters below work the same way: the stored reference is shared
     * with the caller in both directions.
     */
    public TransactionInformation getTransactionInformation() {
        return m_TransactionInformation;
    }

    public void setTransactionInformation(TransactionInformation value) {
        m_TransactionInformation = value;
    }

    public LastStatusReceipt getLastStatusReceipt() {
        return m_LastStatusReceipt;
    }

    public void setLastStatusReceipt(LastStatusReceipt value) {
        m_LastStatusReceipt = value;
    }

    public Amount getAmount() {
        return m_Amount;
    }

    public void setAmount(Amount value) {
        m_Amount = value;
    }

    public AmountDcc getAmountDcc() {
        return m_AmountDcc;
    }

    public void setAmountDcc(AmountDcc value) {
        m_AmountDcc = value;
    }

    public AmountSaldo getAmountSaldo() {
        return m_AmountSaldo;
    }

    public void setAmountSaldo(AmountSaldo value) {
        m_AmountSaldo = value;
    }

    public AmountDue getAmountDue() {
        return m_AmountDue;
    }

    public void setAmountDue(AmountDue value) {
        m_AmountDue = value;
    }

    public AmountTip getAmountTip() {
        return m_AmountTip;
    }

    public void setAmountTip(AmountTip value) {
        m_AmountTip = value;
    }

    public AmountOther getAmountOther() {
        return m_AmountOther;
    }

    public void setAmountOther(AmountOther value) {
        m_AmountOther = value;
    }

    public AmountSurcharge getAmountSurcharge() {
        return m_AmountSurcharge;
    }

    public void setAmountSurcharge(AmountSurcharge value) {
        m_AmountSurcharge = value;
    }

    /**
     * The three text-child fields, DccDisclaimer, Disclaimer and Language, are written back as
     * elements containing only this string.
     */
    public String getDccDisclaimer() {
        return m_DccDisclaimer;
    }

    public void setDccDisclaimer(String value) {
        m_DccDisclaimer = value;
    }

    public String getDisclaimer() {
        return m_Disclaimer;
    }

    public void setDisclaimer(String value) {
        m_Disclaimer = value;
    }

    public CardData getCardData() {
        return m_CardData;
    }

    public void setCardData(CardData value) {
        m_CardData = value;
    }

    public PrintData getPrintData() {
        return m_PrintData;
    }

    public void setPrintData(PrintData value) {
        m_PrintData = value;
    }

    public CustomerData getCustomerData() {
        return m_CustomerData;
    }

    public void setCustomerData(CustomerData value) {
        m_CustomerData = value;
    }

    public String getLanguage() {
        return m_Language;
    }

    public void setLanguage(String value) {
        m_Language = value;
    }

    public Basket getBasket() {
        return m_Basket;
    }

    public void setBasket(Basket value) {
        m_Basket = value;
    }

    public AdditionalInfoList getAdditionalInfoList() {
        return m_AdditionalInfoList;
    }

    public void setAdditionalInfoList(AdditionalInfoList value) {
        m_AdditionalInfoList = value;
    }

    public LoyaltyCashbackAmount getLoyaltyCashbackAmount() {
        return m_LoyaltyCashbackAmount;
    }

    public void setLoyaltyCashbackAmount(LoyaltyCashbackAmount value) {
        m_LoyaltyCashbackAmount = value;
    }

    public String getErrorMessage() {
        return m_ErrorMessage;
    }

    public void setErrorMessage(String value) {
        m_ErrorMessage = value;
    }

    /**
     * NativeError is rebuilt from and written to its own child element, separate from the
     * ErrorMessage text.
     */
    public NativeError getNativeError() {
        return m_NativeError;
    }

    public void setNativeError(NativeError value) {
        m_NativeError = value;
    }

    public PpInfo getPpInfo() {
        return m_PpInfo;
    }

    public void setPpInfo(PpInfo value) {
        m_PpInfo = value;
    }

    /**
     * Last field in the fixed order, so its child is the final one toXmlNode appends.
     */
    public AdditionalErrorInfoList getAdditionalErrorInfoList() {
        return m_AdditionalErrorInfoList;
    }

    public void setAdditionalErrorInfoList(AdditionalErrorInfoList value) {
        m_AdditionalErrorInfoList = value;
    }

    /**
     * Builds a new element on each call and adds attributes and children only for non-null fields.
     * Output order follows the order of the checks below, not the order of the parsed input. A
     * parse followed by a write is not always an exact round trip: ResultCode="" is read as 0L and
     * written back as ResultCode="0".
     */
    @Override
    public XmlNode toXmlNode() {
        XmlNode xml = new XmlNode("sixml:OriginalTransactionResponse");

        if (m_Outcome != null) {
            xmlSetAttribute(xml, "Outcome", m_Outcome);
        }

        // The Long is turned into its decimal string; a negative value such as -5L is written as
        // "-5".
        if (m_ResultCode != null) {
            xmlSetAttribute(xml, "ResultCode", m_ResultCode.toString());
        }

        if (m_Function != null) {
            xmlSetAttribute(xml, "Function", m_Function);
        }

        // Container children are handed to xmlAddChild as objects, so their content comes from the
        // nested types themselves.
        if (m_TransactionInformation != null) {
            xmlAddChild(xml, "sixml:TransactionInformation", m_TransactionInformation);
        }

        if (m_LastStatusReceipt != null) {
            xmlAddChild(xml, "sixml:LastStatusReceipt", m_LastStatusReceipt);
        }

        if (m_Amount != null) {
            xmlAddChild(xml, "sixml:Amount", m_Amount);
        }

        if (m_AmountDcc != null) {
            xmlAddChild(xml, "sixml:AmountDcc", m_AmountDcc);
        }

        if (m_AmountSaldo != null) {
            xmlAddChild(xml, "sixml:AmountSaldo", m_AmountSaldo);
        }

        if (m_AmountDue != null) {
            xmlAddChild(xml, "sixml:AmountDue", m_AmountDue);
        }

        if (m_AmountTip != null) {
            xmlAddChild(xml, "sixml:AmountTip", m_AmountTip);
        }

        if (m_AmountOther != null) {
            xmlAddChild(xml, "sixml:AmountOther", m_AmountOther);
        }

        if (m_AmountSurcharge != null) {
            xmlAddChild(xml, "sixml:AmountSurcharge", m_AmountSurcharge);
        }

        // String fields use the xmlAddChild overload that takes text, which makes a child element
        // whose content is that string.
        if (m_DccDisclaimer != null) {
            xmlAddChild(xml, "sixml:DccDisclaimer", m_DccDisclaimer);
        }

        if (m_Disclaimer != null) {
            xmlAddChild(xml, "sixml:Disclaimer", m_Disclaimer);
        }

        if (m_CardData != null) {
            xmlAddChild(xml, "sixml:CardData", m_CardData);
        }

        if (m_PrintData != null) {
            xmlAddChild(xml, "sixml:PrintData", m_PrintData);
        }

        if (m_CustomerData != null) {
            xmlAddChild(xml, "sixml:CustomerData", m_CustomerData);
        }

        // An empty string is still non-null, so it produces an empty Language element instead of
        // leaving the element out.
        if (m_Language != null) {
            xmlAddChild(xml, "sixml:Language", m_Language);
        }

        if (m_Basket != null) {
            xmlAddChild(xml, "sixml:Basket", m_Basket);
        }

        if (m_AdditionalInfoList != null) {
            xmlAddChild(xml, "sixml:AdditionalInfoList", m_AdditionalInfoList);
        }

        if (m_LoyaltyCashbackAmount != null) {
            xmlAddChild(xml, "sixml:LoyaltyCashbackAmount", m_LoyaltyCashbackAmount);
        }

        // ErrorMessage is written after the other fields and before NativeError, PpInfo and
        // AdditionalErrorInfoList, matching the order the constructor reads them.
        if (m_ErrorMessage != null) {
            xmlAddChild(xml, "sixml:ErrorMessage", m_ErrorMessage);
        }

        if (m_NativeError != null) {
            xmlAddChild(xml, "sixml:NativeError", m_NativeError);
        }

        if (m_PpInfo != null) {
            xmlAddChild(xml, "sixml:PpInfo", m_PpInfo);
        }

        if (m_AdditionalErrorInfoList != null) {
            xmlAddChild(xml, "sixml:AdditionalErrorInfoList", m_AdditionalErrorInfoList);
        }

        // The caller gets a newly built tree; changing it later does not change this object's
        // fields.
        return xml;
    }
}
