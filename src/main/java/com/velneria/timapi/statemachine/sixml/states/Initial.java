/*
 * Holds nothing beyond the context and adds no event handling of its own to what DefaultState
 * provides. Its one job is the entry-time choice of the first real state, made after the inherited
 * entry step.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

/** Initial state of the terminal state machine.
 * <br>
 * <br>
 * <table><thead><tr><td>Event</td><td>Guard</td><td>Next state</td><td>Actions</td></tr></thead><tbody>
 * <tr><td>enter-state</td><td>[ conditionIsEnabledAutoConnect ]</td><td>Connecting</td><td>actionConnect</td></tr>
 * <tr><td>enter-state</td><td>[ !conditionIsEnabledAutoConnect ]</td><td>Disconnected</td><td></td></tr>
 * </tbody></table>
 *
 */
public class Initial extends DefaultState {
    static final String CLASS_NAME = Initial.class.getName();

    /** @param context the current state machine context. */
    public Initial(final AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        // The inherited entry step runs before the choice, so base-class entry work happens even
        // though this state is replaced straight away.
        super.enterState();
        if (getContext().conditionIsEnabledAutoConnect()) {
            getContext().actionConnect();
            getContext().setState(new Connecting(getContext()));
        } else  if (!getContext().conditionIsEnabledAutoConnect()) {
            getContext().setState(new Disconnected(getContext()));
        }
    }

    /**
     * Lets the state factories create the starting state from a context alone.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(final AbstractContext context) {
            return new Initial(context);
        }
    }
}
