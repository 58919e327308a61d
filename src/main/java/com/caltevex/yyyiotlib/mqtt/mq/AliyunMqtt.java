/*
 * Builds MQTT connection settings for one cloud platform from a MqttConfig's product key, device
 * name and device secret. The topics are formatted from the key and the name, and loadClientConfig
 * hands all three values to AliyunMq.getConfig. That fills in the server URI, the user name, an
 * HMAC-SHA256 password and a client id, with the password and client id sharing one timestamp.
 */
package com.caltevex.yyyiotlib.mqtt.mq;

import com.caltevex.yyyiotlib.mqtt.IMqtt;
import com.caltevex.yyyiotlib.mqtt.MqttClientConfig;
import com.caltevex.yyyiotlib.mqtt.MqttConfig;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * 描述：阿里云协议平台
 **/
public class AliyunMqtt implements IMqtt {
    /**
     * The %s is replaced by the product key in getConfig.
     */
    public static String SERVER_URI = "ssl://%s.iot-as-mqtt.cn-shanghai.aliyuncs.com:443";

    @Override
    public String subTopic(MqttConfig mqttConfig) {
        return String.format("/%s/%s/get", mqttConfig.getProductKey(), mqttConfig.getDeviceName());
    }

    @Override
    public String pubTopic(MqttConfig mqttConfig) {
        return String.format("/%s/%s/update", mqttConfig.getProductKey(), mqttConfig.getDeviceName());
    }

    @Override
    public MqttClientConfig loadClientConfig(MqttConfig mqttConfig) {
        return AliyunMq.getConfig(mqttConfig.getProductKey(), mqttConfig.getDeviceName(), mqttConfig.getDeviceSecret());
    }

    static class AliyunMq {
        static MqttClientConfig getConfig(String productKey, String deviceName, String deviceSecret) {
            MqttClientConfig clientConfig = new MqttClientConfig();
            try {
                clientConfig.setServerURI(String.format(SERVER_URI, productKey));
                clientConfig.setUserName(deviceName + "&" + productKey);
                // Read once so that the signed content and the client id carry the same timestamp.
                String timeStamp = Long.toString(System.currentTimeMillis());
                // For product key "pk", device "dev" and time 1000 this is
                // "clientIdpk.devdeviceNamedevproductKeypktimestamp1000".
                String context = "clientId" + productKey + "." + deviceName
                        + "deviceName" + deviceName
                        + "productKey" + productKey
                        + "timestamp" + timeStamp;
                clientConfig.setPassword(hmacSha256(context, deviceSecret));
                clientConfig.setClientId(productKey
                        + "."
                        + deviceName
                        + "|timestamp=" + timeStamp
                        + ",_v=paho-java-1.0.0"
                        + ",securemode=2"
                        + ",signmethod=hmacsha256|");
                return clientConfig;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return clientConfig;
        }


        /**
         * 计算HMAC并按指定格式输出
         *
         * @param context
         * @param key
         * @return 输入为空时返回null
         * @throws Exception
         */
        static String hmac(String context, String key, String ALGORITHM, String pattern) throws Exception {
            // A null context or key gives null instead of an exception, so hmacSha256 would then
            // set a null password.
            if (context == null || key == null) {
                return null;
            }
            // Build the key from the raw key bytes
            Mac mac = Mac.getInstance(ALGORITHM);
            // Key and context bytes use the platform default charset.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), ALGORITHM);
            mac.init(keySpec);
            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(context.getBytes());
            // Reading the digest as an unsigned BigInteger and formatting it with the pattern
            // keeps leading zero bytes: with "%064x", a 32-byte SHA-256 digest always gives 64
            // lowercase hex digits.
            return String.format(pattern, new BigInteger(1, rawHmac));
        }

        static String hmacSha256(String context, String key) throws Exception {
            return hmac(context, key, "HmacSHA256", "%064x");
        }
    }

}
