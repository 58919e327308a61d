/*
 * Supplies a rejecting default for each Backend operation. Each body throws TimException with
 * ResultCode.API_FUNCTION_DISALLOWED before it reads an argument or touches any state. A concrete
 * subclass overrides only the operations it really carries out, and every call it leaves alone
 * lands in one of these bodies and fails the same way. Synchronous methods and their Async twins
 * behave alike here: both throw on the caller's thread at call time, so nothing is queued and no
 * result object is built. The class declares no fields of its own, so the only state involved is
 * whatever the Backend constructor keeps from the terminal and saved state it receives.
 */
package com.velneria.timapi.backends;

import com.velneria.timapi.ActivateResponse;
import com.velneria.timapi.Amount;
import com.velneria.timapi.AmountDiscount;
import com.velneria.timapi.BalanceInquiryResponse;
import com.velneria.timapi.BalanceResponse;
import com.velneria.timapi.CardData;
import com.velneria.timapi.ClientIdentificationResponse;
import com.velneria.timapi.CommandRequest;
import com.velneria.timapi.CommandResponse;
import com.velneria.timapi.Counters;
import com.velneria.timapi.DeactivateResponse;
import com.velneria.timapi.HardwareInformationResponse;
import com.velneria.timapi.InitTransactionResponse;
import com.velneria.timapi.LoyaltyCoupon;
import com.velneria.timapi.LoyaltyInformation;
import com.velneria.timapi.LoyaltyItem;
import com.velneria.timapi.MobileTopupData;
import com.velneria.timapi.MobileTopupValue;
import com.velneria.timapi.PrintData;
import com.velneria.timapi.ReceiptRequestResponse;
import com.velneria.timapi.ReconciliationResponse;
import com.velneria.timapi.ReconfigParameters;
import com.velneria.timapi.ShowDialogRequest;
import com.velneria.timapi.ShowDialogResponse;
import com.velneria.timapi.ShowSignatureCaptureRequest;
import com.velneria.timapi.ShowSignatureCaptureResponse;
import com.velneria.timapi.SystemInformationResponse;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.ThirdPartyAppPayload;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionInfoRequestResponse;
import com.velneria.timapi.TransactionInformation;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.VasCheckoutInformation;
import com.velneria.timapi.VasResult;
import com.velneria.timapi.constants.CounterType;
import com.velneria.timapi.constants.FunctionHint;
import com.velneria.timapi.constants.LoyaltyFunctionType;
import com.velneria.timapi.constants.MaintenanceType;
import com.velneria.timapi.constants.MobileTopupType;
import com.velneria.timapi.constants.ReceiptRequestType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.SettingType;
import com.velneria.timapi.constants.TransactionType;
import com.velneria.timapi.constants.UpdateStatus;
import com.velneria.timapi.internal.TimSavedState;

import java.util.List;
import java.util.Map;

/** The Backend support none implements the interface throwing that nothing is
 * supported. So that derived classes needs only to implement
 * the real supported calls. 
 * 
 */
public abstract class BackendSupportNone extends Backend
{
    /**
     * Passes the terminal and saved state straight to the Backend constructor and adds nothing, so
     * subclasses must call it with that same pair. None of the stubs below reads either value, so
     * their outcome does not depend on what was passed here.
     */
    public BackendSupportNone(Terminal terminal,
                              TimSavedState state)
    {
        super(terminal, state);
    }

    /**
     * Throws instead of building an ActivateResponse, so a caller learns only that this backend
     * does not offer activation, not whether the terminal is reachable.
     */
    @Override public ActivateResponse activate()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Fails at call time rather than starting background work, so the error comes back as an
     * exception from this call and not through a later completion. A subclass that supports
     * activation should override both this and activate, or the two entry points will disagree.
     */
    @Override public void activateAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Nothing is sent, so repeated calls raise the same exception each time with no side effect.
     */
    @Override public void applicationInformation()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void applicationInformationAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * No BalanceResponse, partial or empty, is ever produced; the disallowed result code is the
     * whole answer.
     */
    @Override public BalanceResponse balance()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void balanceAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Both cancel overloads throw, and neither delegates to the other. A subclass that supports
     * cancelling must override this parameterless form and the two-flag form separately.
     */
    @Override public void cancel()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * disconnectIt and appsOnly are ignored, so every combination of the two flags, including both
     * true, ends in the same disallowed exception.
     */
    @Override public void cancel(boolean disconnectIt, boolean appsOnly)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * The settings map is never read, so an empty map, a null reference or a map of any size gives
     * the same exception, and no setting is changed.
     */
    @Override public void changeSettings(Map<SettingType, String> settings)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void changeSettingsAsync(Map<SettingType, String> settings)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * The no-argument commit and commit(Amount) are separate overrides with different return
     * types. Overriding one leaves the other still throwing here, so a subclass must decide for
     * each form.
     */
    @Override public void commit()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void commitAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * amountOfGoods is not inspected, so a zero or null amount does not change the outcome, and no
     * PrintData is returned.
     */
    @Override public PrintData commit(Amount amountOfGoods)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void commitAsync(Amount amountOfGoods)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Rejects connect outright. A subclass relying on this default cannot open a session through
     * this call, and login, logout and disconnect each hit their own disallowed stubs unless they
     * are overridden too.
     */
    @Override public void connect()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void connectAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * The counter type is ignored. Every CounterType value gets the disallowed code rather than an
     * empty Counters result.
     */
    @Override
    public Counters counterRequest(CounterType type)
                           throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override
    public void counterRequestAsync(CounterType type)
                           throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Mirrors activate: no DeactivateResponse is built, and the synchronous and Async forms must
     * be overridden together to stay consistent.
     */
    @Override public DeactivateResponse deactivate()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void deactivateAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Throws even when no connection exists, so callers that disconnect during cleanup on this
     * backend must expect and handle a TimException.
     */
    @Override public void disconnect()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void disconnectAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * No DCC rate PrintData is returned, not even an empty one; callers must treat the exception
     * as the answer.
     */
    @Override
    public PrintData dccRates()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override
    public void dccRatesAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Rejected like the other information queries. A subclass can override this without touching
     * systemInformation or applicationInformation, which keep throwing on their own.
     */
    @Override public HardwareInformationResponse hardwareInformation()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void hardwareInformationAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * None of the four parameters is checked. The flag, both amounts and the hint are dropped, so
     * a bad combination is never reported apart from the disallowed code.
     */
    @Override public CardData initTransaction(boolean volumeKeysRequested,
                                              Amount amountOfFunction,
                                              Amount amountOfGoods,
                                              FunctionHint functionHint)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void initTransactionAsync(boolean volumeKeysRequested,
                                               Amount amountOfFunction,
                                               Amount amountOfGoods,
                                               FunctionHint functionHint)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * The dialog request is not shown or used before the throw. A subclass that supports plain
     * initTransaction still rejects this dialog variant unless it overrides this method as well.
     */
    @Override
    public InitTransactionResponse initTransactionWithDialog(Amount amountOfFunction,
                                                             Amount amountOfGoods,
                                                             FunctionHint functionHint,
                                                             ShowDialogRequest showDialog)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override
    public void initTransactionWithDialogAsync(Amount amountOfFunction,
                                               Amount amountOfGoods,
                                               FunctionHint functionHint,
                                               ShowDialogRequest showDialog)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Login and logout are independent stubs, so supporting one does not make the other succeed.
     */
    @Override public void login()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void loginAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void logout()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void logoutAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * No reboot is attempted, and the terminal state is left exactly as it was before the call.
     */
    @Override public void reboot()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void rebootAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Throws before a ReconciliationResponse exists, so callers cannot tell an empty
     * reconciliation apart from an unsupported one by looking for a null result.
     */
    @Override
    public ReconciliationResponse reconciliation()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void reconciliationAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * The receipt type is ignored, so every ReceiptRequestType value is rejected alike.
     */
    @Override public ReceiptRequestResponse receiptRequest(ReceiptRequestType receiptType)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void receiptRequestAsync(ReceiptRequestType receiptType)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * No TransactionInfoRequestResponse is built; the Async form below behaves the same.
     */
    @Override
    public TransactionInfoRequestResponse transactionInfoRequest()
                                          throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override
    public void transactionInfoRequestAsync()
                                          throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * reconfig() and reconfig(ReconfigParameters) are separate overrides. Supporting the
     * parameterless form does not pass the parameter form through to it.
     */
    @Override
    public PrintData reconfig()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * reconfigParameters is never read, so null or empty parameters raise the same exception as
     * filled-in ones.
     */
    @Override
    public PrintData reconfig(ReconfigParameters reconfigParameters)
                        throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override
    public void reconfigAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override
    public void reconfigAsync(ReconfigParameters reconfigParameters)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * No rollback happens, so any prior commit-related state held by the caller stays as it was.
     */
    @Override
    public PrintData rollback()
                         throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override
    public void rollbackAsync()
                         throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * No UpdateStatus value is returned, not even a neutral one, so callers cannot read an update
     * state from this backend.
     */
    @Override public UpdateStatus softwareUpdate()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void softwareUpdateAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Rejected before any SystemInformationResponse is assembled.
     */
    @Override
    public SystemInformationResponse systemInformation()
                           throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override
    public void systemInformationAsync()
                           throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Both transaction forms throw on their own, the one with a bare amount and the one with a
     * TransactionRequest. Overriding one does not route the other to it.
     */
    @Override public TransactionResponse transaction(TransactionType transactionType,
                                                     Amount amountOfGoods)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * transactionRequest is not examined, so a null request or one with missing fields fails with
     * the disallowed code, not a validation error.
     */
    @Override public TransactionResponse transaction(TransactionType transactionType,
                                                     TransactionRequest transactionRequest)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void transactionAsync(TransactionType transactionType,
                                           Amount amountOfGoods)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void transactionAsync(TransactionType transactionType,
                                           TransactionRequest transactionRequest)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * The tip amount is ignored along with the goods amount. A zero tip is not treated as a plain
     * transaction; the call is rejected outright.
     */
    @Override public TransactionResponse transactionTip(TransactionType transactionType,
                                                        Amount amountOfGoods,
                                                        Amount amountOfTip)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void transactionTipAsync(TransactionType transactionType,
                                              Amount amountOfGoods,
                                              Amount amountOfTip)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Likewise, a zero cashback does not fall back to a plain transaction, so the cashback entry
     * point must be overridden on its own to be usable.
     */
    @Override public TransactionResponse transactionCashback(TransactionType transactionType,
                                                             Amount amountOfGoods,
                                                             Amount amountOfCashback)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void transactionCashbackAsync(TransactionType transactionType,
                                                   Amount amountOfGoods,
                                                   Amount amountOfCashback)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

   /**
    * The language string is unread, so an empty or null value gives the same disallowed result as
    * a valid code.
    */
   @Override public void changeLanguageForRequest(String language)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * No ClientIdentificationResponse is produced; the Async twin below throws in the same way.
     */
    @Override public ClientIdentificationResponse clientIdentification()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override
    public void clientIdentificationAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Opening and closing the reader are separate stubs. A subclass that overrides openReader
     * alone leaves closeReader failing, which callers that pair the two must expect.
     */
    @Override public void closeReader()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void closeReaderAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void openReader()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void openReaderAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * No card is ejected, and both the synchronous and Async forms throw immediately.
     */
    @Override public void ejectCard()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void ejectCardAsync
                       ()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * The open and close maintenance-window calls reject independently. Closing does not need a
     * prior open here, because both throw whatever the order.
     */
    @Override public void openMaintenanceWindow()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void openMaintenanceWindowAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void closeMaintenanceWindow()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void closeMaintenanceWindowAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Has no Async twin in this class, and like the rest it throws at once without changing any
     * commit state.
     */
    @Override
    public void holdCommit()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Rejected whatever state the terminal is in; no service menu is shown.
     */
    @Override
    public void activateServiceMenu()
                           throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override
    public void activateServiceMenuAsync()
                           throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * The single-amount form and the four-argument form below are separate overrides. Supporting
     * one leaves the other rejected.
     */
    @Override
    public void amtAdjustment(Amount amount)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    /**
     * The discount and both loyalty lists are not read, so empty lists, null lists and null
     * discount all lead to the same exception.
     */
    @Override
    public void amtAdjustment(Amount amount,
                              AmountDiscount amountDiscount,
                              List<LoyaltyCoupon> loyaltyCoupons,
                              List<LoyaltyInformation> loyaltyInfos)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    /*************************************************************************/
    /* Display dialog commands                                               */
    /*************************************************************************/

    @Override public void openDialogMode(boolean acceptPwa)
                       throws TimException
    {
        // The acceptPwa flag is unread; true and false are rejected the same way, and dialog mode
        // is not entered.
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void openDialogModeAsync(boolean acceptPwa)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * Closing dialog mode throws even if it was never opened, since no mode state is checked.
     */
    @Override public void closeDialogMode()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void closeDialogModeAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * The signature capture request is not displayed, and no ShowSignatureCaptureResponse is
     * returned.
     */
    @Override public ShowSignatureCaptureResponse showSignatureCapture(ShowSignatureCaptureRequest signatureCaptureRequest)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void showSignatureCaptureAsync(ShowSignatureCaptureRequest signatureCaptureRequest)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    /**
     * Throws before the request is shown, so no user input is collected and no ShowDialogResponse
     * exists.
     */
    @Override public ShowDialogResponse showDialog(ShowDialogRequest request)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void showDialogAsync(ShowDialogRequest request)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * The command list is not iterated, so an empty list does not give back an empty response
     * list; it throws like any other input.
     */
    @Override public List<CommandResponse> sendCardCommand(List<CommandRequest> commands)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void sendCardCommandAsync(List<CommandRequest> commands)
                           throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /**
     * The data string is not printed or measured, so empty, null and very long inputs all end in
     * the same exception.
     */
    @Override public void printOnTerminal(String data)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    @Override public void printOnTerminalAsync(String data)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    /*************************************************************************/
    /* CDR API                                                               */
    /*************************************************************************/

    @Override public BalanceInquiryResponse balanceInquiry()
                       throws TimException
    {
        // Returns no BalanceInquiryResponse; the Async twin below rejects in the same way.
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    @Override public void balanceInquiryAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    /**
     * amount arrives as a String and loyaltyData as raw bytes, but neither is parsed, so malformed
     * input is never reported apart from the disallowed code.
     */
    @Override public CardData loyaltyData(LoyaltyFunctionType functionType,
                                          String amount,
                                          byte[] loyaltyData,
                                          boolean volumeKeysRequested)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    @Override public void loyaltyDataAsync(LoyaltyFunctionType functionType,
                                           String amount,
                                           byte[] loyaltyData,
                                           boolean volumeKeysRequested)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    /*************************************************************************/
    /* VAS BASKET                                                            */
    /*************************************************************************/

    @Override public void startCheckout()
                       throws TimException
    {
        // Starting checkout is rejected, and no checkout state is opened that finishCheckout could
        // later rely on.
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    @Override public void startCheckoutAsync
                       ()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    /**
     * Does not depend on startCheckout having been called, since both reject on their own, and no
     * VasCheckoutInformation is returned.
     */
    @Override public VasCheckoutInformation finishCheckout()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    @Override public void finishCheckoutAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    /**
     * The loyalty items are not echoed back; instead of returning the given or an empty list, the
     * call throws.
     */
    @Override public List<LoyaltyItem> provideLoyaltyBasket(List<LoyaltyItem> loyaltyItems)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    @Override public void provideLoyaltyBasketAsync(List<LoyaltyItem> loyaltyItems)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    /**
     * The given VasResult is not returned unchanged; the call throws instead, so callers cannot
     * treat the input as a default reply.
     */
    @Override public VasResult provideVasResult(VasResult response)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    @Override public void provideVasResultAsync(VasResult response)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /*************************************************************************/
    /* Mobile TopUp                                                          */
    /*************************************************************************/


    @Override public List<MobileTopupValue> mobileTopupIssuerInfo()
                       throws TimException
    {
        // No empty issuer list is returned, so callers must handle the exception rather than
        // checking for an empty result.
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    @Override public void mobileTopupIssuerInfoAsync()
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    /**
     * Neither the topup type nor the operator value is read, and no MobileTopupData is produced.
     */
    @Override public MobileTopupData mobileTopup(MobileTopupType topupType,
                                                 MobileTopupValue operatorId)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    @Override public void mobileTopupAsync(MobileTopupType topupType,
                                           MobileTopupValue operatorId)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    /*************************************************************************/
    /* Third party App data payload                                          */
    /*************************************************************************/

    @Override public void thirdPartyAppData(ThirdPartyAppPayload payload)
                       throws TimException
    {
        // Has no Async twin in this class; the payload is dropped unread and the call throws.
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    /*************************************************************************/
    /* Request alias                                                         */
    /*************************************************************************/


    @Override public String requestAlias(String data)
                       throws TimException
    {
        // Returns no alias string, not even an empty one, and the input data is unread.
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    @Override public void requestAliasAsync(String data)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    /*************************************************************************/
    /* Device Maintenance                                                    */
    /*************************************************************************/

    @Override public void deviceMaintenance(MaintenanceType type)
                       throws TimException
    {
        // The MaintenanceType is unread, so every value is rejected alike, and no maintenance work
        // starts.
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    @Override public void deviceMaintenanceAsync(MaintenanceType type)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    /*************************************************************************/
    /* Age Check                                                    */
    /*************************************************************************/


   @Override public TransactionInformation ageCheck(long ageLimit)
                       throws TimException
    {
        // ageLimit is a long that is not range-checked, so zero or negative limits are rejected
        // with the same code as ordinary ones.
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }


    @Override public void ageCheckAsync(long ageLimit)
                       throws TimException
    {
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }

    /*************************************************************************/
    /* Screenshot                                                            */
    /*************************************************************************/

    @Override
    public void screenshot()
                    throws TimException
    {
        // The last default and without an Async twin; it throws like the rest, so no screenshot
        // data is captured.
        throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
}
