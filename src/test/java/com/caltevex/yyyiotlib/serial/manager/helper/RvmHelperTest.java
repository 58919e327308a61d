package com.caltevex.yyyiotlib.serial.manager.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.serial.ControlBoardPeer;

/**
 * The RVM boards through RvmHelper: the control board and scanner A on stand-in serial lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RvmHelperTest {

    private ControlBoardPeer board;
    private ControlBoardPeer scannerA;
    private IRvmHelper helper;
    private final BlockingQueue<CmdResultEntity> results = new LinkedBlockingQueue<>();

    @Before
    public void openBoards() {
        board = new ControlBoardPeer("/dev/standin-board");
        scannerA = new ControlBoardPeer("/dev/standin-scanner-a");
        helper = RvmHelper.getInstance();
        helper.setSerialPortPath(board.getPath(), scannerA.getPath(), "/dev/standin-scanner-b");
        assertTrue(helper.initDev(RuntimeEnvironment.getApplication(), 0));
        helper.addControlCallBack(new ControlCallBack() {
            @Override
            public void onResult(String resultData) {
                results.add(new Gson().fromJson(resultData, CmdResultEntity.class));
            }

            @Override
            public void onSaleResult(String resultData) {
            }

            @Override
            public void onDeviceStatusResult(int id, String resultData) {
            }
        });
    }

    @After
    public void closeBoards() {
        helper.deInit(1);
        board.stop();
        scannerA.stop();
    }

    private CmdResultEntity awaitResult(int funcCode) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        CmdResultEntity result;
        while ((result = results.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (result.getFunc_code() == funcCode) {
                return result;
            }
        }
        return null;
    }

    @Test
    public void sensorsBarcodeAndWeightFromTheBoardsReachTheCallback() throws Exception {
        // opening the main board asks for the distances and the weight
        assertNotNull(board.awaitFrame(f -> ControlBoardPeer.func(f) == ControlBoardPeer.FUNC_DISTANCE, 5000));

        assertTrue(board.pushPhotoEyes(true, false, false, true, 3));
        assertNotNull(awaitResult(-55));
        assertTrue(CmdHelper.getInstance().getPeripheralStatusEntity().isLightSensor1Activated());
        assertTrue(CmdHelper.getInstance().getPeripheralStatusEntity().isLightSensor4Activated());

        assertTrue(scannerA.pushBarcode(1, "5449000000996"));
        CmdResultEntity barcode = awaitResult((byte) 0xBE);
        assertNotNull(barcode);
        assertEquals("5449000000996", barcode.getValue());

        assertTrue(board.pushWeight(1, 253));
        CmdResultEntity weight = awaitResult(3);
        assertNotNull(weight);
        assertEquals("253", weight.getValue());
    }

    @Test
    public void weightIsReadSynchronouslyFromTheBoard() {
        board.setWeight(1, 1250);
        assertEquals(1250, helper.getWeightByWIdSync(1, 5000));
    }

    @Test
    public void commandsReachTheBoardAsTheFramesTheHelperBuilds() throws Exception {
        board.clearReceived();
        assertTrue(helper.openOrCloseEntrance(1, true));      // entrance door 1 open
        assertTrue(helper.uploadCheckResultToBoard(1, 2, false)); // sorter: reject, class 2
        assertTrue(helper.openL88Door(1));                     // lower door lock

        byte[] door = board.awaitFrame(f -> ControlBoardPeer.func(f) == 0xD4, 5000);
        assertNotNull(door);
        assertEquals(2, ControlBoardPeer.status(door));
        assertArrayEquals(new byte[]{1, 2, 10, 0}, ControlBoardPeer.data(door));

        byte[] sorter = board.awaitFrame(f -> ControlBoardPeer.func(f) == 0xD7, 5000);
        assertNotNull(sorter);
        assertEquals(2, ControlBoardPeer.status(sorter));
        assertArrayEquals(new byte[]{1, 2, 10, 0}, ControlBoardPeer.data(sorter));

        byte[] lock = board.awaitFrame(f -> ControlBoardPeer.func(f) == 81, 5000);
        assertNotNull(lock);
        assertArrayEquals(new byte[]{2}, ControlBoardPeer.data(lock));
    }

    @Test
    public void frameWithBadCrcIsDroppedAndTheNextFrameStillParsed() throws Exception {
        byte[] bad = ControlBoardPeer.frame(0x76, 0, "BROKEN".getBytes());
        bad[2] ^= 0x5A;
        assertTrue(board.send(bad));
        assertTrue(board.pushQrCode("EMPTY:1234"));
        CmdResultEntity qr = awaitResult(118);
        assertNotNull(qr);
        assertEquals("EMPTY:1234", qr.getValue());
        assertNull(awaitResultWithValue("BROKEN"));

        // scanner A: only the high CRC byte is wrong
        byte[] badBarcode = ControlBoardPeer.frame(0xBE, 0, "\u0001BROKEN\r\n".getBytes());
        badBarcode[3] ^= 0x5A;
        assertTrue(scannerA.send(badBarcode));
        assertTrue(scannerA.pushBarcode(1, "5449000000996"));
        CmdResultEntity barcode = awaitResult((byte) 0xBE);
        assertNotNull(barcode);
        assertEquals("5449000000996", barcode.getValue());
    }

    private CmdResultEntity awaitResultWithValue(String value) throws InterruptedException {
        CmdResultEntity result;
        while ((result = results.poll(300, TimeUnit.MILLISECONDS)) != null) {
            if (value.equals(result.getValue())) {
                return result;
            }
        }
        return null;
    }
}
