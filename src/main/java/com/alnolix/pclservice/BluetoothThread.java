package com.alnolix.pclservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.os.ParcelFileDescriptor;

import com.alnolix.pclutilities.PclLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Class managing the Bluetooth communication using standard Android
 * implementation for Bluetooth and the TCP implementation to send and receive
 * the data.
 */
class BluetoothThread extends ComDriverThread {

	/**
	 * Local BluetoothDevice to communicate with
	 */
    private BluetoothDevice mmBtDevice;
	/**
	 * Local BluetoothSocket to communicate with
	 */
    private BluetoothSocket mmBtSocket;
	/**
	 * Flag describing if the local socket on phone side is closed to help
	 * catching some concurrency issue when stopping the running threads
	 */
	private boolean mmBtSocketClosed = true;
	/**
	 * Local socket InputStream (reading on terminal side)
	 */
    private InputStream mmBtInStream;
	/**
	 * Local socket OutputStream (writing on terminal side)
	 */
    private OutputStream mmBtOutStream;
	/**
	 * Lock object used to help catching some concurrency issue when stopping
	 * the running threads
	 */
    private static final Object mBtSocketLock = new Object();
	/**
	 * 0 means no method known yet, 1 means the reflective insecure RFCOMM socket worked last time,
	 * and 2 means the SPP socket did; the value is kept in preferences.
	 */
	private int mmConnectMode = 0;

	BluetoothThread(ComManager comm_manager) {
		super(comm_manager);
	}

	// Closes running thread
	@Override
	public void close() {
		closeInStream();
	}

	private void writeConnectMode(int conMode) {
		if (comManager != null) {
			SharedPreferences.Editor editor =
					comManager.mContext.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE).edit();
			editor.putInt("ConnectMode", conMode);
			editor.commit();
		}
	}

	private int readConnectMode() {
		if (comManager != null) {
			SharedPreferences sharedPref = comManager.mContext.getApplicationContext()
					.getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
			return sharedPref.getInt("ConnectMode", 0);
		}
		return 0;
	}

	/**
	 * Create the BluetoothSocket used to communicate with the bluetooth
	 * terminal
	 *
	 * @throws InterruptedException 
	 */
	private boolean connect() throws InterruptedException {
		comManager.mBtConnected = false;

		// Mode 1 or 0 tries the reflective insecure socket on channel 7 first; mode 2 skips
		// straight to SPP.
		if ((mmConnectMode != 2) && (!checkIdle(new InterruptedException()))) {
			// This is the old method that creates an RF COMM bluetooth connection.
			try {
				Class<?> cls = mmBtDevice.getClass();
				Method m = cls.getMethod("createInsecureRfcommSocket", int.class);

				// Invoking the method may throw; the failure is logged and the
				// connect mode is reset
				try {
					mmBtSocket = (BluetoothSocket) m.invoke(mmBtDevice, 0x7);
					mmBtSocketClosed = false;
				} catch (Exception e) {
					PclLog.d(TAG, "BtThread: Failed to create socket(1)");
					PclLog.d(TAG, e);
					// A failure resets the remembered mode to 0, so the next attempt tries both
					// methods again.
					if (mmConnectMode != 0) {
						mmConnectMode = 0;
						writeConnectMode(0);
					}
					checkInterruption(e);
				}
			} catch (Exception e) {
				PclLog.d(TAG, "BtThread: Failed to get method(1)");
				PclLog.d(TAG, e);
				if (mmConnectMode != 0) {
					mmConnectMode = 0;
					writeConnectMode(0);
				}
				checkInterruption(e);
			}

			// Connects the socket that was created with the old method
			if (mmBtSocket != null) {
				if (!checkIdle(new InterruptedException())) {
					PclLog.d(TAG, "BtThread: Trying to connect(1)");
					try {
						mmBtSocket.connect();
						comManager.mBtConnected = true;
						// Mode 1 is only recorded when no mode was known before, so a learned mode
						// is never replaced by a different one.
						if (mmConnectMode == 0) {
							mmConnectMode = 1;
							writeConnectMode(mmConnectMode);
						}
					} catch (IOException connectException) {
						PclLog.d(TAG, "BtThread: Connection failed(1)");
						if (mmConnectMode != 0) {
							mmConnectMode = 0;
							writeConnectMode(0);
						}
						closeBtSocket();
					}
				}
			}
		}

		// Runs only when the first method was skipped or failed, and mode 1 did not rule out SPP.
		if ((mmConnectMode != 1) && (!comManager.mBtConnected) && (!checkIdle(new InterruptedException()))) {
			// This creates a bluetooth socket using a special method of Bluetooth that uses SPP
			sleep(1000);

			try {
				// The closed flag is cleared before creation, so closeBtSocket may later close a
				// socket that was left from the first attempt.
				mmBtSocketClosed = false;
				mmBtSocket = mmBtDevice.createRfcommSocketToServiceRecord(ComManager.SPP_UUID);
			} catch (IOException e) {
				PclLog.d(TAG, "BtThread: Failed to create socket(2)");
				PclLog.d(TAG, e);
			}

			// Connects the socket using the SPP method
			if (mmBtSocket != null) {
				if (!checkIdle(new InterruptedException())) {
					PclLog.d(TAG, "BtThread: Trying to connect(2)");
					try {
						mmBtSocket.connect();
						comManager.mBtConnected = true;
						if (mmConnectMode == 0) {
							mmConnectMode = 2;
							writeConnectMode(mmConnectMode);
						}
					} catch (IOException connectException) {
						PclLog.d(TAG, "BtThread: Connection failed(2)");
						if (mmConnectMode != 0) {
							mmConnectMode = 0;
							writeConnectMode(0);
						}
						closeBtSocket();
					}
				}
			}
		}

		if (comManager.mBtConnected) {
			PclLog.d(TAG, "BtThread: Connection succeeded");
		}

		return comManager.mBtConnected;
	}

	/**
	 * Read data sent by terminal on the socket input stream until it gets a
	 * Thread interruption.
	 *
	 * @throws InterruptedException
	 */
	protected void forwardData() throws InterruptedException {
		byte[] buffer = new byte[8 * 1024];  // buffer store for the stream
		int byteCount;  // bytes returned from read()

		// if connection has been established, read and write data when available
		while ((!checkInterruption(new InterruptedException()))
				&& (comManager.mBtConnected)) {
			// The buffer is cleared on each pass; only the first byteCount bytes are forwarded.
			Arrays.fill(buffer, (byte) 0);
			// Reads input stream
			byteCount = -1;
			if (mmBtInStream != null) {
				try {
					byteCount = mmBtInStream.read(buffer);
				} catch (IOException e) {
					PclLog.d(TAG, "BtThread: read IOException (stream closed)");
				}
			}
			// On end of stream or interruption, everything is torn down and the thread waits 4 s
			// before the caller loop reconnects.
			if ((byteCount == -1) || (checkInterruption(new InterruptedException()))) {
				PclLog.d(TAG, "BtThread: read returns -1 (end stream)");
				closeBtStreams();
				manageDisconnectedSocket();
				checkIdle(new InterruptedException());
				sleep(4000);
			} else {
				if (byteCount > 0) {
					byte[] msgData = Arrays.copyOf(buffer, byteCount);
					// The transmit queue is a fair SynchronousQueue, so this blocks until the
					// transmit queue thread takes the message.
					IpTxQueue.put(msgData);
				}
			}
		}
	}

	/**
	 * Create sockets and starts receiver and sender parts for forwardings
	 * between serial and socket communication
	 */
	@Override
	public void run() {
		PclLog.d(TAG, "BtThread: Started");

		// Backoff index; failed connects wait 1, 2, 4, then 8 s for every further try, and the
		// index resets after a success.
		int btConnectLoop = 0;

		try {
			//Turning off bluetooth Discovery
			comManager.mBtAdapter.cancelDiscovery();
			checkIdle(new InterruptedException());

			mmConnectMode = readConnectMode();

			// This loop attempts to create and connect the bluetooth socket. Once this is done it enters the
			// forwardData(); function. Once forwardData(); is terminated (usually by the connection being terminated)
			// this thread loops around and attempts to re-establish the bluetooth socket.
			while (!checkIdle(new InterruptedException()) && (comManager.mBtAdapter.isEnabled())) {

				// Polls once per second until a terminal address is configured, or leaves the loop
				// when the thread goes idle.
				while ((comManager.mBtRemoteAddress = comManager.getBluetoothAddress()) == null)
				{
					if (checkIdle(new InterruptedException())) {
						break;
					}
					PclLog.d(TAG, "BtThread: No terminal configured!");
					sleep(1000);
				}

				// Get a BluetoothDevice using the remotes address
				mmBtDevice = comManager.mBtAdapter.getRemoteDevice(comManager.mBtRemoteAddress);

				// If connect fails because the thread went idle, no backoff applies and the
				// streams are still fetched from the existing socket.
				if (!connect() && !checkIdle(new InterruptedException())) {
					// wait a little bit before next connect attempt
					sleep((long) (Math.pow(2, btConnectLoop) * 1000));
					if (btConnectLoop < 3) {
						btConnectLoop++;
					}
					continue;
				}

				// Sets output and endIn streams
				try {
					// If this fails, mmBtInStream stays null and forwardData treats the read as
					// end of stream.
					mmBtInStream = mmBtSocket.getInputStream();
					mmBtOutStream = mmBtSocket.getOutputStream();
				} catch (IOException e) {
					PclLog.i(TAG, e);
				}

				btConnectLoop = 0;

				// start communication
				manageConnectedSocket();

				// Returns once the connection is lost or the thread is interrupted
				forwardData();
				//Remotedevice disconnected, next loop will wait for remote device connection again
			}
		} catch (InterruptedException e) {
			PclLog.i(TAG, e);
		} catch (Exception e) {
			PclLog.e(TAG, e);
		} finally {
			// Runs on every exit path, so the streams, socket and relay threads are always
			// released.
			closeBtStreams();
			manageDisconnectedSocket();
		}

		PclLog.d(TAG, "BtThread: Ended");
	}

	/**
	 * Writes data received on input queue to bluetooth terminal side
	 *
	 * @param msgData
	 * @throws InterruptedException
	 */
	@Override
	public  void write(byte[] msgData) throws InterruptedException {
		// The lock is required because mmBtOutStream can be closed
		// in parallel with the following code execution
		synchronized (mBtSocketLock) {
			// Data is dropped without error when the stream is already closed or the thread was
			// interrupted.
			if ((mmBtOutStream != null) && !checkInterruption(new InterruptedException())) {
				try {
					mmBtOutStream.write(msgData);
				} catch (IOException e) {
					PclLog.d(TAG, "BtThread: write IOException (stream closed)");
				}
			}
		}
	}

	/**
	 * Cancels thread
	 */
	@Override
	void cancel() {
		super.cancel();
		// The streams are closed before interrupting, so a read blocked in forwardData returns
		// instead of hanging.
		closeBtStreams();
		interrupt();
	}

	/**
	 * Closes bluetooth socket
	 */
	private static void cleanClose(BluetoothSocket mSocket)
	{
		// Each close step catches its own errors, so a failing reflective step still leads to the
		// normal close.
		if (mSocket == null)
			return;

		try {
			cleanCloseFix(mSocket);
		} catch (Exception e) {
			checkInterruption(e);
			PclLog.e(TAG, "Exception during BluetoothSocket close bug fix: " + e.toString());
		}

		try {
			mSocket.close();
		} catch (Exception e) {
			checkInterruption(e);
			PclLog.e(TAG, "Exception during BluetoothSocket close: " + e.toString());
		}
	}

	private static void cleanCloseFix(BluetoothSocket mSocket) throws IOException
	{
		// Closes the internal LocalSocket and file descriptor directly, then nulls the fields so a
		// later close does not close them again. Reflection errors are only logged; IOExceptions
		// from closing are passed to the caller.
		synchronized (mSocket) {
			// Closes the internal LocalSocket (mSocket field) via reflection
			// before the BluetoothSocket itself is closed.
			Field f = null;
			LocalSocket localSocket = null;
			try {
				f = mSocket.getClass().getDeclaredField("mSocket");
				f.setAccessible(true);
				localSocket = (LocalSocket) f.get(mSocket);
			} catch (Exception e) {
				checkInterruption(e);
				PclLog.e(TAG, "Exception getting mSocket in cleanCloseFix(): " + e.toString());
			}

			if (localSocket != null) {
				localSocket.shutdownInput();
				localSocket.shutdownOutput();
				localSocket.close();

				try {
					f.set(mSocket, null);  // Set the mSocket.mSocket field to null.
				} catch (Exception e) {
					checkInterruption(e);
					PclLog.e(TAG, "Exception setting mSocket = null in cleanCloseFix(): " + e.toString());
				}
			}

			// Closes the internal file descriptor (mPfd field) the same way
			ParcelFileDescriptor pfd = null;
			try {
				f = mSocket.getClass().getDeclaredField("mPfd");
				f.setAccessible(true);
				pfd = (ParcelFileDescriptor) f.get(mSocket);
			} catch (Exception e) {
				checkInterruption(e);
				PclLog.e(TAG, "Exception getting mPfd in cleanCloseFix(): " + e.toString());
			}

			if (pfd != null) {
				pfd.close();

				try {
					f.set(mSocket, null);  // Set the mSocket.mPfd field to null.
				} catch (Exception e) {
					checkInterruption(e);
					PclLog.e(TAG, "Exception setting mPfd = null in cleanCloseFix(): " + e.toString());
				}
			}
		}
	}

	/**
	 * In case of an exception, sets interrupt flag if the cause is an InterruptedException
	 * @param e
	 */
	static void checkInterruption(Exception e) {
		// Reinterrupts the current thread when the swallowed exception was an
		// InterruptedException, so loops that check the interrupt flag still stop.
		if ((e instanceof InterruptedException) && (!currentThread().isInterrupted()))
			currentThread().interrupt();
	}

	/**
	 * Closes the socket input stream
	 */
	public void closeInStream() {
		synchronized (mBtSocketLock) {
			if (mmBtInStream != null) {
				try {
					mmBtInStream.close();
				} catch (IOException e) {
					PclLog.i(TAG, e);
				}
			}
		}
	}

	/**
	 * Closes the socket streams and the socket
	 */
	private void closeBtStreams() {
		closeInStream();
		synchronized (mBtSocketLock) {
			if (mmBtOutStream != null) {
				try {
					mmBtOutStream.close();
				} catch (IOException e) {
					PclLog.i(TAG, e);
				}
				mmBtOutStream = null;
			}
		}
		closeBtSocket();
		// Clearing this ends the forwardData loop and makes connect start from scratch.
		comManager.mBtConnected = false;
	}

	/**
	 * Closes the socket
	 */
	private void closeBtSocket() {
		synchronized (mBtSocketLock) {
			if (mmBtSocket != null) {
				// The flag stops cleanClose from running twice on the same socket.
				if (!mmBtSocketClosed) {
					cleanClose(mmBtSocket);
					mmBtSocketClosed = true;
				}
			}
		}
	}
}
