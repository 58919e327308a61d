/*
 * Holds the fields of a SIXML TransactionInformation element and converts them to and from an
 * XmlNode. The XmlNode constructor reads each attribute or child that is present into a nullable
 * field. The accessors let callers read or replace each field, and toXmlNode writes back only the
 * fields that are non-null. A null field therefore means absent in both directions.
 * SignatureInformation and AgeCheckResult travel as child elements and every other field as an
 * attribute.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlContainer;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Extends SixmlContainer, which supplies the toXmlNode method overridden below and the unqualified
 * xmlHasAttribute, xmlGetAttribute, xmlHasChild, xmlGetChild, xmlSetAttribute and xmlAddChild
 * helpers this class calls.
 */
public class TransactionInformation extends SixmlContainer
{
	/*
	 * Members
	 */
	private Integer m_PosEntryMode = null;					// (attr:PosEntryMode)
	/**
	 * Like PosEntryMode, each field starts null: the XmlNode constructor assigns a field only when
	 * its attribute or child exists, and toXmlNode skips a field while it is null.
	 */
	private String m_Cvm = null;							// (attr:Cvm)
	private String m_MerchantAction = null;					// (attr:MerchantAction)
	private String m_AuthCode = null;						// (attr:AuthCode)
	private TimeDate m_TimeStamp = null;					// (attr:TimeStamp)
	private Long m_TransRef = null;							// (attr:TransRef)
	private Long m_TransSeq = null;							// (attr:TransSeq)
	private Long m_AcqId = null;							// (attr:AcqId)
	private String m_TrmTransRef = null;					// (attr:TrmTransRef)
	private String m_AcqTransRef = null;					// (attr:AcqTransRef)
	private Long m_EcrSeqCounter = null;					// (attr:EcrSeqCounter) 
	/**
	 * The only field the copy constructor copies into a new object; the other fields hold Integer,
	 * Long, String or Boolean values, which are immutable, or the TimeDate, whose reference is
	 * shared with the source.
	 */
	private SignatureInformation m_SignatureInformation = null;	// (child:SignatureInformation)
	private String m_OmnichannelPaymentId = null;			// (attr:OmnichannelPaymentId)
	private String m_SchemeTrxId = null;					// (attr:SchemeTrxId)
	/**
	 * Stored as an integer like PosEntryMode, but carried as the text content of a child element
	 * rather than as an attribute.
	 */
	private Integer m_AgeCheckResult = null;				// (child:AgeCheckResult)
	private String m_OwnRisk2Outcome = null;				// (attr:OwnRisk2Outcome)
	private String m_FallbackIndicator = null;				// (attr:FallbackIndicator)

	private String m_Cardholder = null;				// (attr:Cardholder)
	private String m_ClientIdentifier = null;			// (attr:ClientIdentifier)
	private String m_AccountNumber = null;				// (attr:AccountNumber)
	private Long m_PersonOid = null;			// (attr:PersonOid)
	private String m_CardId = null;				// (attr:CardId)
	private Boolean m_NGVUsedFlag = null;				// (attr:NGVUsedFlag)

	/*
	 * Creation
	 */
	public TransactionInformation() {}
	
	/**
	 * src must not be null, since its fields are read directly after the superclass copy; the copy
	 * and src end up holding the same TimeStamp object.
	 */
	public TransactionInformation(final TransactionInformation src)
	{
		super(src);
		m_PosEntryMode = src.m_PosEntryMode;
		m_Cvm = src.m_Cvm;
		m_MerchantAction = src.m_MerchantAction;
		m_AuthCode = src.m_AuthCode;
		m_TimeStamp = src.m_TimeStamp;
		m_TransRef = src.m_TransRef;
		m_TransSeq = src.m_TransSeq;
		m_AcqId = src.m_AcqId;
		m_TrmTransRef = src.m_TrmTransRef;
		m_AcqTransRef = src.m_AcqTransRef;
		m_EcrSeqCounter = src.m_EcrSeqCounter;
		// A null SignatureInformation stays null instead of being passed to the copy constructor.
		m_SignatureInformation = (src.m_SignatureInformation != null ? new SignatureInformation(src.m_SignatureInformation) : null);
		
		m_OmnichannelPaymentId = src.m_OmnichannelPaymentId;
		m_SchemeTrxId = src.m_SchemeTrxId;
		m_AgeCheckResult = src.m_AgeCheckResult;
		m_OwnRisk2Outcome = src.m_OwnRisk2Outcome;
		m_FallbackIndicator = src.m_FallbackIndicator;
		m_Cardholder = src.m_Cardholder;
		m_ClientIdentifier = src.m_ClientIdentifier;
		m_AccountNumber = src.m_AccountNumber;
		m_PersonOid = src.m_PersonOid;
		m_CardId = src.m_CardId;
		m_NGVUsedFlag = src.m_NGVUsedFlag;
	}
	
	/**
	 * Fills only the fields whose attribute or child is present on node and leaves the rest null.
	 */
	public TransactionInformation(final XmlNode node)
	{
		// An empty numeric attribute becomes 0 while a missing one stays null, so PosEntryMode=""
		// is written back by toXmlNode as PosEntryMode="0", but an absent attribute is not written
		// at all; a non-numeric value such as "A1" makes Integer.parseInt throw
		// NumberFormatException and construction fails.
		if (xmlHasAttribute(node, "PosEntryMode")) m_PosEntryMode = (xmlGetAttribute(node, "PosEntryMode").isEmpty() ? 0 : Integer.parseInt(xmlGetAttribute(node, "PosEntryMode")));
		if (xmlHasAttribute(node, "Cvm")) m_Cvm = xmlGetAttribute(node, "Cvm");
		if (xmlHasAttribute(node, "MerchantAction")) m_MerchantAction = xmlGetAttribute(node, "MerchantAction");
		if (xmlHasAttribute(node, "AuthCode")) m_AuthCode = xmlGetAttribute(node, "AuthCode");
		// Uses the same pattern string that toXmlNode passes to format, so a change to one must be
		// made to both.
		if (xmlHasAttribute(node, "TimeStamp")) m_TimeStamp = new TimeDate("yyyyMMdd'T'HHmmssZ",xmlGetAttribute(node, "TimeStamp"));
		// TransRef, TransSeq, AcqId, EcrSeqCounter and PersonOid follow the same empty-means-0
		// rule, using Long.parseLong, which also accepts values beyond the int range.
		if (xmlHasAttribute(node, "TransRef")) m_TransRef = (xmlGetAttribute(node, "TransRef").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "TransRef")));
		if (xmlHasAttribute(node, "TransSeq")) m_TransSeq = (xmlGetAttribute(node, "TransSeq").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "TransSeq")));
		if (xmlHasAttribute(node, "AcqId")) m_AcqId = (xmlGetAttribute(node, "AcqId").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "AcqId")));
		if (xmlHasAttribute(node, "TrmTransRef")) m_TrmTransRef = xmlGetAttribute(node, "TrmTransRef");
		if (xmlHasAttribute(node, "AcqTransRef")) m_AcqTransRef = xmlGetAttribute(node, "AcqTransRef");
		if (xmlHasAttribute(node, "EcrSeqCounter")) m_EcrSeqCounter = (xmlGetAttribute(node, "EcrSeqCounter").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "EcrSeqCounter")));
		
		// Child lookups use the sixml: prefixed element name, while attribute lookups use the bare
		// name.
		if (xmlHasChild(node, "sixml:SignatureInformation")) m_SignatureInformation = new SignatureInformation(xmlGetChild(node, "sixml:SignatureInformation"));
		
		if (xmlHasAttribute(node, "OmnichannelPaymentId")) m_OmnichannelPaymentId = xmlGetAttribute(node, "OmnichannelPaymentId");
		if (xmlHasAttribute(node, "SchemeTrxId")) m_SchemeTrxId = xmlGetAttribute(node, "SchemeTrxId");
		// Reads the child's text content: empty text gives 0, and any other text must parse as an
		// int or NumberFormatException is thrown.
		if (xmlHasChild(node, "sixml:AgeCheckResult")) m_AgeCheckResult = (xmlGetChild(node, "sixml:AgeCheckResult").getTextContent().isEmpty() ? 0 : Integer.parseInt(xmlGetChild(node, "sixml:AgeCheckResult").getTextContent()));
		if (xmlHasAttribute(node, "OwnRisk2Outcome")) m_OwnRisk2Outcome = xmlGetAttribute(node, "OwnRisk2Outcome");
		if (xmlHasAttribute(node, "FallbackIndicator")) m_FallbackIndicator = xmlGetAttribute(node, "FallbackIndicator");
		if (xmlHasAttribute(node, "Cardholder")) m_Cardholder = xmlGetAttribute(node, "Cardholder");
		if (xmlHasAttribute(node, "ClientIdentifier")) m_ClientIdentifier = xmlGetAttribute(node, "ClientIdentifier");
		if (xmlHasAttribute(node, "AccountNumber")) m_AccountNumber = xmlGetAttribute(node, "AccountNumber");
		if (xmlHasAttribute(node, "PersonOid")) m_PersonOid = (xmlGetAttribute(node, "PersonOid").isEmpty() ? 0 : Long.parseLong(xmlGetAttribute(node, "PersonOid")));
		if (xmlHasAttribute(node, "CardId")) m_CardId = xmlGetAttribute(node, "CardId");
		// Only the exact text "1" yields true, while "0", "true" or an empty value all yield
		// false; toXmlNode writes the flag back as "1" or "0", so "true" read here is emitted as
		// "0".
		if (xmlHasAttribute(node, "NGVUsedFlag")) m_NGVUsedFlag = xmlGetAttribute(node, "NGVUsedFlag").equals("1");

	}

	/*
	 * Accessors
	 */
	public Integer getPosEntryMode() { return m_PosEntryMode; }
	/**
	 * Each setter stores the given value without checks; passing null removes that attribute or
	 * child from the next toXmlNode output.
	 */
	public void setPosEntryMode(final Integer posEntryMode) { this.m_PosEntryMode = posEntryMode; }
	
	public String getCvm() { return m_Cvm; }
	public void setCvm(final String cvm) { this.m_Cvm = cvm; }
	
	public String getMerchantAction() { return m_MerchantAction; }
	public void setMerchantAction(final String merchantAction) { this.m_MerchantAction = merchantAction; }
	
	public String getAuthCode() { return m_AuthCode; }
	public void setAuthCode(final String authCode) { this.m_AuthCode = authCode; }
	
	public TimeDate getTimeStamp() { return m_TimeStamp; }
	public void setTimeStamp(final TimeDate timeStamp) { this.m_TimeStamp = timeStamp; }
	
	public Long getTransRef() { return m_TransRef; }
	public void setTransRef(final Long transRef) { this.m_TransRef = transRef; }
	
	public Long getTransSeq() { return m_TransSeq; }
	public void setTransSeq(final Long transRef) { this.m_TransSeq = transRef; }
	
	public Long getAcqId() { return m_AcqId; }
	public void setAcqId(final Long acqId) { this.m_AcqId = acqId; }
	
	public String getTrmTransRef() { return m_TrmTransRef; }
	public void setTrmTransRef(final String trmTransRef) { this.m_TrmTransRef = trmTransRef; }
	
	public String getAcqTransRef() { return m_AcqTransRef; }
	public void setAcqTransRef(final String acqTransRef) { this.m_AcqTransRef = acqTransRef; }
	
	public Long getEcrSeqCounter() { return m_EcrSeqCounter; }
	public void setEcrSeqCounter(final Long ecrSeqCounter) { this.m_EcrSeqCounter = ecrSeqCounter; }
	
	/**
	 * Returns the held object itself, so changes made to it appear in this instance's XML output.
	 */
	public SignatureInformation getSignatureInformation() { return m_SignatureInformation; }
	public void setSignatureInformation(final SignatureInformation signatureInformation) { m_SignatureInformation = signatureInformation; }
	
	public String getOmnichannelPaymentId() { return m_OmnichannelPaymentId; }
	public void setOmnichannelPaymentId(final String str) { m_OmnichannelPaymentId = str; }
	public String getSchemeTrxId() { return m_SchemeTrxId; }
	public void setSchemeTrxId(final String str) { m_SchemeTrxId = str; }
	public Integer getAgeCheckResult() { return m_AgeCheckResult; }
	public void setAgeCheckResult(Integer i) { m_AgeCheckResult = i; }
	public String getOwnRisk2Outcome() { return m_OwnRisk2Outcome; }
	public void setOwnRisk2Outcome(final String outcome) { m_OwnRisk2Outcome = outcome; }
	public String getFallbackIndicator() { return m_FallbackIndicator; }
	public void setFallbackIndicator(final String indicator) { m_FallbackIndicator = indicator; }
	

	public String getCardholder() { return m_Cardholder; }
	public void setCardholder(final String value) { m_Cardholder = value; }

	public String getClientIdentifier() { return m_ClientIdentifier; }
	public void setClientIdentifier(final String value) { m_ClientIdentifier = value; }

	public String getAccountNumber() { return m_AccountNumber; }
	public void setAccountNumber(final String value) { m_AccountNumber = value; }

	public Long getPersonOid() { return m_PersonOid; }
	public void setPersonOid(final Long value) { m_PersonOid = value; }

	public String getCardId() { return m_CardId; }
	public void setCardId(final String value) { m_CardId = value; }

	public Boolean getNGVUsedFlag() { return m_NGVUsedFlag; }
	public void setNGVUsedFlag(final Boolean value) { m_NGVUsedFlag = value; }

	/*
	 * Xml
	 */
	@Override
	public XmlNode toXmlNode()
	{
		// Builds a new node on each call, adding attributes and children in statement order and
		// skipping every null field.
		final XmlNode node = new XmlNode("sixml:TransactionInformation");		
		if (null != m_PosEntryMode) xmlSetAttribute(node, "PosEntryMode", m_PosEntryMode.toString());
		if (null != m_Cvm) xmlSetAttribute(node, "Cvm", m_Cvm);
		if (null != m_MerchantAction) xmlSetAttribute(node, "MerchantAction", m_MerchantAction);
		if (null != m_AuthCode) xmlSetAttribute(node, "AuthCode", m_AuthCode);
		if (null != m_TimeStamp) xmlSetAttribute(node, "TimeStamp", m_TimeStamp.format("yyyyMMdd'T'HHmmssZ"));
		if (null != m_TransRef) xmlSetAttribute(node, "TransRef", m_TransRef.toString());
		if (null != m_TransSeq) xmlSetAttribute(node, "TransSeq", m_TransSeq.toString());
		if (null != m_AcqId) xmlSetAttribute(node, "AcqId", m_AcqId.toString());
		if (null != m_TrmTransRef) xmlSetAttribute(node, "TrmTransRef", m_TrmTransRef);
		if (null != m_AcqTransRef) xmlSetAttribute(node, "AcqTransRef", m_AcqTransRef);
		if (null != m_EcrSeqCounter) xmlSetAttribute(node, "EcrSeqCounter", m_EcrSeqCounter.toString());
		// The nested container is passed as an object, while AgeCheckResult below is added as a
		// child whose text is the integer's decimal form, which the XmlNode constructor parses
		// back.
		if (null != m_SignatureInformation) {xmlAddChild(node, "sixml:SignatureInformation", m_SignatureInformation); }

		if (null != m_OmnichannelPaymentId) xmlSetAttribute(node, "OmnichannelPaymentId", m_OmnichannelPaymentId);
		if (null != m_SchemeTrxId) xmlSetAttribute(node, "SchemeTrxId", m_SchemeTrxId);
		if (null != m_AgeCheckResult) xmlAddChild(node, "sixml:AgeCheckResult", m_AgeCheckResult.toString());
		if (null != m_OwnRisk2Outcome) xmlSetAttribute(node, "OwnRisk2Outcome", m_OwnRisk2Outcome);
		if (null != m_FallbackIndicator) xmlSetAttribute(node, "FallbackIndicator", m_FallbackIndicator);
		if (null != m_Cardholder) xmlSetAttribute(node, "Cardholder", m_Cardholder);
		if (null != m_ClientIdentifier) xmlSetAttribute(node, "ClientIdentifier", m_ClientIdentifier);
		if (null != m_AccountNumber) xmlSetAttribute(node, "AccountNumber", m_AccountNumber);
		if (null != m_PersonOid) xmlSetAttribute(node, "PersonOid", m_PersonOid.toString());
		if (null != m_CardId) xmlSetAttribute(node, "CardId", m_CardId);
		if (null != m_NGVUsedFlag) xmlSetAttribute(node, "NGVUsedFlag", m_NGVUsedFlag ? "1" : "0");
		
		return node;
	}
}
