package com.velneria.timapi.backends;
import com.velneria.timapi.Amount;
import com.velneria.timapi.PrintData;
import com.velneria.timapi.ReceiptRequestResponse;
import com.velneria.timapi.ReconfigParameters;
import com.velneria.timapi.SynchronousTerminalListener;
import com.velneria.timapi.SystemInformationResponse;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionInfoRequestResponse;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.constants.AdminFunctions;
import com.velneria.timapi.constants.FinancialTransactions;
import com.velneria.timapi.constants.ReceiptRequestType;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.StatusFunctions;
import com.velneria.timapi.constants.TransactionType;
import com.velneria.timapi.constants.UpdateStatus;
import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.sixml.Request_ReceiptRequest;
import com.velneria.timapi.protocol.sixml.Request_Reconfig;
import com.velneria.timapi.protocol.sixml.Request_Rollback;
import com.velneria.timapi.statemachine.sixml.ConvertTimApi2SIXml;
import com.velneria.timapi.statemachine.sixml.StateMachine;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is the sixml backend.
 * It contains the functionality and behavior of the TIM API for the sixml backend.
 * It initiates the get request and inserts the incoming data into the stateMachine. It
 * further handles all important driver events with callbacks and live status change
 * events with callbacks. Responsible for not allowed actions for devices or API
 * versions.
 *
 */
public class BackendSixml extends BackendComm
{
	public static final String CLASS_NAME;
	/**
	 * This listener collects the completion or exception of the current synchronous request. Each
	 * synchronous call re-arms it with prepareWait.
	 */
	private SynchronousTerminalListener synchronousRequest = new SynchronousTerminalListener();
	/**
	 * Every request start is serialized on this object, so setting the request, marking it running
	 * and firing the event happen as one step.
	 */
	private final StateMachine stateMachine;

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
		logger.entering(CLASS_NAME, "receiptRequest", type);
		// The function check runs before the pending check, so a disallowed call fails with
		// API_FUNCTION_DISALLOWED even while another request is running.
		if (!hasAdminFunction(AdminFunctions.RECEIPT_REQUEST))
		{
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		Request_ReceiptRequest requestReceiptRequest = new Request_ReceiptRequest();
		// The API receipt request type is converted to the protocol's own constant before it is
		// stored on the request.
		requestReceiptRequest.setReceiptRequestType(com.velneria.timapi.protocol.constants.sixml.ReceiptRequestType.convert(type));
		synchronized (stateMachine)
		{
			// The wait is prepared while holding the lock and before the event is fired, so the
			// completion of this request is not missed.
			synchronousRequest.prepareWait(RequestType.RECEIPT_REQUEST);
			stateMachine.setRequestReceiptRequest(requestReceiptRequest);
			setRunningRequest(RequestType.RECEIPT_REQUEST);
			try
			{
				stateMachine.eventReceiptRequest();
			} catch (TimException te)
			{
				// The running request is failed before rethrowing, so hasRunningRequest no longer
				// blocks later calls.
				failRunningRequest(te);
				throw te;
			} catch (Exception e)
			{
				// A non TimException is recorded as SIXML_GENERAL_ERROR to end the running
				// request, but the original exception is what propagates to the caller.
				TimException te = new TimException(ResultCode.SIXML_GENERAL_ERROR);
				failRunningRequest(te);
				throw e;
			}
		}
		// The caller blocks here until the state machine completes or fails the request.
		synchronousRequest.waitForRequestCompleted();
		// An exception recorded during completion is rethrown in place of returning a response.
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
			// No prepareWait is done here because nobody blocks on the synchronous listener.
			stateMachine.setRequestReceiptRequest(requestReceiptRequest);
			setRunningRequest(RequestType.RECEIPT_REQUEST);
			try
			{
				stateMachine.eventReceiptRequest();
			} catch (TimException te)
			{
				// In the async variant a failure is reported only through failRunningRequest. The
				// method itself returns normally, and the outcome arrives through the listener.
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
			// This request carries no payload, so only the running request type is set before the
			// event is fired.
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
		return synchronousRequest.getLastTransactionInfoRequestResponse();
	}

	/**
	 * Asynchronous version of the transactionInfoRequest method.
	 * @throws TimException
	 */
	@Override
	public void transactionInfoRequestAsync() throws TimException
	{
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
		logger.entering(CLASS_NAME, "reconfig");
		if (!hasAdminFunction(AdminFunctions.RECONFIG))
		{
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		// This overload sends a Request_Reconfig without reconfig parameters.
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
		// The parameters are converted to the protocol form outside the lock, before the request
		// is handed to the state machine.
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
		// The terminal's accessibility options pass through handleAccessibilityOptionList, tagged
		// with the calling method's name, before conversion to the protocol form.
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
		// The tag here is "rollbackAsync()", so the async path is distinguishable from rollback().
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
			// A software update carries no request object, so only the request type is registered
			// with the listener and the state machine.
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
		// The returned UpdateStatus comes from the listener's last software update response and is
		// only read after the lock is released and the wait has ended.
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
		logger.entering(CLASS_NAME, "transaction(TransactionType,Amount)", new Object[]
				{transactionType, amount});
		// Only one request may run at a time. A second call while one is running fails with
		// REQUEST_PENDING, before any request state is touched.
		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		// Here the pending check comes before the transaction type check, unlike the other
		// requests, where the function check comes first.
		checkTransactionTypeAllowed(transactionType);
		Terminal terminal = getTerminal();

		TransactionRequest transactionRequest = new TransactionRequest();
		transactionRequest.setAmount(amount);
		if (!terminal.getMerchantOptions().isEmpty())
		{
			// The options are copied into a new list, so later changes to the terminal's list do
			// not alter this request. An empty list leaves the request field unset.
			transactionRequest.setMerchantOptions(new ArrayList<>(terminal.getMerchantOptions()));
		}
		if (!terminal.getCustomerData().isEmpty())
		{
			// The customer data is copied into a new map for the same reason. An empty map leaves
			// the request field unset.
			transactionRequest.setCustomerData(new HashMap<>(terminal.getCustomerData()));
		}
		transactionRequest.setUserId(terminal.getUserId());
		transactionRequest.setTransactionData(terminal.getTransactionData());
		// The accessibility options are tagged with this overload's signature string, which
		// matches the one used for logging.
		transactionRequest.setAccessibilityOptionList(handleAccessibilityOptionList(terminal.getAccessibilityOptionList(), "transaction(TransactionType,Amount)"));

		// The request message is built before the lock is taken, so the conversion work never
		// holds the stateMachine monitor. Building it is done last, after all the terminal fields
		// have been copied into transactionRequest.
		SixmlMessage requestMesssage = ConvertTimApi2SIXml.convertTransactionRequest(getTerminal(), transactionRequest, transactionType, getTerminal().getSettings().getGuides());
		synchronized (stateMachine)
		{
			// The fail transaction type is recorded before the request is marked running and the
			// event fired, so a failure raised by eventTransaction is reported against this
			// transaction type.
			setFailTransactionType(transactionType);
			// The wait is prepared before the event is fired, so a completion signalled while
			// eventTransaction runs is the one waitForRequestCompleted sees.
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
		// The wait happens outside the synchronized block, so this thread releases the
		// stateMachine monitor while it blocks for the completion.
		synchronousRequest.waitForRequestCompleted();
		// A failure reported through the listener takes precedence over any response, so no
		// response object is returned when an exception was recorded.
		if (synchronousRequest.getLastException() != null)
		{
			throw synchronousRequest.getLastException();
		}
		logger.exiting(CLASS_NAME, "transaction(TransactionType,Amount)");
		return synchronousRequest.getLastTransactionResponse();
	}

}
