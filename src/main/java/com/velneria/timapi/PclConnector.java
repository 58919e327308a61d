package com.velneria.timapi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alnolix.pclservice.PclBinder;
import com.alnolix.pclservice.PclService;
import com.alnolix.pclutilities.PclUtilities;
import com.velneria.timapi.comm.CommEndpoint;
import com.velneria.timapi.comm.CommEndpointFactories;
import com.velneria.timapi.comm.CommListener;
import com.velneria.timapi.comm.PclCommEndpoint;
import com.velneria.timapi.comm.TimPclCommException;
import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.constants.ResultCode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PclConnector {

    public static final String CLASS_NAME = PclConnector.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Name of the pairing address file, created in the app files directory and handed both to
     * PclUtilities and, as FILE_NAME, to the service intent.
     */
    private static final String FILENAME_PAIRING_ADDR = "pairing_addr.txt";

    /**
     * Bounds in seconds that the terminal's connect timeout is clamped into before it becomes the
     * watchdog delay.
     */
    private static final int MIN_INITIAL_SERVER_RESPONSE_TIMEOUT_SECONDS = 30;
    private static final int MAX_INITIAL_SERVER_RESPONSE_TIMEOUT_SECONDS = 60;

    private final CommEndpoint socketEndpoint;
    private final int initialServerResponseTimeoutMs;

    /**
     * Non-null from the moment startBridge requests the service binding until stopBridge unbinds;
     * connect() uses it to tell whether the bridge must be started again.
     */
    private BridgeConnectionHandler bridgeConnectionHandler = null;
    private PclUtilities.BluetoothCompanion companion = null;
    private StateReceiver stateReceiver = null;
    /**
     * Set only by a CONNECTED state broadcast and cleared by stopBridge, so after a teardown the
     * socket waits for a fresh broadcast.
     */
    private boolean bridgeEstablished = false;
    private boolean serverConnected = false;
    /**
     * Turns true on the first message received after the socket connects; while false, sends arm
     * the watchdog and a socket close counts as a failed connection rather than a lost one.
     */
    private boolean serverConnectionValidated = false;
    /**
     * Each increment makes every watchdog scheduled earlier do nothing when it fires, because the
     * watchdog compares the value it captured against this one.
     */
    private int initialServerResponseWatchdogGeneration = 0;
    /**
     * True while a connect has been requested but the socket has not yet reported connected,
     * including while waiting for the bridge.
     */
    private boolean pendingServerConnection = false;
    /**
     * The listener and endpoint are set and cleared together by setEndpoint and clearEndpoint;
     * while the listener is null, failures are thrown as TimPclCommException instead of reported.
     */
    private CommListener listener;
    private PclCommEndpoint endpoint = null;

    private final Context context = TerminalAndroid.getAppContextOrThrow();

    /**
     * Starts the bridge at construction, before any listener exists, so a runtime failure there is
     * thrown as TimPclCommException, and an IOException from creating the pairing file propagates
     * out of the constructor.
     */
    public PclConnector(Terminal terminal) throws IOException {
        TerminalSettingsImmutable settings = terminal.getSettings();

        TerminalSettings socketSettings = new TerminalSettings();
        socketSettings.setConnectionMode(ConnectionMode.ON_FIX_IP);
        socketSettings.setConnectionIPString("127.0.0.1");
        socketSettings.setConnectionIPPort(7784);
        socketSettings.setLogDir(settings.getLogDir());
        socketSettings.setLogFileCountPerArchive(settings.getLogFileCountPerArchive());
        socketSettings.setLogRetainArchiveCount(settings.getLogRetainArchiveCount());
        socketSettings.setLogRetainFileCount(settings.getLogRetainFileCount());
        // The terminal's connect timeout is clamped to 30..60 s: 20 s gives 30000 ms, 45 s gives
        // 45000 ms and 90 s gives 60000 ms.
        initialServerResponseTimeoutMs = getInitialServerResponseTimeoutMs(settings);
        logger.info("Initial SIXml response watchdog timeout set to " + initialServerResponseTimeoutMs
                    + "ms (connectTimeout="
                    + settings.getConnectTimeout()
                    + "s, min=" + MIN_INITIAL_SERVER_RESPONSE_TIMEOUT_SECONDS + "s, max=" + MAX_INITIAL_SERVER_RESPONSE_TIMEOUT_SECONDS + "s)");

        // The socket endpoint reports to SocketEndpointListener, so every socket event first
        // updates this connector's flags before reaching the outer listener.
        socketEndpoint = CommEndpointFactories
                .getFactory("socket")
                .createEndpoint(
                        terminal, 
                        new TerminalSettingsImmutable(socketSettings), 
                        new SocketEndpointListener());

        startBridge();
    }

    /**
     * Tears down the bridge and the service binding first, then releases the socket endpoint under
     * the lock.
     */
    public void dispose() {
        stopBridge();
        synchronized (this) {
            if (null != socketEndpoint) socketEndpoint.dispose();
        }
    }

    /**
     * Initiates connection to server
     */
    public synchronized void connect(boolean fromSavedState) throws IOException {
        logger.entering(CLASS_NAME, "connect");
        logger.info("connect(): fromSavedState=" + fromSavedState
                    + " flags(serverConnected=" + serverConnected
                    + ", pendingServerConnection=" + pendingServerConnection
                    + ", bridgeEstablished=" + bridgeEstablished
                    + ", bridgeConnectionHandler=" + (bridgeConnectionHandler != null)
                    + ")");
        // Connecting is refused while the socket is up or a connect is already under way; callers
        // must disconnect first.
        if (serverConnected) {
            throw new IllegalStateException("Server already connected");
        }
        if (pendingServerConnection) {
            throw new IllegalStateException("Server already connecting");
        }
        // Without a bridge the request is only marked pending, and the CONNECTED broadcast then
        // opens the socket; with a bound but not yet connected bridge the same waiting applies;
        // only an established bridge connects at once.
        if (null == bridgeConnectionHandler) {
            startBridge();
            pendingServerConnection = true;
        } else if (bridgeEstablished) {
            connectServer();
        } else {
            pendingServerConnection = true;
        }
        logger.exiting(CLASS_NAME, "connect");
    }

    /**
     * Terminates connection to server
     */
    public synchronized void disconnect() {
        logger.entering(CLASS_NAME, "disconnect");
        disconnectServer();
        logger.exiting(CLASS_NAME, "disconnect");
    }

    /**
     * Sends a message to the server over the local socket endpoint.
     *
     * @param priority Priority passed on to the socket endpoint.
     * @param message Message bytes to send.
     */
    public synchronized void sendMessage(int priority, byte[] message) throws IOException {
        // The first byte of the message is left out of the logged text; an empty array makes this
        // call throw before the try block, so that case is not turned into a connection failure.
        logger.entering(CLASS_NAME, "sendMessage", new String(message, 1, message.length - 1, StandardCharsets.UTF_8));
        try {
            if (!serverConnected || null == socketEndpoint) {
                throw new IllegalStateException("Server not connected");
            }

            socketEndpoint.sendMessage(priority, message);
            // Each send before the first reply arms a new watchdog, whose generation increment
            // leaves only the latest one able to fire.
            if (!serverConnectionValidated) {
                scheduleInitialServerResponseWatchdog();
            }
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, CommEndpoint.class.getCanonicalName() + ".sendMessage", e);
            // With no listener the failure is thrown to the caller; otherwise the socket is
            // dropped and the listener is told, so the exception is not seen by the caller.
            if (null == listener) {
                throw new TimPclCommException(ResultCode.TIM_COMMUNICATION_FAILURE.ordinal(), ErrorMessages.getErrorMessageOrNull(ResultCode.TIM_COMMUNICATION_FAILURE, "en"), e);
            }
            disconnectServer();
            listener.connectionFailed(ResultCode.TIM_COMMUNICATION_FAILURE);
        }
        logger.exiting(CLASS_NAME, "sendMessage");
    }

    public synchronized PclCommEndpoint getEndpoint() {
        return endpoint;
    }

    /**
     * Drops any current server connection first, so flags and watchdogs left from the previous
     * endpoint are reset before the new listener takes over.
     */
    public synchronized void setEndpoint(PclCommEndpoint endpoint, CommListener listener) {
        logger.entering(CLASS_NAME, "setEndpoint()", new Object[]{endpoint, listener});
        disconnectServer();

        this.endpoint = endpoint;
        this.listener = listener;
        logger.exiting(CLASS_NAME, "setEndpoint()");
    }

    /**
     * Like setEndpoint, drops the server connection before forgetting the endpoint; afterwards
     * failures are thrown rather than reported.
     */
    public synchronized void clearEndpoint() {
        logger.entering(CLASS_NAME, "setEndpoint()", endpoint);
        disconnectServer();

        this.endpoint = null;
        this.listener = null;
        logger.exiting(CLASS_NAME, "setEndpoint()");
    }

    /**
     * Callers hold the monitor; the socket is closed first, then the PCL endpoint, then the
     * listener is told it was disconnected.
     */
    private void onConnectionLost() {
        CommListener listener = this.listener;
        disconnectServer();

        if (endpoint != null) {
            endpoint.disconnect();   
        }
        
        if (null != listener) {
            listener.disconnected();
        }
    }

    private void startBridge() throws IOException, SecurityException {
        logger.entering(CLASS_NAME, "startBridge");
        try {
            // Starting is a no-op once a binding has been requested, so calling it from both the
            // constructor and connect() binds the service once.
            if (null != bridgeConnectionHandler) {
                logger.info("Device already connected");
                logger.exiting(CLASS_NAME, "startBridge");
                return;
            }
            File file = new File(context.getFilesDir(), FILENAME_PAIRING_ADDR);
            // The pairing file must exist before PclUtilities reads it; createNewFile leaves an
            // existing file untouched.
            file.createNewFile();
            PclUtilities utilities = new PclUtilities(context, context.getPackageName(), FILENAME_PAIRING_ADDR);
            for (String addr : TerminalAndroid.authorizedBTAddressRanges) {
                utilities.AddAuthorizedBTAddr(addr);
            }
            Set<PclUtilities.BluetoothCompanion> companions = utilities.GetPairedCompanions();
            // A null set is taken to mean Bluetooth is off and an empty one that no suitable
            // device is paired; both end up in the catch below.
            if (null == companions) {
                throw new IllegalStateException("Bluetooth is disabled");
            }
            if (companions.isEmpty()) {
                throw new IllegalStateException("No PCL supporting devices paired");
            }
            // Only one device is used; with several paired, which one is picked depends on the
            // set's iteration order.
            PclUtilities.BluetoothCompanion tmpCompanion = companions.iterator().next();
            logger.info("Connect to device: " + tmpCompanion.getBluetoothDevice().getName());

            if (!tmpCompanion.activate()) {
                throw new IllegalStateException("Failed activating device");
            }
            // The receiver is registered once and kept until stopBridge, so repeated starts do not
            // register it twice.
            if (null == stateReceiver) {
                stateReceiver = new StateReceiver();
                logger.info("Register State Receiver for SDK" + Build.VERSION.SDK_INT);
                // Apps targeting Android 14 (API 34) must state whether a runtime-registered
                // receiver is exported; here it is not exported.
                if (Build.VERSION.SDK_INT >= 34) {
                    context.registerReceiver(stateReceiver, new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(stateReceiver, new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED"));
                }
            }
            // The handler is stored before binding, so a failed bindService still leaves it set
            // and later calls treat the bridge as started.
            bridgeConnectionHandler = new BridgeConnectionHandler();
            Intent intent = new Intent(context, PclService.class);
            intent.putExtra("PACKAGE_NAME", context.getPackageName());
            intent.putExtra("FILE_NAME", FILENAME_PAIRING_ADDR);
            intent.putExtra("IS_IP_TERMINAL", 0);
            intent.putExtra("FOREGROUND", true);
            context.bindService(intent, bridgeConnectionHandler, Context.BIND_AUTO_CREATE);

            companion = tmpCompanion;
            logger.info("Device connected");
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught here; the IOException from creating the pairing
            // file passes straight to the caller.
            logger.log(Level.SEVERE, CLASS_NAME + ".startBridge", e);
            if (null == listener) {
                throw new TimPclCommException(ResultCode.TIM_COMMUNICATION_FAILURE.ordinal(), ErrorMessages.getErrorMessageOrNull(ResultCode.TIM_COMMUNICATION_FAILURE, "en"), e);
            }
            listener.connectionFailed(ResultCode.TIM_COMMUNICATION_FAILURE);
        }
        logger.exiting(CLASS_NAME, "startBridge");
    }

    /**
     * Reverses startBridge: drops the socket, unregisters the receiver, then unbinds the service
     * and clears the bridge flags; returns early when no binding exists, after the receiver is
     * already removed.
     */
    private void stopBridge() {
        logger.entering(CLASS_NAME, "stopBridge");
        disconnectServer();
        if (null != stateReceiver) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (null == bridgeConnectionHandler) {
            logger.exiting(CLASS_NAME, "stopBridge");
            return;
        }
        logger.info("Disconnected device " + (null != companion ? companion.getName() : "<null>"));
        context.unbindService(bridgeConnectionHandler);
        bridgeConnectionHandler = null;
        companion = null;
        bridgeEstablished = false;
        logger.exiting(CLASS_NAME, "stopBridge");
    }

    /**
     * Marks the connection pending before opening the socket; the connected callback later clears
     * it and sets serverConnected.
     */
    private void connectServer() {
        logger.entering(CLASS_NAME, "connectServer");
        if (serverConnected) {
            logger.exiting(CLASS_NAME, "connectServer");
            return;
        }
        try {
            pendingServerConnection = true;
            socketEndpoint.connect(false);
        } catch (IOException | RuntimeException e) {
            // Resetting the state first makes the flags consistent before the failure is thrown or
            // reported, so a later connect() is not refused as already connecting.
            resetServerConnectionState();
            logger.log(Level.SEVERE, StateReceiver.class.getCanonicalName() + ".connectServer", e);
            if (null == listener) {
                throw new TimPclCommException(ResultCode.TIM_COMMUNICATION_FAILURE.ordinal(), ErrorMessages.getErrorMessageOrNull(ResultCode.TIM_COMMUNICATION_FAILURE, "en"), e);
            }
            listener.connectionFailed(ResultCode.TIM_COMMUNICATION_FAILURE);
        }
        logger.exiting(CLASS_NAME, "connectServer");
    }

    private void disconnectServer() {
        logger.entering(CLASS_NAME, "disconnectServer");
        // The flags are reset before closing the socket, so a disconnected callback caused by this
        // close sees serverConnected false and is ignored as a duplicate.
        resetServerConnectionState();
        if (null != socketEndpoint) {
            socketEndpoint.disconnect();
        }
        logger.exiting(CLASS_NAME, "disconnectServer");
    }

    /**
     * Example: a send arms generation 1, a second send arms generation 2; when the first timer
     * fires it sees 2, not 1, and does nothing, so only the latest send's timeout counts.
     */
    private void scheduleInitialServerResponseWatchdog() {
        int generation;
        synchronized (this) {
            generation = ++initialServerResponseWatchdogGeneration;
        }

        // Runs on the main thread after the delay; the check and disconnect happen under the lock,
        // but the listener is called after the lock is released.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            CommListener failedListener = null;
            synchronized (this) {
                if (serverConnected
                    && !serverConnectionValidated
                    && generation == initialServerResponseWatchdogGeneration) {
                    logger.info("Initial SIXml response not received after "
                                + initialServerResponseTimeoutMs
                                + "ms from Login request; treating connection as failed");
                    disconnectServer();
                    failedListener = listener;
                }
            }
            if (null != failedListener) {
                failedListener.connectionFailed(ResultCode.TIM_COMMUNICATION_FAILURE);
            }
        }, initialServerResponseTimeoutMs);
    }

    private static int getInitialServerResponseTimeoutMs(TerminalSettingsImmutable settings) {
        final int timeoutSeconds = Math.min(
                Math.max(settings.getConnectTimeout(), MIN_INITIAL_SERVER_RESPONSE_TIMEOUT_SECONDS),
                MAX_INITIAL_SERVER_RESPONSE_TIMEOUT_SECONDS);
        return timeoutSeconds * 1000;
    }

    /**
     * Clears all connection flags and bumps the watchdog generation, so any watchdog still queued
     * becomes a no-op.
     */
    private void resetServerConnectionState() {
        pendingServerConnection = false;
        serverConnected = false;
        serverConnectionValidated = false;
        initialServerResponseWatchdogGeneration++;
    }

    /**
     * Turns socket events into connector state: updates flags under the outer lock, then forwards
     * the event to the current listener.
     */
    private class SocketEndpointListener implements CommListener {
        @Override
        public void disconnected() {
            logger.entering(SocketEndpointListener.class.getCanonicalName(), "disconnected");
            CommListener failedListener = null;
            synchronized (PclConnector.this) {
                // A close seen after the connector already marked itself disconnected, for example
                // one caused by disconnectServer, is dropped here.
                if (!serverConnected) {
                    logger.info("SocketEndpointListener.disconnected: socket already marked disconnected; ignoring duplicate callback");
                    logger.exiting(SocketEndpointListener.class.getCanonicalName(), "disconnected");
                    return;
                }
                // A close before any reply is reported as connectionFailed, whereas a close after
                // a reply goes through onConnectionLost and the listener's disconnected.
                if (!serverConnectionValidated) {
                    logger.info("SocketEndpointListener.disconnected: socket closed before first terminal message; treating as failed initial connection");
                    resetServerConnectionState();
                    failedListener = listener;
                } else {
                    onConnectionLost();
                }
            }
            if (null != failedListener) {
                failedListener.connectionFailed(ResultCode.TIM_COMMUNICATION_FAILURE);
            }
            logger.exiting(SocketEndpointListener.class.getCanonicalName(), "disconnected");
        }

        @Override
        public void connected() {
            logger.entering(SocketEndpointListener.class.getCanonicalName(), "connected");
            CommListener connectedListener;
            synchronized (PclConnector.this) {
                serverConnected = true;
                pendingServerConnection = false;
                // Validation restarts with each new socket connection, so the next send arms a
                // watchdog again.
                serverConnectionValidated = false;
                connectedListener = listener;
            }
            if (null != connectedListener) {
                connectedListener.connected();
            }
            logger.exiting(SocketEndpointListener.class.getCanonicalName(), "connected");
        }

        @Override
        public void connectionFailed(ResultCode errorCode) {
            logger.entering(SocketEndpointListener.class.getCanonicalName(), "connectionFailed");
            CommListener failedListener;
            synchronized (PclConnector.this) {
                logger.info("SocketEndpointListener.connectionFailed: local SIXml socket failed; failing current request");
                disconnectServer();
                failedListener = listener;
            }
            if (null != failedListener) {
                failedListener.connectionFailed(errorCode);
            }
            logger.exiting(SocketEndpointListener.class.getCanonicalName(), "connectionFailed");
        }

        @Override
        public void messageReceived(byte[] message) {
            logger.entering(SocketEndpointListener.class.getCanonicalName(), "messageReceived");
            CommListener currentListener;
            synchronized (PclConnector.this) {
                // Any received message validates the connection, and the generation increment
                // cancels a pending watchdog; later messages repeat both steps.
                serverConnectionValidated = true;
                initialServerResponseWatchdogGeneration++;
                currentListener = listener;
            }
            if (null != currentListener) {
                currentListener.messageReceived(message);
            }
            logger.exiting(SocketEndpointListener.class.getCanonicalName(), "messageReceived");
        }
    }

    /**
     * Reacts to the PCL service binding: configures and starts the bridge when bound, and on any
     * error, disconnect or dead binding tears everything down under the lock.
     */
    private class BridgeConnectionHandler implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            logger.entering(BridgeConnectionHandler.class.getCanonicalName(), "onServiceConnected");
            try {
                PclService pclServiceInstance = ((PclBinder) binder).getService();
                final int IP_PORT_PCL_LISTENER = 7784;
                final int IP_PORT_BRIDGE_LISTENER = 0;
                // The bridge listens on 7784, the port the socket endpoint targets; the
                // constructor and this value must stay equal.
                pclServiceInstance.addDynamicBridge(IP_PORT_PCL_LISTENER, IP_PORT_BRIDGE_LISTENER);
                final int exchangeWaitTime = 10000;
                pclServiceInstance.setexchangeWaitTime1us(exchangeWaitTime);
                pclServiceInstance.connectPcl();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed starting bridge", e);
                synchronized (PclConnector.this) {
                    onConnectionLost();
                    stopBridge();
                }
            }
            logger.exiting(BridgeConnectionHandler.class.getCanonicalName(), "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.entering(BridgeConnectionHandler.class.getCanonicalName(), "onServiceDisconnected");
            try {
                synchronized (PclConnector.this) {
                    onConnectionLost();
                    stopBridge();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, BridgeConnectionHandler.class.getCanonicalName() + ".onServiceDisconnected", e);
            }
            logger.exiting(BridgeConnectionHandler.class.getCanonicalName(), "onServiceDisconnected");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            logger.entering(BridgeConnectionHandler.class.getCanonicalName(), "onBindingDied");
            try {
                synchronized (PclConnector.this) {
                    onConnectionLost();
                    stopBridge();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, BridgeConnectionHandler.class.getCanonicalName() + ".onBindingDied", e);
            }
            logger.exiting(BridgeConnectionHandler.class.getCanonicalName(), "onBindingDied");
        }

        @Override
        public void onNullBinding(ComponentName name) {
            logger.entering(BridgeConnectionHandler.class.getCanonicalName(), "onNullBinding");
            logger.exiting(BridgeConnectionHandler.class.getCanonicalName(), "onNullBinding");
        }
    }

    /**
     * Follows the bridge state broadcasts: CONNECTED marks the bridge up and opens a pending
     * socket connection, DISCONNECTED tears down only when a connection exists or is pending;
     * other states fall through the switch unhandled.
     */
    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.entering(StateReceiver.class.getCanonicalName(), "onReceive");
            CommEndpoint localSocketEndpoint;
            boolean serverConnected;
            boolean pendingServerConnection;
            synchronized (PclConnector.this) {
                localSocketEndpoint = socketEndpoint;
                serverConnected = PclConnector.this.serverConnected;
                pendingServerConnection = PclConnector.this.pendingServerConnection;
            }
            if (null == localSocketEndpoint) {
                logger.exiting(StateReceiver.class.getCanonicalName(), "onReceive");
                return;
            }
            // A broadcast without a state extra throws here from requireNonNull.
            switch (Objects.requireNonNull(intent.getStringExtra("state"))) {
                case "CONNECTED":
                    boolean connectServer = false;
                    synchronized (PclConnector.this) {
                        bridgeEstablished = true;
                        serverConnected = PclConnector.this.serverConnected;
                        pendingServerConnection = PclConnector.this.pendingServerConnection;
                        // Flags are read again inside the lock, because the snapshot above may
                        // already be stale; the socket is opened only for a pending request that
                        // is not yet connected.
                        if (!serverConnected && pendingServerConnection) {
                            connectServer = true;
                        }
                    }
                    logger.info(StateReceiver.class.getCanonicalName() + ".onReceive: Connected (sc=" + serverConnected + " psc=" + pendingServerConnection + ")");
                    if (connectServer) {
                        synchronized (PclConnector.this) {
                            connectServer();
                        }
                    } else if (!serverConnected) {
                        logger.info(StateReceiver.class.getCanonicalName() + ".onReceive: bridge available; waiting for an explicit TIM API request");
                    }
                    break;

                case "DISCONNECTED":
                    logger.info(StateReceiver.class.getCanonicalName() + ".onReceive: Disconnected (sc=" + serverConnected + " psc=" + pendingServerConnection + ")");
                    // A bridge drop while idle leaves the binding in place, so a later connect()
                    // can still use it once the bridge reconnects.
                    if (serverConnected || pendingServerConnection) {
                        try {
                            synchronized (PclConnector.this) {
                                onConnectionLost();
                                stopBridge();
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, StateReceiver.class.getCanonicalName() + ".onReceive", e);
                        }
                    }
                    break;
            }

            logger.exiting(StateReceiver.class.getCanonicalName(), "onReceive");
        }
    }
}
