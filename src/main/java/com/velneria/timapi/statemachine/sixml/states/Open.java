/*
 * Handles the requests that the SIXml state machine receives while in its Open state, and
 * dispatches the requests still pending when that state is entered. The context reached through
 * getContext() holds all shared state: the pending flags, the sleep and feature conditions, and
 * the actions. These methods only read conditions, call actions and pick the next state with
 * setState. When wakeup is supported and the device sleeps, a request is recorded with an
 * actionSetPending call and the machine moves to WakeupOpen. Otherwise a request is either sent at
 * once and followed by its Wait state, or recorded as pending and followed by DeactivatingInOpen.
 * enterState then tests the conditionHasPending checks in a fixed order and sends at most one
 * request from the main chain.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

/**
 * The Open state. Handlers not overridden here come from DefaultState. Each override decides, for
 * one request, whether to send it now, to defer it behind a wakeup, to deactivate first, or to
 * reject it with actionErrorDisabledFeature when the matching guide condition is false.
 */
public class Open extends DefaultState {

    /**
     * Package-private constant holding this class's fully qualified name as a string; it spells
     * the same package and class name as the declaration above, so a rename or move has to update
     * it by hand.
     */
    final static String CLASS_NAME = "com.velneria.timapi.statemachine.sixml.states.Open";

    /**
     * Lets code that only holds a SixmlStateFactories.Factory build an Open state for a given
     * context without naming this class.
     */
    public static class Factory implements SixmlStateFactories.Factory {

		/**
		 * Returns a new Open instance bound to the supplied context on every call; no instance is
		 * cached or shared between calls.
		 */
		@Override
		public AbstractState createState(AbstractContext context) {
			return new com.velneria.timapi.statemachine.sixml.states.Open(context);
		}

	}

	/**
	 * Only forwards the context to DefaultState; getContext() in every method below returns
	 * whatever that superclass stored here.
	 */
	public Open(AbstractContext context) {
		super(context);
	}

    /**
     * Dispatch on entry: it cancels the timeout, then either hands off to WakeupOpen or works
     * through the pending flags in source order. Only the first matching branch of the main
     * else-if chain runs. For example, with both a commit and a transaction pending, only
     * actionCommit is called and the state becomes WaitCommit, while the transaction flag is left
     * for a later entry. The cancel, activate and close-dialog blocks are separate if statements,
     * so they can run in the same entry as a chain branch.
     */
    @Override
	public void enterState() throws Exception {

        // code executed before state's enterEvent
        super.enterState();

        // Runs before any branch, so every path through enterState, including one that finds
        // nothing pending and leaves the state as Open, starts by calling actionCancelTimeout.
        getContext().actionCancelTimeout();

        // All three conditions must hold: a pending event, wakeup support and a sleeping device.
        // In that case nothing is cleared or sent, so every pending flag is still set after the
        // move to WakeupOpen. If any one of the three is false, the else branch processes the
        // flags directly, even when the device sleeps but nothing is pending.
        if ( getContext().conditionHasPendingEvent() == true && getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init AWAKE state
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else
        {
            // cancle request
            if (getContext().conditionHasPendingCancel() == true) 
            {
                // A pending cancel is consumed before any other request is looked at. Both the
                // cancel flag and the pending event are cleared, and the caller is sent the
                // cancelled-by-ECR error, so no request from the chain below runs on the strength
                // of the cleared event.
                getContext().actionClearPendingCancel();
                getContext().actionClearPendingEvent();
                getContext().actionErrorCancelledByEcr();
            }
            
            // activate request
            if (getContext().conditionHasPendingActivate() == true) 
            {
                // A pending activate clears the other pending event and any pending cancel, then
                // starts the activation and moves to ActivatingInOpen.
                getContext().actionClearPendingEvent();
                // The order is clear the event, clear the cancel, then actionActivate, so
                // activation starts with neither flag still set. setState does not end the method:
                // the second cancel block and the else-if chain below are still evaluated against
                // the context after the move to ActivatingInOpen.
                getContext().actionClearPendingCancel();
                getContext().actionActivate();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.ActivatingInOpen(getContext()));
            }

            // cancle request after activate
            if (getContext().conditionHasPendingCancel() == true) 
            {
                // Same handling as the first cancel block, checked again after the activate step.
                // Its clear-then-error order means that a cancel found here also discards the
                // pending event before the chain below is tested.
                getContext().actionClearPendingCancel();
                getContext().actionClearPendingEvent();
                getContext().actionErrorCancelledByEcr();
            }
            
            // commit request
            if (getContext().conditionHasPendingCommit() == true) 
            {
                // Head of the main chain, so a pending commit outranks every other request in it.
                // The commit is sent and the machine waits in WaitCommit. No pending flag is
                // cleared in this branch.
                getContext().actionCommit();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitCommit(getContext()));
            }
            
            // rollback request
            else if (getContext().conditionHasPendingRollback() == true) {
                // Second in the chain. It is only reached when no commit is pending, and it then
                // sends the rollback and waits in WaitRollback.
                getContext().actionRollback();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitRollback(getContext()));
            }

            // counter request
            else if (getContext().conditionHasPendingCounterRequest() == true) 
            {
                // Dispatches a deferred counter request. This is the same pair of calls the direct
                // counterRequest handler makes, except that actionBusycounterReset is not called
                // here.
                getContext().actionCounterRequest();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitCounterRequest(getContext()));
            }
            
            // init transaction request
            else if (getContext().conditionHasPendingInitTransaction() == true) {
                // The plain init-transaction request is tested before the with-dialog variant. If
                // both flags were set, only actionInitTransaction would be sent.
                getContext().actionInitTransaction();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitInitTransaction(getContext()));
            }
            
            // init transaction with dialog request
            else if (getContext().conditionHasPendingInitTransactionWithDialog() == true) {
                // Reached only when neither a plain init-transaction nor any earlier request in
                // the chain is pending.
                getContext().actionInitTransactionWithDialog();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitInitTransactionWithDialog(getContext()));
            }
            
            // receipt request
            else if (getContext().conditionHasPendingReceiptRequest() == true) {
                // Deferred receipt requests go to WaitReceiptRequestOpen, the same target the
                // direct receiptRequest handler uses when the device is awake.
                getContext().actionReceiptRequest();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitReceiptRequestOpen(getContext()));
            }
            
            // transaction request
            else if (getContext().conditionHasPendingTransaction() == true) {
                // A pending transaction ranks below commit, rollback, counter, both
                // init-transaction forms and the receipt request. With a receipt request also
                // pending, the transaction waits for a later entry.
                getContext().actionTransaction();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitTransaction(getContext()));
            }
            
            // transaction info request
            else if (getContext().conditionHasPendingTransactionInfoRequest() == true) 
            {
                // Dispatches a pending transaction-info request into
                // WaitTransactionInfoRequestOpen.
                getContext().actionTransactionInfoRequest();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitTransactionInfoRequestOpen(getContext()));
            }
            
            // deactivate request
            else if (getContext().conditionHasPendingDeactivate() == true) {
                // Unlike most branches of the chain, deactivate clears the pending event and the
                // pending cancel before acting. A cancel or event left from earlier is therefore
                // not carried into DeactivatingInOpen.
                getContext().actionClearPendingEvent();
                getContext().actionClearPendingCancel();
                getContext().actionDeactivate();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
            }
            
            // client identification request
            else if (getContext().conditionHasPendingClientIdentification() == true) 
            {
                // Unlike the direct clientIdentification handler, this branch does not test
                // conditionHasGuideBanking. The feature check happens only when the request first
                // arrives.
                getContext().actionClientIdentification();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitClientIdentification(getContext()));
            }
            
            // close reader request
            else if (getContext().conditionHasPendingCloseReader() == true) 
            {
                // Pending close-reader outranks open-reader, because it is tested first. Both lead
                // to their own Wait state in the Open family.
                getContext().actionCloseReader();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitCloseReaderOpen(getContext()));
            }
            
            // open reader request
            else if (getContext().conditionHasPendingOpenReader() == true) 
            {
                // Dispatches a deferred open-reader request. As with close-reader, the
                // guide-unattended check was already made when the request arrived.
                getContext().actionOpenReader();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitOpenReaderOpen(getContext()));
            }
            
            // ejectCard request
            else if (getContext().conditionHasPendingEjectCard() == true) 
            {
                // Pending eject-card requests are dispatched here without re-testing the
                // unattended or advanced-retail conditions.
                getContext().actionEjectCard();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitEjectCardOpen(getContext()));
            }
            
            // balance inquiry request
            else if (getContext().conditionHasPendingBalanceInquiry() == true) 
            {
                // Dispatches a deferred balance inquiry into WaitBalanceInquiry.
                getContext().actionBalanceInquiry();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitBalanceInquiry(getContext()));
            }
            
            // loyalty data request
            else if (getContext().conditionHasPendingLoyaltyData() == true) 
            {
                // First of the value-added-services requests in the chain. Loyalty data outranks
                // start and finish checkout, basket, VAS result, top-up and age check.
                getContext().actionLoyaltyData();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitLoyaltyData(getContext()));
            }
            
            // start checkout request
            else if (getContext().conditionHasPendingStartCheckout() == true) 
            {
                // Start checkout is tested before finish checkout, so with both pending only the
                // start is sent on this entry.
                getContext().actionStartCheckout();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitStartCheckout(getContext()));
            }
            
            // finish checkout request
            else if (getContext().conditionHasPendingFinishCheckout() == true) 
            {
                // Dispatches a pending finish-checkout into WaitFinishCheckout.
                getContext().actionFinishCheckout();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitFinishCheckout(getContext()));
            }
            
            // Provide loyalty basket request
            else if (getContext().conditionHasPendingProvideLoyaltyBasket() == true) 
            {
                // Dispatches a pending loyalty basket into WaitProvideLoyaltyBasket.
                getContext().actionProvideLoyaltyBasket();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitProvideLoyaltyBasket(getContext()));
            }
                
            // Provide vas result
            else if (getContext().conditionHasPendingProvideVasResult() == true) 
            {
                // Dispatches a pending VAS result into WaitProvideVasResult.
                getContext().actionProvideVasResult();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitProvideVasResult(getContext()));
            }
                
            // Mobile top-up issuer info
            else if (getContext().conditionHasPendingMobileTopupIssuerInfo() == true) 
            {
                // The issuer-info request is tested before the top-up itself, so with both pending
                // the issuer info is sent first.
                getContext().actionMobileTopupIssuerInfo();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitMobileTopupIssuerInfo(getContext()));
            }
            
            // Mobile top-up
            else if (getContext().conditionHasPendingMobileTopup() == true) 
            {
                // Dispatches a pending mobile top-up into WaitMobileTopup.
                getContext().actionMobileTopup();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitMobileTopup(getContext()));
            }
            
            // Age check
            else if (getContext().conditionHasPendingAgeCheck() == true) 
            {
                // Dispatches a pending age check into WaitAgeCheckOpen.
                getContext().actionAgeCheck();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitAgeCheckOpen(getContext()));
            }
            
            // Device maintenance
            else if (getContext().conditionHasPendingDeviceMaintenance() == true) 
            {
                // Dispatches a pending device-maintenance request. The conditionHasGuideRemote
                // gate is applied only by the direct handler below.
                getContext().actionDeviceMaintenance();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitDeviceMaintenanceOpen(getContext()));
            }
            
            // open dialog mode
            else if (getContext().conditionHasPendingOpenDialogMode() == true) 
            {
                // An explicit open-dialog request clears the pending event and the pending cancel
                // before opening dialog mode, just as the deactivate branch does.
                getContext().actionClearPendingEvent();
                getContext().actionClearPendingCancel();
                getContext().actionOpenDialogMode();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitOpenDialogMode(getContext()));
            }
            
            // show signature capture, show dialog, send card command or print on terminal
            else if (getContext().conditionHasPendingShowSignatureCapture() == true ||
                     getContext().conditionHasPendingShowDialog() == true ||
                     getContext().conditionHasPendingSendCardCommand() == true ||
                     getContext().conditionHasPendingPrintOnTerminal() == true) 
            {
                // Any of the four dialog requests first needs dialog mode. Only
                // actionOpenDialogMode is sent here, and the specific pending flag, for example
                // the signature-capture one, is not cleared. It therefore stays set when the
                // machine moves to WaitOpenDialogMode.
                getContext().actionOpenDialogMode();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitOpenDialogMode(getContext()));
            }
            
            else
            {
                // close dialog mode
                if (getContext().conditionHasPendingCloseDialogMode() == true) 
                {
                    // Dialog mode is not open in this state, so a pending close is answered
                    // locally. Both flags and the recovering-wrong-state condition are cleared,
                    // and then completion is simulated. No device request is sent and the state
                    // does not change here.
                    getContext().actionClearPendingEvent();
                    getContext().actionClearPendingCancel();
                    
                    // clear recoveringWrongState condition
                    getContext().actionClearRecoveringWrongState(); 

                    // Called after all three clears, so whatever handles the simulated completion
                    // sees no pending event, no pending cancel and no recovering-wrong-state
                    // condition. This block ends without else, so the deactivating group below is
                    // still tested on the same entry.
                    getContext().actionSimulateCloseDialogModeCompleted();
                }

                // application information request
                // or balance, changeSettings, dccRates, hardwareInformation, login, logout, reboot, 
                // reconciliation, reconfig, softwareUpdate, systemInformation, openMaintenance,
                // closeMaintenance, activateServiceMenu
                if (getContext().conditionHasPendingApplicationInformation() == true ||
                         getContext().conditionHasPendingBalance() == true ||
                         getContext().conditionHasPendingChangeSettings() == true ||
                         getContext().conditionHasPendingDccRates() == true ||
                         getContext().conditionHasPendingHardwareInformation() == true ||
                         getContext().conditionHasPendingLogin() == true ||
                         getContext().conditionHasPendingLogout() == true ||
                         getContext().conditionHasPendingReboot() == true ||
                         getContext().conditionHasPendingReconciliation() == true ||
                         getContext().conditionHasPendingReconfig() == true ||
                         getContext().conditionHasPendingSoftwareUpdate() == true ||
                         getContext().conditionHasPendingSystemInformation() == true ||
                         getContext().conditionHasPendingOpenMaintenanceWindow() == true ||
                         getContext().conditionHasPendingCloseMaintenanceWindow() == true ||
                         getContext().conditionHasPendingActivateServiceMenu() == true) 
                {
                    // All fifteen listed requests take the same route: they are not sent from
                    // Open, the device is deactivated instead, and their pending flags are left
                    // set. This matches the direct handlers for the same requests, such as reboot
                    // and login, which set the flag and then deactivate.
                    getContext().actionDeactivate();
                    getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
                }
            }
        }
	}
	
    /**
     * Activation is the only request here that is not deferred while the device is awake. It is
     * either parked behind WakeupOpen with actionSetPendingActivate, or sent directly into
     * ActivatingInOpen. Neither branch calls actionBusycounterReset, unlike most direct sends
     * below.
     */
    @Override
	public void activate() throws Exception {
        
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init AWAKE state
            getContext().actionSetPendingActivate();
            // The pending flag is set before the state switch, so the activate check in enterState
            // can find it once the device is no longer sleeping.
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else
        {
            // activate device
            getContext().actionActivate();
            // Direct path, taken when wakeup is unsupported or the device is awake. No pending
            // flag is set, because the request is sent immediately.
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.ActivatingInOpen(getContext()));
        }
	}

    /**
     * Template for the requests that cannot run while Open is active. Both branches set the
     * pending flag first. The sleeping branch waits for wakeup, and the awake branch deactivates
     * so that the flag survives into DeactivatingInOpen. The same flag is one of the fifteen
     * checked in enterState's deactivating group, so a re-entry of Open before the request is
     * served deactivates again.
     */
    @Override
	public void applicationInformation() throws Exception {
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingApplicationInformation();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else
        {
            // Set before actionDeactivate, so the pending application-information request already
            // exists while deactivation is in progress.
            getContext().actionSetPendingApplicationInformation();
            
            // deactivate device
            getContext().actionDeactivate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
        }
	}

    /**
     * Same deferral as applicationInformation, with the balance flag. Either a wakeup or a
     * deactivation is always started, and nothing is sent for the balance itself from this state.
     */
    @Override
	public void balance() throws Exception {

        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingBalance();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            // The flag is recorded first and deactivation follows, the same order as in the other
            // deactivate-first handlers.
            getContext().actionSetPendingBalance();
            
            // deactivate device
            getContext().actionDeactivate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
        }
	}
	
    /**
     * Cases are tried in priority order: a busy state, then an existing pending event, then a
     * sleeping wakeup-capable device, and otherwise a plain actionCancel. For example, when busy
     * and with an event pending, the first branch wins: the event is discarded and the error is
     * reported. The pending-event branch is then never reached.
     */
    @Override
	public void cancel() throws Exception {
		// Busy case: both flags are cleared and the ECR-cancelled error is reported before
		// actionCancel is sent. A new Open instance then replaces the current one.
		if (getContext().conditionIsStateBusy() == true) {
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorCancelledByEcr();
			getContext().actionCancel();
			getContext().setState(new com.velneria.timapi.statemachine.sixml.states.Open(getContext()));
		}
		else if (getContext().conditionHasPendingEvent() == true) {
			// An event is queued but the state is not busy, so the cancel is both recorded as
			// pending and sent. enterState's cancel block can then also drop the queued event on a
			// later entry.
			getContext().actionSetPendingCancel();
			getContext().actionCancel();
		}
		else if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) {
			// The device sleeps, so actionCancel is not sent now. Only the pending cancel is
			// recorded before the move to WakeupOpen.
			getContext().actionSetPendingCancel();
			getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
		}
		else {
			// Fallback when not busy, nothing is pending and the device is awake or wakeup is
			// unsupported: the cancel is sent with no flag changes and no state change.
			getContext().actionCancel();
		}
	}

    /**
     * Change-settings follows the deactivate-first pattern. The flag is set on both branches, and
     * an awake device is deactivated into DeactivatingInOpen.
     */
    @Override
	public void changeSettings() throws Exception {
        
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingChangeSettings();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else
        {
            getContext().actionSetPendingChangeSettings();
            
            // deactivate device
            getContext().actionDeactivate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
        }
	}

    /**
     * Open needs no connect work, so completion is reported at once through the simulated
     * callback. There is no wakeup check and no state change.
     */
    @Override
	public void connect() throws Exception {
        
        // simulate 'connectCompleted'
        getContext().actionSimulateConnectCompleted();
	}

    /**
     * Counter requests run directly in Open. When the device is awake, the request is sent, the
     * busy counter is reset and the machine waits in WaitCounterRequest. When the device sleeps,
     * only the pending flag is recorded.
     */
    @Override
	public void counterRequest() throws Exception {

        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingCounterRequest();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            getContext().actionCounterRequest();
            // The busy counter is reset after the send and before the state switch. The same send,
            // reset, setState order is repeated by every direct handler below that calls it.
            getContext().actionBusycounterReset();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitCounterRequest(getContext()));
        }
	}

    /**
     * Like the direct senders, a sleeping device gets only a pending deactivate flag. An awake one
     * is deactivated at once, with no pending flag set, and the busy counter is reset.
     */
    @Override
	public void deactivate() throws Exception {

        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingDeactivate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            // deactivate device
            getContext().actionDeactivate();
            
            getContext().actionBusycounterReset();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
        }
	}

    /**
     * DCC rates use the deactivate-first deferral: the flag is set on both branches, and the awake
     * branch starts deactivation.
     */
    @Override
	public void dccRates() throws Exception {

        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingDccRates();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            getContext().actionSetPendingDccRates();
            
            // deactivate device
            getContext().actionDeactivate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
        }
	}

    /**
     * Hardware information is deferred through deactivation the same way. The flag set here is one
     * of the group checked in enterState.
     */
    @Override
	public void hardwareInformation() throws Exception {
        
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingHardwareInformation();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            getContext().actionSetPendingHardwareInformation();
            
            // deactivate device
            getContext().actionDeactivate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
        }
	}
	
    /**
     * Sent directly when awake, and deferred behind WakeupOpen when the device sleeps.
     * enterState's chain later sends the deferred request through its plain init-transaction
     * branch.
     */
    @Override
	public void initTransaction() throws Exception 
	{
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingInitTransaction();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            // execute 'initTransaction'
            getContext().actionInitTransaction();
            
            getContext().actionBusycounterReset();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitInitTransaction(getContext()));
        }
	}
	
    /**
     * The with-dialog variant follows the same two paths as initTransaction and waits in its own
     * WaitInitTransactionWithDialog state.
     */
    @Override
	public void initTransactionWithDialog() throws Exception {
        
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingInitTransactionWithDialog();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            // execute 'initTransactionWithDialog'
            getContext().actionInitTransactionWithDialog();
            
            getContext().actionBusycounterReset();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitInitTransactionWithDialog(getContext()));
        }
	}

	// ########################### Guide Interface #################################

    @Override
	public void clientIdentification() throws Exception {
        // The guide-banking gate is checked before the sleep test. A disabled feature therefore
        // yields only the error, with no pending flag, no wakeup and no state change, even when
        // the device sleeps.
        if(!getContext().conditionHasGuideBanking()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingClientIdentification();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else 
            {
                // Awake path: the request is sent, the busy counter is reset and the machine moves
                // to WaitClientIdentification.
                getContext().actionClientIdentification();
                
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitClientIdentification(getContext()));
            }
        }
	}

    /**
     * Login cannot run from Open: it is always recorded as pending, then either a wakeup or a
     * deactivation is started.
     */
    @Override
	public void login() throws Exception {

        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingLogin();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            getContext().actionSetPendingLogin();
            
            // deactivate device
            getContext().actionDeactivate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
        }
	}

    /**
     * Logout follows the same deactivate-first deferral as login.
     */
    @Override
	public void logout() throws Exception {
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingLogout();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            getContext().actionSetPendingLogout();
            
            // deactivate device
            getContext().actionDeactivate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
        }
	}

    /**
     * Reboot is deferred through deactivation. The flag stays set across DeactivatingInOpen.
     */
    @Override
	public void reboot() throws Exception {
        
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingReboot();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            getContext().actionSetPendingReboot();
            
            // deactivate device
            getContext().actionDeactivate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
        }
	}

    /**
     * Reconciliation is deferred through deactivation in the same way.
     */
    @Override
	public void reconciliation() throws Exception {
        
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingReconciliation();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            getContext().actionSetPendingReconciliation();
            
            // deactivate device
            getContext().actionDeactivate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
        }
	}

    /**
     * Receipt requests are sent directly when awake and deferred behind WakeupOpen when the device
     * sleeps.
     */
    @Override
	public void receiptRequest() throws Exception {
        
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init AWAKE state
            getContext().actionSetPendingReceiptRequest();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            getContext().actionReceiptRequest();
            getContext().actionBusycounterReset();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitReceiptRequestOpen(getContext()));
        }
	}

    /**
     * Reconfig uses the deactivate-first deferral.
     */
    @Override
	public void reconfig() throws Exception {
        
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingReconfig();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            getContext().actionSetPendingReconfig();
            
            // deactivate device
            getContext().actionDeactivate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
        }
	}

    /**
     * Software update uses the deactivate-first deferral.
     */
    @Override
	public void softwareUpdate() throws Exception {
        
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingSoftwareUpdate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            getContext().actionSetPendingSoftwareUpdate();
            
            // deactivate device
            getContext().actionDeactivate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
        }
	}

    /**
     * System information uses the deactivate-first deferral.
     */
    @Override
	public void systemInformation() throws Exception {

        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingSystemInformation();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            getContext().actionSetPendingSystemInformation();
            
            // deactivate device
            getContext().actionDeactivate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
        }
	}

    /**
     * Transactions are sent directly when awake. When the device sleeps, the pending flag is
     * recorded for enterState's transaction branch.
     */
    @Override
	public void transaction() throws Exception {
        
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init AWAKE state
            getContext().actionSetPendingTransaction();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            getContext().actionTransaction();
            getContext().actionBusycounterReset();
            // The short name refers to the same class in this package as the fully qualified
            // WaitTransaction used in enterState.
            getContext().setState(new WaitTransaction(getContext()));
        }
	}

    /**
     * Transaction-info requests are sent directly when awake, or deferred behind WakeupOpen when
     * the device sleeps.
     */
    @Override
	public void transactionInfoRequest() throws Exception {
        
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init AWAKE state
            getContext().actionSetPendingTransactionInfoRequest();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            getContext().actionTransactionInfoRequest();
            getContext().actionBusycounterReset();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitTransactionInfoRequestOpen(getContext()));
        }
	}

    /**
     * Acts only when an event is pending and the state is busy. The queued event and any queued
     * cancel are dropped and a busy error is reported. In every other case the timeout has no
     * effect, and no branch changes the state.
     */
    @Override
	public void timeout() throws Exception {
		if (getContext().conditionHasPendingEvent() == true && getContext().conditionIsStateBusy() == true) {
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorBusy();
		}
	}

    /**
     * Once the transaction state turns idle, a queued event is handled by installing a fresh Open,
     * whose enterState is where pending requests are dispatched. Without a pending event nothing
     * happens.
     */
    @Override
	public void trxStateBusyToIdle() throws Exception {
		if (getContext().conditionHasPendingEvent() == true) {
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.Open(getContext()));
		}
	}

	// ########################### Guide Unattended Interface #################################

    @Override
	public void closeReader() throws Exception {

        // Requires the guide-unattended condition. When it is false, only
        // actionErrorDisabledFeature runs.
        if(!getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
        } else {
            
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingCloseReader();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else 
            {
                // Awake path for close-reader: send, reset the busy counter, then wait in
                // WaitCloseReaderOpen.
                getContext().actionCloseReader();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitCloseReaderOpen(getContext()));
            }
        }
	}

    @Override
	public void openReader() throws Exception {

        // Same unattended gate as closeReader, checked before any wakeup handling.
        if(!getContext().conditionHasGuideUnattended()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingOpenReader();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else
            {
                getContext().actionOpenReader();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitOpenReaderOpen(getContext()));
            }
        }
	}

    @Override
	public void ejectCard() throws Exception {

        // The error fires only when both guides are off. For example, unattended false and
        // advanced retail true passes the gate, and so does the opposite.
        if(!getContext().conditionHasGuideUnattended() && ! getContext().conditionHasGuideAdvancedRetail()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingEjectCard();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else 
            {
                // Awake path for eject-card: send, reset the busy counter, then wait in
                // WaitEjectCardOpen.
                getContext().actionEjectCard();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitEjectCardOpen(getContext()));
            }
        }
	}

    /**
     * Opening a maintenance window is deferred through deactivation, with no guide gate.
     */
    @Override
	public void openMaintenanceWindow() throws Exception {
        
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingOpenMaintenanceWindow();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            getContext().actionSetPendingOpenMaintenanceWindow();
            
            // deactivate device
            getContext().actionDeactivate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
        }
	}

    /**
     * Closing a maintenance window is deferred through deactivation, just like opening one.
     */
    @Override
	public void closeMaintenanceWindow() throws Exception {
        
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingCloseMaintenanceWindow();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            getContext().actionSetPendingCloseMaintenanceWindow();
            
            // deactivate device
            getContext().actionDeactivate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
        }
	}

    /**
     * Activating the service menu is deferred through deactivation. Its flag is the last one in
     * enterState's deactivating group.
     */
    @Override
	public void activateServiceMenu() throws Exception {
        
        // wakeup device if supported and asleep
        if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
        {
            // init WAKEUP state
            getContext().actionSetPendingActivateServiceMenu();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
        }
        else 
        {
            getContext().actionSetPendingActivateServiceMenu();
            
            // deactivate device
            getContext().actionDeactivate();
            getContext().setState(new com.velneria.timapi.statemachine.sixml.states.DeactivatingInOpen(getContext()));
        }
	}

    /**
     * Changing the language is sent at once, with no guide gate, no wakeup check, no pending flag
     * and no state change.
     */
    @Override
	public void changeLanguage() throws Exception {
		getContext().actionChangeLanguage();
	}

	// ########################### Guide Advanced Retail Interface #################################

    @Override
	public void balanceInquiry() throws Exception {

        // Passes when either advanced retail or banking is enabled, and errors only when both
        // conditions are false.
        if(!getContext().conditionHasGuideAdvancedRetail() && !getContext().conditionHasGuideBanking()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingBalanceInquiry();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else 
            {
                getContext().actionBalanceInquiry();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitBalanceInquiry(getContext()));
            }
        }
	}

	// ########################### Guide Dialog #################################

    @Override
	public void openDialogMode() throws Exception {

        // Requires the guide-dialog condition before any wakeup handling.
        if(!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingOpenDialogMode();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else
            {
                // Awake path: dialog mode is opened directly, and no pending flag is set because
                // the request itself is the open.
                getContext().actionOpenDialogMode();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitOpenDialogMode(getContext()));
            }
        }
	}

    /**
     * Dialog mode is not open in Open, so the close is answered with a simulated completion.
     * Unlike the pending-close path in enterState, no flags are cleared here.
     */
    @Override
	public void closeDialogMode() throws Exception {
        
        // simulate "closeDialogModeCompleted"
        getContext().actionSimulateCloseDialogModeCompleted();
	}

    /**
     * Signature capture needs dialog mode first. Its pending flag is set on both branches, and the
     * awake branch opens dialog mode right away.
     */
    @Override
	public void showSignatureCapture() throws Exception {

        if(!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingShowSignatureCapture();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else 
            {
                // The flag is set before dialog mode is opened, so the signature-capture request
                // is still recorded after the machine moves to WaitOpenDialogMode.
                getContext().actionSetPendingShowSignatureCapture();
                getContext().actionOpenDialogMode();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitOpenDialogMode(getContext()));
            }
        }
	}

    /**
     * Same two-step path as showSignatureCapture, using the show-dialog flag.
     */
    @Override
	public void showDialog() throws Exception {

        if(!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingShowDialog();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else 
            {
                // The show-dialog request is recorded first, and then dialog mode is opened to
                // carry it.
                getContext().actionSetPendingShowDialog();
                getContext().actionOpenDialogMode();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitOpenDialogMode(getContext()));
            }
        }
	}

    /**
     * Sending a card command also needs dialog mode. The flag is recorded and dialog mode is
     * opened, as for the other dialog requests.
     */
    @Override
	public void sendCardCommand() throws Exception {

        if(!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingSendCardCommand();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else 
            {
                // The card command stays pending while WaitOpenDialogMode waits for the open.
                getContext().actionSetPendingSendCardCommand();
                getContext().actionOpenDialogMode();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitOpenDialogMode(getContext()));
            }
        }
	}

    /**
     * Printing on the terminal follows the same dialog-mode path as the other three dialog
     * requests.
     */
    @Override
	public void printOnTerminal() throws Exception {

        if(!getContext().conditionHasGuideDialog()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingPrintOnTerminal();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else 
            {
                // The print request is recorded before dialog mode is opened, so it stays pending
                // once the machine is in WaitOpenDialogMode.
                getContext().actionSetPendingPrintOnTerminal();
                getContext().actionOpenDialogMode();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitOpenDialogMode(getContext()));
            }
        }
	}

	// ########################### Guide Value Added Services #################################

    @Override
	public void loyaltyData() throws Exception {

        // Value-added-services requests share this gate: a false
        // conditionHasGuideValueAddedServices yields only the disabled-feature error.
        if(!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingLoyaltyData();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else 
            {
                // Awake path: loyalty data is sent, the busy counter is reset and the machine
                // moves to WaitLoyaltyData.
                getContext().actionLoyaltyData();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitLoyaltyData(getContext()));
            }
        }
	}

    /**
     * Start checkout is gated on value-added services and is sent directly when the device is
     * awake.
     */
    @Override
	public void startCheckout() throws Exception {

        if(!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingStartCheckout();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else 
            {
                getContext().actionStartCheckout();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitStartCheckout(getContext()));
            }
        }
	}

    /**
     * Finish checkout is gated on value-added services and is sent directly when the device is
     * awake.
     */
    @Override
	public void finishCheckout() throws Exception {

        if(!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingFinishCheckout();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else 
            {
                getContext().actionFinishCheckout();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitFinishCheckout(getContext()));
            }
        }
	}

    /**
     * Providing a loyalty basket is gated on value-added services and waits in
     * WaitProvideLoyaltyBasket.
     */
    @Override
	public void provideLoyaltyBasket() throws Exception {

        if(!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingProvideLoyaltyBasket();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else 
            {
                getContext().actionProvideLoyaltyBasket();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitProvideLoyaltyBasket(getContext()));
            }
        }
	}
	
    /**
     * Providing a VAS result is gated on value-added services and waits in WaitProvideVasResult.
     */
    @Override
	public void provideVasResult() throws Exception {

        if(!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        } else {
            
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingProvideVasResult();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else 
            {
                getContext().actionProvideVasResult();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitProvideVasResult(getContext()));
            }
        }

	}

    /**
     * Mobile top-up issuer info is gated on value-added services. enterState dispatches its
     * deferred form ahead of the top-up itself.
     */
    @Override
	public void mobileTopupIssuerInfo() throws Exception {

        if(!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingMobileTopupIssuerInfo();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else 
            {
                getContext().actionMobileTopupIssuerInfo();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitMobileTopupIssuerInfo(getContext()));
            }
        }
	}

    /**
     * Mobile top-up is gated on value-added services and waits in WaitMobileTopup.
     */
    @Override
	public void mobileTopup() throws Exception {

        if(!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingMobileTopup();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else 
            {
                getContext().actionMobileTopup();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitMobileTopup(getContext()));
            }
        }
	}

    /**
     * Age check is gated on value-added services and waits in WaitAgeCheckOpen.
     */
    @Override
	public void ageCheck() throws Exception {

        if(!getContext().conditionHasGuideValueAddedServices()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingAgeCheck();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else
            {
                getContext().actionAgeCheck();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitAgeCheckOpen(getContext()));
            }
        }
	}

    /**
     * Device maintenance is gated on guide remote instead of value-added services.
     */
    @Override
	public void deviceMaintenance() throws Exception {
        
        if(!getContext().conditionHasGuideRemote()) {
            getContext().actionErrorDisabledFeature();
        } else {
            // wakeup device if supported and asleep
            if (getContext().conditionSupportedWakeup() == true && getContext().conditionIsSleeping() == true) 
            {
                // init WAKEUP state
                getContext().actionSetPendingDeviceMaintenance();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WakeupOpen(getContext()));
            }
            else 
            {
                // Awake path: the maintenance request is sent, the busy counter is reset and the
                // machine moves to WaitDeviceMaintenanceOpen.
                getContext().actionDeviceMaintenance();
                getContext().actionBusycounterReset();
                getContext().setState(new com.velneria.timapi.statemachine.sixml.states.WaitDeviceMaintenanceOpen(getContext()));
            }
        }
	}

}
