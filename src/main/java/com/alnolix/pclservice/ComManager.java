/*
 * Picks and starts one communication driver from a pairing entry stored by another package, and
 * tears it down again. startCommandAsync first idles and cancels any previous driver thread, then
 * runs startCommand on a fresh worker thread. startCommand reads the activated companion entry and
 * splits it on underscores. Three or more fields start an IP scanner, plus a broadcast receiver
 * that feeds it connection state. Otherwise a value with ':' at index 2 takes the Bluetooth path,
 * and anything else starts the USB thread. The driver thread sits in a static field so the static
 * setIdle can reach it, and destroy undoes all of this.
 */
package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.alnolix.pclutilities.PclLog;
import com.alnolix.pclutilities.PclUtilities;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.UUID;

/**
 * The implementation of the Bluetooth service./usb service..
 */
public class ComManager 
{
    /** API */
    public static final String ACTION_USB_DEVICE_ATTACHED = "com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED"; 
    
    /** The message types sent from the BluetoothPortsService Handler */
    static final int NOTIFICATION_BLUETOOTH = 0;
    
    /** Intent request codes */
    static final int REQUEST_ENABLE_BT = 1;

    /** A Serial Port Profile UUID */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static final String TAG = "PCLSERVICELIB_2.24.03";

    /**
     * Owning service, used as the Context for registering receivers, starting the enable activity
     * and reading the other package's file.
     */
    Service mContext;
    
    BluetoothAdapter mBtAdapter = null;
    /**
     * Receiver for adapter on/off changes. It is registered only on the Bluetooth path, and is
     * unregistered both before re-registering and in destroy.
     */
    private BluetoothReceiver mBtReceiver = null;
    /**
     * Set to 1 once the adapter is known to be on and 0 otherwise. startBtThread refuses to start
     * unless it is 1, and BluetoothReceiver updates it when the adapter state changes.
     */
    private int mBtEnabled;
    PclUtilities mPclUtil;
    /**
     * Static, so a PACKAGE_NAME or FILE_NAME extra from one start request stays in force for later
     * requests and other instances until another extra replaces it.
     */
    private static String mPackageName = "com.alnolix.btpairing";
    private static String mFileName = "pairing_addr.txt";
    boolean mBtConnected;
    /**
     * Address returned by getBluetoothAddress. It is null when the file is missing, is not 17
     * characters long, or names no bonded device.
     */
    String mBtRemoteAddress;
    
    // ip-/usb-/bluetooth- specific stuff
    static ComDriverThread mComDriverThread = null;
    
    // pairing params
    String mActivatedCompanion;
    
    // network state info receiver
    private boolean mNetworkInfoReceiverRegistered = false;
    
    // thread for scanning network
    private SendConnectIpTerminals mSendConnectIpTerminals = null;
    
    /**
     * Worker thread running startCommand; destroy waits for it to end before stopping anything
     * else.
     */
    private Thread mThread;
    
    //Connection result event notifies whether connected to ingenico device
    public enum Status{
        /**
         * Bluetooth adapter not found or disabled by user
         */
        NO_BLUETOOTH_ADAPTER,
        /**
         * No remote device paired
         */
        NO_BLUETOOTH_PAIRED_DEVICE,
        /**
         * connection with remote device is successfully established
         */
        BLUETOOTH_CONNECTED,
        /**
         * The remote device has disconnect from path.
         */
        BLUETOOTH_DISCONNECTED,
        /*
         * The connection trial with remote device has failed.
         */
        BLUETOOTH_CONNECTION_FAILED
    } ;
    
     /**
     * Constructor.
     * @param context  The service context
     */
    ComManager(Service context ) {
        mContext = context;
    }

    /**
     * A driver left over from an earlier start is idled and cancelled before a new one can be
     * created. It is set idle first because ComThread.checkIdle throws while idle. The field is
     * then cleared, so setIdle no longer reaches the old thread.
     */
    private void create()
    {
        PclLog.d(TAG, "create(ComManager)");

        // (re)init IP thread
        if (mComDriverThread != null) 
        {
            mComDriverThread.setIdle(true);
            mComDriverThread.cancel();
            mComDriverThread = null;
        }
    }
    
    /**
     * Stop all threads
     */
    public void destroy() 
    {
        PclLog.d(TAG,"destroy(ComManager)");

        if (mThread != null) 
        {
            if (mThread.isAlive())
            {
                try 
                {
                    // Blocks until startCommand has returned. If this thread is interrupted while
                    // waiting, its interrupt flag is restored and teardown carries on.
                    mThread.join();
                } catch (InterruptedException ex) 
                {
                    Thread.currentThread().interrupt();
                }
            }
            mThread = null;
        }
        
        if (mBtAdapter != null) 
        {
            mBtAdapter.cancelDiscovery();
        }
        
        if (mComDriverThread != null) 
        {
            // for java AtomicBoolean mStopping
            if(mComDriverThread.isAlive()){
                mComDriverThread.cancel();
            }
            mComDriverThread = null;
        }

        // stop scanner for network
        if (mSendConnectIpTerminals != null) 
        {
            mSendConnectIpTerminals.cancel();
            mSendConnectIpTerminals = null;
        }

        // stop scanner for pairing
        if (mBtReceiver != null) 
        {
            // Nulled after unregistering so a later destroy does not unregister it twice, which
            // Android rejects with an IllegalArgumentException.
            mContext.unregisterReceiver(mBtReceiver);
            mBtReceiver = null;
        }
        
        // stop receiver for wifi
        if (mNetworkInfoReceiverRegistered) 
        {
            mContext.unregisterReceiver(stateReceiver);
        }
        mPclUtil = null;
    }

    /**
     * Start the work.
     */
    public void startCommandAsync( final Intent intent) 
    {
        // create() runs on the caller's thread, so the previous driver is already cancelled before
        // the new worker starts.
        create();
        mThread = new Thread(() -> startCommand(intent));
        mThread.start();
    }
    public void startCommand(Intent intent) 
    {
        if(intent != null) 
        {
            PclLog.d(TAG, "startCommand(ComManager)");
            // Both extras are optional; a missing one keeps the previous static value, which
            // starts at the default above.
            String packageName =intent.getStringExtra("PACKAGE_NAME");
            if(packageName != null) 
            {
                mPackageName = packageName;
            }
            String fileName =intent.getStringExtra("FILE_NAME");
            if(fileName != null) 
            {
                mFileName = fileName;
            }
            PclLog.d(TAG, "startCommand(ComManager):%s/%s", mPackageName, mFileName);

            // PclUtilities is rebuilt on every start so that it uses the current package and file
            // names.
            mPclUtil = new PclUtilities(mContext, mPackageName, mFileName);
            mActivatedCompanion = mPclUtil.getActivatedCompanion();
            // With no activation entry, nothing is started and no receiver is registered.
            if ( mActivatedCompanion == null ||  mActivatedCompanion.isEmpty()) 
            {
                return;
            }

            PclLog.d(TAG, "startCommand(ComManager): activated = %s", mActivatedCompanion);

            // Example: an entry with three underscore-separated fields gives params of length 3
            // and takes the IP branch, using params[0], params[1] and a lowercased params[2]. A
            // single field such as a 17-character colon-separated address gives length 1 and falls
            // to the character test below.
            String [] params = mActivatedCompanion.split("_");
            // Gives this worker thread a Looper for objects created on it below. Looper.prepare
            // throws if the thread already has one; startCommandAsync avoids that by running each
            // call on a new thread.
            Looper.prepare();

            if(params.length > 2) // PayDroid + x.x.x.x (IP) + port
            {
                if(!params[1].equals("255.255.255.255"))
                {
                    if (mSendConnectIpTerminals != null)
                    {
                        mSendConnectIpTerminals.cancel();
                    }
                    mSendConnectIpTerminals = new SendConnectIpTerminals(
                            mContext.getApplicationContext(), mPclUtil, params[0], params[1],
                            params[2].toLowerCase(), false);
                    // RECEIVER_NOT_EXPORTED keeps other apps from delivering STATE_CHANGED to this
                    // receiver. The flag set next tells destroy to unregister it.
                    mContext.registerReceiver(stateReceiver,
                            new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
                    mNetworkInfoReceiverRegistered = true;
                    mSendConnectIpTerminals.start();
                }
            }
            else
            {
                // activation pattern = BT MAC address
                if (mActivatedCompanion.charAt(2) == ':') 
                {
                    // Without the Android 12 Bluetooth permissions the Bluetooth path stops here,
                    // and no receiver or thread is started.
                    if (checkPermissions()) 
                    { 
                        // Get local Bluetooth adapter
                        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                        // Called before the enabled test below; if the adapter is null or still
                        // off at this point, the result is null.
                        mBtRemoteAddress = getBluetoothAddress();
                        if (mBtAdapter != null) 
                        {
                            // Register for broadcasts on BluetoothAdapter state change
                            if (mBtReceiver != null)
                            {
                                // A receiver left from an earlier start is removed first, so only
                                // one BluetoothReceiver stays registered.
                                mContext.unregisterReceiver(mBtReceiver);
                            }
                            mBtReceiver = new BluetoothReceiver();
                            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                            mContext.registerReceiver(mBtReceiver,filter);

                            // If BT is not on, request that it be enabled.
                            // See checkPermissions() for the list of required BT permissions
                            if (!mBtAdapter.isEnabled()) 
                            {
                                // The driver thread is not started here; BluetoothReceiver starts
                                // it once the adapter reports STATE_ON.
                                mBtEnabled = 0;
                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                                // Service context, which has no task of its own.
                                enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(enableIntent);

                            }
                            else
                            {
                                mBtEnabled = 1;
                                startBtThread();
                            }
                        }
                    }
                }
                else
                {
                    // Any entry with two fields or fewer and no ':' at index 2 goes to USB, with
                    // no permission or adapter check.
                    startUsbThread();
                }
            }
        }
        else
        {
            PclLog.d(TAG, "startCommand(ComManager): Intent is NULL!!!!");
        }
    }
     
    /**
     * Static, so callers without a ComManager reference can switch the current driver thread; it
     * does nothing when no thread exists.
     */
    public static void setIdle(boolean idle) 
    {
        if (mComDriverThread != null)
        {
            mComDriverThread.setIdle(idle);
        }
    }
 
    // Thread to process Network Broadcast messages
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {         
        @Override         
        public void onReceive(Context context, Intent intent) {              
            // The value CONNECTED passes true to setPclIsConnected and any other value passes
            // false. Broadcasts that arrive after destroy has nulled the scanner are ignored.
            String state = intent.getStringExtra("state"); 
            
            // check if thread is still alive
            if (mSendConnectIpTerminals != null ) 
            {
                if(state.equals("CONNECTED"))
                {
                    mSendConnectIpTerminals.setPclIsConnected(true);
                }
                else
                {
                    mSendConnectIpTerminals.setPclIsConnected(false);
                }
            }
        } 
    }; 

    
    /**
     * Called both from startCommand and from BluetoothReceiver on STATE_ON; it starts nothing
     * unless the adapter exists and is marked enabled.
     */
    private void startBtThread() 
    {
        // Start Bluetooth thread...
        if ((mBtAdapter != null) && (mBtEnabled == 1))
        {
            mComDriverThread = new BluetoothThread(this);
            mComDriverThread.start();
        }
    }

        
    private void startUsbThread()
    {
        PclLog.d(TAG,"startUsbThread");
                
        // Start USB thread...
        mComDriverThread = new UsbThread(this);
        mComDriverThread.start();
    }

    
    // For Android 12, need to check permissions
    boolean checkPermissions() 
    {
        // Each denied permission is logged separately, so both are reported before false is
        // returned. Below API 31 no check is made and the result is true.
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= 31) 
        {
            if (mContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) 
            {
                PclLog.e(TAG, "%s not granted", android.Manifest.permission.BLUETOOTH_CONNECT);
                ret = false;
            }
            if (mContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) 
            {
                PclLog.e(TAG, "%s not granted", android.Manifest.permission.BLUETOOTH_SCAN);
                ret = false;
            }
        }
        return ret;
    }
    
    
    /**
     * Reads a pairing address from a file owned by the other package. It returns the address only
     * if it equals, by exact String.equals, the address of a device already bonded to this
     * adapter. A missing package or file, a read that does not give exactly 17 characters, an
     * adapter that is off, or no matching bonded device all yield null.
     */
    String getBluetoothAddress() 
    {
        FileInputStream pairingInput = null;
        try 
        {
            // createPackageContext opens the files of the package named by mPackageName; either
            // failure leaves pairingInput null.
            Context companion =  mContext.createPackageContext(mPackageName, 0);
            pairingInput = companion.openFileInput(mFileName);
        } catch (PackageManager.NameNotFoundException | FileNotFoundException ex) { }
        if (pairingInput == null) 
        {
            return null;
        }
        char[] in = new char[17];
        InputStreamReader sr = new InputStreamReader (pairingInput);
        int inLen;
        try 
        {
            // A single read call fills at most 17 chars, the length of a colon-separated address
            // such as AA:BB:CC:DD:EE:FF. Fewer characters from that one call reject the file, and
            // characters after the 17th are never read.
            inLen = sr.read(in);
            sr.close();
            if (inLen != 17) 
            {
                return  null;
            }
        } catch (IOException ex) 
        {
            PclLog.i(TAG, ex);
            return  null;
        }
        
        try 
        {
            String strBtAddress = new String(in);
            // Any exception from the adapter calls, including one from a null mBtAdapter, is
            // logged and ends in null.
            if (mBtAdapter.isEnabled()) 
            {
                Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
                if (pairedDevices != null && !pairedDevices.isEmpty()) 
                {
                    for (BluetoothDevice device : pairedDevices) 
                    {
                        if(device.getAddress().equals(strBtAddress)) 
                        {
                            PclLog.d(TAG, "strBtAddress=%s",strBtAddress);
                            return strBtAddress;
                        }
                    }
                }
            }
        } catch (Exception ex) 
        {
            PclLog.e(TAG, ex);
        }
        return  null;
    }

      
    /**
     * Acts only on ACTION_STATE_CHANGED. The intermediate turning-on and turning-off states match
     * neither test and change nothing.
     */
    class BluetoothReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            PclLog.d(TAG, "mBtReceiver action=%s",action);

            // When bluetooth adapter state has changed
            if ( BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // 0 is used when the extra is missing; it matches neither STATE_ON nor STATE_OFF,
                // so such an intent is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                PclLog.d(TAG, "mBtReceiver state=%d",state);

                // bluetooth adapter is enabled
                if ( BluetoothAdapter.STATE_ON == state)
                {
                    mBtEnabled = 1;
                    startBtThread();
                }
                // bluetooth adapter is disabled
                else if ( BluetoothAdapter.STATE_OFF == state)
                {
                    mBtEnabled = 0;
                    if (mComDriverThread != null && mComDriverThread.isAlive()) 
                    {
                        // The thread is interrupted rather than cancelled. Its mStopping flag
                        // stays false, and only the interrupt status signals the stop.
                        mComDriverThread.interrupt();
                    }
                }
            }
        }
    }
}
