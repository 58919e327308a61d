/*
 * Decides where a finished command leads from the open side. When auto-deactivate is enabled it
 * calls actionDeactivate and moves to DeactivatingInOpen. Otherwise, or when deactivation throws,
 * it stays in Open.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class CommandFinishedInOpen extends DefaultState {
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.CommandFinishedInOpen";

    public CommandFinishedInOpen(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        super.enterState();
        if (getContext().conditionIsEnabledAutoDeactivate()) {
            // A failing deactivation is logged and falls back to Open; the return stops a second
            // transition to DeactivatingInOpen.
            try {
                getContext().actionDeactivate();
            } catch (Throwable ex) {
                logger.log(Level.WARNING, "Exception", ex);
                getContext().setState(new Open(getContext()));
                return;
            }
            getContext().setState(new DeactivatingInOpen(getContext()));
        } else {
            getContext().setState(new Open(getContext()));
        }
    }
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new CommandFinishedInOpen(context);
        }
    }
}
