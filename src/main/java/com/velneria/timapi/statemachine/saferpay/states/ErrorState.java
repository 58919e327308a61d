package com.velneria.timapi.statemachine.saferpay.states;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.statemachine.saferpay.AbstractContext;
import com.velneria.timapi.statemachine.saferpay.AbstractState;

import java.util.logging.Logger;

/**
 * <b>Error State.</b>
 * @see AbstractState
 */
public class ErrorState implements AbstractState {
  /**
   * Fully qualified name of this class, kept as a constant string.
   */
  final static String CLASS_NAME = "com.velneria.timapi.statemachine.saferpay.states.ErrorState";
  
  /**
   * The {@link Logger} object
   */
  protected Logger logger = null;
  
  /**
   * The encapsulated context.
   */
  private final AbstractContext context;
  
  /**
   * Constructor with params.
   * <p>Creates a ErrorState and stores the given Context.
   * <p>Get the {@link Logger} from the {@Link com.velneria.timapi.statemachine.saferpay.AbstractContext}.
   * @param context The Context to use
   */
  public ErrorState(AbstractContext context) {
    // Same null check as in DefaultState. This class does not extend it, so the check is repeated
    // here.
    if (context == null) {
      throw new IllegalArgumentException("context is null");
    }
    
    this.context = context;
    // Same logger name derivation as DefaultState. The package name must be at least
    // Terminal.LOGGER_NAME.length() characters long.
    logger = Logger.getLogger(context.getTerminal().getLoggerName() 
                              + this.getClass().getPackage().getName().substring(Terminal.LOGGER_NAME.length()));
  }
  
  /**
   * Enter state operation.
   * <p>A request failed error is reported and a new state is set ({@link Idle}).
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#enterState()
   */
  @Override
  public void enterState() throws Exception {
    // The failure is reported first, while this is still the current state. Only then does the
    // machine move on.
    getContext().actionErrorRequestFailed();
    // The transition happens inside enterState, so this state is left right after it is entered.
    // Idle's enterState then cancels the timeout and clears stored data.
    getContext().setState(new Idle(getContext()));
  }
  
  /**
   * Balance Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#balance()
   */
  @Override
  public void balance() throws Exception {
    // Every event throws here. This state is only expected to be current during its own
    // enterState.
    throw new IllegalStateException("...");
  }
  
  /**
   * Commit Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#commit()
   */
  @Override
  public void commit() throws Exception {
    // Throws, since no event is expected while in this state.
    throw new IllegalStateException("...");
  }
  
  /**
   * Rollback Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#rollback()
   */
  @Override
  public void rollback() throws Exception {
    // Throws, since no event is expected while in this state.
    throw new IllegalStateException("...");
  }
  
  /**
   * RequestAlias Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#requestAlias()
   */
  @Override
  public void requestAlias() throws Exception {
    // Throws, since no event is expected while in this state.
    throw new IllegalStateException("...");
  }
  
  /**
   * AuthorizeDirectCommit Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#authorizeDirectCommit()
   */
  @Override
  public void authorizeDirectCommit() throws Exception {
    // Throws, since no event is expected while in this state.
    throw new IllegalStateException("...");
  }
  
  /**
   * AuthorizeReferencedCommit Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#authorizeReferencedCommit()
   */
  @Override
  public void authorizeReferencedCommit() throws Exception {
    // Throws, since no event is expected while in this state.
    throw new IllegalStateException("...");
  }
  
  /**
   * AuthorizeDirect Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#authorizeDirect()
   */
  @Override
  public void authorizeDirect() throws Exception {
    // Throws, since no event is expected while in this state.
    throw new IllegalStateException("...");
  }
  
  /**
   * AuthorizeReferenced Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#authorizeReferenced()
   */
  @Override
  public void authorizeReferenced() throws Exception {
    // Throws, since no event is expected while in this state.
    throw new IllegalStateException("...");
  }
  
  /**
   * CaptureTransaction Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#captureTransaction()
   */
  @Override
  public void captureTransaction() throws Exception {
    // Throws, since no event is expected while in this state.
    throw new IllegalStateException("...");
  }
  
  /**
   * Cancel Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#cancel()
   */
  @Override
  public void cancel() throws Exception {
    // Throws, since no event is expected while in this state.
    throw new IllegalStateException("...");
  }
  
  /**
   * RefundDirect Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#refundDirect()
   */
  @Override
  public void refundDirect() throws Exception {
    // Throws, since no event is expected while in this state.
    throw new IllegalStateException("...");
  }
  
  /**
   * RefundReferenced Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#refundReferenced()
   */
  @Override
  public void refundReferenced() throws Exception {
    // Throws, since no event is expected while in this state.
    throw new IllegalStateException("...");
  }
  
  /**
   * RefundLookup Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#refundLookup()
   */
  @Override
  public void refundLookup() throws Exception {
    // Throws, since no event is expected while in this state.
    throw new IllegalStateException("...");
  }
  
  /**
   * ResponseRequest Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#responseRequest()
   */
  @Override
  public void responseRequest() throws Exception {
    // Throws, since no event is expected while in this state.
    throw new IllegalStateException("...");
  }
  
  /**
   * ResponseError Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#responseError()
   */
  @Override
  public void responseError() throws Exception {
    // Throws, since no event is expected while in this state.
    throw new IllegalStateException("...");
  }
  
  /**
   * ResponseInvalid Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#responseInvalid()
   */
  @Override
  public void responseInvalid() throws Exception {
    // Throws, since no event is expected while in this state.
    throw new IllegalStateException("...");
  }
  
  /**
   * Timeout Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#timeout()
   */
  @Override
  public void timeout() throws Exception {
    // Throws, since no event is expected while in this state.
    throw new IllegalStateException("...");
  }
  
  /**
   * Get the encapsulated context.
   * @return The Context
   */
  public AbstractContext getContext() {
    return context;
  }
  
  /**
   * To string.
   * @return A string describing the state
   */
  @Override
  public String toString() {
    // Reports the runtime class name.
    return this.getClass().getCanonicalName();
  }

  /**
   * Exit state operation.
   * <p>Executed at state transitions.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#exitState()
   */
  @Override
  public void exitState() throws Exception {
  }
}
