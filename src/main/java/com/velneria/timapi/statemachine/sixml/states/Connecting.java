package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

/**
 * DefaultState for state <code>connecting</code>
 */
public class Connecting extends DefaultState {

    /**
     * Fully qualified class name kept as a constant.
     */
    static final String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.Connecting";

    /**
     * Creates a new {@link Connecting} state
     *
     * @param context the context
     */
    public Connecting(AbstractContext context) {
        super(context);
    }

    /**
     * Factory necessary for creating new states on demand
     */
    public static class Factory implements SixmlStateFactories.Factory {

        @Override
        public AbstractState createState(AbstractContext context) {
            return new Connecting(context);
        }

    }

    /**
     * Pattern for every plain request below: reject when a request is already parked, otherwise
     * park this one. A parked request is never overwritten.
     */
    @Override
    public void activate() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingActivate();
        }
    }

    @Override
    public void applicationInformation() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingApplicationInformation();
        }
    }

    /**
     * Cancelling a connect attempt aborts the whole connection, not just the parked request.
     */
    @Override
    public void cancel() throws Exception {
        // The error response is sent first, while the pending event still exists, so it can be
        // answered before the slot is cleared.
        getContext().actionSendErrorResponseDisconnect();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
        // Pending state is cleared before disconnecting so nothing is replayed once the state
        // becomes Disconnected.
        getContext().actionDisconnect();
        getContext().setState(new Disconnected(getContext()));
    }

    @Override
    public void changeSettings() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingChangeSettings();
        }
    }

    @Override
    public void commit() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingCommit();
        }
    }

    /**
     * A second connect while already connecting is always rejected; it is never parked.
     */
    @Override
    public void connect() throws Exception {
        getContext().actionErrorRequestInProgress();
    }

    @Override
    public void counterRequest() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingCounterRequest();
        }
    }

    @Override
    public void deactivate() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingDeactivate();
        }
    }

    @Override
    public void dccRates() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingDccRates();
        }
    }

    @Override
    public void hardwareInformation() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingHardwareInformation();
        }
    }

    @Override
    public void initTransaction() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingInitTransaction();
        }
    }

    @Override
    public void initTransactionWithDialog() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingInitTransactionWithDialog();
        }
    }

    /**
     * Feature-gated requests check the guide first. When the guide is missing the request fails
     * with a disabled-feature error even if another request is parked, and that parked request and
     * any pending cancel are cleared as well.
     */
    @Override
    public void clientIdentification() throws Exception {
        if (!getContext().conditionHasGuideBanking()) {
            // Clearing happens before the error is raised, so the error handler sees an empty
            // pending slot.
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingClientIdentification();
        }
    }

    @Override
    public void login() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingLogin();
        }
    }

    @Override
    public void logout() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingLogout();
        }
    }

    @Override
    public void reboot() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingReboot();
        }
    }

    @Override
    public void reconciliation() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingReconciliation();
        }
    }

    @Override
    public void receiptRequest() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingReceiptRequest();
        }
    }

    @Override
    public void reconfig() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingReconfig();
        }
    }

    @Override
    public void rollback() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingRollback();
        }
    }

    @Override
    public void softwareUpdate() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingSoftwareUpdate();
        }
    }

    @Override
    public void systemInformation() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingSystemInformation();
        }
    }

    @Override
    public void transaction() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingTransaction();
        }
    }

    @Override
    public void transactionInfoRequest() throws Exception {
        if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingTransactionInfoRequest();
        }
    }

    /**
     * Connection established. The pending event is not touched here; it stays parked and is
     * handled by the state entered next.
     */
    @Override
    public void connected() throws Exception {
        // With silent login enabled, a default login request is prepared and sent straight away
        // instead of waiting for the caller to log in.
        if (getContext().conditionIsEnabledSilentLogin()) {
            getContext().actionSetDefaultLoginRequest();
            getContext().setState(new LoginRequest(getContext()));
        } else {
            getContext().setState(new LoggedOut(getContext()));
        }
    }

    @Override
    public void connectFailed() throws Exception {
        // Auto-connect retries only once: the run-away flag is set before reconnecting, so a
        // second failure while it is still set falls through to Disconnected instead of looping.
        if (getContext().conditionIsEnabledAutoConnect() && !getContext().conditionRunAwayProtection()) {
            // Mark the retry before issuing it, so the check above sees it on the next
            // connectFailed.
            getContext().actionRunAwayProtection();
            // A parked request is dropped on failure rather than carried into the retry, so
            // callers never see it replayed against a connection they did not ask for twice.
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionConnect();
            // Re-enter Connecting with a fresh state object; the pending slot is empty again, so
            // new requests may be parked during the retry.
            getContext().setState(new Connecting(getContext()));
        } else {
            // Without auto-connect (or after the one retry), the parked request and any pending
            // cancel are discarded before going to Disconnected.
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().setState(new Disconnected(getContext()));
        }
    }

    /**
     * Reader, maintenance window and service menu requests need the unattended guide.
     */
    @Override
    public void closeReader() throws Exception {
        if (!getContext().conditionHasGuideUnattended()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingCloseReader();
        }
    }

    @Override
    public void openReader() throws Exception {
        if (!getContext().conditionHasGuideUnattended()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingOpenReader();
        }
    }

    /**
     * Available when either the unattended or the advanced retail guide is active.
     */
    @Override
    public void ejectCard() throws Exception {
        if (!(getContext().conditionHasGuideUnattended() || getContext().conditionHasGuideAdvancedRetail())) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingEjectCard();
        }
    }

    @Override
    public void openMaintenanceWindow() throws Exception {
        if (!getContext().conditionHasGuideUnattended()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingOpenMaintenanceWindow();
        }
    }

    @Override
    public void closeMaintenanceWindow() throws Exception {
        if (!getContext().conditionHasGuideUnattended()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingCloseMaintenanceWindow();
        }
    }

    @Override
    public void activateServiceMenu() throws Exception {
        if (!getContext().conditionHasGuideUnattended()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingActivateServiceMenu();
        }
    }

    /**
     * Available when either the advanced retail or the banking guide is active.
     */
    @Override
    public void balanceInquiry() throws Exception {
        if (!(getContext().conditionHasGuideAdvancedRetail() || getContext().conditionHasGuideBanking())) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingBalanceInquiry();
        }
    }

    /**
     * Dialog-mode requests need the dialog guide; the same gate is used by the signature, dialog,
     * card command and print requests that follow.
     */
    @Override
    public void openDialogMode() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingOpenDialogMode();
        }
    }

    @Override
    public void closeDialogMode() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingCloseDialogMode();
        }
    }

    @Override
    public void showSignatureCapture() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingShowSignatureCapture();
        }
    }

    @Override
    public void showDialog() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingShowDialog();
        }
    }

    @Override
    public void sendCardCommand() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingSendCardCommand();
        }
    }

    @Override
    public void printOnTerminal() throws Exception {
        if (!getContext().conditionHasGuideDialog()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingPrintOnTerminal();
        }
    }

    /**
     * Loyalty, checkout, VAS, mobile top-up and age check requests all need the value added
     * services guide.
     */
    @Override
    public void loyaltyData() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingLoyaltyData();
        }
    }

    @Override
    public void startCheckout() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingStartCheckout();
        }
    }

    @Override
    public void finishCheckout() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingFinishCheckout();
        }
    }

    @Override
    public void provideLoyaltyBasket() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingProvideLoyaltyBasket();
        }
    }

    @Override
    public void provideVasResult() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingProvideVasResult();
        }
    }

    @Override
    public void mobileTopupIssuerInfo() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingMobileTopupIssuerInfo();
        }
    }

    @Override
    public void mobileTopup() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingMobileTopup();
        }
    }

    @Override
    public void ageCheck() throws Exception {
        if (!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingAgeCheck();
        }
    }

    /**
     * Needs the remote guide.
     */
    @Override
    public void deviceMaintenance() throws Exception {
        if (!getContext().conditionHasGuideRemote()) {
            getContext().actionClearPendingEvent();
            getContext().actionClearPendingCancel();
            getContext().actionErrorDisabledFeature();
        } else if (getContext().conditionHasPendingEvent()) {
            getContext().actionErrorRequestInProgress();
        } else {
            getContext().actionSetPendingDeviceMaintenance();
        }
    }

    /**
     * Keep-alive traffic and timers are meaningless before a connection exists, so all three
     * events are swallowed in this state.
     */
    @Override
    public void notificationKeepAlive() throws Exception {
        // ignore
    }

    @Override
    public void keepAliveTimer() throws Exception {
        // ignore
    }

    @Override
    public void keepAliveTimeout() throws Exception {
        // ignore
    }

}
