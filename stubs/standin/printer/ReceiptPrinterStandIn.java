/*
 * Stand-in for the receipt printer on a serial line or on USB (ESC/POS). Registers under a device
 * path in standin.serial.SerialDevices; android_serialport_api.SerialPort (the printer SDK's serial
 * port) opened on that path reaches it, and so does the host's connection to the USB device of that
 * name that overUsb(context) plugs in. It keeps what it prints: text lines, bit images (ESC * bands,
 * put together dot for dot) and cuts, one Ticket per cut; answers the automatic status back (GS a n,
 * 4 bytes from its paper/cover/online state) and the printer information query (GS I n). While
 * out of paper, offline or with the cover open it prints nothing.
 * Use: new ReceiptPrinterStandIn("/dev/standin-printer"), open the printer on "COM" with
 * "/dev/standin-printer|115200", awaitTicket(...), setPaperEnd(true), stop(); or
 * ReceiptPrinterStandIn.overUsb(context) and open the printer on "USB".
 */
package standin.printer;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.serial.SerialPeer;

public class ReceiptPrinterStandIn extends SerialPeer {

    /** What was printed between two cuts. */
    public static final class Ticket {
        private final List<String> lines = new ArrayList<>();
        private final List<boolean[]> rows = new ArrayList<>();
        private int width;
        private String cut;

        public List<String> lines() {
            return lines;
        }

        /** Width and height of the bit image, in dots. */
        public int imageWidth() {
            return width;
        }

        public int imageHeight() {
            return rows.size();
        }

        /** True where the bit image has a black dot. */
        public boolean dot(int x, int y) {
            boolean[] row = rows.get(y);
            return x < row.length && row[x];
        }

        /** "full" or "partial". */
        public String cut() {
            return cut;
        }
    }

    public static final String FIRMWARE_VERSION = "SI-1.07";
    public static final String PRINTER_NAME = "TKIOSK";
    /** USB device node of the printer that overUsb plugs in. */
    public static final String USB_DEVICE = "/dev/bus/usb/001/005";

    private final List<Ticket> tickets = new ArrayList<>();
    private Ticket current = new Ticket();
    private final StringBuilder line = new StringBuilder();
    private int imageLeft;
    private volatile boolean paperEnd;
    private volatile boolean paperNearEnd;
    private volatile boolean coverOpen;
    private volatile boolean offline;
    private Runnable unplug;

    public ReceiptPrinterStandIn(String path) {
        super(path);
    }

    /**
     * Plugs a new printer in on USB as the printer SDK (POSAPI.POSUSBAPI) looks for it: a device with
     * a printer-class interface, bulk OUT and bulk IN, that the app may open. Robolectric's UsbManager
     * lists it, so call this once the Application exists; stop() unplugs it.
     */
    public static ReceiptPrinterStandIn overUsb(Context context) {
        UsbInterface printerInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0xC0, 50);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        UsbDevice device = new UsbDevice.Builder(USB_DEVICE, 0x1209, 0x0001, 0, 0, 0, "Stand-in", PRINTER_NAME,
                "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "STANDIN";
                    }
                });
        ReceiptPrinterStandIn printer = new ReceiptPrinterStandIn(USB_DEVICE);
        try {
            // Robolectric's UsbManager (the stubs are built without Robolectric, so reached by name).
            Object usbHost = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class)
                    .invoke(null, context.getSystemService(UsbManager.class));
            Method remove = usbHost.getClass().getMethod("removeUsbDevice", UsbDevice.class);
            usbHost.getClass().getMethod("addOrUpdateUsbDevice", UsbDevice.class, boolean.class)
                    .invoke(usbHost, device, true);
            printer.unplug = () -> {
                try {
                    remove.invoke(usbHost, device);
                } catch (ReflectiveOperationException ignored) {
                    // already gone
                }
            };
        } catch (ReflectiveOperationException e) {
            printer.stop();
            throw new IllegalStateException("no USB host to plug the printer into", e);
        }
        return printer;
    }

    /** Also unplugs the USB printer. */
    @Override
    public synchronized void stop() {
        super.stop();
        if (unplug != null) {
            unplug.run();
        }
    }

    public void setPaperEnd(boolean paperEnd) {
        this.paperEnd = paperEnd;
    }

    public void setPaperNearEnd(boolean paperNearEnd) {
        this.paperNearEnd = paperNearEnd;
    }

    public void setCoverOpen(boolean coverOpen) {
        this.coverOpen = coverOpen;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    private boolean canPrint() {
        return !paperEnd && !coverOpen && !offline;
    }

    /** The tickets cut so far, oldest first. */
    public List<Ticket> tickets() {
        synchronized (tickets) {
            return new ArrayList<>(tickets);
        }
    }

    /** Waits until the n-th ticket (1 = first) is cut; null on timeout. */
    public Ticket awaitTicket(int n, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (tickets) {
            while (tickets.size() < n) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                tickets.wait(left);
            }
            return tickets.get(n - 1);
        }
    }

    /** Length of the command at the start of bytes, or 0 while it is not complete. */
    private static int commandLength(byte[] b, int off, int length) {
        int left = length - off;
        int c = b[off] & 0xff;
        // Other ESC, GS and FS commands are taken as fixed at 2, 3 or 4 bytes, so commands with
        // longer or counted parameters, such as GS v 0 raster images or GS ( functions, are split
        // wrongly here; an ESC/POS printer reads all of their parameters.
        if (c == 27 || c == 29 || c == 28) {
            if (left < 2) {
                return 0;
            }
            int f = b[off + 1] & 0xff;
            if (c == 27 && f == '*') {
                if (left < 5) {
                    return 0;
                }
                int m = b[off + 2] & 0xff;
                int columns = (b[off + 3] & 0xff) + (b[off + 4] & 0xff) * 256;
                int total = 5 + columns * (m >= 32 ? 3 : 1);
                return left >= total ? total : 0;
            }
            int total;
            if (c == 27) {
                total = f == '@' || f == '2' ? 2 : f == '$' ? 4 : 3;
            } else if (c == 29) {
                if (f == 'V') {
                    if (left < 3) {
                        return 0;
                    }
                    int m = b[off + 2] & 0xff;
                    total = m == 65 || m == 66 ? 4 : 3;
                } else if (f == 'P' || f == 'L' || f == 'W') {
                    total = 4;
                } else {
                    total = 3;
                }
            } else {
                total = 3;
            }
            return left >= total ? total : 0;
        }
        return 1;
    }

    @Override
    protected int takeFrames(byte[] bytes, int length, List<byte[]> frames) {
        int off = 0;
        while (off < length) {
            int n = commandLength(bytes, off, length);
            if (n == 0) {
                break;
            }
            byte[] frame = new byte[n];
            System.arraycopy(bytes, off, frame, 0, n);
            frames.add(frame);
            off += n;
        }
        return off;
    }

    @Override
    protected void onFrame(byte[] frame) {
        int c = frame[0] & 0xff;
        if (frame.length == 1) {
            if (c == 10) {
                endLine();
            } else if (c >= 0x20 && canPrint()) {
                line.append((char) c);
            }
            return;
        }
        int f = frame[1] & 0xff;
        if (c == 27 && f == '@') {
            line.setLength(0);
            imageLeft = 0;
        } else if (c == 27 && f == '$') {
            // Here ESC $ only shifts the bit image bands that follow; in ESC/POS it sets the
            // absolute print position for whatever follows, text included.
            imageLeft = (frame[2] & 0xff) + (frame[3] & 0xff) * 256;
        } else if (c == 27 && f == '*') {
            band(frame);
        } else if (c == 29 && f == 'V') {
            cut((frame[2] & 0xff) == 0 || (frame[2] & 0xff) == 48 || (frame[2] & 0xff) == 65 ? "full" : "partial");
        } else if (c == 29 && f == 'a') {
            // Status is sent once, when automatic status back is enabled, and a later setPaperEnd
            // or setCoverOpen sends nothing; an ESC/POS printer with it enabled sends the status
            // again each time the status changes.
            if (frame[2] != 0) {
                send(new byte[]{
                        (byte) ((coverOpen ? 0x20 : 0) | (offline ? 0x08 : 0)),
                        0,
                        (byte) ((paperNearEnd ? 0x03 : 0) | (paperEnd ? 0x0C : 0)),
                        0});
            }
        } else if (c == 29 && f == 'I') {
            String text = (frame[2] & 0xff) == 65 ? FIRMWARE_VERSION : PRINTER_NAME;
            byte[] value = text.getBytes(StandardCharsets.US_ASCII);
            byte[] answer = new byte[value.length + 2];
            answer[0] = 0x5F;
            System.arraycopy(value, 0, answer, 1, value.length);
            send(answer);
        }
    }

    private void endLine() {
        if (line.length() > 0) {
            synchronized (tickets) {
                current.lines.add(line.toString());
            }
            line.setLength(0);
        }
    }

    /** One ESC * band: each column is 8 (modes 0, 1) or 24 (modes 32, 33) dots, top dot first. */
    private void band(byte[] frame) {
        if (!canPrint()) {
            return;
        }
        int m = frame[2] & 0xff;
        int columns = (frame[3] & 0xff) + (frame[4] & 0xff) * 256;
        int bytesPerColumn = m >= 32 ? 3 : 1;
        int height = bytesPerColumn * 8;
        int width = imageLeft + columns;
        boolean[][] band = new boolean[height][width];
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < height; y++) {
                int value = frame[5 + x * bytesPerColumn + (y >> 3)] & 0xff;
                band[y][imageLeft + x] = (value & (0x80 >> (y & 7))) != 0;
            }
        }
        synchronized (tickets) {
            for (boolean[] row : band) {
                current.rows.add(row);
            }
            current.width = Math.max(current.width, width);
        }
    }

    private void cut(String kind) {
        endLine();
        if (!canPrint()) {
            return;
        }
        synchronized (tickets) {
            current.cut = kind;
            tickets.add(current);
            current = new Ticket();
            tickets.notifyAll();
        }
    }
}
