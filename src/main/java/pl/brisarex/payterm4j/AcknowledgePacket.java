/*
 * One-byte acknowledgement packet. Anything other than a single ACK or NAK byte, including null,
 * is stored as NAK, so isValid is true only for ACK.
 */
package pl.brisarex.payterm4j;

import java.util.Objects;

class AcknowledgePacket extends AbstractPacket {

    public AcknowledgePacket(byte[] bytes) {
        Objects.isNull(bytes);
        if (bytes == null || bytes.length != 1 || (bytes[0] != FrobHelper.ACK && bytes[0] != FrobHelper.NAK)) {
            data = new byte[] { FrobHelper.NAK };
        } else {
            data = bytes;
        }
    }

    @Override public Packet.Type getPacketType() { return Packet.Type.ACKNOWLEDGE; }
    @Override public boolean      isValid() { return data[0] == FrobHelper.ACK; }

    /**
     * Both factories pass a single ACK or NAK byte, so the constructor never has to substitute NAK
     * for them.
     */
    public static AcknowledgePacket createAck() { return new AcknowledgePacket(new byte[] { FrobHelper.ACK }); }
    public static AcknowledgePacket createNak() { return new AcknowledgePacket(new byte[] { FrobHelper.NAK }); }

    @Override public AcknowledgePacket getAcknowledgePacket() { return this; }

}
