/*
 * Defines the operations each state implements: one method per event, each called by the context's
 * matching event method, plus enter and exit hooks that the context's setState runs around every
 * transition. Each method may throw any Exception; the context decides which failures reach its
 * callers.
 */
package com.velneria.timapi.statemachine.saferpay;

public interface AbstractState 
{
    void authorizeDirect ()
        throws Exception;
    void authorizeDirectCommit ()
        throws Exception;
    void authorizeReferenced ()
        throws Exception;
    void authorizeReferencedCommit ()
        throws Exception;
    void balance ()
        throws Exception;
    void cancel ()
        throws Exception;
    void captureTransaction ()
        throws Exception;
    void commit ()
        throws Exception;
    void refundDirect ()
        throws Exception;
    void refundLookup ()
        throws Exception;
    void refundReferenced ()
        throws Exception;
    void requestAlias ()
        throws Exception;
    void responseError ()
        throws Exception;
    void responseInvalid ()
        throws Exception;
    void responseRequest ()
        throws Exception;
    void rollback ()
        throws Exception;
    void timeout ()
        throws Exception;
    void enterState () throws Exception;
    void exitState () throws Exception;
} // End of interface
