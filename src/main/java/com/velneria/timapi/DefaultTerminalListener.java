/*
 * Adapts the terminal callback interface so that a subclass only needs to override printReceipts
 * and requestCompleted, both of which are empty here. Every method whose name ends in Completed,
 * and also printOnTerminal, ends by calling requestCompleted with the event and its result object,
 * or with null when the callback carries none. Some of these callbacks look for PrintData in the
 * result or in the event's exception; that data is first given to printReceipts, but only if it is
 * non-null and holds at least one receipt. The notifications deferredAuth and errorNotification
 * only print, and the other notifications, such as disconnected or keyPressed, have empty bodies.
 * The class has no fields, so its callbacks share no state.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.Reason;
import com.velneria.timapi.constants.UpdateStatus;

import java.util.List;

/**
 * Default implementation for the {@link TerminalListener}. Prints received receipts via
 * {@link #printReceipts(Terminal, PrintData)} and forwards completed requests to
 * {@link #requestCompleted(TimEvent, Object)}.
 */
public class DefaultTerminalListener implements TerminalListener {

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#connectCompleted(com.velneria.timapi.TimEvent)
     */
    @Override
    public void connectCompleted(TimEvent event) {
        // Connecting yields no result object, so subclasses receive null as the result here, as
        // they do in the other callbacks that take only an event.
        requestCompleted(event, null);
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#activateCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.ActivateResponse)
     */
    @Override
    public void activateCompleted(TimEvent event, ActivateResponse activateResponse) {
        // A null response skips printing but still reaches requestCompleted below, so a subclass
        // is told of the completion even when the terminal returned nothing.
        if (activateResponse != null) {
            PrintData printDataType = activateResponse.getPrintData();
            // The empty check keeps the promise in printReceipts' documentation that it is called
            // only with at least one receipt.
            if ((printDataType != null) && (!printDataType.getReceipts().isEmpty())) {
                Terminal sourceTerminal = event.getTerminal();
                printReceipts(sourceTerminal, printDataType);
            }
        }
        // Receipts are handed to printReceipts before the completion is reported, so an override
        // of requestCompleted can rely on printing having been triggered already.
        requestCompleted(event, activateResponse);
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#applicationInformationCompleted(com.velneria.timapi.TimEvent)
     */
    @Override
    public void applicationInformationCompleted(TimEvent event) {
        requestCompleted(event, null);
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#balanceCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.BalanceResponse)
     */
    @Override
    public void balanceCompleted(TimEvent event, BalanceResponse value) {
        if (value != null) {
            PrintData printData = value.getPrintData();
            if ((printData != null) && (!printData.getReceipts().isEmpty())) {
                printReceipts(event.getTerminal(), printData);
            }
        }
        requestCompleted(event, value);
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#changeSettingsCompleted(com.velneria.timapi.TimEvent)
     */
    @Override
    public void changeSettingsCompleted(TimEvent event) {
        requestCompleted(event, null);
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#commitCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.PrintData)
     */
    @Override
    public void commitCompleted(TimEvent event, PrintData printData) {
        // Here the receipt data is itself the result, so the same PrintData object goes first to
        // printReceipts and then, unchanged, to requestCompleted.
        if ((printData != null) && (!printData.getReceipts().isEmpty())) {
            printReceipts(event.getTerminal(), printData);
        }
        requestCompleted(event, printData);
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#counterRequestCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.Counters)
     */
    @Override
    public void counterRequestCompleted(TimEvent event, Counters counters) {
        // Any PrintData held by the Counters is not passed to printReceipts here; it reaches
        // subclasses only through the result object.
        requestCompleted(event, counters);
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#deactivateCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.DeactivateResponse)
     */
    @Override
    public void deactivateCompleted(TimEvent event, DeactivateResponse deactivateResponse) {
        if (deactivateResponse != null) {
            PrintData printDataType = deactivateResponse.getPrintData();
            if ((printDataType != null) && (!printDataType.getReceipts().isEmpty())) {
                Terminal sourceTerminal = event.getTerminal();
                printReceipts(sourceTerminal, printDataType);
            }
        }
        requestCompleted(event, deactivateResponse);
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#dccRatesCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.PrintData)
     */
    @Override
    public void dccRatesCompleted(TimEvent event, PrintData printData) {
        // Same shape as commitCompleted: the PrintData is both the receipts to print and the
        // result that is reported.
        if ((printData != null) && (!printData.getReceipts().isEmpty())) {
            printReceipts(event.getTerminal(), printData);
        }
        requestCompleted(event, printData);
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#hardwareInformationCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.HardwareInformationResponse)
     */
    @Override
    public void hardwareInformationCompleted(TimEvent event, HardwareInformationResponse value) {
        // No receipt handling here: the response goes straight through as the result.
        requestCompleted(event, value);
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#initTransactionCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.CardData)
     */
    @Override
    public void initTransactionCompleted(TimEvent event, CardData value) {
        requestCompleted(event, value);
    }

    /**
     * Like initTransactionCompleted, except that the result passed on is an
     * InitTransactionResponse instead of CardData.
     */
    @Override
    public void initTransactionWithDialogCompleted(TimEvent event, InitTransactionResponse value) {
        requestCompleted(event, value);
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#loginCompleted(com.velneria.timapi.TimEvent)
     */
    @Override
    public void loginCompleted(TimEvent event) {
        requestCompleted(event, null);
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#logoutCompleted(com.velneria.timapi.TimEvent)
     */
    @Override
    public void logoutCompleted(TimEvent event) {
        requestCompleted(event, null);
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#rebootCompleted(com.velneria.timapi.TimEvent)
     */
    @Override
    public void rebootCompleted(TimEvent event) {
        requestCompleted(event, null);
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#reconciliationCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.ReconciliationResponse)
     */
    @Override
    public void reconciliationCompleted(TimEvent event, ReconciliationResponse reconciliationResponse) {
        if (reconciliationResponse != null) {
            PrintData printDataType = reconciliationResponse.getPrintData();
            if ((printDataType != null) && (!printDataType.getReceipts().isEmpty())) {
                Terminal sourceTerminal = event.getTerminal();
                printReceipts(sourceTerminal, printDataType);
            }
        }
        // As with activation and deactivation, printing the reconciliation receipts happens before
        // the completion is reported.
        requestCompleted(event, reconciliationResponse);
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#receiptRequestCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.ReceiptRequestResponse)
     */
    @Override
    public void receiptRequestCompleted(TimEvent event, ReceiptRequestResponse receiptRequestResponse) {
        if (receiptRequestResponse != null) {
            PrintData printData = receiptRequestResponse.getPrintData();
            if (printData != null && !printData.getReceipts().isEmpty()) {
                Terminal sourceTerminal = event.getTerminal();
                printReceipts(sourceTerminal, printData);
            }
        }
        requestCompleted(event, receiptRequestResponse);
    }

    /**
     * Called with receipt data that contains at least one receipt. Does nothing by default.
     *
     * @param sourceTerminal the terminal the receipts come from
     * @param printDataType  the receipt data to print
     */
    public void printReceipts(Terminal sourceTerminal, PrintData printDataType) {
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#transactionInfoRequestCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.TransactionInfoRequestResponse)
     */
    @Override
    public void transactionInfoRequestCompleted(TimEvent event, TransactionInfoRequestResponse value) {
        requestCompleted(event, value);
    }

    /**
     * Same shape as commitCompleted: the PrintData is both the receipts to print and the result.
     */
    @Override
    public void reconfigCompleted(TimEvent event, PrintData printDataType) {
        if ((printDataType != null) && (!printDataType.getReceipts().isEmpty())) {
            Terminal sourceTerminal = event.getTerminal();
            printReceipts(sourceTerminal, printDataType);
        }
        requestCompleted(event, printDataType);
    }

    /**
     * Same shape as reconfigCompleted; a null PrintData skips printing and is reported as a null
     * result.
     */
    @Override
    public void rollbackCompleted(TimEvent event, PrintData printDataType) {
        if ((printDataType != null) && (!printDataType.getReceipts().isEmpty())) {
            Terminal sourceTerminal = event.getTerminal();
            printReceipts(sourceTerminal, printDataType);
        }
        requestCompleted(event, printDataType);
    }

    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#softwareUpdateCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.constants.UpdateStatus)
     */
    @Override
    public void softwareUpdateCompleted(TimEvent event, UpdateStatus status) {
        // The result is the UpdateStatus value itself, passed on as an Object, so an override must
        // cast it back.
        requestCompleted(event, status);
    }

    @Override
    public void systemInformationCompleted(TimEvent event, SystemInformationResponse value) {
        requestCompleted(event, value);
    }


    /* (non-Javadoc)
     * @see com.velneria.timapi.TerminalListener#transactionCompleted(com.velneria.timapi.TimEvent, com.velneria.timapi.TransactionResponse)
     */
    @Override
    public void transactionCompleted(TimEvent event, TransactionResponse value) {
        if (value != null) {
            PrintData printData = value.getPrintData();
            if ((printData != null) && (!printData.getReceipts().isEmpty())) {
                printReceipts(event.getTerminal(), printData);
            }
        }
        // A failed transaction can still carry receipts on its exception, and these are printed
        // separately; printReceipts may therefore run twice for one transaction, first for the
        // response and then for the exception.
        if (event.getException() != null) {
            PrintData printData = event.getException().getPrintData();
            if ((printData != null) && (!printData.getReceipts().isEmpty())) {
                printReceipts(event.getTerminal(), printData);
            }
        }
        // The exception is not passed on as the result; subclasses read it from the event.
        requestCompleted(event, value);
    }

    @Override
    public void clientIdentificationCompleted(TimEvent event, ClientIdentificationResponse value) {
        // Only receipts attached to a failure are printed here; the response is forwarded
        // unchanged without being checked for receipt data.
        if (event.getException() != null) {
            PrintData printData = event.getException().getPrintData();
            if ((printData != null) && (!printData.getReceipts().isEmpty())) {
                printReceipts(event.getTerminal(), printData);
            }
        }
        requestCompleted(event, value);
    }

    /**
     * Convenience method for subclasses of {@link DefaultTerminalListener} to print optional receipt data received
     * via {@link PrintData} data structures and return the same {@link PrintData} object for further use.
     * <p>
     * If {@link PrintData} is null or does not contain {@link Receipt} objects the method just returns it
     * without calling {@link #printReceipts(Terminal, PrintData)}.
     */
    protected PrintData processPrintReceipts(Terminal sourceTerminal, PrintData printDataType) {
        // Returning the argument lets a subclass print and pass the same value on in one
        // expression, for example straight into requestCompleted.
        if ((printDataType != null) && (!printDataType.getReceipts().isEmpty())) {
            printReceipts(sourceTerminal, printDataType);
        }
        return printDataType;
    }

    @Override
    public String toString() {
        // getCanonicalName returns null for anonymous and local classes, so such a subclass falls
        // back to its binary name from getName.
        String result = getClass().getCanonicalName();
        return result == null ? getClass().getName() : result;
    }

    /**
     * Called when a request finished, successfully or not. Does nothing by default.
     *
     * @param event  the event as context of the call
     * @param result the result of the request, or null if there is none
     */
    public void requestCompleted(TimEvent event, Object result) {

    }

    @Override
    public void closeReaderCompleted(TimEvent event) {
        this.requestCompleted(event, null);
    }

    @Override
    public void openReaderCompleted(TimEvent event) {
        this.requestCompleted(event, null);
    }

    @Override
    public void ejectCardCompleted(TimEvent event) {
        this.requestCompleted(event, null);
    }

    @Override
    public void openMaintenanceWindowCompleted(TimEvent event) {
        requestCompleted(event, null);
    }

    @Override
    public void closeMaintenanceWindowCompleted(TimEvent event) {
        requestCompleted(event, null);
    }

    @Override
    public void activateServiceMenuCompleted(TimEvent event) {
        requestCompleted(event, null);
    }

    @Override
    public void openDialogModeCompleted(TimEvent event) {
        requestCompleted(event, null);
    }

    @Override
    public void closeDialogModeCompleted(TimEvent event) {
        requestCompleted(event, null);
    }

    @Override
    public void showSignatureCaptureCompleted(TimEvent timEvent, ShowSignatureCaptureResponse showSignatureCaptureResponse) {
        requestCompleted(timEvent, showSignatureCaptureResponse);
    }

    @Override
    public void showDialogCompleted(TimEvent timEvent, ShowDialogResponse showDialogResponse) {
        requestCompleted(timEvent, showDialogResponse);
    }

    /**
     * The whole list of command responses is passed on as a single result object.
     */
    @Override
    public void sendCardCommandCompleted(TimEvent timEvent, List<CommandResponse> commandResponse) {
        requestCompleted(timEvent, commandResponse);
    }

    @Override
    public void printOnTerminal(TimEvent timEvent) {
        // Although its name does not end in Completed, this callback is reported like a finished
        // request, with no result.
        requestCompleted(timEvent, null);
    }

    @Override
    public void balanceInquiryCompleted(TimEvent timEvent, BalanceInquiryResponse balanceInquiryResponse) {
        // Same receipt handling as balanceCompleted, applied to the inquiry response.
        if (balanceInquiryResponse != null) {
            PrintData printData = balanceInquiryResponse.getPrintData();
            if ((printData != null) && (!printData.getReceipts().isEmpty())) {
                printReceipts(timEvent.getTerminal(), printData);
            }
        }
        requestCompleted(timEvent, balanceInquiryResponse);
    }

    /**
     * No TimEvent exists here, so requestCompleted is not called; only the receipts are printed,
     * against the terminal given directly.
     */
    @Override
    public void deferredAuth(Terminal sourceTerminal, TransactionResponse transactionResponse) {
        if (transactionResponse != null) {
            PrintData printData = transactionResponse.getPrintData();
            if ((printData != null) && (!printData.getReceipts().isEmpty())) {
                printReceipts(sourceTerminal, printData);
            }
        }
    }

    @Override
    public void errorNotification(Terminal sourceTerminal, TimException timException) {
        // timException is dereferenced without a check, so callers pass a non-null exception.
        PrintData printDataType = timException.getPrintData();
        if ((printDataType != null) && (!printDataType.getReceipts().isEmpty())) {
            printReceipts(sourceTerminal, printDataType);
        }
    }

    @Override
    public void loyaltyDataCompleted(TimEvent event, CardData cardData) {
        requestCompleted(event, cardData);
    }

    @Override
    public void startCheckoutCompleted(TimEvent event) {
        requestCompleted(event, null);
    }

    @Override
    public void finishCheckoutCompleted(TimEvent event, VasCheckoutInformation value) {
        requestCompleted(event, value);
    }

    @Override
    public void provideLoyaltyBasketCompleted(TimEvent event, List<LoyaltyItem> loyaltyItems) {
        requestCompleted(event, loyaltyItems);
    }

    @Override
    public void provideVasResultCompleted(TimEvent event, VasResult vasResult) {
        requestCompleted(event, vasResult);
    }

    @Override
    public void mobileTopupIssuerInfoCompleted(TimEvent event, List<MobileTopupValue> mobileTopupValues) {
        requestCompleted(event, mobileTopupValues);
    }

    @Override
    public void mobileTopupCompleted(TimEvent event, MobileTopupData mobileTopupData) {
        // Short-circuit evaluation keeps getPrintData and getReceipts from running on a null
        // object.
        if (mobileTopupData != null && mobileTopupData.getPrintData() != null
                && !mobileTopupData.getPrintData().getReceipts().isEmpty()) {
            printReceipts(event.getTerminal(), mobileTopupData.getPrintData());
        }
        requestCompleted(event, mobileTopupData);
    }

    /**
     * These empty notifications are ignored unless a subclass overrides them, and they do not go
     * through requestCompleted.
     */
    @Override
    public void thirdPartyAppData(Terminal terminal, ThirdPartyAppPayload value) {
    }

    @Override
    public void vasInfo(Terminal terminal, VasCheckoutInformation vasCheckoutInformation) {
    }

    @Override
    public void licenseChanged(Terminal terminal) {
    }

    @Override
    public void keyPressed(Terminal terminal, Reason reason) {
    }

    @Override
    public void requestAliasCompleted(TimEvent event, String alias) {
        requestCompleted(event, alias);
    }

    @Override
    public void deviceMaintenanceCompleted(TimEvent event) {
        requestCompleted(event, null);
    }

    /**
     * A lost connection is neither printed nor reported through requestCompleted by default, even
     * if timException carries PrintData.
     */
    @Override
    public void disconnected(Terminal terminal, TimException timException) {
    }

    @Override
    public void ageCheckCompleted(TimEvent event, TransactionInformation transactionInformation) {
        // As with client identification, only an exception's receipts are printed; the
        // TransactionInformation is forwarded as the result.
        if (event.getException() != null) {
            PrintData printData = event.getException().getPrintData();
            if ((printData != null) && (!printData.getReceipts().isEmpty())) {
                printReceipts(event.getTerminal(), printData);
            }
        }
        requestCompleted(event, transactionInformation);
    }

    @Override
    public void screenshot(Terminal terminal, ScreenshotInformation screenshotInformation) {
    }

    /**
     * Status changes carry no data beyond the terminal and are ignored by default.
     */
    @Override
    public void terminalStatusChanged(Terminal terminal) {
    }
}
