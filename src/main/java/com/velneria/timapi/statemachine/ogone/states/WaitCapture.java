/*
 * One of three wait states that arm a request timeout on entry and hold until the response, error
 * or timeout event for the outstanding request. A second capture is refused as a request in
 * progress. Refund and subsequent fall back to DefaultState and are reported as wrong state.
 */
package com.velneria.timapi.statemachine.ogone.states;

import com.velneria.timapi.statemachine.ogone.AbstractContext;

/**
 * Waits for the capture response, then moves on to WaitGetpayment; on error, invalid response or
 * timeout it goes back to Idle.
 */
public class WaitCapture extends DefaultState {
	static final String CLASS_NAME = "com.velneria.timapi.statemachine.ogone.states.WaitCapture";

	/**
	 * Constructor
	 * 
	 * @param context 	 instance of AbstractContext
	 */
	public WaitCapture(AbstractContext context) {
		super(context);
	}
	
	@Override
	public void enterState() throws Exception {
		super.enterState();
	
		// Among these states only Idle's entry cancels a timeout, so this one stays armed on the
		// move to WaitGetpayment, which arms it again.
		getContext().actionArmTimeoutRequest(); 
	}

    @Override
    public void capture() throws Exception {
    	getContext().actionErrorRequestInProgress();
    	return;
    }
    
    @Override
    public void responseRequest() throws Exception {
    	// The capture response is processed before the move, and WaitGetpayment's entry then sends
    	// the follow-up get-payment request.
    	getContext().actionProcessResponseCapture();
    	
        getContext().setState(new WaitGetpayment(getContext()));
        return;
    }
    
    @Override
    public void responseError() throws Exception {
    	getContext().actionProcessResponseError();

        getContext().setState(new Idle(getContext()));
        return;
    }    

    @Override
    public void responseInvalid() throws Exception {
    	getContext().actionProcessResponseInvalid();
    	
        getContext().setState(new Idle(getContext()));
        return;
    }    
    
    @Override
    public void timeout() throws Exception {
    	getContext().actionErrorTimeout();
    	
        getContext().setState(new Idle(getContext()));
        return;
    }
}
