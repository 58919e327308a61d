package com.torlarex.runtime;

import android.graphics.Bitmap;

import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.domain.detection.Detection;
import com.torlarex.hardware.init.L88ManualControls;
import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.Material;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.utils.DataSourceOperator;

/**
 * Runs a {@link HardwareCheck} against the real machine through {@link
 * com.torlarex.hardware.init.L88ManualControls} and {@link MachineVision}.
 *
 * <h3>Hardware commands on the IO thread</h3>
 * Every board command runs on a single-thread IO executor; a failing command is
 * logged and does not stop the others. {@link #stop} goes through the decide
 * queue, and {@code finished} releases the ticker, the bus and the size measurement.
 *
 * <h3>Events run on the decide thread</h3>
 * Events, frames and command results are all handed to the decide thread, so the
 * check is only ever touched from there.
 */
public final class HardwareCheckRun {

    /**
     * The ticker period: check.tick runs every 100 ms on the decide thread, first 100 ms after
     * start.
     */
    private static final long TICK_MS = 100L;

    /**
     * Brightness sample grid, 32 x 18 = 576 pixels, one per cell.
     */
    private static final int LUMA_GRID_X = 32;
    private static final int LUMA_GRID_Y = 18;

    private final MachineVision vision;
    private final EventBus bus;
    private final BooleanSupplier depositRunning;
    private final BooleanSupplier calibrationRunning;
    private final Supplier<DevConfigEntity.ThirdPartyApiServer> server;
    private final Consumer<String> log;
    private volatile Consumer<String> reportListener;

    private final HardwareCheck check;

    /** One thread only — every check mutation happens here. */
    private final ScheduledExecutorService decide =
            Executors.newSingleThreadScheduledExecutor(r -> {
                // Daemon threads, so a running check never holds the process open.
                Thread t = new Thread(r, "hardware-check");
                t.setDaemon(true);
                return t;
            });

    /** Board commands, run one at a time off the decide thread. */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "hardware-check-io");
        t.setDaemon(true);
        return t;
    });

    /**
     * Kept as one field so unsubscribe in finished gets the same listener that start subscribed.
     */
    private final EventBus.Listener events = this::onEvent;

    private ScheduledFuture<?> ticking;

    HardwareCheckRun(MachineVision vision, EventBus bus,
                     BooleanSupplier depositRunning, BooleanSupplier calibrationRunning,
                     Supplier<DevConfigEntity.ThirdPartyApiServer> server,
                     Consumer<String> log) {
        this.vision = vision;
        this.bus = bus;
        this.depositRunning = depositRunning;
        this.calibrationRunning = calibrationRunning;
        this.server = server;
        this.log = log;
        this.check = new HardwareCheck(new RealMachine());
    }

    public boolean isRunning() {return check.isRunning();}

    public List<String> statusLines() {return check.statusLines();}

    public void setReportListener(Consumer<String> listener) {reportListener = listener;}

    /**
     * Start against the board.
     *
     * @return {@code null} when started or already running, else the reason it did not start
     */
    public synchronized String start() {
        // A second start while running is a no-op that reports success.
        if (check.isRunning()) return null;
        if (depositRunning.getAsBoolean())
            return "a deposit is running — the hardware check waits until it is over";
        if (calibrationRunning.getAsBoolean())
            return "stop the size calibration first";
        if (vision == null || !vision.isOpen())
            return "the AI camera is not running";

        // Subscribe before the check starts, so no event raised by its first commands is missed.
        bus.subscribe(events);
        // The start time is read here, not on the decide thread, so the check starts at the moment
        // start was called.
        long now = System.currentTimeMillis();
        decide.execute(() -> check.start(now));
        // The catch keeps the schedule alive: an exception thrown from a fixed-rate task would
        // cancel all later ticks.
        ticking = decide.scheduleAtFixedRate(() -> {
            try {
                check.tick(System.currentTimeMillis());
            } catch (Throwable t) {
                log.accept("[HardwareCheckRun.tick] " + t);
            }
        }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        return null;
    }

    /** Stop from any thread; the stop runs on the decide thread. */
    public void stop(String reason) {decide.execute(() -> check.stop(reason));}

    /** Hands a frame's detections, and its brightness when wanted, to the check. */
    void onFrame(Bitmap frame, List<Detection> detections) {
        // Frames are dropped at once when no check runs, so no brightness work is done for
        // nothing.
        if (!check.isRunning()) return;
        // Time, width, brightness and boxes are all read on the calling thread, so the decide
        // thread never reads the bitmap, which may be reused after this returns.
        final long now = System.currentTimeMillis();
        // A null frame gives width 0.
        final int width = frame != null ? frame.getWidth() : 0;
        // null means no brightness reading is passed on, either because none is wanted or because
        // the frame could not be read.
        final Integer luma = check.wantsBrightness() ? meanLuma(frame) : null;
        final List<HardwareCheck.Box> boxes = new ArrayList<>();
        if (detections != null)
            for (Detection d : detections)
                // Skip detections without a usable width.
                if (d != null && d.getRight() > d.getLeft())
                    boxes.add(new HardwareCheck.Box(d.getClassName(), d.getLeft(), d.getRight()));
        decide.execute(() -> {
            // Brightness is handed over before the frame, so the check sees this frame's
            // brightness when it judges the frame.
            if (luma != null) check.onBrightness(luma, now);
            check.onFrame(boxes, width, now);
        });
    }

    /**
     * Mean luma of a {@value #LUMA_GRID_X} x {@value #LUMA_GRID_Y} grid sampled across
     * the whole frame, or {@code null} when the frame cannot be read.
     */
    private static Integer meanLuma(Bitmap frame) {
        // A recycled bitmap cannot be read, so it gives no reading rather than an exception.
        if (frame == null || frame.isRecycled()) return null;
        try {
            int[] sample = new int[LUMA_GRID_X * LUMA_GRID_Y];
            int n = 0;
            // One pixel from the centre of each grid cell.
            for (int gy = 0; gy < LUMA_GRID_Y; gy++)
                for (int gx = 0; gx < LUMA_GRID_X; gx++)
                    sample[n++] = frame.getPixel(
                            (gx * 2 + 1) * frame.getWidth() / (LUMA_GRID_X * 2),
                            (gy * 2 + 1) * frame.getHeight() / (LUMA_GRID_Y * 2));
            // Any failure while reading pixels gives null, so a bad frame never reaches the check.
            return HardwareCheck.meanLuma(sample);
        } catch (Throwable t) {
            return null;
        }
    }

    private void onEvent(Event event) {
        // The time is taken when the event arrives, not when the decide thread gets to it.
        final long now = System.currentTimeMillis();
        if (event instanceof InputEvent.BarcodeScanned) {
            String barcode = ((InputEvent.BarcodeScanned) event).barcode;
            decide.execute(() -> check.onBarcode(barcode, now));
        } else if (event instanceof InputEvent.PhotoEyesChanged) {
            InputEvent.PhotoEyesChanged eye = (InputEvent.PhotoEyesChanged) event;
            // Only eyes 2, 3 and 4 are passed to the check.
            decide.execute(() -> check.onEyes(eye.eye2, eye.eye3, eye.eye4));
        } else if (event instanceof InputEvent.VisionSized) {
            InputEvent.VisionSized size = (InputEvent.VisionSized) event;
            decide.execute(() -> check.onSized(size.lengthMm, size.heightMm, now));
        } else if (event instanceof InputEvent.VisionClassified) {
            InputEvent.VisionClassified cls = (InputEvent.VisionClassified) event;
            // Any material other than aluminium or plastic is passed on as unknown (null).
            Boolean aluminium = cls.material == Material.ALUMINIUM ? Boolean.TRUE
                    : cls.material == Material.PLASTIC ? Boolean.FALSE : null;
            decide.execute(() -> check.onClassified(cls.object, aluminium, now));
        } else if (event instanceof InputEvent.DepositStarted) {
            // A deposit takes the machine over; the check stops.
            stop("a deposit started");
        }
    }

    /**
     * Logged first, then handed to the listener, read once, so a listener set from another thread
     * is seen whole.
     */
    private void report(String line) {
        log.accept("[HardwareCheckRun.report] " + line);
        Consumer<String> rl = reportListener;
        if (rl != null) rl.accept(line);
    }

    /**
     * Board commands are queued on the single IO thread and run in order; a failure is logged and
     * the next command still runs.
     */
    private void command(String name, Runnable board) {
        io.execute(() -> {
            try {
                board.run();
            } catch (Throwable t) {
                log.accept("[HardwareCheckRun.command] " + name + " failed: " + t);
            }
        });
    }

    /** The machine backed by the board, the vision models and the teaching endpoint. */
    private final class RealMachine implements HardwareCheck.Machine {

        @Override public void lampOn() {
            // Each method below only queues its command and returns at once; none waits for the
            // board.
            command("lamp", () -> L88ManualControls.light(true));
        }

        @Override public void compactor(boolean forward) {
            command("compactor", () -> L88ManualControls.compactor(forward ? 1 : 0));
        }

        /**
         * belt(1, 5) and belt(2, 4): forward and reverse with the extra argument as given to the
         * board.
         */
        @Override public void beltSlow() {command("belt slow", () -> L88ManualControls.belt(1, 5));}

        @Override public void beltForward() {command("belt forward", () -> L88ManualControls.belt(1));}

        @Override public void beltReverse() {command("belt reverse", () -> L88ManualControls.belt(2, 4));}

        @Override public void beltStop() {
            // Stop at once on the calling thread, then again behind any queued commands.
            try {L88ManualControls.belt(0);} catch (Throwable t) {log.accept("[HardwareCheckRun.beltStop] " + t);}
            // Without the queued second stop, a belt command already waiting on the IO thread
            // would start the belt again after the first stop.
            command("belt stop", () -> L88ManualControls.belt(0));
        }

        @Override public void sorter(boolean left) {
            command("flap", () -> {
                if (left) L88ManualControls.sorterLeft();
                else L88ManualControls.sorterRight();
            });
        }

        @Override public void sorterClose() {
            command("flap middle", L88ManualControls::sorterMiddle);
        }

        @Override public void tare() {
            command("tare", () -> {
                // The reading is taken on the IO thread, but the result goes back to the decide
                // thread, since only that thread touches the check.
                Integer g = L88ManualControls.weightGrams();
                final long at = System.currentTimeMillis();
                decide.execute(() -> check.onTare(g, at));
            });
        }

        @Override public void weigh() {
            command("weigh", () -> {
                Integer g = L88ManualControls.weightGrams();
                final long at = System.currentTimeMillis();
                decide.execute(() -> check.onWeight(g, at));
            });
        }

        @Override public void baselineMetal() {command("metal baseline", L88ManualControls::metalBaseline);}

        /**
         * Unlike the other commands, this runs directly on the calling thread and returns the
         * reading.
         */
        @Override public Integer metalSince(long epochMs) {return L88ManualControls.metalSince(epochMs);}

        @Override public void measure() {
            // Size and material are measured together.
            vision.startSizeMeasurement();
            vision.startClassification();
        }

        /**
         * A failed lookup is logged and returned as null, the same as no match.
         */
        @Override public BarCodeInfo lookup(String barcode) {
            try {
                return DataSourceOperator.getInstance().queryBarCodeInfo(barcode);
            } catch (Throwable t) {
                log.accept("[HardwareCheckRun.lookup] " + barcode + ": " + t);
                return null;
            }
        }

        @Override public void teach(BarCodeInfo info) {
            // Sent on a thread of its own; the outcome (null on success) goes back to the check.
            new Thread(() -> {
                String failed = null;
                try {
                    ArticleTeaching.send(server.get(), info);
                } catch (Throwable t) {
                    // Falls back to toString so a failure without a message never reports null,
                    // which would read as success.
                    failed = t.getMessage() == null ? t.toString() : t.getMessage();
                }
                final String reason = failed;
                final long at = System.currentTimeMillis();
                decide.execute(() -> check.onTaught(reason, at));
            }, "hardware-check-teach").start();
        }

        @Override public void report(String line) {HardwareCheckRun.this.report(line);}

        /**
         * Called by the check when it ends, from the decide thread; it clears the ticker so the
         * next start schedules a new one.
         */
        @Override public void finished() {
            if (ticking != null) ticking.cancel(false);
            ticking = null;
            bus.unsubscribe(events);
            vision.stopSizeMeasurement();
        }
    }
}
