/*
 * Keeps the current state object of an event-driven state machine and passes each named event to
 * the matching hook on that state, so the per-state behaviour lives in AbstractState subclasses
 * such as Initial and ErrorState. start() puts the machine into a fresh Initial state. Each eventX
 * method then calls the same-named method on the current state under one shared error policy: a
 * TimException coded REQUEST_PENDING or SIXML_WRONG_STATE goes back to the caller, and any other
 * failure is logged and replaced by a move to a new ErrorState. Within this class every transition
 * goes through setState, which runs exitState on the old state and enterState on the new one. If
 * either hook throws, setState falls back to ErrorState. Subclasses supply the logger, the
 * Terminal and the long list of abstract action and condition methods, none of which this class
 * calls itself.
 */
package com.velneria.timapi.statemachine.sixml;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.statemachine.sixml.states.ErrorState;
import com.velneria.timapi.statemachine.sixml.states.Initial;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An abstract base for a context object. Concrete subclasses provide the logger, getTerminal and
 * every action and condition method. This class owns the current state and the passing of events
 * to it.
 */
@SuppressWarnings("javadoc")
public abstract class AbstractContext {

	/**
	 * The fully qualified name of AbstractContext itself. It is passed as the source class to
	 * every entering and exiting trace call, so those records carry this name even when the
	 * running object is a subclass.
	 */
	public  static final String CLASS_NAME = AbstractContext.class.getName();
	/**
	 * Starts as null, and nothing in this class assigns it. A subclass must set it before start(),
	 * setState or any event method runs, because each of those methods uses it on its first line.
	 */
	protected Logger logger = null;
	/**
	 * The current state object, which is null until start() runs. Event methods call into it
	 * without a null check, so start() must come before the first event. The field is protected,
	 * but the transitions in this class all go through setState, which pairs exitState with
	 * enterState.
	 */
	protected AbstractState state;


	/**
	 * Leaves both logger and state null. The machine cannot take events until a subclass has set
	 * the logger and start() has been called.
	 */
	public AbstractContext() {
	}


	/**
	 * Supplied by the subclass. No method in this class calls it.
	 */
	public abstract Terminal getTerminal();


	/**
	 * Resets the machine to a fresh Initial state. Clearing state first makes setState skip
	 * exitState on whatever state was current, so a restart from any state, ErrorState included,
	 * does not run that state's exit hook. Initial's enterState runs inside setState. If that hook
	 * throws, the machine ends in ErrorState instead of Initial, and start() still returns
	 * normally.
	 */
	public void start() {
		logger.entering(CLASS_NAME, "start");
		state = null;
		// Initial is built with this context as its constructor argument, and its enter hook has
		// run by the time this call returns.
		setState(new Initial(this));
		logger.exiting(CLASS_NAME, "start");
	}


	/**
	 * Passes the activate event to the current state's activate() hook. Worked trace: if the hook
	 * throws a TimException coded REQUEST_PENDING, the exception propagates and the state stays as
	 * the hook left it. If the hook throws a TimException with any other code, or a
	 * RuntimeException, a warning is logged, the machine moves to a new ErrorState, and this
	 * method returns without throwing. Every event method below uses the same policy.
	 */
	public void eventActivate() throws TimException {
		logger.entering(CLASS_NAME, "eventActivate");
		// The try wraps only the state call. The exiting trace at the end runs only on success, so
		// a failure path leaves an entering record with no matching exiting record.
		try {
			state.activate();
		} catch(TimException e) {
			// These two result codes go back to the caller as answers, not as machine failures, so
			// no move to ErrorState happens for them. The codes are compared with ==, so they
			// match only when the result code is the identical constant object.
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			// state is read again here, so the logged class is whichever state is current at the
			// moment of the catch. That can differ from the state the event was sent to if the
			// hook changed state before throwing.
			logger.log(Level.WARNING, "Sending event eventActivate failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			// setState runs exitState on the current state before entering ErrorState. If that
			// exit hook also throws, setState still ends in ErrorState by its own recovery path.
			setState(new ErrorState(this));
			// Returning normally means the caller gets no exception for this failure. It sees the
			// outcome through the logged warning and through getState() now returning an
			// ErrorState.
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventActivate failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventActivate");
	}

	/**
	 * Passes the event to state.applicationInformation() under the same rules as eventActivate.
	 * REQUEST_PENDING and SIXML_WRONG_STATE TimExceptions reach the caller; every other failure
	 * moves the machine to a new ErrorState and returns quietly.
	 */
	public void eventApplicationInformation() throws TimException {
		logger.entering(CLASS_NAME, "eventApplicationInformation");
		try {
			state.applicationInformation();
		} catch(TimException e) {
			// As in every event method, the policy depends only on the result code carried by the
			// exception, not on which state raised it or which event was sent.
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventApplicationInformation failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventApplicationInformation failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventApplicationInformation");
	}

	/**
	 * Delegates to the current state's balance() hook. Any failure other than the two rethrown
	 * codes logs a warning naming the state's class and replaces the state with a new ErrorState.
	 */
	public void eventBalance() throws TimException {
		logger.entering(CLASS_NAME, "eventBalance");
		try {
			state.balance();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventBalance failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventBalance failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventBalance");
	}

	/**
	 * Delegates to state.cancel(). Whether a cancel is accepted at this point is decided by the
	 * state object; this method only applies the shared exception policy around the call.
	 */
	public void eventCancel() throws TimException {
		logger.entering(CLASS_NAME, "eventCancel");
		try {
			state.cancel();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventCancel failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventCancel failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventCancel");
	}

	/**
	 * Delegates to state.changeSettings(). A hook that wants to refuse the request and keep the
	 * current state has to signal it with one of the two rethrown result codes. Any other
	 * exception discards the state.
	 */
	public void eventChangeSettings() throws TimException {
		logger.entering(CLASS_NAME, "eventChangeSettings");
		try {
			state.changeSettings();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventChangeSettings failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventChangeSettings failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventChangeSettings");
	}

	/**
	 * Delegates to state.commit(). Worked trace: if commit() throws an IllegalStateException, the
	 * Throwable branch logs it, enters a new ErrorState through setState, and the caller returns
	 * as if the commit event had been handled.
	 */
	public void eventCommit() throws TimException {
		logger.entering(CLASS_NAME, "eventCommit");
		try {
			state.commit();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventCommit failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventCommit failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventCommit");
	}

	/**
	 * Delegates to state.connect(). The outcome of a connection attempt comes back as separate
	 * events, eventConnected or eventConnectFailed further down, each routed to its own hook.
	 */
	public void eventConnect() throws TimException {
		logger.entering(CLASS_NAME, "eventConnect");
		try {
			state.connect();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventConnect failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventConnect failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventConnect");
	}

	/**
	 * Delegates to state.counterRequest() with the same split: the two pending or wrong-state
	 * codes are rethrown, and everything else is logged and turned into a move to ErrorState.
	 */
	public void eventCounterRequest() throws TimException {
		logger.entering(CLASS_NAME, "eventCounterRequest");
		try {
			state.counterRequest();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventCounterRequest failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventCounterRequest failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventCounterRequest");
	}

	/**
	 * Delegates to state.deactivate(). Failures leave the machine in ErrorState rather than in the
	 * state the deactivate was sent to; the caller gets no exception unless one of the two
	 * rethrown codes is used.
	 */
	public void eventDeactivate() throws TimException {
		logger.entering(CLASS_NAME, "eventDeactivate");
		try {
			state.deactivate();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventDeactivate failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventDeactivate failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventDeactivate");
	}

	/**
	 * Delegates to state.disconnect(), the request side. eventDisconnected below is a separate
	 * event for the completed disconnection and goes to a different hook.
	 */
	public void eventDisconnect() throws TimException {
		logger.entering(CLASS_NAME, "eventDisconnect");
		try {
			state.disconnect();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventDisconnect failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventDisconnect failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventDisconnect");
	}

	/**
	 * Delegates to state.dccRates(). The exception policy is identical to eventActivate; only the
	 * hook and the trace name differ.
	 */
	public void eventDccRates() throws TimException {
		logger.entering(CLASS_NAME, "eventDccRates");
		try {
			state.dccRates();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventDccRates failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventDccRates failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventDccRates");
	}

	/**
	 * Delegates to state.hardwareInformation(). A failed hook is logged at WARNING with its cause
	 * attached before the machine moves to ErrorState.
	 */
	public void eventHardwareInformation() throws TimException {
		logger.entering(CLASS_NAME, "eventHardwareInformation");
		try {
			state.hardwareInformation();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventHardwareInformation failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventHardwareInformation failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventHardwareInformation");
	}

	/**
	 * Delegates to state.initTransaction(). A hook failure other than the two rethrown codes ends
	 * the current state through setState, which first runs that state's exitState.
	 */
	public void eventInitTransaction() throws TimException {
		logger.entering(CLASS_NAME, "eventInitTransaction");
		try {
			state.initTransaction();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventInitTransaction failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventInitTransaction failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventInitTransaction");
	}

	/**
	 * Delegates to state.initTransactionWithDialog(), a hook separate from initTransaction(), so a
	 * state can treat the two requests differently while both share this error policy.
	 */
	public void eventInitTransactionWithDialog() throws TimException {
		logger.entering(CLASS_NAME, "eventInitTransactionWithDialog");
		try {
			state.initTransactionWithDialog();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventInitTransactionWithDialog failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventInitTransactionWithDialog failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventInitTransactionWithDialog");
	}

	/**
	 * Delegates to state.clientIdentification(). On an unexpected failure the exiting trace is
	 * skipped, because the catch branches return before it.
	 */
	public void eventClientIdentification() throws TimException {
		logger.entering(CLASS_NAME, "eventClientIdentification");
		try {
			state.clientIdentification();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventClientIdentification failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventClientIdentification failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventClientIdentification");
	}

	/**
	 * Delegates to state.login(). A TimException coded REQUEST_PENDING or SIXML_WRONG_STATE
	 * reaches the caller unchanged, and ErrorState is not entered in that case.
	 */
	public void eventLogin() throws TimException {
		logger.entering(CLASS_NAME, "eventLogin");
		try {
			state.login();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventLogin failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventLogin failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventLogin");
	}

	/**
	 * Delegates to state.logout(). Any other exception, checked or unchecked, becomes a logged
	 * warning and a move to a new ErrorState instance.
	 */
	public void eventLogout() throws TimException {
		logger.entering(CLASS_NAME, "eventLogout");
		try {
			state.logout();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventLogout failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventLogout failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventLogout");
	}

	/**
	 * Delegates to state.reboot(). Each failure builds a new ErrorState object with this context,
	 * instead of reusing an existing one, and hands it to setState.
	 */
	public void eventReboot() throws TimException {
		logger.entering(CLASS_NAME, "eventReboot");
		try {
			state.reboot();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventReboot failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventReboot failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventReboot");
	}

	/**
	 * Delegates to state.reconciliation(). The method returns normally on both success and
	 * swallowed failure; the two cases differ only in the trace records and the resulting state.
	 */
	public void eventReconciliation() throws TimException {
		logger.entering(CLASS_NAME, "eventReconciliation");
		try {
			state.reconciliation();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventReconciliation failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventReconciliation failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventReconciliation");
	}

	/**
	 * Delegates to state.receiptRequest(). The same three-way handling applies: success, rethrow
	 * for the two named result codes, or ErrorState for anything else.
	 */
	public void eventReceiptRequest() throws TimException {
		logger.entering(CLASS_NAME, "eventReceiptRequest");
		try {
			state.receiptRequest();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventReceiptRequest failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventReceiptRequest failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventReceiptRequest");
	}

	/**
	 * Delegates to state.reconfig(). The logged message names the current state's class, so the
	 * log shows which state rejected the event.
	 */
	public void eventReconfig() throws TimException {
		logger.entering(CLASS_NAME, "eventReconfig");
		try {
			state.reconfig();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventReconfig failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventReconfig failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventReconfig");
	}

	/**
	 * Delegates to state.rollback(). A rollback hook that fails moves the machine to ErrorState
	 * like any other event; there is no special recovery path for it here.
	 */
	public void eventRollback() throws TimException {
		logger.entering(CLASS_NAME, "eventRollback");
		try {
			state.rollback();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventRollback failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventRollback failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventRollback");
	}

	/**
	 * Delegates to state.softwareUpdate(). Exceptions other than the two rethrown TimException
	 * codes do not propagate, so callers cannot catch update failures from this method.
	 */
	public void eventSoftwareUpdate() throws TimException {
		logger.entering(CLASS_NAME, "eventSoftwareUpdate");
		try {
			state.softwareUpdate();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventSoftwareUpdate failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventSoftwareUpdate failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventSoftwareUpdate");
	}

	/**
	 * Delegates to state.systemInformation(). The shared policy holds: REQUEST_PENDING and
	 * SIXML_WRONG_STATE are rethrown, and every other failure ends in ErrorState.
	 */
	public void eventSystemInformation() throws TimException {
		logger.entering(CLASS_NAME, "eventSystemInformation");
		try {
			state.systemInformation();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventSystemInformation failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventSystemInformation failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventSystemInformation");
	}

	/**
	 * Delegates to state.transaction(). Worked trace: if the hook throws a TimException with a
	 * code other than the two named ones, the first catch logs it, enters ErrorState and returns,
	 * so the second catch is never reached.
	 */
	public void eventTransaction() throws TimException {
		logger.entering(CLASS_NAME, "eventTransaction");
		try {
			state.transaction();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventTransaction failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventTransaction failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventTransaction");
	}

	/**
	 * Delegates to state.transactionInfoRequest(). The event is processed on the calling thread,
	 * and the hook has finished, or failed over to ErrorState, by the time this returns.
	 */
	public void eventTransactionInfoRequest() throws TimException {
		logger.entering(CLASS_NAME, "eventTransactionInfoRequest");
		try {
			state.transactionInfoRequest();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventTransactionInfoRequest failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventTransactionInfoRequest failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventTransactionInfoRequest");
	}


	/**
	 * Hands the successful-connection event to state.connected(). A failure in that hook moves the
	 * machine to ErrorState under the same rules as the request events above.
	 */
	public void eventConnected() throws TimException {
		logger.entering(CLASS_NAME, "eventConnected");
		try {
			state.connected();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventConnected failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventConnected failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventConnected");
	}

	/**
	 * Hands the failed-connection event to state.connectFailed(). Only an exception thrown by that
	 * hook triggers ErrorState; the connection failure itself is just the event being reported.
	 */
	public void eventConnectFailed() throws TimException {
		logger.entering(CLASS_NAME, "eventConnectFailed");
		try {
			state.connectFailed();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventConnectFailed failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventConnectFailed failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventConnectFailed");
	}

	/**
	 * Hands the completed-disconnection event to state.disconnected(). Its hook failures are
	 * caught and turned into a move to ErrorState like the rest.
	 */
	public void eventDisconnected() throws TimException {
		logger.entering(CLASS_NAME, "eventDisconnected");
		try {
			state.disconnected();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventDisconnected failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventDisconnected failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventDisconnected");
	}

	/**
	 * Hands the responseRequest event to the matching hook. The caller is not told about hook
	 * failures, except for the two rethrown result codes.
	 */
	public void eventResponseRequest() throws TimException {
		logger.entering(CLASS_NAME, "eventResponseRequest");
		try {
			state.responseRequest();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventResponseRequest failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventResponseRequest failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventResponseRequest");
	}

	/**
	 * Hands the responseError event to state.responseError(). An exception from that hook is
	 * handled separately from the error being reported and can still move the machine to
	 * ErrorState.
	 */
	public void eventResponseError() throws TimException {
		logger.entering(CLASS_NAME, "eventResponseError");
		try {
			state.responseError();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventResponseError failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventResponseError failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventResponseError");
	}

	/**
	 * Hands the responseInvalid event to state.responseInvalid() under the shared exception policy
	 * of the event methods.
	 */
	public void eventResponseInvalid() throws TimException {
		logger.entering(CLASS_NAME, "eventResponseInvalid");
		try {
			state.responseInvalid();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventResponseInvalid failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventResponseInvalid failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventResponseInvalid");
	}

	/**
	 * Hands the responseBusy event to state.responseBusy(). Any waiting or retry logic belongs to
	 * the state; this method only dispatches and applies the exception policy.
	 */
	public void eventResponseBusy() throws TimException {
		logger.entering(CLASS_NAME, "eventResponseBusy");
		try {
			state.responseBusy();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventResponseBusy failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventResponseBusy failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventResponseBusy");
	}

	/**
	 * Hands the responseWrongState event to its hook. This event is separate from the
	 * SIXML_WRONG_STATE result code, which matters only when the hook itself throws a TimException
	 * carrying that code.
	 */
	public void eventResponseWrongState() throws TimException {
		logger.entering(CLASS_NAME, "eventResponseWrongState");
		try {
			state.responseWrongState();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventResponseWrongState failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventResponseWrongState failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventResponseWrongState");
	}

	/**
	 * Hands the status-changed notification to state.notificationStatusChanged(). A failure here
	 * moves the machine to ErrorState even though the event is a notification and not a request.
	 */
	public void eventNotificationStatusChanged() throws TimException {
		logger.entering(CLASS_NAME, "eventNotificationStatusChanged");
		try {
			state.notificationStatusChanged();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventNotificationStatusChanged failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventNotificationStatusChanged failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventNotificationStatusChanged");
	}

	/**
	 * Hands the VAS-info notification to state.notificationVasInfo() under the same exception
	 * policy.
	 */
	public void eventNotificationVasInfo() throws TimException {
		logger.entering(CLASS_NAME, "eventNotificationVasInfo");
		try {
			state.notificationVasInfo();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventNotificationVasInfo failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventNotificationVasInfo failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventNotificationVasInfo");
	}

	/**
	 * Hands the keep-alive notification to state.notificationKeepAlive(). A hook exception is
	 * logged and leads to ErrorState like any other event.
	 */
	public void eventNotificationKeepAlive() throws TimException {
		logger.entering(CLASS_NAME, "eventNotificationKeepAlive");
		try {
			state.notificationKeepAlive();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventNotificationKeepAlive failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventNotificationKeepAlive failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventNotificationKeepAlive");
	}

	/**
	 * Hands the deferred-auth notification to state.notificationDeferredAuth(). Failures other
	 * than the two rethrown codes move the machine to ErrorState.
	 */
	public void eventNotificationDeferredAuth() throws TimException {
		logger.entering(CLASS_NAME, "eventNotificationDeferredAuth");
		try {
			state.notificationDeferredAuth();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventNotificationDeferredAuth failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventNotificationDeferredAuth failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventNotificationDeferredAuth");
	}

	/**
	 * Hands the screenshot notification to state.notificationScreenshot(). eventScreenshot near
	 * the end of the list is a different event with its own hook.
	 */
	public void eventNotificationScreenshot() throws TimException {
		logger.entering(CLASS_NAME, "eventNotificationScreenshot");
		try {
			state.notificationScreenshot();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventNotificationScreenshot failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventNotificationScreenshot failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventNotificationScreenshot");
	}

	/**
	 * Hands the error notification to state.notificationError(). A failure of that hook is logged
	 * and leads to a new ErrorState, in addition to whatever the notification reported.
	 */
	public void eventNotificationError() throws TimException {
		logger.entering(CLASS_NAME, "eventNotificationError");
		try {
			state.notificationError();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventNotificationError failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventNotificationError failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventNotificationError");
	}

	/**
	 * Hands the key-pressed notification to state.notificationKeyPressed() under the shared
	 * exception policy.
	 */
	public void eventNotificationKeyPressed() throws TimException {
		logger.entering(CLASS_NAME, "eventNotificationKeyPressed");
		try {
			state.notificationKeyPressed();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventNotificationKeyPressed failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventNotificationKeyPressed failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventNotificationKeyPressed");
	}

	/**
	 * Hands the third-party app data notification to its hook. The request-side counterpart is
	 * eventThirdPartyAppData, which calls a different hook.
	 */
	public void eventNotificationThirdPartyAppData() throws TimException {
		logger.entering(CLASS_NAME, "eventNotificationThirdPartyAppData");
		try {
			state.notificationThirdPartyAppData();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventNotificationThirdPartyAppData failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventNotificationThirdPartyAppData failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventNotificationThirdPartyAppData");
	}

	/**
	 * Hands the configuration-changed notification to state.notificationConfigurationChanged().
	 * Hook failures end in ErrorState like every other event.
	 */
	public void eventNotificationConfigurationChanged() throws TimException {
		logger.entering(CLASS_NAME, "eventNotificationConfigurationChanged");
		try {
			state.notificationConfigurationChanged();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventNotificationConfigurationChanged failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventNotificationConfigurationChanged failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventNotificationConfigurationChanged");
	}

	/**
	 * Delivers a timeout event to state.timeout(). If this method is driven by a timer, that
	 * caller gets no exception for hook failures either; it sees the move to ErrorState only
	 * through the state.
	 */
	public void eventTimeout() throws TimException {
		logger.entering(CLASS_NAME, "eventTimeout");
		try {
			state.timeout();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventTimeout failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventTimeout failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventTimeout");
	}

	/**
	 * Delivers the keep-alive timeout to state.keepAliveTimeout(). This is a different event from
	 * eventKeepAliveTimer below and calls a different hook.
	 */
	public void eventKeepAliveTimeout() throws TimException {
		logger.entering(CLASS_NAME, "eventKeepAliveTimeout");
		try {
			state.keepAliveTimeout();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventKeepAliveTimeout failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventKeepAliveTimeout failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventKeepAliveTimeout");
	}

	/**
	 * Delivers the keep-alive timer event to state.keepAliveTimer(). An exception from the hook
	 * ends the current state through setState, including its exitState.
	 */
	public void eventKeepAliveTimer() throws TimException {
		logger.entering(CLASS_NAME, "eventKeepAliveTimer");
		try {
			state.keepAliveTimer();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventKeepAliveTimer failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventKeepAliveTimer failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventKeepAliveTimer");
	}

	/**
	 * Delivers the busy-to-idle change to state.trxStateBusyToIdle() under the shared exception
	 * policy.
	 */
	public void eventTrxStateBusyToIdle() throws TimException {
		logger.entering(CLASS_NAME, "eventTrxStateBusyToIdle");
		try {
			state.trxStateBusyToIdle();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventTrxStateBusyToIdle failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventTrxStateBusyToIdle failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventTrxStateBusyToIdle");
	}

	/**
	 * Delivers the woke-up event to state.wokeUp(). An unexpected failure leaves the machine in
	 * ErrorState and skips the exiting trace.
	 */
	public void eventWokeUp() throws TimException {
		logger.entering(CLASS_NAME, "eventWokeUp");
		try {
			state.wokeUp();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventWokeUp failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventWokeUp failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventWokeUp");
	}

	/**
	 * Delivers the dead-timer timeout to state.deadTimerTimeout(). REQUEST_PENDING and
	 * SIXML_WRONG_STATE still propagate here, even though the event comes from a timer.
	 */
	public void eventDeadTimerTimeout() throws TimException {
		logger.entering(CLASS_NAME, "eventDeadTimerTimeout");
		try {
			state.deadTimerTimeout();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventDeadTimerTimeout failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventDeadTimerTimeout failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventDeadTimerTimeout");
	}

	/**
	 * Passes the close-reader request to state.closeReader(). Its counterpart eventOpenReader
	 * follows and uses the same policy.
	 */
	public void eventCloseReader() throws TimException {
		logger.entering(CLASS_NAME, "eventCloseReader");
		try {
			state.closeReader();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventCloseReader failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventCloseReader failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventCloseReader");
	}

	/**
	 * Passes the open-reader request to state.openReader(), with exception handling identical to
	 * eventCloseReader.
	 */
	public void eventOpenReader() throws TimException {
		logger.entering(CLASS_NAME, "eventOpenReader");
		try {
			state.openReader();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventOpenReader failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventOpenReader failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventOpenReader");
	}

	/**
	 * Passes the eject-card request to state.ejectCard(). A hook failure other than the two
	 * rethrown codes moves the machine to ErrorState.
	 */
	public void eventEjectCard() throws TimException {
		logger.entering(CLASS_NAME, "eventEjectCard");
		try {
			state.ejectCard();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventEjectCard failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventEjectCard failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventEjectCard");
	}

	/**
	 * Passes the request to state.openMaintenanceWindow(). The open and close maintenance-window
	 * events are independent calls, and this class does not check that they come in pairs.
	 */
	public void eventOpenMaintenanceWindow() throws TimException {
		logger.entering(CLASS_NAME, "eventOpenMaintenanceWindow");
		try {
			state.openMaintenanceWindow();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventOpenMaintenanceWindow failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventOpenMaintenanceWindow failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventOpenMaintenanceWindow");
	}

	/**
	 * Passes the request to state.closeMaintenanceWindow(). Whether a window is open is judged by
	 * the current state, not by this method.
	 */
	public void eventCloseMaintenanceWindow() throws TimException {
		logger.entering(CLASS_NAME, "eventCloseMaintenanceWindow");
		try {
			state.closeMaintenanceWindow();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventCloseMaintenanceWindow failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventCloseMaintenanceWindow failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventCloseMaintenanceWindow");
	}

	/**
	 * Passes the hold-commit request to state.holdCommit(). A separate hook from commit(), with
	 * the same exception policy.
	 */
	public void eventHoldCommit() throws TimException {
		logger.entering(CLASS_NAME, "eventHoldCommit");
		try {
			state.holdCommit();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventHoldCommit failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventHoldCommit failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventHoldCommit");
	}

	/**
	 * Passes the request to state.activateServiceMenu(). Hook failures are logged with the state's
	 * class name and lead to ErrorState.
	 */
	public void eventActivateServiceMenu() throws TimException {
		logger.entering(CLASS_NAME, "eventActivateServiceMenu");
		try {
			state.activateServiceMenu();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventActivateServiceMenu failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventActivateServiceMenu failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventActivateServiceMenu");
	}

	/**
	 * Passes the amount adjustment request to state.amtAdjustment() under the shared exception
	 * policy.
	 */
	public void eventAmtAdjustment() throws TimException {
		logger.entering(CLASS_NAME, "eventAmtAdjustment");
		try {
			state.amtAdjustment();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventAmtAdjustment failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventAmtAdjustment failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventAmtAdjustment");
	}

	/**
	 * Passes the language change request to state.changeLanguage(). Except for the two rethrown
	 * codes, a failure reaches the caller only as a changed state.
	 */
	public void eventChangeLanguage() throws TimException {
		logger.entering(CLASS_NAME, "eventChangeLanguage");
		try {
			state.changeLanguage();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventChangeLanguage failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventChangeLanguage failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventChangeLanguage");
	}

	/**
	 * Passes the request to state.balanceInquiry(). This hook is separate from balance() behind
	 * eventBalance further up.
	 */
	public void eventBalanceInquiry() throws TimException {
		logger.entering(CLASS_NAME, "eventBalanceInquiry");
		try {
			state.balanceInquiry();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventBalanceInquiry failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventBalanceInquiry failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventBalanceInquiry");
	}

	/**
	 * Passes the open-dialog-mode request to state.openDialogMode(). eventCloseDialogMode follows
	 * as its counterpart, with the same exception handling.
	 */
	public void eventOpenDialogMode() throws TimException {
		logger.entering(CLASS_NAME, "eventOpenDialogMode");
		try {
			state.openDialogMode();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventOpenDialogMode failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventOpenDialogMode failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventOpenDialogMode");
	}

	/**
	 * Passes the close-dialog-mode request to state.closeDialogMode(). As with every event, a
	 * failure discards the current state in favour of a new ErrorState.
	 */
	public void eventCloseDialogMode() throws TimException {
		logger.entering(CLASS_NAME, "eventCloseDialogMode");
		try {
			state.closeDialogMode();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventCloseDialogMode failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventCloseDialogMode failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventCloseDialogMode");
	}

	/**
	 * Passes the request to state.showSignatureCapture() under the shared exception policy.
	 */
	public void eventShowSignatureCapture() throws TimException {
		logger.entering(CLASS_NAME, "eventShowSignatureCapture");
		try {
			state.showSignatureCapture();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventShowSignatureCapture failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventShowSignatureCapture failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventShowSignatureCapture");
	}

	/**
	 * Passes the show-dialog request to state.showDialog(). REQUEST_PENDING and SIXML_WRONG_STATE
	 * propagate; other failures are swallowed after the move to ErrorState.
	 */
	public void eventShowDialog() throws TimException {
		logger.entering(CLASS_NAME, "eventShowDialog");
		try {
			state.showDialog();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventShowDialog failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventShowDialog failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventShowDialog");
	}

	/**
	 * Passes the card command request to state.sendCardCommand(). A failing hook is logged at
	 * WARNING and replaced by ErrorState.
	 */
	public void eventSendCardCommand() throws TimException {
		logger.entering(CLASS_NAME, "eventSendCardCommand");
		try {
			state.sendCardCommand();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventSendCardCommand failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventSendCardCommand failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventSendCardCommand");
	}

	/**
	 * Passes the print request to state.printOnTerminal() under the shared exception policy.
	 */
	public void eventPrintOnTerminal() throws TimException {
		logger.entering(CLASS_NAME, "eventPrintOnTerminal");
		try {
			state.printOnTerminal();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventPrintOnTerminal failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventPrintOnTerminal failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventPrintOnTerminal");
	}

	/**
	 * Passes the loyalty data request to state.loyaltyData(). Hook failures move the machine to
	 * ErrorState.
	 */
	public void eventLoyaltyData() throws TimException {
		logger.entering(CLASS_NAME, "eventLoyaltyData");
		try {
			state.loyaltyData();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventLoyaltyData failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventLoyaltyData failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventLoyaltyData");
	}

	/**
	 * Passes the start-checkout request to state.startCheckout(). eventFinishCheckout is a
	 * separate event, and this class does not enforce any order between the two.
	 */
	public void eventStartCheckout() throws TimException {
		logger.entering(CLASS_NAME, "eventStartCheckout");
		try {
			state.startCheckout();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventStartCheckout failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventStartCheckout failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventStartCheckout");
	}

	/**
	 * Passes the finish-checkout request to state.finishCheckout(). Any ordering rule relative to
	 * startCheckout is left to the states.
	 */
	public void eventFinishCheckout() throws TimException {
		logger.entering(CLASS_NAME, "eventFinishCheckout");
		try {
			state.finishCheckout();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventFinishCheckout failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventFinishCheckout failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventFinishCheckout");
	}

	/**
	 * Passes the loyalty basket to state.provideLoyaltyBasket() under the same exception policy.
	 */
	public void eventProvideLoyaltyBasket() throws TimException {
		logger.entering(CLASS_NAME, "eventProvideLoyaltyBasket");
		try {
			state.provideLoyaltyBasket();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventProvideLoyaltyBasket failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventProvideLoyaltyBasket failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventProvideLoyaltyBasket");
	}

	/**
	 * Passes the VAS result to state.provideVasResult(). An unexpected exception is logged and
	 * leads to a new ErrorState.
	 */
	public void eventProvideVasResult() throws TimException {
		logger.entering(CLASS_NAME, "eventProvideVasResult");
		try {
			state.provideVasResult();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventProvideVasResult failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventProvideVasResult failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventProvideVasResult");
	}

	/**
	 * Passes the issuer info request to state.mobileTopupIssuerInfo(). This is a separate hook
	 * from mobileTopup() in the next method.
	 */
	public void eventMobileTopupIssuerInfo() throws TimException {
		logger.entering(CLASS_NAME, "eventMobileTopupIssuerInfo");
		try {
			state.mobileTopupIssuerInfo();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventMobileTopupIssuerInfo failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventMobileTopupIssuerInfo failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventMobileTopupIssuerInfo");
	}

	/**
	 * Passes the top-up request to state.mobileTopup(). Failures other than the two rethrown codes
	 * end in ErrorState.
	 */
	public void eventMobileTopup() throws TimException {
		logger.entering(CLASS_NAME, "eventMobileTopup");
		try {
			state.mobileTopup();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventMobileTopup failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventMobileTopup failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventMobileTopup");
	}

	/**
	 * Passes the third-party app data request to state.thirdPartyAppData(). The notification with
	 * a similar name, handled earlier, calls a different hook.
	 */
	public void eventThirdPartyAppData() throws TimException {
		logger.entering(CLASS_NAME, "eventThirdPartyAppData");
		try {
			state.thirdPartyAppData();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventThirdPartyAppData failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventThirdPartyAppData failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventThirdPartyAppData");
	}

	/**
	 * Passes the age check request to state.ageCheck() under the shared exception policy.
	 */
	public void eventAgeCheck() throws TimException {
		logger.entering(CLASS_NAME, "eventAgeCheck");
		try {
			state.ageCheck();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventAgeCheck failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventAgeCheck failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventAgeCheck");
	}

	/**
	 * Passes the device maintenance request to state.deviceMaintenance(). An exception from the
	 * hook is logged and the machine moves to ErrorState.
	 */
	public void eventDeviceMaintenance() throws TimException {
		logger.entering(CLASS_NAME, "eventDeviceMaintenance");
		try {
			state.deviceMaintenance();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventDeviceMaintenance failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventDeviceMaintenance failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventDeviceMaintenance");
	}

	/**
	 * Passes the screenshot request to state.screenshot(). It is the last event method and follows
	 * the same pattern as all the others above.
	 */
	public void eventScreenshot() throws TimException {
		logger.entering(CLASS_NAME, "eventScreenshot");
		try {
			state.screenshot();
		} catch(TimException e) {
			if(e.getResultCode() == ResultCode.REQUEST_PENDING || e.getResultCode() == ResultCode.SIXML_WRONG_STATE) {
				throw e;
			}
			logger.log(Level.WARNING, "Sending event eventScreenshot failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Sending event eventScreenshot failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			setState(new ErrorState(this));
			return;
		}
		logger.exiting(CLASS_NAME, "eventScreenshot");
	}


	/**
	 * Returns the live state object held in the field, not a snapshot. It is null before start().
	 * It is also null while setState is recovering from a failed exitState and constructing the
	 * ErrorState it is about to enter.
	 */
	public AbstractState getState() {
		return state;
	}

	/**
	 * Switches the machine to the given state. It runs exitState on the current state, stores the
	 * new state, and then runs the new state's enterState. If either hook throws, a recursive call
	 * stores a new ErrorState in place of the requested state.
	 */
	public void setState(AbstractState state) {
		// The argument is attached to the entering record only when FINEST is loggable; otherwise
		// the record carries no parameter.
		if(logger.isLoggable(Level.FINEST)) {
			logger.entering(CLASS_NAME, "setState", state);
		} else {
			logger.entering(CLASS_NAME, "setState");
		}
		// Rejected before any hook runs, so a null argument leaves the current state as it was,
		// not exited.
		if(state == null) {
			throw new IllegalArgumentException("state is null");
		}
		// Skipped on the call from start() and in the recovery call below, because in both cases
		// the field has just been set to null.
		if(this.state != null) {
			try {
				// The outgoing state runs its exit hook while it is still current, so getState()
				// during exitState returns that outgoing state.
				this.state.exitState();
			} catch(Throwable e) {
				logger.log(Level.WARNING, "Exit state failed on state " + this.state.getClass().getName() + " with no Fail-State set", e);
				// Clearing the field before the recursive call makes the nested setState skip
				// exitState, so the failing exit hook does not run a second time. The requested
				// state is dropped and never entered.
				this.state = null;
				setState(new ErrorState(this));
				// The return stops the code below from storing and entering the originally
				// requested state after ErrorState has already been set.
				return;
			}
		}
		// The new state is stored before enterState runs, so it is current during its own enter
		// hook. If enterState calls setState, that nested call exits this new state, and its
		// target remains stored after the outer call finishes.
		this.state = state;
		try {
			state.enterState();
		} catch(Throwable e) {
			logger.log(Level.WARNING, "Enter state failed on state " + state.getClass().getName() + " with no Fail-State set", e);
			// The recursive call first runs exitState on the state whose enter hook just failed,
			// then enters ErrorState. No return follows, so execution falls through to the exiting
			// trace.
			setState(new ErrorState(this));
		}
		logger.exiting(CLASS_NAME, "setState");
	}

	// action methods
	public abstract void actionActivate() throws Exception;
	/**
	 * The abstract action methods are implemented by the subclass, and no method in this class
	 * calls them. Each may throw any checked Exception. Any exception that reaches an event
	 * method's catch blocks from inside a state hook turns into a move to ErrorState, unless it is
	 * a TimException with one of the two rethrown codes.
	 */
	public abstract void actionActivateServiceMenu() throws Exception;
	public abstract void actionAgeCheck() throws Exception;
	public abstract void actionAmtAdjustment() throws Exception;
	public abstract void actionApplicationInformation() throws Exception;
	/**
	 * The actionArm group, together with actionRearmTimeoutTransaction and actionCancelTimeout
	 * further down, is declared here without bodies, so its timing behaviour is set by the
	 * subclass.
	 */
	public abstract void actionArmDeadTimer() throws Exception;
	public abstract void actionArmTimeoutBusy() throws Exception;
	public abstract void actionArmTimeoutBusyRetry() throws Exception;
	public abstract void actionArmTimeoutDialog() throws Exception;
	public abstract void actionArmTimeoutLongRequest() throws Exception;
	public abstract void actionArmTimeoutRequest() throws Exception;
	public abstract void actionArmTimeoutTransaction() throws Exception;
	public abstract void actionArmTimeoutWakeupDisconnect() throws Exception;
	public abstract void actionBalance() throws Exception;
	public abstract void actionBalanceInquiry() throws Exception;
	/**
	 * Increment and reset are separate actions; conditionBusycounterLessMaxretries in the
	 * condition list reads the counter they change, if the subclass implements them that way.
	 */
	public abstract void actionBusycounterIncrement() throws Exception;
	public abstract void actionBusycounterReset() throws Exception;
	public abstract void actionCancel() throws Exception;
	public abstract void actionCancelTimeout() throws Exception;
	public abstract void actionChangeLanguage() throws Exception;
	public abstract void actionChangeSettings() throws Exception;
	/**
	 * actionClearPendingCancel and actionClearPendingEvent are the only clear actions for pending
	 * items in this list; the other pending kinds have set actions only.
	 */
	public abstract void actionClearPendingCancel() throws Exception;
	public abstract void actionClearPendingEvent() throws Exception;
	public abstract void actionClearRecoveringWrongState() throws Exception;
	public abstract void actionClearSleepState() throws Exception;
	public abstract void actionClientIdentification() throws Exception;
	public abstract void actionCloseDialogMode() throws Exception;
	public abstract void actionCloseMaintenanceWindow() throws Exception;
	public abstract void actionCloseReader() throws Exception;
	public abstract void actionCommit() throws Exception;
	public abstract void actionConnect() throws Exception;
	public abstract void actionCounterRequest() throws Exception;
	public abstract void actionDccRates() throws Exception;
	public abstract void actionDeactivate() throws Exception;
	public abstract void actionDeviceMaintenance() throws Exception;
	public abstract void actionDisconnect() throws Exception;
	public abstract void actionDisconnectConnectionLost() throws Exception;
	public abstract void actionEjectCard() throws Exception;
	/**
	 * The actionError group has one action per error kind, from Busy through WrongState, with no
	 * parameters, so any detail about the error has to come from the subclass's own fields.
	 */
	public abstract void actionErrorBusy() throws Exception;
	public abstract void actionErrorCancelledByEcr() throws Exception;
	public abstract void actionErrorConnectionLost() throws Exception;
	public abstract void actionErrorDisabledFeature() throws Exception;
	public abstract void actionErrorGeneralError() throws Exception;
	public abstract void actionErrorInvalidResponse() throws Exception;
	public abstract void actionErrorNotificationCommitTimeout() throws Exception;
	public abstract void actionErrorRequestInProgress() throws Exception;
	public abstract void actionErrorTimeout() throws Exception;
	public abstract void actionErrorWrongState() throws Exception;
	public abstract void actionFinishCheckout() throws Exception;
	public abstract void actionHardwareInformation() throws Exception;
	public abstract void actionHoldCommit() throws Exception;
	public abstract void actionInitTransaction() throws Exception;
	public abstract void actionInitTransactionWithDialog() throws Exception;
	public abstract void actionLogin() throws Exception;
	public abstract void actionLogout() throws Exception;
	public abstract void actionLoyaltyData() throws Exception;
	public abstract void actionMobileTopup() throws Exception;
	public abstract void actionMobileTopupIssuerInfo() throws Exception;
	/**
	 * The three notify actions cover login, system information and transaction completion, and
	 * they take no arguments.
	 */
	public abstract void actionNotifyLoginCompleted() throws Exception;
	public abstract void actionNotifySystemInformationCompleted() throws Exception;
	public abstract void actionNotifyTransactionCompleted() throws Exception;
	public abstract void actionOpenDialogMode() throws Exception;
	public abstract void actionOpenMaintenanceWindow() throws Exception;
	public abstract void actionOpenReader() throws Exception;
	public abstract void actionPrintOnTerminal() throws Exception;
	public abstract void actionProcessNotificationConfigurationChanged() throws Exception;
	public abstract void actionProcessNotificationDeferredAuth() throws Exception;
	public abstract void actionProcessNotificationError() throws Exception;
	public abstract void actionProcessNotificationKeyPressed() throws Exception;
	public abstract void actionProcessNotificationScreenshot() throws Exception;
	public abstract void actionProcessNotificationStatusChanged() throws Exception;
	public abstract void actionProcessNotificationThirdPartyAppData() throws Exception;
	public abstract void actionProcessNotificationVasInfo() throws Exception;
	/**
	 * The actionProcessResponse group has one method per request kind, plus entries for Error,
	 * FeatureRequest and TerminalStatus.
	 */
	public abstract void actionProcessResponseActivate() throws Exception;
	public abstract void actionProcessResponseActivateServiceMenu() throws Exception;
	public abstract void actionProcessResponseAgeCheck() throws Exception;
	public abstract void actionProcessResponseApplicationInformation() throws Exception;
	public abstract void actionProcessResponseBalance() throws Exception;
	public abstract void actionProcessResponseBalanceInquiry() throws Exception;
	public abstract void actionProcessResponseChangeSettings() throws Exception;
	public abstract void actionProcessResponseClientIdentification() throws Exception;
	public abstract void actionProcessResponseCloseDialogMode() throws Exception;
	public abstract void actionProcessResponseCloseMaintenanceWindow() throws Exception;
	public abstract void actionProcessResponseCloseReader() throws Exception;
	public abstract void actionProcessResponseCommit() throws Exception;
	public abstract void actionProcessResponseCounterRequest() throws Exception;
	public abstract void actionProcessResponseDccRates() throws Exception;
	public abstract void actionProcessResponseDeactivate() throws Exception;
	public abstract void actionProcessResponseDeviceMaintenance() throws Exception;
	public abstract void actionProcessResponseEjectCard() throws Exception;
	public abstract void actionProcessResponseError() throws Exception;
	public abstract void actionProcessResponseFeatureRequest() throws Exception;
	public abstract void actionProcessResponseFinishCheckout() throws Exception;
	public abstract void actionProcessResponseHardwareInformation() throws Exception;
	public abstract void actionProcessResponseInitTransaction() throws Exception;
	public abstract void actionProcessResponseInitTransactionWithDialog() throws Exception;
	public abstract void actionProcessResponseLogin() throws Exception;
	public abstract void actionProcessResponseLogout() throws Exception;
	public abstract void actionProcessResponseLoyaltyData() throws Exception;
	public abstract void actionProcessResponseMobileTopup() throws Exception;
	public abstract void actionProcessResponseMobileTopupIssuerInfo() throws Exception;
	public abstract void actionProcessResponseOpenDialogMode() throws Exception;
	public abstract void actionProcessResponseOpenMaintenanceWindow() throws Exception;
	public abstract void actionProcessResponseOpenReader() throws Exception;
	public abstract void actionProcessResponsePrintOnTerminal() throws Exception;
	public abstract void actionProcessResponseProvideLoyaltyBasket() throws Exception;
	public abstract void actionProcessResponseProvideVasResult() throws Exception;
	public abstract void actionProcessResponseReboot() throws Exception;
	public abstract void actionProcessResponseReceiptRequest() throws Exception;
	public abstract void actionProcessResponseReconciliation() throws Exception;
	public abstract void actionProcessResponseReconfig() throws Exception;
	public abstract void actionProcessResponseRollback() throws Exception;
	public abstract void actionProcessResponseSendCardCommand() throws Exception;
	public abstract void actionProcessResponseShowDialog() throws Exception;
	public abstract void actionProcessResponseShowSignatureCapture() throws Exception;
	public abstract void actionProcessResponseSoftwareUpdate() throws Exception;
	public abstract void actionProcessResponseStartCheckout() throws Exception;
	public abstract void actionProcessResponseSystemInformation() throws Exception;
	public abstract void actionProcessResponseTerminalStatus() throws Exception;
	public abstract void actionProcessResponseTransaction() throws Exception;
	public abstract void actionProcessResponseTransactionInfoRequest() throws Exception;
	public abstract void actionProvideLoyaltyBasket() throws Exception;
	public abstract void actionProvideVasResult() throws Exception;
	public abstract void actionRearmTimeoutTransaction() throws Exception;
	public abstract void actionReboot() throws Exception;
	public abstract void actionReceiptRequest() throws Exception;
	public abstract void actionReconciliation() throws Exception;
	public abstract void actionReconfig() throws Exception;
	/**
	 * actionRepeatRequest and actionRestorePendingMessage each have a condition of the same stem
	 * below, conditionCanRepeatRequest and conditionCanRestorePendingMessage.
	 */
	public abstract void actionRepeatRequest() throws Exception;
	public abstract void actionRequestFeatures() throws Exception;
	public abstract void actionRestorePendingMessage() throws Exception;
	public abstract void actionRollback() throws Exception;
	public abstract void actionRunAwayProtection() throws Exception;
	public abstract void actionScreenshot() throws Exception;
	public abstract void actionSendCardCommand() throws Exception;
	public abstract void actionSendErrorResponseDisconnect() throws Exception;
	public abstract void actionSendKeepAliveNotification() throws Exception;
	public abstract void actionSendWakeupNotification() throws Exception;
	public abstract void actionSetDefaultLoginRequest() throws Exception;
	/**
	 * One actionSetPending method per request kind. All except FeatureRequest have a
	 * conditionHasPending counterpart in the condition list. Nothing in this class ties the pairs
	 * together, so keeping them consistent is up to the subclass.
	 */
	public abstract void actionSetPendingActivate() throws Exception;
	public abstract void actionSetPendingActivateServiceMenu() throws Exception;
	public abstract void actionSetPendingAgeCheck() throws Exception;
	public abstract void actionSetPendingApplicationInformation() throws Exception;
	public abstract void actionSetPendingBalance() throws Exception;
	public abstract void actionSetPendingBalanceInquiry() throws Exception;
	public abstract void actionSetPendingCancel() throws Exception;
	public abstract void actionSetPendingChangeSettings() throws Exception;
	public abstract void actionSetPendingClientIdentification() throws Exception;
	public abstract void actionSetPendingCloseDialogMode() throws Exception;
	public abstract void actionSetPendingCloseMaintenanceWindow() throws Exception;
	public abstract void actionSetPendingCloseReader() throws Exception;
	public abstract void actionSetPendingCommit() throws Exception;
	public abstract void actionSetPendingCounterRequest() throws Exception;
	public abstract void actionSetPendingDccRates() throws Exception;
	public abstract void actionSetPendingDeactivate() throws Exception;
	public abstract void actionSetPendingDeviceMaintenance() throws Exception;
	public abstract void actionSetPendingEjectCard() throws Exception;
	public abstract void actionSetPendingFeatureRequest() throws Exception;
	public abstract void actionSetPendingFinishCheckout() throws Exception;
	public abstract void actionSetPendingHardwareInformation() throws Exception;
	public abstract void actionSetPendingInitTransaction() throws Exception;
	public abstract void actionSetPendingInitTransactionWithDialog() throws Exception;
	public abstract void actionSetPendingLogin() throws Exception;
	public abstract void actionSetPendingLogout() throws Exception;
	public abstract void actionSetPendingLoyaltyData() throws Exception;
	public abstract void actionSetPendingMobileTopup() throws Exception;
	public abstract void actionSetPendingMobileTopupIssuerInfo() throws Exception;
	public abstract void actionSetPendingOpenDialogMode() throws Exception;
	public abstract void actionSetPendingOpenMaintenanceWindow() throws Exception;
	public abstract void actionSetPendingOpenReader() throws Exception;
	public abstract void actionSetPendingPrintOnTerminal() throws Exception;
	public abstract void actionSetPendingProvideLoyaltyBasket() throws Exception;
	public abstract void actionSetPendingProvideVasResult() throws Exception;
	public abstract void actionSetPendingReboot() throws Exception;
	public abstract void actionSetPendingReceiptRequest() throws Exception;
	public abstract void actionSetPendingReconciliation() throws Exception;
	public abstract void actionSetPendingReconfig() throws Exception;
	public abstract void actionSetPendingRollback() throws Exception;
	public abstract void actionSetPendingSendCardCommand() throws Exception;
	public abstract void actionSetPendingShowDialog() throws Exception;
	public abstract void actionSetPendingShowSignatureCapture() throws Exception;
	public abstract void actionSetPendingSoftwareUpdate() throws Exception;
	public abstract void actionSetPendingStartCheckout() throws Exception;
	public abstract void actionSetPendingSystemInformation() throws Exception;
	public abstract void actionSetPendingTransaction() throws Exception;
	public abstract void actionSetPendingTransactionInfoRequest() throws Exception;
	/**
	 * Forms a set, clear and query trio by name with actionClearRecoveringWrongState above and
	 * conditionIsRecoveringWrongState below.
	 */
	public abstract void actionSetRecoveringWrongState() throws Exception;
	public abstract void actionShowDialog() throws Exception;
	public abstract void actionShowSignatureCapture() throws Exception;
	/**
	 * The actionSimulate group has one action each for close-dialog-mode, commit, connect,
	 * disconnect and logout completion, plus a busy terminal status. Like every action here, each
	 * is declared only.
	 */
	public abstract void actionSimulateCloseDialogModeCompleted() throws Exception;
	public abstract void actionSimulateCommitCompleted() throws Exception;
	public abstract void actionSimulateConnectCompleted() throws Exception;
	public abstract void actionSimulateDisconnectCompleted() throws Exception;
	public abstract void actionSimulateLogoutCompleted() throws Exception;
	public abstract void actionSimulateTerminalstatusBusy() throws Exception;
	public abstract void actionSoftwareUpdate() throws Exception;
	public abstract void actionStartCheckout() throws Exception;
	public abstract void actionSystemInformation() throws Exception;
	public abstract void actionTerminalStatus() throws Exception;
	public abstract void actionThirdPartyAppData() throws Exception;
	public abstract void actionTransaction() throws Exception;
	public abstract void actionTransactionInfoRequest() throws Exception;


	// condition methods
	public abstract boolean conditionBusycounterLessMaxretries();
	/**
	 * Condition methods return plain booleans and, unlike the actions, declare no checked
	 * exception. An unchecked exception from one still counts as a hook failure if it is raised
	 * while a state hook runs.
	 */
	public abstract boolean conditionCanRepeatRequest();
	public abstract boolean conditionCanRestorePendingMessage();
	/**
	 * The conditionHasGuide group has one boolean per guide name, from AdvancedRetail to
	 * ValueAddedServices.
	 */
	public abstract boolean conditionHasGuideAdvancedRetail();
	public abstract boolean conditionHasGuideBanking();
	public abstract boolean conditionHasGuideDialog();
	public abstract boolean conditionHasGuideRemote();
	public abstract boolean conditionHasGuideUnattended();
	public abstract boolean conditionHasGuideValueAddedServices();
	public abstract boolean conditionHasPendingActivate();
	public abstract boolean conditionHasPendingActivateServiceMenu();
	public abstract boolean conditionHasPendingAgeCheck();
	public abstract boolean conditionHasPendingApplicationInformation();
	public abstract boolean conditionHasPendingBalance();
	public abstract boolean conditionHasPendingBalanceInquiry();
	public abstract boolean conditionHasPendingCancel();
	public abstract boolean conditionHasPendingChangeSettings();
	public abstract boolean conditionHasPendingClientIdentification();
	public abstract boolean conditionHasPendingCloseDialogMode();
	public abstract boolean conditionHasPendingCloseMaintenanceWindow();
	public abstract boolean conditionHasPendingCloseReader();
	public abstract boolean conditionHasPendingCommit();
	public abstract boolean conditionHasPendingCounterRequest();
	public abstract boolean conditionHasPendingDccRates();
	public abstract boolean conditionHasPendingDeactivate();
	public abstract boolean conditionHasPendingDeviceMaintenance();
	public abstract boolean conditionHasPendingEjectCard();
	/**
	 * The only conditionHasPending method without an actionSetPending counterpart;
	 * actionClearPendingEvent is the action with this name stem.
	 */
	public abstract boolean conditionHasPendingEvent();
	public abstract boolean conditionHasPendingFinishCheckout();
	public abstract boolean conditionHasPendingHardwareInformation();
	public abstract boolean conditionHasPendingInitTransaction();
	public abstract boolean conditionHasPendingInitTransactionWithDialog();
	public abstract boolean conditionHasPendingLogin();
	public abstract boolean conditionHasPendingLogout();
	public abstract boolean conditionHasPendingLoyaltyData();
	public abstract boolean conditionHasPendingMobileTopup();
	public abstract boolean conditionHasPendingMobileTopupIssuerInfo();
	public abstract boolean conditionHasPendingOpenDialogMode();
	public abstract boolean conditionHasPendingOpenMaintenanceWindow();
	public abstract boolean conditionHasPendingOpenReader();
	public abstract boolean conditionHasPendingPrintOnTerminal();
	public abstract boolean conditionHasPendingProvideLoyaltyBasket();
	public abstract boolean conditionHasPendingProvideVasResult();
	public abstract boolean conditionHasPendingReboot();
	public abstract boolean conditionHasPendingReceiptRequest();
	public abstract boolean conditionHasPendingReconciliation();
	public abstract boolean conditionHasPendingReconfig();
	public abstract boolean conditionHasPendingRollback();
	public abstract boolean conditionHasPendingSendCardCommand();
	public abstract boolean conditionHasPendingShowDialog();
	public abstract boolean conditionHasPendingShowSignatureCapture();
	public abstract boolean conditionHasPendingSoftwareUpdate();
	public abstract boolean conditionHasPendingStartCheckout();
	public abstract boolean conditionHasPendingSystemInformation();
	public abstract boolean conditionHasPendingTransaction();
	public abstract boolean conditionHasPendingTransactionInfoRequest();
	public abstract boolean conditionHasTerminalFeatures();
	public abstract boolean conditionIsApplicationInformationNotSupported();
	/**
	 * The conditionIsEnabled group has one boolean per automatic behaviour or option name; their
	 * values come entirely from the subclass.
	 */
	public abstract boolean conditionIsEnabledAutoActivate();
	public abstract boolean conditionIsEnabledAutoCommit();
	public abstract boolean conditionIsEnabledAutoConnect();
	public abstract boolean conditionIsEnabledAutoDeactivate();
	public abstract boolean conditionIsEnabledAutoDisconnect();
	public abstract boolean conditionIsEnabledAutoLogout();
	public abstract boolean conditionIsEnabledAutoSysinfo();
	public abstract boolean conditionIsEnabledFetchBrands();
	public abstract boolean conditionIsEnabledSilentLogin();
	public abstract boolean conditionIsNotificationErrorCommitTimeout();
	public abstract boolean conditionIsRecoveringWrongState();
	/**
	 * Shares its stem with actionClearSleepState, but the action list has no matching set action.
	 */
	public abstract boolean conditionIsSleeping();
	/**
	 * The four conditionIsState methods (Busy, Dialog, Idle and Open) are separate booleans.
	 * Nothing in this class requires that exactly one of them is true.
	 */
	public abstract boolean conditionIsStateBusy();
	public abstract boolean conditionIsStateDialog();
	public abstract boolean conditionIsStateIdle();
	public abstract boolean conditionIsStateOpen();
	public abstract boolean conditionIsSystemInformationNotSupported();
	public abstract boolean conditionLoginNextDialogMode();
	public abstract boolean conditionLoginNextOpen();
	/**
	 * conditionMandatoryFeatureAutoCommit and conditionSupportedFeatureAutoCommit are separate
	 * checks next to conditionIsEnabledAutoCommit above; this class does not relate the three.
	 */
	public abstract boolean conditionMandatoryFeatureAutoCommit();
	public abstract boolean conditionRunAwayProtection();
	public abstract boolean conditionSupportedFeatureAutoCommit();
	public abstract boolean conditionSupportedWakeup();
	/**
	 * The last declared condition. Like the others, its implementation is left entirely to the
	 * subclass.
	 */
	public abstract boolean conditionTransactionNoCommit();


}
