/*
 * Decides where a finished command leads from the closed side. When auto-activate is enabled it
 * calls actionActivate and moves to ActivatingInClosed. Otherwise, or when activation throws, it
 * settles in LoggedIn.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class CommandFinishedInClosed extends DefaultState {
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.CommandFinishedInClosed";

    public CommandFinishedInClosed(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        super.enterState();
        if (getContext().conditionIsEnabledAutoActivate()) {
            // A failing activation is logged and treated like auto-activate being off; the return
            // keeps the later setState from also running.
            try {
                getContext().actionActivate();
            } catch (Throwable ex) {
                logger.log(Level.WARNING, "Exception", ex);
                getContext().setState(new LoggedIn(getContext()));
                return;
            }
            getContext().setState(new ActivatingInClosed(getContext()));
        } else {
            getContext().setState(new LoggedIn(getContext()));
        }
    }
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new CommandFinishedInClosed(context);
        }
    }
}
