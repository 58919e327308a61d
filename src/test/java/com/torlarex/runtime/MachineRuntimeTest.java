package com.torlarex.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.torlarex.hardware.init.L88HardwareInitAdapter;
import com.torlarex.hardware.motor.L88MotorCore;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.RejectReason;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.StoragePaths;
import standin.backend.OwnBackendStandIn;
import standin.serial.ControlBoardPeer;
import standin.serial.ModbusTcpPeer;

/**
 * The machine runtime as the Singapore app starts it (MachineProcess, MachineRuntime.create and
 * start) on the control and scanner boards and the PLC stand-ins, with the own cloud on 127.0.0.1:
 * the start sequence runs and the machine logs in, then a container that never reaches the second
 * photo eye is sent back on the belt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MachineRuntimeTest {

    private ControlBoardPeer board;
    private ControlBoardPeer scannerA;
    private ControlBoardPeer scannerB;
    private ModbusTcpPeer plc;
    private OwnBackendStandIn cloud;
    private MachineRuntime runtime;
    private final List<Event> events = new CopyOnWriteArrayList<>();

    @Before
    public void startMachine() throws Exception {
        board = new ControlBoardPeer("/dev/standin-board");
        scannerA = new ControlBoardPeer("/dev/standin-scanner-a");
        scannerB = new ControlBoardPeer("/dev/standin-scanner-b");
        plc = new ModbusTcpPeer(0);
        cloud = new OwnBackendStandIn();
        // The control board stand-in reports this id, which the machine logs in with.
        cloud.registerMachine("0405060708090A0B0C0D0E0F", "SG-0001",
                JsonParser.parseString("{\"version\":\"7\",\"timeZone\":\"Asia/Singapore\"}").getAsJsonObject());
        Application app = RuntimeEnvironment.getApplication();
        MachineProcess.install(app, "L88-SG");
        // The machine's settings: its serial ports, the PLC and the config backend on this machine.
        Files.write(L88HardwareInitAdapter.serialPortsFile().toPath(), (board.getPath() + "\n" + scannerA.getPath()
                + "\n" + scannerB.getPath() + "\n/dev/standin-meter\n").getBytes(StandardCharsets.UTF_8));
        File backend = new File(StoragePaths.appDir(), "backend");
        backend.mkdirs();
        Files.write(new File(backend, "config-backend.txt").toPath(), cloud.url().getBytes(StandardCharsets.UTF_8));
        L88MotorCore.setAddress("127.0.0.1", plc.getPort());
        // The RVM app's backend address, which tests of the RVM app in this JVM set; the Singapore
        // app never does, so its clients use the config backend.
        Constants.BASE_URL = "";
        MachineHosts.setBackendUrl("//settings.alpha.example/");
        MachineRuntime[] runtimes = new MachineRuntime[1];
        runtime = runtimes[0] = MachineRuntime.create(app, event -> runtimes[0].algorithm().submit(event),
                line -> System.out.println("[runtime] " + line), "3.0.0.test");
        runtime.algorithm().events().subscribe(events::add);
        runtime.start();
    }

    @After
    public void stopMachine() {
        runtime.close();
        board.stop();
        scannerA.stop();
        scannerB.stop();
        plc.stop();
        cloud.close();
    }

    private <T extends Event> T await(Class<T> type, Predicate<T> match, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (Event event : events) {
                if (type.isInstance(event) && match.test(type.cast(event))) {
                    return type.cast(event);
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    @Test
    public void startsAndSendsBackAContainerThatStops() {
        HardwareEvent.InitCompleted init = await(HardwareEvent.InitCompleted.class, e -> true, 120_000);
        assertNotNull("the start sequence ends", init);
        // The login step reports when the cloud has answered, also after the step's deadline.
        HardwareEvent.ParameterReported login = await(HardwareEvent.ParameterReported.class,
                e -> e.parameterId.equals("machineLogin"), 30_000);
        assertNotNull("the machine logs in", login);
        assertTrue("logged in and took the template: " + login, login.ok && login.value.contains("SG-0001"));
        int before = plc.writes().size();
        runtime.algorithm().submit(new InputEvent.DepositStarted());
        board.pushPhotoEyes(true, false, false, false, 1);
        board.pushPhotoEyes(false, false, false, false, 2);
        OutputEvent.ContainerRejected rejected = await(OutputEvent.ContainerRejected.class, e -> true, 20_000);
        assertNotNull("the container is sent back", rejected);
        // It entered at the first photo eye and never reached the second.
        assertEquals(RejectReason.SENSOR_TIMEOUT, rejected.reason);
        assertNotNull(await(OutputEvent.StateChanged.class, e -> e.toString().contains("WAIT_RETURN"), 1));
        // The PLC runs the belt in reverse (codes 11 to 55) to bring it back.
        assertTrue("the belt runs it back: " + plc.writes(), plc.writes().subList(before, plc.writes().size())
                .stream().anyMatch(w -> w.matches("register 502=([1-5])\\1")));
    }
}
