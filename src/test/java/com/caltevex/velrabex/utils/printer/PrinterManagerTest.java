package com.caltevex.velrabex.utils.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import JALDAZA.POSCommand;
import POSAPI.POSInterfaceAPI;
import caltevex.velrabex.base.entity.AIBottlePrintEntity;
import com.caltevex.velrabex.handler.L88CheckStatusHandler;
import com.caltevex.velrabex.handler.logic.L88InitHandler;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import selvilor.SocketSDK;
import standin.printer.ReceiptPrinterStandIn;

/**
 * The RVM app's voucher printing: PrinterManager opens the printer (the receipt printer stand-in
 * on a serial line, or on USB as the start-up check opens it), checks its status and prints the
 * voucher through JaldaZaV2Adapter and the printer SDK; printer errors come back as
 * PrinterManager's codes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrinterManagerTest {

    private static final String PORT = "/dev/standin-printer";

    private final ExecutorService caller = Executors.newSingleThreadExecutor();
    private ReceiptPrinterStandIn printer;
    private PrinterManager manager;

    @Before
    public void setUp() {
        printer = new ReceiptPrinterStandIn(PORT);
        manager = PrinterManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        off(manager::ClosePrinter);
        caller.shutdown();
        caller.awaitTermination(10, TimeUnit.SECONDS);
        printer.stop();
    }

    /** PrinterManager refuses the UI thread, so its calls run on a background thread as in the app. */
    private <T> T off(Callable<T> call) throws Exception {
        return caller.submit(call).get(30, TimeUnit.SECONDS);
    }

    @Test
    public void voucherIsPrintedAndCut() throws Exception {
        assertEquals(0, (int) off(() -> manager.OpenPrinter("COM", PORT + "|115200")));
        assertEquals(0, (int) off(manager::getPrinterStatus));

        assertEquals(1000, (int) off(() -> manager.Sample_PrintImage(RuntimeEnvironment.getApplication(), voucher())));

        ReceiptPrinterStandIn.Ticket ticket = printer.awaitTicket(1, 10000);
        assertNotNull(ticket);
        assertEquals("partial", ticket.cut());
        assertEquals("https://voucher.example/V0042", decodeQr(ticket));
    }

    @Test
    public void usbPrinterPassesTheSelfCheckAndPrintsTheVoucher() throws Exception {
        ReceiptPrinterStandIn usbPrinter = ReceiptPrinterStandIn.overUsb(RuntimeEnvironment.getApplication());
        try {
            // The start-up check with its printer item alone (it opens the printer on USB), after the
            // serial layer it also talks over is up, as L88CheckStatusHandler.initSerialPort does.
            RvmHelper.getInstance().initDev(RuntimeEnvironment.getApplication(), 1);
            L88InitHandler check = L88InitHandler.getInstance();
            check.init(RuntimeEnvironment.getApplication());
            check.getMDetectItems().removeIf(item -> item.getOrder() != 11);
            assertEquals(1, check.getMDetectItems().size());
            assertTrue(off(check::startSyncDetect));
            assertEquals(0, L88CheckStatusHandler.getInstance().getMachineStatusEntity().getPrinterStatus());

            assertEquals(1000, (int) off(() -> manager.Sample_PrintImage(RuntimeEnvironment.getApplication(), voucher())));
            ReceiptPrinterStandIn.Ticket ticket = usbPrinter.awaitTicket(1, 10000);
            assertNotNull(ticket);
            assertEquals("https://voucher.example/V0042", decodeQr(ticket));

            // The printer's own status comes back over USB.
            usbPrinter.setPaperEnd(true);
            assertEquals(202, (int) off(manager::getPrinterStatus));
        } finally {
            usbPrinter.stop();
        }
    }

    @Test
    public void printerErrorsReachTheCaller() throws Exception {
        // No USB printer attached: the app's own open ("USB") fails as not connected.
        int open = off(() -> manager.OpenPrinter("USB", ""));
        assertEquals(PrinterManager.PRINTER_NOT_OPEN, open);
        assertEquals("Printer not connected", PrinterManager.getPrintStatusDesc(open));
        assertEquals(PrinterManager.PRINTER_NOT_OPEN, (int) off(manager::getPrinterStatus));

        assertEquals(0, (int) off(() -> manager.OpenPrinter("COM", PORT + "|115200")));
        printer.setPaperEnd(true);
        int status = off(manager::getPrinterStatus);
        assertEquals(202, status);
        assertEquals("Paper End", PrinterManager.getPrintStatusDesc(status));
        assertEquals(202, manager.peekPrinterStatus());
        // An open cover outranks the paper state.
        printer.setCoverOpen(true);
        assertEquals(201, (int) off(manager::getPrinterStatus));

        // The UI thread is refused without touching the printer.
        assertEquals(PrinterManager.MAIN_THREAD_REFUSED, manager.getPrinterStatus());
    }

    @Test
    public void eachNetworkPrinterSocketReadsItsOwnConnection() throws Exception {
        // The printer SDK's socket for the print port and the one for the status port, each on its own server.
        try (ServerSocket printPort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             ServerSocket statusPort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketSDK print = new SocketSDK("127.0.0.1", printPort.getLocalPort());
            try (Socket printPeer = printPort.accept()) {
                SocketSDK status = new SocketSDK("127.0.0.1", statusPort.getLocalPort());
                try (Socket statusPeer = statusPort.accept()) {
                    printPeer.getOutputStream().write('P');
                    statusPeer.getOutputStream().write('S');
                    byte[] read = new byte[8];
                    assertEquals(1, print.read(read));
                    assertEquals('P', read[0]);
                }
            }
        }
    }

    /** A transport that takes every byte the printer SDK writes. */
    private static final class Written extends POSInterfaceAPI {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        @Override
        public int WriteBuffer(byte[] writebuf, int offsetsize, int writebytesnum, int write_timeout) {
            bytes.write(writebuf, offsetsize, writebytesnum);
            return writebytesnum;
        }
    }

    @Test
    public void qrCodeHeaderIsWritten() {
        Written out = new Written();
        assertEquals(POSCommand.POS_SUCCESS, new POSCommand(out)._barcodePrint2Dimension(76, 5));
        byte[] sent = out.bytes.toByteArray();
        assertEquals(7, sent.length);
        assertArrayEquals(new byte[]{29, 107, 76, 8}, Arrays.copyOf(sent, 4));
    }

    @Test
    public void bitmapIsDownloadedToPrinterRamAndPrintedFromIt() {
        Written out = new Written();
        POSCommand pos = new POSCommand(out);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        assertEquals(POSCommand.POS_SUCCESS, pos._imageDownloadToPrinterRAM(bitmap, 2));
        byte[] sent = out.bytes.toByteArray();
        assertEquals(2, sent[2]);
        // GS * with 4 x 1 bytes, then its 32 data bytes.
        assertArrayEquals(new byte[]{29, 42, 4, 1}, Arrays.copyOfRange(sent, 3, 7));
        assertEquals(7 + 32, sent.length);
        out.bytes.reset();
        // ESC $ to the start, then image 2 and GS / in double width.
        assertEquals(POSCommand.POS_SUCCESS, pos._imagePrinterRAM(2, 0, 1));
        assertArrayEquals(new byte[]{27, 36, 0, 0, 0, 0, 2, 29, 47, 1}, out.bytes.toByteArray());
    }

    @Test
    public void commandsCheckAndCarryTheirParameters() throws Exception {
        Written out = new Written();
        POSCommand pos = new POSCommand(out);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        assertEquals(POSCommand.ERR_PARAM, pos._imageDownLoadAndPrint(bitmap, 5, 0));
        // The lock is free again for another thread.
        assertNotNull(off(() -> pos._imageInitWithUIImage(bitmap, 0)));
        assertEquals(POSCommand.POS_SUCCESS, pos._standardModeSeLeftMargin(300));
        // GS ! with width 2 in the high and height 3 in the low nibble, each less one.
        assertEquals(POSCommand.POS_SUCCESS, pos._textSelectFontMagnifyTimes(2, 3));
        assertArrayEquals(new byte[]{29, 76, 44, 1, 29, 33, 0x12}, out.bytes.toByteArray());
    }

    @Test
    public void printPortSocketReadsWhenConnectedAndFailsItsWriteWhenNot() throws Exception {
        try (ServerSocket printPort = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress())) {
            SocketSDK print = new SocketSDK("127.0.0.1", 9100);
            try (Socket printPeer = printPort.accept()) {
                printPeer.getOutputStream().write('P');
                Thread.sleep(100);
                assertEquals(1, print.read(new byte[8]));
            }
            // Two waiting connections fill the print port's queue, so the SDK's connect times out.
            try (Socket queued = new Socket("127.0.0.1", 9100); Socket queuedToo = new Socket("127.0.0.1", 9100)) {
                assertFalse(new SocketSDK("127.0.0.1", 9100).write(new byte[]{0x1b, 0x40}));
            }
        }
    }

    private static AIBottlePrintEntity voucher() {
        AIBottlePrintEntity entity = new AIBottlePrintEntity();
        entity.setDesc("Well Done!");
        entity.setDesc2("Thank you");
        entity.setSn("RVM-0001");
        entity.setPrintTime("2026-12-13 10:00:00");
        entity.setCurrencySymbol("$");
        entity.setTotalMoney(1.2);
        entity.setQrCode("https://voucher.example/V0042");
        entity.setVoucherId("V0042");
        entity.setWriteOffNumberMark("V0042");
        entity.setDepositItems(Collections.singletonList(new AIBottlePrintEntity.DepositItem("PET", 12, 0.1, 1.2)));
        return entity;
    }

    /** Reads the QR code back from the dots the printer printed. */
    private static String decodeQr(ReceiptPrinterStandIn.Ticket ticket) throws Exception {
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
