/*
 * Adapts terminal callbacks to a single Backend: each TerminalListener method calls the matching
 * notify method on the backend given at construction. Command-completion callbacks pass on only
 * event.getException() plus their payload, so the TimEvent itself never reaches the backend.
 * Terminal-scoped callbacks such as disconnected or keyPressed drop the Terminal argument and pass
 * only their payload. RoutingLogic registers one instance on every backend it creates, each
 * pointing at the same BackendRouting, so events from whichever backend ran a command flow back to
 * that one object. licenseChanged is the only callback here with no backend call.
 */
package com.velneria.timapi.backends;

import com.velneria.timapi.ActivateResponse;
import com.velneria.timapi.BalanceInquiryResponse;
import com.velneria.timapi.BalanceResponse;
import com.velneria.timapi.CardData;
import com.velneria.timapi.ClientIdentificationResponse;
import com.velneria.timapi.CommandResponse;
import com.velneria.timapi.Counters;
import com.velneria.timapi.DeactivateResponse;
import com.velneria.timapi.HardwareInformationResponse;
import com.velneria.timapi.InitTransactionResponse;
import com.velneria.timapi.LoyaltyItem;
import com.velneria.timapi.MobileTopupData;
import com.velneria.timapi.MobileTopupValue;
import com.velneria.timapi.PrintData;
import com.velneria.timapi.ReceiptRequestResponse;
import com.velneria.timapi.ReconciliationResponse;
import com.velneria.timapi.ScreenshotInformation;
import com.velneria.timapi.ShowDialogResponse;
import com.velneria.timapi.ShowSignatureCaptureResponse;
import com.velneria.timapi.SystemInformationResponse;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalListener;
import com.velneria.timapi.ThirdPartyAppPayload;
import com.velneria.timapi.TimEvent;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionInfoRequestResponse;
import com.velneria.timapi.TransactionInformation;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.VasCheckoutInformation;
import com.velneria.timapi.VasResult;
import com.velneria.timapi.constants.Reason;
import com.velneria.timapi.constants.UpdateStatus;

import java.util.List;

/**
 * Generic listener stub which forwards all events to a backend.
 */
public class ForwardListener implements TerminalListener {

	/**
	 * Target of every forward; it is final and checked non-null in the constructor, so no callback
	 * needs its own null check.
	 */
	final Backend backend;

	/**
	 * Rejects a null backend with an IllegalArgumentException (no message) at construction rather
	 * than letting the first callback fail later.
	 */
	public ForwardListener(Backend backend) {
		if (backend == null)
			throw new IllegalArgumentException();
		this.backend = backend;
	}

	/**
	 * Completion callbacks with no result object, like this one, hand the backend only the
	 * exception taken from the event, so that exception is all the backend receives.
	 */
	@Override
	public void connectCompleted(TimEvent event) {
		backend.notifyConnectCompleted(event.getException());
	}

	/**
	 * Exception first, response second: every result-carrying forward in this class uses that
	 * argument order.
	 */
	@Override
	public void activateCompleted(TimEvent event, ActivateResponse activateResponse) {
		backend.notifyActivateCompleted(event.getException(), activateResponse);
	}

	@Override
	public void applicationInformationCompleted(TimEvent event) {
		backend.notifyApplicationInformationCompleted(event.getException());
		
	}

	@Override
	public void balanceCompleted(TimEvent event, BalanceResponse balanceResponse) {
		backend.notifyBalanceCompleted(event.getException(), balanceResponse);
	}

	@Override
	public void changeSettingsCompleted(TimEvent event) {
		backend.notifyChangeSettingsCompleted(event.getException());
	}

	/**
	 * commit, dccRates, reconfig and rollback all deliver PrintData; each goes to its own notify
	 * method so the backend can tell which command produced it.
	 */
	@Override
	public void commitCompleted(TimEvent event, PrintData printData) {
		backend.notifyCommitCompleted(event.getException(), printData);
	}

	@Override
	public void counterRequestCompleted(TimEvent event, Counters counters) {
		backend.notifyCounterRequestCompleted(event.getException(), counters);
	}

	@Override
	public void deactivateCompleted(TimEvent event, DeactivateResponse deactivateResponse) {
		backend.notifyDeactivateCompleted(event.getException(), deactivateResponse);
	}

	@Override
	public void dccRatesCompleted(TimEvent event, PrintData printData) {
		backend.notifyDccRatesCompleted(event.getException(), printData);
	}

	@Override
	public void hardwareInformationCompleted(TimEvent event, HardwareInformationResponse halResponse) {
		backend.notifyHardwareInformationCompleted(event.getException(), halResponse);
	}

	/**
	 * Two init-transaction callbacks exist: this one forwards CardData, while the dialog variant
	 * below forwards an InitTransactionResponse, each to a separate notify method.
	 */
	@Override
	public void initTransactionCompleted(TimEvent event, CardData cardData) {
		backend.notifyInitTransactionCompleted(event.getException(), cardData);
	}

	@Override
	public void initTransactionWithDialogCompleted(TimEvent event, InitTransactionResponse initTransactionResponse) {
		backend.notifyInitTransactionWithDialogCompleted(event.getException(), initTransactionResponse);
	}

	@Override
	public void loginCompleted(TimEvent event) {
		backend.notifyLoginCompleted(event.getException());
	}

	@Override
	public void logoutCompleted(TimEvent event) {
		backend.notifyLogoutCompleted(event.getException());
	}

	@Override
	public void rebootCompleted(TimEvent event) {
		backend.notifyRebootCompleted(event.getException());
	}

	@Override
	public void reconciliationCompleted(TimEvent event, ReconciliationResponse reconciliationResponse) {
		backend.notifyReconciliationCompleted(event.getException(), reconciliationResponse);
	}

	@Override
	public void receiptRequestCompleted(TimEvent event, ReceiptRequestResponse receiptRequestResponse) {
		backend.notifyReceiptRequestCompleted(event.getException(), receiptRequestResponse);
	}

	@Override
	public void transactionInfoRequestCompleted(TimEvent event,
			TransactionInfoRequestResponse transactionInfoRequestResponse) {
		backend.notifyTransactionInfoRequestCompleted(event.getException(), transactionInfoRequestResponse);
	}

	@Override
	public void reconfigCompleted(TimEvent event, PrintData printData) {
		backend.notifyReconfigCompleted(event.getException(), printData);
	}

	@Override
	public void rollbackCompleted(TimEvent event, PrintData printData) {
		backend.notifyRollbackCompleted(event.getException(), printData);
	}

	@Override
	public void softwareUpdateCompleted(TimEvent event, UpdateStatus updateStatus) {
		backend.notifySoftwareUpdateCompleted(event.getException(), updateStatus);
	}

	@Override
	public void systemInformationCompleted(TimEvent event, SystemInformationResponse systemInformationResponse) {
		backend.notifySystemInformationCompleted(event.getException(), systemInformationResponse);
	}

	@Override
	public void transactionCompleted(TimEvent event, TransactionResponse response) {
		backend.notifyTransactionCompleted(event.getException(), response);
	}

	@Override
	public void clientIdentificationCompleted(TimEvent event,
			ClientIdentificationResponse clientIdentificationResponse) {
		backend.notifyClientIdentificationCompleted(event.getException(), clientIdentificationResponse);
	}

	/**
	 * The Terminal argument is dropped and notifyTerminalStatusChanged takes no parameters, so the
	 * backend is told only that the status changed.
	 */
	@Override
	public void terminalStatusChanged(Terminal terminal) {
		backend.notifyTerminalStatusChanged();
	}

	/**
	 * Unlike completion callbacks, the exception arrives as a direct parameter rather than from a
	 * TimEvent and is passed on as is, without the Terminal.
	 */
	@Override
	public void disconnected(Terminal terminal, TimException exception) {
		backend.notifyDisconnected(exception);
	}

	@Override
	public void closeReaderCompleted(TimEvent event) {
		backend.notifyCloseReaderCompleted(event.getException());
	}

	@Override
	public void openReaderCompleted(TimEvent event) {
		backend.notifyOpenReaderCompleted(event.getException());
	}

	@Override
	public void ejectCardCompleted(TimEvent event) {
		backend.notifyEjectCardCompleted(event.getException());
	}

	@Override
	public void openMaintenanceWindowCompleted(TimEvent event) {
		backend.notifyOpenMaintenanceWindowCompleted(event.getException());
	}

	@Override
	public void licenseChanged(Terminal terminal) {
		// not forwarded
	}

	@Override
	public void closeMaintenanceWindowCompleted(TimEvent event) {
		backend.notifyCloseMaintenanceWindowCompleted(event.getException());
	}

	@Override
	public void activateServiceMenuCompleted(TimEvent event) {
		backend.notifyActivateServiceMenuCompleted(event.getException());
	}

	@Override
	public void openDialogModeCompleted(TimEvent event) {
		backend.notifyOpenDialogModeCompleted(event.getException());
	}

	@Override
	public void closeDialogModeCompleted(TimEvent event) {
		backend.notifyCloseDialogModeCompleted(event.getException());
	}

	@Override
	public void showSignatureCaptureCompleted(TimEvent event, ShowSignatureCaptureResponse signatureCaptureResponse) {
		backend.notifyShowSignatureCaptureCompleted(event.getException(), signatureCaptureResponse);
	}

	@Override
	public void showDialogCompleted(TimEvent event, ShowDialogResponse showDialogResponse) {
		backend.notifyShowDialogCompleted(event.getException(), showDialogResponse);
	}

	/**
	 * The list of command responses is handed over as the same reference, not copied.
	 */
	@Override
	public void sendCardCommandCompleted(TimEvent event, List<CommandResponse> commandResponse) {
		backend.notifySendCardCommandCompleted(event.getException(), commandResponse);
	}

	/**
	 * The listener method has no Completed suffix, but the backend is notified through
	 * notifyPrintOnTerminalCompleted.
	 */
	@Override
	public void printOnTerminal(TimEvent event) {
		backend.notifyPrintOnTerminalCompleted(event.getException());
	}

	@Override
	public void balanceInquiryCompleted(TimEvent event, BalanceInquiryResponse balanceInquiryData) {
		backend.notifyBalanceInquiryCompleted(event.getException(), balanceInquiryData);
	}

	/**
	 * Arrives with a Terminal rather than a TimEvent, so there is no exception to forward; only
	 * the TransactionResponse is passed on.
	 */
	@Override
	public void deferredAuth(Terminal terminal, TransactionResponse transactionResponse) {
		backend.notifyDeferredAuth(transactionResponse);		
	}

	@Override
	public void keyPressed(Terminal terminal, Reason reason) {
		backend.notifyKeyPressed(reason);		
	}

	@Override
	public void screenshot(Terminal terminal, ScreenshotInformation screenshot) {
		backend.notifyScreenshot(screenshot);		
	}

	/**
	 * Like disconnected, the TimException comes as a direct parameter and is forwarded without the
	 * Terminal.
	 */
	@Override
	public void errorNotification(Terminal terminal, TimException exception) {
		backend.notifyErrorNotification(exception);		
	}

	/**
	 * vasInfo and finishCheckoutCompleted both carry VasCheckoutInformation but reach different
	 * notify methods; this one has no exception argument.
	 */
	@Override
	public void vasInfo(Terminal terminal, VasCheckoutInformation vasCheckoutInformation) {
		backend.notifyVasInfo(vasCheckoutInformation);		
	}

	/**
	 * Loyalty data is delivered as CardData, the same type initTransactionCompleted uses, but to
	 * its own notify method.
	 */
	@Override
	public void loyaltyDataCompleted(TimEvent event, CardData result) {
		backend.notifyLoyaltyDataCompleted(event.getException(), result);
	}

	@Override
	public void startCheckoutCompleted(TimEvent event) {
		backend.notifyStartCheckoutCompleted(event.getException());
	}
	
	@Override
	public void finishCheckoutCompleted(TimEvent event, VasCheckoutInformation result) {
		backend.notifyFinishCheckoutCompleted(event.getException(), result);		
	}

	@Override
	public void provideLoyaltyBasketCompleted(TimEvent event, List<LoyaltyItem> loyaltyItems) {
		backend.notifyProvideLoyaltyBasketCompleted(event.getException(), loyaltyItems);		
	}

	@Override
	public void provideVasResultCompleted(TimEvent event, VasResult vasResult) {
		backend.notifyProvideVasResultCompleted(event.getException(), vasResult);		
	}

	/**
	 * The alias comes as a plain String and is forwarded unchanged together with the event's
	 * exception.
	 */
	@Override
	public void requestAliasCompleted(TimEvent event, String alias) {
		backend.notifyRequestAliasCompleted(event.getException(), alias);		
	}

	@Override
	public void deviceMaintenanceCompleted(TimEvent event) {
		backend.notifyDeviceMaintenanceCompleted(event.getException());		
	}

	/**
	 * The issuer values list is passed on as the same reference.
	 */
	@Override
	public void mobileTopupIssuerInfoCompleted(TimEvent event, List<MobileTopupValue> result) {
		backend.notifyMobileTopupIssuerInfoCompleted(event.getException(), result);		
	}

	@Override
	public void mobileTopupCompleted(TimEvent event, MobileTopupData result) {
		backend.notifyMobileTopupCompleted(event.getException(), result);		
	}

	/**
	 * Third-party app payloads are forwarded without the Terminal and without any exception.
	 */
	@Override
	public void thirdPartyAppData(Terminal terminal, ThirdPartyAppPayload data) {
		backend.notifyThirdPartyAppData(data);		
	}

	@Override
	public void ageCheckCompleted(TimEvent event, TransactionInformation result) {
		backend.notifyAgeCheckCompleted(event.getException(), result);		
	}

}
