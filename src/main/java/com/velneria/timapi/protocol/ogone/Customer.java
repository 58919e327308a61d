/*
 * Wraps a single Device under the key device. It converts that value to and from a JsonNode and
 * deep-copies it through Device's copy constructor.
 */
package com.velneria.timapi.protocol.ogone;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.OgoneContainer;

public class Customer extends OgoneContainer {

    private Device m_Device = null;

    public Customer() {
        super();
    }

    public Customer(Customer other) {
        super(other);
        m_Device = other.m_Device != null ? new Device(other.m_Device) : null;
    }
 
    /**
     * The device key is read without a presence check and parsed by Device's own JsonNode
     * constructor.
     */
    public Customer(JsonNode jsonNode) {
        super();
        m_Device = new Device(jsonGetChild(jsonNode, "device"));
    }

    public Device getDevice() {
        return m_Device;
    }

    public void setDevice(Device device) {
        m_Device = device;
    }

    @Override
    public JsonNode toJsonNode() {
        JsonNode jsonNode = new JsonNode("customer");
        jsonAddChild(jsonNode, "device", m_Device);
        return jsonNode;
    }
}
