package com.velneria.timapi.statemachine.saferpay.states;

import com.velneria.timapi.statemachine.saferpay.AbstractContext;

/**
 * <b>Wait Refund Lookup Acquire State.</b>
 * <p>Step 1 of {@literal TransactionRefundLookup}.
 * @see AbstractState
 */
public class WaitRefundLookupAcquire extends DefaultState {
  /**
   * Fully qualified name of this class, kept as a constant string.
   */
  final static String CLASS_NAME = "com.velneria.timapi.statemachine.saferpay.states.WaitRefundLookupAcquire";
  
  /**
   * Constructor with params.
   * <p>Creates a WaitRefundLookupAcquire and stores the given Context.
   * <p>Get the {@link Logger} from the {@Link com.velneria.timapi.statemachine.saferpay.AbstractContext}.
   * @param context The Context to use
   */
  public WaitRefundLookupAcquire(AbstractContext context) {
    super(context);
  }
  
  /**
   * Balance Api-Call.
   * <p>Reports that a request is in progress.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#balance()
   */
  @Override
  public void balance() throws Exception {
    // New API calls are rejected as in progress, and the state does not change. Rollback and
    // refundLookup are not overridden, so they keep DefaultState's behaviour.
    getContext().actionErrorRequestInProgress();
  }
  
  /**
   * Commit Api-Call.
   * <p>Reports that a request is in progress.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#commit()
   */
  @Override
  public void commit() throws Exception {
    // Rejected as in progress, with no transition.
    getContext().actionErrorRequestInProgress();
  }
  
  /**
   * RequestAlias Api-Call.
   * <p>Reports that a request is in progress.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#requestAlias()
   */
  @Override
  public void requestAlias() throws Exception {
    // Rejected as in progress, with no transition.
    getContext().actionErrorRequestInProgress();
  }
  
  /**
   * AuthorizeDirectCommit Api-Call.
   * <p>Reports that a request is in progress.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#authorizeDirectCommit()
   */
  @Override
  public void authorizeDirectCommit() throws Exception {
    // Rejected as in progress, with no transition.
    getContext().actionErrorRequestInProgress();
  }
  
  /**
   * AuthorizeReferencedCommit Api-Call.
   * <p>Reports that a request is in progress.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#authorizeReferencedCommit()
   */
  @Override
  public void authorizeReferencedCommit() throws Exception {
    // Rejected as in progress, with no transition.
    getContext().actionErrorRequestInProgress();
  }
  
  /**
   * AuthorizeDirect Api-Call.
   * <p>Reports that a request is in progress.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#authorizeDirect()
   */
  @Override
  public void authorizeDirect() throws Exception {
    // Rejected as in progress, with no transition.
    getContext().actionErrorRequestInProgress();
  }
  
  /**
   * AuthorizeReferenced Api-Call.
   * <p>Reports that a request is in progress.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#authorizeReferenced()
   */
  @Override
  public void authorizeReferenced() throws Exception {
    // Rejected as in progress, with no transition.
    getContext().actionErrorRequestInProgress();
  }
  
  /**
   * CaptureTransaction Api-Call.
   * <p>Reports that a request is in progress.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#captureTransaction()
   */
  @Override
  public void captureTransaction() throws Exception {
    // Rejected as in progress, with no transition.
    getContext().actionErrorRequestInProgress();
  }
  
  /**
   * Cancel Api-Call.
   * <p>Reports that a request is in progress.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#cancel()
   */
  @Override
  public void cancel() throws Exception {
    // Rejected as in progress, with no transition.
    getContext().actionErrorRequestInProgress();
  }
  
  /**
   * RefundDirect Api-Call.
   * <p>Reports that a request is in progress.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#refundDirect()
   */
  @Override
  public void refundDirect() throws Exception {
    // Rejected as in progress, with no transition.
    getContext().actionErrorRequestInProgress();
  }
  
  /**
   * RefundReferenced Api-Call.
   * <p>Reports that a request is in progress.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#refundReferenced()
   */
  @Override
  public void refundReferenced() throws Exception {
    // Rejected as in progress, with no transition.
    getContext().actionErrorRequestInProgress();
  }
  
  /**
   * ResponseRequest Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#responseRequest()
   */
  @Override
  public void responseRequest() throws Exception {
    // The acquire response is processed before the refund is issued, because actionRefund runs
    // only after it.
    getContext().actionProcessResponseAcquireTransaction();
    getContext().actionRefund();
    // From here on the flow is the same as Idle.refundReferenced.
    getContext().setState(new WaitRefundReferenced(getContext()));
  }
  
  /**
   * ResponseError Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#responseError()
   */
  @Override
  public void responseError() throws Exception {
    // The error response is processed first, then Idle's enterState cancels the timeout and clears
    // stored data.
    getContext().actionProcessResponseError();
    getContext().setState(new Idle(getContext()));
  }
  
  /**
   * ResponseInvalid Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#responseInvalid()
   */
  @Override
  public void responseInvalid() throws Exception {
    // An invalid response is reported as a failed request and ends the flow.
    getContext().actionErrorRequestFailed();
    getContext().setState(new Idle(getContext()));
  }
  
  /**
   * Timeout Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#timeout()
   */
  @Override
  public void timeout() throws Exception {
    // The timeout is reported, and returning to Idle ends the flow.
    getContext().actionErrorTimeout();
    getContext().setState(new Idle(getContext()));
  }
}
