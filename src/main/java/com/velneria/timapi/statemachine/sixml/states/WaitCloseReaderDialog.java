package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * State waits to be notified that the reader was closed.
 */
public class WaitCloseReaderDialog extends DefaultState
{
    /**
     * Rejects almost every new ECR request with a request-in-progress error while the close-reader
     * request is outstanding. Every path that leaves this state ends in DialogMode,
     * RecoverWrongState, BusyRetryDialogMode, ErrorState or Disconnected.
     */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitCloseReaderDialog";

    public WaitCloseReaderDialog(AbstractContext context)
    {
        super(context);
    }

    /**
     * Pending event and pending cancel are cleared before the request timeout is armed, so flags
     * left by the previous state cannot affect how this state handles cancel or wrong-state
     * replies.
     */
    @Override
    public void enterState() throws Exception
    {
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionArmTimeoutRequest();
    }
    
    @Override
    public void activate() throws Exception
    {
        // Like the other request handlers that follow, this only reports that a request is in
        // progress and leaves the state unchanged.
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void applicationInformation() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void balance() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * The cancel is always forwarded with actionCancel. The branches differ only in how local
     * bookkeeping is updated first.
     */
    @Override
    public void cancel() throws Exception
    {
        // When the state is busy, the cancel ends the wait at once. Pending flags are cleared
        // before the cancelled-by-ECR error is reported, and control returns to DialogMode.
        if (getContext().conditionIsStateBusy())
        {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new DialogMode(getContext()));
        }
        else if (getContext().conditionHasPendingEvent())
        {
            // A pending event exists, so the cancel is recorded as pending. It is then handled
            // together with that event instead of being dropped.
            getContext().actionSetPendingCancel();
            getContext().actionCancel();
        }
        else
        {
            // With neither busy nor a pending event, the cancel is sent without changing state.
            // The close-reader response then decides the transition.
            getContext().actionCancel();
        }
    }

    @Override
    public void changeSettings() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void commit() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void connect() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void counterRequest() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void deactivate() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * The error response for the outstanding request is sent before the pending flags are cleared
     * and the connection is dropped.
     */
    @Override
    public void disconnect() throws Exception
    {
        getContext().actionSendErrorResponseDisconnect();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    @Override
    public void dccRates() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void hardwareInformation() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void initTransaction() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void initTransactionWithDialog() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void clientIdentification() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void login() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void logout() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void reboot() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void reconciliation() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void receiptRequest() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void reconfig() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void rollback() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void softwareUpdate() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void systemInformation() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void transaction() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void transactionInfoRequest() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * No error is reported here. Clearing the pending flags stops ErrorState from acting on a
     * cancel or event meant for this request.
     */
    @Override
    public void connectFailed() throws Exception
    {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }
    
    /**
     * A successful reply clears wrong-state recovery before the close-reader result is processed,
     * so a later wrong-state reply is not mistaken for a second recovery attempt.
     */
    @Override
    public void responseRequest() throws Exception
    {
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseCloseReader();
        getContext().setState(new DialogMode(getContext()));
    }
    
    /**
     * Pending flags are cleared before the error is processed, so nothing left over is replayed in
     * DialogMode.
     */
    @Override
    public void responseError() throws Exception
    {
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new DialogMode(getContext()));
    }

    /**
     * The terminal answered busy. If the pending message can be restored, it is retried through
     * BusyRetryDialogMode.
     */
    @Override
    public void responseBusy() throws Exception
    {
        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage())
        {
            // The message is restored first, and the close-reader flag is set before the state
            // change, so BusyRetryDialogMode sees both.
            getContext().actionRestorePendingMessage();
            /* Remember that we still need to close the reader which was
             * before canceled by timeout.
             */
            getContext().actionSetPendingCloseReader();
            getContext().setState(new BusyRetryDialogMode(getContext()));
        }
        else if (getContext().conditionCanRestorePendingMessage())
        {
            getContext().setState(new BusyRetryDialogMode(getContext()));
        }
        else
        {
            // No message to restore, so the busy reply is treated as a final error. This matches
            // the order used in responseError.
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new DialogMode(getContext()));
        }
    }

    /**
     * Branch order matters. An ongoing recovery is checked first, so a second wrong-state reply
     * ends with an error instead of starting recovery again.
     */
    @Override
    public void responseWrongState() throws Exception
    {
        if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage())
        {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new DialogMode(getContext()));
        }
        else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage())
        {
            // The pending event already carries what must be resent, so recovery starts without
            // setting the close-reader flag.
            getContext().setState(new RecoverWrongState(getContext()));
        }
        else if (getContext().conditionCanRestorePendingMessage())
        {
            /* Remember that we still need to close the reader which was
             * canceled by a time out before.
             */
            getContext().actionSetPendingCloseReader();
            getContext().setState(new RecoverWrongState(getContext()));
        }
        else
        {
            // Nothing can be restored, so the wrong-state reply is reported as an error.
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new DialogMode(getContext()));
        }
    }

    @Override
    public void notificationStatusChanged() throws Exception
    {
        getContext().actionProcessNotificationStatusChanged();
        // Each status notification re-arms the transaction timeout, so the request stays alive as
        // long as the terminal keeps reporting.
        getContext().actionRearmTimeoutTransaction();
    }

    @Override
    public void timeout() throws Exception
    {
        // The dead timer is armed before the cancel is sent. If no reply to the cancel arrives,
        // deadTimerTimeout disconnects.
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    @Override
    public void keepAliveTimeout() throws Exception
    {
        // The state always ends in Disconnected, even if reporting the lost connection or
        // disconnecting throws.
        try
        {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().actionDisconnectConnectionLost();
            getContext().setState(new Disconnected(getContext()));
        }
        catch (Throwable e)
        {
            // The exception is only logged and not rethrown, so the caller never sees a failure
            // from this handler.
            logger.log(Level.WARNING, "Exception", e); //$NON-NLS-1$
            getContext().setState(new Disconnected(getContext()));
        }
    }
    
    /**
     * The cancel sent on timeout got no reply in time, so the request ends with a timeout error
     * and a disconnect.
     */
    @Override
    public void deadTimerTimeout() throws Exception
    {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    @Override
    public void closeReader() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void openReader() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void ejectCard() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void openMaintenanceWindow() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void closeMaintenanceWindow() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void activateServiceMenu() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void balanceInquiry() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void openDialogMode() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void closeDialogMode() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void showSignatureCapture() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void showDialog() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void sendCardCommand() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void printOnTerminal() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void loyaltyData() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void startCheckout() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void finishCheckout() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void provideLoyaltyBasket() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void provideVasResult() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void mobileTopupIssuerInfo() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }
    
    @Override
    public void mobileTopup() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void ageCheck() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void deviceMaintenance() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }
    
    /**
     * A connected notification does not affect the outstanding close-reader request.
     */
    @Override
    public void connected() throws Exception
    {        
        // ignore
    }
    
    /**
     * Factory class for {@link WaitCloseReaderDialog} instances.
     */
    public static class Factory implements SixmlStateFactories.Factory
    {
        @Override
        public AbstractState createState(AbstractContext context)
        {
            return new WaitCloseReaderDialog(context);
        }
    }
}
