/*
 * Connects the terminal API to a card payment host through signed REST calls made with
 * HttpURLConnection. The transaction methods check a TransactionRequest, build a
 * subsequent-payment, capture or refund body from it, store that body with the merchant and
 * payment IDs in the StateMachine, and fire the matching event. Outgoing messages go through
 * sendRequest, which serialises them to JSON and queues a RunnableHttpRequest on a one-thread
 * scheduler; that runnable signs the call with HMAC-SHA256, performs it and hands the outcome to
 * responseReceived, which turns it into a state-machine event. The synchronous transaction form
 * blocks on a dedicated listener until completion is reported, while the asynchronous form returns
 * at once and reports only through listeners. State-machine access is serialised by the
 * stateMachine monitor, the in-flight HTTP request is guarded by the backend's own monitor, and
 * timeout and keep-alive tasks run on the shared backend timer.
 */
package com.velneria.timapi.backends;

import com.velneria.timapi.Amount;
import com.velneria.timapi.MerchantOption;
import com.velneria.timapi.SynchronousTerminalListener;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionData;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.constants.MerchantOptionType;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.TransactionType;
import com.velneria.timapi.internal.TimSavedState;
import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.JsonReader;
import com.velneria.timapi.protocol.JsonWriter;
import com.velneria.timapi.protocol.OgoneContainer;
import com.velneria.timapi.protocol.OgoneMessage;
import com.velneria.timapi.protocol.constants.ogone.FunctionTypes;
import com.velneria.timapi.protocol.ogone.AdditionalInfoForRequest;
import com.velneria.timapi.protocol.ogone.Order;
import com.velneria.timapi.protocol.ogone.Request_CapturePayment;
import com.velneria.timapi.protocol.ogone.Request_Refund;
import com.velneria.timapi.protocol.ogone.Request_SubsequentPayment;
import com.velneria.timapi.protocol.ogone.Response_CapturePayment;
import com.velneria.timapi.protocol.ogone.Response_GetPayment;
import com.velneria.timapi.protocol.ogone.Response_Refund;
import com.velneria.timapi.protocol.ogone.Response_SubsequentPayment;
import com.velneria.timapi.protocol.ogone.SubsequentCardPaymentMethodSpecificInput;
import com.velneria.timapi.receipts.CustomReceiptFormatter;
import com.velneria.timapi.receipts.ReceiptFormatter;
import com.velneria.timapi.statemachine.ogone.ConvertTimApi2Ogone;
import com.velneria.timapi.statemachine.ogone.StateMachine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Backend implementation for Ogone acquirer.
 */
public class BackendOgone extends BackendSupportNone {
	
	/**
	 * API version path segment that the constructor appends to the host URL when the URL does not
	 * already end with it, in either upper or lower case.
	 */
	private static final String ogoneAPIVersion = "v2";
	public static final String CLASS_NAME = BackendOgone.class.getName();
	
	/**
	 * Receives this backend while the object is still being built; start() is only called at the
	 * end of the constructor, once the server URL and HMAC key are set. Every event this class
	 * fires on it is fired while holding its monitor, which serialises caller threads, timer
	 * threads and the HTTP thread.
	 */
	private final StateMachine stateMachine = new StateMachine(this);
	
	/**
	 * Base URL that always ends with the version segment followed by '/', so the relative paths
	 * built in submitRequestAsync resolve beneath it instead of replacing its last segment.
	 */
	private URL urlServer = null;
	/**
	 * Key identifier that is sent in clear inside the Authorization header; the matching secret
	 * only ever enters the HMAC key below.
	 */
	private String authCredentialsKey = null;
	private String authCredentialsSecret = null;
	/**
	 * HMAC-SHA256 key made from the UTF-8 bytes of the API secret; each RunnableHttpRequest signs
	 * its canonical text with it.
	 */
	private SecretKeySpec hmacSecretKey = null;
	/**
	 * Pending tasks on the shared backend timer, or null when none is armed; the cancel methods
	 * null each field after cancelling its task.
	 */
	private TimerTask taskTimeout = null;
	private TimerTask taskKeepAliveTimer = null;
	
	/**
	 * Recorded under the stateMachine lock before the state machine is triggered; nothing in this
	 * class resets them when a request completes, so they keep the values of the latest request.
	 */
	private TransactionType runningTransactionType = null;
	private TransactionData runningTransactionData = null;
	
	private ReceiptFormatter receiptFormatterTransaction = null;

	/**
	 * The one HTTP request that may still report a response, guarded by this backend's monitor. It
	 * is cancelled and replaced when a new request is submitted, cleared by the request itself
	 * just before it reports, and cancelled by dispose.
	 */
	private RunnableHttpRequest runnableHttpRequest = null;
	/**
	 * One-thread executor that runs every RunnableHttpRequest, so HTTP exchanges execute one after
	 * another in submission order; dispose shuts it down.
	 */
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	
	/**
	 * Registered as a listener in the constructor; the synchronous transaction method prepares it,
	 * blocks on it and then reads the response or exception it recorded.
	 */
	private SynchronousTerminalListener synchronousRequest = new SynchronousTerminalListener();
	
	/**
	 * Throws IllegalArgumentException when the API key, secret or host URL setting is missing, or
	 * when the URL is malformed; all three settings are checked before any field is filled. The
	 * remaining steps fill the fields first and only then mark the terminal disconnected, start
	 * the state machine and register the synchronous listener.
	 */
	public BackendOgone(Terminal terminal, TimSavedState savedState) throws UnsupportedEncodingException {
		super(terminal, savedState);
		
		if ((terminal.getSettings().getOmnichannelAPIKey() == null) || 
			(terminal.getSettings().getOmnichannelAPISecret() == null) ||
			(terminal.getSettings().getOmnichannelHostURL() == null))  {
				throw new IllegalArgumentException("Missing Ogone parameters");
		}

		createReceiptFormatterTransaction();

		// Add trailing '/' and the API version if not already there
		try {
			// Example: a host URL ending in "/api" becomes "/api/" and then "/api/v2/"; one ending
			// in "/V2" only gains the trailing slash, because both cases of the version are
			// accepted.
			String url = getTerminal().getSettings().getOmnichannelHostURL();
			if (url.charAt(url.length() - 1) != '/') {
				url += "/";
			}
			
			if((!url.endsWith(BackendOgone.ogoneAPIVersion.toUpperCase() + "/")) && (!url.endsWith(BackendOgone.ogoneAPIVersion.toLowerCase() + "/"))){
				url += BackendOgone.ogoneAPIVersion + "/";
			}

			this.urlServer = new URL(url);
			
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid URL");
		}
	
		
		this.authCredentialsKey = terminal.getSettings().getOmnichannelAPIKey();
		this.authCredentialsSecret = terminal.getSettings().getOmnichannelAPISecret();

		// Passing the charset by name is what makes this constructor declare
		// UnsupportedEncodingException.
		this.hmacSecretKey = new SecretKeySpec(this.authCredentialsSecret.getBytes("UTF-8"), "HmacSHA256");

		this.setDisconnectedTerminalStatus();
		this.stateMachine.start();

		this.addListener(synchronousRequest);		// use dedicated listener for sync transaction functions
	}
	
	/**
	 * The two running-transaction getters return the fields set by the transaction methods; they
	 * are read without taking the stateMachine lock.
	 */
	public TransactionType getRunningTransactionType() {
		return this.runningTransactionType;
	}
	public TransactionData getRunningTransactionData() {
		return this.runningTransactionData;
	}
	public ReceiptFormatter getReceiptFormatterTransaction() {
		return this.receiptFormatterTransaction;
	}
	
	@Override
	public void dispose () {
		this.logger.entering(CLASS_NAME, "dispose");

		synchronized (this.stateMachine) {
			super.dispose();

			this.stateMachine.dispose();

			this.cancelTaskTimeout();
			this.cancelTaskKeepAliveCheck();
			synchronized (this) {
				if (this.runnableHttpRequest != null) {
					// Cancelling sets the request's flag and disconnects its connection if one is
					// already open.
					this.runnableHttpRequest.cancel();
					this.runnableHttpRequest = null;
				}
			}
			// shutdownNow drops queued requests that have not started and interrupts the scheduler
			// thread.
			this.scheduler.shutdownNow();
		}
		this.logger.exiting(CLASS_NAME, "dispose");
	}

	/**
	 * Does nothing when no timeout is armed; nulling the field marks that none is pending.
	 */
	public void cancelTaskTimeout () {
		if (this.taskTimeout != null) {
			this.taskTimeout.cancel();
			this.taskTimeout = null;
		}
	}
	public void cancelTaskKeepAliveCheck () {
		if (this.taskKeepAliveTimer != null) {
			this.taskKeepAliveTimer.cancel();
			this.taskKeepAliveTimer = null;
		}
	}
	/**
	 * The host-timeout setting is multiplied by 1000 into milliseconds, e.g. 30 gives 30000 ms;
	 * the long literal keeps the product in long arithmetic. An earlier task in the field is
	 * overwritten, not cancelled, here.
	 */
	public void armTaskTimeout () {
		this.logger.entering(CLASS_NAME, "armTaskTimeout");
		
		this.taskTimeout = new TaskTimeout();
		Backend.sharedTimerSchedule(this.taskTimeout, this.getTerminal().getSettings().getOmnichannelHostTimeout() * 1000L);
		
		this.logger.exiting(CLASS_NAME, "armTaskTimeout");
	}
	/**
	 * Fixed 10000 ms delay; each firing goes through eventKeepAliveTimer, which arms a fresh task,
	 * so it repeats every ten seconds until cancelTaskKeepAliveCheck or dispose stops it.
	 */
	public void armKeepAliveTimer () {
		this.logger.entering(CLASS_NAME, "armKeepAliveTimer");
		
		this.taskKeepAliveTimer = new TaskKeepAliveTimer();
		Backend.sharedTimerSchedule(this.taskKeepAliveTimer, 10000L);
		
		this.logger.exiting(CLASS_NAME, "armKeepAliveTimer");
	}

	/**
	 * Runs on the shared timer thread. The field is cleared first because the task has already
	 * fired; any exception, including a TimException from a state machine that refuses the event,
	 * is only logged.
	 */
	public void eventTimeout () {
		this.cancelTaskTimeout();

		try {
			synchronized (this.stateMachine) {
				this.stateMachine.eventTaskTimeout();
			}
			
		} catch (Exception e) {
			this.logger.log(Level.WARNING, "eventTimeout", e);
		}
	}
	/**
	 * Only replaces the fired task with a new ten-second one; no other work happens on a
	 * keep-alive tick.
	 */
	public void eventKeepAliveTimer () {
		this.cancelTaskKeepAliveCheck();
		
		this.armKeepAliveTimer();
	}

	/**
	 * Sends a {@link TransactionRequest} built from the terminal's transaction data and merchant options
	 * and waits for its {@link TransactionResponse}.
	 * @param transactionType type of the {@link TransactionRequest}. Same as
	 * {@link #transaction(TransactionType, TransactionRequest)}.
	 * @param amount amount of the {@link TransactionRequest}.
	 * @return the {@link TransactionResponse}.
	 * @throws TimException see {@link #transaction(TransactionType, TransactionRequest)}.
	 */
	@Override
	public TransactionResponse transaction(TransactionType transactionType, Amount amount) throws TimException {
		// Copies the terminal's current transaction data and merchant options into a new request
		// and delegates, so every check, the state-machine trigger and the wait happen in the full
		// overload.
		TransactionRequest transactionRequest = new TransactionRequest();
		transactionRequest.setTransactionData(getTerminal().getTransactionData());
		transactionRequest.setMerchantOptions(getTerminal().getMerchantOptions());
		transactionRequest.setAmount(amount);
		
		return this.transaction(transactionType, transactionRequest);
	}
	
	/**
	 * Sends a {@link TransactionRequest} to the Ogone host and waits for its {@link TransactionResponse}.
	 * @param transactionType type of the {@link TransactionRequest}. Possible values are:
	 * {@link TransactionType#PURCHASE} (recurring only), {@link TransactionType#FINALIZE_PURCHASE},
	 * {@link TransactionType#CREDIT}.
	 * @param transactionRequest transactionRequest of the {@link TransactionRequest}.
	 * @return the {@link TransactionResponse}.
	 * @throws TimException {@link ResultCode#REQUEST_PENDING} Another request already pending. Wait until it's completed.<br>
	 * {@link ResultCode#API_FUNCTION_DISALLOWED} Transaction type not supported or required IDs are missing.
	 */
	@Override
	public TransactionResponse transaction(TransactionType transactionType, TransactionRequest transactionRequest) throws TimException {
		TransactionData transactionData;
		Amount amount;
		String merchatReference = null;

		// Checked before the arguments, so while another request is running even a malformed call
		// fails with REQUEST_PENDING.
		if (this.hasRunningRequest() == true) {
			throw new TimException(ResultCode.REQUEST_PENDING);
		}
		
		transactionData = transactionRequest.getTransactionData();
		if (transactionData == null) {
			throw new IllegalArgumentException("TransactionData is null");
		}

		amount = transactionRequest.getAmount();

		switch (transactionType) {
		case PURCHASE:
			// PURCHASE is only a follow-up on an existing payment: both IDs must be present and
			// the transaction reason must read "Recurring" in any letter case. String.valueOf
			// turns a null reason into "null", which fails the check.
			if ((transactionData.getOmnichannelPaymentId() == null) || (transactionData.getOmnichannelMerchantId() == null)) {
				logger.log(Level.WARNING, "TransactionRequest: Missing merchant or payment ID for Ogone capture.");
				throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
			}

			if( !("Recurring".equalsIgnoreCase(String.valueOf(transactionData.getTransactionReason())))	){

				logger.log(Level.WARNING, "TransactionRequest: PURCHASE is not recurring, skipping SubsequentPayment.");
				throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
			}

			{
				AdditionalInfoForRequest info = new AdditionalInfoForRequest();
				info.setMerchantId(transactionData.getOmnichannelMerchantId());
				info.setPaymentId(transactionData.getOmnichannelPaymentId());

				Request_SubsequentPayment requestSubsequent = new Request_SubsequentPayment();

				SubsequentCardPaymentMethodSpecificInput subsequentCardPaymentMethodSpecificInput = new SubsequentCardPaymentMethodSpecificInput();
				// The subsequent request always uses SALE as authorization mode and ECOMMERCE as
				// channel; its subsequent type is the reason string that passed the check above.
				subsequentCardPaymentMethodSpecificInput.setAuthorizationMode("SALE");
				subsequentCardPaymentMethodSpecificInput.setTransactionChannel("ECOMMERCE");
				subsequentCardPaymentMethodSpecificInput.setSubsequentType(String.valueOf(transactionData.getTransactionReason()));
				
				requestSubsequent.setSubsequentCardPaymentMethodSpecificInput(subsequentCardPaymentMethodSpecificInput);

				Order order = new Order();
				
				order.setAmountOfMoney(ConvertTimApi2Ogone.convertAmount(amount));

				// Only the first ADDITIONAL_MERCHANT_DATA option becomes the merchant reference;
				// with none, the order carries no references.
				for (MerchantOption merchantOption : transactionRequest.getMerchantOptions()) {
					if (merchantOption.getType() == MerchantOptionType.ADDITIONAL_MERCHANT_DATA) {
						merchatReference = merchantOption.getValue();
						break;
					}
				}
				if (merchatReference != null) {
					order.setReferences(ConvertTimApi2Ogone.convertReference(merchatReference));
				}

				requestSubsequent.setOrder(order);
				
				try {
					// Everything the state machine needs is stored under its lock before the event
					// is fired. The synchronous listener is prepared before the request is marked
					// running and the event fired, because completion can be reported from the
					// HTTP thread straight afterwards.
					synchronized (this.stateMachine) {
						this.setFailTransactionType(transactionType);
						this.runningTransactionType = transactionType;
						this.runningTransactionData = transactionData;

						this.stateMachine.setRequestFullInfo(info);
						this.stateMachine.setRequestSubsequent(requestSubsequent);
						
						this.synchronousRequest.prepareWait(RequestType.TRANSACTION);

						this.setRunningRequest(RequestType.TRANSACTION);
						this.stateMachine.eventSubsequent();
					}
					
				} catch (TimException te) {
					// The failure reaches the listeners through failRunningRequest and the caller
					// through the rethrow.
					this.failRunningRequest(te);

					throw te;

				} catch (Exception e) {
					// The try block throws no checked exception besides TimException, so only
					// unchecked exceptions reach this branch; listeners see SIXML_GENERAL_ERROR
					// while the caller gets the original exception.
					this.failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
					
					throw e;
				} 
			}
			break;
		case FINALIZE_PURCHASE:
			// FINALIZE_PURCHASE captures an existing payment; it needs both IDs but accepts any
			// transaction reason.
			if ((transactionData.getOmnichannelPaymentId() == null) || (transactionData.getOmnichannelMerchantId() == null)) {
				logger.log(Level.WARNING, "TransactionRequest: Missing merchant or payment ID for Ogone capture.");
				throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
			}

			{
				AdditionalInfoForRequest info = new AdditionalInfoForRequest();
				info.setMerchantId(transactionData.getOmnichannelMerchantId());
				info.setPaymentId(transactionData.getOmnichannelPaymentId());

				Request_CapturePayment requestCapture = new Request_CapturePayment();
				// Example: getAmount() 125 with getExponent() 1 gives round(125 × 10^1) = 1250;
				// with exponent 2 the factor is 1 and the value is only rounded.
				requestCapture.setAmount(Math.round(amount.getAmount() * Math.pow(10.0, 2-amount.getExponent())));	// scale the amount to cents
				// The final-capture flag is passed on unchanged from the transaction data.
				requestCapture.setIsFinal(transactionData.getIsFinal());

				for (MerchantOption merchantOption : transactionRequest.getMerchantOptions()) {
					if (merchantOption.getType() == MerchantOptionType.ADDITIONAL_MERCHANT_DATA) {
						merchatReference = merchantOption.getValue();
						break;
					}
				}
				if (merchatReference != null) {
					requestCapture.setReferences(ConvertTimApi2Ogone.convertReference(merchatReference));
				}
				
				try {
					synchronized (this.stateMachine) {
						this.setFailTransactionType(transactionType);
						this.runningTransactionType = transactionType;
						this.runningTransactionData = transactionData;
						
						this.stateMachine.setRequestFullInfo(info);
						this.stateMachine.setRequestCapture(requestCapture);

						this.synchronousRequest.prepareWait(RequestType.TRANSACTION);

						this.setRunningRequest(RequestType.TRANSACTION);
						this.stateMachine.eventCapture();
					}
					
				} catch (TimException te) {
					this.failRunningRequest(te);

					throw te;

				} catch (Exception e) {
					this.failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
					
					throw e;
				} 
			}
			break;
			
		case CREDIT:
			// A refund only requires the payment ID; the merchant ID is copied into the request
			// info as it is.
			if (transactionData.getOmnichannelPaymentId() == null) {
				logger.log(Level.WARNING, "TransactionRequest: No payment ID available for an Ogone refund.");
				throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
			}

			{
				AdditionalInfoForRequest info = new AdditionalInfoForRequest();
				info.setMerchantId(transactionData.getOmnichannelMerchantId());
				info.setPaymentId(transactionData.getOmnichannelPaymentId());

				Request_Refund requestRefund = new Request_Refund();
				// Refund and subsequent-payment amounts go through
				// ConvertTimApi2Ogone.convertAmount, while the capture above scales the amount
				// inline.
				requestRefund.setAmountOfMoney(ConvertTimApi2Ogone.convertAmount(amount));
				for (MerchantOption merchantOption : transactionRequest.getMerchantOptions()) {
					if (merchantOption.getType() == MerchantOptionType.ADDITIONAL_MERCHANT_DATA) {
						merchatReference = merchantOption.getValue();
						break;
					}
				}
				if (merchatReference != null) {
					requestRefund.setReferences(ConvertTimApi2Ogone.convertReference(merchatReference));
				}

				try {
					synchronized (this.stateMachine) {
						this.setFailTransactionType(transactionType);
						this.runningTransactionType = transactionType;

						this.stateMachine.setRequestFullInfo(info);
						this.stateMachine.setRequestRefund(requestRefund);

						this.synchronousRequest.prepareWait(RequestType.TRANSACTION);

						this.setRunningRequest(RequestType.TRANSACTION);
						this.stateMachine.eventRefund();
					}
					
				} catch (TimException te) {
					this.failRunningRequest(te);

					throw te;

				} catch (Exception e) {
					this.failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
					
					throw e;
				} 
			}

			break;
						
		// Any other transaction type is refused before anything is stored or sent.
		default:
			this.logger.log(Level.WARNING, "TransactionRequest: function type not allowed");
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}

		// wait for completion
		synchronousRequest.waitForRequestCompleted ();
		if (synchronousRequest.getLastException() != null) {
			throw synchronousRequest.getLastException();
		}
		this.logger.exiting(CLASS_NAME, "transaction");
		return synchronousRequest.getLastTransactionResponse();
	}


	/**
	 * Sends a {@link TransactionRequest} built from the terminal's transaction data and merchant options
	 * and processes it <b>asynchronously</b>.
	 * @param transactionType type of the {@link TransactionRequest}. Same as synchronous version.
	 * @param amount amount of the {@link TransactionRequest}.
	 * @throws TimException see {@link #transactionAsync(TransactionType, TransactionRequest)}.
	 */
	@Override
	public void transactionAsync(TransactionType transactionType, Amount amount) throws TimException
	{
		// Same copying of terminal data and options as the synchronous convenience form,
		// delegating to the asynchronous overload.
		TransactionRequest transactionRequest = new TransactionRequest();
		transactionRequest.setTransactionData(getTerminal().getTransactionData());
		transactionRequest.setMerchantOptions(getTerminal().getMerchantOptions());
		transactionRequest.setAmount(amount);
		this.transactionAsync(transactionType, transactionRequest);
	}
	

	/**
	 * Sends a {@link TransactionRequest} to the Ogone host and processes it <b>asynchronously</b>.
	 * The result is reported to the registered listeners. If another request is pending,
	 * the listeners are notified with {@link ResultCode#REQUEST_PENDING}.
	 * @param transactionType type of the {@link TransactionRequest}. Same as synchronous version.
	 * @param transactionRequest transactionRequest of the {@link TransactionRequest}. Same as synchronous version.
	 * @throws TimException {@link ResultCode#API_FUNCTION_DISALLOWED} Transaction type not supported or required IDs are missing.
	 */
	@Override
	public void transactionAsync(TransactionType transactionType, TransactionRequest transactionRequest) throws TimException {
		TransactionData transactionData;
		Amount amount;
		String merchatReference = null;

		// Here a pending request is reported to the listeners instead of thrown, and the call
		// returns normally; argument and type errors further down still throw to the caller.
		if (this.hasRunningRequest() == true) {
			this.notifyTransactionCompleted(new TimException(ResultCode.REQUEST_PENDING), null);
			
			return;
		}

		transactionData = transactionRequest.getTransactionData();
		if (transactionData == null) {
			throw new IllegalArgumentException("TransactionData is null");
		}

		amount = transactionRequest.getAmount();

		switch (transactionType) {
		case PURCHASE:
			// Same checks as the synchronous PURCHASE path: both IDs and a "Recurring" reason are
			// required.
			if ((transactionData.getOmnichannelPaymentId() == null) || (transactionData.getOmnichannelMerchantId() == null)) {
				logger.log(Level.WARNING, "TransactionRequest: Missing merchant or payment ID for Ogone capture.");
				throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
			}

			if( !("Recurring".equalsIgnoreCase(String.valueOf(transactionData.getTransactionReason())))	){

				logger.log(Level.WARNING, "TransactionRequest: PURCHASE is not recurring, skipping SubsequentPayment.");
				throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
			}

			{
				AdditionalInfoForRequest info = new AdditionalInfoForRequest();
				info.setMerchantId(transactionData.getOmnichannelMerchantId());
				info.setPaymentId(transactionData.getOmnichannelPaymentId());

				Request_SubsequentPayment requestSubsequent = new Request_SubsequentPayment();

				SubsequentCardPaymentMethodSpecificInput subsequentCardPaymentMethodSpecificInput = new SubsequentCardPaymentMethodSpecificInput();
				subsequentCardPaymentMethodSpecificInput.setAuthorizationMode("SALE");
				subsequentCardPaymentMethodSpecificInput.setTransactionChannel("ECOMMERCE");
				subsequentCardPaymentMethodSpecificInput.setSubsequentType(String.valueOf(transactionData.getTransactionReason()));

				requestSubsequent.setSubsequentCardPaymentMethodSpecificInput(subsequentCardPaymentMethodSpecificInput);

				Order order = new Order();

				order.setAmountOfMoney(ConvertTimApi2Ogone.convertAmount(amount));

				for (MerchantOption merchantOption : transactionRequest.getMerchantOptions()) {
					if (merchantOption.getType() == MerchantOptionType.ADDITIONAL_MERCHANT_DATA) {
						merchatReference = merchantOption.getValue();
						break;
					}
				}
				if (merchatReference != null) {
					order.setReferences(ConvertTimApi2Ogone.convertReference(merchatReference));
				}

				requestSubsequent.setOrder(order);

				try {
					// Same preparation as the synchronous path, but the synchronous listener is
					// not prepared, so the outcome reaches callers only through listener
					// notifications.
					synchronized (this.stateMachine) {
						this.setFailTransactionType(transactionType);
						this.runningTransactionType = transactionType;
						this.runningTransactionData = transactionData;

						this.stateMachine.setRequestFullInfo(info);
						this.stateMachine.setRequestSubsequent(requestSubsequent);

						this.setRunningRequest(RequestType.TRANSACTION);
						this.stateMachine.eventSubsequent();
					}
					
				} catch (TimException te) {
					this.failRunningRequest(te);

					throw te;

				} catch (Exception e) {
					this.failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
					
					throw e;
				} 
			}

			break;
			
		case FINALIZE_PURCHASE:
			// Both IDs are required for an asynchronous capture as well.
			if ((transactionData.getOmnichannelPaymentId() == null) || (transactionData.getOmnichannelMerchantId() == null)) {
				logger.log(Level.WARNING, "TransactionRequest: Missing merchant or payment ID for Ogone capture.");
				throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
			}

			{
				AdditionalInfoForRequest info = new AdditionalInfoForRequest();
				info.setMerchantId(transactionData.getOmnichannelMerchantId());
				info.setPaymentId(transactionData.getOmnichannelPaymentId());

				Request_CapturePayment requestCapture = new Request_CapturePayment();
				// Same scaling as the synchronous capture, e.g. amount 125 with exponent 1 gives
				// 1250.
				requestCapture.setAmount(Math.round(amount.getAmount() * Math.pow(10.0, 2-amount.getExponent())));	// scale the amount to cents
				requestCapture.setIsFinal(transactionData.getIsFinal());

				for (MerchantOption merchantOption : transactionRequest.getMerchantOptions()) {
					if (merchantOption.getType() == MerchantOptionType.ADDITIONAL_MERCHANT_DATA) {
						merchatReference = merchantOption.getValue();
						break;
					}
				}
				if (merchatReference != null) {
					requestCapture.setReferences(ConvertTimApi2Ogone.convertReference(merchatReference));
				}

				try {
					synchronized (this.stateMachine) {
						this.setFailTransactionType(transactionType);
						this.runningTransactionType = transactionType;
						this.runningTransactionData = transactionData;

						this.stateMachine.setRequestFullInfo(info);
						this.stateMachine.setRequestCapture(requestCapture);

						this.setRunningRequest(RequestType.TRANSACTION);
						this.stateMachine.eventCapture();
					}
					
				} catch (TimException te) {
					this.failRunningRequest(te);

					throw te;

				} catch (Exception e) {
					this.failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
					
					throw e;
				} 
			}
			break;

		case CREDIT:
			// As in the synchronous refund, only the payment ID is checked.
			if (transactionData.getOmnichannelPaymentId() == null) {
				logger.log(Level.WARNING, "TransactionRequest: No payment ID available for an Ogone refund.");
				throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
			}

			{
				AdditionalInfoForRequest info = new AdditionalInfoForRequest();
				info.setMerchantId(transactionData.getOmnichannelMerchantId());
				info.setPaymentId(transactionData.getOmnichannelPaymentId());
				
				Request_Refund requestRefund = new Request_Refund();
				requestRefund.setAmountOfMoney(ConvertTimApi2Ogone.convertAmount(amount));
				for (MerchantOption merchantOption : transactionRequest.getMerchantOptions()) {
					if (merchantOption.getType() == MerchantOptionType.ADDITIONAL_MERCHANT_DATA) {
						merchatReference = merchantOption.getValue();
						break;
					}
				}
				if (merchatReference != null) {
					requestRefund.setReferences(ConvertTimApi2Ogone.convertReference(merchatReference));
				}

				try {
					// The refund is stored and the refund event fired under the stateMachine lock,
					// with the request marked running first.
					synchronized (this.stateMachine) {
						this.setFailTransactionType(transactionType);
						this.runningTransactionType = transactionType;
						
						this.stateMachine.setRequestFullInfo(info);
						this.stateMachine.setRequestRefund(requestRefund);

						this.setRunningRequest(RequestType.TRANSACTION);
						this.stateMachine.eventRefund();
					}
					
				} catch (TimException te) {
					this.failRunningRequest(te);

					throw te;

				} catch (Exception e) {
					this.failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
					
					throw e;
				} 
			}
			break;

		default:
			this.logger.log(Level.WARNING, "TransactionRequest: function type not allowed");
			throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
		}
	}
	
	
	/*
	 *  Ogone Server communication functions
	 */	
	public void sendRequest (FunctionTypes omnichannelFunction, OgoneMessage message, OgoneContainer container) throws TimException, IOException, GeneralSecurityException, URISyntaxException {
		// A null message, as for a payment lookup, leaves the body null, so no output is written
		// for that request. The container must be an AdditionalInfoForRequest, because
		// submitRequestAsync casts it to that type.
		String requestXml;

		requestXml = null;
		if (message != null){
			JsonWriter writer = new JsonWriter();
			JsonNode node = message.toJsonNode();
			requestXml = writer.writeJson(node);
			this.logger.info(String.format("Send request(%s): %s", omnichannelFunction, requestXml));
		}

		// Send message to Ogone with appropriate function type
		this.submitRequestAsync(omnichannelFunction, requestXml, container);
	}

	/**
	 * Maps the function to an HTTP method and a path relative to urlServer; e.g. CAPTUREPAYMENT
	 * with merchant M1 and payment P9 gives POST "M1/payments/P9/capture", which under a base path
	 * "/api/v2/" resolves to "/api/v2/M1/payments/P9/capture". Only GETPAYMENT uses GET, and an
	 * unlisted function throws IllegalArgumentException.
	 */
	private void submitRequestAsync (FunctionTypes omnichannelFunction, String message, OgoneContainer container) throws TimException, IOException, GeneralSecurityException, URISyntaxException {
		String serverUrl;
		String requestMethod;
		RunnableHttpRequest httpRequest;

		// Any other container type fails here with ClassCastException before any request is built.
		AdditionalInfoForRequest additionalInfo = (AdditionalInfoForRequest)container;

		switch (omnichannelFunction) {
		case GETPAYMENT:
			serverUrl = String.format("%s/payments/%s", additionalInfo.getMerchantId(), additionalInfo.getPaymentId());
			requestMethod = "GET";
			break;
		case SUBSEQUENTPAYMENT:
			serverUrl = String.format("%s/payments/%s/subsequent", additionalInfo.getMerchantId(), additionalInfo.getPaymentId());
			requestMethod = "POST";
			break;
		case CAPTUREPAYMENT:
			serverUrl = String.format("%s/payments/%s/capture", additionalInfo.getMerchantId(), additionalInfo.getPaymentId());
			requestMethod = "POST";
			break;
		case REFUND:
			serverUrl = String.format("%s/payments/%s/refund", additionalInfo.getMerchantId(), additionalInfo.getPaymentId());
			requestMethod = "POST";
			break;
		default:
			throw new IllegalArgumentException("Unknown Ogone function");
		}
		
		// Under the backend monitor an earlier request is cancelled before the new one takes its
		// place. The new request is constructed here, so its timestamp and signature are fixed now
		// rather than when the scheduler runs it, and signing errors surface to this caller.
		synchronized (this) {
			if (this.runnableHttpRequest != null) {
				this.runnableHttpRequest.cancel();
				this.runnableHttpRequest = null;
			}

			httpRequest = this.runnableHttpRequest = new RunnableHttpRequest(serverUrl, requestMethod, message, additionalInfo.getMerchantId());
		}

		// Run outside the lock on the scheduler's single thread, which later calls
		// responseReceived.
		this.scheduler.execute(httpRequest);
	}
	
	/**
	 * Runs on the HTTP thread. It stops a pending timeout, parses the body, stores the tree in the
	 * state machine and fires one event: invalid when no request is running, response when the
	 * result is OK, error otherwise. A null body, as after an IOException, leaves the tree null.
	 */
	private void responseReceived (ResultCode result, byte[] messageBytes) {
		String messageRaw;
		JsonNode rootNode;
		
		messageRaw = null;
		if (messageBytes != null){
			messageRaw = new String(messageBytes, StandardCharsets.UTF_8);
		}

		this.logger.entering(CLASS_NAME, "responseReceived", new Object[] {result, messageRaw});

		try {
			// A response has arrived, so a timeout that has not fired yet is no longer wanted.
			this.cancelTaskTimeout();
			
			// Parse the JSON response
			rootNode = null;
			if (messageRaw != null){
				JsonReader reader = new JsonReader();
				rootNode = reader.readJson(messageRaw);
			}
			
			synchronized (this.stateMachine) {
				this.stateMachine.setLastReceivedMessage(rootNode);

				if (this.getRunningRequest() == null) {
					this.stateMachine.eventResponseInvalid();
					
				} else if (result == ResultCode.OK) {
					this.stateMachine.eventResponseRequest();
					
				} else {
					this.stateMachine.eventResponseError();
				}
			}
		
		} catch (Exception e) {
			// Parse and event failures are logged and turned into an invalid-response event; if
			// the state machine refuses that as well, the TimException is dropped.
			this.logger.log(Level.WARNING, "Failed to parse received response", e);
			try {
				this.stateMachine.eventResponseInvalid();
			} catch (TimException te) {
				// Refused, nothing to do
			}
		}

		this.logger.exiting(CLASS_NAME, "responseReceived");
	}
	

	/**
	 * Internal method to create a Receipt formatter for transaction receipts ( {@link BackendOgone#receiptFormatterTransaction} )
	 */
	private void createReceiptFormatterTransaction() {
		// Formatting for cardholder receipt
		CustomReceiptFormatter receiptFormatter = new CustomReceiptFormatter();

		// Both layouts have nine lines: a line without elements, transaction type, card number,
		// another line without elements, date on the left with time on the right, reference
		// number, original reference, a third line without elements, and the total. The cardholder
		// and merchant lists differ only in which printable card number field they use.
		List<CustomReceiptFormatter.LineFormat> cardholderReceipt = new ArrayList<>();

		CustomReceiptFormatter.LineFormat line;
		line = new CustomReceiptFormatter.LineFormat();
		cardholderReceipt.add(line);

		// transaction type
		{
			List<CustomReceiptFormatter.TextElement> textElements = new ArrayList<>();
			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.TRANSACTION_TYPE, CustomReceiptFormatter.TextAlignment.LEFT));
			line = new CustomReceiptFormatter.LineFormat(textElements);

			cardholderReceipt.add(line);
		}

		// card number for cardholder
		{
			List<CustomReceiptFormatter.TextElement> textElements = new ArrayList<>();

			// Cardholder layout uses the cardholder variant of the printable card number.
			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CARD_NUMBER_PRINTABLE_CARDHOLDER, CustomReceiptFormatter.TextAlignment.LEFT));

			line = new CustomReceiptFormatter.LineFormat(textElements);

			cardholderReceipt.add(line);
		}

		line = new CustomReceiptFormatter.LineFormat();
		cardholderReceipt.add(line);

		// Date / Time
		{
			List<CustomReceiptFormatter.TextElement> textElements = new ArrayList<>();

			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_TIME_STAMP_DATE, CustomReceiptFormatter.TextAlignment.LEFT));
			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_TIME_STAMP_TIME, CustomReceiptFormatter.TextAlignment.RIGHT));

			line = new CustomReceiptFormatter.LineFormat(textElements);
			cardholderReceipt.add(line);
		}

		// trx ref no
		{
			List<CustomReceiptFormatter.TextElement> textElements = new ArrayList<>();

			// The translated label goes through the "%s: " pattern, so a colon and space follow it
			// before the right-aligned reference value.
			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.TRX_REF_NO, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_TRX_REF_NUM, CustomReceiptFormatter.TextAlignment.RIGHT));

			line = new CustomReceiptFormatter.LineFormat(textElements);
			cardholderReceipt.add(line);
		}

		// original trx ref
		{
			List<CustomReceiptFormatter.TextElement> textElements = new ArrayList<>();

			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.ORIGINAL_TRANS_REF, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_ORIGINAL_TRANS_REF, CustomReceiptFormatter.TextAlignment.RIGHT));

			line = new CustomReceiptFormatter.LineFormat(textElements);
			cardholderReceipt.add(line);
		}

		line = new CustomReceiptFormatter.LineFormat();
		cardholderReceipt.add(line);

		// total amount: currency
		{
			List<CustomReceiptFormatter.TextElement> textElements = new ArrayList<>();

			// The total line reads translated label, space, currency field, colon, and then the
			// amount aligned to the right.
			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.TOTAL_EFT, "%s ", CustomReceiptFormatter.TextAlignment.LEFT));
			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CURRENCY, CustomReceiptFormatter.TextAlignment.LEFT));
			textElements.add(new CustomReceiptFormatter.TextElement(":", CustomReceiptFormatter.TextAlignment.LEFT));
			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_AMOUNT, CustomReceiptFormatter.TextAlignment.RIGHT));

			line = new CustomReceiptFormatter.LineFormat(textElements);
			cardholderReceipt.add(line);
		}

		receiptFormatter.setLineFormatsCardholder(cardholderReceipt);

		// formatting for merchant receipt
		List<CustomReceiptFormatter.LineFormat> merchantReceipt = new ArrayList<>();

		line = new CustomReceiptFormatter.LineFormat();
		merchantReceipt.add(line);

		// transaction type
		{
			List<CustomReceiptFormatter.TextElement> textElements = new ArrayList<>();
			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.TRANSACTION_TYPE, CustomReceiptFormatter.TextAlignment.LEFT));
			line = new CustomReceiptFormatter.LineFormat(textElements);

			merchantReceipt.add(line);
		}

		// card number for merchant
		{
			List<CustomReceiptFormatter.TextElement> textElements = new ArrayList<>();

			// Merchant layout uses the merchant variant of the printable card number; everything
			// else matches the cardholder list.
			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CARD_NUMBER_PRINTABLE_MERCHANT, CustomReceiptFormatter.TextAlignment.LEFT));

			line = new CustomReceiptFormatter.LineFormat(textElements);

			merchantReceipt.add(line);
		}

		line = new CustomReceiptFormatter.LineFormat();
		merchantReceipt.add(line);

		// Date / Time
		{
			List<CustomReceiptFormatter.TextElement> textElements = new ArrayList<>();

			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_TIME_STAMP_DATE, CustomReceiptFormatter.TextAlignment.LEFT));
			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_TIME_STAMP_TIME, CustomReceiptFormatter.TextAlignment.RIGHT));

			line = new CustomReceiptFormatter.LineFormat(textElements);
			merchantReceipt.add(line);
		}

		// trx ref no
		{
			List<CustomReceiptFormatter.TextElement> textElements = new ArrayList<>();

			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.TRX_REF_NO, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_TRX_REF_NUM, CustomReceiptFormatter.TextAlignment.RIGHT));

			line = new CustomReceiptFormatter.LineFormat(textElements);
			merchantReceipt.add(line);
		}

		// original trx ref
		{
			List<CustomReceiptFormatter.TextElement> textElements = new ArrayList<>();

			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.ORIGINAL_TRANS_REF, "%s: ", CustomReceiptFormatter.TextAlignment.LEFT));
			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_ORIGINAL_TRANS_REF, CustomReceiptFormatter.TextAlignment.RIGHT));

			line = new CustomReceiptFormatter.LineFormat(textElements);
			merchantReceipt.add(line);
		}

		line = new CustomReceiptFormatter.LineFormat();
		merchantReceipt.add(line);

		// total amount: currency
		{
			List<CustomReceiptFormatter.TextElement> textElements = new ArrayList<>();

			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TranslatedText.TOTAL_EFT, "%s ", CustomReceiptFormatter.TextAlignment.LEFT));
			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_CURRENCY, CustomReceiptFormatter.TextAlignment.LEFT));
			textElements.add(new CustomReceiptFormatter.TextElement(":", CustomReceiptFormatter.TextAlignment.LEFT));
			textElements.add(new CustomReceiptFormatter.TextElement(CustomReceiptFormatter.TextType.FIELD_AMOUNT, CustomReceiptFormatter.TextAlignment.RIGHT));

			line = new CustomReceiptFormatter.LineFormat(textElements);
			merchantReceipt.add(line);
		}

		receiptFormatter.setLineFormatsMerchant(merchantReceipt);

		// Built once in the constructor; getReceiptFormatterTransaction returns this same instance
		// every time.
		this.receiptFormatterTransaction = receiptFormatter;
	}

	/**
	 * Timer task that only forwards to eventTimeout on the shared timer's thread.
	 */
	private class TaskTimeout extends TimerTask {
		TaskTimeout () {
		}
		
		@Override
		public void run() {
			eventTimeout();
		}
	}
	/**
	 * Timer task that only forwards to eventKeepAliveTimer, which re-arms a new instance.
	 */
	private class TaskKeepAliveTimer extends TimerTask {
		TaskKeepAliveTimer () {
		}
		
		@Override
		public void run() {
			eventKeepAliveTimer();
		}
	}
	
	/**
	 * One signed HTTP exchange. The constructor computes everything that goes into the signature;
	 * run() performs the call on the scheduler thread and reports through responseReceived.
	 */
	private class RunnableHttpRequest implements Runnable{
		/**
		 * Set by cancel and read in run(), always under this object's monitor.
		 */
		private boolean cancelled = false;
		final private URL url;
		final private String requestMethod;
		final private String content;
		final private String metaInfo;
		final private String contentType;
		final private String canonicalUrl;
		final private String encodedSignature;
		/**
		 * Fixed when the request is created: the same RFC 1123 UTC string goes into the signed
		 * text and the Date header, so the two always match.
		 */
		final private String dateTime = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));

		private HttpURLConnection connection = null;

		public RunnableHttpRequest(String uri, String methodType, String sendData, String merchantId) throws TimException, IOException, GeneralSecurityException, URISyntaxException {
			try {
				// Because urlServer ends with '/', the relative path is appended to its path
				// rather than replacing its last segment.
				this.url = new URL(BackendOgone.this.urlServer, uri);
			} catch (MalformedURLException e) {
				throw new TimException(ResultCode.API_CONNECT_FAIL_TERMINAL);
			}

			this.requestMethod = methodType;
			this.content = sendData;
			// GET requests get an empty content type; the same value is used in the signed text
			// and in the Content-Type header.
			this.contentType = requestMethod.equals("POST") ? "application/json" : "";

			// Prepare metadata
			JsonNode omnichannelMetadata = new JsonNode("");
			// The metadata object carries four string fields, with the merchant ID as integrator;
			// it is sent as Base64 of its UTF-8 JSON.
			omnichannelMetadata.getChildren().add(new JsonNode("PlatformIdentifier", " Java/"));
			omnichannelMetadata.getChildren().add(new JsonNode("APIIdentifier", "Worldline_TIMAPI/v2.10.0"));
			omnichannelMetadata.getChildren().add(new JsonNode("APICreator", "Worldline"));
			omnichannelMetadata.getChildren().add(new JsonNode("Integrator", merchantId));

			JsonWriter writer = new JsonWriter();
			String metadataJson = writer.writeJson(omnichannelMetadata);
			this.metaInfo = new String(Base64.getEncoder().encode(metadataJson.getBytes(StandardCharsets.UTF_8)));
			
			// Prepare canonical URL
			URI canonicalUrlUri = new URI(	null, null,
											null, this.url.getPort(), this.url.getPath(),
											this.url.getQuery(), this.url.getRef());
			// No scheme and no host are given, so when the URL has no explicit port the string
			// starts at the path followed by any query and fragment, e.g.
			// "/api/v2/M1/payments/P9/capture".
			this.canonicalUrl = canonicalUrlUri.toString ();

			// Prepare the encoded hash to include into the Authorization header
			String canonicalizedBuffer;
			// Header names enter the signed text in lower case.
			String canonicalemetaInfoHeaderNamealized = "X-GCS-ServerMetaInfo".toLowerCase();
			// - Replace line breaks and following whitespace by a single space
			Pattern pCanonicalize = Pattern.compile("\r?\n[\\s-[\r\n]]*", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			Matcher mCanonicalize = pCanonicalize.matcher(this.metaInfo);
			canonicalizedBuffer = mCanonicalize.replaceAll(" ").trim();
			// - Create canonical string for computing the hash
			canonicalizedBuffer =
				this.requestMethod + "\n" +
				this.contentType + "\n" +
				this.dateTime + "\n" +
				canonicalemetaInfoHeaderNamealized + ":" +
				canonicalizedBuffer + "\n" +
				this.canonicalUrl + "\n";
			// - Compute the hash
			Mac mac = Mac.getInstance ("HmacSHA256");
			// The signed text holds method, content type, date, lower-case header name with its
			// value, and canonical path, each ending in a newline. run() sends the same fields as
			// headers, so any change here needs the matching header change there.
			mac.init (BackendOgone.this.hmacSecretKey);
			// Mac lookup or init failures leave the constructor as GeneralSecurityException and
			// reach the caller of sendRequest.
			byte[] computedSignature = mac.doFinal (canonicalizedBuffer.getBytes ("UTF-8"));
			// - Encode it
			this.encodedSignature = new String (Base64.getEncoder ().encode (computedSignature));
		}

		/**
		 * Can be called from another thread while run() is waiting on I/O; it sets the flag that
		 * run() checks before starting, after writing the body and before reporting, and
		 * disconnects a connection that is already open.
		 */
		public synchronized void cancel(){
			this.cancelled = true;
			if (this.connection != null){
				this.connection.disconnect();
			}
		}

		@Override
		public void run(){
			// A request cancelled before the scheduler reaches it never opens a connection.
			synchronized (this){
				if (this.cancelled){
					return;
				}
			}

			try{
				BackendOgone.this.logger.info("URL: " + this.url);

				this. connection = (HttpURLConnection) this.url.openConnection();
				// Read timeout is the host-timeout setting plus two seconds, e.g. 30 gives 32000
				// ms, longer than the task armed by armTaskTimeout from the same setting.
				this.connection.setReadTimeout((BackendOgone.this.getTerminal().getSettings().getOmnichannelHostTimeout() + 2) * 1000);
				// Asks the server to close the connection after the response instead of keeping it
				// for reuse.
				this.connection.setRequestProperty("connection", "close");

				this.connection.setRequestProperty("Content-Type", this.contentType);

				this.connection.setRequestProperty ("Accept", "application/json");

				this.connection.setRequestProperty ("Date", this.dateTime);

				// Sent as the exact Base64 string that was signed.
				this.connection.setRequestProperty ("X-GCS-ServerMetaInfo", this.metaInfo);

				// HMAC signature over the canonical request
				this.connection.setRequestProperty ("Authorization", String.format("GCS v1HMAC:%s:%s", BackendOgone.this.authCredentialsKey, this.encodedSignature));

				this.connection.setRequestMethod(this.requestMethod);
				this.connection.setDoOutput(true);
				this.connection.setUseCaches(false);
				
				// Only requests with a body write output; the write happens before getResponseCode
				// below, which then completes the exchange.
				if (this.content != null) {
					this.connection.getOutputStream().write(this.content.getBytes(StandardCharsets.UTF_8));
					
					synchronized (this) {
						if (this.cancelled == true){
							return;
						}
					}
				}
	
				// getResponseCode sends the request if that has not happened yet and blocks until
				// the status arrives; HttpURLConnection keeps the code, so the later calls read
				// the same value.
				BackendOgone.this.logger.info("Response Code " + this.connection.getResponseCode());
				BackendOgone.this.logger.info("Content length " + this.connection.getContentLength());
				ResultCode result = ResultCode.OK;
				BufferedReader reader = null;
				StringBuilder responseStrBuilder = new StringBuilder();

				// 2xx maps to OK and the body is read unless its length is reported as 0; an
				// unknown length of -1 still reads. 403 maps to DECLINED_INVALID_MERCHANT and
				// every other status to SIXML_INVALID_REQUEST, and for those the error body is
				// read only when a positive length is reported, so e.g. a 404 of unknown length
				// reports an empty message.
				if ((this.connection.getResponseCode() < 300) && (this.connection.getResponseCode() >= 200)) {
					// The body is read unless a Content-Length of zero is reported. In that case
					// an empty message is passed to responseReceived.
					if (this.connection.getContentLength() != 0) {
						// Decoded with the platform default charset, then re-encoded as UTF-8
						// before responseReceived decodes it as UTF-8.
						reader = new BufferedReader(new InputStreamReader(this.connection.getInputStream()));				
					}

				} else if (this.connection.getResponseCode() == 403){
					if (this.connection.getContentLength() > 0) {
						reader = new BufferedReader(new InputStreamReader(this.connection.getErrorStream()));				
					}
					result = ResultCode.DECLINED_INVALID_MERCHANT;
				} else {
					if (this.connection.getContentLength() > 0) {
						reader = new BufferedReader(new InputStreamReader(this.connection.getErrorStream()));				
					}
					
					result = ResultCode.SIXML_INVALID_REQUEST;
				}
				
				if (reader != null) {
					// Line terminators are dropped, so the logged and parsed message is one line.
					while(true){
						String lineString = reader.readLine();
						if (lineString == null){
							break;
						}
						
						responseStrBuilder.append(lineString);
					}
				}
				
				String message = responseStrBuilder.toString();
				BackendOgone.this.logger.info("Ogone response: " + message);
				// A request cancelled while it was running reports nothing from this point.
				synchronized (this) {
					if (this.cancelled == true){
						return;
					}
				}
				
				// Clearing the reference before reporting means dispose and later submissions find
				// no request left to cancel.
				synchronized (BackendOgone.this) {
					BackendOgone.this.runnableHttpRequest = null;
				}

				BackendOgone.this.responseReceived(result, message.getBytes("UTF-8"));

			} catch (IOException e) {
				BackendOgone.this.logger.log(Level.WARNING, "Failed sending request to server", e);

				synchronized (BackendOgone.this) {
					BackendOgone.this.runnableHttpRequest = null;
				}

				BackendOgone.this.responseReceived(ResultCode.TIM_CONNECT_FAIL_PAYMENT_HOST, null);
			}
		}
	}
	
	@Override
	public TimSavedState createSavedState () {
		// Tagged "backendOgone"; updateSavedState adds nothing beyond the base class, so only the
		// base state is stored.
		TimSavedState savedState = new TimSavedState ("backendOgone");
		this.updateSavedState(savedState);

		return savedState;
	}

	@Override
	protected void updateSavedState(TimSavedState savedState) {
		super.updateSavedState(savedState);
	}


	/**
	 * Mutable holder with one slot per response kind, all starting null; the fields are public and
	 * each setter only assigns its slot.
	 */
	public static class OgoneTransaction {
		public Response_Refund responseRefund = null;
		public Response_GetPayment responseGetPayment = null;
		public Response_CapturePayment responseCapture = null;
		public Response_SubsequentPayment responseSubsequent = null;
		
		public void setResponseRefund(Response_Refund response) {
			this.responseRefund = response;
		}
		public void setResponseGetPayment(Response_GetPayment response) {
			this.responseGetPayment = response;
		}
		public void setResponseCapture(Response_CapturePayment response) {
			this.responseCapture = response;
		}
		public void setResponseSubsequent(Response_SubsequentPayment response) {
			this.responseSubsequent = response;
		}
	}

	/**
	 * Immutable pair of a response body and an error flag; the one-argument constructor marks the
	 * body as not being an error.
	 */
	static public class OgoneResponseMessage {
		public final String data;
		public final boolean error;
		
		public OgoneResponseMessage (String data, boolean error) {
			this.data = data;
			this.error = error;
		}
		public OgoneResponseMessage (String data) {
			this.data = data;
			this.error = false;
		}
	}
}
