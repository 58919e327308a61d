/*
 * Serves one local-socket client at a time and bridges it to a ComDriverThread. run opens a server
 * socket and releases the driver's latch, then loops. Each pass accepts a client, puts its data
 * into the driver's IpRxQueue, and on end of stream or error closes the client and reports a
 * disconnect through the driver's update handler before accepting again. Outgoing data goes
 * through write, which IpQueueThread calls via SendBufferInterface. Separate locks guard each
 * stream and socket, so write and the close helpers can run from other threads.
 */
package com.alnolix.pclservice;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Message;
import android.system.Os;
import android.system.OsConstants;

import com.alnolix.pclutilities.PclLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

class IpThread extends ComThread implements IpQueueThread.SendBufferInterface 
{
    /**
     * Static, so these locks are shared by every IpThread instance.
     */
    private static final Object mIpOutStreamLock = new Object();
    private static final Object mIpInStreamLock = new Object();
    private static final Object mIpSocketLock = new Object();
    private static final Object mIpServerSocketLock = new Object();
    private static final int RCVPORT = 5184;
    private static final int COMMAND_MAX_SIZE = 8192;
    private static final int MESSAGE_DRB_IP_DISCONNECTED = 4920;

    private LocalServerSocket mmIpServerSocket;
    private LocalSocket mmIpSocket;
    private InputStream mmIpInStream;
    private OutputStream mmIpOutStream;
    private final ComDriverThread mComDriverThread;

    private AtomicBoolean mStopping = new AtomicBoolean(false);
    /**
     * False only while accept blocks. During that time cancel skips interrupt and depends on
     * closing the server socket.
     */
    private AtomicBoolean mCanInterrupt = new AtomicBoolean(true);
    private AtomicBoolean mIdle = new AtomicBoolean(false);

    public IpThread(ComDriverThread comDriverThread) 
    {
        mComDriverThread = comDriverThread;
        mmIpServerSocket = null;
        mmIpSocket = null;
        mmIpInStream = null;
        mmIpOutStream = null;
    }

    @Override
    public void  run() 
    {
        try 
        {
            PclLog.d(TAG, "IpThread: Started");
            // LocalServerSocket binds a name in the Linux abstract namespace. This is a
            // Unix-domain socket named from the string plus RCVPORT, not a TCP port.
            mmIpServerSocket = new LocalServerSocket("127.0.0.1."+RCVPORT);
            // Counted down only after the socket exists, and the IOException handler counts down
            // too, so a failed bind still releases whoever waits on the latch.
            mComDriverThread.mLatch.countDown();
            
            
            while (!checkInterruption(new InterruptedException())) 
            {
                // read data from ip socket
                byte[] rcvIpBuffer = new byte[COMMAND_MAX_SIZE];
                int nbRead;

                // accept runs only when no client is open; closeIpStreams clears mmIpSocket, which
                // brings the loop back here.
                if ((mmIpSocket == null) && (mmIpServerSocket != null)) 
                {
                    // wait for a client to connect
                    checkIdle(new InterruptedException());
                    try 
                    {
                        mCanInterrupt.set(false);
                        PclLog.d(TAG, "IpThread: Calling accept...");
                        mmIpSocket = mmIpServerSocket.accept();
                        mCanInterrupt.set(true);
                        
                    }
                    
                    catch (IOException ex) 
                    {
                        PclLog.i(TAG, ex);
                        // A SocketException ends the loop. Other errors end it when stopping,
                        // throw when idle, and otherwise lead to a retry after one second.
                        if (ex instanceof SocketException)
                        {
                            break; // closed while waiting connection
                        }
                        
                        if(checkIdle(new InterruptedException())) 
                        {
                            break;
                        }
                        sleep(1000);
                    }

                    // The streams are taken under the socket lock, so closeLocalSocket on another
                    // thread cannot clear the socket between the null check and getStreams.
                    synchronized (mIpSocketLock) 
                    {
                        if (null != mmIpSocket) 
                        {
                            PclLog.d(TAG, "IpThread: Connection accepted");
                            try 
                            {
                                mmIpInStream = mmIpSocket.getInputStream();
                                mmIpOutStream = mmIpSocket.getOutputStream();
                            } catch (IOException ex) 
                            {
                                PclLog.w(TAG, ex);
                            }
                        } 
                        else 
                        {
                            PclLog.d(TAG, "IpThread: accept failed");
                        }
                    }
                }
                if (mmIpInStream != null) 
                {
                    if(checkInterruption(new InterruptedException()))
                    {
                        break;
                    }
                    try 
                    {
                        // -1 means the client closed its side. The stop flag is checked after read
                        // too, so data read during a cancel is dropped.
                        if (((nbRead =  mmIpInStream.read(rcvIpBuffer)) == -1) || (checkInterruption(new InterruptedException()))) 
                        {
                            // TODO rcvIpBuffer could be > 0 before, should we use it ?
                            PclLog.d(TAG, "IpThread: End of stream");
                            closeIpStreams();
                            Message msg = mComDriverThread.mUpdateHandler.obtainMessage(MESSAGE_DRB_IP_DISCONNECTED);
                            // dispatchMessage runs the handler on this thread at once instead of
                            // queueing it, so the disconnect is handled before the next accept.
                            mComDriverThread.mUpdateHandler.dispatchMessage(msg);
                        }
                        else
                        {
                            // Queue the received bytes
                            byte[] buffer = Arrays.copyOf(rcvIpBuffer, nbRead);
                            mComDriverThread.IpRxQueue.put(buffer);
                        }
                    } 
                    catch (IOException ex) 
                    {
                        // Start listening for new connection
                        PclLog.d(TAG, ex);
                        closeIpStreams();
                        Message msg = mComDriverThread.mUpdateHandler.obtainMessage(MESSAGE_DRB_IP_DISCONNECTED);
                        mComDriverThread.mUpdateHandler.dispatchMessage(msg);
                    }
                }
            }
        } catch (InterruptedException ex) 
        {
            PclLog.i(TAG, ex);
        }
        catch (IOException ex)
        {
            PclLog.w(TAG,"IpThread: new ServerSocket failed");
            mComDriverThread.mLatch.countDown();
        }
        finally {
            // The finally block runs on every exit, so a disconnect message is sent even when no
            // client ever connected.
            closeIpStreams();
            
            Message msg = mComDriverThread.mUpdateHandler.obtainMessage(MESSAGE_DRB_IP_DISCONNECTED);
            mComDriverThread.mUpdateHandler.dispatchMessage(msg);
            
            closeLocalSocket();                        
            closeServerSocket();
            PclLog.d(TAG, "IpThread: Ended");
        }
    }

    // Write to the IP output stream.
    @Override
    public void write(byte[] buffer) throws InterruptedException 
    {
        // With no open client the buffer is dropped. A write error is logged and swallowed, so
        // callers never see it.
        synchronized (mIpOutStreamLock) 
        {
            if (null != mmIpOutStream) 
            {
                if (checkInterruption(new InterruptedException())) 
                {
                    return;
                }
                try 
                {
                    mmIpOutStream.write(buffer);
                    mmIpOutStream.flush();
                } catch (IOException ex) 
                {
                    PclLog.d(TAG, "IpThread: write IOException");
                }
            }
        }
    }

    @Override
    void cancel()
    {
        super.cancel();
        // Closing both sockets unblocks a read or accept in run; interrupt is skipped while accept
        // is pending.
        closeLocalSocket();
        closeServerSocket();
        
        if (mCanInterrupt.get())
        {
            interrupt();
        }
    }

    /**
     * Each stream is closed under its own lock, so a concurrent write either finishes first or
     * then finds a null stream and drops its data.
     */
    private void closeIpStreams() 
    {
        PclLog.d(TAG, "IpThread: closeIpStreams");

        synchronized (mIpInStreamLock) 
        {
            if (null != mmIpInStream) 
            {
                try 
                {
                    mmIpInStream.close();
                } catch (IOException ex) 
                {
                    PclLog.w(TAG, ex);
                }
                mmIpInStream = null;
            }
        }
        synchronized (mIpOutStreamLock) 
        {
            if (null != mmIpOutStream) 
            {
                try 
                {
                    mmIpOutStream.close();
                } catch (IOException ex) 
                {
                    PclLog.w(TAG, ex);
                }
                mmIpOutStream = null;
            }
        }
        closeLocalSocket();
    }

    private void closeLocalSocket() 
    {
        synchronized (mIpSocketLock) 
        {
            if (null != mmIpSocket) 
            {
                try 
                {
                    PclLog.d(TAG, "IpThread: shutdownOutput");
                    // Output is shut down before input and close. An IOException skips the
                    // remaining steps, but the reference is still cleared.
                    mmIpSocket.shutdownOutput();
                    PclLog.d(TAG, "IpThread: shutdownInput");
                    mmIpSocket.shutdownInput();
                    PclLog.d(TAG, "IpThread: close socket");
                    mmIpSocket.close();
                } catch (IOException ex) 
                {
                    PclLog.w(TAG, ex);
                }
                mmIpSocket = null;
            }
        }
    }

    private void closeServerSocket() 
    {
        synchronized (mIpServerSocketLock) 
        {
            // The reference is never cleared, so cancel and the finally block in run both reach
            // close.
            if (null != mmIpServerSocket) 
            {
                try 
                {
                    PclLog.d(TAG, "IpThread: close server socket");
                    shutdownServerSocket();
                    mmIpServerSocket.close();
                } catch (IOException ex) 
                {
                    PclLog.w(TAG, ex);
                }
            }
        }
    }

    private void shutdownServerSocket() 
    {
        try 
        {
            // The listening descriptor is shut down only while it is valid. Any failure is logged,
            // and close still follows in the caller.
            if (mmIpServerSocket.getFileDescriptor().valid()) 
            {
                PclLog.d(TAG, "IpThread: shutdownServerSocket");
                Os.shutdown(mmIpServerSocket.getFileDescriptor(), OsConstants.SHUT_RDWR);
            }
        } 
        catch (Exception ex) 
        {
            PclLog.i(TAG,ex);
        }
    }
}
