/*
 * Runs the whole machine runtime against local serial, Modbus and cloud peers. startMachine starts
 * the peers and registers the machine with the cloud. It then prepares network, camera and
 * settings files, and creates and starts the runtime with every algorithm event recorded in a
 * list. The tests poll that list through await, awaitState and awaitEye. Each of these waits is
 * tied to an earlier event, so the steps of a deposit are seen in order, while plcTakes checks the
 * PLC's logged writes. clockStepMillis controls how fast the main looper's clock runs during each
 * phase, and stopMachine closes the runtime before the peers.
 */
package com.torlarex.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.google.gson.JsonParser;
import com.torlarex.hardware.init.L88HardwareInitAdapter;
import com.torlarex.hardware.motor.L88MotorCore;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.Material;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.RejectReason;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.StoragePaths;
import caltevex.velrabex.base.entity.BarCodeInfo;
import caltevex.velrabex.base.utils.DataSourceOperator;
import standin.backend.OwnBackendStandIn;
import standin.serial.ControlBoardPeer;
import standin.serial.MetalDetectorPeer;
import standin.serial.ModbusTcpPeer;

/**
 * The machine runtime as the Singapore app starts it (MachineProcess, MachineRuntime.create and
 * start) on the stand-ins of the control, scanner and metal detector boards, the PLC and the AI
 * camera (filming a green bottle in the chamber), with the own cloud on 127.0.0.1 and the network
 * up: the start sequence runs, the machine logs in and becomes ready for a transaction. Then the
 * deposit: a bottle of the article list is scanned, passes the photo eyes, is weighed, sized and
 * classified, accepted and sorted to the plastic bin; a container that never reaches the second
 * photo eye is sent back on the belt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = RealSleepSystemClock.class)
public class MachineRuntimeTest {

    private ControlBoardPeer board;
    private ControlBoardPeer scannerA;
    private ControlBoardPeer scannerB;
    private MetalDetectorPeer meter;
    private ModbusTcpPeer plc;
    private OwnBackendStandIn cloud;
    private MachineRuntime runtime;
    /**
     * Every event the algorithm publishes, in order. A CopyOnWriteArrayList lets the polling loops
     * iterate it while events are being appended.
     */
    private final List<Event> events = new CopyOnWriteArrayList<>();
    /** How far the clock moves on for every 50 ms waited. */
    private long clockStepMillis = 250;

    @Rule
    public final TestName name = new TestName();

    @Before
    public void startMachine() throws Exception {
        board = new ControlBoardPeer("/dev/standin-board");
        scannerA = new ControlBoardPeer("/dev/standin-scanner-a");
        scannerB = new ControlBoardPeer("/dev/standin-scanner-b");
        board.startStatusReports(200);
        scannerA.startScannerReports(1_000);
        scannerB.startScannerReports(1_000);
        // This path must stay equal to the literal fourth line of the serial ports file written
        // below.
        meter = new MetalDetectorPeer("/dev/standin-meter", 50);
        plc = new ModbusTcpPeer(0);
        cloud = new OwnBackendStandIn();
        // The control board stand-in reports this id, which the machine logs in with.
        cloud.registerMachine("0405060708090A0B0C0D0E0F", "SG-0001",
                JsonParser.parseString("{\"version\":\"7\",\"timeZone\":\"Asia/Singapore\"}").getAsJsonObject());
        Application app = RuntimeEnvironment.getApplication();
        plugInTheNetwork(app);
        MachineVisionTest.installTheModel(app);
        // The camera films a green bottle in the chamber for the deposit, else the empty belt.
        plugInTheCamera(app, name.getMethodName().startsWith("aBottle")
                ? MachineVisionTest.belt(new java.awt.Color(40, 170, 60), 700, 450, 520, 160)
                : MachineVisionTest.belt(java.awt.Color.BLACK, 0, 0, 0, 0));
        MachineProcess.install(app, "L88-SG");
        // The machine's settings: its serial ports, the PLC and the config backend on this machine.
        Files.write(L88HardwareInitAdapter.serialPortsFile().toPath(), (board.getPath() + "\n" + scannerA.getPath()
                + "\n" + scannerB.getPath() + "\n/dev/standin-meter\n").getBytes(StandardCharsets.UTF_8));
        File backend = new File(StoragePaths.appDir(), "backend");
        backend.mkdirs();
        Files.write(new File(backend, "config-backend.txt").toPath(), cloud.url().getBytes(StandardCharsets.UTF_8));
        // Points the motor core at the port the PLC peer listens on, read back through getPort.
        L88MotorCore.setAddress("127.0.0.1", plc.getPort());
        // The RVM app's backend address, which tests of the RVM app in this JVM set; the Singapore
        // app never does, so its clients use the config backend.
        Constants.BASE_URL = "";
        MachineHosts.setBackendUrl("//settings.alpha.example/");
        MachineRuntime[] runtimes = new MachineRuntime[1];
        // create needs its event sink before the runtime exists, so the lambda reads the runtime
        // through a one-slot array filled as soon as create returns. Events given to the sink go
        // back into the runtime's own algorithm.
        runtime = runtimes[0] = MachineRuntime.create(app, event -> runtimes[0].algorithm().submit(event),
                line -> System.out.println("[runtime] " + line), "3.0.0.test");
        // Subscribing before start means no event of the start sequence is missed.
        runtime.algorithm().events().subscribe(events::add);
        runtime.start();
    }

    @After
    public void stopMachine() {
        // The runtime is closed first, while its boards, PLC and cloud still answer, then each
        // peer is stopped.
        runtime.close();
        board.stop();
        scannerA.stop();
        scannerB.stop();
        meter.stop();
        plc.stop();
        cloud.close();
    }

    /** The host's part: an ethernet link with internet. */
    static void plugInTheNetwork(Application app) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are attached to whatever network is active, so a check on it sees
        // ethernet with internet.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** The host's part: the AI camera on the USB bus, filming the picture given. */
    static void plugInTheCamera(Application app, java.awt.image.BufferedImage picture) throws Exception {
        // UsbDevice's constructor is hidden, so it is called through reflection with its full
        // parameter list. The device carries the video interface class and its serial reader
        // answers "CAMERA".
        UsbDevice camera = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 0x0C45), ClassParameter.from(int.class, 0x6366),
                ClassParameter.from(int.class, UsbConstants.USB_CLASS_VIDEO), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "UVC"), ClassParameter.from(String.class, null),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "CAMERA"; }
                }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        // The true flag registers the device with permission already granted to the app.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera, true);
        // The picture is saved as a JPEG in the app's cache and its path published as a JVM system
        // property. A later call overwrites both the file and the property.
        File belt = new File(app.getCacheDir(), "belt.jpg");
        javax.imageio.ImageIO.write(picture, "jpg", belt);
        System.setProperty("standin.uvc.image", belt.getPath());
    }

    /**
     * Lets the machine run until the event comes: during the start the clock moves on 250 ms for
     * every 50 ms waited, so the start sequence's deadlines and rechecks pass in a few seconds.
     */
    private <T extends Event> T await(Class<T> type, Predicate<T> match, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Events are checked before the deadline, so even a 1 ms wait makes one full pass over
            // what has already arrived. On timeout the method returns null and the callers assert.
            for (Event event : events) {
                if (type.isInstance(event) && match.test(type.cast(event))) {
                    return type.cast(event);
                }
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            // Each round advances the main looper by clockStepMillis and then sleeps 50 ms. At
            // 250, a 120 000 ms wait is 2 400 rounds, letting the looper's clock cover up to 600
            // s.
            ShadowLooper.idleMainLooper(clockStepMillis, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the machine run until its deposit reaches the state, after the event given (or any). */
    private OutputEvent.StateChanged awaitState(String state, Event after) {
        // Only a change recorded after the given event counts, so an earlier change into the same
        // state is ignored. A null after gives index -1 when no null was recorded, so any match
        // counts.
        OutputEvent.StateChanged changed = await(OutputEvent.StateChanged.class,
                e -> e.to.equals(state) && events.indexOf(e) > events.indexOf(after), 30_000);
        assertNotNull("the deposit reaches " + state, changed);
        return changed;
    }

    /** Waits until the machine has taken in a board report of this one eye covered, after the event given. */
    private InputEvent.PhotoEyesChanged awaitEye(int eye, Event after) {
        // Exactly the one eye must be covered. For eye 3, the report must have eye3 true and eyes
        // 1, 2 and 4 false.
        InputEvent.PhotoEyesChanged seen = await(InputEvent.PhotoEyesChanged.class, e -> e.eye1 == (eye == 1)
                && e.eye2 == (eye == 2) && e.eye3 == (eye == 3) && e.eye4 == (eye == 4)
                && events.indexOf(e) > events.indexOf(after), 30_000);
        assertNotNull("the machine sees eye " + eye, seen);
        return seen;
    }

    /** Whether the PLC takes a write that matches, after the first ones given (the writes are sent on a worker). */
    private boolean plcTakes(int before, String write) throws InterruptedException {
        // 200 rounds of 50 ms give a write about 10 s to show up, and only writes from index
        // before onward count. String.matches needs the whole write to match, so "register
        // 502=[1-5]" takes "register 502=3" but not "register 502=33".
        for (int i = 0; i < 200; i++) {
            List<String> writes = plc.writes();
            if (writes.subList(before, writes.size()).stream().anyMatch(w -> w.matches(write))) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private void awaitReady() {
        // A ready report alone does not count; it must list the startupCheck item, so readiness is
        // only taken once the startup check is part of it.
        assertNotNull("ready for a transaction once the startup check has passed", await(HardwareEvent.ReadinessChanged.class,
                e -> e.ready && e.items.stream().anyMatch(item -> item.id.equals("startupCheck")), 120_000));
    }

    @Test
    public void aBottleOfTheArticleListIsAcceptedAndSorted() throws Exception {
        awaitReady();
        // The machine's article list holds the bottle.
        BarCodeInfo article = new BarCodeInfo();
        article.setBarcode("4006381333931");
        article.setName("Water 500 ml");
        article.setMaterial("P");
        article.setWeightMin(10);
        article.setWeightMax(60);
        article.setDepositFee(0.1);
        // The 30 g pushed below falls inside the 10 to 60 window, and the accepted event is
        // expected to report material P as PLASTIC.
        DataSourceOperator.getInstance().insertBarCodeInfoToDb(article);
        // The deposit runs at the pace of the devices: each frame comes once the machine has
        // reported the state it waits in, the clock moving on 50 ms for every 50 ms waited.
        clockStepMillis = 50;
        // Writes logged during the start sequence are skipped by plcTakes.
        int before = plc.writes().size();
        runtime.algorithm().submit(new InputEvent.DepositStarted());
        // The camera sees the bottle in the chamber: the machine waits a grace time for its label.
        Event inside = awaitState("WAIT_BARCODE_RESOLVED", null);
        // The clock stands while the scanner's frame travels, so the label comes within the grace.
        clockStepMillis = 0;
        scannerA.pushBarcode(1, "4006381333931");
        // Waiting only for the scan event, with the clock standing, keeps the grace time from
        // running out before the label is taken in.
        assertNotNull(await(InputEvent.BarcodeScanned.class, e -> true, 30_000));
        clockStepMillis = 50;
        // Awaited after inside, so the earlier WAIT_BARCODE_RESOLVED change cannot satisfy it.
        Event seen = awaitState("WAIT_WEIGHT", inside);
        // The bottle passes the photo eyes and lies on the scale at eye 4.
        for (int eye = 1; eye <= 4; eye++) {
            // Each awaitEye starts after the event seen for the previous eye, so the four reports
            // are confirmed one by one and in order.
            board.pushPhotoEyes(eye == 1, eye == 2, eye == 3, eye == 4, eye);
            seen = awaitEye(eye, seen);
        }
        // 30 g, asserted back below as the accepted weightGrams.
        board.pushWeight(1, 30);
        // Weighed and classified, the flap settled: the belt pushes the bottle out, which the
        // board still reports at eye 4, until it has passed the door.
        Event pushing = await(InputEvent.TimerFired.class, e -> e.token.equals("doorSettle"), 30_000);
        assertNotNull("the flap opened for it", pushing);
        awaitEye(4, pushing);
        board.pushPhotoEyes(false, false, false, false, 5);

        OutputEvent.ContainerAccepted accepted = await(OutputEvent.ContainerAccepted.class, e -> true, 30_000);
        assertNotNull("the bottle is accepted", accepted);
        assertEquals("4006381333931", accepted.barcode);
        assertEquals(30, accepted.weightGrams);
        assertEquals(Material.PLASTIC, accepted.material);
        assertNotNull("ready for the next container", await(OutputEvent.ReadyForNextContainer.class,
                e -> events.indexOf(e) > events.indexOf(accepted), 30_000));
        // The PLC sorted it to the plastic bin (1) and the belt carried it there.
        assertTrue("sorted and carried: " + plc.writes(), plcTakes(before, "register 506=1")
                && plcTakes(before, "register 502=[1-5]"));
        // A 1 ms wait still makes one pass, so the tally of one bottle must already be recorded by
        // now.
        assertNotNull("one bottle counted", await(OutputEvent.TallyChanged.class, e -> e.bottles == 1, 1));
    }

    @Test
    public void startsAndSendsBackAContainerThatStops() throws Exception {
        // Up to 120 s of waiting, with the clock moving on 250 ms for every 50 ms.
        HardwareEvent.InitCompleted init = await(HardwareEvent.InitCompleted.class, e -> true, 120_000);
        assertNotNull("the start sequence ends", init);
        // The login step reports when the cloud has answered, also after the step's deadline.
        HardwareEvent.ParameterReported login = await(HardwareEvent.ParameterReported.class,
                e -> e.parameterId.equals("machineLogin"), 30_000);
        assertNotNull("the machine logs in", login);
        // The value must contain "SG-0001", the machine number registered with the cloud in
        // startMachine.
        assertTrue("logged in and took the template: " + login, login.ok && login.value.contains("SG-0001"));
        // Doors closed, bins not full, every board, the PLC and the camera answering: ready, and the screen welcomes.
        awaitReady();
        assertEquals(OutputEvent.DisplayStatusChanged.Status.WELCOME, runtime.displayStatus().status);
        int before = plc.writes().size();
        runtime.algorithm().submit(new InputEvent.DepositStarted());
        // Eye 1 covered, then all clear, and eye 2 never reported: the container entered and
        // stopped.
        board.pushPhotoEyes(true, false, false, false, 1);
        board.pushPhotoEyes(false, false, false, false, 2);
        OutputEvent.ContainerRejected rejected = await(OutputEvent.ContainerRejected.class, e -> true, 20_000);
        assertNotNull("the container is sent back", rejected);
        // It entered at the first photo eye and never reached the second.
        assertEquals(RejectReason.SENSOR_TIMEOUT, rejected.reason);
        // Matches on toString, so any state change whose text mentions WAIT_RETURN counts.
        assertNotNull(await(OutputEvent.StateChanged.class, e -> e.toString().contains("WAIT_RETURN"), 10_000));
        // The PLC runs the belt in reverse (codes 11 to 55) to bring it back.
        assertTrue("the belt runs it back: " + plc.writes(), plcTakes(before, "register 502=([1-5])\\1"));
    }
}
