package com.velneria.timapi.comm;

import java.io.IOException;

/**
 * Interface to to establish a way to communication with an TIM terminal. 
 */
public interface CommEndpoint {

	/** 
	 * Send a message.
	 *
     * @param msgType The message type
     * @param msg The message to send
     * 
     * @throws IOException Sending failed
     */
	public void sendMessage (int msgType, byte[] msg) throws IOException;

	/** 
	 * Connect via this endpoint.<br>
	 * Call blocks until connection is established.
	 * 
     * @param wait True: blocks until connection is established.
     *             False: returns on loopback connect.
     * 
     * @throws IOException Connect failed
     */
	public void connect (boolean wait) throws IOException;

	/** 
	 * Disconnect from this endpoint. 
	 */
	public void disconnect ();

	/**
	 * Dispose endpoint escorts.
	 */
	public void dispose ();
}
