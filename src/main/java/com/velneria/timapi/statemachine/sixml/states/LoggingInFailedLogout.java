/*
 * Logs out after a failed login: entry clears the pending event and cancel and sends a logout, and
 * the reply decides the next state. A normal reply is processed as the logout result and ends in
 * Disconnected when auto-disconnect is enabled, else in LoggedOut. Error, busy and wrong-state
 * replies all process an error and end in ErrorState.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

public class LoggingInFailedLogout extends DefaultState
{
	static final String CLASS_NAME		= "com.velneria.timapi.statemachine.sixml.states.LoggingInFailedLogout";
	
	public static class Factory implements SixmlStateFactories.Factory {
		public AbstractState createState(AbstractContext context) {
			return new LoggingInFailedLogout(context);
		}
	}
	
	/**
	* Constructor initialize the super class
	* @param context the context to be stored in the class
	*/
	public LoggingInFailedLogout(AbstractContext context)
	{
		super(context);
	}

	@Override
	public void enterState() throws Exception
	{
		super.enterState();
		// Both clears run before actionLogout, so an exception from either stops entry before any
		// logout is sent.
		this.getContext().actionClearPendingEvent();
					
		this.getContext().actionClearPendingCancel();
		this.getContext().actionLogout();
		
	}

	@Override
	public void responseRequest() throws Exception
	{
		// The two branches differ only in whether the connection is dropped after the logout reply
		// is processed.
		if(this.getContext().conditionIsEnabledAutoDisconnect()) {
			this.getContext().actionClearRecoveringWrongState();
			this.getContext().actionClearPendingEvent();
			this.getContext().actionProcessResponseLogout();
			this.getContext().actionDisconnect();
			this.getContext().setState(new Disconnected(this.getContext()));
		} else {
			this.getContext().actionClearRecoveringWrongState();
			this.getContext().actionClearPendingEvent();
			this.getContext().actionProcessResponseLogout();
			this.getContext().setState(new LoggedOut(this.getContext()));
		}
	}

	@Override
	public void responseError() throws Exception
	{
		this.getContext().actionClearRecoveringWrongState();
		this.getContext().actionClearPendingEvent();
		this.getContext().actionClearPendingCancel();
		this.getContext().actionProcessResponseError();
		this.getContext().setState(new ErrorState(this.getContext()));
	}

	@Override
	public void responseBusy() throws Exception
	{
		// Busy is not retried here as it is in LoggingInSysinfo; it is handled exactly like an
		// error reply.
		this.getContext().actionClearRecoveringWrongState();
		this.getContext().actionClearPendingEvent();
		this.getContext().actionClearPendingCancel();
		this.getContext().actionProcessResponseError();
		this.getContext().setState(new ErrorState(this.getContext()));
	}

	@Override
	public void responseWrongState() throws Exception
	{
		this.getContext().actionClearRecoveringWrongState();
		this.getContext().actionClearPendingEvent();
		this.getContext().actionClearPendingCancel();
		this.getContext().actionProcessResponseError();
		this.getContext().setState(new ErrorState(this.getContext()));
	}

}
