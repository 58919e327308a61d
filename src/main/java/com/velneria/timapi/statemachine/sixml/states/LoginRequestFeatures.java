/*
 * Waits for the terminal's reply to the feature request that LoginRequest sends before logging in.
 * Entry arms the busy timeout. A successful reply processes the features and sends the login,
 * moving to LoggingIn. Error, wrong-state and timeout replies end in LoggingInFailed, and a busy
 * reply can move to a busy-retry state. When the terminal reports going from busy to idle, the
 * feature request is resent and the busy timeout re-armed. Client requests are refused with a
 * request-in-progress error. The pending-event, pending-cancel and recovering-wrong-state flags
 * live in the shared context, and most paths into a failure state clear all three.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

/**
 * Overrides the events that matter while the feature reply is awaited. Events not overridden keep
 * DefaultState's behavior.
 */
public class LoginRequestFeatures extends DefaultState {

    /**
     * Fully qualified name kept as a literal. It is not derived from the class, so a move or
     * rename leaves it unchanged.
     */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.LoginRequestFeatures";

    /**
     * Only passes the shared context up to DefaultState. The busy timeout is armed in enterState,
     * not here.
     */
    public LoginRequestFeatures(AbstractContext context) {
        super(context);
    }

    /**
     * Sends nothing on entry. When LoginRequest hands over, the feature request has already gone
     * out from its enterState, so this state only has to arm the busy timeout and wait.
     */
    @Override
    public void enterState() throws Exception {
        super.enterState();
        /* LOGIN_REQUEST_FEATURES/ARM_TIMEOUT_BUSY -> LOGIN_REQUEST_FEATURES */
        getContext().actionArmTimeoutBusy();
    }

    /**
     * Activation is refused with a request-in-progress error while the feature request runs, and
     * the state is kept. Most client requests below follow the same pattern.
     */
    @Override
    public void activate() throws Exception {
        /* LOGIN_REQUEST_FEATURES@ACTIVATE/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void applicationInformation() throws Exception {
        /* LOGIN_REQUEST_FEATURES@APPLICATION_INFORMATION/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void balance() throws Exception {
        /* LOGIN_REQUEST_FEATURES@BALANCE/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    /**
     * Unlike LoggingOut, a cancel here ends the attempt at once. actionCancel goes out first. Then
     * the recovering flag and both pending flags are cleared and the cancelled-by-ECR error is
     * reported, and the state becomes LoggingInFailed. Because every flag is cleared before the
     * transition, no pending cancel survives into the failure state.
     */
    @Override
    public void cancel() throws Exception {
        /* LOGIN_REQUEST_FEATURES@CANCEL/CANCEL -> LOGGING_IN_FAILED */
        getContext().actionCancel();
        /* LOGIN_REQUEST_FEATURES@CANCEL/CLEAR_RECOVERING_WRONG_STATE -> LOGGING_IN_FAILED */
        getContext().actionClearRecoveringWrongState();
        /* LOGIN_REQUEST_FEATURES@CANCEL/CLEAR_PENDING_EVENT -> LOGGING_IN_FAILED */
        getContext().actionClearPendingEvent();
        /* LOGIN_REQUEST_FEATURES@CANCEL/CLEAR_PENDING_CANCEL -> LOGGING_IN_FAILED */
        getContext().actionClearPendingCancel();
        /* LOGIN_REQUEST_FEATURES@CANCEL/ERROR_CANCELLED_BY_ECR -> LOGGING_IN_FAILED */
        getContext().actionErrorCancelledByEcr();
        /* LOGIN_REQUEST_FEATURES@CANCEL/ -> LOGGING_IN_FAILED */
        getContext().setState(new LoggingInFailed(getContext()));
    }

    @Override
    public void changeSettings() throws Exception {
        /* LOGIN_REQUEST_FEATURES@CHANGE_SETTINGS/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void commit() throws Exception {
        /* LOGIN_REQUEST_FEATURES@COMMIT/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    /**
     * A connect request is refused like any other request, and the feature request keeps running.
     */
    @Override
    public void connect() throws Exception {
        /* LOGIN_REQUEST_FEATURES@CONNECT/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void counterRequest() throws Exception {
        /* LOGIN_REQUEST_FEATURES@COUNTER_REQUEST/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void deactivate() throws Exception {
        /* LOGIN_REQUEST_FEATURES@DEACTIVATE/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    /**
     * The disconnect error response is sent before the pending flags are cleared and the
     * connection is dropped, and Disconnected is set last. There is no catch, so a throwing action
     * leaves the state as LoginRequestFeatures and the exception reaches the caller.
     */
    @Override
    public void disconnect() throws Exception {
        /* LOGIN_REQUEST_FEATURES@DISCONNECT/SEND_ERROR_RESPONSE_DISCONNECT -> LOGIN_REQUEST_FEATURES */
        getContext().actionSendErrorResponseDisconnect();
        /* LOGIN_REQUEST_FEATURES@DISCONNECT/CLEAR_PENDING_EVENT -> DISCONNECTED */
        getContext().actionClearPendingEvent();
        /* LOGIN_REQUEST_FEATURES@DISCONNECT/CLEAR_PENDING_CANCEL -> DISCONNECTED */
        getContext().actionClearPendingCancel();
        /* LOGIN_REQUEST_FEATURES@DISCONNECT/DISCONNECT -> DISCONNECTED */
        getContext().actionDisconnect();
        /* LOGIN_REQUEST_FEATURES@DISCONNECT/ -> DISCONNECTED */
        getContext().setState(new Disconnected(getContext()));
    }

    @Override
    public void dccRates() throws Exception {
        /* LOGIN_REQUEST_FEATURES@DCC_RATES/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void hardwareInformation() throws Exception {
        /* LOGIN_REQUEST_FEATURES@HARDWARE_INFORMATION/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void initTransaction() throws Exception {
        /* LOGIN_REQUEST_FEATURES@INIT_TRANSACTION/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void initTransactionWithDialog() throws Exception {
        /* LOGIN_REQUEST_FEATURES@INIT_TRANSACTION_WITH_DIALOG/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void clientIdentification() throws Exception {
        /* LOGIN_REQUEST_FEATURES@CLIENT_IDENTIFICATION/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    /**
     * A second login while the feature request is outstanding is refused. The login already under
     * way is not restarted.
     */
    @Override
    public void login() throws Exception {
        /* LOGIN_REQUEST_FEATURES@LOGIN/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void logout() throws Exception {
        /* LOGIN_REQUEST_FEATURES@LOGOUT/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void reboot() throws Exception {
        /* LOGIN_REQUEST_FEATURES@REBOOT/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void reconciliation() throws Exception {
        /* LOGIN_REQUEST_FEATURES@RECONCILIATION/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void receiptRequest() throws Exception {
        /* LOGIN_REQUEST_FEATURES@RECEIPT_REQUEST/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void reconfig() throws Exception {
        /* LOGIN_REQUEST_FEATURES@RECONFIG/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void rollback() throws Exception {
        /* LOGIN_REQUEST_FEATURES@ROLLBACK/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void softwareUpdate() throws Exception {
        /* LOGIN_REQUEST_FEATURES@SOFTWARE_UPDATE/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void systemInformation() throws Exception {
        /* LOGIN_REQUEST_FEATURES@SYSTEM_INFORMATION/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void transaction() throws Exception {
        /* LOGIN_REQUEST_FEATURES@TRANSACTION/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void transactionInfoRequest() throws Exception {
        /* LOGIN_REQUEST_FEATURES@TRANSACTION_INFO_REQUEST/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    /**
     * A failed connection clears both pending flags and moves to ErrorState, not LoggingInFailed.
     * This handler reports no error of its own.
     */
    @Override
    public void connectFailed() throws Exception {
        /* LOGIN_REQUEST_FEATURES@CONNECT_FAILED/CLEAR_PENDING_EVENT -> ERROR */
        getContext().actionClearPendingEvent();
        /* LOGIN_REQUEST_FEATURES@CONNECT_FAILED/CLEAR_PENDING_CANCEL -> ERROR */
        getContext().actionClearPendingCancel();
        /* LOGIN_REQUEST_FEATURES@CONNECT_FAILED/ -> ERROR */
        getContext().setState(new ErrorState(getContext()));
    }

    /**
     * All four steps share one try. If processing the features, sending the login or the
     * transition itself throws, the catch below takes over and the machine ends in LoggingInFailed
     * instead of LoggingIn. The recovering flag is cleared as the first step, so it is already
     * cleared by the time the later steps run.
     */
    @Override
    public void responseRequest() throws Exception {
        try {
            /* LOGIN_REQUEST_FEATURES@RESPONSE_REQUEST/CLEAR_RECOVERING_WRONG_STATE -> LOGIN_REQUEST_FEATURES */
            getContext().actionClearRecoveringWrongState();
            /* LOGIN_REQUEST_FEATURES@RESPONSE_REQUEST/PROCESS_RESPONSE_FEATURE_REQUEST -> LOGGING_IN */
            getContext().actionProcessResponseFeatureRequest();
            /* LOGIN_REQUEST_FEATURES@RESPONSE_REQUEST/LOGIN -> LOGGING_IN */
            getContext().actionLogin();
            /* LOGIN_REQUEST_FEATURES@RESPONSE_REQUEST/ -> LOGGING_IN */
            getContext().setState(new LoggingIn(getContext()));
        } catch ( Throwable pThrowable ) {
            // The exception is logged, the pending flags are cleared and the running request
            // fails with a general error.
            logger.log(Level.WARNING, "Exception", pThrowable);
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            // A general error is reported here because the terminal's reply was a success
            // response, not an error response that could be passed to actionProcessResponseError.
            getContext().actionErrorGeneralError();
            // No return is needed after this: the transition is the last statement of the catch,
            // and nothing follows the try.
            getContext().setState(new LoggingInFailed(getContext()));
        }
    }

    /**
     * An error reply ends the login. The recovering flag and both pending flags are cleared before
     * the error response is processed, and LoggingInFailed is set last. Nothing here is wrapped in
     * a try, so an exception from any step leaves the state unchanged.
     */
    @Override
    public void responseError() throws Exception {
        /* LOGIN_REQUEST_FEATURES@RESPONSE_ERROR/CLEAR_RECOVERING_WRONG_STATE -> LOGIN_REQUEST_FEATURES */
        getContext().actionClearRecoveringWrongState();
        /* LOGIN_REQUEST_FEATURES@RESPONSE_ERROR/CLEAR_PENDING_EVENT -> LOGGING_IN_FAILED */
        getContext().actionClearPendingEvent();
        /* LOGIN_REQUEST_FEATURES@RESPONSE_ERROR/CLEAR_PENDING_CANCEL -> LOGGING_IN_FAILED */
        getContext().actionClearPendingCancel();
        /* LOGIN_REQUEST_FEATURES@RESPONSE_ERROR/PROCESS_RESPONSE_ERROR -> LOGGING_IN_FAILED */
        getContext().actionProcessResponseError();
        /* LOGIN_REQUEST_FEATURES@RESPONSE_ERROR/ -> LOGGING_IN_FAILED */
        getContext().setState(new LoggingInFailed(getContext()));
    }

    /**
     * A busy reply goes to the busy-retry state when the pending message can be restored. Unless
     * another event is already pending, it restores the message and marks it as a feature request,
     * so the retry resends the right request.
     */
    @Override
    public void responseBusy() throws Exception {
        /* LOGIN_REQUEST_FEATURES@RESPONSE_BUSY -> LOGIN_REQUEST_FEATURES */
        if ( !getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage() ) {
            /* LOGIN_REQUEST_FEATURES@RESPONSE_BUSY/RESTORE_PENDING_MESSAGE -> BUSY_RETRY */
            getContext().actionRestorePendingMessage();
            /* LOGIN_REQUEST_FEATURES@RESPONSE_BUSY/SET_PENDING_FEATURE_REQUEST -> BUSY_RETRY */
            getContext().actionSetPendingFeatureRequest();
            /* LOGIN_REQUEST_FEATURES@RESPONSE_BUSY/ -> BUSY_RETRY */
            getContext().setState(new BusyRetryLoggingInLoginRequestFeatures(getContext()));
        }
        else {
            /* LOGIN_REQUEST_FEATURES@RESPONSE_BUSY -> LOGIN_REQUEST_FEATURES */
            if ( getContext().conditionHasPendingEvent() && getContext().conditionCanRestorePendingMessage() ) {
                /* LOGIN_REQUEST_FEATURES@RESPONSE_BUSY/ -> BUSY_RETRY */
                getContext().setState(new BusyRetryLoggingInLoginRequestFeatures(getContext()));
            }
            else {
                /* LOGIN_REQUEST_FEATURES@RESPONSE_BUSY/CLEAR_RECOVERING_WRONG_STATE -> LOGGING_IN_FAILED */
                getContext().actionClearRecoveringWrongState();
                /* LOGIN_REQUEST_FEATURES@RESPONSE_BUSY/CLEAR_PENDING_EVENT -> LOGGING_IN_FAILED */
                getContext().actionClearPendingEvent();
                /* LOGIN_REQUEST_FEATURES@RESPONSE_BUSY/CLEAR_PENDING_CANCEL -> LOGGING_IN_FAILED */
                getContext().actionClearPendingCancel();
                /* LOGIN_REQUEST_FEATURES@RESPONSE_BUSY/PROCESS_RESPONSE_ERROR -> LOGGING_IN_FAILED */
                getContext().actionProcessResponseError();
                /* LOGIN_REQUEST_FEATURES@RESPONSE_BUSY/ -> LOGGING_IN_FAILED */
                getContext().setState(new LoggingInFailed(getContext()));
            }
        }
    }

    /**
     * Unlike LoggingOut, a wrong-state reply here is not recovered through RecoverWrongState. The
     * flags are cleared, the reply is processed as an error and the login fails into
     * LoggingInFailed.
     */
    @Override
    public void responseWrongState() throws Exception {
        /* LOGIN_REQUEST_FEATURES@RESPONSE_WRONG_STATE/CLEAR_RECOVERING_WRONG_STATE -> LOGGING_IN_FAILED */
        getContext().actionClearRecoveringWrongState();
        /* LOGIN_REQUEST_FEATURES@RESPONSE_WRONG_STATE/CLEAR_PENDING_EVENT -> LOGGING_IN_FAILED */
        getContext().actionClearPendingEvent();
        /* LOGIN_REQUEST_FEATURES@RESPONSE_WRONG_STATE/CLEAR_PENDING_CANCEL -> LOGGING_IN_FAILED */
        getContext().actionClearPendingCancel();
        /* LOGIN_REQUEST_FEATURES@RESPONSE_WRONG_STATE/PROCESS_RESPONSE_ERROR -> LOGGING_IN_FAILED */
        getContext().actionProcessResponseError();
        /* LOGIN_REQUEST_FEATURES@RESPONSE_WRONG_STATE/ -> LOGGING_IN_FAILED */
        getContext().setState(new LoggingInFailed(getContext()));
    }

    /**
     * A status notification is processed and the transaction timeout is re-armed. The state is
     * kept, so the feature reply is still awaited.
     */
    @Override
    public void notificationStatusChanged() throws Exception {
        /* LOGIN_REQUEST_FEATURES@NOTIFICATION_STATUS_CHANGED/PROCESS_NOTIFICATION_STATUS_CHANGED -> LOGIN_REQUEST_FEATURES */
        getContext().actionProcessNotificationStatusChanged();
        /* LOGIN_REQUEST_FEATURES@NOTIFICATION_STATUS_CHANGED/REARM_TIMEOUT_TRANSACTION -> LOGIN_REQUEST_FEATURES */
        getContext().actionRearmTimeoutTransaction();
    }

    /**
     * Both branches clear the same three flags and end in LoggingInFailed. They differ only in the
     * error reported: the busy error when the context reports the state as busy, otherwise the
     * timeout error. For example, a timeout that fires while the terminal is still busy reports
     * the busy error, not the timeout error.
     */
    @Override
    public void timeout() throws Exception {
        /* LOGIN_REQUEST_FEATURES@TIMEOUT -> LOGIN_REQUEST_FEATURES */
        if ( getContext().conditionIsStateBusy() ) {
            /* LOGIN_REQUEST_FEATURES@TIMEOUT/CLEAR_RECOVERING_WRONG_STATE -> LOGGING_IN_FAILED */
            getContext().actionClearRecoveringWrongState();
            /* LOGIN_REQUEST_FEATURES@TIMEOUT/CLEAR_PENDING_EVENT -> LOGGING_IN_FAILED */
            getContext().actionClearPendingEvent();
            /* LOGIN_REQUEST_FEATURES@TIMEOUT/CLEAR_PENDING_CANCEL -> LOGGING_IN_FAILED */
            getContext().actionClearPendingCancel();
            /* LOGIN_REQUEST_FEATURES@TIMEOUT/ERROR_BUSY -> LOGGING_IN_FAILED */
            getContext().actionErrorBusy();
            /* LOGIN_REQUEST_FEATURES@TIMEOUT/ -> LOGGING_IN_FAILED */
            getContext().setState(new LoggingInFailed(getContext()));
        }
        else {
            /* LOGIN_REQUEST_FEATURES@TIMEOUT/CLEAR_RECOVERING_WRONG_STATE -> LOGGING_IN_FAILED */
            getContext().actionClearRecoveringWrongState();
            /* LOGIN_REQUEST_FEATURES@TIMEOUT/CLEAR_PENDING_EVENT -> LOGGING_IN_FAILED */
            getContext().actionClearPendingEvent();
            /* LOGIN_REQUEST_FEATURES@TIMEOUT/CLEAR_PENDING_CANCEL -> LOGGING_IN_FAILED */
            getContext().actionClearPendingCancel();
            /* LOGIN_REQUEST_FEATURES@TIMEOUT/ERROR_TIMEOUT -> LOGGING_IN_FAILED */
            getContext().actionErrorTimeout();
            /* LOGIN_REQUEST_FEATURES@TIMEOUT/ -> LOGGING_IN_FAILED */
            getContext().setState(new LoggingInFailed(getContext()));
        }
    }

    /**
     * Keep-alive expiry is ignored here, while LoggingOut disconnects on the same event. The empty
     * body means DefaultState's handling is not run.
     */
    @Override
    public void keepAliveTimeout() throws Exception {
        /* LOGIN_REQUEST_FEATURES@KEEP_ALIVE_TIMEOUT -> LOGIN_REQUEST_FEATURES */
    }

    /**
     * A connected event is ignored and the state is kept.
     */
    @Override
    public void connected() throws Exception {
        /* LOGIN_REQUEST_FEATURES@CONNECTED -> LOGIN_REQUEST_FEATURES */
    }

    /**
     * When the terminal reports going from busy to idle, the feature request is sent again and the
     * busy timeout is re-armed, so each resend starts a fresh wait. The state does not change, so
     * the reply is handled by the methods above.
     */
    @Override
    public void trxStateBusyToIdle() throws Exception {
        /* LOGIN_REQUEST_FEATURES@/REQUEST_FEATURES -> LOGIN_REQUEST_FEATURES */
        getContext().actionRequestFeatures();
        /* LOGIN_REQUEST_FEATURES@/ARM_TIMEOUT_BUSY -> LOGIN_REQUEST_FEATURES */
        getContext().actionArmTimeoutBusy();
    }

    /**
     * The dead timer ends the attempt with a timeout error and a disconnect, going to Disconnected
     * rather than LoggingInFailed. There is no catch, so a throwing action leaves the state
     * unchanged.
     */
    @Override
    public void deadTimerTimeout() throws Exception {
        /* LOGIN_REQUEST_FEATURES@DEAD_TIMER_TIMEOUT/CLEAR_PENDING_EVENT -> DISCONNECTED */
        getContext().actionClearPendingEvent();
        /* LOGIN_REQUEST_FEATURES@DEAD_TIMER_TIMEOUT/CLEAR_PENDING_CANCEL -> DISCONNECTED */
        getContext().actionClearPendingCancel();
        /* LOGIN_REQUEST_FEATURES@DEAD_TIMER_TIMEOUT/ERROR_TIMEOUT -> DISCONNECTED */
        getContext().actionErrorTimeout();
        /* LOGIN_REQUEST_FEATURES@DEAD_TIMER_TIMEOUT/DISCONNECT -> DISCONNECTED */
        getContext().actionDisconnect();
        /* LOGIN_REQUEST_FEATURES@DEAD_TIMER_TIMEOUT/ -> DISCONNECTED */
        getContext().setState(new Disconnected(getContext()));
    }

    /**
     * Keep-alive timer ticks are ignored, so nothing is sent on them while this state is active.
     */
    @Override
    public void keepAliveTimer() throws Exception {
        /* LOGIN_REQUEST_FEATURES@KEEP_ALIVE_TIMER -> LOGIN_REQUEST_FEATURES */
    }

    /**
     * Card reader, maintenance and dialog requests from here on are all refused with the
     * request-in-progress error and keep the state.
     */
    @Override
    public void closeReader() throws Exception {
        /* LOGIN_REQUEST_FEATURES@CLOSE_READER/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void openReader() throws Exception {
        /* LOGIN_REQUEST_FEATURES@OPEN_READER/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void ejectCard() throws Exception {
        /* LOGIN_REQUEST_FEATURES@EJECT_CARD/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void openMaintenanceWindow() throws Exception {
        /* LOGIN_REQUEST_FEATURES@OPEN_MAINTENANCE_WINDOW/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void closeMaintenanceWindow() throws Exception {
        /* LOGIN_REQUEST_FEATURES@CLOSE_MAINTENANCE_WINDOW/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void activateServiceMenu() throws Exception {
        /* LOGIN_REQUEST_FEATURES@ACTIVATE_SERVICE_MENU/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void balanceInquiry() throws Exception {
        /* LOGIN_REQUEST_FEATURES@BALANCE_INQUIRY/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void openDialogMode() throws Exception {
        /* LOGIN_REQUEST_FEATURES@OPEN_DIALOG_MODE/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void closeDialogMode() throws Exception {
        /* LOGIN_REQUEST_FEATURES@CLOSE_DIALOG_MODE/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void showSignatureCapture() throws Exception {
        /* LOGIN_REQUEST_FEATURES@SHOW_SIGNATURE_CAPTURE/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void showDialog() throws Exception {
        /* LOGIN_REQUEST_FEATURES@SHOW_DIALOG/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void sendCardCommand() throws Exception {
        /* LOGIN_REQUEST_FEATURES@SEND_CARD_COMMAND/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void printOnTerminal() throws Exception {
        /* LOGIN_REQUEST_FEATURES@PRINT_ON_TERMINAL/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void loyaltyData() throws Exception {
        /* LOGIN_REQUEST_FEATURES@LOYALTY_DATA/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void startCheckout() throws Exception {
        /* LOGIN_REQUEST_FEATURES@START_CHECKOUT/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void finishCheckout() throws Exception {
        /* LOGIN_REQUEST_FEATURES@FINISH_CHECKOUT/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void provideLoyaltyBasket() throws Exception {
        /* LOGIN_REQUEST_FEATURES@PROVIDE_LOYALTY_BASKET/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void provideVasResult() throws Exception {
        /* LOGIN_REQUEST_FEATURES@PROVIDE_VAS_RESULT/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void mobileTopupIssuerInfo() throws Exception {
        /* LOGIN_REQUEST_FEATURES@MOBILE_TOPUP_ISSUER_INFO/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void mobileTopup() throws Exception {
        /* LOGIN_REQUEST_FEATURES@MOBILE_TOPUP/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void ageCheck() throws Exception {
        /* LOGIN_REQUEST_FEATURES@AGE_CHECK/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    /**
     * The last refused request. Any event without an override in this class falls back to
     * DefaultState.
     */
    @Override
    public void deviceMaintenance() throws Exception {
        /* LOGIN_REQUEST_FEATURES@DEVICE_MAINTENANCE/ERROR_REQUEST_IN_PROGRESS -> LOGIN_REQUEST_FEATURES */
        getContext().actionErrorRequestInProgress();
    }

    /**
     * Keep-alive notifications from the terminal are ignored in this state. The empty body
     * overrides whatever DefaultState does with them.
     */
    @Override
    public void notificationKeepAlive() throws Exception {
        /* LOGIN_REQUEST_FEATURES@NOTIFICATION_KEEP_ALIVE -> LOGIN_REQUEST_FEATURES */
    }

    /**
     * Builds a fresh LoginRequestFeatures for the given context on every call.
     */
    public static class Factory implements SixmlStateFactories.Factory {

        @Override
        public AbstractState createState(AbstractContext pContext) {
            return new LoginRequestFeatures(pContext);
        }

    }

}
