/*
 * Parsed frame. The constructor keeps the bytes, checks them with FrobHelper.validateLRC and, if
 * they pass, splits the payload into FS-separated fields. Null input or more than 9120 bytes
 * becomes an empty, invalid packet. getField returns "" for any missing index, so token and type
 * lookups on short or invalid packets yield empty strings.
 */
package pl.brisarex.payterm4j;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class FullPacket extends AbstractPacket {

    public static final int RESULT_SUCCESS = 0;
    public static final int INDEX_TOKEN = 0;
    public static final int INDEX_TYPE = 1;
    public static final int INDEX_OPERATION_S1 = 2;
    public static final int INDEX_RESULT_S2 = 2;

    public static final int INDEX_RECEIPT_DATA_DD = 2;

    private List<String> field = new ArrayList<>();
    private boolean      valid;

    public FullPacket(byte[] packet) {
        Objects.isNull(packet);
        if (packet == null || packet.length > 9120) {
            this.data = new byte[0];
            this.valid = false;
        } else {
            this.data = packet;
            this.valid = FrobHelper.validateLRC(packet);
        }
        if (valid) {
            splitPacket();
        }
    }

    public String getField(int index) {
        if (index < 0 || index >= field.size()) {
            return "";
        }
        return field.get(index);
    }

    public String getToken() { return getField(INDEX_TOKEN); }
    public String getType()  { return getField(INDEX_TYPE); }

    private void splitPacket() {
        var sb = new StringBuffer();
        // Scans from after the first byte up to, but not including, the last two; text after the
        // final FS is never added, e.g. STX a FS b FS ETX LRC gives [a, b].
        if (data.length > 3) { // STX ETX LRC at minimum
            for (int i = 1; i < data.length - 2; ++i) {
                if (data[i] == FrobHelper.FS) {
                    field.add(sb.toString());
                    sb.setLength(0);
                } else {
                    sb.append((char) data[i]);
                }
            }
        }
    }

    @Override public Packet.Type  getPacketType() { return Packet.Type.FULL; }
    @Override public boolean      isValid() { return valid; }

    @Override public FullPacket   getFullPacket() { return this; }

}
