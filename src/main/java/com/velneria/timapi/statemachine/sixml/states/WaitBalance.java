/*
 * Handles the events the state machine delivers while a balance request waits for its reply. On
 * entry it clears the pending event and pending cancel flags and arms the long request timeout.
 * Other requests are refused with a request-in-progress error, and normal or error replies finish
 * in CommandFinishedInClosed. Busy and wrong-state replies go to BusyRetryLoggedIn or
 * RecoverWrongState when the message can be restored. A timeout here sends a cancel and arms a
 * dead timer, and if that timer then expires, deadTimerTimeout disconnects; keep-alive loss and
 * disconnects also end in Disconnected.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * The only state of its own is the context passed to the base class, and each transition installs
 * a new state object through getContext().setState.
 */
public class WaitBalance extends DefaultState {

    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitBalance";

    public WaitBalance( AbstractContext context ) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        // The base entry work runs first. Then flags left by a previous state are cleared, so the
        // cancel, busy and wrong-state checks here see only this request's flags.
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        // This uses the long request timeout, whereas WaitApplicationInformation arms the ordinary
        // one. On expiry, timeout() sends a cancel rather than failing at once.
        getContext().actionArmTimeoutLongRequest();

    }

    
    @Override
    public void activate() throws Exception {
        // A new request during the balance request is rejected with a request-in-progress error
        // and the state is kept. The other single-call handlers below behave the same way.
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void applicationInformation() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void balance() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void cancel() throws Exception {
        // When busy, the cancel finishes the request immediately. The flags are cleared, the
        // cancelled-by-ECR error is reported and the cancel is sent, and then the machine moves to
        // CommandFinishedInClosed.
        if ( ( getContext().conditionIsStateBusy() ) ) { 
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState( new CommandFinishedInClosed( getContext() ) );
            return;
        }
        // With an event pending, the cancel is both recorded and sent, and the machine stays here
        // until the terminal replies.
        if ( ( getContext().conditionHasPendingEvent() ) ) { 
            getContext().actionSetPendingCancel();
            getContext().actionCancel();
            return;
        }
        // Otherwise only the cancel is sent, and the terminal's reply decides the next state
        // through the response handlers.
        getContext().actionCancel();

        
    }
   
    
    
    @Override
    public void changeSettings() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void commit() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void connect() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void counterRequest() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void deactivate() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void disconnect() throws Exception {
        // The error response for the open balance request is sent first, before the flags are
        // cleared and the link is closed, so the request still gets an answer.
        getContext().actionSendErrorResponseDisconnect();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionDisconnect();
        getContext().setState( new Disconnected( getContext() ) );

        
    }
   
    
    
    @Override
    public void dccRates() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void hardwareInformation() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void initTransaction() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void initTransactionWithDialog() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void clientIdentification() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void login() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void logout() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void reboot() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void reconciliation() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void receiptRequest() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void reconfig() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void rollback() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void softwareUpdate() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void systemInformation() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void transaction() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void transactionInfoRequest() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void connectFailed() throws Exception {
        // A failed connect clears both flags and goes to ErrorState without sending any error
        // response.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState( new ErrorState( getContext() ) );

        
    }
   
    
    
    @Override
    public void connected() throws Exception {
        // Intentionally empty
    }
   
    
    
    @Override
    public void responseRequest() throws Exception {
        // The recovering-wrong-state flag is cleared before the balance reply is processed, so a
        // later wrong-state reply begins a new recovery. The pending flags are not cleared on this
        // path.
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseBalance();
        getContext().setState( new CommandFinishedInClosed( getContext() ) );

        
    }
   
    
    
    @Override
    public void responseError() throws Exception {
        // Error replies clear all three flags, process the error and finish the request.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState( new CommandFinishedInClosed( getContext() ) );

        
    }
   
    
    
    @Override
    public void responseBusy() throws Exception {
        // With no pending event and a restorable message, the message is restored and marked as a
        // pending balance before the move to BusyRetryLoggedIn, so that state has a balance
        // request to resend.
        if ( !( getContext().conditionHasPendingEvent() ) && ( getContext().conditionCanRestorePendingMessage() ) ) { 
            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingBalance();
            getContext().setState( new BusyRetryLoggedIn( getContext() ) );
            return;
        }
        // An event is already pending here, so the retry starts without restoring or marking the
        // message again.
        if ( ( getContext().conditionCanRestorePendingMessage() ) ) { 
            getContext().setState( new BusyRetryLoggedIn( getContext() ) );
            return;
        }
        // A busy reply with no restorable message is handled as an error reply.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState( new CommandFinishedInClosed( getContext() ) );

        
    }
   
    
    
    @Override
    public void responseWrongState() throws Exception {
        // A second wrong-state reply during recovery ends the request with an error instead of
        // looping back into RecoverWrongState.
        if ( ( getContext().conditionIsRecoveringWrongState() ) && ( getContext().conditionCanRestorePendingMessage() ) ) { 
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState( new CommandFinishedInClosed( getContext() ) );
            return;
        }
        // Unlike WaitApplicationInformation, there is no separate branch for a pending event. Any
        // restorable message is marked as a pending balance before RecoverWrongState, whether or
        // not an event is pending.
        if ( ( getContext().conditionCanRestorePendingMessage() ) ) { 
            getContext().actionSetPendingBalance();
            getContext().setState( new RecoverWrongState( getContext() ) );
            return;
        }
        // With nothing to restore, the request finishes with an error.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState( new CommandFinishedInClosed( getContext() ) );

        
    }
   
    
    
    @Override
    public void notificationStatusChanged() throws Exception {
        // Status notifications are processed and the transaction timeout is rearmed, and the
        // machine stays in this state.
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();

        
    }
   
    
    
    @Override
    public void timeout() throws Exception {
        // The dead timer is armed before the cancel is sent. If the terminal replies in time, a
        // response handler finishes the request; if the timer expires first, deadTimerTimeout
        // reports a timeout and disconnects. The state itself does not change here.
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
        
    }
   
    
    
    @Override
    public void keepAliveTimeout() throws Exception {
        // If any step throws, the throwable is logged as a warning and the machine still ends in
        // Disconnected.
        try { 

            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().actionDisconnectConnectionLost();
            getContext().setState( new Disconnected( getContext() ) );

        } catch ( Throwable throwable ) {
            logger.log( Level.WARNING, "Exception", throwable );
            getContext().setState( new Disconnected( getContext() ) );
        }

        
    }
   
    
    
    @Override
    public void deadTimerTimeout() throws Exception {
        
        
        // This is the second stage of a timeout. It reports a timeout error and closes the link
        // with the plain disconnect. There is no catch, so a failure skips the move to
        // Disconnected and reaches the caller.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState( new Disconnected( getContext() ) );

        
    }
   
    
    
    @Override
    public void closeReader() throws Exception {
        // The reader, maintenance, dialog, checkout, loyalty and top-up requests that follow are
        // rejected like the other requests.
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void openReader() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void ejectCard() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void openMaintenanceWindow() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void closeMaintenanceWindow() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void activateServiceMenu() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void balanceInquiry() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void openDialogMode() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void closeDialogMode() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void showSignatureCapture() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void showDialog() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void sendCardCommand() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void printOnTerminal() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void loyaltyData() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void startCheckout() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void finishCheckout() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void provideLoyaltyBasket() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void provideVasResult() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void mobileTopupIssuerInfo() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   
    
    
    @Override
    public void mobileTopup() throws Exception {
        getContext().actionErrorRequestInProgress();   
    }
   

    @Override
    public void ageCheck() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void deviceMaintenance() throws Exception {
        getContext().actionErrorRequestInProgress();
    }


    
    /**
     * Returns a new WaitBalance bound to the given context on each call, so a state factory lookup
     * can create this state.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState( final AbstractContext context ) {
            return new WaitBalance( context );
        }
    }
}
