package com.torlarex.runtime;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.AdItem;
import com.torlarex.backend.api.BackendRegistry;
import com.torlarex.backend.api.CommandChannel;
import com.torlarex.backend.api.FaultReport;
import com.torlarex.backend.api.MachineCommand;
import com.torlarex.backend.api.MachineConfig;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.MachineStatusReport;
import com.torlarex.backend.api.RouteFlagSelector;
import com.torlarex.backend.cloud.CloudBootstrap;
import com.torlarex.backend.cloud.CloudPosting;
import com.torlarex.backend.cloud.TomrobotsBackendProvider;
import com.torlarex.backend.runtime.AuditRecorder;
import com.torlarex.backend.runtime.AuditTrail;
import com.torlarex.backend.runtime.BackendReporting;
import com.torlarex.backend.runtime.CleaningCourier;
import com.torlarex.backend.runtime.CommandHub;
import com.torlarex.backend.runtime.FileShipper;
import com.torlarex.backend.runtime.ImageCourier;
import com.torlarex.backend.runtime.OpenTransactions;
import com.torlarex.backend.runtime.SealCourier;
import com.torlarex.backend.runtime.StatusCollector;
import com.torlarex.backend.runtime.StatusHeartbeat;
import com.torlarex.backend.runtime.TransactionRecorder;
import com.torlarex.backend.runtime.VoucherCodePool;
import com.torlarex.data.barcode.BarcodeArticleLookup;
import com.torlarex.data.barcode.BarcodeStore;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.data.init.NetworkInitAdapter;
import com.torlarex.data.log.AuditLog;
import com.torlarex.domain.payment.PaymentTerminals;
import com.torlarex.domain.session.DeviceIdentity;
import com.torlarex.hardware.deposit.AndroidTimerPort;
import com.torlarex.hardware.deposit.L88DepositPorts;
import com.torlarex.hardware.deposit.L88SensorBridge;
import com.torlarex.hardware.init.L88DoorMonitor;
import com.torlarex.hardware.init.L88HardwareInitAdapter;
import com.torlarex.hardware.init.L88ManualControls;
import com.torlarex.hardware.init.L88PhotoEyeMonitor;
import com.torlarex.hardware.init.PaymentInitAdapter;
import com.torlarex.hardware.l88.L88SensorAdapter;
import com.torlarex.hardware.motor.L88MotorCore;
import com.torlarex.hardware.motor.SorterDoorHandler;
import com.torlarex.logic.dimension.PinholeSizeModel;
import com.torlarex.portal.PortalBackendProvider;
import com.torlarex.portal.PortalSettings;
import com.torlarex.velrabex.aicamera.AiCameraInitAdapter;
import com.torlarex.velrabex.algorithm.RvmAlgorithm;
import com.torlarex.velrabex.algorithm.deposit.DepositConfig;
import com.torlarex.velrabex.algorithm.deposit.DepositState;
import com.torlarex.velrabex.algorithm.hardware.CompositeHardwarePort;
import com.torlarex.velrabex.algorithm.hardware.HardwareParameters;
import com.torlarex.velrabex.algorithm.hardware.HardwarePort;
import com.torlarex.velrabex.algorithm.host.RvmSession;
import com.torlarex.velrabex.algorithm.maintenance.MaintenanceEntry;
import com.torlarex.velrabex.algorithm.port.Ports;
import com.torlarex.velrabex.algorithm.signal.DisplayStatusPolicy;
import com.torlarex.velrabex.algorithm.signal.EntranceLightPolicy;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.SignalColour;
import com.torlarex.velrabex.printer.PrinterInitAdapter;
import com.torlarex.velrabex.printer.Printers;
import com.torlarex.velrabex.printer.VoucherLayoutSettings;
import com.torlarex.velrabex.printer.model.VoucherPrintJob;
import com.torlarex.thirdparty.system.EuBackendProvider;

import eu.velrabex.base.logging.LogPaths;
import eu.velrabex.base.logging.RvmLogger;
import eu.velrabex.base.logging.SystemMetrics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import caltevex.velrabex.base.common.StoragePaths;

/**
 * The composition root: every production effect on this machine is wired here, in one place, by
 * passing already-built pieces into constructors.
 *
 * <p>{@link #create} wires every collaborator; {@link #start} opens the serial connections, the cameras
 * and the polling, and submits {@code InitRequested}, after which the engine drives the startup
 * sequence.
 *
 * <p>{@link #started} makes a second {@code start()} a no-op.
 */
public final class MachineRuntime
{
    /** The running machine, set by {@link #create}. */
    private static volatile MachineRuntime current;

    /** Whether {@link #start} has run. */
    private boolean started;

    private final Context appContext;

    /** The serial boards. */
    private final L88HardwareInitAdapter boards;

    /** The customer portal. */
    private final PortalBackendProvider portal;

    /** The machine's catalogue of backends &mdash; every one it can reach, RVM or not. */
    private final BackendRegistry backendRegistry;

    /** The host machine's backend, bootstrapped and initialized as a step of the startup sequence. */
    private BackendSteps backend;

    /** The barcode-database startup step, re-run on the backend's command. */
    private BarcodeInitAdapter articles;

    /**
     * The real hardware and startup steps &mdash; the serial boards, the printer, the AI camera, the
     * network, the backend login, the barcode database and the payment terminal. {@link #hardware}
     * swaps this for a test double while the service runs it.
     */
    private final CompositeHardwarePort realHardware;

    /** The indirection the algorithm's hardware port sits behind, so the simulator can stand in. */
    private final SwappableHardwarePort hardware;

    /** The machine's cameras and video capture. */
    private final MachineVision vision;

    /**
     * Runs the size calibration &mdash; owning the one {@link PinholeSizeModel} for the print and every
     * measurement.
     */
    private final SizeCalibrationRun calibration;

    /** The algorithm instance, held so a forced recheck can reach the engine. */
    private final RvmAlgorithm algorithm;

    /** Runs the hardware checks. */
    private final HardwareCheckRun hardwareCheck;

    /** Applies the configured keep-alive interval for this app. */
    private final KeepAlive keepAlive;

    /** Reports the door switches. */
    private final L88DoorMonitor doorMonitor;

    /** Reports the board's photo eyes. */
    private final L88PhotoEyeMonitor eyeMonitor;

    /** Bridges the board's sensor signals into events. */
    private final L88SensorBridge sensorBridge;

    /** The pool of voucher codes fetched from the backends. */
    private final VoucherCodePool voucherCodes;

    /** The transactions still open on disk, replayed after a crash. */
    private final OpenTransactions openTransactions;

    /** Records each deposit as a transaction and reports it. */
    private final TransactionRecorder transactions;

    /** Reports to the backend: transactions, images, seals and cleanings. */
    private final BackendReporting reporting;

    /** The machine's offline-first audit trail to the backend, fed from the event stream. */
    private final AuditTrail audit;

    /** Folds the event stream into the state a heartbeat reports. */
    private final StatusCollector statusCollector;

    /** The backend status heartbeat. */
    private final StatusHeartbeat heartbeat;

    /** Dispatches commands pushed from the backend. */
    private final CommandHub commands;

    /** Ships files from the device to the backend. */
    private final FileShipper files;
    private final MachineStatus status;
    private final MaintenanceEntry maintenance;
    private final ServiceDialogs serviceDialogs;

    /** Makes the machine finish a transaction a crash interrupted. */
    private final CrashRecovery crashRecovery;

    /** Serves the backend QR codes. */
    private final BackendQrCodes backendQrCodes;

    /** Watches the bins' fill level. */
    private final BinFillMonitor binFill;

    /** Drives the entrance light. */
    private EntranceLightPolicy entranceLight;

    /** Works out the display status. */
    private final DisplayStatusPolicy displayStatus;

    /** The local audio files. */
    private final AudioLibrary audio;

    /** Plays the configured announcements. */
    private final Announcements announcements;

    /** Wires every collaborator. */
    private MachineRuntime(Context context, Consumer<Event> events, Consumer<String> log,
                           String appVersion, PaymentTerminals terminals)
    {
        appContext = context.getApplicationContext();

        // The serial boards.
        boards = new L88HardwareInitAdapter(context, events, log);
        // Movement is allowed from construction on.
        boards.setMovementAllowed(true);
        portal = new PortalBackendProvider(context, MachineHosts::isTestBuild,
                () -> L88SensorAdapter.get().machineId(), line -> RvmLogger.i(line));

        backendRegistry = new BackendRegistry()
                .register(new TomrobotsBackendProvider(context))
                .register(new EuBackendProvider())
                .register(portal);

        // The DM product catalogue, synced as the barcodeDatabase startup step.
        final DmProductCatalog catalog = new DmProductCatalog(
                new File(StoragePaths.appDir(), "dm_barcodes.json"), line -> RvmLogger.i(line));

        BackendSteps backendSteps = new BackendSteps(events, log, boards, appVersion,
                BackendQrCodes.withSystemOverride(new CloudBootstrap(), backendDir(), log),
                new PortalMirrorSelector(new RouteFlagSelector(), "portal",
                        portal::enabled),
                backendRegistry);
        backend = backendSteps;

        // Every startup step, in order: boards, printer, AI camera, network, backend login, barcode
        // database, payment terminal.
        realHardware = new CompositeHardwarePort(events::accept)
                .register(boards, L88HardwareInitAdapter.parameters())
                .register(new PrinterInitAdapter(context, events), "printer")
                .register(new AiCameraInitAdapter(events), "aiCamera")
                .register(new NetworkInitAdapter(context, MachineHosts::backendUrl, events),
                        "network", "server")
                .register(backendSteps.adapter(), "machineLogin", "machineTemplate",
                        "machineConfig")
                .register(articles = new BarcodeInitAdapter(events, backendSteps::session,
                        backendSteps::backends, catalog::sync), "barcodeDatabase")
                .register(new PaymentInitAdapter(terminals, events), "paymentTerminal");
        // The algorithm sees only this indirection, so swapping in a simulator needs no change to
        // the engine.
        hardware = new SwappableHardwarePort(realHardware);

        final DepositConfig config = new DepositConfig();
        final L88DepositPorts deposit = new L88DepositPorts(events, config.plasticBin,
                config.aluminiumBin);
        vision      = new MachineVision(log, events);

        // One size model for the whole run: the calibration print and every dimension measured
        // against it share it.
        final PinholeSizeModel.Calibration seed = PinholeSizeModel.EUROPE_2026_09_12;
        // One model instance is shared by the calibration print and every measurement, so a
        // calibration updates what later measurements use.
        final PinholeSizeModel sizeModel = new PinholeSizeModel(seed);
        calibration = new SizeCalibrationRun(sizeModel, log);
        vision.setCalibrationRun(calibration);

        final Ports ports = deposit.ports(vision, new AndroidTimerPort(events));

        // The algorithm instance; start() submits InitRequested and the engine drives itself from there.
        algorithm   = new RvmAlgorithm(ports, config, hardware, HardwareParameters.all());
        // The hardware check is gated on no deposit under way and no calibration running. The ping
        // server is null whenever no template has been fetched.
        hardwareCheck = new HardwareCheckRun(vision, algorithm.events(), this::depositUnderWay,
                calibration::isRunning,
                // The server to ping comes only from the device-type template; there is no compiled
                // default.
                () -> { final DevConfigEntity machine = template();
                        return machine == null ? null : machine.getThirdPartyApiServer(); },
                log);
        vision.setHardwareCheck(hardwareCheck);

        keepAlive = new KeepAlive(new File(backendDir(), "keep-alive-seconds"),
                seconds -> L88ManualControls.keepAlive(appContext.getPackageName(), seconds),
                line -> RvmLogger.i(line));
        doorMonitor = new L88DoorMonitor(events);
        eyeMonitor  = new L88PhotoEyeMonitor(events);
        sensorBridge = new L88SensorBridge(events);

        // Resolves scanned barcodes to articles, locally and at the DM backend.
        final BarcodeArticleLookup lookup = new BarcodeArticleLookup(events);
        // Lookups run on one daemon thread, so they finish in order and never block the event
        // stream.
        final DmArticleLookup dm = new DmArticleLookup(events, lookup::resolve,
                () -> DmArticleLookup.firstOf(backendSteps.backends()), catalog, this::openOrderId,
                Executors.newSingleThreadExecutor(task -> daemon(task, "barcode-lookup")),
                line -> RvmLogger.i(line));
        algorithm.events().subscribe(dm::onEvent);

        // Records a video of each attempt.
        final AttemptVideo attemptVideo = new AttemptVideo(AttemptVideo::directory, log);
        vision.setVideoRecorder(attemptVideo);

        // One log per transaction, tagged with the device serial.
        algorithm.events().subscribe(new TransactionLog(attemptVideo, () -> {
            final MachineSession session = backendSteps.session();
            return session == null ? null : session.serialNumber;
        })::accept);

        // The recorder reports through BackendReporting, which is created after it and needs the
        // recorder; the array breaks that cycle.
        final BackendReporting[] reportingHolder = new BackendReporting[1];
        final java.util.concurrent.ScheduledExecutorService voucherTimer =
                java.util.concurrent.Executors.newSingleThreadScheduledExecutor(task -> {
                    Thread thread = new Thread(task, "voucher-codes");
                    thread.setDaemon(true);
                    return thread;
                });
        voucherCodes = new VoucherCodePool(new File(StoragePaths.appDir()),
                backendSteps::backends, backendSteps::session, this::voucherStockLowWater,
                voucherTimer, System::currentTimeMillis, TimeZone.getDefault(),
                line -> RvmLogger.i(line));

        // Open transactions are written to disk on their own executor.
        openTransactions = new OpenTransactions(
                new File(backendDir(), "open-transactions"),
                java.util.concurrent.Executors.newSingleThreadExecutor(task -> {
                    Thread thread = new Thread(task, "open-transactions");
                    thread.setDaemon(true);
                    return thread;
                }),
                line -> RvmLogger.i(line));

        transactions = new TransactionRecorder(
                () -> SystemMetrics.getInstance().getTransactionId(),
                System::currentTimeMillis,
                report -> reportingHolder[0].submit(report.voucherId == null
                        ? report.with(report.payout, reportingHolder[0].issueVoucherId(false)) : report),
                openTransactions,
                // Outside pool mode a voucher id is issued here.
                () -> voucherCodes.poolMode() ? null
                        : reportingHolder[0].issueVoucherId(true));

        // This must come after the recorder exists, because it takes the recorder to gate sending
        // on no deposit running. It must also come before any report can be submitted. The next
        // line closes the cycle that the holder opened.
        reporting = createReporting(backendSteps, transactions, log);
        reportingHolder[0] = reporting;
        algorithm.events().subscribe(transactions::accept);

        // The audit trail is offline-first and best-effort; it is fed from the same event stream as
        // everything else.
        audit = new AuditTrail(new File(backendDir(), "audit-pending.jsonl"),
                backendSteps::backends, backendSteps::session, System::currentTimeMillis,
                line -> RvmLogger.i(line));
        // The trail is published globally and started before any subscriber can add to it, so
        // early startup lines are not lost.
        AuditLog.set(audit);
        audit.start();
        algorithm.events().subscribe(new AuditRecorder(audit,
                () -> SystemMetrics.getInstance().getTransactionId(), backendSteps::session)::accept);

        // Attempt images, uploaded only when the config enables it and a backend takes them.
        final ImageCourier imageCourier = new ImageCourier(
                () -> backendSteps.config() != null && backendSteps.config().imageUpload);
        reporting.register(imageCourier);
        algorithm.events().subscribe(new AttemptImages(vision, transactions, reporting,
                () -> imageCourier.anyTakes(backendSteps.backends()), new File(backendDir(),
                "images"), line -> RvmLogger.i(line)));

        final android.content.Context printContext = context.getApplicationContext();
        final PooledTicket ticket = new PooledTicket(voucherCodes,
                () -> backendSteps.session() == null ? null : backendSteps.session().deviceId,
                new PooledTicket.Printer()
        {
            @Override public int status()
            {
                return Printers.get().getStatus();
            }

            @Override public int print(VoucherService.Summary summary, String voucherId, String code)
                    throws PooledTicket.NotPrinted
            {
                // Prints the pooled voucher id and code as given.
                final VoucherPrintJob job;
                // A failure preparing the job becomes NotPrinted, so the pooled ticket sees a
                // print failure rather than an unchecked exception.
                try { job = VoucherService.job(summary, voucherId, code, ""); }
                catch (RuntimeException failure)
                { throw new PooledTicket.NotPrinted("ticket could not be prepared: " + failure, failure); }
                return VoucherService.send(printContext, job);
            }
        }, line -> RvmLogger.i(line));

        algorithm.events().subscribe(new PayoutHandler(context, log, transactions, reporting,
                algorithm::submit, ticket));

        // The state a heartbeat reports, folded from the live event stream.
        final StatusHeartbeatHolder heartbeatInbox = new StatusHeartbeatHolder();
        this.statusCollector = new StatusCollector(
                System::currentTimeMillis, heartbeatInbox::poke);
        // The collector sees every event first. Only on DepositStarted is the transaction id
        // copied in, so the id a heartbeat reports is the one read at that moment.
        algorithm.events().subscribe(event ->
        {
            statusCollector.accept(event);
            // The transaction id is taken when a deposit starts.
            if (event instanceof InputEvent.DepositStarted)
                statusCollector.transactionId(transactions.currentTransactionId());
        });

        // The status heartbeat to the backends.
        this.heartbeat = new StatusHeartbeat(backendSteps::backends, backendSteps::session,
                backendSteps::renewSession, () -> statusReport(appVersion),
                line -> RvmLogger.i(line));
        // The heartbeat exists only from here on. Pokes before this line are dropped by the
        // holder's null check.
        heartbeatInbox.target = heartbeat;
        heartbeat.start();

        // Commands pushed from the backends.
        this.commands = createCommands(context, backendSteps, log);

        // Ships the transaction logs and the attempt videos to the backends.
        this.files = new FileShipper(
                () -> java.util.Arrays.asList(new File(LogPaths.transactionDir()), AttemptVideo.directory()),
                () -> SystemMetrics.getInstance().getTransactionId(),
                backendSteps::backends, backendSteps::session,
                // Only between deposits.
                () -> !transactions.isDepositRunning(),
                System::currentTimeMillis, new File(backendDir(), "shipped-files.txt"),
                line -> RvmLogger.i(line));
        files.start();

        // This runs each time the backends are chosen. Commands reconnect to the new set, and the
        // recent voucher sync goes onto the voucher thread so it never overlaps the periodic task
        // below.
        backendSteps.onBackendsChosen(backends ->
        {
            commands.connect(backends);
            // Once the backends are known, sync the recent voucher codes.
            voucherTimer.execute(voucherCodes::syncRecent);
        });
        // Every two minutes: retry pending voucher reports, and top up today's stock while no deposit runs.
        voucherTimer.scheduleWithFixedDelay(() -> {
            try {
                if (transactions.isDepositRunning()) voucherCodes.retryPendingReports();
                else                                 voucherCodes.ensureTodayStockAndRetryReports();
            }
            catch (final Throwable failure) { RvmLogger.w("[MachineRuntime.voucherCodes] " + failure); }
        }, 2, 2, java.util.concurrent.TimeUnit.MINUTES);
        algorithm.events().subscribe(LogContext::follow);
        algorithm.events().subscribe(status = new MachineStatus(appVersion));
        maintenance = new MaintenanceEntry(() ->
        {
            final DevConfigEntity machine = template();
            return machine != null && machine.getHardwareSetting() != null
                    ? machine.getHardwareSetting().getOperatorLoginPassword() : null;
        });

        // A seal and a cleaning are not transactions, but they are reported to the backend by the
        // same {@link BackendReporting} a deposit result is.
        final SealCourier sealCourier = new SealCourier();
        reporting.register(sealCourier);
        reporting.register(new CleaningCourier());

        // Reports of manual cleanings.
        final CleaningReports cleaningReports = new CleaningReports(
                vision::takeStill,
                reporting,
                on -> L88ManualControls.light(on),
                () -> !transactions.isDepositRunning() && !serviceDialogs().isCleaning(),
                () -> serviceDialogs().isScreenOff(),
                new File(backendDir(), "cleanings"),
                line -> RvmLogger.i(line));

        // Delays for the service dialogs and the crash recovery run on the main thread.
        final Handler serviceLooper = new Handler(Looper.getMainLooper());
        final TestVoucher testVoucher = new TestVoucher(appContext,
                line -> RvmLogger.i(line));
        serviceDialogs = new ServiceDialogs(algorithm::submit,
                new ServiceDialogs.Machine()
                {
                    @Override public void unlockDoor(int sensor)
                    {
                        L88ManualControls.unlockDoor(sensor);
                    }

                    @Override public void belt(int counts)
                    {
                        L88ManualControls.belt(counts);
                    }

                    @Override public void insideLight(boolean on)
                    {
                        L88ManualControls.light(on);
                    }

                    @Override public void printTestVoucher()
                    {
                        testVoucher.print();
                    }

                    // Screen off also switches off the entrance light, the inside light and the
                    // compactor.
                    @Override public void screen(boolean on)
                    {
                        // Switching on only restores the backlight. The lights and the compactor
                        // stay as they were.
                        L88ManualControls.backlight(on);
                        if (!on)
                        {
                            L88ManualControls.entranceLightOff();
                            L88ManualControls.light(false);
                            L88ManualControls.compactor(0);
                        }
                    }
                },
                new ServiceDialogs.Settings()
                {
                    // The password comes with the device-type template.
                    @Override public String cleanerPassword()
                    {
                        final DevConfigEntity.CleanerSetting cleaner = cleanerSetting();
                        return cleaner == null ? null : cleaner.getCleanerPassword();
                    }

                    @Override public String cleaningMedia(int step)
                    {
                        final StringBuilder url = new StringBuilder("cleanStep")
                                .append(step).append("Url");
                        final String setting = backendSteps.setting(url.toString());
                        // A non-blank backend setting "cleanStepNUrl" takes precedence over the
                        // template. Both are trimmed, and blank counts as unset.
                        if (setting != null && !setting.trim().isEmpty())
                            return setting.trim();
                        final DevConfigEntity.CleanerSetting cleaner = cleanerSetting();
                        if (cleaner == null)
                            return null;
                        // Step 1 and 2 select their URLs. Every other step number, including 0,
                        // reads the step 3 URL.
                        final String configured = step == 1
                                ? cleaner.getCleanStep1Url()
                                : step == 2 ? cleaner.getCleanStep2Url() : cleaner.getCleanStep3Url();
                        return configured == null || configured.trim().isEmpty()
                                ? null
                                : configured.trim();
                    }

                    // As the backend wrote it.
                    @Override public String bagSizes()
                    {
                        return backendSteps.setting("bagsizes");
                    }

                    @Override public boolean screenOffRemembered()
                    {
                        return screenOffFile().exists();
                    }

                    @Override public void rememberScreenOff(boolean off)
                    {
                        final File file = screenOffFile();
                        try
                        {
                            // The empty file's presence is the remembered state. Deleting a file
                            // that is already absent is not an error.
                            if (off)
                                java.nio.file.Files.write(file.toPath(), new byte[0]);
                            else
                                java.nio.file.Files.deleteIfExists(file.toPath());
                        }
                        catch (java.io.IOException failure)
                        {
                            RvmLogger.w("[MachineRuntime.rememberScreenOff] " + file + ": "
                                    + failure);
                        }
                    }
                },
                report -> this.reporting.submit("seal", report.reportId(),
                        SealCourier.payload(report)),
                transactions::isDepositRunning,
                (afterMillis, task) ->
                {
                    // Delays are posted to the main looper. The returned runnable cancels the task
                    // if it has not run yet.
                    serviceLooper.postDelayed(task, afterMillis);
                    return () -> serviceLooper.removeCallbacks(task);
                },
                System::currentTimeMillis,
                line -> RvmLogger.i(line), cleaningReports);

        algorithm.events().subscribe(serviceDialogs::accept);

        // Make the machine finish a transaction a crash interrupted, from the record on disk.
        crashRecovery = new CrashRecovery(openTransactions,
                reporting::issueVoucherId, reporting::submit,
                (summary, voucherId) -> VoucherService.print(appContext, summary, voucherId, ""),
                new CrashRecovery.Hold()
                {
                    @Override public void hold(String reason)
                    {
                        serviceDialogs.holdMaintenance(reason);
                    }

                    @Override public void release(String reason)
                    {
                        serviceDialogs.releaseMaintenance(reason);
                    }
                },
                (afterMillis, task) ->
                {
                    serviceLooper.postDelayed(task, afterMillis);
                    return () -> serviceLooper.removeCallbacks(task);
                },
                task -> new Thread(task, "crash-recovery").start(),
                System::currentTimeMillis,
                // Also into the audit trail.
                line ->
                {
                    RvmLogger.i(line);
                    // The leading "[Tag] " is removed from the line before it goes to the audit
                    // trail, so "[CrashRecovery.x] done" is stored as "done".
                    audit.add("info", line.replaceFirst("^\\[[^]]*\\] ", ""), null, true);
                }, ticket);
        algorithm.events().subscribe(crashRecovery::accept);

        // A change of serial ports restarts the app.
        final Restarts hardwareRestarts = new Restarts(context, transactions::isDepositRunning,
                this::close, log);
        // A change of serial ports restarts the app through a restarter gated on no deposit
        // running.
        boards.onSerialPortsChanged(hardwareRestarts::restartApp);
        backendQrCodes = new BackendQrCodes(backendDir(),
                new BackendQrCodes.Machine()
                {
                    @Override public String operatorPassword()
                    {
                        final DevConfigEntity machine = template();
                        return machine == null || machine.getHardwareSetting() == null
                                ? null
                                : machine.getHardwareSetting().getOperatorLoginPassword();
                    }

                    @Override public MachineConfig config()
                    {
                        return backendSteps.config();
                    }

                    @Override public boolean busy()
                    {
                        return transactions.isDepositRunning()
                                || serviceDialogs.isCleaning() || serviceDialogs.isSealOpen();
                    }

                    @Override public void restart()
                    {
                        hardwareRestarts.restartApp();
                    }

                    @Override public PortalSettings portal()
                    {
                        return MachineRuntime.this.portal.settings();
                    }
                }, System::currentTimeMillis, line -> RvmLogger.i(line));
        algorithm.events().subscribe(backendQrCodes);

        // Firmware updates pushed by the backends.
        final Restarts firmwareRestarts = new Restarts(context, transactions::isDepositRunning,
                this::close, log);
        final FirmwareUpdate firmware = new FirmwareUpdate(
                () -> backendSteps.backends(), () -> backendSteps.session(),
                firmwareRestarts::whenIdle,
                (file, onQuarter) -> L88ManualControls.flashFirmware(file, onQuarter),
                serviceDialogs, this::recheck, new File(Environment.getExternalStorageDirectory(),
                "Firmware"), line ->
        {
            RvmLogger.i(line);
            audit.add("info", line.replaceFirst("^\\[[^]]*\\] ", ""), null, true);
        });
        // Flash results from the board are routed to the firmware update, which also drives
        // rechecks and service holds.
        L88SensorAdapter.get().setFirmwareListener(firmware::onResult);
        commands.on(MachineCommand.Kind.UPDATE_FIRMWARE, firmware::install);
        commands.on(MachineCommand.Kind.OPEN_SEAL_DIALOG,
                (source, command) -> serviceDialogs.openSeal(source + " backend"));
        commands.on(MachineCommand.Kind.OPEN_CLEANING_DIALOG,
                (source, command) -> serviceDialogs.openCleaning(source + " backend"));

        // Bin fill levels from the rangefinders; a bin masked by the backend is remembered across
        // restarts.
        binFill = new BinFillMonitor(new BinFillMonitor.Rangefinders()
        {
            @Override public void request()
            {
                L88SensorAdapter.get().requestDistance();
            }

            @Override public int leftMm()
            {
                return L88SensorAdapter.get().getDistanceLeftMm();
            }

            @Override public int rightMm()
            {
                return L88SensorAdapter.get().getDistanceRightMm();
            }
        }, this::configuredBins, algorithm::submit, transactions::isDepositRunning,
                java.util.concurrent.Executors.newSingleThreadScheduledExecutor(task ->
                {
                    Thread thread = new Thread(task, "bin-fill");
                    thread.setDaemon(true);
                    return thread;
                }), line -> RvmLogger.i(line));
        // The masks are restored before the monitor is subscribed and before start() starts it, so
        // the first readings already honour a bin the backend masked.
        restoreBinMasks();
        algorithm.events().subscribe(binFill::accept);
        // Only the exact value "LEFT" selects the left bin, and anything else means right. "on"
        // parses case-insensitively, and a missing or other value counts as false, which unignores
        // the bin.
        commands.on(MachineCommand.Kind.IGNORE_BIN, (source, command) ->
        {
            final boolean left = "LEFT".equals(command.param("bin"));
            final boolean ignored = Boolean.parseBoolean(command.param("on"));
            binFill.ignore(left, ignored);
            // The mask is applied to the monitor first and then written to disk, so a failed write
            // leaves it active only until the next restart.
            rememberBinMask(left, ignored);
        });

        // The entrance light follows the engine's signal colour.
        final Handler lightHandler = new Handler(Looper.getMainLooper());
        entranceLight = new EntranceLightPolicy(algorithm.events(), colour ->
        {
            if (colour == SignalColour.OFF)
                L88ManualControls.entranceLightOff();
            else
                L88ManualControls.entranceLight(MachineRuntime.colourOf(colour));
        });
        displayStatus = new DisplayStatusPolicy(algorithm.events(),
                (delay, task) -> lightHandler.postDelayed(task, delay));
        audio = new AudioLibrary(new File(StoragePaths.appDir(), "audio"), line -> RvmLogger.i(line));
        announcements = new Announcements(audio,
                new MediaAnnouncer(line -> RvmLogger.i(line)), new Announcements.Settings()
                {
                    @Override public String playAudioFile()
                    {
                        final DevConfigEntity.HardwareSetting hardware = hardwareSetting();
                        return hardware == null ? null : hardware.getPlayAudioFile();
                    }

                    @Override public String from()
                    {
                        final DevConfigEntity.HardwareSetting hardware = hardwareSetting();
                        return hardware == null ? null : hardware.getPlayAudioStartTime();
                    }

                    @Override public String until()
                    {
                        final DevConfigEntity.HardwareSetting hardware = hardwareSetting();
                        return hardware == null ? null : hardware.getPlayAudioEndTime();
                    }
                }, java.time.LocalTime::now, line -> RvmLogger.i(line));
        algorithm.events().subscribe(announcements::accept);
        backendSteps.onSettings(changedParameters ->
        {
            entranceLight.setBusyColour(MachineRuntime.busyColourOf(
                    changedParameters.get("processingRingColor")));
            audio.update(template());
        });

        VoucherService.install(
                () -> VoucherTicket.from(backendSteps.settings(), template()),
                () -> backendSteps.session() == null ? null : backendSteps.session().serialNumber,
                VoucherTicket.logoDir());
        VoucherService.installAddress(() -> DeviceIdentity.DETAIL_ADDRESS);
        VoucherLayoutSettings.Holder.install(new VoucherCodeSettings(backendSteps::settings));

        // Last, once everything it reports through exists.
        restoreServiceState();
    }

    /** Creates and wires the machine, with no payment terminal. */
    public static MachineRuntime create(Context context, Consumer<Event> events,
                                        Consumer<String> log, String appVersion)
    {
        return create(context, events, log, appVersion, PaymentTerminals.NONE);
    }

    /** As above, with the given payment terminals. */
    public static MachineRuntime create(Context context, Consumer<Event> events,
                                        Consumer<String> log, String appVersion,
                                        PaymentTerminals terminals)
    {
        RvmLogger.i("[MachineRuntime.create] starting " + appVersion + " \u2014 logs in "
                + LogPaths.logDir() + " \u2014 payment terminal: "
                + (PaymentTerminals.isFitted(terminals) ? terminals.key() : "none"));
        MachineRuntime runtime = new MachineRuntime(context, events, log, appVersion, terminals);
        // The session and the static field are set only after the constructor has finished, so
        // current() never returns a half-wired runtime.
        RvmSession.set(runtime.algorithm);
        current = runtime;
        return runtime;
    }

    /** The running machine; {@code null} until created. */
    public static MachineRuntime current()
    {
        return current;
    }

    private static L88ManualControls.EntranceColor colourOf(SignalColour colour)
    {
        switch (colour)
        {
            case GREEN:  return L88ManualControls.EntranceColor.GREEN;
            case BLUE:   return L88ManualControls.EntranceColor.BLUE;
            case YELLOW: return L88ManualControls.EntranceColor.YELLOW;
            // OFF never reaches here, because the light callback handles it first. Any other
            // unmatched colour falls to RED.
            case RED:
            default:     return L88ManualControls.EntranceColor.RED;
        }
    }

    /** The size calibration. */
    public SizeCalibrationRun calibration()
    {
        return calibration;
    }

    /** The hardware check run. */
    public HardwareCheckRun hardwareCheck()
    {
        return hardwareCheck;
    }

    /**
     * True while a deposit must not be interrupted: the customer is at it ({@link
     * TransactionRecorder}) or the engine has left {@code IDLE}.
     */
    private boolean depositUnderWay()
    {
        // This is true while the customer is at it or while the engine is anywhere other than
        // IDLE, so the check waits for the engine to settle after a deposit too.
        return transactions.isDepositRunning() || algorithm.state() != DepositState.IDLE;
    }

    /** The keep-alive. */
    public KeepAlive keepAlive()
    {
        return keepAlive;
    }

    /** The current display status. */
    public OutputEvent.DisplayStatusChanged displayStatus()
    {
        return displayStatus.current();
    }

    /** The screen texts from the downloaded template, with the backend's messages. */
    public DisplayTexts displayTexts()
    {
        return DisplayTexts.of(this.template()).withMessages(backend.messages());
    }

    /** The order id of the open transaction, or {@code null} when none is open. */
    public String openOrderId()
    {
        final String transaction = transactions.currentTransactionId();
        if (transaction == null) return null;
        final MachineSession session = backend.session();
        return CloudPosting.orderId(transaction, transactions.currentStartedAt(),
                session == null ? null : session.deviceId);
    }

    /** The device serial number; {@code null} before login. */
    public String serialNumber()
    {
        final MachineSession session = backend.session();
        return session == null ? null : session.serialNumber;
    }

    /** 100 when a bin is full, else the left (or right) fill percentage; -1 before a reading. */
    public int binFillPercent()
    {
        final InputEvent.BinFillChanged fill =
                binFill == null ? null : binFill.last();
        if (fill == null) return -1;
        // Either bin full reports 100. Otherwise the left percentage is used when it is 0 or more,
        // so a left of -1 falls back to the right.
        if (fill.leftFull || fill.rightFull) return 100;
        return fill.leftPercent >= 0 ? fill.leftPercent : fill.rightPercent;
    }

    /** The picture file for a screen, or {@code null} when it is missing or empty. */
    public java.io.File viewPicture(String name)
    {
        final java.io.File file = ViewPictures.file(name);
        // This returns null for a missing path, a directory or a zero-length file.
        return file.isFile() && file.length() > 0 ? file : null;
    }

    /** The screen configuration from the template, the payment method and the backend settings. */
    public ScreenConfig screenConfig()
    {
        return ScreenConfig.of(template(), backend.paymentMethod(), backend.settings());
    }

    /** The backend's processing ring colour, upper-case; BLUE when none is set. */
    public String processingColour()
    {
        final String colour = backend == null ? null : backend.setting("processingRingColor");
        // This is trimmed and upper-cased in the root locale, so " red " gives "RED". With no
        // backend or setting it is "BLUE".
        return colour == null ? "BLUE" : colour.trim().toUpperCase(java.util.Locale.ROOT);
    }

    /** The fault code for a fault key. */
    public int faultCodeOf(String code)
    {
        return StatusCollector.codeFor(code);
    }

    private static SignalColour busyColourOf(String value)
    {
        // Only RED and YELLOW map to their colours. A null, blank, GREEN or unknown value is BLUE,
        // the same default processingColour reports.
        if (value == null) return SignalColour.BLUE;
        switch (value.trim().toUpperCase(java.util.Locale.ROOT))
        {
            case "RED":    return SignalColour.RED;
            case "YELLOW": return SignalColour.YELLOW;
            case "BLUE":
            default:       return SignalColour.BLUE;
        }
    }

    public Announcements announcements()
    {
        return announcements;
    }

    /** The settings record the backend owns for the current machine type, if it is known. */
    private DevConfigEntity.HardwareSetting hardwareSetting()
    {
        final DevConfigEntity machine = template();
        return machine == null ? null : machine.getHardwareSetting();
    }

    /** The service screens' working state, for an activity to open and drive. */
    public ServiceDialogs serviceDialogs()
    {
        return serviceDialogs;
    }

    /** The backend QR codes. */
    public BackendQrCodes backendQrCodes()
    {
        return backendQrCodes;
    }

    private DevConfigEntity.CleanerSetting cleanerSetting()
    {
        final DevConfigEntity machine = template();
        return machine == null ? null : machine.getCleanerSetting();
    }

    /** The setup-screen health summary. */
    public MachineStatus status()
    {
        return status;
    }

    /** The service maintenance entry. */
    public MaintenanceEntry maintenance()
    {
        return maintenance;
    }

    /** The running algorithm &mdash; the same one the screen receives events from. */
    public RvmAlgorithm algorithm()
    {
        return algorithm;
    }

    /**
     * The downloaded machine-type template, if one has been fetched.
     *
     * @return the template, or {@code null} until the backend config has one
     */
    public DevConfigEntity template()
    {
        // This is null before the backend exists, before a config is loaded, or when the config
        // carries no template extension.
        MachineConfig config = backend == null ? null : backend.config();
        return config == null ? null : config.extension(DevConfigEntity.class);
    }

    /** The machine's catalogue of backends &mdash; every one it can reach, RVM or not. */
    public BackendRegistry backendRegistry()
    {
        return backendRegistry;
    }

    /** The customer portal. */
    public PortalBackendProvider portal()
    {
        return portal;
    }

    /** The voucher codes fetched from the backends. */
    public VoucherCodePool voucherCodes()
    {
        return voucherCodes;
    }

    /** The voucher-stock warning threshold from the hardware settings; 10 by default, at least 1. */
    private int voucherStockLowWater()
    {
        final DevConfigEntity.HardwareSetting hardwareSetting = hardwareSetting();
        final Integer threshold = hardwareSetting == null
                ? null : hardwareSetting.getVoucherStockLowWater();
        // A missing threshold gives 10, and configured values below 1 are raised to 1. For
        // example, 0 or -5 both become 1.
        return threshold == null ? 10 : Math.max(1, threshold);
    }

    /** The reporting, for an activity to see what is still waiting to be sent to the backend. */
    public BackendReporting reporting()
    {
        return reporting;
    }

    /**
     * The backend status snapshot as it stands now &mdash; the collected state, bin fill, versions,
     * free space and voucher ids. This is what the heartbeat sends.
     */
    public MachineStatusReport statusReport(String appVersion)
    {
        java.io.File video = StoragePaths.TF_CARD_DIR;
        InputEvent.BinFillChanged bin =
                binFill == null ? null : binFill.last();
        // With no reading yet both fill percentages are null. When there is no card directory the
        // video free space is null.
        return statusCollector.snapshot()
                .binFill(bin == null ? null : bin.leftPercent,
                        bin == null ? null : bin.rightPercent)
                .appVersion(appVersion)
                .firmwareVersion(blankToNull(L88SensorAdapter.get().firmwareVersion()))
                .freeSpace(freeKb(new File(StoragePaths.appDir())),
                        video == null ? null : freeKb(video))
                .voucherIdsLeft(reporting.voucherIdsLeft())
                .recentVoucherIds(reporting.recentVoucherIds())
                .voucherId(reporting.lastVoucherId())
                .build();
    }

    /** Free space on the storage backing {@code dir} in whole KiB; {@code null} when unreadable. */
    private static Long freeKb(File dir)
    {
        try
        {
            // Whole KiB, rounded down: 1,536,000 available bytes gives 1500. A path that StatFs
            // cannot read gives null instead of failing the whole status report.
            return new android.os.StatFs(dir.getAbsolutePath()).getAvailableBytes() / 1024L;
        }
        catch (RuntimeException failure)
        {
            return null;
        }
    }

    /**
     * This device's IPv4 address &mdash; the first of an interface that is up, never the loopback.
     * {@code null} when the device has none at the moment.
     */
    private static String ipv4Address()
    {
        try
        {
            // The first IPv4 address on the first up, non-loopback interface is used, in
            // enumeration order. IPv6 addresses are skipped.
            for (java.net.NetworkInterface nic : Collections
                    .list(java.net.NetworkInterface.getNetworkInterfaces()))
                if (nic.isUp() && !nic.isLoopback())
                    for (java.net.InetAddress address : Collections.list(nic.getInetAddresses()))
                        if (address instanceof java.net.Inet4Address && !address.isLoopbackAddress())
                            return address.getHostAddress();
        }
        catch (Exception ignored)
        {
            // No usable interface: report the absence rather than fail a status read.
        }
        return null;
    }

    private static String blankToNull(String text)
    {
        // This keeps the original text untrimmed, and maps only null or all-whitespace to null.
        return text == null || text.trim().isEmpty() ? null : text;
    }

    /** Wires what the backend's commands may do. */
    private CommandHub createCommands(Context context, BackendSteps backendSteps, Consumer<String> log)
    {
        final CommandHub hub = new CommandHub(backendSteps::session, line ->
        {
            // A dispatched command also goes to the audit trail.
            RvmLogger.i(line);
            // Only dispatch lines go to the audit trail, with the tag and its trailing space cut
            // off. Other hub lines are only logged.
            if (line.startsWith("[CommandHub.dispatch]"))
                audit.add("info", line.substring("[CommandHub.dispatch] ".length()), null);
        });

        hub.on(MachineCommand.Kind.SERVICE_STATE, (source, command) ->
                setServiceState(command.param("serviceState"), source + " backend"));
        hub.on(MachineCommand.Kind.RESEND_TRANSACTION,
                (source, command) -> reporting.resend(source, command.param("voucherId")));

        hub.on(MachineCommand.Kind.UPDATE_ARTICLES, (source, command) ->
        {
            // The field is read once into a local, so a null check and a call see the same value.
            final BarcodeInitAdapter articles = this.articles;
            if (articles != null) articles.read("barcodeDatabase");
        });

        // Reload runs on its own thread so the command hub is not held up by the network call. A
        // failure is only logged.
        hub.on(MachineCommand.Kind.RELOAD_CONFIG, (source, command) ->
                new Thread(() ->
                {
                    try
                    {
                        log.accept("[MachineRuntime.reloadConfig] " + backendSteps.reloadConfig());
                    }
                    catch (Exception failure)
                    {
                        log.accept("[MachineRuntime.reloadConfig] failed: " + failure.getMessage());
                    }
                }, "reload-config").start());

        // Information requests, machine control and hardware actions.
        final RemoteRequests requests = new RemoteRequests(backendSteps::backends, backendSteps::session,
                new RemoteRequests.Facts()
                {
                    @Override public String mac()
                    {
                        return L88SensorAdapter.get().machineId();
                    }

                    @Override public String deviceCode()
                    {
                        final MachineSession session = backendSteps.session();
                        return session == null ? null : session.serialNumber;
                    }

                    @Override public String firmwareVersion()
                    {
                        return L88SensorAdapter.get().firmwareVersion();
                    }

                    @Override public String appVersion()
                    {
                        return status.appVersion();
                    }

                    @Override public String configVersion()
                    {
                        final DevConfigEntity machine = template();
                        return machine == null ? null : machine.getVersion();
                    }

                    @Override public String ipAddress()
                    {
                        return ipv4Address();
                    }

                    @Override public String articleListVersion()
                    {
                        return BarcodeStore.currentVersion();
                    }

                    @Override public long articleCount()
                    {
                        return BarcodeStore.articleCount();
                    }

                    @Override public List<FaultReport> faults()
                    {
                        return statusReport(status.appVersion()).faults;
                    }

                    @Override public List<AdItem> advertising()
                    {
                        return backendSteps.advertising();
                    }

                    @Override public String backendUrl()
                    {
                        return MachineHosts.backendUrl();
                    }

                    @Override public boolean upperDoorClosed()
                    {
                        return L88SensorAdapter.get().isUpperDoorClosed();
                    }

                    @Override public boolean lowerDoorClosed()
                    {
                        return L88SensorAdapter.get().isLowerDoorClosed();
                    }

                    @Override public boolean backDoorClosed()
                    {
                        return L88SensorAdapter.get().isBackDoorStatus();
                    }
                }, new RemoteRequests.Motors()
                {
                    // Index 0 stops the conveyor.
                    @Override public boolean belt(int index, int counts)
                    {
                        // Index 0 stops the conveyor outright and ignores the counts. Any other
                        // index runs a belt and counts as success when a badge comes back.
                        return index == 0
                                ? L88MotorCore.get().conveyor(0)
                                : L88ManualControls.belt(index, counts).badge != null;
                    }

                    @Override public boolean sorter(int position)
                    {
                        SorterDoorHandler handler = SorterDoorHandler.get();
                        // Position 1 moves right and 3 moves left. Every other value, including 2,
                        // centres the sorter.
                        return position == 1    ? handler.moveRightAwait()
                                : position == 3 ? handler.moveLeftAwait()
                                : handler.moveCenterAwait();
                    }

                    @Override public boolean compactor(int cycle)
                    {
                        L88MotorCore motors = L88MotorCore.get();
                        // Cycle 0 stops the compactor without waiting. Any other cycle runs it and
                        // waits for the result.
                        return cycle == 0 ? motors.compactor(0) : motors.compactorAwait(cycle);
                    }

                    @Override public boolean sorterZero()
                    {
                        return SorterDoorHandler.get().resetToZeroAwait();
                    }

                    @Override public boolean servoReset()
                    {
                        return L88MotorCore.get().resetServoFault();
                    }

                    @Override public boolean stopAll()
                    {
                        L88ManualControls.stopAll();
                        return true;
                    }

                    @Override public boolean doorsLocked()
                    {
                        L88SensorAdapter sensors = L88SensorAdapter.get();
                        return sensors.isUpperDoorLocked() && sensors.isLowerDoorLocked();
                    }
                }, new RemoteRequests.Hardware()
                {
                    @Override public boolean tare()
                    {
                        return RvmHelper.getInstance().getWeightByWId(3);
                    }

                    @Override public boolean resetAdc()
                    {
                        return RvmHelper.getInstance().getWeightByWId(13);
                    }

                    @Override public boolean unlockDoor(boolean rear)
                    {
                        // Rear maps to sensor 0 and front to 1. Success is judged only by the
                        // message ending in "unlocked".
                        return L88ManualControls.unlockDoor(rear ? 0 : 1).message
                                .endsWith("unlocked");
                    }

                    @Override public boolean clearSorterAlarm()
                    {
                        return L88MotorCore.get().clearSorterAlarm();
                    }

                    @Override public boolean clearCompactorAlarm()
                    {
                        return L88MotorCore.get().clearCompactorAlarm();
                    }

                    @Override public boolean eyeLearn(int wagoSetting)
                    {
                        return RvmHelper.getInstance().sendCmdToMainBoard(1, 0x61, 7,
                                String.valueOf(wagoSetting));
                    }
                }, transactions::isDepositRunning, RemoteRequests::latency, line -> RvmLogger.i(line));
        hub.on(MachineCommand.Kind.INFO_REQUEST, requests::answer);
        hub.on(MachineCommand.Kind.MACHINE_CONTROL, (source, command) ->
                new Thread(() ->
                {
                    // STARTED is acknowledged before the control runs, and DONE or FAILED after
                    // it. Both are sent from this thread, never from the hub's.
                    hub.acknowledge(source, command, CommandChannel.Ack.STARTED);
                    hub.acknowledge(source, command,
                            requests.control(command).done
                                    ? CommandChannel.Ack.DONE : CommandChannel.Ack.FAILED);
                }, "remote-control").start());
        hub.on(MachineCommand.Kind.HARDWARE_ACTION,
                (source, command) -> new Thread(() -> requests.act(command),
                        "remote-action").start());
        final RemoteUploads remoteUploads = new RemoteUploads(backendSteps::backends,
                backendSteps::session, new SnapshotPictures(vision::takeStill,
                on -> L88ManualControls.light(on),
                () -> !transactions.isDepositRunning() && !serviceDialogs().isCleaning(),
                line -> RvmLogger.i(line)),
                (statuses, dateFrom) -> reporting.heldTransactions(statuses, dateFrom),
                new File(backendDir(), "snapshots"), () -> new File(LogPaths.transactionDir()),
                () -> new File(LogPaths.logDir(), "app.log"), System::currentTimeMillis,
                line -> RvmLogger.i(line));
        hub.on(MachineCommand.Kind.SNAPSHOT, remoteUploads::snapshot);
        hub.on(MachineCommand.Kind.UPLOAD_LOGS, remoteUploads::logs);
        hub.on(MachineCommand.Kind.LIST_TRANSACTIONS, remoteUploads::listTransactions);
        // Live sensor data, published through the command hub while a viewer asks for it.
        final LiveDataMirror mirror = new LiveDataMirror(new LiveDataMirror.Source()
        {
            @Override public boolean[] eyes()
            {
                final L88SensorAdapter sensors = L88SensorAdapter.get();
                return new boolean[]{sensors.isLightSensor1Active(),
                        sensors.isLightSensor2Active(), sensors.isLightSensor3Active(),
                        sensors.isLightSensor4Active()};
            }

            @Override public int weightGrams()
            {
                return L88SensorAdapter.get().getCurrentWeightGrams();
            }

            @Override public List<String> faults()
            {
                final List<String> faults = new ArrayList<>();
                for (FaultReport fault : statusReport(status.appVersion()).faults)
                    faults.add(fault.message);
                return faults;
            }

            @Override
            public Integer compactorCurrent()
            {
                final L88MotorCore motors = L88MotorCore.get();
                // A fresh reading is requested only while no deposit runs.
                if (!transactions.isDepositRunning()) motors.readCompactorCurrent();
                return motors.compactorCurrent();
            }
        }, hub::publish, System::currentTimeMillis,
                java.util.concurrent.Executors.newSingleThreadScheduledExecutor(task ->
                {
                    final Thread thread = new Thread(task, "live-data");
                    thread.setDaemon(true);
                    return thread;
                }), line -> RvmLogger.i(line));
        algorithm.events().subscribe(mirror::accept);
        hub.on(MachineCommand.Kind.LIVE_VIEW, mirror::handle);
        final LiveDataReporter liveData = liveDataReporter(backendSteps);
        hub.on(MachineCommand.Kind.LIVE_DATA, liveData::start);
        hub.on(MachineCommand.Kind.DRIVE_COMMAND, liveData::drive);

        hub.on(MachineCommand.Kind.REFRESH_ADVERTISING, (source, command) ->
                new Thread(() ->
                {
                    try
                    {
                        log.accept("[MachineRuntime.refreshAdvertising] "
                                + backendSteps.refreshAdvertising());
                    }
                    catch (Exception failure)
                    {
                        log.accept("[MachineRuntime.refreshAdvertising] failed: " + failure.getMessage());
                    }
                }, "refresh-advertising").start());

        final Restarts restarts
                = new Restarts(context, transactions::isDepositRunning, this::close, log);
        hub.on(MachineCommand.Kind.REBOOT_APP, (source, command) -> restarts.restartApp());
        hub.on(MachineCommand.Kind.REBOOT_SYSTEM, (source, command) -> restarts.rebootSystem());

        // What the backend asked to be printed, through the same printer as the vouchers.
        final RemotePrintouts printouts = new RemotePrintouts(new RemotePrintouts.Printer()
        {
            @Override public int status()
            {
                return Printers.get().getStatus();
            }

            @Override public int print(List<String> lines)
            {
                return Printers.get().printTextLines(lines);
            }

            @Override public String describe(int result)
            {
                return Printers.get().describeStatus(result);
            }
        }, restarts::whenIdle, line -> RvmLogger.i(line),
                // Also to the audit trail.
                line -> audit.add("warn", line, null, true));
        hub.on(MachineCommand.Kind.PRINT, printouts::handle);

        // This is installed before AppUpdates is built, because its hold-back check reads the
        // touch time.
        ScreenTouches.install(context, line -> RvmLogger.i(line));

        // App updates, held back while a customer is at the machine, the screen was touched lately,
        // or a cleaning or seal is open.
        final AppUpdates updates = new AppUpdates(context, backendSteps::backends,
                backendSteps::session, () -> transactions.customerAtMachine(
                System.currentTimeMillis(), 600_000L)
                || ScreenTouches.touchedWithin(120_000L) || serviceDialogs().isCleaning()
                || serviceDialogs().isSealOpen(),
                // Update milestones also go to the audit trail.
                line -> { RvmLogger.i(line);
                    // Only these three milestone prefixes reach the audit trail, with the
                    // bracketed tag removed.
                    if (line.startsWith("[UpdateJobs.onCommand]")
                            || line.startsWith("[UpdateJobs.close]")
                            || line.startsWith("[UpdateJobs.installWhenReady] installing"))
                        audit.add("info", line.replaceFirst("^\\[[^]]*\\] ", ""), null, true); });
        hub.on(MachineCommand.Kind.UPDATE_APP, updates::onCommand);
        updates.start();

        return hub;
    }

    /** Builds the live-data reporter over the motor drives and the photo eyes. */
    private LiveDataReporter liveDataReporter(BackendSteps backendSteps)
    {
        final LiveDataReporter.Eyes eyes = new LiveDataReporter.Eyes()
        {
            @Override public boolean available()
            {
                return L88SensorAdapter.get().hasStatus();
            }

            @Override public boolean active(int beam)
            {
                final L88SensorAdapter sensors = L88SensorAdapter.get();
                switch (beam)
                {
                    case 1:  return sensors.isLightSensor1Active();
                    case 2:  return sensors.isLightSensor2Active();
                    case 3:  return sensors.isLightSensor3Active();
                    default: return sensors.isLightSensor4Active();
                }
            }

            @Override public int activations(int beam)
            {
                return L88SensorAdapter.get().getLightSensorActivationCount(beam);
            }
        };
        return new LiveDataReporter(backendSteps::backends, backendSteps::session,
                L88MotorCore.get().drives(), eyes, transactions::isDepositRunning,
                // One thread streams the live data, the other runs the drive commands.
                java.util.concurrent.Executors.newSingleThreadExecutor(task ->
                        daemon(task, "live-data")),
                java.util.concurrent.Executors.newSingleThreadExecutor(task ->
                        daemon(task, "drive-command")),
                new LiveDataReporter.Timing()
                {
                    @Override public long elapsed()
                    {
                        return android.os.SystemClock.elapsedRealtime();
                    }

                    @Override public long wall()
                    {
                        return System.currentTimeMillis();
                    }

                    @Override public void sleep(long millis)
                    {
                        android.os.SystemClock.sleep(millis);
                    }
                }, line -> RvmLogger.i(line));
    }

    /** A named daemon thread. */
    private static Thread daemon(Runnable task, String name)
    {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    /** Sets the service state, remembers it across restarts and tells the engine. */
    public void setServiceState(String name, String by)
    {
        final InputEvent.ServiceStateChanged.State state;
        try
        {
            // An unknown or null name is rejected before anything is written, so the file only
            // ever holds a valid state name.
            state = InputEvent.ServiceStateChanged.State.valueOf(name);
        }
        catch (final RuntimeException failure)
        {
            RvmLogger.w("[MachineRuntime.setServiceState] unknown state " + name);
            return;
        }
        // The state and who set it are written to disk, so restoreServiceState can bring it back.
        try
        {
            // This overwrites the file with one line, for example "OUT_OF_SERVICE portal backend".
            // A null caller is written as an empty suffix. A failed write is only logged, and the
            // engine is still told.
            java.nio.file.Files.write(serviceStateFile().toPath(),
                    java.util.Collections.singletonList(state.name() + " "
                            + (by == null ? "" : by)), java.nio.charset.StandardCharsets.UTF_8);
        }
        catch (final java.io.IOException failure)
        {
            RvmLogger.w("[MachineRuntime.setServiceState] not remembered: " + failure);
        }
        RvmLogger.i("[MachineRuntime.setServiceState] " + state + " by " + by);
        algorithm.submit(new InputEvent.ServiceStateChanged(state, by));
    }

    /** Submits the service state a previous run of the device left behind, if there was one. */
    private void restoreServiceState()
    {
        final File file = serviceStateFile();
        if (!file.exists())
            return;
        try
        {
            // Only the first line is read, in the form "STATE by". With no space, by is null, and
            // the suffix then reads "null, before the restart". An empty file throws on get(0) and
            // is logged.
            final String line = java.nio.file.Files.readAllLines(file.toPath(),
                    java.nio.charset.StandardCharsets.UTF_8).get(0).trim();
            final int space = line.indexOf(' ');
            final String name = space < 0 ? line : line.substring(0, space);
            final String by = space < 0 ? null : line.substring(space + 1);
            // IN_SERVICE is not resubmitted; any other remembered state is. An unknown name throws
            // in valueOf and is only logged.
            if (!"IN_SERVICE".equals(name))
                algorithm.submit(new InputEvent.ServiceStateChanged(
                        InputEvent.ServiceStateChanged.State.valueOf(name),
                        by + ", before the restart"));
        }
        catch (final Exception failure)
        {
            RvmLogger.w("[MachineRuntime.restoreServiceState] " + file + ": " + failure);
        }
    }

    /**
     * Builds the bin list from the box types in the template; a box without probe or box height is
     * skipped, and a missing fill value counts as 100.
     */
    private List<BinFillMonitor.Bin> configuredBins()
    {
        final DevConfigEntity machine = template();
        final List<BinFillMonitor.Bin> bins = new ArrayList<>();
        if (machine == null || machine.getDeviceBoxType() == null)
            return bins;
        // A box missing its probe or box height is skipped. A missing fill value counts as 100.
        // With no template the list is empty.
        for (DevConfigEntity.DeviceBoxType box : machine.getDeviceBoxType())
            if (box != null && box.getProbeHeight() != null && box.getBoxHeight() != null)
                bins.add(new BinFillMonitor.Bin(box.getProbeHeight(),
                        box.getBoxHeight(), box.getFillValue() == null ? 100 : box.getFillValue()));
        return bins;
    }

    /** The bins the backend told the machine to ignore, remembered across restarts. */
    private static File binMaskFile()
    {
        return new File(backendDir(), "ignored-bins.txt");
    }

    private void restoreBinMasks()
    {
        final File file = binMaskFile();
        if (!file.exists())
            return;
        try
        {
            final String value = new String(java.nio.file.Files.readAllBytes(file.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8);
            // This matches by substring, in the same format rememberBinMask writes: "LEFT",
            // "RIGHT" or "LEFT RIGHT".
            binFill.restoreIgnores(value.contains("LEFT"), value.contains("RIGHT"));
            RvmLogger.i("[MachineRuntime.restoreBinMasks] ignored bins: " + value.trim());
        }
        catch (final java.io.IOException failure)
        {
            RvmLogger.w("[MachineRuntime.restoreBinMasks] " + file + ": " + failure);
        }
    }

    /**
     * Synchronized because the read-modify-write of the file would lose one side's update if two
     * commands ran at once.
     */
    private synchronized void rememberBinMask(boolean left, boolean ignored)
    {
        final File file = binMaskFile();
        try
        {
            final String current = file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8) : "";
            String next = "";
            // The side being changed takes the new value, and the other side keeps what the file
            // held. For example, with "LEFT" stored, ignoring the right bin writes "LEFT RIGHT",
            // and unignoring the left then writes "RIGHT".
            boolean leftIgnored = left ? ignored : current.contains("LEFT");
            boolean rightIgnored = left ? current.contains("RIGHT") : ignored;
            if (leftIgnored) next += "LEFT ";
            if (rightIgnored) next += "RIGHT";
            java.nio.file.Files.write(file.toPath(), next.trim().getBytes(
                    java.nio.charset.StandardCharsets.UTF_8));
        }
        catch (final java.io.IOException failure)
        {
            RvmLogger.w("[MachineRuntime.rememberBinMask] not remembered: " + failure);
        }
    }

    /** Present while the screen is to stay off across restarts. */
    private static File screenOffFile()
    {
        return new File(backendDir(), "screen-off");
    }

    /** The persisted service state, so it survives a restart. */
    private static File serviceStateFile()
    {
        return new File(backendDir(), "service-state.txt");
    }

    /** One directory for the device-side backend state files; created when missing. */
    private static File backendDir()
    {
        File directory = new File(StoragePaths.appDir(), "backend");
        // Every call creates the directory if it is missing, so callers may write into it straight
        // away. A failure of mkdirs is not reported.
        directory.mkdirs();
        return directory;
    }

    /** Creates the reporting store and starts its sender. */
    private static BackendReporting createReporting(BackendSteps backendSteps, TransactionRecorder recorder, Consumer<String> log)
    {
        // This is the same "backend" directory as backendDir(), though it is not created here.
        File directory = new File(StoragePaths.appDir(), "backend");
        try
        {
            BackendReporting reporting = new BackendReporting(directory,
                    backendSteps::backends, backendSteps::session,
                    backendSteps::renewSession,
                    // Only while no deposit runs.
                    () -> !recorder.isDepositRunning(),
                    System::currentTimeMillis, line -> RvmLogger.i(line));
            reporting.start();
            return reporting;
        }
        catch (IOException failure)
        {
            log.accept("[MachineRuntime.createReporting] no outbox at " + directory + ": " + failure);
            // Without an outbox the runtime cannot be built, so the failure is rethrown and
            // create() fails.
            throw new IllegalStateException("cannot create the backend outbox at " + directory,
                    failure);
        }
    }

    /** Every backend reachable, or {@code null} before bootstrap. */
    public ActiveBackends backends()
    {
        return backend == null ? null : backend.backends();
    }

    /** Whether the third-party backend is misconfigured. */
    public boolean isThirdPartyMisconfigured()
    {
        return backend != null && backend.thirdPartyMisconfigured();
    }

    /** The serial boards. */
    public L88HardwareInitAdapter boards()
    {
        return boards;
    }

    /** Routes the algorithm's hardware through {@code port}, or back to the real hardware for {@code null}. */
    public void useHardware(HardwarePort port)
    {
        hardware.use(port == null ? realHardware : port);
    }

    /** Restores the real hardware once the simulator is left. */
    public void useRealHardware()
    {
        hardware.use(realHardware);
    }

    /**
     * Runs the whole check again. Before {@link #start} has run it starts the machine; starting it
     * twice would open the boards twice.
     */
    public void recheck()
    {
        // The flag is read without the lock here. start() rechecks it under the lock, so a race at
        // worst calls start() twice, and the second call returns at once.
        if (!started)
        {
            start();
            return;
        }

        algorithm.submit(new HardwareEvent.InitRequested());
    }

    /** The cameras, for the main activity to show. */
    public MachineVision vision()
    {
        return vision;
    }

    /**
     * Starts the machine: crash recovery, video capture, the keep-alive, the serial boards and the
     * polling, and then the engine's own startup sequence. Subsequent calls return immediately.
     */
    public synchronized void start()
    {
        // This is synchronized with the flag set before any work, so concurrent or repeated calls
        // open the boards only once.
        if (started)
            return;

        started = true;

        RvmLogger.i("[MachineRuntime.start] starting the machine");
        crashRecovery.begin();
        vision.open(appContext);
        new Thread(keepAlive::reapply, "keep-alive").start();

        boards.open(() ->
        {
            // These run only once the boards are open, in the callback, so monitors and the bin
            // monitor never poll a closed serial link. InitRequested is last so that the engine's
            // startup sequence sees the monitors running.
            doorMonitor.start();
            eyeMonitor.start();
            sensorBridge.start();
            binFill.start();
            serviceDialogs.restoreScreen();
            algorithm.submit(new HardwareEvent.InitRequested());  // the engine drives the rest of the startup sequence
        });
    }

    /** Releases everything. */
    public void close()
    {
        // Unpaid transactions are closed first, so that their records are queued before the flush
        // below waits on the disk.
        transactions.closeUnpaid();
        // Wait, bounded, for the open transactions to reach the disk before anything is torn down.
        if (!openTransactions.flush(5_000L))
            RvmLogger.w("[MachineRuntime.close] open transactions not written within 5 s");
        commands.close();
        heartbeat.stop();
        audit.stop();
        files.stop();
        reporting.stop();
        vision.close();
        doorMonitor.stop();
        eyeMonitor.stop();
        sensorBridge.stop();
        if (algorithm.keepalive() != null) algorithm.keepalive().stop();
        // The boards close last, after every user of the serial link has stopped.
        boards.close();
    }

    /**
     * Relays a status wake-up to the heartbeat once it exists. The collector is built and
     * subscribed before the heartbeat, so a poke that arrives in that window is dropped rather
     * than failing on a missing target.
     */
    private static final class StatusHeartbeatHolder
    {
        // The collector must be ready before startup events, so accept a wake-up before the heartbeat exists.
        volatile StatusHeartbeat target;

        void poke()
        {
            StatusHeartbeat heartbeat = target;
            if (heartbeat != null)
                heartbeat.poke();
        }
    }
}
