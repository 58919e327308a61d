/*
 * Holds while a refund request is outstanding, with a timeout armed on entry. A successful refund
 * response is processed and leads to WaitGetpayment; error and invalid responses and timeouts
 * return to Idle. A second refund is refused as in progress, while capture and subsequent fall
 * back to DefaultState's wrong-state report.
 */
package com.velneria.timapi.statemachine.ogone.states;

import com.velneria.timapi.statemachine.ogone.AbstractContext;

public class WaitRefund extends DefaultState {
	static final String CLASS_NAME = "com.velneria.timapi.statemachine.ogone.states.WaitRefund";

	/**
	 * Constructor
	 * 
	 * @param context 	 instance of AbstractContext
	 */
	public WaitRefund(AbstractContext context) {
		super(context);
	}

	@Override
	public void enterState() throws Exception {
		super.enterState();
		
		getContext().actionArmTimeoutRequest();		
	}

    @Override
    public void refund() throws Exception {
    	getContext().actionErrorRequestInProgress();
    	return;
    }
    
    @Override
    public void responseRequest() throws Exception {
    	// The success path continues to WaitGetpayment, whose entry sends the get-payment request.
    	getContext().actionProcessResponseRefund();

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
