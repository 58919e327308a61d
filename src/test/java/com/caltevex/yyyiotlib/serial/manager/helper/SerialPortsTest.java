package com.caltevex.yyyiotlib.serial.manager.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.ControlManagerScaleImpl;
import com.caltevex.yyyiotlib.serial.manager.communication.Compress2thSerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.CompressMotorSerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.CompressSerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.ICSerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.LED2SerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.Recycling2SerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.Scale2SerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.Scan2SerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.Scan3SerialPort;
import com.caltevex.yyyiotlib.util.Crc16Utils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.serial.SerialPeer;

/**
 * CmdHelper's frames and the smaller serial ports (IC card reader, LED board, compressor board) and
 * the boards' firmware-upgrade replies, the ports on a stand-in serial line.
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
    private final BlockingQueue<String> deviceResults = new LinkedBlockingQueue<>();
    private final BlockingQueue<CmdResultEntity> results = new LinkedBlockingQueue<>();
    private final ControlCallBack callBack = new ControlCallBack() {
        @Override
        public void onResult(String resultData) {
            results.add(new Gson().fromJson(resultData, CmdResultEntity.class));
        }

        @Override
        public void onSaleResult(String resultData) {
        }

        @Override
        public void onDeviceStatusResult(int id, String resultData) {
            deviceResults.add(id + ":" + resultData);
        }
    };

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
    public void reopenedCompressMotorPortKeepsOneReceiver() throws Exception {
        CompressMotorSerialPort motor = new CompressMotorSerialPort(RuntimeEnvironment.getApplication());
        assertTrue(motor.openCrusher(line.getPath(), 19200));
        assertTrue(motor.openCrusher(line.getPath(), 19200));
        Thread.sleep(500);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getEnclosingClass() == CompressMotorSerialPort.class).count());
        motor.close();
    }

    @Test(timeout = 20000)
    public void compressorUpgradeFailsOnAPacketTheBoardNeverTakes() throws Exception {
        Compress2thSerialPort compressor = new Compress2thSerialPort(RuntimeEnvironment.getApplication());
        compressor.setReceiveCallBack(callBack);
        assertTrue(compressor.open(line.getPath()));
        // the board asks for the first 512-byte packet, which also acknowledges the start command
        assertTrue(line.send(CmdHelper.getInstance().transToStm32CmdData2((byte) 0x24, 8, new byte[]{0, 0, 0, 0, 2, 0})));
        while (results.take().getFunc_code() != 0x24) {
        }
        File firmware = File.createTempFile("compressor", ".bin");
        firmware.deleteOnExit();
        Files.write(firmware.toPath(), new byte[10 * 512]);
        compressor.updateFirmware(firmware.getPath());
        // and never asks for the next one
        while (results.take().getFunc_code() != 2023092702) {
        }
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

    @Test
    public void compressorSdkUpgradeRequestReachesTheCallbackWithoutAnOpenPort() {
        CompressSerialPort compressor = new CompressSerialPort(RuntimeEnvironment.getApplication());
        compressor.setReceiveCallBack(callBack);
        compressor.updateFirmwareBySdk("http://example.com/compressor.bin");
        CmdResultEntity request = results.poll();
        assertEquals(20230908, request.getFunc_code());
        assertEquals("http://example.com/compressor.bin", request.getValue());
    }

    @Test(timeout = 20000)
    public void framesWhoseEndArrivesLaterReachTheCallback() throws Exception {
        ICSerialPort icReader = new ICSerialPort(RuntimeEnvironment.getApplication());
        icReader.setReceiveCallBack(callBack);
        assertTrue(icReader.openIC(line.getPath(), 9600));
        // a noise byte, then a card frame whose end byte comes in a later read
        assertTrue(line.send(new byte[]{0x7F, 0x02, 0x0B, 0x00, 0x40, 0x00, 0x00, 0x01, 0x11, 0x22, 0x33}));
        Thread.sleep(500);
        assertTrue(line.send(new byte[]{0x03}));
        assertEquals(CmdConstants.CommonDataId.IC_CARD + ":1073741825", deviceResults.poll(5, TimeUnit.SECONDS));
        // closing the reader closes its line
        icReader.close();
        assertFalse(line.send(new byte[]{0x02}));

        LED2SerialPort led = new LED2SerialPort(RuntimeEnvironment.getApplication());
        led.setReceiveCallBack(callBack);
        assertTrue(led.open(line.getPath())); // the LED board's port opens the device path it is given
        String reply = "m" + new String(new char[60]).replace('\0', 'x');
        assertTrue(line.send(reply.getBytes()));
        Thread.sleep(500);
        assertTrue(line.send("\r\n".getBytes()));
        assertEquals(CmdConstants.CommonDataId.LED_RETURN_RESULT + ":" + reply + "\r\n", deviceResults.poll(5, TimeUnit.SECONDS));
        led.close();
    }

    @Test(timeout = 20000)
    public void shortCardIdIsReportedPaddedToTenDigits() throws Exception {
        ICSerialPort icReader = new ICSerialPort(RuntimeEnvironment.getApplication());
        icReader.setReceiveCallBack(callBack);
        assertTrue(icReader.openIC(line.getPath(), 9600));
        assertTrue(line.send(new byte[]{0x02, 0x0B, 0x00, 0x00, 0x00, 0x30, 0x39, 0x11, 0x22, 0x33, 0x03})); // card 12345
        assertEquals(CmdConstants.CommonDataId.IC_CARD + ":0000012345", deviceResults.poll(5, TimeUnit.SECONDS));
        icReader.close();
    }

    @Test(timeout = 20000)
    public void reopenedPortNoLongerReadsItsFormerLine() throws Exception {
        Line former = new Line("/dev/standin-serial-ports-test-former");
        byte[] card = {0x02, 0x0B, 0x00, 0x40, 0x00, 0x00, 0x01, 0x11, 0x22, 0x33, 0x03};
        ICSerialPort icReader = new ICSerialPort(RuntimeEnvironment.getApplication());
        icReader.setReceiveCallBack(callBack);
        assertTrue(icReader.openIC(former.getPath(), 9600));
        assertTrue(former.send(card));
        assertNotNull(deviceResults.poll(5, TimeUnit.SECONDS));
        assertTrue(icReader.openIC(line.getPath(), 9600));
        assertTrue(line.send(card));
        assertNotNull(deviceResults.poll(5, TimeUnit.SECONDS));
        assertTrue(former.send(card));
        assertNull(deviceResults.poll(1, TimeUnit.SECONDS));
        icReader.close();
        former.stop();
    }

    @Test(timeout = 20000)
    public void scaleFramesAfterAStrayHeaderOrABadCheckAreReported() throws Exception {
        ControlManagerScaleImpl.scaleType = "YH";
        Line scaleLine = new Line("/dev/ttyS1");
        Scale2SerialPort scale = new Scale2SerialPort(RuntimeEnvironment.getApplication());
        scale.setReceiveCallBack(callBack);
        assertTrue(scale.open(""));
        byte[] weight = "\u00020012345203\u0003".getBytes(); // weight 00123.45, check "03"
        assertTrue(scaleLine.send("\u00020012345299\u0003".getBytes())); // check should be "03"
        assertTrue(scaleLine.send(new byte[]{0x02}));
        assertTrue(scaleLine.send(weight));
        assertEquals("00123.45", results.poll(5, TimeUnit.SECONDS).getValue());
        scale.close();
        scaleLine.stop();
        ControlManagerScaleImpl.scaleType = "FLH";
    }

    @Test(timeout = 20000)
    public void scaleClosedWhileItsFramesAreHandledDoesNotFailItsReceiver() throws Exception {
        ControlManagerScaleImpl.scaleType = "YH";
        Line scaleLine = new Line("/dev/ttyS1");
        Scale2SerialPort scale = new Scale2SerialPort(RuntimeEnvironment.getApplication());
        assertTrue(scale.open(""));
        BlockingQueue<Throwable> failures = new LinkedBlockingQueue<>();
        Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getEnclosingClass() == Scale2SerialPort.class)
                .forEach(t -> t.setUncaughtExceptionHandler((thread, e) -> failures.add(e)));
        scale.setReceiveCallBack(new ControlCallBack() {
            @Override
            public void onResult(String resultData) {
                callBack.onResult(resultData);
                scale.close(); // the scale is closed while the second frame waits to be handled
            }

            @Override
            public void onSaleResult(String resultData) {
            }

            @Override
            public void onDeviceStatusResult(int id, String resultData) {
            }
        });
        assertTrue(scaleLine.send("\u00020012345203\u0003\u00020012345203\u0003".getBytes()));
        assertEquals("00123.45", results.poll(5, TimeUnit.SECONDS).getValue());
        assertNull(failures.poll(1, TimeUnit.SECONDS));
        scaleLine.stop();
        ControlManagerScaleImpl.scaleType = "FLH";
    }

    @Test(timeout = 20000)
    public void upgradeEndWithTheFailureFlagIsNotReportedAsSuccess() throws Exception {
        for (ISerialPort board : new ISerialPort[]{new Scan2SerialPort(RuntimeEnvironment.getApplication(), line.getPath()),
                new Scan3SerialPort(RuntimeEnvironment.getApplication(), line.getPath()),
                new Recycling2SerialPort(RuntimeEnvironment.getApplication(), line.getPath())}) {
            board.setReceiveCallBack(callBack);
            assertTrue(board.open(""));
            // an upgrade end with the failure flag, then one with the success flag: only the second is a success
            assertTrue(line.send(CmdHelper.getInstance().transToStm32CmdData2((byte) 0x25, 8, new byte[]{2})));
            assertTrue(line.send(CmdHelper.getInstance().transToStm32CmdData2((byte) 0x25, 8, new byte[]{1})));
            assertTrue(deviceResults.poll(5, TimeUnit.SECONDS).startsWith(CmdConstants.SocketDataId.UPDATE_END + ":"));
            assertNull(deviceResults.poll(1, TimeUnit.SECONDS));
            board.close();
        }
    }
}
