/*
 * Checks an app update from command to result. An UPDATE-APP event on the system server's SSE
 * stream goes through the command hub to UpdateJobs.onCommand. The job downloads the published
 * bytes through the primary backend's software source and checks them against the SHA-256 in the
 * command. It then hands the file to the Machine environment, which records the new version and
 * queues the file for the test. After a kick, the job closes with a result that names INSTALLED,
 * the version and the system source. All asynchronous steps run on one scheduled executor, and the
 * test waits on queues and polls.
 */
package com.torlarex.backend.runtime.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.BackendRegistry;
import com.torlarex.backend.api.BackendRoute;
import com.torlarex.backend.api.MachineCommand;
import com.torlarex.backend.api.MachineConfig;
import com.torlarex.backend.api.MachineIdentity;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.api.RouteFlagSelector;
import com.torlarex.backend.runtime.CommandHub;
import com.torlarex.domain.constants.BackendRuntime;
import com.torlarex.thirdparty.system.EuBackendProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import standin.singapore.SystemServerStandIn;

/**
 * An app update commanded over the system server's stream: the command hub hands UPDATE-APP to the
 * update jobs, which download the APK from the URL the command names through the sending backend's
 * software source (as AppUpdates fetches), verify its SHA-256, install it on the idle machine and
 * close the job as INSTALLED once the new version runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUpdateOverSseTest {

    /**
     * The package name is shared by the installed version, the package bytes and the command. A
     * mismatch between them is what the job's checks would see.
     */
    private static final String PACKAGE = "com.caltevex.velrabex";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SystemServerStandIn server;
    private CommandHub hub;
    private ScheduledExecutorService executor;

    @Before
    public void start() throws Exception {
        server = new SystemServerStandIn();
        // Static and process-wide, so it stays pointed at this server after the test.
        BackendRuntime.BASE_URL = server.url();
        // A single thread runs the update job's steps one after another. shutdownNow in stop stops
        // any step still pending.
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    @After
    public void stop() {
        if (hub != null) {
            hub.close();
        }
        executor.shutdownNow();
        server.close();
    }

    @Test
    public void updateAppIsDownloadedVerifiedAndInstalled() throws Exception {
        MachineSession session = new MachineSession(server.url(), "device-token", "SG-0001", "7",
                new MachineIdentity("0405060708090A0B0C0D0E0F", "3.0.0", "1.0"));
        MachineConfig config = MachineConfig.builder().route(new BackendRoute(server.url(), true, false)).build();
        ActiveBackends backends = new BackendRegistry().register(new EuBackendProvider())
                .resolve(new RouteFlagSelector().plan(config), session, config, line -> { });

        // The package is plain text of the form name, versionCode and versionName separated by
        // spaces. Machine.inspect splits it into PACKAGE, 301 and 3.0.1.
        byte[] apk = (PACKAGE + " 301 3.0.1").getBytes(StandardCharsets.UTF_8);
        // The returned URL is put in the command as message1, and the job downloads from it.
        String url = server.publish("rvm-3.0.1.apk", apk);
        BlockingQueue<File> installs = new LinkedBlockingQueue<>();
        Machine machine = new Machine(installs);
        // The arguments in order: job state directory, package directory, a downloader that
        // resumes each part through the primary backend's software source, the machine, result
        // storage in command-results.json, an empty callback, wall-clock time, monotonic
        // milliseconds from nanoTime, the executor and the log.
        UpdateJobs jobs = new UpdateJobs(folder.newFolder("update"), folder.newFolder("apk"),
                (backendKey, artifact, part, progress) -> backends.primary.software()
                        .resume(session, artifact, part, progress),
                machine, new CommandResults(new File(folder.getRoot(), "command-results.json"), System::currentTimeMillis,
                        () -> System.nanoTime() / 1_000_000L, System.out::println),
                () -> { }, System::currentTimeMillis, () -> System.nanoTime() / 1_000_000L, executor,
                System.out::println);
        hub = new CommandHub(() -> session, System.out::println);
        hub.on(MachineCommand.Kind.UPDATE_APP, jobs::onCommand);
        hub.connect(backends);

        // The hash is taken over a temporary file with the same bytes as the published package, so
        // it matches the download. The size is the byte length sent as a string, here the length
        // of the text above.
        server.send("SG-0001", "COMMAND", "{\"command\":\"UPDATE-APP\",\"message1\":\"" + url + "\","
                + "\"update\":{\"sha256\":\"" + UpdateJobs.sha256(write(apk)) + "\",\"packageName\":\""
                + PACKAGE + "\",\"versionName\":\"3.0.1\",\"versionCode\":\"301\",\"size\":\"" + apk.length + "\"}}");
        // Machine.install queues the file only after it has updated the running version, so the
        // package is already in place when this poll returns.
        File installed = installs.poll(30, TimeUnit.SECONDS);
        assertNotNull("the downloaded package is handed to the installer", installed);
        // The installer has run: the next step sees the new version and closes the job.
        jobs.kick();
        // Polls every 100 ms, for up to 30 s, until the kicked step has recorded a result.
        for (int i = 0; i < 300 && jobs.snapshot().lastResult == null; i++) {
            Thread.sleep(100);
        }
        String result = jobs.snapshot().lastResult;
        assertNotNull(result);
        // The assert message is the result itself, so a failure shows what the job reported
        // instead.
        assertTrue(result, result.startsWith(UpdateJobs.INSTALLED + " 3.0.1 (301) from " + RouteFlagSelector.SYSTEM));
        assertEquals(3, machine.installedVersion() / 100);
    }

    /**
     * Writes the bytes into a newly named file under the temporary folder and returns it.
     */
    private File write(byte[] content) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        return file;
    }

    /** The machine side: runs 3.0.0, reads a package's name and version, installs by taking them. */
    private static final class Machine implements UpdateJobs.Environment {
        /**
         * The queue the test waits on for installed files.
         */
        private final BlockingQueue<File> installs;
        /**
         * Written by install on the executor thread and read by the test thread. volatile makes
         * the new version visible across the two.
         */
        private volatile UpdateJobs.ApkInfo running =
                new UpdateJobs.ApkInfo(PACKAGE, 300, "3.0.0", Collections.singleton("release-key"));

        Machine(BlockingQueue<File> installs) {
            this.installs = installs;
        }

        long installedVersion() {
            return running.versionCode;
        }

        @Override public UpdateJobs.ApkInfo installed() {
            return running;
        }

        @Override public UpdateJobs.ApkInfo inspect(File apk) {
            try {
                // A file with fewer than three fields, or a non-numeric second field, throws. The
                // catch turns that into null. The signing set is the same as the running one's.
                String[] fields = new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).split(" ");
                return new UpdateJobs.ApkInfo(fields[0], Long.parseLong(fields[1]), fields[2],
                        Collections.singleton("release-key"));
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Always idle, so the job never has to wait for the machine before it installs.
         */
        @Override public boolean idle() {
            return true;
        }

        @Override public long usableSpace(File dir) {
            return dir.getUsableSpace();
        }

        @Override public boolean install(File apk) {
            // The package is inspected and becomes the running version before the file is queued
            // for the test.
            running = inspect(apk);
            installs.add(apk);
            return true;
        }

        @Override public File archiveDir() {
            return null;
        }
    }
}
