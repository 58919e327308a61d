/*
 * Stand-in of the RVM control board and of scanner boards A/B (frames of Recycling2SerialPort,
 * Scan2SerialPort, Scan3SerialPort): AA 55, CRC-16/MODBUS of the bytes from offset 4 (low byte
 * first), function code, status, data length (2 bytes, low first), data. It keeps the weight of
 * each entrance and the distance of each box and answers the weight (0x56), distance (0x57) and
 * device id (0x21) requests from them; a test pushes sensor states, QR codes, barcodes and weights.
 * Once started with startStatusReports, the control board also reports its peripheral status
 * (0xC9: door switches and locks, bins, photo eyes, compactor, back door) and its photo eyes (0x74)
 * every period, as the board does, from the state it keeps; a scanner board started with
 * startScannerReports reports its address (0xBA).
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
    public static final int FUNC_PERIPHERAL_STATUS = 0xC9;
    public static final int FUNC_SCANNER_ADDRESS = 0xBA;

    private final int[] weights = new int[2];
    private final int[] distances = {400, 400};
    private boolean upperClosed = true, upperLocked = true, lowerClosed = true, lowerLocked = true, backClosed = true;
    private boolean leftBinPlaced = true, rightBinPlaced = true, compactorPlaced = true;
    private final boolean[] eyes = new boolean[4];
    private int eyeCounter;
    private Thread statusReports;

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

    /** Sets the door switches and locks that the status reports carry. */
    public synchronized void setDoors(boolean upperClosed, boolean upperLocked, boolean lowerClosed,
                                      boolean lowerLocked, boolean backClosed) {
        this.upperClosed = upperClosed;
        this.upperLocked = upperLocked;
        this.lowerClosed = lowerClosed;
        this.lowerLocked = lowerLocked;
        this.backClosed = backClosed;
    }

    /** The control board reports its status every {@code periodMillis} until stop(). */
    public void startStatusReports(long periodMillis) {
        startReports(periodMillis, this::pushStatus);
    }

    /** A scanner board reports its address (0xBA) every {@code periodMillis} until stop(). */
    public void startScannerReports(long periodMillis) {
        startReports(periodMillis, () -> send(frame(FUNC_SCANNER_ADDRESS, 0, new byte[]{127, 0, 0, 1})));
    }

    private synchronized void startReports(long periodMillis, Runnable report) {
        if (statusReports != null) {
            return;
        }
        statusReports = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    report.run();
                    Thread.sleep(periodMillis);
                }
            } catch (InterruptedException ignored) {
                // stopped
            }
        }, "board-reports " + getPath());
        statusReports.setDaemon(true);
        statusReports.start();
    }

    /**
     * The board reports its peripheral status (0xC9; a lock byte 0 is locked, a door, bin,
     * compactor or photo-eye byte 1 is open, missing or clear) and then its photo eyes (0x74).
     */
    public synchronized boolean pushStatus() {
        byte[] data = new byte[13];
        data[1] = (byte) (upperLocked ? 0 : 1);
        data[2] = (byte) (lowerLocked ? 0 : 1);
        data[3] = (byte) (upperClosed ? 0 : 1);
        data[4] = (byte) (lowerClosed ? 0 : 1);
        data[5] = (byte) (leftBinPlaced ? 0 : 1);
        data[6] = (byte) (rightBinPlaced ? 0 : 1);
        for (int i = 0; i < 4; i++) {
            data[7 + i] = (byte) (eyes[i] ? 0 : 1);
        }
        data[11] = (byte) (compactorPlaced ? 0 : 1);
        data[12] = (byte) (backClosed ? 0 : 1);
        return send(frame(FUNC_PERIPHERAL_STATUS, 0, data))
                && pushPhotoEyes(eyes[0], eyes[1], eyes[2], eyes[3], eyeCounter);
    }

    @Override
    public void stop() {
        Thread reports;
        synchronized (this) {
            reports = statusReports;
            statusReports = null;
        }
        if (reports != null) {
            reports.interrupt();
        }
        super.stop();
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
    public synchronized boolean pushPhotoEyes(boolean eye1, boolean eye2, boolean eye3, boolean eye4, int counter) {
        eyes[0] = eye1;
        eyes[1] = eye2;
        eyes[2] = eye3;
        eyes[3] = eye4;
        eyeCounter = counter;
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
