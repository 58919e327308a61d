/*
 * Declares the events an Omnichannel state reacts to: refund, capture and subsequent calls, each
 * also in a form without GetPayment, the three kinds of host answer, a timeout, and hooks for
 * entering and leaving the state.
 */
package com.velneria.timapi.statemachine.ogone;

/**
 * A state of the Omnichannel (Ogone) state machine: one method per event it can receive.
 */
public interface AbstractState
{
    void refund () throws Exception;
    void capture () throws Exception;
    void subsequent () throws Exception;
    void refundWithoutGetPayment () throws Exception;
    void captureWithoutGetPayment () throws Exception;
    void subsequentWithoutGetPayment () throws Exception;
    void responseRequest () throws Exception;
    void responseError () throws Exception;
    void responseInvalid () throws Exception;
    void timeout () throws Exception;
    void enterState () throws Exception;
    void exitState () throws Exception;
}
