/*
 * Runs the Saferpay side of a terminal as the context of a state machine, and the action and
 * condition methods it overrides from AbstractContext are what the states invoke. Request actions
 * stamp a fresh header on a request held in a field or built on the spot, then hand it to the
 * backend with a numbered HTTP post code. Response actions parse lastReceivedMessage into shared
 * fields (storedTransaction, storedPaymentMeans, storedDccData), and the notify actions later read
 * those fields to build receipts and results for the backend. Failures are reported through
 * backend.failRunningRequest, often also rethrown, and one TimerTask at a time guards request and
 * commit timeouts.
 */
package com.velneria.timapi.statemachine.saferpay;

import com.velneria.timapi.BalanceResponse;
import com.velneria.timapi.Counters;
import com.velneria.timapi.NativeError;
import com.velneria.timapi.PrintData;
import com.velneria.timapi.Receipt;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TimeDate;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.backends.Backend;
import com.velneria.timapi.backends.BackendSaferpay;
import com.velneria.timapi.constants.CounterType;
import com.velneria.timapi.constants.ReceiptType;
import com.velneria.timapi.constants.Recipient;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.constants.saferpay.CaptureStatus;
import com.velneria.timapi.protocol.constants.saferpay.ErrorName;
import com.velneria.timapi.protocol.constants.saferpay.HttpPostCode;
import com.velneria.timapi.protocol.constants.saferpay.Status;
import com.velneria.timapi.protocol.saferpay.CaptureReference;
import com.velneria.timapi.protocol.saferpay.Dcc;
import com.velneria.timapi.protocol.saferpay.PaymentMeans;
import com.velneria.timapi.protocol.saferpay.Request_AcquireTransaction;
import com.velneria.timapi.protocol.saferpay.Request_AuthorizeDirect;
import com.velneria.timapi.protocol.saferpay.Request_AuthorizeReferenced;
import com.velneria.timapi.protocol.saferpay.Request_BatchClose;
import com.velneria.timapi.protocol.saferpay.Request_Cancel;
import com.velneria.timapi.protocol.saferpay.Request_Capture;
import com.velneria.timapi.protocol.saferpay.Request_Inquire;
import com.velneria.timapi.protocol.saferpay.Request_InsertAlias;
import com.velneria.timapi.protocol.saferpay.Request_Refund;
import com.velneria.timapi.protocol.saferpay.Request_RefundDirect;
import com.velneria.timapi.protocol.saferpay.Response_AcquireTransaction;
import com.velneria.timapi.protocol.saferpay.Response_AuthorizeDirect;
import com.velneria.timapi.protocol.saferpay.Response_AuthorizeReferenced;
import com.velneria.timapi.protocol.saferpay.Response_BatchClose;
import com.velneria.timapi.protocol.saferpay.Response_Cancel;
import com.velneria.timapi.protocol.saferpay.Response_Capture;
import com.velneria.timapi.protocol.saferpay.Response_Error;
import com.velneria.timapi.protocol.saferpay.Response_Inquire;
import com.velneria.timapi.protocol.saferpay.Response_InsertAlias;
import com.velneria.timapi.protocol.saferpay.Response_Refund;
import com.velneria.timapi.protocol.saferpay.Response_RefundDirect;
import com.velneria.timapi.protocol.saferpay.Transaction;
import com.velneria.timapi.protocol.saferpay.TransactionReference;
import com.velneria.timapi.statemachine.saferpay.states.ErrorState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the request being worked on and the data from earlier responses, so that a send action,
 * its response action and a later notify or check action can run as separate steps and still share
 * state.
 */
public class StateMachine extends AbstractContext
{
	/**
	 * Passed as the source class to every logger entering and exiting call below.
	 */
	public static final String CLASS_NAME = StateMachine.class.getName();

	/**
	 * Caller-supplied requests, set through the setters before the matching action runs; the
	 * authorize, refund and alias actions dereference them without a null check.
	 */
	private Request_AuthorizeDirect requestAuthorizeDirect = null;
	private Request_AuthorizeReferenced requestAuthorizeReferenced = null;
	private Request_RefundDirect requestRefundDirect = null;
	private Request_Refund requestRefund = null;
	private Request_InsertAlias requestInsertAlias = null;
	private Request_Capture requestCapture = null;
	/**
	 * Reference text used by the lookup and acquire actions; null there raises
	 * IllegalArgumentException, and a capture that does not end CAPTURED sets it back to null.
	 */
	private String lookupTransactionReference = null;

	/**
	 * Filled by the response actions and read by capture, cancel, the status checks and the
	 * transaction notification, so one of those responses must have been processed first.
	 */
	private Transaction storedTransaction = null;
	private PaymentMeans storedPaymentMeans = null;
	/**
	 * Raw message that every actionProcessResponse method parses, so it has to be set before any
	 * of them runs.
	 */
	private JsonNode lastReceivedMessage = null;
	/**
	 * The single pending timeout task; arming replaces it and cancelTaskTimeout sets it back to
	 * null.
	 */
	private TimerTask taskTimeout = null;
	/**
	 * Set only by the referenced authorize, refund, refund-direct and inquire responses; the
	 * direct authorize and acquire responses leave its earlier value in place.
	 */
	private Dcc storedDccData = null;

	 //####################################################################################

	private final BackendSaferpay backend;

	public StateMachine(BackendSaferpay backend)
	{
		// Rejects a null backend before any field is touched, because every action and the logger
		// setup depend on it.
		if (backend == null) {
			throw new IllegalArgumentException();
		}
		else {
			this.backend = backend;

			// Builds a child logger name by appending the package name, minus its first
			// Terminal.LOGGER_NAME.length() characters, to the terminal's logger name; substring
			// throws if the package name is shorter than that prefix.
			this.logger = Logger.getLogger(backend.getTerminal().getLoggerName() + getClass().getPackage().getName().substring(Terminal.LOGGER_NAME.length()));
			logger.entering(CLASS_NAME, "<constructor>");

			logger.exiting(CLASS_NAME, "<constructor>");
		}
	}

	/**
	 * Cancels only the pending timer; stored requests and responses stay as they are until
	 * actionClearStoredData runs.
	 */
	public void dispose() {
		logger.entering(CLASS_NAME, "dispose");

		cancelTaskTimeout();

		logger.exiting(CLASS_NAME, "dispose");
	}

	public BackendSaferpay getBackend() {
		return backend;
	}

	public Request_AuthorizeDirect getRequestAuthorizeDirect() {
		return requestAuthorizeDirect;
	}

	public void setRequestAuthorizeDirect(Request_AuthorizeDirect requestAuthorizeDirect) {
		this.requestAuthorizeDirect = requestAuthorizeDirect;
	}

	public Request_AuthorizeReferenced getRequestAuthorizeReferenced() {
		return requestAuthorizeReferenced;
	}

	public void setRequestAuthorizeReferenced(Request_AuthorizeReferenced requestAuthorizeReferenced) {
		this.requestAuthorizeReferenced = requestAuthorizeReferenced;
	}

	public Request_RefundDirect getRequestRefundDirect() {
		return requestRefundDirect;
	}

	public void setRequestRefundDirect(Request_RefundDirect requestRefundDirect) {
		this.requestRefundDirect = requestRefundDirect;
	}

	public Request_Refund getRequestRefund() {
		return requestRefund;
	}

	public void setRequestRefund(Request_Refund requestRefund) {
		this.requestRefund = requestRefund;
	}

	public Request_InsertAlias getRequestInsertAlias() {
		return requestInsertAlias;
	}

	public void setRequestInsertAlias(Request_InsertAlias requestInsertAlias) {
		this.requestInsertAlias = requestInsertAlias;
	}

	public Request_Capture getRequestCapture() {
		return requestCapture;
	}

	public void setRequestCapture(Request_Capture requestCapture) {
		this.requestCapture = requestCapture;
	}

	public String getLookupTransactionReference() {
		return lookupTransactionReference;
	}

	public void setLookupTransactionReference(String lookupTransactionReference) {
		this.lookupTransactionReference = lookupTransactionReference;
	}

	public JsonNode getLastReceivedMessage() {
		return lastReceivedMessage;
	}

	public void setLastReceivedMessage(JsonNode lastReceivedMessage) {
		this.lastReceivedMessage = lastReceivedMessage;
	}

	//####################################################################################

	@Override
	public boolean conditionIsEnabledAutoCommit()
	{
		// Reads the terminal setting again on each call, so a change to the settings takes effect
		// at the next transition that asks.
		return backend.getTerminal().getSettings().isAutoCommit();
	}

	//####################################################################################

	@Override
	public void actionClearStoredData()
			throws Exception
	{
		// Resets every request and response field, so data from one transaction cannot feed the
		// receipts, capture or cancel of the next; the timer is not touched here.
		requestAuthorizeDirect = null;
		requestAuthorizeReferenced = null;
		requestRefundDirect = null;
		requestRefund = null;
		requestCapture = null;
		requestInsertAlias = null;
		lookupTransactionReference = null;

		storedTransaction = null;
		storedPaymentMeans = null;
		storedDccData = null;
		lastReceivedMessage = null;
	}

	/**
	 * Intentionally empty in this context.
	 */
	@Override
	public void actionInitialize()
			throws Exception
	{
		
	}

	/**
	 * Sends the caller's direct authorization; its result is parsed later by
	 * actionProcessResponseAuthorizeDirect.
	 */
	@Override
	public void actionAuthorizeDirect()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionAuthorizeDirect");

		// generate new request id
		Request_AuthorizeDirect request = requestAuthorizeDirect;
		// The header is replaced on every call, so anything the caller put in the header is
		// discarded.
		request.setRequestHeader(ConvertTimApi2Saferpay.createRequestHeader(backend.getTerminal()));
		// The request id is the next backend sequence number in decimal (42 becomes "42"); each
		// call consumes a number, so no two sends share an id.
		request.getRequestHeader().setRequestId(String.format("%d", backend.consumeNextSequenceNumber()));
		// Retry indicator 0 marks this send as a first attempt.
		request.getRequestHeader().setRetryIndicator(0L);

		backend.sendRequest(HttpPostCode.AUTHORIZE_DIRECT, request);

		logger.exiting(CLASS_NAME, "actionAuthorizeDirect");
	}

	/**
	 * Same send pattern as the direct authorization, using the caller's referenced-authorization
	 * request and its own post code.
	 */
	@Override
	public void actionAuthorizeReferenced()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionAuthorizeReferenced");

		// generate new request id
		Request_AuthorizeReferenced request = requestAuthorizeReferenced;
		request.setRequestHeader(ConvertTimApi2Saferpay.createRequestHeader(backend.getTerminal()));
		request.getRequestHeader().setRequestId(String.format("%d", backend.consumeNextSequenceNumber()));
		request.getRequestHeader().setRetryIndicator(0L);

		backend.sendRequest(HttpPostCode.AUTHORIZE_REFERENCED, request);

		logger.exiting(CLASS_NAME, "actionAuthorizeReferenced");
	}

	/**
	 * Same send pattern, using the caller's direct-refund request.
	 */
	@Override
	public void actionRefundDirect()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionRefundDirect");

		// generate new request id
		Request_RefundDirect request = requestRefundDirect;
		request.setRequestHeader(ConvertTimApi2Saferpay.createRequestHeader(backend.getTerminal()));
		request.getRequestHeader().setRequestId(String.format("%d", backend.consumeNextSequenceNumber()));
		request.getRequestHeader().setRetryIndicator(0L);

		backend.sendRequest(HttpPostCode.REFUND_DIRECT, request);

		logger.exiting(CLASS_NAME, "actionRefundDirect");
	}

	/**
	 * Same send pattern for a referenced refund; its capture reference may already have been
	 * filled by actionProcessResponseAcquireTransaction.
	 */
	@Override
	public void actionRefund()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionRefund");

		// generate new request id
		Request_Refund request = requestRefund;
		request.setRequestHeader(ConvertTimApi2Saferpay.createRequestHeader(backend.getTerminal()));
		request.getRequestHeader().setRequestId(String.format("%d", backend.consumeNextSequenceNumber()));
		request.getRequestHeader().setRetryIndicator(0L);

		backend.sendRequest(HttpPostCode.REFUND, request);

		logger.exiting(CLASS_NAME, "actionRefund");
	}

	/**
	 * Captures the transaction in storedTransaction, using the caller's capture request when
	 * present (for its amount) or an empty one otherwise.
	 */
	@Override
	public void actionCapture()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionCapture");

		Request_Capture request = requestCapture;
		if (request == null) {
			request = new Request_Capture();
		}

		// The transaction reference is always rebuilt from the stored transaction id, overwriting
		// any reference the caller set.
		TransactionReference transactionReference = new TransactionReference();
		transactionReference.setTransactionId(storedTransaction.getId());
		request.setTransactionReference(transactionReference);

		// generate new request id
		request.setRequestHeader(ConvertTimApi2Saferpay.createRequestHeader(backend.getTerminal()));
		request.getRequestHeader().setRequestId(String.format("%d", backend.consumeNextSequenceNumber()));
		request.getRequestHeader().setRetryIndicator(0L);

		backend.sendRequest(HttpPostCode.CAPTURE, request);

		logger.exiting(CLASS_NAME, "actionCapture");
	}

	/**
	 * Cancels the stored transaction; a missing id is rejected before anything is sent, while a
	 * null storedTransaction fails with a NullPointerException.
	 */
	@Override
	public void actionCancel()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionCancel");

		// validate transaction id
		if (storedTransaction.getId() == null) {
			throw new IllegalArgumentException("no referenced transaction found");
		}

		// create cancel request
		Request_Cancel requestCancel = new Request_Cancel();
		TransactionReference transactionReference = new TransactionReference();
		transactionReference.setTransactionId(storedTransaction.getId());
		requestCancel.setTransactionReference(transactionReference);

		// generate new request id
		requestCancel.setRequestHeader(ConvertTimApi2Saferpay.createRequestHeader(backend.getTerminal()));
		requestCancel.getRequestHeader().setRequestId(String.format("%d", backend.consumeNextSequenceNumber()));
		requestCancel.getRequestHeader().setRetryIndicator(0L);

		backend.sendRequest(HttpPostCode.CANCEL, requestCancel);

		logger.exiting(CLASS_NAME, "actionCancel");
	}

	@Override
	public void actionInsertAlias()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionInsertAlias");

		// generate new request id
		Request_InsertAlias request = requestInsertAlias;
		request.setRequestHeader(ConvertTimApi2Saferpay.createRequestHeader(backend.getTerminal()));
		request.getRequestHeader().setRequestId(String.format("%d", backend.consumeNextSequenceNumber()));
		request.getRequestHeader().setRetryIndicator(0L);

		backend.sendRequest(HttpPostCode.INSERT_ALIAS, request);

		logger.exiting(CLASS_NAME, "actionInsertAlias");
	}

	/**
	 * Closes the batch for the configured Saferpay terminal; a terminal id setting that is not a
	 * decimal long makes parseLong throw before anything is sent.
	 */
	@Override
	public void actionBatchClose()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionBatchClose");

		Request_BatchClose request = new Request_BatchClose();
		request.setTerminalId(Long.parseLong(backend.getTerminal().getSettings().getSaferpayTerminalId()));

		// generate new request id
		request.setRequestHeader(ConvertTimApi2Saferpay.createRequestHeader(backend.getTerminal()));
		request.getRequestHeader().setRequestId(String.format("%d", backend.consumeNextSequenceNumber()));
		request.getRequestHeader().setRetryIndicator(0L);

		backend.sendRequest(HttpPostCode.BATCH_CLOSE, request);

		logger.exiting(CLASS_NAME, "actionBatchClose");
	}

	/**
	 * Looks up a transaction by the stored reference text, choosing the post code from what that
	 * text converts to.
	 */
	@Override
	public void actionTransactionLookup()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionTransactionLookup");

		if (lookupTransactionReference != null) {

			TransactionReference transactionReference = ConvertTimApi2Saferpay.createTransactionReference(lookupTransactionReference);

			// When the converted reference carries a transaction id, an inquire is sent; otherwise
			// the raw text goes out as a six transaction reference in an acquire request.
			if (transactionReference.getTransactionId() != null) {

				Request_Inquire request = new Request_Inquire();
				request.setTerminalId(Long.parseLong(backend.getTerminal().getSettings().getSaferpayTerminalId()));
				request.setTransactionReference(transactionReference);

				// generate new request id
				request.setRequestHeader(ConvertTimApi2Saferpay.createRequestHeader(backend.getTerminal()));
				request.getRequestHeader().setRequestId(String.format("%d", backend.consumeNextSequenceNumber()));
				request.getRequestHeader().setRetryIndicator(0L);

				backend.sendRequest(HttpPostCode.INQUIRE, request);

			}
			else {

				Request_AcquireTransaction request = new Request_AcquireTransaction();
				request.setTerminalId(Long.parseLong(backend.getTerminal().getSettings().getSaferpayTerminalId()));
				request.setSixTransactionReference(lookupTransactionReference);

				// generate new request id
				request.setRequestHeader(ConvertTimApi2Saferpay.createRequestHeader(backend.getTerminal()));
				request.getRequestHeader().setRequestId(String.format("%d", backend.consumeNextSequenceNumber()));
				request.getRequestHeader().setRetryIndicator(0L);

				backend.sendRequest(HttpPostCode.ACQUIRE_TRANSACTION, request);

			}
		}
		else {
			// A null reference never reaches the backend; the action throws instead.
			throw new IllegalArgumentException("no valid transaction reference given");
		}

		logger.exiting(CLASS_NAME, "actionTransactionLookup");
	}

	/**
	 * Always sends an acquire request with the stored reference text, whatever its form, unlike
	 * the lookup action.
	 */
	@Override
	public void actionAcquireTransaction()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionAcquireTransaction");

		if (lookupTransactionReference != null) {

			Request_AcquireTransaction request = new Request_AcquireTransaction();
			request.setTerminalId(Long.parseLong(backend.getTerminal().getSettings().getSaferpayTerminalId()));
			request.setSixTransactionReference(lookupTransactionReference);

			// generate new request id
			request.setRequestHeader(ConvertTimApi2Saferpay.createRequestHeader(backend.getTerminal()));
			request.getRequestHeader().setRequestId(String.format("%d", backend.consumeNextSequenceNumber()));
			request.getRequestHeader().setRetryIndicator(0L);

			backend.sendRequest(HttpPostCode.ACQUIRE_TRANSACTION, request);

		}
		else {
			throw new IllegalArgumentException("no valid transaction reference given");
		}

		logger.exiting(CLASS_NAME, "actionAcquireTransaction");
	}

	//####################################################################################

	@Override
	public void actionProcessResponseInitialize()
			throws Exception
	{
		
	}

	/**
	 * Intentionally empty in this context.
	 */
	@Override
	public void actionProcessResponseAuthorize()
			throws Exception
	{
		
	}

	/**
	 * Keeps the transaction and payment means from a direct authorization for the later notify
	 * step.
	 */
	@Override
	public void actionProcessResponseAuthorizeDirect()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionProcessResponseAuthorizeDirect");

		try {
			Response_AuthorizeDirect response = new Response_AuthorizeDirect(lastReceivedMessage);
			storedTransaction = response.getTransaction();
			storedPaymentMeans = response.getPaymentMeans();

		} catch (Exception e) {
			backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
			throw e;
		}

		logger.exiting(CLASS_NAME, "actionProcessResponseAuthorizeDirect");
	}

	/**
	 * Like the direct variant, but also keeps the DCC data so receipts and the result can show the
	 * converted amount.
	 */
	@Override
	public void actionProcessResponseAuthorizeReferenced()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionProcessResponseAuthorizeReferenced");

		try {
			Response_AuthorizeReferenced response = new Response_AuthorizeReferenced(lastReceivedMessage);
			storedTransaction = response.getTransaction();
			storedPaymentMeans = response.getPaymentMeans();
			storedDccData = response.getDcc();

		} catch (Exception e) {
			backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
			throw e;
		}

		logger.exiting(CLASS_NAME, "actionProcessResponseAuthorizeReferenced");
	}

	/**
	 * Keeps transaction, payment means and DCC data from a direct refund.
	 */
	@Override
	public void actionProcessResponseRefundDirect()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionProcessResponseRefundDirect");

		try {
			Response_RefundDirect response = new Response_RefundDirect(lastReceivedMessage);
			storedTransaction = response.getTransaction();
			storedPaymentMeans = response.getPaymentMeans();
			storedDccData = response.getDcc();

		} catch (Exception e) {
			backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
			throw e;
		}

		logger.exiting(CLASS_NAME, "actionProcessResponseRefundDirect");
	}

	/**
	 * Keeps transaction, payment means and DCC data from a referenced refund.
	 */
	@Override
	public void actionProcessResponseRefund()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionProcessResponseRefund");

		try {
			Response_Refund response = new Response_Refund(lastReceivedMessage);
			storedTransaction = response.getTransaction();
			storedPaymentMeans = response.getPaymentMeans();
			storedDccData = response.getDcc();

		} catch (Exception e) {
			backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
			throw e;
		}

		logger.exiting(CLASS_NAME, "actionProcessResponseRefund");
	}

	/**
	 * Checks the capture outcome; parsing errors, including a status that CaptureStatus.withValue
	 * rejects, become API_INVALID_ANSWER.
	 */
	@Override
	public void actionProcessResponseCapture()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionProcessResponseCapture");

		CaptureStatus captureStatus;

		try {
			Response_Capture response = new Response_Capture(lastReceivedMessage);
			captureStatus = CaptureStatus.withValue(response.getStatus());
		} catch (Exception e) {
			backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
			throw e;
		}

		// Only status CAPTURED passes. Any other status clears the lookup reference, fails the
		// running request with DECLINED_GENERIC and throws.
		switch (captureStatus) {
			case CAPTURED:
				break;
			default:
				// Clearing the reference means a following lookup or acquire has nothing to work
				// with until a new reference is set.
				lookupTransactionReference = null;
				TimException declined = new TimException(ResultCode.DECLINED_GENERIC);
				backend.failRunningRequest(declined);
				throw declined;
		}

		logger.exiting(CLASS_NAME, "actionProcessResponseCapture");
	}

	/**
	 * Handles a cancel response in one of two ways depending on the request the backend is
	 * running.
	 */
	@Override
	public void actionProcessResponseCancel()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionProcessResponseCancel");

		try {
			Response_Cancel response = new Response_Cancel(lastReceivedMessage);

			// check running request is rollback
			if (backend.getRunningRequest() == RequestType.ROLLBACK) {
				// For a rollback the cancel itself is the result, so the backend is told the
				// rollback finished and no stored data is touched.
				backend.notifyRollbackCompleted(null, null);
			}
			else {
				// Otherwise only the date is taken over, so the reversal receipt built later shows
				// the cancel time rather than the original one.
				storedTransaction.setDate(response.getDate());
			}
		} catch (Exception e) {
			backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
			throw e;
		}

		logger.exiting(CLASS_NAME, "actionProcessResponseCancel");
	}

	/**
	 * Extracts the alias id and passes it to the backend as the alias result.
	 */
	@Override
	public void actionProcessResponseInsertAlias()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionProcessResponseInsertAlias");

		String aliasId;

		try {
			Response_InsertAlias response = new Response_InsertAlias(lastReceivedMessage);
			aliasId = response.getAlias().getId();

		} catch (Exception e) {
			backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
			throw e;
		}

		// Called outside the try block, so an exception from the notification is not turned into
		// API_INVALID_ANSWER.
		backend.notifyRequestAliasCompleted(null, aliasId);

		logger.exiting(CLASS_NAME, "actionProcessResponseInsertAlias");
	}

	/**
	 * Parses the batch close reply only to validate it; the balance result is built from the
	 * terminal id and the current time, with a zero BALANCE counter and empty lists.
	 */
	@Override
	public void actionProcessResponseBatchClose()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionProcessResponseBatchClose");

		BalanceResponse balanceResponse;

		try {
			Response_BatchClose response = new Response_BatchClose(lastReceivedMessage);

			balanceResponse = new BalanceResponse(

					new PrintData(
							backend.getReceiptFormatterBalance().formatReceipt(backend.getTerminal(), ConvertSaferpay2TimApi.createReceiptItemsBalance(backend.getTerminalId(), new TimeDate())),
							new ArrayList<>()),

					new Counters(CounterType.BALANCE, 0, new ArrayList<>()),

					null);

		} catch (Exception e) {
			backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
			throw e;
		}

		// Notifies outside the try block, so only building the result can produce
		// API_INVALID_ANSWER.
		backend.notifyBalanceCompleted(null, balanceResponse);

		logger.exiting(CLASS_NAME, "actionProcessResponseBatchClose");
	}

	/**
	 * Parses the lookup reply, which can be an inquire or an acquire response depending on what
	 * actionTransactionLookup sent.
	 */
	@Override
	public void actionProcessResponseTransactionLookup()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionProcessResponseTransactionLookup");

		try {
			Response_Inquire response = new Response_Inquire(lastReceivedMessage);
			storedTransaction = response.getTransaction();
			storedPaymentMeans = response.getPaymentMeans();
			storedDccData = response.getDcc();

		} catch (Exception e1) {
			// Falls back to the acquire format when the inquire parse fails; only when both fail
			// is the request failed, and the second exception is the one rethrown.
			try {
				Response_AcquireTransaction response = new Response_AcquireTransaction(lastReceivedMessage);
				storedTransaction = response.getTransaction();
				storedPaymentMeans = response.getPaymentMeans();
			} catch (Exception e2) {
				backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
				throw e2;
			}
		}

		// check for capture job
		if (requestCapture != null) {
			// copy amount to response
			if (requestCapture.getAmount() != null) {
				storedTransaction.setAmount(requestCapture.getAmount());
			}

			// set current date
			storedTransaction.setDate(new com.velneria.timapi.protocol.TimeDate());
		}

		logger.exiting(CLASS_NAME, "actionProcessResponseTransactionLookup");
	}

	/**
	 * Keeps the acquired transaction and, for a pending referenced refund, points that refund at
	 * the acquired transaction id.
	 */
	@Override
	public void actionProcessResponseAcquireTransaction()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionProcessResponseAcquireTransaction");

		try {
			Response_AcquireTransaction response = new Response_AcquireTransaction(lastReceivedMessage);
			storedTransaction = response.getTransaction();
			storedPaymentMeans = response.getPaymentMeans();

			// check refund job
			if (requestRefund != null) {
				CaptureReference captureReference = new CaptureReference();
				captureReference.setTransactionId(storedTransaction.getId());
				requestRefund.setCaptureReference(captureReference);
			}
		} catch (Exception e) {
			backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
			throw e;
		}

		logger.exiting(CLASS_NAME, "actionProcessResponseAcquireTransaction");
	}

	/**
	 * Maps a Saferpay error reply to a ResultCode and fails the running request with it; unlike
	 * the other response actions it does not throw afterwards.
	 */
	@Override
	public void actionProcessResponseError()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionProcessResponseError");

		Response_Error response = new Response_Error(lastReceivedMessage);

		// Stays the result when the error name is unknown or falls to the default branch.
		ResultCode resultCode = ResultCode.API_INVALID_ANSWER;

		// A null from withValueIfValid skips the mapping and keeps API_INVALID_ANSWER.
		ErrorName saferpayErrorName = ErrorName.withValueIfValid(response.getErrorName());
		if (saferpayErrorName != null) {
			switch (saferpayErrorName) {
				case ACTION_NOT_SUPPORTED:
					resultCode = ResultCode.API_FUNCTION_DISALLOWED;
					break;
				case ALIAS_INVALID:
					resultCode = ResultCode.SIXML_UNKNOWN_REFERENCE_NUMBER;
					break;
				case AMOUNT_INVALID:
					resultCode = ResultCode.DECLINED_AMOUNT_INVALID;
					break;
				case AUTHENTICATION_FAILED:
					resultCode = ResultCode.DECLINED_SECURITY_ISSUE;
					break;
				case BLOCKED_BY_RISK_MANAGEMENT:
					resultCode = ResultCode.DECLINED_CVM_FAILED;
					break;
				case CARD_CHECK_FAILED:
					resultCode = ResultCode.CARD_INVALID_DATA;
					break;
				case CARD_CVC_INVALID:
					resultCode = ResultCode.CARD_INVALID_DATA;
					break;
				case CARD_CVC_REQUIRED:
					resultCode = ResultCode.CARD_INVALID_DATA;
					break;
				case CARD_EXPIRED:
					resultCode = ResultCode.DECLINED_CARD_EXPIRED;
					break;
				case COMMUNICATION_FAILED:
					resultCode = ResultCode.TIM_COMMUNICATION_FAILURE;
					break;
				case COMMUNICATION_TIMEOUT:
					resultCode = ResultCode.API_TIMEOUT_TERMINAL;
					break;
				case CONDITION_NOT_SATISFIED:
					resultCode = ResultCode.DECLINED_SECURITY_ISSUE;
					break;
				case CURRENCY_INVALID:
					resultCode = ResultCode.DECLINED_WRONG_CURRENCY;
					break;
				case GENERAL_DECLINED:
					resultCode = ResultCode.DECLINED_GENERIC;
					break;
				case INTERNAL_ERROR:
					resultCode = ResultCode.SIXML_GENERAL_ERROR;
					break;
				case NO_CONTRACT:
					resultCode = ResultCode.DECLINED_SERVICE_NOT_ALLOWED;
					break;
				case NO_CREDITS_AVAILABLE:
					resultCode = ResultCode.DECLINED_SERVICE_NOT_ALLOWED;
					break;
				case PAYMENTMEANS_INVALID:
					resultCode = ResultCode.TRX_NO_COMMON_APPLICATIONS;
					break;
				case PERMISSION_DENIED:
					resultCode = ResultCode.DECLINED_SECURITY_ISSUE;
					break;
				case TOKEN_EXPIRED:
					resultCode = ResultCode.DECLINED_CARD_EXPIRED;
					break;
				case TOKEN_INVALID:
					resultCode = ResultCode.SIXML_UNKNOWN_REFERENCE_NUMBER;
					break;
				case TRANSACTION_ABORTED:
					resultCode = ResultCode.CARDHOLDER_STOP;
					break;
				case TRANSACTION_ALREADY_CAPTURED:
					resultCode = ResultCode.DECLINED_DOUBLE_TRANSACTION;
					break;
				case TRANSACTION_DECLINED:
					resultCode = ResultCode.DECLINED_GENERIC;
					break;
				case TRANSACTION_IN_WRONG_STATE:
					resultCode = ResultCode.SIXML_WRONG_STATE;
					break;
				case TRANSACTION_NOT_FOUND:
					resultCode = ResultCode.DECLINED_TRX_INVALID;
					break;
				case TRANSACTION_NOT_STARTED:
					resultCode = ResultCode.DECLINED_TRX_INVALID;
					break;
				case V3DS_AUTHENTICATION_FAILED:
					resultCode = ResultCode.DECLINED_SECURITY_ISSUE;
					break;
				case VALIDATION_FAILED:
					resultCode = ResultCode.DECLINED_GENERIC;
					break;
				case LOOKUP_FAILED:
					resultCode = ResultCode.SIXML_UNKNOWN_REFERENCE_NUMBER;
					break;
				default:
					break;
			}
		}

		// Extra fields passed to the TimException; Behavior is always put, even when null, while
		// the other single fields are added only when present.
		Map<String, String> storedReceiptDataFields = new HashMap<String, String>();
		if (response.getTransactionId() != null) {
			storedReceiptDataFields.put("TransactionId", response.getTransactionId());
		}
		storedReceiptDataFields.put("Behavior", response.getBehavior());

		if (response.getProcessorMessage() != null) {
			storedReceiptDataFields.put("ProcessorMessage", response.getProcessorMessage());
		}
		if (response.getProcessorName() != null) {
			storedReceiptDataFields.put("ProcessorName", response.getProcessorName());
		}
		if (response.getProcessorResult() != null) {
			storedReceiptDataFields.put("ProcessorResult", response.getProcessorResult());
		}

		if (response.getErrorDetail() != null) {
			List<String> detailList = response.getErrorDetail();
			int count = detailList.size();
			// Details are numbered from 1: a list of two gives keys ErrorDetail#1 and
			// ErrorDetail#2.
			for (int i = 0; i < count; i++) {
				storedReceiptDataFields.put(String.format("ErrorDetail#%d", i+1), detailList.get(i));
			}
		}

		// The native error pairs the raw Saferpay error name with the mapped result code converted
		// to its sixml counterpart.
		backend.failRunningRequest(new TimException(
				resultCode,
				response.getErrorMessage(),
				new NativeError(response.getErrorName(), "Saferpay", com.velneria.timapi.protocol.constants.sixml.ResultCode.convert(resultCode)),
				null, storedReceiptDataFields, null, null));

		logger.exiting(CLASS_NAME, "actionProcessResponseError");
	}

	//####################################################################################

	@Override
	public void actionNotifyTransactionCompleted()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionNotifyTransactionCompleted");

		// map trx type to receipt type
		ReceiptType receiptType;
		// Several purchase-like types share the PURCHASE receipt; a type with no case here leaves
		// the receipt type null, and it is passed on as such.
		switch (backend.getRunningTransactionType()) {
			case FINALIZE_PURCHASE:
			case PRE_AUTHORIZATION:
			case PURCHASE:
			case PURCHASE_RESERVATION:
			case RESERVATION:
				receiptType = ReceiptType.PURCHASE;
				break;
			case CREDIT:
				receiptType = ReceiptType.CREDIT;
				break;
			case CANCEL_RESERVATION:
				receiptType = ReceiptType.REVERSAL;
				break;
			default:
				receiptType = null;
				break;
		}

		// create merchant and cardholder receipt data
		List<Receipt> receiptContent = new ArrayList<Receipt>();

		// The cardholder receipt is formatted first and the merchant receipt second, from the same
		// stored values, so both show the same amount, id, date and card data.
		receiptContent.addAll(
				backend.getReceiptFormatterTransaction().formatReceipt(backend.getTerminal(),
				ConvertSaferpay2TimApi.createReceiptItems(
						receiptType,
						Recipient.CARDHOLDER,
						backend.getTerminalId(),
						storedTransaction.getAmount(),
						storedDccData,
						storedTransaction.getId(),
						storedTransaction.getDate(),
						storedPaymentMeans)));

		receiptContent.addAll(
				backend.getReceiptFormatterTransaction().formatReceipt(backend.getTerminal(),
				ConvertSaferpay2TimApi.createReceiptItems(
						receiptType,
						Recipient.MERCHANT,
						backend.getTerminalId(),
						storedTransaction.getAmount(),
						storedDccData,
						storedTransaction.getId(),
						storedTransaction.getDate(),
						storedPaymentMeans)));

		// Only amount, DCC amount, transaction information, card data and print data are filled;
		// every other field of the result is null.
		TransactionResponse transactionResponse = new TransactionResponse(
				backend.getRunningTransactionType(),
				ConvertSaferpay2TimApi.convertAmount(storedTransaction.getAmount()),
				null,
				null,
				ConvertSaferpay2TimApi.convertAmountDccOrNull(storedDccData),
				null,
				ConvertSaferpay2TimApi.createTransactionInformation(storedTransaction.getDate(), storedTransaction.getId()),
				null,
				ConvertSaferpay2TimApi.convertCardData(storedPaymentMeans),
				new PrintData(receiptContent, new ArrayList<>()),
				null,
				null,
				null,
				null,
				null);

		backend.notifyTransactionCompleted(null, transactionResponse);

		logger.exiting(CLASS_NAME, "actionNotifyTransactionCompleted");
	}

	/**
	 * Reports a commit as completed with no further data.
	 */
	@Override
	public void actionNotifyCommitCompleted()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionNotifyCommitCompleted");

		backend.notifyCommitCompleted(null, null);

		logger.exiting(CLASS_NAME, "actionNotifyCommitCompleted");
	}

	//####################################################################################

	@Override
	public void actionCheckTransactionCapturable()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionCheckTransactionCapturable");

		try {
			// A status that withValueIfValid yields as null makes the enum switch throw a
			// NullPointerException, which the catch turns into API_INVALID_ANSWER.
			switch (Status.withValueIfValid(storedTransaction.getStatus())) {
				case AUTHORIZED:
					// ok
					break;
				case CAPTURED:
				case CANCELED:
					// Already captured or cancelled counts as a duplicate; this and the default
					// branch report the failure to the backend but do not throw.
					backend.failRunningRequest(new TimException(ResultCode.DECLINED_DOUBLE_TRANSACTION));
					break;
				default:
					backend.failRunningRequest(new TimException(ResultCode.DECLINED_GENERIC));
					break;
			}
		} catch (Exception e) {
			backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
			throw e;
		}

		logger.exiting(CLASS_NAME, "actionCheckTransactionCapturable");
	}

	/**
	 * Same status check as for capture, but for a cancel or rollback.
	 */
	@Override
	public void actionCheckTransactionCancelable()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionCheckTransactionCancelable");

		try {
			switch (Status.withValueIfValid(storedTransaction.getStatus())) {
				case AUTHORIZED:
					// ok
					break;
				case CAPTURED:
				case CANCELED:
					// A transaction that is already captured or cancelled can no longer be rolled
					// back, so the code differs from the capture check.
					backend.failRunningRequest(new TimException(ResultCode.TRX_ROLLBACK_IMPOSSIBLE));
					break;
				default:
					backend.failRunningRequest(new TimException(ResultCode.DECLINED_GENERIC));
					break;
			}
		} catch (Exception e) {
			backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
			throw e;
		}

		logger.exiting(CLASS_NAME, "actionCheckTransactionCancelable");
	}

	/**
	 * Intentionally empty in this context.
	 */
	@Override
	public void actionAuthorize()
			throws Exception
	{

	}

	//####################################################################################

	@Override
	public void actionErrorRequestFailed()
			throws Exception
	{
		// Reports a failed send as a communication failure through the backend.
		logger.entering(CLASS_NAME, "actionErrorRequestFailed");

		backend.failRunningRequest(new TimException(ResultCode.TIM_COMMUNICATION_FAILURE));

		logger.exiting(CLASS_NAME, "actionErrorRequestFailed");
	}

	@Override
	public void actionErrorRequestInProgress()
			throws Exception
	{
		// Thrown straight to the caller rather than through failRunningRequest, so the request
		// already running is left alone; no exiting entry is logged because the method always
		// throws.
		logger.entering(CLASS_NAME, "actionErrorRequestInProgress");

		throw new TimException(ResultCode.REQUEST_PENDING);
	}

	@Override
	public void actionErrorWrongState()
			throws Exception
	{
		// Thrown straight to the caller rather than reported through the backend.
		logger.entering(CLASS_NAME, "actionErrorWrongState");

		throw new TimException(ResultCode.SIXML_WRONG_STATE);
	}

	@Override
	public void actionErrorTimeout()
			throws Exception
	{
		// A fired timeout is reported as a communication failure through the backend.
		logger.entering(CLASS_NAME, "actionErrorTimeout");

		backend.failRunningRequest(new TimException(ResultCode.TIM_COMMUNICATION_FAILURE));

		logger.exiting(CLASS_NAME, "actionErrorTimeout");
	}

	@Override
	public void actionErrorDisabledFeature()
			throws Exception
	{
		// Thrown straight to the caller rather than reported through the backend.
		logger.entering(CLASS_NAME, "actionErrorDisabledFeature");

		throw new TimException(ResultCode.API_DISABLED_FEATURE);
	}

	//####################################################################################

	@Override
	public void actionArmTimeoutRequest()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionArmTimeoutRequest");

		// Cancelling first keeps at most one timeout pending from this context.
		cancelTaskTimeout();

		TaskTimeout task = new TaskTimeout();
		taskTimeout = task;
		// The request timeout is fixed at 30 seconds, 30 * 1000 = 30000 ms.
		Backend.sharedTimerSchedule(task, 30 * 1000L);

		logger.exiting(CLASS_NAME, "actionArmTimeoutRequest");
	}

	@Override
	public void actionArmTimeoutCommit()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionArmTimeoutCommit");

		cancelTaskTimeout();

		TaskTimeout task = new TaskTimeout();
		taskTimeout = task;
		// The commit timeout setting is in seconds; a value of 60 schedules the task after 60000
		// ms.
		Backend.sharedTimerSchedule(task, backend.getTerminal().getSettings().getCommitTimeout() * 1000L);

		logger.exiting(CLASS_NAME, "actionArmTimeoutCommit");
	}

	@Override
	public void actionCancelTimeout()
			throws Exception
	{
		logger.entering(CLASS_NAME, "actionCancelTimeout");

		// Cancels any pending timer; nothing happens when none is armed.
		cancelTaskTimeout();

		logger.exiting(CLASS_NAME, "actionCancelTimeout");
	}

	//####################################################################################

	@Override
	public Terminal getTerminal()
	{
		return backend.getTerminal();
	}

	//####################################################################################

	/**
	 * class for timeout task
	 */
	private class TaskTimeout
	extends TimerTask
	{
		/**
		 * Runs once on the shared timer thread when the delay passes.
		 */
		@Override
		public void run()
		{
			// Clears the field first so later cancel calls do not act on a task that has already
			// fired.
			cancelTaskTimeout();

			try {
				// Hands the timeout to the current state; any exception from that moves the
				// machine into ErrorState instead of escaping into the shared timer thread.
				eventTimeout();
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception while running TaskTimer", e);
				setState(new ErrorState(StateMachine.this));
			}
		}
	}

	/**
	 * Cancels the pending task and clears the field; calling it again is harmless because the null
	 * check makes it a no-op.
	 */
	public void cancelTaskTimeout() {
		if (taskTimeout != null) {
			taskTimeout.cancel();
			taskTimeout = null;
		}
	}
}
