/*
 * Drives voucher printing end to end against a receipt printer reached through a serial port. Each
 * test first configures the printer port, installs the printer and voucher layout, and runs the
 * startup check, which must report the printer ready. Print calls and the final close all go
 * through one payout thread. The tests check three things: the printed voucher image carries the
 * code as a readable barcode, a paper-end state fails the check, and a pool's deferred "printed"
 * report is followed by a "failed" one.
 */
package com.torlarex.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.MultiFormatReader;
import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.Backend;
import com.torlarex.backend.api.BackendPlan;
import com.torlarex.backend.api.BackendProvider;
import com.torlarex.backend.api.BackendRegistry;
import com.torlarex.backend.api.MachineConfig;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.VoucherCode;
import com.torlarex.backend.api.VoucherCodeReport;
import com.torlarex.backend.api.VoucherCodeSource;
import com.torlarex.backend.runtime.VoucherCodePool;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;
import com.torlarex.velrabex.printer.PrinterConfig;
import com.torlarex.velrabex.printer.PrinterInitAdapter;
import com.torlarex.velrabex.printer.VoucherLayout;
import com.torlarex.velrabex.printer.Printers;
import com.torlarex.velrabex.printer.VoucherRenderers;
import com.torlarex.velrabex.printer.impl.PrinterManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.printer.ReceiptPrinterStandIn;

/**
 * Voucher printing as the Singapore app does it: the app installs the JALDAZA printer
 * ({@link PrinterManager}) in {@link Printers} and a voucher layout (here the printer module's
 * {@link VoucherLayout}), the startup check opens it on the configured port
 * (here the serial line of the receipt printer stand-in), and a payout prints through
 * {@link VoucherService}; the voucher is rendered and printed as an image, its barcode carrying
 * the voucher code. A pooled code reported as printed once the printer stayed silent too long is
 * reported again as failed when the printer then reports a failed print.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoucherPrintingTest {

    /**
     * The same path opens the printer object and, joined with "|115200" as the baud rate, becomes
     * the configured port info, so both must stay equal.
     */
    private static final String PORT = "/dev/standin-printer";

    /**
     * One thread, so every printer call made through off() runs in order and away from the test's
     * main thread; it is shut down in closeThePrinter.
     */
    private final ExecutorService payout = Executors.newSingleThreadExecutor();
    private ReceiptPrinterStandIn printer;
    private Application app;

    @Before
    public void openThePrinter() throws Exception {
        printer = new ReceiptPrinterStandIn(PORT);
        app = RuntimeEnvironment.getApplication();
        // The order matters: the port type and info, the printer and the layout must all be
        // installed before check() runs, because the check opens whatever printer is configured.
        MachineProcess.install(app, "L88-SG");
        PrinterConfig.setPortType("COM");
        PrinterConfig.setPortInfo(PORT + "|115200");
        Printers.install(PrinterManager.getInstance());
        VoucherRenderers.install(new VoucherLayout());
        HardwareEvent.ParameterReported report = check();
        assertTrue("the printer is ready: " + report, report.ok);
    }

    /** The startup check of the printer. */
    private HardwareEvent.ParameterReported check() throws InterruptedException {
        BlockingQueue<Event> reports = new LinkedBlockingQueue<>();
        // The adapter hands its events to reports::add; only the first one is read, and it is cast
        // to ParameterReported.
        new PrinterInitAdapter(app, reports::add).read("printer");
        // poll gives null after 30 s without an answer, and the assertion below then fails with a
        // message instead of a NullPointerException later.
        HardwareEvent.ParameterReported report = (HardwareEvent.ParameterReported) reports.poll(30, TimeUnit.SECONDS);
        assertNotNull("the startup check answers", report);
        return report;
    }

    @After
    public void closeThePrinter() throws Exception {
        // The close runs on the payout thread like the prints do; Printers.reset follows it so the
        // next test installs a fresh printer, and the port goes last.
        off(() -> Printers.get().close());
        payout.shutdown();
        payout.awaitTermination(10, TimeUnit.SECONDS);
        Printers.reset();
        printer.stop();
    }

    /** The printer refuses the UI thread; the payout prints from its own. */
    private <T> T off(Callable<T> call) throws Exception {
        // A call taking longer than 60 s throws TimeoutException, and an exception inside the call
        // arrives wrapped in ExecutionException; either one fails the test.
        return payout.submit(call).get(60, TimeUnit.SECONDS);
    }

    private static VoucherService.Summary fourBottlesTwoCans() {
        VoucherService.Summary summary = new VoucherService.Summary();
        summary.bottles = 4;
        summary.bottleAmount = 0.40;
        summary.cans = 2;
        summary.canAmount = 0.20;
        return summary;
    }

    @Test
    public void aPayoutPrintsTheVoucherWithItsCode() throws Exception {
        int result = off(() -> VoucherService.print(app, fourBottlesTwoCans(), "ORDER-7", "V0042", "Thank you"));

        // A return of 0 is what the test takes as a successful print.
        assertEquals(0, result);
        // This waits up to 10 s for the first ticket and yields null if none was printed and cut.
        ReceiptPrinterStandIn.Ticket ticket = printer.awaitTicket(1, 10_000);
        assertNotNull("the voucher is printed and cut", ticket);
        assertEquals("V0042", decodeCode(ticket));
    }

    @Test
    public void aPrinterOutOfPaperIsNotReady() throws Exception {
        // Set before the check, so the check reads the paper-end state and puts "Paper End" in its
        // value.
        printer.setPaperEnd(true);

        HardwareEvent.ParameterReported report = check();

        assertFalse(report.ok);
        assertTrue(report.value, report.value.contains("Paper End"));
    }

    @Test
    public void aFailedPrintReportedAfterItsDeferRanOutStillReachesTheBackend() throws Exception {
        // This records each report's printed flag in arrival order; the assertion compares against
        // that order.
        List<Boolean> printed = new CopyOnWriteArrayList<>();
        VoucherCodeSource source = new VoucherCodeSource() {
            @Override public List<VoucherCode> recent(MachineSession session) { return Collections.emptyList(); }
            @Override public List<VoucherCode> append(MachineSession session) { return Collections.emptyList(); }
            @Override public void report(MachineSession session, VoucherCodeReport report) {
                printed.add(report.printed);
            }
        };
        Backend backend = new Backend() {
            @Override public String key() { return "pool"; }
            @Override public VoucherCodeSource voucherCodes() { return source; }
        };
        MachineSession session = new MachineSession(null, "token", "SG-0001", "7", null);
        ActiveBackends backends = new BackendRegistry().register(new BackendProvider() {
            @Override public String key() { return "pool"; }
            @Override public Backend create(MachineSession s, MachineConfig machine) { return backend; }
        }).resolve(new BackendPlan("pool", Collections.emptyList(), "test"), session, MachineConfig.builder().build(),
                line -> { });
        // A one-element array serves as a clock the pool reads through () -> now[0], so the test
        // moves time forward without sleeping.
        long[] now = {0L};
        // Runnable::run makes the pool's work run inline, so every report has reached the source
        // before the assertion runs.
        VoucherCodePool pool = new VoucherCodePool(new File(app.getFilesDir(), "pool"), () -> backends, () -> session,
                () -> 10, Runnable::run, () -> now[0], TimeZone.getTimeZone("Asia/Singapore"), System.out::println);

        pool.printStarted("V0042", "ORDER-7", 1.0);
        // The printer stays silent past the defer window: the code is reported as printed.
        now[0] = 120_000L;
        // At t = 120 s the retry sends the deferred report with printed = true, which becomes the
        // first entry.
        pool.retryPendingReports();
        // The late failure sends a second report with printed = false, which is why the list ends
        // in [true, false].
        pool.printFinished("V0042", false, "ORDER-7", 1.0);

        assertEquals(Arrays.asList(true, false), printed);
    }

    /** Reads the voucher's code back from the dots the printer printed. */
    private static String decodeCode(ReceiptPrinterStandIn.Ticket ticket) throws Exception {
        int width = ticket.imageWidth();
        int height = ticket.imageHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major order: with width 10, the dot at (3, 2) lands at index 2 * 10 + 3 =
                // 23, opaque black for a dot and opaque white otherwise.
                pixels[y * width + x] = ticket.dot(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        // TRY_HARDER widens the search; if no barcode is found, decode throws and the test fails.
        return new MultiFormatReader().decode(bitmap,
                Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }
}
