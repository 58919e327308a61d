/*
 * Holds a SIXML command open while the transaction waits for the ECR to commit or roll back. On
 * entry it cancels the running timeout and then does one of three things: commits at once,
 * finishes straight to CommandFinishedInOpen, or arms a request timeout and waits. Each event
 * handler reads conditions from the shared context, runs context actions in a fixed order, and may
 * then pass control on by handing a newly created state object to setState. Most requests that
 * would start other work are refused with actionErrorRequestInProgress and leave this state in
 * place.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

import java.util.logging.Level;

public class WaitForCommit extends DefaultState {

    static final String CLASS_NAME = WaitForCommit.class.getName();

    /**
     * Builds a new WaitForCommit bound to the given context on every call, for code that creates
     * states through SixmlStateFactories.Factory.
     */
    public static class Factory implements SixmlStateFactories.Factory {

        public AbstractState createState(AbstractContext _context) {
            return new WaitForCommit(_context);
        }
    }

    public WaitForCommit(AbstractContext context) {
        super(context);
    }

    public void enterState() throws Exception {
        // The base entry logic runs before this state cancels the timeout and picks its commit
        // path.
        super.enterState();

        // The timeout is cancelled before any branch runs, so a timer is left running only when
        // the manual-commit branch arms a new one below.
        getContext().actionCancelTimeout();
        // Two flags give three cases: auto-commit enabled and not mandatory sends the commit and
        // waits in WaitCommit; auto-commit enabled and mandatory sends nothing and finishes;
        // auto-commit disabled stays here for commit() or rollback(). The mandatory flag is only
        // consulted when auto-commit is enabled.
        if (getContext().conditionIsEnabledAutoCommit() && !getContext().conditionMandatoryFeatureAutoCommit()) {
            getContext().actionCommit();
            getContext().setState(new WaitCommit(getContext()));
        } else if (getContext().conditionIsEnabledAutoCommit()) {
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else {
            // This is the only path that stays in this state, so it is the only one that needs a
            // timer; when it fires, timeout() arms the dead timer and sends a cancel.
            getContext().actionArmTimeoutRequest();
        }
    }

    public void activate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void applicationInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void balance() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * If the state is busy, pending flags are cleared, a cancelled-by-ECR error is reported, the
     * cancel is sent and the command finishes in CommandFinishedInOpen. If an event is pending, a
     * pending cancel is recorded alongside the cancel. Otherwise only the cancel is sent. The last
     * two cases stay in this state.
     */
    public void cancel() throws Exception {
        if (getContext().conditionIsStateBusy()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionSetPendingCancel();
            getContext().actionCancel();
        } else {
            getContext().actionCancel();
        }
    }

    public void changeSettings() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * With the mandatory auto-commit flag set, no commit goes out and a completed commit is
     * simulated instead. For example, if auto-commit is disabled and the flag is set, enterState
     * waited here and this call finishes the command at once. Without the flag, the commit is sent
     * and WaitCommit awaits its result.
     */
    public void commit() throws Exception {
        if (getContext().conditionMandatoryFeatureAutoCommit()) {
            getContext().actionSimulateCommitCompleted();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        } else {
            getContext().actionCommit();
            getContext().setState(new WaitCommit(getContext()));
        }
    }

    public void connect() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void counterRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void deactivate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * The error response for the disconnect is sent before the pending flags are cleared and the
     * link is dropped.
     */
    public void disconnect() throws Exception {
        getContext().actionSendErrorResponseDisconnect();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    public void dccRates() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void hardwareInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void initTransaction() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void initTransactionWithDialog() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void clientIdentification() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void login() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void logout() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void reboot() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void reconciliation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void receiptRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void reconfig() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * Rollback is accepted under every condition, and WaitRollback takes over to await its
     * outcome.
     */
    public void rollback() throws Exception {
        getContext().actionRollback();
        getContext().setState(new WaitRollback(getContext()));
    }

    public void softwareUpdate() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void systemInformation() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void transaction() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void transactionInfoRequest() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void connected() throws Exception {
        // nothing to do
    }

    /**
     * Only the pending flags are cleared before moving to ErrorState; this handler reports no
     * error itself.
     */
    public void connectFailed() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().setState(new ErrorState(getContext()));
    }

    /**
     * After the notification is processed, WaitForCommitStatusNotification decides on entry either
     * to finish the command or to create a new WaitForCommit. The new WaitForCommit runs this
     * class's entry checks again.
     */
    public void notificationStatusChanged() throws Exception {
        getContext().actionProcessNotificationStatusChanged();
        getContext().setState(new WaitForCommitStatusNotification(getContext()));

    }

    /**
     * Only a commit-timeout notification error is acted on. Any other notification error is
     * ignored, and the state stays as it is.
     */
    public void notificationError() throws Exception {
        if (getContext().conditionIsNotificationErrorCommitTimeout()) {
            getContext().actionProcessNotificationError();
            getContext().actionClearRecoveringWrongState();
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().setState(new CommandFinishedInOpen(getContext()));
        }
    }

    /**
     * The dead timer is armed before the cancel is sent. If nothing ends this state first,
     * deadTimerTimeout then reports a timeout and disconnects.
     */
    public void timeout() throws Exception {
        getContext().actionArmDeadTimer();
        getContext().actionCancel();
    }

    public void keepAliveTimeout() throws Exception {
        // A Throwable from any of the clean-up actions is logged at WARNING. The handler then
        // still moves to Disconnected, so no exception leaves this method.
        try {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorConnectionLost();
            getContext().actionDisconnectConnectionLost();
            getContext().setState(new Disconnected(getContext()));
        } catch (Throwable throwable) {
            logger.log(Level.WARNING, "Exception", throwable);
            getContext().setState(new Disconnected(getContext())); // continue without exception
        }
    }

    /**
     * The timeout error is reported before the disconnect, and Disconnected is entered last.
     */
    public void deadTimerTimeout() throws Exception {
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        getContext().actionErrorTimeout();
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    public void closeReader() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void openReader() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void ejectCard() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void openMaintenanceWindow() throws Exception {
        getContext().actionErrorRequestInProgress();

    }

    public void closeMaintenanceWindow() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    /**
     * Holding the commit is allowed only when the unattended guide condition holds. Otherwise
     * pending flags are cleared and a disabled-feature error is reported. Neither branch changes
     * state, so the ECR must still commit or roll back.
     */
    public void holdCommit() throws Exception {
        if (!getContext().conditionHasGuideUnattended()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionHoldCommit();
        }
    }

    public void activateServiceMenu() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void balanceInquiry() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void openDialogMode() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void closeDialogMode() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void showSignatureCapture() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void showDialog() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void sendCardCommand() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void printOnTerminal() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void loyaltyData() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void startCheckout() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void finishCheckout() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void provideLoyaltyBasket() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void provideVasResult() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void mobileTopupIssuerInfo() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void mobileTopup() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void ageCheck() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    public void deviceMaintenance() throws Exception {
        getContext().actionErrorRequestInProgress();
    }
}
