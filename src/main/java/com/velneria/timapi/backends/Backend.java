/*
 * Holds the state every backend shares and passes request completions and terminal events to
 * registered TerminalListener objects; subclasses supply the actual command methods. A backend is
 * built from its Terminal and an optional TimSavedState, from which it restores terminal status,
 * features, the sequence counter, terminal id, the running request and the two failed types;
 * updateSavedState writes the same values back. Each notifyXCompleted method first clears the
 * running request if it equals X, then wraps the error in a TimEvent and calls each listener,
 * logging any listener exception instead of passing it on. failRequest and failRunningRequest send
 * an error to the matching notify method with a null result. Listener changes made during a
 * delivery go to a copy that becomes the live list once the last delivery ends, and a static
 * daemon Timer is kept for delayed tasks.
 */
package com.velneria.timapi.backends;

import com.velneria.timapi.ActivateResponse;
import com.velneria.timapi.Amount;
import com.velneria.timapi.AmountDiscount;
import com.velneria.timapi.BalanceInquiryResponse;
import com.velneria.timapi.BalanceResponse;
import com.velneria.timapi.Brands;
import com.velneria.timapi.CardData;
import com.velneria.timapi.ClientIdentificationResponse;
import com.velneria.timapi.CommandRequest;
import com.velneria.timapi.CommandResponse;
import com.velneria.timapi.ConfigData;
import com.velneria.timapi.Counters;
import com.velneria.timapi.DeactivateResponse;
import com.velneria.timapi.Features;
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
import com.velneria.timapi.ScreenshotInformation;
import com.velneria.timapi.ShowDialogRequest;
import com.velneria.timapi.ShowDialogResponse;
import com.velneria.timapi.ShowSignatureCaptureRequest;
import com.velneria.timapi.ShowSignatureCaptureResponse;
import com.velneria.timapi.SystemInformationResponse;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalListener;
import com.velneria.timapi.TerminalStatus;
import com.velneria.timapi.ThirdPartyAppPayload;
import com.velneria.timapi.TimEvent;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionInfoRequestResponse;
import com.velneria.timapi.TransactionInformation;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.VasCheckoutInformation;
import com.velneria.timapi.VasResult;
import com.velneria.timapi.constants.AdminFunctions;
import com.velneria.timapi.constants.CardReaderStatus;
import com.velneria.timapi.constants.ConnectionStatus;
import com.velneria.timapi.constants.CounterType;
import com.velneria.timapi.constants.DialogFunctions;
import com.velneria.timapi.constants.FinancialTransactions;
import com.velneria.timapi.constants.FunctionHint;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.LoyaltyFunctionType;
import com.velneria.timapi.constants.MaintenanceType;
import com.velneria.timapi.constants.ManagementStatus;
import com.velneria.timapi.constants.MobileTopupType;
import com.velneria.timapi.constants.NonFinancialTransactions;
import com.velneria.timapi.constants.Reason;
import com.velneria.timapi.constants.ReceiptRequestType;
import com.velneria.timapi.constants.RemoteFunctions;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.SettingType;
import com.velneria.timapi.constants.StatusFunctions;
import com.velneria.timapi.constants.TransactionStatus;
import com.velneria.timapi.constants.TransactionType;
import com.velneria.timapi.constants.UpdateStatus;
import com.velneria.timapi.internal.TimSavedState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract base class for all backends.
 */
public abstract class Backend
{
	// ///////////////
	// Declarations
	// ///////////////
	public final static String CLASS_NAME = Backend.class.getName();
	/**
	 * Created lazily by sharedTimerSchedule as a daemon timer, so pending tasks do not keep the
	 * JVM running. Being static, one timer thread serves every backend in the process, and it is
	 * replaced when scheduling on it throws IllegalStateException.
	 */
	private static Timer sharedTimer;

	/**
	 * Fixed for the life of the backend. The constructor rejects null, so the notify methods and
	 * the hasXFunction checks dereference it without testing.
	 */
	private final Terminal terminal;
	/**
	 * Last known terminal status. It is null until set or restored from saved state, and
	 * setDisconnectedTerminalStatus replaces it with a fixed disconnected snapshot.
	 */
	private TerminalStatus terminalStatus = null;
	/**
	 * Holds an unmodifiable view once setBrands runs. It is null before the first call, and
	 * because updateSavedState does not write it, a restored backend starts with null again.
	 */
	private List<Brands> brands = null;
	/**
	 * Persisted by updateSavedState and restored by the constructor. The hasXFunction checks
	 * further down read terminal.getFeatures(), not this field.
	 */
	private Features features = null;
	/**
	 * Starts at 0 and changes only through setActSeqCounter or a restore, where a missing entry
	 * also yields 0.
	 */
	private int actSeqCounter = 0;
	/**
	 * Not part of the saved state, so it is null after every construction until setConfigData
	 * runs.
	 */
	private ConfigData configData = null;
	/**
	 * Defaults to the empty string rather than null, both here and when the saved state has no
	 * entry for it.
	 */
	private String terminalId = "";
	/**
	 * The request type whose completion is still awaited, or null when idle. setRunningRequest
	 * sets it and the notify method for the same type clears it. Unlike the fields above, its
	 * accessors are not synchronized.
	 */
	private RequestType runningRequest = null;
	/**
	 * Persisted and restored with the saved state. This class only stores and returns it and never
	 * acts on it.
	 */
	private TransactionType failTransactionType = null;
	/**
	 * Handled the same way as failTransactionType, for the mobile topup type.
	 */
	private MobileTopupType failMobileTopupType = null;

	// those are the listener that everyone reads
	private List<TerminalListener> listeners = new ArrayList<TerminalListener>();
	// when a listener enters we create a lock and use those new listeners; when the lock
	// count is 0 we use listeners
	private List<TerminalListener> lockedListeners;
	/**
	 * Number of listener deliveries in progress. While it is above zero, addListener and
	 * removeListener edit lockedListeners instead of listeners, so the list being iterated is
	 * never changed under the loop. Example: a notify call raises it to 1; a listener callback
	 * triggers a nested notify and it becomes 2; the copy replaces the live list only after both
	 * have unlocked back to 0.
	 */
	private int lockCountListeners = 0;

	/**
	 * Replaced in the constructor by a logger tied to the terminal. The entering and exiting calls
	 * log at FINER, and the info calls at INFO.
	 */
	protected Logger logger = null;

	// ///////////////
	// Constructors
	// ///////////////
	public Backend(Terminal terminal, TimSavedState savedState)
	{
		// Fails fast here because the terminal is needed right away to build the logger name and
		// later to build every TimEvent.
		if (terminal == null)
			throw new IllegalArgumentException();

		// The logger created next is named terminal.getLoggerName() followed by the concrete
		// subclass's package name with its first Terminal.LOGGER_NAME.length() characters cut off.
		// Each backend package therefore logs under the terminal's own logger. The subclass
		// package name must be at least that long, or substring throws
		// StringIndexOutOfBoundsException.
		this.terminal = terminal;

		// save a logger
		logger = Logger.getLogger(terminal.getLoggerName()
				+ getClass().getPackage().getName().substring(Terminal.LOGGER_NAME.length()));
		logger.entering(CLASS_NAME, "<constructor>");

		// Without saved state every field keeps its declared default: null objects, a counter of 0
		// and an empty terminal id.
		if (savedState != null)
		{
			// Nested objects are rebuilt through a loader callback. The saved state hands the
			// callback the nested state found under the given key, and the callback constructs the
			// object from it.
			terminalStatus = savedState.getSavedState("terminalStatus", new TimSavedState.SavedStateLoader<TerminalStatus>()
			{
				@Override
				public TerminalStatus load(TimSavedState savedState)
				{
					return new TerminalStatus(savedState);
				}
			});
			// Features are restored the same way, from the nested state under the key "features".
			features = savedState.getSavedState("features", new TimSavedState.SavedStateLoader<Features>()
			{
				@Override
				public Features load(TimSavedState savedState)
				{
					return new Features(savedState);
				}
			});
			// Missing entries fall back to the same defaults the field declarations use: 0 for the
			// counter and "" for the terminal id.
			actSeqCounter = savedState.getInteger("actSeqCounter", 0);
			terminalId = savedState.getString("terminalId", "");

			// restore runningRequest an failed transaction-/topup-type
			runningRequest = savedState.getEnum("runningRequest", RequestType.class);
			// Each enum is read with its class so the stored value can be turned back into a
			// constant. updateSavedState writes all three with addEnum under these same keys.
			failTransactionType = savedState.getEnum("failTransactionType", TransactionType.class);
			failMobileTopupType = savedState.getEnum("failMobileTopupType", MobileTopupType.class);
		}

		logger.exiting(CLASS_NAME, "<constructor>");
	}

	// ///////////////
	// Getter/Setter
	// ///////////////

	public Terminal getTerminal()
	{
		return terminal;
	}

	/**
	 * The status accessors lock on the backend instance, so a status set on one thread is visible
	 * to readers on another.
	 */
	public synchronized TerminalStatus getTerminalStatus()
	{
		return terminalStatus;
	}

	/**
	 * Only stores and logs the status. It does not call notifyTerminalStatusChanged, so listeners
	 * learn of the change only when that method is called separately.
	 */
	public synchronized void setTerminalStatus(TerminalStatus args)
	{
		logger.entering(CLASS_NAME, "setTerminalStatus", args);
		terminalStatus = args;
		logger.exiting(CLASS_NAME, "setTerminalStatus");
	}

	/**
	 * Returns the unmodifiable view, so callers cannot add or remove brands through it. Returns
	 * null before setBrands has run.
	 */
	public synchronized List<Brands> getBrands()
	{
		return brands;
	}

	public synchronized void setBrands(List<Brands> args)
	{
		logger.entering(CLASS_NAME, "setBrands", args);
		// Collections.unmodifiableList wraps the list without copying it, so later changes to the
		// caller's list still show through this view. A null argument throws NullPointerException
		// before the field changes.
		brands = Collections.unmodifiableList(args);
		logger.exiting(CLASS_NAME, "setBrands");
	}

	public synchronized Features getFeatures()
	{
		return features;
	}

	public synchronized void setFeatures(Features args)
	{
		logger.entering(CLASS_NAME, "setFeatures", args);
		features = args;
		logger.exiting(CLASS_NAME, "setFeatures");
	}

	/**
	 * The sequence counter accessors are synchronized like the other stored values; this class
	 * never increments the counter on its own.
	 */
	public synchronized int getActSeqCounter()
	{
		return actSeqCounter;
	}

	public synchronized void setActSeqCounter(int args)
	{
		logger.entering(CLASS_NAME, "setActSeqCounter", args);
		actSeqCounter = args;
		logger.exiting(CLASS_NAME, "setActSeqCounter");
	}

	/**
	 * Plain synchronized storage; nothing in this class reads configData apart from this getter.
	 */
	public synchronized ConfigData getConfigData()
	{
		return configData;
	}

	public synchronized void setConfigData(ConfigData args)
	{
		logger.entering(CLASS_NAME, "setConfigData", args);
		configData = args;
		logger.exiting(CLASS_NAME, "setConfigData");
	}

	/**
	 * Never returns null unless a caller has passed null to setTerminalId, since the default and
	 * the restore fallback are both "".
	 */
	public synchronized String getTerminalId()
	{
		return terminalId;
	}

	public synchronized void setTerminalId(String args)
	{
		logger.entering(CLASS_NAME, "setTerminalId", args);
		terminalId = args;
		logger.exiting(CLASS_NAME, "setTerminalId");
	}

	/**
	 * Unsynchronized read. Returns null when no request is outstanding.
	 */
	public RequestType getRunningRequest()
	{
		return runningRequest;
	}

	/**
	 * True from setRunningRequest until a notify method for the same type runs, or until another
	 * setRunningRequest call stores null.
	 */
	public boolean hasRunningRequest()
	{
		return runningRequest != null;
	}

	/**
	 * Overwrites any previous value without checking whether another request is still outstanding.
	 * The new marker then stays until its own notify method, failRequest for its type, or another
	 * call here.
	 */
	public void setRunningRequest(RequestType request)
	{
		runningRequest = request;
	}

	/**
	 * Clears only when the completed type matches, so a late completion of one request type cannot
	 * wipe the marker of another. Example: with TRANSACTION running, notifyCommitCompleted calls
	 * this with COMMIT and TRANSACTION stays set. Enum constants are singletons, so == is an exact
	 * comparison.
	 */
	public void clearRunningRequestIf(RequestType request)
	{
		if (runningRequest == request)
			runningRequest = null;
	}

	public TransactionType getFailTransactionType()
	{
		return failTransactionType;
	}

	/**
	 * Stored unsynchronized and persisted by updateSavedState. No method in this class reads it.
	 */
	public void setFailTransactionType(TransactionType failTransactionType)
	{
		this.failTransactionType = failTransactionType;
	}

	public MobileTopupType getFailMobileTopupType()
	{
		return failMobileTopupType;
	}

	/**
	 * Like setFailTransactionType, this only stores the value that updateSavedState later
	 * persists.
	 */
	public void setFailMobileTopupType(MobileTopupType failMobileTopupType)
	{
		this.failMobileTopupType = failMobileTopupType;
	}

	/**
	 * Removes all listeners, resets the delivery count and discards any pending copy, so listener
	 * changes made during a delivery still in progress are lost. Terminal status, running request
	 * and the other stored values are kept.
	 */
	public synchronized void dispose()
	{
		logger.entering(CLASS_NAME, "dispose");

		listeners.clear();
		lockCountListeners = 0;
		lockedListeners = null;

		logger.exiting(CLASS_NAME, "dispose");
	}

	// ///////////////
	// Listener
	// ///////////////

	public synchronized void addListener(TerminalListener listener)
	{
		logger.entering(CLASS_NAME, "addListener", listener);
		// A null listener is rejected before either list is touched.
		if (listener == null)
			throw new IllegalArgumentException("listener is null");

		// Outside a delivery the live list is edited directly. During a delivery the first change
		// copies the live list once, and later changes in the same delivery keep editing that
		// copy, which unlockListeners installs when the count returns to 0. Duplicates are not
		// filtered: a listener added twice receives every event twice.
		if (lockCountListeners == 0)
			listeners.add(listener);
		else
		{
			if (lockedListeners == null)
				lockedListeners = new ArrayList<TerminalListener>(listeners);
			lockedListeners.add(listener);
		}

		logger.exiting(CLASS_NAME, "addListener");
	}

	public synchronized void removeListener(TerminalListener listener)
	{
		logger.entering(CLASS_NAME, "removeListener", listener);
		if (listener == null)
			throw new IllegalArgumentException("listener is null");

		// List.remove drops only the first equal entry, so a listener added twice must be removed
		// twice, and removing one that is absent does nothing. During a delivery the removal goes
		// to the copy, so the removed listener can still receive the event being delivered.
		if (lockCountListeners == 0)
			listeners.remove(listener);
		else
		{
			if (lockedListeners == null)
				lockedListeners = new ArrayList<TerminalListener>(listeners);
			lockedListeners.remove(listener);
		}

		logger.exiting(CLASS_NAME, "removeListener");
	}

	// ///////////////
	// completion methods
	// ///////////////

	public void notifyConnectCompleted(TimException error)
	{
		// Every notify method logs entry at FINER and a readable summary at INFO before doing
		// anything else, so failed or refused deliveries still leave a trace.
		logger.entering(CLASS_NAME, "notifyConnectCompleted", error);
		logger.info("notifyConnectCompleted(" + error + ")");
		// Clearing before delivery means a listener that starts another request of the same type
		// from inside its callback keeps its new marker. Clearing after the loop would erase it.
		clearRunningRequestIf(RequestType.CONNECT);
		// The event carries the terminal, the error exactly as passed (which may be null) and the
		// request type. One event is built and shared by all listeners.
		TimEvent event = new TimEvent(terminal, error, RequestType.CONNECT);
		// Locking before the loop sends any addListener or removeListener call made from a
		// callback to the copy, so the list this loop iterates is not modified while it runs.
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			// Each listener call is isolated. A thrown Exception is logged at SEVERE and the loop
			// goes on to the next listener, so one failing listener does not stop the others or
			// reach the code that reported the completion.
			try
			{
				listener.connectCompleted(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyConnectCompleted() exception", exception);
			}
		}
		// Pairs with lockListeners above. It is reached even when listeners threw, because each
		// Exception is caught inside the loop.
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyConnectCompleted");
	}

	/**
	 * Unsolicited event. It does not clear the running request and passes the terminal and error
	 * directly, without a TimEvent, so an outstanding request stays marked until
	 * failRunningRequest or its own completion clears it.
	 */
	public void notifyDisconnected(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyDisconnected", error);
		logger.info("notifyDisconnected(" + error + ")");
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.disconnected(terminal, error);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyDisconnected() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyDisconnected");
	}

	/**
	 * The response is handed to listeners unchanged. failRequest calls this with a null response,
	 * so on failure listeners see the error together with a null ActivateResponse.
	 */
	public void notifyActivateCompleted(TimException error, ActivateResponse response)
	{
		logger.entering(CLASS_NAME, "notifyActivateCompleted", new Object[]
		{ error, response });
		logger.info("notifyActivateCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.ACTIVATE);
		TimEvent event = new TimEvent(terminal, error, RequestType.ACTIVATE);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.activateCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyActivateCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyActivateCompleted");
	}

	/**
	 * Listeners receive only the event and no result object for application information.
	 */
	public void notifyApplicationInformationCompleted(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyApplicationInformationCompleted", error);
		logger.info("notifyApplicationInformationCompleted(" + error + ")");
		clearRunningRequestIf(RequestType.APPLICATION_INFORMATION);
		TimEvent event = new TimEvent(terminal, error, RequestType.APPLICATION_INFORMATION);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.applicationInformationCompleted(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyApplicationInformationCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyApplicationInformationCompleted");
	}

	/**
	 * Clears RequestType.BALANCE only. BALANCE_INQUIRY has its own notify method, and neither
	 * clears the other's marker.
	 */
	public void notifyBalanceCompleted(TimException error, BalanceResponse response)
	{
		logger.entering(CLASS_NAME, "notifyBalanceCompleted", new Object[]
		{ error, response });
		logger.info("notifyBalanceCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.BALANCE);
		TimEvent event = new TimEvent(terminal, error, RequestType.BALANCE);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.balanceCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyBalanceCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyBalanceCompleted");
	}

	/**
	 * Only the event is delivered; the settings that were sent are not echoed back to listeners.
	 */
	public void notifyChangeSettingsCompleted(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyChangeSettingsCompleted", error);
		logger.info("notifyChangeSettingsCompleted(" + error + ")");
		clearRunningRequestIf(RequestType.CHANGE_SETTINGS);
		TimEvent event = new TimEvent(terminal, error, RequestType.CHANGE_SETTINGS);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.changeSettingsCompleted(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyChangeSettingsCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyChangeSettingsCompleted");
	}

	/**
	 * Commit, DCC rates, reconfig and rollback all report a PrintData result, but each clears only
	 * its own request type.
	 */
	public void notifyCommitCompleted(TimException error, PrintData response)
	{
		logger.entering(CLASS_NAME, "notifyCommitCompleted", new Object[]
		{ error, response });
		logger.info("notifyCommitCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.COMMIT);
		TimEvent event = new TimEvent(terminal, error, RequestType.COMMIT);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.commitCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyCommitCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyCommitCompleted");
	}

	/**
	 * Delivers the Counters result; failRequest passes null for it.
	 */
	public void notifyCounterRequestCompleted(TimException error, Counters response)
	{
		logger.entering(CLASS_NAME, "notifyCounterRequestCompleted", new Object[]
		{ error, response });
		logger.info("notifyCounterRequestCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.COUNTER_REQUEST);
		TimEvent event = new TimEvent(terminal, error, RequestType.COUNTER_REQUEST);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.counterRequestCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyCounterRequestCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyCounterRequestCompleted");
	}

	/**
	 * Mirrors notifyActivateCompleted with RequestType.DEACTIVATE and a DeactivateResponse.
	 */
	public void notifyDeactivateCompleted(TimException error, DeactivateResponse response)
	{
		logger.entering(CLASS_NAME, "notifyDeactivateCompleted", new Object[]
		{ error, response });
		logger.info("notifyDeactivateCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.DEACTIVATE);
		TimEvent event = new TimEvent(terminal, error, RequestType.DEACTIVATE);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.deactivateCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyDeactivateCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyDeactivateCompleted");
	}

	/**
	 * Same PrintData result type as commit, cleared under RequestType.DCC_RATES.
	 */
	public void notifyDccRatesCompleted(TimException error, PrintData response)
	{
		logger.entering(CLASS_NAME, "notifyDccRatesCompleted", new Object[]
		{ error, response });
		logger.info("notifyDccRatesCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.DCC_RATES);
		TimEvent event = new TimEvent(terminal, error, RequestType.DCC_RATES);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.dccRatesCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyDccRatesCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyDccRatesCompleted");
	}

	/**
	 * Hands listeners the hardware information response, or null when failRequest reports a
	 * failure.
	 */
	public void notifyHardwareInformationCompleted(TimException error, HardwareInformationResponse response)
	{
		logger.entering(CLASS_NAME, "notifyHardwareInformationCompleted", new Object[]
		{ error, response });
		logger.info("notifyHardwareInformationCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.HARDWARE_INFORMATION);
		TimEvent event = new TimEvent(terminal, error, RequestType.HARDWARE_INFORMATION);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.hardwareInformationCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyHardwareInformationCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyHardwareInformationCompleted");
	}

	/**
	 * Uses the same CardData result type as notifyLoyaltyDataCompleted but clears only
	 * INIT_TRANSACTION.
	 */
	public void notifyInitTransactionCompleted(TimException error, CardData response)
	{
		logger.entering(CLASS_NAME, "notifyInitTransactionCompleted", new Object[]
		{ error, response });
		logger.info("notifyInitTransactionCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.INIT_TRANSACTION);
		TimEvent event = new TimEvent(terminal, error, RequestType.INIT_TRANSACTION);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.initTransactionCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyInitTransactionCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyInitTransactionCompleted");
	}

	/**
	 * INIT_TRANSACTION_WITH_DIALOG is a separate request type from INIT_TRANSACTION, so this
	 * completion leaves a pending INIT_TRANSACTION marker in place, and the other way round.
	 */
	public void notifyInitTransactionWithDialogCompleted(TimException error, InitTransactionResponse response)
	{
		logger.entering(CLASS_NAME, "notifyInitTransactionWithDialogCompleted", new Object[]
		{ error, response });
		logger.info("notifyInitTransactionWithDialogCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.INIT_TRANSACTION_WITH_DIALOG);
		TimEvent event = new TimEvent(terminal, error, RequestType.INIT_TRANSACTION_WITH_DIALOG);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.initTransactionWithDialogCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyInitTransactionWithDialogCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyInitTransactionWithDialogCompleted");
	}

	/**
	 * Event-only completion for RequestType.LOGIN.
	 */
	public void notifyLoginCompleted(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyLoginCompleted", error);
		logger.info("notifyLoginCompleted(" + error + ")");
		clearRunningRequestIf(RequestType.LOGIN);
		TimEvent event = new TimEvent(terminal, error, RequestType.LOGIN);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.loginCompleted(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyLoginCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyLoginCompleted");
	}

	/**
	 * Event-only completion for RequestType.LOGOUT; it does not touch the login marker.
	 */
	public void notifyLogoutCompleted(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyLogoutCompleted", error);
		logger.info("notifyLogoutCompleted(" + error + ")");
		clearRunningRequestIf(RequestType.LOGOUT);
		TimEvent event = new TimEvent(terminal, error, RequestType.LOGOUT);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.logoutCompleted(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyLogoutCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyLogoutCompleted");
	}

	/**
	 * Event-only completion for RequestType.REBOOT. Connection state is not changed here.
	 */
	public void notifyRebootCompleted(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyRebootCompleted", error);
		logger.info("notifyRebootCompleted(" + error + ")");
		clearRunningRequestIf(RequestType.REBOOT);
		TimEvent event = new TimEvent(terminal, error, RequestType.REBOOT);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.rebootCompleted(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyRebootCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyRebootCompleted");
	}

	/**
	 * Passes the ReconciliationResponse through unchanged.
	 */
	public void notifyReconciliationCompleted(TimException error, ReconciliationResponse response)
	{
		logger.entering(CLASS_NAME, "notifyReconciliationCompleted", new Object[]
		{ error, response });
		logger.info("notifyReconciliationCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.RECONCILIATION);
		TimEvent event = new TimEvent(terminal, error, RequestType.RECONCILIATION);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.reconciliationCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyReconciliationCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyReconciliationCompleted");
	}

	/**
	 * Clears RECEIPT_REQUEST and passes the receipt response, which is null when reached from
	 * failRequest.
	 */
	public void notifyReceiptRequestCompleted(TimException error, ReceiptRequestResponse response)
	{
		logger.entering(CLASS_NAME, "notifyReceiptRequestCompleted", new Object[]
		{ error, response });
		logger.info("notifyReceiptRequestCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.RECEIPT_REQUEST);
		TimEvent event = new TimEvent(terminal, error, RequestType.RECEIPT_REQUEST);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.receiptRequestCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyReceiptRequestCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyReceiptRequestCompleted");
	}

	/**
	 * Transaction info requests have their own request type, so this does not clear a pending
	 * TRANSACTION marker.
	 */
	public void notifyTransactionInfoRequestCompleted(TimException error, TransactionInfoRequestResponse response)
	{
		logger.entering(CLASS_NAME, "notifyTransactionInfoRequestCompleted", new Object[]
		{ error, response });
		logger.info("notifyTransactionInfoRequestCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.TRANSACTION_INFO_REQUEST);
		TimEvent event = new TimEvent(terminal, error, RequestType.TRANSACTION_INFO_REQUEST);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.transactionInfoRequestCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyTransactionInfoRequestCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyTransactionInfoRequestCompleted");
	}

	/**
	 * The single completion for both reconfig overloads; either way listeners get a PrintData.
	 */
	public void notifyReconfigCompleted(TimException error, PrintData response)
	{
		logger.entering(CLASS_NAME, "notifyReconfigCompleted", new Object[]
		{ error, response });
		logger.info("notifyReconfigCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.RECONFIG);
		TimEvent event = new TimEvent(terminal, error, RequestType.RECONFIG);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.reconfigCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyReconfigCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyReconfigCompleted");
	}

	/**
	 * Rollback reports a PrintData like commit, but only ROLLBACK is cleared.
	 */
	public void notifyRollbackCompleted(TimException error, PrintData response)
	{
		logger.entering(CLASS_NAME, "notifyRollbackCompleted", new Object[]
		{ error, response });
		logger.info("notifyRollbackCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.ROLLBACK);
		TimEvent event = new TimEvent(terminal, error, RequestType.ROLLBACK);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.rollbackCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyRollbackCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyRollbackCompleted");
	}

	/**
	 * The result is an UpdateStatus constant, which is null when failRequest reports a failure.
	 */
	public void notifySoftwareUpdateCompleted(TimException error, UpdateStatus response)
	{
		logger.entering(CLASS_NAME, "notifySoftwareUpdateCompleted", new Object[]
		{ error, response });
		logger.info("notifySoftwareUpdateCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.SOFTWARE_UPDATE);
		TimEvent event = new TimEvent(terminal, error, RequestType.SOFTWARE_UPDATE);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.softwareUpdateCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifySoftwareUpdateCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifySoftwareUpdateCompleted");
	}

	/**
	 * Passes the system information response through unchanged.
	 */
	public void notifySystemInformationCompleted(TimException error, SystemInformationResponse response)
	{
		logger.entering(CLASS_NAME, "notifySystemInformationCompleted", new Object[]
		{ error, response });
		logger.info("notifySystemInformationCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.SYSTEM_INFORMATION);
		TimEvent event = new TimEvent(terminal, error, RequestType.SYSTEM_INFORMATION);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.systemInformationCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifySystemInformationCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifySystemInformationCompleted");
	}

	/**
	 * Used for every transaction variant declared below, since this class has only one transaction
	 * request type. notifyDeferredAuth also hands listeners a TransactionResponse, but it neither
	 * clears the running request nor builds an event.
	 */
	public void notifyTransactionCompleted(TimException error, TransactionResponse response)
	{
		logger.entering(CLASS_NAME, "notifyTransactionCompleted", new Object[]
		{ error, response });
		logger.info("notifyTransactionCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.TRANSACTION);
		TimEvent event = new TimEvent(terminal, error, RequestType.TRANSACTION);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.transactionCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyTransactionCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyTransactionCompleted");
	}

	/**
	 * Clears CLIENT_IDENTIFICATION and passes the identification response.
	 */
	public void notifyClientIdentificationCompleted(TimException error, ClientIdentificationResponse response)
	{
		logger.entering(CLASS_NAME, "notifyClientIdentificationCompleted", new Object[]
		{ error, response });
		logger.info("notifyClientIdentificationCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.CLIENT_IDENTIFICATION);
		TimEvent event = new TimEvent(terminal, error, RequestType.CLIENT_IDENTIFICATION);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.clientIdentificationCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyClientIdentificationCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyClientIdentificationCompleted");
	}

	/**
	 * Listeners receive only the terminal, with no status object and no event. The running request
	 * is not touched.
	 */
	public void notifyTerminalStatusChanged()
	{
		logger.entering(CLASS_NAME, "notifyTerminalStatusChanged");
		logger.info("notifyTerminalStatusChanged()");
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.terminalStatusChanged(terminal);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyTerminalStatusChanged() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyTerminalStatusChanged");
	}

	/**
	 * Event-only completion for RequestType.CLOSE_READER.
	 */
	public void notifyCloseReaderCompleted(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyCloseReaderCompleted", error);
		logger.info("notifyCloseReaderCompleted(" + error + ")");
		clearRunningRequestIf(RequestType.CLOSE_READER);
		TimEvent event = new TimEvent(terminal, error, RequestType.CLOSE_READER);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.closeReaderCompleted(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyCloseReaderCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyCloseReaderCompleted");
	}

	/**
	 * Event-only completion for RequestType.OPEN_READER.
	 */
	public void notifyOpenReaderCompleted(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyOpenReaderCompleted", error);
		logger.info("notifyOpenReaderCompleted(" + error + ")");
		clearRunningRequestIf(RequestType.OPEN_READER);
		TimEvent event = new TimEvent(terminal, error, RequestType.OPEN_READER);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.openReaderCompleted(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyOpenReaderCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyOpenReaderCompleted");
	}

	/**
	 * Event-only completion for RequestType.EJECT_CARD.
	 */
	public void notifyEjectCardCompleted(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyEjectCardCompleted", error);
		logger.info("notifyEjectCardCompleted(" + error + ")");
		clearRunningRequestIf(RequestType.EJECT_CARD);
		TimEvent event = new TimEvent(terminal, error, RequestType.EJECT_CARD);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.ejectCardCompleted(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyEjectCardCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyEjectCardCompleted");
	}

	/**
	 * Opening and closing the maintenance window are separate request types, each cleared only by
	 * its own completion.
	 */
	public void notifyOpenMaintenanceWindowCompleted(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyOpenMaintenanceWindowCompleted", error);
		logger.info("notifyOpenMaintenanceWindowCompleted(" + error + ")");
		clearRunningRequestIf(RequestType.OPEN_MAINTENANCE_WINDOW);
		TimEvent event = new TimEvent(terminal, error, RequestType.OPEN_MAINTENANCE_WINDOW);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.openMaintenanceWindowCompleted(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyOpenMaintenanceWindowCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyOpenMaintenanceWindowCompleted");
	}

	public void notifyCloseMaintenanceWindowCompleted(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyCloseMaintenanceWindowCompleted", error);
		logger.info("notifyCloseMaintenanceWindowCompleted(" + error + ")");
		clearRunningRequestIf(RequestType.CLOSE_MAINTENANCE_WINDOW);
		TimEvent event = new TimEvent(terminal, error, RequestType.CLOSE_MAINTENANCE_WINDOW);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.closeMaintenanceWindowCompleted(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyCloseMaintenanceWindowCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyCloseMaintenanceWindowCompleted");
	}

	/**
	 * Event-only completion for RequestType.ACTIVATE_SERVICE_MENU.
	 */
	public void notifyActivateServiceMenuCompleted(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyActivateServiceMenuCompleted", error);
		logger.info("notifyActivateServiceMenuCompleted(" + error + ")");
		clearRunningRequestIf(RequestType.ACTIVATE_SERVICE_MENU);
		TimEvent event = new TimEvent(terminal, error, RequestType.ACTIVATE_SERVICE_MENU);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.activateServiceMenuCompleted(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyActivateServiceMenuCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyActivateServiceMenuCompleted");
	}

	/**
	 * As with the maintenance window, dialog mode open and close are cleared independently.
	 */
	public void notifyOpenDialogModeCompleted(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyOpenDialogModeCompleted", error);
		logger.info("notifyOpenDialogModeCompleted(" + error + ")");
		clearRunningRequestIf(RequestType.OPEN_DIALOG_MODE);
		TimEvent event = new TimEvent(terminal, error, RequestType.OPEN_DIALOG_MODE);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.openDialogModeCompleted(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyOpenDialogModeCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyOpenDialogModeCompleted");
	}

	public void notifyCloseDialogModeCompleted(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyCloseDialogModeCompleted", error);
		logger.info("notifyCloseDialogModeCompleted(" + error + ")");
		clearRunningRequestIf(RequestType.CLOSE_DIALOG_MODE);
		TimEvent event = new TimEvent(terminal, error, RequestType.CLOSE_DIALOG_MODE);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.closeDialogModeCompleted(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyCloseDialogModeCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyCloseDialogModeCompleted");
	}

	/**
	 * Passes the signature capture response, or null on failure.
	 */
	public void notifyShowSignatureCaptureCompleted(TimException error, ShowSignatureCaptureResponse response)
	{
		logger.entering(CLASS_NAME, "notifyShowSignatureCaptureCompleted", new Object[]
		{ error, response });
		logger.info("notifyShowSignatureCaptureCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.SHOW_SIGNATURE_CAPTURE);
		TimEvent event = new TimEvent(terminal, error, RequestType.SHOW_SIGNATURE_CAPTURE);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.showSignatureCaptureCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyShowSignatureCaptureCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyShowSignatureCaptureCompleted");
	}

	/**
	 * Passes the dialog response, or null on failure.
	 */
	public void notifyShowDialogCompleted(TimException error, ShowDialogResponse response)
	{
		logger.entering(CLASS_NAME, "notifyShowDialogCompleted", new Object[]
		{ error, response });
		logger.info("notifyShowDialogCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.SHOW_DIALOG);
		TimEvent event = new TimEvent(terminal, error, RequestType.SHOW_DIALOG);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.showDialogCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyShowDialogCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyShowDialogCompleted");
	}

	/**
	 * The list of command responses is passed on as is, not copied, so every listener receives the
	 * same list instance.
	 */
	public void notifySendCardCommandCompleted(TimException error, List<CommandResponse> response)
	{
		logger.entering(CLASS_NAME, "notifySendCardCommandCompleted", new Object[]
		{ error, response });
		logger.info("notifySendCardCommandCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.SEND_CARD_COMMAND);
		TimEvent event = new TimEvent(terminal, error, RequestType.SEND_CARD_COMMAND);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.sendCardCommandCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifySendCardCommandCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifySendCardCommandCompleted");
	}

	/**
	 * Clears BALANCE_INQUIRY only and leaves a BALANCE marker untouched.
	 */
	public void notifyBalanceInquiryCompleted(TimException error, BalanceInquiryResponse response)
	{
		logger.entering(CLASS_NAME, "notifyBalanceInquiryCompleted", new Object[]
		{ error, response });
		logger.info("notifyBalanceInquiryCompleted(" + error + "," + response + ")");
		clearRunningRequestIf(RequestType.BALANCE_INQUIRY);
		TimEvent event = new TimEvent(terminal, error, RequestType.BALANCE_INQUIRY);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.balanceInquiryCompleted(event, response);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyBalanceInquiryCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyBalanceInquiryCompleted");
	}

	/**
	 * Unsolicited. The checkout information is passed with the terminal, without an event and
	 * without clearing the running request, unlike notifyFinishCheckoutCompleted, which carries
	 * the same type.
	 */
	public void notifyVasInfo(VasCheckoutInformation vasCheckoutInformation)
	{
		logger.entering(CLASS_NAME, "notifyVasInfo", vasCheckoutInformation);
		logger.info("notifyVasInfo(" + vasCheckoutInformation + ")");
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.vasInfo(terminal, vasCheckoutInformation);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyVasInfo() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyVasInfo");
	}

	/**
	 * Unsolicited transaction response. The running request, including a pending TRANSACTION, is
	 * left as it is.
	 */
	public void notifyDeferredAuth(TransactionResponse transactionResponse)
	{
		logger.entering(CLASS_NAME, "notifyDeferredAuth", transactionResponse);
		logger.info("notifyDeferredAuth(" + transactionResponse + ")");
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.deferredAuth(terminal, transactionResponse);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyDeferredAuth() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyDeferredAuth");
	}

	/**
	 * Unsolicited key event carrying a Reason. The running request is not cleared.
	 */
	public void notifyKeyPressed(Reason reason)
	{
		logger.entering(CLASS_NAME, "notifyKeyPressed", reason);
		logger.info("notifyKeyPressed(" + reason + ")");
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.keyPressed(terminal, reason);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyKeyPressed() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyKeyPressed");
	}

	/**
	 * Unsolicited. No RequestType is cleared here, and the abstract screenshot() command below
	 * returns nothing.
	 */
	public void notifyScreenshot(ScreenshotInformation data)
	{
		logger.entering(CLASS_NAME, "notifyScreenshot", data);
		logger.info("notifyScreenshot(" + data + ")");
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.screenshot(terminal, data);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyScreenshot() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyScreenshot");
	}

	/**
	 * Reports an error outside any request. Unlike failRequest, it neither clears the running
	 * request nor builds a TimEvent.
	 */
	public void notifyErrorNotification(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyErrorNotification", error);
		logger.info("notifyErrorNotification(" + error + ")");
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.errorNotification(terminal, error);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyErrorNotification() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyErrorNotification");
	}

	/**
	 * The listener method is printOnTerminal rather than a ...Completed name, but the
	 * clear-then-deliver steps are the same.
	 */
	public void notifyPrintOnTerminalCompleted(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyPrintOnTerminalCompleted", error);
		logger.info("notifyPrintOnTerminalCompleted(" + error + ")");
		clearRunningRequestIf(RequestType.PRINT_ON_TERMINAL);
		TimEvent event = new TimEvent(terminal, error, RequestType.PRINT_ON_TERMINAL);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.printOnTerminal(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyPrintOnTerminalCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyPrintOnTerminalCompleted");
	}

	/**
	 * Shares CardData with initTransaction but clears only LOYALTY_DATA.
	 */
	public void notifyLoyaltyDataCompleted(TimException error, CardData cardData)
	{
		logger.entering(CLASS_NAME, "notifyLoyaltyDataCompleted", new Object[]
		{ error, cardData });
		logger.info("notifyLoyaltyDataCompleted(" + error + "," + cardData + ")");
		clearRunningRequestIf(RequestType.LOYALTY_DATA);
		TimEvent event = new TimEvent(terminal, error, RequestType.LOYALTY_DATA);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.loyaltyDataCompleted(event, cardData);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyLoyaltyDataCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyLoyaltyDataCompleted");
	}

	/**
	 * Event-only completion for RequestType.START_CHECKOUT.
	 */
	public void notifyStartCheckoutCompleted(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyStartCheckoutCompleted", error);
		logger.info("notifyStartCheckoutCompleted(" + error + ")");
		clearRunningRequestIf(RequestType.START_CHECKOUT);
		TimEvent event = new TimEvent(terminal, error, RequestType.START_CHECKOUT);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.startCheckoutCompleted(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyStartCheckoutCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyStartCheckoutCompleted");
	}

	/**
	 * Completion form of checkout information, with an event and a cleared FINISH_CHECKOUT marker,
	 * in contrast to notifyVasInfo.
	 */
	public void notifyFinishCheckoutCompleted(TimException error, VasCheckoutInformation vasCheckoutInformation)
	{
		logger.entering(CLASS_NAME, "notifyFinishCheckoutCompleted", new Object[]
		{ error, vasCheckoutInformation });
		logger.info("notifyFinishCheckoutCompleted(" + error + "," + vasCheckoutInformation + ")");
		clearRunningRequestIf(RequestType.FINISH_CHECKOUT);
		TimEvent event = new TimEvent(terminal, error, RequestType.FINISH_CHECKOUT);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.finishCheckoutCompleted(event, vasCheckoutInformation);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyFinishCheckoutCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyFinishCheckoutCompleted");
	}

	/**
	 * Delivers the returned basket list unchanged, or null on failure.
	 */
	public void notifyProvideLoyaltyBasketCompleted(TimException error, List<LoyaltyItem> basket)
	{
		logger.entering(CLASS_NAME, "notifyProvideLoyaltyBasketCompleted", new Object[]
		{ error, basket });
		logger.info("notifyProvideLoyaltyBasketCompleted(" + error + "," + basket + ")");
		clearRunningRequestIf(RequestType.PROVIDE_LOYALTY_BASKET);
		TimEvent event = new TimEvent(terminal, error, RequestType.PROVIDE_LOYALTY_BASKET);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.provideLoyaltyBasketCompleted(event, basket);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyProvideLoyaltyBasketCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyProvideLoyaltyBasketCompleted");
	}

	/**
	 * Delivers the VasResult, or null when reached from failRequest.
	 */
	public void notifyProvideVasResultCompleted(TimException error, VasResult vasResult)
	{
		logger.entering(CLASS_NAME, "notifyProvideVasResultCompleted", new Object[]
		{ error, vasResult });
		logger.info("notifyProvideVasResultCompleted(" + error + "," + vasResult + ")");
		clearRunningRequestIf(RequestType.PROVIDE_VAS_RESULT);
		TimEvent event = new TimEvent(terminal, error, RequestType.PROVIDE_VAS_RESULT);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.provideVasResultCompleted(event, vasResult);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyProvideVasResultCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyProvideVasResultCompleted");
	}

	/**
	 * Delivers the list of topup values unchanged, or null on failure.
	 */
	public void notifyMobileTopupIssuerInfoCompleted(TimException error, List<MobileTopupValue> topupValue)
	{
		logger.entering(CLASS_NAME, "notifyMobileTopupIssuerInfoCompleted", new Object[]
		{ error, topupValue });
		logger.info("notifyMobileTopupIssuerInfoCompleted(" + error + "," + topupValue + ")");
		clearRunningRequestIf(RequestType.MOBILE_TOPUP_ISSUER_INFO);
		TimEvent event = new TimEvent(terminal, error, RequestType.MOBILE_TOPUP_ISSUER_INFO);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.mobileTopupIssuerInfoCompleted(event, topupValue);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyMobileTopupIssuerInfoCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyMobileTopupIssuerInfoCompleted");
	}

	/**
	 * Clears MOBILE_TOPUP and passes the topup result. The failed topup type is stored separately
	 * and not set here.
	 */
	public void notifyMobileTopupCompleted(TimException error, MobileTopupData mobileTopupResult)
	{
		logger.entering(CLASS_NAME, "notifyMobileTopupCompleted", new Object[]
		{ error, mobileTopupResult });
		logger.info("notifyMobileTopupCompleted(" + error + "," + mobileTopupResult + ")");
		clearRunningRequestIf(RequestType.MOBILE_TOPUP);
		TimEvent event = new TimEvent(terminal, error, RequestType.MOBILE_TOPUP);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.mobileTopupCompleted(event, mobileTopupResult);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyMobileTopupCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyMobileTopupCompleted");
	}

	/**
	 * Unsolicited payload delivery. The thirdPartyAppData command has no RequestType case in
	 * failRequest, and nothing is cleared here.
	 */
	public void notifyThirdPartyAppData(ThirdPartyAppPayload thirdPartyAppPayload)
	{
		logger.entering(CLASS_NAME, "notifyThirdPartyAppData", thirdPartyAppPayload);
		logger.info("notifyThirdPartyAppData(" + thirdPartyAppPayload + ")");
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.thirdPartyAppData(terminal, thirdPartyAppPayload);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyThirdPartyAppData() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyThirdPartyAppData");
	}

	/**
	 * Passes the alias string; failRequest passes null for it.
	 */
	public void notifyRequestAliasCompleted(TimException error, String alias)
	{
		logger.entering(CLASS_NAME, "notifyRequestAliasCompleted", new Object[]
		{ error, alias });
		logger.info("notifyRequestAliasCompleted(" + error + "," + alias + ")");
		clearRunningRequestIf(RequestType.REQUEST_ALIAS);
		TimEvent event = new TimEvent(terminal, error, RequestType.REQUEST_ALIAS);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.requestAliasCompleted(event, alias);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyRequestAliasCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyRequestAliasCompleted");
	}

	/**
	 * Event-only completion for RequestType.DEVICE_MAINTENANCE.
	 */
	public void notifyDeviceMaintenanceCompleted(TimException error)
	{
		logger.entering(CLASS_NAME, "notifyDeviceMaintenanceCompleted", error);
		logger.info("notifyDeviceMaintenanceCompleted(" + error + ")");
		clearRunningRequestIf(RequestType.DEVICE_MAINTENANCE);
		TimEvent event = new TimEvent(terminal, error, RequestType.DEVICE_MAINTENANCE);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.deviceMaintenanceCompleted(event);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyDeviceMaintenanceCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyDeviceMaintenanceCompleted");
	}

	/**
	 * The age check result uses the TransactionInformation type, and failRequest passes null for
	 * it.
	 */
	public void notifyAgeCheckCompleted(TimException error, TransactionInformation ageCheckInformation)
	{
		logger.entering(CLASS_NAME, "notifyAgeCheckCompleted", new Object[]
		{ error, ageCheckInformation });
		logger.info("notifyAgeCheckCompleted(" + error + "," + ageCheckInformation + ")");
		clearRunningRequestIf(RequestType.AGE_CHECK);
		TimEvent event = new TimEvent(terminal, error, RequestType.AGE_CHECK);
		lockListeners();
		for (TerminalListener listener : listeners)
		{
			try
			{
				listener.ageCheckCompleted(event, ageCheckInformation);
			}
			catch (Exception exception)
			{
				logger.log(Level.SEVERE, CLASS_NAME + ".notifyAgeCheckCompleted() exception", exception);
			}
		}
		unlockListeners();
		logger.exiting(CLASS_NAME, "notifyAgeCheckCompleted");
	}

	// ///////////////
	// methods
	// ///////////////
	// methods for checking SixMl functions
	public boolean hasGuide(Guides guide)
	{
		// Unlike the function checks below, this has no fallback for missing data. It reads the
		// terminal settings directly and requires getSettings() and getGuides() to be non-null.
		return terminal.getSettings().getGuides().contains(guide);
	}

	/**
	 * A terminal without features counts as supporting everything, so each check answers true
	 * until features are known. After that only functions in the listed set pass. Example: with
	 * features null any func gives true; with features whose admin set lacks func, the result is
	 * false.
	 */
	public boolean hasAdminFunction(AdminFunctions func)
	{
		return terminal.getFeatures() == null
				|| terminal.getFeatures().getSixml().getAdminFunctions().contains(func);
	}

	public boolean hasStatusFunction(StatusFunctions func)
	{
		// Same null-means-allowed rule, applied to the status function set.
		return terminal.getFeatures() == null
				|| terminal.getFeatures().getSixml().getStatusFunctions().contains(func);
	}

	public boolean hasFinancialFunction(FinancialTransactions func)
	{
		// Same rule for financial functions; getSixml() must be non-null once features exist.
		return terminal.getFeatures() == null
				|| terminal.getFeatures().getSixml().getFinancialFunctions().contains(func);
	}

	public boolean hasNonFinancialFunction(NonFinancialTransactions func)
	{
		// Same rule for non-financial functions.
		return terminal.getFeatures() == null
				|| terminal.getFeatures().getSixml().getNonFinancialFunctions().contains(func);
	}

	public boolean hasDialogFunction(DialogFunctions func)
	{
		// Same rule for dialog functions.
		return terminal.getFeatures() == null
				|| terminal.getFeatures().getSixml().getDialogFunctions().contains(func);
	}

	public boolean hasRemoteFunction(RemoteFunctions func)
	{
		// Same rule for remote functions.
		return terminal.getFeatures() == null
				|| terminal.getFeatures().getSixml().getRemoteFunctions().contains(func);
	}

	// methods for failing requests
	public void failRunningRequest(TimException error)
	{
		logger.entering(CLASS_NAME, "failRunningRequest", new Object[]
		{ error, getRunningRequest() });

		// Nothing is done when idle. Otherwise the notify call made by failRequest clears the
		// marker, so afterwards hasRunningRequest() is false.
		RequestType runningRequest = getRunningRequest();
		if (runningRequest != null)
			failRequest(runningRequest, error);

		logger.exiting(CLASS_NAME, "failRunningRequest");
	}

	public void failRequest(RequestType requestType, TimException error)
	{
		logger.entering(CLASS_NAME, "failRequest", new Object[]
		{ requestType, error });
		logger.info("failRequest(" + requestType + " " + error + ")");
		// Each case calls the matching notify method with a null result. That clears the marker
		// through clearRunningRequestIf and informs listeners, so to listeners a failure looks
		// like a completion carrying an error. A type without a case is only logged. A null
		// requestType throws NullPointerException at the switch, which failRunningRequest avoids
		// by checking first.
		switch (requestType)
		{
			case ACTIVATE:
				notifyActivateCompleted(error, null);
				break;
			case APPLICATION_INFORMATION:
				notifyApplicationInformationCompleted(error);
				break;
			case BALANCE:
				notifyBalanceCompleted(error, null);
				break;
			case COMMIT:
				notifyCommitCompleted(error, null);
				break;
			case COUNTER_REQUEST:
				notifyCounterRequestCompleted(error, null);
				break;
			case DCC_RATES:
				notifyDccRatesCompleted(error, null);
				break;
			case DEACTIVATE:
				notifyDeactivateCompleted(error, null);
				break;
			case HARDWARE_INFORMATION:
				notifyHardwareInformationCompleted(error, null);
				break;
			case CHANGE_SETTINGS:
				notifyChangeSettingsCompleted(error);
				break;
			case INIT_TRANSACTION:
				notifyInitTransactionCompleted(error, null);
				break;
			case INIT_TRANSACTION_WITH_DIALOG:
				notifyInitTransactionWithDialogCompleted(error, null);
				break;
			case LOGIN:
				notifyLoginCompleted(error);
				break;
			case LOGOUT:
				notifyLogoutCompleted(error);
				break;
			case REBOOT:
				notifyRebootCompleted(error);
				break;
			case RECEIPT_REQUEST:
				notifyReceiptRequestCompleted(error, null);
				break;
			case TRANSACTION_INFO_REQUEST:
				notifyTransactionInfoRequestCompleted(error, null);
				break;
			case RECONCILIATION:
				notifyReconciliationCompleted(error, null);
				break;
			case RECONFIG:
				notifyReconfigCompleted(error, null);
				break;
			case ROLLBACK:
				notifyRollbackCompleted(error, null);
				break;
			case SOFTWARE_UPDATE:
				notifySoftwareUpdateCompleted(error, null);
				break;
			case SYSTEM_INFORMATION:
				notifySystemInformationCompleted(error, null);
				break;
			case TRANSACTION:
				notifyTransactionCompleted(error, null);
				break;
			// CONNECT is failed through notifyConnectCompleted, not notifyDisconnected, so the
			// connect marker is cleared.
			case CONNECT:
				notifyConnectCompleted(error);
				break;
			case OPEN_READER:
				notifyOpenReaderCompleted(error);
				break;
			case CLOSE_READER:
				notifyCloseReaderCompleted(error);
				break;
			case EJECT_CARD:
				notifyEjectCardCompleted(error);
				break;
			case OPEN_MAINTENANCE_WINDOW:
				notifyOpenMaintenanceWindowCompleted(error);
				break;
			case CLOSE_MAINTENANCE_WINDOW:
				notifyCloseMaintenanceWindowCompleted(error);
				break;
			case ACTIVATE_SERVICE_MENU:
				notifyActivateServiceMenuCompleted(error);
				break;
			case OPEN_DIALOG_MODE:
				notifyOpenDialogModeCompleted(error);
				break;
			case CLOSE_DIALOG_MODE:
				notifyCloseDialogModeCompleted(error);
				break;
			case SHOW_SIGNATURE_CAPTURE:
				notifyShowSignatureCaptureCompleted(error, null);
				break;
			case SHOW_DIALOG:
				notifyShowDialogCompleted(error, null);
				break;
			case SEND_CARD_COMMAND:
				notifySendCardCommandCompleted(error, null);
				break;
			case BALANCE_INQUIRY:
				notifyBalanceInquiryCompleted(error, null);
				break;
			case LOYALTY_DATA:
				notifyLoyaltyDataCompleted(error, null);
				break;
			case START_CHECKOUT:
				notifyStartCheckoutCompleted(error);
				break;
			case FINISH_CHECKOUT:
				notifyFinishCheckoutCompleted(error, null);
				break;
			case PROVIDE_LOYALTY_BASKET:
				notifyProvideLoyaltyBasketCompleted(error, null);
				break;
			case PROVIDE_VAS_RESULT:
				notifyProvideVasResultCompleted(error, null);
				break;
			case MOBILE_TOPUP_ISSUER_INFO:
				notifyMobileTopupIssuerInfoCompleted(error, null);
				break;
			case MOBILE_TOPUP:
				notifyMobileTopupCompleted(error, null);
				break;
			case REQUEST_ALIAS:
				notifyRequestAliasCompleted(error, null);
				break;
			case PRINT_ON_TERMINAL:
				notifyPrintOnTerminalCompleted(error);
				break;
			case DEVICE_MAINTENANCE:
				notifyDeviceMaintenanceCompleted(error);
				break;
			case CLIENT_IDENTIFICATION:
				notifyClientIdentificationCompleted(error, null);
				break;
			case AGE_CHECK:
				notifyAgeCheckCompleted(error, null);
				break;
		}

		logger.exiting(CLASS_NAME, "failRequest");
	}

	public void setDisconnectedTerminalStatus()
	{
		// Goes through the synchronized, logged setter with a new snapshot: an empty list,
		// DISCONNECTED, CLOSED management, an empty card reader and IDLE transaction status, the
		// remaining flags false and the optional values null. Listeners are not notified by this
		// call.
		setTerminalStatus(new TerminalStatus(new ArrayList<>(), ConnectionStatus.DISCONNECTED,
				ManagementStatus.CLOSED, CardReaderStatus.CARD_READER_EMPTY, TransactionStatus.IDLE, null, false, null,
				false, null, false));
	}

	// ///////////////
	// command methods
	// ///////////////

	public abstract void changeLanguageForRequest(String language) throws TimException;

	/**
	 * Most commands come in pairs: the plain form returns the result and the Async form returns
	 * nothing. For each pair this class offers a notify method that clears the matching
	 * RequestType and hands listeners the same result type, for example connect with
	 * notifyConnectCompleted and RequestType.CONNECT.
	 */
	public abstract void connect() throws TimException;

	public abstract void connectAsync() throws TimException;

	/**
	 * failRequest has no DISCONNECT case. The only disconnect callback here is notifyDisconnected,
	 * which leaves the running request as it is.
	 */
	public abstract void disconnect() throws TimException;

	public abstract void disconnectAsync() throws TimException;

	/**
	 * Returns the same ActivateResponse type that notifyActivateCompleted passes to listeners.
	 */
	public abstract ActivateResponse activate() throws TimException;

	public abstract void activateAsync() throws TimException;

	public abstract DeactivateResponse deactivate() throws TimException;

	public abstract void deactivateAsync() throws TimException;

	public abstract void reboot() throws TimException;

	public abstract void rebootAsync() throws TimException;

	/**
	 * Both reconfig overloads, with and without parameters, share RequestType.RECONFIG and
	 * notifyReconfigCompleted.
	 */
	public abstract PrintData reconfig() throws TimException;

	public abstract PrintData reconfig(ReconfigParameters params) throws TimException;

	public abstract void reconfigAsync() throws TimException;

	public abstract void reconfigAsync(ReconfigParameters params) throws TimException;

	/**
	 * Cancelling has no RequestType and no notify method in this class. The two-flag overload
	 * takes a device reset flag and a flag for undelivered notifications.
	 */
	public abstract void cancel() throws TimException;

	public abstract void cancel(boolean resetDevice, boolean discardUndeliveredNotifications) throws TimException;

	/**
	 * commit() returns nothing while commit(Amount) returns PrintData. notifyCommitCompleted
	 * carries a PrintData for both.
	 */
	public abstract void commit() throws TimException;

	public abstract void commitAsync() throws TimException;

	public abstract PrintData commit(Amount amount) throws TimException;

	public abstract void commitAsync(Amount amount) throws TimException;

	/**
	 * holdCommit has no Async form and no RequestType case in failRequest.
	 */
	public abstract void holdCommit() throws TimException;

	public abstract PrintData rollback() throws TimException;

	public abstract void rollbackAsync() throws TimException;

	public abstract SystemInformationResponse systemInformation() throws TimException;

	public abstract void systemInformationAsync() throws TimException;

	public abstract HardwareInformationResponse hardwareInformation() throws TimException;

	public abstract void hardwareInformationAsync() throws TimException;

	public abstract void applicationInformation() throws TimException;

	public abstract void applicationInformationAsync() throws TimException;

	public abstract BalanceResponse balance() throws TimException;

	public abstract void balanceAsync() throws TimException;

	/**
	 * Neither amtAdjustment overload has an Async form or a RequestType case. The longer form adds
	 * a discount and loyalty lists.
	 */
	public abstract void amtAdjustment(Amount amount) throws TimException;

	public abstract void amtAdjustment(Amount amount, AmountDiscount amtdiscount,
			List<LoyaltyCoupon> loyaltyCoupons, List<LoyaltyInformation> loyaltyInformation)
			throws TimException;

	/**
	 * Settings are passed as a map keyed by SettingType with string values, and complete through
	 * RequestType.CHANGE_SETTINGS.
	 */
	public abstract void changeSettings(Map<SettingType, String> settings) throws TimException;

	public abstract void changeSettingsAsync(Map<SettingType, String> settings) throws TimException;

	public abstract void login() throws TimException;

	public abstract void loginAsync() throws TimException;

	public abstract void logout() throws TimException;

	public abstract void logoutAsync() throws TimException;

	public abstract PrintData dccRates() throws TimException;

	public abstract void dccRatesAsync() throws TimException;

	/**
	 * The dialog variant returns InitTransactionResponse, while plain initTransaction returns
	 * CardData. Each has its own request type.
	 */
	public abstract InitTransactionResponse initTransactionWithDialog(Amount purchaseAmtRequired,
			Amount purchaseAmtEligible, FunctionHint functionHint, ShowDialogRequest req)
			throws TimException;

	public abstract void initTransactionWithDialogAsync(Amount purchaseAmtRequired, Amount purchaseAmtEligible,
			FunctionHint functionHint, ShowDialogRequest req) throws TimException;

	public abstract ReconciliationResponse reconciliation() throws TimException;

	public abstract void reconciliationAsync() throws TimException;

	/**
	 * Has no Async pair and no RequestType. The only related callback in this class is the
	 * unsolicited notifyScreenshot.
	 */
	public abstract void screenshot() throws TimException;

	/**
	 * The counter type selects what is requested, and the result type matches
	 * notifyCounterRequestCompleted.
	 */
	public abstract Counters counterRequest(CounterType counterType) throws TimException;

	public abstract void counterRequestAsync(CounterType counterType) throws TimException;

	public abstract ReceiptRequestResponse receiptRequest(ReceiptRequestType requestType) throws TimException;

	public abstract void receiptRequestAsync(ReceiptRequestType requestType) throws TimException;

	public abstract TransactionInfoRequestResponse transactionInfoRequest() throws TimException;

	public abstract void transactionInfoRequestAsync() throws TimException;

	/**
	 * The deselect flag and the two amounts are passed through to the implementation, and the
	 * result matches notifyInitTransactionCompleted.
	 */
	public abstract CardData initTransaction(boolean deselect, Amount purchaseAmtRequired,
			Amount purchaseAmtEligible, FunctionHint functionHint) throws TimException;

	public abstract void initTransactionAsync(boolean deselect, Amount purchaseAmtRequired,
			Amount purchaseAmtEligible, FunctionHint functionHint) throws TimException;

	/**
	 * This class has a single RequestType, TRANSACTION, and a single notify method for all eight
	 * transaction variants, plain, request-based, cashback and tip, in blocking and Async form.
	 */
	public abstract TransactionResponse transaction(TransactionType transaction, Amount amountAuth)
			throws TimException;

	public abstract TransactionResponse transaction(TransactionType transaction,
			TransactionRequest transactionRequest) throws TimException;

	public abstract TransactionResponse transactionCashback(TransactionType transaction, Amount amountAuth,
			Amount cashbackAmount) throws TimException;

	public abstract TransactionResponse transactionTip(TransactionType transaction, Amount amountAuth,
			Amount tipAmount) throws TimException;

	public abstract void transactionAsync(TransactionType transaction, Amount amountAuth) throws TimException;

	public abstract void transactionAsync(TransactionType transaction, TransactionRequest transactionRequest)
			throws TimException;

	public abstract void transactionCashbackAsync(TransactionType transaction, Amount amountAuth,
			Amount cashbackAmount) throws TimException;

	public abstract void transactionTipAsync(TransactionType transaction, Amount amountAuth, Amount tipAmount)
			throws TimException;

	public abstract void closeReader() throws TimException;

	public abstract void closeReaderAsync() throws TimException;

	public abstract void openReader() throws TimException;

	public abstract void openReaderAsync() throws TimException;

	public abstract void ejectCard() throws TimException;

	public abstract void ejectCardAsync() throws TimException;

	/**
	 * Returns an UpdateStatus constant, the same type notifySoftwareUpdateCompleted delivers.
	 */
	public abstract UpdateStatus softwareUpdate() throws TimException;

	public abstract void softwareUpdateAsync() throws TimException;

	public abstract void openMaintenanceWindow() throws TimException;

	public abstract void openMaintenanceWindowAsync() throws TimException;

	public abstract void closeMaintenanceWindow() throws TimException;

	public abstract void closeMaintenanceWindowAsync() throws TimException;

	public abstract void activateServiceMenu() throws TimException;

	public abstract void activateServiceMenuAsync() throws TimException;

	/**
	 * The removeCard flag is only passed through here. Dialog mode is closed through the separate
	 * closeDialogMode pair.
	 */
	public abstract void openDialogMode(boolean removeCard) throws TimException;

	public abstract void openDialogModeAsync(boolean removeCard) throws TimException;

	public abstract void closeDialogMode() throws TimException;

	public abstract void closeDialogModeAsync() throws TimException;

	/**
	 * The signature capture request and response types match notifyShowSignatureCaptureCompleted.
	 */
	public abstract ShowSignatureCaptureResponse showSignatureCapture(ShowSignatureCaptureRequest params)
			throws TimException;

	public abstract void showSignatureCaptureAsync(ShowSignatureCaptureRequest params) throws TimException;

	public abstract ShowDialogResponse showDialog(ShowDialogRequest params) throws TimException;

	public abstract void showDialogAsync(ShowDialogRequest params) throws TimException;

	/**
	 * Takes a list of commands and returns a list of responses; the completion passes that list to
	 * listeners without copying it.
	 */
	public abstract List<CommandResponse> sendCardCommand(List<CommandRequest> commands) throws TimException;

	public abstract void sendCardCommandAsync(List<CommandRequest> commands) throws TimException;

	public abstract BalanceInquiryResponse balanceInquiry() throws TimException;

	public abstract void balanceInquiryAsync() throws TimException;

	public abstract ClientIdentificationResponse clientIdentification() throws TimException;

	public abstract void clientIdentificationAsync() throws TimException;

	public abstract void printOnTerminal(String summary) throws TimException;

	public abstract void printOnTerminalAsync(String summary) throws TimException;

	/**
	 * The loyalty function, point transfer text, raw card info bytes and redemption flag are
	 * passed through, and CardData comes back as with initTransaction.
	 */
	public abstract CardData loyaltyData(LoyaltyFunctionType function, String pointTransfer,
			byte[] loyaltyCardInfo, boolean redemption) throws TimException;

	public abstract void loyaltyDataAsync(LoyaltyFunctionType function, String pointTransfer,
			byte[] loyaltyCardInfo, boolean redemption) throws TimException;

	public abstract void startCheckout() throws TimException;

	public abstract void startCheckoutAsync() throws TimException;

	public abstract VasCheckoutInformation finishCheckout() throws TimException;

	public abstract void finishCheckoutAsync() throws TimException;

	/**
	 * Takes the basket and returns a basket list, the same type
	 * notifyProvideLoyaltyBasketCompleted delivers.
	 */
	public abstract List<LoyaltyItem> provideLoyaltyBasket(List<LoyaltyItem> loyaltyBasket)
			throws TimException;

	public abstract void provideLoyaltyBasketAsync(List<LoyaltyItem> loyaltyBasket)
			throws TimException;

	public abstract VasResult provideVasResult(VasResult vasResult) throws TimException;

	public abstract void provideVasResultAsync(VasResult vasResult) throws TimException;

	/**
	 * Returns the values that can later be passed to mobileTopup as topupValue.
	 */
	public abstract List<MobileTopupValue> mobileTopupIssuerInfo() throws TimException;

	public abstract void mobileTopupIssuerInfoAsync() throws TimException;

	/**
	 * The topup type and value go in; the result type matches notifyMobileTopupCompleted.
	 */
	public abstract MobileTopupData mobileTopup(MobileTopupType type, MobileTopupValue topupValue)
			throws TimException;

	public abstract void mobileTopupAsync(MobileTopupType type, MobileTopupValue topupValue)
			throws TimException;

	/**
	 * No result and no Async form. The related callback notifyThirdPartyAppData is unsolicited.
	 */
	public abstract void thirdPartyAppData(ThirdPartyAppPayload payload) throws TimException;

	/**
	 * Takes a URL string and returns the alias, the same string type notifyRequestAliasCompleted
	 * delivers.
	 */
	public abstract String requestAlias(String url) throws TimException;

	public abstract void requestAliasAsync(String url) throws TimException;

	/**
	 * The maintenance type is passed through. Completion is event-only through
	 * notifyDeviceMaintenanceCompleted.
	 */
	public abstract void deviceMaintenance(MaintenanceType maintenanceType) throws TimException;

	public abstract void deviceMaintenanceAsync(MaintenanceType maintenanceType) throws TimException;

	/**
	 * Takes a timeout in milliseconds as a long. The matching notify method delivers
	 * TransactionInformation.
	 */
	public abstract TransactionInformation ageCheck(long timeoutMs) throws TimException;

	public abstract void ageCheckAsync(long timeoutMs) throws TimException;

	// ///////////////
	// helper methods
	// ///////////////
	private synchronized void lockListeners()
	{
		// note: could be called multiple times with the same thread...
		lockCountListeners++;
	}

	/**
	 * Lowers the delivery count and returns while deliveries remain. At 0 it makes the copy built
	 * by addListener or removeListener, if any, the new live list and resets the copy to null, so
	 * the next delivery starts from the live list. Example: count 2 with a listener added at depth
	 * 2; the first unlock leaves 1 and returns, the second reaches 0 and installs the copy
	 * containing the new listener.
	 */
	private synchronized void unlockListeners()
	{
		if (--lockCountListeners > 0)
			return;

		// A null copy means no listener changes were made during the deliveries, so the live list
		// stays as it is.
		if (lockedListeners != null)
		{
			listeners = lockedListeners;
			lockedListeners = null;
		}
	}

	/**
	 * Subclasses build the snapshot; updateSavedState fills in this base class's part of it.
	 */
	public abstract TimSavedState createSavedState();

	protected void updateSavedState(TimSavedState savedState)
	{
		// save the current terminal status
		if (terminalStatus != null)
			savedState.addSavedState(terminalStatus.createSavedState());
		// These keys match the ones the constructor reads, so a save and restore round trip keeps
		// the counter, terminal id, running request and both failed types. Brands and configData
		// are not written.
		savedState.addInteger("actSeqCounter", actSeqCounter);
		savedState.addString("terminalId", terminalId);
		savedState.addEnum("runningRequest", runningRequest);
		savedState.addEnum("failTransactionType", failTransactionType);
		savedState.addEnum("failMobileTopupType", failMobileTopupType);
		// Features, like terminal status, is written only when non-null.
		if (features != null)
			savedState.addSavedState(features.createSavedState());
	}

	// ////////////////////
	// Static shared timer
	// ////////////////////
	/**
	 * Schedules a timer task on a shared java.util.Timer.
	 * Use this method to avoid creating a separate timer for every use of {@link java.util.TimerTask}.
	 * 
	 * @param timerTask the TimerTask to schedule
	 * @param delay the delay for the timer task
	 */
	public static void sharedTimerSchedule(TimerTask timerTask, long delay)
	{
		// Created on first use; the true argument makes the timer thread a daemon.
		if (sharedTimer == null)
			sharedTimer = new Timer(true);

		try
		{
			// Timer.schedule throws IllegalStateException if the timer was cancelled or its thread
			// has ended, or if this task was already scheduled or cancelled. A negative delay
			// throws IllegalArgumentException, which is not caught here.
			sharedTimer.schedule(timerTask, delay);
		}
		catch (IllegalStateException e)
		{
			// in case shared timer has been canceled...
			sharedTimer.cancel();
			// just recreate shared timer
			sharedTimer = new Timer(true);
			// The retry runs on a freshly created timer, which becomes the shared one. If the
			// first failure came from the task itself having been scheduled before, this call
			// throws again and the exception reaches the caller.
			sharedTimer.schedule(timerTask, delay);
		}
	}
}
