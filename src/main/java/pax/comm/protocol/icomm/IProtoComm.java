package pax.comm.protocol.icomm;

import pax.comm.protocol.exception.EcrProtocolException;

/**
 * Transport used by the ECR protocol layer. Every I/O failure is reported as EcrProtocolException,
 * not as an IOException.
 */
public interface IProtoComm
{
    /**
     * send data to ecr
     * @param data data to send
     * @throws EcrProtocolException
     */
    void send( byte[] data ) throws EcrProtocolException;

    /**
     * receive data from ecr
     * @param timeout receive timeout
     * @return data received
     * @throws EcrProtocolException
     */
    byte[] recv( int timeout ) throws EcrProtocolException;

    /**
     * reset receive buffer
     */
    void reset();

    /**
     * check if is connected
     * @return true connected, false not connected
     */
    boolean isConnected();

}
