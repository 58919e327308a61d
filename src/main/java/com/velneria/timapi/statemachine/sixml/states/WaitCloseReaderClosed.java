package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * This state represents <em>WaitCloseReaderClosed</em> of the sixml statemachine.
 * 
 */
public class WaitCloseReaderClosed extends DefaultState {
    /** Constant CLASS_NAME stores full name of this class. */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitCloseReaderClosed";

    // --- Constructors ---------------------------------------------------

    /**
     * This constructor creates a new <code>WaitCloseReaderClosed</code> state with the specified context.
     * 
     * @param context the initial context of the <code>WaitCloseReaderClosed</code> state.
     */
    public WaitCloseReaderClosed(AbstractContext context) {
        // The context is handed to the base state unchanged. Every action and condition this state
        // uses goes through getContext(), so this state keeps no per-request data of its own
        // between events.
        super(context);
    }

    // --- Operations -----------------------------------------------------

    /**
     * This operation executes during entering to the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if entering fails.
     */
    @Override
    public void enterState() throws Exception {
        // The base entry logic runs before the flag resets and timer arming below. The pending
        // event and pending cancel flags are cleared first so that nothing left over from an
        // earlier request steers the cancel, responseBusy or responseWrongState branches while the
        // close reader request is outstanding. The request timer is armed last, so it measures
        // only the wait for the terminal's answer. If it expires, the timeout event arms the dead
        // timer and sends a cancel rather than failing at once.
        super.enterState();

        //
        // reset event flags
        //
        getContext().actionClearPendingEvent();

        //
        // reset cancel flags
        //
        getContext().actionClearPendingCancel();

        //
        // arm request timer
        //
        getContext().actionArmTimeoutRequest();
    }

    /**
     * This operation represents the <em>activate</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void activate() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>applicationInformation</em> event in the <code>WaitCloseReaderClosed</code>
     * state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void applicationInformation() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>balance</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void balance() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>cancel</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void cancel() throws Exception {
        // The three branches are tested in order. In the busy branch the flags are cleared and the
        // cancelled-by-ECR error is raised before actionCancel. The state then moves straight to
        // CommandFinishedInClosed without waiting for a reply. When an event is pending, the
        // cancel is recorded with actionSetPendingCancel as well as sent, so that whatever
        // processes the pending event can see it. In every branch actionCancel is called exactly
        // once. Only the busy branch leaves this state. In the other two, the reply to the aborted
        // request still arrives here as a response event.
        if (getContext().conditionIsStateBusy()) {
            //
            // reset event flags
            //
            getContext().actionClearPendingEvent();

            //
            // reset cancel flags
            //
            getContext().actionClearPendingCancel();

            //
            // error: cancelled by ecr
            //
            getContext().actionErrorCancelledByEcr();

            //
            // cancel the outstanding request
            //
            getContext().actionCancel();
            // enter "CommandFinishedInClosed" state
            getContext().setState(new CommandFinishedInClosed(getContext()));
        } else if (getContext().conditionHasPendingEvent()) {
            //
            // save cancel true (pending event)
            //
            getContext().actionSetPendingCancel();

            //
            // cancel - abort request
            //
            getContext().actionCancel();
        } else {
            //
            // cancel - abort request
            //
            getContext().actionCancel();
        }
    }

    /**
     * This operation represents the <em>changeSettings</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void changeSettings() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>commit</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void commit() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>connected</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void connected() throws Exception {
        //
        // do nothing
        //
    }

    /**
     * This operation represents the <em>connect</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void connect() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>counterRequest</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void counterRequest() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>deactivate</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void deactivate() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>disconnect</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void disconnect() throws Exception {
        //
        // send error response to disconnect request
        //
        getContext().actionSendErrorResponseDisconnect();

        //
        // reset event flags
        //
        getContext().actionClearPendingEvent();

        //
        // reset cancel flags
        //
        getContext().actionClearPendingCancel();

        //
        // disconnect
        //
        getContext().actionDisconnect();
        // enter "Disconnected" state
        getContext().setState(new Disconnected(getContext()));
    }

    /**
     * This operation represents the <em>dccRates</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void dccRates() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>hardwareInformation</em> event in the <code>WaitCloseReaderClosed</code>
     * state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void hardwareInformation() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>initTransaction</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void initTransaction() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>initTransactionWithDialog</em> event in the
     * <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void initTransactionWithDialog() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>clientIdentification</em> event in the
     * <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void clientIdentification() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>login</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void login() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>logout</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void logout() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>reboot</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void reboot() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>reconciliation</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void reconciliation() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>receiptRequest</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void receiptRequest() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>reconfig</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void reconfig() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>rollback</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void rollback() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>softwareUpdate</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void softwareUpdate() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>systemInformation</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void systemInformation() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>transaction</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void transaction() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>transactionInfoRequest</em> event in the <code>WaitCloseReaderClosed</code>
     * state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void transactionInfoRequest() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>connectFailed</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void connectFailed() throws Exception {
        //
        // reset event flags
        //
        getContext().actionClearPendingEvent();

        //
        // reset cancel flags
        //
        getContext().actionClearPendingCancel();

        //
        // enter error state
        //
        getContext().setState(new ErrorState(getContext()));
    }

    /**
     * This operation represents the <em>responseRequest</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void responseRequest() throws Exception {
        //
        // clear is recovering after wrong message
        //
        getContext().actionClearRecoveringWrongState();

        //
        // process response
        //
        getContext().actionProcessResponseCloseReader();
        // enter "CommandFinishedInClosed" state
        getContext().setState(new CommandFinishedInClosed(getContext()));
    }

    /**
     * This operation represents the <em>responseError</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void responseError() throws Exception {
        //
        // clear is recovering after wrong message
        //
        getContext().actionClearRecoveringWrongState();

        //
        // reset event flags
        //
        getContext().actionClearPendingEvent();

        //
        // reset cancel flags
        //
        getContext().actionClearPendingCancel();

        //
        // process response
        //
        getContext().actionProcessResponseError();
        // enter "CommandFinishedInClosed" state
        getContext().setState(new CommandFinishedInClosed(getContext()));
    }

    /**
     * This operation represents the <em>responseBusy</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void responseBusy() throws Exception {
        // This branch covers a terminal that answers busy to the close reader request. When no other event is
        // pending and the pending message can be restored, it is restored and the close reader command is marked
        // as pending before the state changes. This lets BusyRetryLoggedIn retry the same request.
        // The last branch treats the busy reply as a final error. It clears the recovery, event
        // and cancel flags before processing the error, then ends in CommandFinishedInClosed.
        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            //
            // restore pending message
            //
            getContext().actionRestorePendingMessage();

            //
            // save pending close reader
            //
            getContext().actionSetPendingCloseReader();
            // enter "BusyRetryLoggedIn" state
            getContext().setState(new BusyRetryLoggedIn(getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            //
            // enter "BusyRetryLoggedIn" state
            //
            getContext().setState(new BusyRetryLoggedIn(getContext()));
        } else {
            //
            // clear is recovering after wrong message
            //
            getContext().actionClearRecoveringWrongState();

            //
            // reset event flags
            //
            getContext().actionClearPendingEvent();

            //
            // reset cancel flags
            //
            getContext().actionClearPendingCancel();

            //
            // process response
            //
            getContext().actionProcessResponseError();
            // enter "CommandFinishedInClosed" state
            getContext().setState(new CommandFinishedInClosed(getContext()));
        }
    }

    /**
     * This operation represents the <em>responseWrongState</em> event in the <code>WaitCloseReaderClosed</code>
     * state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void responseWrongState() throws Exception {
        // The branch order matters. The first test runs only when a wrong-state recovery is
        // already in progress, so a second wrong-state reply during recovery ends the command with
        // an error instead of looping through RecoverWrongState again. With a pending event,
        // recovery starts without marking this command as pending. Otherwise the close reader
        // command is marked as pending so that it can be resent after recovery. When the pending
        // message cannot be restored, there is nothing to resend, and the command ends with an
        // error in CommandFinishedInClosed.
        if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage()) {
            //
            // reset event flags
            //
            getContext().actionClearPendingEvent();

            //
            // reset cancel flags
            //
            getContext().actionClearPendingCancel();

            //
            // clear is recovering after wrong message
            //
            getContext().actionClearRecoveringWrongState();

            //
            // process error response
            //
            getContext().actionProcessResponseError();
            // enter "CommandFinishedInClosed" state
            getContext().setState(new CommandFinishedInClosed(getContext()));
        } else if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage()) {
            //
            // enter "RecoverWrongState" state
            //
            getContext().setState(new RecoverWrongState(getContext()));
        } else if (getContext().conditionCanRestorePendingMessage()) {
            //
            // set pending close reader
            //
            getContext().actionSetPendingCloseReader();

            //
            // enter "RecoverWrongState" state
            //
            getContext().setState(new RecoverWrongState(getContext()));
        } else {
            //
            // reset event flags
            //
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();

            //
            // reset cancel flags
            //
            getContext().actionClearPendingCancel();

            //
            // process error response
            //
            getContext().actionProcessResponseError();
            // enter "CommandFinishedInClosed" state
            getContext().setState(new CommandFinishedInClosed(getContext()));
        }
    }

    /**
     * This operation represents the <em>notificationStatusChanged</em> event in the
     * <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void notificationStatusChanged() throws Exception {
        //
        // process status changed notification
        //
        getContext().actionProcessNotificationStatusChanged();

        //
        // rearm timeout transaction
        //
        getContext().actionRearmTimeoutTransaction();
    }

    /**
     * This operation represents the <em>timeout</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void timeout() throws Exception {
        //
        // arm dead timer
        //
        getContext().actionArmDeadTimer();

        //
        // cancel
        //
        getContext().actionCancel();
    }

    /**
     * This operation represents the <em>keepAliveTimeout</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void keepAliveTimeout() throws Exception {

        // The whole sequence runs inside a try block so that a failure in any step still ends in
        // Disconnected. Otherwise a failed teardown after a lost keep-alive could leave the
        // machine waiting for a reply that cannot arrive. Flags are reset before the
        // connection-lost error is raised, and the connection is torn down afterwards.
        try {
            //
            // reset event flags
            //
            getContext().actionClearPendingEvent();

            //
            // reset cancel flags
            //
            getContext().actionClearPendingCancel();

            //
            // error: connection lost
            //
            getContext().actionErrorConnectionLost();

            //
            // disconnect connection lost
            //
            getContext().actionDisconnectConnectionLost();
            // enter "Disconnected" state
            getContext().setState(new Disconnected(getContext()));

        } catch (Throwable throwable) {
            // Any Throwable is logged and not rethrown. This event therefore never propagates an
            // exception, even though it is declared to throw one.
            logger.log(Level.WARNING, "Exception", throwable);
            // The same transition as on success, so both paths leave this method in the
            // Disconnected state.
            getContext().setState(new Disconnected(getContext()));
        }
    }

    /**
     * This operation represents the <em>deadTimerTimeout</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void deadTimerTimeout() throws Exception {
        //
        // reset event flags
        //
        getContext().actionClearPendingEvent();

        //
        // reset cancel flags
        //
        getContext().actionClearPendingCancel();

        //
        // error: timeout
        //
        getContext().actionErrorTimeout();

        //
        // disconnect connection
        //
        getContext().actionDisconnect();
        // enter "Disconnected" state
        getContext().setState(new Disconnected(getContext()));
    }

    /**
     * This operation represents the <em>closeReader</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void closeReader() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>openReader</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void openReader() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>ejectCard</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void ejectCard() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>openMaintenanceWindow</em> event in the
     * <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void openMaintenanceWindow() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>closeMaintenanceWindow</em> event in the
     * <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void closeMaintenanceWindow() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>activateServiceMenu</em> event in the <code>WaitCloseReaderClosed</code>
     * state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void activateServiceMenu() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>balanceInquiry</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void balanceInquiry() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>openDialogMode</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void openDialogMode() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>closeDialogMode</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void closeDialogMode() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>showSignatureCapture</em> event in the
     * <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void showSignatureCapture() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>showDialog</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void showDialog() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>sendCardCommand</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void sendCardCommand() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>printOnTerminal</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void printOnTerminal() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>loyaltyData</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void loyaltyData() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>startCheckout</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void startCheckout() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>finishCheckout</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void finishCheckout() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>provideLoyaltyBasket</em> event in the
     * <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void provideLoyaltyBasket() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>provideVasResult</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void provideVasResult() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>mobileTopupIssuerInfo</em> event in the
     * <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void mobileTopupIssuerInfo() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>mobileTopup</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void mobileTopup() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>ageCheck</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void ageCheck() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    /**
     * This operation represents the <em>deviceMaintenance</em> event in the <code>WaitCloseReaderClosed</code> state.
     * 
     * @throws Exception if processing fails.
     */
    @Override
    public void deviceMaintenance() throws Exception {
        //
        // error: request in progress
        //
        getContext().actionErrorRequestInProgress();
    }

    // --- Inner classes --------------------------------------------------

    public static class Factory implements SixmlStateFactories.Factory {

        /**
         * This factory lets SixmlStateFactories create this state by type.
         */
        @Override
        public AbstractState createState(AbstractContext context) {
            // Each call creates a new state instance bound to the given context. No instance is
            // shared between contexts.
            return new WaitCloseReaderClosed(context);
        }

    }
}
