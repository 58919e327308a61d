/*
 * Handles every event that arrives while the state machine has no open connection, with the shared
 * context holding all the data. Most request events follow one shape: record a pending marker for
 * that request on the context, ask the context to connect, and replace the current state with a
 * new Connecting state. Requests tied to an optional feature group first test a context condition
 * and, when it fails, report a disabled-feature error and stay in this state. Connection results
 * move on to LoggedOut or, under auto-connect, retry, while cancel and keep-alive events are
 * ignored.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

/**
 * Each handler builds a fresh object for the next state and passes on the same context, so the
 * states hold nothing of their own beyond that context.
 */
public class Disconnected extends DefaultState {
    static final String CLASS_NAME = Disconnected.class.getName();

    /**
     * The context is handed to the base class; this class keeps no field of its own and reaches
     * the context only through getContext.
     */
    public Disconnected(final AbstractContext context){
        super(context);
    }

    @Override
    public void enterState() throws Exception {
        // The inherited entry step runs before the resets below, so whatever it does sees the
        // context as the previous state left it.
        super.enterState();
        // Entry resets the context's sleep, wrong-state recovery, timeout, pending-event and
        // pending-cancel markers, so a connection started later from here begins without work
        // queued before this state was entered.
        getContext().actionClearSleepState();
        getContext().actionClearRecoveringWrongState();
        getContext().actionCancelTimeout();
        getContext().actionClearPendingEvent();
        getContext().actionClearPendingCancel();
    }

    @Override
    public void activate() throws Exception {
        // Order for each request: the pending marker is set first, then the connect is started,
        // then the state switches to Connecting. The request itself is not sent here; it is only
        // recorded on the context, and nothing in this class reads the marker back.
        getContext().actionSetPendingActivate();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void applicationInformation() throws Exception {
        // Same three steps as activate; the ungated handlers down to transactionInfoRequest differ
        // only in which pending marker they set.
        getContext().actionSetPendingApplicationInformation();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void balance() throws Exception {
        getContext().actionSetPendingBalance();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void changeSettings() throws Exception {
        getContext().actionSetPendingChangeSettings();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void commit() throws Exception {
        getContext().actionSetPendingCommit();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void connect() throws Exception {
        // Unlike the other request handlers, a plain connect records no pending marker, so
        // Connecting is entered with nothing queued by this call.
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void counterRequest() throws Exception {
        getContext().actionSetPendingCounterRequest();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void deactivate() throws Exception {
        getContext().actionSetPendingDeactivate();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void disconnect() throws Exception {
        // No actionDisconnect call and no state change: with nothing to close, it calls
        // actionSimulateDisconnectCompleted and remains in Disconnected.
        getContext().actionSimulateDisconnectCompleted();
    }

    @Override
    public void dccRates() throws Exception {
        getContext().actionSetPendingDccRates();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void hardwareInformation() throws Exception {
        getContext().actionSetPendingHardwareInformation();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void initTransaction() throws Exception {
        getContext().actionSetPendingInitTransaction();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void initTransactionWithDialog() throws Exception {
        getContext().actionSetPendingInitTransactionWithDialog();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void clientIdentification() throws Exception {
        // Feature gate: without the banking guide the error is reported and the method returns
        // before any marker is set or any connect is started, so the state stays Disconnected and
        // nothing is queued.
        if (! getContext().conditionHasGuideBanking()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingClientIdentification();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void login() throws Exception {
        getContext().actionSetPendingLogin();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void logout() throws Exception {
        getContext().actionSetPendingLogout();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void reboot() throws Exception {
        getContext().actionSetPendingReboot();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void reconciliation() throws Exception {
        getContext().actionSetPendingReconciliation();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void receiptRequest() throws Exception {
        getContext().actionSetPendingReceiptRequest();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void reconfig() throws Exception {
        getContext().actionSetPendingReconfig();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void rollback() throws Exception {
        getContext().actionSetPendingRollback();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void softwareUpdate() throws Exception {
        getContext().actionSetPendingSoftwareUpdate();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void systemInformation() throws Exception {
        getContext().actionSetPendingSystemInformation();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void transaction() throws Exception {
        getContext().actionSetPendingTransaction();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void transactionInfoRequest() throws Exception {
        getContext().actionSetPendingTransactionInfoRequest();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void connected() throws Exception {
        // A connected event moves straight to LoggedOut; no action runs and no pending marker is
        // touched here.
        getContext().setState(new LoggedOut(getContext()));
    }

    @Override
    public void connectFailed() throws Exception {
        // Retries only when auto-connect is enabled and the run-away condition is false, and
        // actionRunAwayProtection runs before each reconnect. Example: auto-connect on and the
        // guard false gives one actionConnect and a switch to Connecting; auto-connect off, or the
        // guard true, does nothing at all, with no error reported and the state left as
        // Disconnected.
        if (getContext().conditionIsEnabledAutoConnect() && !getContext().conditionRunAwayProtection()) {
            getContext().actionRunAwayProtection();
            getContext().actionConnect();
            getContext().setState(new Connecting(getContext()));
        }
    }

    @Override
    public void closeReader() throws Exception {
        // Reader, maintenance-window and service-menu requests all need the unattended guide, and
        // the same gate guards each of them below.
        if (! getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingCloseReader();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void openReader() throws Exception {
        if (! getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingOpenReader();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void ejectCard() throws Exception {
        // Either guide is enough, and only both missing reports the error. Example: unattended
        // false, advanced retail true gives !false && !true, which is true && false, so false; the
        // gate is skipped and the request goes ahead.
        if (! getContext().conditionHasGuideUnattended() && ! getContext().conditionHasGuideAdvancedRetail()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingEjectCard();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void openMaintenanceWindow() throws Exception {
        if (! getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingOpenMaintenanceWindow();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void closeMaintenanceWindow() throws Exception {
        if (! getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingCloseMaintenanceWindow();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void activateServiceMenu() throws Exception {
        if (! getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingActivateServiceMenu();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void balanceInquiry() throws Exception {
        // Same either-or gate: balance inquiry needs the advanced retail guide or the banking
        // guide, and only both missing reports the error.
        if (! getContext().conditionHasGuideAdvancedRetail() && ! getContext().conditionHasGuideBanking()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingBalanceInquiry();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void openDialogMode() throws Exception {
        // The dialog guide gates this handler and the next five (close dialog mode, signature
        // capture, show dialog, card command, print on terminal) in the same way.
        if(! getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingOpenDialogMode();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void closeDialogMode() throws Exception {
        if(! getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingCloseDialogMode();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void showSignatureCapture() throws Exception {
        if(! getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingShowSignatureCapture();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void showDialog() throws Exception {
        if(! getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingShowDialog();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void sendCardCommand() throws Exception {
        if(! getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingSendCardCommand();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void printOnTerminal() throws Exception {
        if(! getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingPrintOnTerminal();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void loyaltyData() throws Exception {
        // The value-added services guide gates the eight handlers from loyaltyData down to
        // ageCheck in the same way.
        if(! getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingLoyaltyData();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void startCheckout() throws Exception {
        if(! getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingStartCheckout();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void finishCheckout() throws Exception {
        if(! getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingFinishCheckout();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void provideLoyaltyBasket() throws Exception {
        if(! getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingProvideLoyaltyBasket();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void provideVasResult() throws Exception {
        if(! getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingProvideVasResult();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void mobileTopupIssuerInfo() throws Exception {
        if(! getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingMobileTopupIssuerInfo();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void mobileTopup() throws Exception {
        if(! getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingMobileTopup();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void ageCheck() throws Exception {
        if(! getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingAgeCheck();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    @Override
    public void deviceMaintenance() throws Exception {
        // Device maintenance is the only handler gated by the remote guide.
        if(! getContext().conditionHasGuideRemote()) {
            getContext().actionErrorDisabledFeature();
            return;
        }
        getContext().actionSetPendingDeviceMaintenance();
        getContext().actionConnect();
        getContext().setState(new Connecting(getContext()));
    }

    /**
     * Empty override: a cancel here is accepted and dropped without error, leaving the state and
     * the context unchanged.
     */
    @Override
    public void cancel() throws Exception {
    }

    /**
     * A repeated disconnected event is dropped; the state is already Disconnected.
     */
    @Override
    public void disconnected() throws Exception {
    }

    /**
     * The keep-alive timeout, timer and notification are all no-ops here, so no keep-alive
     * handling runs in this state.
     */
    @Override
    public void keepAliveTimeout() throws Exception {
    }

    @Override
    public void keepAliveTimer() throws Exception {
    }

    @Override
    public void notificationKeepAlive() throws Exception {
    }

    /**
     * Lets the state factories build this state from a context alone, without naming the
     * constructor.
     */
    public static class Factory implements SixmlStateFactories.Factory {
        @Override
        public AbstractState createState(final AbstractContext context) {
            return new Disconnected(context);
        }
    }
}
