package com.caltevex.velrabex.utils.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.caltevex.velrabex.handler.logic.LogHandler;

import eu.velrabex.base.logging.RvmLogger;

import java.util.List;
import java.util.concurrent.Future;

import caltevex.velrabex.base.entity.AIBottlePrintEntity;

/**
 * Owns the one open printer connection, held in sdk. It runs every SDK call on a single worker
 * thread and returns negative codes for its own failures.
 */
public class PrinterManager {


    private static PrinterManager printerManager;
    public Context myContext;
    private volatile JaldaZaV2Adapter sdk;
    private static final int SDK_OK = 1000;

    // All printer SDK entry points are routed onto this one thread, keeping
    // open/status/print/close on the same thread and off the UI thread.
    private final java.util.concurrent.ExecutorService printerExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "printer-sdk");
                thread.setDaemon(true);
                // The executor has one thread, so the thread recorded here is the one running
                // every submitted job.
                printerWorkerThread = thread;
                return thread;
            });

    // When the printer stops answering (out of paper, jammed) its call may
    // block. We cannot interrupt it, but we can stop piling more work behind
    // it: while this is set, callPrinter() fails fast instead of queueing.
    private final java.util.concurrent.atomic.AtomicBoolean printerStuck =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    // Last status poll result, cached for peekPrinterStatus().
    private static final long STATUS_MAX_AGE_MS = 30_000L;
    private volatile int polledStatusCode = STATUS_NOT_POLLED;
    private volatile long polledStatusAtMillis = 0L;

    /**
     * Default time a printer call may block the caller before the printer is
     * treated as stuck.
     */
    public static final long PRINTER_CALL_TIMEOUT_MS = 8000L;

    /**
     * Caller is on the UI thread; the call is refused instead of blocking it.
     * Distinct from real printer errors.
     */
    public static final int MAIN_THREAD_REFUSED = -105;

    /**
     * The status query did not answer in time or failed. Use
     * {@link #isPrinterStuck()} to tell whether the printer stopped answering.
     */
    public static final int STATUS_TIMEOUT = -103;

    /**
     * No status poll has been made within {@code STATUS_MAX_AGE_MS}.
     */
    public static final int STATUS_NOT_POLLED = -106;

    /** The print call timed out or failed. */
    public static final int PRINT_TIMEOUT = -102;

    /** The printer is not open or could not be opened. */
    public static final int PRINTER_NOT_OPEN = -104;

    /**
     * The voucher could not be rendered for printing. Has nothing to do
     * with whether the printer is up.
     */
    public static final int PRINT_RENDER_FAILED = -101;

    private static final float MM_PER_FEED_LINE = 3.0f;

    private static final int SDK_PORT_TIMEOUT_MS = 3000;
    
    /**
     * Printer family passed to the SDK's Init().
     */
    private static final String PRINTER_FAMILY = "TKIOSK";

    /**
     * Worker thread handle, captured by the executor's thread factory. Gives
     * {@link #callPrinter} a cheap "are we already on the worker?" check so
     * nested calls run directly.
     */
    private volatile Thread printerWorkerThread;

    /**
     * The call that timed out and may still occupy the worker. Every queued
     * call would wait behind it; this future is also how we notice that it
     * finally returned and the worker is free again.
     */
    private volatile Future<Integer> abandonedCall;

    public static PrinterManager getInstance() {
        if (printerManager == null) {
            printerManager = new PrinterManager();
        }
        return printerManager;
    }

    /**
     * Stores the context used to open the printer.
     *
     * @param context android context
     */
    public void init(Context context) {

        this.myContext = context;
    }

    /**
     * Route a printer job to the SDK worker. The UI thread is refused outright
     * so a hung printer can never freeze the screen.
     *
     * @param busyWhat what to say in the log, e.g. "status query"
     */
    private int callPrinter(String busyWhat, int errorValue, java.util.concurrent.Callable<Integer> work) {
        return callPrinter(busyWhat, errorValue, PRINTER_CALL_TIMEOUT_MS, work);
    }

    /**
     * {@link #callPrinter(String, int, java.util.concurrent.Callable)} with an
     * explicit deadline.
     */
    int callPrinter(String busyWhat, int errorValue, long timeoutMs,
                    java.util.concurrent.Callable<Integer> work) {
        // A call made from the worker itself runs inline. Submitting it would make the only worker
        // thread wait on a job queued behind itself, which would deadlock until the timeout.
        if (Thread.currentThread() == printerWorkerThread) {
            try {
                return work.call();
            } catch (Exception ex) {
                RvmLogger.e("[PrinterManager.callPrinter] " + busyWhat + " failed: "
                        + ex.getMessage(), ex);
                return errorValue;
            }
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            LogHandler.warn("[PrinterManager.callPrinter] refusing " + busyWhat
                    + " on the UI thread — call it from a background thread");
            return MAIN_THREAD_REFUSED;
        }

        // The stuck flag clears only once the abandoned future has completed. Until then every
        // call returns errorValue at once.
        if (printerStuck.get()) {
            Future<Integer> pending = abandonedCall;
            if (pending != null && !pending.isDone()) {
                LogHandler.warn("[PrinterManager.callPrinter] skipping " + busyWhat
                        + " — an earlier call is still stuck inside the printer SDK");
                return errorValue;
            }
            // The old call finally returned, so the worker thread is free again.
            LogHandler.info("[PrinterManager.callPrinter] the stuck call returned — retrying " + busyWhat);
            printerStuck.set(false);
            abandonedCall = null;
        }

        Future<Integer> future;
        try {
            future = printerExecutor.submit(work);
        } catch (Exception ex) {
            RvmLogger.e("[PrinterManager.callPrinter] could not submit " + busyWhat
                    + ": " + ex.getMessage(), ex);
            return errorValue;
        }

        try {
            Integer result = future.get(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
            // A call that answered proves the worker is free, so the stuck flag is cleared.
            printerStuck.set(false);
            // A null result is reported as errorValue.
            return result != null ? result : errorValue;
        } catch (java.util.concurrent.TimeoutException endedOut) {
            // The future is not cancelled, so the worker may still be busy with it. Later calls
            // check it through abandonedCall.
            printerStuck.set(true);
            abandonedCall = future;
            LogHandler.warn("[PrinterManager.callPrinter] " + busyWhat
                    + " did not answer within " + timeoutMs
                    + "ms — treating the printer as out of paper or jammed");
            return errorValue;
        } catch (Exception ex) {
            RvmLogger.e("[PrinterManager.callPrinter] " + busyWhat + " failed: "
                    + ex.getMessage(), ex);
            return errorValue;
        }
    }

    /**
     * Whether a printer call timed out and has not returned yet, which is
     * taken to mean the printer is out of paper or jammed. Cleared only when
     * the stuck call returns, checked lazily by {@link #callPrinter}, or when a
     * later call succeeds.
     */
    public boolean isPrinterStuck() {
        return printerStuck.get();
    }

    /**
     * Open the printer. Does the SDK init/open on the printer worker thread,
     * off the caller; the caller must not be the UI thread.
     *
     * @param printerConnType connection type, e.g. "NET", "COM", "BT", or anything else for USB
     * @param portName        port parameter for the selected connection type
     * @return 0 on success, an error code otherwise
     */
    public int OpenPrinter(String printerConnType, String portName) {
        return callPrinter("open printer", PRINTER_NOT_OPEN, () -> openInternal(printerConnType, portName));
    }

    private int openInternal(String printerConnType, String portName) {
        Context ctx = this.myContext;
        if (ctx == null) {
            LogHandler.warn("[PrinterManager.openInternal] no context — init() has not run");
            return PRINTER_NOT_OPEN;
        }

        // Never hold two live connections during reopen/recovery.
        closeInternal();

        String step = "SDK init";
        JaldaZaV2Adapter opened = null;
        try {
            opened = new JaldaZaV2Adapter(ctx, PRINTER_FAMILY);
            if (!opened.isInitialized()) {
                LogHandler.warn("[PrinterManager.openInternal] SDK init returned an invalid handle, printerFamily=" + PRINTER_FAMILY);
                return PRINTER_NOT_OPEN;
            }

            int code;
            // The type checks are substring tests run in order: a value containing both "NET" and
            // "COM" opens the network port. Any other value, including null, selects USB.
            if (printerConnType != null && printerConnType.contains("NET")) {
                step = "open NET port";
                // The network port is always 9100.
                code = opened.openNetPort(portName, 9100);
            } else if (printerConnType != null && printerConnType.contains("COM")) {
                // Serial parameters are "name|baudRate".
                String[] parts = portName == null ? new String[0] : portName.split("\\|");
                if (parts.length < 2) {
                    LogHandler.warn("[PrinterManager.openInternal] bad serial parameters: " + portName);
                    return PRINTER_NOT_OPEN;
                }
                step = "open COM port";
                // A non-numeric baud rate throws here. The catch below turns it into
                // PRINTER_NOT_OPEN.
                code = opened.openComPort(parts[0], Integer.parseInt(parts[1]));
            } else if (printerConnType != null && printerConnType.contains("BT")) {
                step = "open BT port";
                code = opened.openBluetoothPort(portName);
            } else {
                int deviceId = JaldaZaV2Adapter.resolveUsbDeviceId(ctx, portName);
                // This also catches ADAPTER_ERROR, which is negative.
                if (deviceId < 0) {
                    LogHandler.warn("[PrinterManager.openInternal] no USB printer found");
                    return PRINTER_NOT_OPEN;
                }
                step = "open USB port (deviceId=" + deviceId + ")";
                code = opened.openUsbApiPort(deviceId);
            }

            if (code != JaldaZaV2Adapter.SDK_SUCCESS) {
                LogHandler.warn("[PrinterManager.openInternal] " + step + " failed, SDK returned " + code);
                safeClose(opened);
                // The raw SDK code is returned, so callers can see either this or
                // PRINTER_NOT_OPEN.
                return code;
            }

            // The adapter is published before the setup calls. If any of them throws, the catch
            // resets sdk to null.
            sdk = opened;

            // 203 x 203 motion units; the result is not checked.
            opened.setMotionUnit(203, 203);
            // Bound every SDK call's wait on the printer.
            int timeoutCode = opened.setPortTimeout(SDK_PORT_TIMEOUT_MS);
            LogHandler.info("[PrinterManager.openInternal] " + step + " ok, port timeout "
                    + SDK_PORT_TIMEOUT_MS + "ms -> " + timeoutCode
                    + ", firmware=" + opened.getFirmwareVersion());
            // Success here is 0, unlike the 1000 that print and status paths compare against.
            return 0;
        } catch (Throwable unexpected) {
            RvmLogger.e("[PrinterManager.openInternal] " + step + " threw: "
                    + unexpected.getMessage(), unexpected);
            safeClose(opened);
            sdk = null;
            return PRINTER_NOT_OPEN;
        }
    }

    /**
     * Close the printer. Runs on the printer worker; the caller must be off the
     * UI thread. The handle is detached before the SDK close call.
     *
     * @return 0 on success, an error code otherwise
     */
    public int ClosePrinter() {
        return callPrinter("close printer", PRINTER_NOT_OPEN, this::closeInternal);
    }

    private int closeInternal() {
        // The field is detached before closing, so a later read never picks up a handle that is
        // being closed.
        JaldaZaV2Adapter closing = sdk;
        sdk = null;
        if (closing == null) {
            return 0;
        }
        return safeClose(closing);
    }

    private int safeClose(JaldaZaV2Adapter closing) {
        if (closing == null) {
            return 0;
        }
        try {
            return closing.closePort();
        } catch (Throwable unexpected) {
            // A failing close must never escape into the caller.
            RvmLogger.e("[PrinterManager.safeClose] close failed: "
                    + unexpected.getMessage(), unexpected);
            return PRINTER_NOT_OPEN;
        }
    }

    /**
     * Ask the printer whether it has paper / is ready, and cache the answer.
     * The call runs on the printer worker and blocks until the printer answers
     * or the call times out - so it must be called off the UI thread.
     *
     * @return a status code (see {@link #getPrintStatusDesc(int)}), or
     *         STATUS_TIMEOUT if the printer did not answer in time.
     */
    public int getPrinterStatus() {
        int code = callPrinter("status query", STATUS_TIMEOUT, this::readPrinterStatus);
        // A UI-thread refusal is not a printer verdict, so it is not cached.
        if (code != MAIN_THREAD_REFUSED) {
            // Timeouts and PRINTER_NOT_OPEN are cached as well, so peekPrinterStatus reports them
            // too.
            polledStatusCode = code;
            polledStatusAtMillis = System.currentTimeMillis();
        }
        return code;
    }

    /**
     * The printer status from the last poll, without touching the printer.
     * Returns STATUS_NOT_POLLED if no poll is younger than STATUS_MAX_AGE_MS.
     */
    public int peekPrinterStatus() {
        // A time of 0 means no poll has happened yet.
        boolean fresh = polledStatusAtMillis != 0L
                && System.currentTimeMillis() - polledStatusAtMillis <= STATUS_MAX_AGE_MS;
        return fresh ? polledStatusCode : STATUS_NOT_POLLED;
    }

    private int readPrinterStatus() {
        JaldaZaV2Adapter opened = sdk;
        if (opened == null) {
            return PRINTER_NOT_OPEN;
        }

        byte[] status = new byte[100];
        int code = opened.autoQueryStatus(status);
        if (code != SDK_OK) {
            LogHandler.warn("[PrinterManager.readPrinterStatus] query failed, SDK returned " + code);
            return code;
        }

        // Decode the ESC/POS status bits; later checks take precedence.
        StringBuilder message = new StringBuilder();
        code = 0;
        // For example, status[2] = 0x0F matches both Paper Near End and Paper End, and the result
        // is 202.
        if ((status[2] & 0x03) == 0x03) {
            message.append("Paper Near End ");
            code = 200;
        }
        if ((status[2] & 0x20) == 0x20) {
            message.append("Print Not Completed ");
            code = 204;
        }
        if ((status[2] & 0x0c) == 0x0c) {
            message.append("Paper End ");
            code = 202;
        }
        if ((status[0] & 0x20) == 0x20) {
            message.append("Cover Open ");
            code = 201;
        }
        if ((status[0] & 0x08) == 0x08) {
            message.append("Offline ");
            code = 203;
        }
        LogHandler.info("[PrinterManager.readPrinterStatus] status " + code
                + (message.length() == 0 ? " (normal)" : " (" + message.toString().trim() + ")"));
        return code;
    }

    public static String getPrintStatusDesc(int status){

        switch (status) {
            case STATUS_TIMEOUT:
                return "Printer not responding (out of paper or jammed)";
            case PRINTER_NOT_OPEN:
                return "Printer not connected";
            case STATUS_NOT_POLLED:
                return "Printer status not polled yet";
            case 0:
                return "Printer Normal";
            case 200:
                return "Paper Near End";
            case 201:
                return "Cover Open";
            case 202:
                return "Paper End";
            case 203:
                return "Offline";
            case 204:
                return "Print Not Completed";
            case 205:
                return "Cutter Error";
            default:
                return "Unknown Error";
        }

    }

    public static String getPrintStatusDescZH(int status){

        switch (status) {
            case STATUS_TIMEOUT:
                return "打印机无响应（缺纸或卡纸）";
            case PRINTER_NOT_OPEN:
                return "打印机未连接";
            case STATUS_NOT_POLLED:
                return "Printer status not polled yet";
            case 0:
                return "Printer is working properly";
            case 200:
                return "The paper is running out.";
            case 201:
                return "Cover open";
            case 202:
                return "The paper is all used up.";
            case 203:
                return "Offline";
            case 204:
                return "Print not completed";
            case 205:
                return "Paper cutter error";
            default:
                return "Unknown error";
        }

    }


    /**
     * Renders and prints a recycling voucher / ticket, then cuts the paper.
     */
    public int Sample_PrintImage(Context context,AIBottlePrintEntity entity) {


        LogHandler.info("[PrinterManager] START print voucher");
        Bitmap bitmap ;
        try {

            bitmap = TicketUtils.generateKDMedicalTicket(context , entity);

        } catch (Exception ex) {

            RvmLogger.e("[PrinterManager] error printing image:" + ex.getMessage(), ex);
            // The slip never rendered, so do not cut: that would only issue a
            // blank strip.
            LogHandler.warn("[PrinterManager.Sample_PrintImage] ticket"
                    + " rendering failed — skipping the cut, no blank slip is issued");
            return PRINT_RENDER_FAILED;
        }

        // The bitmap is rendered on the calling thread. Only the SDK work runs on the worker.
        int statusCode = callPrinter("print voucher", PRINT_TIMEOUT, () -> {
            JaldaZaV2Adapter opened = sdk;
            if (opened == null) {
                return PRINTER_NOT_OPEN;
            }

            int printCode = opened.imageStandardModeRasterPrint(bitmap, 640, 0);
            // The adapter maps SDK success to 1000, which is SDK_OK here.
            if (printCode != SDK_OK) {
                LogHandler.warn("[PrinterManager.Sample_PrintImage] the printer rejected the image: "
                        + printCode + " — not cutting");
                return printCode;
            }

            // The cut result is returned, and the feed result is not checked. With mmAfterCut = 0
            // no feed happens.
            int code = opened.systemCutPaper(66, 0);
            feedPaperAfterCut(opened, 0);
            return code;
        });

        LogHandler.info("[PrinterManager] END print voucher result: " + statusCode);
        return statusCode;
    }

    public int printSimpleTextLines(List<String> lines) {
        Bitmap bitmap;
        try {
            bitmap = TicketUtils.generateSimpleLines(lines);
        } catch (Exception ex) {
            RvmLogger.e("[PrinterManager.printSimpleTextLines] rendering failed: "
                    + ex.getMessage(), ex);
            return PRINT_RENDER_FAILED;
        }
        return callPrinter("print text lines", PRINT_TIMEOUT, () -> {
            JaldaZaV2Adapter opened = sdk;
            if (opened == null) {
                return PRINTER_NOT_OPEN;
            }
            int printCode = opened.imageStandardModeRasterPrint(bitmap, 640, 0);
            if (printCode != SDK_OK) {
                return printCode;
            }
            return opened.systemCutPaper(66, 0);
        });
    }


    /** Prints an image rendered elsewhere (the Singapore app's vouchers), then cuts the paper. */
    public int printImage(Bitmap bitmap) {
        return callPrinter("print image", PRINT_TIMEOUT, () -> {
            JaldaZaV2Adapter opened = sdk;
            if (opened == null) {
                return PRINTER_NOT_OPEN;
            }
            int printCode = opened.imageStandardModeRasterPrint(bitmap, 640, 0);
            return printCode != SDK_OK ? printCode : opened.systemCutPaper(66, 0);
        });
    }

    /**
     * Feeds roughly {@code mmAfterCut} millimetres of paper after the cut,
     * counting MM_PER_FEED_LINE millimetres per feed line. Does nothing for
     * non-positive values.
     */
    private void feedPaperAfterCut(JaldaZaV2Adapter opened, int mmAfterCut) {
        if (mmAfterCut <= 0 || opened == null) {
            return;
        }

        try {
            // For example, 10 mm is 3.33 lines and rounds to 3. A positive request below 1.5 mm
            // rounds to 0 and is raised to 1.
            int feedLines = Math.max(1, Math.round(mmAfterCut / MM_PER_FEED_LINE));
            opened.systemFeedLine(feedLines);
            LogHandler.info("[PrinterManager.feedPaperAfterCut] requested "
                    + mmAfterCut + "mm -> " + feedLines + " feed lines (~"
                    + Math.round(feedLines * MM_PER_FEED_LINE) + "mm)");
        } catch (Exception ex) {
            RvmLogger.e("[PrinterManager.feedPaperAfterCut] failed: "
                    + ex.getMessage(), ex);
        }
    }

}
