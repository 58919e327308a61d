/*
 * Creates the packet scanner for a framing mode; FROB is the only supported mode.
 */
package pl.brisarex.payterm4j;

class PacketScannerFactory {

    enum Mode { FROB }

    static PacketScanner create(Mode scanMode) {
        switch (scanMode) {
            case FROB: return new FrobPacketScanner();
            default: throw new UnsupportedOperationException();
        }
    }

}
