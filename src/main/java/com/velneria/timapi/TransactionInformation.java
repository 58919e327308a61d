package com.velneria.timapi;

import com.velneria.timapi.constants.AgeCheckResult;
import com.velneria.timapi.constants.Cvm;
import com.velneria.timapi.constants.MerchantAction;
import com.velneria.timapi.constants.PosEntryMode;

/**
 * Holds the details of a performed transaction: entry mode, cardholder
 * verification, authorization code, references by the terminal and the
 * acquirer, and others.
 */
public class TransactionInformation {

	private final PosEntryMode posEntryMode;

	private final Cvm cvm;

	private final MerchantAction merchantAction;

	private final String authCode;

	private final TimeDate timeStamp;

	private final Long transRef;

	private final Long transSeq;

	/**
	 * Primitive long, so unlike transRef and transSeq the acquirer id can never be absent; it
	 * always holds whatever the caller passed, including zero.
	 */
	private final long acqId;

	private final SignatureInformation signatureInformation;

	private final String trmTransRef;

	private final String acqTransRef;

	private final String sixTrxRefNum;

	private final String cardholder;

	private final String clientIdentifier;

	private final String accountNumber;

	private final Long personOid;

	private final String cardId;

	/**
	 * Boolean rather than boolean so that null can mean "no information", as getNGVUsedFlag
	 * documents.
	 */
	private final Boolean ngvUsedFlag;

	private final String omnichannelPaymentId;

	private final String schemeTrxId;

	private final AgeCheckResult ageCheckResult;

	private final String ownRisk2Outcome;

	private final String fallbackIndicator;

	/**
	 * Every argument is stored as given, with no copying or null check. Boxed fields may be null,
	 * and the TimeDate and SignatureInformation instances stay shared with the caller.
	 */
	public TransactionInformation(PosEntryMode posEntryMode, Cvm cvm,
			MerchantAction merchantAction, String authCode, TimeDate timeStamp, Long transRef, Long transSeq, long acqId, 
			SignatureInformation signatureInformation, String trmTransRef, String acqTransRef, String sixTrxRefNum, String cardholder, String clientIdentifier, String accountNumber,
			Long personOid, String cardId, Boolean ngvUsedFlag, String omnichannelPaymentId, String schemeTrxId, AgeCheckResult ageCheckResult, String ownRisk2Outcome, String fallbackIndicator) {
		this.posEntryMode = posEntryMode;
		this.cvm = cvm;
		this.merchantAction = merchantAction;
		this.authCode = authCode;
		this.timeStamp = timeStamp;
		this.transRef = transRef;
		this.transSeq = transSeq;
		this.acqId = acqId;
		this.signatureInformation = signatureInformation;
		this.trmTransRef = trmTransRef;
		this.acqTransRef = acqTransRef;
		this.sixTrxRefNum = sixTrxRefNum;
		this.cardholder = cardholder;
		this.clientIdentifier = clientIdentifier;
		this.accountNumber = accountNumber;
		this.personOid = personOid;
		this.cardId = cardId;
		this.ngvUsedFlag = ngvUsedFlag;
		this.omnichannelPaymentId = omnichannelPaymentId;
		this.schemeTrxId = schemeTrxId;
		this.ageCheckResult = ageCheckResult;
		this.ownRisk2Outcome = ownRisk2Outcome;
		this.fallbackIndicator = fallbackIndicator;
	}

	public PosEntryMode getPosEntryMode() {
		return posEntryMode;
	}

	public Cvm getCvm() {
		return cvm;
	}

	public MerchantAction getMerchantAction() {
		return merchantAction;
	}

	/**
	 * Gets the authorisation code.
	 */
	public String getAuthCode() {
		return authCode;
	}

	/**
	 * Time stamp for the point in time when the transaction took place.
	 */
	public TimeDate getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Transaction number from the device.
	 */
	public Long getTransRef() {
		return transRef;
	}

	/**
	 * Transaction number of all transactions from the device.
	 */
	public Long getTransSeq() {
		return transSeq;
	}

	/**
	 * Returns the acquirer id.
	 */
	public long getAcqId() {
		return acqId;
	}

	public SignatureInformation getSignatureInformation() {
		return signatureInformation;
	}

	/**
	 * Transaction reference from the device.
	 */
	public String getTrmTransRef() {
		return trmTransRef;
	}

	/**
	 * Transaction reference from the acquirer.
	 */
	public String getAcqTransRef() {
		return acqTransRef;
	}

	/**
	 * International transaction reference.
	 */
	public String getSixTrxRefNum() {
		return sixTrxRefNum;
	}

	/**
	 * Gets the card holder.
	 */
	public String getCardholderName() {
		// The field is named cardholder while this getter is getCardholderName; toString prints it
		// under "cardholder=".
		return cardholder;
	}

	/**
	 * Client identifier.
	 */
	public String getClientIdentifier() {
		return clientIdentifier;
	}

	/**
	 * Account number.
	 */
	public String getAccountNumber() {
		return accountNumber;
	}

	public Long getPersonOid() {
		return personOid;
	}

	public String getCardId() {
		return cardId;
	}

	/**
	 * Returns the NGV used flag, or null if no information is available.
	 */
	public Boolean getNGVUsedFlag(){
		return ngvUsedFlag;
	}

	/**
	 * Returns the Omnichannel Payment Id.
	 */
	public String getOmnichannelPaymentId() {
		return omnichannelPaymentId;
	}

	/**
	 * Returns the Scheme Transaction Id.
	 */
	public String getSchemeTrxId() {
		return schemeTrxId;
	}

	/**
	 * Returns the result of an age verification.
	 * 
	 * @return The result or null if none is set.
	 */
	public AgeCheckResult getAgeCheckResult() {
		return ageCheckResult;
	}

	public String getOwnRisk2Outcome() {
		return ownRisk2Outcome;
	}

	public String getFallbackIndicator() {
		return fallbackIndicator;
	}

	@Override
	public String toString() {
		// The result includes cardholder, account number, card id and person oid, so every string
		// built here carries those values.
		return getClass().getCanonicalName() + "(" + "posEntryMode=" + posEntryMode+ " " + "cvm=" + cvm+ " " + "merchantAction=" + merchantAction+ " " + "authCode=" + authCode+ " " + "timeStamp=" + timeStamp+ " " + "transRef=" + transRef+ " " + "transSeq=" + transSeq + " " + "acqId=" + acqId + " " + "signatureInformation=" + signatureInformation+ " " + "trmTransRef=" + trmTransRef+ " " + "acqTransRef=" + acqTransRef+ " " + "sixTrxRefNum=" + sixTrxRefNum+ " " + "cardholder=" + cardholder + " " + "clientIdentifier=" + clientIdentifier+ " " + "accountNumber=" + accountNumber + " " + "personOid=" + personOid + " " + "cardId=" + cardId + " " + "ngvUsedFlag=" + ngvUsedFlag + " " + "omnichannelPaymentId=" + omnichannelPaymentId + " " + "schemeTrxId=" + schemeTrxId + " " + "ageCheckResult=" + ageCheckResult + " " + "ownRisk2Outcome=" + ownRisk2Outcome + " " + "fallbackIndicator=" + fallbackIndicator + ")";
	}

}
