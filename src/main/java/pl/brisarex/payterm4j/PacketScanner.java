/*
 * Finds the next packet in a buffer from an offset, returning its bounds and type through grips.
 */
package pl.brisarex.payterm4j;

interface PacketScanner {

    boolean containPacket(SocketClient.IOBuffer inBuffer,
                          int offset,
                          Grip<Integer> packetStartGrip,
                          Grip<Integer> packetEndGrip,
                          Grip<Packet.Type> packetTypeGrip);

}
