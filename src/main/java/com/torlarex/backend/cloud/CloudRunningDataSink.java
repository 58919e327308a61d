/*
 * Sends one running-data record per call to the cloud's uploadRunningData endpoint with the
 * session token, blocking until the answer arrives. Any transport failure, a missing answer or a
 * non-200 code surfaces as an exception.
 */
package com.torlarex.backend.cloud;

import com.caltevex.velrabex.http.L88HttpService;
import com.torlarex.backend.api.BackendException;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.RunningDataSink;
import com.torlarex.backend.api.SessionExpiredException;
import com.torlarex.backend.init.MachineLogin;
import com.torlarex.data.entity.HttpResult;

import java.util.Locale;

import caltevex.velrabex.base.http.HttpBuilder;

/**
 * Menghantar data operasi mesin ke awan melalui {@code uploadRunningData}.
 */
final class CloudRunningDataSink extends HttpBuilder implements RunningDataSink {

    @Override
    public void upload(MachineSession session, String code, String msg, String data)
            throws BackendException {
        HttpResult result;
        try {
            result = getRetrofit().create(L88HttpService.class).uploadRunningData(
                    session.token, code, msg, data).blockingFirst();
        } catch (Throwable e) {
            throw new BackendException("running data not delivered: " + MachineLogin.reason(e), e);
        }

        if (result == null) {
            throw new BackendException("running data: no answer");
        }
        if (!"200".equals(result.getCode())) {
            String message = result.getMsg() == null ? "" : result.getMsg();
            // A refusal whose message mentions "token" in any case becomes
            // SessionExpiredException, separating an expired session from other refusals.
            if (message.toLowerCase(Locale.ROOT).contains("token")) {
                throw new SessionExpiredException("cloud refused the token: " + message);
            }
            throw new BackendException(
                    "running data refused: code " + result.getCode() + " " + message);
        }
    }
}
