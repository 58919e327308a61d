/*
 * Keeps one TCP connection at a time, with the shared fields socket, output, connectThread and
 * disposed guarded by the object's lock. connect opens the socket on the caller's thread or on a
 * TimSocketConnect thread. started then publishes the socket and starts a daemon reader thread
 * that hands each frame to the listener. disconnect and dispose clear the fields first, so read
 * can tell a local close from a dropped link.
 */
package com.velneria.timapi.comm;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalSettingsImmutable;
import com.velneria.timapi.constants.ResultCode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TCP transport to the terminal. Each message travels as one frame: a 4-byte big-endian length,
 * then that many bytes of message (for SIXml the 0x01 marker and the UTF-8 XML). The endpoint
 * connects to the configured IP and port, or, with connectionListen set, waits for the terminal on
 * the listen IP and port. Received frames go to the listener from a reader thread.
 */
public class SocketCommEndpoint implements CommEndpoint {

	public static final String CLASS_NAME = SocketCommEndpoint.class.getName();

	/** Largest frame accepted; a longer length field means the stream is out of step. */
	private static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;

	/**
	 * Named after the terminal, so this endpoint logs into the terminal's logger.
	 */
	private final Logger logger;
	private final TerminalSettingsImmutable settings;
	private final CommListener listener;

	private Socket socket;
	private DataOutputStream output;
	private Thread connectThread;
	/**
	 * Once true it stays true: connect refuses, and started closes any socket that arrives late.
	 */
	private boolean disposed = false;

	public SocketCommEndpoint(Terminal terminal, TerminalSettingsImmutable settings, CommListener listener) {
		this.logger = Logger.getLogger(terminal.getLoggerName());
		this.settings = settings;
		this.listener = listener;
	}

	@Override
	public void sendMessage(int msgType, byte[] msg) throws IOException {
		DataOutputStream out;
		synchronized (this) {
			// Only the reference is read under the lock; writing outside it keeps a slow write
			// from blocking connect or disconnect.
			out = output;
		}
		if (out == null)
			throw new IOException("Not connected");
		// Locking the stream keeps the length and body of one frame together across sender
		// threads; a 10-byte message goes out as 4 length bytes, then 10 bytes.
		synchronized (out) {
			out.writeInt(msg.length);
			out.write(msg);
			out.flush();
		}
	}

	/**
	 * Opens the connection. With wait set the call returns once connected and throws when that
	 * fails; otherwise it returns at once and the listener hears connected or connectionFailed.
	 */
	@Override
	public void connect(boolean wait) throws IOException {
		synchronized (this) {
			if (disposed)
				throw new IOException("Endpoint disposed");
			// A second connect while connected or connecting is a no-op, not an error.
			if (socket != null || connectThread != null)
				return;
		}
		if (wait) {
			Socket s = open();
			started(s);
			return;
		}
		// connectThread is assigned before start, so the thread always clears it afterwards on
		// either outcome and a later connect can run again.
		Thread thread = new Thread(() -> {
			Socket s;
			try {
				s = open();
			} catch (IOException e) {
				logger.log(Level.WARNING, CLASS_NAME + ".connect", e);
				synchronized (SocketCommEndpoint.this) {
					connectThread = null;
				}
				listener.connectionFailed(ResultCode.TIM_COMMUNICATION_FAILURE);
				return;
			}
			synchronized (SocketCommEndpoint.this) {
				connectThread = null;
			}
			started(s);
		}, "TimSocketConnect");
		synchronized (this) {
			connectThread = thread;
		}
		thread.start();
	}

	private Socket open() throws IOException {
		// The setting is in seconds, so 20 becomes 20000 ms for both accept and connect; 0 means
		// wait without limit.
		int timeoutMs = settings.getConnectTimeout() * 1000;
		if (settings.isConnectionListen()) {
			String listenIp = settings.getConnectionListenIPString();
			// The server socket lives for one accept only and is closed on return, while the
			// accepted socket stays open.
			try (ServerSocket server = new ServerSocket()) {
				server.setSoTimeout(timeoutMs);
				// An empty listen IP passes a null address, which binds to all local interfaces.
				server.bind(new InetSocketAddress(listenIp.isEmpty() ? null : InetAddress.getByName(listenIp), settings.getConnectionListenIPPort()));
				return server.accept();
			}
		}
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(settings.getConnectionIPString(), settings.getConnectionIPPort()), timeoutMs);
			s.setTcpNoDelay(true);
		} catch (IOException e) {
			// Closes the unconnected socket before rethrowing, so a failed attempt leaves no open
			// handle.
			s.close();
			throw e;
		}
		return s;
	}

	private void started(final Socket s) {
		DataInputStream input;
		try {
			input = new DataInputStream(s.getInputStream());
			synchronized (this) {
				// Checked under the same lock as the assignment, so a dispose that ran during open
				// cannot be overtaken by a new socket.
				if (disposed) {
					s.close();
					return;
				}
				socket = s;
				output = new DataOutputStream(s.getOutputStream());
			}
		} catch (IOException e) {
			logger.log(Level.WARNING, CLASS_NAME + ".connect", e);
			listener.connectionFailed(ResultCode.TIM_COMMUNICATION_FAILURE);
			return;
		}
		logger.info("Connected to " + s.getRemoteSocketAddress());
		listener.connected();
		final DataInputStream in = input;
		Thread reader = new Thread(() -> read(s, in), "TimSocketReader");
		reader.setDaemon(true);
		reader.start();
	}

	private void read(Socket s, DataInputStream in) {
		try {
			while (true) {
				int length = in.readInt();
				// Guards the allocation below: a negative length, or any length above 16777216,
				// throws instead of allocating.
				if (length < 0 || length > MAX_FRAME_LENGTH)
					throw new IOException("Invalid frame length " + length);
				byte[] message = new byte[length];
				in.readFully(message);
				// The listener runs on the reader thread, so a slow handler delays reading the
				// next frame.
				listener.messageReceived(message);
			}
		} catch (EOFException e) {
			logger.info("Connection closed by peer");
		} catch (IOException e) {
			if (!s.isClosed())
				logger.log(Level.INFO, CLASS_NAME + ".read", e);
		}
		boolean wasCurrent;
		synchronized (this) {
			// Compared by identity: only while no disconnect or reconnect has replaced this socket
			// does the reader clear the shared fields.
			wasCurrent = (socket == s);
			if (wasCurrent) {
				socket = null;
				output = null;
			}
		}
		try {
			s.close();
		} catch (IOException e) {
			logger.log(Level.FINE, CLASS_NAME + ".close", e);
		}
		// A socket closed by disconnect or dispose is no longer current: only a drop of the link
		// is reported.
		if (wasCurrent)
			listener.disconnected();
	}

	/** Closes the connection; the reader thread then reports disconnected. */
	@Override
	public void disconnect() {
		Socket s;
		synchronized (this) {
			// Cleared under the lock before closing, so sendMessage then fails with Not connected.
			s = socket;
			socket = null;
			output = null;
		}
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				logger.log(Level.FINE, CLASS_NAME + ".disconnect", e);
			}
		}
	}

	@Override
	public void dispose() {
		synchronized (this) {
			// Set before disconnect, so a connect still in progress closes its socket in started.
			disposed = true;
		}
		disconnect();
	}
}
