/*
 * Stand-in of the metal detection (meter) board on its serial line (frames of
 * MetalDetectionSerialPort): it streams the frequencies of its two coils, one 11-byte frame
 * (A5 5A, coil 1 at offset 3 and coil 2 at offset 6, 2 bytes each, high byte first) every period.
 * Metal in the chute raises the coils' frequency: setCoils changes what the board streams.
 */
package standin.serial;

import java.util.List;

public class MetalDetectorPeer extends SerialPeer {

    private volatile int coil1 = 25_000;
    private volatile int coil2 = 25_000;
    private Thread stream;

    public MetalDetectorPeer(String path, long periodMillis) {
        super(path);
        stream = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    send(frame(coil1, coil2));
                    Thread.sleep(periodMillis);
                }
            } catch (InterruptedException ignored) {
                // stopped
            }
        }, "metal-detector " + path);
        stream.setDaemon(true);
        stream.start();
    }

    /** The frequencies (Hz) the two coils report from now on. */
    public void setCoils(int coil1, int coil2) {
        this.coil1 = coil1;
        this.coil2 = coil2;
    }

    private static byte[] frame(int coil1, int coil2) {
        byte[] frame = new byte[11];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) 0x5A;
        frame[3] = (byte) (coil1 >> 8);
        frame[4] = (byte) coil1;
        frame[6] = (byte) (coil2 >> 8);
        frame[7] = (byte) coil2;
        return frame;
    }

    @Override
    protected int takeFrames(byte[] bytes, int length, List<byte[]> frames) {
        // The board takes no commands.
        return length;
    }

    @Override
    protected void onFrame(byte[] frame) {
    }

    @Override
    public void stop() {
        stream.interrupt();
        super.stop();
    }
}
