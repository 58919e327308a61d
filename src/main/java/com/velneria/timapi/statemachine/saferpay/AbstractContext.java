/*
 * Runs a state machine in which the current state object handles each event, and concrete
 * subclasses supply the action, condition and terminal hooks. Each public event method passes one
 * call to the current state. A TimException with the REQUEST_PENDING or SIXML_WRONG_STATE result
 * code goes back to the caller, while any other failure is logged and answered by moving to
 * ErrorState. setState runs the old state's exit hook, stores the new state, then runs its enter
 * hook, and falls back to ErrorState if either hook throws. The subclass must assign the logger,
 * and a state must be installed through start or setState before any event is sent.
 */
package com.velneria.timapi.statemachine.saferpay;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.statemachine.saferpay.states.ErrorState;
import com.velneria.timapi.statemachine.saferpay.states.Idle;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractContext 
{
    /**
     * Starts as null and is never assigned in this class, so a subclass must set it before start,
     * setState or any event method runs, because each of them logs through it first.
     */
    protected Logger logger = null;
    /**
     * Current state that every event is forwarded to; it is null until start or setState installs
     * one, and is set back to null only in start and when an exit hook fails.
     */
    protected AbstractState state;

    /**
     * Source-class name given to every entering and exiting log record written here.
     */
    public static final String CLASS_NAME = AbstractContext.class.getName();
    /**
     * Hooks for the concrete context to implement, each allowed to throw any exception; none of
     * them is called from this class.
     */
    public abstract void actionAcquireTransaction() throws Exception;
    public abstract void actionArmTimeoutCommit() throws Exception;
    public abstract void actionArmTimeoutRequest() throws Exception;
    public abstract void actionAuthorize() throws Exception;
    public abstract void actionAuthorizeDirect() throws Exception;
    public abstract void actionAuthorizeReferenced() throws Exception;
    public abstract void actionBatchClose() throws Exception;
    public abstract void actionCancel() throws Exception;
    public abstract void actionCancelTimeout() throws Exception;
    public abstract void actionCapture() throws Exception;
    public abstract void actionCheckTransactionCancelable() throws Exception;
    public abstract void actionCheckTransactionCapturable() throws Exception;
    public abstract void actionClearStoredData() throws Exception;
    public abstract void actionErrorDisabledFeature() throws Exception;
    public abstract void actionErrorRequestFailed() throws Exception;
    public abstract void actionErrorRequestInProgress() throws Exception;
    public abstract void actionErrorTimeout() throws Exception;
    public abstract void actionErrorWrongState() throws Exception;
    public abstract void actionInitialize() throws Exception;
    public abstract void actionInsertAlias() throws Exception;
    public abstract void actionNotifyCommitCompleted() throws Exception;
    public abstract void actionNotifyTransactionCompleted() throws Exception;
    public abstract void actionProcessResponseAcquireTransaction() throws Exception;
    public abstract void actionProcessResponseAuthorize() throws Exception;
    public abstract void actionProcessResponseAuthorizeDirect() throws Exception;
    public abstract void actionProcessResponseAuthorizeReferenced() throws Exception;
    public abstract void actionProcessResponseBatchClose() throws Exception;
    public abstract void actionProcessResponseCancel() throws Exception;
    public abstract void actionProcessResponseCapture() throws Exception;
    public abstract void actionProcessResponseError() throws Exception;
    public abstract void actionProcessResponseInitialize() throws Exception;
    public abstract void actionProcessResponseInsertAlias() throws Exception;
    public abstract void actionProcessResponseRefund() throws Exception;
    public abstract void actionProcessResponseRefundDirect() throws Exception;
    public abstract void actionProcessResponseTransactionLookup() throws Exception;
    public abstract void actionRefund() throws Exception;
    public abstract void actionRefundDirect() throws Exception;
    public abstract void actionTransactionLookup() throws Exception;
    /**
     * Boolean guard answered by the concrete context; nothing in this class consults it.
     */
    public abstract boolean conditionIsEnabledAutoCommit();
    /**
     * Resets the machine to Idle. Clearing the field first makes setState skip the exit hook, so
     * whatever state was current before is dropped without its exitState running.
     */
    public void start()
    {
        logger.entering(CLASS_NAME, "start");
        this.state = null;
        // If Idle's enter hook throws, setState moves on to ErrorState, so after start the machine
        // is normally in Idle, or in ErrorState when entering Idle failed.
        setState (new Idle (this));
        logger.exiting(CLASS_NAME, "start");
    }

    /**
     * Forwards the balance event to the current state, and sets the pattern every event method
     * below repeats. A TimException carrying REQUEST_PENDING or SIXML_WRONG_STATE propagates to
     * the caller with the state untouched. Every other exception is swallowed after the machine
     * moves to ErrorState, so the caller sees a normal return.
     */
    public void eventBalance() throws TimException
    {
        // Used both in the entering and exiting records and in the warning text, so the log shows
        // which event failed.
        final String METHOD_NAME = "eventBalance";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            // Any transition the state performs happens inside this call; when the call returns
            // normally the context adds nothing further.
            this.state.balance();
        }
        catch(TimException tex)
        {
            // Example: if balance() throws a TimException whose result code is REQUEST_PENDING, it
            // leaves through the next line and the current state stays in place; with any other
            // result code control falls through to the warning and ErrorState.
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               // Rethrown without an exiting log record, so for these two codes the trace shows an
               // entry with no matching exit.
               throw tex;
            }
            // this.state is read when the catch runs, before the switch below replaces it; if the
            // state changed before the throw, the warning names the newer state.
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            // ErrorState is entered through setState, so the failing state's exitState runs first;
            // if that also throws, setState still lands in ErrorState.
            setState (new ErrorState (this));
            // Returning here skips the exiting record and reports nothing to the caller; only the
            // log and the new state show the failure.
            return;
        }
        catch (Throwable t)
        {
            // TimException is caught first because its result code has to be tested; this branch
            // gets every other exception and Error and treats them all like a TimException with an
            // unlisted code.
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Forwards to commit() on the current state; only REQUEST_PENDING and SIXML_WRONG_STATE reach
     * the caller, and any other failure ends in ErrorState with a normal return.
     */
    public void eventCommit() throws TimException
    {
        final String METHOD_NAME = "eventCommit";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.commit();
        }
        catch(TimException tex)
        {
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            return;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Forwards to rollback() on the current state. The caller cannot learn from the return whether
     * the rollback failed; after a failure with an unlisted code, getState() normally returns an
     * ErrorState instance.
     */
    public void eventRollback() throws TimException
    {
        final String METHOD_NAME = "eventRollback";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.rollback();
        }
        catch(TimException tex)
        {
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            return;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Forwards to requestAlias(); a TimException carrying SIXML_WRONG_STATE comes back to the
     * caller and the current state stays unchanged.
     */
    public void eventRequestAlias() throws TimException
    {
        final String METHOD_NAME = "eventRequestAlias";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.requestAlias();
        }
        catch(TimException tex)
        {
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            return;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Forwards to authorizeDirectCommit(), a state method separate from authorizeDirect() and
     * commit(), so a state can handle this combined event differently from those two sent one
     * after the other.
     */
    public void eventAuthorizeDirectCommit() throws TimException
    {
        final String METHOD_NAME = "eventAuthorizeDirectCommit";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.authorizeDirectCommit();
        }
        catch(TimException tex)
        {
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            return;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Forwards to authorizeReferencedCommit() on the current state; the warning records the
     * state's class name before ErrorState replaces it.
     */
    public void eventAuthorizeReferencedCommit() throws TimException
    {
        final String METHOD_NAME = "eventAuthorizeReferencedCommit";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.authorizeReferencedCommit();
        }
        catch(TimException tex)
        {
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            return;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Forwards to authorizeDirect(). Example: a NullPointerException thrown inside the state is
     * not a TimException, so it takes the Throwable branch, is logged, and the machine enters
     * ErrorState.
     */
    public void eventAuthorizeDirect() throws TimException
    {
        final String METHOD_NAME = "eventAuthorizeDirect";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.authorizeDirect();
        }
        catch(TimException tex)
        {
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            return;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Forwards to authorizeReferenced(); the state method may throw any Exception, but this method
     * absorbs all of them except the two listed TimException codes, which is why it declares only
     * TimException.
     */
    public void eventAuthorizeReferenced() throws TimException
    {
        final String METHOD_NAME = "eventAuthorizeReferenced";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.authorizeReferenced();
        }
        catch(TimException tex)
        {
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            return;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Forwards to captureTransaction() on the current state; only a normal return writes the
     * exiting trace record.
     */
    public void eventCaptureTransaction() throws TimException
    {
        final String METHOD_NAME = "eventCaptureTransaction";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.captureTransaction();
        }
        catch(TimException tex)
        {
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            return;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Forwards to cancel(); if cancel fails with an unlisted code, the machine ends in ErrorState
     * rather than in the state the cancel was sent to.
     */
    public void eventCancel() throws TimException
    {
        final String METHOD_NAME = "eventCancel";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.cancel();
        }
        catch(TimException tex)
        {
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            return;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Forwards to refundDirect(); like every event method it uses this.state without a check, so a
     * state must already be installed by start or setState.
     */
    public void eventRefundDirect() throws TimException
    {
        final String METHOD_NAME = "eventRefundDirect";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.refundDirect();
        }
        catch(TimException tex)
        {
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            return;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Forwards to refundReferenced() on the current state. The two listed result codes are
     * rethrown, and every other failure falls back to ErrorState.
     */
    public void eventRefundReferenced() throws TimException
    {
        final String METHOD_NAME = "eventRefundReferenced";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.refundReferenced();
        }
        catch(TimException tex)
        {
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            return;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Forwards to refundLookup(); a TimException carrying any ResultCode other than the two listed
     * is logged at WARNING and not rethrown.
     */
    public void eventRefundLookup() throws TimException
    {
        final String METHOD_NAME = "eventRefundLookup";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.refundLookup();
        }
        catch(TimException tex)
        {
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            return;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Forwards to responseRequest() on the current state; its failures are handled the same way as
     * in eventBalance.
     */
    public void eventResponseRequest() throws TimException
    {
        final String METHOD_NAME = "eventResponseRequest";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.responseRequest();
        }
        catch(TimException tex)
        {
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            return;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Forwards to responseError(); if the state's handler itself throws with an unlisted code,
     * this method moves the machine to ErrorState, whatever transition the handler had made.
     */
    public void eventResponseError() throws TimException
    {
        final String METHOD_NAME = "eventResponseError";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.responseError();
        }
        catch(TimException tex)
        {
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            return;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Forwards to responseInvalid() on the current state; a failure is logged under this event's
     * name, so the warning shows which event failed.
     */
    public void eventResponseInvalid() throws TimException
    {
        final String METHOD_NAME = "eventResponseInvalid";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.responseInvalid();
        }
        catch(TimException tex)
        {
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            return;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Forwards to timeout() on the current state. REQUEST_PENDING and SIXML_WRONG_STATE are
     * rethrown, and everything else leads to ErrorState.
     */
    public void eventTimeout() throws TimException
    {
        final String METHOD_NAME = "eventTimeout";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.timeout();
        }
        catch(TimException tex)
        {
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            return;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    /**
     * Supplied by the concrete context; nothing in this class uses it.
     */
    public abstract Terminal getTerminal();
    /**
     * Returns the live state object; it is null before a state is installed and is normally an
     * ErrorState after a failed event or hook.
     */
    public AbstractState getState()
    {
        return state;
    }

    /**
     * Performs one transition: exit the old state, store the new one, enter it. A failing exit
     * hook abandons the transition and installs ErrorState instead. A failing enter hook leaves
     * the new state stored only until ErrorState replaces it, so one call may perform two nested
     * transitions.
     */
    public void setState(AbstractState newState)
    {
        // The new state is attached to the entry record only when FINEST logging is enabled;
        // otherwise the record carries no parameter.
        if (logger.isLoggable(Level.FINEST))
        {
            logger.entering(CLASS_NAME, "setState", newState);
        }
        else
        {
            logger.entering(CLASS_NAME, "setState");
        }

        // Rejected before any hook runs, so a null argument leaves the current state in place and
        // its exitState uncalled.
        if (newState == null)
        {
            throw new IllegalArgumentException("state is null");
        }

        // Do the transition
        if (state != null)
        {
            // Reached only when a state is current; start and the exit-failure recovery below
            // clear the field first so that the new state is installed without exiting anything.
            try 
            {
                state.exitState();
            }
            catch (Throwable t)
            {
                // If exitState fails, the requested state is never entered; the machine goes to
                // ErrorState instead. The old state is cleared first so the nested call does not
                // exit it again.
                logger.log(Level.WARNING,
                        "Exit state failed on state " + state.getClass().getName() +
                        " with no Fail-State set", t);
                state = null;
                setState (new ErrorState(this));
                return;
            }
        }
        // Stored before enterState runs, so getState() already returns the new state during its
        // enter hook, and a failing enter hook leaves it current for the recovery below to exit.
        state = newState;
        try 
        {
            newState.enterState();
        }
        catch (Throwable t)
        {
            // Unlike the exit-failure branch, the field is not cleared here, so the ErrorState
            // transition calls exitState on the state whose enter hook just failed; if that exit
            // also throws, the nested call takes the exit-failure branch.
            logger.log(Level.WARNING,
                    "Enter state failed on state " + newState.getClass().getName() +
                    " with no Fail-State set", t);
            // No return follows, so after the nested transition this call falls through and writes
            // its own exiting record.
            setState (new ErrorState(this));
        }
        logger.exiting(CLASS_NAME, "setState");
    }
} // End of class
