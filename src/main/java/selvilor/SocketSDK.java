/*
 * Manages one TCP connection to a host and port chosen at construction, which connects immediately
 * through createSocket. Port 9100 uses a non-blocking SocketChannel with a 3000 ms connect
 * timeout, and read and write go through that channel; any other port uses a blocking Socket whose
 * streams carry the data, with writes split into 4096-byte chunks. getConnectedToPos recomputes
 * the connection flag from the live socket before each read or write. isConnected starts a monitor
 * thread that, on port 4000, releases resources through clearSocket when the socket is gone.
 */
package selvilor;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;

public class SocketSDK {
    private static final String LOG_TAG = "SNBC_SOCKET_SDK";
    public Socket socket = null;
    private SocketChannel socketChannel = null;
    private OutputStream outputStream = null;
    private DataOutputStream bufOutPutStream = null;
    public InputStream inputStream = null;
    /**
     * Cached connection flag: createSocket only ever clears it, isConnected sets it, and
     * getConnectedToPos overwrites it from the socket's current state.
     */
    boolean connectedToPos = false;
    private static final int POSPORT = 9100;
    private static final int STATEPORT = 4000;
    private static final int POSOKSTATE = 20;
    private static final int MAX_DATA_LENGTH = 4096;
    private byte[] posState = new byte[1];
    private boolean ThreadFlg = false;
    private String dstName;
    int dstPort;

    // Polls available() up to 50 times before giving up.
    private static byte[] inputStreamToByte(InputStream is) throws IOException {
        int count = 0;
        int attempts = 0;
        byte[] bytes = null;
        // The loop spins without sleeping, so the 50 polls pass almost at once; on the 50th poll
        // null is returned even if data has just become available.
        while (count == 0) {
            count = is.available();
            if (++attempts >= 50) {
                return null;
            }
        }
        bytes = new byte[count];
        is.read(bytes);
        return bytes;
    }

    /**
     * Stores the target and connects at once; the boolean from createSocket is dropped, so callers
     * learn the state through getConnectedToPos or isConnected.
     */
    public SocketSDK(String dstName, int dstPort) {
        Log.d(LOG_TAG, "constructor dstName: " + dstName + " dstPort: " + dstPort);
        this.dstName = dstName;
        this.dstPort = dstPort;
        this.createSocket(dstName, dstPort);
    }


    /**
     * Waits up to timeoutMs milliseconds for a non-blocking connect to finish and returns null on timeout.
     * On any caught exception the channel is still returned, possibly unconnected or null.
     */
    private SocketChannel openPortForwrite(String ip, int port, int timeoutMs) {
        InetSocketAddress socketAddress = new InetSocketAddress(ip, port);
        SocketChannel channel = null;
        try {
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            Log.e(LOG_TAG, "connect "+ip+" beginning");
            // In non-blocking mode connect returns true only if the connection completes
            // immediately; otherwise it stays pending until finishConnect completes it.
            boolean connect = channel.connect(socketAddress);
            Log.e(LOG_TAG, "connect "+ip+" succeed");
            if (!connect) {
                long currentTimeMillis = System.currentTimeMillis();
                // With the 3000 ms that createSocket passes, the deadline is three seconds from
                // now; the loop busy-polls finishConnect without sleeping until it succeeds or the
                // deadline passes, and a refused connection makes finishConnect throw IOException,
                // which lands in the catches below.
                long deadline = timeoutMs + currentTimeMillis;
                while (deadline > currentTimeMillis && !channel.finishConnect()) {
                    currentTimeMillis = System.currentTimeMillis();
                }
            }
            if (!channel.isConnected()) {
                // A channel still pending after the deadline is shut down here and null is
                // returned, which createSocket treats as a failed connection.
                writeSocketClose(channel);
                return null;
            }
        } catch (UnresolvedAddressException e) {
            e.printStackTrace();
            System.out.println("UnresolvedAddressException");
        } catch (UnsupportedAddressTypeException e) {
            e.printStackTrace();
            System.out.println("UnsupportedAddressTypeException");
        } catch (SecurityException e) {
            e.printStackTrace();
            System.out.println("SecurityException");
        } catch (ClosedByInterruptException e) {
            e.printStackTrace();
            System.out.println("ClosedByInterruptException");
        } catch (AsynchronousCloseException e) {
            e.printStackTrace();
            System.out.println("AsynchronousCloseException");
        } catch (AlreadyConnectedException e) {
            e.printStackTrace();
            System.out.println("AlreadyConnectedException");
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("IOException");
        }
        return channel;
    }

    private boolean writeData(byte[] data, int length, int timeout) {
        // The buffer holds exactly length bytes and data must fit in it; rewind moves the position
        // back to 0 but keeps the limit at length, so all length bytes are sent.
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.clear();
        buffer.put(data);
        buffer.rewind();
        try {
            long currentTimeMillis = System.currentTimeMillis();
            // Any timeout below 5000 ms is raised to 5000 ms.
            if (timeout < 5000) {
                timeout = 5000;
            }
            long deadline = currentTimeMillis + timeout;
            // A non-blocking write may take part of the buffer or none of it, so this loops until
            // the buffer is drained or the deadline passes; the result is true only if every byte
            // went out.
            while (buffer.hasRemaining() && deadline >= System.currentTimeMillis()) {
                socketChannel.write(buffer);
            }
            return !buffer.hasRemaining();
        } catch (IOException e) {
            return false;
        }
    }

    private void writeSocketClose(SocketChannel socketChannel) {
        if (socketChannel != null) {
            try {
                // Shuts down both directions before closing; an exception from any of the three
                // steps is caught and logged, so callers never see a failure from here.
                socketChannel.socket().shutdownInput();
                socketChannel.socket().shutdownOutput();
                socketChannel.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "写Socket关闭发生例外");
            }
        }
    }

    /**
     * Checks one SocketSDK's socket on its own thread, and only when that instance's port is 4000;
     * for any other port run returns at once.
     */
    public class CheckSocketConnectionState extends Thread {
        final SocketSDK socketSDK;

        CheckSocketConnectionState(SocketSDK socketSDK) {
            this.socketSDK = socketSDK;
        }

        @Override
        public void run() {
            if (socketSDK.dstPort == STATEPORT) {
                String str = "Socket状态监控线程启动";
                while (!isInterrupted()) {
                    Log.e(LOG_TAG, str);
                    Socket socket = socketSDK.socket;
                    // A live socket ends the thread on this first check, so it does not go on
                    // watching afterwards.
                    if (socket != null && !socket.isClosed() && socketSDK.socket.isConnected())
                        return;
                    // Marks the instance disconnected, then releases its resources through
                    // clearSocket.
                    socketSDK.connectedToPos = false;
                    Log.e(LOG_TAG, "Socket不存在或已经断开连接，程序将保证Socket所占用的资源得到释放。");
                    socketSDK.clearSocket();
                    // Interrupting itself ends this thread at the loop's check, so the loop does not repeat.
                    interrupt();
                    str = "Socket状态监控线程关闭";
                }
            }
        }
    }

    /**
     * Returns false if any step throws, including a NullPointerException when no socket was ever
     * created.
     */
    public boolean clearSocket() {
        try {
            // On port 9100 the socket belongs to the channel, so the channel is shut down and
            // closed first.
            if (this.dstPort == POSPORT) {
                writeSocketClose(socketChannel);
            }
            // Only the first matching branch runs on each call: an open output side closes the
            // output stream, otherwise an open input side closes the input stream, otherwise the
            // socket itself is closed; closing either stream of a java.net.Socket also closes the
            // socket.
            if (!this.socket.isOutputShutdown()) {
                this.outputStream.close();
                Log.e(LOG_TAG, "Socket的输出缓冲区已关。");
            } else if (!this.socket.isInputShutdown()) {
                this.inputStream.close();
                Log.e(LOG_TAG, "Socket的输入缓冲区已关。");
            } else if (!this.socket.isClosed()) {
                this.socket.close();
                Log.e(LOG_TAG, "Socket已彻底关闭。");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Socket所占用的部分资源没有得到释放。");
            e.printStackTrace();
            return false;
        }
        Log.e(LOG_TAG, "Socket所占用的资源得到释放。");
        return true;
    }

    public boolean createSocket(String dstName, int dstPort) {
        if (dstPort == POSPORT) {
            try {
                // When the connection does not finish within 3000 ms, openPortForwrite returns
                // null and socket() throws a NullPointerException, which the catch turns into a
                // false result.
                this.socketChannel = openPortForwrite(dstName, dstPort, 3000);
                this.socket = this.socketChannel.socket();
            } catch (Exception e) {
                Log.e(LOG_TAG, "error in createSocket(String dstName, int dstPort) method");
                e.printStackTrace();
                this.connectedToPos = false;
                return this.connectedToPos;
            }
        } else {
            try {
                // The blocking constructor resolves the host and connects before returning, with
                // no timeout set here.
                this.socket = new Socket(dstName, dstPort);
            } catch (Exception e) {
                Log.e(LOG_TAG, "error in createSocket(String dstName, int dstPort) method");
                e.printStackTrace();
                this.connectedToPos = false;
                return this.connectedToPos;
            }
        }
        try {
            // On port 9100 these streams belong to a non-blocking channel, and Java throws
            // IllegalBlockingModeException when they are read or written in that mode, which is
            // why read and write use the channel directly on that port.
            this.inputStream = this.socket.getInputStream();
            this.outputStream = this.socket.getOutputStream();
            this.bufOutPutStream = new DataOutputStream(this.outputStream);
        } catch (Exception e) {
            Log.e(LOG_TAG, "error in createSocket(String dstName, int dstPort) method");
            e.printStackTrace();
            this.connectedToPos = false;
        }
        return this.connectedToPos;
    }

    public boolean getConnectedToPos() {
        // True only when the socket exists, is open and connected, and neither direction is shut
        // down; the result overwrites the cached flag on every call.
        this.connectedToPos = (this.socket == null || this.socket.isClosed() || !this.socket.isConnected() || this.socket.isInputShutdown() || this.socket.isOutputShutdown()) ? false : true;
        return this.connectedToPos;
    }

    public boolean isConnected() {
        try {
            // A null socket throws here and the method returns false; an open, connected socket
            // sets the flag and starts a new monitor thread on every such call.
            if (!this.socket.isClosed() && this.socket.isConnected()) {
                this.connectedToPos = true;
                Log.e(LOG_TAG, "Socket dstName: "+ this.dstName + " dstPort: "+ this.dstPort + "处于活跃状态");
                new CheckSocketConnectionState(this).start();
            }
            // When the socket is closed or unconnected, the flag keeps whatever value it already
            // had.
            return this.connectedToPos;
        } catch (Exception e) {
            Log.e(LOG_TAG, "error in createSocket(String dstName, int dstPort) method");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the number of bytes read, -1 on an exception or end of stream, and 0 when the socket
     * is unusable or has no input stream; on port 9100, 0 also means no data has arrived yet.
     * Because read and write share the instance lock, a blocking read on other ports makes write
     * wait until data arrives.
     */
    public synchronized int read(byte[] buffer) {
        if (getConnectedToPos()) {
            if (this.inputStream != null) {
                try {
                    // Port 9100's channel is non-blocking, so it is read directly and returns at once
                    // with what has arrived.
                    return this.dstPort == POSPORT ? this.socketChannel.read(ByteBuffer.wrap(buffer)) : this.inputStream.read(buffer);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error in read method");
                    e.printStackTrace();
                    return -1;
                }
            }
        }
        Log.e(LOG_TAG, "当前Socket已经关闭或输出缓冲区不存在");
        return 0;
    }

    public synchronized boolean write(byte[] data) {
        int dataLen = data.length;
        // Number of full 4096-byte chunks, used only on ports other than 9100.
        int sendCount = dataLen / 4096;
        if (this.dstPort == POSPORT) {
            // The write timeout grows by 10 seconds for each full 10240 bytes: 25000 bytes gives
            // (2 + 1) * 10000 = 30000 ms, and 100 bytes gives 10000 ms.
            return getConnectedToPos() && writeData(data, dataLen, (dataLen / 10240 + 1) * 10000);
        }
        if (getConnectedToPos() && this.outputStream != null) {
            if (sendCount != 0) {
                int remCount = dataLen % 4096;
                int offset = 0;
                int j = 0;
                // For 10000 bytes, sendCount is 2 and remCount is 1808, so chunks go out at
                // offsets 0 and 4096, each flushed before the next.
                while (j < sendCount) {
                    try {
                        offset = j * 4096;
                        bufOutPutStream.write(data, offset, 4096);
                        bufOutPutStream.flush();
                        j++;
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "error in write method");
                        e.printStackTrace();
                        return false;
                    }
                }
                if (remCount > 0) {
                    try {
                        // After the loop, offset holds the last chunk's start, so offset + 4096
                        // equals sendCount * 4096; in the 10000-byte case the remaining 1808 bytes
                        // start at 8192.
                        this.outputStream.write(data, offset + 4096, remCount);
                        bufOutPutStream.flush();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "error in write method");
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }
            // Data shorter than 4096 bytes, including an empty array, is written in a single call.
            try {
                this.bufOutPutStream.write(data);
                this.bufOutPutStream.flush();
                return true;
            } catch (Exception e) {
                Log.e(LOG_TAG, "error in write method");
                e.printStackTrace();
            }
        } else {
            Log.e(LOG_TAG, "当前Socket已经关闭或输出缓冲区不存在");
        }
        // Also reached after a failed single write, because that catch does not return.
        return false;
    }
}
