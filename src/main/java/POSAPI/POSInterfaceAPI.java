/*
 * A base transport whose methods all report failure or nothing done: open, close and the network
 * settings return ERR_PROCESSING, while reads, writes and searches return 0. A subclass overrides
 * only what its link supports. The two-port ReadBuffer forwards to the one-port one, so overriding
 * the latter covers both.
 */
package POSAPI;

import selvilor.SearchPortInfo;

import java.io.File;

/**
 * One transport to a POS printer (USB, serial, network, Wi-Fi). POSCommand writes its commands
 * through WriteBuffer and reads the printer's answers through ReadBuffer. A transport overrides
 * the calls it supports; the others answer ERR_PROCESSING (reads and writes: 0 bytes).
 */
public class POSInterfaceAPI {

    /**
     * Status codes returned by the open, close and settings calls.
     */
    public static final int POS_SUCCESS = 1000;
    public static final int ERR_PROCESSING = 1001;

    /**
     * The open and close stubs report failure until a transport overrides them.
     */
    public int OpenDevice(String dstName, int dstPort) {
        return ERR_PROCESSING;
    }

    public int OpenDevice(File device, int baudrate) {
        return ERR_PROCESSING;
    }

    public int CloseDevice() {
        return ERR_PROCESSING;
    }

    /** @return the number of bytes read into readbuf at offsetsize, 0 when none came in time */
    public int ReadBuffer(byte[] readbuf, int offsetsize, int readbytesmax, int readtimeout) {
        return 0;
    }

    /** Reads from the given port of a two-port device; a one-port transport reads its only port. */
    public int ReadBuffer(byte[] readbuf, int offsetsize, int readbytesmax, int readtimeout, int portNo) {
        // portNo is dropped here; a two-port transport has to override this overload to use it.
        return ReadBuffer(readbuf, offsetsize, readbytesmax, readtimeout);
    }

    /** @return the number of bytes written */
    public int WriteBuffer(byte[] writebuf, int offsetsize, int writebytesnum, int write_timeout) {
        return 0;
    }

    /**
     * The search stubs return 0 until a transport overrides them.
     */
    public int NetSearchPort(SearchPortInfo[] portInfo, int nSize) {
        return 0;
    }

    public int WIFISearchPort(SearchPortInfo[] PrinterInfo, int max_prt_num) {
        return 0;
    }

    /**
     * The network settings stubs below each return ERR_PROCESSING.
     */
    public int SetIpAddress(String DrvPort, String dst_IP) {
        return ERR_PROCESSING;
    }

    public int SetSubMask(String DrvPort, String dst_SubMask) {
        return ERR_PROCESSING;
    }

    public int SetGateWay(String DrvPort, String dst_GateWay) {
        return ERR_PROCESSING;
    }

    public int SetDnsAddress(String DrvPort, String dst_DNS) {
        return ERR_PROCESSING;
    }

    public int SetRawTime(String DrvPort, int nRawTime) {
        return ERR_PROCESSING;
    }
}
