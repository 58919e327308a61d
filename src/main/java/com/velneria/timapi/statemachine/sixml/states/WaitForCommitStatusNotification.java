/*
 * Passes straight through after a status notification during the commit wait: its entry checks
 * whether the terminal state is idle and moves on at once, either ending the command or returning
 * to WaitForCommit.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

public class WaitForCommitStatusNotification extends DefaultState {

    static final String CLASS_NAME = WaitForCommitStatusNotification.class.getName();

    public static class Factory implements SixmlStateFactories.Factory {

        public AbstractState createState(AbstractContext _context) {
            return new WaitForCommitStatusNotification(_context);
        }
    }

    public WaitForCommitStatusNotification(AbstractContext context) {
        super(context);
    }

    public void enterState() throws Exception {
        super.enterState();

        // condition: state idle
        if (getContext().conditionIsStateIdle()) {
            // When the terminal is idle, the command ends with a commit-timeout notification
            // error, and the recovery and pending flags are cleared before the move.
            getContext().actionErrorNotificationCommitTimeout();
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else {
            // When the terminal is not idle, a new WaitForCommit takes over and repeats its own
            // entry checks.
            getContext().setState(new WaitForCommit(getContext()));
        }
    }

}
