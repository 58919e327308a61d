/*
 * Common frame view; the getter matching getPacketType returns the packet, others return null.
 */
package pl.brisarex.payterm4j;

interface Packet {

    enum Type { FULL, ACKNOWLEDGE, RAW }

    Type getPacketType();

    boolean isValid();

    byte[] getBytes();

    AcknowledgePacket getAcknowledgePacket();

    FullPacket getFullPacket();

    RawPacket getRawPacket();

}
