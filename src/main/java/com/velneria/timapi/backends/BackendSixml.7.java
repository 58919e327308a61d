package com.velneria.timapi.backends;
import com.velneria.timapi.BalanceInquiryResponse;
import com.velneria.timapi.CardData;
import com.velneria.timapi.CommandRequest;
import com.velneria.timapi.CommandResponse;
import com.velneria.timapi.ShowDialogRequest;
import com.velneria.timapi.ShowDialogResponse;
import com.velneria.timapi.ShowSignatureCaptureRequest;
import com.velneria.timapi.ShowSignatureCaptureResponse;
import com.velneria.timapi.SynchronousTerminalListener;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionData;
import com.velneria.timapi.constants.DialogFunctions;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.LoyaltyFunctionType;
import com.velneria.timapi.constants.NonFinancialTransactions;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.protocol.constants.sixml.TokenPanType;
import com.velneria.timapi.protocol.sixml.LoyaltyData;
import com.velneria.timapi.protocol.sixml.Request_BalanceInquiry;
import com.velneria.timapi.protocol.sixml.Request_LoyaltyData;
import com.velneria.timapi.protocol.sixml.Request_PrintOnTerminal;
import com.velneria.timapi.protocol.sixml.Request_SendCardCommand;
import com.velneria.timapi.protocol.sixml.Request_ShowDialog;
import com.velneria.timapi.protocol.sixml.Request_ShowSignatureCapture;
import com.velneria.timapi.statemachine.sixml.ConvertTimApi2SIXml;
import com.velneria.timapi.statemachine.sixml.StateMachine;
import java.util.List;

/**
 * Backend that drives the terminal through the SIXml state machine. Each request method checks the
 * guide and function are allowed, rejects a second request while one is running, converts the
 * arguments, then fires a state machine event while holding the state machine lock.
 */
public class BackendSixml extends BackendComm {
	public static final String CLASS_NAME;

	private final StateMachine stateMachine;
	/**
	 * One shared listener serves every synchronous call. The single-running-request rule keeps two
	 * waits from overlapping on it.
	 */
	private SynchronousTerminalListener synchronousRequest = new SynchronousTerminalListener();

	@Override
	public ShowSignatureCaptureResponse showSignatureCapture(ShowSignatureCaptureRequest param) throws TimException {
		logger.entering(CLASS_NAME, "showSignatureCapture", param);

		// Both the DIALOG guide and the specific dialog function must be enabled, otherwise the
		// call fails with API_FUNCTION_DISALLOWED before any state changes.
		if (!hasGuide(Guides.DIALOG))
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);

		if (!hasDialogFunction(DialogFunctions.SHOW_SIGNATURE_CAPTURE)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		// This check happens outside the lock, so two threads can both pass it. Only one request
		// may run at a time; the check rejects overlapping calls with REQUEST_PENDING.
		if (hasRunningRequest())
			throw new TimException(ResultCode.REQUEST_PENDING);

		Request_ShowSignatureCapture request = ConvertTimApi2SIXml.convertRequestShowSignatureCapture(param);

		// Sync path: prepareWait is armed inside the lock and before the event fires, so a
		// completion signalled by the state machine right after the event cannot be missed by
		// waitForRequestCompleted below.
		synchronized (stateMachine) {
			synchronousRequest.prepareWait(RequestType.SHOW_SIGNATURE_CAPTURE);
			// The custom timeout is stored on the state machine for this request only. Dialog and
			// signature requests set it, while the other request types leave whatever value was
			// set before.
			stateMachine.customRequestTimeout = ConvertTimApi2SIXml.customRequestTimeout(param);
			stateMachine.setRequestShowSignatureCapture(request);
			setRunningRequest(RequestType.SHOW_SIGNATURE_CAPTURE);

			try {
				stateMachine.eventShowSignatureCapture();
			} catch (TimException e1) {
				// The running request is marked failed before rethrowing, so hasRunningRequest no
				// longer blocks later calls after a failed start.
				failRunningRequest(e1);
				throw e1;
			} catch (Exception e) {
				// Non-TimException failures are recorded as SIXML_GENERAL_ERROR for the running
				// request, but the caller still gets the original exception.
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		// The wait happens outside the synchronized block so the state machine can take its own
		// lock to deliver the result. Holding it here would block completion.
		synchronousRequest.waitForRequestCompleted();
		// A failure reported by the state machine arrives as the stored last exception and is
		// rethrown here instead of returning a response.
		if (synchronousRequest.getLastException() != null)
			throw synchronousRequest.getLastException();
		logger.exiting(CLASS_NAME, "showSignatureCapture");
		return synchronousRequest.getLastShowSignatureCaptureResponse();
	}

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

		// Async path: nothing waits here and prepareWait is not armed. The result is delivered to
		// listeners through the state machine.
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
			} catch (TimException e1) {
				failRunningRequest(e1);
				throw e1;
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
			} catch (TimException e1) {
				failRunningRequest(e1);
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}
		logger.exiting(CLASS_NAME, "showDialogAsync");
	}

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

		// The ticket data is placed on the protocol request as is, with no conversion step.
		Request_PrintOnTerminal request = new Request_PrintOnTerminal();
		request.setTicketData(ticketData);

		synchronized (stateMachine) {
			synchronousRequest.prepareWait(RequestType.PRINT_ON_TERMINAL);
			stateMachine.setRequestPrintOnTerminal(request);
			setRunningRequest(RequestType.PRINT_ON_TERMINAL);

			try {
				stateMachine.eventPrintOnTerminal();
			} catch (TimException e1) {
				failRunningRequest(e1);
				throw e1;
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
			} catch (TimException e1) {
				failRunningRequest(e1);
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}

		logger.exiting(CLASS_NAME, "printOnTerminalAsync");
	}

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

		// The terminal is passed to the converter along with the command list. The list is
		// converted before the lock is taken, so conversion errors leave no running request
		// behind.
		Request_SendCardCommand request = ConvertTimApi2SIXml.convertRequestSendCardCommand(getTerminal(), command);

		synchronized (stateMachine) {
			synchronousRequest.prepareWait(RequestType.SEND_CARD_COMMAND);
			stateMachine.setRequestSendCardCommand(request);
			setRunningRequest(RequestType.SEND_CARD_COMMAND);

			try {
				stateMachine.eventSendCardCommand();
			} catch (TimException e1) {
				failRunningRequest(e1);
				throw e1;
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
			} catch (TimException e1) {
				failRunningRequest(e1);
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}

		logger.exiting(CLASS_NAME, "sendCardCommandAsync");
	}

	@Override
	public BalanceInquiryResponse balanceInquiry() throws TimException {
		logger.entering(CLASS_NAME, "balanceInquiry");

		// Balance inquiry is allowed when at least one of the ADVANCED_RETAIL, BANKING or
		// UNATTENDED guides is active.
		if (!hasGuide(Guides.ADVANCED_RETAIL) && !hasGuide(Guides.BANKING) && !hasGuide(Guides.UNATTENDED))
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);

		if (!hasNonFinancialFunction(NonFinancialTransactions.BALANCE_INQUIRY)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
			throw new TimException(ResultCode.REQUEST_PENDING);

		Request_BalanceInquiry request = new Request_BalanceInquiry();

		// Card data comes from the terminal's current transaction data. When it is null the
		// request is sent without transaction data and without a language.
		TransactionData transactionData = getTerminal().getTransactionData();
		if (transactionData != null) {
			com.velneria.timapi.protocol.sixml.TransactionData transactionDataSixml = new com.velneria.timapi.protocol.sixml.TransactionData();
			transactionDataSixml.setCardRef(transactionData.getCardRef());
			transactionDataSixml.setCvc2(transactionData.getCvc2());
			transactionDataSixml.setAppExpirationDate(ConvertTimApi2SIXml
					.convertTimeDateOrNull(transactionData.getAppExpirationDate()));

			transactionDataSixml.setTokenPan(transactionData.getTokenPan());
			// The token PAN type is converted only when present, so a null type is never passed to
			// TokenPanType.convert.
			if (transactionData.getTokenPanType() != null) {
				transactionDataSixml.setTokenPanType(TokenPanType.convert(transactionData.getTokenPanType()));
			}
			request.setTransactionData(transactionDataSixml);
			// This reads getTransactionData again rather than using the local copy. It is the same
			// source as the null check above.
			request.setLanguage(getTerminal().getTransactionData().getLanguage());
		}

		// The label string passed with the accessibility options names the calling API method; it
		// differs between the sync and async variants.
		request.setAccessibilityOptionList(ConvertTimApi2SIXml
				.convertAccessibilityOptions(handleAccessibilityOptionList(getTerminal().getAccessibilityOptionList(),
						"balanceInquiry()")));

		synchronized (stateMachine) {
			synchronousRequest.prepareWait(RequestType.BALANCE_INQUIRY);
			stateMachine.setRequestBalanceInquiry(request);
			setRunningRequest(RequestType.BALANCE_INQUIRY);

			try {
				stateMachine.eventBalanceInquiry();
			} catch (TimException e1) {
				failRunningRequest(e1);
				throw e1;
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
			} catch (TimException e1) {
				failRunningRequest(e1);
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
			}
		}

		logger.exiting(CLASS_NAME, "balanceInquiryAsync");
	}

	@Override
	public CardData loyaltyData(LoyaltyFunctionType functionType, String dataType, byte[] data, boolean retainCardFlag)
			throws TimException {
		logger.entering(CLASS_NAME, "loyaltyData");

		// Loyalty data needs the VALUE_ADDED_SERVICES guide as well as the LOYALTY_DATA
		// non-financial function.
		if (!hasGuide(Guides.VALUE_ADDED_SERVICES)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}

		if (!hasNonFinancialFunction(NonFinancialTransactions.LOYALTY_DATA)) {
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
			throw new TimException(ResultCode.REQUEST_PENDING);

		Request_LoyaltyData request = new Request_LoyaltyData();
		// retainCardFlag and the loyalty payload are passed through as given. The data bytes are
		// set on the request without any check here.
		request.setRetainCardFlag(retainCardFlag);

		LoyaltyData loyaltyData = new LoyaltyData();
		// The public LoyaltyFunctionType is mapped to the SIXml protocol enum of the same name.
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
			} catch (TimException e1) {
				failRunningRequest(e1);
				throw e1;
			} catch (Exception e) {
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null)
			throw synchronousRequest.getLastException();

		// Returns card data captured by the loyalty request rather than a dedicated response type.
		CardData lastLoyaltyDataResponse = synchronousRequest.getLastLoyaltyDataResponse();
		logger.exiting(CLASS_NAME, "loyaltyData", lastLoyaltyDataResponse);
		return lastLoyaltyDataResponse;
	}

}
