/*
 * Collects what one MQTT connection needs: the device config, an IMqtt strategy for credentials
 * and topics, and a factory that builds the async client. Manager turns a builder into a connected
 * client and keeps it in a static map keyed by device name. publish and subscribe look that client
 * up again by the same name. So connect must run before either of them, and mqtt and client must
 * be set before connect, or the getters throw.
 */
package com.caltevex.yyyiotlib.mqtt;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

class MqttBuilder {

    public static MqttBuilder create(MqttConfig config) {
        MqttBuilder builder = new MqttBuilder();
        builder.config = config;
        return builder;
    }

    private MqttConfig config;

    public void setMqtt(IMqtt mqtt) {
        this.mqtt = mqtt;
    }

    public void setClient(Function<MqttClientConfig, IMqttAsyncClient> client) {
        this.client = client;
    }

    public MqttConfig getConfig() {
        return config;
    }

    private IMqtt mqtt;

    public IMqtt getMqtt() {
        if (null == mqtt) throw new RuntimeException("mqtt not config");
        return mqtt;
    }

    private Function<MqttClientConfig, IMqttAsyncClient> client;

    public Function<MqttClientConfig, IMqttAsyncClient> getClient() {
        if (null == client) throw new RuntimeException("client not config");
        return client;
    }

    static class Manager {

        /**
         * Static and shared by every builder, so clients with the same device name overwrite each
         * other; the map is a plain HashMap.
         */
        static Map<String, IMqttAsyncClient> clientMap = new HashMap<>();

        static void connect(MqttBuilder builder, IMqttActionListener connectAction)
                throws MqttException {

            // Order matters: credentials come from the IMqtt strategy first, and the factory then
            // receives them to build the client.
            final MqttClientConfig clientConfig = builder.getMqtt().loadClientConfig(builder.config);

            IMqttAsyncClient client = builder.getClient().apply(clientConfig);

            // The client is registered before connect completes, so getClient can find it and then
            // wait on isConnected.
            clientMap.put(builder.config.getDeviceName(), client);

            client.connect(new MqttConnectOptions() {
                {
                    // Without a clean session, subscriptions are kept by the broker across
                    // reconnects.
                    setAutomaticReconnect(true);
                    setCleanSession(false);
                    // Values are in seconds: 10 for the connection timeout and 60 for the
                    // keep-alive interval.
                    setConnectionTimeout(10);
                    setKeepAliveInterval(60);
                    setUserName(clientConfig.getUserName());
                    // A null password from loadClientConfig would throw NullPointerException here,
                    // before the connect is started.
                    setPassword(clientConfig.getPassword().toCharArray());
                }
            }, null, connectAction);
        }

        // Busy-waits until the client is connected; timeOut <= 0 waits without limit, otherwise up to timeOut seconds
        private static IMqttAsyncClient getClient(MqttBuilder builder, int timeOut) {

            final String deviceName = builder.config.getDeviceName();
            if (!clientMap.containsKey(deviceName))throw new RuntimeException("client not connected");

            long startTime = System.currentTimeMillis();

            IMqttAsyncClient client = clientMap.get(deviceName);
            while (!client.isConnected()) {
                if (timeOut <= 0) continue;
                // With timeOut 5 the loop exits once more than 5000 ms have passed; the
                // still-disconnected client is then returned anyway.
                if ((System.currentTimeMillis() - startTime)>timeOut*1000) break;
            }
            return client;
        }

        static boolean publish(MqttBuilder builder, MqttMessage message) {
            try {
                // Success means the returned token has a message id above -1; any exception,
                // including a missing client, is printed and reported as false.
                return getClient(builder,5).publish(builder.getMqtt().pubTopic(builder.config)
                        , message).getMessageId() > -1;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        static void subscribe(MqttBuilder builder, int qos, IMqttMessageListener callback) {
            try {
                // Waits at most 5 seconds for the connection; calling this before connect has been
                // started throws, and a client that is still disconnected makes subscribe fail.
                getClient(builder,5).subscribe(builder.getMqtt().subTopic(builder.config)
                        , qos, callback);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

    }

}
