/*
 * Stand-in for com.zgkxzx.modbus4And.requset.ModbusParam (modbus4Android, not served): where the
 * Modbus TCP slave is and how long to wait for it.
 */
package com.zgkxzx.modbus4And.requset;

public class ModbusParam {
    public String host;
    public int port = 502;
    public boolean encapsulated;
    public boolean keepAlive = true;
    public int timeout = 500;
    public int retries = 2;

    public ModbusParam setHost(String host) {
        this.host = host;
        return this;
    }

    public ModbusParam setPort(int port) {
        this.port = port;
        return this;
    }

    public ModbusParam setEncapsulated(boolean encapsulated) {
        this.encapsulated = encapsulated;
        return this;
    }

    public ModbusParam setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    public ModbusParam setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public ModbusParam setRetries(int retries) {
        this.retries = retries;
        return this;
    }
}
