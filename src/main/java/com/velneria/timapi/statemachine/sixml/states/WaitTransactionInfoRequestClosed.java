/*
 * Handles the events that arrive while a transaction info request is outstanding, with each method
 * calling context actions and sometimes switching state through setState. On entry the pending
 * event and pending cancel flags are cleared and the request timeout is armed. A normal or error
 * response ends in CommandFinishedInClosed. A busy or wrong-state response retries through
 * BusyRetryLoggedIn or RecoverWrongState when the pending message can be restored. Disconnect,
 * keep-alive loss and dead-timer expiry lead to Disconnected, and other request events are refused
 * with a request-in-progress error. All flags live in the context, so the order of clear, process
 * and setState calls in each handler decides what the next state sees.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitTransactionInfoRequestClosed extends DefaultState
{
    /**
     * Fully qualified name of this class as a string constant; it is a literal, so it must be
     * edited by hand if the class is moved or renamed.
     */
    static final String CLASS_NAME =
            "com.velneria.timapi.statemachine.sixml.states.WaitTransactionInfoRequestClosed";

    /**
     * Normal Constructor
     * @param context context the state is in
     */
    public WaitTransactionInfoRequestClosed(AbstractContext context)
    {
        super(context);
    }

    /**
     * enterState operations
     */
    @Override
    public void enterState() throws Exception
    {
        // The base entry logic runs first; the flags are then reset so this request starts with no
        // pending event or cancel left over from an earlier state.
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        // Starts the request timeout; while waiting, notificationStatusChanged re-arms with the
        // transaction timeout instead of this one.
        getContext().actionArmTimeoutRequest();
    }

    /**
     * public activate event
     */
    @Override
    public void activate() throws Exception
    {
        // Like the other request events in this state, activate is refused with a
        // request-in-progress error and no setState call, so the outstanding transaction info
        // request keeps waiting for its response.
        getContext().actionErrorRequestInProgress();
    }

    /**
     * public applicationInformation event
     */
    @Override
    public void applicationInformation() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * public balance event
     */
    @Override
    public void balance() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * public cancel event
     */
    @Override
    public void cancel() throws Exception
    {
        // A busy state ends the request at once: the flags are cleared, the cancelled-by-ECR error
        // is reported, actionCancel runs and the state moves to CommandFinishedInClosed.
        if (getContext().conditionIsStateBusy())
        {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new CommandFinishedInClosed(getContext()));
        }
        else
        {
            // When not busy the state is kept and the response is still awaited; with an event
            // pending the cancel is also recorded as pending, and actionCancel runs in both
            // branches.
            if (getContext().conditionHasPendingEvent())
            {
                getContext().actionSetPendingCancel();
                getContext().actionCancel();
            }
            else
            {
                getContext().actionCancel();
            }
        }
    }

    /**
     * public changeSettings event
     */
    @Override
    public void changeSettings() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * public commit event
     */
    @Override
    public void commit() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * public connect event
     */
    @Override
    public void connect() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * public counterRequest event
     */
    @Override
    public void counterRequest() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * public deactivate event
     */
    @Override
    public void deactivate() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * calls disconnect
     */
    @Override
    public void disconnect() throws Exception
    {
        // The disconnect error response goes out before actionDisconnect runs, and the flags are
        // cleared so Disconnected starts with no pending event or cancel.
        getContext().actionSendErrorResponseDisconnect();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    /**
     * public dccRates event
     */
    @Override
    public void dccRates() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * public hardwareInformation event
     */
    @Override
    public void hardwareInformation() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * public initTransaction event
     */
    @Override
    public void initTransaction() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * public initTransactionWithDialog event
     */
    @Override
    public void initTransactionWithDialog() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * public clientIdentification event
     */
    @Override
    public void clientIdentification() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * public login event
     */
    @Override
    public void login() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * public logout event
     */
    @Override
    public void logout() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * public reboot event
     */
    @Override
    public void reboot() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * public reconciliation event
     */
    @Override
    public void reconciliation() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }
    /**
     * public receipt event
     */
    @Override
    public void receiptRequest() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }
    /**
     * public reconfig event
     */
    @Override
    public void reconfig() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }
    /**
     * public rollback event
     */
    @Override
    public void rollback() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }
    /**
     * public softwareUpdate event
     */
    @Override
    public void softwareUpdate() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }
    /**
     * public systemInformation event
     */
    @Override
    public void systemInformation() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }
    /**
     * public transaction event
     */
    @Override
    public void transaction() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }
    /**
     * public transactionInfoRequest event
     */
    @Override
    public void transactionInfoRequest() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * public connectFailed event
     */
    @Override
    public void connectFailed() throws Exception
    {
        // A failed connection attempt drops any pending event or cancel and goes to ErrorState
        // without processing any response.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }
    /**
     * the connected event is ignored in this state
     */
    @Override
    public void connected() throws Exception
    {
    }
    /**
     * public responseRequest event
     */
    @Override
    public void responseRequest() throws Exception
    {
        // Clearing the recovery flag means a later wrong-state reply in a new wait starts recovery
        // afresh rather than giving up; the response is processed before the state changes, and
        // the pending flags are not touched here.
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseTransactionInfoRequest();
        getContext().setState(new CommandFinishedInClosed(getContext()));
    }
    /**
     * public responseError event
     */
    @Override
    public void responseError() throws Exception
    {
        // An error response ends the request: the recovery and pending flags are cleared before
        // the error is processed, then CommandFinishedInClosed follows.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new CommandFinishedInClosed(getContext()));
    }
    /**
     * public responseBusy event
     */
    @Override
    public void responseBusy() throws Exception
    {
        // Three outcomes: no pending event and a restorable message restores the message and marks
        // the transaction info request pending before retrying in BusyRetryLoggedIn; a pending
        // event with a restorable message retries without restoring; no restorable message ends
        // with an error.
        if (!getContext().conditionHasPendingEvent()
                && getContext().conditionCanRestorePendingMessage())
        {

            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingTransactionInfoRequest();
            getContext().setState(new BusyRetryLoggedIn(getContext()));
        }
        else
        {
            // The first test failed, so if the message can be restored here a pending event
            // exists; it is left in place for the retry.
            if (getContext().conditionCanRestorePendingMessage())
            {
                getContext().setState(new BusyRetryLoggedIn(getContext()));
            }
            else
            {
                // With nothing to restore, the busy reply is handled as an error response and the
                // request finishes.
                getContext().actionClearRecoveringWrongState();
                getContext().actionClearPendingEvent();
                getContext().actionClearPendingCancel();
                getContext().actionProcessResponseError();
                getContext().setState(new CommandFinishedInClosed(getContext()));
            }
        }
    }
    /**
     * public responseWrongState event
     */
    @Override
    public void responseWrongState() throws Exception
    {
        // Traced case by case, a wrong-state reply while already recovering always ends in an
        // error, either here or in the last branch, so recovery is never looped through
        // RecoverWrongState twice.
        if (getContext().conditionIsRecoveringWrongState()
                && getContext().conditionCanRestorePendingMessage())
        {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInClosed(getContext()));
        }
        else
        {
            // Not recovering yet: with a pending event and a restorable message, RecoverWrongState
            // takes over and the pending event is kept.
            if (getContext().conditionHasPendingEvent()
                    && getContext().conditionCanRestorePendingMessage())
            {
                getContext().setState(new RecoverWrongState(getContext()));
            }
            else
            {
                // Here no event is pending, so the transaction info request itself is marked
                // pending before recovery; for example recovering false, pending false and
                // restorable true lands here.
                if (getContext().conditionCanRestorePendingMessage())
                {
                    getContext().actionSetPendingTransactionInfoRequest();
                    getContext().setState(new RecoverWrongState(getContext()));
                }
                else
                {
                    // Without a restorable message recovery cannot start, so the reply is
                    // processed as an error and the request finishes.
                    getContext().actionClearRecoveringWrongState();
                    getContext().actionClearPendingEvent();
                    getContext().actionClearPendingCancel();
                    getContext().actionProcessResponseError();
                    getContext().setState(new CommandFinishedInClosed(getContext()));
                }
            }
        }
    }
    /**
     * public notificationStatusChanged event
     */
    @Override
    public void notificationStatusChanged() throws Exception
    {
        // Processes the notification and re-arms the transaction timeout, so the wait continues in
        // this state without a transition.
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();
    }
    /**
     * operations for timeout
     */
    @Override
    public void timeout() throws Exception
    {
        // The dead timer is armed before cancelling, so if no response follows, deadTimerTimeout
        // disconnects; the state is kept so a late response is still handled.
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }
    /**
     * operations for timeout keepAlive
     */
    @Override
    public void keepAliveTimeout() throws Exception
    {
        // The catch takes every Throwable from the actions, so the move to Disconnected happens
        // even if the error report or the disconnect fails; the failure is only logged.
        try
        {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().actionDisconnectConnectionLost();
            getContext().setState(new Disconnected(getContext()));
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING, "Exception", t);
            getContext().setState(new Disconnected(getContext()));
        }
    }
    /**
     * handle the deadTimerTimeout event
     */
    @Override
    public void deadTimerTimeout() throws Exception
    {
        // Dead-timer expiry, armed for example by timeout(), clears the pending flags, reports a
        // timeout error and closes the connection before moving to Disconnected.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }
    /**
     * handle the closeReader event
     */
    @Override
    public void closeReader() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }
    /**
     * handle the openReader event
     */
    @Override
    public void openReader() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }
    /**
     * handle the ejectCard event
     */
    @Override
    public void ejectCard() throws Exception
    {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * The maintenance, dialog, checkout, loyalty, top-up and other requests from here to the end
     * are refused the same way and leave the state unchanged.
     */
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
     * this class creates instances of the WaitTransactionInfoRequestClosed state
     *
     */
    public static class Factory implements SixmlStateFactories.Factory
    {
        @Override
        public AbstractState createState(AbstractContext context)
        {
            // Returns a new instance on each call, bound to the given context, so a state object
            // is never shared between contexts.
            return new WaitTransactionInfoRequestClosed(context);
        }
    }
}
