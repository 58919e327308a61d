/*
 * A saferpay state held while a referenced refund awaits its answer. All API request methods go to
 * actionErrorRequestInProgress and the state stays put. Each of the four outcome events calls one
 * context action and then sets a new Idle on the same context, so the next request starts from a
 * fresh state object.
 */
package com.velneria.timapi.statemachine.saferpay.states;

import com.velneria.timapi.statemachine.saferpay.AbstractContext;

/**
 * <b>WaitRefundReferenced State.</b>
 * <p>Refund referenced: waits for the answer, then back to {@link Idle}.
 * New API calls meanwhile are rejected as in progress.
 */
public class WaitRefundReferenced extends DefaultState {
  final static String CLASS_NAME = "com.velneria.timapi.statemachine.saferpay.states.WaitRefundReferenced";

  public WaitRefundReferenced(AbstractContext context) {
    super(context);
  }

  @Override
  public void balance() throws Exception {
    getContext().actionErrorRequestInProgress();
  }

  @Override
  public void commit() throws Exception {
    getContext().actionErrorRequestInProgress();
  }

  @Override
  public void requestAlias() throws Exception {
    getContext().actionErrorRequestInProgress();
  }

  @Override
  public void authorizeDirectCommit() throws Exception {
    getContext().actionErrorRequestInProgress();
  }

  @Override
  public void authorizeReferencedCommit() throws Exception {
    getContext().actionErrorRequestInProgress();
  }

  @Override
  public void authorizeDirect() throws Exception {
    getContext().actionErrorRequestInProgress();
  }

  @Override
  public void authorizeReferenced() throws Exception {
    getContext().actionErrorRequestInProgress();
  }

  @Override
  public void captureTransaction() throws Exception {
    getContext().actionErrorRequestInProgress();
  }

  @Override
  public void cancel() throws Exception {
    getContext().actionErrorRequestInProgress();
  }

  @Override
  public void refundDirect() throws Exception {
    getContext().actionErrorRequestInProgress();
  }

  @Override
  public void refundReferenced() throws Exception {
    // Refused like every other request until one of the outcome events arrives.
    getContext().actionErrorRequestInProgress();
  }

  @Override
  public void responseRequest() throws Exception {
    // Calls actionProcessResponseRefund, unlike WaitRefundDirect's
    // actionProcessResponseRefundDirect; the switch to Idle follows only if the call returns
    // normally.
    getContext().actionProcessResponseRefund();
    getContext().setState(new Idle(getContext()));
  }

  @Override
  public void responseError() throws Exception {
    getContext().actionProcessResponseError();
    getContext().setState(new Idle(getContext()));
  }

  @Override
  public void responseInvalid() throws Exception {
    // An invalid answer is reported as a failed request; the machine still returns to Idle.
    getContext().actionErrorRequestFailed();
    getContext().setState(new Idle(getContext()));
  }

  @Override
  public void timeout() throws Exception {
    getContext().actionErrorTimeout();
    // The timeout is reported once and no retry is made.
    getContext().setState(new Idle(getContext()));
  }
}
