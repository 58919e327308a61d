/*
 * Stand-in of the RVM control board and of scanner boards A/B (frames of Recycling2SerialPort,
 * Scan2SerialPort, Scan3SerialPort): AA 55, CRC-16/MODBUS of the bytes from offset 4 (low byte
 * first), function code, status, data length (2 bytes, low first), data. It keeps the weight of
 * each entrance and the distance of each box and answers the weight (0x56), distance (0x57) and
 * device id (0x21) requests from them; a test pushes sensor states, QR codes, barcodes and weights.
 */
package standin.serial;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class ControlBoardPeer extends SerialPeer {

    public static final int FUNC_DEVICE_ID = 0x21;
    public static final int FUNC_WEIGHT = 0x56;
    public static final int FUNC_DISTANCE = 0x57;
    public static final int FUNC_PHOTO_EYES = 0x74;
    public static final int FUNC_QR_CODE = 0x76;
    public static final int FUNC_BARCODE = 0xBE;

    private final int[] weights = new int[2];
    private final int[] distances = {400, 400};

    public ControlBoardPeer(String path) {
        super(path);
    }

    /** Sets the weight (grams) that entrance 1 or 2 reports. */
    public synchronized void setWeight(int entrance, int grams) {
        weights[entrance - 1] = grams;
    }

    /** Sets the distance (mm) that the range finder of box 1 or 2 reports. */
    public synchronized void setDistance(int box, int millimetres) {
        distances[box - 1] = millimetres;
    }

    /** A frame as the board writes it. */
    public static byte[] frame(int func, int status, byte[] data) {
        byte[] frame = new byte[8 + data.length];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0x55;
        frame[4] = (byte) func;
        frame[5] = (byte) status;
        frame[6] = (byte) (data.length & 0xff);
        frame[7] = (byte) ((data.length >> 8) & 0xff);
        System.arraycopy(data, 0, frame, 8, data.length);
        int crc = crc16(frame, 4);
        frame[2] = (byte) (crc & 0xff);
        frame[3] = (byte) ((crc >> 8) & 0xff);
        return frame;
    }

    /** CRC-16/MODBUS of bytes[start..]. */
    public static int crc16(byte[] bytes, int start) {
        int crc = 0xFFFF;
        for (int i = start; i < bytes.length; i++) {
            crc ^= bytes[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    public static int func(byte[] frame) {
        return frame[4] & 0xff;
    }

    public static int status(byte[] frame) {
        return frame[5] & 0xff;
    }

    public static byte[] data(byte[] frame) {
        byte[] data = new byte[frame.length - 8];
        System.arraycopy(frame, 8, data, 0, data.length);
        return data;
    }

    @Override
    protected int takeFrames(byte[] bytes, int length, List<byte[]> frames) {
        int pos = 0;
        while (length - pos >= 8) {
            if (bytes[pos] != (byte) 0xAA || bytes[pos + 1] != (byte) 0x55) {
                pos++;
                continue;
            }
            int dataLength = (bytes[pos + 6] & 0xff) | ((bytes[pos + 7] & 0xff) << 8);
            if (length - pos < 8 + dataLength) {
                break;
            }
            byte[] frame = new byte[8 + dataLength];
            System.arraycopy(bytes, pos, frame, 0, frame.length);
            int crc = crc16(frame, 4);
            if (frame[2] == (byte) (crc & 0xff) && frame[3] == (byte) ((crc >> 8) & 0xff)) {
                frames.add(frame);
            }
            pos += frame.length;
        }
        return pos;
    }

    @Override
    protected void onFrame(byte[] frame) {
        switch (func(frame)) {
            case FUNC_WEIGHT:
                synchronized (this) {
                    send(weightFrame(0, 0x01, weights[0]));
                }
                break;
            case FUNC_DISTANCE:
                synchronized (this) {
                    for (int box = 1; box <= 2; box++) {
                        byte[] data = new byte[11];
                        data[0] = (byte) box;
                        data[7] = (byte) (distances[box - 1] >> 8);
                        data[8] = (byte) distances[box - 1];
                        send(frame(FUNC_DISTANCE, 0, data));
                    }
                }
                break;
            case FUNC_DEVICE_ID:
                byte[] data = new byte[16];
                data[0] = 127;
                data[3] = 1;
                for (int i = 4; i < 16; i++) {
                    data[i] = (byte) i;
                }
                send(frame(FUNC_DEVICE_ID, 0, data));
                break;
            default:
                break;
        }
    }

    /** Weight frame: entrance index (0/1), kind (0x01 net, 0x03 current, 0xA1 tare), grams (4 bytes, low first). */
    private static byte[] weightFrame(int entranceIndex, int kind, int grams) {
        return frame(FUNC_WEIGHT, 0, new byte[]{(byte) entranceIndex, (byte) kind,
                (byte) grams, (byte) (grams >> 8), (byte) (grams >> 16), (byte) (grams >> 24)});
    }

    /** The board reports the current weight of entrance 1 or 2. */
    public boolean pushWeight(int entrance, int grams) {
        setWeight(entrance, grams);
        return send(weightFrame(entrance - 1, 0x03, grams));
    }

    /** The board reports the four photo-eyes (true = beam interrupted), a counter and the time. */
    public boolean pushPhotoEyes(boolean eye1, boolean eye2, boolean eye3, boolean eye4, int counter) {
        long seconds = System.currentTimeMillis() / 1000;
        return send(frame(FUNC_PHOTO_EYES, 0, new byte[]{b(eye1), b(eye2), b(eye3), b(eye4), (byte) counter,
                (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds}));
    }

    /** The board's QR reader read a code. */
    public boolean pushQrCode(String code) {
        return send(frame(FUNC_QR_CODE, 0, code.getBytes(StandardCharsets.US_ASCII)));
    }

    /** A scanner board read a barcode (box number, ASCII code ended by CR LF). */
    public boolean pushBarcode(int box, String code) {
        byte[] text = (code + "\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[1 + text.length];
        data[0] = (byte) box;
        System.arraycopy(text, 0, data, 1, text.length);
        return send(frame(FUNC_BARCODE, 0, data));
    }

    private static byte b(boolean value) {
        return (byte) (value ? 1 : 0);
    }
}
