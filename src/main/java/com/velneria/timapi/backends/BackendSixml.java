package com.velneria.timapi.backends;
import com.velneria.timapi.ActivateResponse;
import com.velneria.timapi.SynchronousTerminalListener;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.constants.AdminFunctions;
import com.velneria.timapi.constants.DialogFunctions;
import com.velneria.timapi.constants.FinancialTransactions;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.NonFinancialTransactions;
import com.velneria.timapi.constants.RemoteFunctions;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.StatusFunctions;
import com.velneria.timapi.internal.TimSavedState;
import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlReader;
import com.velneria.timapi.protocol.XmlWriter;
import com.velneria.timapi.protocol.XmlWriterPretty;
import com.velneria.timapi.protocol.sixml.Request_Activate;
import com.velneria.timapi.protocol.sixml.SixmlMessageFactories;
import com.velneria.timapi.statemachine.sixml.ConvertTimApi2SIXml;
import com.velneria.timapi.statemachine.sixml.StateMachine;
import java.nio.charset.Charset;
import java.util.zip.DataFormatException;

public class BackendSixml extends BackendComm {
	public static final String CLASS_NAME = "com.velneria.timapi.backends.BackendSixml";
	private static final Charset charsetByteToString = Charset.forName("UTF-8");
	private int nextSequenceNumber = 0;
	private SixmlMessage pendingMessage = null;
	private final SixmlMessageHacks sixmlMessageHacks;
	
	private final XmlReader m_xmlReader = new XmlReader();
	private final XmlWriter m_xmlWriter = new XmlWriter(true, true);
	private final XmlWriter m_xmlWriterLogger = new XmlWriterPretty();
	private final StateMachine stateMachine;
	private SynchronousTerminalListener synchronousRequest = new SynchronousTerminalListener();
			
	public BackendSixml(Terminal terminal, TimSavedState savedState) {
		super(terminal, savedState);
		logger.entering(CLASS_NAME, "<constructor>");
		this.sixmlMessageHacks = new SixmlMessageHacks(terminal.getSettings());
		
		// Load saved state if applicable
		if (savedState != null) {
			// Load known fields
			nextSequenceNumber = savedState.getInteger("nextSequenceNumber", 0);				
			try {
				pendingMessage = (SixmlMessage) savedState.getSavedState("pendingMessage", new TimSavedState.SavedStateLoaderThrows<SixmlMessage>() {
					@Override
					public SixmlMessage load(TimSavedState state) throws DataFormatException {
						// The message is rebuilt in two steps: the saved class name picks the
						// factory, then the saved XML text is parsed and handed to it.
						return SixmlMessageFactories.named(state.getString("class")).createMessage(m_xmlReader.readXml(state.getString("xml")));
					}
					
				});
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			// With a saved state the state machine is restored as it was and not started again;
			// only a fresh backend calls start().
			stateMachine = (StateMachine) savedState.getSavedState("stateMachine", new TimSavedState.SavedStateLoader<StateMachine>() {
				@Override
				public StateMachine load(TimSavedState state) {
					return new StateMachine(BackendSixml.this, state);
				}				
			});
		} else {
			// A fresh backend has no connection yet, so the terminal status begins as disconnected
			// before the state machine starts.
			setDisconnectedTerminalStatus();
			
			stateMachine = new StateMachine(this, null);
			stateMachine.start();
		}
		// The synchronous listener is registered last, after the state machine exists, so every
		// completion from then on reaches it.
		addListener(synchronousRequest);
		logger.exiting(CLASS_NAME, "<constructor>");
	}

	@Override
	public void dispose() {
		logger.entering(CLASS_NAME, "dispose");
		// Disposal runs under the same lock that request methods take, so no request can be
		// started against a state machine that is half torn down.
		synchronized (stateMachine) {
			stateMachine.dispose();
			// Clearing the listener after stateMachine.dispose() means any later call to a
			// synchronous request method fails on the null field rather than waiting forever.
			synchronousRequest = null;
			super.dispose();
		}
		logger.exiting(CLASS_NAME, "dispose");
	}	
	
	/**
	 * Reports whether the request type the state machine holds as pending is still allowed by the
	 * guides and functions the terminal currently offers. Most cases need the matching function;
	 * many also need a guide. CONNECT and TRANSACTION_INFO_REQUEST are always allowed, and any
	 * type not listed is refused.
	 */
	public boolean isPendingRequestAllowed() {
		switch (stateMachine.getPendingRequest()) {
			case ACTIVATE:							return hasAdminFunction(AdminFunctions.ACTIVATE);
			case APPLICATION_INFORMATION:			return hasStatusFunction(StatusFunctions.APPLICATION_INFORMATION);
			case BALANCE:							return hasAdminFunction(AdminFunctions.BALANCE);
			case COMMIT:							return hasFinancialFunction(FinancialTransactions.COMMIT);
			case COUNTER_REQUEST:					return hasAdminFunction(AdminFunctions.COUNTER_REQUEST);
			case DCC_RATES:							return hasAdminFunction(AdminFunctions.DCC_RATES);
			// The sync variants rethrow here after failing the request, so the caller sees the
			// error directly and never reaches waitForRequestCompleted.
			case DEACTIVATE:						return hasAdminFunction(AdminFunctions.DEACTIVATE);
			case HARDWARE_INFORMATION:				return hasStatusFunction(StatusFunctions.HARDWARE_INFORMATION);
			case CHANGE_SETTINGS:					return hasAdminFunction(AdminFunctions.CHANGE_SETTINGS);
			case INIT_TRANSACTION:					return hasNonFinancialFunction(NonFinancialTransactions.INIT_TRANSACTION);
			// The dialog variant is gated by the same INIT_TRANSACTION function as the plain one.
			case INIT_TRANSACTION_WITH_DIALOG:		return hasNonFinancialFunction(NonFinancialTransactions.INIT_TRANSACTION);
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
			case TRANSACTION:
				// For a pending transaction, the permission depends on the transaction type
				// returned by getFailTransactionType(), not only on the request type.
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
				// Transaction types not listed above are refused.
				return false;
			case OPEN_READER:						return hasGuide(Guides.UNATTENDED) && hasAdminFunction(AdminFunctions.OPEN_READER);
			case CLOSE_READER:						return hasGuide(Guides.UNATTENDED) && hasAdminFunction(AdminFunctions.CLOSE_READER);
			case EJECT_CARD:						return hasGuide(Guides.UNATTENDED) && hasAdminFunction(AdminFunctions.EJECT_CARD);
			case OPEN_MAINTENANCE_WINDOW:			return hasGuide(Guides.UNATTENDED) && hasAdminFunction(AdminFunctions.OPEN_MAINTENANCE_WINDOW);
			case CLOSE_MAINTENANCE_WINDOW:			return hasGuide(Guides.UNATTENDED) && hasAdminFunction(AdminFunctions.CLOSE_MAINTENANCE_WINDOW);
			case ACTIVATE_SERVICE_MENU:				return hasGuide(Guides.UNATTENDED) && hasAdminFunction(AdminFunctions.ACTIVATE_SERVICE_MENU);
			case OPEN_DIALOG_MODE:					return hasGuide(Guides.DIALOG) && hasAdminFunction(AdminFunctions.OPEN_DIALOG_MODE);
			case CLOSE_DIALOG_MODE:					return hasGuide(Guides.DIALOG) && hasAdminFunction(AdminFunctions.CLOSE_DIALOG_MODE);
			case SHOW_SIGNATURE_CAPTURE:			return hasGuide(Guides.DIALOG) && hasDialogFunction(DialogFunctions.SHOW_SIGNATURE_CAPTURE);
			case SHOW_DIALOG:						return hasGuide(Guides.DIALOG) && hasDialogFunction(DialogFunctions.SHOW_DIALOG);
			case SEND_CARD_COMMAND:					return hasGuide(Guides.DIALOG) && hasDialogFunction(DialogFunctions.SEND_CARD_COMMAND);
			case PRINT_ON_TERMINAL:					return hasGuide(Guides.DIALOG) && hasDialogFunction(DialogFunctions.PRINT_ON_TERMINAL);
			case LOYALTY_DATA:						return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasNonFinancialFunction(NonFinancialTransactions.LOYALTY_DATA);
			case START_CHECKOUT:					return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasNonFinancialFunction(NonFinancialTransactions.START_CHECKOUT);
			case FINISH_CHECKOUT:					return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasNonFinancialFunction(NonFinancialTransactions.FINISH_CHECKOUT);
			case PROVIDE_LOYALTY_BASKET:			return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasNonFinancialFunction(NonFinancialTransactions.PROVIDE_LOYALTY_BASKET);
			case PROVIDE_VAS_RESULT:				return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasNonFinancialFunction(NonFinancialTransactions.PROVIDE_VAS_RESULT);
			case MOBILE_TOPUP_ISSUER_INFO:			return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasAdminFunction(AdminFunctions.MOBILE_TOPUP_ISSUER_INFO);
			case MOBILE_TOPUP:
				switch (getFailMobileTopupType()) {
					case PURCHASE:
						return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasFinancialFunction(FinancialTransactions.MOBILE_TOPUP_PURCHASE);
					case REVERSAL:
						return hasGuide(Guides.VALUE_ADDED_SERVICES) && hasFinancialFunction(FinancialTransactions.MOBILE_TOPUP_REVERSAL);
					default:
						return false;
				}
			// Balance inquiry is accepted under either the advanced retail or the banking guide.
			case BALANCE_INQUIRY:			return (hasGuide(Guides.ADVANCED_RETAIL) || hasGuide(Guides.BANKING)) && hasNonFinancialFunction(NonFinancialTransactions.BALANCE_INQUIRY);
			case CONNECT:					return true;
			case DEVICE_MAINTENANCE:		return hasGuide(Guides.REMOTE) && hasRemoteFunction(RemoteFunctions.DEVICE_MAINTENANCE);
			case TRANSACTION_INFO_REQUEST:	return true;
			default:
				return false;
		}
	}
	
	
	@Override
	public ActivateResponse activate() throws TimException {
		logger.entering(CLASS_NAME, "activate");
		// Both checks run before any state changes, so a refused call leaves no running request
		// behind.
		if (!hasAdminFunction(AdminFunctions.ACTIVATE))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);
		
		Request_Activate requestActivate = new Request_Activate();
		requestActivate.setUsrId((long) getTerminal().getUserId());
		// The merchant option list is only set when there are options; an empty list leaves the
		// field unset in the request.
		if (!getTerminal().getMerchantOptions().isEmpty())
			requestActivate.setMerchantOptionList(ConvertTimApi2SIXml.convertMerchantOptions(getTerminal().getMerchantOptions()));
		
		synchronized (stateMachine) {
			// prepareWait must run before the event is fired, otherwise a completion raised during
			// eventActivate could arrive before the listener expects it and the wait would not see
			// it.
			synchronousRequest.prepareWait(RequestType.ACTIVATE);
			// The running request is recorded before the event fires, so a failure inside
			// eventActivate has a request to fail.
			setRunningRequest(RequestType.ACTIVATE);
			stateMachine.setRequestActivate(requestActivate);
			try {
				stateMachine.eventActivate();
			} catch (TimException e) {
				failRunningRequest(e);
				throw e;
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}		
			
		// Blocks outside the stateMachine lock; holding the lock while waiting would keep the
		// state machine from delivering the completion that wakes this thread.
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException();
		} else {
			logger.exiting(CLASS_NAME, "activate");
			return synchronousRequest.getLastActivateResponse();
		}
	}	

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

	@Override
	public void applicationInformation() throws TimException {
		logger.entering(CLASS_NAME, "applicationInformation");
		if (!hasStatusFunction(StatusFunctions.APPLICATION_INFORMATION))
			throw new TimException (ResultCode.API_FUNCTION_DISALLOWED);
		if (hasRunningRequest())
			throw new TimException (ResultCode.REQUEST_PENDING);
		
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
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException();
		} else {
			logger.exiting(CLASS_NAME, "applicationInformation");
		}
	}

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
}
