/*
 * Stand-in of the PLC (conveyor, sorter, doors) on Modbus TCP: a slave on 127.0.0.1 that keeps coils
 * and holding registers and answers read coils (0x01), read holding registers (0x03), write coil
 * (0x05), write register (0x06) and write registers (0x10); other functions get exception 01.
 * Start it on a free port (new ModbusTcpPeer(0)), point the PLC address setting at
 * 127.0.0.1:getPort(), read or preset coils/registers, and stop() it at the end.
 */
package standin.serial;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModbusTcpPeer {

    private final ServerSocket server;
    private final Map<Integer, Boolean> coils = new ConcurrentHashMap<>();
    private final Map<Integer, Short> registers = new ConcurrentHashMap<>();
    private final List<Socket> clients = new ArrayList<>();
    private final List<String> writes = new ArrayList<>();

    public ModbusTcpPeer(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "modbus-peer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public boolean getCoil(int address) {
        return coils.getOrDefault(address, false);
    }

    public void setCoil(int address, boolean value) {
        coils.put(address, value);
    }

    public short getRegister(int address) {
        return registers.getOrDefault(address, (short) 0);
    }

    public void setRegister(int address, int value) {
        registers.put(address, (short) value);
    }

    /** The writes received so far, e.g. "coil 4117=true", "register 4598=1". */
    public List<String> writes() {
        synchronized (writes) {
            return new ArrayList<>(writes);
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = server.accept();
                synchronized (clients) {
                    clients.add(socket);
                }
                Thread thread = new Thread(() -> serve(socket), "modbus-peer-client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException ignored) {
            // server stopped
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] header = new byte[7];
                in.readFully(header);
                // The protocol identifier in header bytes 2 and 3 is not checked here, though
                // Modbus TCP uses 0 there for Modbus.
                int length = ((header[4] & 0xff) << 8) | (header[5] & 0xff);
                byte[] pdu = new byte[length - 1];
                in.readFully(pdu);
                byte[] answer = answer(pdu);
                byte[] frame = new byte[7 + answer.length];
                System.arraycopy(header, 0, frame, 0, 7);
                frame[4] = (byte) ((answer.length + 1) >> 8);
                frame[5] = (byte) (answer.length + 1);
                System.arraycopy(answer, 0, frame, 7, answer.length);
                out.write(frame);
                out.flush();
            }
        } catch (IOException ignored) {
            // client gone
        }
    }

    private static int word(byte[] pdu, int offset) {
        return ((pdu[offset] & 0xff) << 8) | (pdu[offset + 1] & 0xff);
    }

    private void log(String write) {
        synchronized (writes) {
            writes.add(write);
        }
    }

    private byte[] answer(byte[] pdu) {
        int function = pdu[0] & 0xff;
        switch (function) {
            case 0x01: {
                int start = word(pdu, 1);
                // The quantity is not range-checked, whereas Modbus answers exception 03 for a
                // coil count outside 1..2000.
                int count = word(pdu, 3);
                byte[] answer = new byte[2 + (count + 7) / 8];
                answer[0] = 0x01;
                answer[1] = (byte) ((count + 7) / 8);
                for (int i = 0; i < count; i++) {
                    if (getCoil(start + i)) {
                        answer[2 + i / 8] |= (byte) (1 << (i % 8));
                    }
                }
                return answer;
            }
            case 0x03: {
                int start = word(pdu, 1);
                // The quantity is not range-checked, whereas Modbus answers exception 03 for a
                // register count outside 1..125.
                int count = word(pdu, 3);
                byte[] answer = new byte[2 + count * 2];
                answer[0] = 0x03;
                answer[1] = (byte) (count * 2);
                for (int i = 0; i < count; i++) {
                    short value = getRegister(start + i);
                    answer[2 + 2 * i] = (byte) (value >> 8);
                    answer[3 + 2 * i] = (byte) value;
                }
                return answer;
            }
            case 0x05: {
                int value = word(pdu, 3);
                if (value != 0xFF00 && value != 0x0000) {
                    return new byte[]{(byte) 0x85, 0x03};
                }
                setCoil(word(pdu, 1), value == 0xFF00);
                log("coil " + word(pdu, 1) + "=" + (value == 0xFF00));
                return pdu;
            }
            case 0x06:
                setRegister(word(pdu, 1), word(pdu, 3));
                log("register " + word(pdu, 1) + "=" + (short) word(pdu, 3));
                return pdu;
            case 0x10: {
                int start = word(pdu, 1);
                // The byte count at pdu[5] is not compared with twice the count, and the count is
                // not limited to 1..123; Modbus answers exception 03 for either.
                int count = word(pdu, 3);
                for (int i = 0; i < count; i++) {
                    setRegister(start + i, word(pdu, 6 + 2 * i));
                    log("register " + (start + i) + "=" + (short) word(pdu, 6 + 2 * i));
                }
                return new byte[]{0x10, pdu[1], pdu[2], pdu[3], pdu[4]};
            }
            default:
                return new byte[]{(byte) (function | 0x80), 0x01};
        }
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (clients) {
            for (Socket socket : clients) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
    }
}
