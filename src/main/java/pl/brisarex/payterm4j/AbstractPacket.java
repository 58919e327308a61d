/*
 * Base packet that keeps the raw bytes in data; every type-specific getter returns null unless a
 * subclass overrides it.
 */
package pl.brisarex.payterm4j;

abstract class AbstractPacket implements Packet {

    protected byte[] data;

    @Override public byte[]               getBytes() { return data; }
    @Override public AcknowledgePacket    getAcknowledgePacket() { return null; }
    @Override public FullPacket           getFullPacket() { return null; }
    @Override public RawPacket            getRawPacket() { return null; }

}
