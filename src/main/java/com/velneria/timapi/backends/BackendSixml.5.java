package com.velneria.timapi.backends;
import com.velneria.timapi.Amount;
import com.velneria.timapi.ClientIdentificationResponse;
import com.velneria.timapi.SynchronousTerminalListener;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.constants.AdminFunctions;
import com.velneria.timapi.constants.Guides;
import com.velneria.timapi.constants.NonFinancialTransactions;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.TransactionType;
import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.sixml.Request_ClientIdentification;
import com.velneria.timapi.statemachine.sixml.ConvertTimApi2SIXml;
import com.velneria.timapi.statemachine.sixml.StateMachine;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * This class implements the SIXml backend.
 */
public class BackendSixml extends BackendComm {

  /**
   * Source class name passed to every logger.entering and logger.exiting call in this backend.
   */
  public static final String CLASS_NAME;

  /**
   * One shared waiter serves every blocking call. At most one request runs at a time, because each
   * entry point rejects new work with REQUEST_PENDING while a request is running.
   */
  private SynchronousTerminalListener synchronousRequest = new SynchronousTerminalListener();

  /**
   * Also used as the lock around arming a request and firing its state machine event. This keeps
   * the setup of the running request, the request message and the event together as one step.
   */
  private final StateMachine stateMachine;

  /**
   * This method requests a transaction and waits until it is completed.
   * 
   * @param transactionType
   *          The {@link TransactionType} that should be performed
   * @param transactionRequest
   *          A {@link TransactionRequest} request holding all necessary data.
   * 
   * @return A {@link TransactionResponse} holding the result of the transaction and all transaction related data
   * received from the server
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public TransactionResponse transaction(TransactionType transactionType, TransactionRequest transactionRequest)
      throws TimException {
    // Blocking transaction. The caller's request is converted as given, and then the thread waits
    // until the state machine reports completion through synchronousRequest.
    logger.entering(CLASS_NAME, "transaction(TransactionType,TransactionRequest)", new Object[] { transactionType, transactionRequest });
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    // This replaces the caller's own accessibility list before the transaction type is checked.
    // The caller's request object keeps the handled list even if checkTransactionTypeAllowed
    // throws.
    transactionRequest.setAccessibilityOptionList(handleAccessibilityOptionList(transactionRequest.getAccessibilityOptionList(),
        "transaction(TransactionType,TransactionRequest)"));
    checkTransactionTypeAllowed(transactionType);
    SixmlMessage requestTransaction =
        ConvertTimApi2SIXml.convertTransactionRequest(getTerminal(), transactionRequest, transactionType, getTerminal().getSettings()
            .getGuides());
    synchronized (stateMachine) {
      setFailTransactionType(transactionType);
      // The waiter is armed before the event fires. A completion signalled while eventTransaction
      // runs, or just after the lock is released, is then still seen by waitForRequestCompleted
      // below.
      synchronousRequest.prepareWait(RequestType.TRANSACTION);
      // The message must be stored before eventTransaction, since the event is fired without
      // arguments.
      stateMachine.setRequestTransaction(requestTransaction);
      // This is marked running before the event. While the event is in progress, further calls
      // fail with REQUEST_PENDING.
      setRunningRequest(RequestType.TRANSACTION);
      try {
        stateMachine.eventTransaction();
      } catch (TimException tde) {
        // A failure while starting is reported against the running request set just above, and
        // then rethrown to the blocking caller.
        failRunningRequest(tde);
        throw tde;
      } catch (Exception e) {
        // Any other failure is reported as SIXML_GENERAL_ERROR. The method only declares
        // TimException, so Java's precise rethrow lets only unchecked exceptions reach this throw.
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
        throw e;
      }
    }
    // The wait happens outside the synchronized block, so the stateMachine lock is not held for
    // the whole request.
    synchronousRequest.waitForRequestCompleted();
    // A failure delivered through the waiter is thrown in place of a response. The response is
    // returned only when no exception was recorded.
    if (synchronousRequest.getLastException() != null) {
      throw synchronousRequest.getLastException();
    }
    logger.exiting(CLASS_NAME, "transaction(TransactionType,TransactionRequest)");
    return synchronousRequest.getLastTransactionResponse();
  }

  /**
   * This method requests an asynchronous transaction.
   * 
   * @param transactionType
   *          The {@link TransactionType} that should be performed
   * @param amount
   *          The {@link Amount} that should be requested.
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public void transactionAsync(TransactionType transactionType, Amount amount) throws TimException {
    // Asynchronous transaction built from the terminal's current defaults. Failures are not thrown
    // here; they are only passed to failRunningRequest.
    logger.entering(CLASS_NAME, "transactionAsync(TransactionType,Amount)", new Object[] { transactionType, amount });
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    checkTransactionTypeAllowed(transactionType);
    Terminal terminal = getTerminal();
    TransactionRequest transactionRequest = new TransactionRequest();
    transactionRequest.setAmount(amount);
    // An empty terminal list leaves the request field unset. A non-empty list is copied, so later
    // changes on the terminal do not alter this request.
    if (!terminal.getMerchantOptions().isEmpty()) {
      transactionRequest.setMerchantOptions(new ArrayList<>(terminal.getMerchantOptions()));
    }
    // The same rule applies to customer data: it is left unset when empty, and copied into a new
    // HashMap otherwise.
    if (!terminal.getCustomerData().isEmpty()) {
      transactionRequest.setCustomerData(new HashMap<>(terminal.getCustomerData()));
    }
    // The cast widens the terminal user id to the long the request field takes.
    transactionRequest.setUserId((long) terminal.getUserId());
    transactionRequest.setTransactionData(terminal.getTransactionData());
    transactionRequest.setAccessibilityOptionList(handleAccessibilityOptionList(terminal.getAccessibilityOptionList(),
        "transactionAsync(TransactionType,Amount)"));

    SixmlMessage requestTransaction =
        ConvertTimApi2SIXml.convertTransactionRequest(getTerminal(), transactionRequest, transactionType, getTerminal().getSettings()
            .getGuides());
    synchronized (stateMachine) {
      setFailTransactionType(transactionType);
      // This arms no waiter, unlike the blocking variant. Completion is left to whatever observes
      // the running request.
      stateMachine.setRequestTransaction(requestTransaction);
      setRunningRequest(RequestType.TRANSACTION);
      try {
        stateMachine.eventTransaction();
      } catch (TimException tde) {
        // The exception is not rethrown. Once the type and pending checks have passed, the
        // asynchronous call returns normally even if starting failed.
        failRunningRequest(tde);
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
      }
    }
    logger.exiting(CLASS_NAME, "transactionAsync(TransactionType,Amount)");
  }

  /**
   * This method requests an asynchronous transaction.
   * 
   * @param transactionType
   *          The {@link TransactionType} that should be performed
   * @param transactionRequest
   *          A {@link TransactionRequest} request holding all necessary data.
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public void transactionAsync(TransactionType transactionType, TransactionRequest transactionRequest) throws TimException {
    // Asynchronous variant of transaction(TransactionType,TransactionRequest). It uses the
    // caller's request and, like the blocking one, updates its accessibility list first.
    logger.entering(CLASS_NAME, "transactionAsync(TransactionType,TransactionRequest)", new Object[] { transactionType, transactionRequest });
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    transactionRequest.setAccessibilityOptionList(handleAccessibilityOptionList(transactionRequest.getAccessibilityOptionList(),
        "transactionAsync(TransactionType,TransactionRequest)"));
    checkTransactionTypeAllowed(transactionType);
    SixmlMessage requestTransaction =
        ConvertTimApi2SIXml.convertTransactionRequest(getTerminal(), transactionRequest, transactionType, getTerminal().getSettings()
            .getGuides());
    synchronized (stateMachine) {
      setFailTransactionType(transactionType);
      stateMachine.setRequestTransaction(requestTransaction);
      setRunningRequest(RequestType.TRANSACTION);
      try {
        stateMachine.eventTransaction();
      } catch (TimException tde) {
        failRunningRequest(tde);
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
      }
    }
    logger.exiting(CLASS_NAME, "transactionAsync(TransactionType,TransactionRequest)");
  }

  /**
   * This method performs a tip transaction.
   * 
   * @param transactionType
   *          The {@link TransactionType} that should be performed
   * @param amount
   *          The {@link Amount} that should be requested.
   * @param amountTip
   *          The tip amount {@link Amount}
   * @return A {@link TransactionResponse} holding the result of the transaction and all transaction related data
   *         received from the server
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public TransactionResponse transactionTip(TransactionType transactionType, Amount amount, Amount amountTip) throws TimException {
    // Tip transactions require the GASTRO guide. The guide is checked before the pending check, so
    // a disallowed call is rejected even while another request is running.
    logger.entering(CLASS_NAME, "transactionTip(TransactionType,Amount,Amount)", new Object[] { transactionType, amount, amountTip });
    if (!hasGuide(Guides.GASTRO)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    checkTransactionTypeAllowed(transactionType);
    Terminal terminal = getTerminal();
    // This requires tips to be allowed in the terminal settings as well as the GASTRO guide.
    // Otherwise it throws API_FUNCTION_DISALLOWED.
    if (!terminal.getSettings().isTipAllowed()) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    TransactionRequest transactionRequest = new TransactionRequest();
    transactionRequest.setAmount(amount);
    // The tip is carried separately from amount in the request.
    transactionRequest.setAmountTip(amountTip);
    if (!terminal.getMerchantOptions().isEmpty()) {
      transactionRequest.setMerchantOptions(new ArrayList<>(terminal.getMerchantOptions()));
    }
    if (!terminal.getCustomerData().isEmpty()) {
      transactionRequest.setCustomerData(new HashMap<>(terminal.getCustomerData()));
    }
    transactionRequest.setUserId((long) terminal.getUserId());
    transactionRequest.setTransactionData(terminal.getTransactionData());
    transactionRequest.setAccessibilityOptionList(handleAccessibilityOptionList(terminal.getAccessibilityOptionList(),
        "transactionTip(TransactionType,Amount,TipAmount)"));
    SixmlMessage requestTransaction =
        ConvertTimApi2SIXml.convertTransactionRequest(getTerminal(), transactionRequest, transactionType, getTerminal().getSettings()
            .getGuides());
    synchronized (stateMachine) {
      setFailTransactionType(transactionType);
      // The waiter is armed inside the lock and before the event, for the same reason as in
      // transaction.
      synchronousRequest.prepareWait(RequestType.TRANSACTION);
      stateMachine.setRequestTransaction(requestTransaction);
      setRunningRequest(RequestType.TRANSACTION);
      try {
        stateMachine.eventTransaction();
      } catch (TimException tde) {
        failRunningRequest(tde);
        throw tde;
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
        throw e;
      }
    }
    synchronousRequest.waitForRequestCompleted();
    if (synchronousRequest.getLastException() != null) {
      throw synchronousRequest.getLastException();
    }
    logger.exiting(CLASS_NAME, "transactionTip(TransactionType,Amount,Amount)");
    return synchronousRequest.getLastTransactionResponse();
  }

  /**
   * This method requests an asynchronous tip transaction.
   * 
   * @param transactionType
   *          The {@link TransactionType} that should be performed
   * @param amount
   *          The {@link Amount} that should be requested.
   * @param amountTip
   *          The tip amount {@link Amount}
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public void transactionTipAsync(TransactionType transactionType, Amount amount, Amount amountTip) throws TimException {
    // Asynchronous tip transaction. It has the same guide, pending and tip-allowed checks as
    // transactionTip, but does not wait for completion or rethrow.
    logger.entering(CLASS_NAME, "transactionTipAsync(TransactionType,Amount,Amount)", new Object[] { transactionType, amount });
    if (!hasGuide(Guides.GASTRO)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    checkTransactionTypeAllowed(transactionType);
    Terminal terminal = getTerminal();
    if (!terminal.getSettings().isTipAllowed()) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    TransactionRequest transactionRequest = new TransactionRequest();
    transactionRequest.setAmount(amount);
    transactionRequest.setAmountTip(amountTip);
    if (!terminal.getMerchantOptions().isEmpty()) {
      transactionRequest.setMerchantOptions(new ArrayList<>(terminal.getMerchantOptions()));
    }
    if (!terminal.getCustomerData().isEmpty()) {
      transactionRequest.setCustomerData(new HashMap<>(terminal.getCustomerData()));
    }
    transactionRequest.setUserId((long) terminal.getUserId());
    transactionRequest.setTransactionData(terminal.getTransactionData());
    transactionRequest.setAccessibilityOptionList(handleAccessibilityOptionList(terminal.getAccessibilityOptionList(),
        "transactionTip(TransactionType,Amount,TipAmount)"));

    SixmlMessage requestTransaction =
        ConvertTimApi2SIXml.convertTransactionRequest(getTerminal(), transactionRequest, transactionType, getTerminal().getSettings()
            .getGuides());
    synchronized (stateMachine) {
      setFailTransactionType(transactionType);
      stateMachine.setRequestTransaction(requestTransaction);
      setRunningRequest(RequestType.TRANSACTION);
      try {
        stateMachine.eventTransaction();
      } catch (TimException tde) {
        failRunningRequest(tde);
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
      }
    }
    logger.exiting(CLASS_NAME, "transactionTipAsync(TransactionType,Amount,Amount)");
  }

  /**
   * This method performs a cash-back transaction.
   * 
   * @param transactionType
   *          The {@link TransactionType} that should be performed
   * @param amount
   *          The {@link Amount} that should be requested.
   * @param amountOther
   *          The amount of cashback {@link Amount}
   * @return A {@link TransactionResponse} holding the result of the transaction and all transaction related data
   *         received from the server
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public TransactionResponse transactionCashback(TransactionType transactionType, Amount amount, Amount amountOther) throws TimException {
    // Cashback requires the ADVANCED_RETAIL guide. The cashback amount goes into amountOther, next
    // to the main amount.
    logger.entering(CLASS_NAME, "transactionCashback(TransactionType,Amount,Amount)", new Object[] { transactionType, amount, amountOther });
    if (!hasGuide(Guides.ADVANCED_RETAIL)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    checkTransactionTypeAllowed(transactionType);
    Terminal terminal = getTerminal();
    TransactionRequest transactionRequest = new TransactionRequest();
    transactionRequest.setAmount(amount);
    // The cashback value is stored as amountOther; there is no dedicated cashback field.
    transactionRequest.setAmountOther(amountOther);
    if (!terminal.getMerchantOptions().isEmpty()) {
      transactionRequest.setMerchantOptions(new ArrayList<>(terminal.getMerchantOptions()));
    }
    if (!terminal.getCustomerData().isEmpty()) {
      transactionRequest.setCustomerData(new HashMap<>(terminal.getCustomerData()));
    }
    transactionRequest.setUserId((long) terminal.getUserId());
    transactionRequest.setTransactionData(terminal.getTransactionData());
    transactionRequest.setAccessibilityOptionList(handleAccessibilityOptionList(terminal.getAccessibilityOptionList(),
        "transactionCashback(TransactionType,Amount,AmountOther)"));

    SixmlMessage requestTransaction =
        ConvertTimApi2SIXml.convertTransactionRequest(getTerminal(), transactionRequest, transactionType, getTerminal().getSettings()
            .getGuides());
    synchronized (stateMachine) {
      setFailTransactionType(transactionType);
      // The waiter is armed before the event so that an early completion is not missed.
      synchronousRequest.prepareWait(RequestType.TRANSACTION);
      stateMachine.setRequestTransaction(requestTransaction);
      setRunningRequest(RequestType.TRANSACTION);
      try {
        stateMachine.eventTransaction();
      } catch (TimException tde) {
        failRunningRequest(tde);
        throw tde;
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
        throw e;
      }
    }
    synchronousRequest.waitForRequestCompleted();
    if (synchronousRequest.getLastException() != null) {
      throw synchronousRequest.getLastException();
    }
    logger.exiting(CLASS_NAME, "transactionCashback(TransactionType,Amount,Amount)");
    return synchronousRequest.getLastTransactionResponse();
  }

  /**
   * This method performs an asynchronous cash-back transaction.
   * 
   * @param transactionType
   *          The {@link TransactionType} that should be performed
   * @param amount
   *          The {@link Amount} that should be requested.
   * @param amountOther
   *          The amount of cashback {@link Amount}
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public void transactionCashbackAsync(TransactionType transactionType, Amount amount, Amount amountOther) throws TimException {
    // Asynchronous cashback. Its checks and request building match transactionCashback; failures
    // go only to failRunningRequest.
    logger.entering(CLASS_NAME, "transactionCashbackAsync(TransactionType,Amount,Amount)", new Object[] { transactionType, amount, amountOther });
    if (!hasGuide(Guides.ADVANCED_RETAIL)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    checkTransactionTypeAllowed(transactionType);
    Terminal terminal = getTerminal();
    TransactionRequest transactionRequest = new TransactionRequest();
    transactionRequest.setAmount(amount);
    transactionRequest.setAmountOther(amountOther);
    if (!terminal.getMerchantOptions().isEmpty()) {
      transactionRequest.setMerchantOptions(new ArrayList<>(terminal.getMerchantOptions()));
    }
    if (!terminal.getCustomerData().isEmpty()) {
      transactionRequest.setCustomerData(new HashMap<>(terminal.getCustomerData()));
    }
    transactionRequest.setUserId((long) terminal.getUserId());
    transactionRequest.setTransactionData(terminal.getTransactionData());
    transactionRequest.setAccessibilityOptionList(handleAccessibilityOptionList(terminal.getAccessibilityOptionList(),
        "transactionCashbackAsync(TransactionType,Amount,AmountOther)"));

    SixmlMessage requestTransaction =
        ConvertTimApi2SIXml.convertTransactionRequest(getTerminal(), transactionRequest, transactionType, getTerminal().getSettings()
            .getGuides());
    synchronized (stateMachine) {
      setFailTransactionType(transactionType);
      stateMachine.setRequestTransaction(requestTransaction);
      setRunningRequest(RequestType.TRANSACTION);
      try {
        stateMachine.eventTransaction();
      } catch (TimException tde) {
        failRunningRequest(tde);
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
      }
    }
    logger.exiting(CLASS_NAME, "transactionCashbackAsync(TransactionType,Amount,Amount)");
  }

  /**
   * This method performs a client-identification.
   * 
   * @return A {@link ClientIdentificationResponse} holding the result and all data received from the server
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public ClientIdentificationResponse clientIdentification() throws TimException {
    // Client identification needs both the BANKING guide and the CLIENT_IDENTIFICATION
    // non-financial function. Either check failing gives API_FUNCTION_DISALLOWED.
    logger.entering(CLASS_NAME, "clientIdentification()");
    if (!hasGuide(Guides.BANKING)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (!hasNonFinancialFunction(NonFinancialTransactions.CLIENT_IDENTIFICATION)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    Request_ClientIdentification requestClientIdentification = new Request_ClientIdentification();
    // Only the terminal's accessibility options are sent. The handled list is converted to the
    // SIXml form before it is set on the message.
    requestClientIdentification.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(
        getTerminal().getAccessibilityOptionList(), "clientIdentification()")));
    synchronized (stateMachine) {
      // The waiter is armed for CLIENT_IDENTIFICATION, so the response is later read with
      // getLastClientIdentificationResponse.
      synchronousRequest.prepareWait(RequestType.CLIENT_IDENTIFICATION);
      // The request message must be stored before eventClientIdentification, since that event
      // takes no arguments.
      stateMachine.setRequestClientIdentification(requestClientIdentification);
      setRunningRequest(RequestType.CLIENT_IDENTIFICATION);
      try {
        stateMachine.eventClientIdentification();
      } catch (TimException tde) {
        failRunningRequest(tde);
        throw tde;
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
        throw e;
      }
    }
    synchronousRequest.waitForRequestCompleted();
    if (synchronousRequest.getLastException() != null) {
      throw synchronousRequest.getLastException();
    }
    logger.exiting(CLASS_NAME, "clientIdentification()");
    return synchronousRequest.getLastClientIdentificationResponse();
  }

  /**
   * This method performs an asynchronous client-identification.
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public void clientIdentificationAsync() throws TimException {
    // Asynchronous client identification. It runs the same checks as the blocking call; starting
    // failures are reported but not thrown.
    logger.entering(CLASS_NAME, "clientIdentificationAsync");
    if (!hasGuide(Guides.BANKING)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (!hasNonFinancialFunction(NonFinancialTransactions.CLIENT_IDENTIFICATION)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    Request_ClientIdentification requestClientIdentification = new Request_ClientIdentification();
    requestClientIdentification.setAccessibilityOptionList(ConvertTimApi2SIXml.convertAccessibilityOptions(handleAccessibilityOptionList(
        getTerminal().getAccessibilityOptionList(), "clientIdentificationAsync()")));
    synchronized (stateMachine) {
      stateMachine.setRequestClientIdentification(requestClientIdentification);
      setRunningRequest(RequestType.CLIENT_IDENTIFICATION);
      try {
        stateMachine.eventClientIdentification();
      } catch (TimException tde) {
        failRunningRequest(tde);
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
      }
    }
    logger.exiting(CLASS_NAME, "clientIdentificationAsync");
  }

  /**
   * This method closes the reader.
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public void closeReader() throws TimException {
    // Closing the reader needs the UNATTENDED guide and the CLOSE_READER admin function. It
    // carries no request message, only the event.
    logger.entering(CLASS_NAME, "closeReader");
    if (!hasGuide(Guides.UNATTENDED)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (!hasAdminFunction(AdminFunctions.CLOSE_READER)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    synchronized (stateMachine) {
      // The waiter is armed before the running request is set and the event fires.
      synchronousRequest.prepareWait(RequestType.CLOSE_READER);
      setRunningRequest(RequestType.CLOSE_READER);
      try {
        stateMachine.eventCloseReader();
      } catch (TimException tde) {
        failRunningRequest(tde);
        throw tde;
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
        throw e;
      }
    }
    // This returns nothing on success. A recorded failure is still rethrown.
    synchronousRequest.waitForRequestCompleted();
    if (synchronousRequest.getLastException() != null) {
      throw synchronousRequest.getLastException();
    }
    logger.exiting(CLASS_NAME, "closeReader");
  }

  /**
   * This method performs an asynchronous close reader.
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public void closeReaderAsync() throws TimException {
    // Asynchronous close reader. Its checks match closeReader, and starting failures go only to
    // failRunningRequest.
    logger.entering(CLASS_NAME, "closeReaderAsync");
    if (!hasGuide(Guides.UNATTENDED)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (!hasAdminFunction(AdminFunctions.CLOSE_READER)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    synchronized (stateMachine) {
      setRunningRequest(RequestType.CLOSE_READER);
      try {
        stateMachine.eventCloseReader();
      } catch (TimException tde) {
        failRunningRequest(tde);
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
      }
    }
    logger.exiting(CLASS_NAME, "closeReaderAsync");
  }

  /**
   * This method opens the reader.
   * 
   * @throws TimException
   *           If unable to perform the transaction.
   */
  @Override
  public void openReader() throws TimException {
    // Opening the reader needs the UNATTENDED guide and the OPEN_READER admin function.
    logger.entering(CLASS_NAME, "openReader");
    if (!hasGuide(Guides.UNATTENDED)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (!hasAdminFunction(AdminFunctions.OPEN_READER)) {
      throw new TimException(ResultCode.API_FUNCTION_DISALLOWED);
    }
    if (hasRunningRequest()) {
      throw new TimException(ResultCode.REQUEST_PENDING);
    }
    synchronized (stateMachine) {
      // The waiter is armed before the event so that a completion signalled while the lock is held
      // is still observed.
      synchronousRequest.prepareWait(RequestType.OPEN_READER);
      setRunningRequest(RequestType.OPEN_READER);
      try {
        stateMachine.eventOpenReader();
      } catch (TimException tde) {
        failRunningRequest(tde);
        throw tde;
      } catch (Exception e) {
        failRunningRequest(new TimException(ResultCode.SIXML_GENERAL_ERROR));
        throw e;
      }
    }
    // The thread blocks outside the lock until completion. Any recorded exception is then thrown
    // instead of returning.
    synchronousRequest.waitForRequestCompleted();
    if (synchronousRequest.getLastException() != null) {
      throw synchronousRequest.getLastException();
    }
    logger.exiting(CLASS_NAME, "openReader");
  }

}
