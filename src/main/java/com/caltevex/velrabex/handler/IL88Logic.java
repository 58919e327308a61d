package com.caltevex.velrabex.handler;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.handler.logic.RejectReason;

/**
 * Receives the current work flow stage from ClientConstant.WorkFlow, and rejects.
 */
public interface IL88Logic {
    void setWorkFlow(ClientConstant.WorkFlow workFlow);

    void doReject(ClientConstant.WorkFlow flow, int errorCode);

    void doReject(ClientConstant.WorkFlow flow, int errorCode, RejectReason rejectReason);
}
