/*
 * Holds an omnichannel reference as an immutable set of source, acquirer id, reference type and
 * reference string, and maps a payment id to a backend name by its two-character prefix.
 */
package com.velneria.timapi.backends;

/**
 * Routing of transactionReference numbers.
 */
public class OmnichannelReference {

	// Source IDs
	public enum SourceID {
		SOURCE_SIX,
		SOURCE_EP2,
		SOURCE_SPECIAL
	}
	
	public enum ReferenceType {
		REFTYPE_PAYMENT_ID
	}

	// Member Variables
	private final SourceID sourceID;
	private final long acqID;
	private final ReferenceType refType;
	private final String reference;

	public OmnichannelReference(SourceID sourceID, long acqID, ReferenceType refType, String reference) {
		this.sourceID = sourceID;
		this.acqID = acqID;
		this.refType = refType;
		this.reference = reference;
	}
	public SourceID getSourceID() {
		return sourceID;
	}
	public long getAcqID() {
		return acqID;
	}
	public ReferenceType getRefType() {
		return refType;
	}
	public String getReference() {
		return reference;
	}
	
	/**
	 * Only the first two characters decide: "90123" gives "Ogone", "12345" gives null. An id
	 * shorter than two characters or a null id makes this throw.
	 */
	public static String checkPaymentIdForOmnichannelCompatibility(String paymentId) {
		String backendID = null;
		String prefix = paymentId.substring(0, 2);
		switch (prefix) {
		case "90" :
			backendID = "Ogone";
			break;
		}
		return backendID;
	}
}
