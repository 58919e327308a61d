package com.velneria.timapi.statemachine.saferpay.states;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.statemachine.saferpay.AbstractContext;
import com.velneria.timapi.statemachine.saferpay.AbstractState;

import java.util.logging.Logger;

/**
 * <b>Default State.</b>
 * @see com.velneria.timapi.statemachine.saferpay.AbstractState
 */
public class DefaultState implements AbstractState {
  /**
   * Fully qualified name of this class, kept as a constant string.
   */
  final static String CLASS_NAME = "com.velneria.timapi.statemachine.saferpay.states.DefaultState";
  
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
   * <p>Creates a SaferpayState and stores the given Context.
   * <p>Get the {@link Logger} from the {@Link com.velneria.timapi.statemachine.saferpay.AbstractContext}.
   * @param context The Context to use
   */
  public DefaultState(AbstractContext context) {
    // A state cannot work without its context, so a null context fails here rather than later at
    // the first event.
    if (context == null) {
      throw new IllegalArgumentException("context is null");
    }
    
    this.context = context;
    // The logger name is the terminal's logger name plus this package name with its first
    // Terminal.LOGGER_NAME.length() characters removed. This assumes the package name is at least
    // that long, otherwise substring throws. Because getClass() is used, subclasses in this
    // package get the same logger name.
    logger = Logger.getLogger(context.getTerminal().getLoggerName() 
                              + this.getClass().getPackage().getName().substring(Terminal.LOGGER_NAME.length()));
  }
  
  /**
   * Balance Api-Call.
   * <p>Not applicable in this state.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#balance()
   */
  @Override
  public void balance() throws Exception {
    // Default for API calls that have no meaning in a state: the context reports a wrong-state
    // error and the current state stays in place. Subclasses override only the calls they accept.
    getContext().actionErrorWrongState();
  }
  
  /**
   * Commit Api-Call.
   * <p>Not applicable in this state.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#commit()
   */
  @Override
  public void commit() throws Exception {
    // Reported as a wrong-state error, with no transition.
    getContext().actionErrorWrongState();
  }
  
  /**
   * Rollback Api-Call.
   * <p>Not applicable in this state.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#rollback()
   */
  @Override
  public void rollback() throws Exception {
    // Unlike the API calls above, this throws instead of reporting through the context. Any state
    // that can receive a rollback must override it.
    throw new IllegalStateException("...");
  }
  
  /**
   * RequestAlias Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#requestAlias()
   */
  @Override
  public void requestAlias() throws Exception {
    // Throws rather than reporting a wrong-state error. Idle overrides this to start the alias
    // request.
    throw new IllegalStateException("...");
  }
  
  /**
   * AuthorizeDirectCommit Api-Call.
   * <p>Not applicable in this state.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#authorizeDirectCommit()
   */
  @Override
  public void authorizeDirectCommit() throws Exception {
    // Reported as a wrong-state error, with no transition.
    getContext().actionErrorWrongState();
  }
  
  /**
   * AuthorizeReferencedCommit Api-Call.
   * <p>Not applicable in this state.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#authorizeReferencedCommit()
   */
  @Override
  public void authorizeReferencedCommit() throws Exception {
    // Reported as a wrong-state error, with no transition.
    getContext().actionErrorWrongState();
  }
  
  /**
   * AuthorizeDirect Api-Call.
   * <p>Not applicable in this state.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#authorizeDirect()
   */
  @Override
  public void authorizeDirect() throws Exception {
    // Reported as a wrong-state error, with no transition.
    getContext().actionErrorWrongState();
  }
  
  /**
   * AuthorizeReferenced Api-Call.
   * <p>Not applicable in this state.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#authorizeReferenced()
   */
  @Override
  public void authorizeReferenced() throws Exception {
    // Reported as a wrong-state error, with no transition.
    getContext().actionErrorWrongState();
  }
  
  /**
   * CaptureTransaction Api-Call.
   * <p>Not applicable in this state.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#captureTransaction()
   */
  @Override
  public void captureTransaction() throws Exception {
    // Reported as a wrong-state error, with no transition.
    getContext().actionErrorWrongState();
  }
  
  /**
   * Cancel Api-Call.
   * <p>Not applicable in this state.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#cancel()
   */
  @Override
  public void cancel() throws Exception {
    // Reported as a wrong-state error, with no transition.
    getContext().actionErrorWrongState();
  }
  
  /**
   * RefundDirect Api-Call.
   * <p>Not applicable in this state.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#refundDirect()
   */
  @Override
  public void refundDirect() throws Exception {
    // Reported as a wrong-state error, with no transition.
    getContext().actionErrorWrongState();
  }
  
  /**
   * RefundReferenced Api-Call.
   * <p>Not applicable in this state.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#refundReferenced()
   */
  @Override
  public void refundReferenced() throws Exception {
    // Reported as a wrong-state error, with no transition.
    getContext().actionErrorWrongState();
  }
  
  /**
   * RefundLookup Api-Call.
   * <p>Not applicable in this state.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#refundLookup()
   */
  @Override
  public void refundLookup() throws Exception {
    // Reported as a wrong-state error, with no transition.
    getContext().actionErrorWrongState();
  }
  
  /**
   * ResponseRequest Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#responseRequest()
   */
  @Override
  public void responseRequest() throws Exception {
    // A response event reaching a state that does not override this throws. Waiting states must
    // override all four of responseRequest, responseError, responseInvalid and timeout.
    throw new IllegalStateException("...");
  }
  
  /**
   * ResponseError Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#responseError()
   */
  @Override
  public void responseError() throws Exception {
    // Throws unless overridden by a waiting state.
    throw new IllegalStateException("...");
  }
  
  /**
   * ResponseInvalid Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#responseInvalid()
   */
  @Override
  public void responseInvalid() throws Exception {
    // Throws unless overridden by a waiting state.
    throw new IllegalStateException("...");
  }
  
  /**
   * Timeout Api-Call.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#timeout()
   */
  @Override
  public void timeout() throws Exception {
    // Throws unless overridden. Idle does not override it, so a timeout arriving in Idle throws
    // here.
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
    // Uses the runtime class, so each subclass reports its own name without overriding this.
    return this.getClass().getCanonicalName();
  }

  /**
   * Enter state operation.
   * <p>Executed at state transitions.
   * @throws Exception 
   * @see com.velneria.timapi.statemachine.saferpay.AbstractState#enterState()
   */
  @Override
  public void enterState() throws Exception {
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
