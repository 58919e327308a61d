/*
 * Declares the callbacks a client implements to hear back from a terminal, with no code of its
 * own. The methods named for a request receive a TimEvent, plus the typed result where the request
 * yields one. The methods near the end instead receive the Terminal itself, with any payload for
 * that notice. None has a default body, so an implementing class must supply every one.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.Reason;
import com.velneria.timapi.constants.UpdateStatus;

import java.util.List;

/**
 * Since there are no default methods, adding a method here breaks each existing implementation
 * until it adds a matching body.
 */
public interface TerminalListener {
    void activateCompleted(TimEvent timEvent, ActivateResponse activateResponse);

    void deactivateCompleted(TimEvent timEvent, DeactivateResponse deactivateResponse);

    void changeSettingsCompleted(TimEvent timEvent);

    void openReaderCompleted(TimEvent timEvent);

    void closeReaderCompleted(TimEvent timEvent);

    void clientIdentificationCompleted(TimEvent timEvent, ClientIdentificationResponse clientIdentificationResponse);

    void systemInformationCompleted(TimEvent timEvent, SystemInformationResponse systemInformationResponse);

    void hardwareInformationCompleted(TimEvent timEvent, HardwareInformationResponse hardwareInformationResponse);

    /**
     * Requests whose callback takes only a TimEvent deliver no separate result object, so any
     * outcome detail must be read from that event.
     */
    void applicationInformationCompleted(TimEvent timEvent);

    void balanceCompleted(TimEvent timEvent, BalanceResponse balanceResponse);

    void balanceInquiryCompleted(TimEvent timEvent, BalanceInquiryResponse balanceInquiryResponse);

    /**
     * Rollback, commit, reconfig and DCC rates all hand back a plain PrintData rather than a type
     * of their own, whatever the parameter is named.
     */
    void rollbackCompleted(TimEvent timEvent, PrintData printData);

    void commitCompleted(TimEvent timEvent, PrintData commitResponse);

    void reconciliationCompleted(TimEvent timEvent, ReconciliationResponse reconciliationResponse);

    void receiptRequestCompleted(TimEvent timEvent, ReceiptRequestResponse receiptRequestResponse);

    void rebootCompleted(TimEvent timEvent);

    void closeDialogModeCompleted(TimEvent timEvent);

    void mobileTopupCompleted(TimEvent timEvent, MobileTopupData mobileTopupData);

    void loyaltyDataCompleted(TimEvent timEvent, CardData cardData);

    void provideLoyaltyBasketCompleted(TimEvent timEvent, List<LoyaltyItem> loyaltyResultData);

    void deviceMaintenanceCompleted(TimEvent timEvent);

    void ageCheckCompleted(TimEvent timEvent, TransactionInformation transactionInformation);

    void ejectCardCompleted(TimEvent timEvent);

    void reconfigCompleted(TimEvent timEvent, PrintData reconfigResponse);

    void sendCardCommandCompleted(TimEvent timEvent, List<CommandResponse> cardCommandResponse);

    void activateServiceMenuCompleted(TimEvent timEvent);

    void provideVasResultCompleted(TimEvent timEvent, VasResult result);

    void finishCheckoutCompleted(TimEvent timEvent, VasCheckoutInformation vasCheckoutInformation);

    void startCheckoutCompleted(TimEvent timEvent);

    /**
     * Though not named as a completion, it follows the same shape as the methods above, taking
     * only the TimEvent.
     */
    void printOnTerminal(TimEvent timEvent);

    void dccRatesCompleted(TimEvent timEvent, PrintData dccRatesResponse);

    void openMaintenanceWindowCompleted(TimEvent timEvent);

    void closeMaintenanceWindowCompleted(TimEvent timEvent);

    void connectCompleted(TimEvent timEvent);

    void initTransactionCompleted(TimEvent timEvent, CardData cardData);

    void initTransactionWithDialogCompleted(TimEvent timEvent, InitTransactionResponse initTransactionResponse);

    void openDialogModeCompleted(TimEvent timEvent);

    void mobileTopupIssuerInfoCompleted(TimEvent timEvent, List<MobileTopupValue> mobileTopupValue);

    void transactionInfoRequestCompleted(TimEvent timEvent, TransactionInfoRequestResponse transactionInfoRequestResponse);

    void transactionCompleted(TimEvent timEvent, TransactionResponse transactionResponse);

    /**
     * The alias arrives as a bare String rather than a response object.
     */
    void requestAliasCompleted(TimEvent timEvent, String alias);

    void counterRequestCompleted(TimEvent timEvent, Counters counters);

    void loginCompleted(TimEvent timEvent);

    void logoutCompleted(TimEvent timEvent);

    void softwareUpdateCompleted(TimEvent timEvent, UpdateStatus updateStatus);

    void showSignatureCaptureCompleted(TimEvent timEvent, ShowSignatureCaptureResponse showSignatureCaptureResponse);

    void showDialogCompleted(TimEvent timEvent, ShowDialogResponse showDialogResponse);


    /**
     * From here on each method is given the Terminal instead of a TimEvent, so one listener shared
     * by several terminals can tell which one raised the notice.
     */
    void terminalStatusChanged(Terminal terminal);

    void licenseChanged(Terminal terminal);

    void screenshot(Terminal terminal, ScreenshotInformation screenshotInformation);

    /**
     * Deferred authorisation reuses TransactionResponse, the same type transactionCompleted
     * receives.
     */
    void deferredAuth(Terminal terminal, TransactionResponse transactionResponse);

    void keyPressed(Terminal terminal, Reason reason);

    void thirdPartyAppData(Terminal terminal, ThirdPartyAppPayload thirdPartyAppPayload);

    /**
     * Both this method and disconnected carry a TimException beside the terminal, so failure
     * details come from that exception object.
     */
    void errorNotification(Terminal terminal, TimException error);

    void vasInfo(Terminal terminal, VasCheckoutInformation information);

    void disconnected(Terminal terminal, TimException error);

}
