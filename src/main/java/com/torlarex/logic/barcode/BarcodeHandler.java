/*
 * Turns trimmed scanner input into at most one resolved code per transaction, using
 * BarcodeValidator.validateAuto to sort each input. A DM result closes the transaction at once and
 * goes to onResolvedDmCode, and a rejected code goes to onIgnoredInvalidCode. A valid EAN is held
 * as pendingBarcode while a collection window runs on the DelayedScheduler. When that window's
 * runnable fires, it closes the transaction and passes the held code through a duplicate filter to
 * onResolvedBarcode. Later inputs are dropped until reset or clearPendingOnly reopens the
 * transaction; all state sits behind stateLock, and the listener is called outside it.
 */
package com.torlarex.logic.barcode;

import com.torlarex.domain.DelayedScheduler;
import com.torlarex.domain.Logger;
import com.torlarex.domain.barcode.CodeTypePolicy;

public class BarcodeHandler {

    public interface Listener {
        void onResolvedBarcode(String barcode);

        /**
         * Receives the trimmed code. DM codes skip both the collection window and the duplicate
         * filter.
         */
        void onResolvedDmCode(String rawBarcode);

        /**
         * May fire several times in one transaction, because a rejected code does not close it.
         */
        void onIgnoredInvalidCode(String barcode);
    }

    /**
     * How long the first valid EAN is held, so that a longer read arriving after it can replace
     * it.
     */
    private static final long DEFAULT_COLLECTION_WINDOW_MS = 100;
    /**
     * The same EAN resolved again within this many milliseconds of the last resolution is
     * suppressed.
     */
    private static final long DEFAULT_DUPLICATE_WINDOW_MS = 250;

    private final Listener listener;
    private final Logger logger;
    private final DelayedScheduler scheduler;
    private final CodeTypePolicy codeTypePolicy;
    private final Object stateLock = new Object();
    /**
     * The checks under the lock make a late run harmless. A DM code or a clear empties
     * pendingBarcode, and a closed window also makes it return.
     */
    private final Runnable pendingBarcodeRunnable = new Runnable() {
        @Override
        public void run() {
            String barcode;
            synchronized (stateLock) {
                if (isEmpty(pendingBarcode) || collectionWindowClosed) {
                    return;
                }

                barcode = pendingBarcode;
                collectionWindowClosed = true;
                barcodeDecisionStarted = true;
                pendingBarcode = null;
                pendingBarcodeTimestamp = 0;
            }
            logger.d("[BarcodeHandler.runnable] collection window finished, resolve last barcode: " + barcode);

            // Called after the lock is released, because acceptResolvedBarcode takes stateLock
            // itself and then calls the listener.
            handleValidatedBarcode(barcode);
        }
    };

    private long collectionWindowMs = DEFAULT_COLLECTION_WINDOW_MS;

    private long duplicateWindowMs = DEFAULT_DUPLICATE_WINDOW_MS;

    private String pendingBarcode;

    private long pendingBarcodeTimestamp;

    /**
     * Survives clearPendingOnly, so the duplicate filter spans transactions; only reset forgets
     * it.
     */
    private String lastResolvedBarcode;

    private long lastResolvedBarcodeTimestamp;

    /**
     * Set together with collectionWindowClosed wherever a transaction closes. Only reset and
     * clearPendingOnly clear either flag.
     */
    private boolean barcodeDecisionStarted;

    private boolean collectionWindowClosed;

    public BarcodeHandler(Listener listener, DelayedScheduler scheduler, CodeTypePolicy codeTypePolicy, Logger logger) {
        this.listener = listener;
        this.scheduler = scheduler;
        this.codeTypePolicy = codeTypePolicy;
        this.logger = logger;
    }

    /**
     * Read only when a window starts, so a change affects only windows opened afterwards.
     */
    public void setCollectionWindowMs(long collectionWindowMs) {
        this.collectionWindowMs = collectionWindowMs;
    }

    public void setDuplicateWindowMs(long duplicateWindowMs) {
        this.duplicateWindowMs = duplicateWindowMs;
    }

    public void reset() {
        synchronized (stateLock) {
            clearPendingBarcode();
            lastResolvedBarcode = null;
            lastResolvedBarcodeTimestamp = 0;
            barcodeDecisionStarted = false;
            collectionWindowClosed = false;
        }
    }

    public boolean hasPendingBarcode() {
        synchronized (stateLock) {
            return !isEmpty(pendingBarcode);
        }
    }

    /**
     * Reopens the transaction but keeps the last resolved code. Example: EAN A resolves,
     * clearPendingOnly runs, and A scanned again 100 ms later under the 250 ms default is dropped
     * as a duplicate.
     */
    public void clearPendingOnly() {
        synchronized (stateLock) {
            clearPendingBarcode();
            barcodeDecisionStarted = false;
            collectionWindowClosed = false;
        }
    }

    public void onScannerValue(String barcode) {
        // Null and whitespace-only input both become empty and are dropped before validation.
        String cleaned = barcode == null ? "" : barcode.trim();
        if (isEmpty(cleaned)) {
            // trim 后是空字符串则不处理，用户扫了一个空码，属于干扰数据，直接丢弃
            return;
        }
        logger.d("[BarcodeHandler.onScannerValue] scanner input: " + cleaned);

        // Validation runs before the lock is taken, so CodeTypePolicy is queried without holding
        // stateLock.
        BarcodeValidator.ValidationResult result = BarcodeValidator.validateAuto(cleaned, codeTypePolicy);
        boolean acceptedFromInput = false;
        boolean ignoredInputImmediately = false;
        synchronized (stateLock) {
            // barcodeDecisionStarted 是 "本次投递是否已经判定成功"的标志
            // collectionWindowClosed 是 "barcode 是否已录入完成"的标志
            if (barcodeDecisionStarted || collectionWindowClosed) {
                // 本次事务已经 DM 或 EAN 有一个成功了，直接丢弃所有后续码
                logger.d("[BarcodeHandler.onScannerValue] ignore scanner input because collection window is already closed: " + cleaned);
                return;
            }
            if (result.status == BarcodeValidator.ResultStatus.DM_VALID) {// DM码，放入后立即处理
                // Closing here and clearing any buffered EAN means a DM code wins over an EAN read
                // in the same window.
                collectionWindowClosed = true;
                barcodeDecisionStarted = true;
                clearPendingBarcode();
                acceptedFromInput = true;
            } else if (result.status == BarcodeValidator.ResultStatus.VALID) {// EAN码，进入缓冲流程
                bufferBarcode(cleaned);
                return;
            } else {
                ignoredInputImmediately = true;
            }
        }
        // 回调在锁外执行
        if (acceptedFromInput) {
            listener.onResolvedDmCode(cleaned);
        } else if (ignoredInputImmediately) {
            listener.onIgnoredInvalidCode(cleaned);
        }
    }

    private void handleValidatedBarcode(String barcode) {
        logger.d("[BarcodeHandler.handleValidatedBarcode] resolve collected barcode: " + barcode);
        acceptResolvedBarcode(barcode);
    }

    /**
     * The caller must hold stateLock. Only the first code of a window schedules the runnable, so
     * replacements keep the original deadline and never extend the window.
     */
    private void bufferBarcode(String barcode) {
        boolean isStartNewWindow = isEmpty(pendingBarcode);
        // A code of equal length still replaces the pending one. Example: a pending 8-digit code
        // is replaced by an incoming 13-digit code.
        if (!isStartNewWindow && pendingBarcode.length() > barcode.length()) { // 收集窗口内出现更短的码时丢弃，保留较长的码
            logger.d("[BarcodeHandler.bufferBarcode] ignore shorter barcode within collection window. pending=" + pendingBarcode + ", incoming=" + barcode);
            // 本次扫描得到的丢弃，保持当前pending不变
            return;
        }
        pendingBarcode = barcode;
        pendingBarcodeTimestamp = System.currentTimeMillis();
        if (isStartNewWindow) {
            // 最小间隔收集码时长, 超长则认为用户本次想扫描的码确定为当前收集到的
            scheduler.schedule(pendingBarcodeRunnable, collectionWindowMs);
            logger.d("[BarcodeHandler.bufferBarcode] start collection window for " + collectionWindowMs + " ms with barcode: " + barcode);
        } else {
            logger.d("[BarcodeHandler.bufferBarcode] replace buffered barcode within collection window: " + barcode);
        }
    }

    /**
     * The duplicate check and the recording of the code happen in one locked step, so two
     * resolutions of the same code close together cannot both pass.
     */
    private void acceptResolvedBarcode(String barcode) {
        synchronized (stateLock) {
            if (isDuplicateResolvedBarcode(barcode)) {
                logger.d("[BarcodeHandler.acceptResolvedBarcode] duplicate ignored: " + barcode);
                return;
            }
            markResolvedBarcode(barcode);
        }
        listener.onResolvedBarcode(barcode);
    }

    private boolean isDuplicateResolvedBarcode(String barcode) {
        long now = System.currentTimeMillis();
        // Example with a 250 ms window: A resolved at t=1000 and A again at t=1200 gives 200 <
        // 250, so it is a duplicate. At t=1300 it passes, and a different code always passes.
        return barcode.equals(lastResolvedBarcode) && now - lastResolvedBarcodeTimestamp < duplicateWindowMs;
    }

    private void markResolvedBarcode(String barcode) {
        lastResolvedBarcode = barcode;
        lastResolvedBarcodeTimestamp = System.currentTimeMillis();
    }

    /**
     * The caller holds stateLock. If the runnable still runs afterwards, its empty-pending check
     * makes it return.
     */
    private void clearPendingBarcode() {
        scheduler.cancel();
        pendingBarcode = null;
        pendingBarcodeTimestamp = 0;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
