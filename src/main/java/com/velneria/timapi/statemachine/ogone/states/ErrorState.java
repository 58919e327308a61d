/*
 * A passing state that reports a failed request through the context and then moves straight to a
 * new Idle from inside enterState. It has the same constructor and logger naming as DefaultState
 * but implements AbstractState directly. As a result, every event, including refund, capture and
 * subsequent, throws IllegalStateException instead of producing a wrong-state report.
 */
package com.velneria.timapi.statemachine.ogone.states;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.statemachine.ogone.AbstractContext;
import com.velneria.timapi.statemachine.ogone.AbstractState;

import java.util.logging.Logger;

public class ErrorState implements AbstractState {
	static final String CLASS_NAME = "com.velneria.timapi.statemachine.ogone.states.ErrorState";
	protected Logger logger = null;
	private final AbstractContext context;

	/**
	 * Constructor
	 * 
	 * @param context instance of AbstractContext
	 */
	public ErrorState(AbstractContext context) {
		// Same null check as DefaultState; the logger setup below reads the context's terminal.
		if (context == null)
			throw new IllegalArgumentException("context is null");

		this.context = context;
		this.logger = Logger.getLogger(context.getTerminal().getLoggerName()
				+ this.getClass().getPackage().getName()
						.substring(Terminal.LOGGER_NAME.length()));
	}

	@Override
	public void enterState() throws Exception {
		// The failure is reported before setState is called; if actionErrorRequestFailed throws,
		// the exception leaves enterState and no move to Idle is requested.
		getContext().actionErrorRequestFailed();

		// Because setState is called from enterState itself, the machine does not wait here for
		// any event unless the report above throws.
		getContext().setState(new Idle(getContext()));
	}

	@Override
	public void exitState() throws Exception {
	}

	@Override
	public void refund() throws Exception {
		// Refund, capture and subsequent throw here instead of calling actionErrorWrongState as
		// DefaultState does, so a client request that arrives in this state reaches the caller as
		// an exception.
		throw new IllegalStateException("...");

	}

	@Override
	public void capture() throws Exception {
		throw new IllegalStateException("...");
	}

	@Override
	public void subsequent() throws Exception {
		throw new IllegalStateException("...");
	}

	@Override
	public void responseRequest() throws Exception {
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
