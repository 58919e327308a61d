/*
 * Final step shared by the capture, refund and subsequent flows: entering it sends the get-payment
 * request and arms a timeout, and every exit leads back to Idle. A normal response is processed
 * and the transaction is reported complete. The three WithoutGetPayment events report completion
 * without any get-payment response. Errors, invalid responses and timeouts are reported without
 * completion, and new client requests of any kind are refused as in progress.
 */
package com.velneria.timapi.statemachine.ogone.states;

import com.velneria.timapi.statemachine.ogone.AbstractContext;

public class WaitGetpayment extends DefaultState {
	static final String CLASS_NAME = "com.velneria.timapi.statemachine.ogone.states.WaitGetpayment";

	/**
	 * Constructor
	 * 
	 * @param context 	 instance of AbstractContext
	 */
	public WaitGetpayment(AbstractContext context) {
		super(context);
	}
	
	@Override
	public void enterState() throws Exception {
		super.enterState();
		
		// The request is sent before the timeout is armed, so if actionGetPayment throws, this
		// state arms no timeout.
		getContext().actionGetPayment();

		getContext().actionArmTimeoutRequest();
	}

    @Override
    public void refund() throws Exception {
    	getContext().actionErrorRequestInProgress();
    	return;
    }
    
    @Override
    public void capture() throws Exception {
    	getContext().actionErrorRequestInProgress();
    	return;
    }
    
    @Override
    public void subsequent() throws Exception {
    	getContext().actionErrorRequestInProgress();
    	return;
    }
    
    @Override
    public void responseRequest() throws Exception {
    	getContext().actionProcessResponseGetpayment();
    	// Completion is reported only after the get-payment response has been processed.
    	getContext().actionNotifyTransactionCompleted();
    	
        getContext().setState(new Idle(getContext()));
        return;
    }
    
    @Override
    public void responseError() throws Exception {
    	// Error responses here go to a get-payment specific handler rather than
    	// actionProcessResponseError.
    	getContext().actionProcessResponseErrorGetpayment();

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
    public void refundWithoutGetPayment() throws Exception {
    	// Ends the transaction without a get-payment response; no other shown state overrides the
    	// WithoutGetPayment events, so Idle and the other Wait states throw on them through
    	// DefaultState.
    	getContext().actionNotifyTransactionCompleted();

        getContext().setState(new Idle(getContext()));
        return;
    }
    
    @Override
    public void captureWithoutGetPayment() throws Exception {
    	getContext().actionNotifyTransactionCompleted();

        getContext().setState(new Idle(getContext()));
        return;
    }

    @Override
    public void subsequentWithoutGetPayment() throws Exception {
    	getContext().actionNotifyTransactionCompleted();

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
