/*
 * Runs the SDK's MINA client link against a local NIO acceptor and checks the whole round trip
 * through local broadcasts. The server writes a greeting as soon as a session opens and answers
 * every received message with one fixed reply. The client reports the connection, and each
 * incoming frame, as a LocalBroadcastManager intent that carries the socket id and the raw bytes.
 * The test connects with id 7 and waits for the success and greeting broadcasts. It then writes a
 * frame through SessionManager and expects the server to see the same bytes, with the reply coming
 * back as another broadcast.
 */
package com.caltevex.yyyiotlib.socket.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltevex.yyyiotlib.entity.MessageEntity;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The MINA socket link of the SDK against a socket server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientConnectManagerTest {

    /**
     * JUnit builds a fresh test instance for each test, so each test gets its own acceptor, and
     * the after-method disposes it to release the bound port.
     */
    private final NioSocketAcceptor server = new NioSocketAcceptor();

    @After
    public void stopServer() {
        // The client session is closed before the acceptor goes away, so the SessionManager
        // singleton carries no open session into the next test.
        SessionManager.getInstance().closeSession();
        server.dispose(true);
    }

    private Intent await(BlockingQueue<Intent> intents) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // LocalBroadcastManager delivers its broadcasts through the main looper, which
            // Robolectric does not run by itself, so each pass runs the queued main-looper tasks
            // before polling. After five seconds the loop returns null, and the callers'
            // assertNotNull turns that into a failure.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = intents.poll(20, TimeUnit.MILLISECONDS);
            if (intent != null) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void connectsSendsAndReceivesFramesOverTheLink() throws Exception {
        BlockingQueue<byte[]> atServer = new LinkedBlockingQueue<>();
        server.setHandler(new IoHandlerAdapter() {
            @Override
            public void sessionOpened(IoSession session) {
                // the server speaks first, as soon as the link is up
                session.write(IoBuffer.wrap(new byte[]{0x7E, 0x00}));
            }

            @Override
            public void messageReceived(IoSession session, Object message) {
                IoBuffer in = (IoBuffer) message;
                byte[] bytes = new byte[in.remaining()];
                in.get(bytes);
                atServer.add(bytes);
                session.write(IoBuffer.wrap(new byte[]{0x7E, 0x01, 0x02}));
            }
        });
        // Port 0 lets the system pick a free port, which is read back on the next line and handed
        // to the client.
        server.bind(new InetSocketAddress("127.0.0.1", 0));
        int port = server.getLocalAddress().getPort();

        Context context = RuntimeEnvironment.getApplication();
        BlockingQueue<Intent> connected = new LinkedBlockingQueue<>();
        BlockingQueue<Intent> messages = new LinkedBlockingQueue<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                connected.add(intent);
            }
        }, new IntentFilter("com.caltevex.mina.success"));
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                messages.add(intent);
            }
        }, new IntentFilter("com.caltevex.mina.msg"));

        ClientConnectManager.getInstance().connect(context, 7, 1, "127.0.0.1", port);
        Intent success = await(connected);
        assertNotNull(success);
        assertEquals(7, success.getIntExtra("socket_id", -1));
        Intent greeting = await(messages);
        assertNotNull(greeting);
        assertArrayEquals(new byte[]{0x7E, 0x00}, greeting.getByteArrayExtra("msg"));
        assertEquals(7, greeting.getIntExtra("socket_id", -1));

        MessageEntity frame = new MessageEntity();
        frame.setContent_bytes(new byte[]{0x10, 0x20});
        SessionManager.getInstance().writeToServer(frame, 7, 1);
        assertArrayEquals(new byte[]{0x10, 0x20}, atServer.poll(5, TimeUnit.SECONDS));
        // The greeting was already taken from the queue, so this wait returns the server's answer
        // to the frame just written.
        Intent reply = await(messages);
        assertNotNull(reply);
        assertArrayEquals(new byte[]{0x7E, 0x01, 0x02}, reply.getByteArrayExtra("msg"));
    }
}
