/*
 * Finds candidate companion terminals and records which one is activated. Bluetooth candidates are
 * bonded devices whose address starts with a prefix added through AddAuthorizedBTAddr, USB
 * candidates are attached devices with one of two vendor ids, and IP terminals sit in a set that
 * callers fill through getIPTerminals. Each companion's activate writes its identifier over the
 * pairing file, and getActivatedCompanion reads the first line back.
 */
package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Companion (paired terminal) bookkeeping of the PCL service. The activated companion is the
 * first line of the pairing file {@code fileName} in the files folder of {@code packageName}:
 * a Bluetooth address, a USB device name, or {@code name_ip_mac} for an IP terminal.
 */
public class PclUtilities {

    private static final String TAG = "PCLUTIL_2.24.03";

    private final Context mContext;
    private final String mPackageName;
    private final String mFileName;
    /**
     * Stored upper-cased and compared with startsWith against upper-cased addresses, so case never
     * matters; e.g. prefix "ab:cd" matches "AB:CD:12:34:56:78".
     */
    private final List<String> mAuthorizedBTAddr = new ArrayList<>();
    private final Set<IpTerminal> mIpTerminals = new HashSet<>();

    public PclUtilities(Context context, String packageName, String fileName) {
        mContext = context;
        mPackageName = packageName;
        mFileName = fileName;
    }

    /** Adds an address prefix (e.g. "54:E1:40") of Bluetooth devices that may be companions. */
    public void AddAuthorizedBTAddr(String addr) {
        // A null addr throws; a prefix added twice is harmless because the match loop stops at the
        // first hit.
        mAuthorizedBTAddr.add(addr.toUpperCase());
    }

    /** The bonded Bluetooth devices in the authorized ranges; null when Bluetooth is off. */
    public Set<BluetoothCompanion> GetPairedCompanions() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Null, not an empty set, signals a missing or disabled adapter, so callers must tell the
        // two apart.
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        Set<BluetoothCompanion> result = new HashSet<>();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            String address = device.getAddress().toUpperCase();
            for (String range : mAuthorizedBTAddr) {
                // The break adds each device at most once, even when several prefixes match it.
                if (address.startsWith(range)) {
                    result.add(new BluetoothCompanion(device));
                    break;
                }
            }
        }
        return result;
    }

    /** The USB devices of the known terminal vendors. */
    public Set<UsbCompanion> getUsbCompanions() {
        Set<UsbCompanion> result = new HashSet<>();
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // Unlike the Bluetooth lookup, a missing service gives an empty set, not null.
        if (manager == null) {
            return result;
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == IngenicoUsbId.VENDOR_INGENICO || device.getVendorId() == IngenicoUsbId.VENDOR_SAGEM) {
                result.add(new UsbCompanion(manager, device));
            }
        }
        return result;
    }

    /** The IP terminals met so far. */
    public Set<IpTerminal> getIPTerminals() {
        // The live set is returned, so callers add and remove terminals directly; IpTerminal keeps
        // Object's equals, so two terminals with equal fields are both kept.
        return mIpTerminals;
    }

    /** The activated companion read from the pairing file, or null when none is activated. */
    public String getActivatedCompanion() {
        try {
            // Reading and the activate writes both go through the other package's context, so they
            // act on that package's files folder, not this app's.
            Context companion = mContext.createPackageContext(mPackageName, 0);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(companion.openFileInput(mFileName), StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                // Only the first line counts, trimmed; a blank first line, a missing file or a
                // missing package all give null.
                return (line == null || line.trim().isEmpty()) ? null : line.trim();
            }
        } catch (PackageManager.NameNotFoundException | IOException e) {
            return null;
        }
    }

    private boolean setActivatedCompanion(String name) {
        // MODE_PRIVATE replaces the whole file, so the new identifier becomes its only line, with
        // no line break; a missing package gives false without a log, other I/O errors are logged
        // as warnings.
        try (FileOutputStream out = mContext.createPackageContext(mPackageName, 0).openFileOutput(mFileName, Context.MODE_PRIVATE)) {
            out.write(name.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (IOException e) {
            PclLog.w(TAG, e);
            return false;
        }
    }

    /**
     * Inner class, so activate writes through the outer instance's context and pairing file.
     */
    public class BluetoothCompanion {
        private final BluetoothDevice mDevice;

        BluetoothCompanion(BluetoothDevice device) {
            mDevice = device;
        }

        public BluetoothDevice getBluetoothDevice() {
            return mDevice;
        }

        public String getName() {
            return mDevice.getName();
        }

        public boolean activate() {
            // Stores the address exactly as the device reports it, while the range check compared
            // upper-cased copies.
            return setActivatedCompanion(mDevice.getAddress());
        }
    }

    public class UsbCompanion {
        private final UsbManager mManager;
        private final UsbDevice mDevice;
        private UsbDeviceConnection mConnection;

        UsbCompanion(UsbManager manager, UsbDevice device) {
            mManager = manager;
            mDevice = device;
        }

        public UsbDevice getUsbDevice() {
            return mDevice;
        }

        public String getName() {
            return mDevice.getDeviceName();
        }

        public boolean isActivated() {
            // Reads the pairing file again on every call; false when nothing is activated, since
            // equals(null) is false.
            return mDevice.getDeviceName().equals(getActivatedCompanion());
        }

        public UsbDeviceConnection openDevice() {
            // openDevice gives null when the device cannot be opened; the result is kept so
            // closeDevice can release it.
            mConnection = mManager.openDevice(mDevice);
            return mConnection;
        }

        public void closeDevice() {
            // The field is cleared after closing, so a second closeDevice does nothing.
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }

        /** No USB serial driver is bundled, so no port is offered. */
        public UsbSerialPort getUsbSerialPort() {
            return null;
        }
    }

    public class IpTerminal {
        private final String mName;
        private final String mIp;
        private final String mMac;

        public IpTerminal(String name, String ip, String mac) {
            mName = name;
            mIp = ip;
            mMac = mac;
        }

        public String getIp() {
            return mIp;
        }

        public String getMac() {
            return mMac;
        }

        public boolean activate() {
            // The identifier joins name, ip and mac with underscores, the same text toString
            // gives, e.g. A, 1 and 2 give A_1_2.
            return setActivatedCompanion(mName + "_" + mIp + "_" + mMac);
        }

        @Override
        public String toString() {
            return mName + "_" + mIp + "_" + mMac;
        }
    }
}
