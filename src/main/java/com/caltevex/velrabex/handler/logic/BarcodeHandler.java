/*
 * Turns raw scanner strings into at most one decision per cycle. A DM code resolves at once. A
 * valid barcode opens a collection window timed on the main looper, and within that window a
 * longer code replaces a shorter one. When the window ends, the buffered code is passed on unless
 * it repeats the last resolved code within the duplicate window. After a decision, all input is
 * ignored until reset or clearPendingOnly; stateLock guards the shared fields, and listener
 * callbacks run outside the lock.
 */
package com.caltevex.velrabex.handler.logic;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltevex.velrabex.handler.logic.dimension.BarcodeValidator;

public class BarcodeHandler {
    private static final long DEFAULT_COLLECTION_WINDOW_MS = 100;
    private static final long DEFAULT_DUPLICATE_WINDOW_MS = 250;

    private final Handler handler;
    private final Listener listener;
    private long collectionWindowMs = DEFAULT_COLLECTION_WINDOW_MS;
    private long duplicateWindowMs = DEFAULT_DUPLICATE_WINDOW_MS;
    /**
     * The runnable runs on the main looper, and this lock is what coordinates it with
     * onScannerValue calls.
     */
    private final Object stateLock = new Object();

    private String pendingBarcode;
    private long pendingBarcodeTimestamp;
    private String lastResolvedBarcode;
    private long lastResolvedBarcodeTimestamp;
    private boolean barcodeDecisionStarted;
    private boolean collectionWindowClosed;

    private final Runnable pendingBarcodeRunnable = new Runnable() {
        @Override
        public void run() {
            String barcodeToResolve;
            synchronized (stateLock) {
                // Does nothing if the buffer was cleared or the window was already closed by a DM
                // code or an earlier run.
                if (TextUtils.isEmpty(pendingBarcode) || collectionWindowClosed) {
                    return;
                }
                barcodeToResolve = pendingBarcode;
                collectionWindowClosed = true;
                barcodeDecisionStarted = true;
                pendingBarcode = null;
                pendingBarcodeTimestamp = 0L;
            }
            LogHandler.d("[BarcodeHandler.runnable] collection window finished, resolve last barcode: " + barcodeToResolve);
            // Called after leaving the lock, so the listener runs without holding stateLock.
            handleValidatedBarcode(barcodeToResolve);
        }
    };

    public BarcodeHandler(Listener listener) {
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
    }

    public void setCollectionWindowMs(long collectionWindowMs) {
        this.collectionWindowMs = collectionWindowMs;
    }

    public void setDuplicateWindowMs(long duplicateWindowMs) {
        this.duplicateWindowMs = duplicateWindowMs;
    }

    /**
     * Unlike clearPendingOnly, also forgets the last resolved code, so an immediate repeat is
     * accepted again.
     */
    public void reset() {
        synchronized (stateLock) {
            clearPendingBarcode();
            lastResolvedBarcode = null;
            lastResolvedBarcodeTimestamp = 0L;
            barcodeDecisionStarted = false;
            collectionWindowClosed = false;
        }
    }

    public boolean hasPendingBarcode() {
        synchronized (stateLock) {
            return !TextUtils.isEmpty(pendingBarcode);
        }
    }

    /**
     * Reopens the window but keeps lastResolvedBarcode, so the same code resolved again within
     * duplicateWindowMs is still dropped.
     */
    public void clearPendingOnly() {
        synchronized (stateLock) {
            clearPendingBarcode();
            barcodeDecisionStarted = false;
            collectionWindowClosed = false;
        }
    }

    public void onScannerValue(String rawValue) {
        // Null or whitespace-only input is dropped, and validation sees the trimmed value.
        String code = rawValue == null ? "" : rawValue.trim();
        if (TextUtils.isEmpty(code)) {
            return;
        }

        LogHandler.d("[BarcodeHandler.onScannerValue] scanner input: " + code);
        BarcodeValidator.ValidationResult result = BarcodeValidator.validateAuto(code);
        boolean resolvedDmCode = false;
        boolean ignoredInvalidCode = false;
        synchronized (stateLock) {
            // After a decision, every input is dropped until reset or clearPendingOnly.
            if (barcodeDecisionStarted || collectionWindowClosed) {
                LogHandler.d("[BarcodeHandler.onScannerValue] ignore scanner input because collection window is already closed: " + code);
                return;
            }
            // A DM code ends the cycle at once: it cancels the timer, discards any buffered
            // barcode and skips the duplicate check.
            if (result.status == BarcodeValidator.ResultStatus.DM_VALID) {
                collectionWindowClosed = true;
                barcodeDecisionStarted = true;
                clearPendingBarcode();
                resolvedDmCode = true;
            } else if (result.status == BarcodeValidator.ResultStatus.VALID) {
                bufferBarcode(code);
                return;
            } else {
                ignoredInvalidCode = true;
            }
        }

        // The flags carry the outcome out of the synchronized block, so callbacks run after the
        // lock is released.
        if (resolvedDmCode) {
            listener.onResolvedDmCode(code);
            return;
        }

        if (ignoredInvalidCode) {
            listener.onIgnoredInvalidCode(code);
        }
    }

    private void handleValidatedBarcode(String barcode) {
        LogHandler.d("[BarcodeHandler.handleValidatedBarcode] resolve collected barcode: " + barcode);
        acceptResolvedBarcode(barcode);
    }

    private void bufferBarcode(String code) {
        // For example, pending "12345678" ignores an incoming "1234" but is replaced by one of
        // equal or greater length.
        boolean isFirst = TextUtils.isEmpty(pendingBarcode);
        if (!isFirst && pendingBarcode.length() > code.length()) {
            LogHandler.d("[BarcodeHandler.bufferBarcode] ignore shorter barcode within collection window. pending=" + pendingBarcode + ", incoming=" + code);
            return;
        }

        pendingBarcode = code;
        pendingBarcodeTimestamp = System.currentTimeMillis();
        // Only the first code starts the timer, so the window runs from the first barcode and
        // replacements do not extend it.
        if (isFirst) {
            handler.removeCallbacks(pendingBarcodeRunnable);
            handler.postDelayed(pendingBarcodeRunnable, collectionWindowMs);
            LogHandler.d("[BarcodeHandler.bufferBarcode] start collection window for " + collectionWindowMs + " ms with barcode: " + code);
            return;
        }
        LogHandler.d("[BarcodeHandler.bufferBarcode] replace buffered barcode within collection window: " + code);
    }

    private void acceptResolvedBarcode(String barcode) {
        synchronized (stateLock) {
            if (isDuplicateResolvedBarcode(barcode)) {
                LogHandler.d("[BarcodeHandler.acceptResolvedBarcode] duplicate ignored: " + barcode);
                return;
            }
            markResolvedBarcode(barcode);
        }
        listener.onResolvedBarcode(barcode);
    }

    private boolean isDuplicateResolvedBarcode(String barcode) {
        long now = System.currentTimeMillis();
        // With the default 250 ms, the same code resolved 180 ms ago is dropped, while one
        // resolved 300 ms ago is accepted.
        return barcode.equals(lastResolvedBarcode) && now - lastResolvedBarcodeTimestamp < duplicateWindowMs;
    }

    private void markResolvedBarcode(String barcode) {
        lastResolvedBarcode = barcode;
        lastResolvedBarcodeTimestamp = System.currentTimeMillis();
    }

    private void clearPendingBarcode() {
        // Cancels the timer too, so a cleared buffer never resolves later.
        handler.removeCallbacks(pendingBarcodeRunnable);
        pendingBarcode = null;
        pendingBarcodeTimestamp = 0L;
    }

    public interface Listener {
        void onResolvedBarcode(String barcode);

        void onResolvedDmCode(String code);

        void onIgnoredInvalidCode(String code);
    }
}
