/*
 * Public fluent front end over MqttBuilder. Call create, then mqtt and client, then connect;
 * publish and subscribe afterwards act on the client that Manager stored under the config's device
 * name.
 */
package com.caltevex.yyyiotlib.mqtt;

import java.util.function.Function;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttServer {

    private MqttBuilder builder;

    public static MqttServer create(MqttConfig config) {
        MqttServer server = new MqttServer();
        server.builder = MqttBuilder.create(config);
        return server;
    }

    public MqttServer mqtt(IMqtt mqtt) {
        builder.setMqtt(mqtt);
        return this;
    }

    public MqttServer client(Function<MqttClientConfig, IMqttAsyncClient> clientFun) {
        builder.setClient(clientFun);
        return this;
    }

    public MqttServer connect(IMqttActionListener connectAction) {
        try {
            // A connect failure is only printed, and the server is still returned, so a later
            // publish or subscribe may find no connected client.
            MqttBuilder.Manager.connect(builder, connectAction);
        } catch (MqttException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Returns false instead of throwing when no client exists or publishing fails.
     */
    public boolean publish(MqttMessage message) {
        return MqttBuilder.Manager.publish(builder, message);
    }

    public void subscribe(int qos, IMqttMessageListener callback) {
        MqttBuilder.Manager.subscribe(builder, qos, callback);
    }

}
