package com.caltevex.velrabex.handler;

import com.caltevex.velrabex.ClientConstant;

/**
 * Receives the current work flow stage from ClientConstant.WorkFlow.
 */
public interface IL88Logic {
    void setWorkFlow(ClientConstant.WorkFlow workFlow);
}
