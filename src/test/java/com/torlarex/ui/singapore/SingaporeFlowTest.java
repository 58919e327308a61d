package com.torlarex.ui.singapore;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.View;

import com.torlarex.hardware.motor.L88MotorCore;
import com.torlarex.runtime.MachineRuntime;
import com.torlarex.ui.singapore.app.SingaporeApp;
import com.torlarex.velrabex.events.OutputEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import caltevex.velrabex.base.common.Constants;
import standin.backend.OwnBackendStandIn;
import standin.serial.ModbusTcpPeer;

/**
 * The customer flow on the Singapore frame as the runtime reports the machine's status: the
 * resting page follows it (fault page while out of order, welcome page in service), and START is
 * refused while the machine is not ready for a transaction.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SingaporeApp.class)
public class SingaporeFlowTest {

    private static ModbusTcpPeer plc;
    private static OwnBackendStandIn cloud;

    @BeforeClass
    public static void hostMachine() throws Exception {
        plc = new ModbusTcpPeer(0);
        cloud = new OwnBackendStandIn();
        File machine = new File(Environment.getExternalStorageDirectory(), "RVM");
        File backend = new File(machine, "backend");
        backend.mkdirs();
        // No boards on this machine: the serial ports name lines no device answers.
        Files.write(new File(machine, "serial-ports.txt").toPath(),
                "/dev/standin-absent-0\n/dev/standin-absent-1\n/dev/standin-absent-2\n/dev/standin-absent-3\n"
                        .getBytes(StandardCharsets.UTF_8));
        Files.write(new File(backend, "config-backend.txt").toPath(), cloud.url().getBytes(StandardCharsets.UTF_8));
        L88MotorCore.setAddress("127.0.0.1", plc.getPort());
        Constants.BASE_URL = "";
        // A process holds one flow, bound to its runtime; a flow left by an earlier test in this JVM goes.
        java.lang.reflect.Field flow = SingaporeFlow.class.getDeclaredField("instance");
        flow.setAccessible(true);
        flow.set(null, null);
    }

    @AfterClass
    public static void unplug() {
        MachineRuntime.current().close();
        plc.stop();
        cloud.close();
    }

    private static void report(OutputEvent.DisplayStatusChanged.Status status) {
        MachineRuntime.current().algorithm().events().post(new OutputEvent.DisplayStatusChanged(status, null, null,
                Collections.emptyList(), 0, 0, null));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void restingPageFollowsTheMachineAndStartWaitsForReadiness() {
        SingaporeWelcomeActivity activity = Robolectric.buildActivity(SingaporeWelcomeActivity.class).setup().get();
        SingaporeFlow flow = SingaporeFlow.peek();

        report(OutputEvent.DisplayStatusChanged.Status.OUT_OF_ORDER);
        assertEquals(SingaporeFlow.Screen.FAULT, flow.screen());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screenReject).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.screenWelcome).getVisibility());

        report(OutputEvent.DisplayStatusChanged.Status.WELCOME);
        assertEquals(SingaporeFlow.Screen.WELCOME, flow.screen());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screenWelcome).getVisibility());

        // The boards are not here, so the machine is not ready for a transaction: START is refused.
        activity.findViewById(R.id.llVisitorLogin).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SingaporeFlow.Screen.WELCOME, flow.screen());
    }
}
