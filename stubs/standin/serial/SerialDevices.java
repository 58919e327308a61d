/*
 * Stand-in registry of serial devices on this machine: a device peer registers under a device path
 * (e.g. "/dev/ttyS4"); each time the app opens that path (com.deemons.serialportlib.SerialPort), or
 * the test host's USB connection claims the USB device of that name (/dev/bus/usb/...), a new
 * in-memory line is made and handed to the peer.
 */
package standin.serial;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SerialDevices {

    /** The app's end of one opened line. */
    public static final class Link {
        public final InputStream input;
        public final OutputStream output;

        Link(InputStream input, OutputStream output) {
            this.input = input;
            this.output = output;
        }
    }

    private static final Map<String, SerialPeer> PEERS = new ConcurrentHashMap<>();

    private SerialDevices() {
    }

    public static void register(String path, SerialPeer peer) {
        PEERS.put(path, peer);
    }

    public static void unregister(String path) {
        PEERS.remove(path);
    }

    /** Returns null when no peer is registered under the path. */
    public static Link open(String path) {
        SerialPeer peer = PEERS.get(path);
        if (peer == null) {
            return null;
        }
        BytePipe toApp = new BytePipe();
        BytePipe toPeer = new BytePipe();
        peer.attach(toPeer.input(), toApp.output());
        return new Link(toApp.input(), toPeer.output());
    }
}
