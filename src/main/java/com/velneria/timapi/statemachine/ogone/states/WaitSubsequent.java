/*
 * Holds while a subsequent request is outstanding, with a timeout armed on entry. A success
 * response is processed and leads to WaitGetpayment; error, invalid and timeout events return to
 * Idle. A repeated subsequent is refused as in progress, and DefaultState reports refund and
 * capture as wrong state.
 */
package com.velneria.timapi.statemachine.ogone.states;

import com.velneria.timapi.statemachine.ogone.AbstractContext;

public class WaitSubsequent extends DefaultState {
	static final String CLASS_NAME = "com.velneria.timapi.statemachine.ogone.states.WaitSubsequent";

	/**
	 * Constructor
	 * 
	 * @param context 	 instance of AbstractContext
	 */
	public WaitSubsequent(AbstractContext context) {
		super(context);
	}

	@Override
	public void enterState() throws Exception {
		super.enterState();
		
		getContext().actionArmTimeoutRequest(); 
	}

    @Override
    public void subsequent() throws Exception {
    	getContext().actionErrorRequestInProgress();
    	return;
    }
    
    @Override
    public void responseRequest() throws Exception {
    	getContext().actionProcessResponseSubsequent();
    	
        getContext().setState(new WaitGetpayment(getContext()));
        return;
    }
    
    @Override
    public void responseError() throws Exception {
        // Unlike WaitCapture and WaitRefund, this state sends error responses to a
        // subsequent-specific handler instead of actionProcessResponseError.
        getContext().actionProcessResponseErrorSubsequent();
        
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
