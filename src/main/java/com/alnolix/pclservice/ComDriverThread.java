package com.alnolix.pclservice;

import android.os.Handler;
import android.os.Message;

import com.alnolix.pclutilities.PclLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;

public abstract class ComDriverThread extends ComThread implements IpQueueThread.SendBufferInterface {
	protected static final int MSG_CLOSE_IP = 0x1338;
	IpThread mIpThread = null;
	IpQueueThread mIpTxThread = null;
	IpQueueThread mIpRxThread = null;
	CountDownLatch mLatch ;
	BlockingQueue<byte[]> IpTxQueue;
	BlockingQueue<byte[]> IpRxQueue;
	protected ComManager comManager;
	
	ComDriverThread(ComManager comm_manager) {
		comManager = comm_manager;
		// Creation of threads queues
		IpTxQueue = new SynchronousQueue<byte[]>(true);
		IpRxQueue = new SynchronousQueue<byte[]>(true);
	}
	/**
	 * Lets other threads ask this driver to close through a message.
	 */
	protected Handler mUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case MSG_CLOSE_IP:
					close();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The manageConnectedSocket creates the threads for signal conversion to Ip
	 *
	 * @throws InterruptedException
	 */
	protected void manageConnectedSocket() throws InterruptedException {

		// When the socket is connected to a device, start the threads that manage the queues.
		mLatch = new CountDownLatch	(3);
		// Creates the threads for signal conversion to/from IP

		PclLog.d(TAG, "%s: manageConnectedSocket start threads", getClass().getSimpleName());

		// Ip Reception (from panadapter)
		mIpRxThread = new IpQueueThread(IpRxQueue, this, mLatch);
		mIpRxThread.start();

		// Ip Emission (to panadapter)
		mIpThread = new IpThread(this);
		mIpThread.start();

		// Queue Emission (to panadapter)
		mIpTxThread = new IpQueueThread(IpTxQueue, mIpThread, mLatch);
		mIpTxThread.start();

		// Wait for all threads running
		mLatch.await();

		PclLog.d(TAG, "%s: manageConnectedSocket Threads running", getClass().getSimpleName());
	}

	/**
	 * Stops all signal converter threads
	 */
	protected void manageDisconnectedSocket() {
		PclLog.d(TAG, "%s: manageDisconnectedSocket stop threads", getClass().getSimpleName());
		// Stops the threads in reverse start order. Each wait polls every 10 ms and gives up if
		// this thread is interrupted, restoring the flag it consumed.
		if (mIpTxThread != null) {
			if (mIpTxThread.isAlive()) {
				PclLog.d(TAG, "%s: manageDisconnectedSocket stop IpTxThread", getClass().getSimpleName());
				mIpTxThread.cancel();
				while ((!isInterrupted()) && (mIpTxThread.isAlive())) {
					try {
						sleep(10);
					} catch (InterruptedException e) {
						interrupt();
						break;
					}
				}
			}
		}
		if (mIpThread != null) {
			if (mIpThread.isAlive()) {
				PclLog.d(TAG, "%s: manageDisconnectedSocket stop IpThread", getClass().getSimpleName());
				mIpThread.cancel();
				while ((!isInterrupted()) && (mIpThread.isAlive())) {
					try {
						sleep(10);
					} catch (InterruptedException e) {
						interrupt();
						break;
					}
				}
			}
		}
		if (mIpRxThread != null) {
			if (mIpRxThread.isAlive()) {
				PclLog.d(TAG, "%s: manageDisconnectedSocket stop IpRxThread", getClass().getSimpleName());
				mIpRxThread.cancel();
				while ((!isInterrupted()) && (mIpRxThread.isAlive())) {
					try {
						sleep(10);
					} catch (InterruptedException e) {
						interrupt();
						break;
					}
				}
			}
		}
		PclLog.d(TAG, "%s: manageDisconnectedSocket threads stopped", getClass().getSimpleName());
	}

	/**
	 * Closes the driver side of the communication
	 */
	public abstract void close();
}
