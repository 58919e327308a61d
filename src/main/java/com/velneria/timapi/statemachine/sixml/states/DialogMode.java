/*
 * Runs the terminal's dialog mode as one state of an event-driven state machine, keeping every
 * flag and side effect in the shared context through its condition and action calls. On entry it
 * replays queued requests: a sleeping terminal that can be woken goes to WakeupDialogMode, and
 * otherwise the first matching pending request is either sent at once with a move to its wait
 * state or triggers closing dialog mode. Each request handler follows the same split: if wakeup is
 * supported and the terminal sleeps, it marks the request pending and wakes the terminal;
 * otherwise it acts now. Requests that work inside dialog mode are sent directly, and all others
 * are only marked pending while dialog mode is closed.
 */
package com.velneria.timapi.statemachine.sixml.states;

import com.velneria.timapi.statemachine.sixml.AbstractContext;
import com.velneria.timapi.statemachine.sixml.AbstractState;

/**
 * Holds no fields of its own beyond the class name, so a fresh instance behaves exactly like any
 * other one built on the same context.
 */
public class DialogMode extends DefaultState {

	static final String CLASS_NAME = DialogMode.class.getName();

	/**
	 * The context passed in is the only state the instance reads or changes; a new instance is
	 * built for every transition back into this state.
	 */
	public DialogMode(AbstractContext context) {
		super(context);
	}

	/**
	 * Entry order matters: the base entry runs first, then the timeout is cancelled, and only then
	 * are the pending flags read and the next state chosen.
	 */
	@Override
	public void enterState() throws Exception {
		super.enterState();
		// Cancelled on every entry, before any branch, so no timeout from an earlier state can
		// fire while dialog mode decides what to do next.
		getContext().actionCancelTimeout();
		// All three conditions must hold. With nothing pending, a sleeping terminal is left alone
		// in dialog mode, and pending work on a terminal that cannot be woken is handled below as
		// if awake.
		if (getContext().conditionHasPendingEvent() && getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			// A queued cancel clears both pending flags and reports the cancel-by-ECR error, but
			// does not return, so the checks below still run against whatever flags remain.
			if (getContext().conditionHasPendingCancel()) {
				getContext().actionClearPendingCancel();
				getContext().actionClearPendingEvent();
				getContext().actionErrorCancelledByEcr();

			}
			// A pending open-dialog-mode request only has its flags cleared here; no action is
			// sent and no transition follows from this check.
			if (getContext().conditionHasPendingOpenDialogMode()) {
				getContext().actionClearPendingEvent();
				getContext().actionClearPendingCancel();
			}
			// The else-if chain gives priority by order, and at most one branch runs. For example,
			// with both show-dialog and print pending, only the dialog is sent and the print stays
			// pending.
			if (getContext().conditionHasPendingCloseDialogMode()) {
				getContext().actionClearPendingEvent();
				getContext().actionClearPendingCancel();
				// Closing is the only branch here that clears the pending flags itself before
				// acting.
				getContext().actionCloseDialogMode();
				getContext().setState(new WaitCloseDialogMode(getContext()));
			} else if (getContext().conditionHasPendingShowSignatureCapture()) {
				// This branch and the ones down to device maintenance send the dialog-mode command
				// directly and move to the wait state for that command, without closing dialog
				// mode.
				getContext().actionShowSignatureCapture();
				getContext().setState(new WaitShowSignatureCapture(getContext()));
			} else if (getContext().conditionHasPendingShowDialog()) {
				getContext().actionShowDialog();
				getContext().setState(new WaitShowDialog(getContext()));
			} else if (getContext().conditionHasPendingSendCardCommand()) {
				getContext().actionSendCardCommand();
				getContext().setState(new WaitSendCardCommand(getContext()));
			} else if (getContext().conditionHasPendingPrintOnTerminal()) {
				getContext().actionPrintOnTerminal();
				getContext().setState(new WaitPrintOnTerminal(getContext()));
			} else if (getContext().conditionHasPendingCloseReader()) {
				getContext().actionCloseReader();
				getContext().setState(new WaitCloseReaderDialog(getContext()));
			} else if (getContext().conditionHasPendingOpenReader()) {
				getContext().actionOpenReader();
				getContext().setState(new WaitOpenReaderDialog(getContext()));
			} else if (getContext().conditionHasPendingEjectCard()) {
				getContext().actionEjectCard();
				getContext().setState(new WaitEjectCardDialog(getContext()));
			} else if (getContext().conditionHasPendingDeviceMaintenance()) {
				getContext().actionDeviceMaintenance();
				getContext().setState(new WaitDeviceMaintenanceDialog(getContext()));
			} else if (getContext().conditionHasPendingApplicationInformation() || getContext().conditionHasPendingBalance()
					|| getContext().conditionHasPendingChangeSettings() || getContext().conditionHasPendingCounterRequest()
					|| getContext().conditionHasPendingDeactivate() || getContext().conditionHasPendingDccRates()
					|| getContext().conditionHasPendingHardwareInformation() || getContext().conditionHasPendingLogin()
					|| getContext().conditionHasPendingLogout() || getContext().conditionHasPendingReboot()
					|| getContext().conditionHasPendingReceiptRequest() || getContext().conditionHasPendingReconfig()
					|| getContext().conditionHasPendingSoftwareUpdate() || getContext().conditionHasPendingSystemInformation()
					|| getContext().conditionHasPendingTransaction() || getContext().conditionHasPendingInitTransaction()
					|| getContext().conditionHasPendingInitTransactionWithDialog() || getContext().conditionHasPendingTransactionInfoRequest()
					|| getContext().conditionHasPendingClientIdentification() || getContext().conditionHasPendingOpenMaintenanceWindow()
					|| getContext().conditionHasPendingCloseMaintenanceWindow() || getContext().conditionHasPendingActivateServiceMenu()
					|| getContext().conditionHasPendingBalanceInquiry() || getContext().conditionHasPendingLoyaltyData()
					|| getContext().conditionHasPendingStartCheckout() || getContext().conditionHasPendingFinishCheckout()
					|| getContext().conditionHasPendingProvideLoyaltyBasket() || getContext().conditionHasPendingProvideVasResult()
					|| getContext().conditionHasPendingMobileTopupIssuerInfo() || getContext().conditionHasPendingMobileTopup()) {
				// None of the requests listed in the condition is run from here; dialog mode is
				// closed, and the request stays marked pending while the close completes.
				getContext().actionCloseDialogMode();
				getContext().setState(new WaitCloseDialogMode(getContext()));
			}
		}
	}

	/**
	 * Pattern shared by most handlers below: the request is marked pending in both branches. When
	 * the terminal sleeps and wakeup is supported it only wakes; otherwise it closes dialog mode,
	 * resets the busy counter and waits for the close.
	 */
	@Override
	public void applicationInformation() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingApplicationInformation();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingApplicationInformation();
			getContext().actionCloseDialogMode();
			// The busy counter is reset only on the path that acts now; the wakeup path leaves it
			// unchanged.
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Same queue, then wake or close, handling as applicationInformation, keyed on the balance
	 * flag.
	 */
	@Override
	public void balance() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingBalance();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingBalance();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * The four cases are tried in order, so a busy transaction state wins over a pending event,
	 * and a pending event wins over a sleeping terminal.
	 */
	@Override
	public void cancel() throws Exception {
		// While busy, the cancel drops every queued request, reports the cancel error, cancels,
		// and swaps in a fresh DialogMode instance.
		if (getContext().conditionIsStateBusy()) {
			getContext().actionClearPendingEvent();
			getContext().actionClearPendingCancel();
			getContext().actionErrorCancelledByEcr();
			getContext().actionCancel();
			getContext().setState(new DialogMode(getContext()));
		} else if (getContext().conditionHasPendingEvent()) {
			getContext().actionSetPendingCancel();
			getContext().actionCancel();
		} else if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingCancel();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			// Awake, idle and with nothing queued, the cancel is issued with no flag changes and
			// no transition.
			getContext().actionCancel();
		}
	}

	/**
	 * Settings changes cannot run inside dialog mode, so they follow the queue-then-close path.
	 */
	@Override
	public void changeSettings() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingChangeSettings();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingChangeSettings();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * No connection work is done in this state; completion is reported straight away and the state
	 * does not change.
	 */
	@Override
	public void connect() throws Exception {
		getContext().actionSimulateConnectCompleted();
	}

	/**
	 * Counter requests are queued and dialog mode is closed, or the terminal is woken first when
	 * it sleeps.
	 */
	@Override
	public void counterRequest() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingCounterRequest();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingCounterRequest();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Deactivation is queued in both branches, so the flag is set before either the wakeup or the
	 * close starts.
	 */
	@Override
	public void deactivate() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingDeactivate();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingDeactivate();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * DCC rate requests use the same queue, then wake or close, handling.
	 */
	@Override
	public void dccRates() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingDccRates();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingDccRates();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Hardware information is queued; the awake path closes dialog mode and waits for that close.
	 */
	@Override
	public void hardwareInformation() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingHardwareInformation();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingHardwareInformation();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * A plain transaction init is queued like the other non-dialog requests, not sent from here.
	 */
	@Override
	public void initTransaction() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingInitTransaction();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingInitTransaction();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Even the init variant with dialog goes through the queue-then-close path rather than being
	 * sent inside dialog mode.
	 */
	@Override
	public void initTransactionWithDialog() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingInitTransactionWithDialog();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingInitTransactionWithDialog();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Rejected with the disabled-feature error unless the banking guide is present; the error path
	 * sets no flag and keeps the state.
	 */
	@Override
	public void clientIdentification() throws Exception {
		if (!getContext().conditionHasGuideBanking()) {
			getContext().actionErrorDisabledFeature();
		} else if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingClientIdentification();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			// Awake, the identification is sent directly without marking it pending and without
			// closing dialog mode.
			getContext().actionClientIdentification();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitClientIdentification(getContext()));
		}
	}

	/**
	 * Login is queued; wakeup comes first when the terminal sleeps and wakeup is supported.
	 */
	@Override
	public void login() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingLogin();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingLogin();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Logout is queued and dialog mode is closed on the awake path.
	 */
	@Override
	public void logout() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingLogout();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingLogout();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Reboot requests are never sent from dialog mode; they are queued and the close or wakeup is
	 * started.
	 */
	@Override
	public void reboot() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingReboot();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingReboot();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Receipt requests follow the same queue-then-close handling.
	 */
	@Override
	public void receiptRequest() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingReceiptRequest();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingReceiptRequest();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Reconfiguration is queued; the awake path resets the busy counter before moving to the close
	 * wait.
	 */
	@Override
	public void reconfig() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingReconfig();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingReconfig();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Software updates are queued and wait for dialog mode to close.
	 */
	@Override
	public void softwareUpdate() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingSoftwareUpdate();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingSoftwareUpdate();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * System information requests are queued like the other non-dialog requests.
	 */
	@Override
	public void systemInformation() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingSystemInformation();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingSystemInformation();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * A transaction is never started inside dialog mode; it is queued and dialog mode is closed,
	 * or the terminal is woken first.
	 */
	@Override
	public void transaction() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingTransaction();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingTransaction();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Transaction info requests use the same queue, then wake or close, handling.
	 */
	@Override
	public void transactionInfoRequest() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingTransactionInfoRequest();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingTransactionInfoRequest();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * When the busy transaction state turns idle, a fresh DialogMode is set only if something is
	 * queued; with nothing pending, the current instance stays.
	 */
	@Override
	public void trxStateBusyToIdle() throws Exception {
		if (getContext().conditionHasPendingEvent()) {
			getContext().setState(new DialogMode(getContext()));
		}
	}

	/**
	 * Requires the unattended guide; without it the request is refused and nothing is queued.
	 */
	@Override
	public void closeReader() throws Exception {
		if (!getContext().conditionHasGuideUnattended()) {
			getContext().actionErrorDisabledFeature();
		} else if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingCloseReader();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			// Awake, the reader is closed directly inside dialog mode and the state waits for that
			// result.
			getContext().actionCloseReader();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseReaderDialog(getContext()));
		}
	}

	/**
	 * Gated on the unattended guide like closeReader, and sent directly when awake.
	 */
	@Override
	public void openReader() throws Exception {
		if (!getContext().conditionHasGuideUnattended()) {
			getContext().actionErrorDisabledFeature();
		} else if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingOpenReader();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionOpenReader();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitOpenReaderDialog(getContext()));
		}
	}

	/**
	 * Refused only when both guides are missing. For example, unattended absent and advanced
	 * retail present gives false and true, so the error is skipped and the card is ejected.
	 */
	@Override
	public void ejectCard() throws Exception {
		if (!getContext().conditionHasGuideUnattended() && !getContext().conditionHasGuideAdvancedRetail()) {
			getContext().actionErrorDisabledFeature();
		} else if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingEjectCard();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionEjectCard();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitEjectCardDialog(getContext()));
		}
	}

	/**
	 * Opening a maintenance window is queued; dialog mode is closed before it can proceed.
	 */
	@Override
	public void openMaintenanceWindow() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingOpenMaintenanceWindow();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingOpenMaintenanceWindow();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Closing a maintenance window is queued in the same way as opening one.
	 */
	@Override
	public void closeMaintenanceWindow() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingCloseMaintenanceWindow();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingCloseMaintenanceWindow();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Service menu activation is queued; the awake path closes dialog mode.
	 */
	@Override
	public void activateServiceMenu() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingActivateServiceMenu();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingActivateServiceMenu();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Allowed when at least one of the advanced-retail or banking guides is present; with neither,
	 * the disabled-feature error is reported.
	 */
	@Override
	public void balanceInquiry() throws Exception {
		if (!getContext().conditionHasGuideAdvancedRetail() && !getContext().conditionHasGuideBanking()) {
			getContext().actionErrorDisabledFeature();
		} else if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingBalanceInquiry();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingBalanceInquiry();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Awake, the close is sent directly without a pending flag; only the sleeping path records a
	 * pending close for entry to replay.
	 */
	@Override
	public void closeDialogMode() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingCloseDialogMode();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * No feature gate: when awake the capture is shown directly inside dialog mode and the state
	 * waits for the result.
	 */
	@Override
	public void showSignatureCapture() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingShowSignatureCapture();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionShowSignatureCapture();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitShowSignatureCapture(getContext()));
		}
	}

	/**
	 * Dialogs are shown directly when awake; when sleeping the request is queued and shown after
	 * wakeup, on re-entry.
	 */
	@Override
	public void showDialog() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingShowDialog();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionShowDialog();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitShowDialog(getContext()));
		}
	}

	/**
	 * Card commands are sent directly inside dialog mode when awake, with a move to their own wait
	 * state.
	 */
	@Override
	public void sendCardCommand() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingSendCardCommand();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSendCardCommand();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitSendCardCommand(getContext()));
		}
	}

	/**
	 * Printing is done directly inside dialog mode when awake; no feature guide is checked.
	 */
	@Override
	public void printOnTerminal() throws Exception {
		if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingPrintOnTerminal();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionPrintOnTerminal();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitPrintOnTerminal(getContext()));
		}
	}

	/**
	 * Requires the value-added-services guide; when it is present, loyalty data is queued and
	 * dialog mode is closed, or the terminal is woken.
	 */
	@Override
	public void loyaltyData() throws Exception {
		if (!getContext().conditionHasGuideValueAddedServices()) {
			getContext().actionErrorDisabledFeature();
		} else if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingLoyaltyData();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingLoyaltyData();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Same value-added-services gate and queue-then-close path as loyaltyData.
	 */
	@Override
	public void startCheckout() throws Exception {
		if (!getContext().conditionHasGuideValueAddedServices()) {
			getContext().actionErrorDisabledFeature();
		} else if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingStartCheckout();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingStartCheckout();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Finishing a checkout uses the same gate and handling as starting one.
	 */
	@Override
	public void finishCheckout() throws Exception {
		if (!getContext().conditionHasGuideValueAddedServices()) {
			getContext().actionErrorDisabledFeature();
		} else if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingFinishCheckout();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingFinishCheckout();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Loyalty baskets are refused without the value-added-services guide, and otherwise queued.
	 */
	@Override
	public void provideLoyaltyBasket() throws Exception {
		if (!getContext().conditionHasGuideValueAddedServices()) {
			getContext().actionErrorDisabledFeature();
		} else if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingProvideLoyaltyBasket();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingProvideLoyaltyBasket();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * VAS results are gated and queued like the other value-added-services requests.
	 */
	@Override
	public void provideVasResult() throws Exception {
		if (!getContext().conditionHasGuideValueAddedServices()) {
			getContext().actionErrorDisabledFeature();
		} else if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingProvideVasResult();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingProvideVasResult();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Issuer info for mobile top-up uses the value-added-services gate and the queue-then-close
	 * path.
	 */
	@Override
	public void mobileTopupIssuerInfo() throws Exception {
		if (!getContext().conditionHasGuideValueAddedServices()) {
			getContext().actionErrorDisabledFeature();
		} else if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingMobileTopupIssuerInfo();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingMobileTopupIssuerInfo();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Mobile top-up is gated like its issuer-info request and is never sent inside dialog mode.
	 */
	@Override
	public void mobileTopup() throws Exception {
		if (!getContext().conditionHasGuideValueAddedServices()) {
			getContext().actionErrorDisabledFeature();
		} else if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingMobileTopup();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionSetPendingMobileTopup();
			getContext().actionCloseDialogMode();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitCloseDialogMode(getContext()));
		}
	}

	/**
	 * Requires the remote guide; when awake, maintenance runs directly inside dialog mode and the
	 * state waits for it.
	 */
	@Override
	public void deviceMaintenance() throws Exception {
		if (!getContext().conditionHasGuideRemote()) {
			getContext().actionErrorDisabledFeature();
		} else if (getContext().conditionSupportedWakeup() && getContext().conditionIsSleeping()) {
			getContext().actionSetPendingDeviceMaintenance();
			getContext().setState(new WakeupDialogMode(getContext()));
		} else {
			getContext().actionDeviceMaintenance();
			getContext().actionBusycounterReset();
			getContext().setState(new WaitDeviceMaintenanceDialog(getContext()));
		}
	}

	/**
	 * Lets the state factories build this state from a context; each call returns a new instance
	 * bound to the given context.
	 */
	public static class Factory implements SixmlStateFactories.Factory {

		@Override
		public AbstractState createState(AbstractContext context) {
			return new DialogMode(context);
		}
	}

}
