/*
 * Runs on entry after a failed login and leaves at once, clearing the pending event and cancel
 * either way. With auto-disconnect enabled it disconnects and goes to Disconnected; otherwise it
 * goes to LoggedOut.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class LoggingInFailed extends DefaultState
{
	static final String CLASS_NAME		= "com.velneria.timapi.statemachine.sixml.states.LoggingInFailed";
	
	public static class Factory implements SixmlStateFactories.Factory {
		public AbstractState createState(AbstractContext context) {
			return new LoggingInFailed(context);
		}
	}
	
	/**
	* Constructor initialize the super class
	* @param context the context to be stored in the class
	*/
	public LoggingInFailed(AbstractContext context)
	{
		super(context);
	}

	@Override
	public void enterState() throws Exception
	{
		super.enterState();
					
		// On the auto-disconnect path, a failure in any of the three actions is logged and
		// Disconnected is still set, so success and failure end in the same state.
		if(this.getContext().conditionIsEnabledAutoDisconnect()) {
			try {
				this.getContext().actionClearPendingEvent();
				this.getContext().actionClearPendingCancel();
				this.getContext().actionDisconnect();
			}
			catch(Throwable t) {
				logger.log(Level.WARNING, "Exception", t);
				this.getContext().setState(new Disconnected(this.getContext()));
				return;
			}
			this.getContext().setState(new Disconnected(this.getContext()));
		} else {
			// Clearing the pending cancel sits outside the try, so a failure there propagates to
			// the caller; only a failure clearing the pending event is caught, and it sends the
			// machine to ErrorState instead of LoggedOut.
			this.getContext().actionClearPendingCancel();
			try {
				this.getContext().actionClearPendingEvent();
			}
			catch(Throwable t) {
				logger.log(Level.WARNING, "Exception", t);
				this.getContext().setState(new ErrorState(this.getContext()));
				return;
			}
			this.getContext().setState(new LoggedOut(this.getContext()));
		}

	}

}
