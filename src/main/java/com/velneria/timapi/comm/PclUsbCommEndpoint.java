package com.velneria.timapi.comm;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalSettings;
import com.velneria.timapi.TerminalSettingsImmutable;
import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.constants.ResultCode;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class PclUsbCommEndpoint implements CommEndpoint {
    private final CommListener listener;
    private final Terminal terminal;
    private final TerminalSettingsImmutable terminalSettings;

    /**
     * Created at the end of construction and set to null by dispose; connect, disconnect and
     * sendMessage call through it, so they need it to be set.
     */
    private SocketCommEndpoint socketEndpoint;

    /**
     * At most one of the two utilities handles is loaded, chosen by the OS name, and
     * activateDevice picks the Windows or Linux path by whichever is non-null.
     */
    private static LibPclUtilitiesWindows libPclUtilitiesWindows;
    private static LibPclUtilitiesLinux libPclUtilitiesLinux;
    private static LibPclService libPclService;

    /**
     * Once either is set, later instances skip device enumeration and activation; dispose does not
     * clear them.
     */
    private static LibPclUtilitiesWindows.UsbCompanionInfo activatedDeviceWindows;
    private static LibPclUtilitiesLinux.UsbCompanionInfo activatedDeviceLinux;
    /**
     * Both flags are reset by dispose, so the next construction starts the service and adds the
     * bridge again.
     */
    private static boolean isServiceStarted;
    private static boolean isBridgeCreated;

    protected Logger logger;

    public static final String CLASS_NAME = "com.velneria.timapi.comm.PclUsbCommEndpoint";

    public PclUsbCommEndpoint(Terminal terminal, TerminalSettingsImmutable terminalSettings, CommListener listener) {
        // Joins the terminal's logger name with this package name minus its leading
        // Terminal.LOGGER_NAME part, so the endpoint logs under the terminal's own logger
        // hierarchy.
        this.logger = Logger.getLogger(terminal.getLoggerName() + this.getClass().getPackage().getName().substring(Terminal.LOGGER_NAME.length()));
        if (listener != null) {
            this.listener = listener;
            this.terminal = terminal;
            this.terminalSettings = terminalSettings;

            // The order matters: activateDevice and startPclBridge call into the handles loaded
            // here, and createSocketEndpoint reads terminalSettings. Each step throws
            // RuntimeException on failure, which aborts construction while static state set by
            // earlier steps stays in place.
            this.loadLibraries();
            this.activateDevice();
            this.startPclBridge();
            this.createSocketEndpoint();
        } else {
            throw new IllegalArgumentException("terminal is null");
        }
    }

    @Override
    public void dispose() {
        // The socket endpoint is disposed before the PCL service is stopped, so the local
        // connection is closed while its far side still exists.
        if (this.socketEndpoint != null) {
            this.socketEndpoint.dispose();
            this.socketEndpoint = null;
        }

        if (isServiceStarted) {
            libPclService.stopPclService();
            isServiceStarted = false;
            this.logger.info("PCL service stopped");
        }

        // Cleared whether or not the service was running, so the next constructor always calls
        // addDynamicBridge again.
        isBridgeCreated = false;
    }

    @Override
    public void connect(boolean wait) throws IOException {
        this.socketEndpoint.connect(wait);
    }

    @Override
    public void disconnect() {
        this.socketEndpoint.disconnect();
    }

    @Override
    public void sendMessage(int msgType, byte[] msg) throws IOException {
        this.socketEndpoint.sendMessage(msgType, msg);
    }

    private void loadLibraries() {
        // Runs only while neither handle is set. The lowercased os.name selects the layout: "win"
        // gives the Windows interface, "nix", "nux" or "aix" the Linux one, and any other name
        // throws.
        if (libPclUtilitiesLinux == null && libPclUtilitiesWindows == null) {
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) {
                if (libPclUtilitiesWindows == null) {
                    logger.info("Loading library PclUtilities");
                    libPclUtilitiesWindows = Native.load("PclUtilities", LibPclUtilitiesWindows.class);
                }
            } else if (os.contains("nix") || os.contains("nux") || os.contains("aix")) {
                if (libPclUtilitiesLinux == null) {
                    logger.info("Loading library PclUtilities");
                    libPclUtilitiesLinux = Native.load("PclUtilities", LibPclUtilitiesLinux.class);
                }
            } else {
                throw new RuntimeException("Unsupported OS: " + os);
            }
        }

        if (libPclService == null) {
            // On Windows the dllsign resource is extracted from the class path by JNA and renamed
            // to dllsign.dll in the same directory before PCLService is loaded.
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                logger.info("Ready library dllsign");
                try {
                    File file = Native.extractFromResourcePath("dllsign");
                    file.renameTo(new File(file.getParent(), "dllsign.dll"));
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e.getMessage());
                }
            }

            logger.info("Loading library PCLService");
            libPclService = Native.load("PCLService", LibPclService.class);
        }
    }

    private void activateDevice() {
        if (activatedDeviceLinux != null || activatedDeviceWindows != null) {
            return;
        }

        // getUSBDevices is called twice: first with a null buffer to learn the needed byte size
        // and device count, then with an array of structures to fill.
        IntByReference sizeUsbList = new IntByReference(0);
        IntByReference nbDevices = new IntByReference(0);
        int ret;

        if (libPclUtilitiesWindows != null) {
            ret = libPclUtilitiesWindows.getUSBDevices(null, sizeUsbList, nbDevices);
            // ERROR_NOT_ENOUGH_MEMORY is treated like SUCCESS here, because the first call is only
            // used for the sizes it reports.
            if (ret == LibPclUtilitiesWindows.SUCCESS || ret == LibPclUtilitiesWindows.ERROR_NOT_ENOUGH_MEMORY) {
                // The buffer length in structures is the reported byte size divided by
                // SIZE_USBCOMPANIONINFO, plus one; for example 520 bytes gives 520 / 260 + 1 = 3
                // structures.
                int nbItem = (sizeUsbList.getValue() / LibPclUtilitiesWindows.SIZE_USBCOMPANIONINFO) + 1;
                LibPclUtilitiesWindows.UsbCompanionInfo.ByReference usbDevices = new LibPclUtilitiesWindows.UsbCompanionInfo.ByReference();
                // toArray builds a contiguous native block of structures starting with usbDevices
                // itself, so passing usbDevices hands the library the whole array and info reads
                // the filled entries back.
                LibPclUtilitiesWindows.UsbCompanionInfo[] info = (LibPclUtilitiesWindows.UsbCompanionInfo[]) usbDevices.toArray(nbItem);

                ret = libPclUtilitiesWindows.getUSBDevices(usbDevices, sizeUsbList, nbDevices);
                if (ret != LibPclUtilitiesWindows.SUCCESS) {
                    throw new RuntimeException("Listing devices failed: " + ret);
                }

                this.logger.info(String.format("Found PCL devices: %d", nbDevices.getValue()));
                for (LibPclUtilitiesWindows.UsbCompanionInfo i : info) {
                    this.logger.info(String.format("- port='%s' name='%s' activated=%s", convString(i.szPort),
                            convString(i.szName),
                            i.fActivated != 0 ? "yes" : "no"));
                }

                // The list is logged before this check, so an empty result still logs a count of 0
                // first.
                if (nbDevices.getValue() == 0) {
                    this.logger.severe("No PCL device found.");
                    throw new RuntimeException("No PCL device found");
                }

                this.logger.info(String.format("Using PCL device '%s', port '%s'", convString(info[0].szName),
                        convString(info[0].szPort)));
                // Only info[0], the first listed device, is activated, whatever its logged
                // activated flag says.
                libPclUtilitiesWindows.activateUSBDevice(info[0].szPort);
                this.logger.info("PCL device activated");
                activatedDeviceWindows = info[0];
            } else {
                throw new RuntimeException("Listing devices failed: " + ret);
            }
        } else {
            ret = libPclUtilitiesLinux.getUSBDevices(null, sizeUsbList, nbDevices);
            if (ret == LibPclUtilitiesLinux.SUCCESS || ret == LibPclUtilitiesLinux.ERROR_NOT_ENOUGH_MEMORY) {
                LibPclUtilitiesLinux.UsbCompanionInfo.ByReference usbDevices = new LibPclUtilitiesLinux.UsbCompanionInfo.ByReference();
                // Unlike the Windows path, the array is sized by the device count from the sizing
                // call rather than by the byte size.
                LibPclUtilitiesLinux.UsbCompanionInfo[] info = (LibPclUtilitiesLinux.UsbCompanionInfo[]) usbDevices.toArray(nbDevices.getValue());

                ret = libPclUtilitiesLinux.getUSBDevices(usbDevices, sizeUsbList, nbDevices);
                // The Linux library reports success as 1 where the Windows one uses 0, hence the
                // separate constant sets.
                if (ret == LibPclUtilitiesLinux.SUCCESS) {
                    this.logger.info(String.format("Found PCL devices: %d", nbDevices.getValue()));
                    for (LibPclUtilitiesLinux.UsbCompanionInfo i : info) {
                        this.logger.info(String.format("- port='%s' name='%s' activated=%s", convString(i.szPort),
                                convString(i.szName),
                                i.fActivated != 0 ? "yes" : "no"));
                    }

                    if (nbDevices.getValue() == 0) {
                        this.logger.severe("No PCL device found.");
                        throw new RuntimeException("No PCL device found");
                    }

                    this.logger.info(String.format("Using PCL device '%s', port '%s'", convString(info[0].szName),
                            convString(info[0].szPort)));
                    libPclUtilitiesLinux.activateUSBDevice(info[0].szPort);
                    this.logger.info("PCL device activated");
                    activatedDeviceLinux = info[0];
                } else {
                    throw new RuntimeException("Listing devices failed: " + ret);
                }
            } else {
                throw new RuntimeException("Listing devices failed: " + ret);
            }
        }
    }

    private void startPclBridge() {
        // startPclService must return exactly 1; any other value aborts construction before the
        // bridge is attempted.
        if (!isServiceStarted) {
            int ret = libPclService.startPclService();
            if (ret != 1) {
                throw new RuntimeException("Failed starting PCL service");
            }

            this.logger.info("PCL service started");
            isServiceStarted = true;
        }

        if (!isBridgeCreated) {
            // The bridge listens on the same port 7784 that createSocketEndpoint later connects
            // to.
            int ret = libPclService.addDynamicBridge(7784, 0);
            // A result of -5 is retried up to five more times, 200 ms apart, so about one second
            // in all; a -5 left after that throws below.
            int i = 0;
            // Retry while the service reports it is not started yet
            while (ret == -5 && i < 5) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ret = libPclService.addDynamicBridge(7784, 0);
                i++;
            }

            if (ret == -5) {
                this.logger.severe("PCL bridge failed: PCL service is not started");
                throw new RuntimeException("PCL bridge failed: PCL service is not started");
            }

            if (ret == -4) {
                this.logger.severe("PCL bridge failed: Bridge initialization failed");
                throw new RuntimeException("PCL bridge failed: Bridge initialization failed");
            }

            if (ret == -3) {
                this.logger.severe("PCL bridge failed: Issue during thread creation");
                throw new RuntimeException("PCL bridge failed: Issue during thread creation");
            }

            // An existing bridge is reused rather than treated as an error, and the flag is set
            // just as for a fresh one.
            if (ret == -2) {
                this.logger.info("PCL bridge failed: Bridge already exists");
                isBridgeCreated = true;
            } else if (ret == -1) {
                this.logger.severe("PCL bridge failed: No more dynamic bridges available");
                throw new RuntimeException("PCL bridge failed: No more dynamic bridges available");
            } else if (ret != 0) {
                this.logger.severe("PCL bridge failed: Unknown PCL error");
                throw new RuntimeException("PCL bridge failed: Unknown PCL error");
            } else {
                this.logger.severe("PCL bridge created");
                isBridgeCreated = true;
            }
        }
    }

    private void createSocketEndpoint() {
        TerminalSettings tmpSettings = new TerminalSettings();
        tmpSettings.setConnectionMode(ConnectionMode.ON_FIX_IP);
        tmpSettings.setConnectionIPPort(7784);
        tmpSettings.setLogFileCountPerArchive(this.terminalSettings.getLogFileCountPerArchive());
        tmpSettings.setLogRetainArchiveCount(this.terminalSettings.getLogRetainArchiveCount());
        tmpSettings.setLogRetainFileCount(this.terminalSettings.getLogRetainFileCount());
        tmpSettings.setConnectionIPString("127.0.0.1");
        tmpSettings.setLogDir(this.terminalSettings.getLogDir());
        TerminalSettingsImmutable settings = new TerminalSettingsImmutable(tmpSettings);
        // The socket endpoint gets an InternalListener, which passes each of its events on to this
        // endpoint's listener.
        this.socketEndpoint = new SocketCommEndpoint(this.terminal, settings, new InternalListener());
    }

    /**
     * Scans to the first NUL byte or the array end and decodes that prefix as UTF-8; for example
     * the bytes 'C', 'O', 'M', 0, 0 give "COM", and an array with no NUL is decoded whole.
     */
    private String convString(byte[] tab) {
        int i = 0;
        for (i = 0; (i < tab.length && tab[i] != 0x00); i++) ;

        return new String(tab, 0, i, Charset.forName("UTF-8"));
    }

    /**
     * Same scan for the Windows structure's char arrays, stopping at the first '\0' or the array
     * end.
     */
    private String convString(char[] tab) {
        int i = 0;
        for (i = 0; (i < tab.length && tab[i] != '\0'); i++) ;

        return new String(tab, 0, i);
    }

    /**
     * Entry points of the PCLService native library, bound by name when Native.load is called.
     */
    private interface LibPclService extends Library {
        int startPclService();

        int addDynamicBridge(int listeningPort, int loopback);

        int stopPclService();
    }

    /**
     * Windows return codes and buffer sizes; SIZE_USBCOMPANIONINFO is the per-device byte size
     * used to turn the reported list size into a structure count.
     */
    private interface LibPclUtilitiesWindows extends Library {
        public static final int MAX_NAME_SIZE = 248;
        public static final int PORT_SIZE = 7;
        public static final int SIZE_USBCOMPANIONINFO = 260;

        public static final int SUCCESS = 0;
        public static final int ERROR_NOT_ENOUGH_MEMORY = 8;

        public static class UsbCompanionInfo extends Structure {
            public char[] szPort = new char[PORT_SIZE];
            public int fActivated = 0;
            public char[] szName = new char[MAX_NAME_SIZE];

            @Override
            protected List<String> getFieldOrder() {
                return Arrays.asList("szPort", "fActivated", "szName");
            }

            /**
             * The ByReference subclass makes the structure pass as a pointer, which is how the
             * device buffer is handed to getUSBDevices.
             */
            public static class ByReference extends UsbCompanionInfo implements Structure.ByReference {

            }
        }

        int getUSBDevices(UsbCompanionInfo.ByReference usbDevices, IntByReference sizeUsbList, IntByReference nbDevices);

        int activateUSBDevice(char[] szPort);
    }

    /**
     * Linux counterparts: success is 1, port strings are byte arrays of 16, and each entry carries
     * an extra szSymbPort field.
     */
    private interface LibPclUtilitiesLinux extends Library {
        public static final int MAX_NAME_SIZE = 248;
        public static final int PORT_SIZE = 16;

        public static final int SUCCESS = 1;
        public static final int ERROR_NAME_IS_NULL = 0;
        public static final int ERROR_NOT_ENOUGH_MEMORY = 2;
        public static final int ERROR_UNABLE_TO_READ_COM_PORT = 3;
        public static final int ERROR_READ_NOTHING = 4;
        public static final int ERROR_UNABLE_TO_WRITE_PROPERTIES_FILE = 6;

        public static class UsbCompanionInfo extends Structure {
            public byte[] szPort = new byte[PORT_SIZE];
            public int fActivated = 0;
            public byte[] szName = new byte[MAX_NAME_SIZE];
            public byte[] szSymbPort = new byte[PORT_SIZE];

            @Override
            protected List<String> getFieldOrder() {
                return Arrays.asList("szPort", "fActivated", "szName", "szSymbPort");
            }

            public static class ByReference extends UsbCompanionInfo implements Structure.ByReference {

            }
        }

        int getUSBDevices(UsbCompanionInfo.ByReference usbDevices, IntByReference sizeUsbList, IntByReference nbDevices);

        int activateUSBDevice(byte[] szPort);
    }

    /**
     * Forwards each socket endpoint event unchanged to the listener given to the constructor.
     */
    private class InternalListener implements CommListener {
        @Override
        public void connected() {
            PclUsbCommEndpoint.this.listener.connected();
        }

        @Override
        public void disconnected() {
            PclUsbCommEndpoint.this.listener.disconnected();
        }

        @Override
        public void messageReceived(byte[] message) {
            PclUsbCommEndpoint.this.listener.messageReceived(message);
        }

        @Override
        public void connectionFailed(ResultCode failureReason) {
            PclUsbCommEndpoint.this.listener.connectionFailed(failureReason);
        }
    }
}
