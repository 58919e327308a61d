/*
 * Sends machine status reports to the system server as flat JSON. of maps every report field to
 * the server's names, turning enums into their names and millisecond times into seconds. report
 * adds a top-level timestamp in seconds and posts the map through SystemCall.postBare to the
 * status path under the server URL.
 */
package com.torlarex.thirdparty.system;

import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.FaultReport;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.MachineStatusReport;
import com.torlarex.backend.api.StatusReporter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The machine status to the system server ({@code /recycling/rvm/status}), one JSON object a report. */
public final class SystemStatusReporter implements StatusReporter {

    private final String serverUrl;

    SystemStatusReporter(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public void report(MachineSession session, MachineStatusReport status) throws BackendException {
        // The timestamp is added after all of of's fields, which keep their order.
        Map<String, Object> body = new LinkedHashMap<>(of(status, session.serialNumber));
        // Integer division truncates, so 12_999 ms becomes 12 s.
        body.put("timestamp", status.timestamp / 1000L);
        new SystemCall().postBare(serverUrl + "/recycling/rvm/status", session, body);
    }

    /** The report's fields, as the system server names them. */
    public static Map<String, Object> of(MachineStatusReport status, String serial) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("serialNumber", serial);
        // A missing availability or phase is sent as null; otherwise the enum constant's name is
        // sent.
        body.put("status", status.availability == null ? null : status.availability.name());
        body.put("phase", status.phase == null ? null : status.phase.name());
        List<Map<String, Object>> faults = new ArrayList<>();
        for (FaultReport fault : status.faults) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("code", fault.code);
            entry.put("name", fault.name);
            entry.put("message", fault.message);
            entry.put("module", fault.module);
            // since is held in milliseconds on the report and sent in whole seconds, like the
            // top-level timestamp.
            entry.put("since", fault.since / 1000L);
            faults.add(entry);
        }
        body.put("faults", faults);
        // The remaining fields are passed through unchanged under the server's field names.
        body.put("appVersion", status.appVersion);
        body.put("firmwareVersion", status.firmwareVersion);
        body.put("scanBoardAFirmware", status.scanBoardAFirmware);
        body.put("scanBoardBFirmware", status.scanBoardBFirmware);
        body.put("plcVersion", status.plcVersion);
        body.put("plcModel", status.plcModel);
        body.put("freeDiskKb", status.freeDiskKb);
        body.put("freeTfKb", status.freeTfKb);
        body.put("voucherIdsLeft", status.voucherIdsLeft);
        body.put("binFillLeft", status.binFillLeft);
        body.put("binFillRight", status.binFillRight);
        body.put("recentVoucherIds", status.recentVoucherIds);
        body.put("transactionId", status.transactionId);
        body.put("voucherId", status.voucherId);
        body.put("bottles", status.bottles);
        body.put("cans", status.cans);
        body.put("rejected", status.rejected);
        body.put("lastAttempt", status.lastAttempt);
        body.put("lastRejectReason", status.lastRejectReason);
        return body;
    }
}
