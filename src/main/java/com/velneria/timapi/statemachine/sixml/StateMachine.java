/*
 * Drives the SIXml terminal protocol for one backend: the state objects decide, this class keeps
 * the data they share. One request slot per RequestType, a single pending-request slot, counters
 * and flags, the last sent and last received message and four timer tasks live here. sendRequest
 * stamps a fresh sequence number and remembers the message for repeats; the backend must call
 * setLastReceivedMessage before the event whose action parses it. Timers run on the backend's
 * shared timer and fire under this object's monitor, and only the state's class name and the
 * pending request survive a saved state.
 */
package com.velneria.timapi.statemachine.sixml;

import com.velneria.timapi.ActivateResponse;
import com.velneria.timapi.BalanceResponse;
import com.velneria.timapi.DeactivateResponse;
import com.velneria.timapi.Features;
import com.velneria.timapi.FeaturesHardware;
import com.velneria.timapi.FeaturesPayment;
import com.velneria.timapi.FeaturesSixml;
import com.velneria.timapi.PrintData;
import com.velneria.timapi.ReconciliationResponse;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalSettingsImmutable;
import com.velneria.timapi.TerminalStatus;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.backends.BackendSixml;
import com.velneria.timapi.backends.Backend;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.ManagementStatus;
import com.velneria.timapi.constants.ProtocolLevel;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.StatusFunctions;
import com.velneria.timapi.constants.TransactionStatus;
import com.velneria.timapi.internal.TimSavedState;
import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;
import com.velneria.timapi.protocol.constants.sixml.FeatureType;
import com.velneria.timapi.protocol.sixml.*;
import com.velneria.timapi.statemachine.sixml.states.SixmlStateFactories;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SIXml state machine context of {@link BackendSixml}: the states call the actions and
 * conditions below. An action named after a request builds that request (or takes the one the
 * backend handed over with setRequest...) and sends it; actionProcessResponse... reads the last
 * received message into the backend and reports the completion to the listeners.
 */
public class StateMachine extends AbstractContext {

	public static final String CLASS_NAME = StateMachine.class.getName();
	/** Wait after a response "busy" before the request is sent again. */
	private static final long BUSY_RETRY_DELAY = 1000;
	/** Wait after a cancel sent on a timeout before the connection is given up. */
	private static final long DEAD_TIMER_DELAY = 10000;
	/** Idle time after which a keep-alive notification is sent. */
	private static final long KEEP_ALIVE_INTERVAL = 10000;
	/** Time without any message from the terminal after which the connection counts as lost. */
	private static final long KEEP_ALIVE_TIMEOUT = 45000;

	/**
	 * Every send, notification, setting and feature lookup goes through the backend, and its
	 * running request decides which completions are reported.
	 */
	private final BackendSixml backend;
	/** Request timeout in seconds set by the backend for the next dialog request; null or 0 uses the settings. */
	public Long customRequestTimeout = null;

	/**
	 * Messages handed over by setRequest... or put back by actionRestorePendingMessage, one per
	 * type. Entries are only ever replaced, never removed, so an action sends whatever was last
	 * stored for its type; a type with no entry and no default makes sendRequest throw.
	 */
	private final Map<RequestType, SixmlMessage> requests = new EnumMap<>(RequestType.class);
	/**
	 * Notifications prepared by the backend. Only notificationCancel is cleared after it is sent;
	 * the other four stay set and are sent again by every later call of their action.
	 */
	private SixmlMessage notificationCancel;
	private SixmlMessage notificationHoldCommit;
	private SixmlMessage notificationAmtAdjustment;
	private SixmlMessage notificationChangeLanguage;
	private SixmlMessage notificationThirdPartyAppData;

	/**
	 * Single slot: setting one pending request overwrites any earlier one, and only
	 * actionClearPendingEvent empties it. Its name is written to and read from the saved state.
	 */
	private RequestType pendingRequest = null;
	/**
	 * Set and cleared only by state actions; setting it sends nothing to the terminal.
	 */
	private boolean pendingCancel = false;
	private boolean recoveringWrongState = false;
	/**
	 * Set by actionRunAwayProtection and cleared only when a login response is processed.
	 */
	private boolean runAwayProtection = false;
	/**
	 * Updated from every terminal status and cleared by actionClearSleepState.
	 */
	private boolean sleeping = false;
	/**
	 * Latched by processTerminalStatus on a BUSY to IDLE change and cleared only through
	 * clearTrxStateChangeBusyToIdle, so it stays true across later status messages until read and
	 * cleared.
	 */
	private boolean trxStateBusyToIdle = false;
	/**
	 * Forces conditionIsStateBusy to true until the next terminal status is processed.
	 */
	private boolean simulatedBusy = false;
	/** Shift state as the last terminal status gave it; "Dialog" has no API constant. */
	private String managementStatus = null;
	/**
	 * Counts busy answers for conditionBusycounterLessMaxretries; reset only by
	 * actionBusycounterReset.
	 */
	private int busyCounter = 0;
	/**
	 * Number of times lastSentRequest was repeated; every new sendRequest sets it back to zero.
	 */
	private int repeatCounter = 0;

	/**
	 * Raw message of the current event; every actionProcess... and the parsing conditions read it,
	 * so it must be set before the event is dispatched.
	 */
	private XmlNode lastReceivedMessage = null;
	/**
	 * The message that repeats and restores work on; replaced only after a send succeeded.
	 */
	private SixmlMessage lastSentRequest = null;
	/**
	 * Built by actionProcessResponseTransaction and delivered later by
	 * actionNotifyTransactionCompleted; it is not cleared after delivery.
	 */
	private TransactionResponse transactionResponse = null;

	/**
	 * The single request timeout; arming a new one cancels this one first.
	 */
	private TimerTask timeoutTask = null;
	/**
	 * Delay of the last armTimeout in milliseconds, reused by actionRearmTimeoutTransaction.
	 */
	private long timeoutDelay = 0;
	/**
	 * Kept apart from timeoutTask, so arming a request timeout leaves a running dead timer alone;
	 * actionCancelTimeout stops both.
	 */
	private TimerTask deadTimerTask = null;
	private TimerTask keepAliveTimeoutTask = null;
	/**
	 * Both keep-alive tasks are one-shot and are armed together only by armKeepAliveTimeout.
	 */
	private TimerTask keepAliveTimerTask = null;

	/**
	 * With no saved state nothing is restored and start() is not called here. With one, the state
	 * class name is resolved through SixmlStateFactories, with "Initial" passed as the fallback
	 * name; a name that resolves to no factory leaves the state null and start() is called
	 * instead.
	 */
	public StateMachine(BackendSixml backend, TimSavedState savedState) {
		this.backend = backend;
		// Log records go to the terminal's logger name with ".sixml" appended.
		this.logger = Logger.getLogger(backend.getTerminal().getLoggerName() + ".sixml");
		if (savedState != null) {
			SixmlStateFactories.Factory factory = SixmlStateFactories.named(savedState.getString("state", "Initial"));
			this.state = factory != null ? factory.createState(this) : null;
			String pending = savedState.getString("pendingRequest", null);
			// RequestType.valueOf throws IllegalArgumentException for a saved name that is not a
			// constant of the enum, so such a saved state makes the constructor fail.
			pendingRequest = pending != null ? RequestType.valueOf(pending) : null;
			if (this.state == null) {
				start();
			}
		}
	}

	@Override
	public Terminal getTerminal() {
		return backend.getTerminal();
	}

	private TerminalSettingsImmutable settings() {
		// Settings are fetched from the terminal on every call, not cached here.
		return backend.getTerminal().getSettings();
	}

	/**
	 * Cancels all four timers. Nulling the fields also makes a task already taken by the timer
	 * thread return without firing, because its identity check in schedule no longer matches.
	 */
	public void dispose() {
		cancelTask(timeoutTask);
		cancelTask(deadTimerTask);
		cancelTask(keepAliveTimeoutTask);
		cancelTask(keepAliveTimerTask);
		timeoutTask = deadTimerTask = keepAliveTimeoutTask = keepAliveTimerTask = null;
	}

	/**
	 * The state is saved by its simple class name, which the constructor passes to
	 * SixmlStateFactories.named, so a state class must keep a name that lookup resolves. Requests,
	 * notifications, flags, counters and timers are not saved.
	 */
	public TimSavedState createSavedState() {
		TimSavedState result = new TimSavedState("stateMachine");
		if (state != null) {
			result.addString("state", state.getClass().getSimpleName());
		}
		if (pendingRequest != null) {
			result.addString("pendingRequest", pendingRequest.name());
		}
		return result;
	}

	public RequestType getPendingRequest() {
		return pendingRequest;
	}

	/**
	 * Must be called before the event is dispatched; the value is never cleared, so an action run
	 * without a new message parses the previous one again.
	 */
	public void setLastReceivedMessage(XmlNode message) {
		lastReceivedMessage = message;
	}

	public boolean trxStateChangedBusyToIdle() {
		return trxStateBusyToIdle;
	}

	public void clearTrxStateChangeBusyToIdle() {
		trxStateBusyToIdle = false;
	}

	public void setNotificationCancel(SixmlMessage notification) {
		notificationCancel = notification;
	}

	public void setNotificationHoldCommit(SixmlMessage notification) {
		notificationHoldCommit = notification;
	}

	public void setNotificationAmtAdjustment(SixmlMessage notification) {
		notificationAmtAdjustment = notification;
	}

	public void setNotificationChangeLanguage(SixmlMessage notification) {
		notificationChangeLanguage = notification;
	}

	public void setNotificationThirdPartyAppData(SixmlMessage notification) {
		notificationThirdPartyAppData = notification;
	}

	/*
	 * ----------------------------------------------------------------------
	 * Sending
	 * ----------------------------------------------------------------------
	 */

	private void sendRequest(SixmlMessage request) throws TimException {
		// A null request means no message was stored for that type and the action has no default;
		// the error is thrown before a sequence number is consumed or anything is sent.
		if (request == null) {
			throw new TimException(ResultCode.SIXML_GENERAL_ERROR);
		}
		// Each send takes a new sequence number from the backend. actionRepeatRequest resends the
		// same object without this step, so a repeat keeps the number it was first sent with.
		request.setSequenceNumber(backend.consumeNextSequenceNumber());
		backend.sendMessage(request);
		// Recorded only after sendMessage returned; if sending throws, lastSentRequest and
		// repeatCounter still describe the previous request.
		lastSentRequest = request;
		repeatCounter = 0;
	}

	private void sendNotification(SixmlMessage notification) throws Exception {
		// A null notification is skipped silently, so an action whose notification was never set
		// sends nothing and reports no error. Notifications are not stamped and do not touch
		// lastSentRequest.
		if (notification != null) {
			backend.sendNotification(notification);
		}
	}

	/*
	 * ----------------------------------------------------------------------
	 * Timers
	 * ----------------------------------------------------------------------
	 */

	private interface TimerEvent {
		void fire() throws TimException;
	}

	/**
	 * Wraps an event in a TimerTask for the backend's shared timer. When it runs it takes this
	 * object's monitor and fires only if it is still one of the four current tasks; a task
	 * replaced or nulled meanwhile returns without effect even if its cancel came too late. Its
	 * own field is cleared before firing, so the event can arm a new timer of the same kind.
	 */
	private TimerTask schedule(final TimerEvent event, long delay) {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				synchronized (StateMachine.this) {
					if (timeoutTask != this && deadTimerTask != this && keepAliveTimeoutTask != this && keepAliveTimerTask != this) {
						return;
					}
					if (timeoutTask == this) timeoutTask = null;
					if (deadTimerTask == this) deadTimerTask = null;
					if (keepAliveTimeoutTask == this) keepAliveTimeoutTask = null;
					if (keepAliveTimerTask == this) keepAliveTimerTask = null;
					try {
						event.fire();
					} catch (TimException e) {
						// A TimException from the event is logged at FINE and dropped; the state
						// stays wherever the event left it.
						logger.log(Level.FINE, "timer event refused", e);
					}
				}
			}
		};
		Backend.sharedTimerSchedule(task, delay);
		return task;
	}

	private static void cancelTask(TimerTask task) {
		if (task != null) {
			task.cancel();
		}
	}

	/**
	 * Only one request timeout exists: the old task is cancelled and replaced, and the delay is
	 * remembered for a rearm.
	 */
	private void armTimeout(long delay) {
		cancelTask(timeoutTask);
		timeoutDelay = delay;
		timeoutTask = schedule(new TimerEvent() {
			public void fire() throws TimException { eventTimeout(); }
		}, delay);
	}

	/**
	 * Returns milliseconds. customRequestTimeout is in seconds and wins only when above zero: 30
	 * gives 30000. Null, zero or a negative value falls back to the SIXml request timeout from the
	 * settings, also in seconds. The field is not reset here, so it applies to every later request
	 * until the backend changes it.
	 */
	private long requestTimeout() {
		if (customRequestTimeout != null && customRequestTimeout > 0) {
			return customRequestTimeout * 1000;
		}
		return settings().getSIXmlRequestTimeout() * 1000L;
	}

	/** Called by the backend for each message received: the terminal is alive. */
	public void armKeepAliveTimeout() {
		// With keep-alive disabled, keep-alive tasks already armed are left running.
		if (!settings().isEnabledKeepAlive()) {
			return;
		}
		// Every received message restarts both timers: with a message at 0 s the keep-alive event
		// fires at 10 s and the keep-alive timeout at 45 s, unless another message arrives first
		// and moves both.
		cancelKeepAlive();
		keepAliveTimeoutTask = schedule(new TimerEvent() {
			public void fire() throws TimException { eventKeepAliveTimeout(); }
		}, KEEP_ALIVE_TIMEOUT);
		keepAliveTimerTask = schedule(new TimerEvent() {
			public void fire() throws TimException { eventKeepAliveTimer(); }
		}, KEEP_ALIVE_INTERVAL);
	}

	private void cancelKeepAlive() {
		cancelTask(keepAliveTimeoutTask);
		cancelTask(keepAliveTimerTask);
		keepAliveTimeoutTask = null;
		keepAliveTimerTask = null;
	}

	/**
	 * Restarts the dead timer at 10 s; armTimeout never touches it, so it keeps running beside a
	 * request timeout.
	 */
	@Override
	public void actionArmDeadTimer() {
		cancelTask(deadTimerTask);
		deadTimerTask = schedule(new TimerEvent() {
			public void fire() throws TimException { eventDeadTimerTimeout(); }
		}, DEAD_TIMER_DELAY);
	}

	@Override
	public void actionArmTimeoutBusy() {
		// The busy wait comes from the settings in seconds: a setting of 5 arms 5000 ms.
		armTimeout(settings().getMaxWaitForIdleAfterBusy() * 1000L);
	}

	@Override
	public void actionArmTimeoutBusyRetry() {
		// A fixed 1000 ms before the busy retry, replacing any request timeout.
		armTimeout(BUSY_RETRY_DELAY);
	}

	/**
	 * Dialog, long-request, request and transaction timeouts all use requestTimeout(), so they
	 * differ only in which state arms them.
	 */
	@Override
	public void actionArmTimeoutDialog() {
		armTimeout(requestTimeout());
	}

	@Override
	public void actionArmTimeoutLongRequest() {
		armTimeout(requestTimeout());
	}

	@Override
	public void actionArmTimeoutRequest() {
		armTimeout(requestTimeout());
	}

	@Override
	public void actionArmTimeoutTransaction() {
		armTimeout(requestTimeout());
	}

	/**
	 * Restarts the armed timeout with its full last delay counted from now: armed with 60000 ms, a
	 * rearm after 50 s still waits 60000 ms. If none is armed, for example because it already
	 * fired and schedule cleared the field, nothing is armed.
	 */
	@Override
	public void actionRearmTimeoutTransaction() {
		if (timeoutTask != null) {
			armTimeout(timeoutDelay);
		}
	}

	@Override
	public void actionArmTimeoutWakeupDisconnect() {
		// Wake-up timeout from the settings, in seconds.
		armTimeout(settings().getWakeupTimeout() * 1000L);
	}

	/**
	 * Stops the request timeout and the dead timer but leaves the keep-alive tasks running.
	 */
	@Override
	public void actionCancelTimeout() {
		cancelTask(timeoutTask);
		cancelTask(deadTimerTask);
		timeoutTask = null;
		deadTimerTask = null;
	}

	/*
	 * ----------------------------------------------------------------------
	 * Connection
	 * ----------------------------------------------------------------------
	 */

	@Override
	public void actionConnect() throws Exception {
		backend.commConnect();
	}

	/** A dropped link stops the keep-alive timers before the state hears of it. */
	@Override
	public void eventDisconnected() throws TimException {
		cancelKeepAlive();
		super.eventDisconnected();
	}

	/**
	 * Keep-alive is stopped first so no keep-alive event fires for a closed link. The backend then
	 * drops the link, records a disconnected terminal status and reports it before the disconnect
	 * is notified without an error.
	 */
	@Override
	public void actionDisconnect() {
		cancelKeepAlive();
		backend.commDisconnect();
		backend.setDisconnectedTerminalStatus();
		backend.notifyTerminalStatusChanged();
		backend.notifyDisconnected(null);
	}

	/**
	 * Same sequence as actionDisconnect, but the disconnect is reported with
	 * API_CONNECTION_LOST_TERMINAL.
	 */
	@Override
	public void actionDisconnectConnectionLost() {
		cancelKeepAlive();
		backend.commDisconnect();
		backend.setDisconnectedTerminalStatus();
		backend.notifyTerminalStatusChanged();
		backend.notifyDisconnected(new TimException(ResultCode.API_CONNECTION_LOST_TERMINAL));
	}

	@Override
	public void actionRunAwayProtection() {
		runAwayProtection = true;
	}

	/**
	 * A fresh keep-alive notification on every call.
	 */
	@Override
	public void actionSendKeepAliveNotification() throws Exception {
		sendNotification(new Notification_KeepAlive());
	}

	@Override
	public void actionSendWakeupNotification() throws Exception {
		sendNotification(new Notification_WakeUp());
	}

	/*
	 * ----------------------------------------------------------------------
	 * Pending events and flags
	 * ----------------------------------------------------------------------
	 */

	@Override
	public void actionSetPendingCancel() {
		pendingCancel = true;
	}

	@Override
	public boolean conditionHasPendingCancel() {
		return pendingCancel;
	}

	@Override
	public void actionClearPendingCancel() {
		pendingCancel = false;
	}

	/**
	 * True for any pending type, including FEATURE_REQUEST, which has no condition of its own.
	 */
	@Override
	public boolean conditionHasPendingEvent() {
		return pendingRequest != null;
	}

	/**
	 * The only action that empties the pending slot.
	 */
	@Override
	public void actionClearPendingEvent() {
		pendingRequest = null;
	}

	@Override
	public void actionSetRecoveringWrongState() {
		recoveringWrongState = true;
	}

	@Override
	public void actionClearRecoveringWrongState() {
		recoveringWrongState = false;
	}

	@Override
	public boolean conditionIsRecoveringWrongState() {
		return recoveringWrongState;
	}

	@Override
	public void actionClearSleepState() {
		sleeping = false;
	}

	/**
	 * With a request repetition setting of 3, conditionBusycounterLessMaxretries holds after 0, 1
	 * and 2 increments and fails after the third.
	 */
	@Override
	public void actionBusycounterIncrement() {
		busyCounter++;
	}

	@Override
	public void actionBusycounterReset() {
		busyCounter = 0;
	}

	@Override
	public boolean conditionBusycounterLessMaxretries() {
		return busyCounter < settings().getRequestRepetition();
	}

	/**
	 * Needs a sent request, known features whose SIXml part allows request repetition, and fewer
	 * repeats than the setting: with a setting of 2, two repeats pass and the third check fails.
	 * Unknown features give false.
	 */
	@Override
	public boolean conditionCanRepeatRequest() {
		return lastSentRequest != null && backend.getFeatures() != null && backend.getFeatures().getSixml().getRequestRepetition()
				&& repeatCounter < settings().getRequestRepetition();
	}

	@Override
	public void actionRepeatRequest() throws Exception {
		// Counted before sending, so a send that throws still uses up one repeat.
		repeatCounter++;
		backend.sendMessage(lastSentRequest);
	}

	/**
	 * Both a remembered message and a running API request are needed before
	 * actionRestorePendingMessage can store anything.
	 */
	@Override
	public boolean conditionCanRestorePendingMessage() {
		return lastSentRequest != null && backend.getRunningRequest() != null;
	}

	/** The busy-retry states send the request again: it goes back into the request it came from. */
	@Override
	public void actionRestorePendingMessage() {
		RequestType type = backend.getRunningRequest();
		// Feature and terminal-status requests are never put back, nor an activate or the stored
		// login request while another request type runs. Example: a TRANSACTION runs and the last
		// message was an activate, so the TRANSACTION slot keeps its own message.
		// INIT_TRANSACTION_WITH_DIALOG goes to the INIT_TRANSACTION slot because
		// actionInitTransactionWithDialog reads that slot.
		if (type != null && lastSentRequest != null && !(lastSentRequest instanceof Request_FeatureRequest)
				&& !(lastSentRequest instanceof Request_Activate && type != RequestType.ACTIVATE)
				&& !(lastSentRequest instanceof Request_TerminalStatus)
				&& !(lastSentRequest == requests.get(RequestType.LOGIN) && type != RequestType.LOGIN)) {
			requests.put(type == RequestType.INIT_TRANSACTION_WITH_DIALOG ? RequestType.INIT_TRANSACTION : type, lastSentRequest);
		}
	}

	/**
	 * Replaces any login request the backend set with one built by ConvertTimApi2SIXml from the
	 * backend.
	 */
	@Override
	public void actionSetDefaultLoginRequest() throws Exception {
		requests.put(RequestType.LOGIN, ConvertTimApi2SIXml.createLoginRequest(backend));
	}

	/*
	 * ----------------------------------------------------------------------
	 * Errors reported to the running request
	 * ----------------------------------------------------------------------
	 */

	private void fail(ResultCode resultCode) {
		// Reports the error to the running request through the backend and returns normally, so
		// the state goes on; actionErrorRequestInProgress and actionErrorWrongState throw to the
		// caller instead.
		backend.failRunningRequest(new TimException(resultCode));
	}

	@Override
	public void actionErrorBusy() {
		fail(ResultCode.BUSY_OTHER_CONTROLLER);
	}

	@Override
	public void actionErrorCancelledByEcr() {
		fail(ResultCode.API_CANCEL_ECR);
	}

	@Override
	public void actionErrorConnectionLost() {
		fail(ResultCode.API_CONNECTION_LOST_TERMINAL);
	}

	@Override
	public void actionErrorDisabledFeature() {
		fail(ResultCode.API_DISABLED_FEATURE);
	}

	@Override
	public void actionErrorGeneralError() {
		fail(ResultCode.SIXML_GENERAL_ERROR);
	}

	@Override
	public void actionErrorInvalidResponse() {
		fail(ResultCode.API_INVALID_ANSWER);
	}

	@Override
	public void actionErrorNotificationCommitTimeout() {
		fail(ResultCode.TRX_COMMIT_TIMEOUT);
	}

	@Override
	public void actionErrorTimeout() {
		fail(ResultCode.API_TIMEOUT_TERMINAL);
	}

	/** A request while another one runs is refused to the caller; the machine keeps its state. */
	@Override
	public void actionErrorRequestInProgress() throws TimException {
		// Because it throws, any step after it in the calling state method is skipped.
		throw new TimException(ResultCode.REQUEST_PENDING);
	}

	@Override
	public void actionErrorWrongState() throws TimException {
		// Thrown to the caller like REQUEST_PENDING, not reported to the running request.
		throw new TimException(ResultCode.SIXML_WRONG_STATE);
	}

	/**
	 * Reports API_CANCEL_ECR to the running request, the same code as actionErrorCancelledByEcr;
	 * nothing is sent to the terminal here.
	 */
	@Override
	public void actionSendErrorResponseDisconnect() {
		fail(ResultCode.API_CANCEL_ECR);
	}

	/**
	 * Reads the error response from lastReceivedMessage and converts the SIXml result number to an
	 * API ResultCode. Additional error info becomes an empty map when the response has none; the
	 * error message, native error, pp info, print data and basket go through their own converters.
	 */
	@Override
	public void actionProcessResponseError() throws Exception {
		Response_Error response = new Response_Error(lastReceivedMessage);
		ResultCode resultCode = com.velneria.timapi.protocol.constants.sixml.ResultCode.convert(response.getResultCode().intValue());
		backend.failRunningRequest(new TimException(resultCode, response.getErrorMessage(),
				ConvertSIXml2TimApi.convertNativeErrorOrNull(response.getNativeError()),
				ConvertSIXml2TimApi.convertPpInfoOrNull(response.getPpInfo()),
				response.getAdditionalErrorInfoList() != null ? ConvertSIXml2TimApi.convertAdditionalErrorInfo(response.getAdditionalErrorInfoList()) : new HashMap<String, String>(),
				ConvertSIXml2TimApi.convertPrintDataOrNull(getTerminal(), response.getPrintData()),
				ConvertSIXml2TimApi.convertBasketOrNull(response.getBasket())));
	}

	/*
	 * ----------------------------------------------------------------------
	 * Notifications to the terminal
	 * ----------------------------------------------------------------------
	 */

	@Override
	public void actionCancel() throws Exception {
		// A cancel notification prepared by the backend is sent once and then dropped; the next
		// cancel sends a default Notification_Cancel.
		sendNotification(notificationCancel != null ? notificationCancel : new Notification_Cancel());
		notificationCancel = null;
	}

	@Override
	public void actionChangeLanguage() throws Exception {
		// Sends nothing when none was set; the notification is not cleared, so a later call sends
		// it again.
		sendNotification(notificationChangeLanguage);
	}

	@Override
	public void actionHoldCommit() throws Exception {
		sendNotification(notificationHoldCommit);
	}

	@Override
	public void actionAmtAdjustment() throws Exception {
		sendNotification(notificationAmtAdjustment);
	}

	@Override
	public void actionThirdPartyAppData() throws Exception {
		sendNotification(notificationThirdPartyAppData);
	}

	@Override
	public void actionScreenshot() throws Exception {
		sendNotification(new Notification_Screenshot());
	}

	/*
	 * ----------------------------------------------------------------------
	 * Requests
	 * ----------------------------------------------------------------------
	 */

	/** Activation the machine starts itself (auto-activate, a request that needs an open shift) gets the user of the terminal. */
	@Override
	public void actionActivate() throws Exception {
		// A stored ACTIVATE request always wins. Otherwise a request is built with the terminal's
		// user id and, only when the terminal has any, its merchant options.
		SixmlMessage request = requests.get(RequestType.ACTIVATE);
		if (request == null) {
			Request_Activate requestActivate = new Request_Activate();
			requestActivate.setUsrId((long) getTerminal().getUserId());
			if (!getTerminal().getMerchantOptions().isEmpty()) {
				requestActivate.setMerchantOptionList(ConvertTimApi2SIXml.convertMerchantOptions(getTerminal().getMerchantOptions()));
			}
			request = requestActivate;
		}
		sendRequest(request);
	}

	/**
	 * Always a fresh feature request; actionRestorePendingMessage never puts it into a slot.
	 */
	@Override
	public void actionRequestFeatures() throws Exception {
		sendRequest(new Request_FeatureRequest());
	}

	/**
	 * Each actionSetPending... overwrites the one slot, so only the last pending request is kept.
	 */
	@Override
	public void actionSetPendingActivate() {
		pendingRequest = RequestType.ACTIVATE;
	}

	@Override
	public boolean conditionHasPendingActivate() {
		return pendingRequest == RequestType.ACTIVATE;
	}

	@Override
	public void actionSetPendingActivateServiceMenu() {
		pendingRequest = RequestType.ACTIVATE_SERVICE_MENU;
	}

	@Override
	public boolean conditionHasPendingActivateServiceMenu() {
		return pendingRequest == RequestType.ACTIVATE_SERVICE_MENU;
	}

	@Override
	public void actionSetPendingAgeCheck() {
		pendingRequest = RequestType.AGE_CHECK;
	}

	@Override
	public boolean conditionHasPendingAgeCheck() {
		return pendingRequest == RequestType.AGE_CHECK;
	}

	@Override
	public void actionSetPendingApplicationInformation() {
		pendingRequest = RequestType.APPLICATION_INFORMATION;
	}

	@Override
	public boolean conditionHasPendingApplicationInformation() {
		return pendingRequest == RequestType.APPLICATION_INFORMATION;
	}

	@Override
	public void actionSetPendingBalance() {
		pendingRequest = RequestType.BALANCE;
	}

	@Override
	public boolean conditionHasPendingBalance() {
		return pendingRequest == RequestType.BALANCE;
	}

	@Override
	public void actionSetPendingBalanceInquiry() {
		pendingRequest = RequestType.BALANCE_INQUIRY;
	}

	@Override
	public boolean conditionHasPendingBalanceInquiry() {
		return pendingRequest == RequestType.BALANCE_INQUIRY;
	}

	@Override
	public void actionSetPendingChangeSettings() {
		pendingRequest = RequestType.CHANGE_SETTINGS;
	}

	@Override
	public boolean conditionHasPendingChangeSettings() {
		return pendingRequest == RequestType.CHANGE_SETTINGS;
	}

	@Override
	public void actionSetPendingClientIdentification() {
		pendingRequest = RequestType.CLIENT_IDENTIFICATION;
	}

	@Override
	public boolean conditionHasPendingClientIdentification() {
		return pendingRequest == RequestType.CLIENT_IDENTIFICATION;
	}

	@Override
	public void actionSetPendingCloseDialogMode() {
		pendingRequest = RequestType.CLOSE_DIALOG_MODE;
	}

	@Override
	public boolean conditionHasPendingCloseDialogMode() {
		return pendingRequest == RequestType.CLOSE_DIALOG_MODE;
	}

	@Override
	public void actionSetPendingCloseMaintenanceWindow() {
		pendingRequest = RequestType.CLOSE_MAINTENANCE_WINDOW;
	}

	@Override
	public boolean conditionHasPendingCloseMaintenanceWindow() {
		return pendingRequest == RequestType.CLOSE_MAINTENANCE_WINDOW;
	}

	@Override
	public void actionSetPendingCloseReader() {
		pendingRequest = RequestType.CLOSE_READER;
	}

	@Override
	public boolean conditionHasPendingCloseReader() {
		return pendingRequest == RequestType.CLOSE_READER;
	}

	@Override
	public void actionSetPendingCommit() {
		pendingRequest = RequestType.COMMIT;
	}

	@Override
	public boolean conditionHasPendingCommit() {
		return pendingRequest == RequestType.COMMIT;
	}

	@Override
	public void actionSetPendingCounterRequest() {
		pendingRequest = RequestType.COUNTER_REQUEST;
	}

	@Override
	public boolean conditionHasPendingCounterRequest() {
		return pendingRequest == RequestType.COUNTER_REQUEST;
	}

	@Override
	public void actionSetPendingDccRates() {
		pendingRequest = RequestType.DCC_RATES;
	}

	@Override
	public boolean conditionHasPendingDccRates() {
		return pendingRequest == RequestType.DCC_RATES;
	}

	@Override
	public void actionSetPendingDeactivate() {
		pendingRequest = RequestType.DEACTIVATE;
	}

	@Override
	public boolean conditionHasPendingDeactivate() {
		return pendingRequest == RequestType.DEACTIVATE;
	}

	@Override
	public void actionSetPendingDeviceMaintenance() {
		pendingRequest = RequestType.DEVICE_MAINTENANCE;
	}

	@Override
	public boolean conditionHasPendingDeviceMaintenance() {
		return pendingRequest == RequestType.DEVICE_MAINTENANCE;
	}

	@Override
	public void actionSetPendingEjectCard() {
		pendingRequest = RequestType.EJECT_CARD;
	}

	@Override
	public boolean conditionHasPendingEjectCard() {
		return pendingRequest == RequestType.EJECT_CARD;
	}

	@Override
	public void actionSetPendingFinishCheckout() {
		pendingRequest = RequestType.FINISH_CHECKOUT;
	}

	@Override
	public boolean conditionHasPendingFinishCheckout() {
		return pendingRequest == RequestType.FINISH_CHECKOUT;
	}

	@Override
	public void actionSetPendingHardwareInformation() {
		pendingRequest = RequestType.HARDWARE_INFORMATION;
	}

	@Override
	public boolean conditionHasPendingHardwareInformation() {
		return pendingRequest == RequestType.HARDWARE_INFORMATION;
	}

	@Override
	public void actionSetPendingInitTransaction() {
		pendingRequest = RequestType.INIT_TRANSACTION;
	}

	@Override
	public boolean conditionHasPendingInitTransaction() {
		return pendingRequest == RequestType.INIT_TRANSACTION;
	}

	/**
	 * Kept apart from INIT_TRANSACTION as a pending type, while both actions send the message
	 * stored under INIT_TRANSACTION.
	 */
	@Override
	public void actionSetPendingInitTransactionWithDialog() {
		pendingRequest = RequestType.INIT_TRANSACTION_WITH_DIALOG;
	}

	@Override
	public boolean conditionHasPendingInitTransactionWithDialog() {
		return pendingRequest == RequestType.INIT_TRANSACTION_WITH_DIALOG;
	}

	@Override
	public void actionSetPendingLogin() {
		pendingRequest = RequestType.LOGIN;
	}

	@Override
	public boolean conditionHasPendingLogin() {
		return pendingRequest == RequestType.LOGIN;
	}

	@Override
	public void actionSetPendingLogout() {
		pendingRequest = RequestType.LOGOUT;
	}

	@Override
	public boolean conditionHasPendingLogout() {
		return pendingRequest == RequestType.LOGOUT;
	}

	@Override
	public void actionSetPendingLoyaltyData() {
		pendingRequest = RequestType.LOYALTY_DATA;
	}

	@Override
	public boolean conditionHasPendingLoyaltyData() {
		return pendingRequest == RequestType.LOYALTY_DATA;
	}

	@Override
	public void actionSetPendingMobileTopup() {
		pendingRequest = RequestType.MOBILE_TOPUP;
	}

	@Override
	public boolean conditionHasPendingMobileTopup() {
		return pendingRequest == RequestType.MOBILE_TOPUP;
	}

	@Override
	public void actionSetPendingMobileTopupIssuerInfo() {
		pendingRequest = RequestType.MOBILE_TOPUP_ISSUER_INFO;
	}

	@Override
	public boolean conditionHasPendingMobileTopupIssuerInfo() {
		return pendingRequest == RequestType.MOBILE_TOPUP_ISSUER_INFO;
	}

	@Override
	public void actionSetPendingOpenDialogMode() {
		pendingRequest = RequestType.OPEN_DIALOG_MODE;
	}

	@Override
	public boolean conditionHasPendingOpenDialogMode() {
		return pendingRequest == RequestType.OPEN_DIALOG_MODE;
	}

	@Override
	public void actionSetPendingOpenMaintenanceWindow() {
		pendingRequest = RequestType.OPEN_MAINTENANCE_WINDOW;
	}

	@Override
	public boolean conditionHasPendingOpenMaintenanceWindow() {
		return pendingRequest == RequestType.OPEN_MAINTENANCE_WINDOW;
	}

	@Override
	public void actionSetPendingOpenReader() {
		pendingRequest = RequestType.OPEN_READER;
	}

	@Override
	public boolean conditionHasPendingOpenReader() {
		return pendingRequest == RequestType.OPEN_READER;
	}

	@Override
	public void actionSetPendingPrintOnTerminal() {
		pendingRequest = RequestType.PRINT_ON_TERMINAL;
	}

	@Override
	public boolean conditionHasPendingPrintOnTerminal() {
		return pendingRequest == RequestType.PRINT_ON_TERMINAL;
	}

	@Override
	public void actionSetPendingProvideLoyaltyBasket() {
		pendingRequest = RequestType.PROVIDE_LOYALTY_BASKET;
	}

	@Override
	public boolean conditionHasPendingProvideLoyaltyBasket() {
		return pendingRequest == RequestType.PROVIDE_LOYALTY_BASKET;
	}

	@Override
	public void actionSetPendingProvideVasResult() {
		pendingRequest = RequestType.PROVIDE_VAS_RESULT;
	}

	@Override
	public boolean conditionHasPendingProvideVasResult() {
		return pendingRequest == RequestType.PROVIDE_VAS_RESULT;
	}

	@Override
	public void actionSetPendingReboot() {
		pendingRequest = RequestType.REBOOT;
	}

	@Override
	public boolean conditionHasPendingReboot() {
		return pendingRequest == RequestType.REBOOT;
	}

	@Override
	public void actionSetPendingReceiptRequest() {
		pendingRequest = RequestType.RECEIPT_REQUEST;
	}

	@Override
	public boolean conditionHasPendingReceiptRequest() {
		return pendingRequest == RequestType.RECEIPT_REQUEST;
	}

	@Override
	public void actionSetPendingReconciliation() {
		pendingRequest = RequestType.RECONCILIATION;
	}

	@Override
	public boolean conditionHasPendingReconciliation() {
		return pendingRequest == RequestType.RECONCILIATION;
	}

	@Override
	public void actionSetPendingReconfig() {
		pendingRequest = RequestType.RECONFIG;
	}

	@Override
	public boolean conditionHasPendingReconfig() {
		return pendingRequest == RequestType.RECONFIG;
	}

	@Override
	public void actionSetPendingRollback() {
		pendingRequest = RequestType.ROLLBACK;
	}

	@Override
	public boolean conditionHasPendingRollback() {
		return pendingRequest == RequestType.ROLLBACK;
	}

	@Override
	public void actionSetPendingSendCardCommand() {
		pendingRequest = RequestType.SEND_CARD_COMMAND;
	}

	@Override
	public boolean conditionHasPendingSendCardCommand() {
		return pendingRequest == RequestType.SEND_CARD_COMMAND;
	}

	@Override
	public void actionSetPendingShowDialog() {
		pendingRequest = RequestType.SHOW_DIALOG;
	}

	@Override
	public boolean conditionHasPendingShowDialog() {
		return pendingRequest == RequestType.SHOW_DIALOG;
	}

	@Override
	public void actionSetPendingShowSignatureCapture() {
		pendingRequest = RequestType.SHOW_SIGNATURE_CAPTURE;
	}

	@Override
	public boolean conditionHasPendingShowSignatureCapture() {
		return pendingRequest == RequestType.SHOW_SIGNATURE_CAPTURE;
	}

	@Override
	public void actionSetPendingSoftwareUpdate() {
		pendingRequest = RequestType.SOFTWARE_UPDATE;
	}

	@Override
	public boolean conditionHasPendingSoftwareUpdate() {
		return pendingRequest == RequestType.SOFTWARE_UPDATE;
	}

	@Override
	public void actionSetPendingStartCheckout() {
		pendingRequest = RequestType.START_CHECKOUT;
	}

	@Override
	public boolean conditionHasPendingStartCheckout() {
		return pendingRequest == RequestType.START_CHECKOUT;
	}

	@Override
	public void actionSetPendingSystemInformation() {
		pendingRequest = RequestType.SYSTEM_INFORMATION;
	}

	@Override
	public boolean conditionHasPendingSystemInformation() {
		return pendingRequest == RequestType.SYSTEM_INFORMATION;
	}

	@Override
	public void actionSetPendingTransaction() {
		pendingRequest = RequestType.TRANSACTION;
	}

	@Override
	public boolean conditionHasPendingTransaction() {
		return pendingRequest == RequestType.TRANSACTION;
	}

	@Override
	public void actionSetPendingTransactionInfoRequest() {
		pendingRequest = RequestType.TRANSACTION_INFO_REQUEST;
	}

	@Override
	public boolean conditionHasPendingTransactionInfoRequest() {
		return pendingRequest == RequestType.TRANSACTION_INFO_REQUEST;
	}

	/**
	 * FEATURE_REQUEST has no matching condition; only conditionHasPendingEvent sees it.
	 */
	@Override
	public void actionSetPendingFeatureRequest() {
		pendingRequest = RequestType.FEATURE_REQUEST;
	}

	/**
	 * Each setRequest... replaces the slot of its type; the stored message stays there for every
	 * later send of that type until it is replaced.
	 */
	public void setRequestActivate(SixmlMessage request) {
		requests.put(RequestType.ACTIVATE, request);
	}

	public void setRequestAgeCheck(SixmlMessage request) {
		requests.put(RequestType.AGE_CHECK, request);
	}

	public void setRequestBalanceInquiry(SixmlMessage request) {
		requests.put(RequestType.BALANCE_INQUIRY, request);
	}

	public void setRequestChangeSettings(SixmlMessage request) {
		requests.put(RequestType.CHANGE_SETTINGS, request);
	}

	public void setRequestClientIdentification(SixmlMessage request) {
		requests.put(RequestType.CLIENT_IDENTIFICATION, request);
	}

	public void setRequestCommit(SixmlMessage request) {
		requests.put(RequestType.COMMIT, request);
	}

	public void setRequestCounterRequest(SixmlMessage request) {
		requests.put(RequestType.COUNTER_REQUEST, request);
	}

	public void setRequestDeviceMaintenance(SixmlMessage request) {
		requests.put(RequestType.DEVICE_MAINTENANCE, request);
	}

	public void setRequestFinishCheckout(SixmlMessage request) {
		requests.put(RequestType.FINISH_CHECKOUT, request);
	}

	public void setRequestInitTransaction(SixmlMessage request) {
		requests.put(RequestType.INIT_TRANSACTION, request);
	}

	public void setRequestLogin(SixmlMessage request) {
		requests.put(RequestType.LOGIN, request);
	}

	public void setRequestLoyaltyData(SixmlMessage request) {
		requests.put(RequestType.LOYALTY_DATA, request);
	}

	/**
	 * Stores under MOBILE_TOPUP, the slot actionMobileTopup sends.
	 */
	public void setRequestMobilePopup(SixmlMessage request) {
		requests.put(RequestType.MOBILE_TOPUP, request);
	}

	public void setRequestOpenDialogMode(SixmlMessage request) {
		requests.put(RequestType.OPEN_DIALOG_MODE, request);
	}

	public void setRequestPrintOnTerminal(SixmlMessage request) {
		requests.put(RequestType.PRINT_ON_TERMINAL, request);
	}

	/**
	 * Stores under PROVIDE_LOYALTY_BASKET, the slot actionProvideLoyaltyBasket sends.
	 */
	public void setRequestProvideLoyaltyData(SixmlMessage request) {
		requests.put(RequestType.PROVIDE_LOYALTY_BASKET, request);
	}

	public void setRequestProvideVasResult(SixmlMessage request) {
		requests.put(RequestType.PROVIDE_VAS_RESULT, request);
	}

	public void setRequestReceiptRequest(SixmlMessage request) {
		requests.put(RequestType.RECEIPT_REQUEST, request);
	}

	public void setRequestReconciliation(SixmlMessage request) {
		requests.put(RequestType.RECONCILIATION, request);
	}

	public void setRequestReconfig(SixmlMessage request) {
		requests.put(RequestType.RECONFIG, request);
	}

	public void setRequestRollback(SixmlMessage request) {
		requests.put(RequestType.ROLLBACK, request);
	}

	public void setRequestSendCardCommand(SixmlMessage request) {
		requests.put(RequestType.SEND_CARD_COMMAND, request);
	}

	public void setRequestShowDialog(SixmlMessage request) {
		requests.put(RequestType.SHOW_DIALOG, request);
	}

	public void setRequestShowSignatureCapture(SixmlMessage request) {
		requests.put(RequestType.SHOW_SIGNATURE_CAPTURE, request);
	}

	public void setRequestStartCheckout(SixmlMessage request) {
		requests.put(RequestType.START_CHECKOUT, request);
	}

	public void setRequestTransaction(SixmlMessage request) {
		requests.put(RequestType.TRANSACTION, request);
	}

	/**
	 * Actions without a fallback pass a possibly null slot to sendRequest, which then throws
	 * SIXML_GENERAL_ERROR.
	 */
	@Override
	public void actionAgeCheck() throws Exception {
		sendRequest(requests.get(RequestType.AGE_CHECK));
	}

	@Override
	public void actionBalanceInquiry() throws Exception {
		sendRequest(requests.get(RequestType.BALANCE_INQUIRY));
	}

	@Override
	public void actionChangeSettings() throws Exception {
		sendRequest(requests.get(RequestType.CHANGE_SETTINGS));
	}

	@Override
	public void actionClientIdentification() throws Exception {
		sendRequest(requests.get(RequestType.CLIENT_IDENTIFICATION));
	}

	/**
	 * Without a stored commit a plain Request_Commit is sent.
	 */
	@Override
	public void actionCommit() throws Exception {
		SixmlMessage request = requests.get(RequestType.COMMIT);
		sendRequest(request != null ? request : new Request_Commit());
	}

	@Override
	public void actionCounterRequest() throws Exception {
		sendRequest(requests.get(RequestType.COUNTER_REQUEST));
	}

	@Override
	public void actionDeviceMaintenance() throws Exception {
		sendRequest(requests.get(RequestType.DEVICE_MAINTENANCE));
	}

	@Override
	public void actionFinishCheckout() throws Exception {
		sendRequest(requests.get(RequestType.FINISH_CHECKOUT));
	}

	@Override
	public void actionInitTransaction() throws Exception {
		sendRequest(requests.get(RequestType.INIT_TRANSACTION));
	}

	/**
	 * Sends the INIT_TRANSACTION slot; setRequestInitTransaction serves both init variants.
	 */
	@Override
	public void actionInitTransactionWithDialog() throws Exception {
		sendRequest(requests.get(RequestType.INIT_TRANSACTION));
	}

	@Override
	public void actionLogin() throws Exception {
		sendRequest(requests.get(RequestType.LOGIN));
	}

	@Override
	public void actionLoyaltyData() throws Exception {
		sendRequest(requests.get(RequestType.LOYALTY_DATA));
	}

	@Override
	public void actionMobileTopup() throws Exception {
		sendRequest(requests.get(RequestType.MOBILE_TOPUP));
	}

	@Override
	public void actionOpenDialogMode() throws Exception {
		SixmlMessage request = requests.get(RequestType.OPEN_DIALOG_MODE);
		sendRequest(request != null ? request : new Request_OpenDialogMode());
	}

	@Override
	public void actionPrintOnTerminal() throws Exception {
		sendRequest(requests.get(RequestType.PRINT_ON_TERMINAL));
	}

	@Override
	public void actionProvideLoyaltyBasket() throws Exception {
		sendRequest(requests.get(RequestType.PROVIDE_LOYALTY_BASKET));
	}

	@Override
	public void actionProvideVasResult() throws Exception {
		sendRequest(requests.get(RequestType.PROVIDE_VAS_RESULT));
	}

	@Override
	public void actionReceiptRequest() throws Exception {
		sendRequest(requests.get(RequestType.RECEIPT_REQUEST));
	}

	/**
	 * Reconciliation, reconfig and rollback fall back to a request without parameters when none
	 * was stored.
	 */
	@Override
	public void actionReconciliation() throws Exception {
		SixmlMessage request = requests.get(RequestType.RECONCILIATION);
		sendRequest(request != null ? request : new Request_Reconciliation());
	}

	@Override
	public void actionReconfig() throws Exception {
		SixmlMessage request = requests.get(RequestType.RECONFIG);
		sendRequest(request != null ? request : new Request_Reconfig());
	}

	@Override
	public void actionRollback() throws Exception {
		SixmlMessage request = requests.get(RequestType.ROLLBACK);
		sendRequest(request != null ? request : new Request_Rollback());
	}

	@Override
	public void actionSendCardCommand() throws Exception {
		sendRequest(requests.get(RequestType.SEND_CARD_COMMAND));
	}

	@Override
	public void actionShowDialog() throws Exception {
		sendRequest(requests.get(RequestType.SHOW_DIALOG));
	}

	@Override
	public void actionShowSignatureCapture() throws Exception {
		sendRequest(requests.get(RequestType.SHOW_SIGNATURE_CAPTURE));
	}

	@Override
	public void actionStartCheckout() throws Exception {
		sendRequest(requests.get(RequestType.START_CHECKOUT));
	}

	@Override
	public void actionTransaction() throws Exception {
		sendRequest(requests.get(RequestType.TRANSACTION));
	}

	/**
	 * From here on no slot is read: a new message without parameters is built on every call, so no
	 * setRequest... affects these requests.
	 */
	@Override
	public void actionActivateServiceMenu() throws Exception {
		sendRequest(new Request_ActivateServiceMenu());
	}

	@Override
	public void actionApplicationInformation() throws Exception {
		sendRequest(new Request_ApplicationInformation());
	}

	@Override
	public void actionBalance() throws Exception {
		sendRequest(new Request_Balance());
	}

	@Override
	public void actionCloseDialogMode() throws Exception {
		sendRequest(new Request_CloseDialogMode());
	}

	@Override
	public void actionCloseMaintenanceWindow() throws Exception {
		sendRequest(new Request_CloseMaintenanceWindow());
	}

	@Override
	public void actionCloseReader() throws Exception {
		sendRequest(new Request_CloseReader());
	}

	@Override
	public void actionDccRates() throws Exception {
		sendRequest(new Request_DccRates());
	}

	@Override
	public void actionDeactivate() throws Exception {
		sendRequest(new Request_Deactivate());
	}

	@Override
	public void actionEjectCard() throws Exception {
		sendRequest(new Request_EjectCard());
	}

	@Override
	public void actionHardwareInformation() throws Exception {
		sendRequest(new Request_HardwareInformation());
	}

	@Override
	public void actionLogout() throws Exception {
		sendRequest(new Request_Logout());
	}

	@Override
	public void actionMobileTopupIssuerInfo() throws Exception {
		sendRequest(new Request_MobileTopupIssuerInfo());
	}

	@Override
	public void actionOpenMaintenanceWindow() throws Exception {
		sendRequest(new Request_OpenMaintenanceWindow());
	}

	@Override
	public void actionOpenReader() throws Exception {
		sendRequest(new Request_OpenReader());
	}

	@Override
	public void actionReboot() throws Exception {
		sendRequest(new Request_Reboot());
	}

	@Override
	public void actionSoftwareUpdate() throws Exception {
		sendRequest(new Request_SoftwareUpdate());
	}

	@Override
	public void actionSystemInformation() throws Exception {
		sendRequest(new Request_SystemInformation());
	}

	@Override
	public void actionTerminalStatus() throws Exception {
		sendRequest(new Request_TerminalStatus());
	}

	@Override
	public void actionTransactionInfoRequest() throws Exception {
		sendRequest(new Request_TransactionInfoRequest());
	}
	/*
	 * ----------------------------------------------------------------------
	 * Responses
	 * ----------------------------------------------------------------------
	 */

	private PrintData printData(com.velneria.timapi.protocol.sixml.PrintData source) {
		return ConvertSIXml2TimApi.convertPrintDataOrNull(getTerminal(), source);
	}

	/**
	 * Compares with the backend's running request; several completions are reported only when this
	 * matches.
	 */
	private boolean running(RequestType requestType) {
		return backend.getRunningRequest() == requestType;
	}

	@Override
	public void actionProcessResponseFeatureRequest() throws Exception {
		// The terminal id is set only when the response carries one; otherwise the earlier id
		// stays.
		Response_FeatureRequest response = new Response_FeatureRequest(lastReceivedMessage);
		if (response.getTerminalId() != null) {
			backend.setTerminalId(response.getTerminalId());
		}
		// Feature values by type; entries FeatureType does not recognise are skipped, and a type
		// sent twice keeps the later value.
		Map<FeatureType, String> values = new HashMap<>();
		if (response.getFeatures() != null) {
			for (Feature feature : response.getFeatures().getFeature()) {
				FeatureType type = FeatureType.withValueIfValid(feature.getFeatureType());
				if (type != null) {
					values.put(type, feature.getValue());
				}
			}
		}
		Set<ProtocolLevel> protocolLevels = new HashSet<>();
		// Protocol levels are whitespace-separated numbers. A leading blank makes split return an
		// empty first element, hence the isEmpty check: " 3 4" yields "", "3", "4" and adds two
		// levels. An absent value gives an empty set; a non-numeric entry makes parseInt throw and
		// no features are stored.
		for (String level : text(values, FeatureType.SIXML_PROTOCOL_LEVEL).split("\\s+")) {
			if (!level.isEmpty()) {
				protocolLevels.add(com.velneria.timapi.protocol.constants.sixml.ProtocolLevel.convert(Integer.parseInt(level)));
			}
		}
		// Absent bitmask features read as 0, absent flags as false and absent support features as
		// DISABLED.
		FeaturesSixml sixml = new FeaturesSixml(
				com.velneria.timapi.protocol.constants.sixml.AdminFunctions.convert(bits(values, FeatureType.SIXML_ADMIN_FUNCTIONS)),
				support(values, FeatureType.SIXML_AUTO_COMMIT),
				support(values, FeatureType.SIXML_AUTO_SHIFT_MANAGEMENT),
				support(values, FeatureType.SIXML_AUTO_SHUTTER_MANAGEMENT),
				flag(values, FeatureType.SIXML_REQUEST_REPETITION),
				com.velneria.timapi.protocol.constants.sixml.FinancialTransactions.convert(bits(values, FeatureType.SIXML_FINANCIAL_TRANSACTIONS)),
				com.velneria.timapi.protocol.constants.sixml.Guides.convert(bits(values, FeatureType.SIXML_GUIDES)),
				com.velneria.timapi.protocol.constants.sixml.NonFinancialTransactions.convert(bits(values, FeatureType.SIXML_NON_FINANCIAL_TRANSACTIONS)),
				protocolLevels,
				flag(values, FeatureType.SIXML_SLEEP_TIMER),
				com.velneria.timapi.protocol.constants.sixml.StatusFunctions.convert(bits(values, FeatureType.SIXML_STATUS_FUNCTIONS)),
				com.velneria.timapi.protocol.constants.sixml.DialogFunctions.convert(bits(values, FeatureType.SIXML_DIALOG_FUNCTIONS)),
				flag(values, FeatureType.SIXML_ALLOW_CLOSED_CARD_INSERTION),
				flag(values, FeatureType.SIXML_FAST_NOTIFICATION_MODE),
				flag(values, FeatureType.SIXML_PERSISTENT_STATE),
				flag(values, FeatureType.EP2_REFERENCED_TRANSACTIONS),
				flag(values, FeatureType.EP2_DEFERRED_AUTHORISATION),
				flag(values, FeatureType.DEFERRED_AUTHORISATION),
				flag(values, FeatureType.EP2_CREDENTIAL_ON_FILE),
				flag(values, FeatureType.CREDENTIAL_ON_FILE),
				com.velneria.timapi.protocol.constants.sixml.RemoteFunctions.convert(bits(values, FeatureType.SIXML_REMOTE_FUNCTIONS)),
				flag(values, FeatureType.SIXML_CUSTOM_INIT_TRANSACTION_SCREEN),
				flag(values, FeatureType.SIXML_WAKE_UP),
				flag(values, FeatureType.SIXML_LONG_ECR_INFO_SUPPORTED),
				flag(values, FeatureType.SIXML_SW_UPDATE_INFORMATION),
				com.velneria.timapi.protocol.constants.sixml.ThirdPartyApps.convert(bits(values, FeatureType.THIRD_PARTY_APPS)),
				flag(values, FeatureType.SIXML_RECEIPT_SUPPRESSION_FLAG));
		FeaturesPayment payment = new FeaturesPayment(flag(values, FeatureType.PAYMENT_DCC), flag(values, FeatureType.PAYMENT_DECLINED_RECEIPTS),
				flag(values, FeatureType.PAYMENT_PARTIAL_APPROVAL), flag(values, FeatureType.PAYMENT_PARTIAL_COMMIT),
				flag(values, FeatureType.EP2_AVAILABLE), flag(values, FeatureType.EP2_DCC), flag(values, FeatureType.EP2_DECLINED_RECEIPTS),
				flag(values, FeatureType.EP2_MULTI_ACCOUNT_SELECTION), flag(values, FeatureType.EP2_MULTI_CONTRACT_SELECTION),
				flag(values, FeatureType.EP2_INSTALLMENT), flag(values, FeatureType.EP2_GIFTCARD_FUNCTIONS),
				flag(values, FeatureType.ACCESSIBILITY_OPTIONS), flag(values, FeatureType.OWN_RISK2_TRANSACTIONS),
				flag(values, FeatureType.PAYMENT_ACCOUNT_SELECTION), flag(values, FeatureType.PAYMENT_MCR), flag(values, FeatureType.PAYMENT_SURCHARGE),
				null, flag(values, FeatureType.CTAP_AVAILABLE));
		// An absent or blank language list becomes an empty array, not an array holding one empty
		// string.
		String languages = text(values, FeatureType.HARDWARE_LIST_SUPPORTED_DISPLAY_LANGUAGES).trim();
		FeaturesHardware hardware = new FeaturesHardware(flag(values, FeatureType.HARDWARE_DISPLAY_CARDHOLDER_INSTALLED),
				flag(values, FeatureType.HARDWARE_DISPLAY_MERCHANT_INSTALLED), flag(values, FeatureType.HARDWARE_PRINTER_INSTALLED),
				flag(values, FeatureType.HARDWARE_SETTING_DISPLAY_BRIGHTNESS), flag(values, FeatureType.HARDWARE_SETTING_DISPLAY_CONTRAST),
				flag(values, FeatureType.HARDWARE_SETTING_TONES_ALERT), flag(values, FeatureType.HARDWARE_SETTING_TONES_KEYPAD),
				flag(values, FeatureType.HARDWARE_SETTING_POWER_MANAGEMENT_MODE),
				languages.isEmpty() ? new String[0] : languages.split("\\s+"));
		// Replaces the backend's features as a whole; every feature condition sees the new set
		// from now on.
		backend.setFeatures(new Features(hardware, payment, sixml));
	}

	private static String text(Map<FeatureType, String> values, FeatureType type) {
		// Absent values read as an empty string, so the helpers below need no null checks.
		String value = values.get(type);
		return value != null ? value : "";
	}

	private static int bits(Map<FeatureType, String> values, FeatureType type) {
		// Blank or absent gives 0, " 12 " gives 12, and anything non-numeric throws
		// NumberFormatException.
		String value = text(values, type).trim();
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	private static boolean flag(Map<FeatureType, String> values, FeatureType type) {
		String value = text(values, type).trim();
		// "true" in any case or "1" counts as set; "yes", "2" or an absent value do not.
		return value.equalsIgnoreCase("true") || value.equals("1");
	}

	private static FeaturesSixml.Support support(Map<FeatureType, String> values, FeatureType type) {
		// Matches the enum names case-insensitively, so "mandatory" maps to MANDATORY; no match,
		// including an absent value, gives DISABLED.
		String value = text(values, type).trim();
		for (FeaturesSixml.Support support : FeaturesSixml.Support.values()) {
			if (support.name().equalsIgnoreCase(value)) {
				return support;
			}
		}
		return FeaturesSixml.Support.DISABLED;
	}

	@Override
	public void actionProcessResponseLogin() throws Exception {
		// The response is parsed but not kept; processing a login response is the only step that
		// clears runAwayProtection.
		new Response_Login(lastReceivedMessage);
		runAwayProtection = false;
	}

	@Override
	public void actionNotifyLoginCompleted() {
		// Only a running LOGIN gets a completion; a login done while another request runs reports
		// nothing.
		if (running(RequestType.LOGIN)) {
			backend.notifyLoginCompleted(null);
		}
	}

	@Override
	public void actionProcessResponseLogout() {
		backend.notifyLogoutCompleted(null);
	}

	@Override
	public void actionProcessResponseActivate() throws Exception {
		Response_Activate response = new Response_Activate(lastReceivedMessage);
		// The activation sequence counter is stored whatever request is running, so an activation
		// done on the way to another request still updates it. The completion goes only to a
		// running ACTIVATE and carries the counter just stored or, if the response had none, the
		// previous one.
		if (response.getActSeqCounter() != null) {
			backend.setActSeqCounter(response.getActSeqCounter().intValue());
		}
		if (running(RequestType.ACTIVATE)) {
			backend.notifyActivateCompleted(null, new ActivateResponse(printData(response.getPrintData()), backend.getActSeqCounter()));
		}
	}

	@Override
	public void actionProcessResponseDeactivate() throws Exception {
		Response_Deactivate response = new Response_Deactivate(lastReceivedMessage);
		if (running(RequestType.DEACTIVATE)) {
			backend.notifyDeactivateCompleted(null, new DeactivateResponse(printData(response.getPrintData()),
					ConvertSIXml2TimApi.convertCountersOrNull(response.getCounters())));
		}
	}

	@Override
	public void actionProcessResponseBalance() throws Exception {
		Response_Balance response = new Response_Balance(lastReceivedMessage);
		// Reported with an empty error list.
		backend.notifyBalanceCompleted(null, new BalanceResponse(printData(response.getPrintData()),
				ConvertSIXml2TimApi.convertCountersOrNull(response.getCounters()), new ArrayList<TimException>()));
	}

	@Override
	public void actionProcessResponseCounterRequest() throws Exception {
		Response_CounterRequest response = new Response_CounterRequest(lastReceivedMessage);
		// Counters are the only content read.
		backend.notifyCounterRequestCompleted(null, ConvertSIXml2TimApi.convertCountersOrNull(response.getCounters()));
	}

	@Override
	public void actionProcessResponseReconciliation() throws Exception {
		Response_Reconciliation response = new Response_Reconciliation(lastReceivedMessage);
		// Print data is the only content read from reconciliation, reconfig, commit, rollback and
		// DCC-rates responses.
		backend.notifyReconciliationCompleted(null, new ReconciliationResponse(printData(response.getPrintData())));
	}

	@Override
	public void actionProcessResponseReconfig() throws Exception {
		Response_Reconfig response = new Response_Reconfig(lastReceivedMessage);
		backend.notifyReconfigCompleted(null, printData(response.getPrintData()));
	}

	@Override
	public void actionProcessResponseCommit() throws Exception {
		Response_Commit response = new Response_Commit(lastReceivedMessage);
		backend.notifyCommitCompleted(null, printData(response.getPrintData()));
	}

	@Override
	public void actionProcessResponseRollback() throws Exception {
		Response_Rollback response = new Response_Rollback(lastReceivedMessage);
		backend.notifyRollbackCompleted(null, printData(response.getPrintData()));
	}

	@Override
	public void actionProcessResponseDccRates() throws Exception {
		Response_DccRates response = new Response_DccRates(lastReceivedMessage);
		backend.notifyDccRatesCompleted(null, printData(response.getPrintData()));
	}

	/**
	 * Every financial transaction answers with the same body (amounts, transaction information,
	 * card data, print data), read here through the purchase response.
	 */
	@Override
	public void actionProcessResponseTransaction() throws Exception {
		// The transaction type comes from backend.getFailTransactionType(), not from the response,
		// and the third constructor argument is always null. The response is only stored here;
		// actionNotifyTransactionCompleted reports it, so other actions can run between parsing
		// and reporting.
		Response_Purchase response = new Response_Purchase(lastReceivedMessage);
		TransactionInformation information = response.getTransactionInformation();
		com.velneria.timapi.CardData cardData = ConvertSIXml2TimApi.convertCardDataOrNull(response.getCardData());
		transactionResponse = new TransactionResponse(backend.getFailTransactionType(),
				response.getAmount() != null ? ConvertSIXml2TimApi.convertAmount(response.getAmount()) : null,
				null,
				ConvertSIXml2TimApi.convertAmountOrNull(response.getAmountDue()),
				ConvertSIXml2TimApi.convertAmountDccOrNull(response.getAmountDcc()),
				ConvertSIXml2TimApi.convertAmountOrNull(response.getAmountSaldo()),
				ConvertSIXml2TimApi.convertTransactionInformationOrNull(backend.getTerminalId(), information, hasReference(information), response.getCardData()),
				response.getDccDisclaimer(),
				cardData,
				printData(response.getPrintData()),
				ConvertSIXml2TimApi.convertAmountTipOrNull(response.getAmountTip()),
				ConvertSIXml2TimApi.convertAdditionalInfoOrEmpty(response.getAdditionalInfoList()),
				ConvertSIXml2TimApi.convertBasketOrNull(response.getBasket()),
				ConvertSIXml2TimApi.convertAmountOrNull(response.getLoyaltyCashbackAmount()),
				ConvertSIXml2TimApi.convertAmountOrNull(response.getAmountSurcharge()));
	}

	/** The SIX transaction reference (the trace number callers keep) is made from the references the terminal sent. */
	private static boolean hasReference(TransactionInformation information) {
		// Example: information with only a transSeq gives true; null information gives false.
		return information != null && (information.getTransRef() != null || information.getAcqTransRef() != null
				|| information.getTrmTransRef() != null || information.getTransSeq() != null);
	}

	@Override
	public void actionNotifyTransactionCompleted() {
		// Delivers the last processed transaction response, or null if none was processed yet; a
		// second call delivers the same one again.
		backend.notifyTransactionCompleted(null, transactionResponse);
	}

	@Override
	public boolean conditionTransactionNoCommit() {
		// Reservations, their adjustment and cancellation, and account verification give true;
		// every other type gives false.
		switch (backend.getFailTransactionType()) {
			case RESERVATION:
			case ADJUST_RESERVATION:
			case CANCEL_RESERVATION:
			case ACCOUNT_VERIFICATION:
				return true;
			default:
				return false;
		}
	}

	@Override
	public void actionProcessResponseInitTransaction() throws Exception {
		Response_InitTransaction response = new Response_InitTransaction(lastReceivedMessage);
		// Card data only; the with-dialog variant below also reads the reason.
		backend.notifyInitTransactionCompleted(null, ConvertSIXml2TimApi.convertCardDataOrNull(response.getCardData()));
	}

	@Override
	public void actionProcessResponseLoyaltyData() throws Exception {
		Response_LoyaltyData response = new Response_LoyaltyData(lastReceivedMessage);
		backend.notifyLoyaltyDataCompleted(null, ConvertSIXml2TimApi.convertCardDataOrNull(response.getCardData()));
	}

	@Override
	public void actionProcessResponseApplicationInformation() {
		// Reported only to a running APPLICATION_INFORMATION; nothing is read from the message.
		if (running(RequestType.APPLICATION_INFORMATION)) {
			backend.notifyApplicationInformationCompleted(null);
		}
	}

	@Override
	public void actionProcessResponseSystemInformation() {
		// Parsed and discarded; the completion is reported by
		// actionNotifySystemInformationCompleted.
		new Response_SystemInformation(lastReceivedMessage);
	}

	@Override
	public void actionNotifySystemInformationCompleted() {
		// Reported with an empty response, and only to a running SYSTEM_INFORMATION.
		if (running(RequestType.SYSTEM_INFORMATION)) {
			backend.notifySystemInformationCompleted(null, new com.velneria.timapi.SystemInformationResponse());
		}
	}

	@Override
	public void actionProcessResponseChangeSettings() {
		// The completions from here up to open dialog mode read nothing from the response and
		// report success.
		backend.notifyChangeSettingsCompleted(null);
	}

	@Override
	public void actionProcessResponseReboot() {
		backend.notifyRebootCompleted(null);
	}

	@Override
	public void actionProcessResponseCloseReader() {
		backend.notifyCloseReaderCompleted(null);
	}

	@Override
	public void actionProcessResponseOpenReader() {
		backend.notifyOpenReaderCompleted(null);
	}

	@Override
	public void actionProcessResponseEjectCard() {
		backend.notifyEjectCardCompleted(null);
	}

	@Override
	public void actionProcessResponseOpenMaintenanceWindow() {
		backend.notifyOpenMaintenanceWindowCompleted(null);
	}

	@Override
	public void actionProcessResponseCloseMaintenanceWindow() {
		backend.notifyCloseMaintenanceWindowCompleted(null);
	}

	@Override
	public void actionProcessResponseActivateServiceMenu() {
		backend.notifyActivateServiceMenuCompleted(null);
	}

	@Override
	public void actionProcessResponseOpenDialogMode() {
		// Only a running OPEN_DIALOG_MODE is notified, unlike close dialog mode, which always is.
		if (running(RequestType.OPEN_DIALOG_MODE)) {
			backend.notifyOpenDialogModeCompleted(null);
		}
	}

	@Override
	public void actionProcessResponseCloseDialogMode() {
		backend.notifyCloseDialogModeCompleted(null);
	}

	@Override
	public void actionProcessResponsePrintOnTerminal() {
		backend.notifyPrintOnTerminalCompleted(null);
	}

	@Override
	public void actionProcessResponseStartCheckout() {
		backend.notifyStartCheckoutCompleted(null);
	}

	@Override
	public void actionProcessResponseDeviceMaintenance() {
		backend.notifyDeviceMaintenanceCompleted(null);
	}

	@Override
	public void actionProcessResponseSendCardCommand() throws Exception {
		Response_SendCardCommand response = new Response_SendCardCommand(lastReceivedMessage);
		backend.notifySendCardCommandCompleted(null, ConvertSIXml2TimApi.convertCommandResponseList(response.getCommandResponseList()));
	}

	@Override
	public void actionProcessResponseFinishCheckout() throws Exception {
		Response_FinishCheckout response = new Response_FinishCheckout(lastReceivedMessage);
		backend.notifyFinishCheckoutCompleted(null, ConvertSIXml2TimApi.convertCheckoutInformation(response.getVasCheckoutInformation()));
	}

	@Override
	public void actionProcessResponseTerminalStatus() throws Exception {
		// The status response and the status notification share one parser and one processing
		// path.
		processTerminalStatus(new Notification_TerminalStatus(lastReceivedMessage));
	}

	@Override
	public void actionProcessNotificationStatusChanged() throws Exception {
		processTerminalStatus(new Notification_TerminalStatus(lastReceivedMessage));
	}

	/** Takes the terminal status into the backend and notes a transaction status change from busy to idle. */
	private void processTerminalStatus(Notification_TerminalStatus status) {
		// The previous status is read before setTerminalStatus replaces it, so the busy-to-idle
		// check compares the two: previous BUSY and new IDLE set the latch, and with no previous
		// status, as for the first one, it is never set.
		TerminalStatus previous = backend.getTerminalStatus();
		// Each status part is converted only when present and stays null otherwise; receipt
		// information and software-update availability are true only when explicitly true.
		TerminalStatus terminalStatus = new TerminalStatus(new ArrayList<String>(),
				status.getConnectionStatus() != null ? com.velneria.timapi.protocol.constants.sixml.ConnectionStatus.convertIfValid(status.getConnectionStatus()) : null,
				status.getManagementStatus() != null ? com.velneria.timapi.protocol.constants.sixml.ManagementStatus.convertIfValid(status.getManagementStatus()) : null,
				status.getCardReaderStatus() != null ? com.velneria.timapi.protocol.constants.sixml.CardReaderStatus.convertIfValid(status.getCardReaderStatus()) : null,
				status.getTransactionStatus() != null ? com.velneria.timapi.protocol.constants.sixml.TransactionStatus.convertIfValid(status.getTransactionStatus()) : null,
				null,
				Boolean.TRUE.equals(status.getReceiptInformation()),
				ConvertSIXml2TimApi.convertCardDataOrNull(status.getCardData()),
				Boolean.TRUE.equals(status.getSwUpdateAvailable()),
				ConvertSIXml2TimApi.convertAmountOrNull(status.getFinalAmount()),
				false);
		if (previous != null && previous.getTransactionStatus() == TransactionStatus.BUSY
				&& terminalStatus.getTransactionStatus() == TransactionStatus.IDLE) {
			trxStateBusyToIdle = true;
		}
		// Any real status ends a simulated busy.
		simulatedBusy = false;
		// Kept as the raw string for conditionIsStateDialog; a status without management status
		// sets it to null.
		managementStatus = status.getManagementStatus();
		// Set only for "Sleeping" in any case; any other or absent sleep mode clears it.
		sleeping = status.getSleepModeStatus() != null && status.getSleepModeStatus().equalsIgnoreCase("Sleeping");
		backend.setTerminalStatus(terminalStatus);
		// Listeners hear of every processed status, changed or not.
		backend.notifyTerminalStatusChanged();
	}

	@Override
	public void actionSimulateTerminalstatusBusy() {
		// Lasts until the next processed terminal status.
		simulatedBusy = true;
	}

	@Override
	public void actionProcessNotificationError() throws Exception {
		Notification_Error notification = new Notification_Error(lastReceivedMessage);
		// Reported as a notification error, not as a failure of the running request.
		backend.notifyErrorNotification(new TimException(errorCode(notification)));
	}

	private static ResultCode errorCode(Notification_Error notification) {
		// A notification without a result code counts as SIXML_GENERAL_ERROR.
		return notification.getResultCode() != null
				? com.velneria.timapi.protocol.constants.sixml.ResultCode.convert(notification.getResultCode().intValue())
				: ResultCode.SIXML_GENERAL_ERROR;
	}

	@Override
	public boolean conditionIsNotificationErrorCommitTimeout() {
		// A message that does not parse counts as no commit timeout.
		try {
			return errorCode(new Notification_Error(lastReceivedMessage)) == ResultCode.TRX_COMMIT_TIMEOUT;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void actionProcessNotificationConfigurationChanged() {
		// Only logged; nothing is refreshed.
		logger.info("terminal configuration changed");
	}

	@Override
	public void actionProcessNotificationKeyPressed() throws Exception {
		Notification_KeyPress notification = new Notification_KeyPress(lastReceivedMessage);
		// An absent reason is passed as null.
		backend.notifyKeyPressed(notification.getReason() != null
				? com.velneria.timapi.protocol.constants.sixml.Reason.convertIfValid(notification.getReason()) : null);
	}

	/*
	 * ----------------------------------------------------------------------
	 * Completions without an answer from the terminal
	 * ----------------------------------------------------------------------
	 */

	@Override
	public void actionSimulateConnectCompleted() {
		// Completions reported without any message exchange with the terminal.
		backend.notifyConnectCompleted(null);
	}

	@Override
	public void actionSimulateDisconnectCompleted() {
		backend.notifyDisconnected(null);
	}

	@Override
	public void actionSimulateLogoutCompleted() {
		backend.notifyLogoutCompleted(null);
	}

	@Override
	public void actionSimulateCommitCompleted() {
		// A simulated commit reports no print data.
		backend.notifyCommitCompleted(null, null);
	}

	@Override
	public void actionSimulateCloseDialogModeCompleted() {
		backend.notifyCloseDialogModeCompleted(null);
	}

	/*
	 * ----------------------------------------------------------------------
	 * Conditions
	 * ----------------------------------------------------------------------
	 */

	@Override
	public boolean conditionHasGuideAdvancedRetail() {
		// Guide and status-function checks are delegated to the backend.
		return backend.hasGuide(Guides.ADVANCED_RETAIL);
	}

	@Override
	public boolean conditionHasGuideBanking() {
		return backend.hasGuide(Guides.BANKING);
	}

	@Override
	public boolean conditionHasGuideDialog() {
		return backend.hasGuide(Guides.DIALOG);
	}

	@Override
	public boolean conditionHasGuideRemote() {
		return backend.hasGuide(Guides.REMOTE);
	}

	@Override
	public boolean conditionHasGuideUnattended() {
		return backend.hasGuide(Guides.UNATTENDED);
	}

	@Override
	public boolean conditionHasGuideValueAddedServices() {
		return backend.hasGuide(Guides.VALUE_ADDED_SERVICES);
	}

	@Override
	public boolean conditionHasTerminalFeatures() {
		// True once features are set on the backend, as actionProcessResponseFeatureRequest does.
		return backend.getFeatures() != null;
	}

	@Override
	public boolean conditionIsApplicationInformationNotSupported() {
		// Inverted: true when the backend lacks the status function.
		return !backend.hasStatusFunction(StatusFunctions.APPLICATION_INFORMATION);
	}

	@Override
	public boolean conditionIsSystemInformationNotSupported() {
		return !backend.hasStatusFunction(StatusFunctions.SYSTEM_INFORMATION);
	}

	@Override
	public boolean conditionIsEnabledAutoActivate() {
		// The auto... conditions fetch the settings from the terminal on each call.
		return settings().isAutoActivate();
	}

	@Override
	public boolean conditionIsEnabledAutoCommit() {
		return settings().isAutoCommit();
	}

	@Override
	public boolean conditionIsEnabledAutoConnect() {
		return settings().isAutoConnect();
	}

	@Override
	public boolean conditionIsEnabledAutoDeactivate() {
		return settings().isAutoDeactivate();
	}

	@Override
	public boolean conditionIsEnabledAutoDisconnect() {
		return settings().isAutoDisconnect();
	}

	@Override
	public boolean conditionIsEnabledAutoLogout() {
		return settings().isAutoLogout();
	}

	@Override
	public boolean conditionIsEnabledAutoSysinfo() {
		return settings().isAutoSysInfo();
	}

	@Override
	public boolean conditionIsEnabledFetchBrands() {
		return settings().isFetchBrands();
	}

	@Override
	public boolean conditionIsEnabledSilentLogin() {
		// Any non-zero silent-login setting counts as enabled.
		return settings().getSilentLogin() != 0;
	}

	@Override
	public boolean conditionRunAwayProtection() {
		return runAwayProtection;
	}

	@Override
	public boolean conditionIsSleeping() {
		return sleeping;
	}

	@Override
	public boolean conditionSupportedWakeup() {
		// Without known features wake-up counts as unsupported.
		return backend.getFeatures() != null && backend.getFeatures().getSixml().getWakeUp();
	}

	@Override
	public boolean conditionMandatoryFeatureAutoCommit() {
		// Without features both auto-commit checks are false; with features, MANDATORY passes
		// both, and any value other than DISABLED counts as supported.
		return backend.getFeatures() != null && backend.getFeatures().getSixml().getAutoCommit() == FeaturesSixml.Support.MANDATORY;
	}

	@Override
	public boolean conditionSupportedFeatureAutoCommit() {
		return backend.getFeatures() != null && backend.getFeatures().getSixml().getAutoCommit() != FeaturesSixml.Support.DISABLED;
	}

	private TerminalStatus terminalStatus() {
		return backend.getTerminalStatus();
	}

	@Override
	public boolean conditionIsStateBusy() {
		// A simulated busy wins; otherwise BUSY must come from the last status. With no status yet
		// only the simulation makes it true.
		return simulatedBusy || (terminalStatus() != null && terminalStatus().getTransactionStatus() == TransactionStatus.BUSY);
	}

	@Override
	public boolean conditionIsStateIdle() {
		// No status yet gives false here as well, so busy and idle can both be false.
		return terminalStatus() != null && terminalStatus().getTransactionStatus() == TransactionStatus.IDLE;
	}

	@Override
	public boolean conditionIsStateOpen() {
		return terminalStatus() != null && terminalStatus().getManagementStatus() == ManagementStatus.OPEN;
	}

	@Override
	public boolean conditionIsStateDialog() {
		// Null before any status, so false until a status carries the dialog state.
		return "Dialog".equalsIgnoreCase(managementStatus);
	}

	/** The login answer tells in which shift state the terminal already is ("Closed", "Open", "Dialog"). */
	private String loginManagementStatus() {
		// Parses lastReceivedMessage as a login response on each call; a message that does not
		// parse gives null, making both login conditions false.
		try {
			return new Response_Login(lastReceivedMessage).getManagementStatus();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean conditionLoginNextDialogMode() {
		return "Dialog".equalsIgnoreCase(loginManagementStatus());
	}

	@Override
	public boolean conditionLoginNextOpen() {
		return "Open".equalsIgnoreCase(loginManagementStatus());
	}

	/*
	 * ----------------------------------------------------------------------
	 * Answers whose content the backend has no converter for: the completion is reported
	 * without the content (see README, timapi).
	 * ----------------------------------------------------------------------
	 */

	@Override
	public void actionProcessNotificationDeferredAuth() {
		// Deferred authorisation, screenshot and third-party data are reported with null content.
		backend.notifyDeferredAuth(null);
	}

	@Override
	public void actionProcessNotificationScreenshot() {
		backend.notifyScreenshot(null);
	}

	@Override
	public void actionProcessNotificationThirdPartyAppData() {
		backend.notifyThirdPartyAppData(null);
	}

	@Override
	public void actionProcessNotificationVasInfo() throws Exception {
		Notification_VasInfo notification = new Notification_VasInfo(lastReceivedMessage);
		// Null when the notification carries no checkout information.
		backend.notifyVasInfo(notification.getVasCheckoutInformation() != null
				? ConvertSIXml2TimApi.convertCheckoutInformation(notification.getVasCheckoutInformation()) : null);
	}

	@Override
	public void actionProcessResponseAgeCheck() throws Exception {
		Response_AgeCheck response = new Response_AgeCheck(lastReceivedMessage);
		// Passes false where the transaction response passes hasReference.
		backend.notifyAgeCheckCompleted(null, ConvertSIXml2TimApi.convertTransactionInformationOrNull(backend.getTerminalId(),
				response.getTransactionInformation(), false, response.getCardData()));
	}

	@Override
	public void actionProcessResponseBalanceInquiry() throws Exception {
		Response_BalanceInquiry response = new Response_BalanceInquiry(lastReceivedMessage);
		backend.notifyBalanceInquiryCompleted(null, new com.velneria.timapi.BalanceInquiryResponse(printData(response.getPrintData())));
	}

	@Override
	public void actionProcessResponseClientIdentification() throws Exception {
		Response_ClientIdentification response = new Response_ClientIdentification(lastReceivedMessage);
		backend.notifyClientIdentificationCompleted(null, new com.velneria.timapi.ClientIdentificationResponse(
				ConvertSIXml2TimApi.convertAmountOrNull(response.getAmountSaldo()),
				ConvertSIXml2TimApi.convertTransactionInformationOrNull(backend.getTerminalId(), response.getTransactionInformation(), false, response.getCardData()),
				ConvertSIXml2TimApi.convertCardDataOrNull(response.getCardData())));
	}

	@Override
	public void actionProcessResponseHardwareInformation() {
		// Reported with null content.
		backend.notifyHardwareInformationCompleted(null, null);
	}

	@Override
	public void actionProcessResponseInitTransactionWithDialog() throws Exception {
		Response_InitTransaction response = new Response_InitTransaction(lastReceivedMessage);
		backend.notifyInitTransactionWithDialogCompleted(null, new com.velneria.timapi.InitTransactionResponse(
				response.getReason() != null ? com.velneria.timapi.protocol.constants.sixml.Reason.convertIfValid(response.getReason()) : null,
				ConvertSIXml2TimApi.convertCardDataOrNull(response.getCardData())));
	}

	@Override
	public void actionProcessResponseMobileTopup() {
		backend.notifyMobileTopupCompleted(null, null);
	}

	@Override
	public void actionProcessResponseMobileTopupIssuerInfo() throws Exception {
		Response_MobileTopupIssuerInfo response = new Response_MobileTopupIssuerInfo(lastReceivedMessage);
		// An absent value list gives an empty list, not null.
		List<com.velneria.timapi.MobileTopupValue> values = new ArrayList<>();
		if (response.getMobileTopupValueList() != null) {
			for (MobileTopupValue value : response.getMobileTopupValueList().getMobileTopupValue()) {
				values.add(ConvertSIXml2TimApi.convertMobileTopupValue(value));
			}
		}
		backend.notifyMobileTopupIssuerInfoCompleted(null, values);
	}

	@Override
	public void actionProcessResponseProvideLoyaltyBasket() throws Exception {
		Response_ProvideLoyaltyBasket response = new Response_ProvideLoyaltyBasket(lastReceivedMessage);
		// An absent basket gives an empty list.
		List<com.velneria.timapi.LoyaltyItem> items = new ArrayList<>();
		if (response.getLoyaltyBasket() != null) {
			for (LoyaltyItem item : response.getLoyaltyBasket().getLoyaltyItem()) {
				items.add(ConvertSIXml2TimApi.convertLoyaltyItem(item));
			}
		}
		backend.notifyProvideLoyaltyBasketCompleted(null, items);
	}

	@Override
	public void actionProcessResponseProvideVasResult() throws Exception {
		Response_ProvideVasResult response = new Response_ProvideVasResult(lastReceivedMessage);
		// Unlike the two lists above, an absent list stays null inside the VasResult.
		List<com.velneria.timapi.VasInformationList> lists = null;
		if (response.getVasInformationList() != null) {
			lists = new ArrayList<>();
			for (VasInformationList list : response.getVasInformationList()) {
				lists.add(ConvertSIXml2TimApi.convertVasInformationList(list));
			}
		}
		backend.notifyProvideVasResultCompleted(null, new com.velneria.timapi.VasResult(lists));
	}

	@Override
	public void actionProcessResponseReceiptRequest() throws Exception {
		Response_ReceiptRequest response = new Response_ReceiptRequest(lastReceivedMessage);
		backend.notifyReceiptRequestCompleted(null, new com.velneria.timapi.ReceiptRequestResponse(printData(response.getPrintData())));
	}

	@Override
	public void actionProcessResponseShowDialog() {
		// Empty response objects; nothing is read from the message.
		backend.notifyShowDialogCompleted(null, new com.velneria.timapi.ShowDialogResponse());
	}

	@Override
	public void actionProcessResponseShowSignatureCapture() {
		backend.notifyShowSignatureCaptureCompleted(null, new com.velneria.timapi.ShowSignatureCaptureResponse());
	}

	@Override
	public void actionProcessResponseSoftwareUpdate() {
		// Software update and transaction info are reported with null content.
		backend.notifySoftwareUpdateCompleted(null, null);
	}

	@Override
	public void actionProcessResponseTransactionInfoRequest() {
		backend.notifyTransactionInfoRequestCompleted(null, null);
	}
}
