/*
 * Unparsed bytes wrapped as a packet that is always valid; null input becomes an empty array.
 */
package pl.brisarex.payterm4j;

class RawPacket extends AbstractPacket {

    public RawPacket(byte[] bytes) {
        data = (bytes == null) ? new byte[0] : bytes;
    }

    @Override public Packet.Type getPacketType() { return Packet.Type.RAW; }
    @Override public RawPacket   getRawPacket() { return this; }
    @Override public boolean     isValid() { return true; }

}
