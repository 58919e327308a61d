/*
 * An Android service wrapped around ComManager: every start or bind forwards its intent to
 * ComManager.startCommandAsync, and onDestroy closes the bridge before destroying ComManager.
 * addDynamicBridge opens one loopback TCP listener whose thread serves clients one at a time,
 * copying bytes both ways between the client and a fresh connection to the local socket.
 * connectPcl clears ComManager's idle state.
 */
package com.alnolix.pclservice;

import android.app.Service;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.IBinder;

import com.alnolix.pclutilities.PclLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The PCL service: {@link ComManager} links the activated companion terminal to the local socket
 * "127.0.0.1.5184" ({@link IpThread}); a dynamic bridge offers that byte stream on a TCP port of
 * 127.0.0.1.
 */
public class PclService extends Service {

    private static final String TAG = "PCLSERVICE-C_2.24.03";
    private static final String LOCAL_SOCKET_NAME = "127.0.0.1.5184";

    private ComManager mComManager;
    private ServerSocket mBridgeServer;
    private Thread mBridgeThread;
    private int mExchangeWaitTime1us;

    @Override
    public void onCreate() {
        super.onCreate();
        mComManager = new ComManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mComManager.startCommandAsync(intent);
        // START_STICKY asks the system to recreate the service after it is killed, and the intent
        // may then be null, which is passed on as is.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        mComManager.startCommandAsync(intent);
        // A new binder per bind, each wrapping this same service.
        return new PclBinder(this);
    }

    @Override
    public void onDestroy() {
        closeBridge();
        mComManager.destroy();
        super.onDestroy();
    }

    /** Listens on 127.0.0.1:{@code tcpPort} and joins each accepted client to the PCL stream. */
    public synchronized boolean addDynamicBridge(int tcpPort, int bridgePort) {
        // Only one bridge exists at a time; a second call returns true without opening another
        // listener, whatever port it asks for.
        if (mBridgeServer != null) {
            return true;
        }
        try {
            mBridgeServer = new ServerSocket(tcpPort, 1, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            PclLog.e(TAG, e);
            return false;
        }
        // The lambda keeps this local copy because closeBridge sets the field to null; closing
        // that server makes accept throw and the loop end on its isClosed check.
        final ServerSocket server = mBridgeServer;
        mBridgeThread = new Thread(() -> {
            while (!server.isClosed()) {
                // Clients are served one at a time: the next accept runs only after both sockets
                // of the current client are closed at the end of this block.
                try (Socket client = server.accept(); LocalSocket local = new LocalSocket()) {
                    local.connect(new LocalSocketAddress(LOCAL_SOCKET_NAME));
                    // up copies client to local; the helper thread waits for it and then shuts
                    // down the local input, which ends the other pump's read when the client side
                    // finishes first.
                    Thread up = pump(client.getInputStream(), local.getOutputStream());
                    new Thread(() -> {
                        try {
                            up.join();
                            local.shutdownInput();
                        } catch (IOException e) {
                            PclLog.d(TAG, e);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }).start();
                    // This thread waits for the local-to-client copy to end, then interrupts up;
                    // leaving the block closes both sockets.
                    pump(local.getInputStream(), client.getOutputStream()).join();
                    up.interrupt();
                } catch (IOException e) {
                    PclLog.d(TAG, e);
                } catch (InterruptedException e) {
                    // An interrupt of the bridge thread stops the loop, while the server socket
                    // stays open until closeBridge.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }, "PclBridge");
        mBridgeThread.start();
        return true;
    }

    public void setexchangeWaitTime1us(int exchangeWaitTime) {
        mExchangeWaitTime1us = exchangeWaitTime;
    }

    /** Lets the companion threads run. */
    public void connectPcl() {
        // setIdle is called on ComManager statically, not through mComManager.
        ComManager.setIdle(false);
    }

    /**
     * Synchronized with addDynamicBridge, so opening and closing the bridge never overlap;
     * afterwards a new addDynamicBridge call may open a fresh listener.
     */
    private synchronized void closeBridge() {
        if (mBridgeServer != null) {
            try {
                mBridgeServer.close();
            } catch (IOException e) {
                PclLog.d(TAG, e);
            }
            // Cleared even when close fails, so a later addDynamicBridge is not turned away.
            mBridgeServer = null;
        }
    }

    /**
     * Starts a copying thread and returns it at once; it stops at end of stream, on a read of zero
     * bytes, or on an IOException, which is logged at debug level, and it closes neither stream.
     */
    private static Thread pump(final InputStream in, final OutputStream out) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    // Flushing after every chunk passes the bytes on at once instead of waiting
                    // for a buffer to fill.
                    out.flush();
                }
            } catch (IOException e) {
                PclLog.d(TAG, e);
            }
        });
        t.start();
        return t;
    }
}
