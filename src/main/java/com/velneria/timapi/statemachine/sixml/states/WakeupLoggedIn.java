package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * this state sends wakeup notifications until the terminal woke up, then returns to logged in
 */
public class WakeupLoggedIn extends DefaultState
{
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WakeupLoggedIn";

    /**
     * Normal Constructor
     * 
     * @param context
     *            context the state is in
     */
    public WakeupLoggedIn(AbstractContext context)
    {
        super(context);
    }

    /**
     * enterState operations
     */
    @Override
    public void enterState() throws Exception
    {
        // The wakeup is sent on entry, and the armed timer triggers the repeats.
        super.enterState();
        getContext().actionSendWakeupNotification();
        getContext().actionArmTimeoutWakeupDisconnect();
    }

    /**
     * resend the wakeup notification
     */
    @Override
    public void timeout() throws Exception
    {
        // The wakeup is resent on every timeout until wokeUp arrives, with no retry limit here.
        getContext().actionSendWakeupNotification();
    }

    /**
     * operations for timeout keepAlive
     */
    @Override
    public void keepAliveTimeout() throws Exception
    {
        // A failure while reporting the lost connection is logged, and Disconnected is still set.
        try
        {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().actionDisconnectConnectionLost();
            getContext().setState(new Disconnected(getContext()));
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING, "Exception", t);
            getContext().setState(new Disconnected(getContext()));
        }
    }

    @Override
    public void wokeUp() throws Exception
    {
        // The wakeup timeout is cancelled first, then LoggedIn is entered.
        getContext().actionCancelTimeout();
        getContext().setState(new LoggedIn(getContext()));
    }

    /**
     * this class creates instances of the WakeupLoggedIn state
     * 
     */
    public static class Factory implements SixmlStateFactories.Factory
    {
        @Override
        public AbstractState createState(AbstractContext context)
        {
            return new WakeupLoggedIn(context);
        }
    }
}
