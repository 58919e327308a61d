package com.torlarex.ui.singapore;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.torlarex.runtime.MachineRuntime;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.ui.singapore.app.HostSystemClock;
import com.torlarex.ui.singapore.app.SingaporeApp;
import com.torlarex.hardware.motor.L88MotorCore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import caltevex.velrabex.base.common.Constants;
import standin.backend.OwnBackendStandIn;
import standin.serial.ControlBoardPeer;
import standin.serial.ModbusTcpPeer;

/**
 * Starts the Singapore app the way the device does: Robolectric creates {@link SingaporeApp} (the
 * machine process and runtime) and the launcher {@link SingaporeWelcomeActivity}; the machine's
 * boards, PLC and own cloud are stand-ins on this machine, named in its settings before the start.
 * Prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SingaporeApp.class, shadows = HostSystemClock.class)
public class SingaporeAppStart {

    private static ControlBoardPeer board;
    private static ControlBoardPeer scannerA;
    private static ControlBoardPeer scannerB;
    private static ControlBoardPeer meter;
    private static ModbusTcpPeer plc;
    private static OwnBackendStandIn cloud;

    /** The host's part, before the app starts: the devices and servers, and the settings that name them. */
    @BeforeClass
    public static void hostMachine() throws Exception {
        board = new ControlBoardPeer("/dev/standin-board");
        scannerA = new ControlBoardPeer("/dev/standin-scanner-a");
        scannerB = new ControlBoardPeer("/dev/standin-scanner-b");
        meter = new ControlBoardPeer("/dev/standin-meter");
        plc = new ModbusTcpPeer(0);
        cloud = new OwnBackendStandIn();
        // The control board stand-in reports this id, which the machine logs in with.
        cloud.registerMachine("0405060708090A0B0C0D0E0F", "SG-0001",
                JsonParser.parseString("{\"version\":\"7\",\"timeZone\":\"Asia/Singapore\"}").getAsJsonObject());
        // The machine folder: this manifest's package is the legacy id, which keeps the RVM folder.
        File machine = new File(Environment.getExternalStorageDirectory(), "RVM");
        File backend = new File(machine, "backend");
        backend.mkdirs();
        Files.write(new File(backend, "config-backend.txt").toPath(), cloud.url().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(machine, "serial-ports.txt").toPath(), (board.getPath() + "\n" + scannerA.getPath()
                + "\n" + scannerB.getPath() + "\n" + meter.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
        L88MotorCore.setAddress("127.0.0.1", plc.getPort());
        // The machine's network: Robolectric's active network offers no internet unless told.
        ConnectivityManager connectivity = Shadow.newInstanceOf(ConnectivityManager.class);
        NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        Shadows.shadowOf(ethernet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ethernet);
        // The RVM app's backend address, which its tests in this JVM may have set.
        Constants.BASE_URL = "";
        // A process holds one flow, bound to its runtime; a flow left by an earlier test in this JVM goes.
        java.lang.reflect.Field flow = SingaporeFlow.class.getDeclaredField("instance");
        flow.setAccessible(true);
        flow.set(null, null);
    }

    @AfterClass
    public static void unplug() {
        MachineRuntime runtime = MachineRuntime.current();
        if (runtime != null) {
            runtime.close();
        }
        board.stop();
        scannerA.stop();
        scannerB.stop();
        meter.stop();
        plc.stop();
        cloud.close();
    }

    @Test
    public void start() throws InterruptedException {
        ActivityController<SingaporeWelcomeActivity> controller =
                Robolectric.buildActivity(SingaporeWelcomeActivity.class).setup();
        SingaporeWelcomeActivity activity = controller.get();
        MachineRuntime runtime = MachineRuntime.current();
        // The start sequence: the machine's time passes (its check deadlines and rechecks) while the
        // boards, the PLC and the cloud answer, until it is ready (at most ten minutes of its time).
        for (int i = 0; i < 600 && !runtime.algorithm().isReadyForTransaction(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        System.out.println("Singapore app started; the screen shows:");
        print(activity.getWindow().getDecorView(), "  ");
        // The resting page: the welcome page, or the fault page while the machine reports it cannot take containers.
        OutputEvent.DisplayStatusChanged status = MachineRuntime.current().displayStatus();
        boolean fault = status != null && (status.status == OutputEvent.DisplayStatusChanged.Status.OUT_OF_ORDER
                || status.status == OutputEvent.DisplayStatusChanged.Status.DISABLED
                || status.status == OutputEvent.DisplayStatusChanged.Status.MAINTENANCE
                || status.status == OutputEvent.DisplayStatusChanged.Status.DOORWAY_BLOCKED);
        assertEquals(fault ? SingaporeFlow.Screen.FAULT : SingaporeFlow.Screen.WELCOME, SingaporeFlow.peek().screen());
        assertEquals(View.VISIBLE, activity.findViewById(fault ? R.id.screenReject : R.id.screenWelcome).getVisibility());
        controller.pause().stop().destroy();
    }

    /** The visible texts, in screen order. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
