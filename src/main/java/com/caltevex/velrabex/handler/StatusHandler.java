/*
 * Singleton that builds and sends this recycling device's status and transaction data.
 * createTransactionStatus gathers container counts from TransactionHandler, the current voucher
 * and order ids, and the last-attempt fields kept here. sendTransactionStatus forwards that
 * snapshot to BackendRequestThrHandler only while checkOpenThirdApi is true. Two five-minute
 * RxJava interval timers report idle status, prune old vouchers and refresh the voucher, barcode
 * and DM code lists, and each timer disposes its previous subscription before starting.
 * postUserDataToServer blocks repeat calls for two seconds and skips empty transactions, then
 * sendDataToThr fills the PostingEntity, settles a voucher id through a chain of fallbacks, hands
 * the entity to ThrTransactionHandler and writes an audit log entry.
 */
package com.caltevex.velrabex.handler;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.caltevex.velrabex.entity.PostingEntity;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.handler.logic.VoucherIdHandler;
import com.caltevex.velrabex.handler.logic.voucherid.Ov001VoucherIdHandler;
import com.caltevex.velrabex.handler.logic.voucherid.Ov002VoucherIdHandler;
import com.caltevex.velrabex.handler.thirdpary.ThrTransactionHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.manager.LocalConfigManager;

import eu.velrabex.base.logging.RvmLogger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.entity.PostingToTomRobotsEntity;
import caltevex.velrabex.base.entity.TransactionStatus;
import caltevex.velrabex.base.utils.DataSourceOperator;

/**
 * The state fields are plain instance fields on the object returned by getInstance, so every
 * caller going through getInstance reads and writes the same values.
 */
public class StatusHandler {
    /**
     * Serialises the container and transaction lists in postUserDataToTomRobots; setGson swaps the
     * instance used there.
     */
    Gson gson = new Gson();

    /**
     * Subscription of the five-minute status timer; sendCronStatus replaces it and
     * releaseThrTimerResource disposes it.
     */
    private Disposable thrTimerDisposable;
    /**
     * Subscription of the five-minute DM code timer; dmCodeTask replaces it and
     * releaseDmCodeTimerResource disposes it.
     */
    private Disposable dmCodeTimerDisposable;
    /**
     * Copied into every TransactionStatus; starts at 0 and changes only through its setter.
     */
    private int lastAttemptReturnCode = 0;
    private String lastAttempt = "";
    /**
     * This flag and exceptionDetail are only stored and returned by their accessors; no method in
     * this class reads them.
     */
    private boolean hasException = false;
    private StatusException exceptionDetail;

    /**
     * Gate for postUserDataToServer: true from the moment a post starts until the main-thread
     * reset two seconds later.
     */
    private boolean isPost = false;

    /**
     * Holder of four strings describing an error report; the no-argument constructor leaves every
     * field null until its setters are called.
     */
    public static class StatusException {
        private String reportId;
        private String fromModule;
        private String errorCode;
        private String imageUrl;

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public void setFromModule(String fromModule) {
            this.fromModule = fromModule;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setReportId(String reportId) {
            this.reportId = reportId;
        }

        public StatusException(String reportId, String fromModule, String errorCode, String imageUrl) {
            this.reportId = reportId;
            this.fromModule = fromModule;
            this.errorCode = errorCode;
            this.imageUrl = imageUrl;
        }

        public StatusException() {
        }

        public String getReportId() {
            return reportId;
        }

        public String getFromModule() {
            return fromModule;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /**
     * Passed on as strings through name(), as sendCronStatus does with IDLE.name().
     */
    public enum RvmStatus {
        IDLE,        // device idle, ready for the first container
        PROCESSING,  // device is processing containers
        FINISHING    // device is settling the receipt
    }

    public enum AttemptType {
        CAN,
        BOTTLE,
        REJECT
    }

    /**
     * Payout type:
     * CREDIT - voucher
     * PRINT - printed receipt
     * DONATE - charity donation
     */
    public enum TransactionType {
        DONATE,// charity donation
        PRINT,// printed receipt
        CREDIT  // voucher
    }

    /**
     * The nested class is loaded on the first getInstance call, and the JVM runs its static
     * initialiser exactly once, so the instance is created lazily without explicit locking.
     */
    private static final class Holder {
        static final StatusHandler handler = new StatusHandler();
    }

    public void setDmCodeTimerDisposable(Disposable dmCodeTimerDisposable) {
        this.dmCodeTimerDisposable = dmCodeTimerDisposable;
    }

    public void setExceptionDetail(StatusException exceptionDetail) {
        this.exceptionDetail = exceptionDetail;
    }

    public void setGson(Gson gson) {
        this.gson = gson;
    }

    public void setHasException(boolean hasException) {
        this.hasException = hasException;
    }

    public void setLastAttempt(String lastAttempt) {
        this.lastAttempt = lastAttempt;
    }

    public void setLastAttemptReturnCode(int lastAttemptReturnCode) {
        this.lastAttemptReturnCode = lastAttemptReturnCode;
    }

    public void setPost(boolean post) {
        isPost = post;
    }

    public void setThrTimerDisposable(Disposable thrTimerDisposable) {
        this.thrTimerDisposable = thrTimerDisposable;
    }

    public Gson getGson() {
        return gson;
    }

    public static StatusHandler getInstance() {
        return StatusHandler.Holder.handler;
    }

    public int getLastAttemptReturnCode() {
        return lastAttemptReturnCode;
    }

    public String getLastAttempt() {
        return lastAttempt;
    }

    public Disposable getThrTimerDisposable() {
        return thrTimerDisposable;
    }

    public Disposable getDmCodeTimerDisposable() {
        return dmCodeTimerDisposable;
    }

    public boolean isHasException() {
        return hasException;
    }

    public StatusException getExceptionDetail() {
        return exceptionDetail;
    }

    /**
     * Same as the two-argument form with sendNow false.
     */
    public void sendTransactionStatus(String rvmStatus) {
        sendTransactionStatus(rvmStatus, false);
    }

    /**
     * Reports the device status.
     *
     * @param rvmStatus device status (see RvmStatus)
     * @param sendNow   whether to report immediately
     */
    public void sendTransactionStatus(String rvmStatus, boolean sendNow) {
        // only report to the third party when enabled in the configuration
        if (!L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
            // With the third-party API off, nothing is built, logged or queued.
            return;
        }
        // A fresh snapshot is built on each call, so the counts reflect TransactionHandler at this
        // moment.
        TransactionStatus data = createTransactionStatus(rvmStatus);
        RvmLogger.i("[StatusHandler.sendTransactionStatus] sendDataToThr: " + JSON.toJSONString(data));
        BackendRequestThrHandler.getInstance().postAppStatus(data, sendNow);
    }

    /**
     * Performs no third-party check itself; it only copies current values into a new
     * TransactionStatus.
     */
    public TransactionStatus createTransactionStatus(String rvmStatus) {
        TransactionStatus transactionStatus = new TransactionStatus();
        // number of recycled cans
        transactionStatus.setCanCount(TransactionHandler.getInstance().getCountCan());
        // number of recycled bottles
        transactionStatus.setBottleCount(TransactionHandler.getInstance().getCountBottle());
        // number of rejected containers
        transactionStatus.setRejectCount(TransactionHandler.getInstance().getCountRejected());
        // Read directly from the static field, so it may still be null here, a case sendDataToThr
        // also allows for.
        transactionStatus.setVoucherId(L88LogicHandler.voucherId);
        transactionStatus.setTransactionId(UserOrderHandler.getInstance().getOrderId());
        // type of the last recycled container
        transactionStatus.setLastAttempt(lastAttempt);
        // RVM status passed to the third party (see RvmStatus/AttemptType)
        transactionStatus.setRvmStatus(rvmStatus);
        transactionStatus.setLastAttemptReturnCode(lastAttemptReturnCode);
        return transactionStatus;
    }

    // periodic status report
    public void sendCronStatus() {
        LogHandler.d("[StatusHandler] sendCronStatus");
        // Disposing the old subscription first keeps repeated calls from stacking several timers;
        // interval emits its first tick only after five minutes, not immediately.
        releaseThrTimerResource();
        // every 5 minutes
        thrTimerDisposable = Observable.interval(5, TimeUnit.MINUTES).observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).retry()
                .subscribe(t -> {
                            // Ticks run on the main thread; a tick that arrives while a bottle is
                            // being detected is skipped entirely and is not made up later.
                            if (L88LogicHandler.getInstance().isBottleDetecting()) {
                                return;
                            }

                            // report the idle RVM status
                            sendTransactionStatus(RvmStatus.IDLE.name(), true);
                            // delete used voucher ids older than 7 days
                            long overdueTimeMills = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
                            // Seven days is 7 × 86,400,000 = 604,800,000 ms, so a tick at time T
                            // deletes used vouchers older than T − 604,800,000.
                            DataSourceOperator.getInstance().deleteUsedVouchersOlderThan(overdueTimeMills);

                            // also request the available voucher ids
                            BackendRequestThrHandler.getInstance().getVoucherIdList();

                            // The local barcode list version is sent so the server can compare it;
                            // unlike the voucher list request above, this request is made only
                            // while the third-party API is enabled.
                            String localBarcodeListVersion = LocalConfigManager.getInstance().getLocalConfigEntity().getBarcodeListVersion();
                            if (L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
                                BackendRequestThrHandler.getInstance()
                                        .requestServerByID(BackendRequestThrHandler.RequestID.GET_BARCODE_LIST, localBarcodeListVersion);
                            }
                        },
                        e -> RvmLogger.e("[\u7cfb\u7edf]initOurTimer \u5b9a\u65f6\u5668\u9519\u8bef\uff1a" + e));
    }

    // periodic DM code list request
    public void dmCodeTask() {
        // Same timer pattern as sendCronStatus, but with no third-party check; each tick sends the
        // local DM code version through BackendRequestHandler.
        releaseDmCodeTimerResource();
        // every 5 minutes
        dmCodeTimerDisposable = Observable.interval(5, TimeUnit.MINUTES).observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).retry()
                .subscribe(t -> {
                            String localDmCodeVersion = LocalConfigManager.getInstance().getLocalConfigEntity().getDmCodeVersion();
                            // The version is wrapped in a one-element array as the request
                            // argument.
                            BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.CHECK_DMCODE_VERSION, new String[]{localDmCodeVersion});
                        },
                        e -> RvmLogger.e("[\u7cfb\u7edf]initOurTimer \u5b9a\u65f6\u5668\u9519\u8bef\uff1a" + e));

    }

    /**
     * The null check covers a timer that was never started, and isDisposed avoids disposing twice;
     * the field keeps the disposed reference afterwards.
     */
    public void releaseThrTimerResource() {
        LogHandler.d("[StatusHandler] releaseThrTimerResource");
        if (thrTimerDisposable != null && !thrTimerDisposable.isDisposed()) {
            thrTimerDisposable.dispose();
        }
    }

    public void releaseDmCodeTimerResource() {
        LogHandler.d("[StatusHandler] releaseDmCodeTimerResource");
        if (dmCodeTimerDisposable != null && !dmCodeTimerDisposable.isDisposed()) {
            dmCodeTimerDisposable.dispose();
        }
    }

    /**
     * Stops both timers; either can be restarted later through sendCronStatus or dmCodeTask.
     */
    public void releaseTimerResource() {
        LogHandler.d("[StatusHandler] releaseTimerResource");
        releaseThrTimerResource();
        releaseDmCodeTimerResource();
    }

    public boolean isPost() {
        return isPost;
    }

    /**
     * Entry point for finishing a transaction; its arguments pass unchanged to sendDataToThr along
     * with the current order id and attempt list.
     */
    public void postUserDataToServer(Integer transactionStatus, Long receiptIssuedTime, String transactionType) {
        LogHandler.d("[StatusHandler.postUserDataToServer] isPost:" + isPost);
        if (isPost) {
            return;
        }
        // The flag is set before any data checks, so any call within the next two seconds returns
        // early even when this one then stops on empty data.
        isPost = true;

        // allow the next post after 2 seconds
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper after 2000 ms whatever the outcome of the post, so the
                // gate always reopens.
                isPost = false;
            }
        }, 2000);

        // Uses TransactionHandler's running totals; for example, 3 bottles and 2 cans give 5
        // accepted, and with 0 rejected the post continues.
        int numberOfAcceptedContainers = TransactionHandler.getInstance().getCountBottle() + TransactionHandler.getInstance().getCountCan();
        int numberOfRejectedContainers = TransactionHandler.getInstance().getCountRejected();

        RvmLogger.i("[\u7cfb\u7edf]numberOfAcceptedContainers: " + numberOfAcceptedContainers +
                " rejectCount: " + numberOfRejectedContainers);
        // disable post when transaction data is empty
        if (numberOfAcceptedContainers == 0 && numberOfRejectedContainers == 0) {
            // No accepted and no rejected containers means nothing is sent and no audit log is
            // written.
            return;
        }

        // The map's values are copied into a new list, so the list handed on does not follow later
        // changes to the map.
        sendDataToThr(UserOrderHandler.getInstance().getOrderId(),
                transactionStatus,
                receiptIssuedTime,
                new ArrayList<>(TransactionHandler.getInstance().getAttempts().values()),
                transactionType);
    }

    /**
     * Serialises the attempts with the monitor image, plus the transaction entity list, into two
     * JSON strings and sends both with the UPLOAD_RECORD request; this path has no third-party or
     * empty-data check.
     */
    public void postUserDataToTomRobots(String transactionId) {
        PostingToTomRobotsEntity rvmDetailEntity = new PostingToTomRobotsEntity();
        rvmDetailEntity.setContainers(new ArrayList<>(TransactionHandler.getInstance().getAttempts().values()));
        rvmDetailEntity.setMonitorImg(L88LogicHandler.getInstance().getMonitorImg());

        String rvmDetail = this.gson.toJson(rvmDetailEntity);
        RvmLogger.i("[\u7cfb\u7edf]postUserDataToTomRobots rvmDetail: " + rvmDetail);
        String transactionList = this.gson.toJson(new ArrayList<>(TransactionHandler.getInstance().getTransactionEntityList()));
        RvmLogger.i("[\u7cfb\u7edf]postUserDataToTomRobots transactionList: " + transactionList);

        BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.UPLOAD_RECORD,
                transactionId, rvmDetail, transactionList);
    }


    /**
     * Does nothing for an empty list or while the third-party API is off; otherwise it completes
     * the PostingEntity from the passed values and hands it on.
     */
    public void sendDataToThr(String transactionId, Integer transactionStatus, Long receiptIssuedTime, List<Containers> attemptsArray, String transactionType) {
        LogHandler.i("[StatusHandler.sendDataToThr] barCodeInfoList.size(): " + attemptsArray.size());

        // disable post when transaction data is empty
        if (attemptsArray.isEmpty()) {
            // An empty attempt list stops here, before any voucher id is assigned or any audit log
            // is written.
            return;
        }

        // only report to the third party when enabled in the configuration
        if (L88ThrHttpMethods.getInstance().checkOpenThirdApi()) {
            // Fields set below are written onto the object returned by getPostingEntity.
            PostingEntity postingEntity = L88LogicHandler.getInstance().getPostingEntity();
            // order id
            postingEntity.setOrderId(UserOrderHandler.getInstance().getOrderId());
            // end time
            postingEntity.setTransactionEndTime(System.currentTimeMillis() / 1000);

            // A voucher id is settled through the fallback chain only when there is a positive
            // amount to pay out.
            if (postingEntity.getVoucherAmount() > 0) {
                // prepare voucher id
                if (L88LogicHandler.voucherId == null) {
                    // An id that already exists is kept, so repeat posts within one transaction
                    // reuse it; otherwise Ov001 (order id and amount) is tried, then Ov002 (order
                    // id only), then the server-provided list, and each step runs only if the id
                    // is still null.
                    LogHandler.d("[StatusHandler.sendDataToThr] assign new voucherId");
                    if (Ov001VoucherIdHandler.getInstance().isActive()) {
                        L88LogicHandler.voucherId = Ov001VoucherIdHandler.getInstance()
                                .generateVoucherId(UserOrderHandler.getInstance().getOrderId(), postingEntity.getVoucherAmount());
                    } else if (Ov002VoucherIdHandler.getInstance().isActive()) {
                        L88LogicHandler.voucherId = Ov002VoucherIdHandler.getInstance()
                                .generateVoucherId(UserOrderHandler.getInstance().getOrderId());
                    }
                    if (L88LogicHandler.voucherId == null) {
                        // take the next voucher id from the list provided by the server
                        L88LogicHandler.voucherId = VoucherIdHandler.getInstance()
                                .nextVoucherId(UserOrderHandler.getInstance().getOrderId());
                    }
                    if (L88LogicHandler.voucherId == null) {
                        // Last resort: the device code, a hyphen and a 36-character random UUID.
                        L88LogicHandler.voucherId = Constants.DEVICE_CODE + "-" + UUID.randomUUID().toString();
                    }
                } else {
                    LogHandler.d("[StatusHandler.sendDataToThr] assigned voucherid: " + L88LogicHandler.voucherId);

                }
            } else {
                // keep the field filled with a random UUID
                L88LogicHandler.voucherId = Constants.DEVICE_CODE + "-" + UUID.randomUUID().toString();
            }

            // When the amount is zero or less, the else branch above replaces any earlier id with
            // a new device-code-plus-UUID value on every call.
            postingEntity.setVoucherId(L88LogicHandler.voucherId);

            // transaction status:
            // 0 completed, 1 cancelled by the user, 2 technically suspended, 3 aborted on suspected manipulation
            postingEntity.setTransactionStatus(transactionStatus);
            // payout type
            postingEntity.setTransactionType(transactionType);

            // time the user redeemed
            postingEntity.setReceiptIssuedTime(receiptIssuedTime);
            // completion timestamp in seconds
            postingEntity.setTimestamp(System.currentTimeMillis() / 1000);
            // RVM serial number
            postingEntity.setSerialNumber(Constants.DEVICE_CODE);
            LogHandler.d("[StatusHandler.sendDataToThr] DEVICE_CODE: " + Constants.DEVICE_CODE);

            // count the containers
            Integer numberOfAcceptedContainers = 0;
            // Counts come from the attempt list, not TransactionHandler's counters; an accepted
            // value other than "Y" or "N" is counted as neither.
            Integer numberOfRejectedContainers = 0;
            long transactionStartTime = 0;
            for (Containers containers : attemptsArray) {
                if (containers.getAccepted().equals("Y")) {
                    numberOfAcceptedContainers += 1;
                }
                if (containers.getAccepted().equals("N")) {
                    numberOfRejectedContainers += 1;
                }
                // 0 means no start time found yet; container timestamps 120, 95 and 130 leave
                // transactionStartTime at 95.
                if (transactionStartTime == 0 || containers.getTimestamp() < transactionStartTime) {
                    transactionStartTime = containers.getTimestamp();
                }
            }

            // transaction start time falls back to the earliest container timestamp
            if (postingEntity.getTransactionStartTime() == null) {
                // The earliest container timestamp is used only when no start time was set on the
                // entity beforehand.
                LogHandler.d("[StatusHandler.sendDataToThr] correct transactionStartTime: " + transactionStartTime);
                postingEntity.setTransactionStartTime(transactionStartTime);
            }

            // accepted containers = bottles + cans
            postingEntity.setNumberOfAcceptedContainers(numberOfAcceptedContainers);
            // containers rejected by the system
            postingEntity.setNumberOfRejectedContainers(numberOfRejectedContainers);
            // The passed list is attached as it is, not copied.
            postingEntity.setContainers(attemptsArray);

            // The transaction goes to ThrTransactionHandler before the audit entry is written.
            ThrTransactionHandler.getInstance().processTransaction(postingEntity);
            // add the audit log entry
            switch (transactionStatus) {
                // Statuses 0 to 3 each write one info-level audit entry; any other value writes
                // none.
                case 0:
                    L88ThrHttpMethods.getInstance().sendAuditLog("info", "The user completes the transaction.", true);
                    break;
                case 1:
                    L88ThrHttpMethods.getInstance().sendAuditLog("info", "The user cancels the transaction.", true);
                    break;
                case 2:
                    L88ThrHttpMethods.getInstance().sendAuditLog("info", "Technically suspend trading", true);
                    break;
                case 3:
                    L88ThrHttpMethods.getInstance().sendAuditLog("info", "Aborted due to suspicion of manipulation.", true);
                    break;
            }
        }
    }

}
