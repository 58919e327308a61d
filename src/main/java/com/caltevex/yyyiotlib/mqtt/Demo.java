/*
 * Sets up one shared MQTT connection through MqttServer and bridges incoming messages to the
 * serial controller. On the first call it builds the server with a fixed device config and the
 * AliyunMqtt topic and credential strategy, then starts an asynchronous connect. Subscribed
 * payloads are converted to hex and then bytes and written to serial channel 0; mqttPublish sends
 * raw bytes back out with QoS 0.
 */
package com.caltevex.yyyiotlib.mqtt;

import android.content.Context;

import com.caltevex.yyyiotlib.mqtt.mq.AliyunMqtt;
import com.caltevex.yyyiotlib.mqtt.util.ConvertUtil;
import com.caltevex.yyyiotlib.serial.manager.ControlManager2Impl;
import com.caltevex.yyyiotlib.util.DataConvertUtil;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class Demo {

    /**
     * Shared by all static methods; it stays null until produceMqttServer runs for the first time.
     */
    private static MqttServer server;

    private static void produceMqttServer(Context context) {
        // Only the first call builds the server, so the Context captured by the client factory is
        // the one passed first; later contexts are ignored.
        if (null == server)
            server = MqttServer.create(new MqttConfig() {
                {
                    // MqttBuilder.Manager keys its client map by this device name, so a second
                    // server with the same name would replace this client.
                    setDeviceName("test001");
                    setDeviceSecret("YOUR_DEVICE_SECRET");
                    setProductKey("YOUR_PRODUCT_KEY");
                }
            })
                    .mqtt(new AliyunMqtt())
                    .client(config -> new MqttAndroidClient(context,
                                    config.getServerURI(),
                                    config.getClientId(),
                                    new MemoryPersistence(),
                                    MqttAndroidClient.Ack.AUTO_ACK))
                    .connect(new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            System.out.println("MQTT connected");
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            System.out.println("MQTT connection failed: " + exception.getMessage());
                        }
                    });

    }

    public static void mqttSubscribe(Context context) {

        produceMqttServer(context);

        // The subscribe waits up to 5 seconds for the connection that produceMqttServer has just
        // started.
        server.subscribe(0, (topic, message) -> {

            System.out.println(message.getId());
            System.out.println(new String(message.getPayload()));
            // The payload is read as a string, passed through ConvertUtil.open2iot, and the
            // resulting hex text is parsed into bytes.
            byte[] bytes = DataConvertUtil.hexStrtoBytes(ConvertUtil.open2iot(new String(message.getPayload())));
            // Each received message is forwarded as-is to serial channel 0.
            ControlManager2Impl.getInstance(context).sendRawDataTo(0, bytes);
        });
    }


    /**
     * mqttSubscribe must have run first; otherwise server is null and this call throws
     * NullPointerException. Returns false when publishing fails.
     */
    public static boolean mqttPublish(byte[] iotBates) {
        return server.publish(new MqttMessage() {
            {
                setQos(0);
                setPayload(iotBates);
            }
        });
    }

    static void getDeviceSecret() {
    }

    static String iot2open() {

        // Runs the conversion on a fixed sample frame, so its output depends only on ConvertUtil.
        return ConvertUtil.iot2open("600038E98162135671012C62135671012C021395000001000001054D62136481553136353130383500000000000000000000000000000000");
    }

    static String open2iot() {

        return ConvertUtil.open2iot("62001454CA6213521E00375FD4710A011784EE00");
    }

}
