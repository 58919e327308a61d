/*
 * Handles the events that arrive while a logout request is outstanding. It is one state object
 * among several, and they all share a context that holds the pending-event, pending-cancel and
 * recovering-wrong-state flags and runs every action. On entry it either ends the logout at once
 * because a cancel is already pending, or arms the request timeout and waits for the terminal's
 * reply. Nearly all client requests are refused with a request-in-progress error and leave the
 * state as it is. The reply, the timers or a connection event decide the next state, which is
 * installed by passing a newly built state object to the context's setState. When auto-disconnect
 * is enabled, a reply also drops the connection.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * Overrides only the events that matter while logging out. Any event method not overridden here
 * keeps the behavior it inherits from DefaultState.
 */
public class LoggingOut extends DefaultState {

    /**
     * Fully qualified name kept as a literal. It is not derived from the class itself, so moving
     * or renaming the class leaves this string unchanged.
     */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.LoggingOut";

    /**
     * Only hands the shared context to DefaultState. No action runs until enterState or an event
     * method is called.
     */
    public LoggingOut(AbstractContext context) {
        super(context);
    }

    /**
     * Runs DefaultState's entry work first, then reads the context flags. A pending cancel wins:
     * both pending flags are cleared, the cancelled-by-ECR error is reported and the state becomes
     * LoggedOut. Otherwise, when a logout is pending, both pending flags are cleared and the
     * request timeout is armed inside the branch. Every path that does not cancel reaches the
     * arming call after the branch, whether or not a logout was pending.
     */
    @Override
    public void enterState() throws Exception {
        super.enterState();
        /* LOGGING_OUT@/ENTRY_ACTION -> LOGGING_OUT */
        if ( getContext().conditionHasPendingCancel() ) {
            /* LOGGING_OUT@/CLEAR_PENDING_CANCEL -> LOGGED_OUT */
            getContext().actionClearPendingCancel();
            /* LOGGING_OUT@/CLEAR_PENDING_EVENT -> LOGGED_OUT */
            getContext().actionClearPendingEvent();
            /* LOGGING_OUT@/ERROR_CANCELLED_BY_ECR -> LOGGED_OUT */
            getContext().actionErrorCancelledByEcr();
            /* LOGGING_OUT -> LOGGED_OUT */
            getContext().setState(new LoggedOut(getContext()));
            // The return matters. Without it, execution would fall through and arm the request
            // timeout after the machine has already been handed to LoggedOut.
            return;
        }
        else {
            /* LOGGING_OUT -> LOGGING_OUT */
            if ( getContext().conditionHasPendingLogout() ) {
                /* LOGGING_OUT@/CLEAR_PENDING_EVENT -> LOGGING_OUT */
                getContext().actionClearPendingEvent();
                /* LOGGING_OUT@/CLEAR_PENDING_CANCEL -> LOGGING_OUT */
                getContext().actionClearPendingCancel();
                /* LOGGING_OUT@/ARM_TIMEOUT_REQUEST -> LOGGING_OUT */
                getContext().actionArmTimeoutRequest();
            }
        }
        /* LOGGING_OUT@/ARM_TIMEOUT_REQUEST -> LOGGING_OUT */
        getContext().actionArmTimeoutRequest();
    }

    /**
     * Activation is refused with a request-in-progress error and no transition is made. The same
     * one-line refusal is used below for most client requests in this state.
     */
    @Override
    public void activate() throws Exception {
        /* LOGGING_OUT@ACTIVATE/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void applicationInformation() throws Exception {
        /* LOGGING_OUT@APPLICATION_INFORMATION/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void balance() throws Exception {
        /* LOGGING_OUT@BALANCE/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    /**
     * Both branches call actionCancel. The difference is that a pending event first gets the
     * pending-cancel flag set, so the cancel is recorded alongside that event. The state does not
     * change here: the outcome still comes from the terminal's reply, the timeout or a disconnect.
     */
    @Override
    public void cancel() throws Exception {
        /* LOGGING_OUT@CANCEL -> LOGGING_OUT */
        if ( getContext().conditionHasPendingEvent() ) {
            /* LOGGING_OUT@CANCEL/SET_PENDING_CANCEL -> LOGGING_OUT */
            getContext().actionSetPendingCancel();
            /* LOGGING_OUT@CANCEL/CANCEL -> LOGGING_OUT */
            getContext().actionCancel();
        }
        else {
            /* LOGGING_OUT@CANCEL/CANCEL -> LOGGING_OUT */
            getContext().actionCancel();
        }
    }

    @Override
    public void changeSettings() throws Exception {
        /* LOGGING_OUT@CHANGE_SETTINGS/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void commit() throws Exception {
        /* LOGGING_OUT@COMMIT/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    /**
     * A connect request is refused like any other request while the logout is running, and the
     * state stays LoggingOut.
     */
    @Override
    public void connect() throws Exception {
        /* LOGGING_OUT@CONNECT/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void counterRequest() throws Exception {
        /* LOGGING_OUT@COUNTER_REQUEST/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void deactivate() throws Exception {
        /* LOGGING_OUT@DEACTIVATE/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    /**
     * The steps run in a fixed order. The disconnect error response is sent first, then both
     * pending flags are cleared and the connection is dropped, and the move to Disconnected comes
     * last. There is no catch, so if any action throws, the exception reaches the caller and the
     * state is left as LoggingOut.
     */
    @Override
    public void disconnect() throws Exception {
        /* LOGGING_OUT@DISCONNECT/SEND_ERROR_RESPONSE_DISCONNECT -> LOGGING_OUT */
        getContext().actionSendErrorResponseDisconnect();
        /* LOGGING_OUT@DISCONNECT/CLEAR_PENDING_EVENT -> DISCONNECTED */
        getContext().actionClearPendingEvent();
        /* LOGGING_OUT@DISCONNECT/CLEAR_PENDING_CANCEL -> DISCONNECTED */
        getContext().actionClearPendingCancel();
        /* LOGGING_OUT@DISCONNECT/DISCONNECT -> DISCONNECTED */
        getContext().actionDisconnect();
        /* LOGGING_OUT@DISCONNECT/ -> DISCONNECTED */
        getContext().setState(new Disconnected(getContext()));
    }

    @Override
    public void dccRates() throws Exception {
        /* LOGGING_OUT@DCC_RATES/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void hardwareInformation() throws Exception {
        /* LOGGING_OUT@HARDWARE_INFORMATION/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void initTransaction() throws Exception {
        /* LOGGING_OUT@INIT_TRANSACTION/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void initTransactionWithDialog() throws Exception {
        /* LOGGING_OUT@INIT_TRANSACTION_WITH_DIALOG/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void clientIdentification() throws Exception {
        /* LOGGING_OUT@CLIENT_IDENTIFICATION/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    /**
     * A login that arrives during logout is refused with the request-in-progress error. It is not
     * queued.
     */
    @Override
    public void login() throws Exception {
        /* LOGGING_OUT@LOGIN/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    /**
     * A second logout is refused in the same way, so only one logout request can be outstanding at
     * a time.
     */
    @Override
    public void logout() throws Exception {
        /* LOGGING_OUT@LOGOUT/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void reboot() throws Exception {
        /* LOGGING_OUT@REBOOT/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void reconciliation() throws Exception {
        /* LOGGING_OUT@RECONCILIATION/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void receiptRequest() throws Exception {
        /* LOGGING_OUT@RECEIPT_REQUEST/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void reconfig() throws Exception {
        /* LOGGING_OUT@RECONFIG/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void rollback() throws Exception {
        /* LOGGING_OUT@ROLLBACK/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void softwareUpdate() throws Exception {
        /* LOGGING_OUT@SOFTWARE_UPDATE/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void systemInformation() throws Exception {
        /* LOGGING_OUT@SYSTEM_INFORMATION/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void transaction() throws Exception {
        /* LOGGING_OUT@TRANSACTION/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void transactionInfoRequest() throws Exception {
        /* LOGGING_OUT@TRANSACTION_INFO_REQUEST/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    /**
     * A failed connection ends the logout in ErrorState. Both pending flags are cleared first, and
     * no error is reported by this handler itself.
     */
    @Override
    public void connectFailed() throws Exception {
        /* LOGGING_OUT@CONNECT_FAILED/CLEAR_PENDING_EVENT -> ERROR */
        getContext().actionClearPendingEvent();
        /* LOGGING_OUT@CONNECT_FAILED/CLEAR_PENDING_CANCEL -> ERROR */
        getContext().actionClearPendingCancel();
        /* LOGGING_OUT@CONNECT_FAILED/ -> ERROR */
        getContext().setState(new ErrorState(getContext()));
    }

    /**
     * The terminal accepted the logout. With auto-disconnect, the recovering flag is cleared, the
     * logout response is processed and the connection is dropped, which ends in Disconnected. If
     * any of those three actions throws, the machine goes to LoggedOut instead. Without
     * auto-disconnect, the first two actions run outside any try and the state becomes LoggedOut.
     * An exception on that path reaches the caller and leaves the state unchanged.
     */
    @Override
    public void responseRequest() throws Exception {
        /* LOGGING_OUT@RESPONSE_REQUEST -> LOGGING_OUT */
        if ( getContext().conditionIsEnabledAutoDisconnect() ) {
            try {
                /* LOGGING_OUT@RESPONSE_REQUEST/CLEAR_RECOVERING_WRONG_STATE -> LOGGING_OUT */
                getContext().actionClearRecoveringWrongState();
                /* LOGGING_OUT@RESPONSE_REQUEST/PROCESS_RESPONSE_LOGOUT -> LOGGING_OUT */
                getContext().actionProcessResponseLogout();
                /* LOGGING_OUT@RESPONSE_REQUEST/DISCONNECT -> LOGGING_OUT */
                getContext().actionDisconnect();
            } catch ( Throwable pThrowable ) {
                // Throwable is caught, so errors as well as exceptions are logged and end in
                // LoggedOut. The return skips the move to Disconnected below, which would
                // otherwise overwrite LoggedOut.
                logger.log(Level.WARNING, "Exception", pThrowable);
                /* LOGGING_OUT@RESPONSE_REQUEST/ -> LOGGED_OUT */
                getContext().setState(new LoggedOut(getContext()));
                return;
            }
            /* LOGGING_OUT@RESPONSE_REQUEST/ -> DISCONNECTED */
            getContext().setState(new Disconnected(getContext()));
        }
        else {
            /* LOGGING_OUT@RESPONSE_REQUEST/CLEAR_RECOVERING_WRONG_STATE -> LOGGED_OUT */
            getContext().actionClearRecoveringWrongState();
            /* LOGGING_OUT@RESPONSE_REQUEST/PROCESS_RESPONSE_LOGOUT -> LOGGED_OUT */
            getContext().actionProcessResponseLogout();
            /* LOGGING_OUT@RESPONSE_REQUEST/ -> LOGGED_OUT */
            getContext().setState(new LoggedOut(getContext()));
        }
    }

    /**
     * The terminal rejected the logout. With auto-disconnect, both pending flags are cleared, the
     * error is processed and the connection is dropped, ending in Disconnected, or in LoggedOut if
     * a step throws. Without auto-disconnect, the session is treated as still logged in: the
     * recovering flag and both pending flags are cleared, the error is processed and the state
     * becomes LoggedIn.
     */
    @Override
    public void responseError() throws Exception {
        /* LOGGING_OUT@RESPONSE_ERROR -> LOGGING_OUT */
        if ( getContext().conditionIsEnabledAutoDisconnect() ) {
            try {
                /* LOGGING_OUT@RESPONSE_ERROR/CLEAR_PENDING_EVENT -> LOGGING_OUT */
                getContext().actionClearPendingEvent();
                /* LOGGING_OUT@RESPONSE_ERROR/CLEAR_PENDING_CANCEL -> LOGGING_OUT */
                getContext().actionClearPendingCancel();
                /* LOGGING_OUT@RESPONSE_ERROR/PROCESS_RESPONSE_ERROR -> DISCONNECTED */
                getContext().actionProcessResponseError();
                /* LOGGING_OUT@RESPONSE_ERROR/DISCONNECT -> DISCONNECTED */
                getContext().actionDisconnect();
            } catch ( Throwable pThrowable ) {
                // Same fallback as in responseRequest: log the failure, go to LoggedOut and return
                // before the Disconnected transition can run.
                logger.log(Level.WARNING, "Exception", pThrowable);
                /* LOGGING_OUT@RESPONSE_ERROR/ -> LOGGED_OUT */
                getContext().setState(new LoggedOut(getContext()));
                return;
            }
            /* LOGGING_OUT@RESPONSE_ERROR/ -> DISCONNECTED */
            getContext().setState(new Disconnected(getContext()));
        }
        else {
            /* LOGGING_OUT@RESPONSE_ERROR/CLEAR_RECOVERING_WRONG_STATE -> LOGGED_IN */
            getContext().actionClearRecoveringWrongState();
            /* LOGGING_OUT@RESPONSE_ERROR/CLEAR_PENDING_EVENT -> LOGGED_IN */
            getContext().actionClearPendingEvent();
            /* LOGGING_OUT@RESPONSE_ERROR/CLEAR_PENDING_CANCEL -> LOGGED_IN */
            getContext().actionClearPendingCancel();
            /* LOGGING_OUT@RESPONSE_ERROR/PROCESS_RESPONSE_ERROR -> LOGGED_IN */
            getContext().actionProcessResponseError();
            /*  LOGGING_OUT@RESPONSE_ERROR/ -> LOGGED_IN */
            getContext().setState(new LoggedIn(getContext()));
        }
    }

    /**
     * Takes the same steps to the same target states as responseError. A busy reply is not retried
     * while logging out; it is processed as an error response.
     */
    @Override
    public void responseBusy() throws Exception {
        /* LOGGING_OUT@RESPONSE_BUSY -> LOGGING_OUT */
        if ( getContext().conditionIsEnabledAutoDisconnect() ) {
            try {
                /* LOGGING_OUT@RESPONSE_BUSY/CLEAR_PENDING_EVENT -> LOGGING_OUT */
                getContext().actionClearPendingEvent();
                /* LOGGING_OUT@RESPONSE_BUSY/CLEAR_PENDING_CANCEL -> LOGGING_OUT */
                getContext().actionClearPendingCancel();
                /* LOGGING_OUT@RESPONSE_BUSY/PROCESS_RESPONSE_ERROR -> LOGGING_OUT */
                getContext().actionProcessResponseError();
                /* LOGGING_OUT@RESPONSE_BUSY/DISCONNECT -> LOGGING_OUT */
                getContext().actionDisconnect();
            } catch ( Throwable pThrowable ) {
                logger.log(Level.WARNING, "Exception", pThrowable);
                /* LOGGING_OUT@RESPONSE_BUSY/ -> LOGGED_OUT */
                getContext().setState(new LoggedOut(getContext()));
                return;
            }
            /* LOGGING_OUT@RESPONSE_BUSY/ -> DISCONNECTED */
            getContext().setState(new Disconnected(getContext()));
        }
        else {
            /* LOGGING_OUT@RESPONSE_BUSY/CLEAR_RECOVERING_WRONG_STATE -> LOGGED_IN */
            getContext().actionClearRecoveringWrongState();
            /* LOGGING_OUT@RESPONSE_BUSY/CLEAR_PENDING_EVENT -> LOGGED_IN */
            getContext().actionClearPendingEvent();
            /* LOGGING_OUT@RESPONSE_BUSY/CLEAR_PENDING_CANCEL -> LOGGED_IN */
            getContext().actionClearPendingCancel();
            /* LOGGING_OUT@RESPONSE_BUSY/PROCESS_RESPONSE_ERROR -> LOGGED_IN */
            getContext().actionProcessResponseError();
            /* LOGGING_OUT@RESPONSE_BUSY/ -> LOGGED_IN */
            getContext().setState(new LoggedIn(getContext()));
        }
    }

    /**
     * Chooses a target from three context conditions: recovering, pending event and can-restore.
     * When can-restore is false, every path clears the flags, processes the error and lands in
     * LoggedIn. When it is true, a recovery already in progress also ends in LoggedIn, so a
     * repeated wrong-state reply does not start recovery again. Otherwise the machine enters
     * RecoverWrongState. For example, recovering=false, pendingEvent=false, canRestore=true runs
     * actionSetPendingLogout and then enters RecoverWrongState. Any later entry into LoggingOut
     * then sees that pending logout in enterState. With pendingEvent=true, the existing event is
     * kept and no logout is marked.
     */
    @Override
    public void responseWrongState() throws Exception {
        /* LOGGING_OUT@RESPONSE_WRONG_STATE -> LOGGING_OUT */
        if ( getContext().conditionIsRecoveringWrongState() && getContext().conditionCanRestorePendingMessage() ) {
            /* LOGGING_OUT@RESPONSE_WRONG_STATE/CLEAR_PENDING_EVENT -> LOGGED_IN */
            getContext().actionClearPendingEvent();
            /* LOGGING_OUT@RESPONSE_WRONG_STATE/CLEAR_PENDING_CANCEL -> LOGGED_IN */
            getContext().actionClearPendingCancel();
            /* LOGGING_OUT@RESPONSE_WRONG_STATE/CLEAR_RECOVERING_WRONG_STATE -> LOGGED_IN */
            getContext().actionClearRecoveringWrongState();
            /* LOGGING_OUT@RESPONSE_WRONG_STATE/PROCESS_RESPONSE_ERROR -> LOGGED_IN */
            getContext().actionProcessResponseError();
            /* LOGGING_OUT@RESPONSE_WRONG_STATE/ -> LOGGED_IN */
            getContext().setState(new LoggedIn(getContext()));
        }
        else {
            /* LOGGING_OUT@RESPONSE_WRONG_STATE -> LOGGING_OUT */
            if ( getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage() ) {
                /* LOGGING_OUT@RESPONSE_WRONG_STATE/ -> RECOVER_WRONG_STATE */
                getContext().setState(new RecoverWrongState(getContext()));
            }
            else {
                /* LOGGING_OUT@RESPONSE_WRONG_STATE -> LOGGING_OUT */
                if ( getContext().conditionCanRestorePendingMessage() ) {
                    /* LOGGING_OUT@RESPONSE_WRONG_STATE/SET_PENDING_LOGOUT -> LOGGING_OUT */
                    getContext().actionSetPendingLogout();
                    /* LOGGING_OUT@RESPONSE_WRONG_STATE/ -> RECOVER_WRONG_STATE */
                    getContext().setState(new RecoverWrongState(getContext()));
                }
                else {
                    /* LOGGING_OUT@RESPONSE_WRONG_STATE/CLEAR_RECOVERING_WRONG_STATE -> LOGGED_IN */
                    getContext().actionClearRecoveringWrongState();
                    /* LOGGING_OUT@RESPONSE_WRONG_STATE/CLEAR_PENDING_EVENT -> LOGGED_IN */
                    getContext().actionClearPendingEvent();
                    /* LOGGING_OUT@RESPONSE_WRONG_STATE/CLEAR_PENDING_CANCEL -> LOGGED_IN */
                    getContext().actionClearPendingCancel();
                    /* LOGGING_OUT@RESPONSE_WRONG_STATE/PROCESS_RESPONSE_ERROR -> LOGGED_IN */
                    getContext().actionProcessResponseError();
                    /* LOGGING_OUT@RESPONSE_WRONG_STATE/ -> LOGGED_IN */
                    getContext().setState(new LoggedIn(getContext()));
                }
            }
        }
    }

    /**
     * A status notification keeps the state. It is processed, and then the transaction timeout is
     * re-armed, so each notification renews that timer.
     */
    @Override
    public void notificationStatusChanged() throws Exception {
        /* LOGGING_OUT@NOTIFICATION_STATUS_CHANGED/PROCESS_NOTIFICATION_STATUS_CHANGED -> LOGGING_OUT */
        getContext().actionProcessNotificationStatusChanged();
        /* LOGGING_OUT@NOTIFICATION_STATUS_CHANGED/REARM_TIMEOUT_TRANSACTION -> LOGGING_OUT */
        getContext().actionRearmTimeoutTransaction();
    }

    /**
     * A request timeout does not leave LoggingOut. The dead timer is armed before the cancel is
     * sent, so if nothing else ends the wait, deadTimerTimeout below disconnects with a timeout
     * error.
     */
    @Override
    public void timeout() throws Exception {
        /* LOGGING_OUT@TIMEOUT/ARM_DEAD_TIMER -> LOGGING_OUT */
        getContext().actionArmDeadTimer();
        /* LOGGING_OUT@TIMEOUT/CANCEL -> LOGGING_OUT */
        getContext().actionCancel();
    }

    /**
     * A lost keep-alive ends the session: both pending flags are cleared, a connection-lost error
     * is reported and the connection is dropped. Every action sits in the try. If any of them
     * throws, the catch logs the failure and still moves to Disconnected, so both paths end in
     * that state.
     */
    @Override
    public void keepAliveTimeout() throws Exception {
        try {
            /* LOGGING_OUT@KEEP_ALIVE_TIMEOUT/CLEAR_PENDING_EVENT -> DISCONNECTED */
            getContext().actionClearPendingEvent();
            /* LOGGING_OUT@KEEP_ALIVE_TIMEOUT/CLEAR_PENDING_CANCEL -> DISCONNECTED */
            getContext().actionClearPendingCancel();
            /* LOGGING_OUT@KEEP_ALIVE_TIMEOUT/ERROR_CONNECTION_LOST -> DISCONNECTED */
            getContext().actionErrorConnectionLost();
            /* LOGGING_OUT@KEEP_ALIVE_TIMEOUT/DISCONNECT_CONNECTION_LOST -> DISCONNECTED */
            getContext().actionDisconnectConnectionLost();
            /* LOGGING_OUT@KEEP_ALIVE_TIMEOUT/ -> DISCONNECTED */
            getContext().setState(new Disconnected(getContext()));
        } catch ( Throwable pThrowable ) {
            // This catch repeats the Disconnected transition because the one at the end of the try
            // is skipped when an earlier action throws.
            logger.log(Level.WARNING, "Exception", pThrowable);
            /* LOGGING_OUT@KEEP_ALIVE_TIMEOUT/ -> DISCONNECTED */
            getContext().setState(new Disconnected(getContext()));
        }
    }

    /**
     * Same clean-up and target as keepAliveTimeout, but with a timeout error and a plain
     * disconnect. There is no catch here, so an exception from any action reaches the caller and
     * the state stays LoggingOut.
     */
    @Override
    public void deadTimerTimeout() throws Exception {
        /* LOGGING_OUT@DEAD_TIMER_TIMEOUT/CLEAR_PENDING_EVENT -> DISCONNECTED */
        getContext().actionClearPendingEvent();
        /* LOGGING_OUT@DEAD_TIMER_TIMEOUT/CLEAR_PENDING_CANCEL -> DISCONNECTED */
        getContext().actionClearPendingCancel();
        /* LOGGING_OUT@DEAD_TIMER_TIMEOUT/ERROR_TIMEOUT -> DISCONNECTED */
        getContext().actionErrorTimeout();
        /* LOGGING_OUT@DEAD_TIMER_TIMEOUT/DISCONNECT -> DISCONNECTED */
        getContext().actionDisconnect();
        /* LOGGING_OUT@DEAD_TIMER_TIMEOUT/ -> DISCONNECTED */
        getContext().setState(new Disconnected(getContext()));
    }

    /**
     * A connected event is ignored. The method body is empty, so whatever DefaultState does for
     * this event is not run in this state.
     */
    @Override
    public void connected() throws Exception {
        /* LOGGING_OUT@CONNECTED -> LOGGING_OUT */
    }

    /**
     * Card reader and maintenance requests from here on are all refused with the
     * request-in-progress error. None of them changes the state.
     */
    @Override
    public void closeReader() throws Exception {
        /* LOGGING_OUT@CLOSE_READER/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void openReader() throws Exception {
        /* LOGGING_OUT@OPEN_READER/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void ejectCard() throws Exception {
        /* LOGGING_OUT@EJECT_CARD/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void openMaintenanceWindow() throws Exception {
        /* LOGGING_OUT@OPEN_MAINTENANCE_WINDOW/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void closeMaintenanceWindow() throws Exception {
        /* LOGGING_OUT@CLOSE_MAINTENANCE_WINDOW/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void activateServiceMenu() throws Exception {
        /* LOGGING_OUT@ACTIVATE_SERVICE_MENU/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void balanceInquiry() throws Exception {
        /* LOGGING_OUT@BALANCE_INQUIRY/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void openDialogMode() throws Exception {
        /* LOGGING_OUT@OPEN_DIALOG_MODE/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void closeDialogMode() throws Exception {
        /* LOGGING_OUT@CLOSE_DIALOG_MODE/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void showSignatureCapture() throws Exception {
        /* LOGGING_OUT@SHOW_SIGNATURE_CAPTURE/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void showDialog() throws Exception {
        /* LOGGING_OUT@SHOW_DIALOG/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void sendCardCommand() throws Exception {
        /* LOGGING_OUT@SEND_CARD_COMMAND/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void printOnTerminal() throws Exception {
        /* LOGGING_OUT@PRINT_ON_TERMINAL/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void loyaltyData() throws Exception {
        /* LOGGING_OUT@LOYALTY_DATA/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void startCheckout() throws Exception {
        /* LOGGING_OUT@START_CHECKOUT/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void finishCheckout() throws Exception {
        /* LOGGING_OUT@FINISH_CHECKOUT/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void provideLoyaltyBasket() throws Exception {
        /* LOGGING_OUT@PROVIDE_LOYALTY_BASKET/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void provideVasResult() throws Exception {
        /* LOGGING_OUT@PROVIDE_VAS_RESULT/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void mobileTopupIssuerInfo() throws Exception {
        /* LOGGING_OUT@MOBILE_TOPUP_ISSUER_INFO/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void mobileTopup() throws Exception {
        /* LOGGING_OUT@MOBILE_TOPUP/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void ageCheck() throws Exception {
        /* LOGGING_OUT@AGE_CHECK/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    /**
     * The last refused request. A new event that needs its own handling in this state must be
     * overridden here, or it keeps DefaultState's behavior.
     */
    @Override
    public void deviceMaintenance() throws Exception {
        /* LOGGING_OUT@DEVICE_MAINTENANCE/ERROR_REQUEST_IN_PROGRESS -> LOGGING_OUT */
        getContext().actionErrorRequestInProgress();
    }

    /**
     * Lets the state table build this state from a context. Each call returns a fresh LoggingOut
     * bound to the given context.
     */
    public static class Factory implements SixmlStateFactories.Factory {

        @Override
        public AbstractState createState(AbstractContext pContext) {
            return new LoggingOut(pContext);
        }

    }

}
