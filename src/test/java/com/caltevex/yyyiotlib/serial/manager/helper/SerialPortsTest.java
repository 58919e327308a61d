package com.caltevex.yyyiotlib.serial.manager.helper;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.caltevex.yyyiotlib.serial.manager.CmdConstants;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * CmdHelper's frames and the smaller serial ports (IC card reader, LED board, compressor board), the
 * ports on a stand-in serial line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SerialPortsTest {

    @Test
    public void boxCodeIsDecodedUnderAnotherFrameHeaderFlag() {
        CmdHelper cmdHelper = new CmdHelper();
        cmdHelper.setFrameHeader((byte) 'a');
        byte[] frame = cmdHelper.transToRawData(1, 3, (byte) 2, CmdConstants.CommonDataId.SIGNAL_POWER, "-67");
        assertEquals(3, cmdHelper.transToReadableData(frame).getBox_code());
    }
}
