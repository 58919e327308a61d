package com.velneria.timapi.backends;
import com.velneria.timapi.Amount;
import com.velneria.timapi.CardData;
import com.velneria.timapi.HardwareInformationResponse;
import com.velneria.timapi.InitTransactionResponse;
import com.velneria.timapi.ReconciliationResponse;
import com.velneria.timapi.ShowDialogRequest;
import com.velneria.timapi.SynchronousTerminalListener;
import com.velneria.timapi.TimException;
import com.velneria.timapi.constants.AdminFunctions;
import com.velneria.timapi.constants.FunctionHint;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.NonFinancialTransactions;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.StatusFunctions;
import com.velneria.timapi.protocol.sixml.Request_InitTransaction;
import com.velneria.timapi.protocol.sixml.Request_Login;
import com.velneria.timapi.protocol.sixml.Request_Reconciliation;
import com.velneria.timapi.statemachine.sixml.ConvertTimApi2SIXml;
import com.velneria.timapi.statemachine.sixml.StateMachine;
import java.util.logging.Logger;

/**
 * Backend implementation for Sixml protocol.
 * 
 */
public class BackendSixml extends BackendComm 
{
	/**
	 * Class name passed to every logger entering and exiting call, so trace records from all
	 * requests share one source name.
	 */
	public static final String CLASS_NAME;

	//
	// Member fields
	//
	private SynchronousTerminalListener synchronousRequest = new SynchronousTerminalListener();
	
	/**
	 * Every request sets its data, its running request type and its event while holding this
	 * object's lock, so two requests never interleave those steps.
	 */
	private final StateMachine stateMachine;
	
	/**
	 * DCC Rates (SIXML protocol).
	 * 
	 * @throws TimException if the request fails.
	 */
	@Override
	public void dccRatesAsync() throws TimException {
		// The permission check and the pending request check both throw before any state changes,
		// so a rejected call leaves no running request behind.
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
				// The async form never rethrows an event failure. The error only reaches the
				// caller through failRunningRequest, and this method returns normally.
				stateMachine.eventDccRates();
			} catch (TimException ex) {
				failRunningRequest(ex);
			} catch (Exception ex) {
				// Any non TimException is reported as SIXML_GENERAL_ERROR. The original exception
				// is neither logged nor kept here.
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
			// The waiter is armed for this request type before the event fires, so a completion
			// reported while the event is still running finds a prepared waiter.
			synchronousRequest.prepareWait(RequestType.HARDWARE_INFORMATION);
			
			/* set request type */
			setRunningRequest(RequestType.HARDWARE_INFORMATION);
			
			/* trigger event in state machine */
			try {
				// On failure the running request is failed first, so the pending state is cleared,
				// and then the exception is rethrown. A non TimException is rethrown unchanged, so
				// the caller sees the original exception while the running request ends with
				// SIXML_GENERAL_ERROR.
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
		// The exception is checked before the response is read, so a failed request never returns
		// a stale response from an earlier call.
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException();
		}
		// Not reached when the request fails, so a failing call logs an entry without a matching
		// exit.
		logger.exiting(CLASS_NAME, "hardwareInformation");
		
		// Taken from the shared listener after the wait. This is only valid while no other
		// blocking request has overwritten it.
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
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		// The guide alone is not enough. The INIT_TRANSACTION non financial function must also be
		// allowed.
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
		// Only the variants without a dialog attach accessibility options. The string names the
		// calling signature for handleAccessibilityOptionList.
		req.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(), "initTransaction(displayAmount, amount, amountOther, functionHint)")));
		
		/* call state machine event */
		synchronized(stateMachine) {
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
		// This is the init transaction slot of the listener, which is separate from the dialog
		// variant's slot.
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
		// Read from the dialog specific slot, which matches the INIT_TRANSACTION_WITH_DIALOG type
		// armed above.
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
			// Logout has no request object and needs only the running request type before its
			// event.
			synchronousRequest.prepareWait(RequestType.LOGOUT);
		
			/* set request type */
			setRunningRequest(RequestType.LOGOUT);
		
			/* trigger event in state machine */
			try {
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
			// Reboot is blocking as well. It waits for the completion signal, not just for the
			// event to be sent.
			synchronousRequest.prepareWait(RequestType.REBOOT);
		
			/* set request type */
			setRunningRequest(RequestType.REBOOT);
		
			/* trigger event in state machine */
			try {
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
		
		// Read from the shared listener after the exception check. It is only valid while no later
		// blocking request has overwritten it.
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
				stateMachine.eventReconciliation();
			} catch (TimException ex) {
				failRunningRequest(ex);
			} catch (Exception ex) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		
		logger.exiting(CLASS_NAME, "reconciliationAsync");
	}
}
