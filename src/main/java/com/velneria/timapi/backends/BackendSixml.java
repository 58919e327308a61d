/*
 * Turns each terminal API call into a SIXml request or notification, hands it to a StateMachine
 * and relays the outcome to listeners. Each request method checks guides and functions and rejects
 * a second request while one runs. It then records the running request and fires a state-machine
 * event while holding the stateMachine lock; synchronous variants then block on a
 * SynchronousTerminalListener outside the lock. Requests go out as compact UTF-8 XML behind a
 * leading 0x01 byte, and the last one stays in pendingMessage until messageReceived matches its
 * response by sequence number, function group and function. The sequence counter, pending message
 * and state machine can be saved to and restored from TimSavedState.
 */
package com.velneria.timapi.backends;
import com.velneria.timapi.AccessibilityOptionList;
import com.velneria.timapi.ActivateResponse;
import com.velneria.timapi.Amount;
import com.velneria.timapi.AmountDiscount;
import com.velneria.timapi.BalanceInquiryResponse;
import com.velneria.timapi.BalanceResponse;
import com.velneria.timapi.CardData;
import com.velneria.timapi.ClientIdentificationResponse;
import com.velneria.timapi.CommandRequest;
import com.velneria.timapi.CommandResponse;
import com.velneria.timapi.Counters;
import com.velneria.timapi.DeactivateResponse;
import com.velneria.timapi.FeaturesSixml;
import com.velneria.timapi.HardwareInformationResponse;
import com.velneria.timapi.InitTransactionResponse;
import com.velneria.timapi.LoyaltyCoupon;
import com.velneria.timapi.LoyaltyInformation;
import com.velneria.timapi.LoyaltyItem;
import com.velneria.timapi.MobileTopupData;
import com.velneria.timapi.MobileTopupValue;
import com.velneria.timapi.PrintData;
import com.velneria.timapi.ReceiptRequestResponse;
import com.velneria.timapi.ReconciliationResponse;
import com.velneria.timapi.ReconfigParameters;
import com.velneria.timapi.ShowDialogRequest;
import com.velneria.timapi.ShowDialogResponse;
import com.velneria.timapi.ShowSignatureCaptureRequest;
import com.velneria.timapi.ShowSignatureCaptureResponse;
import com.velneria.timapi.SynchronousTerminalListener;
import com.velneria.timapi.SystemInformationResponse;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.ThirdPartyAppPayload;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionData;
import com.velneria.timapi.TransactionInfoRequestResponse;
import com.velneria.timapi.TransactionInformation;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.VasCheckoutInformation;
import com.velneria.timapi.VasInformationList;
import com.velneria.timapi.VasResult;
import com.velneria.timapi.constants.AdminFunctions;
import com.velneria.timapi.constants.DialogFunctions;
import com.velneria.timapi.constants.FinancialTransactions;
import com.velneria.timapi.constants.FunctionHint;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.LoyaltyFunctionType;
import com.velneria.timapi.constants.MaintenanceType;
import com.velneria.timapi.constants.MobileTopupType;
import com.velneria.timapi.constants.NonFinancialTransactions;
import com.velneria.timapi.constants.ReceiptRequestType;
import com.velneria.timapi.constants.RemoteFunctions;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.SettingType;
import com.velneria.timapi.constants.StatusFunctions;
import com.velneria.timapi.constants.TransactionType;
import com.velneria.timapi.constants.UpdateStatus;
import com.velneria.timapi.internal.TimSavedState;
import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;
import com.velneria.timapi.protocol.XmlReader;
import com.velneria.timapi.protocol.XmlWriter;
import com.velneria.timapi.protocol.XmlWriterPretty;
import com.velneria.timapi.protocol.constants.sixml.Function;
import com.velneria.timapi.protocol.constants.sixml.FunctionGroup;
import com.velneria.timapi.protocol.constants.sixml.TokenPanType;
import com.velneria.timapi.protocol.sixml.LoyaltyBasket;
import com.velneria.timapi.protocol.sixml.LoyaltyData;
import com.velneria.timapi.protocol.sixml.Notification;
import com.velneria.timapi.protocol.sixml.Notification_AmtAdjustment;
import com.velneria.timapi.protocol.sixml.Notification_ChangeLanguage;
import com.velneria.timapi.protocol.sixml.Notification_HoldCommit;
import com.velneria.timapi.protocol.sixml.Notification_ThirdPartyAppData;
import com.velneria.timapi.protocol.sixml.Request_Activate;
import com.velneria.timapi.protocol.sixml.Request_AgeCheck;
import com.velneria.timapi.protocol.sixml.Request_BalanceInquiry;
import com.velneria.timapi.protocol.sixml.Request_ChangeSettings;
import com.velneria.timapi.protocol.sixml.Request_ClientIdentification;
import com.velneria.timapi.protocol.sixml.Request_Commit;
import com.velneria.timapi.protocol.sixml.Request_CounterRequest;
import com.velneria.timapi.protocol.sixml.Request_DeviceMaintenance;
import com.velneria.timapi.protocol.sixml.Request_FinishCheckout;
import com.velneria.timapi.protocol.sixml.Request_InitTransaction;
import com.velneria.timapi.protocol.sixml.Request_Login;
import com.velneria.timapi.protocol.sixml.Request_LoyaltyData;
import com.velneria.timapi.protocol.sixml.Request_MobileTopupPurchase;
import com.velneria.timapi.protocol.sixml.Request_MobileTopupReversal;
import com.velneria.timapi.protocol.sixml.Request_OpenDialogMode;
import com.velneria.timapi.protocol.sixml.Request_PrintOnTerminal;
import com.velneria.timapi.protocol.sixml.Request_ProvideLoyaltyBasket;
import com.velneria.timapi.protocol.sixml.Request_ProvideVasResult;
import com.velneria.timapi.protocol.sixml.Request_ReceiptRequest;
import com.velneria.timapi.protocol.sixml.Request_Reconciliation;
import com.velneria.timapi.protocol.sixml.Request_Reconfig;
import com.velneria.timapi.protocol.sixml.Request_Rollback;
import com.velneria.timapi.protocol.sixml.Request_SendCardCommand;
import com.velneria.timapi.protocol.sixml.Request_ShowDialog;
import com.velneria.timapi.protocol.sixml.Request_ShowSignatureCapture;
import com.velneria.timapi.protocol.sixml.Request_StartCheckout;
import com.velneria.timapi.protocol.sixml.Response;
import com.velneria.timapi.protocol.sixml.SixmlMessageFactories;
import com.velneria.timapi.settings.RequestChangeSettingsHelper;
import com.velneria.timapi.statemachine.sixml.ConvertTimApi2SIXml;
import com.velneria.timapi.statemachine.sixml.StateMachine;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

/**
 * The stateMachine field doubles as the monitor for this class: request methods, communication
 * callbacks and messageReceived synchronize on it, so state machine events and pendingMessage
 * updates from different threads do not interleave.
 */
public class BackendSixml extends BackendComm {
	/**
	 * Name passed to every logger entering and exiting call in this class, so trace records point
	 * here.
	 */
	public static final String CLASS_NAME = "com.velneria.timapi.backends.BackendSixml";
	/**
	 * UTF-8 is used both to encode outgoing XML into bytes and to decode incoming frames back to
	 * text, so both directions of the link use the same encoding.
	 */
	private static final Charset charsetByteToString = Charset.forName("UTF-8");
	/**
	 * Counter handed out by consumeNextSequenceNumber; it starts at 0 for a fresh backend, is
	 * restored from saved state otherwise, and updateSavedState writes it back.
	 */
	private int nextSequenceNumber = 0;
	/**
	 * Last request sent by sendMessage that still awaits its sixml:Response; messageReceived
	 * clears it on a full match, hasPendingMessage reports it, and sendNotification leaves it
	 * untouched.
	 */
	private SixmlMessage pendingMessage = null;
	/**
	 * Rewrites XML trees at the protocol boundary: sendMessage passes each outgoing request
	 * through it before serialising, and messageReceived passes each parsed incoming tree through
	 * it before routing.
	 */
	private final SixmlMessageHacks sixmlMessageHacks;
	
	/**
	 * Parses incoming message text and also the XML stored for a saved pending message during
	 * construction.
	 */
	private final XmlReader m_xmlReader = new XmlReader();
	/**
	 * Compact writer whose output goes on the wire and into saved state, so the two use the same
	 * serialisation.
	 */
	private final XmlWriter m_xmlWriter = new XmlWriter(true, true);
	/**
	 * Pretty-printing writer used only to render messages for log output; its text is never sent.
	 */
	private final XmlWriter m_xmlWriterLogger = new XmlWriterPretty();
	/**
	 * Drives the protocol; its monitor is also the lock this class takes around event firing, and
	 * it is restored from saved state or created and started in the constructor.
	 */
	private final StateMachine stateMachine;
	/**
	 * Registered as a listener in the constructor; synchronous methods prepare it for their
	 * request type, block on it until completion, then read either the stored exception or the
	 * stored response.
	 */
	private SynchronousTerminalListener synchronousRequest = new SynchronousTerminalListener();
			
	/**
	 * With a saved state the counter, pending message and state machine are restored; without one
	 * the terminal status is set to disconnected and a new state machine is created and started.
	 * In both cases the synchronous listener is added last, once stateMachine is assigned.
	 */
	public BackendSixml(Terminal terminal, TimSavedState savedState) {
		super(terminal, savedState);
		logger.entering(CLASS_NAME, "<constructor>");
		// Built from the terminal settings before anything else, since both the restore path and
		// later traffic rely on it.
		this.sixmlMessageHacks = new SixmlMessageHacks(terminal.getSettings());
		
		// Load saved state if applicable
		if (savedState != null) {
			// Load known fields
			nextSequenceNumber = savedState.getInteger("nextSequenceNumber", 0);				
			// The pending message is rebuilt from the two strings updateSavedState writes: the
			// simple class name selects a factory in SixmlMessageFactories, and the compact XML is
			// parsed back by m_xmlReader. Any failure is printed and rethrown unchecked, so
			// construction fails instead of continuing without the pending request.
			try {
				pendingMessage = savedState.getSavedState("pendingMessage", new TimSavedState.SavedStateLoaderThrows<SixmlMessage>() {
					@Override
					public SixmlMessage load(TimSavedState state) throws DataFormatException {
						return SixmlMessageFactories.named(state.getString("class")).createMessage(m_xmlReader.readXml(state.getString("xml")));
					}
					
				});
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			// The state machine is rebuilt from its own saved sub-state with this backend as
			// owner; start() is not called on this path.
			stateMachine = savedState.getSavedState("stateMachine", new TimSavedState.SavedStateLoader<StateMachine>() {
				@Override
				public StateMachine load(TimSavedState state) {
					return new StateMachine(BackendSixml.this, state);
				}				
			});
		} else {
			// A fresh backend has no link yet, so listeners see a disconnected terminal status
			// from the start.
			setDisconnectedTerminalStatus();
			
			// Created without saved state and started right away, unlike the restore path.
			stateMachine = new StateMachine(this, null);
			stateMachine.start();
		}
		// Added after stateMachine exists, so results reported for any request also reach a
		// synchronous waiter.
		addListener(synchronousRequest);
		logger.exiting(CLASS_NAME, "<constructor>");
	}

	/**
	 * State machine shutdown, dropping the synchronous listener and the base class cleanup all run
	 * under the stateMachine lock, so no callback or request method holding the lock interleaves
	 * with teardown.
	 */
	@Override
	public void dispose() {
		logger.entering(CLASS_NAME, "dispose");
		synchronized (stateMachine) {
			stateMachine.dispose();
			synchronousRequest = null;
			super.dispose();
		}
		logger.exiting(CLASS_NAME, "dispose");
	}	
	
	/**
	 * Tells whether the request the state machine reports as pending is permitted by the active
	 * guides and functions. Each case pairs a guide with a function, like the public method for
	 * that request. TRANSACTION and MOBILE_TOPUP depend on the type stored by
	 * setFailTransactionType and setFailMobileTopupType when the request was started.
	 */
	public boolean isPendingRequestAllowed() {
		switch (stateMachine.getPendingRequest()) {
			case ACTIVATE:							return hasAdminFunction(AdminFunctions.ACTIVATE);
			case APPLICATION_INFORMATION:			return hasStatusFunction(StatusFunctions.APPLICATION_INFORMATION);
			case BALANCE:							return hasAdminFunction(AdminFunctions.BALANCE);
			case COMMIT:							return hasFinancialFunction(FinancialTransactions.COMMIT);
			case COUNTER_REQUEST:					return hasAdminFunction(AdminFunctions.COUNTER_REQUEST);
			case DCC_RATES:							return hasAdminFunction(AdminFunctions.DCC_RATES);
			case DEACTIVATE:						return hasAdminFunction(AdminFunctions.DEACTIVATE);
			case HARDWARE_INFORMATION:				return hasStatusFunction(StatusFunctions.HARDWARE_INFORMATION);
			case CHANGE_SETTINGS:					return hasAdminFunction(AdminFunctions.CHANGE_SETTINGS);
			case INIT_TRANSACTION:					return hasNonFinancialFunction(NonFinancialTransactions.INIT_TRANSACTION);
			// Init with dialog is checked against the same INIT_TRANSACTION non-financial function
			// as a plain init.
			case INIT_TRANSACTION_WITH_DIALOG:		return hasNonFinancialFunction(NonFinancialTransactions.INIT_TRANSACTION);
			// Client identification needs both the banking guide and its non-financial function.
			case CLIENT_IDENTIFICATION:				return hasGuide(Guides.BANKING) && hasNonFinancialFunction(NonFinancialTransactions.CLIENT_IDENTIFICATION);
			case LOGIN:								return hasAdminFunction(AdminFunctions.LOGIN);
			case LOGOUT:							return hasAdminFunction(AdminFunctions.LOGOUT);
			case REBOOT:							return hasAdminFunction(AdminFunctions.REBOOT);
			case RECEIPT_REQUEST:					return hasAdminFunction(AdminFunctions.RECEIPT_REQUEST);
			case RECONCILIATION:					return hasAdminFunction(AdminFunctions.RECONCILIATION);
			case RECONFIG:							return hasAdminFunction(AdminFunctions.RECONFIG);
			case ROLLBACK:							return hasFinancialFunction(FinancialTransactions.ROLLBACK);
			case SOFTWARE_UPDATE:					return hasAdminFunction(AdminFunctions.SOFTWARE_UPDATE);
			case SYSTEM_INFORMATION:				return hasStatusFunction(StatusFunctions.SYSTEM_INFORMATION);
			// The decision turns on which transaction type was started. Example: a pending
			// PURCHASE_WITH_CASHBACK is allowed only with the ADVANCED_RETAIL guide active and the
			// PURCHASE_WITH_CASHBACK financial function present.
			case TRANSACTION:
				switch (getFailTransactionType()) {
					case PURCHASE:						return hasFinancialFunction(FinancialTransactions.PURCHASE);
					case CREDIT:						return hasFinancialFunction(FinancialTransactions.CREDIT);
					case REVERSAL:						return hasFinancialFunction(FinancialTransactions.REVERSAL);
					case PRE_AUTHORIZATION:				return hasGuide(Guides.PETROL) && hasFinancialFunction(FinancialTransactions.PRE_AUTHORIZATION);
					case FINALIZE_PURCHASE:				return hasGuide(Guides.PETROL) && hasFinancialFunction(FinancialTransactions.FINALIZE_PURCHASE);
					case PURCHASE_FORCED_ACCEPTANCE:	return hasGuide(Guides.ADVANCED_RETAIL) && hasFinancialFunction(FinancialTransactions.PURCHASE_FORCED_ACCEPTANCE);
					case CASH_ADVANCE:					return hasGuide(Guides.ADVANCED_RETAIL) && hasFinancialFunction(FinancialTransactions.CASH_ADVANCE);
					case PURCHASE_WITH_CASHBACK:		return hasGuide(Guides.ADVANCED_RETAIL) && hasFinancialFunction(FinancialTransactions.PURCHASE_WITH_CASHBACK);
					case PURCHASE_PHONE_AUTHORIZED:		return hasGuide(Guides.ADVANCED_RETAIL) && hasFinancialFunction(FinancialTransactions.PURCHASE_PHONE_AUTHORIZED);
					case PURCHASE_PHONE_ORDERED:		return hasGuide(Guides.ADVANCED_RETAIL) && hasFinancialFunction(FinancialTransactions.PURCHASE_PHONE_ORDERED);
					case PURCHASE_MAIL_ORDERED:	    	return hasGuide(Guides.ADVANCED_RETAIL) && hasFinancialFunction(FinancialTransactions.PURCHASE_MAIL_ORDERED);
					// The three reservation management types use non-financial functions, while
					// purchase reservations below use financial ones, all under the hospitality
					// guide.
					case RESERVATION:					return hasGuide(Guides.HOSPITALITY) && hasNonFinancialFunction(NonFinancialTransactions.RESERVATION);
					case ADJUST_RESERVATION:			return hasGuide(Guides.HOSPITALITY) && hasNonFinancialFunction(NonFinancialTransactions.ADJUST_RESERVATION);
					case CANCEL_RESERVATION:			return hasGuide(Guides.HOSPITALITY) && hasNonFinancialFunction(NonFinancialTransactions.CANCEL_RESERVATION);
					case PURCHASE_RESERVATION:			return hasGuide(Guides.HOSPITALITY) && hasFinancialFunction(FinancialTransactions.PURCHASE_RESERVATION);
					case PURCHASE_RESERVATION_PHONE_AUTHORIZED:{return hasGuide(Guides.HOSPITALITY) && hasFinancialFunction(FinancialTransactions.PURCHASE_RESERVATION_PHONE_AUTHORIZED);}
					case AUTHORIZE_CREDIT:				return hasGuide(Guides.BANKING) && hasFinancialFunction(FinancialTransactions.AUTHORIZE_CREDIT);
					case AUTHORIZE_DEPOSIT:				return hasGuide(Guides.BANKING) && hasFinancialFunction(FinancialTransactions.AUTHORIZE_DEPOSIT);
					case COMBINED:						return hasGuide(Guides.BANKING) && hasFinancialFunction(FinancialTransactions.COMBINED);
					case GIRO:							return hasGuide(Guides.BANKING) && hasFinancialFunction(FinancialTransactions.GIRO);
					case COLLECT_POINTS:				return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasFinancialFunction(FinancialTransactions.COLLECT_POINTS);
					case LOAD_VOUCHER:					return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasFinancialFunction(FinancialTransactions.LOAD_VOUCHER);
					case ACCOUNT_VERIFICATION:			return hasGuide(Guides.ADVANCED_RETAIL) && hasNonFinancialFunction(NonFinancialTransactions.ACCOUNT_VERIFICATION);
					case LOAD:							return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasFinancialFunction(FinancialTransactions.LOAD);
					case UNLOAD:						return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasFinancialFunction(FinancialTransactions.UNLOAD);
					case FUNDING:						return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasFinancialFunction(FinancialTransactions.FUNDING);
					case REFUNDING:						return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasFinancialFunction(FinancialTransactions.REFUNDING);
					case ACTIVATE_CARD:					return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasFinancialFunction(FinancialTransactions.ACTIVATE_CARD);
				}
				// A transaction type not named in the inner switch ends here and is reported as
				// not allowed.
				return false;
			// Reader, card and maintenance window control all require the unattended guide plus
			// their admin function.
			case OPEN_READER:						return hasGuide(Guides.UNATTENDED) && hasAdminFunction(AdminFunctions.OPEN_READER);
			case CLOSE_READER:						return hasGuide(Guides.UNATTENDED) && hasAdminFunction(AdminFunctions.CLOSE_READER);
			case EJECT_CARD:						return hasGuide(Guides.UNATTENDED) && hasAdminFunction(AdminFunctions.EJECT_CARD);
			case OPEN_MAINTENANCE_WINDOW:			return hasGuide(Guides.UNATTENDED) && hasAdminFunction(AdminFunctions.OPEN_MAINTENANCE_WINDOW);
			case CLOSE_MAINTENANCE_WINDOW:			return hasGuide(Guides.UNATTENDED) && hasAdminFunction(AdminFunctions.CLOSE_MAINTENANCE_WINDOW);
			case ACTIVATE_SERVICE_MENU:				return hasGuide(Guides.UNATTENDED) && hasAdminFunction(AdminFunctions.ACTIVATE_SERVICE_MENU);
			// Dialog mode and dialog functions require the dialog guide.
			case OPEN_DIALOG_MODE:					return hasGuide(Guides.DIALOG) && hasAdminFunction(AdminFunctions.OPEN_DIALOG_MODE);
			case CLOSE_DIALOG_MODE:					return hasGuide(Guides.DIALOG) && hasAdminFunction(AdminFunctions.CLOSE_DIALOG_MODE);
			case SHOW_SIGNATURE_CAPTURE:			return hasGuide(Guides.DIALOG) && hasDialogFunction(DialogFunctions.SHOW_SIGNATURE_CAPTURE);
			case SHOW_DIALOG:						return hasGuide(Guides.DIALOG) && hasDialogFunction(DialogFunctions.SHOW_DIALOG);
			case SEND_CARD_COMMAND:					return hasGuide(Guides.DIALOG) && hasDialogFunction(DialogFunctions.SEND_CARD_COMMAND);
			case PRINT_ON_TERMINAL:					return hasGuide(Guides.DIALOG) && hasDialogFunction(DialogFunctions.PRINT_ON_TERMINAL);
			// Loyalty, checkout and value added service result requests need the value added
			// services guide plus their non-financial function.
			case LOYALTY_DATA:						return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasNonFinancialFunction(NonFinancialTransactions.LOYALTY_DATA);
			case START_CHECKOUT:					return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasNonFinancialFunction(NonFinancialTransactions.START_CHECKOUT);
			case FINISH_CHECKOUT:					return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasNonFinancialFunction(NonFinancialTransactions.FINISH_CHECKOUT);
			case PROVIDE_LOYALTY_BASKET:			return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasNonFinancialFunction(NonFinancialTransactions.PROVIDE_LOYALTY_BASKET);
			case PROVIDE_VAS_RESULT:				return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasNonFinancialFunction(NonFinancialTransactions.PROVIDE_VAS_RESULT);
			case MOBILE_TOPUP_ISSUER_INFO:			return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasAdminFunction(AdminFunctions.MOBILE_TOPUP_ISSUER_INFO);
			// Purchase and reversal top-ups each need the value added services guide plus their
			// own financial function; any other stored top-up type is reported as not allowed.
			case MOBILE_TOPUP:
				switch (getFailMobileTopupType()) {
					case PURCHASE:
						return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasFinancialFunction(FinancialTransactions.MOBILE_TOPUP_PURCHASE);
					case REVERSAL:
						return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasFinancialFunction(FinancialTransactions.MOBILE_TOPUP_REVERSAL);
					default:
						return false;
				}
			// Either the advanced retail or the banking guide suffices here, combined with the
			// BALANCE_INQUIRY function.
			case BALANCE_INQUIRY:			return (hasGuide(Guides.ADVANCED_RETAIL) || hasGuide(Guides.BANKING)) && hasNonFinancialFunction(NonFinancialTransactions.BALANCE_INQUIRY);
			// Connecting needs no guide or function.
			case CONNECT:					return true;
			// Device maintenance is gated by the remote guide and a remote function rather than an
			// admin function.
			case DEVICE_MAINTENANCE:		return hasGuide(Guides.REMOTE) && hasRemoteFunction(RemoteFunctions.DEVICE_MAINTENANCE);
			// Allowed here without any guide or function check.
			case TRANSACTION_INFO_REQUEST:	return true;
			// Request types without a case are treated as not allowed.
			default:
				return false;
		}
	}
	
	
	/**
	 * Synchronous activation: builds a Request_Activate from the terminal's user id and merchant
	 * options, fires the event under the lock, then waits outside it and returns the
	 * ActivateResponse the listener captured or throws the exception it captured.
	 */
	@Override
	public ActivateResponse activate() throws TimException {
		logger.entering(CLASS_NAME, "activate");
		// The function check precedes the running-request check, so a terminal lacking ACTIVATE
		// reports API_FUNCTION_DISALLOWED even while another request runs.
		if (!hasAdminFunction(AdminFunctions.ACTIVATE))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);
		
		Request_Activate requestActivate = new Request_Activate();
		// The user id is widened to long for the SIXml field.
		requestActivate.setUsrId((long) getTerminal().getUserId());
		// Merchant options are converted and attached only when the terminal has some; an empty
		// list leaves the field unset.
		if (!getTerminal().getMerchantOptions().isEmpty())
			requestActivate.setMerchantOptionList(ConvertTimApi2SIXml.convertMerchantOptions(getTerminal().getMerchantOptions()));
		
		synchronized (stateMachine) {
			// The listener is prepared before the running request is recorded and the event fires,
			// so it is ready before any completion for this request can be reported.
			synchronousRequest.prepareWait(RequestType.ACTIVATE);
			setRunningRequest(RequestType.ACTIVATE);
			stateMachine.setRequestActivate(requestActivate);
			try {
				// A TimException fails the running request with itself and is rethrown. Any other
				// exception is reported to listeners as SIXML_GENERAL_ERROR while the original is
				// rethrown; since the try block throws no other checked type, only unchecked
				// exceptions reach that catch, which is why rethrowing compiles.
				stateMachine.eventActivate();
			} catch (TimException e) {
				failRunningRequest(e);
				throw e;
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}		
			
		// Waiting happens outside the synchronized block because messageReceived and the
		// communication callbacks need the same lock to deliver the result that ends this wait.
		synchronousRequest.waitForRequestCompleted();
		// A failure recorded by the listener takes precedence over any response and is rethrown to
		// the caller.
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException();
		} else {
			logger.exiting(CLASS_NAME, "activate");
			return synchronousRequest.getLastActivateResponse();
		}
	}	

	/**
	 * Asynchronous activation builds the same request but skips prepareWait and returns once the
	 * event has fired; the outcome reaches registered listeners later.
	 */
	@Override
	public void activateAsync() throws TimException {
		logger.entering(CLASS_NAME, "activateAsync");
		if (!hasAdminFunction(AdminFunctions.ACTIVATE))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);
		
		Request_Activate requestActivate = new Request_Activate();
		requestActivate.setUsrId((long) getTerminal().getUserId());
		if (!getTerminal().getMerchantOptions().isEmpty())
			requestActivate.setMerchantOptionList(ConvertTimApi2SIXml.convertMerchantOptions(getTerminal().getMerchantOptions()));
		
		synchronized (stateMachine) {
			setRunningRequest(RequestType.ACTIVATE);
			stateMachine.setRequestActivate(requestActivate);
			try {
				stateMachine.eventActivate();
			} catch (TimException e) {
				failRunningRequest(e);
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}		
		
		logger.exiting(CLASS_NAME, "activateAsync");
	}

	/**
	 * Application information takes no request object; the method returns nothing once the
	 * listener reports completion without an exception.
	 */
	@Override
	public void applicationInformation() throws TimException {
		logger.entering(CLASS_NAME, "applicationInformation");
		if (!hasStatusFunction(StatusFunctions.APPLICATION_INFORMATION))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);
		
		// Listener preparation, running request and event all happen inside one critical section,
		// so no incoming message can be processed between them.
		synchronized (stateMachine) {
			synchronousRequest.prepareWait(RequestType.APPLICATION_INFORMATION);
			setRunningRequest(RequestType.APPLICATION_INFORMATION);
			try {
				stateMachine.eventApplicationInformation();
			} catch (TimException e) {
				failRunningRequest(e);
				throw e;
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		// An exception recorded by the listener for this request is thrown here; otherwise the
		// call simply returns.
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException();
		} else {
			logger.exiting(CLASS_NAME, "applicationInformation");
		}
	}

	/**
	 * Fires the same event without waiting; a start failure is turned into a listener callback
	 * rather than an exception.
	 */
	@Override
	public void applicationInformationAsync() throws TimException {
		logger.entering(CLASS_NAME, "applicationInformationAsync");
		if (!hasStatusFunction(StatusFunctions.APPLICATION_INFORMATION))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);
		
		synchronized (stateMachine) {
			setRunningRequest(RequestType.APPLICATION_INFORMATION);
			try {
				stateMachine.eventApplicationInformation();
			} catch (TimException e) {
				failRunningRequest(e);
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "applicationInformationAsync");
	}


	/**
	 * Synchronous balance: after the function and pending checks it fires eventBalance under the
	 * lock, waits, and returns the BalanceResponse stored by the listener.
	 */
	@Override
	public BalanceResponse balance() throws TimException {
		logger.entering(CLASS_NAME, "balance");
		if ( !hasAdminFunction(AdminFunctions.BALANCE) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			synchronized (stateMachine) {
				synchronousRequest.prepareWait(RequestType.BALANCE);
				setRunningRequest(RequestType.BALANCE);
				try {
					stateMachine.eventBalance();
				} catch (TimException ex) {
					failRunningRequest(ex);
					throw ex;
				} catch (Exception ex) {
					failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
					throw ex;
				}
			}
			// not synchronized as waitForRequestCompleted will wait until the response comes in:
			synchronousRequest.waitForRequestCompleted();
			if ( synchronousRequest.getLastException() != null ) {
				throw synchronousRequest.getLastException();
			}
		}
		logger.exiting(CLASS_NAME, "balance");
		// Read only after the wait has ended without an exception.
		return synchronousRequest.getLastBalanceResposne();
	}

	/**
	 * Asynchronous balance: on a start failure the running request is failed with that
	 * TimException or with SIXML_GENERAL_ERROR, and nothing is thrown.
	 */
	@Override
	public void balanceAsync() throws TimException {
		logger.entering(CLASS_NAME, "balanceAsync");
		if ( !hasAdminFunction(AdminFunctions.BALANCE) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			synchronized (stateMachine) {
				setRunningRequest(RequestType.BALANCE);
				try {
					stateMachine.eventBalance();
				} catch (TimException ex) {
					failRunningRequest(ex);
				} catch (Exception ex) {
					failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				}
			}
		}
		logger.exiting(CLASS_NAME, "balanceAsync");
	}

	/**
	 * Cancel is sent as a notification: there is no running-request check, no running request is
	 * recorded and nothing is awaited, so it can be issued while another request is in progress.
	 */
	@Override
	public void cancel() throws TimException {
		logger.entering(CLASS_NAME, "cancel");
		// Only the non-financial CANCEL function is checked; this overload needs no guide.
		if ( !hasNonFinancialFunction(NonFinancialTransactions.CANCEL) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else {
			Terminal terminal = getTerminal();
			// The notification carries only the filtered accessibility options, which may be null
			// if filtering drops them.
			com.velneria.timapi.protocol.sixml.Notification_Cancel notificationCancel = new com.velneria.timapi.protocol.sixml.Notification_Cancel();
			// accessibility
			notificationCancel.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(
					terminal.getAccessibilityOptionList(), "cancel()")));
			synchronized (stateMachine) {
				stateMachine.setNotificationCancel(notificationCancel);
				// Fired under the lock so it is serialised with messages arriving from the
				// terminal; a TimException from the event propagates to the caller.
				stateMachine.eventCancel();
			}
		}
		logger.exiting(CLASS_NAME, "cancel");
	}

	/**
	 * Cancel variant that also sets the silent and retain-card flags; it is limited to terminals
	 * running the petrol, unattended or advanced retail guide and then additionally needs the
	 * CANCEL function.
	 */
	@Override
	public void cancel(boolean silent, boolean retainCard) throws TimException {
		logger.entering(CLASS_NAME, "cancel(silent,retainCard)",
				new Object[] { silent, retainCard });
		// Passes when at least one of the three guides is active; example: a terminal with only
		// the unattended guide passes, one with only gastro gets API_FUNCTION_DISALLOWED.
		if ( !hasGuide(Guides.PETROL) && !hasGuide(Guides.UNATTENDED)
				&& !hasGuide(Guides.ADVANCED_RETAIL) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( !hasNonFinancialFunction(NonFinancialTransactions.CANCEL) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else {
			Terminal terminal = getTerminal();
			com.velneria.timapi.protocol.sixml.Notification_Cancel notificationCancel = new com.velneria.timapi.protocol.sixml.Notification_Cancel();
			// Both flags are set from the arguments unconditionally, including false values.
			notificationCancel.setSilentFlag(silent);
			notificationCancel.setRetainCardFlag(retainCard);
			// accessibility
			notificationCancel.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(
					terminal.getAccessibilityOptionList(), "cancel(silent,retainCard)")));
			synchronized (stateMachine) {
				stateMachine.setNotificationCancel(notificationCancel);
				stateMachine.eventCancel();
			}
		}
		logger.exiting(CLASS_NAME, "cancel(silent,retainCard)");
	}

	/**
	 * Converts the setting map into a Request_ChangeSettings and lets RequestChangeSettingsHelper
	 * decide whether it can run; if the helper answers false the method returns quietly without
	 * sending, recording a running request or throwing.
	 */
	@Override
	public void changeSettings(Map<SettingType, String> settings) throws TimException {
		logger.entering(CLASS_NAME, "changeSettings", settings);
		if ( !hasAdminFunction(AdminFunctions.CHANGE_SETTINGS) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			Request_ChangeSettings requestChangeSettings = new Request_ChangeSettings();
			// Conversion happens before the lock, so a conversion failure leaves no running
			// request behind.
			requestChangeSettings.setSettingsList(ConvertTimApi2SIXml.convertSettings(settings));
			// check if request can be executed, before sending it
			if ( !RequestChangeSettingsHelper.checkRequestCanBeExecuted(requestChangeSettings,
					this) ) {
				// Returning here happens before the lock and before prepareWait, so no listener or
				// running-request state is touched for a skipped request.
				return;
			}
			synchronized (stateMachine) {
				synchronousRequest.prepareWait(RequestType.CHANGE_SETTINGS);
				// The request object is stored on the state machine before the running request is
				// recorded and the event fires, so it is in place when eventChangeSettings runs.
				stateMachine.setRequestChangeSettings(requestChangeSettings);
				setRunningRequest(RequestType.CHANGE_SETTINGS);
				try {
					stateMachine.eventChangeSettings();
				} catch (TimException ex) {
					failRunningRequest(ex);
					throw ex;
				} catch (Exception ex) {
					failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
					throw ex;
				}
			}
			// not synchronized as waitForRequestCompleted will wait until the response comes in:
			synchronousRequest.waitForRequestCompleted();
			if ( synchronousRequest.getLastException() != null ) {
				throw synchronousRequest.getLastException();
			}
		}
		logger.exiting(CLASS_NAME, "changeSettings");
	}

	/**
	 * Asynchronous variant with the same helper gate; a skipped request returns without any
	 * callback.
	 */
	@Override
	public void changeSettingsAsync(Map<SettingType, String> settings) throws TimException {
		logger.entering(CLASS_NAME, "changeSettingsAsync", settings);
		if ( !hasAdminFunction(AdminFunctions.CHANGE_SETTINGS) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			Request_ChangeSettings requestChangeSettings = new Request_ChangeSettings();
			requestChangeSettings.setSettingsList(ConvertTimApi2SIXml.convertSettings(settings));
			// check if request can be executed, before sending it
			if ( !RequestChangeSettingsHelper.checkRequestCanBeExecuted(requestChangeSettings,
					this) ) {
				return;
			}
			synchronized (stateMachine) {
				stateMachine.setRequestChangeSettings(requestChangeSettings);
				setRunningRequest(RequestType.CHANGE_SETTINGS);
				try {
					stateMachine.eventChangeSettings();
				} catch (TimException ex) {
					failRunningRequest(ex);
				} catch (Exception ex) {
					failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				}
			}
		}
		logger.exiting(CLASS_NAME, "changeSettingsAsync");
	}

	/**
	 * Commit without amount: the Request_Commit holds only the filtered accessibility options and
	 * runs synchronously with no return value.
	 */
	@Override
	public void commit() throws TimException {
		logger.entering(CLASS_NAME, "commit");
		if ( !hasFinancialFunction(FinancialTransactions.COMMIT) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			Terminal terminal = getTerminal();
			Request_Commit requestCommit = new Request_Commit();
			// accessibility
			requestCommit.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(
					terminal.getAccessibilityOptionList(), "commit()")));
			// The commit object is stored, then the running request is set, then the event fires,
			// all under one lock.
			synchronized (stateMachine) {
				synchronousRequest.prepareWait(RequestType.COMMIT);
				stateMachine.setRequestCommit(requestCommit);
				setRunningRequest(RequestType.COMMIT);
				try {
					stateMachine.eventCommit();
				} catch (TimException ex) {
					failRunningRequest(ex);
					throw ex;
				} catch (Exception ex) {
					failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
					throw ex;
				}
			}
			// not synchronized as waitForRequestCompleted will wait until the response comes in:
			synchronousRequest.waitForRequestCompleted();
			if ( synchronousRequest.getLastException() != null ) {
				throw synchronousRequest.getLastException();
			}
		}
		logger.exiting(CLASS_NAME, "commit");
	}

	/**
	 * Asynchronous commit without amount; start failures go to listeners instead of the caller.
	 */
	@Override
	public void commitAsync() throws TimException {
		logger.entering(CLASS_NAME, "commitAsync");
		if ( !hasFinancialFunction(FinancialTransactions.COMMIT) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			Terminal terminal = getTerminal();
			Request_Commit requestCommit = new Request_Commit();
			// accessibility
			requestCommit.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(
					terminal.getAccessibilityOptionList(), "commitAsync()")));
			synchronized (stateMachine) {
				stateMachine.setRequestCommit(requestCommit);
				setRunningRequest(RequestType.COMMIT);
				try {
					stateMachine.eventCommit();
				} catch (TimException ex) {
					failRunningRequest(ex);
				} catch (Exception ex) {
					failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				}
			}
		}
		logger.exiting(CLASS_NAME, "commitAsync");
	}

	/**
	 * Commit with an amount; returns the PrintData the listener captured for the commit.
	 */
	@Override
	public PrintData commit(Amount amount) throws TimException {
		logger.entering(CLASS_NAME, "commit", amount);
		if ( !hasFinancialFunction(FinancialTransactions.COMMIT) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			Terminal terminal = getTerminal();
			Request_Commit requestCommit = new Request_Commit();
			requestCommit.setAmount(ConvertTimApi2SIXml.convertAmount(amount));
			// accessibility
			requestCommit.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(
					terminal.getAccessibilityOptionList(), "commit(Amount)")));
			// Same ordering as the other commits: listener prepared, request stored, running
			// request recorded, event fired.
			synchronized (stateMachine) {
				synchronousRequest.prepareWait(RequestType.COMMIT);
				stateMachine.setRequestCommit(requestCommit);
				setRunningRequest(RequestType.COMMIT);
				try {
					stateMachine.eventCommit();
				} catch (TimException ex) {
					failRunningRequest(ex);
					throw ex;
				} catch (Exception ex) {
					failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
					throw ex;
				}
			}
			// not synchronized as waitForRequestCompleted will wait until the response comes in:
			synchronousRequest.waitForRequestCompleted();
			if ( synchronousRequest.getLastException() != null ) {
				throw synchronousRequest.getLastException();
			}
		}
		logger.exiting(CLASS_NAME, "commit");
		// Returned after waiting, from the listener's stored commit result.
		return synchronousRequest.getLastCommitResponse();
	}

	/**
	 * Asynchronous commit carrying an amount.
	 */
	@Override
	public void commitAsync(Amount amount) throws TimException {
		logger.entering(CLASS_NAME, "commitAsync", amount);
		if ( !hasFinancialFunction(FinancialTransactions.COMMIT) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			Terminal terminal = getTerminal();
			Request_Commit requestCommit = new Request_Commit();
			// A null amount leaves the request without an amount, so it goes out like
			// commitAsync().
			if ( amount != null ) {
				requestCommit.setAmount(ConvertTimApi2SIXml.convertAmount(amount));
			}
			//accessibility
			requestCommit.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(
					terminal.getAccessibilityOptionList(), "commitAsync(Amount)")));
			synchronized (stateMachine) {
				stateMachine.setRequestCommit(requestCommit);
				setRunningRequest(RequestType.COMMIT);
				try {
					stateMachine.eventCommit();
				} catch (TimException ex) {
					failRunningRequest(ex);
				} catch (Exception ex) {
					failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				}
			}
		}
		logger.exiting(CLASS_NAME, "commitAsync");
	}

	/**
	 * Connect needs no guide or function, only the absence of a running request; it fires
	 * eventConnect and waits on the listener like the other synchronous calls.
	 */
	@Override
	public void connect() throws TimException {
		logger.entering(CLASS_NAME, "connect");
		// REQUEST_PENDING is the only check before connecting.
		if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			synchronized (stateMachine) {
				synchronousRequest.prepareWait(RequestType.CONNECT);
				setRunningRequest(RequestType.CONNECT);
				try {
					stateMachine.eventConnect();
				} catch (TimException ex) {
					failRunningRequest(ex);
					throw ex;
				} catch (Exception ex) {
					failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
					throw ex;
				}
			}
			// not synchronized as waitForRequestCompleted will wait until the response comes in:
			synchronousRequest.waitForRequestCompleted();
			if ( synchronousRequest.getLastException() != null ) {
				throw synchronousRequest.getLastException();
			}
		}
		logger.exiting(CLASS_NAME, "connect");
	}

	/**
	 * Asynchronous connect; connection success or failure later arrives through connected() or
	 * connectionFailed().
	 */
	@Override
	public void connectAsync() throws TimException {
		logger.entering(CLASS_NAME, "connectAsync");
		if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			synchronized (stateMachine) {
				setRunningRequest(RequestType.CONNECT);
				try {
					stateMachine.eventConnect();
				} catch (TimException ex) {
					failRunningRequest(ex);
				} catch (Exception ex) {
					failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				}
			}
		}
		logger.exiting(CLASS_NAME, "connectAsync");
	}

	/**
	 * Disconnect first fails any running request with API_CANCEL_ECR, outside the lock, so
	 * listeners see that code; then it fires eventDisconnect under the lock and ignores a
	 * TimException from it, which is why the method declares no checked exception.
	 */
	@Override
	public void disconnect() {
		logger.entering(CLASS_NAME, "disconnect");
		failRunningRequest(new TimException(ResultCode.API_CANCEL_ECR));
		synchronized (stateMachine) {
			try {
				stateMachine.eventDisconnect();
			} catch (TimException ex) {
				// ignored
			}
		}
		logger.exiting(CLASS_NAME, "disconnect");
	}

	/**
	 * Same steps as disconnect; neither variant waits, so the two differ only in their log names.
	 */
	@Override
	public void disconnectAsync() {
		logger.entering(CLASS_NAME, "disconnectAsync");
		failRunningRequest(new TimException(ResultCode.API_CANCEL_ECR));
		synchronized (stateMachine) {
			try {
				stateMachine.eventDisconnect();
			} catch (TimException ex) {
				// ignored
			}
		}
		logger.exiting(CLASS_NAME, "disconnectAsync");
	}

	/**
	 * Counter request: the API counter type is mapped to its SIXml counterpart, stored on the
	 * state machine, and the Counters result is returned after the wait.
	 */
	@Override
	public Counters counterRequest(com.velneria.timapi.constants.CounterType timCounterType)
			throws TimException {
		logger.entering(CLASS_NAME, "counterRequest", timCounterType);
		if ( !hasAdminFunction(AdminFunctions.COUNTER_REQUEST) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			Request_CounterRequest requestCounterRequest = new Request_CounterRequest();
			// Mapping happens before the lock, so a mapping failure surfaces before any running
			// request is recorded.
			requestCounterRequest.setCounterType(com.velneria.timapi.protocol.constants.sixml.CounterType
					.convert(timCounterType));
			synchronized (stateMachine) {
				synchronousRequest.prepareWait(RequestType.COUNTER_REQUEST);
				stateMachine.setRequestCounterRequest(requestCounterRequest);
				setRunningRequest(RequestType.COUNTER_REQUEST);
				try {
					stateMachine.eventCounterRequest();
				} catch (TimException ex) {
					failRunningRequest(ex);
					throw ex;
				} catch (Exception ex) {
					failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
					throw ex;
				}
			}
			// not synchronized as waitForRequestCompleted will wait until the response comes in:
			synchronousRequest.waitForRequestCompleted();
			if ( synchronousRequest.getLastException() != null ) {
				throw synchronousRequest.getLastException();
			}
		}
		logger.exiting(CLASS_NAME, "counterRequest");
		return synchronousRequest.getLastCountersRequestResponse();
	}

	/**
	 * Asynchronous counter request; the Counters result reaches listeners rather than the caller.
	 */
	@Override
	public void counterRequestAsync(com.velneria.timapi.constants.CounterType timCounterType)
			throws TimException {
		logger.entering(CLASS_NAME, "counterRequestAsync", timCounterType);
		if ( !hasAdminFunction(AdminFunctions.COUNTER_REQUEST) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			Request_CounterRequest requestCounterRequest = new Request_CounterRequest();
			requestCounterRequest.setCounterType(com.velneria.timapi.protocol.constants.sixml.CounterType
					.convert(timCounterType));
			synchronized (stateMachine) {
				stateMachine.setRequestCounterRequest(requestCounterRequest);
				setRunningRequest(RequestType.COUNTER_REQUEST);
				try {
					stateMachine.eventCounterRequest();
				} catch (TimException ex) {
					failRunningRequest(ex);
				} catch (Exception ex) {
					failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				}
			}
		}
		logger.exiting(CLASS_NAME, "counterRequestAsync");
	}

	/**
	 * Deactivation takes no request object and returns the DeactivateResponse the listener stored.
	 */
	@Override
	public DeactivateResponse deactivate() throws TimException {
		logger.entering(CLASS_NAME, "deactivate");
		if ( !hasAdminFunction(AdminFunctions.DEACTIVATE) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			synchronized (stateMachine) {
				synchronousRequest.prepareWait(RequestType.DEACTIVATE);
				setRunningRequest(RequestType.DEACTIVATE);
				try {
					stateMachine.eventDeactivate();
				} catch (TimException ex) {
					failRunningRequest(ex);
					throw ex;
				} catch (Exception ex) {
					failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
					throw ex;
				}
			}
			// not synchronized as waitForRequestCompleted will wait until the response comes in:
			synchronousRequest.waitForRequestCompleted();
			if ( synchronousRequest.getLastException() != null ) {
				throw synchronousRequest.getLastException();
			}
		}
		logger.exiting(CLASS_NAME, "deactivate");
		return synchronousRequest.getLastDeactivateResponse();
	}

	/**
	 * Asynchronous deactivation with the usual function and pending checks.
	 */
	@Override
	public void deactivateAsync() throws TimException {
		logger.entering(CLASS_NAME, "deactivateAsync");
		if ( !hasAdminFunction(AdminFunctions.DEACTIVATE) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			synchronized (stateMachine) {
				setRunningRequest(RequestType.DEACTIVATE);
				try {
					stateMachine.eventDeactivate();
				} catch (TimException ex) {
					failRunningRequest(ex);
				} catch (Exception ex) {
					failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				}
			}
		}
		logger.exiting(CLASS_NAME, "deactivateAsync");
	}

	/**
	 * Synchronous DCC rates request; the PrintData returned is what the listener stored for
	 * DCC_RATES.
	 */
	@Override
	public PrintData dccRates() throws TimException {
		logger.entering(CLASS_NAME, "dccRates");
		if ( !hasAdminFunction(AdminFunctions.DCC_RATES) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			synchronized (stateMachine) {
				synchronousRequest.prepareWait(RequestType.DCC_RATES);
				setRunningRequest(RequestType.DCC_RATES);
				try {
					stateMachine.eventDccRates();
				} catch (TimException ex) {
					failRunningRequest(ex);
					throw ex;
				} catch (Exception ex) {
					failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
					throw ex;
				}
			}
			// not synchronized as waitForRequestCompleted will wait until the response comes in:
			synchronousRequest.waitForRequestCompleted();
			if ( synchronousRequest.getLastException() != null ) {
				throw synchronousRequest.getLastException();
			}
		}
		logger.exiting(CLASS_NAME, "dccRates");
		return synchronousRequest.getLastDccRatesResponse();
	}
	
	/**
	 * DCC Rates (SIXML protocol).
	 * 
	 * @throws TimException if the request fails.
	 */
	@Override
	public void dccRatesAsync() throws TimException {
		logger.entering(CLASS_NAME, "dccRatesAsync");

		/* check function */
		if (!hasAdminFunction(AdminFunctions.DCC_RATES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		
		/* check if we have a running request */
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}			

		/* call state machine event */
		synchronized(stateMachine) {
			
			/* set request type */
			setRunningRequest(RequestType.DCC_RATES);
			
			/* trigger event in state machine */
			try {
				// A start failure is reported as a listener callback, and the call still returns
				// normally.
				stateMachine.eventDccRates();
			} catch (TimException ex) {
				failRunningRequest(ex);
			} catch (Exception ex) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		
		logger.exiting(CLASS_NAME, "dccRatesAsync");
	}
	
	/**
	 * Hardware information (SIXML protocol).
	 * 
	 * @return Information about the terminal's hardware status
	 * @throws TimException if the request fails.
	 */
	@Override
	public HardwareInformationResponse hardwareInformation() throws TimException {
		logger.entering(CLASS_NAME, "hardwareInformation");
		
		/* check function */
		if (!hasStatusFunction(StatusFunctions.HARDWARE_INFORMATION)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		
		/* check if we have a running request */
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}			
		
		/* call state machine event */
		synchronized(stateMachine) {
			// Prepared inside the lock and ahead of setRunningRequest, so it is ready before any
			// completion can be reported.
			synchronousRequest.prepareWait(RequestType.HARDWARE_INFORMATION);
			
			/* set request type */
			setRunningRequest(RequestType.HARDWARE_INFORMATION);
			
			/* trigger event in state machine */
			try {
				stateMachine.eventHardwareInformation();
			} catch (TimException ex) {
				failRunningRequest(ex);
				throw ex;
			} catch (Exception ex) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw ex;
			}
		}
		
		
		/* wait for synchronous request completion */
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "hardwareInformation");
		
		// The hardware information response is only read after the wait succeeded.
		return synchronousRequest.getLastHardwareInformationResponse();
	}
	
	/**
	 * Hardware information (SIXML protocol).
	 * 
	 * @throws TimException if the request fails.
	 */
	@Override
	public void hardwareInformationAsync() throws TimException {
		logger.entering(CLASS_NAME, "hardwareInformationAsync");
		
		/* check function */
		if (!hasStatusFunction(StatusFunctions.HARDWARE_INFORMATION)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		
		/* check if we have a running request */
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}			
		
		/* call state machine event */
		synchronized(stateMachine) {
			
			/* set request type */
			setRunningRequest(RequestType.HARDWARE_INFORMATION);
			
			/* trigger event in state machine */
			try {
				// Start failures become listener callbacks; the caller gets no exception.
				stateMachine.eventHardwareInformation();
			} catch (TimException ex) {
				failRunningRequest(ex);
			} catch (Exception ex) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		
		logger.exiting(CLASS_NAME, "hardwareInformationAsync");		
	}
	
	/**
	 * Initialise a transaction (SIXML protocol).
	 * 
	 * @param cardHolderPresent
	 *            the cardholder is present at the terminal and can confirm the amounts
	 * @param authorisationAmount
	 *            the authorisation amount
	 * @param additionalAmount
	 *            additional amount e.g. for tip, extra costs etc.
	 * @param functionHint
	 * 	      information about financial or non-financial function which is available at the integrators side
	 *            client so that the terminal can select the most suitable function
	 * @return CardData
	 * @throws TimException if the request fails.
	 */
	@Override
	public CardData initTransaction(boolean cardHolderPresent,
			Amount authorisationAmount, 
			Amount additionalAmount, 
			FunctionHint functionHint) throws TimException {
		logger.entering(CLASS_NAME, "initTransaction", new Object[] { cardHolderPresent, authorisationAmount, additionalAmount, functionHint });
		
		/* check function */
		if (!hasGuide(Guides.PETROL) && !hasGuide(Guides.ADVANCED_RETAIL)) {
			// Reached when neither the petrol nor the advanced retail guide is active; one of the
			// two suffices.
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.INIT_TRANSACTION)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		
		/* check if we have a running request */
		if (hasRunningRequest()) {
			// Refused while another request runs, after both guide and function checks.
			throw new TimException(ResultCode.REQUEST_PENDING);
		}			
		
		/* convert request */
		Request_InitTransaction req = ConvertTimApi2SIXml.convertInitTransaction(getTerminal().getTransactionData(), 
				cardHolderPresent, authorisationAmount, additionalAmount, functionHint, null);
		// Accessibility options are filtered by handleAccessibilityOptionList and may come back
		// null, in which case the request carries none; a disabled-feature error is thrown from
		// here before the lock.
		req.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "initTransaction(displayAmount, amount, amountOther, functionHint)")));
		
		/* call state machine event */
		synchronized(stateMachine) {
			// Inside the lock the listener is prepared, the request stored and the custom timeout
			// written straight into the state machine field before the running request is set and
			// the event fires. The dialog argument to customRequestTimeout is null here, so the
			// timeout comes from the terminal settings alone.
			synchronousRequest.prepareWait(RequestType.INIT_TRANSACTION);
			
			/* set request */
			stateMachine.setRequestInitTransaction(req);
		
			/* set custom request timeout */
			stateMachine.customRequestTimeout = ConvertTimApi2SIXml.customRequestTimeout(null, getTerminal().getSettings());			
			
			/* set request type */
			setRunningRequest(RequestType.INIT_TRANSACTION);
			
			/* trigger event in state machine */
			try {
				stateMachine.eventInitTransaction();			
			} catch (TimException ex) {
				failRunningRequest(ex);
				throw ex;
			} catch (Exception ex) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw ex;
			}
		}
		
		
		/* wait for synchronous request completion */
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException();
		}
		// The card data is the init-transaction result the listener stored.
		CardData resp = synchronousRequest.getLastInitTransactionResponse();
		logger.exiting(CLASS_NAME, "initTransaction", resp);
		
		return resp;
	}
	
	/**
	 * Initialise a transaction (SIXML protocol).
	 * 
	 * @param cardHolderPresent
	 * 	the cardholder is present at the terminal and can confirm the amounts
	 * @param authorisationAmount
	 *  the authorisation amount
	 * @param additionalAmount
	 * 	additional amount e.g. for tip, extra costs etc.
	 * @param functionHint
	 * 	information about financial or non-financial function which is available at the integrators side
	 *  client so that the terminal can select the most suitable function
	 * 		
	 * @throws TimException if the request fails.
	 */
	@Override
	public void initTransactionAsync(boolean cardHolderPresent,
			Amount authorisationAmount, 
			Amount additionalAmount, 
			FunctionHint functionHint) throws TimException {
		logger.entering(CLASS_NAME, "initTransactionAsync", new Object[] { cardHolderPresent, authorisationAmount, additionalAmount, functionHint });
		
		/* check function */
		if (!hasGuide(Guides.PETROL) && !hasGuide(Guides.ADVANCED_RETAIL)) {
			// Same guide rule as initTransaction: petrol or advanced retail.
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.INIT_TRANSACTION)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		
		/* check if we have a running request */
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}			
		
		/* convert request */
		Request_InitTransaction req = ConvertTimApi2SIXml.convertInitTransaction(getTerminal().getTransactionData(), 
				cardHolderPresent, authorisationAmount, additionalAmount, functionHint, null);
		// The accessibility label names the async method so warnings identify the caller.
		req.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "initTransactionAsync(displayAmount, amount, amountOther, functionHint)")));
		
		/* call state machine event */
		synchronized(stateMachine) {
			
			/* set request */
			stateMachine.setRequestInitTransaction(req);
		
			/* set custom request timeout */
			stateMachine.customRequestTimeout = ConvertTimApi2SIXml.customRequestTimeout(null, getTerminal().getSettings());			
			
			/* set request type */
			setRunningRequest(RequestType.INIT_TRANSACTION);
			
			/* trigger event in state machine */
			try {
				// Start failures are reported through failRunningRequest and not thrown.
				stateMachine.eventInitTransaction();
			} catch (TimException ex) {
				failRunningRequest(ex);
			} catch (Exception ex) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		
		logger.exiting(CLASS_NAME, "initTransactionAsync");
	}
	
	/**
	 * Initialise a transaction and show a dialog (SIXML protocol).
	 * 
	 * @param authorisationAmount
	 * 	the authorisation amount
	 * @param additionalAmount
	 * 	additional amount e.g. for tip, extra costs etc.
	 * @param functionHint
	 * 		information about financial or non-financial function which is available at the integrators
	 * 		side so that the terminal can select the most suitable function
	 * @param showDlgReq
	 * 	details about the dialog display 
	 * @return InitTransactionResponse
	 * @throws TimException if the request fails.
	 */
	@Override
	public InitTransactionResponse initTransactionWithDialog(Amount authorisationAmount, 
			Amount additionalAmount, 
			FunctionHint functionHint, 
			ShowDialogRequest showDlgReq) throws TimException {
		logger.entering(CLASS_NAME, "initTransactionWithDialog", new Object[] { authorisationAmount, additionalAmount, functionHint, showDlgReq });

		/* check function */
		if (!hasGuide(Guides.PETROL)) {
			// Unlike initTransaction, only the petrol guide qualifies here.
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.INIT_TRANSACTION)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		
		/* check if we have a running request */
		if (hasRunningRequest()) {
			// Refused while another request runs.
			throw new TimException(ResultCode.REQUEST_PENDING);
		}			
		
		/* convert request */
		Request_InitTransaction req = ConvertTimApi2SIXml.convertInitTransaction(getTerminal().getTransactionData(), 
				null, authorisationAmount, additionalAmount, functionHint, showDlgReq);
		
		/* call state machine event */
		synchronized(stateMachine) {
			// The dialog request feeds both the conversion and customRequestTimeout together with
			// the terminal settings, while card-holder presence is passed as null. No
			// accessibility options are attached for this request.
			synchronousRequest.prepareWait(RequestType.INIT_TRANSACTION_WITH_DIALOG);
			
			/* set request */
			stateMachine.setRequestInitTransaction(req);
		
			/* set custom request timeout */
			stateMachine.customRequestTimeout = ConvertTimApi2SIXml.customRequestTimeout(showDlgReq, getTerminal().getSettings());			
			
			/* set request type */
			setRunningRequest(RequestType.INIT_TRANSACTION_WITH_DIALOG);
			
			/* trigger event in state machine */
			try {
				stateMachine.eventInitTransactionWithDialog();			
			} catch (TimException ex) {
				failRunningRequest(ex);
				throw ex;
			} catch (Exception ex) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw ex;
			}
		}
		
		
		/* wait for synchronous request completion */
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException();
		}
		// Returns the response recorded for INIT_TRANSACTION_WITH_DIALOG, which is an
		// InitTransactionResponse rather than card data.
		InitTransactionResponse resp = synchronousRequest.getLastInitTransactionWithDialogResponse();
		logger.exiting(CLASS_NAME, "initTransactionWithDialog", resp);
		
		return resp;
	}
	
	/**
	 * Initialise a transaction and show a dialog (SIXML protocol).
	 * 
	 * @param authorisationAmount
	 * 	the authorisation amount
	 * @param additionalAmount
	 * 	additional amount e.g. for tip, extra costs etc.
	 * @param functionHint
	 * 		information about financial or non-financial function which is available at the integrators
	 * 		side so that the terminal can select the most suitable function
	 * @param showDlgReq
	 * 	details about the dialog display 
	 * @throws TimException if the request fails.
	 */
	@Override
	public void initTransactionWithDialogAsync(Amount authorisationAmount, 
			Amount additionalAmount,
			FunctionHint functionHint, 
			ShowDialogRequest showDlgReq) throws TimException {
		logger.entering(CLASS_NAME, "initTransactionWithDialogAsync", new Object[] { authorisationAmount, additionalAmount, functionHint, showDlgReq });

		/* check function */
		if (!hasGuide(Guides.PETROL)) {
			// Petrol guide only, as for the synchronous variant.
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.INIT_TRANSACTION)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		
		/* check if we have a running request */
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}			
		
		/* convert request */
		Request_InitTransaction req = ConvertTimApi2SIXml.convertInitTransaction(getTerminal().getTransactionData(), 
				null, authorisationAmount, additionalAmount, functionHint, showDlgReq);
		
		/* call state machine event */
		synchronized(stateMachine) {

			/* set request */
			stateMachine.setRequestInitTransaction(req);
		
			/* set custom request timeout */
			stateMachine.customRequestTimeout = ConvertTimApi2SIXml.customRequestTimeout(showDlgReq, getTerminal().getSettings());			
			
			/* set request type */
			setRunningRequest(RequestType.INIT_TRANSACTION_WITH_DIALOG);
			
			/* trigger event in state machine */
			try {
				// Start failures go to listeners.
				stateMachine.eventInitTransactionWithDialog();
			} catch (TimException ex) {
				failRunningRequest(ex);
			} catch (Exception ex) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		
		logger.exiting(CLASS_NAME, "initTransactionWithDialogAsync");
	}

	
	/** 
	 * Login (SIXML protocol).
	 * 
	 * login the integrator on the terminal
	 * 
	 * @throws TimException if the request fails.
	 */
	@Override
	public void login() throws TimException {
		// The login request is built by ConvertTimApi2SIXml from this backend before the lock,
		// stored on the state machine and run synchronously; nothing is returned.
		logger.entering(CLASS_NAME, "login");
		
		/* check function */
		if (!hasAdminFunction(AdminFunctions.LOGIN)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}	

		/* check if we have a running request */
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}		
		
		/* create request */
		Request_Login req = ConvertTimApi2SIXml.createLoginRequest(this);
		
		/* call state machine event */
		synchronized(stateMachine) {
			// Prepared first so a completion for LOGIN cannot be reported before the listener is
			// ready.
			synchronousRequest.prepareWait(RequestType.LOGIN);
			
			/* set login request */
			stateMachine.setRequestLogin(req);
			
			/* set request type */
			setRunningRequest(RequestType.LOGIN);
		
			/* trigger event in state machine */
			try {
				stateMachine.eventLogin();
			} catch (TimException ex) {
				failRunningRequest(ex);
				throw ex;
			} catch (Exception ex) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw ex;
			}
		}
		
		
		/* wait for synchronous request completion */
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "login");
	}
	
	/** 
	 * Login (SIXML protocol).
	 * 
	 * login the integrator on the terminal
	 * 
	 * @throws TimException if the request fails.
	 */
	@Override
	public void loginAsync() throws TimException {
		logger.entering(CLASS_NAME, "loginAsync");
		
		/* check function */
		if (!hasAdminFunction(AdminFunctions.LOGIN)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}

		/* check if we have a running request */
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}			
		
		/* create request */
		Request_Login req = ConvertTimApi2SIXml.createLoginRequest(this);
	
		/* call state machine event */
		synchronized(stateMachine) {
			
			/* set login request */
			stateMachine.setRequestLogin(req);
			
			/* set request type */
			setRunningRequest(RequestType.LOGIN);
		
			/* trigger event in state machine */
			try {
				// Start failures become listener callbacks.
				stateMachine.eventLogin();
			} catch (TimException ex) {
				failRunningRequest(ex);
			} catch (Exception ex) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		
		logger.exiting(CLASS_NAME, "loginAsync");
	}

	/**
	 * Logout (SIXML protocol).
	 * 
	 * logout the integrator from the terminal
	 * 
	 * @throws TimException if the request fails.
	 */
	@Override
	public void logout() throws TimException {
		// Logout needs only the LOGOUT admin function and no request object.
		logger.entering(CLASS_NAME, "logout");
		
		/* check function */
		if (!hasAdminFunction(AdminFunctions.LOGOUT)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}	
		
		/* check if we have a running request */
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}			
		
		/* call state machine event */
		synchronized(stateMachine) {
			synchronousRequest.prepareWait(RequestType.LOGOUT);
		
			/* set request type */
			setRunningRequest(RequestType.LOGOUT);
		
			/* trigger event in state machine */
			try {
				// The event builds nothing from arguments here; any TimException from it fails the
				// running request and is rethrown.
				stateMachine.eventLogout();
			} catch (TimException ex) {
				failRunningRequest(ex);
				throw ex;
			} catch (Exception ex) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw ex;
			}
		}
		
		
		/* wait for synchronous request completion */
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "logout");
	}
	
	/**
	 * Logout (SIXML protocol).
	 * 
	 * logout the integrator from the terminal
	 * 
	 * @throws TimException if the request fails.
	 */
	@Override
	public void logoutAsync() throws TimException {
		logger.entering(CLASS_NAME, "logoutAsync");
		
		/* check function */
		if (!hasAdminFunction(AdminFunctions.LOGOUT)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}	
		
		/* check if we have a running request */
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}			
		
		/* call state machine event */
		synchronized(stateMachine) {
			
			/* set request type */
			setRunningRequest(RequestType.LOGOUT);
		
			/* trigger event in state machine */
			try {
				// Start failures go to listeners.
				stateMachine.eventLogout();
			} catch (TimException ex) {
				failRunningRequest(ex);
			} catch (Exception ex) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		
		logger.exiting(CLASS_NAME, "logoutAsync");
	}
	
	/**
	 * Reboot (SIXML protocol).
	 * 
	 * @throws TimException if the request fails.
	 */
	@Override
	public void reboot() throws TimException {
		// Reboot runs synchronously like other admin requests and returns nothing.
		logger.entering(CLASS_NAME, "reboot");
		
		/* check function */
		if (!hasAdminFunction(AdminFunctions.REBOOT)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}	
		
		/* check if we have a running request */
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}			

		/* call state machine event */
		synchronized(stateMachine) {
			synchronousRequest.prepareWait(RequestType.REBOOT);
		
			/* set request type */
			setRunningRequest(RequestType.REBOOT);
		
			/* trigger event in state machine */
			try {
				// Fired after the running request is recorded, so a failure here can be attached
				// to REBOOT.
				stateMachine.eventReboot();
			} catch (TimException ex) {
				failRunningRequest(ex);
				throw ex;
			} catch (Exception ex) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw ex;
			}
		}
		
		
		/* wait for synchronous request completion */
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "reboot");
	}
	
	/**
	 * Reboot (SIXML protocol).
	 * 
	 * @throws TimException if the request fails.
	 */
	@Override
	public void rebootAsync() throws TimException {
		logger.entering(CLASS_NAME, "rebootAsync");
		
		/* check function */
		if (!hasAdminFunction(AdminFunctions.REBOOT)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}	
		
		/* check if we have a running request */
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}			
		
		/* call state machine event */
		synchronized(stateMachine) {
			
			/* set request type */
			setRunningRequest(RequestType.REBOOT);
		
			/* trigger event in state machine */
			try {
				// Start failures go to listeners.
				stateMachine.eventReboot();
			} catch (TimException ex) {
				failRunningRequest(ex);
			} catch (Exception ex) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		
		logger.exiting(CLASS_NAME, "rebootAsync");
	}
	
	/**
	 * Reconciliation (SIXML protocol).
	 * @return ReconciliationResponse
	 * @throws TimException if the request fails.
	 */
	@Override
	public ReconciliationResponse reconciliation() throws TimException {
		// Reconciliation sends an empty Request_Reconciliation and returns the
		// ReconciliationResponse stored by the listener.
		logger.entering(CLASS_NAME, "reconciliation");
		
		/* check function */
		if (!hasAdminFunction(AdminFunctions.RECONCILIATION)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}	
		
		/* check if we have a running request */
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}	
		
		/* create request */
		Request_Reconciliation req = new Request_Reconciliation();

		/* call state machine event */
		synchronized(stateMachine) {
			synchronousRequest.prepareWait(RequestType.RECONCILIATION);
			
			/* set request */
			stateMachine.setRequestReconciliation(req);
			
			/* set request type */
			setRunningRequest(RequestType.RECONCILIATION);
		
			/* trigger event in state machine */
			try {
				stateMachine.eventReconciliation();
			} catch (TimException ex) {
				failRunningRequest(ex);
				throw ex;
			} catch (Exception ex) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw ex;
			}
		}
		
		
		/* wait for synchronous request completion */
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "reconciliation");
		
		// Read only after the wait ended without an exception.
		return synchronousRequest.getLastReconciliationResponse();
	}
	
	/**
	 * Reconciliation (SIXML protocol).
	 * @throws TimException if the request fails.
	 */
	@Override
	public void reconciliationAsync() throws TimException {
		logger.entering(CLASS_NAME, "reconciliationAsync");
		
		/* check function */
		if (!hasAdminFunction(AdminFunctions.RECONCILIATION)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}	
		
		/* check if we have a running request */
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}	
		
		/* create request */
		Request_Reconciliation req = new Request_Reconciliation();

		/* call state machine event */
		synchronized(stateMachine) {
			
			/* set request */
			stateMachine.setRequestReconciliation(req);
			
			/* set request type */
			setRunningRequest(RequestType.RECONCILIATION);
		
			/* trigger event in state machine */
			try {
				// Start failures go to listeners.
				stateMachine.eventReconciliation();
			} catch (TimException ex) {
				failRunningRequest(ex);
			} catch (Exception ex) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		
		logger.exiting(CLASS_NAME, "reconciliationAsync");
	}

	/**
	 * Called to get data from the TIM or one of the connected peripheral devices as defined by specified types.
	 *
	 * @param type a particular type for the receipt request
	 * @return a ReceiptRequestResponse instance
	 * @throws TimException
	 */
	@Override
	public ReceiptRequestResponse receiptRequest(ReceiptRequestType type) throws TimException
	{
		// Receipt request of the given type; the API type is mapped to its SIXml enum before the
		// lock, and the ReceiptRequestResponse is returned after the wait.
		logger.entering(CLASS_NAME, "receiptRequest", type);
		if (!hasAdminFunction(AdminFunctions.RECEIPT_REQUEST))
		{
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		Request_ReceiptRequest requestReceiptRequest = new Request_ReceiptRequest();
		requestReceiptRequest.setReceiptRequestType(com.velneria.timapi.protocol.constants.sixml.ReceiptRequestType.convert(type));
		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.RECEIPT_REQUEST);
			stateMachine.setRequestReceiptRequest(requestReceiptRequest);
			setRunningRequest(RequestType.RECEIPT_REQUEST);
			try
			{
				stateMachine.eventReceiptRequest();
			} catch (TimException te)
			{
				failRunningRequest(te);
				throw te;
			} catch (Exception e)
			{
				// The general-error exception is passed to failRunningRequest, while the original
				// unchecked exception is what the caller sees.
				TimException te = new TimException(ResultCode.SIXML_GENERAL_ERROR);
				failRunningRequest(te);
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "receiptRequest");
		return synchronousRequest.getLastReceiptRequestResponse();
	}

	/**
	 * Asynchronous version of the receiptRequest method.
	 * @param type
	 * @throws TimException
	 */
	@Override
	public void receiptRequestAsync(ReceiptRequestType type) throws TimException
	{
		// Asynchronous receipt request with the same mapping and checks.
		logger.entering(CLASS_NAME, "receiptRequestAsync", type);
		if (!hasAdminFunction(AdminFunctions.RECEIPT_REQUEST))
		{
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		Request_ReceiptRequest requestReceiptRequest = new Request_ReceiptRequest();
		requestReceiptRequest.setReceiptRequestType(com.velneria.timapi.protocol.constants.sixml.ReceiptRequestType.convert(type));
		synchronized (stateMachine)
		{
			stateMachine.setRequestReceiptRequest(requestReceiptRequest);
			setRunningRequest(RequestType.RECEIPT_REQUEST);
			try
			{
				stateMachine.eventReceiptRequest();
			} catch (TimException te)
			{
				failRunningRequest(te);
			} catch (Exception e)
			{
				TimException te = new TimException(ResultCode.SIXML_GENERAL_ERROR);
				failRunningRequest(te);
			}
		}
		logger.exiting(CLASS_NAME, "receiptRequestAsync");
	}

	/**
	 * Called to get the data of a terminal related to the last financial transaction, may also be called before or after financial transactions.
	 *
	 * @return  a TransactionInfoRequestResponse instance
	 * @throws TimException
	 */
	@Override
	public TransactionInfoRequestResponse transactionInfoRequest() throws TimException
	{
		// Transaction info request, gated by the TRANSACTION_INFO_REQUEST status function, with no
		// request object.
		logger.entering(CLASS_NAME, "transactionInfoRequest");
		if (!hasStatusFunction(StatusFunctions.TRANSACTION_INFO_REQUEST))
		{
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.TRANSACTION_INFO_REQUEST);
			setRunningRequest(RequestType.TRANSACTION_INFO_REQUEST);
			try
			{
				stateMachine.eventTransactionInfoRequest();
			} catch (TimException te)
			{
				failRunningRequest(te);
				throw te;
			} catch (Exception e)
			{
				TimException te = new TimException(ResultCode.SIXML_GENERAL_ERROR);
				failRunningRequest(te);
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "transactionInfoRequest");
		// Returns the TransactionInfoRequestResponse the listener stored.
		return synchronousRequest.getLastTransactionInfoRequestResponse();
	}

	/**
	 * Asynchronous version of the transactionInfoRequest method.
	 * @throws TimException
	 */
	@Override
	public void transactionInfoRequestAsync() throws TimException
	{
		// Asynchronous variant; results reach listeners.
		logger.entering(CLASS_NAME, "transactionInfoRequestAsync");
		if (!hasStatusFunction(StatusFunctions.TRANSACTION_INFO_REQUEST))
		{
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.TRANSACTION_INFO_REQUEST);
			try
			{
				stateMachine.eventTransactionInfoRequest();
			} catch (TimException te)
			{
				failRunningRequest(te);
			} catch (Exception e)
			{
				TimException te = new TimException(ResultCode.SIXML_GENERAL_ERROR);
				failRunningRequest(te);
			}
		}
		logger.exiting(CLASS_NAME, "transactionInfoRequestAsync");
	}

	/**
	 * The reconfig method should be used to update terminal software, alter configuration data and update the software of peripheral devices and payment applications.
	 *
	 * @return a PrintData instance
	 * @throws TimException
	 */
	@Override
	public PrintData reconfig() throws TimException
	{
		// Reconfig without parameters sends an empty Request_Reconfig and returns the PrintData
		// stored for RECONFIG.
		logger.entering(CLASS_NAME, "reconfig");
		if (!hasAdminFunction(AdminFunctions.RECONFIG))
		{
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		Request_Reconfig requestReconfig = new Request_Reconfig();
		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.RECONFIG);
			stateMachine.setRequestReconfig(requestReconfig);
			setRunningRequest(RequestType.RECONFIG);
			try
			{
				stateMachine.eventReconfig();
			} catch (TimException te)
			{
				failRunningRequest(te);
				throw te;
			} catch (Exception e)
			{
				TimException te = new TimException(ResultCode.SIXML_GENERAL_ERROR);
				failRunningRequest(te);
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "reconfig");
		return synchronousRequest.getLastReconfigResponse();
	}

	/**
	 * Additional version of the reconfig method.
	 *
	 * @param reconfigParameters
	 * @return a PrintData instance
	 * @throws TimException
	 */
	@Override
	public PrintData reconfig(ReconfigParameters reconfigParameters) throws TimException
	{
		// Same flow as reconfig(), with converted parameters added to the request; both overloads
		// log under the name reconfig.
		logger.entering(CLASS_NAME, "reconfig");
		if (!hasAdminFunction(AdminFunctions.RECONFIG))
		{
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		Request_Reconfig requestReconfig = new Request_Reconfig();
		// Parameters are converted before the lock, so a conversion failure leaves no running
		// request.
		requestReconfig.setReconfigParameters(ConvertTimApi2SIXml.convertReconfigParameters(reconfigParameters));
		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.RECONFIG);
			stateMachine.setRequestReconfig(requestReconfig);
			setRunningRequest(RequestType.RECONFIG);
			try
			{
				stateMachine.eventReconfig();
			} catch (TimException te)
			{
				failRunningRequest(te);
				throw te;
			} catch (Exception e)
			{
				TimException te = new TimException(ResultCode.SIXML_GENERAL_ERROR);
				failRunningRequest(te);
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "reconfig");
		return synchronousRequest.getLastReconfigResponse();
	}

	/**
	 * Asynchronous version of the reconfig method.
	 *
	 * @throws TimException
	 */
	@Override
	public void reconfigAsync() throws TimException
	{
		// Asynchronous reconfig without parameters.
		logger.entering(CLASS_NAME, "reconfigAsync");
		if (!hasAdminFunction(AdminFunctions.RECONFIG))
		{
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		Request_Reconfig requestReconfig = new Request_Reconfig();
		synchronized (stateMachine)
		{
			stateMachine.setRequestReconfig(requestReconfig);
			setRunningRequest(RequestType.RECONFIG);
			try
			{
				stateMachine.eventReconfig();
			} catch (TimException te)
			{
				failRunningRequest(te);
			} catch (Exception e)
			{
				TimException te = new TimException(ResultCode.SIXML_GENERAL_ERROR);
				failRunningRequest(te);
			}
		}
		logger.exiting(CLASS_NAME, "reconfigAsync");
	}

	/**
	 * Additional version of the reconfigAsync method.
	 *
	 * @param reconfigParameters
	 * @throws TimException
	 */
	@Override
	public void reconfigAsync(ReconfigParameters reconfigParameters) throws TimException
	{
		// Asynchronous reconfig with converted parameters.
		logger.entering(CLASS_NAME, "reconfigAsync");
		if (!hasAdminFunction(AdminFunctions.RECONFIG))
		{
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		Request_Reconfig requestReconfig = new Request_Reconfig();
		requestReconfig.setReconfigParameters(ConvertTimApi2SIXml.convertReconfigParameters(reconfigParameters));
		synchronized (stateMachine)
		{
			stateMachine.setRequestReconfig(requestReconfig);
			setRunningRequest(RequestType.RECONFIG);
			try
			{
				stateMachine.eventReconfig();
			} catch (TimException te)
			{
				failRunningRequest(te);
			} catch (Exception e)
			{
				TimException te = new TimException(ResultCode.SIXML_GENERAL_ERROR);
				failRunningRequest(te);
			}
		}
		logger.exiting(CLASS_NAME, "reconfigAsync");
	}

	/**
	 * Tries to abort a card payment interrupted due to some device failure.
	 *
	 * @return a PrintData instance
	 * @throws TimException
	 */
	@Override
	public PrintData rollback() throws TimException
	{
		// Rollback carries only filtered accessibility options and returns the PrintData the
		// listener stored.
		logger.entering(CLASS_NAME, "rollback");
		if (!hasFinancialFunction(FinancialTransactions.ROLLBACK))
		{
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		Terminal terminal = getTerminal();
		Request_Rollback requestRollback = new Request_Rollback();
		// Filtering can throw API_DISABLED_FEATURE before the lock is taken.
		requestRollback.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(terminal.getAccessibilityOptionList(), "rollback()")));
		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.ROLLBACK);
			stateMachine.setRequestRollback(requestRollback);
			setRunningRequest(RequestType.ROLLBACK);
			try
			{
				stateMachine.eventRollback();
			} catch (TimException te)
			{
				failRunningRequest(te);
				throw te;
			} catch (Exception e)
			{
				TimException te = new TimException(ResultCode.SIXML_GENERAL_ERROR);
				failRunningRequest(te);
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "rollback");
		return synchronousRequest.getLastRollbackResponse();
	}

	/**
	 * Asynchronous version of the rollback method.
	 *
	 * @throws TimException
	 */
	@Override
	public void rollbackAsync() throws TimException
	{
		// Asynchronous rollback; start failures reach listeners.
		logger.entering(CLASS_NAME, "rollbackAsync");
		if (!hasFinancialFunction(FinancialTransactions.ROLLBACK))
		{
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		Terminal terminal = getTerminal();
		Request_Rollback requestRollback = new Request_Rollback();
		requestRollback.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(terminal.getAccessibilityOptionList(), "rollbackAsync()")));
		synchronized (stateMachine)
		{
			stateMachine.setRequestRollback(requestRollback);
			setRunningRequest(RequestType.ROLLBACK);
			try
			{
				stateMachine.eventRollback();
			} catch (TimException te)
			{
				failRunningRequest(te);
			} catch (Exception e)
			{
				TimException te = new TimException(ResultCode.SIXML_GENERAL_ERROR);
				failRunningRequest(te);
			}
		}
		logger.exiting(CLASS_NAME, "rollbackAsync");
	}

	/**
	 * Requests a software update of the terminal.
	 *
	 * @return a UpdateStatus instance
	 * @throws TimException
	 */
	@Override
	public UpdateStatus softwareUpdate() throws TimException
	{
		// Software update takes no request object and returns the UpdateStatus the listener
		// stored.
		logger.entering(CLASS_NAME, "softwareUpdate");
		if (!hasAdminFunction(AdminFunctions.SOFTWARE_UPDATE))
		{
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.SOFTWARE_UPDATE);
			setRunningRequest(RequestType.SOFTWARE_UPDATE);
			try
			{
				stateMachine.eventSoftwareUpdate();
			} catch (TimException te)
			{
				failRunningRequest(te);
				throw te;
			} catch (Exception e)
			{
				TimException te = new TimException(ResultCode.SIXML_GENERAL_ERROR);
				failRunningRequest(te);
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "softwareUpdate");
		return synchronousRequest.getLastSoftwareUpdateResponse();
	}

	/**
	 * Asynchronous version of the softwareUpdate method.
	 *
	 * @throws TimException
	 */
	@Override
	public void softwareUpdateAsync() throws TimException
	{
		// Asynchronous software update.
		logger.entering(CLASS_NAME, "softwareUpdateAsync");
		if (!hasAdminFunction(AdminFunctions.SOFTWARE_UPDATE))
		{
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.SOFTWARE_UPDATE);
			try
			{
				stateMachine.eventSoftwareUpdate();
			} catch (TimException te)
			{
				failRunningRequest(te);
			} catch (Exception e)
			{
				TimException te = new TimException(ResultCode.SIXML_GENERAL_ERROR);
				failRunningRequest(te);
			}
		}
		logger.exiting(CLASS_NAME, "softwareUpdateAsync");
	}

	/**
	 * Called to get the identification data of the terminal.
	 *
	 * @return a SystemInformationResponse instance
	 * @throws TimException
	 */
	@Override
	public SystemInformationResponse systemInformation() throws TimException
	{
		// System information is gated by its status function and returns the
		// SystemInformationResponse the listener stored.
		logger.entering(CLASS_NAME, "systemInformation");
		if (!hasStatusFunction(StatusFunctions.SYSTEM_INFORMATION))
		{
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.SYSTEM_INFORMATION);
			setRunningRequest(RequestType.SYSTEM_INFORMATION);
			try
			{
				stateMachine.eventSystemInformation();
			} catch (TimException te)
			{
				failRunningRequest(te);
				throw te;
			} catch (Exception e)
			{
				TimException te = new TimException(ResultCode.SIXML_GENERAL_ERROR);
				failRunningRequest(te);
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "systemInformation");
		return synchronousRequest.getLastSystemInformationResponse();
	}

	/**
	 * Asynchronous version of the systemInformation method.
	 *
	 * @throws TimException
	 */
	@Override
	public void systemInformationAsync() throws TimException
	{
		// Asynchronous system information request.
		logger.entering(CLASS_NAME, "systemInformationAsync");
		if (!hasStatusFunction(StatusFunctions.SYSTEM_INFORMATION))
		{
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.SYSTEM_INFORMATION);
			try
			{
				stateMachine.eventSystemInformation();
			} catch (TimException te)
			{
				failRunningRequest(te);
			} catch (Exception e)
			{
				TimException te = new TimException(ResultCode.SIXML_GENERAL_ERROR);
				failRunningRequest(te);
			}
		}
		logger.exiting(CLASS_NAME, "systemInformationAsync");
	}

	/**
	 * General transaction request for all transactions with two request parameters.
	 *
	 * @param transactionType the type of transaction
	 * @param amount The amount of the transaction to be processed.
	 * @return a TransactionResponse instance
	 * @throws TimException
	 */
	@Override
	public TransactionResponse transaction(TransactionType transactionType, Amount amount) throws TimException
	{
		// Builds a TransactionRequest from the amount and the terminal's current state, namely
		// merchant options, customer data, user id, transaction data and filtered accessibility
		// options, converts it to a SIXml message for the active guides and runs it synchronously.
		logger.entering(CLASS_NAME, "transaction(TransactionType,Amount)", new Object[]
				{transactionType, amount});
		// The pending check runs before the type check, so a busy backend reports REQUEST_PENDING
		// even for a disallowed type.
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		checkTransactionTypeAllowed(transactionType);
		Terminal terminal = getTerminal();

		TransactionRequest transactionRequest = new TransactionRequest();
		transactionRequest.setAmount(amount);
		if (!terminal.getMerchantOptions().isEmpty())
		{
			// A new list is built from the terminal's merchant options, so later changes to the
			// terminal's list do not alter this request; the option objects themselves are shared.
			transactionRequest.setMerchantOptions(new ArrayList<>(terminal.getMerchantOptions()));
		}
		if (!terminal.getCustomerData().isEmpty())
		{
			// Customer data is copied into a new map for the same reason; empty data leaves the
			// field unset.
			transactionRequest.setCustomerData(new HashMap<>(terminal.getCustomerData()));
		}
		transactionRequest.setUserId((long) terminal.getUserId());
		transactionRequest.setTransactionData(terminal.getTransactionData());
		// The filtered list replaces the terminal's list in the request and may be null.
		transactionRequest.setAccessibilityOptionList(handleAccessibilityOptionList(terminal.getAccessibilityOptionList(), "transaction(TransactionType,Amount)"));

		// Conversion receives the terminal, the request, the type and the active guide set, and
		// runs before the lock.
		SixmlMessage requestMesssage = ConvertTimApi2SIXml.convertTransactionRequest(getTerminal(), transactionRequest, transactionType, getTerminal().getSettings().getGuides());
		synchronized (stateMachine)
		{
			// The transaction type is recorded first so isPendingRequestAllowed checks the right
			// function while this request is pending.
			setFailTransactionType(transactionType);
			synchronousRequest.prepareWait(RequestType.TRANSACTION);
			stateMachine.setRequestTransaction(requestMesssage);
			setRunningRequest(RequestType.TRANSACTION);
			try
			{
				stateMachine.eventTransaction();
			} catch (TimException te)
			{
				failRunningRequest(te);
				throw te;
			} catch (Exception e)
			{
				TimException te = new TimException(ResultCode.SIXML_GENERAL_ERROR);
				failRunningRequest(te);
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "transaction(TransactionType,Amount)");
		// All transaction variants return the same listener slot, the last TransactionResponse.
		return synchronousRequest.getLastTransactionResponse();
	}

  /**
   * This method requests a transaction and waits until it is completed.
   * 
   * @param transactionType
   *          The {@link TransactionType} that should be performed
   * @param transactionRequest
   *          A {@link TransactionRequest} request holding all necessary data.
   * 
   * @return A {@link TransactionResponse} holding the result of the transaction and all transaction related data
   * received from the server
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public TransactionResponse transaction(TransactionType transactionType, TransactionRequest transactionRequest)
      throws TimException {
    // Runs a transaction from a caller-built TransactionRequest instead of the terminal's state.
    logger.entering(CLASS_NAME, "transaction(TransactionType,TransactionRequest)", new Object[] { transactionType, transactionRequest });
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    // The caller's request object is modified: its accessibility list is replaced with the
    // filtered result, which may be null. This runs before the type check, so API_DISABLED_FEATURE
    // can be raised ahead of API_FUNCTION_DISALLOWED.
    transactionRequest.setAccessibilityOptionList(handleAccessibilityOptionList(transactionRequest.getAccessibilityOptionList(),
        "transaction(TransactionType,TransactionRequest)"));
    checkTransactionTypeAllowed(transactionType);
    SixmlMessage requestTransaction =
        ConvertTimApi2SIXml.convertTransactionRequest(getTerminal(), transactionRequest, transactionType, getTerminal().getSettings()
            .getGuides());
    synchronized (stateMachine) {
      // Type recorded before the running request for isPendingRequestAllowed.
      setFailTransactionType(transactionType);
      synchronousRequest.prepareWait(RequestType.TRANSACTION);
      stateMachine.setRequestTransaction(requestTransaction);
      setRunningRequest(RequestType.TRANSACTION);
      try {
        stateMachine.eventTransaction();
      } catch (TimException tde) {
        failRunningRequest(tde);
        throw tde;
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
        throw e;
      }
    }
    synchronousRequest.waitForRequestCompleted();
    if (synchronousRequest.getLastException() != null) {
      throw synchronousRequest.getLastException();
    }
    logger.exiting(CLASS_NAME, "transaction(TransactionType,TransactionRequest)");
    return synchronousRequest.getLastTransactionResponse();
  }

  /**
   * This method requests an asynchronous transaction.
   * 
   * @param transactionType
   *          The {@link TransactionType} that should be performed
   * @param amount
   *          The {@link Amount} that should be requested.
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public void transactionAsync(TransactionType transactionType, Amount amount) throws TimException {
    // Asynchronous version of transaction(TransactionType, Amount); it builds the request the same
    // way but skips prepareWait.
    logger.entering(CLASS_NAME, "transactionAsync(TransactionType,Amount)", new Object[] { transactionType, amount });
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    checkTransactionTypeAllowed(transactionType);
    Terminal terminal = getTerminal();
    TransactionRequest transactionRequest = new TransactionRequest();
    transactionRequest.setAmount(amount);
    // Merchant options and customer data are again copied into fresh collections when present.
    if (!terminal.getMerchantOptions().isEmpty()) {
      transactionRequest.setMerchantOptions(new ArrayList<>(terminal.getMerchantOptions()));
    }
    if (!terminal.getCustomerData().isEmpty()) {
      transactionRequest.setCustomerData(new HashMap<>(terminal.getCustomerData()));
    }
    transactionRequest.setUserId((long) terminal.getUserId());
    transactionRequest.setTransactionData(terminal.getTransactionData());
    transactionRequest.setAccessibilityOptionList(handleAccessibilityOptionList(terminal.getAccessibilityOptionList(),
        "transactionAsync(TransactionType,Amount)"));

    SixmlMessage requestTransaction =
        ConvertTimApi2SIXml.convertTransactionRequest(getTerminal(), transactionRequest, transactionType, getTerminal().getSettings()
            .getGuides());
    synchronized (stateMachine) {
      setFailTransactionType(transactionType);
      stateMachine.setRequestTransaction(requestTransaction);
      setRunningRequest(RequestType.TRANSACTION);
      try {
        // Start failures become listener callbacks.
        stateMachine.eventTransaction();
      } catch (TimException tde) {
        failRunningRequest(tde);
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
      }
    }
    logger.exiting(CLASS_NAME, "transactionAsync(TransactionType,Amount)");
  }

  /**
   * This method requests an asynchronous transaction.
   * 
   * @param transactionType
   *          The {@link TransactionType} that should be performed
   * @param transactionRequest
   *          A {@link TransactionRequest} request holding all necessary data.
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public void transactionAsync(TransactionType transactionType, TransactionRequest transactionRequest) throws TimException {
    // Asynchronous version taking a caller-built request; the caller's accessibility list is
    // replaced as in the synchronous form.
    logger.entering(CLASS_NAME, "transactionAsync(TransactionType,TransactionRequest)", new Object[] { transactionType, transactionRequest });
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    transactionRequest.setAccessibilityOptionList(handleAccessibilityOptionList(transactionRequest.getAccessibilityOptionList(),
        "transactionAsync(TransactionType,TransactionRequest)"));
    checkTransactionTypeAllowed(transactionType);
    SixmlMessage requestTransaction =
        ConvertTimApi2SIXml.convertTransactionRequest(getTerminal(), transactionRequest, transactionType, getTerminal().getSettings()
            .getGuides());
    synchronized (stateMachine) {
      setFailTransactionType(transactionType);
      stateMachine.setRequestTransaction(requestTransaction);
      setRunningRequest(RequestType.TRANSACTION);
      try {
        stateMachine.eventTransaction();
      } catch (TimException tde) {
        failRunningRequest(tde);
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
      }
    }
    logger.exiting(CLASS_NAME, "transactionAsync(TransactionType,TransactionRequest)");
  }

  /**
   * This method performs a tip transaction.
   * 
   * @param transactionType
   *          The {@link TransactionType} that should be performed
   * @param amount
   *          The {@link Amount} that should be requested.
   * @param amountTip
   *          The tip amount {@link Amount}
   * @return A {@link TransactionResponse} holding the result of the transaction and all transaction related data
   *         received from the server
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public TransactionResponse transactionTip(TransactionType transactionType, Amount amount, Amount amountTip) throws TimException {
    // Tip transaction: needs the gastro guide, the function for the type and a tip permission in
    // the terminal settings; the tip amount is carried beside the main amount.
    logger.entering(CLASS_NAME, "transactionTip(TransactionType,Amount,Amount)", new Object[] { transactionType, amount, amountTip });
    if (!hasGuide(Guides.GASTRO)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    checkTransactionTypeAllowed(transactionType);
    Terminal terminal = getTerminal();
    // Tip permission comes from settings and is checked after the type check; example: with gastro
    // active and PURCHASE allowed but tips disabled, the call ends here with
    // API_FUNCTION_DISALLOWED.
    if (!terminal.getSettings().isTipAllowed()) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    TransactionRequest transactionRequest = new TransactionRequest();
    transactionRequest.setAmount(amount);
    // Set unconditionally, so a null tip amount is passed on to the conversion as null.
    transactionRequest.setAmountTip(amountTip);
    if (!terminal.getMerchantOptions().isEmpty()) {
      transactionRequest.setMerchantOptions(new ArrayList<>(terminal.getMerchantOptions()));
    }
    if (!terminal.getCustomerData().isEmpty()) {
      transactionRequest.setCustomerData(new HashMap<>(terminal.getCustomerData()));
    }
    transactionRequest.setUserId((long) terminal.getUserId());
    transactionRequest.setTransactionData(terminal.getTransactionData());
    transactionRequest.setAccessibilityOptionList(handleAccessibilityOptionList(terminal.getAccessibilityOptionList(),
        "transactionTip(TransactionType,Amount,TipAmount)"));
    SixmlMessage requestTransaction =
        ConvertTimApi2SIXml.convertTransactionRequest(getTerminal(), transactionRequest, transactionType, getTerminal().getSettings()
            .getGuides());
    synchronized (stateMachine) {
      setFailTransactionType(transactionType);
      synchronousRequest.prepareWait(RequestType.TRANSACTION);
      stateMachine.setRequestTransaction(requestTransaction);
      setRunningRequest(RequestType.TRANSACTION);
      try {
        stateMachine.eventTransaction();
      } catch (TimException tde) {
        failRunningRequest(tde);
        throw tde;
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
        throw e;
      }
    }
    synchronousRequest.waitForRequestCompleted();
    if (synchronousRequest.getLastException() != null) {
      throw synchronousRequest.getLastException();
    }
    logger.exiting(CLASS_NAME, "transactionTip(TransactionType,Amount,Amount)");
    return synchronousRequest.getLastTransactionResponse();
  }

  /**
   * This method requests an asynchronous tip transaction.
   * 
   * @param transactionType
   *          The {@link TransactionType} that should be performed
   * @param amount
   *          The {@link Amount} that should be requested.
   * @param amountTip
   *          The tip amount {@link Amount}
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public void transactionTipAsync(TransactionType transactionType, Amount amount, Amount amountTip) throws TimException {
    // Asynchronous tip transaction with the same three gates.
    logger.entering(CLASS_NAME, "transactionTipAsync(TransactionType,Amount,Amount)", new Object[] { transactionType, amount });
    if (!hasGuide(Guides.GASTRO)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    checkTransactionTypeAllowed(transactionType);
    Terminal terminal = getTerminal();
    // Same settings gate as the synchronous form.
    if (!terminal.getSettings().isTipAllowed()) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    TransactionRequest transactionRequest = new TransactionRequest();
    transactionRequest.setAmount(amount);
    transactionRequest.setAmountTip(amountTip);
    if (!terminal.getMerchantOptions().isEmpty()) {
      transactionRequest.setMerchantOptions(new ArrayList<>(terminal.getMerchantOptions()));
    }
    if (!terminal.getCustomerData().isEmpty()) {
      transactionRequest.setCustomerData(new HashMap<>(terminal.getCustomerData()));
    }
    transactionRequest.setUserId((long) terminal.getUserId());
    transactionRequest.setTransactionData(terminal.getTransactionData());
    transactionRequest.setAccessibilityOptionList(handleAccessibilityOptionList(terminal.getAccessibilityOptionList(),
        "transactionTip(TransactionType,Amount,TipAmount)"));

    SixmlMessage requestTransaction =
        ConvertTimApi2SIXml.convertTransactionRequest(getTerminal(), transactionRequest, transactionType, getTerminal().getSettings()
            .getGuides());
    synchronized (stateMachine) {
      setFailTransactionType(transactionType);
      stateMachine.setRequestTransaction(requestTransaction);
      setRunningRequest(RequestType.TRANSACTION);
      try {
        stateMachine.eventTransaction();
      } catch (TimException tde) {
        failRunningRequest(tde);
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
      }
    }
    logger.exiting(CLASS_NAME, "transactionTipAsync(TransactionType,Amount,Amount)");
  }

  /**
   * This method performs a cash-back transaction.
   * 
   * @param transactionType
   *          The {@link TransactionType} that should be performed
   * @param amount
   *          The {@link Amount} that should be requested.
   * @param amountOther
   *          The amount of cashback {@link Amount}
   * @return A {@link TransactionResponse} holding the result of the transaction and all transaction related data
   *         received from the server
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public TransactionResponse transactionCashback(TransactionType transactionType, Amount amount, Amount amountOther) throws TimException {
    // Cashback transaction: needs the advanced retail guide, and amountOther carries the cashback
    // part next to the main amount.
    logger.entering(CLASS_NAME, "transactionCashback(TransactionType,Amount,Amount)", new Object[] { transactionType, amount, amountOther });
    if (!hasGuide(Guides.ADVANCED_RETAIL)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    checkTransactionTypeAllowed(transactionType);
    Terminal terminal = getTerminal();
    TransactionRequest transactionRequest = new TransactionRequest();
    transactionRequest.setAmount(amount);
    // The cashback amount is set as given, before the terminal data is copied in.
    transactionRequest.setAmountOther(amountOther);
    if (!terminal.getMerchantOptions().isEmpty()) {
      transactionRequest.setMerchantOptions(new ArrayList<>(terminal.getMerchantOptions()));
    }
    if (!terminal.getCustomerData().isEmpty()) {
      transactionRequest.setCustomerData(new HashMap<>(terminal.getCustomerData()));
    }
    transactionRequest.setUserId((long) terminal.getUserId());
    transactionRequest.setTransactionData(terminal.getTransactionData());
    transactionRequest.setAccessibilityOptionList(handleAccessibilityOptionList(terminal.getAccessibilityOptionList(),
        "transactionCashback(TransactionType,Amount,AmountOther)"));

    SixmlMessage requestTransaction =
        ConvertTimApi2SIXml.convertTransactionRequest(getTerminal(), transactionRequest, transactionType, getTerminal().getSettings()
            .getGuides());
    synchronized (stateMachine) {
      setFailTransactionType(transactionType);
      synchronousRequest.prepareWait(RequestType.TRANSACTION);
      stateMachine.setRequestTransaction(requestTransaction);
      setRunningRequest(RequestType.TRANSACTION);
      try {
        stateMachine.eventTransaction();
      } catch (TimException tde) {
        failRunningRequest(tde);
        throw tde;
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
        throw e;
      }
    }
    synchronousRequest.waitForRequestCompleted();
    if (synchronousRequest.getLastException() != null) {
      throw synchronousRequest.getLastException();
    }
    logger.exiting(CLASS_NAME, "transactionCashback(TransactionType,Amount,Amount)");
    return synchronousRequest.getLastTransactionResponse();
  }

  /**
   * This method performs an asynchronous cash-back transaction.
   * 
   * @param transactionType
   *          The {@link TransactionType} that should be performed
   * @param amount
   *          The {@link Amount} that should be requested.
   * @param amountOther
   *          The amount of cashback {@link Amount}
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public void transactionCashbackAsync(TransactionType transactionType, Amount amount, Amount amountOther) throws TimException {
    // Asynchronous cashback with the same guide and type checks.
    logger.entering(CLASS_NAME, "transactionCashbackAsync(TransactionType,Amount,Amount)", new Object[] { transactionType, amount, amountOther });
    if (!hasGuide(Guides.ADVANCED_RETAIL)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    checkTransactionTypeAllowed(transactionType);
    Terminal terminal = getTerminal();
    TransactionRequest transactionRequest = new TransactionRequest();
    transactionRequest.setAmount(amount);
    transactionRequest.setAmountOther(amountOther);
    if (!terminal.getMerchantOptions().isEmpty()) {
      transactionRequest.setMerchantOptions(new ArrayList<>(terminal.getMerchantOptions()));
    }
    if (!terminal.getCustomerData().isEmpty()) {
      transactionRequest.setCustomerData(new HashMap<>(terminal.getCustomerData()));
    }
    transactionRequest.setUserId((long) terminal.getUserId());
    transactionRequest.setTransactionData(terminal.getTransactionData());
    transactionRequest.setAccessibilityOptionList(handleAccessibilityOptionList(terminal.getAccessibilityOptionList(),
        "transactionCashbackAsync(TransactionType,Amount,AmountOther)"));

    SixmlMessage requestTransaction =
        ConvertTimApi2SIXml.convertTransactionRequest(getTerminal(), transactionRequest, transactionType, getTerminal().getSettings()
            .getGuides());
    synchronized (stateMachine) {
      setFailTransactionType(transactionType);
      stateMachine.setRequestTransaction(requestTransaction);
      setRunningRequest(RequestType.TRANSACTION);
      try {
        stateMachine.eventTransaction();
      } catch (TimException tde) {
        failRunningRequest(tde);
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
      }
    }
    logger.exiting(CLASS_NAME, "transactionCashbackAsync(TransactionType,Amount,Amount)");
  }

  /**
   * This method performs a client-identification.
   * 
   * @return A {@link ClientIdentificationResponse} holding the result and all data received from the server
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public ClientIdentificationResponse clientIdentification() throws TimException {
    // Client identification needs both the banking guide and the CLIENT_IDENTIFICATION function;
    // the request carries only filtered accessibility options.
    logger.entering(CLASS_NAME, "clientIdentification()");
    if (!hasGuide(Guides.BANKING)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (!hasNonFinancialFunction(NonFinancialTransactions.CLIENT_IDENTIFICATION)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    Request_ClientIdentification requestClientIdentification = new Request_ClientIdentification();
    requestClientIdentification.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(
        getTerminal().getAccessibilityOptionList(), "clientIdentification()")));
    synchronized (stateMachine) {
      synchronousRequest.prepareWait(RequestType.CLIENT_IDENTIFICATION);
      stateMachine.setRequestClientIdentification(requestClientIdentification);
      setRunningRequest(RequestType.CLIENT_IDENTIFICATION);
      try {
        stateMachine.eventClientIdentification();
      } catch (TimException tde) {
        failRunningRequest(tde);
        throw tde;
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
        throw e;
      }
    }
    synchronousRequest.waitForRequestCompleted();
    if (synchronousRequest.getLastException() != null) {
      throw synchronousRequest.getLastException();
    }
    logger.exiting(CLASS_NAME, "clientIdentification()");
    // Returns the ClientIdentificationResponse the listener stored.
    return synchronousRequest.getLastClientIdentificationResponse();
  }

  /**
   * This method performs an asynchronous client-identification.
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public void clientIdentificationAsync() throws TimException {
    // Asynchronous client identification.
    logger.entering(CLASS_NAME, "clientIdentificationAsync");
    if (!hasGuide(Guides.BANKING)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (!hasNonFinancialFunction(NonFinancialTransactions.CLIENT_IDENTIFICATION)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    Request_ClientIdentification requestClientIdentification = new Request_ClientIdentification();
    requestClientIdentification.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(
        getTerminal().getAccessibilityOptionList(), "clientIdentificationAsync()")));
    synchronized (stateMachine) {
      stateMachine.setRequestClientIdentification(requestClientIdentification);
      setRunningRequest(RequestType.CLIENT_IDENTIFICATION);
      try {
        stateMachine.eventClientIdentification();
      } catch (TimException tde) {
        failRunningRequest(tde);
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
      }
    }
    logger.exiting(CLASS_NAME, "clientIdentificationAsync");
  }

  /**
   * This method closes the reader.
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public void closeReader() throws TimException {
    // Close reader needs the unattended guide and the CLOSE_READER admin function, takes no
    // request object, and returns nothing after the wait.
    logger.entering(CLASS_NAME, "closeReader");
    if (!hasGuide(Guides.UNATTENDED)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (!hasAdminFunction(AdminFunctions.CLOSE_READER)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    synchronized (stateMachine) {
      synchronousRequest.prepareWait(RequestType.CLOSE_READER);
      setRunningRequest(RequestType.CLOSE_READER);
      try {
        stateMachine.eventCloseReader();
      } catch (TimException tde) {
        failRunningRequest(tde);
        throw tde;
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
        throw e;
      }
    }
    synchronousRequest.waitForRequestCompleted();
    if (synchronousRequest.getLastException() != null) {
      throw synchronousRequest.getLastException();
    }
    logger.exiting(CLASS_NAME, "closeReader");
  }

  /**
   * This method performs an asynchronous close reader.
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public void closeReaderAsync() throws TimException {
    // Asynchronous close reader; start failures go to listeners.
    logger.entering(CLASS_NAME, "closeReaderAsync");
    if (!hasGuide(Guides.UNATTENDED)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (!hasAdminFunction(AdminFunctions.CLOSE_READER)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    synchronized (stateMachine) {
      setRunningRequest(RequestType.CLOSE_READER);
      try {
        stateMachine.eventCloseReader();
      } catch (TimException tde) {
        failRunningRequest(tde);
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
      }
    }
    logger.exiting(CLASS_NAME, "closeReaderAsync");
  }

  /**
   * This method opens the reader.
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public void openReader() throws TimException {
    // Open reader mirrors closeReader with the OPEN_READER admin function.
    logger.entering(CLASS_NAME, "openReader");
    if (!hasGuide(Guides.UNATTENDED)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (!hasAdminFunction(AdminFunctions.OPEN_READER)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    synchronized (stateMachine) {
      synchronousRequest.prepareWait(RequestType.OPEN_READER);
      setRunningRequest(RequestType.OPEN_READER);
      try {
        stateMachine.eventOpenReader();
      } catch (TimException tde) {
        failRunningRequest(tde);
        throw tde;
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
        throw e;
      }
    }
    synchronousRequest.waitForRequestCompleted();
    if (synchronousRequest.getLastException() != null) {
      throw synchronousRequest.getLastException();
    }
    logger.exiting(CLASS_NAME, "openReader");
  }

	/**
	 * Asynchronous open reader; the event is fired under the lock after the running request is
	 * recorded.
	 */
	@Override
	public void openReaderAsync() throws TimException
	{
		logger.entering(CLASS_NAME, "openReaderAsync");
		// Open the Reader
		// Guide			 	UA
		// Admin functions		x

		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.OPEN_READER))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.OPEN_READER);
			try
			{
				stateMachine.eventOpenReader();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "openReaderAsync");
	}

	/**
	 * Eject card runs synchronously under the unattended guide and returns nothing.
	 */
	@Override
	public void ejectCard() throws TimException
	{
		logger.entering(CLASS_NAME, "ejectCard");
		// Eject Card
		// Guide			 	UA
		// Admin functions		x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.EJECT_CARD))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.EJECT_CARD);
			setRunningRequest(RequestType.EJECT_CARD);
			try
			{
				stateMachine.eventEjectCard();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "ejectCard");
	}

	/**
	 * Asynchronous eject card.
	 */
	@Override
	public void ejectCardAsync() throws TimException
	{
		logger.entering(CLASS_NAME, "ejectCardAsync");
		// Eject Card
		// Guide			 	UA
		// Admin functions		x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.EJECT_CARD))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.EJECT_CARD);
			try
			{
				stateMachine.eventEjectCard();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "ejectCardAsync");
	}

	/**
	 * Opening the maintenance window is a synchronous admin request with no request object.
	 */
	@Override
	public void openMaintenanceWindow() throws TimException
	{
		logger.entering(CLASS_NAME, "openMaintenanceWindow");
		// Open Maintenance Window
		// Guide			 	UA
		// Admin functions		x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.OPEN_MAINTENANCE_WINDOW))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.OPEN_MAINTENANCE_WINDOW);
			setRunningRequest(RequestType.OPEN_MAINTENANCE_WINDOW);
			try
			{
				stateMachine.eventOpenMaintenanceWindow();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "openMaintenanceWindow");
	}

	/**
	 * Asynchronous open of the maintenance window.
	 */
	@Override
	public void openMaintenanceWindowAsync() throws TimException
	{
		logger.entering(CLASS_NAME, "openMaintenanceWindowAsync");
		// Open Maintenance Window
		// Guide			 	UA
		// Admin functions		x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.OPEN_MAINTENANCE_WINDOW))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.OPEN_MAINTENANCE_WINDOW);
			try
			{
				stateMachine.eventOpenMaintenanceWindow();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "openMaintenanceWindowAsync");
	}

	/**
	 * Closing the maintenance window is a synchronous admin request with no request object.
	 */
	@Override
	public void closeMaintenanceWindow() throws TimException
	{
		logger.entering(CLASS_NAME, "closeMaintenanceWindow");
		// Close Maintenance Window
		// Guide			 	UA
		// Admin functions		x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.CLOSE_MAINTENANCE_WINDOW))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.CLOSE_MAINTENANCE_WINDOW);
			setRunningRequest(RequestType.CLOSE_MAINTENANCE_WINDOW);
			try
			{
				stateMachine.eventCloseMaintenanceWindow();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "closeMaintenanceWindow");
	}

	/**
	 * Asynchronous close of the maintenance window.
	 */
	@Override
	public void closeMaintenanceWindowAsync() throws TimException
	{
		logger.entering(CLASS_NAME, "closeMaintenanceWindowAsync");
		// Close Maintenance Window
		// Guide			 	UA
		// Admin functions		x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.CLOSE_MAINTENANCE_WINDOW))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.CLOSE_MAINTENANCE_WINDOW);
			try
			{
				stateMachine.eventCloseMaintenanceWindow();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "closeMaintenanceWindowAsync");
	}

	/**
	 * Sent as a notification, so it skips the running-request check, records no running request
	 * and returns as soon as eventHoldCommit has fired.
	 */
	@Override
	public void holdCommit() throws TimException
	{
		logger.entering(CLASS_NAME, "holdCommit");
		// Hold Commit of a reservation
		// Guide			 	UA
		// Non-financial function	x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasNonFinancialFunction(NonFinancialTransactions.HOLD_COMMIT))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);

		Terminal terminal = this.getTerminal();
		Notification_HoldCommit notificationHoldCommit = new Notification_HoldCommit();

		//
		// AccessbilityOptionList into sixml
		//
		AccessibilityOptionList accessibilityOptionList = terminal.getAccessibilityOptionList();
		// Filtering can throw API_DISABLED_FEATURE or return null, in which case the notification
		// goes out without options.
		accessibilityOptionList = this.handleAccessibilityOptionList(accessibilityOptionList, "holdCommit()");
		// to Six Objects
		notificationHoldCommit.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(accessibilityOptionList));

		synchronized (stateMachine)
		{
			stateMachine.setNotificationHoldCommit(notificationHoldCommit);
			stateMachine.eventHoldCommit();
		}
		logger.exiting(CLASS_NAME, "holdCommit");
	}

	/**
	 * Service menu activation is a synchronous admin request under the unattended guide.
	 */
	@Override
	public void activateServiceMenu() throws TimException
	{
		logger.entering(CLASS_NAME, "activateServiceMenu");
		// Activate Service Menu
		// Guide			 	UA
		// Admin functions		x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.ACTIVATE_SERVICE_MENU))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.ACTIVATE_SERVICE_MENU);
			setRunningRequest(RequestType.ACTIVATE_SERVICE_MENU);
			try
			{
				stateMachine.eventActivateServiceMenu();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "activateServiceMenu");
	}

	/**
	 * Asynchronous service menu activation.
	 */
	@Override
	public void activateServiceMenuAsync() throws TimException
	{
		logger.entering(CLASS_NAME, "activateServiceMenuAsync");
		// Activate Service Menu
		// Guide			 	UA
		// Admin functions		x
		if (!hasGuide(Guides.UNATTENDED))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.ACTIVATE_SERVICE_MENU))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.ACTIVATE_SERVICE_MENU);
			try
			{
				stateMachine.eventActivateServiceMenu();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "activateServiceMenuAsync");
	}

	/**
	 * Amount adjustment is a notification fired under the lock without running-request
	 * bookkeeping; the amount and filtered accessibility options are its only content.
	 */
	@Override
	public void amtAdjustment(Amount amount) throws TimException
	{
		logger.entering(CLASS_NAME, "amtAdjust");
		// Amount adjustment
		// Transaction			FT
		// Guide			 	UA / VA
		// Financial function	x

		if (!hasGuide(Guides.UNATTENDED) && !hasGuide(Guides.VALUE_ADDED_SERVICES))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		// Either the unattended or the value added services guide satisfies the guide check before
		// this function check.
		if (!hasFinancialFunction(FinancialTransactions.AMT_ADJUSTMENT))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);

		Terminal terminal = this.getTerminal();
		Notification_AmtAdjustment notificationAmtAdjustment = new Notification_AmtAdjustment();

		// set amount
		notificationAmtAdjustment.setAmount(ConvertTimApi2SIXml.convertAmount(amount));

		//
		// AccessbilityOptionList into sixml
		//
		AccessibilityOptionList accessibilityOptionList = terminal.getAccessibilityOptionList();
		accessibilityOptionList = this.handleAccessibilityOptionList(accessibilityOptionList, "amtAdjust(amount)");
		// to Six Objects
		notificationAmtAdjustment.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(accessibilityOptionList));

		synchronized (stateMachine)
		{
			stateMachine.setNotificationAmtAdjustment(notificationAmtAdjustment);
			stateMachine.eventAmtAdjustment();
		}
		logger.exiting(CLASS_NAME, "amtAdjust");
	}

	/**
	 * Extended adjustment adds discount, coupons and loyalty information only when each argument
	 * is non-null; this overload attaches no accessibility options.
	 */
	@Override
	public void amtAdjustment(Amount amount, AmountDiscount amountDiscount,
							  List<LoyaltyCoupon> loyaltyCouponList, List<LoyaltyInformation> loyaltyInformationList) throws TimException
	{
		logger.entering(CLASS_NAME, "amtAdjust2");
		// Amount adjustment
		// Transaction			FT
		// Guide			 	UA / VA
		// Financial function	x

		if (!hasGuide(Guides.UNATTENDED) && !hasGuide(Guides.VALUE_ADDED_SERVICES))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasFinancialFunction(FinancialTransactions.AMT_ADJUSTMENT))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);

		Notification_AmtAdjustment notificationAmtAdjustment = new Notification_AmtAdjustment();
		// set amount
		notificationAmtAdjustment.setAmount(ConvertTimApi2SIXml.convertAmount(amount));
		// set AmountDiscount
		if (amountDiscount != null)
			notificationAmtAdjustment.setAmountDiscount(ConvertTimApi2SIXml.convertAmountDiscount(amountDiscount));
		// set LoyaltyCouponList
		if (loyaltyCouponList != null)
			notificationAmtAdjustment.setLoyaltyCouponList(ConvertTimApi2SIXml.convertLoyaltyCouponList(loyaltyCouponList));
		// set LoyaltyInformationList
		if (loyaltyInformationList != null)
			notificationAmtAdjustment.setLoyaltyInformationList(ConvertTimApi2SIXml.convertLoyaltyInformationList(loyaltyInformationList));

		synchronized (stateMachine)
		{
			// Replaces the notification held by the state machine before firing, as the
			// single-amount overload does.
			stateMachine.setNotificationAmtAdjustment(notificationAmtAdjustment);
			stateMachine.eventAmtAdjustment();
		}
		logger.exiting(CLASS_NAME, "amtAdjust2");
	}

	/**
	 * Language change is a notification gated only by the CHANGE_LANGUAGE status function; the
	 * string is passed through unchanged.
	 */
	@Override
	public void changeLanguageForRequest(String language) throws TimException
	{
		logger.entering(CLASS_NAME, "changeLanguageForRequest");
		// Change language for the request (for multi-language support)
		// Guide			 	-
		// Status function		x

		if (!hasStatusFunction(StatusFunctions.CHANGE_LANGUAGE))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);

		Notification_ChangeLanguage notification = new Notification_ChangeLanguage();
		// set language
		notification.setLanguage(language);

		synchronized (stateMachine)
		{
			stateMachine.setNotificationChangeLanguage(notification);
			stateMachine.eventChangeLanguage();
		}
		logger.exiting(CLASS_NAME, "changeLanguageForRequest");
	}

	/**
	 * Opens dialog mode synchronously under the dialog guide and returns nothing.
	 */
	@Override
	public void openDialogMode(boolean silent) throws TimException
	{
		logger.entering(CLASS_NAME, "openDialogMode");
		// Open dialog mode
		// Guide			 	DA
		// Admin functions		x
		if (!hasGuide(Guides.DIALOG))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.OPEN_DIALOG_MODE))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		// create request
		setRunningRequest(RequestType.OPEN_DIALOG_MODE);
		Request_OpenDialogMode requestOpenDialogMode = new Request_OpenDialogMode();
		// The silent flag is set only when true; with false the field is left unset rather than
		// set to false.
		if (silent == true)
			requestOpenDialogMode.setSilentFlag(true);
		synchronousRequest.prepareWait(RequestType.OPEN_DIALOG_MODE);

		synchronized (stateMachine)
		{
			stateMachine.setRequestOpenDialogMode(requestOpenDialogMode);
			try
			{
				stateMachine.eventOpenDialogMode();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "openDialogMode");
	}

	/**
	 * Asynchronous dialog mode opening with the same silent-flag handling.
	 */
	@Override
	public void openDialogModeAsync(boolean silent) throws TimException
	{
		logger.entering(CLASS_NAME, "openDialogModeAsync");
		// Open dialog mode
		// Guide			 	DA
		// Admin functions		x
		if (!hasGuide(Guides.DIALOG))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.OPEN_DIALOG_MODE))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		// create request
		setRunningRequest(RequestType.OPEN_DIALOG_MODE);
		Request_OpenDialogMode requestOpenDialogMode = new Request_OpenDialogMode();
		if (silent == true)
			requestOpenDialogMode.setSilentFlag(true);

		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.OPEN_DIALOG_MODE);
			stateMachine.setRequestOpenDialogMode(requestOpenDialogMode);
			try
			{
				stateMachine.eventOpenDialogMode();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "openDialogModeAsync");
	}

	/**
	 * Close dialog mode is a synchronous admin request with no request object.
	 */
	@Override
	public void closeDialogMode() throws TimException
	{
		logger.entering(CLASS_NAME, "closeDialogMode");
		// Close dialog mode
		// Guide			 	DA
		// Admin functions		x
		if (!hasGuide(Guides.DIALOG))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.CLOSE_DIALOG_MODE))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.CLOSE_DIALOG_MODE);
			setRunningRequest(RequestType.CLOSE_DIALOG_MODE);
			try
			{
				stateMachine.eventCloseDialogMode();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "closeDialogMode");
	}

	/**
	 * Asynchronous close of dialog mode.
	 */
	@Override
	public void closeDialogModeAsync() throws TimException
	{
		logger.entering(CLASS_NAME, "closeDialogModeAsync");
		// Close dialog mode
		// Guide			 	DA
		// Admin functions		x
		if (!hasGuide(Guides.DIALOG))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (!hasAdminFunction(AdminFunctions.CLOSE_DIALOG_MODE))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);

		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.CLOSE_DIALOG_MODE);
			try
			{
				stateMachine.eventCloseDialogMode();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException (ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "closeDialogModeAsync");
	}

	/**
	 * Converts the capture request, derives the custom timeout from the parameter, and returns the
	 * ShowSignatureCaptureResponse recorded by the listener.
	 */
	@Override
	public ShowSignatureCaptureResponse showSignatureCapture(ShowSignatureCaptureRequest param) throws TimException {
		logger.entering(CLASS_NAME, "showSignatureCapture", param);

		if (!hasGuide(Guides.DIALOG))
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);

		if (!hasDialogFunction(DialogFunctions.SHOW_SIGNATURE_CAPTURE)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
			throw new TimException(ResultCode.REQUEST_PENDING);

		Request_ShowSignatureCapture request = ConvertTimApi2SIXml.convertRequestShowSignatureCapture(param);

		synchronized (stateMachine) {
			synchronousRequest.prepareWait(RequestType.SHOW_SIGNATURE_CAPTURE);
			// The timeout is written into the state machine before the request is stored and the
			// event fires.
			stateMachine.customRequestTimeout = ConvertTimApi2SIXml.customRequestTimeout(param);
			stateMachine.setRequestShowSignatureCapture(request);
			setRunningRequest(RequestType.SHOW_SIGNATURE_CAPTURE);

			try {
				stateMachine.eventShowSignatureCapture();
			} catch (TimException e) {
				failRunningRequest(e);
				throw e;
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
			throw synchronousRequest.getLastException();
		logger.exiting(CLASS_NAME, "showSignatureCapture");
		return synchronousRequest.getLastShowSignatureCaptureResponse();
	}

	/**
	 * Asynchronous signature capture; the timeout is set after the request is stored, still before
	 * the event.
	 */
	@Override
	public void showSignatureCaptureAsync(ShowSignatureCaptureRequest param) throws TimException {
		logger.entering(CLASS_NAME, "showSignatureCaptureAsync", param);

		if (!hasGuide(Guides.DIALOG))
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);

		if (!hasDialogFunction(DialogFunctions.SHOW_SIGNATURE_CAPTURE)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
			throw new TimException(ResultCode.REQUEST_PENDING);

		Request_ShowSignatureCapture request = ConvertTimApi2SIXml.convertRequestShowSignatureCapture(param);

		synchronized (stateMachine) {
			stateMachine.setRequestShowSignatureCapture(request);
			stateMachine.customRequestTimeout = ConvertTimApi2SIXml.customRequestTimeout(param);
			setRunningRequest(RequestType.SHOW_SIGNATURE_CAPTURE);

			try {
				stateMachine.eventShowSignatureCapture();
			} catch (TimException e) {
				failRunningRequest(e);
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}

		logger.exiting(CLASS_NAME, "showSignatureCaptureAsync");
	}

	/**
	 * Shows a dialog synchronously; the parameter feeds both the conversion and the custom
	 * timeout, and the ShowDialogResponse is returned after the wait.
	 */
	@Override
	public ShowDialogResponse showDialog(ShowDialogRequest param) throws TimException {
		logger.entering(CLASS_NAME, "showDialog", param);

		if (!hasGuide(Guides.DIALOG))
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);

		if (!hasDialogFunction(DialogFunctions.SHOW_DIALOG)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
			throw new TimException(ResultCode.REQUEST_PENDING);

		Request_ShowDialog request = ConvertTimApi2SIXml.convertRequestShowDialog(param);

		synchronized (stateMachine) {
			synchronousRequest.prepareWait(RequestType.SHOW_DIALOG);
			stateMachine.customRequestTimeout = ConvertTimApi2SIXml.customRequestTimeout(param);
			stateMachine.setRequestShowDialog(request);
			setRunningRequest(RequestType.SHOW_DIALOG);

			try {
				stateMachine.eventShowDialog();
			} catch (TimException e) {
				failRunningRequest(e);
				throw e;
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
			throw synchronousRequest.getLastException();
		logger.exiting(CLASS_NAME, "showDialog");
		return synchronousRequest.getLastShowDialogResponse();
	}

	/**
	 * Asynchronous dialog display with the same conversion and timeout.
	 */
	@Override
	public void showDialogAsync(ShowDialogRequest param) throws TimException {
		logger.entering(CLASS_NAME, "showDialogAsync", param);

		if (!hasGuide(Guides.DIALOG))
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);

		if (!hasDialogFunction(DialogFunctions.SHOW_DIALOG)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
			throw new TimException(ResultCode.REQUEST_PENDING);

		Request_ShowDialog request = ConvertTimApi2SIXml.convertRequestShowDialog(param);

		synchronized (stateMachine) {
			stateMachine.setRequestShowDialog(request);
			stateMachine.customRequestTimeout = ConvertTimApi2SIXml.customRequestTimeout(param);
			setRunningRequest(RequestType.SHOW_DIALOG);

			try {
				stateMachine.eventShowDialog();
			} catch (TimException e) {
				failRunningRequest(e);
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "showDialogAsync");
	}

	/**
	 * Print on terminal stores the ticket text verbatim in the request and returns nothing after
	 * the wait.
	 */
	@Override
	public void printOnTerminal(String ticketData) throws TimException {
		logger.entering(CLASS_NAME, "printOnTerminal", ticketData);

		if (!hasGuide(Guides.DIALOG))
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);

		if (!hasDialogFunction(DialogFunctions.PRINT_ON_TERMINAL)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
			throw new TimException(ResultCode.REQUEST_PENDING);

		Request_PrintOnTerminal request = new Request_PrintOnTerminal();
		request.setTicketData(ticketData);

		synchronized (stateMachine) {
			synchronousRequest.prepareWait(RequestType.PRINT_ON_TERMINAL);
			stateMachine.setRequestPrintOnTerminal(request);
			setRunningRequest(RequestType.PRINT_ON_TERMINAL);

			try {
				stateMachine.eventPrintOnTerminal();
			} catch (TimException e) {
				failRunningRequest(e);
				throw e;
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
			throw synchronousRequest.getLastException();
		logger.exiting(CLASS_NAME, "printOnTerminal");
	}

	/**
	 * Asynchronous print on terminal.
	 */
	@Override
	public void printOnTerminalAsync(String ticketData) throws TimException {
		logger.entering(CLASS_NAME, "printOnTerminalAsync", ticketData);

		if (!hasGuide(Guides.DIALOG))
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);

		if (!hasDialogFunction(DialogFunctions.PRINT_ON_TERMINAL)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
			throw new TimException(ResultCode.REQUEST_PENDING);

		Request_PrintOnTerminal request = new Request_PrintOnTerminal();
		request.setTicketData(ticketData);

		synchronized (stateMachine) {
			stateMachine.setRequestPrintOnTerminal(request);
			setRunningRequest(RequestType.PRINT_ON_TERMINAL);

			try {
				stateMachine.eventPrintOnTerminal();
			} catch (TimException e) {
				failRunningRequest(e);
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}

		logger.exiting(CLASS_NAME, "printOnTerminalAsync");
	}

	/**
	 * The command list is converted together with the terminal, and the list of command responses
	 * comes from the listener after the wait.
	 */
	@Override
	public List<CommandResponse> sendCardCommand(List<CommandRequest> command) throws TimException {
		logger.entering(CLASS_NAME, "sendCardCommand", command);

		if (!hasGuide(Guides.DIALOG))
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);

		if (!hasDialogFunction(DialogFunctions.SEND_CARD_COMMAND)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
			throw new TimException(ResultCode.REQUEST_PENDING);

		Request_SendCardCommand request = ConvertTimApi2SIXml.convertRequestSendCardCommand(getTerminal(), command);

		synchronized (stateMachine) {
			synchronousRequest.prepareWait(RequestType.SEND_CARD_COMMAND);
			stateMachine.setRequestSendCardCommand(request);
			setRunningRequest(RequestType.SEND_CARD_COMMAND);

			try {
				stateMachine.eventSendCardCommand();
			} catch (TimException e) {
				failRunningRequest(e);
				throw e;
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
			throw synchronousRequest.getLastException();
		logger.exiting(CLASS_NAME, "sendCardCommand");
		return synchronousRequest.getLastSendCardCommandResponse();
	}

	/**
	 * Asynchronous card commands; responses reach listeners.
	 */
	@Override
	public void sendCardCommandAsync(List<CommandRequest> command) throws TimException {
		logger.entering(CLASS_NAME, "sendCardCommandAsync", command);

		if (!hasGuide(Guides.DIALOG))
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);

		if (!hasDialogFunction(DialogFunctions.SEND_CARD_COMMAND)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
			throw new TimException(ResultCode.REQUEST_PENDING);

		Request_SendCardCommand request = ConvertTimApi2SIXml.convertRequestSendCardCommand(getTerminal(), command);

		synchronized (stateMachine) {
			stateMachine.setRequestSendCardCommand(request);
			setRunningRequest(RequestType.SEND_CARD_COMMAND);

			try {
				stateMachine.eventSendCardCommand();
			} catch (TimException e) {
				failRunningRequest(e);
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}

		logger.exiting(CLASS_NAME, "sendCardCommandAsync");
	}

	/**
	 * Balance inquiry is allowed with the advanced retail, banking or unattended guide plus the
	 * BALANCE_INQUIRY function, and returns the response the listener stored.
	 */
	@Override
	public BalanceInquiryResponse balanceInquiry() throws TimException {
		logger.entering(CLASS_NAME, "balanceInquiry");

		if (!hasGuide(Guides.ADVANCED_RETAIL) && !hasGuide(Guides.BANKING) && !hasGuide(Guides.UNATTENDED))
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);

		if (!hasNonFinancialFunction(NonFinancialTransactions.BALANCE_INQUIRY)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
			throw new TimException(ResultCode.REQUEST_PENDING);

		Request_BalanceInquiry request = new Request_BalanceInquiry();

		TransactionData transactionData = getTerminal().getTransactionData();
		// Only card reference, CVC2, expiry date, token PAN and token PAN type are copied from the
		// terminal's transaction data; with no transaction data the request carries neither
		// transaction data nor language.
		if (transactionData != null) {
			com.velneria.timapi.protocol.sixml.TransactionData transactionDataSixml = new com.velneria.timapi.protocol.sixml.TransactionData();
			transactionDataSixml.setCardRef(transactionData.getCardRef());
			transactionDataSixml.setCvc2(transactionData.getCvc2());
			// The expiry date is converted by a helper that can yield null, so a missing date
			// stays empty.
			transactionDataSixml.setAppExpirationDate(ConvertTimApi2SIXml
					.convertTimeDateOrNull(transactionData.getAppExpirationDate()));

			transactionDataSixml.setTokenPan(transactionData.getTokenPan());
			// Token PAN type is converted only when set.
			if (transactionData.getTokenPanType() != null) {
				transactionDataSixml.setTokenPanType(TokenPanType.convert(transactionData.getTokenPanType()));
			}
			request.setTransactionData(transactionDataSixml);
			request.setLanguage(getTerminal().getTransactionData().getLanguage());
		}

		request.setAccessibilityOptionList(ConvertTimApi2SIXml
				.convertAccessibilityOptions(handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(),
						"balanceInquiry()")));

		synchronized (stateMachine) {
			synchronousRequest.prepareWait(RequestType.BALANCE_INQUIRY);
			stateMachine.setRequestBalanceInquiry(request);
			setRunningRequest(RequestType.BALANCE_INQUIRY);

			try {
				stateMachine.eventBalanceInquiry();
			} catch (TimException e) {
				failRunningRequest(e);
				throw e;
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
			throw synchronousRequest.getLastException();

		BalanceInquiryResponse lastBalanceInquiryResponse = synchronousRequest.getLastBalanceInquiryResponse();
		logger.exiting(CLASS_NAME, "balanceInquiry", lastBalanceInquiryResponse);
		return lastBalanceInquiryResponse;
	}

	/**
	 * Asynchronous balance inquiry with the same field copying.
	 */
	@Override
	public void balanceInquiryAsync() throws TimException {
		logger.entering(CLASS_NAME, "balanceInquiryAsync");

		if (!hasGuide(Guides.ADVANCED_RETAIL) && !hasGuide(Guides.BANKING) && !hasGuide(Guides.UNATTENDED))
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);

		if (!hasNonFinancialFunction(NonFinancialTransactions.BALANCE_INQUIRY)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
			throw new TimException(ResultCode.REQUEST_PENDING);

		Request_BalanceInquiry request = new Request_BalanceInquiry();

		TransactionData transactionData = getTerminal().getTransactionData();
		if (transactionData != null) {
			com.velneria.timapi.protocol.sixml.TransactionData transactionDataSixml = new com.velneria.timapi.protocol.sixml.TransactionData();
			transactionDataSixml.setCardRef(transactionData.getCardRef());
			transactionDataSixml.setCvc2(transactionData.getCvc2());
			transactionDataSixml.setAppExpirationDate(ConvertTimApi2SIXml
					.convertTimeDateOrNull(transactionData.getAppExpirationDate()));
			transactionDataSixml.setTokenPan(transactionData.getTokenPan());
			if (transactionData.getTokenPanType() != null) {
				transactionDataSixml.setTokenPanType(TokenPanType.convert(transactionData.getTokenPanType()));
			}

			request.setTransactionData(transactionDataSixml);
			request.setLanguage(getTerminal().getTransactionData().getLanguage());
		}

		request.setAccessibilityOptionList(ConvertTimApi2SIXml
				.convertAccessibilityOptions(handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(),
						"balanceInquiryAsync()")));

		synchronized (stateMachine) {
			stateMachine.setRequestBalanceInquiry(request);
			setRunningRequest(RequestType.BALANCE_INQUIRY);

			try {
				stateMachine.eventBalanceInquiry();
			} catch (TimException e) {
				failRunningRequest(e);
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}

		logger.exiting(CLASS_NAME, "balanceInquiryAsync");
	}

	/**
	 * Builds a LoyaltyData from function type, data type string and raw bytes, sets the
	 * retain-card flag on the request, and returns the CardData the listener recorded.
	 */
	@Override
	public CardData loyaltyData(LoyaltyFunctionType functionType, String dataType, byte[] data, boolean retainCardFlag)
			throws TimException {
		logger.entering(CLASS_NAME, "loyaltyData");

		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}

		if (!hasNonFinancialFunction(NonFinancialTransactions.LOYALTY_DATA)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
			throw new TimException(ResultCode.REQUEST_PENDING);

		Request_LoyaltyData request = new Request_LoyaltyData();
		request.setRetainCardFlag(retainCardFlag);

		LoyaltyData loyaltyData = new LoyaltyData();
		// The API function type is mapped to its SIXml constant before it is stored.
		loyaltyData.setLoyaltyFunctionType(com.velneria.timapi.protocol.constants.sixml.LoyaltyFunctionType.convert(functionType));
		loyaltyData.setLoyaltyDataType(dataType);
		loyaltyData.setValue(data);
		request.setLoyaltyData(loyaltyData);

		request.setAccessibilityOptionList(ConvertTimApi2SIXml
				.convertAccessibilityOptions(handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(),
						"loyaltyData(functionType, dataType, data, retainCard)")));

		synchronized (stateMachine) {
			synchronousRequest.prepareWait(RequestType.LOYALTY_DATA);
			stateMachine.setRequestLoyaltyData(request);
			setRunningRequest(RequestType.LOYALTY_DATA);

			try {
				stateMachine.eventLoyaltyData();
			} catch (TimException e) {
				failRunningRequest(e);
				throw e;
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
			throw synchronousRequest.getLastException();

		CardData lastLoyaltyDataResponse = synchronousRequest.getLastLoyaltyDataResponse();
		logger.exiting(CLASS_NAME, "loyaltyData", lastLoyaltyDataResponse);
		return lastLoyaltyDataResponse;
	}
    
    /* =======================================================================
     * >>> VAS FUNCTIONS
     * ======================================================================= 
     */
    /**
     * Asynchronously sends loyalty data of a loyalty card to the terminal.
     * The response is delivered as callback.
     * 
     * @param loyaltyFunctionType loyalty function
     * @param loyaltyDataType data type for loyalty data
     * @param loyaltyData data of the referred loyalty card
     * @param retainCardFlag indicates that the card is needed again for a financial transaction.
     * @throws TimException
     */    
    @Override
    public void loyaltyDataAsync(LoyaltyFunctionType loyaltyFunctionType, String loyaltyDataType, byte[] loyaltyData, boolean retainCardFlag) throws TimException
    {
    	// Same request assembly as loyaltyData, then fired without waiting.
    	logger.entering(CLASS_NAME, "loyaltyDataAsync");
    	
    	if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.LOYALTY_DATA)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
    	// create sixml data object
    	Request_LoyaltyData loyaltyDataRequest = new Request_LoyaltyData();
    	loyaltyDataRequest.setRetainCardFlag(retainCardFlag);
    	
    	LoyaltyData data = new LoyaltyData();
    	data.setLoyaltyFunctionType(com.velneria.timapi.protocol.constants.sixml.LoyaltyFunctionType.convert(loyaltyFunctionType));
    	data.setLoyaltyDataType(loyaltyDataType);
    	data.setValue(loyaltyData);
    	loyaltyDataRequest.setLoyaltyData(data);
    	
    	// - set accessibility configuration
        Terminal terminal = getTerminal();
        loyaltyDataRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(terminal.getAccessibilityOptionList(), "loyaltyDataAsync(functionType, dataType, data, retainCard)")));
    	
        // run asynchronously
        synchronized (this.stateMachine) {
			
        	stateMachine.setRequestLoyaltyData(loyaltyDataRequest);
        	setRunningRequest(RequestType.LOYALTY_DATA);
        	
			try {
				stateMachine.eventLoyaltyData();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
			} catch (Exception e) {
				// - clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		
        logger.exiting(CLASS_NAME, "loyaltyDataAsync");
	}

    /**
     * Starts a checkout and waits until the request is completed.
     * 
     * @throws TimException
     */    
	@Override
    public void startCheckout() throws TimException
    {
		// Start checkout carries only filtered accessibility options and returns nothing after the
		// wait.
		logger.entering(CLASS_NAME, "startCheckout");
    	
    	if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.START_CHECKOUT)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        Terminal terminal = getTerminal();
        
        // create sixml data object
        Request_StartCheckout checkoutRequest = new Request_StartCheckout();
        // no initialisation data required
    	
    	// - set accessibility configuration
        checkoutRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(terminal.getAccessibilityOptionList(), "startCheckout()")));
        
        // - run synchronously
        synchronized (this.stateMachine) {
			synchronousRequest.prepareWait(RequestType.START_CHECKOUT);
			stateMachine.setRequestStartCheckout(checkoutRequest);
			setRunningRequest(RequestType.START_CHECKOUT);

			try {
				stateMachine.eventStartCheckout();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
				throw timExc;	
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}	
    	
		// - wait for the (asynchronous processed) result
		synchronousRequest.waitForRequestCompleted();
		
		// - throw exception to caller if occured for the processed request
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException(); 
		}
		
		logger.exiting(CLASS_NAME, "startCheckout");
	}

    /**
     * Asynchronously starts a checkout.
     * 
     * @throws TimException
     */
	@Override
    public void startCheckoutAsync() throws TimException
    {
		// Asynchronous start checkout.
		logger.entering(CLASS_NAME, "startCheckoutAsync");
    	
    	if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.START_CHECKOUT)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        Terminal terminal = getTerminal();
        
        // create sixml data object
        Request_StartCheckout checkoutRequest = new Request_StartCheckout();
        // no initialisation data required
    	
    	// - set accessibility configuration
        checkoutRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(terminal.getAccessibilityOptionList(), "startCheckoutAsync()")));
        
        // - run asynchronously
        synchronized (this.stateMachine) {
			stateMachine.setRequestStartCheckout(checkoutRequest);
			setRunningRequest(RequestType.START_CHECKOUT);

			try {
				stateMachine.eventStartCheckout();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}	
    	
		logger.exiting(CLASS_NAME, "startCheckoutAsync");
	}

    
	/**
     * Finishes a checkout and waits until the request is completed.
     * 
     * @return checkout information
     * @throws TimException
     */
	@Override
    public VasCheckoutInformation finishCheckout() throws TimException
    {
		// Finish checkout carries only filtered accessibility options and returns the
		// VasCheckoutInformation the listener stored.
		logger.entering(CLASS_NAME, "finishCheckout");
		
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.FINISH_CHECKOUT)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        // create sixml data object
        Request_FinishCheckout updateRequest = new Request_FinishCheckout();
    	
    	// - set accessibility configuration
        updateRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "finishCheckout()")));
        
        // - run synchronously
        synchronized (this.stateMachine) {
			synchronousRequest.prepareWait(RequestType.FINISH_CHECKOUT);
			stateMachine.setRequestFinishCheckout(updateRequest);
			setRunningRequest(RequestType.FINISH_CHECKOUT);

			try {
				stateMachine.eventFinishCheckout();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
				throw timExc;	
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
			
		}	
    	
		// - wait for the (asynchronous processed) result
		synchronousRequest.waitForRequestCompleted();

		// - throw exception to caller if occured for the processed request
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException(); 
		}

		// - return result
		VasCheckoutInformation result = synchronousRequest.getLastFinishCheckoutResponse();

		logger.exiting(CLASS_NAME, "finishCheckout", result);
		
		return result;
	}

    /**
     * Asynchronously finishes a checkout.
     * 
     * @throws TimException
     */
	@Override
    public void finishCheckoutAsync() throws TimException
    {
		// Asynchronous finish checkout.
		logger.entering(CLASS_NAME, "finishCheckoutAsync");
		
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.FINISH_CHECKOUT)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        // create sixml data object
        Request_FinishCheckout updateRequest = new Request_FinishCheckout();
    	
    	// - set accessibility configuration
        updateRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "finishCheckoutAsync()")));
        
        // - run asynchronously
        synchronized (this.stateMachine) {
			stateMachine.setRequestFinishCheckout(updateRequest);
			setRunningRequest(RequestType.FINISH_CHECKOUT);

			try {
				stateMachine.eventFinishCheckout();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}

		logger.exiting(CLASS_NAME, "finishCheckoutAsync");
	}

    
	/**
     * Sends a loyalty basket to the terminal and waits until the request is completed.
     * 
     * @param loyaltyBasketItems items of the loyalty basket
     * @return loyalty items returned by the terminal
     * @throws TimException
     */
	@Override
    public List<LoyaltyItem> provideLoyaltyBasket(List<LoyaltyItem> loyaltyBasketItems) throws TimException
    {
		// Sends a loyalty basket and returns the loyalty items the listener stored.
		logger.entering(CLASS_NAME, "provideLoyaltyBasket");
		
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.PROVIDE_LOYALTY_BASKET)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        // create sixml data object
        Request_ProvideLoyaltyBasket updateRequest = new Request_ProvideLoyaltyBasket();
        
        LoyaltyBasket basket = new LoyaltyBasket();
        // Each API item is converted and appended in list order; an empty list gives an empty
        // basket.
        for (LoyaltyItem loyaltyItem : loyaltyBasketItems) {
			basket.getLoyaltyItem().add(ConvertTimApi2SIXml.convertLoyaltyItem(loyaltyItem));
		}
        updateRequest.setLoyaltyBasket(basket);
    	
    	// - set accessibility configuration
        updateRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "provideLoyaltyBasket(basket)")));
        
        // - run synchronously
        synchronized (this.stateMachine) {
			synchronousRequest.prepareWait(RequestType.PROVIDE_LOYALTY_BASKET);
			// Stored through setRequestProvideLoyaltyData, the state machine setter used for this
			// basket request.
			stateMachine.setRequestProvideLoyaltyData(updateRequest);
			setRunningRequest(RequestType.PROVIDE_LOYALTY_BASKET);

			try {
				stateMachine.eventProvideLoyaltyBasket();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
				throw timExc;	
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}	
    	
		// - wait for the (asynchronous processed) result
		synchronousRequest.waitForRequestCompleted();

		// - throw exception to caller if occured for the processed request
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException(); 
		}

		// - return result
		List<LoyaltyItem> result = synchronousRequest.getLastProvideLoyaltyBasketResponse();

		logger.exiting(CLASS_NAME, "provideLoyaltyBasket", result);
		
		return result;
	}

    /**
     * Asynchronously sends a loyalty basket to the terminal.
     * 
     * @param loyaltyBasketItems items of the loyalty basket
     * @throws TimException
     */
	@Override
    public void provideLoyaltyBasketAsync(List<LoyaltyItem> loyaltyBasketItems) throws TimException
    {
		// Asynchronous basket with the same conversion.
		logger.entering(CLASS_NAME, "provideLoyaltyBasketAsync");
		
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.PROVIDE_LOYALTY_BASKET)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        // create sixml data object
        Request_ProvideLoyaltyBasket updateRequest = new Request_ProvideLoyaltyBasket();
        
        LoyaltyBasket basket = new LoyaltyBasket();
        for (LoyaltyItem loyaltyItem : loyaltyBasketItems) {
			basket.getLoyaltyItem().add(ConvertTimApi2SIXml.convertLoyaltyItem(loyaltyItem));
		}
        updateRequest.setLoyaltyBasket(basket);
    	
    	// - set accessibility configuration
        updateRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "provideLoyaltyBasketAsync(basket)")));
        
        // - run asynchronously
        synchronized (this.stateMachine) {
			stateMachine.setRequestProvideLoyaltyData(updateRequest);
			setRunningRequest(RequestType.PROVIDE_LOYALTY_BASKET);

			try {
				stateMachine.eventProvideLoyaltyBasket();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		
		logger.exiting(CLASS_NAME, "provideLoyaltyBasketAsync");
	}

    
	/**
     * Sends the result of value added services to the terminal and waits until the request is completed.
     * 
     * @param vasResult value added service result whose information lists are sent
     * @return value added service result returned by the terminal
     * @throws TimException
     */
	@Override
    public VasResult provideVasResult(VasResult vasResult) throws TimException
    {
		// Sends the information lists of a VAS result and returns the VasResult the listener
		// stored.
		logger.entering(CLASS_NAME, "provideVasResult");
		
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.PROVIDE_VAS_RESULT)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        // create sixml data object
        Request_ProvideVasResult updateRequest = new Request_ProvideVasResult();
    	
        // A null information list leaves the request's list empty; otherwise each entry is
        // converted and added in order.
        if (vasResult.getVasInformationList() != null) {
			for (VasInformationList vasInformationListItem : vasResult.getVasInformationList()) {
				updateRequest.getVasInformationList().add(ConvertTimApi2SIXml.convertVasInformationList(vasInformationListItem));
			}
		}

        
        // - set accessibility configuration
        updateRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "provideVasResult(result)")));
        
		
		// - run synchronously
        synchronized (this.stateMachine) {
			synchronousRequest.prepareWait(RequestType.PROVIDE_VAS_RESULT);
			stateMachine.setRequestProvideVasResult(updateRequest);
			setRunningRequest(RequestType.PROVIDE_VAS_RESULT);

			try {
				stateMachine.eventProvideVasResult();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
				throw timExc;	
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}	
    	
		// - wait for the (asynchronous processed) result
		synchronousRequest.waitForRequestCompleted();

		// - throw exception to caller if occured for the processed request
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException(); 
		}

		// - return result
		VasResult result = synchronousRequest.getLastProvideVasResultResponse();

		logger.exiting(CLASS_NAME, "provideVasResult", result);
		
		return result;
	}

	/**
     * Asynchronously sends the result of value added services to the terminal.
     * 
     * @param vasResult value added service result whose information lists are sent
     * @throws TimException
     */
	@Override
    public void provideVasResultAsync(VasResult vasResult) throws TimException
    {
		// Asynchronous VAS result with the same conversion.
		logger.entering(CLASS_NAME, "provideVasResultAsync");
		
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasNonFinancialFunction(NonFinancialTransactions.PROVIDE_VAS_RESULT)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        // create sixml data object
        Request_ProvideVasResult updateRequest = new Request_ProvideVasResult();
    	
        if (vasResult.getVasInformationList() != null) {
			for (VasInformationList vasInformationListItem : vasResult.getVasInformationList()) {
				updateRequest.getVasInformationList().add(ConvertTimApi2SIXml.convertVasInformationList(vasInformationListItem));
			}
		}
    	
    	// - set accessibility configuration
        updateRequest.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(
                handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "provideVasResultAsync(result)")));

        // - run asynchronously
        synchronized (this.stateMachine) {
			stateMachine.setRequestProvideVasResult(updateRequest);
			setRunningRequest(RequestType.PROVIDE_VAS_RESULT);

			try {
				stateMachine.eventProvideVasResult();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		
		logger.exiting(CLASS_NAME, "provideVasResultAsync");
	}


    
	/**
     * Requests the mobile top-up issuer information and waits until the request is completed.
     * 
     * @return mobile top-up values
     * @throws TimException 
     */
	@Override
    public List<MobileTopupValue> mobileTopupIssuerInfo() throws TimException
    {
		// Issuer info for mobile top-up needs the value added services guide and an admin
		// function, takes no request object, and returns the top-up values the listener stored.
		logger.entering(CLASS_NAME, "mobileTopupIssuerInfo");
		
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasAdminFunction(AdminFunctions.MOBILE_TOPUP_ISSUER_INFO)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        // - run synchronously
        synchronized (this.stateMachine) {
			synchronousRequest.prepareWait(RequestType.MOBILE_TOPUP_ISSUER_INFO);
			setRunningRequest(RequestType.MOBILE_TOPUP_ISSUER_INFO);

			try {
				stateMachine.eventMobileTopupIssuerInfo();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
				throw timExc;	
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
			
		}	
    	
		// - wait for the (asynchronous processed) result
		synchronousRequest.waitForRequestCompleted();

		// - throw exception to caller if occured for the processed request
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException(); 
		}

		// - return result
		List<MobileTopupValue> result = synchronousRequest.getLastMobileTopupIssuerInfoResponse();

		logger.exiting(CLASS_NAME, "mobileTopupIssuerInfo", result);
		
		return result;
	}

    /**
     * Asynchronously requests the mobile top-up issuer information.
     * 
     * @throws TimException
     */
	@Override
    public void mobileTopupIssuerInfoAsync() throws TimException
    {
		// Asynchronous issuer info request.
		logger.entering(CLASS_NAME, "mobileTopupIssuerInfoAsync");
		
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (!hasAdminFunction(AdminFunctions.MOBILE_TOPUP_ISSUER_INFO)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		
		if (hasRunningRequest()) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
        // - run asynchronously
        synchronized (this.stateMachine) {
			setRunningRequest(RequestType.MOBILE_TOPUP_ISSUER_INFO);

			try {
				stateMachine.eventMobileTopupIssuerInfo();
			} catch (TimException timExc) {
				failRunningRequest(timExc);
			} catch (Exception e) {
				// clean up: assume TimException but with general error code 
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}

		logger.exiting(CLASS_NAME, "mobileTopupIssuerInfoAsync");
	}

    /**
     * Only the guide and pending checks come first; the financial function is checked per top-up
     * type inside the switch, and the message built there is handled as a generic SixmlMessage.
     */
    @Override
    public MobileTopupData mobileTopup(MobileTopupType type, MobileTopupValue value) throws TimException {

        logger.entering(CLASS_NAME, "mobileTopup");

        if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        if (hasRunningRequest()) {
            throw new TimException(ResultCode.REQUEST_PENDING);
        }

        AccessibilityOptionList accessibilityOptionList = getTerminal().getAccessibilityOptionList();
        SixmlMessage message = null;
        switch (type) {
            case PURCHASE: {
                if (!hasFinancialFunction(FinancialTransactions.MOBILE_TOPUP_PURCHASE)) {
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                }
                Request_MobileTopupPurchase mobileTopupPurchase = new Request_MobileTopupPurchase();
                mobileTopupPurchase.setMobileTopupValue(ConvertTimApi2SIXml.convertMobileTopupValue(value));
                // Both branches filter accessibility options with the same label, so warnings from
                // either read mobileTopup(Type, Value).
                mobileTopupPurchase.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(accessibilityOptionList, "mobileTopup(Type, Value)")));
                message = mobileTopupPurchase;
                break;
            }
            case REVERSAL: {
                if (!hasFinancialFunction(FinancialTransactions.MOBILE_TOPUP_REVERSAL)) {
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                }
                Request_MobileTopupReversal mobileTopupReversal = new Request_MobileTopupReversal();
                mobileTopupReversal.setMobileTopupValue(ConvertTimApi2SIXml.convertMobileTopupValue(value));
                mobileTopupReversal.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(accessibilityOptionList, "mobileTopup(Type, Value)")));
                message = mobileTopupReversal;
                break;
            }
            default:
                // A type other than PURCHASE or REVERSAL is rejected with an unchecked
                // IllegalArgumentException before the lock.
                throw new IllegalArgumentException();
        }
        synchronized (stateMachine) {
            // The top-up type is recorded so isPendingRequestAllowed can pick the matching
            // function while the request is pending.
            setFailMobileTopupType(type);
            synchronousRequest.prepareWait(RequestType.MOBILE_TOPUP);
            stateMachine.setRequestMobilePopup(message);
            setRunningRequest(RequestType.MOBILE_TOPUP);
            try {
                stateMachine.eventMobileTopup();
            } catch (TimException tim) {
                failRunningRequest(tim);
                throw tim;
            } catch (Exception ex) {
                failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
                throw ex;
            }
        }
        synchronousRequest.waitForRequestCompleted();

        if (synchronousRequest.getLastException() != null) {
            throw synchronousRequest.getLastException();
        }

        // Returns the MobileTopupData the listener stored.
        MobileTopupData ret = synchronousRequest.getLastMobileTopupResponse();
        logger.exiting(CLASS_NAME, "mobileTopup", ret);
        return ret;
    }

    /**
     * Asynchronous top-up with the same per-type checks and message building.
     */
    @Override
    public void mobileTopupAsync(MobileTopupType type, MobileTopupValue value) throws TimException {

        logger.entering(CLASS_NAME, "mobileTopupAsync");

        if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        if (hasRunningRequest()) {
            throw new TimException(ResultCode.REQUEST_PENDING);
        }

        AccessibilityOptionList accessibilityOptionList = getTerminal().getAccessibilityOptionList();
        SixmlMessage message = null;
        switch (type) {
            case PURCHASE: {
                if (!hasFinancialFunction(FinancialTransactions.MOBILE_TOPUP_PURCHASE)) {
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                }
                Request_MobileTopupPurchase mobileTopupPurchase = new Request_MobileTopupPurchase();
                mobileTopupPurchase.setMobileTopupValue(ConvertTimApi2SIXml.convertMobileTopupValue(value));
                mobileTopupPurchase.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(accessibilityOptionList, "mobileTopup(Type, Value)")));
                message = mobileTopupPurchase;
                break;
            }
            case REVERSAL: {
                if (!hasFinancialFunction(FinancialTransactions.MOBILE_TOPUP_REVERSAL)) {
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                }
                Request_MobileTopupReversal mobileTopupReversal = new Request_MobileTopupReversal();
                mobileTopupReversal.setMobileTopupValue(ConvertTimApi2SIXml.convertMobileTopupValue(value));
                mobileTopupReversal.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(accessibilityOptionList, "mobileTopup(Type, Value)")));
                message = mobileTopupReversal;
                break;
            }
            default:
                // Unknown types are rejected with a message naming the two accepted values.
                throw new IllegalArgumentException("type is not PURCHASE or REVERSAL");
        }
        synchronized (stateMachine) {
            setFailMobileTopupType(type);
            stateMachine.setRequestMobilePopup(message);
            setRunningRequest(RequestType.MOBILE_TOPUP);
            try {
                stateMachine.eventMobileTopup();
            } catch (TimException tim) {
                failRunningRequest(tim);
            } catch (Exception ex) {
                failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
            }
        }
        logger.exiting(CLASS_NAME, "mobileTopup");
    }

    /**
     * Third-party app data is a notification: the app id is mapped to its SIXml constant and the
     * payload bytes are attached, with no running-request bookkeeping.
     */
    @Override
    public void thirdPartyAppData(ThirdPartyAppPayload thirdPartyAppData) throws TimException {
        logger.entering(CLASS_NAME, "thirdPartyAppData", thirdPartyAppData);
        if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }
        if (!hasNonFinancialFunction(NonFinancialTransactions.THIRD_PARTY_APP_DATA)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }
        com.velneria.timapi.protocol.sixml.Notification_ThirdPartyAppData notification = new Notification_ThirdPartyAppData();
        com.velneria.timapi.protocol.sixml.ThirdPartyAppPayload sixmlPayload = new com.velneria.timapi.protocol.sixml.ThirdPartyAppPayload();
        sixmlPayload.setThirdPartyAppId(com.velneria.timapi.protocol.constants.sixml.ThirdPartyAppId.convert(thirdPartyAppData.getThirdPartyAppId()));
        sixmlPayload.setValue(thirdPartyAppData.getData());
        notification.setThirdPartyAppPayload(sixmlPayload);
        notification.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "thirdPartyAppData(ThirdPartyAppPayload)")));
        synchronized (stateMachine) {
            stateMachine.setNotificationThirdPartyAppData(notification);
            stateMachine.eventThirdPartyAppData();
        }
        logger.exiting(CLASS_NAME, "thirdPartyAppData");
    }

    /**
     * Alias requests are not offered by this backend; both variants fail with
     * API_FUNCTION_DISALLOWED without any other check.
     */
    @Override
    public String requestAlias(String aliasName) throws TimException {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override
    public void requestAliasAsync(String aliasName) throws TimException {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Device maintenance needs the remote guide and the DEVICE_MAINTENANCE remote function; the
     * maintenance type is mapped to its SIXml constant and nothing is returned.
     */
    @Override
    public void deviceMaintenance(MaintenanceType maintenanceType) throws TimException {
        logger.entering(CLASS_NAME, "deviceMaintenance", maintenanceType);

        if (!hasGuide(Guides.REMOTE)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }
        if (!hasRemoteFunction(RemoteFunctions.DEVICE_MAINTENANCE)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        if (hasRunningRequest()) {
            throw new TimException(ResultCode.REQUEST_PENDING);
        }
        Request_DeviceMaintenance request_DeviceMaintenance = new Request_DeviceMaintenance();
        request_DeviceMaintenance.setMaintenanceType(com.velneria.timapi.protocol.constants.sixml.MaintenanceType.convert(maintenanceType));
        synchronized (stateMachine) {
            synchronousRequest.prepareWait(RequestType.DEVICE_MAINTENANCE);
            stateMachine.setRequestDeviceMaintenance(request_DeviceMaintenance);
            setRunningRequest(RequestType.DEVICE_MAINTENANCE);
            try {
                stateMachine.eventDeviceMaintenance();
            } catch (TimException tim) {
                failRunningRequest(tim);
                throw tim;
            } catch (Exception ex) {
                failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
                throw ex;
            }
        }
        synchronousRequest.waitForRequestCompleted();

        if (synchronousRequest.getLastException() != null) {
            throw synchronousRequest.getLastException();
        }

        logger.exiting(CLASS_NAME, "deviceMaintenance");

    }

    /**
     * Asynchronous device maintenance.
     */
    @Override
    public void deviceMaintenanceAsync(MaintenanceType maintenanceType) throws TimException {
        logger.entering(CLASS_NAME, "deviceMaintenanceAsync");

        if (!hasGuide(Guides.REMOTE)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }
        if (!hasRemoteFunction(RemoteFunctions.DEVICE_MAINTENANCE)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        if (hasRunningRequest()) {
            throw new TimException(ResultCode.REQUEST_PENDING);
        }
        Request_DeviceMaintenance request_DeviceMaintenance = new Request_DeviceMaintenance();
        request_DeviceMaintenance.setMaintenanceType(com.velneria.timapi.protocol.constants.sixml.MaintenanceType.convert(maintenanceType));
        synchronized (stateMachine) {
            stateMachine.setRequestDeviceMaintenance(request_DeviceMaintenance);
            setRunningRequest(RequestType.DEVICE_MAINTENANCE);
            try {
                stateMachine.eventDeviceMaintenance();
            } catch (TimException tim) {
                failRunningRequest(tim);
            } catch (Exception ex) {
                failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
            }
        }
        logger.exiting(CLASS_NAME, "deviceMaintenanceAsync");
    }

    /**
     * Screenshot only fires eventScreenshot under the lock, with no running-request check or
     * bookkeeping; a SCREENSHOT notification arriving later is routed by messageReceived to
     * eventNotificationScreenshot.
     */
    @Override
    public void screenshot() throws TimException {
        logger.entering(CLASS_NAME, "screenshot");

        if (!hasGuide(Guides.REMOTE)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }
        if (!hasRemoteFunction(RemoteFunctions.SCREENSHOT)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        synchronized (stateMachine) {
            stateMachine.eventScreenshot();
        }
        logger.exiting(CLASS_NAME, "screenshot");
    }

    /**
     * Age check sends a fresh SIXml TransactionData holding only the age to check, and returns the
     * TransactionInformation the listener stored.
     */
    @Override
    public TransactionInformation ageCheck(long age) throws TimException {
        logger.entering(CLASS_NAME, "ageCheck(long)", new Object[]{age});
        if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        if (!hasNonFinancialFunction(NonFinancialTransactions.AGE_CHECK)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        if (hasRunningRequest()) {
            throw new TimException(ResultCode.REQUEST_PENDING);
        }
        Request_AgeCheck message = new Request_AgeCheck();

        message.setTransactionData(new com.velneria.timapi.protocol.sixml.TransactionData());
        message.getTransactionData().setAgeToCheck(age);
        message.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "ageCheck(Age)")));
        synchronized (stateMachine) {
            synchronousRequest.prepareWait(RequestType.AGE_CHECK);
            stateMachine.setRequestAgeCheck(message);
            setRunningRequest(RequestType.AGE_CHECK);
            try {
                stateMachine.eventAgeCheck();
            } catch (TimException tim) {
                failRunningRequest(tim);
                throw tim;
            } catch (Exception ex) {
                failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
                throw ex;
            }
        }
        synchronousRequest.waitForRequestCompleted();

        if (synchronousRequest.getLastException() != null) {
            throw synchronousRequest.getLastException();
        }

        logger.exiting(CLASS_NAME, "ageCheck()");
        return synchronousRequest.getLastAgeCheckResponse();
    }

    /**
     * Asynchronous age check with the same request assembly.
     */
    @Override
    public void ageCheckAsync(long age) throws TimException {
        logger.entering(CLASS_NAME, "ageCheckAsync(age)", new Object[]{age});
        if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        if (!hasNonFinancialFunction(NonFinancialTransactions.AGE_CHECK)) {
            throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
        }

        if (hasRunningRequest()) {
            throw new TimException(ResultCode.REQUEST_PENDING);
        }

        Request_AgeCheck message = new Request_AgeCheck();
        message.setTransactionData(new com.velneria.timapi.protocol.sixml.TransactionData());
        message.getTransactionData().setAgeToCheck(age);
        message.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "ageCheckAsync(Age)")));

        synchronized (stateMachine) {
            stateMachine.setRequestAgeCheck(message);
            setRunningRequest(RequestType.AGE_CHECK);
            try {
                stateMachine.eventAgeCheck();
            } catch (TimException tim) {
                failRunningRequest(tim);
            } catch (Exception ex) {
                failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
            }
        }
        logger.exiting(CLASS_NAME, "ageCheckAsync()");
    }

    /**
     * Consume the current Sequence number and increment the stored sequence number.
     *
     * @return Current sequence number (which was then incremented)
     */
    public long consumeNextSequenceNumber() {

        logger.entering(CLASS_NAME, "consumeNextSequenceNumber");

        // At Integer.MAX_VALUE the counter wraps: MAX_VALUE is returned and the stored value
        // becomes 1, so the next call returns 1 and 0 is not handed out again.
        if (nextSequenceNumber == Integer.MAX_VALUE) {

            // Reset sequence id and use MAX_VALUE
            nextSequenceNumber = 1;
            return Integer.MAX_VALUE;

        }

        // Logs the value the counter will hold after this call.
        logger.exiting(CLASS_NAME, "consumeNextSequenceNumber", nextSequenceNumber + 1);

        // Post-increment returns the current value; example: with the counter at 5 the call
        // returns 5 and stores 6.
        return nextSequenceNumber++;
    }

    /**
     * Check the accessibility option list against the features set by the Terminal
     * 
     * @param accessibilityList
     *        list to check
     * @param methodName
     *        name of the calling method, used in log messages
     * @return Return the list or null if accessibility is not supported according to the Features
     * @throws TimException
     */
    private AccessibilityOptionList handleAccessibilityOptionList(AccessibilityOptionList accessibilityList, String methodName) throws TimException {
        // A list counts as sendable when it exists and has either a mode or at least one option; a
        // list with no mode and no options counts as absent.
        boolean sendAccessibilityList = accessibilityList != null
                && (accessibilityList.getAccessibilityMode() != null || (accessibilityList.getAccessibilityOptions() != null && !accessibilityList.getAccessibilityOptions().isEmpty()));
        if (getFeatures() != null) {
            // With features known, a terminal without accessibility support rejects a sendable
            // list with API_DISABLED_FEATURE, which aborts the calling method before its lock.
            if (!getFeatures().getPayment().canAccessibility() && sendAccessibilityList) {
                throw new TimException(ResultCode.API_DISABLED_FEATURE);
            } else if (getFeatures().getPayment().canAccessibility()) {
                // With support, the list is returned only if it has a mode; options without a mode
                // are dropped with a warning. Example: two options and no mode log a count of 2
                // and return null.
                if (accessibilityList != null && accessibilityList.getAccessibilityMode() != null) {
                    return accessibilityList;
                } else if (accessibilityList != null && accessibilityList.getAccessibilityOptions() != null && !accessibilityList.getAccessibilityOptions().isEmpty()) {
                    logger.log(Level.WARNING,
                            String.format("%s.%s: AccessibilityOptionList present but missing mandatory AccessibilityMode, not sent. AccessibilityOptions count: %d",
                                    CLASS_NAME, methodName, accessibilityList.getAccessibilityOptions().size()));
                    return null;
                }
            }
        } else if (sendAccessibilityList) {
            // Without features the support cannot be checked, so a sendable list is dropped with a
            // warning instead of raising.
            logger
                    .log(Level.WARNING, String.format("%s.%s: Features missing, cannot determine if accessibility is supported. AccessibilityOptionList not sent.", CLASS_NAME, methodName));
        }

        // Every remaining case, including no list at all, yields null, so callers send their
        // message without accessibility options.
        return null;

    }

    /**
     * True while a sent request still awaits its matching response.
     */
    public boolean hasPendingMessage() {
        return pendingMessage != null;
    }

    /**
     * Sends a request and records it as pendingMessage so messageReceived can match the response.
     */
    public void sendMessage(SixmlMessage msg)
            throws TimException {
        logger.entering(CLASS_NAME, "sendMessage");
        // Pretty XML is rendered only when INFO is loggable, so the serialisation cost is skipped
        // otherwise.
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Message: " + m_xmlWriterLogger.writeXml(msg.toXmlNode()));
        }
        // Checked after logging; a closed link raises TIM_COMMUNICATION_FAILURE and pendingMessage
        // stays as it was.
        if (!isCommConnected()) {
            throw new TimException(ResultCode.TIM_COMMUNICATION_FAILURE);
        }
        // The tree passes through sixmlMessageHacks before compact serialisation, so the wire
        // bytes may differ from what was logged above.
        byte[] contentNew = m_xmlWriter.writeXml(sixmlMessageHacks.processSendMessage(msg.toXmlNode())).getBytes(charsetByteToString);

        // Frame layout: one leading byte 0x01 followed by the UTF-8 XML; example: 120 bytes of XML
        // give a 121-byte frame.
        ByteBuffer messageNew = ByteBuffer.allocate(contentNew.length + 1);
        messageNew.put((byte) (0x01));
        messageNew.put(contentNew);
        try {
            // pendingMessage is assigned only after the send returns, so a failed write leaves no
            // response expected.
            getCommEndpoint().sendMessage(1, messageNew.array());
            pendingMessage = msg;
        } catch (IOException e) {
            // A write failure is reported as TIM_COMMUNICATION_FAILURE.
            throw new TimException(ResultCode.TIM_COMMUNICATION_FAILURE);
        }
        logger.exiting(CLASS_NAME, "sendMessage");
    }

    /**
     * Notifications use the same 0x01 framing but skip sixmlMessageHacks, leave pendingMessage
     * untouched and let IOException propagate; a closed link raises IllegalStateException instead
     * of TimException.
     */
    public void sendNotification(SixmlMessage msg)
            throws IOException {
        logger.entering(CLASS_NAME, "sendNotification");
        // Keep-alive notifications are logged only at FINEST, so they do not fill INFO logs.
        if (msg.getFunction().equals("KeepAlive")) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Notification: " + m_xmlWriterLogger.writeXml(msg.toXmlNode()));
            }
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Notification: " + m_xmlWriterLogger.writeXml(msg.toXmlNode()));
            }
        }
        if (!isCommConnected()) {
            throw new IllegalStateException("Not connected to terminal");
        }

        byte[] contentNew = m_xmlWriter.writeXml(msg.toXmlNode()).getBytes(charsetByteToString);

        ByteBuffer messageNew = ByteBuffer.allocate(contentNew.length + 1);
        messageNew.put((byte) (0x01));
        messageNew.put(contentNew);

        getCommEndpoint().sendMessage(1, messageNew.array());
        logger.exiting(CLASS_NAME, "sendNotification");
    }

    /**
     * Connect completion is reported with no exception before eventConnected fires, both under the
     * lock; a TimException from the event is ignored.
     */
    @Override
    public void connected() {
        logger.entering(CLASS_NAME, "connected");
        synchronized (stateMachine) {
            notifyConnectCompleted(null);
            try {
                stateMachine.eventConnected();
            } catch (TimException e) {
                // ignore
            }
        }
        logger.exiting(CLASS_NAME, "connected");
    }

    /*
     * ----------------------------------------------------------------------
     * Communication events
     * ----------------------------------------------------------------------
     */

    @Override
    public void connectionFailed(ResultCode resultCode)
    {
        // Tears down the communication first, then reports the failure code to connect waiters and
        // to the running request before firing eventConnectFailed; both reports use the same
        // exception object.
        logger.entering(CLASS_NAME, "connectionFailed");

        synchronized (stateMachine)
        {
            commDisconnect();

            TimException exception = new TimException(resultCode);
            notifyConnectCompleted(exception);

            failRunningRequest(exception);

            try
            {
                stateMachine.eventConnectFailed();
            }
            catch (TimException e)
            {
                // Ignored.
            }
        }

        logger.exiting(CLASS_NAME, "connectionFailed");
    }

    @Override
    public void disconnected()
    {
        // On link loss the running request fails with TIM_COMMUNICATION_FAILURE and the terminal
        // status is reset to disconnected and announced. Disconnect listeners then get the same
        // exception, and only after that does eventDisconnected run.
        logger.entering(CLASS_NAME, "disconnected");

        synchronized (stateMachine)
        {
            commDisconnect();

            TimException exception = new TimException(ResultCode.TIM_COMMUNICATION_FAILURE);

            failRunningRequest(exception);

            // Status is reset before notifying, so listeners read the disconnected state.
            setDisconnectedTerminalStatus();
            notifyTerminalStatusChanged();

            notifyDisconnected(exception);

            try
            {
                stateMachine.eventDisconnected();
            }
            catch (TimException e)
            {
                // Ignored.
            }
        }
        logger.exiting(CLASS_NAME, "disconnected");
    }

    @Override
    public void messageReceived(byte[] bytes)
    {
        // Handles one frame from the terminal. A frame whose first byte is 1 is decoded, parsed
        // and passed through sixmlMessageHacks, then routed under the lock to a state machine
        // event. Notifications are split by function group and function, and responses are matched
        // against pendingMessage.
        logger.entering(CLASS_NAME, "messageReceived", "bytes=" + bytes.length);

        byte firstByte = bytes[0];
        // Frames with any other first byte get no processing beyond the entering and exiting log
        // calls.
        if (firstByte == 1)
        {
            try
            {
                // Decoding starts at offset 1 and covers length minus one bytes, dropping the
                // framing byte added on send.
                String sessionMessage = new String(bytes, 1, bytes.length - 1, charsetByteToString);

                XmlNode rootNode = m_xmlReader.readXml(sessionMessage);

                // Incoming rewriting runs before the node name and attributes are read, so routing
                // sees the rewritten tree.
                rootNode = sixmlMessageHacks.processReceivedMessage(rootNode);

                String nodeName = rootNode.getName();

                // Keep-alive notifications are only logged at the finest level
                boolean ignorePayload = nodeName.equals("sixml:Notification") &&
                    rootNode.getAttributes()
                        .getOrDefault("Function", "")
                        .equals("KeepAlive");

                // A missing Function attribute defaults to empty, so only an explicit KeepAlive
                // notification is demoted to FINEST logging.
                if (ignorePayload)
                {
                    if (logger.isLoggable(Level.FINEST))
                        logger.finest(
                            "Received message:\n" +
                                m_xmlWriterLogger.writeXml(rootNode));
                }
                else
                {
                    if (logger.isLoggable(Level.INFO))
                        logger.info(
                            "Received message:\n" +
                                m_xmlWriterLogger.writeXml(rootNode));
                }

                synchronized (stateMachine)
                {
                    // Checked under the lock: a frame that arrives after the link dropped is
                    // discarded before any state changes.
                    if (!isCommConnected())
                        return;

                    // Every accepted message, whether notification or response, is stored as last
                    // received and re-arms the keep-alive timeout.
                    stateMachine.setLastReceivedMessage(rootNode);
                    stateMachine.armKeepAliveTimeout();

                    if (nodeName.equals("sixml:Notification"))
                    {
                        Notification notification = new Notification(rootNode);

                        if (notification.getFunctionGroup().equals(FunctionGroup.STATUS.value))
                        {
                            // Terminal status first fires the status-changed event; then, if the
                            // state machine flagged a busy-to-idle transaction state change, the
                            // flag is cleared before eventTrxStateBusyToIdle fires, so that event
                            // runs once per change.
                            if (notification.getFunction().equals(Function.TERMINAL_STATUS.value))
                            {
                                stateMachine.eventNotificationStatusChanged();
                                if (stateMachine.trxStateChangedBusyToIdle())
                                {
                                    stateMachine.clearTrxStateChangeBusyToIdle();
                                    stateMachine.eventTrxStateBusyToIdle();
                                }
                            }
                            else if (notification.getFunction().equals(Function.LICENSE_CHANGED.value))
                            {
                                // Nothing to do for license changes.
                            }
                            else if (notification.getFunction().equals(Function.CONFIGURATION_CHANGED.value))
                            {
                                // Configuration changes, VAS info, key presses, keep-alives and
                                // errors each map to their own notification event.
                                stateMachine.eventNotificationConfigurationChanged();
                            }
                            else if (notification.getFunction().equals(Function.VAS_INFO.value))
                            {
                                stateMachine.eventNotificationVasInfo();
                            }
                            else if (notification.getFunction().equals(Function.KEY_PRESS.value))
                            {
                                stateMachine.eventNotificationKeyPressed();
                            }
                            else if (notification.getFunction().equals(Function.KEEP_ALIVE.value))
                            {
                                stateMachine.eventNotificationKeepAlive();
                            }
                            else if (notification.getFunction().equals(Function.ERROR.value))
                            {
                                stateMachine.eventNotificationError();
                            }
                            else
                            {
                                // Unrecognised status functions are logged at INFO and otherwise
                                // ignored.
                                logger.log(Level.INFO, "Unknown notification received:\n" + m_xmlWriterLogger.writeXml(rootNode));
                            }
                        }
                        else if (notification.getFunctionGroup().equals(FunctionGroup.FIN_TRANSACTION.value))
                        {
                            // From the financial transaction group only deferred authorisation is
                            // handled.
                            if (notification.getFunction().equals(Function.DEFERRED_AUTH.value))
                            {
                                stateMachine.eventNotificationDeferredAuth();
                            }
                            else
                            {
                                logger.log(Level.INFO, "Unknown notification received:\n" + m_xmlWriterLogger.writeXml(rootNode));
                            }
                        }
                        else if (notification.getFunctionGroup().equals(FunctionGroup.NON_FIN_TRANSACTION.value))
                        {
                            // From the non-financial group only third-party app data is handled.
                            if (notification.getFunction().equals(Function.THIRD_PARTY_APP_DATA.value))
                            {
                                stateMachine.eventNotificationThirdPartyAppData();
                            }
                            else
                            {
                                logger.log(Level.INFO, "Unknown notification received:\n" + m_xmlWriterLogger.writeXml(rootNode));
                            }
                        }
                        else if (notification.getFunctionGroup().equals(FunctionGroup.REMOTE.value))
                        {
                            if (notification.getFunction().equals(Function.SCREENSHOT.value))
                            {
                                stateMachine.eventNotificationScreenshot();
                            }
                            else
                            {
                                logger.log(Level.INFO, "Unknown notification received:\n" + m_xmlWriterLogger.writeXml(rootNode));
                            }
                        }
                        else
                        {
                            // Notifications from any other function group are logged and ignored.
                            logger.log(Level.INFO, "Unknown notification received:\n" + m_xmlWriterLogger.writeXml(rootNode));
                        }
                    }
                    else if (nodeName.equals("sixml:Response"))
                    {
                        // A response is only acted on while a request is pending.
                        if (pendingMessage != null)
                        {
                            Response response = new Response(rootNode);

                            // A full match needs the same sequence number and the same function
                            // group and function as the pending request. If only one of the two
                            // matches, the response is treated as invalid and the pending request
                            // stays; if neither matches, the response is ignored.
                            boolean sequenceNumberMatches = response.getSequenceNumber().equals(pendingMessage.getSequenceNumber());
                            boolean senderMatches =
                                response.getFunctionGroup().equals(pendingMessage.getFunctionGroup()) &&
                                    response.getFunction().equals(pendingMessage.getFunction());

                            if (sequenceNumberMatches && senderMatches)
                            {
                                // Cleared before the event fires, so handlers can send the next
                                // request. Result 0 goes to eventResponseRequest, 705 to
                                // eventResponseWrongState, 707 to eventResponseBusy, and every
                                // other code to eventResponseError.
                                pendingMessage = null;

                                if (response.getResultCode() == 0L)
                                {
                                    stateMachine.eventResponseRequest();
                                }
                                else if (response.getResultCode() == 705L)
                                {
                                    stateMachine.eventResponseWrongState();
                                }
                                else if (response.getResultCode() == 707L)
                                {
                                    stateMachine.eventResponseBusy();
                                }
                                else
                                {
                                    stateMachine.eventResponseError();
                                }
                            }
                            else if (sequenceNumberMatches || senderMatches)
                                stateMachine.eventResponseInvalid();
                        }
                        else
                        {
                            // With no request pending, a response lacking a Repeat value is
                            // invalid; one carrying Repeat is ignored.
                            Response response = new Response(rootNode);

                            if (response.getRepeat() == null)
                            {
                                stateMachine.eventResponseInvalid();
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception in decoding, parsing or routing is logged with the raw text and
                // reported to the state machine as an invalid response; a TimException from that
                // event is swallowed.
                logger.log(Level.WARNING, "Failed to parse received message", e);
                if (firstByte == 1)
                    logger.log(Level.WARNING, new String(bytes, 1, bytes.length - 1, charsetByteToString));

                try
                {
                    stateMachine.eventResponseInvalid();
                }
                catch (TimException e1)
                {
                    // Ignored.
                }
            }
        }

        logger.exiting(CLASS_NAME, "messageReceived");
    }

    /*
     * ----------------------------------------------------------------------
     * SavedState
     * ----------------------------------------------------------------------
     */

    @Override
    public TimSavedState createSavedState()
    {
        // Root saved state named backendSixml, filled by updateSavedState.
        TimSavedState result = new TimSavedState("backendSixml");
        updateSavedState(result);
        return result;
    }

    @Override
    protected void updateSavedState(TimSavedState savedState)
    {
        // Base class state is written first, then the sequence counter, the pending message if
        // any, and the state machine's own saved state; the keys match what the constructor reads
        // back.
        super.updateSavedState(savedState);

        savedState.addInteger("nextSequenceNumber", nextSequenceNumber);

        // With no pending message the sub-state is omitted.
        if (pendingMessage != null)
        {
            TimSavedState pendingMessageResult = new TimSavedState("pendingMessage");
            // Stored as the message's simple class name plus compact XML; the constructor uses the
            // name to pick a factory from SixmlMessageFactories and re-parses the XML with
            // m_xmlReader.
            pendingMessageResult.addString("class", pendingMessage.getClass().getSimpleName());
            pendingMessageResult.addString("xml", m_xmlWriter.writeXml(pendingMessage.toXmlNode()));
            savedState.addSavedState(pendingMessageResult);
        }

        // Nested as the state machine's own sub-state, which the constructor hands back to the
        // StateMachine constructor.
        savedState.addSavedState(stateMachine.createSavedState());
    }

    /*
     * ----------------------------------------------------------------------
     * Allowed transactions
     * ----------------------------------------------------------------------
     */

    private void checkTransactionTypeAllowed(TransactionType transactionType) throws TimException
    {
        // Throws API_FUNCTION_DISALLOWED unless the guide and function required by the transaction
        // type are present, checking the guide before the function. PURCHASE, CREDIT and REVERSAL
        // need only their financial function.
        switch (transactionType)
        {
            case PURCHASE:
                if (!hasFinancialFunction(FinancialTransactions.PURCHASE))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case CREDIT:
                if (!hasFinancialFunction(FinancialTransactions.CREDIT))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case REVERSAL:
                if (!hasFinancialFunction(FinancialTransactions.REVERSAL))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;

            case PRE_AUTHORIZATION:
                // Pre-authorisation and finalize purchase accept either the petrol or the
                // unattended guide.
                if (!hasGuide(Guides.PETROL) && !hasGuide(Guides.UNATTENDED))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.PRE_AUTHORIZATION))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case FINALIZE_PURCHASE:
                if (!hasGuide(Guides.PETROL) && !hasGuide(Guides.UNATTENDED))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.FINALIZE_PURCHASE))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case PURCHASE_FORCED_ACCEPTANCE:
                // The five advanced retail types each pair that guide with their own financial
                // function.
                if (!hasGuide(Guides.ADVANCED_RETAIL))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.PURCHASE_FORCED_ACCEPTANCE))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case CASH_ADVANCE:
                if (!hasGuide(Guides.ADVANCED_RETAIL))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.CASH_ADVANCE))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case PURCHASE_WITH_CASHBACK:
                if (!hasGuide(Guides.ADVANCED_RETAIL))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.PURCHASE_WITH_CASHBACK))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case PURCHASE_PHONE_AUTHORIZED:
                if (!hasGuide(Guides.ADVANCED_RETAIL))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.PURCHASE_PHONE_AUTHORIZED))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case PURCHASE_PHONE_ORDERED:
                if (!hasGuide(Guides.ADVANCED_RETAIL))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.PURCHASE_PHONE_ORDERED))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case PURCHASE_MAIL_ORDERED:
                if (!hasGuide(Guides.ADVANCED_RETAIL))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.PURCHASE_MAIL_ORDERED))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case RESERVATION:
                // Reservation, adjust and cancel reservation are gated by non-financial functions,
                // purchase reservations by financial ones, all under the hospitality guide.
                if (!hasGuide(Guides.HOSPITALITY))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasNonFinancialFunction(NonFinancialTransactions.RESERVATION))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case ADJUST_RESERVATION:
                if (!hasGuide(Guides.HOSPITALITY))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasNonFinancialFunction(NonFinancialTransactions.ADJUST_RESERVATION))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case CANCEL_RESERVATION:
                if (!hasGuide(Guides.HOSPITALITY))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasNonFinancialFunction(NonFinancialTransactions.CANCEL_RESERVATION))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case PURCHASE_RESERVATION:
                if (!hasGuide(Guides.HOSPITALITY))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.PURCHASE_RESERVATION))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case PURCHASE_RESERVATION_PHONE_AUTHORIZED:
                if (!hasGuide(Guides.HOSPITALITY))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.PURCHASE_RESERVATION_PHONE_AUTHORIZED))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case AUTHORIZE_CREDIT:
                // The four banking types pair the banking guide with their financial function.
                if (!hasGuide(Guides.BANKING))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.AUTHORIZE_CREDIT))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case AUTHORIZE_DEPOSIT:
                if (!hasGuide(Guides.BANKING))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.AUTHORIZE_DEPOSIT))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case COMBINED:
                if (!hasGuide(Guides.BANKING))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.COMBINED))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case GIRO:
                if (!hasGuide(Guides.BANKING))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.GIRO))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case COLLECT_POINTS:
                // Points collection, voucher loading, load, unload, funding, refunding and card
                // activation sit under the value added services guide.
                if (!hasGuide(Guides.VALUE_ADDED_SERVICES))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.COLLECT_POINTS))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case LOAD_VOUCHER:
                if (!hasGuide(Guides.VALUE_ADDED_SERVICES))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.LOAD_VOUCHER))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case ACCOUNT_VERIFICATION:
                // Account verification uses the non-financial function table under advanced
                // retail.
                if (!hasGuide(Guides.ADVANCED_RETAIL))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasNonFinancialFunction(NonFinancialTransactions.ACCOUNT_VERIFICATION))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case LOAD:
                if (!hasGuide(Guides.VALUE_ADDED_SERVICES))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.LOAD))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case UNLOAD:
                if (!hasGuide(Guides.VALUE_ADDED_SERVICES))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.UNLOAD))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case FUNDING:
                if (!hasGuide(Guides.VALUE_ADDED_SERVICES))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.FUNDING))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case REFUNDING:
                if (!hasGuide(Guides.VALUE_ADDED_SERVICES))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.REFUNDING))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case ACTIVATE_CARD:
                if (!hasGuide(Guides.VALUE_ADDED_SERVICES))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.ACTIVATE_CARD))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
            case DEBT_RECOVERY:
                // Debt recovery is tied to the unattended guide.
                if (!hasGuide(Guides.UNATTENDED))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                if (!hasFinancialFunction(FinancialTransactions.DEBT_RECOVERY))
                    throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
                break;
        }
    }

    /**
     * Derives the auto-commit support level from the SIXml part of the terminal features.
     */
    public com.velneria.timapi.FeaturesSixml.Support getSupportAutoCommit()
    {
        // Without features the answer is DISABLED.
        if (getFeatures() != null)
        {
            if (getFeatures().getSixml().getAutoCommit() == FeaturesSixml.Support.SUPPORTED)
                return FeaturesSixml.Support.DISABLED;
            return getFeatures().getSixml().getAutoCommit();
        }

        return FeaturesSixml.Support.DISABLED;
    }
}
