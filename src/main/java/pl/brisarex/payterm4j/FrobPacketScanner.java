package pl.brisarex.payterm4j;

/**
 * Finds one packet per call: a single ACK (0x06) or NAK (0x15) byte, or a frame made of STX
 * (0x02), data, ETX (0x03) and one LRC byte.
 */
class FrobPacketScanner implements PacketScanner {

    private enum ParseState {

        SEARCHING,
        IN_PACKET,
        AWAITING_LRC

    }

    /**
     * Each byte is checked for type and position within packet to not scan
     * data once again.
     *
     * @param inBuffer a data input buffer
     * @param offset   start offset to scan the data
     * @param packetStartGrip start packet offset grip, it also defines data size to scan
     * @param packetEndGrip   packet end grip, it defines data size scanned
     * @param packetTypeGrip  packet type grip, it defines found packet type if any
     * @return a result of scanning, true is returned when at least one packet is found
     *         false otherwise
     */
    @Override
    public boolean containPacket(SocketClient.IOBuffer inBuffer,
                                 int offset,
                                 Grip<Integer> packetStartGrip,
                                 Grip<Integer> packetEndGrip,
                                 Grip<Packet.Type> packetTypeGrip) {
        int dataSize = inBuffer.getSize();
        // With nothing to scan, start and end are both set to the data size, marking the whole
        // buffer as consumed.
        if (dataSize - offset <= 0) {
            packetStartGrip.set(dataSize);
            packetEndGrip.set(dataSize);
            return false;
        }

        byte[] data = inBuffer.getBuffer();

        var state = ParseState.SEARCHING;

        while (offset < dataSize) {
            switch (state) {
                case SEARCHING: {
                    byte ch = data[offset];
                    if (ch == FrobHelper.ACK || ch == FrobHelper.NAK) {
                        packetStartGrip.set(offset);
                        packetEndGrip.set(offset + 1);
                        packetTypeGrip.set(Packet.Type.ACKNOWLEDGE);
                        return true;
                    } else if (ch == FrobHelper.STX) {
                        packetStartGrip.set(offset);
                        state = ParseState.IN_PACKET;
                    }
                    break;
                }
                case IN_PACKET: {
                    byte ch = data[offset];
                    if (ch == FrobHelper.STX) {
                        // A second STX restarts the frame, so an earlier incomplete frame is
                        // discarded.
                        packetStartGrip.set(offset);
                    } else if (ch == FrobHelper.ETX) {
                        state = ParseState.AWAITING_LRC;
                    }
                    break;
                }
                case AWAITING_LRC: {
                    // The byte after ETX is taken as the LRC without checking it. FullPacket
                    // validates it later.
                    packetEndGrip.set(offset + 1); // include LRC field
                    packetTypeGrip.set(Packet.Type.FULL);
                    return true;
                }
            }
            ++offset;
        }

        // Bytes containing no STX are reported as fully consumed. For a partial frame, start stays
        // at STX so the caller can keep it and wait for more data.
        if (state == ParseState.SEARCHING) {
            packetStartGrip.set(dataSize);
            packetEndGrip.set(dataSize);
        } else {
            packetEndGrip.set(dataSize);
        }
        return false;
    }
}
