package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * Waits for the terminal to wake up after a wakeup notification was sent.
 * Goes to Open once woken up, or to Disconnected when the keep-alive times out.
 */
public class WakeupOpen extends DefaultState {
	
	final static String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WakeupOpen";

	public WakeupOpen(AbstractContext stateMachine) {
		super(stateMachine);
	}

	@Override
	public void enterState() throws Exception {
		super.enterState();

		/* Do Activities */
		getContext().actionSendWakeupNotification();
		// The timeout armed here is what timeout() answers by sending the notification again.
		getContext().actionArmTimeoutWakeupDisconnect();
	}

	/**
	 * Resends the wakeup notification and stays in WakeupOpen; the exit is wokeUp() or
	 * keepAliveTimeout().
	 */
	@Override
	public void timeout() throws Exception {
		/* Do Activities */
		getContext().actionSendWakeupNotification();
	} // WakeupOpen::timeout()


	/**
	 * Every path ends in Disconnected, including when one of the clean-up actions throws.
	 */
	@Override
	public void keepAliveTimeout() throws Exception {
		/* Do Activities */
		try {
			// Pending event and cancel are cleared before the connection-lost error is reported.
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorConnectionLost();
			getContext().actionDisconnectConnectionLost();
	
			/* Next State */
			getContext().setState(new Disconnected(getContext()));
		}
		catch(Throwable t) {
			// The failure is logged rather than rethrown so the state change below still happens.
			logger.log(Level.WARNING, "Exception", t);
			/* Next State */
			getContext().setState(new Disconnected(getContext()));
		}
	} // WakeupOpen::keepAliveTimeout()

	/**
	 * The timeout is cancelled first so a late firing does not send another wakeup notification
	 * after Open is entered.
	 */
	@Override
	public void wokeUp() throws Exception {
		/* Do Activities */
		getContext().actionCancelTimeout();
		/* Next State */
		getContext().setState(new Open(getContext()));
	} // WakeupOpen::wokeUp()

	public static class Factory implements SixmlStateFactories.Factory {
		public AbstractState createState(AbstractContext stateMachine) {
			return new WakeupOpen(stateMachine);
		}
	}

} // class WakeupOpen
