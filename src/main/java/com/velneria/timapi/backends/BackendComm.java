/*
 * Manages the single communication endpoint a terminal backend uses, creating it through named
 * factories chosen by the terminal's connection mode: "pcl", "intent" or "socket". The endpoint
 * field doubles as the connected flag, so non-null means connected, and both disconnect and
 * dispose clear it. On non-Android runtimes a PCL endpoint is created up front in the constructor
 * and reused by later connects, while the other modes refuse a second connect. Saved state records
 * whether an endpoint existed, and the constructor reconnects, waiting for the connection, when
 * restoring such a state. The backend passes itself to each endpoint as its listener.
 */
package com.velneria.timapi.backends;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.comm.CommEndpoint;
import com.velneria.timapi.comm.CommEndpointFactories;
import com.velneria.timapi.comm.CommListener;
import com.velneria.timapi.comm.PclUsbCommEndpoint;
import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.internal.TimSavedState;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Communication endpoint layer backend.
 */
public abstract class BackendComm extends Backend implements CommListener {
	public static final String CLASS_NAME = BackendComm.class.getName();
	/**
	 * Detected from the java.vendor system property; on Android no PCL endpoint is created during
	 * construction.
	 */
	private static final boolean isAndroid = System.getProperty("java.vendor").toLowerCase().contains("android");

	private CommEndpoint commEndpoint = null;

	public BackendComm(Terminal terminal, TimSavedState savedState) {
		super(terminal, savedState);

		if (!isAndroid && terminal.getSettings().getConnectionMode() == ConnectionMode.PCL) {
			commEndpoint = CommEndpointFactories.getFactory("pcl").createEndpoint(terminal,
				terminal.getSettings(), this);
		}

		// Restores a connection recorded by updateSavedState, waiting for it; the IOException is
		// rethrown unchecked because the constructor declares no checked exceptions.
		if (savedState != null && savedState.getBoolean("commEndpoint", false) == true) {
			try {
				commConnect(true);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw new RuntimeException(ioe);
			}
		}
	}

	@Override
	public void dispose() {
		logger.entering(CLASS_NAME, "dispose");
		super.dispose();

		if (commEndpoint != null) {
			commEndpoint.dispose();
			commEndpoint = null;
		}

		logger.exiting(CLASS_NAME, "dispose");
	}

	/**
	 * Get the communication endpoint
	 * 
	 * @return endpoint, or null if not connected.
	 */
	protected CommEndpoint getCommEndpoint() {
		return commEndpoint;
	}

	/**
	 * Test if we are connected
	 * 
	 * @return true if we are connected
	 */
	protected boolean isCommConnected() {
		return commEndpoint != null;
	}

	/**
	 * The public entry never waits; only the restore path in the constructor passes true.
	 */
	public void commConnect() throws IOException {
		commConnect(false);
	}

	/**
	 * Connect to the terminal
	 * 
	 * @throws IOException
	 * 	In case of connection issues
	 */
	private void commConnect(boolean waitForConnection) throws IOException {
		logger.entering(CLASS_NAME, "commConnect", waitForConnection);

		if (getTerminal().getSettings().getConnectionMode() == ConnectionMode.PCL) {
			if (commEndpoint != null) {
				// An existing PCL endpoint is reused and connected again
				commEndpoint.connect(waitForConnection);
			} else {
				commEndpoint = CommEndpointFactories.getFactory("pcl").createEndpoint(getTerminal(),
					getTerminal().getSettings(), this);
				commEndpoint.connect(waitForConnection);
			}
		} else {
			// Non-PCL modes allow one endpoint at a time, so commDisconnect must run before
			// connecting again.
			if (commEndpoint != null) {
				throw new IllegalStateException("Already connected to terminal");
			}

			logger.info("Connecting to terminal " + getTerminal().getSettings().getTerminalId());

			// INTENT mode uses the "intent" factory, and every other non-PCL mode uses "socket".
			commEndpoint =
				(getTerminal().getSettings().getConnectionMode() == ConnectionMode.INTENT //
					? CommEndpointFactories.getFactory("intent") //
					: CommEndpointFactories.getFactory("socket")) //
					.createEndpoint(getTerminal(), getTerminal().getSettings(), this);
			commEndpoint.connect(waitForConnection);
		}

		logger.exiting(CLASS_NAME, "commConnect");
	}

	/**
	 * Disconnect from the terminal.
	 */
	public void commDisconnect() {
		logger.entering(CLASS_NAME, "commDisconnect");

		if (commEndpoint != null) {
			// PCL USB endpoints are only disconnected, all others are disposed
			if (commEndpoint instanceof PclUsbCommEndpoint) {
				commEndpoint.disconnect();
			} else {
				commEndpoint.dispose();
			}
			// Clearing the field makes isCommConnected false and lets a later commConnect build a
			// fresh endpoint.
			commEndpoint = null;
		}

		logger.exiting(CLASS_NAME, "commDisconnect");
	}

	@Override
	protected void updateSavedState(TimSavedState savedState) {
		super.updateSavedState(savedState);

		// The constructor reads this key back to decide whether to reconnect.
		savedState.addBoolean("commEndpoint", commEndpoint != null);
	}
}
