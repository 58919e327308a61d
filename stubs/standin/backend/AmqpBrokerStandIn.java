package standin.backend;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.LongString;
import com.rabbitmq.client.impl.AMQImpl;
import com.rabbitmq.client.impl.Frame;
import com.rabbitmq.client.impl.LongStringHelper;
import com.rabbitmq.client.impl.Method;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Stand-in for the RabbitMQ broker of the third-party server (not here; no AMQP 0-9-1 broker is
 * served for offline use): an AMQP 0-9-1 peer on 127.0.0.1 that keeps named queues and hands their
 * messages to one consumer each. The frames are read and written with the served amqp-client's
 * own codec (com.rabbitmq.client.impl).
 *
 * <p>Login is PLAIN; the password is checked with the predicate given (e.g. the tokens a Keycloak
 * realm issued), a refused login is closed with 403 ACCESS_REFUSED. A consumer gets one message
 * at a time (as basic.qos 1 asks) with the event name in the "event" header, and the next after
 * its basic.ack. Use: {@code new AmqpBrokerStandIn(passwordCheck)}, {@code publish(queue, event,
 * body)}, {@code acked()}, {@code close()}; point the rabbitMqConfig host/port at 127.0.0.1 and
 * {@link #port()}.</p>
 */
public class AmqpBrokerStandIn implements AutoCloseable {

    private static final int FRAME_MAX = 131072;

    private final ServerSocket server;
    private final Predicate<String> passwordCheck;
    private final Map<String, BlockingQueue<byte[][]>> queues = new ConcurrentHashMap<>();
    private final List<String> acked = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    public AmqpBrokerStandIn(Predicate<String> passwordCheck) throws IOException {
        this.passwordCheck = passwordCheck;
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "amqp-standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Puts a message on the queue; the event name travels in the "event" header. */
    public void publish(String queue, String event, String body) {
        queue(queue).add(new byte[][]{event.getBytes(StandardCharsets.UTF_8), body.getBytes(StandardCharsets.UTF_8)});
    }

    /** The bodies of the messages the consumers acked, in order. */
    public List<String> acked() {
        return acked;
    }

    private BlockingQueue<byte[][]> queue(String name) {
        return queues.computeIfAbsent(name, k -> new LinkedBlockingQueue<>());
    }

    private void accept() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                sockets.add(socket);
                Thread connection = new Thread(() -> serve(socket), "amqp-standin-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Semaphore credit = new Semaphore(1);
        byte[][][] unacked = new byte[1][][];
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            byte[] header = new byte[8];
            in.readFully(header);
            if (!"AMQP".equals(new String(header, 0, 4, StandardCharsets.US_ASCII)) || header[5] != 0 || header[6] != 9) {
                out.write(new byte[]{'A', 'M', 'Q', 'P', 0, 0, 9, 1});
                out.flush();
                return;
            }
            send(out, 0, new AMQImpl.Connection.Start(0, 9, Collections.emptyMap(),
                    LongStringHelper.asLongString("PLAIN"), LongStringHelper.asLongString("en_US")));
            while (!closed) {
                Frame frame = Frame.readFrom(in, FRAME_MAX);
                if (frame == null) {
                    continue;
                }
                if (frame.type == AMQP.FRAME_HEARTBEAT) {
                    synchronized (out) {
                        new Frame(AMQP.FRAME_HEARTBEAT, 0).writeTo(out);
                        out.flush();
                    }
                    continue;
                }
                if (frame.type != AMQP.FRAME_METHOD) {
                    continue;
                }
                Method method = AMQImpl.readMethodFrom(frame.getInputStream());
                int channel = frame.channel;
                if (method instanceof AMQImpl.Connection.StartOk) {
                    String[] plain = plain(((AMQImpl.Connection.StartOk) method).getResponse());
                    if (!passwordCheck.test(plain[1])) {
                        send(out, 0, new AMQImpl.Connection.Close(AMQP.ACCESS_REFUSED,
                                "ACCESS_REFUSED - login refused", 10, 11));
                        return;
                    }
                    send(out, 0, new AMQImpl.Connection.Tune(2047, FRAME_MAX, 0));
                } else if (method instanceof AMQImpl.Connection.Open) {
                    send(out, 0, new AMQImpl.Connection.OpenOk(""));
                } else if (method instanceof AMQImpl.Channel.Open) {
                    send(out, channel, new AMQImpl.Channel.OpenOk(LongStringHelper.asLongString("")));
                } else if (method instanceof AMQImpl.Basic.Qos) {
                    send(out, channel, new AMQImpl.Basic.QosOk());
                } else if (method instanceof AMQImpl.Basic.Consume) {
                    AMQImpl.Basic.Consume consume = (AMQImpl.Basic.Consume) method;
                    String tag = consume.getConsumerTag().isEmpty() ? "standin-" + channel : consume.getConsumerTag();
                    send(out, channel, new AMQImpl.Basic.ConsumeOk(tag));
                    Thread deliverer = new Thread(() -> deliver(out, channel, tag, consume.getQueue(), credit, unacked),
                            "amqp-standin-deliver");
                    deliverer.setDaemon(true);
                    deliverer.start();
                } else if (method instanceof AMQImpl.Basic.Ack) {
                    byte[][] message = unacked[0];
                    unacked[0] = null;
                    if (message != null) {
                        acked.add(new String(message[1], StandardCharsets.UTF_8));
                    }
                    credit.release();
                } else if (method instanceof AMQImpl.Channel.Close) {
                    send(out, channel, new AMQImpl.Channel.CloseOk());
                } else if (method instanceof AMQImpl.Connection.Close) {
                    send(out, 0, new AMQImpl.Connection.CloseOk());
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away or the broker closed
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** One message at a time: the next goes out after the previous one was acked. */
    private void deliver(DataOutputStream out, int channel, String tag, String queueName, Semaphore credit,
                         byte[][][] unacked) {
        BlockingQueue<byte[][]> queue = queue(queueName);
        long deliveryTag = 0;
        try {
            while (!closed) {
                credit.acquire();
                byte[][] message;
                do {
                    message = queue.poll(200, TimeUnit.MILLISECONDS);
                } while (message == null && !closed);
                if (message == null) {
                    return;
                }
                unacked[0] = message;
                AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                        .headers(Collections.singletonMap("event", new String(message[0], StandardCharsets.UTF_8)))
                        .build();
                synchronized (out) {
                    new AMQImpl.Basic.Deliver(tag, ++deliveryTag, false, "", queueName).toFrame(channel).writeTo(out);
                    properties.toFrame(channel, message[1].length).writeTo(out);
                    Frame.fromBodyFragment(channel, message[1], 0, message[1].length).writeTo(out);
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the connection is gone
        }
    }

    private static String[] plain(LongString response) {
        String[] parts = new String(response.getBytes(), StandardCharsets.UTF_8).split("\u0000", -1);
        return parts.length == 3 ? new String[]{parts[1], parts[2]} : new String[]{"", ""};
    }

    private static void send(DataOutputStream out, int channel, Method method) throws IOException {
        synchronized (out) {
            method.toFrame(channel).writeTo(out);
            out.flush();
        }
    }

    @Override
    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
