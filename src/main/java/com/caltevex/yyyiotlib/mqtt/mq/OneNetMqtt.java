/*
 * Builds MQTT connection settings for a second platform, with topics formed from the product key
 * and device name. loadClientConfig passes the product key, device name and device secret to
 * OneNetMq.getConfig. There getToken sets a 100-day expiry and the SHA1 method, and assembleToken
 * signs through generatorSignature and HmacEncrypt. The resulting query-style token becomes the
 * password, the device name becomes the client id and the product key becomes the user name.
 */
package com.caltevex.yyyiotlib.mqtt.mq;

import com.caltevex.yyyiotlib.mqtt.IMqtt;
import com.caltevex.yyyiotlib.mqtt.MqttClientConfig;
import com.caltevex.yyyiotlib.mqtt.MqttConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * 描述：中移动协议平台
 **/
public class OneNetMqtt implements IMqtt {
    public static String SERVER_URI = "tcp://mqtts.heclouds.com:1883";

    @Override
    public String subTopic(MqttConfig mqttConfig) {
        // The trailing # subscribes to every topic below $sys/product/device.
        return String.format("$sys/%s/%s/#", mqttConfig.getProductKey(), mqttConfig.getDeviceName());
    }

    @Override
    public String pubTopic(MqttConfig mqttConfig) {
        return String.format("/%s/%s/update", mqttConfig.getProductKey(), mqttConfig.getDeviceName());
    }

    @Override
    public MqttClientConfig loadClientConfig(MqttConfig mqttConfig) {
        return OneNetMq.getConfig(mqttConfig.getProductKey(), mqttConfig.getDeviceName(), mqttConfig.getDeviceSecret());
    }


    static class OneNetMq {
        enum SignatureMethod {
            SHA1,
            MD5,
            SHA256
        }

        static String assembleToken(String version, String res, String ets, String method, String accessKey)
                throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
            StringBuilder token = new StringBuilder();
            // Only the token's copy of res is URL-encoded, because the signature is computed over
            // the raw res, so "/" shows up as %2F only in the token.
            String enc_res = URLEncoder.encode(res, "UTF-8");
            String sign = generatorSignature(version, res, ets, accessKey, method);
            // The Base64 signature may contain +, / and =, which the encoder turns into %2B, %2F
            // and %3D.
            String enc_sign = URLEncoder.encode(sign, "UTF-8");

            token.append("version=")
                    .append(version)
                    .append("&res=")
                    .append(enc_res)
                    .append("&et=")
                    .append(ets)
                    .append("&method=")
                    .append(method)
                    .append("&sign=")
                    .append(enc_sign);

            return token.toString();
        }

        static String generatorSignature(String version, String res, String ets, String accessKey, String method)
                throws NoSuchAlgorithmException, InvalidKeyException {
            // The fields are joined by newlines in the order et, method, res, version, which
            // differs from the parameter order in the token.
            String stringForSignature =
                    ets + "\n" +
                            method + "\n" +
                            res + "\n" +
                            version;

            byte[] sign = HmacEncrypt(stringForSignature, accessKey, method);
            return Base64.getEncoder().encodeToString(sign);
        }

        static byte[] HmacEncrypt(String info, String accessKey, String method)
                throws NoSuchAlgorithmException, InvalidKeyException {
            // The access key must be Base64: it is decoded to raw key bytes, and method "sha1"
            // gives the algorithm "HmacSHA1". Invalid Base64 throws IllegalArgumentException,
            // which the catch in getToken also absorbs.
            SecretKeySpec signingKey = new SecretKeySpec(Base64.getDecoder().decode(accessKey), "Hmac" + method.toUpperCase());
            Mac mac = Mac.getInstance("Hmac" + method.toUpperCase());
            mac.init(signingKey);
            return mac.doFinal(info.getBytes());
        }

        static String getToken(String productKey, String deviceName, String deviceSecret) {
            String version = "2018-10-31";
            String res = String.format("products/%s/devices/%s", productKey, deviceName);
            // 有效期100天
            long _ets = System.currentTimeMillis() / 1000 + 100 * 24 * 60 * 60;
            String ets = "" + _ets;
            String method = SignatureMethod.SHA1.name().toLowerCase();
            try {
                return assembleToken(version, res, ets, method, deviceSecret);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any failure, including a bad secret, ends here, so getConfig then sets a null
            // password.
            return null;
        }

        static MqttClientConfig getConfig(String productKey, String deviceName, String deviceSecret) {
            String password = getToken(productKey, deviceName, deviceSecret);
            // An anonymous subclass whose initializer block sets the fields from the captured
            // locals.
            MqttClientConfig clientConfig = new MqttClientConfig() {
                {
                    setServerURI(String.format(SERVER_URI, productKey));
                    setClientId(deviceName);
                    setUserName(productKey);
                    setPassword(password);
                }
            };
            return clientConfig;
        }
    }
}
