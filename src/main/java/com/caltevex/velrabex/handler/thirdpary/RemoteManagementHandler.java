package com.caltevex.velrabex.handler.thirdpary;

import com.google.gson.Gson;
import com.caltevex.velrabex.entity.PostingEntity;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.UserOrderHandler;
import com.caltevex.velrabex.handler.logic.LogHandler;
import com.caltevex.velrabex.handler.thirdpary.dto.RemoteManagementDto;
import com.caltevex.velrabex.utils.printer.PrinterManager;

import eu.velrabex.base.operator.ThrTransactionArchiveOperator;

import java.util.List;

import caltevex.velrabex.base.entity.ThrTransactionArchiveEntity;

/**
 * Parses the remote management payload and dispatches the management commands
 * to the kiosk:
 *   reprint_voucher   -> re-print a voucher from the archived transaction row
 *   resend_transaction -> re-send the archived payload
 *   list_all_transactions -> return the whole local archive
 *   list_transactions -> return archive rows for the given date
 */
public class RemoteManagementHandler {

    static final String CMD_REPRINT_VOUCHER = "reprint_voucher";
    static final String CMD_RESEND_TRANSACTION = "resend_transaction";
    static final String CMD_LIST_TRANSACTIONS = "list_transactions";
    static final String CMD_LIST_ALL_TRANSACTIONS = "list_all_transactions";

    private Gson gson = new Gson();

    /**
     * Entry point for a remote management message.
     * @param msg the JSON payload of the remote management message.
     */
    public void handleRemoteManagement(String msg) {
        // Gson returns null for a null or empty message, which dispatch turns into a warning
        // instead of a crash.
        RemoteManagementDto dto = new Gson().fromJson(msg,RemoteManagementDto.class);

        LogHandler.d("[SSE] handleRemoteManagement: " + dto);
        dispatch(dto);
    }

    void dispatch(RemoteManagementDto dto) {
        // A missing command field leaves getCommand null, and switching on a null String would
        // throw, so both cases stop here.
        if (dto == null || dto.getCommand() == null) {
            LogHandler.warn("[RemoteManagementHandler.dispatch] remote management message without a command");
            return;
        }
        // Command names are matched exactly and case-sensitively against the constants; param1
        // carries the voucher id or the date string depending on the command.
        switch (dto.getCommand()) {
            case CMD_REPRINT_VOUCHER:
                handleReprintVoucher(dto.getParam1());
                break;
            case CMD_RESEND_TRANSACTION:
                handleResendTransaction(dto.getParam1());
                break;
            case CMD_LIST_TRANSACTIONS:
                handleListTransaction(dto.getParam1());
                break;
            case CMD_LIST_ALL_TRANSACTIONS:
                handleListAllTransactions();
                break;
            default:
                LogHandler.warn("[RemoteManagementHandler.dispatch] unknown command: "
                        + dto.getCommand());
                break;
        }
    }

    /**
     * Re-prints a voucher for the given voucher id by re-rendering the ticket image
     * from the stored archive posting.
     */
    void handleReprintVoucher(String voucherId) {
        LogHandler.d("[SSE] handleReprintVoucher voucherId: " + voucherId);
        ThrTransactionArchiveEntity arch =
                ThrTransactionArchiveOperator.getInstance().getByVoucherId(voucherId);
        if (arch == null || arch.getPayload() == null) {
            LogHandler.i("[SSE] handleReprintVoucher: no archive found for voucherId: " + voucherId);
            return;
        }
        // Printing runs on its own thread so the message handler returns at once; the boolean
        // result of printArchivedVoucher is discarded on this path.
        new Thread(() -> printArchivedVoucher(arch), "reprint-voucher").start();
    }

    /**
     * Re-prints the voucher for an archived transaction by re-rendering the ticket image
     * from the stored posting payload and dispatching it to the printer.
     *
     * @param arch the archive row holding the original posting payload.
     * @return true if the printer accepted the print job (result code 1000).
     */
    public boolean printArchivedVoucher(ThrTransactionArchiveEntity arch) {
        if (arch == null || arch.getPayload() == null) {
            return false;
        }
        String voucherId = arch.getVoucherId();
        // The archived payload is the posting as originally serialized, so it must still map onto
        // PostingEntity's current fields.
        PostingEntity p = gson.fromJson(arch.getPayload(), PostingEntity.class);
        // The return value is not used; only the call's side effects, if any, matter here.
        AppConfigHandler.getInstance().getPrintTicketConfigEntity();

        // Ticket data built straight from the archived posting.
        UserOrderHandler.VoucherReprintData data =
                UserOrderHandler.VoucherReprintData.fromPostingEntity(p, "yyyy-MM-dd HH:mm");

        // Carry over the archived write-off mark and code.
        data.writeOffMark = arch.getWriteOffMark();
        // These come from the archive row rather than the payload, so the reprint shows the
        // current write-off state even if it changed after posting.
        data.writeOffCode = arch.getWriteOffCode();

        // A one-element array lets the lambda set the result, since captured locals must be
        // effectively final.
        final boolean[] printStarted = {false};

        // The result only reflects the print when produceReprintResult runs the callback before
        // returning; if it calls back later, the method returns false.
        UserOrderHandler.getInstance().produceReprintResult(data, (ticketBitmap, detailedInfo) -> {
            try {
                int printerState = PrinterManager.getInstance().getPrinterStatus();
                LogHandler.i("[SSE] printArchivedVoucher printer status: " + printerState);

                // Only status 0 or 200 lets printing go ahead; any other value is logged and
                // nothing is printed.
                if (printerState == 0 || printerState == 200) {
                    // Dispatch the rendered ticket to the printer via the existing driver helper.
                    int printResult = PrinterManager.getInstance()
                            .Sample_PrintImage(PrinterManager.getInstance().myContext, ticketBitmap);
                    if (printResult == -101) {
                        LogHandler.w("[SSE] printArchivedVoucher: ticket could not be rendered,"
                                + " no voucher printed for voucherId: " + voucherId);
                    } else if (printResult == -102) {
                        LogHandler.w("[SSE] printArchivedVoucher: printer did not answer,"
                                + " voucherId: " + voucherId);
                    } else {
                        LogHandler.i("[SSE] printArchivedVoucher result: " + printResult);
                        // Only 1000 counts as accepted; every other code outside -101 and -102 is
                        // logged and still yields false.
                        printStarted[0] = printResult == 1000;
                    }
                } else {
                    LogHandler.i("[SSE] printArchivedVoucher printer not ready, status: "
                            + printerState);
                }
            } catch (Exception e) {
                // Any exception from the printer is logged and swallowed, leaving the result
                // false.
                LogHandler.e("[SSE] printArchivedVoucher error: " + e.getMessage());
            }
        });

        return printStarted[0];
    }

    /**
     * Re-sends a transaction using the stored archive payload.
     */
    void handleResendTransaction(String voucherId) {
        LogHandler.d("[SSE] handleResendTransaction voucherId: " + voucherId);
        ThrTransactionArchiveEntity arch =
                ThrTransactionArchiveOperator.getInstance().getByVoucherId(voucherId);
        if (arch == null || arch.getPayload() == null) {
            LogHandler.i("[SSE] handleResendTransaction: no archive found for voucherId: " + voucherId);
            return;
        }
        // The stored payload is passed on unchanged; a row with a voucher id but no payload is
        // skipped above.
        ThrTransactionHandler.getInstance().resendTransaction(arch.getPayload());
    }

    /** Returns every stored archive row. */
    void handleListAllTransactions() {
        LogHandler.d("[SSE] handleListAllTransactions");
        List<ThrTransactionArchiveEntity> rows =
                ThrTransactionArchiveOperator.getInstance().getAllFromDb();
        ThrTransactionHandler.getInstance().sendTransactionList(rows);
    }

    /** Returns the archive rows for the requested date/query string. */
    void handleListTransaction(String queryStr) {
        LogHandler.d("[SSE] handleListTransaction: " + queryStr);
        List<ThrTransactionArchiveEntity> rows =
                ThrTransactionArchiveOperator.getInstance().getAllByDate(queryStr);
        ThrTransactionHandler.getInstance().sendTransactionList(rows);
    }

    public static RemoteManagementHandler getInstance() {
        return RemoteManagementHandler.Holder.handler;
    }

    private static final class Holder {
        static final RemoteManagementHandler handler = new RemoteManagementHandler();
    }
}
