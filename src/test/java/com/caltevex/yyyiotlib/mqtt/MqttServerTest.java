/*
 * Starts an embedded Moquette broker on a free loopback port, points AliyunMqtt's static server
 * URI at it, and drives MqttServer through a Paho async client that the test itself builds. An
 * intercept handler on the broker puts each login's user name and each publish, as "topic
 * payload", into queues. The test polls these with timeouts to check the device's login, a
 * delivery to its subscription and its own publish. The client field and the static URI are shared
 * with the teardown, which disconnects the one and restores the other.
 */
package com.caltevex.yyyiotlib.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.caltevex.yyyiotlib.mqtt.mq.AliyunMqtt;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The MQTT link of the SDK (MqttServer with the Aliyun platform settings) against an embedded
 * Moquette broker on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MqttServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Server broker = new Server();
    /**
     * Read when the test instance is built, before the test rewrites the static field, so the
     * teardown can put the first value back for later tests.
     */
    private final String serverUri = AliyunMqtt.SERVER_URI;
    /**
     * Assigned inside the client factory lambda. It stays null if MqttServer never asked for a
     * client, which is why the teardown checks it.
     */
    private MqttAsyncClient client;

    @After
    public void stopBroker() throws MqttException {
        if (client != null) {
            // Waits at most five seconds, so a broker that never answers cannot hang the teardown.
            // The broker stops only after the client has gone.
            client.disconnect().waitForCompletion(5000);
            client.close();
        }
        broker.stopServer();
        AliyunMqtt.SERVER_URI = serverUri;
    }

    @Test
    public void connectsPublishesAndReceivesThroughTheBroker() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        // Port 0 lets the OS choose a free port. The port actually bound is read back from the
        // broker further down.
        properties.setProperty("port", "0");
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("data_path", folder.getRoot().getPath());
        BlockingQueue<String> logins = new LinkedBlockingQueue<>();
        BlockingQueue<String> published = new LinkedBlockingQueue<>();
        broker.startServer(new MemoryConfig(properties));
        broker.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "MqttServerTest";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onConnect(InterceptConnectMessage msg) {
                // Collects the user name the client logged in with, which the test expects to be
                // the device name and product key joined by "&".
                logins.add(msg.getUsername());
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                // One string holds both topic and payload, so a single equality checks both, e.g.
                // "/pk01/rvm001/update iot frame".
                published.add(msg.getTopicName() + " " + msg.getPayload().toString(StandardCharsets.UTF_8));
                super.onPublish(msg);
            }
        });
        // The broker learns its bound port from a listener on the bind, which may run after startServer returns.
        for (long end = System.currentTimeMillis() + 5000; broker.getPort() <= 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // If the wait above ran out, the port is still not positive and the URI is unusable. The
        // connect then fails, and the assertion on the connect result catches it.
        AliyunMqtt.SERVER_URI = "tcp://127.0.0.1:" + broker.getPort();

        MqttConfig config = new MqttConfig();
        config.setProductKey("pk01");
        config.setDeviceName("rvm001");
        config.setDeviceSecret("secret");
        BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
        MqttServer server = MqttServer.create(config)
                .mqtt(new AliyunMqtt())
                .client(clientConfig -> {
                    try {
                        // The client is kept in the field so the teardown can disconnect it. The
                        // checked MqttException is rethrown unchecked because the factory lambda
                        // cannot throw it.
                        return client = new MqttAsyncClient(clientConfig.getServerURI(),
                                clientConfig.getClientId(), new MemoryPersistence());
                    } catch (MqttException e) {
                        throw new RuntimeException(e);
                    }
                })
                .connect(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        connected.add(true);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        connected.add(false);
                    }
                });
        // The connect is asynchronous and the listener fills the queue. A timeout leaves null,
        // which fails this check just as a false would.
        assertEquals(Boolean.TRUE, connected.poll(5, TimeUnit.SECONDS));
        // Built from the configured values: "rvm001" + "&" + "pk01".
        assertEquals("rvm001&pk01", logins.poll(5, TimeUnit.SECONDS));

        // Retained, so the broker hands it to the subscription whenever that is in place.
        broker.internalPublish(MqttMessageBuilders.publish().topicName("/pk01/rvm001/get").retained(true)
                .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer("open 1", StandardCharsets.UTF_8))
                .build(), "MqttServerTest");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        server.subscribe(0, (topic, message) -> received.add(topic + " " + new String(message.getPayload())));
        String fromBroker = received.poll(5, TimeUnit.SECONDS);
        // The subscription must cover "/" + product key + "/" + device name + "/get".
        assertEquals("/pk01/rvm001/get open 1", fromBroker);

        MqttMessage message = new MqttMessage("iot frame".getBytes());
        message.setQos(0);
        // At QoS 0 no broker acknowledgement is involved. The boolean only reports whether publish
        // accepted the message.
        assertTrue(server.publish(message));
        String atBroker;
        do {
            // Skips publishes on other topics. Each wait lasts up to five seconds, and a null
            // fails through assertNotNull instead of looping forever.
            atBroker = published.poll(5, TimeUnit.SECONDS);
            assertNotNull(atBroker);
        } while (!atBroker.startsWith("/pk01/rvm001/update"));
        assertEquals("/pk01/rvm001/update iot frame", atBroker);
    }
}
