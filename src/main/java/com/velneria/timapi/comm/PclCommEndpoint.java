package com.velneria.timapi.comm;

import com.velneria.timapi.PclConnector;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalAndroid;
import com.velneria.timapi.TerminalSettingsImmutable;
import com.velneria.timapi.constants.ResultCode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * {@link CommEndpoint} using PCL Service.
 *
 */
public class PclCommEndpoint implements CommEndpoint{

	/** The PCL connector of the terminal */
	private final PclConnector pclConnector;
	
	/** Listener to send connection events */
	private final CommListener listener;
		
	/** Class name for logger */
	public static final String CLASS_NAME = PclCommEndpoint.class.getCanonicalName ();
	
	/** Logger */
	private static final Logger logger = Logger.getLogger (CLASS_NAME);
		
	/**
	 * Constructor
	 * 
	 * @param instance The terminal providing the PCL connector
	 * @param listener Listener to send connection events to
	 */
	public PclCommEndpoint (Terminal instance, TerminalSettingsImmutable settings, CommListener listener) {
		
		logger.entering (CLASS_NAME, "<constructor>");
		
		this.listener = listener;
		try {
			// The cast requires the terminal to be a TerminalAndroid, and any other Terminal fails
			// with ClassCastException.
			this.pclConnector = ((TerminalAndroid)instance).getPclConnector ();
		} catch (IOException e) {
			e.printStackTrace ();
			// A connector lookup failure becomes an unchecked exception, so construction never
			// leaves pclConnector unset.
			throw new IllegalStateException (e.toString ());
		}
		
		logger.exiting (CLASS_NAME, "<constructor>");
	}

	/**
	 * Dispose endpoint escorts. 
	 */
	public void dispose () {
		logger.entering (CLASS_NAME, "dispose");
		// The endpoint is cleared before disconnect, and disconnect clears it a second time.
		pclConnector.clearEndpoint ();
		disconnect ();
		logger.exiting (CLASS_NAME, "dispose");
	}

	/**
	 * Connect. 
	 * 
	 * @param wait True: wait until connection is established. 
	 * 				False: connect immediately.
	 */
	public synchronized void connect (boolean wait)  throws IOException {
		logger.entering (CLASS_NAME, "connect");
		try {
			// The endpoint and listener are registered before connecting, so the connector can
			// report events for this attempt.
			this.pclConnector.setEndpoint (this, listener);
			this.pclConnector.connect (wait);
		}
		catch (RuntimeException r) {
			// Runtime failures do not reach the caller; they are reported through connectionFailed
			// with TIM_COMMUNICATION_FAILURE.
			logger.log (Level.SEVERE, PclConnector.class.getCanonicalName () + ".connect", r);
			listener.connectionFailed (ResultCode.TIM_COMMUNICATION_FAILURE);			
		}
		logger.exiting (CLASS_NAME, "connect");
	}

	/** 
	 * Disconnect
	 */
	public synchronized void disconnect () {
		logger.entering (CLASS_NAME, "disconnect");
		this.pclConnector.disconnect ();
		this.pclConnector.clearEndpoint ();
		logger.exiting (CLASS_NAME, "disconnect");				
	}

	/**
	 * Send a message.
	 * 
	 * @param msgType The message type
	 * @param msg The message
	 * 
	 * @throws IOException if sending fails
	 */
	public synchronized void sendMessage (int msgType, byte[] msg) throws IOException {
		// The log skips the first byte of msg, so msg must hold at least one byte, or the String
		// constructor throws.
		logger.entering (CLASS_NAME, "sendMessage", new String (msg, 1, msg.length - 1, StandardCharsets.UTF_8));
		this.pclConnector.sendMessage (msgType, msg);
		logger.exiting (CLASS_NAME, "sendMessage");		
	}
		
}
