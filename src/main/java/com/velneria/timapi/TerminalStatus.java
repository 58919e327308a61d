/*
 * Holds one snapshot of a terminal's state: display lines, five status enums, several flags, card
 * data and a final amount, all set once and then only read. An instance is built either from
 * explicit values or from a TimSavedState tree, and createSavedState writes the fields back into
 * such a tree. The keys written in createSavedState ("displayContent", "line", "connectionStatus",
 * "finalAmount" and so on) are the same ones the saved-state constructor reads, which lets a
 * status be saved and later restored; renaming a key on one side alone breaks that round trip.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.CardReaderStatus;
import com.velneria.timapi.constants.ConnectionStatus;
import com.velneria.timapi.constants.ManagementStatus;
import com.velneria.timapi.constants.SleepModeStatus;
import com.velneria.timapi.constants.TransactionStatus;
import com.velneria.timapi.internal.TimSavedState;

import java.util.ArrayList;
import java.util.List;

/**
 * TerminalStatus describes the status of a terminal
 */
public class TerminalStatus {
	private final List<String> displayContent;
	private final ConnectionStatus connectionStatus;
	private final ManagementStatus managementStatus;
	private final CardReaderStatus cardReaderStatus;
	private final TransactionStatus transactionStatus;
	private final SleepModeStatus sleepModeStatus;
	private final boolean receiptInformation;
	private final CardData cardData;
	private final boolean swUpdateAvailable;
	private final AmountFinal finalAmount;
	private final boolean ownRisk2ActivationStatus;

	/**
	 * TerminalStatus constructor.
	 * 
	 * @param displayContent current display content
	 * @param connectionStatus ConnectionStatus
	 * @param managementStatus ManagementStatus
	 * @param cardReaderStatus CardReaderStatus
	 * @param transactionStatus TransactionStatus
	 * @param sleepModeStatus SleepModeStatus
	 * @param receiptInformation true if a receipt is available
	 * @param cardData CardData
	 * @param swUpdateAvailable software update available
	 * @param finalAmount amount
	 * @param ownRisk2ActivationStatus OwnRisk2ActivationStatus
	 */
	public TerminalStatus(List<String> displayContent,
			ConnectionStatus connectionStatus,
			ManagementStatus managementStatus,
			CardReaderStatus cardReaderStatus,
			TransactionStatus transactionStatus,
			SleepModeStatus sleepModeStatus,
			boolean receiptInformation,
			CardData cardData,
			boolean swUpdateAvailable,
			AmountFinal finalAmount, 
			boolean ownRisk2ActivationStatus) {
		// The list is copied so later changes to the caller's list do not reach this status. A
		// null list makes the ArrayList constructor throw NullPointerException, so callers must
		// pass a list, even an empty one.
		this.displayContent = new ArrayList<String>(displayContent);
		this.connectionStatus = connectionStatus;
		this.managementStatus = managementStatus;
		this.cardReaderStatus = cardReaderStatus;
		this.transactionStatus = transactionStatus;
		this.sleepModeStatus = sleepModeStatus;
		this.receiptInformation = receiptInformation;
		this.cardData = cardData;
		this.swUpdateAvailable = swUpdateAvailable;
		this.finalAmount = finalAmount;
		this.ownRisk2ActivationStatus = ownRisk2ActivationStatus;
	}

	/**
	 * Getter for displayContent
	 * @return a List of display lines
	 */
	public List<String> getDisplayContent() {
		return displayContent;
	}
	
	/**
	 * Getter for connectionStatus
	 * @return connectionStatus
	 */
	public ConnectionStatus getConnectionStatus() {
		return connectionStatus;
	}
	
	/**
	 * Getter for managementStatus
	 * @return managementStatus
	 */
	public ManagementStatus getManagementStatus() {
		return managementStatus;
	}

	/**
	 * Getter for cardReaderStatus
	 * @return cardReaderStatus
	 */
	public CardReaderStatus getCardReaderStatus() {
		return cardReaderStatus;
	}

	/**
	 * Getter for transaction status
	 * @return TransactionStatus
	 */
	public TransactionStatus getTransactionStatus() {
		return transactionStatus;
	}
	
	/**
	 * Getter for sleepModeStatus
	 * @return SleepModeStatus
	 */
	public SleepModeStatus getSleepModeStatus() {
		return sleepModeStatus;
	}

	/**
	 * @return true if a receipt is available
	 */
	public boolean isReceiptInformation() {
		return receiptInformation;
	}

	/**
	 * Getter for CardData.
	 * 
	 * @return CardData
	 */
	public CardData getCardData() { return cardData; }

	/**
	 * @return true if a terminal software update is available
	 */
	public boolean getSwUpdateAvailable() {
		return swUpdateAvailable;
	}
	
	/**
	 * Getter for the final amount of a transaction
	 * @return the amount
	 */
	public AmountFinal getFinalAmount() {
		return finalAmount;
	}

	/**
	 * @return own risk activation status
	 */
	public boolean getOwnRisk2ActivationStatus() {
		return ownRisk2ActivationStatus;
	}

	@Override
	public String toString() {
		// Builds the text by concatenating every field; lists, enums and nested objects contribute
		// their own toString output, and null references print as "null".
		return getClass().getCanonicalName() +
				"(" +
				"displayContent=" + displayContent +
				" connectionStatue=" + connectionStatus +
				" managementStatus=" + managementStatus +
				" cardReaderStatus=" + cardReaderStatus +
				" transactionStatus=" + transactionStatus +
				" sleepModeStatus=" + sleepModeStatus +
				" receiptInformation=" + receiptInformation +
				" cardData=" + cardData +
				" swUpdateAvailable=" + swUpdateAvailable +
		        " finalAmount=" + finalAmount +
				" ownRisk2ActivationStatus=" + ownRisk2ActivationStatus +
				")";
	}
	
	/**
	 * Rebuilds a status from a saved-state node, reading each value under the key that
	 * createSavedState wrote it with. Nested values are read through SavedStateLoader callbacks,
	 * each of which receives the child state stored under the given key.
	 */
	public TerminalStatus(TimSavedState terminalStatus) {
		super();
		// Collects every string stored under "line" in the "displayContent" child, in the form
		// that addStrings("line", ...) writes it below.
		displayContent = terminalStatus.getSavedState("displayContent", new TimSavedState.SavedStateLoader<List<String>>() {
			@Override
			public List<String> load(TimSavedState s) {
				return s.allString("line");
			}
		});
		connectionStatus = terminalStatus.getEnum("connectionStatus", ConnectionStatus.class);
		managementStatus = terminalStatus.getEnum("managementStatus", ManagementStatus.class);
		cardReaderStatus = terminalStatus.getEnum("cardReaderStatus", CardReaderStatus.class);
		transactionStatus = terminalStatus.getEnum("transactionStatus", TransactionStatus.class);
		sleepModeStatus = terminalStatus.getEnum("sleepModeStatus", SleepModeStatus.class);
		receiptInformation = terminalStatus.getBoolean("receiptInformation");
		// CardData restores itself from its own child node through its saved-state constructor, so
		// this class does not depend on CardData's inner keys.
		cardData = terminalStatus.getSavedState("cardData", new TimSavedState.SavedStateLoader<CardData>() {
			@Override
			public CardData load(TimSavedState s) {
				return new CardData(s);
			}
		});
		swUpdateAvailable = terminalStatus.getBoolean("swUpdateAvailable");
		// Read under "finalAmount", the same name passed to AmountFinal.createSavedState in
		// createSavedState.
		finalAmount = terminalStatus.getSavedState("finalAmount", new TimSavedState.SavedStateLoader<AmountFinal>() {
			@Override
			public AmountFinal load(TimSavedState s) {
				return new AmountFinal(s);
			}
		});
		ownRisk2ActivationStatus = terminalStatus.getBoolean("ownRisk2ActivationStatus");
	}

	/**
	 * Produces a node named "terminalStatus" that holds one child node per nested value and one
	 * typed entry per enum or flag. Display content, card data and the final amount are written
	 * only when they are not null, so a saved state can lack any of those children.
	 */
	public TimSavedState createSavedState() {
		TimSavedState savedState = new TimSavedState("terminalStatus");
		{
			if (displayContent != null) {
				TimSavedState displayContentState = new TimSavedState("displayContent");
				// Each display line is stored as a separate "line" string, keeping the list's
				// order as addStrings receives it.
				displayContentState.addStrings("line", displayContent);
				savedState.addSavedState(displayContentState);
			}
		}
		savedState.addEnum("connectionStatus", connectionStatus);
		savedState.addEnum("managementStatus", managementStatus);
		savedState.addEnum("cardReaderStatus", cardReaderStatus);
		savedState.addEnum("transactionStatus", transactionStatus);
		savedState.addEnum("sleepModeStatus", sleepModeStatus);
		savedState.addBoolean("receiptInformation", receiptInformation);
		{ if (cardData != null) { savedState.addSavedState(cardData.createSavedState()); } }
		savedState.addBoolean("swUpdateAvailable", swUpdateAvailable);
		{ if (finalAmount != null) { savedState.addSavedState(finalAmount.createSavedState("finalAmount")); } }
		// This flag is added last, after the nested final amount, matching the order of the fields
		// and of the constructor's reads.
		savedState.addBoolean("ownRisk2ActivationStatus", ownRisk2ActivationStatus);
		return savedState;
	}
}
