package com.velneria.timapi.backends;
import com.velneria.timapi.Amount;
import com.velneria.timapi.BalanceResponse;
import com.velneria.timapi.Counters;
import com.velneria.timapi.DeactivateResponse;
import com.velneria.timapi.PrintData;
import com.velneria.timapi.SynchronousTerminalListener;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.constants.AdminFunctions;
import com.velneria.timapi.constants.FinancialTransactions;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.NonFinancialTransactions;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.SettingType;
import com.velneria.timapi.protocol.sixml.Request_ChangeSettings;
import com.velneria.timapi.protocol.sixml.Request_Commit;
import com.velneria.timapi.protocol.sixml.Request_CounterRequest;
import com.velneria.timapi.settings.RequestChangeSettingsHelper;
import com.velneria.timapi.statemachine.sixml.ConvertTimApi2SIXml;
import com.velneria.timapi.statemachine.sixml.StateMachine;
import java.util.Map;

/**
 * The SIXML backend implementation.
 */
public class BackendSixml extends BackendComm {

	/** Class name for logging. */
	public static final String CLASS_NAME;

	/** The state machine. */
	private final StateMachine stateMachine;

	/** For synchronous request the {@link SynchronousTerminalListener} will be
	 * used to provide the response to the user. */
	private SynchronousTerminalListener synchronousRequest = new SynchronousTerminalListener();

	@Override
	public BalanceResponse balance() throws TimException {
		logger.entering(CLASS_NAME, "balance");
		if ( !hasAdminFunction(AdminFunctions.BALANCE) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			// The state machine lock covers only arming the listener, marking the running request
			// and firing the event, so a response handled under the same lock cannot complete
			// before prepareWait has armed the listener for this request type.
			synchronized (stateMachine) {
				// prepareWait must run before the event is fired; if it came later, a fast
				// response could arrive while nothing is armed and waitForRequestCompleted would
				// block.
				synchronousRequest.prepareWait(RequestType.BALANCE);
				setRunningRequest(RequestType.BALANCE);
				try {
					stateMachine.eventBalance();
				} catch (TimException ex) {
					// A failure while firing the event clears the running request here, otherwise
					// hasRunningRequest would stay true and every later call would fail with
					// REQUEST_PENDING.
					failRunningRequest(ex);
					throw ex;
				} catch (Exception ex) {
					// Any other exception is reported to the running request as
					// SIXML_GENERAL_ERROR, while the caller still receives the original exception.
					failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
					throw ex;
				}
			}
			// not synchronized as waitForRequestCompleted will wait until the response comes in:
			synchronousRequest.waitForRequestCompleted();
			// An exception delivered with the response is rethrown here, so the caller sees a
			// terminal-side failure the same way as a local one.
			if ( synchronousRequest.getLastException() != null ) {
				throw synchronousRequest.getLastException();
			}
		}
		logger.exiting(CLASS_NAME, "balance");
		// The result is read from the listener after the wait, so it belongs to the request armed
		// by prepareWait above.
		return synchronousRequest.getLastBalanceResposne();
	}

	@Override
	public void balanceAsync() throws TimException {
		logger.entering(CLASS_NAME, "balanceAsync");
		if ( !hasAdminFunction(AdminFunctions.BALANCE) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			synchronized (stateMachine) {
				// The async variant never arms the synchronous listener; the result reaches the
				// terminal's listeners instead, and send failures are only reported through
				// failRunningRequest, never thrown.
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
	 * Cancel does not check hasRunningRequest, because its purpose is to interrupt a request that
	 * is already running.
	 */
	@Override
	public void cancel() throws TimException {
		logger.entering(CLASS_NAME, "cancel");
		if ( !hasNonFinancialFunction(NonFinancialTransactions.CANCEL) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else {
			Terminal terminal = getTerminal();
			com.velneria.timapi.protocol.sixml.Notification_Cancel notificationCancel = new com.velneria.timapi.protocol.sixml.Notification_Cancel();
			// accessibility
			notificationCancel.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(
					terminal.getAccessibilityOptionList(), "cancel()")));
			// The notification is handed to the state machine and the event fired under one lock,
			// so another thread cannot replace the notification between the two steps.
			synchronized (stateMachine) {
				stateMachine.setNotificationCancel(notificationCancel);
				stateMachine.eventCancel();
			}
		}
		logger.exiting(CLASS_NAME, "cancel");
	}

	/**
	 * The silent and retain card flags are accepted only when the petrol, unattended or advanced
	 * retail guide is active, in addition to the cancel function.
	 */
	@Override
	public void cancel(boolean silent, boolean retainCard) throws TimException {
		logger.entering(CLASS_NAME, "cancel(silent,retainCard)",
				new Object[] { silent, retainCard });
		if ( !hasGuide(Guides.PETROL) && !hasGuide(Guides.UNATTENDED)
				&& !hasGuide(Guides.ADVANCED_RETAIL) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( !hasNonFinancialFunction(NonFinancialTransactions.CANCEL) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else {
			Terminal terminal = getTerminal();
			com.velneria.timapi.protocol.sixml.Notification_Cancel notificationCancel = new com.velneria.timapi.protocol.sixml.Notification_Cancel();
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
	 * Settings are converted and checked by RequestChangeSettingsHelper before anything is sent;
	 * if the check fails the method returns without error and without marking a running request.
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
			requestChangeSettings.setSettingsList(ConvertTimApi2SIXml.convertSettings(settings));
			// check if request can be executed, before sending it
			if ( !RequestChangeSettingsHelper.checkRequestCanBeExecuted(requestChangeSettings,
					this) ) {
				// Returning here leaves no request pending and the listener unarmed, so a later
				// call is not blocked.
				return;
			}
			synchronized (stateMachine) {
				synchronousRequest.prepareWait(RequestType.CHANGE_SETTINGS);
				// The request object is stored in the state machine before the event, because
				// eventChangeSettings sends whatever request is stored at that moment.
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

	@Override
	public void commit() throws TimException {
		logger.entering(CLASS_NAME, "commit");
		if ( !hasFinancialFunction(FinancialTransactions.COMMIT) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			// Accessibility options are taken from the terminal at call time and converted into
			// the commit request before the lock is taken.
			Terminal terminal = getTerminal();
			Request_Commit requestCommit = new Request_Commit();
			// accessibility
			requestCommit.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(
					terminal.getAccessibilityOptionList(), "commit()")));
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
	 * Unlike commitAsync(Amount), this variant converts the amount without a null check.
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
		// The print data returned is the commit response the listener stored for this request.
		return synchronousRequest.getLastCommitResponse();
	}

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
			// A null amount sends a commit without an amount rather than failing.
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
	 * Connect needs no function permission check, only that no other request is running.
	 */
	@Override
	public void connect() throws TimException {
		logger.entering(CLASS_NAME, "connect");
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
	 * Disconnect fails any running request with API_CANCEL_ECR first, so a thread blocked in a
	 * synchronous call is released instead of waiting for a response that will not come.
	 */
	@Override
	public void disconnect() {
		logger.entering(CLASS_NAME, "disconnect");
		failRunningRequest(new TimException(ResultCode.API_CANCEL_ECR));
		// Errors from the disconnect event are swallowed, so disconnect never throws and can be
		// called in any state.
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
	 * This performs the same steps as disconnect; neither variant waits for a response.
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

	@Override
	public Counters counterRequest(com.velneria.timapi.constants.CounterType timCounterType)
			throws TimException {
		logger.entering(CLASS_NAME, "counterRequest", timCounterType);
		if ( !hasAdminFunction(AdminFunctions.COUNTER_REQUEST) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			// The API counter type is mapped to the protocol counter type before locking, so a
			// mapping failure leaves no request marked as running.
			Request_CounterRequest requestCounterRequest = new Request_CounterRequest();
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

	@Override
	public DeactivateResponse deactivate() throws TimException {
		logger.entering(CLASS_NAME, "deactivate");
		if ( !hasAdminFunction(AdminFunctions.DEACTIVATE) ) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		} else if ( hasRunningRequest() ) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		} else {
			// Like the other synchronous calls, deactivate blocks the calling thread until the
			// terminal answers or the request is failed.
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
	 * The DCC rates result is returned as print data from the listener after a successful wait.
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

}
