/*
 * Adapts the terminal API to an HTTP/JSON payment backend. Each request method builds a protocol
 * request object, hands it to the state machine while holding the stateMachine lock, and fires an
 * event. sendRequest serializes a message and posts it on a single background thread through
 * RunnableHttpRequest. That thread passes the result to responseReceived, which turns it into a
 * response event for the state machine. Synchronous variants arm synchronousRequest before firing
 * the event, then block outside the lock until completion, rethrowing the recorded exception or
 * returning the recorded result. With connection mode NONE, connect, login, activate and their
 * counterparts are answered locally with immediate notifications and locally formatted receipts.
 */
package com.velneria.timapi.backends;

import com.velneria.timapi.ActivateResponse;
import com.velneria.timapi.Amount;
import com.velneria.timapi.BalanceResponse;
import com.velneria.timapi.Counters;
import com.velneria.timapi.DeactivateResponse;
import com.velneria.timapi.PrintData;
import com.velneria.timapi.SynchronousTerminalListener;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TimeDate;
import com.velneria.timapi.TransactionData;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.constants.CounterType;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.TransactionType;
import com.velneria.timapi.internal.TimSavedState;
import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.JsonReader;
import com.velneria.timapi.protocol.JsonWriter;
import com.velneria.timapi.protocol.SaferpayMessage;
import com.velneria.timapi.protocol.constants.saferpay.HttpPostCode;
import com.velneria.timapi.protocol.constants.saferpay.IdGenerator;
import com.velneria.timapi.protocol.constants.saferpay.StatusCode;
import com.velneria.timapi.protocol.saferpay.Options;
import com.velneria.timapi.protocol.saferpay.Recurring;
import com.velneria.timapi.protocol.saferpay.RegisterAlias;
import com.velneria.timapi.protocol.saferpay.Request_AuthorizeDirect;
import com.velneria.timapi.protocol.saferpay.Request_AuthorizeReferenced;
import com.velneria.timapi.protocol.saferpay.Request_Capture;
import com.velneria.timapi.protocol.saferpay.Request_InsertAlias;
import com.velneria.timapi.protocol.saferpay.Request_Refund;
import com.velneria.timapi.protocol.saferpay.Request_RefundDirect;
import com.velneria.timapi.receipts.CustomReceiptFormatter;
import com.velneria.timapi.receipts.CustomReceiptFormatter.Condition;
import com.velneria.timapi.receipts.CustomReceiptFormatter.LineFormat;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextAlignment;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextElement;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextType;
import com.velneria.timapi.receipts.NormalReceiptFormatter;
import com.velneria.timapi.receipts.ReceiptFormatter;
import com.velneria.timapi.statemachine.saferpay.ConvertSaferpay2TimApi;
import com.velneria.timapi.statemachine.saferpay.ConvertTimApi2Saferpay;
import com.velneria.timapi.statemachine.saferpay.StateMachine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;

public class BackendSaferpay extends BackendSupportNone
{
	/**
	 * Source-class name passed to every logger entering/exiting call in this class.
	 */
	public static final String CLASS_NAME = BackendSaferpay.class.getName();
    /**
     * Used both to encode the outgoing JSON body and to decode received response bytes into text.
     */
    private static final Charset charsetUtf8 = Charset.forName("UTF-8");

	/**
	 * Built with this backend and also used as the main lock. Request setup, event firing,
	 * response dispatch and dispose all synchronize on it, so events reach the state machine one
	 * at a time.
	 */
	private final StateMachine stateMachine = new StateMachine(this);
	/**
	 * Registered as a listener in the constructor. Synchronous methods call prepareWait before
	 * firing an event and waitForRequestCompleted after leaving the lock, then read the exception
	 * or response it recorded.
	 */
	private SynchronousTerminalListener synchronousRequest = new SynchronousTerminalListener();

    /**
     * Next value handed out by consumeNextSequenceNumber; it starts at 1 and wraps back to 1 after
     * Integer.MAX_VALUE.
     */
    private int nextSequenceNumber = 1;
    /**
     * Base server URL, always stored with a trailing '/' so relative request paths resolve beneath
     * it instead of replacing its last path segment.
     */
    private URL urlServer = null;
    /**
     * Placed as-is after "Basic " in the Authorization header of every HTTP request; no encoding
     * is applied here.
     */
    private String authCredentials = null;

    /**
     * The single HTTP request currently tracked, guarded by synchronized(this). sendRequest
     * cancels and replaces it, run clears it once finished, and dispose cancels it.
     */
    private RunnableHttpRequest runnableHttpRequest = null;
    /**
     * A pool of one thread, so posted HTTP requests run one after another, never in parallel; it
     * is shut down in dispose.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	/**
	 * Type of the most recent transaction call. It is set after the pending-request check but
	 * before argument validation, so it also keeps the type of a call that was rejected with
	 * IllegalArgumentException.
	 */
	private TransactionType runningTransactionType = null;

	private ReceiptFormatter receiptFormatterTransaction;
	/**
	 * Stays null unless connection mode is NONE; it is read only in the NONE branch of activate.
	 */
	private CustomReceiptFormatter receiptFormatterActivate;
	/**
	 * Stays null unless connection mode is NONE; it is read only in the NONE branch of deactivate.
	 */
	private CustomReceiptFormatter receiptFormatterDeactivate;
	private CustomReceiptFormatter receiptFormatterBalance;

	public BackendSaferpay(Terminal terminal, TimSavedState savedState)
	{
		super(terminal, savedState);

		// Transaction and balance formatters are needed in every connection mode, so they are
		// always created.
		createReceiptFormatterTransaction();
		createReceiptFormatterBalance();

		// Activate and deactivate receipts are produced locally only in NONE mode, so their
		// formatters are built only then.
		if (getTerminal().getSettings().getConnectionMode() == ConnectionMode.NONE)
		{
			createReceiptFormatterActivate();
			createReceiptFormatterDeactivate();
		}

		setTerminalId(getTerminal().getSettings().getSaferpayTerminalId());

		try
		{
			String url = getTerminal().getSettings().getSaferpayBaseUrl();
			if (url.charAt(url.length() - 1) != '/') url += "/";
			urlServer = new URL(url);
		}
		catch (MalformedURLException e)
		{
			// A malformed base URL aborts construction, so no backend exists without a usable
			// server URL.
			throw new IllegalArgumentException("Invalid URL");
		}

		authCredentials = getTerminal().getSettings().getSaferpayCredentials();

		// The status is set and the state machine started only after the terminal id, URL and
		// credentials are in place. The synchronous listener is registered last.
		setDisconnectedTerminalStatus();
		stateMachine.start();
		addListener(synchronousRequest);
	}

	@Override
	public void dispose()
	{
		final String methodName = "dispose";

		logger.entering(CLASS_NAME, methodName);

		synchronized (stateMachine)
		{
			super.dispose();
			stateMachine.dispose();

			synchronized (this)
			{
				if (runnableHttpRequest != null)
				{
					runnableHttpRequest.cancel();
					runnableHttpRequest = null;
				}
			}
			scheduler.shutdownNow();

			// After dispose the synchronous listener is gone, so synchronous methods must not be
			// called any more.
			synchronousRequest = null;
		}

		logger.exiting(CLASS_NAME, methodName);
	}

	@Override
	public ActivateResponse activate() throws TimException 
	{
		if(getTerminal().getSettings().getConnectionMode() == ConnectionMode.NONE)
		{
			ActivateResponse response = new ActivateResponse(new PrintData(receiptFormatterActivate.formatReceipt(getTerminal(), ConvertSaferpay2TimApi.createReceiptItemsActivate(getTerminalId(), new TimeDate(), 0)), new ArrayList<>()), 0);
			
			notifyActivateCompleted(null, response);
			
			return response;
		}
		else
		{
			return super.activate();
		}
	}
	
	
	@Override
	public void activateAsync() throws TimException 
	{
		activate();	
	}

	@Override
	public BalanceResponse balance() throws TimException
	{
		final String methodName = "balance";

		logger.entering(CLASS_NAME, methodName);

		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}

		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.BALANCE);
			setRunningRequest(RequestType.BALANCE);

			try
			{
				stateMachine.eventBalance();
			}
			catch (TimException e)
			{
				// Listeners and waiters see the failure through failRunningRequest before the
				// caller gets the same exception.
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				// Non-TimException failures reach listeners as SIXML_GENERAL_ERROR, but the
				// original exception is rethrown to the caller.
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}

		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null) throw synchronousRequest.getLastException();

		logger.exiting(CLASS_NAME, methodName);

		// The balance result recorded by synchronousRequest when the request completed
		// successfully.
		return synchronousRequest.getLastBalanceResposne();
	}

	@Override
	public void balanceAsync() throws TimException
	{
		final String methodName = "balanceAsync";

		logger.entering(CLASS_NAME, methodName);

		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.BALANCE);

			try
			{
				stateMachine.eventBalance();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}

		logger.exiting(CLASS_NAME, methodName);
	}

	@Override
	public void commit() throws TimException
	{
		final String methodName = "commit";

		logger.entering(CLASS_NAME, methodName);

		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}

		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.COMMIT);
			setRunningRequest(RequestType.COMMIT);

			try
			{
				stateMachine.eventCommit();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}

		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null) throw synchronousRequest.getLastException();

		logger.exiting(CLASS_NAME, methodName);
	}

	@Override
	public void commitAsync() throws TimException
	{
		final String methodName = "commitAsync";

		logger.entering(CLASS_NAME, methodName);

		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.COMMIT);

			try
			{
				stateMachine.eventCommit();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}

		logger.exiting(CLASS_NAME, methodName);
	}

	@Override
	public PrintData commit(Amount amount) throws TimException
	{
		if (amount != null)
		{
			return super.commit(amount);
		}
		else
		{
			commit();
			return null;
		}
	}

	@Override 
	public void commitAsync(Amount amount) throws TimException
	{
		if (amount != null){
			super.commitAsync(amount);	
		}
		commitAsync();
	}
	
	@Override
	public void connect() throws TimException 
	{
		if (getTerminal().getSettings().getConnectionMode() == ConnectionMode.NONE)
		{
			notifyConnectCompleted(null);
		}
		else
		{
			super.connect();
		}
	}

	@Override
	public void connectAsync() throws TimException 
	{
		connect();
	}

	@Override
	public DeactivateResponse deactivate() throws TimException 
	{
		if(getTerminal().getSettings().getConnectionMode() == ConnectionMode.NONE)
		{
			DeactivateResponse response = new DeactivateResponse(new PrintData(receiptFormatterDeactivate.formatReceipt(getTerminal(), ConvertSaferpay2TimApi.createReceiptItemsActivate(getTerminalId(), new TimeDate(), 0)), new ArrayList<>()), new Counters(CounterType.SHIFT, 0, new ArrayList<>()));
			
			notifyDeactivateCompleted(null, response);
			
			return response;
		}
		else
		{
			return super.deactivate();	
		}	
	}

	@Override
	public void deactivateAsync() throws TimException 
	{
		deactivate();
	}
	
	@Override
	public void disconnect() throws TimException
	{
		if (getTerminal().getSettings().getConnectionMode() == ConnectionMode.NONE)
		{
			notifyDisconnected(null);
		}
		else
		{
			super.disconnect();
		}
	}

	@Override
	public void disconnectAsync() throws TimException
	{
		disconnect(); 
	}

	@Override
	public void login() throws TimException 
	{
		if (getTerminal().getSettings().getConnectionMode() == ConnectionMode.NONE)
		{
			notifyLoginCompleted(null);
		}
		else
		{
			super.login();
		}
	}

	@Override
	public void loginAsync() throws TimException 
	{
		login();
	}

	@Override
	public void logout() throws TimException 
	{
		if (getTerminal().getSettings().getConnectionMode() == ConnectionMode.NONE)
		{
			notifyLogoutCompleted(null);
		}
		else
		{
			super.logout();
		}
	}

	@Override
	public void logoutAsync() throws TimException 
	{
		logout();
	}
	
	@Override
	public PrintData rollback() throws TimException
	{
		final String methodName = "rollback";

		logger.entering(CLASS_NAME, methodName);

		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}

		synchronized (stateMachine)
		{
			synchronousRequest.prepareWait(RequestType.ROLLBACK);
			setRunningRequest(RequestType.ROLLBACK);

			try
			{
				stateMachine.eventRollback();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}

		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null) throw synchronousRequest.getLastException();

		logger.exiting(CLASS_NAME, methodName);

		return null;
	}

	@Override
	public void rollbackAsync() throws TimException
	{
		final String methodName = "rollbackAsync";

		logger.entering(CLASS_NAME, methodName);

		synchronized (stateMachine)
		{
			setRunningRequest(RequestType.ROLLBACK);

			try
			{
				stateMachine.eventRollback();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}

		logger.exiting(CLASS_NAME, methodName);
	}

	@Override
	public TransactionResponse transaction(TransactionType transactionType, Amount amount) throws TimException
	{
		final String methodName = "transaction";

		logger.entering(CLASS_NAME, methodName, new Object[] {transactionType, amount});

		TransactionRequest request = new TransactionRequest();

		request.setTransactionData(getTerminal().getTransactionData());
		request.setMerchantOptions(getTerminal().getMerchantOptions());
		request.setAmount(amount);

		TransactionResponse response = transaction(transactionType, request);

		logger.exiting(CLASS_NAME, methodName);

		return response;
	}

	@Override
	public TransactionResponse transaction(TransactionType transactionType, TransactionRequest transactionRequest) throws TimException
	{
		final String methodName = "transaction(TransactionType,TransactionRequest)";

		logger.entering(CLASS_NAME, methodName, new Object[] {transactionType, transactionRequest});

		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}

		runningTransactionType = transactionType;

		TransactionData transactionData = transactionRequest.getTransactionData();
		// Null transaction data is rejected before any state machine field is touched.
		if (transactionData == null) throw new IllegalArgumentException("TransactionData is null");
		Amount rawAmount = transactionRequest.getAmount();
		// The reference is sanitized once here and reused by every branch; it stays null when none
		// was supplied.
		String rawSixTrxRefNum = null;
		if (transactionData.getSixTrxRefNum() != null)
		{
			rawSixTrxRefNum = ConvertTimApi2Saferpay.sanitizeReference(transactionData.getSixTrxRefNum());
		}

		switch (transactionType)
        {
            // (1) normal transactions
			case PURCHASE:
			case PRE_AUTHORIZATION:
			case RESERVATION:
			{
				// (1a) purchase with SaferpayAlias
				if (transactionData.getSaferpayAlias() != null)
				{
					// Alias path: the alias-based payment means are sent directly, with no earlier
					// transaction referenced.
					Request_AuthorizeDirect request = new Request_AuthorizeDirect();
					// The terminal id setting is parsed on every call. A non-numeric value throws
					// NumberFormatException here, before any running request is set.
					request.setTerminalId(Long.parseLong(getTerminal().getSettings().getSaferpayTerminalId()));
					request.setPayment(ConvertTimApi2Saferpay.createPayment(transactionRequest.getMerchantOptions(), rawAmount));
					request.setPaymentMeans(ConvertTimApi2Saferpay.createPaymentMeans(transactionData));

					// are we creating an initial transaction for recurring payments?
					if (transactionData.getSaferpayRecurring())
					{
						// Only the recurring flag in the transaction data decides whether the
						// payment is marked as an initial recurring one.
						Recurring recurring = new Recurring();
						recurring.setInitial(true);
						request.getPayment().setRecurring(recurring);
					}

					// is this an authorize only?
					if (transactionType == TransactionType.RESERVATION)
					{
						// Only RESERVATION sets preAuth. Trace: PURCHASE fires the
						// authorize-with-commit event; PRE_AUTHORIZATION fires a plain authorize
						// without options; RESERVATION fires a plain authorize with preAuth true.
						Options options = new Options();
						options.setPreAuth(true);
						request.getPayment().setOptions(options);
					}

					synchronized (stateMachine)
					{
						// Recorded under the lock before the running request is set, together with
						// the request objects the state machine reads.
						setFailTransactionType(transactionType);

						stateMachine.setRequestAuthorizeDirect(request);
						// The referenced slot is cleared so the state machine holds only the
						// direct request for this call, not a leftover from an earlier one.
						stateMachine.setRequestAuthorizeReferenced(null);
						// Armed before setRunningRequest and the event, so completion or failure
						// from the event is captured for the wait below.
						synchronousRequest.prepareWait(RequestType.TRANSACTION);
						setRunningRequest(RequestType.TRANSACTION);

						try
						{
							// purchase with alias is an AuthorizeDirect and Commit pair
							if (transactionType == TransactionType.PURCHASE)
							{
								stateMachine.eventAuthorizeDirectCommit();
							}
							else
							{
								stateMachine.eventAuthorizeDirect();
							}
						}
						catch (TimException e)
						{
							failRunningRequest(e);
							throw e;
						}
						catch (Exception e)
						{
							failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
							throw e;
						}
					}
				}
				// (1b) purchase with SixTrxRefNum
				else if (rawSixTrxRefNum != null)
				{
					// Reference path: the payment refers to an earlier transaction identified by
					// the sanitized reference number.
					Request_AuthorizeReferenced request = new Request_AuthorizeReferenced();
					request.setTerminalId(Long.parseLong(getTerminal().getSettings().getSaferpayTerminalId()));
					request.setPayment(ConvertTimApi2Saferpay.createPayment(transactionRequest.getMerchantOptions(), rawAmount));
					request.setTransactionReference(ConvertTimApi2Saferpay.createTransactionReference(rawSixTrxRefNum));
					// A reference from which no transaction id can be derived is rejected here,
					// before the lock and before any running request exists.
					if (request.getTransactionReference().getTransactionId() == null)
					{
						throw new IllegalArgumentException("SixTrxRefNum is not a Saferpay Transaction Reference Number");
					}

					// are we creating an initial transaction for recurring payments?
					if (transactionData.getSaferpayRecurring())
					{
						Recurring recurring = new Recurring();
						recurring.setInitial(true);
						request.getPayment().setRecurring(recurring);
					}

					// is this an authorize only?
					if (transactionType == TransactionType.RESERVATION)
					{
						Options options = new Options();
						options.setPreAuth(true);
						request.getPayment().setOptions(options);
					}

					synchronized (stateMachine)
					{
						setFailTransactionType(transactionType);

						// The direct slot is cleared so only the referenced request is seen by the
						// state machine.
						stateMachine.setRequestAuthorizeDirect(null);
						stateMachine.setRequestAuthorizeReferenced(request);
						synchronousRequest.prepareWait(RequestType.TRANSACTION);
						setRunningRequest(RequestType.TRANSACTION);

						try
						{
							// purchase with SixTrxRefNum is an AuthorizeReferenced and Commit pair
							if (transactionType == TransactionType.PURCHASE)
							{
								stateMachine.eventAuthorizeReferencedCommit();
							}
							else
							{
								stateMachine.eventAuthorizeReferenced();
							}
						}
						catch (TimException e)
						{
							failRunningRequest(e);
							throw e;
						}
						catch (Exception e)
						{
							failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
							throw e;
						}
					}
				}
				// (1c) purchase with neither SaferpayAlias nor SixTrxRefNum
				else
				{
					throw new IllegalArgumentException("Both SaferpayAlias and SixTrxRefNum are null");
				}

				break;
			}

			// (2) refund
			case CREDIT:
			{
				// (2a) refund with SaferpayAlias
				if (transactionData.getSaferpayAlias() != null)
				{
					// Refund by alias: the terminal id and payment means travel with the refund,
					// as in the alias authorization above.
					Request_RefundDirect request = new Request_RefundDirect();
					request.setTerminalId(Long.parseLong(getTerminal().getSettings().getSaferpayTerminalId()));
					request.setRefund(ConvertTimApi2Saferpay.createRefund(transactionRequest.getMerchantOptions(), rawAmount));
					request.setPaymentMeans(ConvertTimApi2Saferpay.createPaymentMeans(transactionData));

					synchronized (stateMachine)
					{
						setFailTransactionType(transactionType);

						stateMachine.setRequestRefundDirect(request);
						// The referenced refund slot is cleared so only the direct refund request
						// is pending.
						stateMachine.setRequestRefund(null);
						synchronousRequest.prepareWait(RequestType.TRANSACTION);
						setRunningRequest(RequestType.TRANSACTION);

						try
						{
							stateMachine.eventRefundDirect();
						}
						catch (TimException e)
						{
							failRunningRequest(e);
							throw e;
						}
						catch (Exception e)
						{
							failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
							throw e;
						}
					}
				}
				// (2b) refund with SixTrxRefNum
				else if (rawSixTrxRefNum != null)
				{
					// Refund by reference carries a capture reference instead of a terminal id or
					// payment means.
					Request_Refund request = new Request_Refund();
					request.setRefund(ConvertTimApi2Saferpay.createRefund(transactionRequest.getMerchantOptions(), rawAmount));
					request.setCaptureReference(ConvertTimApi2Saferpay.createCaptureReference(rawSixTrxRefNum));

					synchronized (stateMachine)
					{
						setFailTransactionType(transactionType);

						// The direct refund slot is cleared so only the referenced refund request
						// is pending.
						stateMachine.setRequestRefundDirect(null);
						stateMachine.setRequestRefund(request);
						synchronousRequest.prepareWait(RequestType.TRANSACTION);
						setRunningRequest(RequestType.TRANSACTION);

						try
						{
							// without a transaction id in the capture reference the transaction
							// reference is looked up first
							if (request.getCaptureReference().getTransactionId() != null)
							{
								// The capture reference already holds a transaction id, so the
								// refund can be sent directly.
								stateMachine.eventRefundReferenced();
							}
							else
							{
								// No transaction id could be derived, so the raw reference is
								// handed over for lookup before the refund.
								stateMachine.setLookupTransactionReference(rawSixTrxRefNum);
								stateMachine.eventRefundLookup();
							}
						}
						catch (TimException e)
						{
							failRunningRequest(e);
							throw e;
						}
						catch (Exception e)
						{
							failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
							throw e;
						}
					}
				}
				// (2c) refund with neither SaferpayAlias nor SixTrxRefNum
				else
				{
					throw new IllegalArgumentException("Both SaferpayAlias and SixTrxRefNum are null");
				}

				break;
			}

			// (3) finalize purchase (deferred capture)
			case FINALIZE_PURCHASE:
			case PURCHASE_RESERVATION:
			{
				// Capture needs a reference to an earlier authorization; without one an
				// IllegalArgumentException is thrown before any state is set.
				if (rawSixTrxRefNum != null)
				{
					synchronized (stateMachine)
					{
						setFailTransactionType(transactionType);

						synchronousRequest.prepareWait(RequestType.TRANSACTION);
						setRunningRequest(RequestType.TRANSACTION);

						try
						{
							// Built inside the try, unlike the authorize requests, so a failing
							// amount conversion is reported through failRunningRequest as well as
							// thrown.
							Request_Capture request = new Request_Capture();
							request.setAmount(ConvertTimApi2Saferpay.convertAmount(rawAmount));
							stateMachine.setRequestCapture(request);
							// The capture request holds only the amount; the transaction to
							// capture is identified through the lookup reference.
							stateMachine.setLookupTransactionReference(rawSixTrxRefNum);
							stateMachine.eventCaptureTransaction();
						}
						catch (TimException e)
						{
							failRunningRequest(e);
							throw e;
						}
						catch (Exception e)
						{
							failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
							throw e;
						}
					}
				}
				else
				{
					throw new IllegalArgumentException("SixTrxRefNum is null");
				}

				break;
			}

			// (4) cancel reservation
			case CANCEL_RESERVATION:
			{
                // Cancelling a reservation needs only the reference; no amount is used.
                if (rawSixTrxRefNum != null)
                {
                    synchronized (stateMachine)
                    {
                        setFailTransactionType(transactionType);

                        synchronousRequest.prepareWait(RequestType.TRANSACTION);
                        setRunningRequest(RequestType.TRANSACTION);

                        try
                        {
                            stateMachine.setLookupTransactionReference(rawSixTrxRefNum);
                            stateMachine.eventCancel();
                        }
                        catch (TimException e)
                        {
                            failRunningRequest(e);
                            throw e;
                        }
                        catch (Exception e)
                        {
                            failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
                            throw e;
                        }
                    }
                }
                else
                {
                    throw new IllegalArgumentException("SixTrxRefNum is null");
                }

                break;
			}

            default:
            {
                // Unhandled types are served entirely by the base class. Its result is returned
                // directly and synchronousRequest is never waited on.
                return super.transaction(transactionType, transactionRequest);
            }
		}

		// Waits outside the lock so the response thread can take the stateMachine lock and
		// complete the request.
		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null) throw synchronousRequest.getLastException();

		logger.exiting(CLASS_NAME, methodName);

		// The transaction result recorded by synchronousRequest on completion.
		return synchronousRequest.getLastTransactionResponse();
	}

	@Override
	public void transactionAsync(TransactionType transactionType, Amount amount) throws TimException
	{
		final String methodName = "transactionAsync";

		logger.entering(CLASS_NAME, methodName, new Object[] {transactionType, amount});

		TransactionRequest request = new TransactionRequest();

		request.setTransactionData(getTerminal().getTransactionData());
		request.setMerchantOptions(getTerminal().getMerchantOptions());
		request.setAmount(amount);

		transactionAsync(transactionType, request);

		logger.exiting(CLASS_NAME, methodName);
	}

	@Override
	public void transactionAsync(TransactionType transactionType, TransactionRequest transactionRequest) throws TimException
	{
		final String methodName = "transactionAsync";

		logger.entering(CLASS_NAME, methodName, new Object[] {transactionType, transactionRequest});

		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}

        runningTransactionType = transactionType;

		TransactionData transactionData = transactionRequest.getTransactionData();
		if (transactionData == null) throw new IllegalArgumentException("TransactionData is null");
		Amount rawAmount = transactionRequest.getAmount();
		String rawSixTrxRefNum = null;
		if (transactionData.getSixTrxRefNum() != null)
		{
			rawSixTrxRefNum = ConvertTimApi2Saferpay.sanitizeReference(transactionData.getSixTrxRefNum());
		}

        switch (transactionType)
		{
            // (1) normal transactions
			case PURCHASE:
			case PRE_AUTHORIZATION:
			case RESERVATION:
			{
				// (1a) purchase with SaferpayAlias
				if (transactionData.getSaferpayAlias() != null)
				{
					Request_AuthorizeDirect request = new Request_AuthorizeDirect();
					request.setTerminalId(Long.parseLong(getTerminal().getSettings().getSaferpayTerminalId()));
					request.setPayment(ConvertTimApi2Saferpay.createPayment(transactionRequest.getMerchantOptions(), rawAmount));
					request.setPaymentMeans(ConvertTimApi2Saferpay.createPaymentMeans(transactionData));

					// are we creating an initial transaction for recurring payments?
					if (transactionData.getSaferpayRecurring())
					{
						Recurring recurring = new Recurring();
						recurring.setInitial(true);
						request.getPayment().setRecurring(recurring);
					}

					// is this an authorize only?
					if (transactionType == TransactionType.RESERVATION)
					{
						Options options = new Options();
						options.setPreAuth(true);
						request.getPayment().setOptions(options);
					}

					synchronized (stateMachine)
					{
						setFailTransactionType(transactionType);

						stateMachine.setRequestAuthorizeDirect(request);
						stateMachine.setRequestAuthorizeReferenced(null);
						// No prepareWait here: the outcome reaches registered listeners only.
						setRunningRequest(RequestType.TRANSACTION);

						try
						{
							// purchase with alias is an AuthorizeDirect and Commit pair
							if (transactionType == TransactionType.PURCHASE)
							{
								stateMachine.eventAuthorizeDirectCommit();
							}
							else
							{
								stateMachine.eventAuthorizeDirect();
							}
						}
						catch (TimException e)
						{
							failRunningRequest(e);
							throw e;
						}
						catch (Exception e)
						{
							failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
							throw e;
						}
					}
				}
				// (1b) purchase with SixTrxRefNum
				else if (rawSixTrxRefNum != null)
				{
					Request_AuthorizeReferenced request = new Request_AuthorizeReferenced();
					request.setTerminalId(Long.parseLong(getTerminal().getSettings().getSaferpayTerminalId()));
					request.setPayment(ConvertTimApi2Saferpay.createPayment(transactionRequest.getMerchantOptions(), rawAmount));
					request.setTransactionReference(ConvertTimApi2Saferpay.createTransactionReference(rawSixTrxRefNum));
					if (request.getTransactionReference().getTransactionId() == null)
					{
						throw new IllegalArgumentException("SixTrxRefNum is not a Saferpay Transaction Reference Number");
					}

					// are we creating an initial transaction for recurring payments?
					if (transactionData.getSaferpayRecurring())
					{
						Recurring recurring = new Recurring();
						recurring.setInitial(true);
						request.getPayment().setRecurring(recurring);
					}

					// is this an authorize only?
					if (transactionType == TransactionType.RESERVATION)
					{
						Options options = new Options();
						options.setPreAuth(true);
						request.getPayment().setOptions(options);
					}

					synchronized (stateMachine)
					{
						setFailTransactionType(transactionType);

						stateMachine.setRequestAuthorizeDirect(null);
						stateMachine.setRequestAuthorizeReferenced(request);
						setRunningRequest(RequestType.TRANSACTION);

						try
						{
							// purchase with SixTrxRefNum is an AuthorizeReferenced and Commit pair
							if (transactionType == TransactionType.PURCHASE)
							{
								stateMachine.eventAuthorizeReferencedCommit();
							}
							else
							{
								stateMachine.eventAuthorizeReferenced();
							}
						}
						catch (TimException e)
						{
							failRunningRequest(e);
							throw e;
						}
						catch (Exception e)
						{
							failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
							throw e;
						}
					}
				}
				// (1c) purchase with neither SaferpayAlias nor SixTrxRefNum
				else
				{
					throw new IllegalArgumentException("Both SaferpayAlias and SixTrxRefNum are null");
				}

				break;
			}

			// (2) refund
			case CREDIT:
			{
				// (2a) refund with SaferpayAlias
				if (transactionData.getSaferpayAlias() != null)
				{
					Request_RefundDirect request = new Request_RefundDirect();
					request.setTerminalId(Long.parseLong(getTerminal().getSettings().getSaferpayTerminalId()));
					request.setRefund(ConvertTimApi2Saferpay.createRefund(transactionRequest.getMerchantOptions(), rawAmount));
					request.setPaymentMeans(ConvertTimApi2Saferpay.createPaymentMeans(transactionData));

					synchronized (stateMachine)
					{
						setFailTransactionType(transactionType);

						stateMachine.setRequestRefundDirect(request);
						stateMachine.setRequestRefund(null);
						setRunningRequest(RequestType.TRANSACTION);

						try
						{
							stateMachine.eventRefundDirect();
						}
						catch (TimException e)
						{
							failRunningRequest(e);
							throw e;
						}
						catch (Exception e)
						{
							failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
							throw e;
						}
					}
				}
				// (2b) refund with SixTrxRefNum
				else if (rawSixTrxRefNum != null)
				{
					Request_Refund request = new Request_Refund();
					request.setRefund(ConvertTimApi2Saferpay.createRefund(transactionRequest.getMerchantOptions(), rawAmount));
					request.setCaptureReference(ConvertTimApi2Saferpay.createCaptureReference(rawSixTrxRefNum));

					synchronized (stateMachine)
					{
						setFailTransactionType(transactionType);

						stateMachine.setRequestRefundDirect(null);
						stateMachine.setRequestRefund(request);
						setRunningRequest(RequestType.TRANSACTION);

						try
						{
							// without a transaction id in the capture reference the transaction
							// reference is looked up first
							if (request.getCaptureReference().getTransactionId() != null)
							{
								stateMachine.eventRefundReferenced();
							}
							else
							{
								stateMachine.setLookupTransactionReference(rawSixTrxRefNum);
								stateMachine.eventRefundLookup();
							}
						}
						catch (TimException e)
						{
							failRunningRequest(e);
							throw e;
						}
						catch (Exception e)
						{
							failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
							throw e;
						}
					}
				}
				// (2c) refund with neither SaferpayAlias nor SixTrxRefNum
				else
				{
					throw new IllegalArgumentException("Both SaferpayAlias and SixTrxRefNum are null");
				}

				break;
			}

			// (3) finalize purchase (deferred capture)
			case FINALIZE_PURCHASE:
			case PURCHASE_RESERVATION:
			{
                // Capture request and lookup reference are set inside the try, so conversion
                // failures also go through failRunningRequest.
                if (rawSixTrxRefNum != null)
                {
                    synchronized (stateMachine)
                    {
                        setFailTransactionType(transactionType);
                        setRunningRequest(RequestType.TRANSACTION);

                        try
                        {
                            Request_Capture request = new Request_Capture();
                            request.setAmount(ConvertTimApi2Saferpay.convertAmount(rawAmount));
							stateMachine.setRequestCapture(request);
							stateMachine.setLookupTransactionReference(rawSixTrxRefNum);
                            stateMachine.eventCaptureTransaction();
                        }
                        catch (TimException e)
                        {
                            failRunningRequest(e);
                            throw e;
                        }
                        catch (Exception e)
                        {
                            failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
                            throw e;
                        }
                    }
                }
                else
                {
                    throw new IllegalArgumentException("SixTrxRefNum is null");
                }

                break;
			}

			// (4) cancel reservation
			case CANCEL_RESERVATION:
			{
                if (rawSixTrxRefNum != null)
                {
                    synchronized (stateMachine)
                    {
                        setFailTransactionType(transactionType);
                        setRunningRequest(RequestType.TRANSACTION);

                        try
                        {
                            stateMachine.setLookupTransactionReference(rawSixTrxRefNum);
                            stateMachine.eventCancel();
                        }
                        catch (TimException e)
                        {
                            failRunningRequest(e);
                            throw e;
                        }
                        catch (Exception e)
                        {
                            failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
                            throw e;
                        }
                    }
                }
                else
                {
                    throw new IllegalArgumentException("SixTrxRefNum is null");
                }

                break;
			}

            default:
            {
                super.transactionAsync(transactionType, transactionRequest);
            }
		}

		logger.exiting(CLASS_NAME, methodName, new Object[] {transactionType, transactionRequest});
	}

	@Override
	public String requestAlias(String sixTransactionReference) throws TimException
	{
		final String methodName = "requestAlias";

		logger.entering(CLASS_NAME, methodName, sixTransactionReference);

		if (hasRunningRequest())
		{
			throw new TimException(ResultCode.REQUEST_PENDING);
		}

		Request_InsertAlias request = new Request_InsertAlias();
		RegisterAlias registerAlias = new RegisterAlias();
		registerAlias.setIdGenerator(IdGenerator.RANDOM.value);
		request.setRegisterAlias(registerAlias);
		request.setSixTransactionReference(ConvertTimApi2Saferpay.sanitizeReference(sixTransactionReference));

		synchronized (stateMachine)
		{
			// The waiter is armed before the request is stored and the event fired, matching the
			// order used in the other synchronous methods.
			synchronousRequest.prepareWait(RequestType.REQUEST_ALIAS);

			stateMachine.setRequestInsertAlias(request);
			setRunningRequest(RequestType.REQUEST_ALIAS);

			try
			{
				stateMachine.eventRequestAlias();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}

		synchronousRequest.waitForRequestCompleted();
		if (synchronousRequest.getLastException() != null) throw synchronousRequest.getLastException();

		logger.exiting(CLASS_NAME, methodName);

		// The alias string recorded by synchronousRequest when the request completed.
		return synchronousRequest.getLastRequestAliasResponse();
	}

	@Override
	public void requestAliasAsync(String sixTransactionReference) throws TimException
	{
		final String methodName = "requestAliasAsync";
		logger.entering(CLASS_NAME, methodName, sixTransactionReference);

		Request_InsertAlias request = new Request_InsertAlias();
		RegisterAlias registerAlias = new RegisterAlias();
		registerAlias.setIdGenerator(IdGenerator.RANDOM.value);
		request.setRegisterAlias(registerAlias);
		request.setSixTransactionReference(ConvertTimApi2Saferpay.sanitizeReference(sixTransactionReference));

		synchronized (stateMachine)
		{
			stateMachine.setRequestInsertAlias(request);
			setRunningRequest(RequestType.REQUEST_ALIAS);

			try
			{
				stateMachine.eventRequestAlias();
			}
			catch (TimException e)
			{
				failRunningRequest(e);
				throw e;
			}
			catch (Exception e)
			{
				failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
				throw e;
			}
		}

		logger.exiting(CLASS_NAME, methodName);
	}

    /**
     * Returns 1, 2, ..., Integer.MAX_VALUE and then starts again at 1. When the counter equals
     * MAX_VALUE it is reset before returning, so the post-increment never overflows to a negative
     * value. At FINEST level the exit log shows the following value (n + 1).
     */
    public int consumeNextSequenceNumber()
    {
        final String methodName = "consumeNextSequenceNumber";

        logger.entering(CLASS_NAME, methodName);

        if (nextSequenceNumber == Integer.MAX_VALUE)
        {
            nextSequenceNumber = 1;

            return Integer.MAX_VALUE;
        }
        else
        {
            if (logger.isLoggable(Level.FINEST))
            {
                logger.exiting(CLASS_NAME, methodName, nextSequenceNumber + 1);
            }
            else
            {
                logger.exiting(CLASS_NAME, methodName);
            }

            return nextSequenceNumber++;
        }
    }

    /**
     * Serializes the message, logs it, replaces any tracked HTTP request and posts the new one to
     * the scheduler. Only one request is tracked: a previous one still in flight is cancelled, so
     * its response is dropped.
     */
    public void sendRequest(HttpPostCode httpPostCode, SaferpayMessage saferpayMessage) throws TimException
    {
        String content = new JsonWriter().writeJson(saferpayMessage.toJsonNode());

        logger.info("Send request(" + httpPostCode.value + "): " + content);

        RunnableHttpRequest request;

        synchronized (this)
        {
            if (runnableHttpRequest != null)
            {
                runnableHttpRequest.cancel();
                runnableHttpRequest = null;
            }

            // Created and stored under the lock. The local copy is what gets executed, so a later
            // replacement of the field cannot change which object this call posts. A malformed
            // path throws TimException from the constructor, after the old request was already
            // cleared.
            request = runnableHttpRequest = new RunnableHttpRequest(httpPostCode.value, content);
        }

        scheduler.execute(request);
    }

    /**
     * Parses the body and, under the stateMachine lock, stores it as the last received message
     * before firing an event. The event is invalid when no request is running, request when the
     * result code is OK, and error otherwise. Parse or dispatch failures turn into an
     * invalid-response event.
     */
    private void responseReceived(ResultCode resultCode, byte[] response)
    {
        final String methodName = "responseReceived";
        logger.entering(CLASS_NAME, methodName, new Object[] {resultCode, new String(response, charsetUtf8)});

		try
		{
			JsonNode root = new JsonReader().readJson(new String(response, charsetUtf8));

			synchronized (stateMachine)
			{
				stateMachine.setLastReceivedMessage(root);

                // A response arriving when no request is running, for example after a failure
                // already ended it, is reported as invalid rather than matched to a request.
                if (getRunningRequest() == null)
                {
                    stateMachine.eventResponseInvalid();
                }
                else
                {
                    if (resultCode == ResultCode.OK)
                    {
                        stateMachine.eventResponseRequest();
                    }
                    else
                    {
                        stateMachine.eventResponseError();
                    }
                }
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Failed to parse received response", e);

			// A TimException from the invalid-response event is swallowed so the HTTP thread
			// finishes without propagating it.
			try
			{
				stateMachine.eventResponseInvalid();
			}
			catch (TimException ignored) {}
		}

        logger.exiting(CLASS_NAME, methodName);
    }

    /**
     * Performs one JSON POST to a path under urlServer and forwards the outcome to
     * responseReceived unless it was cancelled. It is tracked through runnableHttpRequest so that
     * sendRequest and dispose can cancel it.
     */
    private class RunnableHttpRequest implements Runnable
    {
        private final URL url;
        private final String content;
        /**
         * Checked before connecting, after sending the body and before delivering the result, so a
         * cancelled request never reaches responseReceived through the normal path.
         */
        private boolean cancelled = false;
        /**
         * Set once run opens it, so cancel can disconnect a connection that is still blocking on
         * I/O.
         */
        private HttpURLConnection connection = null;

        public RunnableHttpRequest(String path, String content) throws TimException
        {
            try
            {
                // The path is resolved relative to urlServer, which ends with '/', so it is
                // appended to the base path.
                this.url = new URL(urlServer, path);
            }
            catch (MalformedURLException e)
            {
                // A path that cannot form a URL is reported as a terminal connect failure.
                throw new TimException(ResultCode.API_CONNECT_FAIL_TERMINAL);
            }

            this.content = content;
        }

        /**
         * Synchronized so the flag and the connection are read together. Disconnecting aborts a
         * blocking read or write in run.
         */
        public synchronized void cancel()
        {
            cancelled = true;
            if (connection != null) connection.disconnect();
        }

        @Override
        public void run()
        {
            if (cancelled) return;

            try
            {
                byte[] response;
                ResultCode resultCode;

                logger.info("URL: " + url);

                connection = (HttpURLConnection) url.openConnection();

                // Asks for the connection to be closed after the exchange, and declares a UTF-8
                // JSON body with a JSON response expected.
                connection.setRequestProperty("connection", "close");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization", "Basic " + authCredentials);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                // request message to server
                connection.getOutputStream().write(content.getBytes(charsetUtf8));
                if (cancelled) return;

                // receive response
                StatusCode statusCode = StatusCode.withValueIfValid(connection.getResponseCode());

                logger.info("Status Code " + statusCode);
                logger.info("Content length " + connection.getContentLength());
                logger.info("Content type " + connection.getContentType());

                // The default outcome. It is kept for JSON responses whose status is known and not
                // in the failure list below.
                resultCode = ResultCode.OK;

                // Parameters after ';' are ignored. Example: "application/json; charset=utf-8"
                // splits to "application/json", which matches, while "text/html" falls to the
                // non-JSON branch.
                if (connection.getContentType() != null && connection.getContentType().split(";")[0].trim().equals("application/json"))
                {
                    InputStream stream;
                    // HttpURLConnection gives the body of a success status through getInputStream
                    // and of an error status through getErrorStream.
                    if (StatusCode.OK == statusCode)
                    {
                        stream = connection.getInputStream();
                    }
                    else
                    {
                        stream = connection.getErrorStream();
                    }

                    // a single read may return only part of the body, so read until the end of the stream
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = stream.read(buffer)) >= 0)
                    {
                        body.write(buffer, 0, read);
                    }
                    response = body.toByteArray();

                    // These known failure statuses, and any unmapped status, mark the result as
                    // SIXML_INVALID_REQUEST while the JSON body is still delivered for the state
                    // machine to read.
                    if (statusCode != null)
                    {
                        switch (statusCode)
                        {
							case ACCESS_DENIED:
                            case AUTHENTICATION_FAILED:
                            case INTERNAL_ERROR:
                            case NOT_ACCEPTABLE:
                            case REQUEST_FAILED:
                            case UNSUPPORTED_MEDIA_TYPE:
							case VALIDATION_ERROR:
                            {
                                resultCode = ResultCode.SIXML_INVALID_REQUEST;
                                break;
                            }

                            default:
                                break;
                        }
                    }
                    else
                    {
                        resultCode = ResultCode.SIXML_INVALID_REQUEST;
                    }
                }
                else
                {
                    // Without a JSON content type no body is read, and the result is always an
                    // invalid request.
                    response = new byte[0];
                    resultCode = ResultCode.SIXML_INVALID_REQUEST;
                }

                // Checked again after reading, so a request cancelled during the exchange delivers
                // nothing.
                if (cancelled) return;

                // Clearing the field before delivery means a follow-up request sent while handling
                // this response finds nothing to cancel.
                synchronized (BackendSaferpay.this)
                {
                    runnableHttpRequest = null;
                }

                responseReceived(resultCode, response);
            }
            catch (IOException e)
            {
                // Connection, write or read failures reach the state machine as API_INVALID_ANSWER
                // with an empty body, after the tracked request is cleared.
                logger.log(Level.WARNING, "Failed sending request to server", e);

				synchronized (BackendSaferpay.this)
				{
					runnableHttpRequest = null;
				}

				responseReceived(ResultCode.API_INVALID_ANSWER, new byte[0]);
            }
        }
    }

	/**
	 * The formatter used for transaction receipts; it is created in the constructor for every
	 * connection mode.
	 */
	public ReceiptFormatter getReceiptFormatterTransaction()
	{
		return receiptFormatterTransaction;
	}

	/**
	 * The balance receipt layout built in createReceiptFormatterBalance.
	 */
	public ReceiptFormatter getReceiptFormatterBalance()
	{
		return receiptFormatterBalance;
	}

	@Override
   	public TimSavedState createSavedState() {
   		TimSavedState savedState = new TimSavedState("backendSaferpay");
   		updateSavedState(savedState);
   		return savedState;
   	}

	
	@Override
   	protected void updateSavedState(TimSavedState state) {
   		super.updateSavedState(state);
   	}

    /**
     * Transaction receipts use the library's normal layout; only the text for empty values is set
     * here.
     */
    private void createReceiptFormatterTransaction()
    {
        NormalReceiptFormatter receiptFormatter = new NormalReceiptFormatter();

        receiptFormatter.setEmptyValueString("");

        this.receiptFormatterTransaction = receiptFormatter;
    }

	/**
	 * Merchant-copy layout, top to bottom: blank line, centred title, blank line, date left and
	 * time right, then attendant id. The ECR id line is printed only under the ECR_INFO condition,
	 * and the terminal id comes last.
	 */
	private void createReceiptFormatterBalance()
	{
		CustomReceiptFormatter receiptFormatter = new CustomReceiptFormatter();

		List<LineFormat> lines = new ArrayList<>();

		lines.add(new LineFormat());

		List<TextElement> content = new ArrayList<TextElement>();
		content.add(new TextElement("Balance OK ", TextAlignment.CENTER));
		lines.add(new LineFormat(content));

		lines.add(new LineFormat());

		content = new ArrayList<TextElement>();
		content.add(new TextElement(TextType.FIELD_TIME_STAMP_DATE, TextAlignment.LEFT));
		content.add(new TextElement(TextType.FIELD_TIME_STAMP_TIME, TextAlignment.RIGHT));
		lines.add(new LineFormat(content));

		content = new ArrayList<TextElement>();
		content.add(new TextElement("Attendant-Id: ", TextAlignment.LEFT));
		content.add(new TextElement(TextType.USER_ID, TextAlignment.RIGHT));
		lines.add(new LineFormat(content));

		content = new ArrayList<TextElement>();
		content.add(new TextElement("ECR-Id: ", TextAlignment.LEFT));
		content.add(new TextElement(TextType.POS_ID, TextAlignment.RIGHT));
		lines.add(new LineFormat(Condition.ECR_INFO, content));

		content = new ArrayList<TextElement>();
		content.add(new TextElement("Trm-Id: ", TextAlignment.LEFT));
		content.add(new TextElement(TextType.FIELD_TRM_ID, TextAlignment.RIGHT));
		lines.add(new LineFormat(content));

		receiptFormatter.setLineFormatsMerchant(lines);

		this.receiptFormatterBalance = receiptFormatter;
	}

	/**
	 * Merchant-copy layout for NONE-mode activation: blank line, centred title, blank line, date
	 * and time, then terminal id and activation id lines.
	 */
	private void createReceiptFormatterActivate()
	{
		CustomReceiptFormatter receiptFormatter = new CustomReceiptFormatter();

		List<LineFormat> lines = new ArrayList<>();

		lines.add(new LineFormat());

		List<TextElement> content = new ArrayList<TextElement>();
		content.add(new TextElement("*** Terminal activation ***", TextAlignment.CENTER));
		lines.add(new LineFormat(content));

		lines.add(new LineFormat());

		content = new ArrayList<TextElement>();
		content.add(new TextElement(TextType.FIELD_TIME_STAMP_DATE, TextAlignment.LEFT));
		content.add(new TextElement(TextType.FIELD_TIME_STAMP_TIME, TextAlignment.RIGHT));
		lines.add(new LineFormat(content));

		content = new ArrayList<TextElement>();
		content.add(new TextElement("Trm-Id: ", TextAlignment.LEFT));
		content.add(new TextElement(TextType.FIELD_TRM_ID, TextAlignment.RIGHT));
		lines.add(new LineFormat(content));

		content = new ArrayList<TextElement>();
		content.add(new TextElement("Act-Id: ", TextAlignment.LEFT));
		content.add(new TextElement(TextType.FIELD_ACT_ID, TextAlignment.RIGHT));
		lines.add(new LineFormat(content));

		receiptFormatter.setLineFormatsMerchant(lines);

		this.receiptFormatterActivate = receiptFormatter;
	}

	/**
	 * Same layout as the activation receipt, with the deactivation title.
	 */
	private void createReceiptFormatterDeactivate()
	{
		CustomReceiptFormatter receiptFormatter = new CustomReceiptFormatter();

		List<LineFormat> lines = new ArrayList<>();

		lines.add(new LineFormat());

		List<TextElement> content = new ArrayList<TextElement>();
		content.add(new TextElement("*** Trm deactivation ***", TextAlignment.CENTER));
		lines.add(new LineFormat(content));

		lines.add(new LineFormat());

		content = new ArrayList<TextElement>();
		content.add(new TextElement(TextType.FIELD_TIME_STAMP_DATE, TextAlignment.LEFT));
		content.add(new TextElement(TextType.FIELD_TIME_STAMP_TIME, TextAlignment.RIGHT));
		lines.add(new LineFormat(content));

		content = new ArrayList<TextElement>();
		content.add(new TextElement("Trm-Id: ", TextAlignment.LEFT));
		content.add(new TextElement(TextType.FIELD_TRM_ID, TextAlignment.RIGHT));
		lines.add(new LineFormat(content));

		content = new ArrayList<TextElement>();
		content.add(new TextElement("Act-Id: ", TextAlignment.LEFT));
		content.add(new TextElement(TextType.FIELD_ACT_ID, TextAlignment.RIGHT));
		lines.add(new LineFormat(content));

		receiptFormatter.setLineFormatsMerchant(lines);

		this.receiptFormatterDeactivate = receiptFormatter;
	}

	/**
	 * Returns the type set by the most recent transaction or transactionAsync call; this class
	 * never resets it.
	 */
	public TransactionType getRunningTransactionType()
	{
		return runningTransactionType;
	}
}
