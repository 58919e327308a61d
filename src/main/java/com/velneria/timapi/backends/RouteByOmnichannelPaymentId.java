package com.velneria.timapi.backends;

import com.velneria.timapi.constants.TransactionType;

/**
 * Specifies the routing of transactions via omnichannel OmnichannelPaymentId. The parameter can be omitted (set to null/-1),
 * in which case every provided value would match.
 */
public class RouteByOmnichannelPaymentId {
	// Member Variables
	private final OmnichannelReference.SourceID sourceID;
	private final long acqID;
	private final OmnichannelReference.ReferenceType refType;
	private final TransactionType transactionType;
	private final Backend backend;

	/** Constructor which initializes the member variables. */
	public RouteByOmnichannelPaymentId(OmnichannelReference.SourceID sourceID, long acqID, OmnichannelReference.ReferenceType refType, TransactionType transactionType, Backend backend) {
		// Unlike the selectors, the backend cannot be omitted.
		if (backend == null)
			throw new IllegalArgumentException("backend is null");
		this.sourceID = sourceID;
		this.acqID = acqID;
		this.refType = refType;
		this.transactionType = transactionType;
		this.backend = backend;
	}
	public OmnichannelReference.SourceID getSourceID() {
		return sourceID;
	}
	public long getAcqID() {
		return acqID;
	}
	public OmnichannelReference.ReferenceType getRefType() {
		return refType;
	}
	/**
	 * Null if not routing by transaction type
	 */
	public TransactionType getTransactionType() {
		return transactionType;
	}
	public Backend getBackend() {
		return backend;
	}
	/**
	 * A null sourceID or refType, or an acqID of -1, acts as a wildcard. The transaction type is
	 * compared only when both sides are non-null.
	 */
	public boolean matches(OmnichannelReference reference, TransactionType transactionType) {
		// equals is called on the reference's value, so a reference with a null sourceID throws
		// here whenever this route sets one.
		if ((this.sourceID != null) && !reference.getSourceID().equals(this.sourceID))
			return false;
		if ((this.acqID != -1) && (reference.getAcqID() != this.acqID))
			return false;
		if ((this.refType != null) && !reference.getRefType().equals(this.refType))
			return false;
		// A null request type matches even a route that is bound to a type.
		if (transactionType != null && this.transactionType != null) {
			if (transactionType != this.transactionType)
				return false;
		}
		return true;
	}
}
