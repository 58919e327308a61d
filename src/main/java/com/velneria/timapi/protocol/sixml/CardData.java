/*
 * Holds the card-reader data carried in SIXML messages and converts it to and from an XmlNode. The
 * XML constructor reads each optional attribute or child element of a "sixml:CardData" node into a
 * field. toXmlNode writes each non-null field back, and the copy constructor duplicates an
 * instance. A null field means the value is absent: a missing attribute leaves its field null, and
 * a null field produces no attribute or element. Most scalars map to XML attributes, while track
 * data, the loyalty and certification lists, language and additional card data map to child
 * elements.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.ConversionHelper;
import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Card Reader Data.
 * 
 */
public class CardData extends SixmlContainer {

	/**
	 * Every field starts as null, meaning "not present"; toXmlNode skips null fields, so setting a
	 * field back to null removes it from the next XML output.
	 */
	private Integer m_PosEntryMode = null;
	private String m_Aid = null;
	private String m_Acc = null;
	/**
	 * Binary fields such as this one are kept as raw bytes in memory and travel as hex strings in
	 * XML, converted with ConversionHelper in both directions.
	 */
	private byte[] m_Asrpd = null;
	private String m_Cardholder = null;
	private String m_CardNumber = null;
	private String m_CardNumberPrintable = null;
	private String m_CardNumberPrintableCardholder = null;
	private byte[] m_CardNumberEnc = null;
	private Long m_CardNumberEncKeyIndex = null;
	/**
	 * Parsed from and formatted to the "MMyy" pattern, so the XML value holds only a two-digit
	 * month followed by a two-digit year.
	 */
	private TimeDate m_CardExpiryDate = null;
	private String m_CardProductType = null;
	private String m_BrandName = null;
	private String m_TenderName = null;
	private String m_CardRef = null;
	private Long m_CardCountryCode = null;
	private Long m_TerminalCountryCode = null;
	private String m_Uid = null;
	/**
	 * The list is final and created empty, so the list itself is never null; it may hold zero or
	 * more entries, each emitted as one repeated child element. No setter exists, so callers
	 * change it through the live list returned by getCardTrackData.
	 */
	private final List<CardTrackData> m_CardTrackData = new ArrayList<>();
	/**
	 * Stays null unless the XML has a matching child element or the setter supplies a value.
	 */
	private LoyaltyInformationList m_LoyaltyInformationList = null;
	private String m_AccountType = null;
	private String m_EmvPar = null;
	private String m_TokenPan = null;
	private String m_TokenPanType = null;
	/**
	 * Unlike most string fields, language is carried as the text of a child element rather than as
	 * an attribute.
	 */
	private String m_Language = null;
	private byte[] m_SurrogatePanSecondary = null;
	private String m_ProcessingDisposition = null;
	private Long m_CardType = null;
	/**
	 * Like Language, this is stored as child element text, not as an attribute.
	 */
	private String m_AdditionalCardData = null;
	private CertificatonDataList m_CertificatonDataList = null;

    /**
     * Construct a new instance.
     */
    public CardData() {
    }

    /**
     * Copy constructor.
     * 
     * @param other - Instance to copy
     */
    public CardData(CardData other) {
        // Passes other to the SixmlContainer copy constructor before the CardData fields below are
        // assigned.
        super(other);

        // Strings and boxed numbers are immutable, so sharing these references behaves the same as
        // copying the values.
        m_PosEntryMode = other.m_PosEntryMode;
        m_Aid = other.m_Aid;
        m_Acc = other.m_Acc;
        // The array reference is shared, not cloned: changing bytes inside one instance's array is
        // seen by the other, while a setter on either only replaces that instance's reference.
        // CardNumberEnc and SurrogatePanSecondary are handled the same way.
        m_Asrpd = other.m_Asrpd;
        m_Cardholder = other.m_Cardholder;
        m_CardNumber = other.m_CardNumber;
        m_CardNumberPrintable = other.m_CardNumberPrintable;
        m_CardNumberPrintableCardholder = other.m_CardNumberPrintableCardholder;
        m_CardNumberEnc = other.m_CardNumberEnc;
        m_CardNumberEncKeyIndex = other.m_CardNumberEncKeyIndex;
        // The TimeDate object is shared by both instances rather than duplicated.
        m_CardExpiryDate = other.m_CardExpiryDate;
        m_CardProductType = other.m_CardProductType;
        m_BrandName = other.m_BrandName;
        m_TenderName = other.m_TenderName;
        m_CardRef = other.m_CardRef;
        m_CardCountryCode = other.m_CardCountryCode;
        m_TerminalCountryCode = other.m_TerminalCountryCode;
        m_Uid = other.m_Uid;
        // Each track entry is deep-copied through CardTrackData's copy constructor, so the two
        // lists hold distinct objects. Null entries are kept as null at the same position, which
        // preserves the list's size and order.
        for (final CardTrackData obj : other.m_CardTrackData) {
            m_CardTrackData.add((obj != null) ? new CardTrackData(obj) : null);
        }
        // The nested list is deep-copied when present and left null otherwise; the certification
        // list below follows the same rule.
        m_LoyaltyInformationList = (other.m_LoyaltyInformationList != null) ? new LoyaltyInformationList(other.m_LoyaltyInformationList) : null;
        m_AccountType = other.m_AccountType;
        m_EmvPar = other.m_EmvPar;
        m_TokenPan = other.m_TokenPan;
        m_TokenPanType = other.m_TokenPanType;
        m_Language = other.m_Language;
        m_SurrogatePanSecondary = other.m_SurrogatePanSecondary;
        m_ProcessingDisposition = other.m_ProcessingDisposition;
        m_CardType = other.m_CardType;
        m_AdditionalCardData = other.m_AdditionalCardData;
        m_CertificatonDataList = (other.m_CertificatonDataList != null) ? new CertificatonDataList(other.m_CertificatonDataList) : null;
    }

    /**
     * Construct instance from XML node.
     */
    public CardData(final XmlNode xml) {
        // Each field is filled only when its attribute or child exists, so absent items stay null
        // and are again absent when toXmlNode writes the node.
        if (xmlHasAttribute(xml, "PosEntryMode")) {
            // An empty attribute value becomes 0 instead of failing: PosEntryMode="" yields 0 and
            // PosEntryMode="5" yields 5. A non-numeric value such as "x" throws
            // NumberFormatException from Integer.parseInt. Because toXmlNode writes the number
            // back, an empty attribute comes out as "0".
            m_PosEntryMode = xmlGetAttribute(xml, "PosEntryMode").isEmpty() ? 0 : Integer.parseInt(xmlGetAttribute(xml, "PosEntryMode"));
        }
        if (xmlHasAttribute(xml, "Aid")) {
            m_Aid = xmlGetAttribute(xml, "Aid");
        }
        if (xmlHasAttribute(xml, "Acc")) {
            m_Acc = xmlGetAttribute(xml, "Acc");
        }
        if (xmlHasAttribute(xml, "Asrpd")) {
            // Hex text is turned into raw bytes here; toXmlNode reverses this with
            // byteToHexString.
            m_Asrpd = ConversionHelper.hexStringToByte(xmlGetAttribute(xml, "Asrpd"));
        }
        if (xmlHasAttribute(xml, "Cardholder")) {
            m_Cardholder = xmlGetAttribute(xml, "Cardholder");
        }
        if (xmlHasAttribute(xml, "CardNumber")) {
            m_CardNumber = xmlGetAttribute(xml, "CardNumber");
        }
        if (xmlHasAttribute(xml, "CardNumberPrintable")) {
            m_CardNumberPrintable = xmlGetAttribute(xml, "CardNumberPrintable");
        }
        if (xmlHasAttribute(xml, "CardNumberPrintableCardholder")) {
            m_CardNumberPrintableCardholder = xmlGetAttribute(xml, "CardNumberPrintableCardholder");
        }
        if (xmlHasAttribute(xml, "CardNumberEnc")) {
            m_CardNumberEnc = ConversionHelper.hexStringToByte(xmlGetAttribute(xml, "CardNumberEnc"));
        }
        if (xmlHasAttribute(xml, "CardNumberEncKeyIndex")) {
            // Follows the same empty-means-zero rule as PosEntryMode, but parses a long, so values
            // beyond the int range are accepted.
            m_CardNumberEncKeyIndex = xmlGetAttribute(xml, "CardNumberEncKeyIndex").isEmpty() ? 0 : Long
                    .parseLong(xmlGetAttribute(xml, "CardNumberEncKeyIndex"));
        }
        if (xmlHasAttribute(xml, "CardExpiryDate")) {
            // The expiry attribute is parsed with the same "MMyy" pattern that toXmlNode uses for
            // output, keeping both directions symmetric.
            m_CardExpiryDate = new TimeDate("MMyy", xmlGetAttribute(xml, "CardExpiryDate"));
        }
        if (xmlHasAttribute(xml, "CardProductType")) {
            m_CardProductType = xmlGetAttribute(xml, "CardProductType");
        }
        if (xmlHasAttribute(xml, "BrandName")) {
            m_BrandName = xmlGetAttribute(xml, "BrandName");
        }
        if (xmlHasAttribute(xml, "TenderName")) {
            m_TenderName = xmlGetAttribute(xml, "TenderName");
        }
        if (xmlHasAttribute(xml, "CardRef")) {
            m_CardRef = xmlGetAttribute(xml, "CardRef");
        }
        if (xmlHasAttribute(xml, "CardCountryCode")) {
            // Empty text gives 0; otherwise Long.parseLong applies and throws on non-numeric text.
            // TerminalCountryCode and CardType below use the same rule.
            m_CardCountryCode = xmlGetAttribute(xml, "CardCountryCode").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xml, "CardCountryCode"));
        }
        if (xmlHasAttribute(xml, "TerminalCountryCode")) {
            m_TerminalCountryCode = xmlGetAttribute(xml, "TerminalCountryCode").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xml, "TerminalCountryCode"));
        }
        if (xmlHasAttribute(xml, "Uid")) {
            m_Uid = xmlGetAttribute(xml, "Uid");
        }
        // Each matching child element becomes one list entry, in the order xmlGetChildren returns
        // them; with no such children the list stays empty.
        for (final XmlNode xmlChild : xmlGetChildren(xml, "sixml:CardTrackData")) {
            m_CardTrackData.add(new CardTrackData(xmlChild));
        }
        // A single LoyaltyInformationList child is read through xmlGetChild and parsed by that
        // class's own XML constructor.
        if (xmlHasChild(xml, "sixml:LoyaltyInformationList")) {
            m_LoyaltyInformationList = new LoyaltyInformationList(xmlGetChild(xml, "sixml:LoyaltyInformationList"));
        }
        if (xmlHasAttribute(xml, "AccountType")) {
            m_AccountType = xmlGetAttribute(xml, "AccountType");
        }
        if (xmlHasAttribute(xml, "EmvPar")) {
            m_EmvPar = xmlGetAttribute(xml, "EmvPar");
        }
        if (xmlHasAttribute(xml, "TokenPan")) {
            m_TokenPan = xmlGetAttribute(xml, "TokenPan");
        }
        if (xmlHasAttribute(xml, "TokenPanType")) {
            m_TokenPanType = xmlGetAttribute(xml, "TokenPanType");
        }
        // Language comes from the child element's text content, matching how toXmlNode passes the
        // string to xmlAddChild.
        if (xmlHasChild(xml, "sixml:Language")) {
            m_Language = xmlGetChild(xml, "sixml:Language").getTextContent();
        }
        if (xmlHasAttribute(xml, "SurrogatePanSecondary")) {
            m_SurrogatePanSecondary = ConversionHelper.hexStringToByte(xmlGetAttribute(xml, "SurrogatePanSecondary"));
        }
        if (xmlHasAttribute(xml, "ProcessingDisposition")) {
            m_ProcessingDisposition = xmlGetAttribute(xml, "ProcessingDisposition");
        }
        if (xmlHasAttribute(xml, "CardType")) {
            m_CardType = xmlGetAttribute(xml, "CardType").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(xml, "CardType"));
        }
        if (xmlHasChild(xml, "sixml:AdditionalCardData")) {
            m_AdditionalCardData = xmlGetChild(xml, "sixml:AdditionalCardData").getTextContent();
        }
        // The certification list is read from a child element and parsed by CertificatonDataList's
        // own XML constructor.
        if (xmlHasChild(xml, "sixml:CertificatonDataList")) {
            m_CertificatonDataList = new CertificatonDataList(xmlGetChild(xml, "sixml:CertificatonDataList"));
        }
    }

    /**
     * Get POS entry mode.
     */
    public Integer getPosEntryMode() {
        // Returns null when the attribute was absent or was never set.
        return m_PosEntryMode;
    }

    /**
     * Set POS entry mode.
     */
    public void setPosEntryMode(final Integer value) {
        // Passing null clears the value, so toXmlNode will omit the PosEntryMode attribute.
        m_PosEntryMode = value;
    }

    /**
     * Get AID.
     */
    public String getAid() {
        return m_Aid;
    }

    /**
     * Set AID.
     */
    public void setAid(final String value) {
        m_Aid = value;
    }

    /**
     * Get ACC.
     */
    public String getAcc() {
        return m_Acc;
    }

    /**
     * Set ACC.
     */
    public void setAcc(final String value) {
        m_Acc = value;
    }

    /**
     * Get ASRPD.
     */
    public byte[] getAsrpd() {
        // Returns the stored array itself, so changing its bytes changes this instance's data.
        return m_Asrpd;
    }

    /**
     * Set ASRPD.
     */
    public void setAsrpd(final byte[] value) {
        // Stores the caller's array without copying it; later changes the caller makes to that
        // array show up here.
        m_Asrpd = value;
    }

    /**
     * Get cardholder name.
     */
    public String getCardholder() {
        return m_Cardholder;
    }

    /**
     * Set cardholder name.
     */
    public void setCardholder(final String value) {
        m_Cardholder = value;
    }

    /**
     * Get card number (PAN).
     */
    public String getCardNumber() {
        return m_CardNumber;
    }

    /**
     * Set card number (PAN).
     */
    public void setCardNumber(final String value) {
        m_CardNumber = value;
    }

    /**
     * Get printable card number.
     */
    public String getCardNumberPrintable() {
        return m_CardNumberPrintable;
    }

    /**
     * Set printable card number.
     */
    public void setCardNumberPrintable(final String value) {
        m_CardNumberPrintable = value;
    }

    /**
     * Get printable card number for the cardholder.
     */
    public String getCardNumberPrintableCardholder() {
        return m_CardNumberPrintableCardholder;
    }

    /**
     * Set printable card number for the cardholder.
     */
    public void setCardNumberPrintableCardholder(final String value) {
        m_CardNumberPrintableCardholder = value;
    }

    /**
     * Get encrypted card number, PAN.
     */
    public byte[] getCardNumberEnc() {
        return m_CardNumberEnc;
    }

    /**
     * Set encrypted card number, PAN.
     */
    public void setCardNumberEnc(final byte[] value) {
        m_CardNumberEnc = value;
    }

    /**
     * Get the key index of the encrypted card number.
     */
    public Long getCardNumberEncKeyIndex() {
        return m_CardNumberEncKeyIndex;
    }

    /**
     * Set the key index of the encrypted card number.
     */
    public void setCardNumberEncKeyIndex(final Long value) {
        m_CardNumberEncKeyIndex = value;
    }

    /**
     * Get expiry date.
     */
    public TimeDate getCardExpiryDate() {
        // Returns the same TimeDate object that is held, not a copy.
        return m_CardExpiryDate;
    }

    /**
     * Set expiry date.
     */
    public void setCardExpiryDate(final TimeDate value) {
        m_CardExpiryDate = value;
    }

    /**
     * Get card product type.
     */
    public String getCardProductType() {
        return m_CardProductType;
    }

    /**
     * Set card product type.
     */
    public void setCardProductType(final String value) {
        m_CardProductType = value;
    }

    /**
     * Get brand name.
     */
    public String getBrandName() {
        return m_BrandName;
    }

    /**
     * Set brand name.
     */
    public void setBrandName(final String value) {
        m_BrandName = value;
    }

    /**
     * Get tender name.
     */
    public String getTenderName() {
        return m_TenderName;
    }

    /**
     * Set tender name.
     */
    public void setTenderName(final String value) {
        m_TenderName = value;
    }

    /**
     * Get card reference.
     */
    public String getCardRef() {
        return m_CardRef;
    }

    /**
     * Set card reference.
     */
    public void setCardRef(final String value) {
        m_CardRef = value;
    }

    /**
     * Get card country code.
     */
    public Long getCardCountryCode() {
        return m_CardCountryCode;
    }

    /**
     * Set card country code.
     */
    public void setCardCountryCode(final Long value) {
        m_CardCountryCode = value;
    }

    /**
     * Get terminal country code.
     */
    public Long getTerminalCountryCode() {
        return m_TerminalCountryCode;
    }

    /**
     * Set terminal country code.
     */
    public void setTerminalCountryCode(final Long value) {
        m_TerminalCountryCode = value;
    }

    /**
     * Get UID.
     */
    public String getUid() {
        return m_Uid;
    }

    /**
     * Set UID.
     */
    public void setUid(final String value) {
        m_Uid = value;
    }

    /**
     * Get the card track data.
     */
    public List<CardTrackData> getCardTrackData() {
        // Returns the internal list itself rather than a copy, so adding or removing entries here
        // changes what toXmlNode emits.
        return m_CardTrackData;
    }

    /**
     * Get loyalty information.
     */
    public LoyaltyInformationList getLoyaltyInformationList() {
        return m_LoyaltyInformationList;
    }

    /**
     * Set loyalty information.
     */
    public void setLoyaltyInformationList(final LoyaltyInformationList value) {
        // Passing null drops the LoyaltyInformationList child from the next XML output.
        m_LoyaltyInformationList = value;
    }

    /**
     * Get account type.
     */
    public String getAccountType() {
        return m_AccountType;
    }

    /**
     * Set account type.
     */
    public void setAccountType(final String value) {
        m_AccountType = value;
    }

    /**
     * Get EMV PAR.
     */
    public String getEmvPar() {
        return m_EmvPar;
    }

    /**
     * Set EMV PAR.
     */
    public void setEmvPar(final String value) {
        m_EmvPar = value;
    }

    /**
     * Get token PAN.
     */
    public String getTokenPan() {
        return m_TokenPan;
    }

    /**
     * Set token PAN.
     */
    public void setTokenPan(final String value) {
        m_TokenPan = value;
    }

    /**
     * Get the type for Token PAN.
     */
    public String getTokenPanType() {
        return m_TokenPanType;
    }

    /**
     * Set the type for Token PAN.
     */
    public void setTokenPanType(final String value) {
        m_TokenPanType = value;
    }

    /**
     * Get language.
     */
    public String getLanguage() {
        return m_Language;
    }

    /**
     * Set language.
     */
    public void setLanguage(final String value) {
        m_Language = value;
    }

    /**
     * Get secondary surrogate PAN.
     */
    public byte[] getSurrogatePanSecondary() {
        return m_SurrogatePanSecondary;
    }

    /**
     * Set secondary surrogate PAN.
     */
    public void setSurrogatePanSecondary(final byte[] value) {
        m_SurrogatePanSecondary = value;
    }

    /**
     * Get processing disposition.
     */
    public String getProcessingDisposition() {
        return m_ProcessingDisposition;
    }

    /**
     * Set processing disposition.
     */
    public void setProcessingDisposition(final String value) {
        m_ProcessingDisposition = value;
    }

    /**
     * Get the type of the card.
     */
    public Long getCardType() {
        return m_CardType;
    }

    /**
     * Set the type of the card.
     */
    public void setCardType(final Long value) {
        m_CardType = value;
    }

    /**
     * Get additional card data.
     */
    public String getAdditionalCardData() {
        return m_AdditionalCardData;
    }

    /**
     * Set additional card data.
     */
    public void setAdditionalCardData(final String value) {
        m_AdditionalCardData = value;
    }

    /**
     * Get certification data list.
     */
    public CertificatonDataList getCertificatonDataList() {
        return m_CertificatonDataList;
    }

    /**
     * Set certification data list.
     */
    public void setCertificatonDataList(final CertificatonDataList value) {
        m_CertificatonDataList = value;
    }

    /**
     * Builds a new node from the current field values without modifying this instance; null fields
     * and an empty track list contribute nothing.
     */
    @Override
    public XmlNode toXmlNode() {
        // Uses the same "sixml:CardData" element that the XML constructor's input node represents,
        // and its child names match those read there.
        final XmlNode xml = new XmlNode("sixml:CardData");

        if (m_PosEntryMode != null) {
            // Numbers are written with toString, so a value of 0 appears as "0", which the XML
            // constructor parses back to 0.
            xmlSetAttribute(xml, "PosEntryMode", m_PosEntryMode.toString());
        }
        if (m_Aid != null) {
            xmlSetAttribute(xml, "Aid", m_Aid);
        }
        if (m_Acc != null) {
            xmlSetAttribute(xml, "Acc", m_Acc);
        }
        if (m_Asrpd != null) {
            // Bytes become hex text here, the inverse of the hexStringToByte call in the XML
            // constructor.
            xmlSetAttribute(xml, "Asrpd", ConversionHelper.byteToHexString(m_Asrpd));
        }
        if (m_Cardholder != null) {
            xmlSetAttribute(xml, "Cardholder", m_Cardholder);
        }
        if (m_CardNumber != null) {
            xmlSetAttribute(xml, "CardNumber", m_CardNumber);
        }
        if (m_CardNumberPrintable != null) {
            xmlSetAttribute(xml, "CardNumberPrintable", m_CardNumberPrintable);
        }
        if (m_CardNumberPrintableCardholder != null) {
            xmlSetAttribute(xml, "CardNumberPrintableCardholder", m_CardNumberPrintableCardholder);
        }
        if (m_CardNumberEnc != null) {
            xmlSetAttribute(xml, "CardNumberEnc", ConversionHelper.byteToHexString(m_CardNumberEnc));
        }
        if (m_CardNumberEncKeyIndex != null) {
            xmlSetAttribute(xml, "CardNumberEncKeyIndex", m_CardNumberEncKeyIndex.toString());
        }
        if (m_CardExpiryDate != null) {
            // Formatted with "MMyy" to match the pattern the XML constructor parses.
            xmlSetAttribute(xml, "CardExpiryDate", m_CardExpiryDate.format("MMyy"));
        }
        if (m_CardProductType != null) {
            xmlSetAttribute(xml, "CardProductType", m_CardProductType);
        }
        if (m_BrandName != null) {
            xmlSetAttribute(xml, "BrandName", m_BrandName);
        }
        if (m_TenderName != null) {
            xmlSetAttribute(xml, "TenderName", m_TenderName);
        }
        if (m_CardRef != null) {
            xmlSetAttribute(xml, "CardRef", m_CardRef);
        }
        if (m_CardCountryCode != null) {
            xmlSetAttribute(xml, "CardCountryCode", m_CardCountryCode.toString());
        }
        if (m_TerminalCountryCode != null) {
            xmlSetAttribute(xml, "TerminalCountryCode", m_TerminalCountryCode.toString());
        }
        if (m_Uid != null) {
            xmlSetAttribute(xml, "Uid", m_Uid);
        }
        // Adds one child per list entry, in list order; an empty list adds no element.
        for (final CardTrackData obj : m_CardTrackData) {
            xmlAddChild(xml, "sixml:CardTrackData", obj);
        }
        if (m_LoyaltyInformationList != null) {
            // The nested list is added as its own child element only when it is present.
            xmlAddChild(xml, "sixml:LoyaltyInformationList", m_LoyaltyInformationList);
        }
        if (m_AccountType != null) {
            xmlSetAttribute(xml, "AccountType", m_AccountType);
        }
        if (m_EmvPar != null) {
            xmlSetAttribute(xml, "EmvPar", m_EmvPar);
        }
        if (m_TokenPan != null) {
            xmlSetAttribute(xml, "TokenPan", m_TokenPan);
        }
        if (m_TokenPanType != null) {
            xmlSetAttribute(xml, "TokenPanType", m_TokenPanType);
        }
        if (m_Language != null) {
            // Language and AdditionalCardData are passed as plain strings to xmlAddChild, so each
            // becomes a child element, matching the constructor's use of getTextContent.
            xmlAddChild(xml, "sixml:Language", m_Language);
        }
        if (m_SurrogatePanSecondary != null) {
            xmlSetAttribute(xml, "SurrogatePanSecondary", ConversionHelper.byteToHexString(m_SurrogatePanSecondary));
        }
        if (m_ProcessingDisposition != null) {
            xmlSetAttribute(xml, "ProcessingDisposition", m_ProcessingDisposition);
        }
        if (m_CardType != null) {
            xmlSetAttribute(xml, "CardType", m_CardType.toString());
        }
        if (m_AdditionalCardData != null) {
            xmlAddChild(xml, "sixml:AdditionalCardData", m_AdditionalCardData);
        }
        // Child elements are added in this fixed order: track data, loyalty list, language,
        // additional card data, then the certification list.
        if (m_CertificatonDataList != null) {
            xmlAddChild(xml, "sixml:CertificatonDataList", m_CertificatonDataList);
        }

        // The caller receives a node built from this instance's fields at the time of the call;
        // later setter calls do not change it.
        return xml;
    }
}
