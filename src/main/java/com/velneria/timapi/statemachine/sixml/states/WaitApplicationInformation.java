/*
 * Handles the events the state machine delivers while an application information request waits for
 * its reply. On entry it clears the pending event and pending cancel flags and arms the request
 * timeout. Other requests made meanwhile are refused with a request-in-progress error, and the
 * state stays as it is. Terminal replies pick the next state: a normal or error reply is processed
 * and leads to CommandFinishedInClosed, while busy and wrong-state replies lead to
 * BusyRetryLoggedIn or RecoverWrongState when the pending message can be restored. Disconnects and
 * keep-alive or dead-timer expiry lead to Disconnected, and all flags, timers and the connection
 * are reached through the context.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * The only state of its own is the context handed to the base class. Every transition goes through
 * getContext().setState with a fresh state object, so no instance of this class is reused after it
 * is left.
 */
public class WaitApplicationInformation extends DefaultState {

    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitApplicationInformation";

    public WaitApplicationInformation( AbstractContext context ) {
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        // The base entry work runs first. Then any pending event or pending cancel left by an
        // earlier state is dropped, so the cancel, busy, wrong-state and timeout branches below
        // test flags that belong only to this request.
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        // This arms the ordinary request timeout, which WaitBalance replaces with the long one.
        // When it expires, timeout() below is called.
        getContext().actionArmTimeoutRequest();

    }

    
    @Override
    public void activate() throws Exception {
        // A second request while this one is outstanding is rejected with a request-in-progress
        // error, and nothing else changes. The other handlers in this class that make only this
        // call behave the same way.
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
        // If the state is busy, the cancel ends the request at once. The flags are cleared and the
        // cancelled-by-ECR error is reported before the cancel is sent, and then the machine moves
        // to CommandFinishedInClosed.
        if ( ( getContext().conditionIsStateBusy() ) ) { 
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState( new CommandFinishedInClosed( getContext() ) );
            return;
        }
        // If an event is pending but the state is not busy, the cancel is recorded as pending as
        // well as sent, and the machine stays here waiting for the terminal's reply.
        if ( ( getContext().conditionHasPendingEvent() ) ) { 
            getContext().actionSetPendingCancel();
            getContext().actionCancel();
            return;
        }
        // With neither busy state nor a pending event, only the cancel is sent. Whatever reply the
        // terminal sends next then takes the machine out of this state through the response
        // handlers.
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
        // An error response for the outstanding request is sent before the flags are cleared and
        // the link is closed. This way the caller gets an answer for the request that the
        // disconnect abandons.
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
        // A failed connect clears both flags and moves to ErrorState without reporting an error or
        // sending a response.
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
        // The recovering-wrong-state flag is cleared before the reply is processed, so a later
        // wrong-state reply starts a fresh recovery. The pending event and pending cancel are left
        // as they are here, unlike on the error paths.
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseApplicationInformation();
        getContext().setState( new CommandFinishedInClosed( getContext() ) );

        
    }
   
    
    
    @Override
    public void responseError() throws Exception {
        // An error reply clears all three flags first, then processes the error and finishes in
        // CommandFinishedInClosed.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState( new CommandFinishedInClosed( getContext() ) );

        
    }
   
    
    
    @Override
    public void responseBusy() throws Exception {
        // On a busy reply with no event pending, the pending message is restored and marked as an
        // application information request, and BusyRetryLoggedIn then resends it; that retry
        // depends on both of these calls happening before the state change.
        if ( !( getContext().conditionHasPendingEvent() ) && ( getContext().conditionCanRestorePendingMessage() ) ) { 
            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingApplicationInformation();
            getContext().setState( new BusyRetryLoggedIn( getContext() ) );
            return;
        }
        // The first test failed, so an event is already pending. If the message can still be
        // restored, the machine moves to BusyRetryLoggedIn without restoring or marking it again.
        // For example, with a pending event and a restorable message, only this branch runs.
        if ( ( getContext().conditionCanRestorePendingMessage() ) ) { 
            getContext().setState( new BusyRetryLoggedIn( getContext() ) );
            return;
        }
        // When the message cannot be restored, the busy reply is treated like an error reply. The
        // flags are cleared, the error is processed and the request finishes.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState( new CommandFinishedInClosed( getContext() ) );

        
    }
   
    
    
    @Override
    public void responseWrongState() throws Exception {
        // A wrong-state reply that arrives while already recovering from one ends the request with
        // an error instead of entering RecoverWrongState a second time.
        if ( ( getContext().conditionIsRecoveringWrongState() ) && ( getContext().conditionCanRestorePendingMessage() ) ) { 
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState( new CommandFinishedInClosed( getContext() ) );
            return;
        }
        // With an event already pending, recovery starts without marking application information
        // as pending again.
        if ( ( getContext().conditionHasPendingEvent() ) && ( getContext().conditionCanRestorePendingMessage() ) ) { 
            getContext().setState( new RecoverWrongState( getContext() ) );
            return;
        }
        // With no pending event, application information is marked as pending first, so that
        // RecoverWrongState has a request to replay.
        if ( ( getContext().conditionCanRestorePendingMessage() ) ) { 
            getContext().actionSetPendingApplicationInformation();
            getContext().setState( new RecoverWrongState( getContext() ) );
            return;
        }
        // If the message cannot be restored, there is nothing to replay, so the request finishes
        // with an error.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState( new CommandFinishedInClosed( getContext() ) );

        
    }
   
    
    
    @Override
    public void notificationStatusChanged() throws Exception {
        // Status notifications are passed on and push back the transaction timeout, and the
        // machine stays in this state.
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();

        
    }
   
    
    
    @Override
    public void timeout() throws Exception {
        // A timeout acts only when an event is pending and the state is busy. In that case it
        // clears the flags and reports a busy error; in every other combination it does nothing,
        // and the machine keeps waiting.
        if ( getContext().conditionHasPendingEvent() ) {
            if ( getContext().conditionIsStateBusy() ) { 
                getContext().actionClearPendingEvent();
                getContext().actionClearPendingCancel();
                getContext().actionErrorBusy();
            }
        }

        
    }
   
    
    
    @Override
    public void keepAliveTimeout() throws Exception {
        // If any cleanup step throws, the throwable is logged as a warning and the machine still
        // moves to Disconnected, so a lost connection does not leave it waiting here.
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
        
        
        // Dead-timer expiry reports a timeout error and uses the plain disconnect rather than the
        // connection-lost one. There is no catch here, so an exception from these calls reaches
        // the caller before the state changes.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState( new Disconnected( getContext() ) );

        
    }
   
    
    
    @Override
    public void closeReader() throws Exception {
        // The reader, maintenance, dialog, checkout, loyalty and top-up requests from here on are
        // rejected the same way as the other requests.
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
     * Creates a new WaitApplicationInformation bound to the given context on every call, so a
     * state factory lookup can build this state without naming the class.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState( final AbstractContext context ) {
            return new WaitApplicationInformation( context );
        }
    }
}
