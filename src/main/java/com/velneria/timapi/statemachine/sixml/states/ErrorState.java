/*
 * Runs a one-shot recovery sequence on entry and then hands control to another state. enterState
 * resets several context markers, reports the connection-lost error, disconnects, and then chooses
 * between reconnecting through Connecting and resting in Disconnected, using the same auto-connect
 * and run-away test as Disconnected.connectFailed. It implements AbstractState directly rather
 * than extending DefaultState, so every event handler is written out here and none is inherited.
 * The constructor sets up a logger derived from the terminal's logger name.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Logger;

/**
 * Transient state entered when the connection is lost. It reports the error, disconnects
 * and then either reconnects or moves on to {@code Disconnected}. Any event received
 * while in this state throws an {@link IllegalStateException}.
 */
public class ErrorState implements AbstractState {
    static final String CLASS_NAME = ErrorState.class.getName();
    /**
     * Protected and not final, so a subclass can replace it; it is set once in the constructor and
     * nothing else in this class writes it.
     */
    protected Logger logger = null;
    private final AbstractContext context;

    public ErrorState(final AbstractContext context) {
        // A null context is rejected when the state is created, because enterState and getContext
        // callers dereference it without further checks.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context;
        // Logger name is the terminal's logger name followed by this package name with its first
        // Terminal.LOGGER_NAME.length() characters cut off. For example, a LOGGER_NAME of "a.b"
        // and a package of "a.b.c" give the suffix ".c". A package name shorter than LOGGER_NAME
        // makes substring throw StringIndexOutOfBoundsException.
        logger = Logger.getLogger(context.getTerminal().getLoggerName() + this.getClass().getPackage().getName().substring(Terminal.LOGGER_NAME.length()));
    }

    /**
     * IllegalStateException is unchecked, so it reaches the caller of the event unwrapped.
     * enterState calls setState on both of its branches, so a handler here is reached only if an
     * event is delivered to this object during or after that hand-over.
     */
    @Override
    public void activate() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void applicationInformation() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void balance() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void cancel() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void changeSettings() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void commit() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void connect() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void counterRequest() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void deactivate() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void disconnect() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void dccRates() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void hardwareInformation() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void initTransaction() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void initTransactionWithDialog() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void clientIdentification() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void login() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void logout() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void reboot() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void reconciliation() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void receiptRequest() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void reconfig() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void rollback() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void softwareUpdate() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void systemInformation() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void transaction() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void transactionInfoRequest() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void connected() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void connectFailed() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void disconnected() throws Exception {
        throw new IllegalStateException("...");
    }

    /**
     * Protocol responses, notifications and timers are rejected the same way as client requests.
     * Unlike Disconnected, this state has no quiet no-op for cancel or keep-alive events.
     */
    @Override
    public void responseRequest() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void responseError() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void responseInvalid() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void responseBusy() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void responseWrongState() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void notificationStatusChanged() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void notificationVasInfo() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void notificationKeepAlive() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void notificationDeferredAuth() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void notificationScreenshot() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void notificationError() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void notificationKeyPressed() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void notificationThirdPartyAppData() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void notificationConfigurationChanged() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void timeout() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void keepAliveTimeout() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void keepAliveTimer() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void trxStateBusyToIdle() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void wokeUp() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void deadTimerTimeout() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void closeReader() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void openReader() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void ejectCard() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void openMaintenanceWindow() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void closeMaintenanceWindow() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void holdCommit() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void activateServiceMenu() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void amtAdjustment() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void changeLanguage() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void balanceInquiry() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void openDialogMode() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void closeDialogMode() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void showSignatureCapture() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void showDialog() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void sendCardCommand() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void printOnTerminal() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void loyaltyData() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void startCheckout() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void finishCheckout() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void provideLoyaltyBasket() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void provideVasResult() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void mobileTopupIssuerInfo() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void mobileTopup() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void thirdPartyAppData() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void ageCheck() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void deviceMaintenance() throws Exception {
        throw new IllegalStateException("...");
    }

    @Override
    public void screenshot() throws Exception {
        throw new IllegalStateException("...");
    }

    /**
     * Public accessor. The field is final, so enterState always works on the context passed to the
     * constructor.
     */
    public AbstractContext getContext() {
        return this.context;
    }

    @Override
    public void enterState() throws Exception {
        // The four clears come first, then the connection-lost error is reported, then
        // actionDisconnect. Because the reconnect below comes after actionDisconnect, a new
        // connect is never started before the old link has been asked to close.
        getContext().actionClearSleepState();
        getContext().actionClearRecoveringWrongState();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorConnectionLost();
        getContext().actionDisconnect();
        // Example: auto-connect enabled and the run-away condition false gives
        // actionRunAwayProtection, actionConnect, then Connecting. Auto-connect disabled, or the
        // run-away condition true, gives actionRunAwayProtection only, then Disconnected with no
        // connect.
        if (getContext().conditionIsEnabledAutoConnect() && !getContext().conditionRunAwayProtection()) {
            getContext().actionRunAwayProtection();
            getContext().actionConnect();
            getContext().setState(new Connecting(getContext()));
        } else {
            // actionRunAwayProtection is called on this branch too, so the guard is updated on
            // every entry whichever way the decision goes, not only when a reconnect is attempted.
            getContext().actionRunAwayProtection();
            getContext().setState(new Disconnected(getContext()));
        }
    }

    /**
     * Nothing to undo on exit; all of this state's work happens in enterState.
     */
    @Override
    public void exitState() throws Exception {
    }

    @Override
    public String toString() {
        // Uses getClass(), so it yields com.velneria.timapi.statemachine.sixml.states.ErrorState
        // here, or the subclass's canonical name when this class is subclassed.
        return this.getClass().getCanonicalName();
    }

    /**
     * Builds an ErrorState for the given context; construction still rejects a null context.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(final AbstractContext context) {
            return new ErrorState(context);
        }
    }
}
