/*
 * Handles every event while an activate-service-menu request is outstanding. Entry clears the
 * pending event and pending cancel flags and arms the request timeout. Almost every new request
 * from the caller is refused with actionErrorRequestInProgress and leaves the state unchanged. A
 * normal or error response ends in CommandFinishedInClosed. Busy and wrong-state replies go to
 * BusyRetryLoggedIn or RecoverWrongState when the pending message can be restored, while cancel,
 * the timers and connection loss each have their own paths. The context carries the shared flags
 * these methods read: pending event, pending cancel and recovering wrong state.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitActivateServiceMenu extends DefaultState {
    final static String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitActivateServiceMenu";

    public WaitActivateServiceMenu(AbstractContext context) {
        super(context);
    }

    @Override
    public void enterState()
        throws Exception
    {
        super.enterState();
        // Both flags start unset on entry, so the checks in cancel, responseBusy and
        // responseWrongState see only events raised while this request is outstanding.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        // The request timer is armed last; when it fires, timeout below sends a cancel and starts
        // the dead timer.
        getContext().actionArmTimeoutRequest();
    }

    /**
     * Like most request methods in this class, a second request while this one is outstanding is
     * reported as an error through the context, and the state does not change.
     */
    @Override
    public void activate()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void applicationInformation()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void balance()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    /**
     * Three cases, tested in order: if the context reports busy, the command ends at once; if an
     * event is pending, the cancel is marked pending and sent; otherwise only the cancel is sent
     * and the state waits here for a response.
     */
    @Override
    public void cancel()
        throws Exception
    {
        //ActivatingServiceMenu_Transaction_Or_LoggedIn

        if (getContext().conditionIsStateBusy()) {
            //LoggedIn_ResponseCancel

            getContext().actionClearPendingEvent();
            // Both flags are cleared before the cancelled error is reported, so neither survives
            // into CommandFinishedInClosed.
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            // actionCancel still runs after the error, so the cancel goes out even though the
            // command finishes here.
            getContext().actionCancel();
            getContext().setState(new CommandFinishedInClosed(getContext()));
            return;

        }
        else if (getContext().conditionHasPendingEvent()) {
            //LoggedIn_RequestCancel

            getContext().actionSetPendingCancel();
            // The pending-cancel flag is set before actionCancel, and the state is kept, so a
            // later response is still handled here.
            getContext().actionCancel();
            return;

        }
        else {
            //LoggedIn_RequestCancel

            getContext().actionCancel();
            // With no pending event, no flag is set; the state is kept until a response, an error
            // or a timeout arrives.
            return;

        }

    }

    @Override
    public void changeSettings()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    /**
     * commit and connect are refused the same way, although their labels differ from those of the
     * other request methods.
     */
    @Override
    public void commit()
        throws Exception
    {
        //NonLoggedIn_Or_LoggedIn
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void connect()
        throws Exception
    {
        //Connected
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void counterRequest()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void deactivate()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void disconnect()
        throws Exception
    {
        // The error response for the outstanding request is issued first, while the connection is
        // still up; only then does actionDisconnect run and the state move to Disconnected.
        getContext().actionSendErrorResponseDisconnect();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    @Override
    public void dccRates()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void hardwareInformation()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void initTransaction()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }
    @Override
    public void initTransactionWithDialog()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }
    @Override
    public void clientIdentification()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void login()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void logout()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void reboot()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void reconciliation()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void receiptRequest()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void reconfig()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void rollback()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void softwareUpdate()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void systemInformation()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void transaction()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void transactionInfoRequest()
        throws Exception
    {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void connectFailed()
        throws Exception
    {
        // A failed connection clears the flags and goes to ErrorState without the error response
        // that disconnect sends.
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }

    @Override
    public void responseRequest()
        throws Exception
    {
        //LoggedIn_ResponseRequest_Or_WakeupInClosed
        getContext().actionClearRecoveringWrongState();
        // The recovering flag is cleared before the response is processed; unlike in
        // responseError, the pending event and cancel flags are left as they are.
        getContext().actionProcessResponseActivateServiceMenu();
        getContext().setState(new CommandFinishedInClosed(getContext()));
    }

    @Override
    public void responseError()
        throws Exception
    {
        // Clears the recovering and pending flags before reporting the error, so the command
        // finishes with nothing left pending.
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionProcessResponseError();
        getContext().setState(new CommandFinishedInClosed(getContext()));
    }

    /**
     * On a busy reply, if the pending message can be restored, the request is retried through
     * BusyRetryLoggedIn; it is marked pending again unless another event is already pending.
     * Otherwise the busy reply is reported as an error and
     * the command finishes.
     */
    @Override
    public void responseBusy()
        throws Exception
    {
        //LoggedIn_ResponseBusy

        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            getContext().actionRestorePendingMessage();
            getContext().actionSetPendingActivateServiceMenu();
            getContext().setState(new BusyRetryLoggedIn(getContext()));
            return;

        }
        else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            // With an event already pending, the state changes without restoring the message or
            // touching the flags.
            getContext().setState(new BusyRetryLoggedIn(getContext()));
            return;

        }
        else {
            // Reached whenever the message cannot be restored, whether or not an event is pending;
            // all three flags are cleared before the error is processed.
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInClosed(getContext()));
            return;

        }


    }

    /**
     * The branches are tested in order. With the message restorable, recovering set takes the
     * first branch, recovering unset with an event pending takes the second, and recovering unset
     * with no event takes the third. Any case where the message cannot be restored takes the last.
     */
    @Override
    public void responseWrongState() throws Exception {
        // LoggedIn_ResponseWrongState_Or_LoggedOut
        if (getContext().conditionIsRecoveringWrongState() &&
                getContext().conditionCanRestorePendingMessage())
        {
            // A wrong-state reply that arrives while recovery is already flagged ends the command
            // with an error instead of entering RecoverWrongState again.
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionClearRecoveringWrongState();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInClosed(getContext()));
            return;
        }
        else if (getContext().conditionHasPendingEvent() &&
                getContext().conditionCanRestorePendingMessage())
        {
            // An event is already pending, so the state changes without marking a new one.
            getContext().setState(new RecoverWrongState(getContext()));
            return;
        }
        else if (getContext().conditionCanRestorePendingMessage())            {

            // The service-menu request is recorded as the pending event before RecoverWrongState
            // is entered.
            getContext().actionSetPendingActivateServiceMenu();
            getContext().setState(new RecoverWrongState(getContext()));
            return;
        } else {
            // The recovering flag is cleared in this branch, as in the first one.
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionProcessResponseError();
            getContext().setState(new CommandFinishedInClosed(getContext()));
        }
    }
    /**
     * No action: a connected notification does not affect the outstanding request.
     */
    @Override
    public void connected() throws Exception {
    }

    @Override
    public void notificationStatusChanged() throws Exception {
        //LoggedIn_NotificationStatusChanged

        getContext().actionProcessNotificationStatusChanged();
        // This rearms the transaction timeout, not the request timeout armed on entry.
        getContext().actionRearmTimeoutTransaction();

    }

    /**
     * The dead timer is armed before the cancel is sent; if it expires before a response arrives,
     * deadTimerTimeout drops the connection.
     */
    @Override
    public void timeout() throws Exception {
        //LoggedIn_Timeout
        getContext().actionArmDeadTimer();
        getContext().actionCancel();

    }


    @Override
    public void keepAliveTimeout() throws Exception {
        // LoggedIn_KeepAliveTimeout
        try {
            // All steps run inside the try, so if any one throws, the rest are skipped but the
            // state still ends in Disconnected.
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().actionDisconnectConnectionLost();
            getContext().setState(new Disconnected(getContext()));
        }
        catch (Throwable ex) {
            // Catching Throwable also covers errors, not only exceptions; it is logged at WARNING
            // and not rethrown.
            logger.log(Level.WARNING, "Exception", ex);
            getContext().setState(new Disconnected(getContext()));
        }

    }

    @Override
    public void deadTimerTimeout() throws Exception {
        //LoggedIn_DeadTimerTimeout
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        // The dead timer armed by timeout has expired with no response, so the command fails with
        // a timeout error and the link is closed.
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    /**
     * Reader, card and maintenance requests are refused like the others while this request is
     * outstanding.
     */
    @Override
    public void closeReader() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void openReader() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void ejectCard() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void openMaintenanceWindow() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void closeMaintenanceWindow() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    /**
     * A second activateServiceMenu is refused too; only the response and failure paths end this
     * request.
     */
    @Override
    public void activateServiceMenu() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void balanceInquiry() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void openDialogMode() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void closeDialogMode() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void showSignatureCapture() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void showDialog() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void sendCardCommand() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void printOnTerminal() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    /**
     * Loyalty, checkout and top-up requests are refused as well.
     */
    @Override
    public void loyaltyData() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void startCheckout() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void finishCheckout() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void provideLoyaltyBasket() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }



    @Override
    public void provideVasResult() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void mobileTopupIssuerInfo() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void mobileTopup() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void ageCheck() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    /**
     * Same refusal as the other request methods.
     */
    @Override
    public void deviceMaintenance() throws Exception {
        //LoggedIn_RequestInProgress
        getContext().actionErrorRequestInProgress();
    }

    /**
     * Registered in SixmlStateFactories under the key WaitActivateServiceMenu; each createState
     * call builds a new instance for the given context.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(AbstractContext context) {
            return new WaitActivateServiceMenu(context);
        }
    }


}
