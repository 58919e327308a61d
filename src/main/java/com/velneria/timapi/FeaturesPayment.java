package com.velneria.timapi;

import com.velneria.timapi.internal.TimSavedState;

/**
 * The payment configuration data of a terminal. 
 * 
 * @see Features#getPayment()
 */
public class FeaturesPayment {

	/**
	 * Describes how far the ep2 age check is supported, from not at all, to the age check alone,
	 * to the age check combined with a transaction.
	 */
	public enum AgeCheckSupport {
		NOT_SUPPORTED,
		ONLY_AGE_CHECK,
		TRANSACTION_AGE_CHECK
	}
	
	private final boolean dcc;
	private final boolean declinedReceipts;
	private final boolean partialApproval;
	private final boolean accessibility;
	private final boolean partialCommit;
	private final boolean ep2Available;
	private final boolean ep2Dcc;
	private final boolean ep2DeclinedReceipts;
	private final boolean ep2MultiAccountSelection;
	private final boolean ep2MultiContractSelection;
	private final boolean ep2Installment;
	private final boolean ep2Giftcard;
	private final boolean ep2OwnRisk2;
	private final boolean accountSelection;
	private final boolean mcr;
	private final boolean surcharge;
	private final AgeCheckSupport ep2AgeCheck;
	private final boolean ctapAvailable;
		
	/**
	 * The parameter order differs from the field order. accessibility comes after ep2Giftcard and
	 * before ep2OwnRisk2, so callers must pass it in that position.
	 */
	public FeaturesPayment(boolean dcc, boolean declinedReceipts, boolean partialApproval, boolean partialCommit,
			boolean ep2Available, boolean ep2Dcc, boolean ep2DeclinedReceipts, boolean ep2MultiAccountSelection, boolean ep2MultiContractSelection, boolean ep2Installment,
			boolean ep2Giftcard, boolean accessibility, boolean ep2OwnRisk2, boolean accountSelection, boolean mcr, boolean surcharge, AgeCheckSupport ep2AgeCheck, boolean ctapAvailable) {
		this.dcc = dcc;
		this.declinedReceipts = declinedReceipts;
		this.partialApproval = partialApproval;
		this.accessibility = accessibility;
		this.partialCommit = partialCommit;
		this.ep2Available = ep2Available;
		this.ep2Dcc = ep2Dcc;
		this.ep2DeclinedReceipts = ep2DeclinedReceipts;
		this.ep2MultiAccountSelection = ep2MultiAccountSelection;
		this.ep2MultiContractSelection = ep2MultiContractSelection;
		this.ep2Installment = ep2Installment;
		this.ep2Giftcard = ep2Giftcard;
		this.ep2OwnRisk2 = ep2OwnRisk2;
		this.accountSelection = accountSelection;
		this.mcr = mcr;
		this.surcharge = surcharge;
		this.ep2AgeCheck = ep2AgeCheck;
		this.ctapAvailable = ctapAvailable;
	}

	public boolean canDcc() {
		return dcc;
	}

	public boolean canDeclinedReceipts() {
		return declinedReceipts;
	}

	public boolean canPartialApproval() {
		return partialApproval;
	}

	public boolean canAccessibility() {
		return accessibility;
	}
	
	public boolean canPartialCommit() {
		return partialCommit;
	}
	
	public boolean isEp2Available() {
		return ep2Available;
	}

	public boolean canEp2Dcc() {
		return ep2Dcc;
	}

	public boolean canEp2DeclinedReceipts() {
		return ep2DeclinedReceipts;
	}

	public boolean canEp2MultiAccountSelection() {
		return ep2MultiAccountSelection;
	}

	public boolean canEp2MultiContractSelection() {
		return ep2MultiContractSelection;
	}

	public boolean canEp2Installment() {
		return ep2Installment;
	}

	public boolean canEp2Giftcard() {
		return ep2Giftcard;
	}

	public boolean canEp2OwnRisk2() {
		return ep2OwnRisk2;
	}
	
	public boolean canAccountSelection() {
		return accountSelection;
	}
	
	public boolean canMcr() {
		return mcr;
	}

	public boolean canSurcharge() {
		return surcharge;
	}

	public AgeCheckSupport getEp2AgeCheck() {
		return ep2AgeCheck;
	}

	public boolean isCtapAvailable() {
		return ctapAvailable;
	}

	public String toString() {
		return getClass().getCanonicalName() + "(dcc=" + dcc + " declinedReceipts=" + declinedReceipts + " partialApproval="
				+ partialApproval + " accessibility=" + accessibility + " partialCommit=" + partialCommit
				+ " ep2Available=" + ep2Available + " ep2Dcc=" + ep2Dcc + " ep2DeclinedReceipts=" + ep2DeclinedReceipts
				+ " ep2MultiAccountSelection=" + ep2MultiAccountSelection + " ep2MultiContractSelection=" + ep2MultiContractSelection
				+ " ep2Installment=" + ep2Installment + " ep2Giftcard=" + ep2Giftcard + " accountSelection=" + accountSelection 
				+ " mcr=" + mcr + " surcharge=" + surcharge + " ep2AgeCheck=" + ep2AgeCheck + " ctapAvailable=" + ctapAvailable
				+ " ep2OwnRisk2=" + ep2OwnRisk2 + ")";
	}

	/**
	 * Restores from the "payment" state. Every key must match the one written in createSavedState,
	 * including ep2AgeCheck, which is stored as an enum.
	 */
	public FeaturesPayment(TimSavedState d) {
		dcc = d.getBoolean("dcc");
		declinedReceipts = d.getBoolean("declinedReceipts");
		partialApproval = d.getBoolean("partialApproval");
		accessibility = d.getBoolean("accessibility");
		partialCommit = d.getBoolean("partialCommit");
		ep2Available = d.getBoolean("ep2Available");
		ep2Dcc = d.getBoolean("ep2Dcc");
		ep2DeclinedReceipts = d.getBoolean("ep2DeclinedReceipts");
		ep2MultiAccountSelection = d.getBoolean("ep2MultiAccountSelection");
		ep2MultiContractSelection = d.getBoolean("ep2MultiContractSelection");
		ep2Installment = d.getBoolean("ep2Installment");
		ep2Giftcard = d.getBoolean("ep2Giftcard");
		ep2OwnRisk2 = d.getBoolean("ep2OwnRisk2");
		accountSelection = d.getBoolean("accountSelection");
		mcr = d.getBoolean("mcr");
		surcharge = d.getBoolean("surcharge");
		ep2AgeCheck = d.getEnum("ep2AgeCheck", AgeCheckSupport.class);
		ctapAvailable = d.getBoolean("ctapAvailable");
	}

	/**
	 * The node is named "payment" so that Features can find it when restoring.
	 */
	public TimSavedState createSavedState() {
		TimSavedState d = new TimSavedState("payment");
		d.addBoolean("dcc", dcc);
		d.addBoolean("declinedReceipts", declinedReceipts);
		d.addBoolean("partialApproval", partialApproval);
		d.addBoolean("accessibility", accessibility);
		d.addBoolean("partialCommit", partialCommit);
		d.addBoolean("ep2Available", ep2Available);
		d.addBoolean("ep2Dcc", ep2Dcc);
		d.addBoolean("ep2DeclinedReceipts", ep2DeclinedReceipts);
		d.addBoolean("ep2MultiAccountSelection", ep2MultiAccountSelection);
		d.addBoolean("ep2MultiContractSelection", ep2MultiContractSelection);
		d.addBoolean("ep2Installment", ep2Installment);
		d.addBoolean("ep2Giftcard", ep2Giftcard);
		d.addBoolean("ep2OwnRisk2", ep2OwnRisk2);
		d.addBoolean("accountSelection", accountSelection);
		d.addBoolean("mcr", mcr);
		d.addBoolean("surcharge", surcharge);
		// The age-check value is written with addEnum, and getEnum reads it back with the
		// AgeCheckSupport class.
		d.addEnum("ep2AgeCheck", ep2AgeCheck);
		d.addBoolean("ctapAvailable", ctapAvailable);
		return d;
	}

}
