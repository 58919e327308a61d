package com.velneria.timapi.statemachine.saferpay.states;

import com.velneria.timapi.statemachine.saferpay.AbstractContext;

/**
 * <b>Idle State.</b>
 * <p>Ready to process a next request/user interaction.
 * <p>Cancel timeout and clear stored data on entering.
 * <p>Remap Api-calls to {@literal WaitX} states.
 * <p>Nothing is to do in {@literal exitState()}.
 * @see AbstractState
 */
public class Idle extends DefaultState {
  /**
   * Fully qualified name of this class, kept as a constant string.
   */
  final static String CLASS_NAME = "com.velneria.timapi.statemachine.saferpay.states.Idle";
  
  /**
   * Constructor with params.
   * <p>Creates a Idle and stores the given Context.
   * <p>Get the {@link Logger} from the {@Link com.velneria.timapi.statemachine.saferpay.AbstractContext}.
   * @param context The Context to use
   */
  public Idle(AbstractContext context) {
    super(context);
  }
  
  /**
   * From {@link DefaultState}.
   * <p>Cancel timeout and clear stored data.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#enterState()
   */
  @Override
  public void enterState() throws Exception {
    // The inherited enterState does nothing, but calling it keeps the chain intact if it ever
    // gains behaviour.
    super.enterState();
    // Every failure path returns here, so leaving a request always ends its timeout here.
    getContext().actionCancelTimeout();
    // Clears stored data so a new request does not reuse results from the previous one.
    getContext().actionClearStoredData();
  }
  
  /**
   * Overwrite balance from {@link DefaultState}.
   * <p> -> {@link WaitBalance}
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#balance()
   */
  @Override
  public void balance() throws Exception {
    // In every call below, the request action is issued before setState. If the action throws, the
    // machine stays in Idle.
    getContext().actionBatchClose();
    getContext().setState(new WaitBalance(getContext()));
  }
  
  /**
   * Overwrite requestAlias from {@link DefaultState}.
   * <p> -> {@link WaitInsertAlias}
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#requestAlias()
   */
  @Override
  public void requestAlias() throws Exception {
    // Starts the alias request and then waits for its outcome.
    getContext().actionInsertAlias();
    getContext().setState(new WaitInsertAlias(getContext()));
  }
  
  /**
   * Overwrite authorizeDirectCommit from {@link DefaultState}.
   * <p> -> {@link WaitAuthorizeDirectCommit}
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#authorizeDirectCommit()
   */
  @Override
  public void authorizeDirectCommit() throws Exception {
    // Shares the action with authorizeDirect. Only the next state differs, and that decides
    // whether a commit follows.
    getContext().actionAuthorizeDirect();
    getContext().setState(new WaitAuthorizeDirectCommit(getContext()));
  }
  
  /**
   * Overwrite authorizeReferencedCommit from {@link DefaultState}.
   * <p> -> {@link WaitAuthorizeReferencedCommit}
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#authorizeReferencedCommit()
   */
  @Override
  public void authorizeReferencedCommit() throws Exception {
    // Shares the action with authorizeReferenced. Only the next state differs.
    getContext().actionAuthorizeReferenced();
    getContext().setState(new WaitAuthorizeReferencedCommit(getContext()));
  }
  
  /**
   * Overwrite authorizeDirect from {@link DefaultState}.
   * <p> -> {@link WaitAuthorizeDirect}
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#authorizeDirect()
   */
  @Override
  public void authorizeDirect() throws Exception {
    // Same action as authorizeDirectCommit, but waits in the state without commit.
    getContext().actionAuthorizeDirect();
    getContext().setState(new WaitAuthorizeDirect(getContext()));
  }
  
  /**
   * Overwrite authorizeReferenced from {@link DefaultState}.
   * <p> -> {@link WaitAuthorizeReferenced}
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#authorizeReferenced()
   */
  @Override
  public void authorizeReferenced() throws Exception {
    // Same action as authorizeReferencedCommit, but waits in the state without commit.
    getContext().actionAuthorizeReferenced();
    getContext().setState(new WaitAuthorizeReferenced(getContext()));
  }
  
  /**
   * Overwrite captureTransaction from {@link DefaultState}.
   * <p> -> {@link WaitCaptureLookup}
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#captureTransaction()
   */
  @Override
  public void captureTransaction() throws Exception {
    // Capture and cancel both begin with the same transaction lookup. The wait state chosen here
    // decides which follow-up runs.
    getContext().actionTransactionLookup();
    getContext().setState(new WaitCaptureLookup(getContext()));
  }
  
  /**
   * Overwrite cancel from {@link DefaultState}.
   * <p> -> {@link WaitCancelLookup}
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#cancel()
   */
  @Override
  public void cancel() throws Exception {
    // Same lookup as captureTransaction, but continues in the cancel path.
    getContext().actionTransactionLookup();
    getContext().setState(new WaitCancelLookup(getContext()));
  }
  
  /**
   * Overwrite refundDirect from {@link DefaultState}.
   * <p> -> {@link WaitRefundDirect}
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#refundDirect()
   */
  @Override
  public void refundDirect() throws Exception {
    // A direct refund uses its own action, distinct from actionRefund.
    getContext().actionRefundDirect();
    getContext().setState(new WaitRefundDirect(getContext()));
  }
  
  /**
   * Overwrite refundReferenced from {@link DefaultState}.
   * <p> -> {@link WaitRefundReferenced}
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#refundReferenced()
   */
  @Override
  public void refundReferenced() throws Exception {
    // The same action and target state are used after step 1 of refundLookup completes.
    getContext().actionRefund();
    getContext().setState(new WaitRefundReferenced(getContext()));
  }
  
  /**
   * Overwrite refundLookup from {@link DefaultState}.
   * <p> -> {@link WaitRefundLookupAcquire}
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.states.DefaultState#refundLookup()
   */
  @Override
  public void refundLookup() throws Exception {
    // Step 1 of refundLookup: acquire the transaction first. The refund itself is issued on the
    // response.
    getContext().actionAcquireTransaction();
    getContext().setState(new WaitRefundLookupAcquire(getContext()));
  }
}
