/*
 * Drives a networked card payment terminal through the terminal API's TerminalAndroid client, as
 * one shared instance behind the IPaymentTerminal interface. onCreate builds the client and
 * registers listeners. init blocks while connectDevice runs a connect step whose finish starts an
 * activate step, and only that activate's finish marks the terminal ready. doCredit starts an
 * asynchronous credit; TransactionFinishedListener hands the result to onTransactionCompleted on
 * the UI thread, which stores the receipt and posts EventBus outcome events, while
 * SendReceiptListener uploads the response. All requests pass one gate, runningRequest, which
 * RequestCompletedListener clears. Day close chains deactivate, balance, then activate, gated by
 * dailyInProgress.
 */
package com.caltevex.paymentterminal.impl;

import androidx.activity.ComponentActivity;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonObject;
import com.caltevex.paymentterminal.definition.IPaymentTerminal;
import com.caltevex.paymentterminal.impl.austria.AbstractActionTerminalListener;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.entity.PostingEntity;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.StatusHandler;
import com.caltevex.velrabex.handler.logic.HardwareSettingHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.thirdpary.PrintoutDialog;
import com.caltevex.velrabex.handler.thirdpary.SseMessageThrHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrCustomDialog;
import com.caltevex.velrabex.handler.thirdpary.ThrMachineInfo;
import com.caltevex.velrabex.handler.thirdpary.ThrTransactionHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.utils.printer.PrinterManager;
import com.serenegiant.utils.UIThreadHelper;
import com.velneria.timapi.ActivateResponse;
import com.velneria.timapi.Amount;
import com.velneria.timapi.BalanceResponse;
import com.velneria.timapi.DeactivateResponse;
import com.velneria.timapi.DefaultTerminalListener;
import com.velneria.timapi.ErrorMessages;
import com.velneria.timapi.PrintData;
import com.velneria.timapi.Receipt;
import com.velneria.timapi.SimpleLineLogFormatter;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalAndroid;
import com.velneria.timapi.TerminalSettings;
import com.velneria.timapi.TimEvent;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.Recipient;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.TransactionType;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;

import org.greenrobot.eventbus.EventBus;

/**
 * The Austria Payone Self2000 payment terminal.
 */

public class AustriaPayoneSelf2000 implements IPaymentTerminal {
    /**
     * Returns the instance built by the nested holder class, which the JVM initialises only on the
     * first call, so the instance is created once and lazily.
     */
    public static AustriaPayoneSelf2000 getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Stays null until onCreate builds the client; each path that touches it checks for null
     * first, or runs only after activation has set terminalConnected.
     */
    private TerminalAndroid terminal;
    private final String INTEGRATOR_ID = "<INTEGRATOR_ID>";

    /**
     * The single terminal request in flight. safeRunTimApiFunction sets it;
     * RequestCompletedListener clears it when a completion of the same type arrives, and a
     * synchronous TimException clears it too. While it is non-null, new requests are dropped.
     */
    private RequestType runningRequest = null;
    // Pay.One的语义: 只有 activateCompleted 才算"终端 active + 准备好".
    private volatile boolean terminalConnected = false;
    // init() 阻塞等待 activateCompleted 的闩锁; 由 init() 创建, ActivateActionListener.eventFinished 释放.
    private volatile CountDownLatch initLatch = null;

    /**
     * Kept as fields so that one step can start the next: connect starts activate, and deactivate
     * starts balance, which starts activate.
     */
    private ConnectActionListener connectActionListener;
    private BalanceActionListener balanceActionListener;
    private ActivateActionListener activateActionListener;
    private DeactivateActionListener deactivateActionListener;
    private SendReceiptListener sendReceiptListener;

    // 日终对账(EOD)进行中标志, 期间拒绝新收款.
    private final Object dailyLock = new Object();
    /**
     * Set by startDailyClose and cleared when the balance step finishes. doCredit refuses payments
     * while it is set, and DeactivateActionListener only moves on to balance when it is set.
     */
    private boolean dailyInProgress = false;

    /**
     * Used until setTerminalAddress supplies another address.
     */
    private static final String DEFAULT_TERMINAL_IP = "192.168.2.230";
    private static final int DEFAULT_TERMINAL_PORT = 7784;
    private String terminalIp = DEFAULT_TERMINAL_IP;
    private int terminalPort = DEFAULT_TERMINAL_PORT;

    /**
     * Prepares only the shared HTTP subscriber; no terminal client exists until onCreate runs.
     */
    public AustriaPayoneSelf2000() {
        LogHandler.d("[AustriaPayoneSelf2000] constructor called");
        initHttpRequests();
    }

    private static final class Holder {
        static final AustriaPayoneSelf2000 INSTANCE = new AustriaPayoneSelf2000();
    }

    /** Where the terminal listens; must be set before onCreate. */
    public void setTerminalAddress(String ip, int port) {
        if (ip == null || ip.trim().isEmpty()) return;
        this.terminalIp = ip.trim();
        this.terminalPort = port <= 0 ? DEFAULT_TERMINAL_PORT : port;
        LogHandler.d("[AustriaPayoneSelf2000.setTerminalAddress] terminal address set to " + terminalIp + ":" + terminalPort);
    }

    @Override
    public void onCreate(ComponentActivity activity) throws IOException {
        LogHandler.d("[AustriaPayoneSelf2000.onCreate] called");
        TerminalAndroid.onCreate(activity);

        final TerminalSettings settings = new TerminalSettings();
        settings.setConnectionMode(ConnectionMode.ON_FIX_IP);
        settings.setConnectionIPString(terminalIp);
        settings.setConnectionIPPort(terminalPort);
        settings.setTerminalId(ThrMachineInfo.paymentTerminalId);
        settings.setIntegratorId(INTEGRATOR_ID);
        // With auto-commit on, no separate commit request is issued after a transaction anywhere
        // in this class.
        settings.setAutoCommit(true);
        settings.setLogDir(Constants.PAYMENT_LOG_DIR);
        settings.setDcc(false);

        try {
            this.terminal = new TerminalAndroid(activity, settings);
            // Registered first among the listeners; it frees the request gate when a matching
            // completion arrives.
            terminal.addListener(new RequestCompletedListener());

            connectActionListener = new ConnectActionListener();
            terminal.addListener(connectActionListener);
            balanceActionListener = new BalanceActionListener();
            terminal.addListener(balanceActionListener);
            activateActionListener = new ActivateActionListener();
            terminal.addListener(activateActionListener);
            deactivateActionListener = new DeactivateActionListener();
            terminal.addListener(deactivateActionListener);
            sendReceiptListener = new SendReceiptListener();
            terminal.addListener(sendReceiptListener);
            terminal.addListener(new ActionFinishedListener());
            terminal.addListener(new TransactionFinishedListener());

            // The logger level alone does not stop handlers from filtering records, so the loop
            // below also raises every attached handler, including the new console one, to FINEST.
            Logger.getLogger(terminal.getLoggerName()).setLevel(Level.FINEST);

            final Handler consoleHandler = new ConsoleHandler();
            consoleHandler.setFormatter(new SimpleLineLogFormatter());
            consoleHandler.setLevel(Level.FINEST);
            Logger.getLogger(terminal.getLoggerName()).addHandler(consoleHandler);
            for (final Handler handler : Logger.getLogger(terminal.getLoggerName()).getHandlers()) {
                handler.setLevel(Level.FINEST);
            }
        } catch (IOException e) {
            LogHandler.e("[AustriaPayoneSelf2000.onCreate] create TerminalAndroid failed: " + e.getMessage());
            // Wraps the original exception as the cause, so its message and stack are kept for the
            // caller.
            throw new IOException(e);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean isConnected() {
        // True only after an activate step finishes while an init is waiting. It goes false on
        // disconnect, on init timeout or when the client is missing.
        return terminalConnected;
    }

    @Override
    public void connectDevice() {
        // Does nothing while card payment is disabled. With no listener, because onCreate has not
        // run or failed, it marks the terminal disconnected and releases a waiting init at once
        // rather than letting it run to its timeout.
        if (!HardwareSettingHandler.getIsSwipeCardEnabled()) {
            LogHandler.d("[AustriaPayoneSelf2000.connectDevice] payment terminal is disabled");
            return;
        }
        if (connectActionListener == null) {
            LogHandler.e("[AustriaPayoneSelf2000.connectDevice] terminal is null");
            terminalConnected = false;
            if (initLatch != null) {
                initLatch.countDown();
            }
            return;
        }
        // Starts the connect step; when it finishes, ConnectActionListener.eventFinished starts
        // activation.
        connectActionListener.startAction();
    }

    /**
     * First step of day close. It goes through the request gate directly, and the completion then
     * reaches DeactivateActionListener, which continues to balance only while dailyInProgress is
     * set.
     */
    private void deactivateDevice() {
        if (terminal == null) {
            LogHandler.e("[AustriaPayoneSelf2000.deactivateDevice] terminal is null");
            terminalConnected = false;
            return;
        }
        LogHandler.d("[AustriaPayoneSelf2000.deactivateDevice] start deactivate");
        safeRunTimApiFunction(RequestType.DEACTIVATE, terminal::deactivateAsync);
    }

    @Override
    public void init(long timeoutMs) {
        // Blocks the caller for up to timeoutMs while connect and activate run. It returns
        // immediately when payments are disabled, when the terminal is already ready, or when
        // another init is already waiting on a latch.
        if (!HardwareSettingHandler.getIsSwipeCardEnabled()) {
            LogHandler.d("[AustriaPayoneSelf2000.init] payment terminal is disabled");
            return;
        }
        LogHandler.d("[AustriaPayoneSelf2000.init] called timeoutMs=" + timeoutMs + " - connected: " + terminalConnected + " - latch running:" + (initLatch != null));
        if (terminalConnected || initLatch != null) {
            return;
        }
        LogHandler.d("[AustriaPayoneSelf2000.init] process init");
        final CountDownLatch latch = new CountDownLatch(1);
        // The latch is published before connectDevice so that the listener callbacks can find it
        // and count it down.
        initLatch = latch;
        connectDevice();
        boolean ok = false;
        try {
            // A release from a failure path (missing client) also returns true here, so callers
            // must still check isConnected. Example: init(30000) with activation finishing after 4
            // s returns after about 4 s with terminalConnected true.
            ok = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared; ok stays false, so this is handled
            // like a timeout.
            Thread.currentThread().interrupt();
            LogHandler.e("[AustriaPayoneSelf2000.init] interrupted");
        }
        if (!ok) {
            // 超时: 把状态锁回 false, 让 isConnected() 反映真相
            terminalConnected = false;
            LogHandler.e("[AustriaPayoneSelf2000.init] timeout after " + timeoutMs + "ms");
        }
        // ActivateActionListener may already have nulled the field, and a later init may have
        // installed its own latch, so only this call's own latch is cleared.
        if (initLatch == latch) {
            initLatch = null;
        }
    }

    @Override
    public void doCredit(int amt) {
        if (!HardwareSettingHandler.getIsSwipeCardEnabled()) {
            LogHandler.d("[AustriaPayoneSelf2000.doCredit] payment terminal is disabled");
            return;
        }
        // 日终对账进行中时拒绝新收款.
        synchronized (dailyLock) {
            // The flag is read under dailyLock, and a set flag rejects the payment with the
            // end-of-day message.
            if (dailyInProgress) {
                ClientConstant.WorkFlow.Payment_Failed.setDesc(ThrMachineInfo.getTranslation("PAYONE_END_OF_DAY"));
                EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
                return;
            }
        }
        // Pay.One: 只有 activateCompleted 才允许刷卡, 因此以 terminalConnected 作为唯一开火条件.
        if (!terminalConnected) {
            LogHandler.e("[AustriaPayoneSelf2000.doCredit] terminal not ready (init not done)");
            ClientConstant.WorkFlow.Payment_Failed.setDesc(ThrMachineInfo.getTranslation("PAYONE_TERMINAL_NOT_READY"));
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
            return;
        }

        // The workflow is moved to Payment_Progress before the request is issued. A payment
        // requested while another request is running fails at once with a failure event.
        if (runningRequest != null) {
            LogHandler.e("[AustriaPayoneSelf2000.doCredit] request already running: " + runningRequest.name());
            ClientConstant.WorkFlow.Payment_Failed.setDesc(ThrMachineInfo.getTranslation("PAYONE_TERMINAL_NOT_READY"));
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
            return;
        }
        L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.Payment_Progress);
        // The result arrives later through TransactionFinishedListener. If the call throws
        // synchronously, safeRunTimApiFunction posts the failure event instead.
        safeRunTimApiFunction(RequestType.TRANSACTION,
                () -> terminal.transactionAsync(TransactionType.CREDIT, new Amount(amt, Currency.EUR)));
    }

    @Override
    public void queryOrder(String tradeNo) {
    }

    /**
     * Empty until a successful transaction reports a non-empty trace number; later failures keep
     * the previous value.
     */
    private String lastTraceNumber = "";

    @Override
    public String getVoucherContent() {
        // Payone 通过 printData 处理小票, 这里留空
        return "";
    }

    @Override
    public String getLastTraceNumber() {
        return this.lastTraceNumber;
    }

    @Override
    public void startDailyClose() {
        if (!HardwareSettingHandler.getIsSwipeCardEnabled()) {
            LogHandler.d("[AustriaPayoneSelf2000.startDailyClose] payment terminal is disabled");
            return;
        }
        // Payment disabled, a missing client and a terminal that is not ready are checked in that
        // order; the last two post Result_Failed with a fixed description.
        if (terminal == null) {
            LogHandler.e("[AustriaPayoneSelf2000.startDailyClose] terminal is null");
            ClientConstant.WorkFlow.Payment_Failed.setDesc("Terminal not initialized");
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
            return;
        }
        if (!terminalConnected) {
            LogHandler.e("[AustriaPayoneSelf2000.startDailyClose] terminal not connected/ready");
            ClientConstant.WorkFlow.Payment_Failed.setDesc("Payment terminal not ready");
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
            return;
        }
        ThrCustomDialog.getInstance().showWaitDialog(ThrMachineInfo.T_PAYMENT_END_OF_DAY_TITLE, ThrMachineInfo.T_PAYMENT_END_OF_DAY_MSG);
        // Must be set before deactivateDevice so that the deactivate completion continues to
        // balance instead of stopping.
        dailyInProgress = true;
        // deactivate → balance → activate → ActivateActionListener.eventFinished 关闭等待对话框.
        deactivateDevice();
    }

    @Override
    public void paymentValidate(String out_trade_no) {
    }

    @Override
    public void resetTerminal() {
        if (terminal == null) {
            LogHandler.e("[AustriaPayoneSelf2000.resetTerminal] terminal is null");
            terminalConnected = false;
            return;
        }
        LogHandler.d("[AustriaPayoneSelf2000.resetTerminal] start reconfig");
        // Goes through the same single-request gate; no listener chains a further step after
        // reconfig.
        safeRunTimApiFunction(RequestType.RECONFIG, terminal::reconfigAsync);
    }

    /**
     * Single-request gate for every terminal call. When a request is already running, the new one
     * is only logged and dropped, with no failure event; for example, a CONNECT issued during a
     * TRANSACTION is ignored. The field is set before the call so that a fast completion can clear
     * it. A synchronous TimException clears the gate and posts Result_Failed with a description
     * looked up under the key "PAYONE_" plus the result code. The type parameter lets method
     * references that throw TimException subtypes fit.
     */
    private <X extends TimException> void safeRunTimApiFunction(RequestType runningRequest, SafeRunTimApiFunction<X> function) {
        LogHandler.d("[AustriaPayoneSelf2000.safeRunTimApiFunction] Start Request: " + runningRequest.name());
        if (this.runningRequest != null) {
            LogHandler.d("[AustriaPayoneSelf2000.safeRunTimApiFunction] Request already running: " + this.runningRequest.name());
            return;
        }
        try {
            this.runningRequest = runningRequest;
            function.run();
        } catch (TimException e) {
            this.runningRequest = null;
            final String msg = ErrorMessages.getErrorMessage(e.getResultCode(), "default");
            AppConfigHandler.getInstance().getViewLanguages().getLanguageCode().toLowerCase();
            ClientConstant.WorkFlow.Payment_Failed.setDesc(ThrMachineInfo.getTranslation("PAYONE_" + e.getResultCode()));
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
            LogHandler.e("[AustriaPayoneSelf2000.safeRunTimApiFunction] Function failed: " + runningRequest.name() + "\n" + msg);
        }
    }

    /**
     * Runs on the UI thread after each transaction completion. It takes the first cardholder
     * receipt from the print data, records it on the posting entity, and decides whether the print
     * dialog offers it or it is owed for later printing. It then posts the success or failure
     * events. traceNumber is null for reversals and when no response arrived.
     */
    public void onTransactionCompleted(TimException timException, PrintData printData, String traceNumber) {
        String custReceipt = null;
        String rawData = null;
        if (printData != null) {
            for (Receipt receipt : printData.getReceipts()) {
                if (receipt.getRecipient() == Recipient.CARDHOLDER) {
                    custReceipt = receipt.getValue();
                    break;
                }
            }
            // The whole print data is kept as JSON alongside the receipt text; without print data
            // both stay null and the receipt handling below is skipped.
            rawData = JSON.toJSONString(printData);
        }

        // true when the cardholder receipt was not offered in the dialog and is still owed
        boolean deferVoucher = false;
        if (custReceipt != null) {
            LogHandler.d("[AustriaPayoneSelf2000] Receipt: " + custReceipt);
            // Keep the raw terminal response and the cardholder receipt text on the posting entity.
            PostingEntity postingEntity = L88LogicHandler.getInstance().getPostingEntity();
            postingEntity.setPaymentTerminalResponse(rawData);
            postingEntity.setPaymentReceiptText(custReceipt);
            // The receipt is offered in the print dialog only when the dialog is enabled and the
            // printer state allows it; otherwise it goes to the catch-up.
            boolean aptRaw = ThrMachineInfo.settingsMap != null && ThrMachineInfo.settingsMap.isPaymentTerminalReceiptDialogEnabled();
            // The printer is queried only when the dialog is enabled; otherwise -1 is passed as
            // the status.
            int printerStatusForGate = aptRaw ? PrinterManager.getInstance().peekPrinterStatus() : -1;
            boolean dialogEligible = PrintoutDialog.offersReceiptInDialog(aptRaw, printerStatusForGate);
            if (dialogEligible) {
                // Marked printed as soon as it is offered; the dialog's own result is only logged.
                postingEntity.setPaymentReceiptPrinted(true);
                LogHandler.i("[AustriaPayoneSelf2000.onTransactionCompleted] offering the card receipt in the print dialog");
                final String voucherToShow = custReceipt;
                // Runs on its own named thread so the dialog does not block the UI thread this
                // method runs on.
                new Thread(() -> SseMessageThrHandler.getInstance()
                        .handleTerminalResponseDialog(voucherToShow,
                                ok -> LogHandler.i("[AustriaPayoneSelf2000.onTransactionCompleted] card receipt dialog: "
                                        + ok)),
                        "card-receipt-dialog").start();
            } else {
                if (aptRaw) {
                    LogHandler.i("[AustriaPayoneSelf2000.onTransactionCompleted]"
                            + " print dialog configured but the printer is not ready ("
                            + PrinterManager.getPrintStatusDesc(printerStatusForGate)
                            + ") — the receipt goes to the catch-up instead of the dialog");
                }
                postingEntity.setPaymentReceiptPrinted(false);
                LogHandler.i("[AustriaPayoneSelf2000.onTransactionCompleted]"
                        + " the payment receipt is owed — handing it to the catch-up, which prints off the UI thread");
                deferVoucher = true;
            }
        }

        if (timException == null) {
            // On success, moves the UI on to the assign page and ends the terminal-payment step
            // before the trace number and server update below.
            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SKIP_TO_ASSIGN_PAGE, 0));
            EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.FINISH_PAY_BY_TERMINAL));
            // A null or empty trace number leaves both the posting entity and lastTraceNumber
            // unchanged.
            if (traceNumber != null && !traceNumber.isEmpty()) {
                L88LogicHandler.getInstance().getPostingEntity().setPaymentTerminalTransactionId(traceNumber);
                this.lastTraceNumber = traceNumber;
            }
            // Reports a credit transaction to the server with the current time in epoch seconds.
            StatusHandler.getInstance().postUserDataToServer(0,
                    System.currentTimeMillis() / 1000L,
                    StatusHandler.TransactionType.CREDIT.name());
            if (deferVoucher) {
                // The owed receipt is handed off only after the success bookkeeping above.
                ThrTransactionHandler.getInstance().onPaymentReceiptOwed();
            }
            LogHandler.d("[AustriaPayoneSelf2000] Transaction succeeded");
        } else {
            if (deferVoucher) {
                // The receipt of a failed payment is printed directly off the UI thread.
                String voucherToPrint = custReceipt;
                new Thread(() -> {
                    if (!SseMessageThrHandler.getInstance().handleReceiptPrintout(voucherToPrint)) {
                        LogHandler.w("[AustriaPayoneSelf2000.onTransactionCompleted] the receipt of the failed"
                                + " payment did not print, and a failed payment archives nothing to retry from");
                    }
                }, "card-receipt-print").start();
            }
            AppConfigHandler.getInstance().getViewLanguages().getLanguageCode().toLowerCase();
            // The description key here is "PAYONE_" plus the result code's enum name; the failure
            // event follows it.
            ClientConstant.WorkFlow.Payment_Failed.setDesc(ThrMachineInfo.getTranslation("PAYONE_" + timException.getResultCode().name()));
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.Payment_Failed, 1));
            final String msg = ErrorMessages.getErrorMessage(timException.getResultCode(), "default");
            LogHandler.e("[AustriaPayoneSelf2000] Transaction failed:\n" + msg);
        }
    }

    // region Http request methods and subscribers

    private SubscriberOnNextListener2<JsonObject> sendTransactionReceiptOnNext;

    /**
     * Builds one subscriber shared by the transaction and end-of-day uploads; it only logs the
     * server reply or error.
     */
    private void initHttpRequests() {

        sendTransactionReceiptOnNext = new SubscriberOnNextListener2<JsonObject>() {
            @Override
            public void onNext(JsonObject t) {
                LogHandler.d("[AustriaPayoneSelf2000.receiptOnNext]: onNext: " + JSON.toJSONString(t));
            }

            @Override
            public void onError(String errorMsg) {
                LogHandler.e("[AustriaPayoneSelf2000.receiptOnNext]: onError: " + JSON.toJSONString(errorMsg));
            }
        };
    }

    // endregion

    public void sendTransactionReceipt(ReceiptPayload receiptPayload) {
        // Serialises the whole payload, including the serial number and reference, to JSON for the
        // upload.
        L88ThrHttpMethods.getInstance().postPaymentReceipt(new ProgressSubscriber<JsonObject>(sendTransactionReceiptOnNext), JSON.toJSONString(receiptPayload));

    }

    /**
     * Same upload path and subscriber as sendTransactionReceipt, sent to the end-of-day endpoint.
     */
    public void sendEndOfDayReceipt(ReceiptPayload receiptPayload) {
        L88ThrHttpMethods.getInstance().postEndOfDayReceipt(new ProgressSubscriber<JsonObject>(sendTransactionReceiptOnNext), JSON.toJSONString(receiptPayload));

    }

    //region 内部私有类帮助管理动作
    private class ReceiptPayload<T> {
        /**
         * Filled with the device code when each payload object is created.
         */
        public String serialNumber = Constants.DEVICE_CODE;
        public String referenceId;
        public T payload;

        public ReceiptPayload(String referenceId, T payload) {
            this.referenceId = referenceId;
            this.payload = payload;
        }
    }

    /**
     * Lets method references such as terminal::connectAsync, which throw a TimException subtype,
     * pass through safeRunTimApiFunction.
     */
    @FunctionalInterface
    private interface SafeRunTimApiFunction<X extends TimException> {
        void run() throws X;
    }

    /**
     * Connect step of init: when it finishes it starts activation. canActionStart refuses without
     * a client and releases any waiting init.
     */
    private final class ConnectActionListener extends AbstractActionTerminalListener {

        @Override
        protected void eventFinished() {
            LogHandler.d("[AustriaPayoneSelf2000.ActivateActionListener] connect finished CONNECT->ACTIVATE");
            activateActionListener.startAction();
        }

        @Override
        public void connectCompleted(TimEvent timEvent) {
            super.connectCompleted(timEvent);
            verifyEvent(timEvent);
        }

        @Override
        protected void runAction() {
            LogHandler.d("[AustriaPayoneSelf2000.ConnectActionListener] start connect");
            safeRunTimApiFunction(RequestType.CONNECT, terminal::connectAsync);
        }

        @Override
        protected boolean canActionStart() {
            // Without a client the chain cannot proceed, so a waiting init is released at once
            // instead of timing out.
            if (terminal == null) {
                LogHandler.e("[AustriaPayoneSelf2000.ConnectActionListener] terminal is null");
                terminalConnected = false;
                if (initLatch != null) {
                    initLatch.countDown();
                }
                return false;
            }
            return true;
        }

    }

    /**
     * Balance step of day close. When it finishes, it clears dailyInProgress before starting
     * activation, so payments are accepted again even though the activate step is still running.
     */
    private final class BalanceActionListener extends AbstractActionTerminalListener {

        @Override
        protected void eventFinished() {
            dailyInProgress = false;
            activateActionListener.startAction();
        }

        @Override
        public void balanceCompleted(TimEvent timEvent, BalanceResponse balanceResponse) {
            super.balanceCompleted(timEvent, balanceResponse);
            verifyEvent(timEvent);

        }

        @Override
        protected void runAction() {
            LogHandler.d("[AustriaPayoneSelf2000.BalanceActionListener] start balance");
            safeRunTimApiFunction(RequestType.BALANCE, terminal::balanceAsync);
        }

        @Override
        protected boolean canActionStart() {
            if (terminal == null) {
                LogHandler.e("[AustriaPayoneSelf2000.BalanceActionListener] terminal is null");
                terminalConnected = false;
                return false;
            }
            return true;
        }
    }

    /**
     * Deactivate step of day close; its finish moves on to balance only while dailyInProgress is
     * set, so a deactivate outside day close stops there.
     */
    private final class DeactivateActionListener extends AbstractActionTerminalListener {

        @Override
        protected void eventFinished() {
            LogHandler.d("[AustriaPayoneSelf2000.ActivateActionListener] connect finished CONNECT->ACTIVATE");
            if (dailyInProgress) {
                balanceActionListener.startAction();
            }
        }

        @Override
        public void deactivateCompleted(TimEvent timEvent, DeactivateResponse deactiveRes) {
            super.deactivateCompleted(timEvent, deactiveRes);
            verifyEvent(timEvent);
        }

        @Override
        protected void runAction() {
            LogHandler.d("[AustriaPayoneSelf2000.ConnectActionListener] start connect");
            safeRunTimApiFunction(RequestType.CONNECT, terminal::connectAsync);
        }

        @Override
        protected boolean canActionStart() {
            if (terminal == null) {
                LogHandler.e("[AustriaPayoneSelf2000.ConnectActionListener] terminal is null");
                terminalConnected = false;
                if (initLatch != null) {
                    initLatch.countDown();
                }
                return false;
            }
            return true;
        }

    }

    /**
     * Final activate step for both init and day close. It marks the terminal ready and releases
     * the latch only when an init is waiting. After a day close, with no latch, terminalConnected
     * is left as it was. The wait dialog is hidden in both cases.
     */
    private final class ActivateActionListener extends AbstractActionTerminalListener {

        @Override
        protected void eventFinished() {
            LogHandler.d("[AustriaPayoneSelf2000.ActivateActionListener] eventFinished");
            if (initLatch != null) {
                terminalConnected = true;
                initLatch.countDown();
                initLatch = null;
            }
            // 日终对账 (deactivate->balance->activate) 完成后关闭等待对话框.
            ThrCustomDialog.getInstance().hideWaitDialog();
        }

        @Override
        public void activateCompleted(TimEvent timEvent, ActivateResponse activeReq) {
            super.activateCompleted(timEvent, activeReq);
            verifyEvent(timEvent);
        }

        @Override
        protected void runAction() {
            LogHandler.d("[AustriaPayoneSelf2000.ActivateActionListener] start activate");
            safeRunTimApiFunction(RequestType.ACTIVATE, terminal::activateAsync);
        }

        @Override
        protected boolean canActionStart() {
            if (terminal == null) {
                LogHandler.e("[AustriaPayoneSelf2000.ActivateActionListener] terminal is null");
                terminalConnected = false;
                if (initLatch != null) {
                    initLatch.countDown();
                }
                return false;
            }
            return true;
        }

    }

    private final class RequestCompletedListener extends DefaultTerminalListener {

        @Override
        public void requestCompleted(TimEvent timEvent, Object o) {
            // A completion of any other request type leaves the gate as it is, so only the
            // matching request frees it.
            if (timEvent != null && runningRequest == timEvent.getRequestType()) {
                runningRequest = null;
                LogHandler.d("[AustriaPayoneSelf2000] request completed: " + timEvent.getRequestType());
            }
        }
    }

    private final class ActionFinishedListener extends DefaultTerminalListener {

        /**
         * Marks the terminal not ready, then calls init with a 30 s timeout on the callback's
         * thread, which blocks that thread until activation or timeout.
         */
        @Override
        public void disconnected(Terminal terminal, TimException exception) {
            LogHandler.d("[AustriaPayoneSelf2000] disconnected: " + exception.getLocalizedMessage());
            terminalConnected = false;
            // 断连后重新 init (30s timeout)
            init(30000);
        }

        @Override
        public void terminalStatusChanged(Terminal terminal) {
            LogHandler.d("[AustriaPayoneSelf2000] terminalStatusChanged: " + terminal.getTerminalStatus());
        }
    }

    /**
     * Takes the reference number from the response for every type except REVERSAL, which gets
     * null. The result handling runs on the UI thread, with null print data and trace number when
     * no response came.
     */
    private final class TransactionFinishedListener extends DefaultTerminalListener {

        @Override
        public void transactionCompleted(final TimEvent timEvent,
                                         final TransactionResponse transactionResponse) {
            super.transactionCompleted(timEvent, transactionResponse);
            final TimException timException = timEvent.getException();
            if (transactionResponse != null) {
                UIThreadHelper.runOnUiThread(() -> {
                    final TransactionType transactionType = transactionResponse.getTransactionType();
                    final String traceNumber = transactionType != TransactionType.REVERSAL ? transactionResponse.getTransactionInformation().getSixTrxRefNum() : null;
                    LogHandler.d("[AustriaPayoneSelf2000] transactionResponse: " + transactionResponse.getPrintData());

                    onTransactionCompleted(timException, transactionResponse.getPrintData(), traceNumber);
                });
            } else {
                UIThreadHelper.runOnUiThread(() -> {
                    onTransactionCompleted(timException, null, null);
                });
            }
        }
    }

    /**
     * Gets the same completion callbacks as the other listeners and uploads only when there is no
     * exception and a response exists.
     */
    private final class SendReceiptListener extends DefaultTerminalListener {

        @Override
        public void transactionCompleted(TimEvent timEvent, TransactionResponse transactionResponse) {
            super.transactionCompleted(timEvent, transactionResponse);
            if (timEvent.getException() == null && transactionResponse != null) {
                String currentDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm"));
                // Reversals have no reference number here, so "TR:" plus a minute stamp in the
                // yyyyMMdd-HHmm pattern is used instead.
                final String reference = transactionResponse.getTransactionType() != TransactionType.REVERSAL ? transactionResponse.getTransactionInformation().getSixTrxRefNum() : "TR:" + currentDate;
                sendTransactionReceipt(new ReceiptPayload<>(reference, transactionResponse));
            }
        }

        @Override
        public void balanceCompleted(TimEvent timEvent, final BalanceResponse balanceResponse) {
            super.balanceCompleted(timEvent, balanceResponse);
            if (timEvent.getException() == null && balanceResponse != null) {
                String currentDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm"));
                // End-of-day uploads carry only the balance print data, under "EOD:" plus the same
                // minute stamp.
                String reference = "EOD:" + currentDate;
                sendEndOfDayReceipt(new ReceiptPayload<>(reference, balanceResponse.getPrintData()));
            }
        }
    }
    //endregion 内部私有类帮助管理动作
}
