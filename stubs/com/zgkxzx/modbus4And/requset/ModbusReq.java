/*
 * Stand-in for com.zgkxzx.modbus4And.requset.ModbusReq (modbus4Android, not served): a Modbus TCP
 * master. Each request is one MBAP frame (function 0x01 read coils, 0x03 read holding registers,
 * 0x05 write coil, 0x06 write register, 0x10 write registers) on one socket, run on a single worker
 * thread; the answer or the failure goes to the callback on that thread.
 */
package com.zgkxzx.modbus4And.requset;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ModbusReq {

    private static ModbusReq instance;

    private ModbusParam param;
    private Socket socket;
    private int transactionId;
    private ExecutorService worker;

    public static synchronized ModbusReq getInstance() {
        if (instance == null) {
            instance = new ModbusReq();
        }
        return instance;
    }

    public ModbusReq setParam(ModbusParam param) {
        this.param = param;
        return this;
    }

    private synchronized ExecutorService worker() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "modbus-req");
                thread.setDaemon(true);
                return thread;
            });
        }
        return worker;
    }

    /** Hands a job to the worker; under the lock that destory takes, so no job meets a stopped worker. */
    private synchronized void execute(Runnable job) {
        worker().execute(job);
    }

    /** Connects to the slave named by the parameters. */
    public void init(OnRequestBack<String> onRequestBack) {
        execute(() -> {
            try {
                connect();
                onRequestBack.onSuccess("connected to " + param.host + ":" + param.port);
            } catch (Exception e) {
                onRequestBack.onFailed(String.valueOf(e.getMessage()));
            }
        });
    }

    private void connect() throws IOException {
        closeSocket();
        if (param == null || param.host == null) {
            throw new IOException("no Modbus parameters");
        }
        socket = new Socket();
        socket.connect(new InetSocketAddress(param.host, param.port), param.timeout);
        socket.setSoTimeout(param.timeout);
        socket.setKeepAlive(param.keepAlive);
    }

    /** Sends one request PDU and returns the response PDU; a Modbus exception response fails. */
    private byte[] request(int slaveId, byte[] pdu) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt <= Math.max(0, param == null ? 0 : param.retries); attempt++) {
            try {
                if (socket == null || socket.isClosed()) {
                    connect();
                }
                int id = ++transactionId & 0xffff;
                byte[] frame = new byte[7 + pdu.length];
                frame[0] = (byte) (id >> 8);
                frame[1] = (byte) id;
                frame[4] = (byte) ((pdu.length + 1) >> 8);
                frame[5] = (byte) (pdu.length + 1);
                frame[6] = (byte) slaveId;
                System.arraycopy(pdu, 0, frame, 7, pdu.length);
                OutputStream out = socket.getOutputStream();
                out.write(frame);
                out.flush();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[7];
                in.readFully(header);
                int length = ((header[4] & 0xff) << 8) | (header[5] & 0xff);
                byte[] response = new byte[length - 1];
                in.readFully(response);
                if ((response[0] & 0x80) != 0) {
                    throw new ModbusException("Modbus exception code " + (response[1] & 0xff));
                }
                return response;
            } catch (ModbusException e) {
                throw e;
            } catch (IOException e) {
                last = e;
                closeSocket();
            }
        }
        throw last;
    }

    private static class ModbusException extends IOException {
        ModbusException(String message) {
            super(message);
        }
    }

    private interface Call<T> {
        T run() throws IOException;
    }

    private <T> void submit(OnRequestBack<T> onRequestBack, Call<T> call) {
        execute(() -> {
            T result;
            try {
                result = call.run();
            } catch (Exception e) {
                onRequestBack.onFailed(String.valueOf(e.getMessage()));
                return;
            }
            onRequestBack.onSuccess(result);
        });
    }

    private static byte[] pdu(int function, int address, int value) {
        return new byte[]{(byte) function, (byte) (address >> 8), (byte) address, (byte) (value >> 8), (byte) value};
    }

    public void readCoil(OnRequestBack<boolean[]> onRequestBack, int slaveId, int start, int len) {
        submit(onRequestBack, () -> {
            byte[] response = request(slaveId, pdu(0x01, start, len));
            boolean[] coils = new boolean[len];
            for (int i = 0; i < len; i++) {
                coils[i] = (response[2 + i / 8] & (1 << (i % 8))) != 0;
            }
            return coils;
        });
    }

    public void readHoldingRegisters(OnRequestBack<short[]> onRequestBack, int slaveId, int start, int len) {
        submit(onRequestBack, () -> {
            byte[] response = request(slaveId, pdu(0x03, start, len));
            short[] registers = new short[len];
            for (int i = 0; i < len; i++) {
                registers[i] = (short) (((response[2 + 2 * i] & 0xff) << 8) | (response[3 + 2 * i] & 0xff));
            }
            return registers;
        });
    }

    public void writeCoil(OnRequestBack<String> onRequestBack, int slaveId, int offset, boolean value) {
        submit(onRequestBack, () -> {
            request(slaveId, pdu(0x05, offset, value ? 0xFF00 : 0x0000));
            return "success";
        });
    }

    public void writeRegister(OnRequestBack<String> onRequestBack, int slaveId, int offset, int value) {
        submit(onRequestBack, () -> {
            request(slaveId, pdu(0x06, offset, value));
            return "success";
        });
    }

    public void writeRegisters(OnRequestBack<String> onRequestBack, int slaveId, int start, short[] values) {
        submit(onRequestBack, () -> {
            byte[] pdu = new byte[6 + values.length * 2];
            System.arraycopy(pdu(0x10, start, values.length), 0, pdu, 0, 5);
            pdu[5] = (byte) (values.length * 2);
            for (int i = 0; i < values.length; i++) {
                pdu[6 + 2 * i] = (byte) (values[i] >> 8);
                pdu[7 + 2 * i] = (byte) values[i];
            }
            request(slaveId, pdu);
            return "success";
        });
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    /** Closes the link and stops the worker thread. */
    public synchronized void destory() {
        if (worker != null) {
            worker.execute(this::closeSocket);
            worker.shutdown();
            worker = null;
        }
    }
}
