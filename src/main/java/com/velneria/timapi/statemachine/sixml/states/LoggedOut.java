/*
 * Implements the logged-out state of a state machine. Each request event is written down as
 * pending on the shared context, a default login request is prepared, and the context is switched
 * to a new LoginRequest state, so no request runs until login. On entry the state cancels the
 * timeout, settles a pending cancel or logout, and starts a login if any request is still pending.
 * Requests tied to an optional feature first check the matching guide condition and report a
 * disabled feature otherwise. Cancel, connect and logout are answered here without leaving this
 * state.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

/**
 * All state lives on the context returned by getContext(), not in fields of this class, so a fresh
 * instance built for each transition behaves the same as any earlier one.
 */
public class LoggedOut extends DefaultState {
    /**
     * Holds the fully qualified class name as a literal rather than deriving it, so it has to be
     * edited by hand if the class is renamed or moved.
     */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.LoggedOut";

    public LoggedOut(AbstractContext context) {
        super(context);
    }

    /**
     * Runs on entry. It first tidies up a pending cancel or logout, then checks whether any
     * deferred request is still waiting and, if so, moves straight on to logging in.
     */
    public void enterState() throws Exception {
        // The base class entry step runs before any of this state's own steps.
        super.enterState();
        // The timeout is cancelled on every entry, whatever is pending, so no timer armed by an
        // earlier state can fire while logged out.
        getContext().actionCancelTimeout();
        // A pending cancel is answered with the cancelled-by-ECR error. The pending event is
        // cleared before the error is raised so the cancelled request is not reported twice or
        // carried forward.
        if (getContext().conditionHasPendingCancel()) {
            getContext().actionClearPendingCancel();
            getContext().actionClearPendingEvent();
            getContext().actionErrorCancelledByEcr();
        }
        // A pending logout needs no round trip because the session is already logged out, so
        // completion is simulated. The pending event and the pending cancel are both cleared first
        // so neither is acted on later.
        if (getContext().conditionHasPendingLogout()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionSimulateLogoutCompleted();
        }
        // The login check tests 44 pending flags, and pending login is one of them even though
        // login() below sets no flag. A new deferrable request needs both a pending setter in its
        // handler and a term here; without the term, a request left pending on re-entry would stay
        // parked and no login would start for it.
        if (getContext().conditionHasPendingActivate()
                || getContext().conditionHasPendingApplicationInformation()
                || getContext().conditionHasPendingBalance()
                || getContext().conditionHasPendingChangeSettings()
                || getContext().conditionHasPendingCommit()
                || getContext().conditionHasPendingRollback()
                || getContext().conditionHasPendingCounterRequest()
                || getContext().conditionHasPendingDccRates()
                || getContext().conditionHasPendingDeactivate()
                || getContext().conditionHasPendingHardwareInformation()
                || getContext().conditionHasPendingInitTransaction()
                || getContext().conditionHasPendingInitTransactionWithDialog()
                || getContext().conditionHasPendingLogin()
                || getContext().conditionHasPendingReboot()
                || getContext().conditionHasPendingReconfig()
                || getContext().conditionHasPendingReceiptRequest()
                || getContext().conditionHasPendingReconciliation()
                || getContext().conditionHasPendingSoftwareUpdate()
                || getContext().conditionHasPendingSystemInformation()
                || getContext().conditionHasPendingTransaction()
                || getContext().conditionHasPendingTransactionInfoRequest()
                || getContext().conditionHasPendingClientIdentification()
                || getContext().conditionHasPendingCloseReader()
                || getContext().conditionHasPendingOpenReader()
                || getContext().conditionHasPendingEjectCard()
                || getContext().conditionHasPendingOpenMaintenanceWindow()
                || getContext().conditionHasPendingCloseMaintenanceWindow()
                || getContext().conditionHasPendingActivateServiceMenu()
                || getContext().conditionHasPendingBalanceInquiry()
                || getContext().conditionHasPendingOpenDialogMode()
                || getContext().conditionHasPendingCloseDialogMode()
                || getContext().conditionHasPendingShowSignatureCapture()
                || getContext().conditionHasPendingShowDialog()
                || getContext().conditionHasPendingSendCardCommand()
                || getContext().conditionHasPendingPrintOnTerminal()
                || getContext().conditionHasPendingLoyaltyData()
                || getContext().conditionHasPendingStartCheckout()
                || getContext().conditionHasPendingFinishCheckout()
                || getContext().conditionHasPendingProvideLoyaltyBasket()
                || getContext().conditionHasPendingProvideVasResult()
                || getContext().conditionHasPendingMobileTopupIssuerInfo()
                || getContext().conditionHasPendingMobileTopup()
                || getContext().conditionHasPendingAgeCheck()
                || getContext().conditionHasPendingDeviceMaintenance()) {
            // The default login request is set before the state switch, so LoginRequest finds it
            // ready when it takes over.
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    /**
     * This is the pattern most handlers follow. Record the request as pending, set the default
     * login request, then switch to LoginRequest. The request itself is not sent here; it stays
     * recorded on the context while the login runs.
     */
    public void activate() throws Exception {
        getContext().actionSetPendingActivate();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    public void applicationInformation() throws Exception {
        getContext().actionSetPendingApplicationInformation();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    public void balance() throws Exception {
        getContext().actionSetPendingBalance();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    /**
     * Cancel has three outcomes. If the state is busy, the pending request is dropped and reported
     * as cancelled. If an event is only pending, the cancel is parked. Otherwise the cancel is
     * simply forwarded.
     */
    public void cancel() throws Exception {
        // In the busy case the order matters. The pending event and cancel are cleared, the error
        // is raised, and then the cancel goes out, so no stale pending flag survives into the
        // fresh LoggedOut state set below.
        if (getContext().conditionIsStateBusy()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorCancelledByEcr();
            getContext().actionCancel();
            getContext().setState(new LoggedOut(getContext()));
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionSetPendingCancel();
            getContext().actionCancel();
        } else {
            // When nothing is pending or busy, only the cancel is forwarded. No state change or
            // error follows.
            getContext().actionCancel();
        }
    }

    public void changeSettings() throws Exception {
        getContext().actionSetPendingChangeSettings();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    public void commit() throws Exception {
        getContext().actionSetPendingCommit();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    /**
     * Connect is answered at once with a simulated completion. The state does not change, and no
     * login is prepared.
     */
    public void connect() throws Exception {
        getContext().actionSimulateConnectCompleted();
    }

    public void counterRequest() throws Exception {
        getContext().actionSetPendingCounterRequest();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    public void deactivate() throws Exception {
        getContext().actionSetPendingDeactivate();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    public void dccRates() throws Exception {
        getContext().actionSetPendingDccRates();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    public void hardwareInformation() throws Exception {
        getContext().actionSetPendingHardwareInformation();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    public void initTransaction() throws Exception {
        getContext().actionSetPendingInitTransaction();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    public void initTransactionWithDialog() throws Exception {
        getContext().actionSetPendingInitTransactionWithDialog();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    /**
     * Client identification is accepted only when the banking guide is enabled. Otherwise it is
     * rejected with a disabled-feature error, sets no pending flag, and stays in this state.
     */
    public void clientIdentification() throws Exception {
        if (!getContext().conditionHasGuideBanking()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingClientIdentification();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    /**
     * An explicit login sets no pending flag, because the login itself is the requested work.
     */
    public void login() throws Exception {
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    /**
     * Logout while already logged out is reported as completed straight away. The state stays the
     * same.
     */
    public void logout() throws Exception {
        getContext().actionSimulateLogoutCompleted();
    }

    /**
     * The three keep-alive handlers have empty bodies. They override the base class, so keep-alive
     * timers, timeouts and notifications have no effect while logged out.
     */
    public void keepAliveTimeout() throws Exception {
    }

    public void keepAliveTimer() throws Exception {
    }

    public void notificationKeepAlive() throws Exception {
    }


    public void reboot() throws Exception {
        getContext().actionSetPendingReboot();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    public void reconciliation() throws Exception {
        getContext().actionSetPendingReconciliation();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    public void receiptRequest() throws Exception {
        getContext().actionSetPendingReceiptRequest();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    public void reconfig() throws Exception {
        getContext().actionSetPendingReconfig();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    public void rollback() throws Exception {
        getContext().actionSetPendingRollback();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    public void softwareUpdate() throws Exception {
        getContext().actionSetPendingSoftwareUpdate();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    public void systemInformation() throws Exception {
        getContext().actionSetPendingSystemInformation();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    public void transaction() throws Exception {
        getContext().actionSetPendingTransaction();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    public void transactionInfoRequest() throws Exception {
        getContext().actionSetPendingTransactionInfoRequest();
        getContext().actionSetDefaultLoginRequest();
        getContext().setState(new LoginRequest(getContext()));
    }

    /**
     * This handler acts only when an event is pending. It replaces the current state with a fresh
     * LoggedOut instance; without a pending event the busy-to-idle change is ignored.
     */
    public void trxStateBusyToIdle() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().setState(new LoggedOut(getContext()));
        }
    }

    /**
     * Reader, maintenance window and service menu requests require the unattended guide. Without
     * it they are rejected before any pending flag is set, so enterState never starts a login for
     * them.
     */
    public void closeReader() throws Exception {
        if (!getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingCloseReader();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    public void openReader() throws Exception {
        if (!getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingOpenReader();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    /**
     * Eject card is refused only when both guides are missing. For example, with advanced retail
     * enabled and unattended disabled, the first negation is true but the second is false, so the
     * request is deferred and a login starts.
     */
    public void ejectCard() throws Exception {
        if ((!getContext().conditionHasGuideUnattended()) && (!getContext().conditionHasGuideAdvancedRetail())) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingEjectCard();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    public void openMaintenanceWindow() throws Exception {
        if (!getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingOpenMaintenanceWindow();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    public void closeMaintenanceWindow() throws Exception {
        if (!getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingCloseMaintenanceWindow();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    public void activateServiceMenu() throws Exception {
        if (!getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingActivateServiceMenu();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    /**
     * Balance inquiry uses the same two-guide rule, here with advanced retail and banking. Either
     * guide alone is enough for the request to be deferred.
     */
    public void balanceInquiry() throws Exception {
        if ((!getContext().conditionHasGuideAdvancedRetail()) && (!getContext().conditionHasGuideBanking())) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingBalanceInquiry();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    /**
     * Opening and closing dialog mode, signature capture, show dialog, card commands and terminal
     * printing all require the dialog guide. Each uses the same reject-or-defer shape.
     */
    public void openDialogMode() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingOpenDialogMode();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    public void closeDialogMode() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingCloseDialogMode();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    public void showSignatureCapture() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingShowSignatureCapture();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    public void showDialog() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingShowDialog();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    public void sendCardCommand() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingSendCardCommand();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    public void printOnTerminal() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingPrintOnTerminal();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    /**
     * The loyalty, checkout, VAS result, mobile top-up and age check requests require the
     * value-added-services guide before they are deferred.
     */
    public void loyaltyData() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingLoyaltyData();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    public void startCheckout() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingStartCheckout();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    public void finishCheckout() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingFinishCheckout();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    public void provideLoyaltyBasket() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingProvideLoyaltyBasket();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    public void provideVasResult() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingProvideVasResult();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    public void mobileTopupIssuerInfo() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingMobileTopupIssuerInfo();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    public void mobileTopup() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingMobileTopup();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    public void ageCheck() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingAgeCheck();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    /**
     * Device maintenance is gated on the remote guide, the only request here that checks that
     * condition.
     */
    public void deviceMaintenance() throws Exception {
        if (!getContext().conditionHasGuideRemote()) {
            getContext().actionErrorDisabledFeature();
        } else {
            getContext().actionSetPendingDeviceMaintenance();
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        }
    }

    /**
     * Lets the state machine build this state from a context through the
     * SixmlStateFactories.Factory interface. Each call returns a new instance bound to the given
     * context.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        public AbstractState createState(AbstractContext context) {
            return new LoggedOut(context);
        }
    }

}
