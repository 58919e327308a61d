/*
 * Supplies the fallback behaviour for the events of AbstractState, so a concrete state can extend
 * this class and override only the events it handles. Most command events report a wrong-state
 * error through the context and leave the state unchanged. Notifications go to the context's
 * matching process action. Connection-loss, response-failure, timer and connect-failure events
 * clear pending work and replace the current state through setState with Disconnected, Connecting
 * or ErrorState. Each transition builds a fresh state object bound to the same context, so the
 * context is what the states share.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance is bound to one context for its whole life; the transitions below create a new
 * state object for each change instead of reusing instances.
 */
public class DefaultState implements AbstractState {

    /**
     * Package-private constant holding this class's fully qualified name; for a subclass it
     * differs from getClass().getName().
     */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.DefaultState"; //$NON-NLS-1$

    /**
     * Set in the constructor, so it is non-null once construction finishes; its name follows the
     * runtime class's package, so a subclass in another package gets a different logger.
     */
    protected Logger logger = null;

    private final AbstractContext context;

    public DefaultState(AbstractContext context) {
        // A null context is rejected up front because every handler reaches the context through
        // getContext without checking it.
        if (context == null) {
            throw new IllegalArgumentException("context is null"); //$NON-NLS-1$
        }
        this.context = context;
        // The name is the terminal's logger name followed by this package name minus as many
        // leading characters as Terminal.LOGGER_NAME has; substring throws
        // StringIndexOutOfBoundsException if the package name is shorter than that constant.
        this.logger = Logger.getLogger(
                context.getTerminal().getLoggerName()
                + getClass().getPackage().getName()
                .substring(Terminal.LOGGER_NAME.length()));
    }

    /**
     * Empty by default, so a subclass that needs work on entering the state must override it.
     */
    @Override
    public void enterState() throws Exception {
    }

    /**
     * Empty by default, so a subclass that needs work on leaving the state must override it.
     */
    @Override
    public void exitState() throws Exception {
    }

    /**
     * A command not valid in the current state is reported as a wrong-state error through the
     * context with no state change; the other commands below that call actionErrorWrongState
     * follow the same pattern.
     */
    @Override
    public void activate() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void applicationInformation() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void balance() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void cancel() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void changeSettings() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void commit() throws Exception {
        getContext().actionErrorWrongState();
    }

    /**
     * Unlike the other commands, connect does not report through the context; it throws
     * IllegalStateException, which reaches whoever dispatched the event.
     */
    @Override
    public void connect() throws Exception {
        throw new IllegalStateException("..."); //$NON-NLS-1$
    }

    @Override
    public void counterRequest() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void deactivate() throws Exception {
        getContext().actionErrorWrongState();
    }

    /**
     * Accepted in any state that keeps this default. The disconnect action runs before the switch,
     * so if it throws, the state stays as it was.
     */
    @Override
    public void disconnect() throws Exception {
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    @Override
    public void dccRates() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void hardwareInformation() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void initTransaction() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void initTransactionWithDialog() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void clientIdentification() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void login() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void logout() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void reboot() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void reconciliation() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void receiptRequest() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void reconfig() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void rollback() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void softwareUpdate() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void systemInformation() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void transaction() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void transactionInfoRequest() throws Exception {
        getContext().actionErrorWrongState();
    }

    /**
     * Like connect, this event throws IllegalStateException instead of reporting a wrong-state
     * error.
     */
    @Override
    public void connected() throws Exception {
        throw new IllegalStateException("..."); //$NON-NLS-1$
    }

    /**
     * Pending event and pending cancel are cleared before moving to ErrorState, so nothing queued
     * for the failed connection carries into the error state.
     */
    @Override
    public void connectFailed() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }

    /**
     * Both branches clear pending work and report a lost connection; they differ only in whether a
     * reconnect starts. Reconnecting needs auto-connect enabled and the runaway-protection
     * condition false. For example, auto-connect on with protection true takes the else branch and
     * ends in Disconnected.
     */
    @Override
    public void disconnected() throws Exception {
        if (getContext().conditionIsEnabledAutoConnect() && !getContext().conditionRunAwayProtection()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().actionConnect();
            getContext().setState(new Connecting(getContext()));
        }
        else {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().setState(new Disconnected(getContext()));
        }
    }

    /**
     * This and the next four response handlers share one sequence. First the sleep,
     * recovering-wrong-state, pending-event and pending-cancel state is cleared. Then the
     * connection is dropped, an invalid-response error is reported, and the state becomes
     * Disconnected. The error is reported only after disconnecting; keep the five in step when
     * changing the order.
     */
    @Override
    public void responseRequest() throws Exception {
        getContext().actionClearSleepState();
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionDisconnect();
        getContext().actionErrorInvalidResponse();
        getContext().setState(new Disconnected(getContext()));
    }

    @Override
    public void responseError() throws Exception {
        getContext().actionClearSleepState();
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionDisconnect();
        getContext().actionErrorInvalidResponse();
        getContext().setState(new Disconnected(getContext()));
    }

    @Override
    public void responseInvalid() throws Exception {
        getContext().actionClearSleepState();
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionDisconnect();
        getContext().actionErrorInvalidResponse();
        getContext().setState(new Disconnected(getContext()));
    }

    @Override
    public void responseBusy() throws Exception {
        getContext().actionClearSleepState();
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionDisconnect();
        getContext().actionErrorInvalidResponse();
        getContext().setState(new Disconnected(getContext()));
    }

    @Override
    public void responseWrongState() throws Exception {
        getContext().actionClearSleepState();
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionDisconnect();
        getContext().actionErrorInvalidResponse();
        getContext().setState(new Disconnected(getContext()));
    }

    /**
     * This and the other notification handlers below pass the event to its matching process action
     * without changing state.
     */
    @Override
    public void notificationStatusChanged() throws Exception {
        getContext().actionProcessNotificationStatusChanged();
    }

    @Override
    public void notificationVasInfo() throws Exception {
        getContext().actionProcessNotificationVasInfo();
    }

    @Override
    public void notificationDeferredAuth() throws Exception {
        getContext().actionProcessNotificationDeferredAuth();
    }

    @Override
    public void notificationScreenshot() throws Exception {
        getContext().actionProcessNotificationScreenshot();
    }

    @Override
    public void notificationError() throws Exception {
        getContext().actionProcessNotificationError();
    }

    @Override
    public void notificationKeyPressed() throws Exception {
        getContext().actionProcessNotificationKeyPressed();
    }

    @Override
    public void notificationThirdPartyAppData() throws Exception {
        getContext().actionProcessNotificationThirdPartyAppData();
    }

    @Override
    public void notificationConfigurationChanged() throws Exception {
        getContext().actionProcessNotificationConfigurationChanged();
    }

    /**
     * The dead timer is armed before the cancel is requested; when its expiry event,
     * deadTimerTimeout, arrives, the default handler clears pending work, reports a timeout and
     * disconnects.
     */
    @Override
    public void timeout() throws Exception {
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    /**
     * Any Throwable from the cleanup actions is logged as a warning, and the switch to
     * Disconnected still happens even when an action fails partway. The setState call in the catch
     * block is itself unguarded and can still throw.
     */
    @Override
    public void keepAliveTimeout() throws Exception {
        try {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().actionDisconnectConnectionLost();
            getContext().setState(new Disconnected(getContext()));
        }
        catch (Throwable e) {
            logger.log(Level.WARNING, "Exception", e); //$NON-NLS-1$
            getContext().setState(new Disconnected(getContext()));
        }
    }

    /**
     * Sends a keep-alive notification and leaves the state unchanged.
     */
    @Override
    public void keepAliveTimer() throws Exception {
        getContext().actionSendKeepAliveNotification();
    }

    /**
     * Here the timeout error is reported before disconnecting, whereas the response-failure
     * handlers disconnect first and report afterwards.
     */
    @Override
    public void deadTimerTimeout() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    /**
     * Reader, maintenance, dialog, checkout, loyalty, top-up and similar commands from here on
     * follow the wrong-state pattern unless noted otherwise.
     */
    @Override
    public void closeReader() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void openReader() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void ejectCard() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void openMaintenanceWindow() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void closeMaintenanceWindow() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void activateServiceMenu() throws Exception {
        getContext().actionErrorWrongState();
    }

    /**
     * Accepted in any state that keeps this default instead of being rejected as a wrong-state
     * command.
     */
    @Override
    public void changeLanguage() throws Exception {
        getContext().actionChangeLanguage();
    }

    @Override
    public void balanceInquiry() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void openDialogMode() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void closeDialogMode() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void showSignatureCapture() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void showDialog() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void sendCardCommand() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void printOnTerminal() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void loyaltyData() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void startCheckout() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void finishCheckout() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void provideLoyaltyBasket() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void provideVasResult() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void mobileTopupIssuerInfo() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void mobileTopup() throws Exception {
        getContext().actionErrorWrongState();
    }

    /**
     * Dropped silently, with no wrong-state error, unless the context reports the
     * value-added-services guide; only then is the action run.
     */
    @Override
    public void thirdPartyAppData() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            return;
        }
        getContext().actionThirdPartyAppData();
    }

    @Override
    public void ageCheck() throws Exception {
        getContext().actionErrorWrongState();
    }

    @Override
    public void deviceMaintenance() throws Exception {
        getContext().actionErrorWrongState();
    }

    /**
     * Same pattern as thirdPartyAppData, but gated on the remote guide: without it the request
     * returns without any error.
     */
    @Override
    public void screenshot() throws Exception {
        if (!getContext().conditionHasGuideRemote()) {
            return;
        }
        getContext().actionScreenshot();
    }

    /**
     * This and the next four events are ignored by default: no action, no error and no state
     * change.
     */
    @Override
    public void amtAdjustment() throws Exception {
    }

    @Override
    public void notificationKeepAlive() throws Exception {
    }

    @Override
    public void holdCommit() throws Exception {
    }

    @Override
    public void trxStateBusyToIdle() throws Exception {
    }

    @Override
    public void wokeUp() throws Exception {
    }

    /**
     * Returns the context fixed at construction; it is never null because the constructor rejects
     * null.
     */
    public AbstractContext getContext() {
        return this.context;
    }

    @Override
    public String toString() {
        // The canonical class name identifies the state, for example
        // "com.velneria.timapi.statemachine.sixml.states.DefaultState".
        return getClass().getCanonicalName();
    }

}
