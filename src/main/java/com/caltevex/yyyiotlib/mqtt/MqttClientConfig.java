/*
 * Mutable holder for the four connection values. Every field starts null and is filled through its
 * setter, and the getters return exactly what was set, with no checks or defaults.
 */
package com.caltevex.yyyiotlib.mqtt;

/**
 * Connection parameters of one MQTT client, worked out by an {@link IMqtt} platform from a
 * {@link MqttConfig}.
 */
public class MqttClientConfig {
    /**
     * Stored as given; nothing here checks the URI's format.
     */
    private String serverURI;
    private String clientId;
    private String userName;
    private String password;

    public String getServerURI() {
        return serverURI;
    }

    public void setServerURI(String serverURI) {
        this.serverURI = serverURI;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
