package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * State held while a start checkout request is outstanding. It mirrors WaitSoftwareUpdate with
 * three differences: entry arms the long request timeout, the response is processed as a start
 * checkout, and finished commands land in CommandFinishedInOpen, with busy retries going to
 * BusyRetryOpen.
 */
public class WaitStartCheckout extends DefaultState
{
    /**
     * Fully qualified class name kept as a constant. It must match the real package and class
     * name.
     */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.WaitStartCheckout";
    /**
     * Builds this state from a context so a state can be created through SixmlStateFactories.
     */
    public static class Factory implements SixmlStateFactories.Factory
    {
        /**
         * Each call returns a new instance for the given context.
         */
        @Override
        public AbstractState createState( AbstractContext context )
        {
            // The new state is bound only to the context passed in.
            return new WaitStartCheckout( context );
        }
    }

    /**
     * Construction only stores the context. Timers are armed in enterState.
     */
    public WaitStartCheckout( AbstractContext context )
    {
        // The superclass keeps the context used by every handler.
        super( context );
    }

    /**
     * Runs on entry. It clears the pending event and pending cancel, then arms the long request
     * timeout instead of the ordinary one used by WaitSoftwareUpdate.
     */
    @Override
    public void enterState() throws Exception
    {
        // The inherited entry work runs before the local clearing and arming.
        super.enterState();

        // --$'ecr clear pending event'
        getContext().actionClearPendingEvent();

        // --$'ecr clear pending cancel'
        getContext().actionClearPendingCancel();

        // --$'ecr arm timeout long request'
        getContext().actionArmTimeoutLongRequest();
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
    public void ageCheck() throws Exception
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
    public void deviceMaintenance() throws Exception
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
        // Wrapped so that any failure during the connection-lost handling still ends in
        // Disconnected.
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
            // Throwable is caught and only logged, so the keepalive timeout never propagates a
            // failure.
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

        // -$'ecr process responseStartCheckout'
        getContext().actionProcessResponseStartCheckout();

        // -$'context.setState( new CommandFinishedInOpen( getContext() ) )'
        getContext().setState( new CommandFinishedInOpen( getContext() ) );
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

        // -$'context.setState( new CommandFinishedInOpen( getContext() ) )'
        getContext().setState( new CommandFinishedInOpen( getContext() ) );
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

            // -$'ecr set pending startCheckout'
            getContext().actionSetPendingStartCheckout();

            // -$'context.setState( new BusyRetryOpen( getContext() ) )'
            getContext().setState( new BusyRetryOpen( getContext() ) );
            // Return once the pending message is restored and the start checkout is marked pending
            // for the retry in BusyRetryOpen.
            return;
        }

        // -[else if canRestore]
        if (getContext().conditionCanRestorePendingMessage())
        {
            // -$'context.setState( new BusyRetryOpen( getContext() ) )'
            getContext().setState( new BusyRetryOpen( getContext() ) );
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

        // -$'context.setState( new CommandFinishedInOpen( getContext() ) )'
        getContext().setState( new CommandFinishedInOpen( getContext() ) );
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

            // -$'context.setState( new CommandFinishedInOpen( getContext() ) )'
            getContext().setState( new CommandFinishedInOpen( getContext() ) );
            // A wrong-state answer received while already recovering ends the command with an
            // error in CommandFinishedInOpen, rather than recovering again.
            return;
        }

        // -[else if hasPendingEvent && canRestore]
        if (getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage())
        {
            // -$'context.setState( new RecoverWrongState( getContext() ) )'
            getContext().setState( new RecoverWrongState( getContext() ) );
            // With an event pending, recovery starts without setting the pending start checkout
            // again.
            return;
        }

        // -[else if canRestore]
        if (getContext().conditionCanRestorePendingMessage())
        {
            // -$'ecr set pending startCheckout'
            getContext().actionSetPendingStartCheckout();

            // -$'context.setState( new RecoverWrongState( getContext() ) )'
            getContext().setState( new RecoverWrongState( getContext() ) );
            // Return after marking the start checkout as pending, so RecoverWrongState can resend
            // it.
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

        // -$'context.setState( new CommandFinishedInOpen( getContext() ) )'
        getContext().setState( new CommandFinishedInOpen( getContext() ) );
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

            // -$'context.setState( new CommandFinishedInOpen( getContext() ) )'
            getContext().setState( new CommandFinishedInOpen( getContext() ) );
            // The terminal reported busy. The command ends at once with a cancelled-by-ECR error,
            // after the pending flags are cleared.
            return;
        }

        // -[else if hasPendingEvent]
        if (getContext().conditionHasPendingEvent())
        {
            // -$'ecr set pending cancel'
            getContext().actionSetPendingCancel();

            // -$'ecr cancel'
            getContext().actionCancel();
            // An event is still outstanding, so the cancel is recorded as pending and sent. The
            // state stays here until the response arrives.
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
