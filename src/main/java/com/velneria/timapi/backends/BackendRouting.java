/*
 * Presents several terminal backends as one Backend by forwarding each call to a backend picked by
 * a RoutingLogic instance. All getters and most operations go to routingLogic.routeDefault().
 * Transaction calls go through routeTransaction, and the backend it returns is kept so that
 * commit, rollback and the no-argument cancel reach that same backend afterwards. Balance requests
 * fan out to every route from getAllSupportedRoutes and are merged through
 * CollectBalanceResponses; the asynchronous form gathers per-route answers in
 * notifyBalanceCompleted until every route has answered. Alias requests are routed by their
 * content, and saved state nests the routing logic's own state inside this backend's.
 */
package com.velneria.timapi.backends;

import com.velneria.timapi.ActivateResponse;
import com.velneria.timapi.Amount;
import com.velneria.timapi.AmountDiscount;
import com.velneria.timapi.BalanceInquiryResponse;
import com.velneria.timapi.BalanceResponse;
import com.velneria.timapi.Brands;
import com.velneria.timapi.CardData;
import com.velneria.timapi.ClientIdentificationResponse;
import com.velneria.timapi.CommandRequest;
import com.velneria.timapi.CommandResponse;
import com.velneria.timapi.ConfigData;
import com.velneria.timapi.Counters;
import com.velneria.timapi.DeactivateResponse;
import com.velneria.timapi.Features;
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
import com.velneria.timapi.TerminalStatus;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds three pieces of mutable state: the routing logic, the backend chosen by the last
 * transaction call, and the collection of an asynchronous balance run still waiting for answers;
 * the last two start as null, and null means no such state is active.
 */
public class BackendRouting extends Backend
{
  /**
   * Set by each transaction variant before it calls the chosen backend, and read by commit,
   * commitAsync, rollback, rollbackAsync and cancel(); nothing in this class sets it back to null,
   * so it keeps pointing at the last routed backend.
   */
  private Backend resolveTrxBackend = null;
  private RoutingLogic routingLogic;
  /**
   * Non-null only while an asynchronous balance run is waiting for per-route answers; balanceAsync
   * sets it, and whichever of balanceAsync or notifyBalanceCompleted sees the last answer sets it
   * back to null before reporting the merged result.
   */
  private CollectBalanceResponses collectBalanceResponse = null;

  public BackendRouting(Terminal parentTerminal, TimSavedState preserveState) throws IOException
  {
    super(parentTerminal, preserveState);
    logger.entering(CLASS_NAME, "<constructor>");

    // The routing logic is built only after super(...) returns; it receives this router plus the
    // nested "routingLogic" entry of a restored state, or null when there is no state to restore.
    routingLogic = new RoutingLogic(this, preserveState != null ? preserveState.getSavedState("routingLogic") : null);
    logger.exiting(CLASS_NAME, "<constructor>");
  }

  @Override
  public void dispose()
  {
    logger.entering(CLASS_NAME, "dispose");
    super.dispose();
    routingLogic.dispose();
    logger.exiting(CLASS_NAME, "dispose");
  }

  @Override
  public synchronized TerminalStatus getTerminalStatus()
  {
    // The reported status is the default route's; the router keeps no status of its own, which is
    // why setTerminalStatus and the other setters in this class refuse writes.
    return routingLogic.routeDefault().getTerminalStatus();
  }

  @Override
  public synchronized void setTerminalStatus(TerminalStatus terminalStatus)
  {
    // Throws because the value lives in the default routed backend; a write here would have no
    // field to land in and would not change what getTerminalStatus returns.
    throw new IllegalStateException("Internal Use Only");
  }

  @Override
  public synchronized List<Brands> getBrands()
  {
    // Brands come from the default route only, even when transactions are routed to other
    // backends.
    return routingLogic.routeDefault().getBrands();
  }

  @Override
  public synchronized void setBrands(List<Brands> brandList)
  {
    throw new IllegalStateException("Internal Use Only");
  }

  @Override
  public synchronized Features getFeatures()
  {
    // Features likewise reflect only the default route, not the union of all routes.
    return routingLogic.routeDefault().getFeatures();
  }

  @Override
  public synchronized void setFeatures(Features newFeatures)
  {
    throw new IllegalStateException("Internal Use Only");
  }

  @Override
  public synchronized int getActSeqCounter()
  {
    return routingLogic.routeDefault().getActSeqCounter();
  }

  @Override
  public synchronized void setActSeqCounter(int activationSequenceCounter)
  {
    throw new IllegalStateException("Internal Use Only");
  }

  @Override
  public synchronized ConfigData getConfigData()
  {
    return routingLogic.routeDefault().getConfigData();
  }

  @Override
  public synchronized void setConfigData(ConfigData configData)
  {
    throw new IllegalStateException("Internal Use Only");
  }

  @Override
  public synchronized String getTerminalId()
  {
    return routingLogic.routeDefault().getTerminalId();
  }

  @Override
  public synchronized void setTerminalId(String id)
  {
    throw new IllegalStateException("Internal Use Only");
  }

  @Override
  public ActivateResponse activate() throws TimException
  {
    // Activation goes to the default route only; other routes are not activated through this
    // method.
    return routingLogic.routeDefault().activate();
  }

  @Override
  public void activateAsync() throws TimException
  {
    routingLogic.routeDefault().activateAsync();
  }

  @Override
  public void applicationInformation() throws TimException
  {
    routingLogic.routeDefault().applicationInformation();
  }

  @Override
  public void applicationInformationAsync() throws TimException
  {
    routingLogic.routeDefault().applicationInformationAsync();
  }

  @Override
  public BalanceResponse balance() throws TimException
  {
    // A pending asynchronous run makes this fail with REQUEST_PENDING; the synchronous run never
    // sets collectBalanceResponse, so two synchronous calls do not block each other.
    if (collectBalanceResponse != null)
    {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    CollectBalanceResponses responses = new CollectBalanceResponses();
    // Asks each supported route in turn; a TimException from one route is recorded in the
    // collection rather than thrown, so later routes are still asked. With two routes where the
    // first throws and the second answers, the collection holds one exception and one response
    // when createResponse merges them.
    for (Backend backend : routingLogic.getAllSupportedRoutes())
    {
      try
      {
        responses.addResponse(backend.balance());
      }
      catch (TimException e)
      {
        responses.addException(e);
      }
    }
    // With no supported routes the loop does nothing, and the merged response is built from an
    // empty collection.
    return responses.createResponse(CounterType.BALANCE, 0);
  }

  @Override
  public void balanceAsync() throws TimException
  {
    if (collectBalanceResponse != null)
    {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    CollectBalanceResponses localCollect = new CollectBalanceResponses();
    // The field is set before any route is started, so answers arriving through
    // notifyBalanceCompleted while the loop is still running are added to this collection rather
    // than passed straight to the base class.
    collectBalanceResponse = localCollect;
    // A route whose balanceAsync throws counts as answered through its recorded exception; a route
    // that starts successfully is counted later, when its result reaches notifyBalanceCompleted.
    for (Backend backend : routingLogic.getAllSupportedRoutes())
    {
      try
      {
        backend.balanceAsync();
      }
      catch (TimException e)
      {
        localCollect.addException(e);
      }
    }
    // All routes already finished during dispatch and the result was not yet reported: report it now
    if (collectBalanceResponse == localCollect
        && localCollect.getCollectedCount() == routingLogic.getAllSupportedRoutes().size())
    {
      // Two routes that both throw at dispatch give a count of 2 against 2 routes, so the result
      // is reported here. If the last answer came through notifyBalanceCompleted instead, that
      // method has already reported and nulled the field, so the identity check fails and nothing
      // is reported twice. With zero routes, 0 matches 0 and an empty merged result is reported at
      // once.
      CollectBalanceResponses finalResponse = localCollect;
      // Clearing before notifying means a balance call made while the merged result is being
      // delivered is not refused with REQUEST_PENDING.
      collectBalanceResponse = null;
      super.notifyBalanceCompleted(null, finalResponse.createResponse(CounterType.BALANCE, 0));
    }
  }

  @Override
  public void cancel() throws TimException
  {
    // Before any transaction has been routed, the cancel goes to the default route; afterwards it
    // goes to the last transaction's backend.
    if (resolveTrxBackend == null)
    {
      routingLogic.routeDefault().cancel();
    }
    else
    {
      resolveTrxBackend.cancel();
    }
  }

  @Override
  public void cancel(boolean isInsertedCardFirstPresent, boolean isExternDevOnOutDevFirstPresent) throws TimException
  {
    // Unlike cancel(), this form always uses the default route, even after a transaction was
    // routed elsewhere.
    routingLogic.routeDefault().cancel(isInsertedCardFirstPresent, isExternDevOnOutDevFirstPresent);
  }

  @Override
  public void changeSettings(Map<SettingType, String> settings) throws TimException
  {
    routingLogic.routeDefault().changeSettings(settings);
  }

  @Override
  public void changeSettingsAsync(Map<SettingType, String> settings) throws TimException
  {
    routingLogic.routeDefault().changeSettingsAsync(settings);
  }

  @Override
  public void commit() throws TimException
  {
    // A commit has to reach the backend that ran the transaction, so without a routed transaction
    // the call fails with API_FUNCTION_DISALLOWED instead of falling back to the default route.
    if (resolveTrxBackend == null)
    {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    resolveTrxBackend.commit();
  }

  @Override
  public void commitAsync() throws TimException
  {
    if (resolveTrxBackend == null)
    {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    resolveTrxBackend.commitAsync();
  }

  @Override
  public PrintData commit(Amount receiptAmount) throws TimException
  {
    // Same guard as commit(); the receipt amount is passed through unchanged, and the print data
    // comes from the routed backend.
    if (resolveTrxBackend == null)
    {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    return resolveTrxBackend.commit(receiptAmount);
  }

  @Override
  public void commitAsync(Amount receiptAmount) throws TimException
  {
    if (resolveTrxBackend == null)
    {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    resolveTrxBackend.commitAsync(receiptAmount);
  }

  @Override
  public void connect() throws TimException
  {
    // Connecting and disconnecting act on the default route only.
    routingLogic.routeDefault().connect();
  }

  @Override
  public void connectAsync() throws TimException
  {
    routingLogic.routeDefault().connectAsync();
  }

  @Override
  public Counters counterRequest(CounterType counterType) throws TimException
  {
    // Counters come from the default route only; unlike balance, no other route is asked.
    return routingLogic.routeDefault().counterRequest(counterType);
  }

  @Override
  public void counterRequestAsync(CounterType counterType) throws TimException
  {
    routingLogic.routeDefault().counterRequestAsync(counterType);
  }

  @Override
  public DeactivateResponse deactivate() throws TimException
  {
    return routingLogic.routeDefault().deactivate();
  }

  @Override
  public void deactivateAsync() throws TimException
  {
    routingLogic.routeDefault().deactivateAsync();
  }

  @Override
  public void disconnect() throws TimException
  {
    routingLogic.routeDefault().disconnect();
  }

  @Override
  public void disconnectAsync() throws TimException
  {
    routingLogic.routeDefault().disconnectAsync();
  }

  @Override
  public PrintData dccRates() throws TimException
  {
    return routingLogic.routeDefault().dccRates();
  }

  @Override
  public void dccRatesAsync() throws TimException
  {
    routingLogic.routeDefault().dccRatesAsync();
  }

  @Override
  public HardwareInformationResponse hardwareInformation() throws TimException
  {
    return routingLogic.routeDefault().hardwareInformation();
  }

  @Override
  public void hardwareInformationAsync() throws TimException
  {
    routingLogic.routeDefault().hardwareInformationAsync();
  }

  @Override
  public CardData initTransaction(boolean keyboardStatus, Amount amountTotal, Amount amountRequired, FunctionHint functionHint)
      throws TimException
  {
    // Card detection happens on the default route, independent of which backend a later
    // transaction call is routed to.
    return routingLogic.routeDefault().initTransaction(keyboardStatus, amountTotal, amountRequired, functionHint);
  }

  @Override
  public void initTransactionAsync(boolean keyboardStatus, Amount amountTotal, Amount amountRequired, FunctionHint functionHint)
      throws TimException
  {
    routingLogic.routeDefault().initTransactionAsync(keyboardStatus, amountTotal, amountRequired, functionHint);
  }

  @Override
  public InitTransactionResponse initTransactionWithDialog(Amount amountTotal, Amount amountRequired, FunctionHint functionHint,
      ShowDialogRequest dialog) throws TimException
  {
    return routingLogic.routeDefault().initTransactionWithDialog(amountTotal, amountRequired, functionHint, dialog);
  }

  @Override
  public void initTransactionWithDialogAsync(Amount amountTotal, Amount amountRequired, FunctionHint functionHint,
      ShowDialogRequest dialog) throws TimException
  {
    routingLogic.routeDefault().initTransactionWithDialogAsync(amountTotal, amountRequired, functionHint, dialog);
  }

  @Override
  public void login() throws TimException
  {
    routingLogic.routeDefault().login();
  }

  @Override
  public void loginAsync() throws TimException
  {
    routingLogic.routeDefault().loginAsync();
  }

  @Override
  public void logout() throws TimException
  {
    routingLogic.routeDefault().logout();
  }

  @Override
  public void logoutAsync() throws TimException
  {
    routingLogic.routeDefault().logoutAsync();
  }

  @Override
  public void reboot() throws TimException
  {
    routingLogic.routeDefault().reboot();
  }

  @Override
  public void rebootAsync() throws TimException
  {
    routingLogic.routeDefault().rebootAsync();
  }

  @Override
  public ReconciliationResponse reconciliation() throws TimException
  {
    // Only the default route is reconciled; balance is the call in this class that visits every
    // supported route.
    return routingLogic.routeDefault().reconciliation();
  }

  @Override
  public void reconciliationAsync() throws TimException
  {
    routingLogic.routeDefault().reconciliationAsync();
  }

  @Override
  public ReceiptRequestResponse receiptRequest(ReceiptRequestType receiptRequest) throws TimException
  {
    return routingLogic.routeDefault().receiptRequest(receiptRequest);
  }

  @Override
  public void receiptRequestAsync(ReceiptRequestType receiptRequest) throws TimException
  {
    routingLogic.routeDefault().receiptRequestAsync(receiptRequest);
  }

  @Override
  public TransactionInfoRequestResponse transactionInfoRequest() throws TimException
  {
    return routingLogic.routeDefault().transactionInfoRequest();
  }

  @Override
  public void transactionInfoRequestAsync() throws TimException
  {
    routingLogic.routeDefault().transactionInfoRequestAsync();
  }

  @Override
  public PrintData reconfig() throws TimException
  {
    return routingLogic.routeDefault().reconfig();
  }

  @Override
  public PrintData reconfig(ReconfigParameters reconfigParameters) throws TimException
  {
    return routingLogic.routeDefault().reconfig(reconfigParameters);
  }

  @Override
  public void reconfigAsync() throws TimException
  {
    routingLogic.routeDefault().reconfigAsync();
  }

  @Override
  public void reconfigAsync(ReconfigParameters reconfigParameters) throws TimException
  {
    routingLogic.routeDefault().reconfigAsync(reconfigParameters);
  }

  @Override
  public PrintData rollback() throws TimException
  {
    // Rollback follows the same rule as commit: it needs the backend chosen by the last
    // transaction call.
    if (resolveTrxBackend == null)
    {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    return resolveTrxBackend.rollback();
  }

  @Override
  public void rollbackAsync() throws TimException
  {
    if (resolveTrxBackend == null)
    {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    resolveTrxBackend.rollbackAsync();
  }

  @Override
  public UpdateStatus softwareUpdate() throws TimException
  {
    return routingLogic.routeDefault().softwareUpdate();
  }

  @Override
  public void softwareUpdateAsync() throws TimException
  {
    routingLogic.routeDefault().softwareUpdateAsync();
  }

  @Override
  public SystemInformationResponse systemInformation() throws TimException
  {
    return routingLogic.routeDefault().systemInformation();
  }

  @Override
  public void systemInformationAsync() throws TimException
  {
    routingLogic.routeDefault().systemInformationAsync();
  }

  @Override
  public TransactionResponse transaction(TransactionType transactionType, Amount receiptAmount) throws TimException
  {
    // The TransactionRequest is built only for the routing decision: it carries the terminal's
    // current transaction data and the amount, so routeTransaction gets the same kind of input as
    // with the request-based variant, while the chosen backend still receives the original
    // arguments.
    TransactionRequest transactionRequest = new TransactionRequest();
    transactionRequest.setTransactionData(getTerminal().getTransactionData());
    transactionRequest.setAmount(receiptAmount);
    // If routeTransaction throws, the assignment is skipped and resolveTrxBackend keeps the
    // backend of the previous transaction.
    resolveTrxBackend = routingLogic.routeTransaction(transactionType, transactionRequest);
    return resolveTrxBackend.transaction(transactionType, receiptAmount);
  }

  @Override
  public TransactionResponse transaction(TransactionType transactionType, TransactionRequest transactionRequest)
      throws TimException
  {
    // The caller's request is used both for the routing decision and for the transaction itself.
    resolveTrxBackend = routingLogic.routeTransaction(transactionType, transactionRequest);
    return resolveTrxBackend.transaction(transactionType, transactionRequest);
  }

  @Override
  public void transactionAsync(TransactionType transactionType, Amount receiptAmount) throws TimException
  {
    TransactionRequest transactionRequest = new TransactionRequest();
    transactionRequest.setTransactionData(getTerminal().getTransactionData());
    transactionRequest.setAmount(receiptAmount);
    // The backend is stored before the asynchronous call starts, so a commit or cancel issued
    // while it runs reaches the same backend.
    resolveTrxBackend = routingLogic.routeTransaction(transactionType, transactionRequest);
    resolveTrxBackend.transactionAsync(transactionType, receiptAmount);
  }

  @Override
  public void transactionAsync(TransactionType transactionType, TransactionRequest transactionRequest) throws TimException
  {
    resolveTrxBackend = routingLogic.routeTransaction(transactionType, transactionRequest);
    resolveTrxBackend.transactionAsync(transactionType, transactionRequest);
  }

  @Override
  public TransactionResponse transactionTip(TransactionType transactionType, Amount receiptAmount, Amount receiptAmountTip)
      throws TimException
  {
    TransactionRequest transactionRequest = new TransactionRequest();
    transactionRequest.setTransactionData(getTerminal().getTransactionData());
    transactionRequest.setAmount(receiptAmount);
    // The tip goes into the routing request as well, so routeTransaction receives it alongside the
    // main amount.
    transactionRequest.setAmountTip(receiptAmountTip);
    resolveTrxBackend = routingLogic.routeTransaction(transactionType, transactionRequest);
    return resolveTrxBackend.transactionTip(transactionType, receiptAmount, receiptAmountTip);
  }

  @Override
  public void transactionTipAsync(TransactionType transactionType, Amount receiptAmount, Amount receiptAmountTip)
      throws TimException
  {
    TransactionRequest transactionRequest = new TransactionRequest();
    transactionRequest.setTransactionData(getTerminal().getTransactionData());
    transactionRequest.setAmount(receiptAmount);
    transactionRequest.setAmountTip(receiptAmountTip);
    resolveTrxBackend = routingLogic.routeTransaction(transactionType, transactionRequest);
    resolveTrxBackend.transactionTipAsync(transactionType, receiptAmount, receiptAmountTip);
  }

  @Override
  public TransactionResponse transactionCashback(TransactionType transactionType, Amount receiptAmount, Amount receiptAmountOther)
      throws TimException
  {
    TransactionRequest transactionRequest = new TransactionRequest();
    transactionRequest.setTransactionData(getTerminal().getTransactionData());
    transactionRequest.setAmount(receiptAmount);
    // For cashback, the extra amount goes into amountOther of the routing request.
    transactionRequest.setAmountOther(receiptAmountOther);
    resolveTrxBackend = routingLogic.routeTransaction(transactionType, transactionRequest);
    return resolveTrxBackend.transactionCashback(transactionType, receiptAmount, receiptAmountOther);
  }

  @Override
  public void transactionCashbackAsync(TransactionType transactionType, Amount receiptAmount,
      Amount receiptAmountOther) throws TimException
  {
    TransactionRequest transactionRequest = new TransactionRequest();
    transactionRequest.setTransactionData(getTerminal().getTransactionData());
    transactionRequest.setAmount(receiptAmount);
    transactionRequest.setAmountOther(receiptAmountOther);
    // As with the other asynchronous variants, the routed backend is recorded before the call is
    // started.
    resolveTrxBackend = routingLogic.routeTransaction(transactionType, transactionRequest);
    resolveTrxBackend.transactionCashbackAsync(transactionType, receiptAmount, receiptAmountOther);
  }

  @Override
  public ClientIdentificationResponse clientIdentification() throws TimException
  {
    return routingLogic.routeDefault().clientIdentification();
  }

  @Override
  public void clientIdentificationAsync() throws TimException
  {
    routingLogic.routeDefault().clientIdentificationAsync();
  }

  @Override
  public void closeReader() throws TimException
  {
    routingLogic.routeDefault().closeReader();
  }

  @Override
  public void closeReaderAsync() throws TimException
  {
    routingLogic.routeDefault().closeReaderAsync();
  }

  @Override
  public void openReader() throws TimException
  {
    routingLogic.routeDefault().openReader();
  }

  @Override
  public void openReaderAsync() throws TimException
  {
    routingLogic.routeDefault().openReaderAsync();
  }

  @Override
  public void ejectCard() throws TimException
  {
    routingLogic.routeDefault().ejectCard();
  }

  @Override
  public void ejectCardAsync() throws TimException
  {
    routingLogic.routeDefault().ejectCardAsync();
  }

  @Override
  public void openMaintenanceWindow() throws TimException
  {
    routingLogic.routeDefault().openMaintenanceWindow();
  }

  @Override
  public void openMaintenanceWindowAsync() throws TimException
  {
    routingLogic.routeDefault().openMaintenanceWindowAsync();
  }

  @Override
  public void closeMaintenanceWindow() throws TimException
  {
    routingLogic.routeDefault().closeMaintenanceWindow();
  }

  @Override
  public void closeMaintenanceWindowAsync() throws TimException
  {
    routingLogic.routeDefault().closeMaintenanceWindowAsync();
  }

  @Override
  public void holdCommit() throws TimException
  {
    // holdCommit goes to the default route, not to resolveTrxBackend, so it does not follow the
    // transaction routing that commit uses.
    routingLogic.routeDefault().holdCommit();
  }

  @Override
  public void activateServiceMenu() throws TimException
  {
    routingLogic.routeDefault().activateServiceMenu();
  }

  @Override
  public void activateServiceMenuAsync() throws TimException
  {
    routingLogic.routeDefault().activateServiceMenuAsync();
  }

  @Override
  public void amtAdjustment(Amount finalAmount) throws TimException
  {
    routingLogic.routeDefault().amtAdjustment(finalAmount);
  }

  @Override
  public void amtAdjustment(Amount finalAmount, AmountDiscount amountReduction, List<LoyaltyCoupon> coupons,
      List<LoyaltyInformation> loyaltyMedia) throws TimException
  {
    routingLogic.routeDefault().amtAdjustment(finalAmount, amountReduction, coupons, loyaltyMedia);
  }

  @Override
  public void changeLanguageForRequest(String languageCode) throws TimException
  {
    routingLogic.routeDefault().changeLanguageForRequest(languageCode);
  }

  @Override
  public void openDialogMode(boolean chipLifetimeLevel) throws TimException
  {
    routingLogic.routeDefault().openDialogMode(chipLifetimeLevel);
  }

  @Override
  public void openDialogModeAsync(boolean chipLifetimeLevel) throws TimException
  {
    routingLogic.routeDefault().openDialogModeAsync(chipLifetimeLevel);
  }

  @Override
  public void closeDialogMode() throws TimException
  {
    routingLogic.routeDefault().closeDialogMode();
  }

  @Override
  public void closeDialogModeAsync() throws TimException
  {
    routingLogic.routeDefault().closeDialogModeAsync();
  }

  @Override
  public ShowSignatureCaptureResponse showSignatureCapture(ShowSignatureCaptureRequest showSignatureCaptureRequest)
      throws TimException
  {
    return routingLogic.routeDefault().showSignatureCapture(showSignatureCaptureRequest);
  }

  @Override
  public void showSignatureCaptureAsync(ShowSignatureCaptureRequest showSignatureCaptureRequest) throws TimException
  {
    routingLogic.routeDefault().showSignatureCaptureAsync(showSignatureCaptureRequest);
  }

  @Override
  public ShowDialogResponse showDialog(ShowDialogRequest showDialogRequest) throws TimException
  {
    return routingLogic.routeDefault().showDialog(showDialogRequest);
  }

  @Override
  public void showDialogAsync(ShowDialogRequest showDialogRequest) throws TimException
  {
    routingLogic.routeDefault().showDialogAsync(showDialogRequest);
  }

  @Override
  public List<CommandResponse> sendCardCommand(List<CommandRequest> apduCommandReqList) throws TimException
  {
    return routingLogic.routeDefault().sendCardCommand(apduCommandReqList);
  }

  @Override
  public void sendCardCommandAsync(List<CommandRequest> apduCommandReqList) throws TimException
  {
    routingLogic.routeDefault().sendCardCommandAsync(apduCommandReqList);
  }

  @Override
  public void printOnTerminal(String printDataString) throws TimException
  {
    routingLogic.routeDefault().printOnTerminal(printDataString);
  }

  @Override
  public void printOnTerminalAsync(String printDataString) throws TimException
  {
    routingLogic.routeDefault().printOnTerminalAsync(printDataString);
  }

  @Override
  public BalanceInquiryResponse balanceInquiry() throws TimException
  {
    // balanceInquiry is a single-route call to the default backend and does not touch the balance
    // collection.
    return routingLogic.routeDefault().balanceInquiry();
  }

  @Override
  public void balanceInquiryAsync() throws TimException
  {
    routingLogic.routeDefault().balanceInquiryAsync();
  }

  @Override
  public CardData loyaltyData(LoyaltyFunctionType loyaltyFunctionType, String applicationIdentifier, byte[] localData,
      boolean cardDetection) throws TimException
  {
    return routingLogic.routeDefault().loyaltyData(loyaltyFunctionType, applicationIdentifier, localData, cardDetection);
  }

  @Override
  public void loyaltyDataAsync(LoyaltyFunctionType loyaltyFunctionType, String applicationIdentifier, byte[] localData,
      boolean cardDetection) throws TimException
  {
    routingLogic.routeDefault().loyaltyDataAsync(loyaltyFunctionType, applicationIdentifier, localData, cardDetection);
  }

  @Override
  public void startCheckout() throws TimException
  {
    routingLogic.routeDefault().startCheckout();
  }

  @Override
  public void startCheckoutAsync() throws TimException
  {
    routingLogic.routeDefault().startCheckoutAsync();
  }

  @Override
  public VasCheckoutInformation finishCheckout() throws TimException
  {
    return routingLogic.routeDefault().finishCheckout();
  }

  @Override
  public void finishCheckoutAsync() throws TimException
  {
    routingLogic.routeDefault().finishCheckoutAsync();
  }

  @Override
  public List<LoyaltyItem> provideLoyaltyBasket(List<LoyaltyItem> loyaltyItemList) throws TimException
  {
    return routingLogic.routeDefault().provideLoyaltyBasket(loyaltyItemList);
  }

  @Override
  public void provideLoyaltyBasketAsync(List<LoyaltyItem> loyaltyItemList) throws TimException
  {
    routingLogic.routeDefault().provideLoyaltyBasketAsync(loyaltyItemList);
  }

  @Override
  public VasResult provideVasResult(VasResult vasResult) throws TimException
  {
    return routingLogic.routeDefault().provideVasResult(vasResult);
  }

  @Override
  public void provideVasResultAsync(VasResult vasResult) throws TimException
  {
    routingLogic.routeDefault().provideVasResultAsync(vasResult);
  }

  @Override
  public List<MobileTopupValue> mobileTopupIssuerInfo() throws TimException
  {
    return routingLogic.routeDefault().mobileTopupIssuerInfo();
  }

  @Override
  public void mobileTopupIssuerInfoAsync() throws TimException
  {
    routingLogic.routeDefault().mobileTopupIssuerInfoAsync();
  }

  @Override
  public MobileTopupData mobileTopup(MobileTopupType mobileTopupType, MobileTopupValue topupValue) throws TimException
  {
    return routingLogic.routeDefault().mobileTopup(mobileTopupType, topupValue);
  }

  @Override
  public void mobileTopupAsync(MobileTopupType mobileTopupType, MobileTopupValue topupValue) throws TimException
  {
    routingLogic.routeDefault().mobileTopupAsync(mobileTopupType, topupValue);
  }

  @Override
  public void thirdPartyAppData(ThirdPartyAppPayload payload) throws TimException
  {
    routingLogic.routeDefault().thirdPartyAppData(payload);
  }

  @Override
  public String requestAlias(String aliasContent) throws TimException
  {
    // A null alias is rejected with IllegalArgumentException before routing, since
    // routeRequestAlias picks the backend from the alias content itself.
    if (aliasContent == null)
    {
      throw new IllegalArgumentException();
    }
    else
    {
      // The same content first selects the route and is then sent to that route.
      return routingLogic.routeRequestAlias(aliasContent).requestAlias(aliasContent);
    }
  }

  @Override
  public void requestAliasAsync(String aliasContent) throws TimException
  {
    if (aliasContent == null)
    {
      // Same null check as requestAlias, applied before any route is chosen.
      throw new IllegalArgumentException();
    }
    else
    {
      routingLogic.routeRequestAlias(aliasContent).requestAliasAsync(aliasContent);
    }
  }

  @Override
  public void deviceMaintenance(MaintenanceType maintenanceType) throws TimException
  {
    routingLogic.routeDefault().deviceMaintenance(maintenanceType);
  }

  @Override
  public void deviceMaintenanceAsync(MaintenanceType maintenanceType) throws TimException
  {
    routingLogic.routeDefault().deviceMaintenanceAsync(maintenanceType);
  }

  @Override
  public TransactionInformation ageCheck(long age) throws TimException
  {
    return routingLogic.routeDefault().ageCheck(age);
  }

  @Override
  public void ageCheckAsync(long age) throws TimException
  {
    routingLogic.routeDefault().ageCheckAsync(age);
  }

  @Override
  public void screenshot() throws TimException
  {
    routingLogic.routeDefault().screenshot();
  }

  @Override
  public void notifyBalanceCompleted(TimException exception, BalanceResponse balanceResponse)
  {
    // The field is read once to decide whether an asynchronous balance run is collecting; with
    // none pending, the result, including its exception, goes to the base class unchanged.
    CollectBalanceResponses localCollectedBalance = collectBalanceResponse;
    if (localCollectedBalance == null)
    {
      super.notifyBalanceCompleted(exception, balanceResponse);
    }
    else
    {
      // Collect the per-route result; report once all routes have answered
      if (exception == null)
      {
        if (balanceResponse == null)
        {
          // A success without a response body is stored as an empty BalanceResponse so it still
          // counts as one answer; otherwise the count would stay short of the number of routes and
          // the merged result would not be reported.
          collectBalanceResponse.addResponse(new BalanceResponse(null, null, new ArrayList<>()));
        }
        else
        {
          collectBalanceResponse.addResponse(balanceResponse);
        }
      }
      else
      {
        // A failing route counts as answered; its exception goes into the collection rather than
        // being reported on its own.
        collectBalanceResponse.addException(exception);
      }
      // Completion is judged by count only: with three routes, the third recorded answer, whether
      // response or exception, triggers the merged report.
      if (collectBalanceResponse.getCollectedCount() == routingLogic.getAllSupportedRoutes().size())
      {
        CollectBalanceResponses finalResponse = collectBalanceResponse;
        // The collection is detached before notifying, so any later answer goes straight to the
        // base class and a new asynchronous balance can start.
        collectBalanceResponse = null;
        // The merged result is reported with a null exception; per-route failures are only handed
        // to createResponse, not reported as the exception.
        super.notifyBalanceCompleted(null, finalResponse.createResponse(CounterType.BALANCE, 0));
      }
    }
  }

  @Override
  public TimSavedState createSavedState()
  {
    // Creates a state tagged "backendRouting" and fills it through updateSavedState, so the base
    // fields and the nested routing state are written the same way whichever entry point is used.
    TimSavedState savedState = new TimSavedState("backendRouting");
    updateSavedState(savedState);
    return savedState;
  }

  @Override
  protected void updateSavedState(TimSavedState savedState)
  {
    super.updateSavedState(savedState);
    // routingLogic is assigned only after super(...) returns, so this check covers any saved-state
    // update made before then; in that case the nested routing state is left out.
    if (routingLogic != null)
    {
      // When restoring, the constructor looks for the nested entry named "routingLogic" and passes
      // it to the new RoutingLogic.
      savedState.addSavedState(routingLogic.createSavedState());
    }
  }

  /**
   * Name passed to the logger's entering and exiting calls in the constructor and in dispose.
   */
  public static final String CLASS_NAME = BackendRouting.class.getName();
}
