/*
 * Transient state that does its work on entry: it restores the pending message and then moves the
 * context straight to DialogMode, Open or LoggedIn, checked in that order.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

public class RecoverWrongStateRetry extends DefaultState {
    final static String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.RecoverWrongStateRetry";

    public RecoverWrongStateRetry(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState()
        throws Exception
    {
        super.enterState();
        // Restoring comes before the switch, so the message is back in place whichever of the
        // three states follows.
        getContext().actionRestorePendingMessage();

        //LoggedIn_Or_DialogMode_Or_Open
        if (getContext().conditionIsStateDialog()) {
            getContext().setState(new DialogMode(getContext()));
            return;
        }
        else if (getContext().conditionIsStateOpen()) {
            getContext().setState(new Open(getContext()));
            return;
        }
        else {
            // Fallback when neither the dialog nor the open condition holds.
            getContext().setState(new LoggedIn(getContext()));
            return;
        }

    }

    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new RecoverWrongStateRetry(context);
        }
    }

}
