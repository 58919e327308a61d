/*
 * Android USB host helpers used before a channel opens. They find one bulk OUT and one bulk IN
 * endpoint on an interface, open the device and claim that interface, and obtain the user's
 * permission for the device. requestUsbPermission turns the asynchronous permission dialog into a
 * blocking call. It waits on permissionLock until the broadcast receiver notifies it or the
 * timeout passes, then rechecks the permission.
 */
package com.pax.usbhost;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

class UsbDeviceHelper {
	private static final String TAG = "UsbHost";

	private static final String USB_PERMISSION_ACTION = "com.android.usbcontroller.USB_PERMISSION";

	private UsbDeviceHelper() {
	}

	/**
	 * Returns {out, in} using the first bulk endpoint of each direction; either entry is null when
	 * the interface has none, so callers must check both.
	 */
	public static UsbEndpoint[] findEndpoints(UsbInterface intf) {
		UsbHostLog.logDebug(TAG, "try findEndpoints");

		UsbEndpoint epOut = null;
		UsbEndpoint epIn = null;
		int endpointCount = intf.getEndpointCount();
		UsbHostLog.logDebug(TAG, "endpoint count = " + endpointCount);
		for (int i = 0; i < endpointCount; i++) {
			UsbEndpoint ep = intf.getEndpoint(i);
			UsbHostLog.logDebug(TAG, "############" + i + "-" + ep + "###########");
			final int type = ep.getType();
			final int direction = ep.getDirection();
			if (type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (direction == UsbConstants.USB_DIR_OUT && epOut == null) {
					epOut = ep;
					UsbHostLog.logDebug(TAG, "find Out endpoints success, address = 0x" + Integer.toHexString(epOut.getAddress()));
					UsbHostLog.logDebug(TAG, "Out endpoint MaxPacketSize = " + epOut.getMaxPacketSize());
				}
				if (direction == UsbConstants.USB_DIR_IN && epIn == null) {
					epIn = ep;
					UsbHostLog.logDebug(TAG, "find In endpoints success, address = 0x" + Integer.toHexString(epIn.getAddress()));
					UsbHostLog.logDebug(TAG, "In endpoint MaxPacketSize = " + epIn.getMaxPacketSize());
				}
			} else {
				UsbHostLog.logDebug(TAG, "not bulk interface");
			}
		}

		if (epOut == null && epIn == null) {
			UsbHostLog.logError(TAG, "epOut & epIn Not found");
		}

		return new UsbEndpoint[]{epOut, epIn};
	}

	public static UsbDeviceConnection openAndClaim(Context context, UsbDevice device, UsbInterface intf) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbDeviceConnection connection = manager.openDevice(device);
		if (connection == null) {
			UsbHostLog.logError(TAG, "Open device failed");
			return null;
		}

		// Claims without forcing first and forces only if that fails; forcing detaches a kernel
		// driver holding the interface. If both attempts fail, the connection is closed.
		if (connection.claimInterface(intf, false) || connection.claimInterface(intf, true)) {
			UsbHostLog.logDebug(TAG, "claim interface success");
			return connection;
		} else {
			UsbHostLog.logError(TAG, "claim interface failed");
			connection.close();
			return null;
		}
	}

	/**
	 * Returns 0 when the device ends up permitted and -1 otherwise. The outcome comes from
	 * hasPermission after the wait, not from the broadcast extras, which are only logged. timeout
	 * is in milliseconds, and 0 waits until the broadcast arrives.
	 */
	public static int requestUsbPermission(Context context, UsbDevice device, int timeout) {
		int requestPermissionRet = 0;
		UsbHostLog.logDebug(TAG, ">>try request permission");
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (!usbManager.hasPermission(device)) {
			UsbHostLog.logWarn(TAG, "No permission, request permission");

			BroadcastReceiver usbPermissionActionReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					UsbHostLog.logDebug(TAG, "usbPermissionActionReceiver");
					String action = intent.getAction();
					if (USB_PERMISSION_ACTION.equals(action)) {
						synchronized (this) {
							UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
							if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
								if (usbDevice != null) {
									UsbHostLog.logDebug(TAG, "USB EXTRA_PERMISSION_GRANTED");
								} else {
									UsbHostLog.logDebug(TAG, "USB EXTRA_PERMISSION_GRANTED NULL");
								}
							} else {
								UsbHostLog.logDebug(TAG, "USB EXTRA_PERMISSION_GRANTED NULL");
							}
						}
						synchronized (permissionLock) {
							permissionLock.notifyAll();
						}
					}
				}
			};
			// Registered without a handler, the receiver runs on the main thread. A call made on
			// the main thread blocks that delivery and returns only after the timeout.
			context.registerReceiver(usbPermissionActionReceiver, new IntentFilter(USB_PERMISSION_ACTION));
			PendingIntent permissionPendingIntent;
			// From Android 12 a PendingIntent needs an explicit mutability flag; mutable lets the
			// system add the device and grant extras.
			int flags = Build.VERSION.SDK_INT > Build.VERSION_CODES.R
					? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
					: PendingIntent.FLAG_UPDATE_CURRENT;
			// setPackage limits the broadcast to this app, matching the receiver registered above.
			Intent permissionIntent = new Intent(USB_PERMISSION_ACTION).setPackage(context.getPackageName());
			permissionPendingIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, flags);
			usbManager.requestPermission(device, permissionPendingIntent);
			UsbHostLog.logDebug(TAG, "wait permission start....");
			try {
				synchronized (permissionLock) {
					permissionLock.wait(timeout);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			context.unregisterReceiver(usbPermissionActionReceiver);
			UsbHostLog.logDebug(TAG, "request permission end");

		} else {
			UsbHostLog.logDebug(TAG, "Has permission");
		}

		if (!usbManager.hasPermission(device)) {
			requestPermissionRet = -1;
		}

		return requestPermissionRet;
	}

	private static final Object permissionLock = new Object();
}
