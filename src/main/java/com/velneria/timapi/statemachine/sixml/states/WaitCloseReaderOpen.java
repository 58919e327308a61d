package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 *State waits to be notified that the reader was closed.
 */
public class WaitCloseReaderOpen extends DefaultState
{
    /**
     * Same handling as WaitCloseReaderDialog, except that completion and errors lead to
     * CommandFinishedInOpen, and busy retries go through BusyRetryOpen. Other requests are
     * rejected with a request-in-progress error.
     */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitCloseReaderOpen";

    public WaitCloseReaderOpen(AbstractContext context)
    {
        super(context);
    }

    /**
     * Stale pending event and cancel flags are cleared before the request timeout is armed, so
     * they cannot steer the cancel or wrong-state handling below.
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
     * actionCancel is sent in every branch. Only the local bookkeeping and the next state differ.
     */
    @Override
    public void cancel() throws Exception
    {
        // A busy state makes the cancel final. Flags are cleared, the cancelled-by-ECR error is
        // reported, and the state moves to CommandFinishedInOpen.
        if (getContext().conditionIsStateBusy())
        {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
        else if (getContext().conditionHasPendingEvent())
        {
            // The cancel is stored as pending, so it is handled along with the pending event
            // rather than lost.
            getContext().actionSetPendingCancel();
            getContext().actionCancel();
        }
        else
        {
            // Neither busy nor pending, so the cancel is sent and the state is kept until the
            // terminal answers.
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
     * The error response for the open request is sent first, then the pending flags are cleared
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
     * The pending flags are cleared without an error report, so ErrorState starts without leftover
     * cancel or event.
     */
    @Override
    public void connectFailed() throws Exception
    {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }
    
    /**
     * Clearing wrong-state recovery first keeps a later wrong-state reply from being taken as a
     * repeated recovery.
     */
    @Override
    public void responseRequest() throws Exception
    {
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseCloseReader();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }
    
    @Override
    public void responseError() throws Exception
    {
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }

    /**
     * A busy reply is retried through BusyRetryOpen when the pending message can be restored.
     * Otherwise it ends as an error.
     */
    @Override
    public void responseBusy() throws Exception
    {
        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage())
        {
            // The message is restored and the close-reader flag is set before entering
            // BusyRetryOpen, which relies on both.
            getContext().actionRestorePendingMessage();
            /* Remember that we still need to close the reader which was
             * canceled by a time out before.
             */
            getContext().actionSetPendingCloseReader();
            getContext().setState(new BusyRetryOpen(getContext()));
        }
        else if (getContext().conditionCanRestorePendingMessage())
        {
            getContext().setState(new BusyRetryOpen(getContext()));
        }
        else
        {
            // Same cleanup order as responseError, so the busy reply ends as a normal error
            // result.
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
    }

    /**
     * An ongoing recovery is tested first, so a repeated wrong-state reply gives an error instead
     * of looping through RecoverWrongState.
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
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
        else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage())
        {
            // The pending event is resent by recovery, so no close-reader flag is needed here.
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
            // There is no message to restore, so the wrong-state reply is final and is reported as
            // an error.
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
    }

    @Override
    public void notificationStatusChanged() throws Exception
    {
        getContext().actionProcessNotificationStatusChanged();
        // Every status notification pushes the transaction timeout back while the terminal is
        // still reporting progress.
        getContext().actionRearmTimeoutTransaction();
    }

    @Override
    public void timeout() throws Exception
    {
        // The dead timer must be armed before the cancel is sent, so a terminal that never answers
        // still ends in deadTimerTimeout.
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    @Override
    public void keepAliveTimeout() throws Exception
    {
        // Disconnected is entered whether or not reporting the lost connection succeeds, and the
        // exception is only logged.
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
            logger.log(Level.WARNING, "Exception", e); //$NON-NLS-1$
            getContext().setState(new Disconnected(getContext()));
        }
    }
    
    @Override
    public void deadTimerTimeout() throws Exception
    {
        // The cancel after a timeout went unanswered, so the request fails with a timeout error
        // and the connection is closed.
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
     * Connected notifications do not change the pending close-reader request.
     */
    @Override
    public void connected() throws Exception
    {        
        // ignore
    }
    
    /**
     * Factory class for {@link WaitCloseReaderOpen} instances.
     */
    public static class Factory implements SixmlStateFactories.Factory
    {
        @Override
        public AbstractState createState(AbstractContext context)
        {
            return new WaitCloseReaderOpen(context);
        }
    }
}
