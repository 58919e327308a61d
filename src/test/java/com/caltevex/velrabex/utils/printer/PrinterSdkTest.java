package com.caltevex.velrabex.utils.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import standin.printer.ReceiptPrinterStandIn;

/**
 * The printer SDK the adapter drives (JALDAZA_2 commands over the POSAPI serial transport) against
 * the receipt printer stand-in: a voucher image arrives dot for dot and is cut; the status and
 * firmware queries are answered from the printer's state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrinterSdkTest {

    private static final String PORT = "/dev/standin-printer";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ReceiptPrinterStandIn printer;
    private POSSDKAPI.SDK sdk;
    private long handle;

    @Before
    public void openPrinter() {
        printer = new ReceiptPrinterStandIn(PORT);
        sdk = new POSSDKAPI.SDK(RuntimeEnvironment.getApplication());
        handle = sdk.Init("TKIOSK");
        assertEquals(0, sdk.OpenCOMPort(handle, PORT, 115200, 8, 1, 0, 0));
        assertEquals(0, sdk.MotionUnit(handle, 203, 203));
        assertEquals(0, sdk.SetPortTimeout(handle, 3000, 3000));
    }

    @After
    public void closePrinter() {
        sdk.ClosePort(handle);
        printer.stop();
    }

    @Test
    public void voucherImageIsPrintedDotForDotAndCut() throws Exception {
        BitMatrix qr = new QRCodeWriter().encode("VOUCHER-0042-1.35", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(qr.getWidth(), qr.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                image.setRGB(x, y, qr.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File bmp = folder.newFile("ticket.bmp");
        ImageIO.write(image, "bmp", bmp);

        assertEquals(0, sdk.PrintBitmap(handle, bmp.getAbsolutePath(), 0, -1, 0));
        assertEquals(0, sdk.CutPaper(handle, 1, 10));

        ReceiptPrinterStandIn.Ticket ticket = printer.awaitTicket(1, 5000);
        assertNotNull(ticket);
        assertEquals("partial", ticket.cut());
        assertEquals("VOUCHER-0042-1.35", decodeQr(ticket));
    }

    @Test
    public void statusAndFirmwareComeFromThePrinter() {
        byte[] status = new byte[100];
        int[] length = new int[10];
        assertEquals(0, sdk.AutoQueryStatus(handle, status, status.length, 1, length));
        assertEquals(4, length[0]);
        assertEquals(0, status[0] | status[2]);

        printer.setPaperEnd(true);
        printer.setCoverOpen(true);
        assertEquals(0, sdk.AutoQueryStatus(handle, status, status.length, 1, length));
        assertEquals(0x0C, status[2] & 0x0C);
        assertEquals(0x20, status[0] & 0x20);

        byte[] version = new byte[50];
        assertEquals(0, sdk.FirmwareVersion(handle, version, version.length, length));
        assertEquals(ReceiptPrinterStandIn.FIRMWARE_VERSION, new String(version, 0, length[0]));
    }

    @Test
    public void anUnopenedPortFails() {
        long other = sdk.Init("TKIOSK");
        assertNotEquals(0, sdk.OpenCOMPort(other, "/dev/no-such-printer", 115200, 8, 1, 0, 0));
        assertNotEquals(0, sdk.CutPaper(other, 1, 10));
    }

    static String decodeQr(ReceiptPrinterStandIn.Ticket ticket) throws Exception {
        int width = ticket.imageWidth();
        int height = ticket.imageHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = ticket.dot(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        return new QRCodeReader().decode(bitmap,
                Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }
}
