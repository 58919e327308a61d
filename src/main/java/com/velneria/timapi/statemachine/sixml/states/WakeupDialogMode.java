package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * this state sends wakeup notifications until the terminal woke up, then returns to dialog mode
 */
public class WakeupDialogMode extends DefaultState
{
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WakeupDialogMode";

    /**
     * Normal Constructor
     * 
     * @param context
     *            context the state is in
     */
    public WakeupDialogMode(AbstractContext context)
    {
        super(context);
    }

    /**
     * enterState operations
     */
    @Override
    public void enterState() throws Exception
    {
        // The first wakeup is sent on entry. The armed timer drives the resends in timeout().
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
        // Each timeout resends the wakeup; nothing here counts or limits the resends.
        getContext().actionSendWakeupNotification();
    }

    /**
     * operations for timeout keepAlive
     */
    @Override
    public void keepAliveTimeout() throws Exception
    {
        // The catch guarantees the move to Disconnected even if the connection-lost actions throw.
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
        // The timeout is cancelled before returning to DialogMode so that no further wakeups fire.
        getContext().actionCancelTimeout();
        getContext().setState(new DialogMode(getContext()));
    }

    /**
     * this class creates instances of the WakeupDialogMode state
     * 
     */
    public static class Factory implements SixmlStateFactories.Factory
    {
        @Override
        public AbstractState createState(AbstractContext context)
        {
            return new WakeupDialogMode(context);
        }
    }
}
