package com.caltevex.yyyiotlib.serial.manager.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.communication.Compress2thSerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.CompressSerialPort;
import com.caltevex.yyyiotlib.util.Crc16Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.serial.SerialPeer;

/**
 * CmdHelper's frames and the smaller serial ports (IC card reader, LED board, compressor board), the
 * ports on a stand-in serial line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SerialPortsTest {

    /** A device that only takes what the app writes. */
    private static class Line extends SerialPeer {
        Line(String path) {
            super(path);
        }

        @Override
        protected int takeFrames(byte[] bytes, int length, List<byte[]> frames) {
            return length;
        }

        @Override
        protected void onFrame(byte[] frame) {
        }
    }

    private final Line line = new Line("/dev/standin-serial-ports-test");
    @After
    public void stopLine() {
        line.stop();
    }

    @Test
    public void boxCodeIsDecodedUnderAnotherFrameHeaderFlag() {
        CmdHelper cmdHelper = new CmdHelper();
        cmdHelper.setFrameHeader((byte) 'a');
        byte[] frame = cmdHelper.transToRawData(1, 3, (byte) 2, CmdConstants.CommonDataId.SIGNAL_POWER, "-67");
        assertEquals(3, cmdHelper.transToReadableData(frame).getBox_code());
    }

    @Test
    public void compressorPortOpensTheDevicePathItIsGiven() {
        Compress2thSerialPort compressor = new Compress2thSerialPort(RuntimeEnvironment.getApplication());
        assertTrue(compressor.open(line.getPath()));
        compressor.close();
    }

    @Test
    public void compressorFrameWithOneWrongCrcByteIsDropped() {
        byte[] frame = {(byte) 0xAA, 0x55, 0, 0, (byte) 0xBD, 1, 4, 0, 0, '1', '.', '2'};
        int crc = Crc16Utils.getCrcCode(frame, 4, 0);
        frame[2] = (byte) (crc & 0xFF);
        frame[3] = (byte) ((crc & 0xFF00) >> 8);
        CompressSerialPort compressor = new CompressSerialPort(RuntimeEnvironment.getApplication());
        CmdResultEntity version = compressor.transToAndroidReadableData(frame);
        assertNotNull(version);
        assertEquals("1.2", version.getValue());

        frame[3] ^= 0x01;
        assertNull(compressor.transToAndroidReadableData(frame));
    }
}
