/*
 * Sends the machine's current fault list to the cloud's reportAllModuleStatusData endpoint and
 * blocks until the answer arrives. The faults travel as one JSON array string, with a key and a
 * timestamp taken from the report. Transport failures, a missing answer and non-200 codes are
 * raised as exceptions. A refusal mentioning "token" is raised as SessionExpiredException.
 */
package com.torlarex.backend.cloud;

import com.google.gson.Gson;
import com.caltevex.velrabex.http.L88HttpService;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.FaultReport;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.MachineStatusReport;
import com.torlarex.backend.api.SessionExpiredException;
import com.torlarex.backend.api.StatusReporter;
import com.torlarex.backend.init.MachineLogin;
import com.torlarex.data.entity.HttpResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import caltevex.velrabex.base.http.HttpBuilder;

/**
 * Melaporkan kerosakan modul mesin ke awan, dengan kunci {@code serialNumber + saat}.
 */
final class CloudStatusReporter extends HttpBuilder implements StatusReporter {

    private static final Gson GSON = new Gson();

    @Override
    public void report(MachineSession session, MachineStatusReport status) throws BackendException {
        // The key is the serial number followed by the report time in whole seconds. Serial "SN1"
        // with timestamp 5000 ms gives "SN15"; a null serial leaves only the seconds.
        String key = (session.serialNumber == null ? "" : session.serialNumber) + (status.timestamp / 1000);

        HttpResult result;
        try {
            result = getRetrofit().create(L88HttpService.class).reportAllModuleStatusData(
                    session.token, key, data(status), status.timestamp).blockingFirst();
        } catch (Throwable e) {
            throw new BackendException("cloud status not delivered: " + MachineLogin.reason(e), e);
        }

        if (result == null) {
            throw new BackendException("cloud status: no answer");
        }
        if (!"200".equals(result.getCode())) {
            String message = result.getMsg() == null ? "" : result.getMsg();
            if (message.toLowerCase(Locale.ROOT).contains("token")) {
                throw new SessionExpiredException("cloud refused the token: " + message);
            }
            throw new BackendException(
                    "cloud status refused: code " + result.getCode() + " " + message);
        }
    }

    /** Senarai JSON kerosakan: [{fromModule, errorCode, timestamp, type}]. */
    static String data(MachineStatusReport status) {
        List<Map<String, Object>> entries = new ArrayList<>();
        // One entry per fault, with the code sent as a string and the type always "exception"; an
        // empty fault list is sent as "[]".
        for (FaultReport fault : status.faults) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("fromModule", fault.module);
            entry.put("errorCode", String.valueOf(fault.code));
            entry.put("timestamp", fault.since);
            entry.put("type", "exception");
            entries.add(entry);
        }
        return GSON.toJson(entries);
    }
}
