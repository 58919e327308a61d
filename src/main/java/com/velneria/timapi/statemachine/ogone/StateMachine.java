/*
 * Drives payment-host requests for one terminal backend and turns the host's JSON answers into API
 * results. Callers set the refund, capture or subsequent-payment body and the additional info
 * through setters. The action methods then send them through the backend and parse
 * `lastReceivedMessage` into typed responses held in `storedTransaction`. On completion, those
 * responses become a receipt and a `TransactionResponse` passed to
 * `backend.notifyTransactionCompleted`. Each failure path instead ends in
 * `backend.failRunningRequest` with a `TimException`, so a running request finishes through
 * exactly one of these two backend calls.
 */
package com.velneria.timapi.statemachine.ogone;

import com.velneria.timapi.NativeError;
import com.velneria.timapi.PrintData;
import com.velneria.timapi.ReceiptItems;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TimeDate;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.backends.BackendOgone;
import com.velneria.timapi.backends.BackendOgone.OgoneTransaction;
import com.velneria.timapi.constants.ReceiptType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.JsonWriter;
import com.velneria.timapi.protocol.constants.ogone.FunctionTypes;
import com.velneria.timapi.protocol.ogone.AdditionalInfoForRequest;
import com.velneria.timapi.protocol.ogone.AmountOfMoney;
import com.velneria.timapi.protocol.ogone.CardPaymentMethodSpecificOutput;
import com.velneria.timapi.protocol.ogone.Errors;
import com.velneria.timapi.protocol.ogone.PaymentOutput;
import com.velneria.timapi.protocol.ogone.Request_CapturePayment;
import com.velneria.timapi.protocol.ogone.Request_Refund;
import com.velneria.timapi.protocol.ogone.Request_SubsequentPayment;
import com.velneria.timapi.protocol.ogone.Response_CapturePayment;
import com.velneria.timapi.protocol.ogone.Response_Error_Refund;
import com.velneria.timapi.protocol.ogone.Response_Error_SubsequentPayment;
import com.velneria.timapi.protocol.ogone.Response_GetPayment;
import com.velneria.timapi.protocol.ogone.Response_Refund;
import com.velneria.timapi.protocol.ogone.Response_SubsequentPayment;
import com.velneria.timapi.statemachine.ogone.states.ErrorState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Internal implementation of the state machine actions, plus convenience functions
 * that communicate with the state machine.
 */
public class StateMachine extends AbstractContext
{
    /**
     * Passed as the source class to every logger `entering`/`exiting` call below.
     */
    public static final String CLASS_NAME = StateMachine.class.getName();
    
    /* stored data */
    private BackendOgone backend;
    /**
     * The three request bodies are filled by their setters and read by the matching send action;
     * `actionClearStoredData` resets all three to null.
     */
    private Request_Refund requestRefund = null;
    private Request_CapturePayment requestCapture = null;
    private Request_SubsequentPayment requestSubsequent = null;
    /**
     * Sent alongside every request and also the source of the payment id used for receipts;
     * `actionClearStoredData` does not reset it, so it survives between transactions until
     * replaced.
     */
    private AdditionalInfoForRequest requestAdditionalInfo = null;
    /**
     * Collects the parsed host responses of the current transaction; `actionClearStoredData`
     * replaces it with a fresh empty instance rather than clearing fields.
     */
    private OgoneTransaction storedTransaction = new OgoneTransaction();
    /**
     * Raw JSON of the latest host answer; every `actionProcessResponse*` method parses this, so it
     * must be set before that action runs.
     */
    private JsonNode lastReceivedMessage = null;
    
    
    /**
     * A null backend is rejected at once, because every action dereferences it. The logger name is
     * the terminal's logger name plus the part of this package's name after the first
     * `Terminal.LOGGER_NAME.length()` characters. That substring throws if the package name is
     * shorter than that prefix.
     */
    public StateMachine(BackendOgone backend)
    {
        if (backend == null) {
            throw new IllegalArgumentException("backend is null");
        }
        this.backend = backend;
        this.logger = Logger.getLogger(backend.getTerminal().getLoggerName() + getClass().getPackage().getName().substring(
                Terminal.LOGGER_NAME.length()));
        logger.entering(CLASS_NAME, "<constructor>");
        logger.exiting(CLASS_NAME, "<constructor>");
    }

    public JsonNode getLastReceivedMessage() {
        return lastReceivedMessage;
    }

    public void setLastReceivedMessage(JsonNode lastReceivedMessage) {
        this.lastReceivedMessage = lastReceivedMessage;
    }

    public Request_Refund getRequestRefund() {
        return requestRefund;
    }

    public void setRequestRefund(Request_Refund requestRefund) {
        this.requestRefund = requestRefund;
    }

    public Request_CapturePayment getRequestCapture() {
        return requestCapture;
    }

    public void setRequestCapture(Request_CapturePayment requestCapture) {
        this.requestCapture = requestCapture;
    }

    public Request_SubsequentPayment getRequestSubsequent() {
        return requestSubsequent;
    }

    public void setRequestSubsequent(Request_SubsequentPayment requestSubsequent) {
        this.requestSubsequent = requestSubsequent;
    }

    public OgoneTransaction getStoredTransaction() {
        return storedTransaction;
    }

    /**
     * Stores the additional info that every send action passes to the backend and that
     * `actionNotifyTransactionCompleted` reads the payment id from.
     */
    public void setRequestFullInfo(AdditionalInfoForRequest requestAdditionalInfo)
    {
        this.requestAdditionalInfo = requestAdditionalInfo;
    }
    
    /**
     * Only logs entry and exit; nothing held by this object is released here.
     */
    public void dispose() 
    {
        logger.entering(CLASS_NAME, "dispose");
        logger.exiting(CLASS_NAME, "dispose");
    }

    /**
     * Pairs the API result code with the human-readable message that `mapError` chose for one host
     * error.
     */
    private static class ErrorMapping
    {
        ResultCode resultCode;
        String errorMessage;
        ErrorMapping(ResultCode resultCode, String errorMessage)
        {
            this.resultCode = resultCode;
            this.errorMessage = errorMessage;
        }
    }
    
    /**
     * Starts from `DECLINED_GENERIC` / "Unknown error" and upgrades only when the error id matches
     * and the HTTP status (and for some ids the numeric code) also matches. Example:
     * `INVALID_VALUE` with code 1099 and status 400 gives `DECLINED_TRX_INVALID`, but the same id
     * with status 422 stays generic. A null id throws `NullPointerException`, since Java's switch
     * on a String requires non-null.
     */
    private ErrorMapping mapError(Errors error, int errorCode)
    {
        ResultCode resultCode = ResultCode.DECLINED_GENERIC;
        String message = "Unknown error";
        switch (error.getId()) 
        {
        case "ACTION_NOT_ALLOWED_ON_TRANSACTION":
            if ((errorCode == 1020) && (error.getHttpStatusCode() == 400)) {
                resultCode = ResultCode.ACTION_NOT_ALLOWED_ON_THE_TRANSACTION;
                message = "Action not allowed on the Omnichannel transaction";
            }
            break;
        case "GENERIC_BLACKLIST_MATCH":
            if (error.getHttpStatusCode() == 402) {
                resultCode = ResultCode.GENERIC_BLACKLIST_MATCH;
                message = "Generic Blacklist Match";
            }
            break;
        case "DUPLICATE_REQUEST_IN_PROGRESS":
            if (error.getHttpStatusCode() == 409) {
                resultCode = ResultCode.DUPLICATE_REQUEST_IN_PROGRESS;
                message = "Duplicate request in progress";
            }
            break;
        case "ACCESS_TO_MERCHANT_NOT_ALLOWED":
            if ((errorCode == 9007) && (error.getHttpStatusCode() == 403)) {
                resultCode = ResultCode.DECLINED_INVALID_MERCHANT;
                message = "Access to merchant on Omnichannel host not allowed - Verify credentials and merchant-id";
            }
            break;
        case "INVALID_VALUE":
            if ((errorCode == 1099) && (error.getHttpStatusCode() == 400)) {
                resultCode = ResultCode.DECLINED_TRX_INVALID;
                message = "Omnichannel transaction declined - invalid value";
            }
            break;
        case "INVALID_CARD":
            if (error.getHttpStatusCode() == 402) {
                resultCode = ResultCode.CARD_INVALID_DATA;
                message = "Invalid card";
            }
            break;
        case "UNKNOWN_PAYMENT_ID":
            if ((errorCode == 1002) && (error.getHttpStatusCode() == 404)) {
                resultCode = ResultCode.SIXML_UNKNOWN_REFERENCE_NUMBER;
                message = "Unknown Omnichannel payment id";
            }
            break;
        default:
            resultCode = ResultCode.DECLINED_GENERIC;
            break;
        }
        return new ErrorMapping(resultCode, message);
    }
    
    @Override
    public void actionRefund() throws Exception
    {
        logger.entering(CLASS_NAME, "actionRefund");
        // The body is whatever `setRequestRefund` last stored.
        backend.sendRequest(FunctionTypes.REFUND, requestRefund, requestAdditionalInfo);
        logger.exiting(CLASS_NAME, "actionRefund");
    }   

    @Override
    public void actionGetPayment() throws Exception
    {
        logger.entering(CLASS_NAME, "actionGetPayment");
        // This request has no body, so only `requestAdditionalInfo` goes with it.
        backend.sendRequest(FunctionTypes.GETPAYMENT, null, requestAdditionalInfo);
        logger.exiting(CLASS_NAME, "actionGetPayment");        
    }
    
    @Override
    public void actionCapture() throws Exception
    {
        logger.entering(CLASS_NAME, "actionCapture");
        backend.sendRequest(FunctionTypes.CAPTUREPAYMENT, requestCapture, requestAdditionalInfo);
        logger.exiting(CLASS_NAME, "actionCapture");
    }

    @Override
    public void actionSubsequent() throws Exception
    {
        logger.entering(CLASS_NAME, "actionSubsequent");
        backend.sendRequest(FunctionTypes.SUBSEQUENTPAYMENT, requestSubsequent, requestAdditionalInfo);
        logger.exiting(CLASS_NAME, "actionSubsequent");
    }

    @Override
    public void actionProcessResponseRefund() throws Exception
    {
        logger.entering(CLASS_NAME, "actionProcessResponseRefund");
        // Any parse failure first fails the running request with `API_INVALID_ANSWER` and logs it,
        // then rethrows so the caller of the action also sees the exception. The three other
        // response parsers below follow the same pattern.
        try {
            storedTransaction.responseRefund = new Response_Refund(lastReceivedMessage);
        } catch (Exception ex) {
            backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
            logger.log(Level.WARNING, "actionProcessResponseRefund: exception", ex);
            throw ex;
        }
        logger.exiting(CLASS_NAME, "actionProcessResponseRefund");
    }

    @Override
    public void actionProcessResponseGetpayment() throws Exception
    {
        logger.entering(CLASS_NAME, "actionProcessResponseGetPayment");
        try {
            storedTransaction.setResponseGetPayment(new Response_GetPayment(lastReceivedMessage));
        } catch (Exception ex) {
            backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
            logger.log(Level.WARNING, "actionProcessResponseGetPayment: exception", ex);
            throw ex;
        }
        logger.exiting(CLASS_NAME, "actionProcessResponseGetPayment");        
    }
    
    @Override
    public void actionProcessResponseCapture() throws Exception
    {
        logger.entering(CLASS_NAME, "actionProcessResponseCapture");
        try {
            storedTransaction.responseCapture = new  Response_CapturePayment(lastReceivedMessage);
        } catch (Exception ex) {
            backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
            logger.log(Level.WARNING, "actionProcessResponseCapture: exception", ex);
            throw ex;
        }
        logger.exiting(CLASS_NAME, "actionProcessResponseCapture");
    }

    @Override
    public void actionProcessResponseSubsequent() throws Exception
    {
        logger.entering(CLASS_NAME, "actionProcessResponseSubsequent");
        try {
            storedTransaction.responseSubsequent = new Response_SubsequentPayment(lastReceivedMessage);
        } catch (Exception ex) {
            backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
            logger.log(Level.WARNING, "actionProcessResponseSubsequent: exception", ex);
            throw ex;
        }
        logger.exiting(CLASS_NAME, "actionProcessResponseSubsequent");
    }

    /**
     * Resets per-transaction requests, responses and the last message, but keeps
     * `requestAdditionalInfo`.
     */
    @Override
    public void actionClearStoredData() throws Exception
    {
        requestRefund = null;
        requestCapture = null;
        requestSubsequent = null;
        storedTransaction = new OgoneTransaction();
        lastReceivedMessage = null;
    }

    @Override
    public void actionNotifyTransactionCompleted() throws Exception
    {
        logger.entering(CLASS_NAME, "actionNotifyTransactionCompleted");
        // The receipt time is taken locally when this action runs, not from the host answer.
        TimeDate timeOfTransaction = new TimeDate();

        /* the basic items of the transaction */
        ReceiptType recType = null;
        AmountOfMoney amountOfMoney = null;
        String hostTrxId = null;
        String trxLogNumId = null;
        // Becomes true only when a capture response exists; it then suppresses the transaction log
        // number on the receipt.
        Boolean isCapture = false;
        // The running transaction type picks the receipt type and the response that supplies
        // amount and host id. CREDIT reads the refund response, and the purchase-like types prefer
        // capture over subsequent payment. CANCEL_RESERVATION sets only the receipt type, leaving
        // amount and id null.
        switch (backend.getRunningTransactionType())
        {
            case CREDIT:
                recType = ReceiptType.CREDIT;
                if (storedTransaction.responseRefund != null) {
                    amountOfMoney = storedTransaction.responseRefund.getRefundOutput().getAmountOfMoney();
                    hostTrxId = storedTransaction.responseRefund.getId();
                }
                break;
            case FINALIZE_PURCHASE:
            case PRE_AUTHORIZATION:
            case PURCHASE:
            case PURCHASE_RESERVATION:
            case RESERVATION:
                recType = ReceiptType.PURCHASE;
                if (storedTransaction.responseCapture != null) {
                    isCapture = true;
                    amountOfMoney = storedTransaction.responseCapture.getCaptureOutput().getAmountOfMoney();
                    // When the capture answer carries no id, the payment id from
                    // `requestAdditionalInfo` is used, which needs that info to be non-null here.
                    // Example: a capture with null id and payment id "P" gives `hostTrxId` "P".
                    hostTrxId = storedTransaction.responseCapture.getId()!=null?storedTransaction.responseCapture.getId():requestAdditionalInfo.getPaymentId();
                }
                else if (storedTransaction.responseSubsequent != null) {
                    amountOfMoney = storedTransaction.responseSubsequent.getPayment().getPaymentOutput().getAmountOfMoney();
                    hostTrxId = storedTransaction.responseSubsequent.getPayment().getId();
                }
                break;
            case CANCEL_RESERVATION:
                recType = ReceiptType.REVERSAL;
                break;
            default:
                break;
        }
        // The payment id doubles as the transaction log number whenever additional info is
        // present, whatever the transaction type.
        if(requestAdditionalInfo != null)
        {
            trxLogNumId = requestAdditionalInfo.getPaymentId();
        }        

        ReceiptItems receipt = null; 
        // Without a get-payment response, the receipt has no card data. With one, the card comes
        // from its payment output's card-specific output, and each missing level yields null
        // instead of throwing.
        if (storedTransaction.responseGetPayment == null)
        {
            receipt = ConvertOgone2TimApi.createReceiptItems(recType, /*card*/null, amountOfMoney, hostTrxId, isCapture?null:trxLogNumId, timeOfTransaction);
            
        } else {
            PaymentOutput pOutput = storedTransaction.responseGetPayment.getPaymentOutput();
            CardPaymentMethodSpecificOutput cpass = pOutput!=null?pOutput.getCardPaymentMethodSpecificOutput():null;
            receipt = ConvertOgone2TimApi.createReceiptItems(recType, cpass!=null?cpass.getCard():null, amountOfMoney, hostTrxId, isCapture?null:trxLogNumId, timeOfTransaction);
        }

        /* assemble a TransactionResponse */
        TransactionResponse trxResponse = new TransactionResponse(
                backend.getRunningTransactionType(), // trxType
                ConvertOgone2TimApi.convertAmount(amountOfMoney),
                null, // transactionLogNumber
                null, // effectiveTransactionType
                null, // effectivePaymentType
                null, // doNotPrintReceipt
                ConvertOgone2TimApi.createTransactionInformation(null, hostTrxId), // transactionInformation
                null, // authorizationAmount
                ConvertOgone2TimApi.convertCardData(storedTransaction), // cardData
                new PrintData(backend.getReceiptFormatterTransaction().formatReceipt(backend.getTerminal(), receipt),
                        new ArrayList<>()), // printData
                null, // customerStatementItems
                null, // tlvData
                null, // cvmRequired
                null, // selectedAidData
                null // signatureOperationResultAsynchronous
                ); 
        // The first argument is passed as null; only the assembled response carries the result.
        backend.notifyTransactionCompleted(null, trxResponse);   
        logger.exiting(CLASS_NAME, "actionNotifyTransactionCompleted");         
    }

    @Override
    public void actionErrorWrongState() throws Exception
    {
        throw new IllegalStateException("not implemented");
    }
    
    /**
     * Fails the request with the duplicate-request code and an empty info map; stored data is left
     * untouched.
     */
    @Override
    public void actionErrorRequestInProgress() throws Exception
    {
        backend.failRunningRequest(new TimException(ResultCode.DUPLICATE_REQUEST_IN_PROGRESS, "Duplicate request in progress", null, null, new HashMap<>(), null, null));      
    }

    /**
     * Any failed request is reported as a communication failure, the same code that
     * `actionErrorTimeout` uses.
     */
    @Override
    public void actionErrorRequestFailed() throws Exception
    {
        logger.entering(CLASS_NAME, "actionErrorInvalidResponse");
        backend.failRunningRequest(new TimException(ResultCode.TIM_COMMUNICATION_FAILURE));
        logger.exiting(CLASS_NAME, "actionErrorInvalidResponse");
    }

    /**
     * There are four outcomes. No message gives a connect failure. An unparseable message gives
     * `API_INVALID_ANSWER`, clears the message and returns without throwing. A missing first error
     * or a non-numeric code also gives `API_INVALID_ANSWER`, but rethrows. Otherwise the error is
     * mapped by `mapError`. Generic error answers are parsed with the refund error format.
     */
    @Override
    public void actionProcessResponseError() throws Exception
    {
        logger.entering(CLASS_NAME, "actionProcessResponseError");
        if (lastReceivedMessage == null) {
            backend.failRunningRequest(new TimException(ResultCode.TIM_CONNECT_FAIL_PAYMENT_HOST,"Failed to connect to Omnichannel host or invalid answer", null, null, new HashMap<>(), null, null));
            return;
        }
        Response_Error_Refund errorResponse = null;
        try {
            errorResponse =new Response_Error_Refund(lastReceivedMessage);
        } catch (Exception ex) {
            backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER,"Wrong format for the answer from the host", null, null, new HashMap<>(), null, null));
            lastReceivedMessage = null;
            return;
        }
        
        Errors error = null;
        int errorCode;
        try {
            // Only the first error entry is considered; an empty or null list throws here and
            // takes the rethrow path.
            error = errorResponse.getErrors().get(0);
            // The code must be a plain decimal integer string; `NumberFormatException` is handled
            // the same as a missing error.
            errorCode = Integer.parseInt(error.getErrorCode());
        } catch (Exception ex) {
            backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
            logger.log(Level.WARNING, "actionProcessResponseError: exception", ex);
            throw ex;
        }
        ErrorMapping errorMapping = mapError(error, errorCode);
        // The native error carries the whole answer re-serialized as JSON plus the parsed code.
        // Example: id `UNKNOWN_PAYMENT_ID`, code "1002" and status 404 give
        // `SIXML_UNKNOWN_REFERENCE_NUMBER` with native code 1002.
        backend.failRunningRequest(new TimException(errorMapping.resultCode, errorMapping.errorMessage, new NativeError(new JsonWriter().writeJson(lastReceivedMessage), "Ogone/GoPay", errorCode), null, new HashMap<>(), null, null));
        logger.exiting(CLASS_NAME, "actionProcessResponseError");
    }
        
    @Override
    public void actionProcessResponseInvalid()
    {
        logger.entering(CLASS_NAME, "actionProcessResponseInvalid");
        // Unlike the error actions, no native error is attached, because no host error payload is
        // parsed.
        backend.failRunningRequest(new TimException(ResultCode.DECLINED_GENERIC, "Unknown error from Omnichannel host",null, null, new HashMap<>(), null, null));
        logger.exiting(CLASS_NAME, "actionProcessResponseInvalid");
    }
    
    /**
     * A failed get-payment is not fatal. The stored get-payment response is cleared so the receipt
     * omits card data, then an inherited event continues the flow by transaction type. CREDIT goes
     * on to refund, FINALIZE_PURCHASE to capture, and the other purchase-like types to subsequent
     * payment. Any other type only logs a warning and fires no event.
     */
    @Override
    public void actionProcessResponseErrorGetpayment() throws Exception
    {
        logger.entering(CLASS_NAME, "actionProcessResponseErrorGetpayment");
        logger.log(Level.WARNING, "The Get payment request failed, the refund is done without additional informations");
        storedTransaction.setResponseGetPayment(null);
        /* in this state switch to next action based on stored transactionType */
        
        switch (backend.getRunningTransactionType()){
        case CREDIT:
            eventRefundWithoutGetPayment();
            break;
        case PRE_AUTHORIZATION:
        case PURCHASE:
        case PURCHASE_RESERVATION:
        case RESERVATION:
            eventSubsequentWithoutGetPayment();
            break;
        case FINALIZE_PURCHASE:
            eventCaptureWithoutGetPayment();
            break;
        default:
            logger.warning("Unknown transaction type for GetPayment error handling.");
        }
        logger.exiting(CLASS_NAME, "actionProcessResponseErrorGetpayment");
    }
    
    /**
     * Same four-outcome handling as `actionProcessResponseError`, but the answer is parsed with
     * the subsequent-payment error format.
     */
    @Override
    public void actionProcessResponseErrorSubsequent() throws Exception
    {
        logger.entering(CLASS_NAME, "actionProcessResponseErrorSubsequent");
        if (lastReceivedMessage == null) {
            backend.failRunningRequest(new TimException(ResultCode.TIM_CONNECT_FAIL_PAYMENT_HOST,"Failed to connect to Omnichannel host or invalid answer", null, null, new HashMap<>(), null, null));
            return;
        }
        Response_Error_SubsequentPayment errorResponse = null;
        try {
            errorResponse =new Response_Error_SubsequentPayment(lastReceivedMessage);
        } catch (Exception ex) {
            backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER,"Wrong format for the answer from the host", null, null, new HashMap<>(), null, null));
            lastReceivedMessage = null;
            return;
        }
        
        Errors error = null;
        int errorCode;
        try {
            error = errorResponse.getErrors().get(0);
            errorCode = Integer.parseInt(error.getErrorCode());
            
        } catch (Exception ex) {
            backend.failRunningRequest(new TimException(ResultCode.API_INVALID_ANSWER));
            logger.log(Level.WARNING, "actionProcessResponseError: exception", ex);
            throw ex;
        }
        ErrorMapping errorMapping = mapError(error, errorCode);
        backend.failRunningRequest(new TimException(errorMapping.resultCode, errorMapping.errorMessage, new NativeError(new JsonWriter().writeJson(lastReceivedMessage), "Ogone/GoPay", errorCode), null, new HashMap<>(), null, null));
        logger.exiting(CLASS_NAME, "actionProcessResponseErrorSubsequent");    
    }

    @Override
    public void actionErrorTimeout() throws Exception
    {
        logger.entering(CLASS_NAME, "actionErrorTimeout");
        // A timeout is reported with the same communication-failure code as a failed request.
        backend.failRunningRequest(new TimException(ResultCode.TIM_COMMUNICATION_FAILURE));
        logger.exiting(CLASS_NAME, "actionErrorTimeout");        
    }

    @Override
    public void actionArmTimeoutRequest() throws Exception
    {
        logger.entering(CLASS_NAME, "actionArmTimeoutRequest");
        // Starts the backend's task timer; its expiry is expected to reach `eventTaskTimeout`.
        backend.armTaskTimeout();
        logger.exiting(CLASS_NAME, "actionArmTimeoutRequest");      
    }

    @Override
    public void actionCancelTimeout() throws Exception
    {
        logger.entering(CLASS_NAME, "actionCancelTimeout");
        // Stops the backend's task timer so a late expiry does not fail an already answered
        // request.
        backend.cancelTaskTimeout();
        logger.exiting(CLASS_NAME, "actionCancelTimeout");        
    }

    @Override
    public Terminal getTerminal() {
        // Delegates to the backend, so this context and the backend always report the same
        // terminal.
        return backend.getTerminal();
    }

    /**
     * Timer related events.
     */
    public void eventTaskTimeout()
    {
        logger.entering(CLASS_NAME, "eventTaskTimeout");
        try {
            eventTimeout();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while running TaskTimer", e);
            setState(new ErrorState(this));
        }
        logger.exiting(CLASS_NAME, "eventTaskTimeout");
    }
}
