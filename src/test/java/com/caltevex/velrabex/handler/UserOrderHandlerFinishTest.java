/*
 * Robolectric tests of how a deposit session ends. Setup logs the machine in against a local
 * backend, attaches a user token and counts two bottles through TransactionHandler, and each test
 * then drives UserOrderHandler or TransactionHandler to build the voucher, print it, post the
 * result or clear the session. One backend serves the whole class, and its request log is cleared
 * before every test, so `posting()` only sees the current test's requests. Printer calls run on
 * one background executor. `waitUntil` polls while idling the main looper so that callbacks posted
 * by asynchronous work get to run. Handlers are singletons, so tests that change configuration
 * restore it in `finally` blocks.
 */
package com.caltevex.velrabex.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltevex.velrabex.ClientApplication;
import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.IotAes;
import com.caltevex.velrabex.entity.PrintTicketConfigEntity;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.utils.printer.PrinterManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.entity.AIBottlePrintEntity;
import caltevex.velrabex.base.entity.CommonUserEntity;
import caltevex.velrabex.base.entity.Containers;
import caltevex.velrabex.base.entity.DevConfigEntity;
import caltevex.velrabex.base.entity.RubbishType;
import caltevex.velrabex.base.utils.DataSourceOperator;
import caltevex.velrabex.base.utils.DatabaseUtil;
import caltevex.velrabex.pocvideo.ipcutil.MonitorDisplayManager;
import caltevex.velrabex.pocvideo.ipcutil.OnvifUtil;
import standin.backend.OwnBackendStandIn;
import standin.printer.ReceiptPrinterStandIn;

/**
 * Finish: UserOrderHandler turns the counted containers into the voucher, which is printed on the
 * receipt printer stand-in on USB, and the finished deposit (voucher or donation) is posted to the own
 * backend stand-in at the address of the rvm.backend setting; then the session is cleared for the
 * next customer.
 */
@RunWith(RobolectricTestRunner.class)
public class UserOrderHandlerFinishTest {

    /**
     * Shared by every test: started in `startBackend`, closed in `stopBackend`, with its received
     * list cleared per test in `finishPage`.
     */
    private static OwnBackendStandIn backend;

    /**
     * One thread, so open, print and close all run in order on the same thread and never on the
     * main thread.
     */
    private final ExecutorService printerThread = Executors.newSingleThreadExecutor();
    private ReceiptPrinterStandIn printer;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new OwnBackendStandIn();
        System.setProperty("rvm.backend", backend.url().substring("http://".length(), backend.url().length() - 1));
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    /** A logged-in machine, a visitor session and two bottles counted by TransactionHandler. */
    @Before
    public void finishPage() throws Exception {
        // A fresh USB printer for each test, stopped again in `stopPrinter`.
        printer = ReceiptPrinterStandIn.overUsb(ClientApplication.getApp());
        // Drops the previous test's requests, so `posting()` returns null until this test posts.
        backend.received().clear();
        // Waits up to 10 s for the database session, which later steps rely on.
        assertNotNull(DatabaseUtil.getInstance().awaitDaoSession(10_000));
        JsonObject config = JsonParser.parseString("{\"version\":\"7\",\"appViewConfig\":{\"viewLanguages\":[]}}").getAsJsonObject();
        // Registers the machine under the same MAC that is set as the global address below, so the
        // login request matches the registered device "D-7".
        backend.registerMachine("AA:BB:CC:00:11:22", "D-7", config);
        Constants.MAC_ADDRESS = "AA:BB:CC:00:11:22";
        BackendRequestHandler.getInstance().initRequestOnNext(ClientApplication.getApp());
        // Login is asynchronous; the next line polls until device info has arrived, at most 400 ×
        // 25 ms, about 10 s.
        BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.MACHINE_LOGIN);
        assertTrue(waitUntil(() -> BackendRequestHandler.getInstance().getDeviceInfo() != null));
        CommonUserEntity visitor = new CommonUserEntity();
        // This token is what `voucherIsPrintedAndTheDepositPosted` later expects in the posted
        // app_user_token field.
        visitor.setApp_user_token("U-1");
        BackendRequestHandler.getInstance().setCommonUserEntity(visitor);

        // Both handlers are reset, so counts and attempts left over from an earlier test do not
        // carry into this one.
        UserOrderHandler.getInstance().init();
        TransactionHandler.getInstance().initTransaction();
        for (String barcode : new String[]{"5449000000996", "4006381333931"}) {
            Containers bottle = TransactionHandler.getInstance().createAttempt(barcode);
            // Gives each attempt an id made from the machine code and the barcode, for example
            // D-7-5449000000996.
            bottle.setAttemptId("D-7-" + barcode);
            bottle.setDepositFee(0.25);
            // as the deposit does at the door: checked, through the door, accepted
            TransactionHandler.getInstance().allChecksDone(bottle);
            TransactionHandler.getInstance().validContainerPassedDoor();
            TransactionHandler.getInstance().acceptPendingAttempts();
        }
        // Two bottles at 0.25 each, so the tests below expect a total of 0.5.
        assertEquals(2, TransactionHandler.getInstance().getCountBottle());
    }

    @After
    public void stopPrinter() throws Exception {
        // Closes the printer on the same thread that opened it and waits up to 30 s before
        // shutting the executor down and stopping the printer, undoing setup in reverse order.
        printerThread.submit(PrinterManager.getInstance()::ClosePrinter).get(30, TimeUnit.SECONDS);
        printerThread.shutdown();
        printer.stop();
    }

    private static boolean waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 400 polls 25 ms apart; each pass idles the main looper, so results that handlers
        // post there are delivered on the test thread.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Re-checked once more, so the result also holds when the condition became true during the
        // last sleep.
        return done.getAsBoolean();
    }

    /** The machine configuration as the backend sends it (no box types: prices from the containers). */
    private static void configured() {
        // An empty deviceBoxType list, so prices come from the deposit fee set on each container.
        AppConfigHandler.getInstance().setDevConfigEntity(ClientApplication.getApp(), new Gson().fromJson(
                "{\"appViewConfig\":{\"viewLanguages\":[]},\"deviceBoxType\":[]}", DevConfigEntity.class), true, true);
    }

    /**
     * Returns the form of the latest request whose path ends in /rubbishPosting, or null if there
     * is none yet; the null is what `waitUntil` polls on.
     */
    private static Map<String, String> posting() {
        Map<String, String> last = null;
        for (OwnBackendStandIn.Received r : backend.received()) {
            if (r.path.endsWith("/rubbishPosting")) {
                last = r.form;
            }
        }
        return last;
    }

    /** Reads the QR code back from the dots the printer printed. */
    private static String decodeQr(ReceiptPrinterStandIn.Ticket ticket) throws Exception {
        // Rebuilds the printed ticket as an image: a set dot becomes an opaque black pixel and
        // anything else white, and TRY_HARDER lets the reader search harder for the code.
        int width = ticket.imageWidth();
        int height = ticket.imageHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = ticket.dot(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        return new QRCodeReader().decode(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }

    @Test
    public void voucherIsPrintedAndTheDepositPosted() throws Exception {
        configured();
        // A one-element array, because the lambda below can only assign into a final reference.
        AIBottlePrintEntity[] voucher = new AIBottlePrintEntity[1];
        UserOrderHandler.getInstance().produceDeliveryResult((entity, result) -> voucher[0] = entity, ClientApplication.getApp());
        // 2 bottles × 0.25 = 0.5.
        assertEquals(0.5, voucher[0].getTotalMoney(), 0.001);

        PrinterManager.getInstance().init(ClientApplication.getApp());
        // The test takes 0 from opening and 1000 from printing as success; both calls block the
        // test thread for up to 30 s.
        assertEquals(0, (int) printerThread.submit(() -> PrinterManager.getInstance().OpenPrinter("USB", "")).get(30, TimeUnit.SECONDS));
        assertEquals(1000, (int) printerThread.submit(() -> PrinterManager.getInstance().Sample_PrintImage(ClientApplication.getApp(), voucher[0])).get(30, TimeUnit.SECONDS));
        // Waits up to 10 s for the first printed ticket.
        ReceiptPrinterStandIn.Ticket ticket = printer.awaitTicket(1, 10_000);
        assertNotNull(ticket);
        // the voucher's QR code carries the total and the write-off mark
        assertEquals(IotAes.getWriteOffCode("", 0.5, voucher[0].getWriteOffNumberMark()), decodeQr(ticket));

        // Finishing as VOUCHER sends the posting asynchronously; the checks then cover the user
        // token, the second barcode in rvmDetail, and a form value holding both the type and the
        // 0.5 total.
        TransactionHandler.getInstance().transactionAction("VOUCHER");
        assertTrue(waitUntil(() -> posting() != null));
        assertEquals("U-1", posting().get("app_user_token"));
        assertTrue(posting().get("rvmDetail"), posting().get("rvmDetail").contains("4006381333931"));
        assertTrue(posting().toString(), posting().values().stream().anyMatch(v -> v.contains("\"transactionType\":\"VOUCHER\"")
                && v.contains("\"totalDepositValue\":0.5")));
    }

    @Test
    public void donationIsPostedWithoutVoucher() throws Exception {
        configured();
        // A donation goes straight to the posting with no print step, so the printer ends with no
        // tickets.
        TransactionHandler.getInstance().transactionAction("DONATION");
        assertTrue(waitUntil(() -> posting() != null));
        assertTrue(posting().toString(), posting().values().stream().anyMatch(v -> v.contains("\"transactionType\":\"DONATION\"")
                && v.contains("\"totalDepositValue\":0.5")));
        assertTrue(printer.tickets().isEmpty());
    }

    @Test
    public void failedCameraSnapshotStoresNoImage() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a local port with nothing
        // listening, so the camera snapshot's connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        OnvifUtil.setMonitoringIp(new String[]{"127.0.0.1:" + closedPort});
        // Marks every monitor as online so that a snapshot is attempted at all.
        Arrays.fill(MonitorDisplayManager.getInstance().MONITOR_STATUS, true);
        int before = DataSourceOperator.getInstance().queryMonitorImgEntityFormDb().size();

        UserOrderHandler.getInstance().snapExternalMonitorImg();

        // The snapshot runs on a thread named onvif-snapshot; once no such thread is left, the
        // attempt has finished.
        assertTrue(waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "onvif-snapshot".equals(t.getName()))));
        // Resets the shared status array so that later tests do not see monitors as online.
        Arrays.fill(MonitorDisplayManager.getInstance().MONITOR_STATUS, false);
        // A failed snapshot leaves the number of stored monitor images unchanged.
        assertEquals(before, DataSourceOperator.getInstance().queryMonitorImgEntityFormDb().size());
    }

    @Test
    public void returnHomeWithoutDeviceConfigClearsTheSession() {
        // no device config has come from the backend (offline start)
        ReflectionHelpers.setField(AppConfigHandler.getInstance(), "devConfigEntity", null);
        // Even without a device config, clearing returns the flow to WELCOME and empties the count
        // and the attempts.
        L88LogicHandler.getInstance().clearRecycleData();

        assertEquals(ClientConstant.WorkFlow.WELCOME, ClientConstant.currentWorkFlow);
        assertEquals(0, TransactionHandler.getInstance().getCountBottle());
        assertTrue(TransactionHandler.getInstance().getAttempts().isEmpty());
    }

    @Test
    public void validContainerRightAfterAnUnreadableOneIsCredited() {
        // an unreadable container is rejected, and at once a valid one goes through, with the ids the handler makes
        TransactionHandler.getInstance().addRejectOther("barcode not read");
        // No attempt id is set here, so the id is the one the handler makes itself.
        Containers bottle = TransactionHandler.getInstance().createAttempt("5000112637922");
        bottle.setDepositFee(0.25);
        TransactionHandler.getInstance().allChecksDone(bottle);
        TransactionHandler.getInstance().validContainerPassedDoor();
        TransactionHandler.getInstance().acceptPendingAttempts();

        // The 2 bottles from setup plus this one make 3, and 3 × 0.25 = 0.75; the rejected
        // container adds nothing.
        assertEquals(3, TransactionHandler.getInstance().getCountBottle());
        assertEquals(0.75, TransactionHandler.getInstance().getVoucherAmount(), 0.001);
    }

    @Test
    public void firstReportOfTwoBottlesPricesBothOnTheTicket() {
        configured();
        // The current list and language are saved, to be restored in `finally` for the tests that
        // follow.
        List<RubbishType> types = UserOrderHandler.getInstance().getRubbishTypeList();
        DevConfigEntity.AppViewConfig.ViewLanguages language = AppConfigHandler.getInstance().getViewLanguages();
        // a screen language, and the machine's bin as getDeviceBoxAndType sends it: bottles at 25 cents each
        ReflectionHelpers.setField(AppConfigHandler.getInstance(), "viewLanguages", new Gson().fromJson(
                "{\"languageCode\":\"en-US\",\"languageContent\":{}}", DevConfigEntity.AppViewConfig.ViewLanguages.class));
        // A price of 25 per bottle, which the comment above gives in cents: 2 × 25 = 50, so 0.5 is
        // expected.
        UserOrderHandler.getInstance().setRubbishTypeList(Collections.singletonList(new Gson().fromJson(
                "{\"code\":\"PET\",\"name\":\"Bottle\",\"price\":25,\"box\":[{\"boxCode\":\"1\"}]}", RubbishType.class)));
        try {
            // the recount after a rejected container is the box's first report, with the two bottles
            TransactionHandler.getInstance().addRejectOther("barcode not read");
            AIBottlePrintEntity[] voucher = new AIBottlePrintEntity[1];
            UserOrderHandler.getInstance().produceDeliveryResult((entity, result) -> voucher[0] = entity, ClientApplication.getApp());
            assertEquals(0.5, voucher[0].getTotalMoney(), 0.001);

            // the same for a first report made at the door (countPrintPrice)
            UserOrderHandler.getInstance().init();
            UserOrderHandler.getInstance().updateDepositObject(0, 2);
            // The entry under key 1 of the posting map must also be priced at 0.5 for the two
            // bottles.
            assertEquals(0.5, UserOrderHandler.getInstance().getRubbishPostEntityMap().get(1).getPrice(), 0.001);
        } finally {
            UserOrderHandler.getInstance().setRubbishTypeList(types);
            ReflectionHelpers.setField(AppConfigHandler.getInstance(), "viewLanguages", language);
        }
    }

    @Test
    public void ticketSettingWithoutALogoPathStillGivesTheTicketItsTexts() {
        configured();
        // The current ticket setting is saved for the restore in `finally`.
        PrintTicketConfigEntity ticketSetting = AppConfigHandler.getInstance().getPrintTicketConfigEntity();
        // a ticket setting whose top logo is a bare file name, not a downloaded path
        AppConfigHandler.getInstance().setPrintTicketConfigEntity(new Gson().fromJson(
                "{\"topLogo\":\"logo.png\",\"titleText\":\"Thank you\",\"welcomeText\":\"Welcome\",\"currency\":\"$\"}",
                PrintTicketConfigEntity.class));
        try {
            AIBottlePrintEntity[] voucher = new AIBottlePrintEntity[1];
            UserOrderHandler.getInstance().produceDeliveryResult((entity, result) -> voucher[0] = entity, ClientApplication.getApp());
            // The description joins titleText and welcomeText with a newline, even though the logo
            // is only a bare file name.
            assertEquals("Thank you\nWelcome", voucher[0].getDesc());
            assertEquals("$", voucher[0].getCurrencySymbol());
        } finally {
            AppConfigHandler.getInstance().setPrintTicketConfigEntity(ticketSetting);
        }
    }
}
