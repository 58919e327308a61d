/*
 * Drives a state machine in which the current AbstractState decides what each event does, while
 * the subclass supplies the actions, the logger and the terminal. start puts the machine into
 * Idle. Each event method forwards to the matching handler on the current state and turns
 * unexpected failures into a move to ErrorState, while pending-request and wrong-state errors go
 * back to the caller. Every state change goes through setState, which calls exitState on the old
 * state and enterState on the new one, and falls back to ErrorState if either call throws.
 */
package com.velneria.timapi.statemachine.ogone;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.statemachine.ogone.states.ErrorState;
import com.velneria.timapi.statemachine.ogone.states.Idle;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Context of the Omnichannel (Ogone) state machine, in the form of the Saferpay one: events go to
 * the current state, whose transitions call the actions the subclass implements.
 */
public abstract class AbstractContext
{
    /**
     * Used as the source class name in the entering and exiting log records.
     */
    public static final String CLASS_NAME = AbstractContext.class.getName();

    /**
     * Left null here; a subclass must assign it before start or any event method is called, since
     * each of them logs on entry before doing anything else.
     */
    protected Logger logger = null;

    /**
     * Holds null until start is called; in this class only start and setState change it.
     */
    protected AbstractState state;

    public AbstractContext()
    {
    }

    /**
     * Must be called before the first event. Calling it again restarts the machine in Idle from
     * whatever state it was in.
     */
    public void start()
    {
        logger.entering(CLASS_NAME, "start");
        // Clearing the field first makes setState skip exitState on the current state, so a
        // restart does not run that state's exit step.
        this.state = null;
        setState (new Idle (this));
        logger.exiting(CLASS_NAME, "start");
    }

    /**
     * Forwards the refund event to the current state. A TimException with REQUEST_PENDING or
     * SIXML_WRONG_STATE goes back to the caller, and this method does not change the state. Any
     * other exception is logged as a warning, the machine moves to ErrorState, and the method
     * returns normally, so the caller sees no error. For example, a NullPointerException thrown
     * inside a transition ends in ErrorState with only a log entry.
     */
    public void eventRefund() throws TimException
    {
        final String METHOD_NAME = "eventRefund";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.refund();
        }
        catch(TimException tex)
        {
            // Only these two result codes escape; every other result code falls through to the
            // ErrorState recovery below.
            if (tex.getResultCode() == ResultCode.REQUEST_PENDING || tex.getResultCode() == ResultCode.SIXML_WRONG_STATE)
            {
               throw tex;
            }
            // The state named here is the one current at logging time. It differs from the state
            // the event was sent to if that state's handler had already called setState before
            // throwing.
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    tex);
            setState (new ErrorState (this));
            // This return skips the exiting log record, so a failed event shows an entering record
            // with no matching exit.
            return;
        }
        catch (Throwable t)
        {
            // Errors and runtime exceptions other than TimException land here and lead to
            // ErrorState; none of them is rethrown.
            logger.log(Level.WARNING,
                    "Sending event " + METHOD_NAME +
                    " failed on state " + this.state.getClass().getName() +
                    " with no Fail-State set",
                    t);
            setState (new ErrorState (this));
            return;
        }
        // Reached only when the state's handler returned normally.
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * Same pattern as eventRefund, for the capture event: the two pass-through result codes are
     * rethrown, and anything else ends in ErrorState.
     */
    public void eventCapture() throws TimException
    {
        final String METHOD_NAME = "eventCapture";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.capture();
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
     * The subsequent event, handled exactly like eventRefund; only the state method called
     * differs.
     */
    public void eventSubsequent() throws TimException
    {
        final String METHOD_NAME = "eventSubsequent";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.subsequent();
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
     * This method calls no action itself; which actions run is up to the current state's
     * refundWithoutGetPayment handler. Failures are handled as in eventRefund.
     */
    public void eventRefundWithoutGetPayment() throws TimException
    {
        final String METHOD_NAME = "eventRefundWithoutGetPayment";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.refundWithoutGetPayment();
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
     * Like eventRefundWithoutGetPayment, but for capture, with the same rethrow and ErrorState
     * rules.
     */
    public void eventCaptureWithoutGetPayment() throws TimException
    {
        final String METHOD_NAME = "eventCaptureWithoutGetPayment";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.captureWithoutGetPayment();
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
     * The subsequent counterpart of the two methods above, with the same failure handling.
     */
    public void eventSubsequentWithoutGetPayment() throws TimException
    {
        final String METHOD_NAME = "eventSubsequentWithoutGetPayment";
        logger.entering(CLASS_NAME, METHOD_NAME);
        try
        {
            this.state.subsequentWithoutGetPayment();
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
     * Response events go through the same guard as request events. A state that rejects a response
     * with SIXML_WRONG_STATE therefore makes this method throw instead of moving to ErrorState.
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
     * The error-response event. A failure inside the state's handler, other than the two rethrown
     * codes, moves the machine to ErrorState, and later events then go to that state's handlers.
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
     * The invalid-response event, with the same failure handling as the other event methods.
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
     * The timeout event, forwarded like the others. If the state's handler returns normally, the
     * machine keeps whatever state that handler left in place.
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
     * Actions that state transitions invoke through this context. Each may throw any exception.
     * Whatever escapes a state's handler is caught by the event method that sent the event, and
     * leads to ErrorState unless it is a TimException with one of the two rethrown codes.
     */
    public abstract void actionArmTimeoutRequest() throws Exception;
    public abstract void actionCancelTimeout() throws Exception;
    public abstract void actionCapture() throws Exception;
    public abstract void actionClearStoredData() throws Exception;
    public abstract void actionErrorRequestFailed() throws Exception;
    public abstract void actionErrorRequestInProgress() throws Exception;
    public abstract void actionErrorTimeout() throws Exception;
    public abstract void actionErrorWrongState() throws Exception;
    public abstract void actionGetPayment() throws Exception;
    public abstract void actionNotifyTransactionCompleted() throws Exception;
    public abstract void actionProcessResponseCapture() throws Exception;
    public abstract void actionProcessResponseError() throws Exception;
    public abstract void actionProcessResponseErrorGetpayment() throws Exception;
    public abstract void actionProcessResponseErrorSubsequent() throws Exception;
    public abstract void actionProcessResponseGetpayment() throws Exception;
    public abstract void actionProcessResponseInvalid() throws Exception;
    public abstract void actionProcessResponseRefund() throws Exception;
    public abstract void actionProcessResponseSubsequent() throws Exception;
    public abstract void actionRefund() throws Exception;
    public abstract void actionSubsequent() throws Exception;

    /**
     * Implemented by the subclass; nothing in this class calls it.
     */
    public abstract Terminal getTerminal();

    /**
     * Returns the current state, or null before start.
     */
    public AbstractState getState()
    {
        return state;
    }

    /**
     * Exits the current state, if any, then makes newState current and enters it. The field is
     * assigned before enterState, so code run from enterState sees the new state. A setState
     * called from inside enterState therefore exits newState before entering the state that
     * follows it.
     */
    public void setState(AbstractState newState)
    {
        logger.entering(CLASS_NAME, "setState");
        // Checked before anything changes, so a null argument leaves the current state as it was.
        if (newState == null)
        {
            throw new IllegalArgumentException("state is null");
        }
        if (state != null)
        {
            try
            {
                state.exitState();
            }
            catch (Throwable t)
            {
                logger.log(Level.WARNING,
                        "Exit state failed on state " + state.getClass().getName() +
                        " with no Fail-State set", t);
                // Clearing the field stops the recursive call from running the failed exitState
                // again. That call then enters ErrorState directly, and newState is never entered.
                state = null;
                setState (new ErrorState(this));
                return;
            }
        }
        state = newState;
        try
        {
            newState.enterState();
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                    "Enter state failed on state " + newState.getClass().getName() +
                    " with no Fail-State set", t);
            // At this point state already holds newState, so the recursive call runs newState's
            // exitState before entering ErrorState; the state that failed to enter is still
            // exited.
            setState (new ErrorState(this));
        }
        // Reached after a normal change and after a failed enterState, but not after a failed
        // exitState, whose branch returns early.
        logger.exiting(CLASS_NAME, "setState");
    }
}
