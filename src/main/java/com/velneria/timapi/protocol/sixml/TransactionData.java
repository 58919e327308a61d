/*
 * Maps one SIXML TransactionData element to and from Java objects, holding its optional
 * transaction parameters as nullable fields. The XmlNode constructor reads attributes and two
 * child elements into the fields. toXmlNode writes back only the fields that are non-null, using
 * the same text formats, so null always means "absent from the element". The copy constructor
 * duplicates a populated instance. Getters and setters let callers read or change single values
 * between parsing and serialising.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Plain data container: it does no validation and keeps no state beyond the fields below, so
 * callers decide which combinations of values make sense.
 */
public class TransactionData extends SixmlContainer
{
  /**
   * Each field starts null and stays null unless a setter or the XmlNode constructor assigns it.
   * Nullable wrapper types (Long, Boolean) are used so "unset" can be told apart from 0 or false.
   */
  private Long m_AcqId;
  private Boolean m_DccAllowed;
  private Boolean m_PartialApprovalAllowed;
  private Boolean m_InstallmentAllowed;
  /**
   * The XmlNode constructor and toXmlNode both use the pattern yyyyMMdd'T'HHmmssZ for this value,
   * so a parsed date is written back in the same layout.
   */
  private TimeDate m_TrxOriginalDate;
  private Long m_EcrSeqCounter;
  private Long m_TransRef;
  private Long m_TransSeq;
  private Long m_ForcePosEntryModes;
  private String m_CardRef;
  private String m_TrmTransRef;
  private String m_AcqTransRef;
  private Long m_Cvc2;
  /**
   * Parsed and written with the pattern MMyy, so the attribute carries only a month and a
   * two-digit year.
   */
  private TimeDate m_AppExpirationDate;
  private String m_TransactionReason;
  /**
   * The only field holding another container; it is written as a child element and is duplicated,
   * not shared, by the copy constructor.
   */
  private AllowedAppList m_AllowedAppList;
  private Long m_AllowedAccounts;
  private String m_TokenPan;
  private String m_TokenPanType;
  /**
   * Unlike the other numeric fields, this value travels as the text of a child element rather than
   * as an attribute.
   */
  private Long m_AgeToCheck;
  private String m_AuthCode;
  private Boolean m_DeferredAuthInd;
  private String m_PhoneAuthCode;
  private Boolean m_MultiCurrencyFlag;
  private Boolean m_TipAllowed;
  private String m_NGVMode;
  private Long m_NGVClearingDelay;

  /**
   * All fields are null, so toXmlNode on a fresh instance produces an empty sixml:TransactionData
   * element until setters fill it.
   */
  public TransactionData()
  {
    m_AcqId = null;
    m_DccAllowed = null;
    m_PartialApprovalAllowed = null;
    m_InstallmentAllowed = null;
    m_TrxOriginalDate = null;
    m_EcrSeqCounter = null;
    m_TransRef = null;
    m_TransSeq = null;
    m_ForcePosEntryModes = null;
    m_CardRef = null;
    m_TrmTransRef = null;
    m_AcqTransRef = null;
    m_Cvc2 = null;
    m_AppExpirationDate = null;
    m_TransactionReason = null;
    m_AllowedAppList = null;
    m_AllowedAccounts = null;
    m_TokenPan = null;
    m_TokenPanType = null;
    m_AgeToCheck = null;
    m_AuthCode = null;
    m_DeferredAuthInd = null;
    m_PhoneAuthCode = null;
    m_MultiCurrencyFlag = null;
    m_TipAllowed = null;
    m_NGVMode = null;
    m_NGVClearingDelay = null;
  }

  /**
   * Builds a second instance with the same values: the base part through super(src), then every
   * field of this class from src.
   */
  public TransactionData(TransactionData src)
  {
    super(src);

    m_AcqId = null;
    m_DccAllowed = null;
    m_PartialApprovalAllowed = null;
    m_InstallmentAllowed = null;
    m_TrxOriginalDate = null;
    m_EcrSeqCounter = null;
    m_TransRef = null;
    m_TransSeq = null;
    m_ForcePosEntryModes = null;
    m_CardRef = null;
    m_TrmTransRef = null;
    m_AcqTransRef = null;
    m_Cvc2 = null;
    m_AppExpirationDate = null;
    m_TransactionReason = null;
    m_AllowedAppList = null;
    m_AllowedAccounts = null;
    m_TokenPan = null;
    m_TokenPanType = null;
    m_AgeToCheck = null;
    m_AuthCode = null;
    m_DeferredAuthInd = null;
    m_PhoneAuthCode = null;
    m_MultiCurrencyFlag = null;
    m_TipAllowed = null;
    m_NGVMode = null;
    m_NGVClearingDelay = null;

    // Long, Boolean and String values are immutable, so sharing them with src is harmless. The
    // TimeDate references are assigned directly, so both objects point to the same TimeDate
    // instances.
    m_AcqId = src.m_AcqId;
    m_DccAllowed = src.m_DccAllowed;
    m_PartialApprovalAllowed = src.m_PartialApprovalAllowed;
    m_InstallmentAllowed = src.m_InstallmentAllowed;
    m_TrxOriginalDate = src.m_TrxOriginalDate;
    m_EcrSeqCounter = src.m_EcrSeqCounter;
    m_TransRef = src.m_TransRef;
    m_TransSeq = src.m_TransSeq;
    m_ForcePosEntryModes = src.m_ForcePosEntryModes;
    m_CardRef = src.m_CardRef;
    m_TrmTransRef = src.m_TrmTransRef;
    m_AcqTransRef = src.m_AcqTransRef;
    m_Cvc2 = src.m_Cvc2;
    m_AppExpirationDate = src.m_AppExpirationDate;
    m_TransactionReason = src.m_TransactionReason;
    // The copy gets its own AllowedAppList, built by that class's copy constructor, rather than
    // sharing src's. A null list stays null.
    m_AllowedAppList = (src.m_AllowedAppList != null) ? new AllowedAppList(src.m_AllowedAppList) : null;
    m_AllowedAccounts = src.m_AllowedAccounts;
    m_TokenPan = src.m_TokenPan;
    m_TokenPanType = src.m_TokenPanType;
    m_AgeToCheck = src.m_AgeToCheck;
    m_AuthCode = src.m_AuthCode;
    m_DeferredAuthInd = src.m_DeferredAuthInd;
    m_PhoneAuthCode = src.m_PhoneAuthCode;
    m_MultiCurrencyFlag = src.m_MultiCurrencyFlag;
    m_TipAllowed = src.m_TipAllowed;
    m_NGVMode = src.m_NGVMode;
    m_NGVClearingDelay = src.m_NGVClearingDelay;
  }

  /**
   * Parses an incoming element. Any attribute or child that is missing leaves its field null, so
   * toXmlNode later omits it as well.
   */
  public TransactionData(XmlNode node)
  {
    m_AcqId = null;
    m_DccAllowed = null;
    m_PartialApprovalAllowed = null;
    m_InstallmentAllowed = null;
    m_TrxOriginalDate = null;
    m_EcrSeqCounter = null;
    m_TransRef = null;
    m_TransSeq = null;
    m_ForcePosEntryModes = null;
    m_CardRef = null;
    m_TrmTransRef = null;
    m_AcqTransRef = null;
    m_Cvc2 = null;
    m_AppExpirationDate = null;
    m_TransactionReason = null;
    m_AllowedAppList = null;
    m_AllowedAccounts = null;
    m_TokenPan = null;
    m_TokenPanType = null;
    m_AgeToCheck = null;
    m_AuthCode = null;
    m_DeferredAuthInd = null;
    m_PhoneAuthCode = null;
    m_MultiCurrencyFlag = null;
    m_TipAllowed = null;
    m_NGVMode = null;
    m_NGVClearingDelay = null;

    // Numeric rule used for every Long attribute: a present but empty attribute becomes 0, and
    // anything else goes through Long.parseLong. For example, AcqId="" gives 0, AcqId="17" gives
    // 17, and AcqId="x" or a value beyond the Long range throws NumberFormatException out of the
    // constructor.
    if (xmlHasAttribute(node, "AcqId"))
    {
      m_AcqId = !xmlGetAttribute(node, "AcqId").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "AcqId")) :  Long.parseLong("0");
    }

    if (xmlHasAttribute(node, "DccAllowed"))
    {
      // Boolean rule used for every flag: only the exact text "1" gives true. "0", "true", "" and
      // any other text give false.
      m_DccAllowed = (xmlGetAttribute(node, "DccAllowed").equals("1")) ? true : false;
    }

    if (xmlHasAttribute(node, "PartialApprovalAllowed"))
    {
      m_PartialApprovalAllowed = (xmlGetAttribute(node, "PartialApprovalAllowed").equals("1")) ? true : false;
    }

    if (xmlHasAttribute(node, "InstallmentAllowed"))
    {
      m_InstallmentAllowed = (xmlGetAttribute(node, "InstallmentAllowed").equals("1")) ? true : false;
    }

    if (xmlHasAttribute(node, "TrxOriginalDate"))
    {
      // The same pattern is used here and in toXmlNode. How malformed text is handled is left to
      // TimeDate.
      m_TrxOriginalDate = new TimeDate("yyyyMMdd'T'HHmmssZ", xmlGetAttribute(node, "TrxOriginalDate"));
    }

    if (xmlHasAttribute(node, "EcrSeqCounter"))
    {
      m_EcrSeqCounter = !xmlGetAttribute(node, "EcrSeqCounter").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "EcrSeqCounter")) :  Long.parseLong("0");
    }

    if (xmlHasAttribute(node, "TransRef"))
    {
      m_TransRef = !xmlGetAttribute(node, "TransRef").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "TransRef")) :  Long.parseLong("0");
    }

    if (xmlHasAttribute(node, "TransSeq"))
    {
      m_TransSeq = !xmlGetAttribute(node, "TransSeq").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "TransSeq")) :  Long.parseLong("0");
    }

    if (xmlHasAttribute(node, "ForcePosEntryModes"))
    {
      m_ForcePosEntryModes = !xmlGetAttribute(node, "ForcePosEntryModes").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "ForcePosEntryModes")) :  Long.parseLong("0");
    }

    // String attributes are stored as given. An empty attribute becomes an empty string, not null,
    // so toXmlNode writes it back as an empty attribute.
    if (xmlHasAttribute(node, "CardRef"))
    {
      m_CardRef = xmlGetAttribute(node, "CardRef");
    }

    if (xmlHasAttribute(node, "TrmTransRef"))
    {
      m_TrmTransRef = xmlGetAttribute(node, "TrmTransRef");
    }

    if (xmlHasAttribute(node, "AcqTransRef"))
    {
      m_AcqTransRef = xmlGetAttribute(node, "AcqTransRef");
    }

    if (xmlHasAttribute(node, "Cvc2"))
    {
      // Goes through Long.parseLong like the other numbers, so leading zeros are lost. For
      // example, "012" is stored as 12 and written back as "12".
      m_Cvc2 = !xmlGetAttribute(node, "Cvc2").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "Cvc2")) :  Long.parseLong("0");
    }

    if (xmlHasAttribute(node, "AppExpirationDate"))
    {
      m_AppExpirationDate = new TimeDate("MMyy", xmlGetAttribute(node, "AppExpirationDate"));
    }

    if (xmlHasAttribute(node, "TransactionReason"))
    {
      m_TransactionReason = xmlGetAttribute(node, "TransactionReason");
    }

    // Child elements are looked up by their sixml-prefixed names, the same names toXmlNode uses
    // when adding them.
    if (xmlHasChild(node, "sixml:AllowedAppList"))
    {
      m_AllowedAppList = new AllowedAppList(xmlGetChild(node, "sixml:AllowedAppList"));
    }

    if (xmlHasAttribute(node, "AllowedAccounts"))
    {
      m_AllowedAccounts = !xmlGetAttribute(node, "AllowedAccounts").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "AllowedAccounts")) :  Long.parseLong("0");
    }

    if (xmlHasAttribute(node, "TokenPan"))
    {
      m_TokenPan = xmlGetAttribute(node, "TokenPan");
    }

    if (xmlHasAttribute(node, "TokenPanType"))
    {
      m_TokenPanType = xmlGetAttribute(node, "TokenPanType");
    }

    if (xmlHasChild(node, "sixml:AgeToCheck"))
    {
      // Reads the child's text content with the same empty-means-0 rule as the attributes. For
      // example, <sixml:AgeToCheck>18</sixml:AgeToCheck> gives 18, and an empty element gives 0.
      m_AgeToCheck = !xmlGetChild(node, "sixml:AgeToCheck").getTextContent().isEmpty() ? Long.parseLong(xmlGetChild(node, "sixml:AgeToCheck").getTextContent()) :  Long.parseLong("0");
    }

    if (xmlHasAttribute(node, "AuthCode"))
    {
      m_AuthCode = xmlGetAttribute(node, "AuthCode");
    }

    if (xmlHasAttribute(node, "DeferredAuthInd"))
    {
      m_DeferredAuthInd = (xmlGetAttribute(node, "DeferredAuthInd").equals("1")) ? true : false;
    }

    if (xmlHasAttribute(node, "PhoneAuthCode"))
    {
      m_PhoneAuthCode = xmlGetAttribute(node, "PhoneAuthCode");
    }

    if (xmlHasAttribute(node, "MultiCurrencyFlag"))
    {
      m_MultiCurrencyFlag = (xmlGetAttribute(node, "MultiCurrencyFlag").equals("1")) ? true : false;
    }

    if (xmlHasAttribute(node, "TipAllowed"))
    {
      m_TipAllowed = (xmlGetAttribute(node, "TipAllowed").equals("1")) ? true : false;
    }

    if (xmlHasAttribute(node, "NGVMode"))
    {
      m_NGVMode = xmlGetAttribute(node, "NGVMode");
    }

    if (xmlHasAttribute(node, "NGVClearingDelay"))
    {
      // Last field parsed. The order of these checks has no effect, because each one reads its own
      // attribute or child independently.
      m_NGVClearingDelay = !xmlGetAttribute(node, "NGVClearingDelay").isEmpty() ? Long.parseLong(xmlGetAttribute(node, "NGVClearingDelay")) :  Long.parseLong("0");
    }

  }

  /**
   * Each getter returns null when the value was never set or was absent from the parsed element.
   * Callers must check for null before unboxing a Long or Boolean into a primitive, or a
   * NullPointerException follows.
   */
  public Long getAcqId()
	{
		return m_AcqId;
	}

	/**
	 * Passing null to any setter clears the value, so toXmlNode leaves that attribute or child
	 * out.
	 */
	public void setAcqId(Long acqId)
	{
		m_AcqId = acqId;
	}

  public Boolean getDccAllowed()
	{
		return m_DccAllowed;
	}

	public void setDccAllowed(Boolean dccAllowed)
	{
		m_DccAllowed = dccAllowed;
	}

  public Boolean getPartialApprovalAllowed()
	{
		return m_PartialApprovalAllowed;
	}

	public void setPartialApprovalAllowed(Boolean partialApprovalAllowed)
	{
		m_PartialApprovalAllowed = partialApprovalAllowed;
	}

  public Boolean getInstallmentAllowed()
	{
		return m_InstallmentAllowed;
	}

	public void setInstallmentAllowed(Boolean installmentAllowed)
	{
		m_InstallmentAllowed = installmentAllowed;
	}

  public TimeDate getTrxOriginalDate()
	{
		return m_TrxOriginalDate;
	}

	public void setTrxOriginalDate(TimeDate trxOriginalDate)
	{
		m_TrxOriginalDate = trxOriginalDate;
	}

  public Long getEcrSeqCounter()
	{
		return m_EcrSeqCounter;
	}

	public void setEcrSeqCounter(Long ecrSeqCounter)
	{
		m_EcrSeqCounter = ecrSeqCounter;
	}

  public Long getTransRef()
	{
		return m_TransRef;
	}

	public void setTransRef(Long transRef)
	{
		m_TransRef = transRef;
	}

  public Long getTransSeq()
	{
		return m_TransSeq;
	}

	public void setTransSeq(Long transSeq)
	{
		m_TransSeq = transSeq;
	}

  public Long getForcePosEntryModes()
	{
		return m_ForcePosEntryModes;
	}

	public void setForcePosEntryModes(Long forcePosEntryModes)
	{
		m_ForcePosEntryModes = forcePosEntryModes;
	}

  public String getCardRef()
	{
		return m_CardRef;
	}

	public void setCardRef(String cardRef)
	{
		m_CardRef = cardRef;
	}

  public String getTrmTransRef()
	{
		return m_TrmTransRef;
	}

	public void setTrmTransRef(String trmTransRef)
	{
		m_TrmTransRef = trmTransRef;
	}

  public String getAcqTransRef()
	{
		return m_AcqTransRef;
	}

	public void setAcqTransRef(String acqTransRef)
	{
		m_AcqTransRef = acqTransRef;
	}

  public Long getCvc2()
	{
		return m_Cvc2;
	}

	public void setCvc2(Long CVC2)
	{
		m_Cvc2 = CVC2;
	}

  public TimeDate getAppExpirationDate()
	{
		return m_AppExpirationDate;
	}

	public void setAppExpirationDate(TimeDate appExpirationDate)
	{
		m_AppExpirationDate = appExpirationDate;
	}

  public String getTransactionReason()
	{
		return m_TransactionReason;
	}

	public void setTransactionReason(String transactionReason)
	{
		m_TransactionReason = transactionReason;
	}

  /**
   * Returns the held list itself, so changes made through the result show up in later toXmlNode
   * output.
   */
  public AllowedAppList getAllowedAppList()
	{
		return m_AllowedAppList;
	}

	/**
	 * Stores the given reference without copying it, so the caller and this object share the same
	 * list afterwards.
	 */
	public void setAllowedAppList(AllowedAppList allowedAppList)
	{
		m_AllowedAppList = allowedAppList;
	}

  public Long getAllowedAccounts()
	{
		return m_AllowedAccounts;
	}

	public void setAllowedAccounts(Long allowedAccounts)
	{
		m_AllowedAccounts = allowedAccounts;
	}

  public String getTokenPan()
	{
		return m_TokenPan;
	}

	public void setTokenPan(String tokenPan)
	{
		m_TokenPan = tokenPan;
	}

  public String getTokenPanType()
	{
		return m_TokenPanType;
	}

	public void setTokenPanType(String tokenPanType)
	{
		m_TokenPanType = tokenPanType;
	}

  public Long getAgeToCheck()
	{
		return m_AgeToCheck;
	}

	public void setAgeToCheck(Long ageToCheck)
	{
		m_AgeToCheck = ageToCheck;
	}

  public String getAuthCode()
	{
		return m_AuthCode;
	}

	public void setAuthCode(String authCode)
	{
		m_AuthCode = authCode;
	}

  public Boolean getDeferredAuthInd()
	{
		return m_DeferredAuthInd;
	}

	public void setDeferredAuthInd(Boolean deferredAuthInd)
	{
		m_DeferredAuthInd = deferredAuthInd;
	}

  public String getPhoneAuthCode()
	{
		return m_PhoneAuthCode;
	}

	public void setPhoneAuthCode(String phoneAuthCode)
	{
		m_PhoneAuthCode = phoneAuthCode;
	}

  public Boolean getMultiCurrencyFlag()
	{
		return m_MultiCurrencyFlag;
	}

	public void setMultiCurrencyFlag(Boolean multiCurrencyFlag)
	{
		m_MultiCurrencyFlag = multiCurrencyFlag;
	}

  public Boolean getTipAllowed()
	{
		return m_TipAllowed;
	}

	public void setTipAllowed(Boolean tipAllowed)
	{
		m_TipAllowed = tipAllowed;
	}

  public String getNGVMode()
	{
		return m_NGVMode;
	}

	public void setNGVMode(String nGVMode)
	{
		m_NGVMode = nGVMode;
	}

  public Long getNGVClearingDelay()
	{
		return m_NGVClearingDelay;
	}

	public void setNGVClearingDelay(Long nGVClearingDelay)
	{
		m_NGVClearingDelay = nGVClearingDelay;
	}

  /**
   * Builds a new element each call, adding attributes and children only for non-null fields and in
   * a fixed order. Numbers are written in decimal through toString, and dates use the same
   * patterns the parser uses.
   */
  @Override
  public XmlNode toXmlNode()
  {
    XmlNode node = new XmlNode("sixml:TransactionData");
    {
    if (m_AcqId != null)
    {
      xmlSetAttribute(node, "AcqId", m_AcqId.toString());
    }
    if (m_DccAllowed != null)
    {
      // Flags are written as "1" or "0", the only forms the parser maps back to true and false, so
      // the value survives a round trip.
      xmlSetAttribute(node, "DccAllowed", m_DccAllowed ? "1" : "0");
    }
    if (m_PartialApprovalAllowed != null)
    {
      xmlSetAttribute(node, "PartialApprovalAllowed", m_PartialApprovalAllowed ? "1" : "0");
    }
    if (m_InstallmentAllowed != null)
    {
      xmlSetAttribute(node, "InstallmentAllowed", m_InstallmentAllowed ? "1" : "0");
    }
    if (m_TrxOriginalDate != null)
    {
      xmlSetAttribute(node, "TrxOriginalDate", m_TrxOriginalDate.format("yyyyMMdd'T'HHmmssZ"));
    }
    if (m_EcrSeqCounter != null)
    {
      xmlSetAttribute(node, "EcrSeqCounter", m_EcrSeqCounter.toString());
    }
    if (m_TransRef != null)
    {
      xmlSetAttribute(node, "TransRef", m_TransRef.toString());
    }
    if (m_TransSeq != null)
    {
      xmlSetAttribute(node, "TransSeq", m_TransSeq.toString());
    }
    if (m_ForcePosEntryModes != null)
    {
      xmlSetAttribute(node, "ForcePosEntryModes", m_ForcePosEntryModes.toString());
    }
    if (m_CardRef != null)
    {
      xmlSetAttribute(node, "CardRef", m_CardRef);
    }
    if (m_TrmTransRef != null)
    {
      xmlSetAttribute(node, "TrmTransRef", m_TrmTransRef);
    }
    if (m_AcqTransRef != null)
    {
      xmlSetAttribute(node, "AcqTransRef", m_AcqTransRef);
    }
    if (m_Cvc2 != null)
    {
      xmlSetAttribute(node, "Cvc2", m_Cvc2.toString());
    }
    if (m_AppExpirationDate != null)
    {
      xmlSetAttribute(node, "AppExpirationDate", m_AppExpirationDate.format("MMyy"));
    }
    if (m_TransactionReason != null)
    {
      xmlSetAttribute(node, "TransactionReason", m_TransactionReason);
    }
    if (m_AllowedAppList != null)
    {
      // Adds the list as a nested child element under the same name the parser looks for.
      xmlAddChild(node, "sixml:AllowedAppList", m_AllowedAppList);
    }
    if (m_AllowedAccounts != null)
    {
      xmlSetAttribute(node, "AllowedAccounts", m_AllowedAccounts.toString());
    }
    if (m_TokenPan != null)
    {
      xmlSetAttribute(node, "TokenPan", m_TokenPan);
    }
    if (m_TokenPanType != null)
    {
      xmlSetAttribute(node, "TokenPanType", m_TokenPanType);
    }
    if (m_AgeToCheck != null)
    {
      // Written as element text rather than an attribute, matching the getTextContent read in the
      // XmlNode constructor.
      xmlAddChild(node, "sixml:AgeToCheck", m_AgeToCheck.toString());
    }
    if (m_AuthCode != null)
    {
      xmlSetAttribute(node, "AuthCode", m_AuthCode);
    }
    if (m_DeferredAuthInd != null)
    {
      xmlSetAttribute(node, "DeferredAuthInd", m_DeferredAuthInd ? "1" : "0");
    }
    if (m_PhoneAuthCode != null)
    {
      xmlSetAttribute(node, "PhoneAuthCode", m_PhoneAuthCode);
    }
    if (m_MultiCurrencyFlag != null)
    {
      xmlSetAttribute(node, "MultiCurrencyFlag", m_MultiCurrencyFlag ? "1" : "0");
    }
    if (m_TipAllowed != null)
    {
      xmlSetAttribute(node, "TipAllowed", m_TipAllowed ? "1" : "0");
    }
    if (m_NGVMode != null)
    {
      xmlSetAttribute(node, "NGVMode", m_NGVMode);
    }
    if (m_NGVClearingDelay != null)
    {
      xmlSetAttribute(node, "NGVClearingDelay", m_NGVClearingDelay.toString());
    }
     }
    // The node is freshly built, so the caller may change it without affecting this object's
    // fields.
    return node;
  }

}
