/*
 * Handles the events that arrive while a transaction info request is outstanding, with each
 * handler driving context actions and picking the next state through setState. Entry clears the
 * pending event and pending cancel flags and arms the request timeout. A processed response or an
 * error leads to CommandFinishedInOpen. A busy or wrong-state reply retries through BusyRetryOpen
 * or RecoverWrongState when the pending message can be restored. Disconnect, connection loss and
 * dead-timer expiry lead to Disconnected, while other request events get a request-in-progress
 * error and leave the state as it is. Shared flags sit in the context, so the call order inside
 * each handler matters to the next state.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitTransactionInfoRequestOpen extends DefaultState
{
    /**
     * String constant holding this class's fully qualified name; being a literal, it does not
     * follow a rename or move of the class.
     */
    static final String CLASS_NAME =
            "com.velneria.timapi.statemachine.sixml.states.WaitTransactionInfoRequestOpen";

    /**
     * Normal Constructor
     * @param context context the state is in
     */
    public WaitTransactionInfoRequestOpen(AbstractContext context)
    {
        super(context);
    }

    /**
     * enterState operations
     */
    @Override
    public void enterState() throws Exception
    {
        // Base entry logic first, then the pending flags are reset so no event or cancel from an
        // earlier state carries into this request.
        super.enterState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        // Starts the request timeout; notificationStatusChanged later re-arms the transaction
        // timeout rather than this one.
        getContext().actionArmTimeoutRequest();
    }

    /**
     * public activate event
     */
    @Override
    public void activate() throws Exception
    {
        // Activate, like the other request events here, only reports a request-in-progress error
        // and never calls setState, so the outstanding request keeps its wait.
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
        // If the state is busy the request is ended now: flags are cleared, the cancelled-by-ECR
        // error is reported, actionCancel runs and CommandFinishedInOpen follows.
        if (getContext().conditionIsStateBusy())
        {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
        else
        {
            // Otherwise the state is kept and the response still awaited; a pending event also
            // gets the cancel recorded as pending, and actionCancel runs either way.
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
        // The error response for the disconnect is sent before actionDisconnect, and the flags are
        // cleared so Disconnected starts with nothing pending.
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
        // A failed connection clears any pending event or cancel and switches to ErrorState
        // without processing a response.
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
        // The recovery flag is cleared so a future wrong-state reply can start recovery again
        // instead of giving up; the response is processed before switching, and the pending flags
        // are left as they are.
        getContext().actionClearRecoveringWrongState();
        getContext().actionProcessResponseTransactionInfoRequest();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }
    /**
     * public responseError event
     */
    @Override
    public void responseError() throws Exception
    {
        // Ends the request on an error response, clearing the recovery and pending flags before
        // the error is processed.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new CommandFinishedInOpen(getContext()));
    }
    /**
     * public responseBusy event
     */
    @Override
    public void responseBusy() throws Exception
    {
        // No pending event with a restorable message: the message is restored and the transaction
        // info request marked pending, then BusyRetryOpen retries it.
        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage())
        {
            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingTransactionInfoRequest();
            getContext().setState(new BusyRetryOpen(getContext()));
        }
        else
        {
            // Reached only when the first test failed, so a restorable message here implies an
            // event is already pending; BusyRetryOpen retries without restoring.
            if (getContext().conditionCanRestorePendingMessage())
            {
                getContext().setState(new BusyRetryOpen(getContext()));
            }
            else
            {
                // Nothing can be restored, so the busy reply is processed as an error and the
                // request finishes in CommandFinishedInOpen.
                getContext().actionClearRecoveringWrongState();
                getContext().actionClearPendingEvent();
                getContext().actionClearPendingCancel();
                getContext().actionProcessResponseError();
                getContext().setState(new CommandFinishedInOpen(getContext()));
            }
        }
    }
    /**
     * public responseWrongState event
     */
    @Override
    public void responseWrongState() throws Exception
    {
        // A second wrong-state reply during recovery ends in an error; checked case by case, every
        // path with the recovering flag set ends in an error, here or in the final branch.
        if (getContext().conditionIsRecoveringWrongState()
                && getContext().conditionCanRestorePendingMessage())
        {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
        else
        {
            // Not yet recovering, with an event pending and a restorable message:
            // RecoverWrongState takes over and keeps that event.
            if (getContext().conditionHasPendingEvent()
                    && getContext().conditionCanRestorePendingMessage())
            {
                getContext().setState(new RecoverWrongState(getContext()));
            }
            else
            {
                // No event is pending here, so the transaction info request is marked pending
                // before recovery; recovering false, pending false and restorable true take this
                // path.
                if (getContext().conditionCanRestorePendingMessage())
                {
                    getContext().actionSetPendingTransactionInfoRequest();
                    getContext().setState(new RecoverWrongState(getContext()));
                }
                else
                {
                    // Without a restorable message there is nothing to recover, so the wrong-state
                    // reply is handled as an error.
                    getContext().actionClearRecoveringWrongState();
                    getContext().actionClearPendingEvent();
                    getContext().actionClearPendingCancel();
                    getContext().actionProcessResponseError();
                    getContext().setState(new CommandFinishedInOpen(getContext()));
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
        // The notification is processed and the transaction timeout re-armed, extending the wait
        // without changing state.
        getContext().actionProcessNotificationStatusChanged();
        getContext().actionRearmTimeoutTransaction();
    }
    /**
     * operations for timeout
     */
    @Override
    public void timeout() throws Exception
    {
        // Arming the dead timer first means that, if no response arrives after the cancel,
        // deadTimerTimeout disconnects; the state is kept so a late response is still processed.
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }
    /**
     * operations for timeout keepAlive
     */
    @Override
    public void keepAliveTimeout() throws Exception
    {
        // Every Throwable is caught so the switch to Disconnected happens even when an action
        // fails; the failure is only logged as a warning.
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
        // When the dead timer, armed for example by timeout(), expires, the flags are cleared, a
        // timeout error is reported and the connection is closed.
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
     * This and every later request event in the class report the same request-in-progress error
     * and leave the state unchanged.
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
     * this class creates instances of the WaitTransactionInfoRequestOpen state
     *
     */
    public static class Factory implements SixmlStateFactories.Factory
    {
        @Override
        public AbstractState createState(AbstractContext context)
        {
            // A fresh instance per call, bound to the supplied context, so no state object is
            // shared between contexts.
            return new WaitTransactionInfoRequestOpen(context);
        }
    }
}
