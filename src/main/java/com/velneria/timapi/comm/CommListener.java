/*
 * Callback interface through which an endpoint reports connection changes and each received raw
 * message.
 */
package com.velneria.timapi.comm;

import com.velneria.timapi.constants.ResultCode;

/** Receives the events of a {@link CommEndpoint}. */
public interface CommListener {

	void connected();

	void connectionFailed(ResultCode failureReason);

	void disconnected();

	void messageReceived(byte[] message);
}
