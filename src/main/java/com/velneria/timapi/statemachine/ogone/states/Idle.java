/*
 * Resting state between transactions: entering it cancels any pending timeout and clears stored
 * data. Each client request issues its action and then moves to the matching wait state.
 * responseRequest, timeout and the WithoutGetPayment events are inherited from DefaultState and
 * throw.
 */
package com.velneria.timapi.statemachine.ogone.states;

import com.velneria.timapi.statemachine.ogone.AbstractContext;

public class Idle extends DefaultState {
	static final String CLASS_NAME = "com.velneria.timapi.statemachine.ogone.states.Idle";

	/**
	 * Constructor
	 * 
	 * @param context 	 instance of AbstractContext
	 */
	public Idle(AbstractContext context) {
		super(context);
	}

	@Override
	public void enterState() throws Exception {
		super.enterState();
		
		getContext().actionCancelTimeout();
		getContext().actionClearStoredData();
	}

	@Override
    public void refund() throws Exception {
		// The request action runs before setState, so if it throws, the machine stays in Idle.
		getContext().actionRefund();

        getContext().setState(new WaitRefund(getContext()));
        return;
    }

	@Override
    public void capture() throws Exception {
		getContext().actionCapture();   

        getContext().setState(new WaitCapture(getContext()));
        return;
    }

	@Override
    public void subsequent() throws Exception {
		getContext().actionSubsequent();
    			 
        getContext().setState(new WaitSubsequent(getContext()));  
        return;
    }

    @Override
    public void responseError() throws Exception {
    	getContext().actionProcessResponseError();

        // An error or invalid response that arrives while idle is processed, and then a fresh Idle
        // is set, whose enterState cancels the timeout and clears stored data again.
        getContext().setState(new Idle(getContext()));
        return;
    }
    
    @Override
    public void responseInvalid() throws Exception {
    	getContext().actionProcessResponseInvalid();

        getContext().setState(new Idle(getContext()));
        return;
    }
}
