package com.velneria.timapi.backends;

import com.velneria.timapi.constants.TransactionType;

/**
 * Specifies the routing of transactions via 6 TrxRefNum. The parameter can be omitted (set to null/-1),
 * in which case every provided value would match.
 */
public class RouteBySixTrxRefNum {
	// Member Variables
	private SixTransactionReference.SourceID sourceID = null;
	private long acqID = -1;
	private SixTransactionReference.ReferenceType refType = null;
	private TransactionType transactionType = null;
	private Backend backend = null;

	/** Constructor which initializes the member variables. */
	public RouteBySixTrxRefNum(SixTransactionReference.SourceID sourceID, long acqID, SixTransactionReference.ReferenceType refType, TransactionType transactionType, Backend backend) {
		// Only the backend is required; every selector may be left open.
		if (backend == null)
			throw new IllegalArgumentException();
		this.sourceID = sourceID;
		this.acqID = acqID;
		this.refType = refType;
		this.transactionType = transactionType;
		this.backend = backend;
	}
	public SixTransactionReference.SourceID getSourceID() {
		return sourceID;
	}
	public long getAcqID() {
		return acqID;
	}
	public SixTransactionReference.ReferenceType getRefType() {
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
	 * This uses the same wildcard rules as the omnichannel route: null or -1 match anything, and a
	 * null transactionType on either side skips the type check.
	 */
	public boolean matches(SixTransactionReference reference, TransactionType transactionType) {
		// Enum values are compared by identity, so a null on the reference side never throws; it
		// simply fails to match a non-null route value.
		if ((this.sourceID != null) && (reference.getSourceID() != this.sourceID))
			return false;
		if ((this.acqID != -1) && (reference.getAcqID() != this.acqID))
			return false;
		if ((this.refType != null) && (reference.getRefType() != this.refType))
			return false;
		if ((this.transactionType != null) && (transactionType != null) && (this.transactionType != transactionType))
			return false;
		return true;
	}
}
