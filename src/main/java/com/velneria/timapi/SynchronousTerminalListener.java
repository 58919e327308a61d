package com.velneria.timapi;

import com.velneria.timapi.constants.Reason;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.UpdateStatus;

import java.util.List;

/**
 * The SynchronousTerminalListener is a class that enables synchronous terminal 
 * requests. 
 *
 */
public class SynchronousTerminalListener implements TerminalListener {

	/**
	 * Attribute that indicates which request type a prepared wait operation waits for.
	 */
	private RequestType notifyRequestType;

	/**
	 * Indicates true if the request has been completed.
	 */
	private boolean notifyRequestCompleted;

	/**
	 * The exception that has occurred in the last request.
	 */
	private TimException lastException;

	/**
	 * The ActivateResponse result from the last activate request.
	 */
	private ActivateResponse lastActivateResponse;

	/**
	 * The BalanceResponse result from the last balance request.
	 */
	private BalanceResponse lastBalanceResponse;

	/**
	 * The PrintData result from the last commit request.
	 */
	private PrintData lastCommitResponse;

	/**
	 * Result of the Counters result from the last counter request.
	 */
	private Counters lastCountersRequestResponse;

	/**
	 * The DeactivateResponse result from the last deactivate request.
	 */
	private DeactivateResponse lastDeactivateResponse;

	/**
	 * The PrintData result from the last DCC rates request.
	 */
	private PrintData lastDccRatesResponse;

	/**
	 * The HardwareInformationResponse result from the last hardware information
	 * request.
	 */
	private HardwareInformationResponse lastHardwareInformationResponse;

	/**
	 * The ReconciliationResponse result from the last reconciliation request.
	 */
	private ReconciliationResponse lastReconciliationResponse;

	/**
	 * The ReceiptRequestResponse result from the last receipt request.
	 */
	private ReceiptRequestResponse lastReceiptRequestResponse;
	
	/**
	 * The TransactionInfoRequestResponse result from the last transaction info request.
	 */
	private TransactionInfoRequestResponse lastTransactionInfoRequestResponse;

	/**
	 * The PrintData result from the last reconfiguration request.
	 */
	private PrintData lastReconfigResponse;

	/**
	 * The PrintData result from the last rollback request.
	 */
	private PrintData lastRollbackResponse;

	/**
	 * The UpdateStatus result from the last software update request.
	 */
	private UpdateStatus lastSoftwareUpdateResponse;

	/**
	 * The SystemInformationResponse result from the last system information
	 * request.
	 */
	private SystemInformationResponse lastSystemInformationResponse;

	/**
	 * The TransactionResponse result from the last transaction request.
	 */
	private TransactionResponse lastTransactionResponse;

	/**
	 * The ClientIdentificationResponse result from the last client
	 * identification request.
	 */
	private ClientIdentificationResponse lastClientIdentificationResponse;

	/**
	 * The ShowSignatureCaptureResponse result from the last signature capture
	 * request.
	 */
	private ShowSignatureCaptureResponse lastShowSignatureCaptureResponse;

	/**
	 * The ShowDialogResponse result from the last show dialog request.
	 */
	private ShowDialogResponse lastShowDialogResponse;

	/**
	 * The List&lt;CommandResponse&gt; response from the last send card command
	 * request.
	 */
	private List<CommandResponse> lastSendCardCommandResponse;

	/**
	 * The BalanceInquiryResponse result from the last balance inquiry
	 * request.
	 */
	private BalanceInquiryResponse lastBalanceInquiryResponse;
	
	/**
	 * The CardData result from the last init transaction request.
	 */
	private CardData lastInitTransactionResponse;
	
	/**
	 * The InitTransactionResponse result from the last init transaction with dialog request.
	 */
	private InitTransactionResponse lastInitTransactionWithDialogResponse;
	
	/**
	 * The CardData result from the last loyalty data request.
	 */
	private CardData lastLoyaltyDataResponse;
	
	/**
	 * The VasCheckoutInformation result from the last finish checkout request.
	 */
	private VasCheckoutInformation lastFinishCheckoutResponse;
	
	/**
	 * The List&lt;LoyaltyItem&gt; response from the last provide loyalty basket request.
	 */
	private List<LoyaltyItem> lastProvideLoyaltyBasketResponse;
	
	/**
	 * The VasResult result from the last provide VAS result request.
	 */
	private VasResult lastProvideVasResultResponse;
	
	/**
	 * The List&lt;MobileTopupValue&gt; response from the last mobile topup issuer info request.
	 */
	private List<MobileTopupValue> lastMobileTopupIssuerInfoResponse;
	
	/**
	 * The MobileTopupData result from the last mobile topup request.
	 */
	private MobileTopupData lastMobileTopupResponse;
	
	/**
	 * The String result from the last request alias request.
	 */
	private String lastRequestAliasResponse;
	
	/**
	 * The TransactionInformation result from the last age check request.
	 */
	private TransactionInformation lastAgeCheckResponse;
	
	/**
	 * Instantiates a new synchronous terminal listener. Must be followed by
	 * prepareWait.
	 */
	public SynchronousTerminalListener() {
		// Every field starts out null and false. Until prepareWait sets a request type, each
		// completion callback sees a null notifyRequestType and ignores its event.
		notifyRequestType = null;
		notifyRequestCompleted = false;
		lastException = null;
		lastActivateResponse = null;
		lastBalanceResponse = null;
		lastCommitResponse = null;
		lastCountersRequestResponse = null;
		lastDccRatesResponse = null;
		lastDeactivateResponse = null;
		lastHardwareInformationResponse = null;
		lastReconciliationResponse = null;
		lastReceiptRequestResponse = null;
		lastReconfigResponse = null;
		lastRollbackResponse = null;
		lastSoftwareUpdateResponse = null;
		lastSystemInformationResponse = null;
		lastTransactionResponse = null;
		lastClientIdentificationResponse = null;
		lastShowSignatureCaptureResponse = null;
		lastShowDialogResponse = null;
		lastSendCardCommandResponse = null;
		lastBalanceInquiryResponse = null;
		lastInitTransactionResponse = null;
		lastInitTransactionWithDialogResponse = null;
		lastLoyaltyDataResponse = null;
		lastFinishCheckoutResponse = null;
		lastProvideLoyaltyBasketResponse = null;
		lastProvideVasResultResponse = null;
		lastMobileTopupIssuerInfoResponse = null;
		lastMobileTopupResponse = null;
		lastRequestAliasResponse = null;
		lastAgeCheckResponse = null;
	}

	/**
	 * Prepares the synchronization.
	 *
	 * @param requestType the request type
	 */
	public synchronized void prepareWait(RequestType requestType) {
		// All results and the previous exception are cleared first, so a caller that reads a
		// getter after this wait sees only values delivered during this wait and never a leftover
		// from an earlier request.
		lastActivateResponse = null;
		lastBalanceResponse = null;
		lastCommitResponse = null;
		lastCountersRequestResponse = null;
		lastDccRatesResponse = null;
		lastDeactivateResponse = null;
		lastException = null;
		lastHardwareInformationResponse = null;
		lastReconciliationResponse = null;
		lastReceiptRequestResponse = null;
		lastTransactionInfoRequestResponse = null;
		lastReconfigResponse = null;
		lastRollbackResponse = null;
		lastSoftwareUpdateResponse = null;
		lastSystemInformationResponse = null;
		lastTransactionResponse = null;
		lastClientIdentificationResponse = null;
		lastShowSignatureCaptureResponse = null;
		lastShowDialogResponse = null;
		lastSendCardCommandResponse = null;
		lastBalanceInquiryResponse = null;
		lastInitTransactionResponse = null;
		lastInitTransactionWithDialogResponse = null;
		lastLoyaltyDataResponse = null;
		lastFinishCheckoutResponse = null;
		lastProvideLoyaltyBasketResponse = null;
		lastProvideVasResultResponse = null;
		lastMobileTopupIssuerInfoResponse = null;
		lastMobileTopupResponse = null;
		lastRequestAliasResponse = null;
		lastAgeCheckResponse = null;
		// The request type and the completion flag are set last, inside the same lock as the
		// clearing. A callback can therefore never see the new type together with results left
		// over from the previous request.
		notifyRequestType = requestType;
		// Resetting the flag reopens the gate that every callback checks. Until the next
		// prepareWait, the first completing event is the only one whose data and exception are
		// kept.
		notifyRequestCompleted = false;
	}

	/**
	 * Opens a block for synchronization and waits for request completion.
	 */
	public synchronized void waitForRequestCompleted() {
		// The flag is checked in a loop rather than once. A wake-up that did not come from a
		// completing callback simply goes back to waiting, and prepareWait must have been called
		// first or nothing will ever set the flag.
		while (!notifyRequestCompleted) {
			try {
				// Waiting releases this object's lock, which lets the callbacks, all of which
				// synchronize on this object, enter, record their results and call notify.
				wait();
			} catch (InterruptedException ignored) {}
		}
	}

	/**
	 * Gets the last exception.
	 *
	 * @return the last exception
	 */
	public synchronized TimException getLastException() {
		// This is null when the request completed without an error. After a disconnect it holds
		// the exception passed to disconnected, even if the awaited request type never reported
		// back.
		return lastException;
	}

	/**
	 * Gets the ActivateResponse result from the last activate request.
	 * 
	 * @return ActivateResponse of last activate request
	 */
	public synchronized ActivateResponse getLastActivateResponse() {
		return lastActivateResponse;
	}

	/**
	 * Gets the BalanceResponse result from the last balance request.
	 * 
	 * @return BalanceResponse of last balance request
	 */
	public synchronized BalanceResponse getLastBalanceResposne() {
		return lastBalanceResponse;
	}

	/**
	 * Gets the PrintData result from the last commit request.
	 * 
	 * @return PrintData of last commit request
	 */
	public synchronized PrintData getLastCommitResponse() {
		return lastCommitResponse;
	}

	/**
	 * Gets the Counters result from the last counter request.
	 * 
	 * @return Counters of last counter request
	 */
	public synchronized Counters getLastCountersRequestResponse() {
		return lastCountersRequestResponse;
	}

	/**
	 * Gets the DeactivateResponse result from the last deactivate request.
	 * 
	 * @return DeactivateResponse of last deactivate request
	 */
	public synchronized DeactivateResponse getLastDeactivateResponse() {
		return lastDeactivateResponse;
	}

	/**
	 * Gets the PrintData result from the last DCC rates request.
	 * 
	 * @return PrintData of last DCC rates request
	 */
	public synchronized PrintData getLastDccRatesResponse() {
		return lastDccRatesResponse;
	}

	/**
	 * Gets the HardwareInformationResponse result from the last hardware
	 * information request.
	 * 
	 * @return HardwareInformationResponse of last hardware information request
	 */
	public synchronized HardwareInformationResponse getLastHardwareInformationResponse() {
		return lastHardwareInformationResponse;
	}

	/**
	 * Gets the ReconciliationResponse result from the last reconciliation
	 * request.
	 * 
	 * @return ReconciliationResponse of last reconciliation request
	 */
	public synchronized ReconciliationResponse getLastReconciliationResponse() {
		return lastReconciliationResponse;
	}

	/**
	 * Gets the ReceiptRequestResponse result from the last receipt request.
	 * 
	 * @return ReceiptRequestResponse of last receipt request
	 */
	public synchronized ReceiptRequestResponse getLastReceiptRequestResponse() {
		return lastReceiptRequestResponse;
	}

	/**
	 * Gets the TransactionInfoRequestResponse result from the last transaction info request.
	 * 
	 * @return TransactionInfoRequestResponse of last transaction info request
	 */
	public synchronized TransactionInfoRequestResponse getLastTransactionInfoRequestResponse() {
		return lastTransactionInfoRequestResponse;
	}
	
	/**
	 * Gets the PrintData result from the last reconfiguration request.
	 * 
	 * @return PrintData of last reconfiguration request
	 */
	public synchronized PrintData getLastReconfigResponse() {
		return lastReconfigResponse;
	}

	/**
	 * Gets the PrintData result from the last rollback request.
	 * 
	 * @return PrintData of last rollback request
	 */
	public synchronized PrintData getLastRollbackResponse() {
		return lastRollbackResponse;
	}

	/**
	 * Gets the UpdateStatus result from the last software update request.
	 * 
	 * @return UpdateStatus of last software update request
	 */
	public synchronized UpdateStatus getLastSoftwareUpdateResponse() {
		return lastSoftwareUpdateResponse;
	}

	/**
	 * Gets the SystemInformationResponse result from the last system
	 * information request.
	 * 
	 * @return SystemInformationResponse of last system information request
	 */
	public synchronized SystemInformationResponse getLastSystemInformationResponse() {
		return lastSystemInformationResponse;
	}

	/**
	 * Gets the TransactionResponse result from the last transaction request.
	 * 
	 * @return TransactionResponse of last transaction request
	 */
	public synchronized TransactionResponse getLastTransactionResponse() {
		return lastTransactionResponse;
	}

	/**
	 * Gets the ShowSignatureCaptureResponse result from the last signature
	 * capture request.
	 * 
	 * @return ShowSignatureCaptureResponse of last signature capture request
	 */
	public synchronized ShowSignatureCaptureResponse getLastShowSignatureCaptureResponse() {
		return lastShowSignatureCaptureResponse;
	}

	/**
	 * Gets the ShowDialogResponse result from the last show dialog request.
	 *
	 * @return ShowDialogResponse of last show dialog request
	 */
	public synchronized ShowDialogResponse getLastShowDialogResponse() {
		return lastShowDialogResponse;
	}

	/**
	 * Gets the List&lt;CommandResponse&gt; result from the last send card
	 * command request.
	 *
	 * @return List&lt;CommandResponse&gt; of last send card command request
	 */
	public synchronized List<CommandResponse> getLastSendCardCommandResponse() {
		return lastSendCardCommandResponse;
	}

	/**
	 * Gets the BalanceInquiryResponse result from the last balance inquiry
	 * request.
	 *
	 * @return BalanceInquiryResponse of last balance inquiry request
	 */
	public synchronized BalanceInquiryResponse getLastBalanceInquiryResponse() {
		return lastBalanceInquiryResponse;
	}

	/**
	 * Gets the CardData result from the last init transaction request.
	 *
	 * @return CardData from the last init transaction request
	 */
	public synchronized CardData getLastInitTransactionResponse() {
		return lastInitTransactionResponse;
	}
	
	/**
	 * Gets the ClientIdentificationResponse result from the last client
	 * identification request.
	 *
	 * @return ClientIdentificationResponse of last client identification request
	 */
	public synchronized ClientIdentificationResponse getLastClientIdentificationResponse() {
		return lastClientIdentificationResponse;
	}
	
	/**
	 * Gets the InitTransactionResponse result from the last init transaction with dialog request.
	 *
	 * @return InitTransactionResponse of last init transaction with dialog request
	 */
	public synchronized InitTransactionResponse getLastInitTransactionWithDialogResponse() {
		return lastInitTransactionWithDialogResponse;
	}

	/**
	 * Gets the CardData result from the last loyalty data request.
	 *
	 * @return CardData from the last loyalty data request
	 */
	public synchronized CardData getLastLoyaltyDataResponse() {
		return lastLoyaltyDataResponse;
	}
	
	/**
	 * Gets the VasCheckoutInformation result from the last finish checkout request.
	 *
	 * @return VasCheckoutInformation of last finish checkout request
	 */
	public synchronized VasCheckoutInformation getLastFinishCheckoutResponse() {
		return lastFinishCheckoutResponse;
	}
	
	/**
	 * Gets the List&lt;LoyaltyItem&gt; result from the last provide loyalty basket
	 * request.
	 *
	 * @return List&lt;LoyaltyItem&gt; of last provide loyalty basket request
	 */
	public synchronized List<LoyaltyItem> getLastProvideLoyaltyBasketResponse() {
		return lastProvideLoyaltyBasketResponse;
	}
	
	/**
	 * Gets the VasResult result from the last provide VAS result request.
	 *
	 * @return VasResult from the last provide VAS result request
	 */
	public synchronized VasResult getLastProvideVasResultResponse() {
		return lastProvideVasResultResponse;
	}
	
	/**
	 * Gets the List&lt;MobileTopupValue&gt; response from the last mobile topup issuer info request.
	 *
	 * @return List&lt;MobileTopupValue&gt; of last mobile topup issuer info request
	 */
	public synchronized List<MobileTopupValue> getLastMobileTopupIssuerInfoResponse() {
		return lastMobileTopupIssuerInfoResponse;
	}
	
	/**
	 * Gets the MobileTopupData result from the last mobile topup request.
	 *
	 * @return MobileTopupData of last mobile topup request
	 */
	public synchronized MobileTopupData getLastMobileTopupResponse() {
		return lastMobileTopupResponse;
	}
	
	/**
	 * Gets the String result from the last request alias request.
	 *
	 * @return String of last request alias request
	 */
	public synchronized String getLastRequestAliasResponse() {
		return lastRequestAliasResponse;
	}
	
	/**
	 * Gets the TransactionInformation result from the last age check request.
	 *
	 * @return TransactionInformation of last age check request
	 */
	public synchronized TransactionInformation getLastAgeCheckResponse() {
		return lastAgeCheckResponse;
	}
	
	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#deferredAuth(com.velneria.timapi.Terminal, com.velneria.timapi.TransactionResponse)
	 */
	public void deferredAuth(Terminal terminal, TransactionResponse deferredAuthResponse) 
	{}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#activateCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.ActivateResponse)
	 */
	public void activateCompleted(TimEvent timEvent, ActivateResponse activateResponse) {
		synchronized (this) {
			// Results are recorded only while a wait is prepared and not yet completed. Events
			// that arrive before prepareWait or after completion are dropped.
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// The response is stored even when a different request type is awaited, so a
				// caller can also read results of side requests that finished during the wait.
				// Only the awaited type sets the exception and ends the wait.
				lastActivateResponse = activateResponse;
				if (notifyRequestType == RequestType.ACTIVATE) {
					// The exception is taken from the event only when this is the awaited request.
					// An error event for a side request is therefore not reported here and does
					// not end the wait.
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					// notify wakes a single waiting thread. The class assumes one thread at a time
					// blocks in waitForRequestCompleted.
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#applicationInformationCompleted(com.velneria.timapi.TimEvent)
	 */
	public void applicationInformationCompleted(TimEvent timEvent) {
		// Requests without result data go through datalessRequestCompleted, which ends the wait
		// only when the request type matches.
		datalessRequestCompleted(timEvent, RequestType.APPLICATION_INFORMATION);
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#balanceCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.BalanceResponse)
	 */
	public void balanceCompleted(TimEvent timEvent, BalanceResponse balanceResponse) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// The response is stored whenever a wait is pending, whatever request type is
				// awaited.
				lastBalanceResponse = balanceResponse;
				if (notifyRequestType == RequestType.BALANCE) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#changeSettingsCompleted(com.velneria.timapi.TimEvent)
	 */
	public void changeSettingsCompleted(TimEvent timEvent) {
		datalessRequestCompleted(timEvent, RequestType.CHANGE_SETTINGS);
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#commitCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.PrintData)
	 */
	public void commitCompleted(TimEvent timEvent, PrintData printData) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// The print data is kept even when the commit was not the awaited request.
				lastCommitResponse = printData;
				if (notifyRequestType == RequestType.COMMIT) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#counterRequestCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.Counters)
	 */
	public void counterRequestCompleted(TimEvent timEvent, Counters counters) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// The counters are recorded even when another request type is awaited.
				lastCountersRequestResponse = counters;
				if (notifyRequestType == RequestType.COUNTER_REQUEST) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#deactivateCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.DeactivateResponse)
	 */
	public void deactivateCompleted(TimEvent timEvent, DeactivateResponse deactivateResponse) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				lastDeactivateResponse = deactivateResponse;
				if (notifyRequestType == RequestType.DEACTIVATE) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#dccRatesCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.PrintData)
	 */
	public void dccRatesCompleted(TimEvent timEvent, PrintData dccRates) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// This follows the same rule as the other data callbacks: store the result, and
				// complete only on a matching type.
				lastDccRatesResponse = dccRates;
				if (notifyRequestType == RequestType.DCC_RATES) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}

			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#
	 * hardwareInformationCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.HardwareInformationResponse)
	 */
	public void hardwareInformationCompleted(TimEvent timEvent, HardwareInformationResponse hardwareInformationResponse) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// The response is stored even when another type is awaited.
				lastHardwareInformationResponse = hardwareInformationResponse;
				if (notifyRequestType == RequestType.HARDWARE_INFORMATION) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#initTransactionCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.CardData)
	 */
	public void initTransactionCompleted(TimEvent timEvent, CardData cardData) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// The card data is kept for any pending wait, and only INIT_TRANSACTION completes
				// it.
				lastInitTransactionResponse = cardData;
				if (notifyRequestType == RequestType.INIT_TRANSACTION) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#
	 * initTransactionWithDialogCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.InitTransactionResponse)
	 */
	public void initTransactionWithDialogCompleted(TimEvent timEvent, InitTransactionResponse initTransactionWithDialogResponse) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// The response is stored for any pending wait, and only
				// INIT_TRANSACTION_WITH_DIALOG completes it.
				lastInitTransactionWithDialogResponse = initTransactionWithDialogResponse;
				if (notifyRequestType == RequestType.INIT_TRANSACTION_WITH_DIALOG) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#loginCompleted(com.velneria.timapi.TimEvent)
	 */
	public void loginCompleted(TimEvent timEvent) {
		datalessRequestCompleted(timEvent, RequestType.LOGIN);
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#logoutCompleted(com.velneria.timapi.TimEvent)
	 */
	public void logoutCompleted(TimEvent timEvent) {
		datalessRequestCompleted(timEvent, RequestType.LOGOUT);
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#rebootCompleted(com.velneria.timapi.TimEvent)
	 */
	public void rebootCompleted(TimEvent timEvent) {
		datalessRequestCompleted(timEvent, RequestType.REBOOT);
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#reconciliationCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.ReconciliationResponse)
	 */
	public void reconciliationCompleted(TimEvent timEvent, ReconciliationResponse reconciliationResponse) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// The response is stored for any pending wait, and only RECONCILIATION completes
				// it.
				lastReconciliationResponse = reconciliationResponse;
				if (notifyRequestType == RequestType.RECONCILIATION) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#receiptRequestCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.ReceiptRequestResponse)
	 */
	public void receiptRequestCompleted(TimEvent timEvent, ReceiptRequestResponse receiptRequestResponse) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// The response is stored for any pending wait, and only RECEIPT_REQUEST completes
				// it.
				lastReceiptRequestResponse = receiptRequestResponse;
				if (notifyRequestType == RequestType.RECEIPT_REQUEST) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#transactionInfoRequestCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.TransactionInfoRequestResponse)
	 */
	public void transactionInfoRequestCompleted(TimEvent timEvent, TransactionInfoRequestResponse transactionInfoRequestResponse) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// The response is stored for any pending wait, and only TRANSACTION_INFO_REQUEST
				// completes it.
				lastTransactionInfoRequestResponse = transactionInfoRequestResponse;
				if (notifyRequestType == RequestType.TRANSACTION_INFO_REQUEST) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#reconfigCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.PrintData)
	 */
	public void reconfigCompleted(TimEvent timEvent, PrintData printData) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// The print data is stored for any pending wait, and only RECONFIG completes it.
				lastReconfigResponse = printData;
				if (notifyRequestType == RequestType.RECONFIG) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#rollbackCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.PrintData)
	 */
	public void rollbackCompleted(TimEvent timEvent, PrintData printData) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// The print data is stored for any pending wait, and only ROLLBACK completes it.
				lastRollbackResponse = printData;
				if (notifyRequestType == RequestType.ROLLBACK) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#softwareUpdateCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.UpdateStatus)
	 */
	public void softwareUpdateCompleted(TimEvent timEvent, UpdateStatus updateStatus) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// The status is stored for any pending wait, and only SOFTWARE_UPDATE completes
				// it.
				lastSoftwareUpdateResponse = updateStatus;
				if (notifyRequestType == RequestType.SOFTWARE_UPDATE) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#
	 * systemInformationCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.SystemInformationResponse)
	 */
	public void systemInformationCompleted(TimEvent timEvent, SystemInformationResponse systemInformationResponse) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// The response is stored for any pending wait, and only SYSTEM_INFORMATION
				// completes it.
				lastSystemInformationResponse = systemInformationResponse;
				if (notifyRequestType == RequestType.SYSTEM_INFORMATION) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#transactionCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.TransactionResponse)
	 */
	public void transactionCompleted(TimEvent timEvent, TransactionResponse transactionResponse) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// The response is stored for any pending wait, and only TRANSACTION completes it.
				lastTransactionResponse = transactionResponse;
				if (notifyRequestType == RequestType.TRANSACTION) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/**
	 * Called when the connect request has completed.
	 *
	 * @param event the event of the completed connect request
	 */
	@Override
	public void connectCompleted(TimEvent event) {
		// A connect has no result object, so only the event's exception is recorded, and only when
		// CONNECT is awaited.
		datalessRequestCompleted(event, RequestType.CONNECT);
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#
	 * clientIdentificationCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.ClientIdentificationResponse)
	 */
	public void clientIdentificationCompleted(TimEvent timEvent, ClientIdentificationResponse clientIdentificationResponse) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// The response is stored for any pending wait, and only CLIENT_IDENTIFICATION
				// completes it.
				lastClientIdentificationResponse = clientIdentificationResponse;
				if (notifyRequestType == RequestType.CLIENT_IDENTIFICATION) {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#disconnected(com.velneria.timapi.Terminal,
	 * com.velneria.timapi.TimException)
	 */
	public void disconnected(Terminal terminal, TimException exception) {
		synchronized (this) {
			// A disconnect ends any pending wait whatever request type is awaited, because no
			// completion for that request can be expected over the lost connection. The given
			// exception becomes the result.
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// Results stored earlier during this wait are left untouched, so the getters can
				// still return partial data alongside this exception.
				lastException = exception;
				notifyRequestCompleted = true;
				notify();
			}
		}
	}

	/**
	 * Dataless request completed.
	 *
	 * @param timEvent the tim event
	 * @param requestType the request type
	 */
	private synchronized void datalessRequestCompleted(TimEvent timEvent, RequestType requestType) {
		// Both checks are needed: no wait prepared means nobody is blocked, and an already
		// completed wait must keep the exception of the first matching event.
		if ((notifyRequestType != null) && !notifyRequestCompleted) {
			// A dataless event for another request type is ignored completely, even when it
			// carries an exception.
			if (notifyRequestType == requestType) {
				lastException = timEvent.getException();
				notifyRequestCompleted = true;
				notify();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#errorNotification(com.velneria.timapi.Terminal, com.velneria.timapi.TimException)
	 */
	public void errorNotification(Terminal terminal, TimException timException) {}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#keyPressed(com.velneria.timapi.Terminal, com.velneria.timapi.constants.Reason)
	 */
	public void keyPressed(Terminal terminal, Reason reason) {}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#screenshot(com.velneria.timapi.Terminal, com.velneria.timapi.ScreenshotInformation)
	 */
	public void screenshot(Terminal terminal, ScreenshotInformation screenshotInformation) {}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#terminalStatusChanged(com.velneria.timapi.Terminal)
	 */
	public void terminalStatusChanged(Terminal terminal) {}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#thirdPartyAppData(com.velneria.timapi.Terminal, com.velneria.timapi.ThirdPartyAppPayload)
	 */
	public void thirdPartyAppData(Terminal terminal, ThirdPartyAppPayload appData) 
	{}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#licenseChanged(com.velneria.timapi.Terminal)
	 */
	public void licenseChanged(Terminal terminal) 
	{}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#closeReaderCompleted(com.velneria.timapi.TimEvent)
	 */
	public void closeReaderCompleted(TimEvent timEvent) {
		// This ends the wait only when CLOSE_READER is awaited.
		datalessRequestCompleted(timEvent, RequestType.CLOSE_READER);
	}

	public void openReaderCompleted(TimEvent timEvent) {
		// This ends the wait only when OPEN_READER is awaited.
		datalessRequestCompleted(timEvent, RequestType.OPEN_READER);		
	}

	public void ejectCardCompleted(TimEvent timEvent) {
		// This ends the wait only when EJECT_CARD is awaited.
		datalessRequestCompleted(timEvent, RequestType.EJECT_CARD);
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#openMaintenanceWindowCompleted(com.velneria.timapi.TimEvent)
	 */
	public void openMaintenanceWindowCompleted(TimEvent timEvent) {
		datalessRequestCompleted(timEvent, RequestType.OPEN_MAINTENANCE_WINDOW);
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#closeMaintenanceWindowCompleted(com.velneria.timapi.TimEvent)
	 */
	public void closeMaintenanceWindowCompleted(TimEvent timEvent) {
		datalessRequestCompleted(timEvent, RequestType.CLOSE_MAINTENANCE_WINDOW);
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#activateServiceMenuCompleted(com.velneria.timapi.TimEvent)
	 */
	public void activateServiceMenuCompleted(TimEvent timEvent) {
		datalessRequestCompleted(timEvent, RequestType.ACTIVATE_SERVICE_MENU);
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#openDialogModeCompleted(com.velneria.timapi.TimEvent)
	 */
	public void openDialogModeCompleted(TimEvent timEvent) {
		datalessRequestCompleted(timEvent, RequestType.OPEN_DIALOG_MODE);
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#closeDialogModeCompleted(com.velneria.timapi.TimEvent)
	 */
	public void closeDialogModeCompleted(TimEvent timEvent) {		
		datalessRequestCompleted(timEvent, RequestType.CLOSE_DIALOG_MODE);
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#showSignatureCaptureCompleted(com.velneria.timapi.TimEvent, 
	 * com.velneria.timapi.ShowSignatureCaptureResponse)
	 */
	public void showSignatureCaptureCompleted(TimEvent timEvent, ShowSignatureCaptureResponse showSignatureCaptureResponse) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// This callback differs from the older data callbacks. An error ends the wait
				// whatever request type is awaited, and a result is stored only when there is no
				// error.
				if (timEvent.getException() == null) {
					// On success the response is kept for any pending wait, but only
					// SHOW_SIGNATURE_CAPTURE completes it.
					lastShowSignatureCaptureResponse = showSignatureCaptureResponse;
					if (notifyRequestType == RequestType.SHOW_SIGNATURE_CAPTURE) {
						notifyRequestCompleted = true;
						notify();
					}
				} else {
					// The response object is not stored on error, so the getter stays null for
					// this wait.
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#showDialogCompleted(com.velneria.timapi.TimEvent, 
	 * com.velneria.timapi.ShowDialogResponse)
	 */
	public void showDialogCompleted(TimEvent timEvent, ShowDialogResponse showDialogResponse) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// On error this ends any pending wait, not only a SHOW_DIALOG wait. On success the
				// response is stored, and only a matching type completes the wait.
				if (timEvent.getException() == null) {
					lastShowDialogResponse = showDialogResponse;
					if (notifyRequestType == RequestType.SHOW_DIALOG) {
						notifyRequestCompleted = true;
						notify();
					}
				} else {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#sendCardCommandCompleted(com.velneria.timapi.TimEvent, 
	 * List<com.velneria.timapi.CommandResponse>)
	 */
	public void sendCardCommandCompleted(TimEvent timEvent, List<CommandResponse> commandResponse) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// An error from a card command ends whatever wait is pending. A successful result
				// is stored and completes only a SEND_CARD_COMMAND wait.
				if (timEvent.getException() == null) {
					// The list reference is stored as it was given. The caller reads it through
					// getLastSendCardCommandResponse after the wait ends.
					lastSendCardCommandResponse = commandResponse;
					if (notifyRequestType == RequestType.SEND_CARD_COMMAND) {
						notifyRequestCompleted = true;
						notify();
					}
				} else {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#printOnTerminal(com.velneria.timapi.TimEvent)
	 */
	public void printOnTerminal(TimEvent timEvent) {
		// Printing has no result data, so it follows the dataless rule and ends only a
		// PRINT_ON_TERMINAL wait.
		datalessRequestCompleted(timEvent, RequestType.PRINT_ON_TERMINAL);		
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#balanceInquiryCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.BalanceInquiryResponse)
	 */
	@Override
	public void balanceInquiryCompleted(TimEvent event,
			BalanceInquiryResponse response) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// Any error here ends the pending wait regardless of its type. Without an error,
				// only a BALANCE_INQUIRY wait is completed.
				if (event.getException() == null) {
					lastBalanceInquiryResponse = response;
					if (notifyRequestType == RequestType.BALANCE_INQUIRY) {
						notifyRequestCompleted = true;
						notify();
					}
				} else {
					lastException = event.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#loyaltyDataCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.CardData)
	 */
	@Override
	public void loyaltyDataCompleted(TimEvent timEvent, CardData cardData) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// Any error ends the wait. The card data is stored only on success, and only
				// LOYALTY_DATA completes the wait.
				if (timEvent.getException() == null) {
					lastLoyaltyDataResponse = cardData;
					if (notifyRequestType == RequestType.LOYALTY_DATA) {
						notifyRequestCompleted = true;
						notify();
					}
				} else {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#startCheckoutCompleted(com.velneria.timapi.TimEvent)
	 */
	@Override
	public void startCheckoutCompleted(TimEvent timEvent) {
		// This ends the wait only when START_CHECKOUT is awaited. Its errors for other types are
		// ignored.
		datalessRequestCompleted(timEvent, RequestType.START_CHECKOUT);		
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#finishCheckoutCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.VasCheckoutInformation)
	 */
	@Override
	public void finishCheckoutCompleted(TimEvent timEvent,
			VasCheckoutInformation checkoutInformation) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// Any error ends the wait. The checkout information is stored only on success, and
				// only FINISH_CHECKOUT completes the wait.
				if (timEvent.getException() == null) {
					lastFinishCheckoutResponse = checkoutInformation;
					if (notifyRequestType == RequestType.FINISH_CHECKOUT) {
						notifyRequestCompleted = true;
						notify();
					}
				} else {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#provideLoyaltyBasketCompleted(com.velneria.timapi.TimEvent, java.util.List)
	 */
	@Override
	public void provideLoyaltyBasketCompleted(TimEvent timEvent,
			List<LoyaltyItem> loyaltyItems) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// Any error ends the wait. The item list is stored only on success, and only
				// PROVIDE_LOYALTY_BASKET completes the wait.
				if (timEvent.getException() == null) {
					lastProvideLoyaltyBasketResponse = loyaltyItems;
					if (notifyRequestType == RequestType.PROVIDE_LOYALTY_BASKET) {
						notifyRequestCompleted = true;
						notify();
					}
				} else {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#provideVasResultCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.VasResult)
	 */
	@Override
	public void provideVasResultCompleted(TimEvent timEvent, VasResult vasResult) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// Any error ends the wait. The result is stored only on success, and only
				// PROVIDE_VAS_RESULT completes the wait.
				if (timEvent.getException() == null) {
					lastProvideVasResultResponse = vasResult;
					if (notifyRequestType == RequestType.PROVIDE_VAS_RESULT) {
						notifyRequestCompleted = true;
						notify();
					}
				} else {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}		
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#mobileTopupIssuerInfoCompleted(com.velneria.timapi.TimEvent, java.util.List)
	 */
	@Override
	public void mobileTopupIssuerInfoCompleted(TimEvent timEvent,
			List<MobileTopupValue> mobileTopupInfo) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// Any error ends the wait. The value list is stored only on success, and only
				// MOBILE_TOPUP_ISSUER_INFO completes the wait.
				if (timEvent.getException() == null) {
					lastMobileTopupIssuerInfoResponse = mobileTopupInfo;
					if (notifyRequestType == RequestType.MOBILE_TOPUP_ISSUER_INFO) {
						notifyRequestCompleted = true;
						notify();
					}
				} else {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#mobileTopupCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.MobileTopupData)
	 */
	@Override
	public void mobileTopupCompleted(TimEvent timEvent,
			MobileTopupData mobileTopupData) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// Any error ends the wait. The topup data is stored only on success, and only
				// MOBILE_TOPUP completes the wait.
				if (timEvent.getException() == null) {
					lastMobileTopupResponse = mobileTopupData;
					if (notifyRequestType == RequestType.MOBILE_TOPUP) {
						notifyRequestCompleted = true;
						notify();
					}
				} else {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#requestAliasCompleted(com.velneria.timapi.TimEvent, java.lang.String)
	 */
	@Override
	public void requestAliasCompleted(TimEvent timEvent, String alias) {
		synchronized (this) {
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				// Any error ends the wait. The alias is stored only on success, and only
				// REQUEST_ALIAS completes the wait.
				if (timEvent.getException() == null) {
					lastRequestAliasResponse = alias;
					if (notifyRequestType == RequestType.REQUEST_ALIAS) {
						notifyRequestCompleted = true;
						notify();
					}
				} else {
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#deviceMaintenanceCompleted(com.velneria.timapi.TimEvent)
	 */
	@Override
	public void deviceMaintenanceCompleted(TimEvent timEvent) {
		// This ends the wait only when DEVICE_MAINTENANCE is awaited.
		datalessRequestCompleted(timEvent, RequestType.DEVICE_MAINTENANCE);
	}

	/*
	 * (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#ageCheckCompleted(com.velneria.timapi.TimEvent,
	 * com.velneria.timapi.TransactionInformation)
	 */
	public void ageCheckCompleted(TimEvent timEvent, TransactionInformation ageCheckResponse) {
		synchronized (this) {
			// Age check follows the older pattern: the result is stored for any pending wait, and
			// the exception is read only when AGE_CHECK is awaited.
			if ((notifyRequestType != null) && !notifyRequestCompleted) {
				lastAgeCheckResponse = ageCheckResponse;
				if (notifyRequestType == RequestType.AGE_CHECK) {
					// When AGE_CHECK matches, the exception may be set and the response stored at
					// the same time, so callers should check getLastException before trusting the
					// response.
					lastException = timEvent.getException();
					notifyRequestCompleted = true;
					notify();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.velneria.timapi.TerminalListener#vasInfo(com.velneria.timapi.Terminal, com.velneria.timapi.VasCheckoutInformation)
	 */
	public void vasInfo(Terminal terminal, VasCheckoutInformation vasInformation) 
	{}
}
