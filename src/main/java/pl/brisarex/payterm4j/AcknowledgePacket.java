package pl.brisarex.payterm4j;

import java.util.Objects;

class AcknowledgePacket extends AbstractPacket {

    public AcknowledgePacket(byte[] bytes) {
        Objects.isNull(bytes);
        // Anything other than a single ACK or NAK byte is kept as NAK, so data always holds
        // exactly one byte.
        if (bytes == null || bytes.length != 1 || (bytes[0] != 0x06 && bytes[0] != 0x15)) {
            data = new byte[] { 0x15 };
        } else {
            data = bytes;
        }
    }

    @Override public Packet.Type getPacketType() { return Packet.Type.ACKNOWLEDGE; }
    /**
     * Only ACK (0x06) counts as valid; a NAK is a well-formed packet but reports false.
     */
    @Override public boolean      isValid() { return data[0] == 0x06; }

    public static AcknowledgePacket createAck() { return new AcknowledgePacket(new byte[] { 0x06 }); }
    public static AcknowledgePacket createNak() { return new AcknowledgePacket(new byte[] { 0x15 }); }

    @Override public AcknowledgePacket getAcknowledgePacket() { return this; }

}
