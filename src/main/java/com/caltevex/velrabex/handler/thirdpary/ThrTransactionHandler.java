package com.caltevex.velrabex.handler.thirdpary;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.entity.PostingEntity;
import com.caltevex.velrabex.handler.BackendRequestThrHandler;
import com.caltevex.velrabex.handler.StatusHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.thirdpary.dto.TransactionListDto;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.utils.printer.PrinterManager;
import com.serenegiant.utils.UIThreadHelper;

import eu.velrabex.base.logging.RvmLogger;
import eu.velrabex.base.operator.ThrTransactionArchiveOperator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import caltevex.velrabex.base.dao.ThrTransactionArchiveEntityDao;
import caltevex.velrabex.base.entity.AIBottlePrintEntity;
import caltevex.velrabex.base.entity.DeliveryRecordEntity;
import caltevex.velrabex.base.entity.ThrTransactionArchiveEntity;
import caltevex.velrabex.base.http.subscribers.ProgressSubscriber;
import caltevex.velrabex.base.http.subscribers.SubscriberOnNextListener2;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DatabaseUtil;
import caltevex.velrabex.base.utils.DateUtil;

/**
 * Archives third-party transactions, tracks which ones still owe a printout, and sweeps that
 * backlog when the printer or screen flow allows. One shared instance comes from getInstance().
 */
public class ThrTransactionHandler {
    private ThrTransactionArchiveEntityDao entityDao;
    private Gson gson = new Gson();
    private static final String TYPE_DONATE = StatusHandler.TransactionType.DONATE.name();
    private static final String TYPE_CREDIT = StatusHandler.TransactionType.CREDIT.name();

    public void processTransaction(PostingEntity postingEntity) {
        // Insert into delivery_record table
        DeliveryRecordEntity deliveryRecordEntity = new DeliveryRecordEntity();
        // One JSON string serves as the delivery record, the archive payload and the backend body,
        // so all three always match.
        String content = gson.toJson(postingEntity);
        LogHandler.d("[StatusHandler.sendDataToThr] PAYLOAD: " + content);
        deliveryRecordEntity.setDelivery_content(content);
        deliveryRecordEntity.setOrder_id(postingEntity.getVoucherId());
        // Epoch seconds, for example 1700000000123 ms gives "1700000000".
        deliveryRecordEntity.setDate_time("" + System.currentTimeMillis() / 1000);
        deliveryRecordEntity.setRvmDetail(content);

        deliveryRecordEntity.setTime_mills(DateUtil.getTimestamp());
        deliveryRecordEntity.setLoginType("");
        deliveryRecordEntity.setLoginValue("");
        deliveryRecordEntity.setUser_token("");
        deliveryRecordEntity.setToPostService(1);
        DataSourceOperator.getInstance().insertDeliveryRecordToDb(deliveryRecordEntity);

        // Also insert into thr_transation_archive table
        ThrTransactionArchiveEntity archiveEntity = new ThrTransactionArchiveEntity();
        archiveEntity.setPayload(content);
        archiveEntity.setVoucherId(postingEntity.getVoucherId());
        // Every new transaction starts unprinted, so it shows up in the catch-up backlog until a
        // print or a NONE decision retires it.
        archiveEntity.setVoucherPrinted(Boolean.FALSE);
        archiveEntity.setDate_time(getCurrentDateTimeString());
        archiveEntity.setDate(getCurrentDateString());

        archiveEntity.setTime_mills(DateUtil.getTimestamp());
        archiveEntity.setNumberOfAcceptedContainers(postingEntity.getNumberOfAcceptedContainers());
        archiveEntity.setNumberOfRejectedContainers(postingEntity.getNumberOfRejectedContainers());
        // Keyed by voucher, a repeated voucherId replaces the earlier archive row instead of
        // adding a second one.
        ThrTransactionArchiveOperator.getInstance().insertOrReplace(archiveEntity);

        // The backend post happens only after both local inserts, so the transaction is stored
        // even if the send fails.
        sendUserTransaction(content);
    }

    /**
     * Records the printer's outcome for a voucher; a status code of 1000 marks
     * it as printed, anything else leaves it in the unprinted backlog.
     */
    public void recordVoucherPrint(AIBottlePrintEntity printEntity, int statusCode) {
        if (printEntity == null) return;
        recordVoucherPrint(printEntity.getVoucherId(), printEntity.getWriteOffNumberMark(),
                printEntity.getQrCode(),
                statusCode == 1000);
    }

    /**
     * Persists the voucher's write-off mark, QR content and print outcome on its
     * archive row. Null mark or QR content leave the stored values untouched.
     * <p>
     * On failure the caller passes {@code succeeded = false} so the voucher stays
     * in the unprinted backlog and is picked up again by {@link #printPendingVouchers()}.
     */
    public void recordVoucherPrint(String voucherId, String writeOffCode, String qrCodeContent, boolean succeeded) {
        if (voucherId == null || voucherId.isEmpty()) return;
        try {
            ThrTransactionArchiveEntity entity = ThrTransactionArchiveOperator.getInstance().getByVoucherId(voucherId);
            if (entity == null) {
                LogHandler.w("[ThrTransactionHandler.recordVoucherPrint] no archive row for voucherId: " + voucherId);
                return;
            }
            if (writeOffCode != null) entity.setWriteOffMark(writeOffCode);
            if (qrCodeContent != null) entity.setWriteOffCode(qrCodeContent);
            // Setting false keeps or returns the row to the unprinted backlog, and true removes
            // it.
            entity.setVoucherPrinted(succeeded);
            // insertOrReplace writes the whole loaded row back, so any fields not changed here are
            // saved as they were read.
            ThrTransactionArchiveOperator.getInstance().insertOrReplace(entity);
            LogHandler.d("[ThrTransactionHandler.recordVoucherPrint] voucherId: " + voucherId
                    + " printed: " + succeeded);
        } catch (Exception e) {
            LogHandler.e("[ThrTransactionHandler.recordVoucherPrint] failed for voucherId " + voucherId + ": " + e.getMessage());
        }
    }

    /**
     * True when this transaction is owed a paper voucher. See
     * {@link #pendingPrintout} for how that is decided.
     */
    boolean owesAPaperVoucher(ThrTransactionArchiveEntity row) {
        return pendingPrintout(row) == PendingPrintout.VOUCHER;
    }

    /**
     * What — if anything — a transaction still owes the printer. Drawn from the
     * archived posting:
     * <ul>
     *   <li>donation → {@link PendingPrintout#NONE}.</li>
     *   <li>card credit → {@link PendingPrintout#RECEIPT} while a payment receipt
     *       text exists that has not been printed yet, otherwise NONE.</li>
     *   <li>voucher amount set → {@link PendingPrintout#VOUCHER} if it is
     *       positive, otherwise NONE.</li>
     * </ul>
     * When the payload is unreadable or decides nothing, the accepted container
     * count is used: zero or fewer means NONE, anything else a voucher.
     */
    PendingPrintout pendingPrintout(ThrTransactionArchiveEntity row) {
        if (row == null) return PendingPrintout.NONE;
        try {
            PostingEntity posting = gson.fromJson(row.getPayload(), PostingEntity.class);
            if (posting != null) {
                String type = posting.getTransactionType();
                // Donations are checked before the voucher amount, so a donation whose payload
                // still carries an amount is never printed.
                if (TYPE_DONATE.equals(type)) return PendingPrintout.NONE;
                if (TYPE_CREDIT.equals(type)) {
                    return owesAReceipt(posting) ? PendingPrintout.RECEIPT : PendingPrintout.NONE;
                }
                // Only reached for postings that are neither donation nor credit. A zero or
                // negative amount retires the row, for example 0.0 gives NONE.
                if (posting.getVoucherAmount() != null) {
                    return posting.getVoucherAmount().doubleValue() > 0 ? PendingPrintout.VOUCHER : PendingPrintout.NONE;
                }
            }
        } catch (Exception e) {
            LogHandler.w("[ThrTransactionHandler.pendingPrintout] payload unreadable for voucherId " + row.getVoucherId() + ": " + e.getMessage());
        }
        // Payload gone or inconclusive: go by the counts.
        Integer accepted = row.getNumberOfAcceptedContainers();
        // A missing accepted count falls back to VOUCHER, so a row with no readable payload and no
        // count keeps owing a printout rather than being silently retired.
        return (accepted == null || accepted > 0) ? PendingPrintout.VOUCHER : PendingPrintout.NONE;
    }

    /**
     * True when the posting carries a non-blank payment receipt text that has
     * not been marked as printed.
     */
    private boolean owesAReceipt(PostingEntity posting) {
        return posting.getPaymentReceiptText() != null
                && !posting.getPaymentReceiptText().trim().isEmpty()
                && !Boolean.TRUE.equals(posting.getPaymentReceiptPrinted());
    }

    /**
     * What a pending entry is still owed by the printer.
     */
    enum PendingPrintout { NONE, VOUCHER, RECEIPT }

    /**
     * Returns {@code false} only when a print was attempted and failed — the
     * caller stops the pass then, so printing resumes in order later.
     */
    private boolean printPending(ThrTransactionArchiveEntity row, PendingPrintout owed) {
        if (owed == PendingPrintout.RECEIPT) {
            // No archived text means nothing can be handed to the printer, so it is
            // not treated as a failed print.
            String text = archivedReceiptText(row);
            // Returning true lets the caller mark the row done, so a receipt with no text cannot
            // block the rows behind it.
            if (text == null) return true;
            LogHandler.i("[ThrTransactionHandler.printPending] reprinting the payment receipt for voucherId " + row.getVoucherId());
            return SseMessageThrHandler.getInstance().handleReceiptPrintout(text);
        }
        // VOUCHER rows go here. RECEIPT rows always return from the branch above.
        return RemoteManagementHandler.getInstance().printArchivedVoucher(row);
    }

    /** The archived main-receipt text, or null if the row carries none. */
    private String archivedReceiptText(ThrTransactionArchiveEntity row) {
        try {
            PostingEntity posting = gson.fromJson(row.getPayload(), PostingEntity.class);
            return posting == null ? null : posting.getPaymentReceiptText();
        } catch (Exception e) {
            LogHandler.w("[ThrTransactionHandler.archivedReceiptText] payload unreadable for voucherId "
                    + row.getVoucherId() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The printer reported a status. Only the transition to a usable status
     * while on the welcome screen starts a catch-up pass; see
     * {@link #consumePrinterReadyEdge}.
     */
    public void onPrinterStatus(int status) {
        if (!consumePrinterReadyEdge(status, ClientConstant.currentWorkFlow)) return;
        LogHandler.i("[ThrTransactionHandler.onPrinterStatus] printer is back (status "
                + status + ") — checking for vouchers that still need printing");
        catchUp("printer is back");
    }

    /** The device came to rest on the welcome screen. */
    public void onWelcomeReached() {
        catchUp("start screen reached");
    }

    /** A transaction is starting — sweep out pending printouts first. */
    public void onTransactionStarting() {
        catchUp("new transaction starting");
    }

    /** A card payment receipt is owed — sweep the pending printouts now. */
    public void onPaymentReceiptOwed() {
        catchUp("card receipt owed");
    }

    private final AtomicBoolean catchUpRunning = new AtomicBoolean(false);

    private void catchUp(String trigger) {
        // Only one pass at a time; a trigger arriving while one runs is dropped.
        if (!catchUpRunning.compareAndSet(false, true)) {
            LogHandler.d("[ThrTransactionHandler.catchUp] " + trigger + " — a catch-up is already running");
            return;
        }
        // The pass runs off the caller's thread because printing and database reads may block.
        // Callers such as onPrinterStatus therefore return before anything is printed.
        new Thread(() -> {
            try {
                printPendingVouchers();
            } catch (Exception e) {
                LogHandler.e("[ThrTransactionHandler.catchUp] " + trigger + " — catch-up failed: " + e.getMessage());
            } finally {
                catchUpRunning.set(false);
            }
        }, "pending-voucher-print").start();
    }

    /**
     * The rising edge of "printer usable". Returns true only when this reading
     * is a usable status (0 or 200), it has not already been handled since the
     * last unusable status, and the workflow is on the welcome screen.
     */
    boolean consumePrinterReadyEdge(int status, ClientConstant.WorkFlow workFlow) {
        // Status 0 and 200 are the only readings treated as usable, matching the check in
        // printPendingVouchers.
        boolean usable = status == 0
                || status == 200;
        if (!usable) {
            // An unusable reading re-arms the edge, so the next usable reading can start a pass
            // again.
            printerReadyHandled = false;
            return false;
        }
        if (printerReadyHandled) return false;
        // Off the welcome screen the edge is not consumed, so a later usable reading on the
        // welcome screen still triggers a pass.
        if (workFlow != ClientConstant.WorkFlow.WELCOME) return false;
        printerReadyHandled = true;
        return true;
    }

    /**
     * Volatile because printer status readings and catch-up threads may touch the flag from
     * different threads.
     */
    private volatile boolean printerReadyHandled = false;

    /**
     * Tries to print every archived transaction that is still marked unprinted,
     * in order, stopping at the first failed print.
     */
    public void printPendingVouchers() {
        // A stuck printer ends the pass before the archive is queried, leaving every row pending.
        if (PrinterManager.getInstance().isPrinterStuck()) return;
        List<ThrTransactionArchiveEntity> unprinted;
        try {
            unprinted = ThrTransactionArchiveOperator.getInstance().getUnprintedVouchers();
        } catch (Exception e) {
            LogHandler.e("[ThrTransactionHandler.printPendingVouchers] archive query failed: " + e.getMessage());
            return;
        }
        if (unprinted.isEmpty()) return;
        int status = PrinterManager.getInstance().getPrinterStatus();
        if (status != 0 && status != 200) {
            LogHandler.d("[ThrTransactionHandler.printPendingVouchers] " + unprinted.size()
                    + " voucher(s) waiting, printer not ready (status " + status + ")");
            return;
        }
        LogHandler.i("[ThrTransactionHandler.printPendingVouchers] " + unprinted.size() + " voucher(s) still to be dealt with");
        // Rows are handled in the order getUnprintedVouchers returns them. Each success is written
        // back before the next row, so a pass cut short never reprints what already came out.
        for (ThrTransactionArchiveEntity row : unprinted) {
            // Entries with nothing to print are retired without touching the printer.
            PendingPrintout owed = pendingPrintout(row);
            if (owed == PendingPrintout.NONE) {
                LogHandler.i("[ThrTransactionHandler.printPendingVouchers] nothing to pay out for voucherId "
                        + row.getVoucherId() + " — no voucher printed");
                // A row with nothing owed is marked printed so it leaves the backlog without using
                // paper.
                recordVoucherPrint(row.getVoucherId(), null, null, true);
                continue;
            }
            if (!printPending(row, owed)) {
                // Stop here so later vouchers keep their order for the next pass.
                LogHandler.w("[ThrTransactionHandler.printPendingVouchers] stopping after a failed print; the remaining vouchers stay pending");
                return;
            }
            recordVoucherPrint(row.getVoucherId(), null, null, true);
        }
    }

    /**
     * Sends a data record to the third-party backend on the UI thread.
     *
     * @param content JSON-serialised {@link PostingEntity} payload.
     */
    private void sendUserTransaction(String content) {
        UIThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BackendRequestThrHandler.getInstance().postUserData(content);
            }
        });
    }

    private void sendTransactionList(String content) {
        UIThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                postTransactionList(content);
            }
        });
    }

    public void sendTransactionList(List<ThrTransactionArchiveEntity> entities) {
        List<TransactionListDto> list = new ArrayList<>();
        PostingEntity postingEntity;
        LogHandler.d("[ThrTransactionHandler.sendTransactionList] ");
        for (ThrTransactionArchiveEntity entity : entities) {
            // Checked for each row. When the third-party API is closed, the rows are skipped and
            // an empty list "[]" is still sent.
            if (L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
                String payload = entity.getPayload();
                // This assumes every payload parses. A null posting would fail on the log line
                // below.
                postingEntity = gson.fromJson(payload, PostingEntity.class);
                LogHandler.d("[ThrTransactionHandler.handleListTransaction] " + entity.getDate_time() + " " +
                        postingEntity.getOrderId() + " " + postingEntity.getVoucherId());
                list.add(new TransactionListDto(entity, postingEntity));
            }
        }
        /**
         * 将数据库中获取到的list转化为Json数据
         */
        String payload = gson.toJson(list);
        LogHandler.d("[ThrTransactionHandler.handleListTransaction] list PAYLOAD:" + payload);
        sendTransactionList(payload);
    }

    public void resendTransaction(String transactionData) {
        L88ThrHttpMethods.getInstance().postUserData(new ProgressSubscriber<>(
                new SubscriberOnNextListener2<JsonObject>() {
                    @Override
                    public void onNext(JsonObject result) {
                        LogHandler.d("[ThrTransactionHandler.resendTransaction] onNext: " + result.toString());
                    }

                    @Override
                    public void onError(String msg) {
                        LogHandler.e("[ThrTransactionHandler.resendTransaction] onError：" + msg);
                    }
                }), transactionData);
    }

    public void postTransactionList(String data) {
        L88ThrHttpMethods.getInstance().postTransactionList(new ProgressSubscriber<>(
                new SubscriberOnNextListener2<JsonObject>() {
                    @Override
                    public void onNext(JsonObject jsonObject) {
                        LogHandler.d("[ThirdPartyRequest] sendInitRequest: " + jsonObject.toString());
                    }

                    @Override
                    public void onError(String msg) {
                        RvmLogger.i("[ThirdPartyRequest] RVM-Init：" + msg);
                    }
                }), data);
    }

    // Méthodes pour récupérer les données de ThrTransactionArchiveEntity depuis la DB

    /**
     * Get transactions for a specific date
     *
     * @param date Date in format "yyyy-MM-dd"
     * @return List of transactions for the specified date
     */
    public List<ThrTransactionArchiveEntity> getTransactionsForDay(String date) {
        // Matches the "yyyy-MM-dd" string stored by processTransaction, newest first by
        // Time_mills.
        return getTransactionEntity().queryBuilder()
                .where(ThrTransactionArchiveEntityDao.Properties.Date.eq(date))
                .orderDesc(ThrTransactionArchiveEntityDao.Properties.Time_mills)
                .list();
    }

    /**
     * Get today's transactions
     *
     * @return List of today's transactions
     */
    public List<ThrTransactionArchiveEntity> getTodayTransactions() {
        return getTransactionsForDay(getCurrentDateString());
    }

    // Helper methods for date formatting
    private String getCurrentDateString() {
        // A new formatter per call, because SimpleDateFormat is not thread-safe and the catch-up
        // thread may format dates too.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(new Date());
    }

    private String getCurrentDateTimeString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return sdf.format(new Date());
    }

    public ThrTransactionArchiveEntityDao getTransactionEntity() {
        // Created on first use without locking. Concurrent first calls may each fetch the DAO, and
        // the last write wins.
        if (entityDao == null) {
            entityDao = DatabaseUtil.getInstance().getDaoSession().getThrTransactionArchiveEntityDao();
        }
        return entityDao;
    }

    /**
     * Holder idiom: the JVM creates the instance once, on the first getInstance() call, without
     * explicit locking.
     */
    private static final class Holder {
        static final ThrTransactionHandler handler = new ThrTransactionHandler();
    }

    public static ThrTransactionHandler getInstance() {
        return Holder.handler;
    }
}
