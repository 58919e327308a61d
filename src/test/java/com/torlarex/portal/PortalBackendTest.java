package com.torlarex.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.torlarex.backend.api.ActiveBackends;
import com.torlarex.backend.api.BackendPlan;
import com.torlarex.backend.api.BackendRegistry;
import com.torlarex.backend.api.DmCodeCheck;
import com.torlarex.backend.api.MachineConfig;
import com.torlarex.backend.api.MachineCommand;
import com.torlarex.backend.api.MachineIdentity;
import com.torlarex.backend.api.MachineSession;
import com.torlarex.backend.runtime.CommandHub;
import com.torlarex.backend.runtime.update.CommandResults;
import com.torlarex.backend.runtime.update.UpdateJobs;
import com.torlarex.portal.dm.CommitQueue;
import com.torlarex.portal.dm.DmClient;
import com.torlarex.portal.dm.DmDecider;
import com.torlarex.portal.dm.offline.DmOfflineStore;
import com.torlarex.portal.dm.offline.OfflineManifest;
import com.torlarex.portal.dm.offline.Sql;
import com.torlarex.portal.identity.IdentityRecord;
import com.torlarex.portal.identity.IdentityStore;
import com.torlarex.portal.identity.MachineSigner;
import com.torlarex.portal.identity.OkHttpTransport;
import com.torlarex.portal.identity.ServerClock;
import com.torlarex.portal.identity.SignedEnrolment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import standin.backend.AmqpBrokerStandIn;
import standin.singapore.AndroidKeyStoreStandIn;
import standin.singapore.PortalStandIn;

/**
 * The portal backend for an enrolled machine. DM codes: a scanned code is reserved at the portal and
 * its commit delivered; with the portal's reserve overloaded, a code is decided from the offline base
 * filter the machine fetched, and the offline acceptance is uploaded as a redemption (or, when the
 * offline store cannot keep it, committed like a reserved code). Updates: the
 * portal backend, started as the program starts it, enrols, links to the broker the portal names and
 * consumes the machine's queue; an UPDATE-APP published there reaches the command hub, is acked, and
 * becomes an update job whose every state is reported to the portal's result endpoint of that command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PortalBackendTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PortalStandIn portal = new PortalStandIn();
    private final ScheduledExecutorService enrolmentSteps = Executors.newSingleThreadScheduledExecutor();

    public PortalBackendTest() throws Exception {
    }

    private AmqpBrokerStandIn broker;
    private CommandHub hub;

    @After
    public void stop() {
        if (hub != null) {
            hub.close();
        }
        if (broker != null) {
            broker.close();
        }
        enrolmentSteps.shutdownNow();
        portal.close();
    }

    @Test
    public void reservedCodeIsCommittedAndAnOfflineDecisionUploaded() throws Exception {
        portal.addProduct(JsonParser.parseString("{\"productId\":\"P-500\",\"productName\":\"Water 0.5 l\","
                + "\"materialCode\":\"PET\",\"weightMin\":15,\"weightMax\":30,\"depositValue\":0.10,"
                + "\"accepted\":true}").getAsJsonObject());
        portal.addCode("DM-ONLINE-1", "P-500");
        portal.addCode("DM-OFFLINE-2", "P-500");
        SignedEnrolment identity = enrolled();
        PortalDm dm = new PortalDm(folder.newFolder("portal"), identity,
                new ServerClock(System::currentTimeMillis, () -> System.nanoTime() / 1_000_000L),
                () -> true, () -> "SG-0001", () -> "3.0.0",
                // The broker link (AMQP) is the sign of being online; here the link counts as up.
                () -> true, System.out::println);
        DmCodeCheck codes = dm.codes();

        DmCodeCheck.Verdict online = codes.decide("DM-ONLINE-1");
        // The reserve has a 1.5 s deadline: on a busy machine a first call may miss it, and the
        // code is turned down (no offline store yet); it is scanned again, as a customer would.
        for (int i = 0; i < 5 && !online.accepted(); i++) {
            online = codes.decide("DM-ONLINE-1");
        }
        assertTrue(online.toString(), online.accepted());
        assertFalse(online.offline);
        assertEquals("P-500", online.product.productId);
        codes.accepted("DM-ONLINE-1", "ORDER-1", "1");
        // Committed before the start, so the start's first delivery round carries it (the queue is
        // looked at once a minute otherwise).
        dm.start();
        await(() -> "commit ORDER-1".equals(portal.redeemed("DM-ONLINE-1")), "the commit is delivered");
        assertEquals("REJECTED UNKNOWN_CODE", codes.decide("DM-UNKNOWN").toString());

        portal.reserveDown(true);
        DmCodeCheck.Verdict offline = null;
        for (int i = 0; i < 100 && (offline == null || !offline.accepted()); i++) {
            // Until the base filter is in, the offline store is not ready.
            Thread.sleep(100);
            offline = codes.decide("DM-OFFLINE-2");
        }
        assertTrue(String.valueOf(offline), offline.accepted() && offline.offline);
        assertEquals("P-500", offline.product.productId);
        codes.accepted("DM-OFFLINE-2", "ORDER-2", "1");
        await(() -> "offline ORDER-2".equals(portal.redeemed("DM-OFFLINE-2")), "the offline acceptance is uploaded");
    }

    @Test
    public void offlineAcceptanceTheStoreCannotKeepIsCommittedInstead() throws Exception {
        File dir = folder.newFolder("dm");
        Sql sql = new Sql(new File(dir, "dm-offline.db"));
        DmOfflineStore store = new DmOfflineStore(sql, new File(dir, "dm-base"), () -> "SG-0001",
                System.out::println);
        store.setManifest(OfflineManifest.of(JsonParser.parseString(
                "{\"products\":[{\"productId\":\"P-500\",\"accepted\":true}]}").getAsJsonObject()));
        long now = System.currentTimeMillis();
        store.apply(DmOfflineStore.Kind.BLOCK, 0, 1, new JsonArray(), null, false, now);
        // The add set names the code by its fingerprint, the first four bytes of its SHA-256.
        String fp = String.format("%08x", java.nio.ByteBuffer.wrap(java.security.MessageDigest
                .getInstance("SHA-256").digest("DM-3".getBytes(StandardCharsets.UTF_8))).getInt());
        store.apply(DmOfflineStore.Kind.ADD, 0, 1, JsonParser.parseString("[{\"seq\":1,\"type\":\"ADD\","
                + "\"targetId\":1,\"fp\":\"" + fp + "\",\"productId\":\"P-500\"}]").getAsJsonArray(), null, true, now);
        // From here on the store's database refuses every acceptance, as a full disk would.
        sql.exec("CREATE TRIGGER refuse BEFORE INSERT ON used_here BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        CommitQueue queue = new CommitQueue(new File(dir, "dm-commits.json"), System::currentTimeMillis,
                System::currentTimeMillis, () -> "now", System.out::println);
        DmClient unreachable = new DmClient(() -> { throw new IllegalStateException("no link"); },
                enrolmentSteps, () -> "now", System::currentTimeMillis, System::currentTimeMillis,
                null, System.out::println);
        DmDecider decider = new DmDecider(null, () -> true, unreachable, queue, () -> "deposit-3",
                DmDecider.DEADLINE_MILLIS, () -> store, System::currentTimeMillis, null, System.out::println);

        assertTrue(decider.decide("DM-3").offline);
        decider.accepted("DM-3", "ORDER-3", "1");
        assertEquals("the taken container waits for delivery", 1, queue.stats().pending);
    }

    @Test
    public void updateFromTheBrokerIsReportedToThePortal() throws Exception {
        MachineSession session = new MachineSession(portal.url(), "device-token", "SG-0001", "7",
                new MachineIdentity("0405060708090A0B0C0D0E0F", "3.0.0", "1.0"));
        byte[] apk = "com.caltevex.velrabex 301 3.0.1".getBytes(StandardCharsets.UTF_8);
        String url = portal.publish("rvm-3.0.1.apk", apk);
        StringBuilder sha256 = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(apk)) {
            sha256.append(String.format("%02x", b));
        }
        // The device's keystore and board id; the portal approves the machine with its broker.
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0405060708090a0b");
        broker = new AmqpBrokerStandIn(password -> password.equals(portal.issuedTo("machine-SG-0001")));
        portal.broker("127.0.0.1", broker.port());

        // Built and started as MachineRuntime and its backend steps do, pointed at the portal
        // through the custom device API URL.
        PortalBackendProvider provider = new PortalBackendProvider(app, () -> true, () -> "board-7",
                System.out::println);
        provider.settings().setCustomUrl(portal.url());
        ActiveBackends backends = new BackendRegistry().register(provider).resolve(
                new BackendPlan(PortalBackendProvider.KEY, Collections.emptyList(), "portal"), session,
                MachineConfig.builder().build(), System.out::println);
        await(() -> provider.identity().state() == SignedEnrolment.State.PENDING, "the enrolment request is filed");
        portal.approve("SG-0001");
        provider.settingsChanged();
        await(() -> provider.identity().approved(), "the machine is approved");

        // Wired as AppUpdates wires the update jobs to the sending backend.
        CommandResults results = new CommandResults(new File(folder.getRoot(), "command-results.json"),
                System::currentTimeMillis, () -> System.nanoTime() / 1_000_000L, System.out::println);
        CommandResults.Courier courier = (backendKey, id, result) ->
                backends.primary.commandResults().report(session, id, result);
        Machine machine = new Machine();
        UpdateJobs jobs = new UpdateJobs(folder.newFolder("update"), folder.newFolder("apk"),
                (backendKey, artifact, part, progress) -> backends.primary.software()
                        .resume(session, artifact, part, progress),
                machine, results, () -> results.flush(courier), System::currentTimeMillis,
                () -> System.nanoTime() / 1_000_000L, enrolmentSteps, System.out::println);
        hub = new CommandHub(() -> session, System.out::println);
        hub.on(MachineCommand.Kind.UPDATE_APP, jobs::onCommand);
        hub.connect(backends);

        String commandId = UUID.randomUUID().toString();
        String command = "{\"event\":\"COMMAND\",\"commandId\":\"" + commandId + "\",\"serialNumber\":\"SG-0001\","
                + "\"payload\":{\"command\":\"UPDATE-APP\",\"message1\":\"" + url + "\",\"update\":{\"sha256\":\""
                + sha256 + "\",\"packageName\":\"com.caltevex.velrabex\",\"versionName\":\"3.0.1\","
                + "\"versionCode\":\"301\",\"size\":\"" + apk.length + "\"}}}";
        broker.publish("machine.SG-0001", "COMMAND", command);
        await(() -> broker.acked().contains(command), "the command is acked");
        await(() -> machine.running.versionCode == 301, "the package is installed");
        // The installer has run: the next step closes the job, and the results courier (AppUpdates'
        // pump) delivers what is queued.
        jobs.kick();
        await(() -> jobs.snapshot().lastResult != null, "the job is closed");
        results.flush(courier);
        assertEquals(Arrays.asList("RECEIVED", "DOWNLOADING", "DOWNLOADED", "INSTALLING", "INSTALLED"),
                portal.commandStates(commandId));
    }

    private SignedEnrolment enrolled() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        MachineSigner signer = new MachineSigner() {
            @Override public ECPublicKey publicKey() {
                return (ECPublicKey) pair.getPublic();
            }

            @Override public byte[] signDer(byte[] data) throws java.security.GeneralSecurityException {
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initSign(pair.getPrivate());
                signature.update(data);
                return signature.sign();
            }
        };
        IdentityRecord[] stored = new IdentityRecord[1];
        SignedEnrolment enrolment = new SignedEnrolment(
                new SignedEnrolment.Settings() {
                    @Override public boolean enabled() { return true; }
                    @Override public String enrolmentBaseUrl() { return portal.url(); }
                },
                new SignedEnrolment.KeyAccess() {
                    @Override public MachineSigner load() { return signer; }
                    @Override public MachineSigner create() { return signer; }
                },
                new IdentityStore() {
                    @Override public IdentityRecord load() { return stored[0]; }
                    @Override public void save(IdentityRecord identity) { stored[0] = identity; }
                    @Override public void clear() { stored[0] = null; }
                },
                new OkHttpTransport(), new ServerClock(System::currentTimeMillis, () -> System.nanoTime() / 1_000_000L),
                () -> "SG-0001", () -> "board-7", () -> "0405060708090A0B0C0D0E0F", () -> "3.0.0",
                System::currentTimeMillis, () -> System.nanoTime() / 1_000_000L, () -> UUID.randomUUID().toString(),
                enrolmentSteps, System.out::println);
        enrolment.kick();
        await(() -> enrolment.state() == SignedEnrolment.State.PENDING, "the enrolment request is filed");
        portal.approve("SG-0001");
        enrolment.kick();
        await(() -> enrolment.state() == SignedEnrolment.State.APPROVED, "the machine is approved");
        // The access token is at hand before the first reserve, which has a 1.5 s deadline.
        enrolment.token();
        return enrolment;
    }

    /** The machine side: runs 3.0.0, reads a package's name and version from its text, installs it. */
    private static final class Machine implements UpdateJobs.Environment {
        volatile UpdateJobs.ApkInfo running = new UpdateJobs.ApkInfo("com.caltevex.velrabex", 300, "3.0.0",
                Collections.singleton("release-key"));

        @Override public UpdateJobs.ApkInfo installed() {
            return running;
        }

        @Override public UpdateJobs.ApkInfo inspect(File apk) {
            try {
                String[] fields = new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).split(" ");
                return new UpdateJobs.ApkInfo(fields[0], Long.parseLong(fields[1]), fields[2],
                        Collections.singleton("release-key"));
            } catch (Exception e) {
                return null;
            }
        }

        @Override public boolean idle() {
            return true;
        }

        @Override public long usableSpace(File dir) {
            return dir.getUsableSpace();
        }

        @Override public boolean install(File apk) {
            running = inspect(apk);
            return true;
        }

        @Override public File archiveDir() {
            return null;
        }
    }

    private static void await(java.util.function.BooleanSupplier condition, String what) throws InterruptedException {
        // The offline uploads go out on the sync ticker (first tick five seconds after the start).
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
