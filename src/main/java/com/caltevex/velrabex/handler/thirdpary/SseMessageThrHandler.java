/*
 * Receives server-sent events addressed to this machine and turns each one into an action on the
 * device: EventBus posts, static flags on ThrMachineInfo, motor, firmware and terminal calls,
 * on-screen dialogs or printing. initSseClient opens the stream, and every event passes through
 * handleEvent, which picks a handler by event name; COMMAND payloads go on to handleCommand's
 * switch. Printing takes two routes: SIMPLEPRINTOUT prints at once, while dialog printouts wait
 * for the guest to confirm. A dialog printout that finds the printer not ready is parked in a
 * bounded queue. A single daemon timer offers the queued printouts again in order, and that queue
 * and the timer handle are shared under one lock. One instance is shared through getInstance.
 */
package com.caltevex.velrabex.handler.thirdpary;

import static caltevex.velrabex.base.common.Constants.DEVICE_CODE;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.caltevex.paymentterminal.PaymentTerminalFactory;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.BackendRequestThrHandler;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.L88MotorHandler;
import com.caltevex.velrabex.handler.SystemFuncHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.http.out.L88ThrHttpMethods;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.caltevex.velrabex.utils.MachineFlagStore;
import com.caltevex.velrabex.utils.printer.PrinterManager;

import eu.velrabex.base.logging.RvmLogger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.EventType.BasicEvent;
import caltevex.velrabex.base.common.EventType.RVMEvent;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import caltevex.velrabex.base.strategy.DevContext;
import caltevex.velrabex.base.utils.FileUtil;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.greenrobot.eventbus.EventBus;

public class SseMessageThrHandler {

    private ReconnectingSseClient sseClient;

    /**
     * Main-thread handler; sendPrintError uses it to post the failure event 500 ms later on the UI
     * looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Printouts waiting for the printer, oldest first. At most
     * {@link #MAX_PENDING_PRINTOUTS} are kept; a timer offers them again every
     * {@link #PENDING_POLL_SECONDS} seconds, one at a time.
     */
    private static final int MAX_PENDING_PRINTOUTS = 5;
    private static final long PENDING_POLL_SECONDS = 15;
    /**
     * Also serves as the lock for itself and for pendingWatch, because the producer (dialog
     * outcomes) and the timer thread both touch them.
     */
    private final Deque<List<String>> pendingPrintouts = new ArrayDeque<>();
    /**
     * Single daemon thread, so queued printouts are offered one at a time and the timer never
     * keeps the process alive.
     */
    private final ScheduledExecutorService pendingExecutor =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "printout-pending");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Handle of the running re-offer timer; null or done means no timer is running and the next
     * queued printout starts one.
     */
    private ScheduledFuture<?> pendingWatch;

    public SseMessageThrHandler() {
    }

    /**
     * Builds the per-device stream URL from the third-party server domain and DEVICE_CODE, then
     * connects; the token is passed as a supplier so the client fetches it through
     * L88ThrHttpMethods when it asks rather than once here.
     */
    public void initSseClient() {
        String serverUrl = L88ThrHttpMethods.getInstance().getThirdPartyApiServer().getServerDomain();
        String url = serverUrl + "/recycling/rvm/messages/" + DEVICE_CODE + "/stream";

        LogHandler.d("[SSE] initSseClient: " + url);

        sseClient = new ReconnectingSseClient(
                url,
                () -> L88ThrHttpMethods.getInstance().getThrServiceRequestToken(),
                new ReconnectingSseClient.SseListener() {

                    @Override
                    public void onOpen() {
                        LogHandler.i("[SSE] - Connected to stream for machine " + DEVICE_CODE);
                    }

                    @Override
                    public void onReconnecting(long delayMillis) {
                    }

                    @Override
                    public void onEvent(String event, String data) {
                        LogHandler.d("[SSE] event=" + event + " data=" + data);

                        // Every received event, whatever its name, is dispatched through the same
                        // public entry point that callers can also use directly.
                        handleEvent(event, data);
                    }

                    @Override
                    public void onError(Throwable error) {
                        LogHandler.e("[SSE] SSE error: " + error);
                    }

                    @Override
                    public void onClosed() {
                        LogHandler.i("[SSE] SSE connection closed");
                    }
                });

        sseClient.connect();
    }

    /**
     * The payload may arrive as an object or as a JSON string holding an object, so it is
     * unwrapped first; only msg_type "update_deviceStatus" posts LOCK_MACHINE, carrying the inner
     * "data" string unchanged.
     */
    private void handleUpdateDeviceStatus(String data) {
        JsonObject json = parsePossiblyDoubleEscapedJson(data);
        LogHandler.d("[SSE] handleUpdateDeviceStatus: " + json);

        String jsonString = json.get("data").getAsString();
        String msgType = json.get("msg_type").getAsString();

        if (msgType.equals("update_deviceStatus")) {
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.LOCK_MACHINE, jsonString));
        }
    }

    /**
     * Payload-level entry for SIMPLEPRINTOUT: Gson maps the JSON to SimplePrintoutDto, and its
     * printLines go to the list overload, which prints with no dialog.
     */
    private void handleSimplePrintout(String data) {
        LogHandler.d("[SSE] handleSimplePrintout");

        Gson gson = new Gson();
        SimplePrintoutDto dto = gson.fromJson(data, SimplePrintoutDto.class);

        handleSimplePrintout(dto.getPrintLines());
    }

    /**
     * Show a printout request as an on-screen dialog and print only after the guest
     * confirms, unlike SIMPLEPRINTOUT, which prints immediately.
     *
     * @param data JSON {serialNumber, printLines, timestamp} — same shape as the
     *             SIMPLEPRINTOUT SSE event.
     */
    private void handlePrintoutDialog(String data) {
        LogHandler.d("[SSE] handlePrintoutDialog");

        SimplePrintoutDto dto = new Gson().fromJson(data, SimplePrintoutDto.class);
        if (dto == null) {
            // An unreadable payload is dropped.
            LogHandler.w("[SSE] handlePrintoutDialog: unreadable payload — ignored: " + data);
            return;
        }
        handlePrintoutDialog(dto.getPrintLines(), null);
    }

    /**
     * Show a text handout as an on-screen dialog and print only after the guest
     * confirms. The printer state is checked before the dialog appears and again
     * before printing.
     */
    public void handlePrintoutDialog(List<String> lines, PrintoutDialog.OnPrintDecision onDecision) {
        // A null list becomes empty so the queue, the dialog and the line-count logs always have a
        // list to work with.
        final List<String> printLines = lines != null ? lines : new ArrayList<String>();

        // Printer not usable: no dialog, the printout is kept until the printer
        // is back (see offerPendingPrintout()).
        final int printer = PrinterManager.getInstance().getPrinterStatus();
        if (!PrintoutDialog.canPrint(printer)) {
            LogHandler.i("[SseMessageThrHandler.handlePrintoutDialog] printer not ready ("
                    + PrinterManager.getPrintStatusDesc(printer)
                    + ") — the printout waits for it");
            keepUntilThePrinterIsBack(printLines);
            if (onDecision != null) {
                onDecision.onDecision(PrintoutDialog.Outcome.PRINTER_UNAVAILABLE);
            }
            return;
        }

        // Runs only when the guest confirms in the dialog; printTextLinesResult re-reads the
        // printer status itself, so a printer that failed after the dialog opened still yields a
        // non-zero code here.
        PrintoutDialog.PrintRequest request = () -> {
            int result = printTextLinesResult(printLines);
            if (result != 0) {
                // A confirmed printout that failed is reported to the audit log.
                String first = printLines.isEmpty() ? "" : printLines.get(0);
                String message = "Confirmed printout was not printed: " + DEVICE_CODE
                        + " printer=" + result + " ("
                        + PrinterManager.getPrintStatusDesc(result)
                        + ") lines=" + printLines.size()
                        + " first=\"" + first + "\"";
                LogHandler.w("[SseMessageThrHandler.handlePrintoutDialog] " + message);
                L88ThrHttpMethods.getInstance().sendAuditLog("warn", message, true);
            }
            return result;
        };

        // The status supplier lets the dialog re-check the printer itself; the outcome callback
        // re-queues on PRINTER_UNAVAILABLE and then forwards every outcome to the caller, so the
        // caller hears exactly once per call.
        ThrCustomDialog.getInstance().showPrintoutDialog(
                printLines,
                request,
                () -> PrinterManager.getInstance().getPrinterStatus(),
                outcome -> {
                    LogHandler.i("[SseMessageThrHandler.handlePrintoutDialog] "
                            + outcome + " — " + printLines.size() + " lines");
                    if (outcome == PrintoutDialog.Outcome.PRINTER_UNAVAILABLE) {
                        keepUntilThePrinterIsBack(printLines);
                    }
                    if (onDecision != null) {
                        onDecision.onDecision(outcome);
                    }
                });
    }

    /**
     * Keep a printout until the printer is back and start the timer that offers it
     * again. Past {@link #MAX_PENDING_PRINTOUTS} the oldest is dropped (and
     * reported) rather than queued forever.
     */
    private void keepUntilThePrinterIsBack(List<String> printLines) {
        synchronized (pendingPrintouts) {
            // A loop rather than a single poll so the queue ends strictly below the limit before
            // adding: with 5 waiting, the oldest is dropped and audited, and the new one makes 5
            // again.
            while (pendingPrintouts.size() >= MAX_PENDING_PRINTOUTS) {
                List<String> dropped = pendingPrintouts.pollFirst();
                String message = "Pending printout dropped, too many waiting for the printer: "
                        + DEVICE_CODE + " lines=" + (dropped == null ? 0 : dropped.size());
                LogHandler.w("[SseMessageThrHandler.keepUntilThePrinterIsBack] " + message);
                L88ThrHttpMethods.getInstance().sendAuditLog("warn", message, true);
            }
            pendingPrintouts.addLast(printLines);
            LogHandler.i("[SseMessageThrHandler.keepUntilThePrinterIsBack] kept "
                    + printLines.size() + " lines until the printer is back ("
                    + pendingPrintouts.size() + " waiting)");
            // Only one timer at a time; scheduleWithFixedDelay waits PENDING_POLL_SECONDS before
            // the first offer and again after each run finishes.
            if (pendingWatch == null || pendingWatch.isDone()) {
                pendingWatch = pendingExecutor.scheduleWithFixedDelay(
                        this::offerPendingPrintout,
                        PENDING_POLL_SECONDS, PENDING_POLL_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * The timer task. Stops itself when nothing is waiting; does nothing while a
     * printout dialog is showing or the printer is not ready; otherwise offers the
     * oldest waiting printout again.
     */
    private void offerPendingPrintout() {
        // The empty check and self-cancel sit under the lock so a printout queued at the same
        // moment either sees this timer still set or starts a fresh one.
        synchronized (pendingPrintouts) {
            if (pendingPrintouts.isEmpty()) {
                if (pendingWatch != null) {
                    pendingWatch.cancel(false);
                    pendingWatch = null;
                }
                return;
            }
        }
        // The lock is released before the dialog and printer checks, so those calls never hold up
        // keepUntilThePrinterIsBack.
        if (ThrCustomDialog.getInstance().isPrintoutDialogShowing()) {
            return;
        }
        int printer = PrinterManager.getInstance().getPrinterStatus();
        // 0 and 200 are the statuses that printTextLinesResult also accepts as ready; any other
        // status leaves the queue untouched until the next tick.
        if (printer != 0 && printer != 200) {
            return;
        }
        List<String> next;
        synchronized (pendingPrintouts) {
            // Polled again under the lock because the queue may have changed since the first
            // check; a null here just ends this tick.
            next = pendingPrintouts.pollFirst();
        }
        if (next == null) {
            return;
        }
        LogHandler.i("[SseMessageThrHandler.offerPendingPrintout] printer is back (status "
                + printer + ") — offering the kept printout again, " + next.size() + " lines");
        // Goes back through the full dialog path, which re-checks the printer; if it is not ready
        // after all, the printout is re-queued with addLast and so moves behind the others.
        handlePrintoutDialog(next, null);
    }

    /**
     * Show the payment terminal's response as an on-screen printout dialog, one
     * line per text line, and print only after the guest confirms.
     */
    public void handleTerminalResponseDialog(final String rawResponse, PrintoutDialog.OnPrintDecision onDecision) {
        // Blank or whitespace-only text shows no dialog, but the callback still receives DECLINED
        // so the caller is never left waiting.
        if (rawResponse == null || rawResponse.trim().isEmpty()) {
            // Nothing to show; the caller still gets an answer.
            LogHandler.i("[SseMessageThrHandler.handleTerminalResponseDialog] empty terminal "
                    + "response — nothing to show");
            if (onDecision != null) {
                onDecision.onDecision(PrintoutDialog.Outcome.DECLINED);
            }
            return;
        }
        LogHandler.d("[SseMessageThrHandler.handleTerminalResponseDialog] showing the terminal response");
        // \R splits on any line break, so "A\r\nB\nC" becomes the three lines A, B and C.
        handlePrintoutDialog(Arrays.asList(rawResponse.split("\\R")), onDecision);
    }


    /**
     * Print a payment receipt as-is, one line per text line.
     *
     * @return whether the receipt was printed.
     */
    public boolean handleReceiptPrintout(final String rawReceipt) {
        LogHandler.d("[SseMessageThrHandler.handleReceiptPrintout] printing the payment receipt");
        // Prints straight away with no dialog, no queueing and no audit entry; the caller learns
        // the result only from the returned boolean.
        return printTextLines(Arrays.asList(rawReceipt.split("\\R")));
    }

    /**
     * Only reached from the exception path of printTextLinesResult; the 500 ms delay and the main
     * looper decide when and where Result_Failed with PRINTING_ERROR is posted.
     */
    private void sendPrintError() {
        handler.postDelayed(() -> {
            RvmLogger.i("[SSE]sendPrintError");
            EventBus.getDefault().post(new BasicMessageEvent(RVMEvent.Result_Failed, ClientConstant.WorkFlow.PRINTING_ERROR));
        }, 500);
    }

    /**
     * Print a plain list of text lines right away. A failure is logged and sent to
     * the audit log.
     */
    public void handleSimplePrintout(List<String> printLines) {
        // On failure, the audit entry carries the device code, the line count and the first line,
        // so the failed printout can be identified without the full text.
        if (printTextLines(printLines)) {
            return;
        }
        String first = (printLines == null || printLines.isEmpty()) ? "" : printLines.get(0);
        String message = "Remote printout was not printed: " + DEVICE_CODE
                + " lines=" + (printLines != null ? printLines.size() : 0)
                + " first=\"" + first + "\"";
        LogHandler.w("[SseMessageThrHandler.handleSimplePrintout] " + message);
        L88ThrHttpMethods.getInstance().sendAuditLog("warn", message, true);
    }

    /**
     * Returns whether the lines were printed (see {@link #printTextLinesResult}).
     */
    private boolean printTextLines(final List<String> printLines) {
        // Collapses the detailed code to success or failure: only 0 counts as printed.
        return printTextLinesResult(printLines) == 0;
    }

    /**
     * Re-reads the printer status and prints only when it is 0 or 200. Returns 0 on
     * success, otherwise the printer status or the print error code.
     */
    private int printTextLinesResult(final List<String> printLines) {
        try {
            int printStatus = PrinterManager.getInstance().getPrinterStatus();
            RvmLogger.i("[SseMessageThrHandler.printTextLines] printer status: " + printStatus);
            // Not ready means any status other than 0 or 200; that status is then returned as is,
            // so callers can tell a printer state from a print error.
            if (printStatus != 0
                    && printStatus != 200) {
                RvmLogger.i("[SseMessageThrHandler.printTextLines] printer not ready ("
                        + PrinterManager.getPrintStatusDesc(printStatus) + "), nothing printed");
                return printStatus;
            }

            int printShellResult = PrinterManager.getInstance().printSimpleTextLines(printLines);
            // The print call reports success as 1000; it is mapped to 0 so that 0 means success
            // for every caller of this method.
            if (printShellResult == 1000) {
                return 0;
            }
            RvmLogger.i("[SseMessageThrHandler.printTextLines] print failed, code: " + printShellResult);
            return printShellResult;
        } catch (Exception e) {
            sendPrintError();
            RvmLogger.i("[SseMessageThrHandler.printTextLines] print failed: " + e.getMessage());
            // Any exception yields -104 after scheduling the delayed failure event; the exception
            // itself is only logged.
            return -104;
        }
    }

    /**
     * Copies only isActive from the payload into the static ThrMachineInfo.isMachineActive,
     * replacing the previous value.
     */
    private void handleMachineStatus(String data) {
        Gson gson = new Gson();
        MachineStatusDto dto = gson.fromJson(data, MachineStatusDto.class);
        ThrMachineInfo.isMachineActive = dto.isActive;
    }

    /**
     * The event name is trimmed and compared ignoring case, so " heartbeat " matches HEARTBEAT; a
     * null name becomes empty and ends up in the unknown branch, which only logs.
     */
    public void handleEvent(String event, String data) {
        String eventName = (event == null) ? "" : event.trim();

        if ("COMMAND".equalsIgnoreCase(eventName)) {
            handleCommand(data);
        } else if ("HEARTBEAT".equalsIgnoreCase(eventName)) {
            handleHeartbeat(data);
        } else if ("MACHINESTATUS".equalsIgnoreCase(eventName)) {
            handleMachineStatus(data);
        } else if ("SIMPLEPRINTOUT".equalsIgnoreCase(eventName)) {
            handleSimplePrintout(data);
        } else if ("PRINTOUTDIALOG".equalsIgnoreCase(eventName)
                || "PRINTDIALOG".equalsIgnoreCase(eventName)) {
            // PRINTOUTDIALOG and PRINTDIALOG are treated the same.
            handlePrintoutDialog(data);
        } else if ("UPDATEDEVICESTATUS".equalsIgnoreCase(eventName)) {
            handleUpdateDeviceStatus(data);
        } else if ("REMOTEMANAGEMENT".equalsIgnoreCase(eventName)) {
            RemoteManagementHandler.getInstance().handleRemoteManagement(data);
        } else {
            // Unknown event types are only logged.
            LogHandler.w("[SSE] unknown event=" + event + " — ignored: " + data);
        }
    }

    /**
     * Clearing the field after close makes isSseRunning report false and lets initSseClient build
     * a new client.
     */
    public void stopSseClient() {
        if (sseClient != null) {
            LogHandler.i("[SSE] stopping stream");
            sseClient.close();
            sseClient = null;
        }
    }

    /**
     * Reports only whether a client object exists, not whether the stream is currently connected.
     */
    public boolean isSseRunning() {
        return sseClient != null;
    }

    /**
     * Only "on", "true", "1" and "yes" (trimmed, any case) switch a flag on;
     * anything else, including null, means off.
     */
    static boolean isSwitchedOn(String message1) {
        // For example " YES " gives true, while "off", "2" or null give false.
        String value = message1 == null ? "" : message1.trim().toLowerCase();
        return value.equals("on")
                || value.equals("true")
                || value.equals("1")
                || value.equals("yes");
    }

    /**
     * Minimal command dispatcher.
     * Parse JSON, inspect "command", and trigger the appropriate behaviour.
     */
    private void handleCommand(String data) {
        Gson gson = new Gson();
        // Gson returns null for an empty body, which the check below treats like a missing
        // command.
        CommandDto dto = gson.fromJson(data, CommandDto.class);

        LogHandler.i("[SSE] handleCommand: " + dto);

        if (dto == null || dto.getCommand() == null) {
            // A payload without a command is ignored.
            LogHandler.w("[SSE] handleCommand: no command in the payload — ignored: " + data);
            return;
        }

        String cmd = dto.getCommand();

        // Command names are matched exactly and are case-sensitive, unlike event names; a name
        // with no matching case does nothing.
        switch (cmd) {
            case "REBOOT-APP":
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.REBOOT_APP));
                break;
            case "ENTER-DEBUG-MODE":
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.ENTER_DEBUG_MODE));
                break;

            case "REBOOT-SYSTEM":
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.REBOOT_SYS));
                break;

            case "SORTER-LEFT":
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SORTER_EVENT, 3));
                break;
            case "SORTER-RIGHT":
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SORTER_EVENT, 1));
                break;
            case "SORTER-CENTER":
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SORTER_EVENT, 2));
                break;

            case "COMPACTOR_STOP":
                L88MotorHandler.getInstance().setActionForCompactor(0);
                break;

            case "COMPACTOR_FORWARD":
                L88MotorHandler.getInstance().setActionForCompactor(1);
                break;

            case "COMPACTOR_REVERSE":
                L88MotorHandler.getInstance().setActionForCompactor(2);
                break;

            case "CLEANDIALOG":
                break;

            case "RELOADINITDATA":
                BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.RELOAD_RVM_INIT_DATA);
                break;

            case "UPDATEBARCODES":
                // The stored barcode list version is reset to the same value sent in the request,
                // so both sides agree on the version being fetched.
                LocalConfigManager.getInstance().getLocalConfigEntity().setBarcodeListVersion("0000000000");
                BackendRequestThrHandler.getInstance().requestServerByID(BackendRequestThrHandler.RequestID.GET_BARCODE_LIST, "0000000000");
                break;

            case "UPDATEWAITMESSAGE":
                ThrCustomDialog.getInstance().changeWaitMessage(dto.message1);
                break;

            case "SHOWPRINTDIALOG": {
                // The sender may write line breaks as the two characters backslash and n; they
                // become real newlines before the \R split, so "A\\nB" gives two lines. A missing
                // message1 yields one empty line.
                String message = dto.getMessage1() != null ? dto.getMessage1().replace("\\n", "\n") : "";

                List<String> lines = Arrays.asList(message.split("\\R"));
                handlePrintoutDialog(lines, null);
                break;
            }

            case "SHOWINFODIALOG":
                ThrCustomDialog.getInstance().showInfoDialog(dto.message1, dto.message2);
                break;

            case "SHOWINFOBAR":
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SHOW_AND_HIDE_TEXTTIP, dto.message1, 1));
                break;

            case "HIDEINFOBAR":
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SHOW_AND_HIDE_TEXTTIP, "", 0));
                break;

            case "DEBUGMODE":
                break;

            case "BLOCK":
                break;

            case "UNBLOCK":
                break;

            case "IGNORE_EYE2":
                // While on, eye sensor 2 is ignored (treated as OFF).
            {
                // The same switch-on rule is used for all three IGNORE_* commands; any value other
                // than on, true, 1 or yes turns the flag off.
                boolean ignore = isSwitchedOn(dto.message1);
                ThrMachineInfo.ignoreEye2 = ignore;
                // Also stored in MachineFlagStore.
                MachineFlagStore.setBoolean("ignoreEye2", ignore);
                LogHandler.i("[SSE] IGNORE_EYE2 -> " + (ignore
                        ? "ON (eye 2 ignored / forced OFF)"
                        : "OFF (eye 2 active)"));
                break;
            }

            case "IGNORE_BIN_LEFT":
                // While on, the left bin's fill sensor is ignored.
            {
                boolean ignore = isSwitchedOn(dto.message1);
                ThrMachineInfo.ignoreBinLeft = ignore;
                // Also stored in MachineFlagStore.
                MachineFlagStore.setBoolean("ignoreBinLeft", ignore);
                LogHandler.i("[SSE] IGNORE_BIN_LEFT -> " + (ignore
                        ? "ON (left bin fill sensor ignored / never full)"
                        : "OFF (left bin fill sensor active)"));
                break;
            }

            case "IGNORE_BIN_RIGHT":
                // While on, the right bin's fill sensor is ignored.
            {
                boolean ignore = isSwitchedOn(dto.message1);
                ThrMachineInfo.ignoreBinRight = ignore;
                // Also stored in MachineFlagStore.
                MachineFlagStore.setBoolean("ignoreBinRight", ignore);
                LogHandler.i("[SSE] IGNORE_BIN_RIGHT -> " + (ignore
                        ? "ON (right bin fill sensor ignored / never full)"
                        : "OFF (right bin fill sensor active)"));
                break;
            }

            case "COPYANR":
                copyAnrFiles();
                break;

            case "PAYMENT_END_OF_DAY":
                PaymentTerminalFactory.getInstance().startDailyClose();
                break;

            case "PAYMENT_TERMINAL_RESET":
                PaymentTerminalFactory.getInstance().resetTerminal();
                break;

            case "UPDATE-APP":
                // Remember the URL; the update prompt is only posted right away
                // when the welcome screen is showing.
                ThrMachineInfo.pendingAppUpdateUrl = dto.getMessage1();
                if (ClientConstant.currentWorkFlow == ClientConstant.WorkFlow.WELCOME) {
                    EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.RESET_HOME_FRAGMENT));
                }
                break;

            case "UPDATE-MAINBOARD-FW":
                // message1 carries the firmware location for all three UPDATE-*-FW commands; only
                // the board index passed alongside it differs: 0, 1 or 2.
                SystemFuncHandler.getInstance().downloadFirmwareToInstall(dto.getMessage1(), 0);
                break;
            case "UPDATE-SCANBOARD-A-FW":
                SystemFuncHandler.getInstance().downloadFirmwareToInstall(dto.getMessage1(), 1);
                break;
            case "UPDATE-SCANBOARD-B-FW":
                SystemFuncHandler.getInstance().downloadFirmwareToInstall(dto.getMessage1(), 2);
                break;
            case "RESET400":
                EventBus.getDefault().post(new BasicMessageEvent(BasicEvent.SORTER_CLEAR_ALARM));
                break;

            case "SEALDIALOG":
                L88LogicHandler.getInstance().openSealDialog();
                break;
        }
    }

    /**
     * Copies ANR traces into the app's ANR log directory through root shell commands run by the
     * device strategy.
     */
    private void copyAnrFiles() {
        String anrLogDir = Constants.ANR_LOG_DIR + '/';
        FileUtil.createDir(anrLogDir);

        // First writes a listing of /data/anr into anrfiles.txt in that directory.
        String cmd = "ls /data/anr > " + anrLogDir + "anrfiles.txt";
        LogHandler.d("[SseMessageThrHandler.copyAnrFiles] " + cmd);
        DevContext.getInstance().getDevStrategy().exeRootCmdSilent(cmd);

        // Then copies each anr_* file under its own name with a timestamp prefix, such as
        // 20240101_120000_anr_x; errors from the loop are discarded.
        String copyCmd =
                "for f in /data/anr/anr_*; do" +
                        "   name=$(basename \"$f\");" +
                        "   cp \"$f\" " + anrLogDir + "$(date +%Y%m%d_%H%M%S)_$name;" +
                        " done 2>/dev/null";
        DevContext.getInstance().getDevStrategy().exeRootCmdSilent(copyCmd);
    }

    /**
     * Accepts both a plain object and one sent as a JSON string: the text {"a":1} parses once,
     * while "{\"a\":1}" parses to a string whose content is parsed a second time.
     */
    public static JsonObject parsePossiblyDoubleEscapedJson(String body) {
        // First parse (handles normal object or a JSON-encoded string)
        JsonElement el = JsonParser.parseString(body);

        if (el.isJsonObject()) {
            return el.getAsJsonObject();
        }

        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            // Parse the unescaped inner JSON
            JsonElement inner = JsonParser.parseString(el.getAsString());
            if (inner.isJsonObject()) {
                return inner.getAsJsonObject();
            }
        }

        // Arrays, numbers, and strings whose content is not an object all end here; the exception
        // propagates out through handleUpdateDeviceStatus and handleEvent.
        throw new IllegalArgumentException("Not a JSON object (even after unescape): " + body);
    }

    // Keep-alive event; nothing to do. Handled so it is not logged as unknown.
    private void handleHeartbeat(String data) {
    }

    /**
     * Singleton holder (initialization-on-demand)
     *
     * @return the shared SseMessageThrHandler
     */
    public static SseMessageThrHandler getInstance() {
        return SseMessageThrHandler.Holder.handler;
    }

    /**
     * The JVM initialises this class only when getInstance first reads it, and class
     * initialisation happens once, so every caller shares one instance.
     */
    private static final class Holder {
        static final SseMessageThrHandler handler = new SseMessageThrHandler();
    }

    /**
     * Gson fills these fields from same-named JSON keys; message1 is the argument for most
     * commands, and message2 is read only by SHOWINFODIALOG.
     */
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    public static class CommandDto {
        private String command;
        private String message1;
        private String message2;
        private String timestamp;
    }

    /**
     * Target of MACHINESTATUS payloads; handleMachineStatus reads only isActive.
     */
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    public class MachineStatusDto {
        private Boolean isActive;
        private Boolean showInitDialog;
        private Boolean hasCustomBarcodeList;
    }

    /**
     * Shared payload shape of SIMPLEPRINTOUT and PRINTOUTDIALOG; both paths pass on only
     * printLines.
     */
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    public class SimplePrintoutDto {
        private String serialNumber;
        private List<String> printLines = new ArrayList<>();
        private String timestamp;
    }
}
