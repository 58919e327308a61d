/*
 * Holds a terminal's payment capabilities: yes/no flags for general and ep2-specific functions,
 * plus one enum level for ep2 age checks. None of these fields can be reassigned after
 * construction. The class converts to and from a TimSavedState named "payment", writing each field
 * under its own name. The enum is handled with addEnum and getEnum, and every other field with
 * addBoolean and getBoolean. Features builds this object from the "payment" child of its own saved
 * state and writes it back the same way.
 */
package com.velneria.timapi;

import com.velneria.timapi.internal.TimSavedState;

/**
 * The payment configuration data of a terminal. 
 * 
 * @see Features#getPayment()
 */
public class FeaturesPayment {

	/**
	 * Three levels of ep2 age-check support. Values reach this class through the constructor or
	 * through getEnum when a saved state is read.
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
	/**
	 * This is the only field that is not a boolean. The constructor does not check it, so it may
	 * hold null.
	 */
	private final AgeCheckSupport ep2AgeCheck;
	private final boolean ctapAvailable;
		
	/**
	 * The parameter order differs from the field order. accessibility is the 12th of 18
	 * parameters, after ep2Giftcard, while its field is declared 4th. Callers pass every value by
	 * position, so adding or moving a parameter means checking every call site.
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

	/**
	 * Returns whatever level was passed in or read from the saved state, which may be null.
	 */
	public AgeCheckSupport getEp2AgeCheck() {
		return ep2AgeCheck;
	}

	public boolean isCtapAvailable() {
		return ctapAvailable;
	}

	/**
	 * ep2OwnRisk2 is printed last, after ctapAvailable, rather than in field order.
	 */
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
	 * Every key read here must match a name written in createSavedState. A new field needs a line
	 * in both places and in the other constructor.
	 */
	public FeaturesPayment(TimSavedState savedState) {
		dcc = savedState.getBoolean("dcc");
		declinedReceipts = savedState.getBoolean("declinedReceipts");
		partialApproval = savedState.getBoolean("partialApproval");
		accessibility = savedState.getBoolean("accessibility");
		partialCommit = savedState.getBoolean("partialCommit");
		ep2Available = savedState.getBoolean("ep2Available");
		ep2Dcc = savedState.getBoolean("ep2Dcc");
		ep2DeclinedReceipts = savedState.getBoolean("ep2DeclinedReceipts");
		ep2MultiAccountSelection = savedState.getBoolean("ep2MultiAccountSelection");
		ep2MultiContractSelection = savedState.getBoolean("ep2MultiContractSelection");
		ep2Installment = savedState.getBoolean("ep2Installment");
		ep2Giftcard = savedState.getBoolean("ep2Giftcard");
		ep2OwnRisk2 = savedState.getBoolean("ep2OwnRisk2");
		accountSelection = savedState.getBoolean("accountSelection");
		mcr = savedState.getBoolean("mcr");
		surcharge = savedState.getBoolean("surcharge");
		// The enum class is passed in so that the stored value can be turned back into an
		// AgeCheckSupport constant.
		ep2AgeCheck = savedState.getEnum("ep2AgeCheck", AgeCheckSupport.class);
		ctapAvailable = savedState.getBoolean("ctapAvailable");
	}

	/**
	 * The name "payment" is the key that the Features constructor uses to find this child state.
	 */
	public TimSavedState createSavedState() {
		TimSavedState savedState = new TimSavedState("payment");
		savedState.addBoolean("dcc", dcc);
		savedState.addBoolean("declinedReceipts", declinedReceipts);
		savedState.addBoolean("partialApproval", partialApproval);
		savedState.addBoolean("accessibility", accessibility);
		savedState.addBoolean("partialCommit", partialCommit);
		savedState.addBoolean("ep2Available", ep2Available);
		savedState.addBoolean("ep2Dcc", ep2Dcc);
		savedState.addBoolean("ep2DeclinedReceipts", ep2DeclinedReceipts);
		savedState.addBoolean("ep2MultiAccountSelection", ep2MultiAccountSelection);
		savedState.addBoolean("ep2MultiContractSelection", ep2MultiContractSelection);
		savedState.addBoolean("ep2Installment", ep2Installment);
		savedState.addBoolean("ep2Giftcard", ep2Giftcard);
		savedState.addBoolean("ep2OwnRisk2", ep2OwnRisk2);
		savedState.addBoolean("accountSelection", accountSelection);
		savedState.addBoolean("mcr", mcr);
		savedState.addBoolean("surcharge", surcharge);
		savedState.addEnum("ep2AgeCheck", ep2AgeCheck);
		savedState.addBoolean("ctapAvailable", ctapAvailable);
		return savedState;
	}

}
