package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * State held while a software update request is outstanding on the terminal. Every other request
 * is answered with a request-in-progress error and the state stays put. A response, a disconnect,
 * a lost connection or an expired dead timer moves the machine on. Finished commands land in
 * CommandFinishedInClosed.
 */
public class WaitSoftwareUpdate extends DefaultState
{
    /**
     * Fully qualified class name kept as a constant. It must stay equal to the real package and
     * class name if this class is moved or renamed.
     */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitSoftwareUpdate";
    /**
     * Builds this state from a context so a state can be created through SixmlStateFactories
     * without calling the constructor directly.
     */
    public static class Factory implements SixmlStateFactories.Factory
    {
        /**
         * Each call returns a new instance bound to the given context. No state object is shared
         * between contexts.
         */
        @Override
        public AbstractState createState( AbstractContext context )
        {
            // The state keeps only the context it is given. Which context drives the machine is
            // decided by the caller.
            return new WaitSoftwareUpdate( context );
        }
    }

    /**
     * Construction only stores the context. Timers and pending flags are set up later in
     * enterState, when the machine actually switches to this state.
     */
    public WaitSoftwareUpdate( AbstractContext context )
    {
        // The superclass keeps the context that every handler reaches through getContext.
        super( context );
    }

    /**
     * Runs on entry. It clears the pending event and pending cancel, then arms the ordinary
     * request timeout. The cancel on timeout and the dead timer both depend on this timeout being
     * armed.
     */
    @Override
    public void enterState() throws Exception
    {
        // The inherited entry work runs first, so the local clearing and arming are not
        // overwritten by it.
        super.enterState();

        // --$'ecr clear pending event'
        getContext().actionClearPendingEvent();

        // --$'ecr clear pending cancel'
        getContext().actionClearPendingCancel();

        // --$'ecr arm timeout request'
        getContext().actionArmTimeoutRequest();
    }


    //
    // --[ same branches ][
    //

    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void activate() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void applicationInformation() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void balance() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void changeSettings() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void clientIdentification() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void closeDialogMode() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void closeMaintenanceWindow() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void closeReader() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void commit() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void connect() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void counterRequest() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void deactivate() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void dccRates() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void ejectCard() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void hardwareInformation() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void initTransaction() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void initTransactionWithDialog() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void login() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void logout() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void openDialogMode() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void openMaintenanceWindow() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void openReader() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void printOnTerminal() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void reboot() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void reconciliation() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void receiptRequest() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void reconfig() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void rollback() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void sendCardCommand() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void showDialog() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void showSignatureCapture() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void systemInformation() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void transaction() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void transactionInfoRequest() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void softwareUpdate() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void loyaltyData() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void startCheckout() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void finishCheckout() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void provideLoyaltyBasket() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void provideVasResult() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void mobileTopupIssuerInfo() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void mobileTopup() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void ageCheck() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }


    /**
     * @branch 'ecr_error request in progress'
     */

    @Override
    public void deviceMaintenance() throws Exception
    {
        // -$'ecr error request in progress'
        getContext().actionErrorRequestInProgress();

    }

    //
    // --[ End same branches ]]
    //


    //
    // --[ connection branches ]
    //

    /**
     * @branch 'ecr_connection connected'
     */

    @Override
    public void connected() throws Exception
    {
    }


    /**
     * @branch 'ecr_connection connect failed'
     */

    @Override
    public void connectFailed() throws Exception
    {
        // -$'ecr clear pending event'
        getContext().actionClearPendingEvent();

        // -$'ecr clear pending cancel'
        getContext().actionClearPendingCancel();

        // -$'context.setState( new ErrorState( getContext() ) )'
        getContext().setState( new ErrorState( getContext() ) );
    }


    /**
     * @branch 'ecr_connection keepalive timeout'
     */

    @Override
    public void keepAliveTimeout() throws Exception
    {
        // Every step of the connection-lost handling is wrapped here. A failure in any one of them
        // must still leave the machine in Disconnected, instead of stuck waiting for a response
        // that cannot arrive.
        try
        {
            // -$'ecr clear pending event'
            getContext().actionClearPendingEvent();

            // -$'ecr clear pending cancel'
            getContext().actionClearPendingCancel();

            // -$'ecr error connection lost'
            getContext().actionErrorConnectionLost();

            // -$'ecr disconnect due to connection lost'
            getContext().actionDisconnectConnectionLost();

            // -$'context.setState( new Disconnected( getContext() ) )'
            getContext().setState( new Disconnected( getContext() ) );
        }
        catch (Throwable ex)
        {
            // Throwable is caught, so errors as well as exceptions are only logged. The handler
            // therefore never propagates a failure out of the keepalive timeout.
            logger.log( Level.WARNING, "Exception", ex );
            // on errors target state is disconnected
            getContext().setState( new Disconnected( getContext() ) );
        }
    }

    //
    // --[ End connection branches ]]
    //


    //
    // --[ msg_004_responseRequest branches ]]
    //

    /**
     * @branch 'ecr_responseRequest'
     */

    @Override
    public void responseRequest() throws Exception
    {
        // -$'ecr clear recovering wrong state'
        getContext().actionClearRecoveringWrongState();

        // -$'ecr process responseSoftwareUpdate'
        getContext().actionProcessResponseSoftwareUpdate();

        // -$'context.setState( new CommandFinishedInClosed( getContext() ) )'
        getContext().setState( new CommandFinishedInClosed( getContext() ) );
    }


    /**
     * @branch 'ecr_responseError'
     */

    @Override
    public void responseError() throws Exception
    {
        // -$'ecr clear recovering wrong state'
        getContext().actionClearRecoveringWrongState();

        // -$'ecr clear pending event'
        getContext().actionClearPendingEvent();

        // -$'ecr clear pending cancel'
        getContext().actionClearPendingCancel();

        // -$'ecr process responseError'
        getContext().actionProcessResponseError();

        // -$'context.setState( new CommandFinishedInClosed( getContext() ) )'
        getContext().setState( new CommandFinishedInClosed( getContext() ) );
    }


    /**
     * @branch 'ecr_responseBusy'
     */

    @Override
    public void responseBusy() throws Exception
    {
        // -[if canRestore[open]]
        if (!getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage())
        {
            // -$'ecr restore pending message'
            getContext().actionRestorePendingMessage();

            // -$'ecr set pending softwareUpdate'
            getContext().actionSetPendingSoftwareUpdate();

            // -$'context.setState( new BusyRetryLoggedIn( getContext() ) )'
            getContext().setState( new BusyRetryLoggedIn( getContext() ) );
            // Return so the later branches are not evaluated once the pending message has been
            // restored. The pending software update is marked for the retry, and the machine moves
            // to BusyRetryLoggedIn.
            return;
        }

        // -[else if canRestore]
        if (getContext().conditionCanRestorePendingMessage())
        {
            // -$'context.setState( new BusyRetryLoggedIn( getContext() ) )'
            getContext().setState( new BusyRetryLoggedIn( getContext() ) );
            return;
        }

        // -[else]
        // -$'ecr clear recovering wrong state'
        getContext().actionClearRecoveringWrongState();

        // -$'ecr clear pending event'
        getContext().actionClearPendingEvent();

        // -$'ecr clear pending cancel'
        getContext().actionClearPendingCancel();

        // -$'ecr process responseError'
        getContext().actionProcessResponseError();

        // -$'context.setState( new CommandFinishedInClosed( getContext() ) )'
        getContext().setState( new CommandFinishedInClosed( getContext() ) );
    }


    /**
     * @branch 'ecr_responseWrongState'
     */

    @Override
    public void responseWrongState() throws Exception
    {
        // -[if isRecoveringWrongState && canRestore]
        if (getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage())
        {
            // -$'ecr clear pending event'
            getContext().actionClearPendingEvent();

            // -$'ecr clear pending cancel'
            getContext().actionClearPendingCancel();

            // -$'ecr clear recovering wrong state'
            getContext().actionClearRecoveringWrongState();

            // -$'ecr process responseError'
            getContext().actionProcessResponseError();

            // -$'context.setState( new CommandFinishedInClosed( getContext() ) )'
            getContext().setState( new CommandFinishedInClosed( getContext() ) );
            // A wrong-state answer received while already recovering ends the command with an
            // error, rather than starting a second recovery.
            return;
        }

        // -[else if hasPendingEvent && canRestore]
        if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage())
        {
            // -$'context.setState( new RecoverWrongState( getContext() ) )'
            getContext().setState( new RecoverWrongState( getContext() ) );
            // With an event already pending, the recovery starts without setting the pending
            // software update again. Only the next branch sets that flag before entering
            // RecoverWrongState.
            return;
        }

        // -[else if canRestore]
        if (getContext().conditionCanRestorePendingMessage())
        {
            // -$'ecr set pending softwareUpdate'
            getContext().actionSetPendingSoftwareUpdate();

            // -$'context.setState( new RecoverWrongState( getContext() ) )'
            getContext().setState( new RecoverWrongState( getContext() ) );
            // Return after marking the software update as pending. RecoverWrongState then has the
            // request to resend, and the error fallback below is skipped.
            return;
        }

        // -[else]
        // -$'ecr clear recovering wrong state'
        getContext().actionClearRecoveringWrongState();

        // -$'ecr clear pending event'
        getContext().actionClearPendingEvent();

        // -$'ecr clear pending cancel'
        getContext().actionClearPendingCancel();

        // -$'ecr process responseError'
        getContext().actionProcessResponseError();

        // -$'context.setState( new CommandFinishedInClosed( getContext() ) )'
        getContext().setState( new CommandFinishedInClosed( getContext() ) );
    }

    //
    // --[ End msg_004_responseRequest branches ]]
    //


    //
    // --[ msg_005_notificationRequest branches ]]
    //

    /**
     * @branch 'ecr_notificationStatusChanged request in progress'
     */

    @Override
    public void notificationStatusChanged() throws Exception
    {
        // -$'ecr process notificationStatusChanged'
        getContext().actionProcessNotificationStatusChanged();

        // -$'ecr rearm timeout transaction'
        getContext().actionRearmTimeoutTransaction();

    }

    //
    // --[ End msg_005_notificationRequest branches ]]
    //


    //
    // --[ timeout branches ]
    //

    /**
     * @branch 'ecr_timeout'
     */

    @Override
    public void timeout() throws Exception
    {
        // -$'ecr arm dead timer'
        getContext().actionArmDeadTimer();

        // -$'ecr cancel'
        getContext().actionCancel();

    }


    /**
     * @branch 'ecr_dead timer timeout'
     */

    @Override
    public void deadTimerTimeout() throws Exception
    {
        // -$'ecr clear pending event'
        getContext().actionClearPendingEvent();

        // -$'ecr clear pending cancel'
        getContext().actionClearPendingCancel();

        // -$'ecr error timeout'
        getContext().actionErrorTimeout();

        // -$'ecr disconnect'
        getContext().actionDisconnect();

        // -$'context.setState( new Disconnected( getContext() ) )'
        getContext().setState( new Disconnected( getContext() ) );
    }

    //
    // --[ End timeout branches ]]
    //


    //
    // --[ cancelling requests branches ]
    //

    /**
     * @branch 'ecr_cancel'
     */

    @Override
    public void cancel() throws Exception
    {
        // -[if isStateBusy]
        if (getContext().conditionIsStateBusy())
        {
            // -$'ecr clear pending event'
            getContext().actionClearPendingEvent();

            // -$'ecr clear pending cancel'
            getContext().actionClearPendingCancel();

            // -$'ecr error cancelled by ecr'
            getContext().actionErrorCancelledByEcr();

            // -$'ecr cancel'
            getContext().actionCancel();

            // -$'context.setState( new CommandFinishedInClosed( getContext() ) )'
            getContext().setState( new CommandFinishedInClosed( getContext() ) );
            // The terminal reported busy. The command ends at once with a cancelled-by-ECR error,
            // and the pending flags are cleared first so they do not leak into the next command.
            return;
        }

        // -[else if hasPendingEvent]
        if (getContext().conditionHasPendingEvent())
        {
            // -$'ecr set pending cancel'
            getContext().actionSetPendingCancel();

            // -$'ecr cancel'
            getContext().actionCancel();
            // An event is still outstanding, so the cancel is only recorded as pending and sent.
            // The state stays here until the response arrives.
            return;
        }

        // -[else]
        // -$'ecr cancel'
        getContext().actionCancel();
    }

    //
    // --[ End cancelling requests branches ]]
    //


    //
    // --[ ecr_requests_disconnect branches ]
    //

    /**
     * @branch 'ecr_disconnect'
     */

    @Override
    public void disconnect() throws Exception
    {
        // -$'ecr send errorResponse disconnect'
        getContext().actionSendErrorResponseDisconnect();

        // -$'ecr clear pending event'
        getContext().actionClearPendingEvent();

        // -$'ecr clear pending cancel'
        getContext().actionClearPendingCancel();

        // -$'ecr disconnect'
        getContext().actionDisconnect();

        // -$'context.setState( new Disconnected( getContext() ) )'
        getContext().setState( new Disconnected( getContext() ) );
    }

    //
    // --[ End ecr_requests_disconnect branches ]]
    //

}
