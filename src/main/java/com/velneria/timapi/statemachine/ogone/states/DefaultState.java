/*
 * Base state for the payment state machine: entering and leaving do nothing, and each event either
 * reports a wrong-state error through the shared context or throws IllegalStateException. Idle and
 * the Wait states extend it and override only the events they accept, so any event a subclass
 * leaves alone falls back to these defaults. Each transition builds the next state with
 * getContext(), so the states of one machine share a single context, which carries the action
 * methods and setState.
 */
package com.velneria.timapi.statemachine.ogone.states;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.statemachine.ogone.AbstractContext;
import com.velneria.timapi.statemachine.ogone.AbstractState;

import java.util.logging.Logger;

public class DefaultState implements AbstractState {
	static final String CLASS_NAME = "com.velneria.timapi.statemachine.ogone.states.DefaultState";
	protected Logger logger = null;
	private final AbstractContext context;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            instance of AbstractContext
	 */
	public DefaultState(AbstractContext context) {
		// A null context is rejected at once, because every event handler and the logger name
		// depend on it.
		if (context == null)
			throw new IllegalArgumentException("context is null");

		this.context = context;
		// The logger name is the terminal's logger name followed by this package name with its
		// first Terminal.LOGGER_NAME.length() characters cut off; substring throws
		// StringIndexOutOfBoundsException if that constant is longer than the package name.
		this.logger = Logger.getLogger(context.getTerminal().getLoggerName()
				+ this.getClass().getPackage().getName()
						.substring(Terminal.LOGGER_NAME.length()));
	}

	@Override
	public void enterState() throws Exception {

	}

	@Override
	public void exitState() throws Exception {

	}

	@Override
	public void refund() throws Exception {
		// Client requests in a state that cannot take them are reported through the context rather
		// than thrown, unlike the response and timeout events below.
		getContext().actionErrorWrongState();
	}

	@Override
	public void capture() throws Exception {
		getContext().actionErrorWrongState();
	}

	@Override
	public void subsequent() throws Exception {
		getContext().actionErrorWrongState();
	}

	@Override
	public void responseRequest() throws Exception {
		// Responses, timeouts and WithoutGetPayment events that reach a state which does not
		// override them end the call with an exception.
		throw new IllegalStateException("...");
	}

	@Override
	public void responseError() throws Exception {
		throw new IllegalStateException("...");
	}

	@Override
	public void responseInvalid() throws Exception {
		throw new IllegalStateException("...");
	}

	@Override
	public void refundWithoutGetPayment() throws Exception {
		throw new IllegalStateException("...");
	}

	@Override
	public void captureWithoutGetPayment() throws Exception {
		throw new IllegalStateException("...");
	}

	@Override
	public void subsequentWithoutGetPayment() throws Exception {
		throw new IllegalStateException("...");
	}

	@Override
	public void timeout() throws Exception {
		throw new IllegalStateException("...");
	}

	public AbstractContext getContext() {
		return context;
	}

	@Override
	public String toString() {
		return this.getClass().getCanonicalName();
	}

}
