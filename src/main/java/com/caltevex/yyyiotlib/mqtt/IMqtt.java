/*
 * Supplies the client credentials and the publish and subscribe topics for a given MqttConfig.
 */
package com.caltevex.yyyiotlib.mqtt;

public interface IMqtt {

    MqttClientConfig loadClientConfig(MqttConfig config);

    String pubTopic(MqttConfig config);

    String subTopic(MqttConfig config);
}
