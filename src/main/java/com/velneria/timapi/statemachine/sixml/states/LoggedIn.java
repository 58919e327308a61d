/*
 * Handles each request that arrives while the session is in the logged-in state, as one state of a
 * state machine whose shared data is reached only through the context. Each request method does
 * one of three things. It sends the terminal command at once and moves to a matching wait state.
 * It records the request and switches to ActivatingInClosed first. Or, when wakeup is supported
 * and the terminal is sleeping, it records the request and moves to WakeupLoggedIn. enterState
 * reads the recorded requests back in a fixed priority order, and a nested Factory builds the
 * state.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

/**
 * LoggedIn declares no instance fields, so a new instance on every transition loses nothing; all
 * request data stays in the context returned by getContext().
 */
public class LoggedIn extends DefaultState{

    /**
     * A plain string literal holding the fully qualified class name, so renaming or moving the
     * class does not update it.
     */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.LoggedIn";

    /**
     * Handlers create states as new LoggedIn(getContext()), so every instance shares the one
     * context passed on here.
     */
    public LoggedIn(AbstractContext context) {
        super(context);
    }

    /**
     * Dispatches recorded work when the state is entered; the first matching check wins, so the
     * order of the if blocks is the priority order. For example, with both a pending balance and a
     * pending logout recorded, the balance branch runs actionBalance and moves to WaitBalance, and
     * the logout stays recorded. If nothing matches, the method ends and the state is unchanged.
     */
    public void enterState() throws Exception {
        // The base class's entry work runs before any dispatch, so it is done even on the branches
        // that leave the state at once.
        super.enterState();
        // The timeout is cancelled before any branch, so each path out of this method, including
        // staying idle, starts with no running timeout.
        getContext().actionCancelTimeout();

        // All three checks must hold; a sleeping terminal with recorded work goes to
        // WakeupLoggedIn before anything else, and no pending flag is cleared, so the same
        // dispatch can act on them later.
        if (getContext().conditionHasPendingEvent()
                && getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        // No return here: the recorded cancel and event are cleared and a cancelled-by-ECR error
        // is reported, then the checks below still run against whatever is still recorded.
        if (getContext().conditionHasPendingCancel()) {
            getContext().actionClearPendingCancel();
            getContext().actionClearPendingEvent();
            getContext().actionErrorCancelledByEcr();
        }

        // Login is checked ahead of every other request and clears both the pending event and the
        // pending cancel before sending, so neither is carried into LoggingIn.
        if (getContext().conditionHasPendingLogin()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionLogin();
            getContext().setState(new LoggingIn(getContext()));
            return;
        }
        // Deactivation also clears the pending event and cancel before it runs, and moves to
        // DeactivatingInClosed rather than to a wait state.
        if (getContext().conditionHasPendingDeactivate()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionDeactivate();
            getContext().setState(new DeactivatingInClosed(getContext()));
            return;
        }
        // From here on, branches send their command and move to the matching wait state without
        // clearing the pending event or cancel; what happens to those flags then depends on the
        // target state.
        if (getContext().conditionHasPendingApplicationInformation()) {
            getContext().actionApplicationInformation();
            getContext().setState(new WaitApplicationInformation(getContext()));
            return;
        }
        if (getContext().conditionHasPendingBalance()) {
            getContext().actionBalance();
            getContext().setState(new WaitBalance(getContext()));
            return;
        }
        // This branch does not return: it records the cancel again and sends it, then falls
        // through, so the same entry can send a cancel and one further request.
        if (getContext().conditionHasPendingCancel()) {
            getContext().actionSetPendingCancel();
            getContext().actionCancel();
        }
        if (getContext().conditionHasPendingChangeSettings()) {
            getContext().actionChangeSettings();
            getContext().setState(new WaitChangeSettings(getContext()));
            return;
        }
        if (getContext().conditionHasPendingDccRates()) {
            getContext().actionDccRates();
            getContext().setState(new WaitDccRates(getContext()));
            return;
        }
        if (getContext().conditionHasPendingHardwareInformation()) {
            getContext().actionHardwareInformation();
            getContext().setState(new WaitHardwareInformation(getContext()));
            return;
        }
        if (getContext().conditionHasPendingLogout()) {
            getContext().actionLogout();
            getContext().setState(new LoggingOut(getContext()));
            return;
        }
        if (getContext().conditionHasPendingReboot()) {
            getContext().actionReboot();
            getContext().setState(new WaitReboot(getContext()));
            return;
        }
        if (getContext().conditionHasPendingReconfig()) {
            getContext().actionReconfig();
            getContext().setState(new WaitReconfig(getContext()));
            return;
        }
        if (getContext().conditionHasPendingReconciliation()) {
            getContext().actionReconciliation();
            getContext().setState(new WaitReconciliation(getContext()));
            return;
        }
        if (getContext().conditionHasPendingReceiptRequest()) {
            getContext().actionReceiptRequest();
            getContext().setState(new WaitReceiptRequestClosed(getContext()));
            return;
        }
        if (getContext().conditionHasPendingSoftwareUpdate()) {
            getContext().actionSoftwareUpdate();
            getContext().setState(new WaitSoftwareUpdate(getContext()));
            return;
        }
        if (getContext().conditionHasPendingSystemInformation()) {
            getContext().actionSystemInformation();
            getContext().setState(new WaitSystemInformation(getContext()));
            return;
        }
        if (getContext().conditionHasPendingTransactionInfoRequest()) {
            getContext().actionTransactionInfoRequest();
            getContext().setState(new WaitTransactionInfoRequestClosed(getContext()));
            return;
        }

        if (getContext().conditionHasPendingLogin()) {
            getContext().actionLogin();
            getContext().setState(new LoggingIn(getContext()));
            return;
        }

        // The feature checks made by the direct request methods are not repeated in this dispatch;
        // a flag already recorded is acted on without regard to the guides.
        if (getContext().conditionHasPendingCloseReader()) {
            getContext().actionCloseReader();
            getContext().setState(new WaitCloseReaderClosed(getContext()));
            return;
        }

        if (getContext().conditionHasPendingOpenReader()) {
            getContext().actionOpenReader();
            getContext().setState(new WaitOpenReaderClosed(getContext()));
            return;
        }

        if (getContext().conditionHasPendingEjectCard()) {
            getContext().actionEjectCard();
            getContext().setState(new WaitEjectCardClosed(getContext()));
            return;
        }

        if (getContext().conditionHasPendingOpenMaintenanceWindow()) {
            getContext().actionOpenMaintenanceWindow();
            getContext().setState(new WaitOpenMaintenanceWindow(getContext()));
            return;
        }

        if (getContext().conditionHasPendingCloseMaintenanceWindow()) {
            getContext().actionCloseMaintenanceWindow();
            getContext().setState(new WaitCloseMaintenanceWindow(getContext()));
            return;
        }

        if (getContext().conditionHasPendingActivateServiceMenu()) {
            getContext().actionActivateServiceMenu();
            getContext().setState(new WaitActivateServiceMenu(getContext()));
            return;
        }

        if (getContext().conditionHasPendingDeviceMaintenance()) {
            getContext().actionDeviceMaintenance();
            getContext().setState(new WaitDeviceMaintenanceClosed(getContext()));
            return;
        }

        if (getContext().conditionHasPendingAgeCheck()) {
            getContext().actionAgeCheck();
            getContext().setState(new WaitAgeCheckClosed(getContext()));
            return;
        }

        // these requests need an activated terminal first
        if (getContext().conditionHasPendingActivate()
                || getContext().conditionHasPendingCommit()
                || getContext().conditionHasPendingRollback()
                || getContext().conditionHasPendingCounterRequest()
                || getContext().conditionHasPendingInitTransaction()
                || getContext().conditionHasPendingInitTransactionWithDialog()
                || getContext().conditionHasPendingTransaction()
                || getContext().conditionHasPendingClientIdentification()
                || getContext().conditionHasPendingBalanceInquiry()
                || getContext().conditionHasPendingLoyaltyData()
                || getContext().conditionHasPendingStartCheckout()
                || getContext().conditionHasPendingFinishCheckout()
                || getContext().conditionHasPendingProvideLoyaltyBasket()
                || getContext().conditionHasPendingProvideVasResult()
                || getContext().conditionHasPendingMobileTopupIssuerInfo()
                || getContext().conditionHasPendingMobileTopup()
                || getContext().conditionHasPendingOpenDialogMode()
                || getContext().conditionHasPendingCloseDialogMode()
                || getContext().conditionHasPendingShowSignatureCapture()
                || getContext().conditionHasPendingShowDialog()
                || getContext().conditionHasPendingSendCardCommand()
                || getContext().conditionHasPendingPrintOnTerminal()) {
            // Any one of the listed flags leads to a single actionActivate. The flag itself is not
            // cleared here; it stays recorded for ActivatingInClosed to find.
            getContext().actionActivate();
            getContext().setState(new ActivatingInClosed(getContext()));
            return;
        }

    }

    /**
     * Unlike the other activation-bound requests, no pending flag is recorded when the terminal is
     * awake, since activation itself is the request; the busy counter is not reset either.
     */
    public void activate() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingActivate();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * A direct request: when awake, the command is sent, the busy counter is reset and the state
     * moves to the wait state; when sleeping, only the pending flag is set, and the command is
     * sent once enterState dispatches it.
     */
    public void applicationInformation() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingApplicationInformation();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionApplicationInformation();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitApplicationInformation(getContext()));
    }

    /**
     * The direct pattern again: the sleeping path sets the pending flag, and the awake path sends
     * the balance command, resets the busy counter and moves to WaitBalance.
     */
    public void balance() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingBalance();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionBalance();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitBalance(getContext()));
    }

    /**
     * Has four cases, checked in order. A busy card process ends the recorded work, reports an
     * error and cancels. Recorded pending work gets the cancel recorded and sent. A sleeping
     * terminal records the cancel and wakes up. Otherwise the cancel is sent as is.
     */
    public void cancel() throws Exception {
        // The pending event and cancel are cleared before the error is reported, so a fresh
        // LoggedIn entered afterwards finds no cancel left to replay.
        if (getContext().conditionIsStateBusy()) {
            // Es ist ein Kartenvorgang aktiv!
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();

            getContext().actionCancel();
            // A new LoggedIn instance replaces this one, so its enterState can dispatch any work
            // that is still recorded.
            getContext().setState(new LoggedIn(getContext()));
            return;
        }

        // The cancel is recorded as well as sent, so enterState's cancel checks see it the next
        // time this state is entered.
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionSetPendingCancel();

            getContext().actionCancel();
            return;
        }

        // A sleeping terminal gets the cancel only through the recorded flag; nothing is sent
        // until after wakeup.
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingCancel();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        // With no card process, no pending work and no sleep, the cancel goes out directly and the
        // state does not change.
        getContext().actionCancel();
    }

    /**
     * The direct pattern again, here for settings: sleeping records the pending flag, awake sends
     * the command, resets the busy counter and moves to WaitChangeSettings.
     */
    public void changeSettings() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingChangeSettings();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionChangeSettings();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitChangeSettings(getContext()));
    }

    /**
     * An activation-bound request: the pending flag is set on both paths, because the commit
     * itself is sent only after activation.
     */
    public void commit() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingCommit();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        // Setting the flag before actionActivate means ActivatingInClosed finds the commit already
        // recorded when it takes over.
        getContext().actionSetPendingCommit();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * Already logged in, so a connect request gets a simulated completion and no transition.
     */
    public void connect() throws Exception {
        getContext().actionSimulateConnectCompleted();
    }

    /**
     * Same pattern as commit: the counter request is recorded on both paths and, when awake, waits
     * for activation.
     */
    public void counterRequest() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingCounterRequest();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingCounterRequest();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * Like activate, this skips the busy counter reset; awake, it moves to DeactivatingInClosed
     * with nothing recorded.
     */
    public void deactivate() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingDeactivate();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionDeactivate();
        getContext().setState(new DeactivatingInClosed(getContext()));
    }

    /**
     * Sleeping records pending DCC rates and wakes the terminal; awake sends the request, resets
     * the busy counter and moves to WaitDccRates.
     */
    public void dccRates() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingDccRates();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionDccRates();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitDccRates(getContext()));
    }

    /**
     * The direct pattern, here for hardware information.
     */
    public void hardwareInformation() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingHardwareInformation();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionHardwareInformation();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitHardwareInformation(getContext()));
    }

    /**
     * Recorded and then activated, like commit; the with-dialog variant below differs only in its
     * flag.
     */
    public void initTransaction() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingInitTransaction();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingInitTransaction();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    public void initTransactionWithDialog() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingInitTransactionWithDialog();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingInitTransactionWithDialog();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * Needs the banking guide; without it an error is reported before anything is recorded. When
     * awake, the command is sent at once and the state moves to WaitClientIdentification. When
     * replayed from enterState, a recorded client identification leads to activation instead.
     */
    public void clientIdentification() throws Exception {
        if (!getContext().conditionHasGuideBanking()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingClientIdentification();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionClientIdentification();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitClientIdentification(getContext()));
    }

    /**
     * Login skips the busy counter reset, unlike logout below.
     */
    public void login() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingLogin();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionLogin();
        getContext().setState(new LoggingIn(getContext()));
    }

    /**
     * When awake, logout resets the busy counter between sending and moving to LoggingOut.
     */
    public void logout() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingLogout();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionLogout();
        getContext().actionBusycounterReset();
        getContext().setState(new LoggingOut(getContext()));
    }

    /**
     * The direct pattern, here for reboot, leading to WaitReboot.
     */
    public void reboot() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingReboot();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionReboot();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitReboot(getContext()));
    }

    /**
     * The direct pattern, here for reconciliation, leading to WaitReconciliation.
     */
    public void reconciliation() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingReconciliation();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionReconciliation();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitReconciliation(getContext()));
    }

    /**
     * The direct pattern, here for a receipt request, leading to WaitReceiptRequestClosed.
     */
    public void receiptRequest() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingReceiptRequest();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionReceiptRequest();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitReceiptRequestClosed(getContext()));
    }

    /**
     * The direct pattern, here for reconfiguration, leading to WaitReconfig.
     */
    public void reconfig() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingReconfig();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionReconfig();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitReconfig(getContext()));
    }

    /**
     * Recorded and then activated, like commit.
     */
    public void rollback() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingRollback();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingRollback();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * The direct pattern, here for a software update, leading to WaitSoftwareUpdate.
     */
    public void softwareUpdate() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingSoftwareUpdate();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSoftwareUpdate();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitSoftwareUpdate(getContext()));
    }

    /**
     * The direct pattern, here for system information, leading to WaitSystemInformation.
     */
    public void systemInformation() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingSystemInformation();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSystemInformation();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitSystemInformation(getContext()));
    }

    /**
     * A transaction is always recorded first; when the terminal is awake it then goes through
     * ActivatingInClosed, like commit.
     */
    public void transaction() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingTransaction();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingTransaction();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * The direct pattern, here for a transaction info request, leading to
     * WaitTransactionInfoRequestClosed.
     */
    public void transactionInfoRequest() throws Exception {
        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingTransactionInfoRequest();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionTransactionInfoRequest();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitTransactionInfoRequestClosed(getContext()));
    }

    /**
     * When the card process goes idle, a new LoggedIn is installed only if work is recorded, so
     * its enterState can dispatch it; with nothing recorded the current instance stays.
     */
    public void trxStateBusyToIdle() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().setState(new LoggedIn(getContext()));
        }
    }

    /**
     * The unattended guide is checked before the wakeup check, so a disabled feature reports an
     * error even while the terminal sleeps, and the request is never recorded.
     */
    public void closeReader() throws Exception {
        if (!getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingCloseReader();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionCloseReader();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitCloseReaderClosed(getContext()));
    }

    /**
     * The same unattended check and direct pattern as closeReader, leading to
     * WaitOpenReaderClosed.
     */
    public void openReader() throws Exception {
        if (!getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingOpenReader();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionOpenReader();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitOpenReaderClosed(getContext()));
    }

    /**
     * Either the unattended or the advanced retail guide is enough; the error is reported only
     * when both are missing.
     */
    public void ejectCard() throws Exception {
        if (!getContext().conditionHasGuideUnattended() && !getContext().conditionHasGuideAdvancedRetail()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingEjectCard();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionEjectCard();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitEjectCardClosed(getContext()));
    }

    /**
     * Needs the unattended guide; otherwise the direct pattern, leading to
     * WaitOpenMaintenanceWindow.
     */
    public void openMaintenanceWindow() throws Exception {
        if (!getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingOpenMaintenanceWindow();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionOpenMaintenanceWindow();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitOpenMaintenanceWindow(getContext()));
    }

    /**
     * Needs the unattended guide; otherwise the direct pattern, leading to
     * WaitCloseMaintenanceWindow.
     */
    public void closeMaintenanceWindow() throws Exception {
        if (!getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingCloseMaintenanceWindow();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionCloseMaintenanceWindow();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitCloseMaintenanceWindow(getContext()));
    }

    /**
     * Needs the unattended guide; otherwise the direct pattern, leading to
     * WaitActivateServiceMenu.
     */
    public void activateServiceMenu() throws Exception {
        if (!getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingActivateServiceMenu();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionActivateServiceMenu();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitActivateServiceMenu(getContext()));
    }

    /**
     * Needs the advanced retail or the banking guide. Unlike the unattended requests, it is
     * recorded and routed through activation.
     */
    public void balanceInquiry() throws Exception {
        if (!getContext().conditionHasGuideAdvancedRetail() && !getContext().conditionHasGuideBanking()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingBalanceInquiry();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingBalanceInquiry();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * Each dialog-guide request (this one and the five methods below) checks the guide, records
     * its flag on both paths and, when awake, activates first.
     */
    public void openDialogMode() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingOpenDialogMode();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingOpenDialogMode();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    public void closeDialogMode() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingCloseDialogMode();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingCloseDialogMode();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * Part of the dialog-guide group: the guide check comes first, then the flag is recorded and
     * activation follows when awake.
     */
    public void showSignatureCapture() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingShowSignatureCapture();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingShowSignatureCapture();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * Part of the dialog-guide group; it differs from openDialogMode only in the pending flag it
     * sets.
     */
    public void showDialog() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingShowDialog();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingShowDialog();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * Part of the dialog-guide group; the card command waits for activation like the others.
     */
    public void sendCardCommand() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingSendCardCommand();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingSendCardCommand();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * Part of the dialog-guide group; printing waits for activation like the others.
     */
    public void printOnTerminal() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingPrintOnTerminal();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingPrintOnTerminal();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * Each value-added-services request from here through mobileTopup checks that guide, then
     * records its flag and activates when awake.
     */
    public void loyaltyData() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingLoyaltyData();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingLoyaltyData();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * Part of the value-added-services group; it differs from loyaltyData only in the pending flag
     * it sets.
     */
    public void startCheckout() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingStartCheckout();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingStartCheckout();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * Part of the value-added-services group, recorded and activated like startCheckout.
     */
    public void finishCheckout() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingFinishCheckout();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingFinishCheckout();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * Part of the value-added-services group, recorded and activated.
     */
    public void provideLoyaltyBasket() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingProvideLoyaltyBasket();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingProvideLoyaltyBasket();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * Part of the value-added-services group, recorded and activated.
     */
    public void provideVasResult() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingProvideVasResult();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingProvideVasResult();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * Part of the value-added-services group, recorded and activated.
     */
    public void mobileTopupIssuerInfo() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingMobileTopupIssuerInfo();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingMobileTopupIssuerInfo();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * Part of the value-added-services group, recorded and activated.
     */
    public void mobileTopup() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingMobileTopup();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionSetPendingMobileTopup();
        getContext().actionActivate();
        getContext().setState(new ActivatingInClosed(getContext()));
    }

    /**
     * Uses the same value-added-services guide check, but follows the direct pattern: it is sent
     * at once and leads to WaitAgeCheckClosed, with no activation step.
     */
    public void ageCheck() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingAgeCheck();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionAgeCheck();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitAgeCheckClosed(getContext()));
    }

    /**
     * The only request gated by the remote guide; otherwise the direct pattern, leading to
     * WaitDeviceMaintenanceClosed.
     */
    public void deviceMaintenance() throws Exception {
        if (!getContext().conditionHasGuideRemote()) {
            getContext().actionErrorDisabledFeature();
            return;
        }

        if (getContext().conditionSupportedWakeup()
                && getContext().conditionIsSleeping()) {
            getContext().actionSetPendingDeviceMaintenance();
            getContext().setState(new WakeupLoggedIn(getContext()));
            return;
        }

        getContext().actionDeviceMaintenance();
        getContext().actionBusycounterReset();
        getContext().setState(new WaitDeviceMaintenanceClosed(getContext()));
    }

    /**
     * Lets the state table in SixmlStateFactories build this state from a context, without calling
     * the constructor directly.
     */
    public static class Factory implements SixmlStateFactories.Factory{
        /**
         * Returns a new LoggedIn on every call, bound to the given context.
         */
        public AbstractState createState(AbstractContext context) {
            return new LoggedIn(context);
        }
    }

}
