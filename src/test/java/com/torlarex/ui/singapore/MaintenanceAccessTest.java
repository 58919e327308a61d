package com.torlarex.ui.singapore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.torlarex.hardware.motor.L88MotorCore;
import com.torlarex.runtime.MachineRuntime;
import com.torlarex.ui.singapore.app.HostSystemClock;
import com.torlarex.ui.singapore.app.SingaporeApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import caltevex.velrabex.base.common.Constants;
import standin.backend.OwnBackendStandIn;
import standin.serial.ControlBoardPeer;
import standin.serial.ModbusTcpPeer;

/**
 * The way into maintenance: five taps on the logo open the operator code dialog; a wrong code is
 * refused, the code of the machine's template opens the maintenance screens, whose first tab
 * (ConfigScreen) shows the template the machine runs on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SingaporeApp.class, shadows = HostSystemClock.class)
public class MaintenanceAccessTest {

    private static ControlBoardPeer board;
    private static ModbusTcpPeer plc;
    private static OwnBackendStandIn cloud;

    @BeforeClass
    public static void hostMachine() throws Exception {
        board = new ControlBoardPeer("/dev/standin-board");
        plc = new ModbusTcpPeer(0);
        cloud = new OwnBackendStandIn();
        cloud.registerMachine("0405060708090A0B0C0D0E0F", "SG-0001", JsonParser.parseString(
                "{\"version\":\"7\",\"hardwareSetting\":{\"operatorLoginPassword\":\"2468\"}}").getAsJsonObject());
        File machine = new File(Environment.getExternalStorageDirectory(), "RVM");
        File backend = new File(machine, "backend");
        backend.mkdirs();
        Files.write(new File(backend, "config-backend.txt").toPath(), cloud.url().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(machine, "serial-ports.txt").toPath(), (board.getPath()
                + "\n/dev/standin-absent-a\n/dev/standin-absent-b\n/dev/standin-absent-m\n").getBytes(StandardCharsets.UTF_8));
        L88MotorCore.setAddress("127.0.0.1", plc.getPort());
        Constants.BASE_URL = "";
        java.lang.reflect.Field flow = SingaporeFlow.class.getDeclaredField("instance");
        flow.setAccessible(true);
        flow.set(null, null);
    }

    @AfterClass
    public static void unplug() {
        MachineRuntime.current().close();
        board.stop();
        plc.stop();
        cloud.close();
    }

    private static void press(Dialog dialog, int... ids) {
        for (int id : ids) {
            dialog.findViewById(id).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void operatorCodeOpensTheMaintenanceScreens() throws Exception {
        SingaporeWelcomeActivity activity = Robolectric.buildActivity(SingaporeWelcomeActivity.class).setup().get();
        // The operator code comes with the template, after the login.
        for (int i = 0; i < 600 && MachineRuntime.current().template() == null; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        assertNotNull("the template arrived", MachineRuntime.current().template());

        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.ivLogo).performClick();
        }
        Dialog gate = ShadowDialog.getLatestDialog();
        assertNotNull("the code dialog opens", gate);
        press(gate, com.torlarex.ui.maintenance.R.id.tv_one, com.torlarex.ui.maintenance.R.id.tvEnter);
        assertEquals("Wrong code, 2 attempts left",
                ((TextView) gate.findViewById(com.torlarex.ui.maintenance.R.id.tvHint)).getText().toString());

        press(gate, com.torlarex.ui.maintenance.R.id.tv_two, com.torlarex.ui.maintenance.R.id.tv_four,
                com.torlarex.ui.maintenance.R.id.tv_six, com.torlarex.ui.maintenance.R.id.tv_eight,
                com.torlarex.ui.maintenance.R.id.tvEnter);
        Dialog screens = ShadowDialog.getLatestDialog();
        assertNotSame("the maintenance screens open", gate, screens);
        assertTrue(screens.isShowing());
        View config = screens.getWindow().getDecorView();
        assertEquals("7", valueOf(config, "Template version"));
        assertEquals("2468", valueOf(config, "Operator code"));
    }

    /** The value beside a row's name on the config tab. */
    private static String valueOf(View view, String name) {
        if (view instanceof TextView && name.contentEquals(((TextView) view).getText())) {
            ViewGroup row = (ViewGroup) view.getParent();
            return ((TextView) row.getChildAt(1)).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String value = valueOf(((ViewGroup) view).getChildAt(i), name);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }
}
