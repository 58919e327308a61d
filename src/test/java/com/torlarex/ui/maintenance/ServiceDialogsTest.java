package com.torlarex.ui.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.torlarex.hardware.motor.L88MotorCore;
import com.torlarex.runtime.MachineRuntime;
import com.torlarex.ui.singapore.SingaporeWelcomeActivity;
import com.torlarex.ui.singapore.app.HostSystemClock;
import com.torlarex.ui.singapore.app.SingaporeApp;
import com.torlarex.velrabex.events.InputEvent;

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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import caltevex.velrabex.base.common.Constants;
import standin.backend.OwnBackendStandIn;
import standin.serial.ControlBoardPeer;
import standin.serial.ModbusTcpPeer;

/**
 * The cleaning service dialog: the cleaner's QR code, read by the control board's QR reader, holds
 * the machine in maintenance and shows the cleaning steps on the frame; NEXT walks them, FINISH
 * ends the cleaning and gives the machine back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SingaporeApp.class, shadows = HostSystemClock.class)
public class ServiceDialogsTest {

    private static ControlBoardPeer board;
    private static ModbusTcpPeer plc;
    private static OwnBackendStandIn cloud;

    @BeforeClass
    public static void hostMachine() throws Exception {
        board = new ControlBoardPeer("/dev/standin-board");
        plc = new ModbusTcpPeer(0);
        cloud = new OwnBackendStandIn();
        cloud.registerMachine("0405060708090A0B0C0D0E0F", "SG-0001", JsonParser.parseString(
                "{\"version\":\"7\",\"cleanerSetting\":{\"cleanerPassword\":\"1357\"}}").getAsJsonObject());
        File machine = new File(Environment.getExternalStorageDirectory(), "RVM");
        File backend = new File(machine, "backend");
        backend.mkdirs();
        Files.write(new File(backend, "config-backend.txt").toPath(), cloud.url().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(machine, "serial-ports.txt").toPath(), (board.getPath()
                + "\n/dev/standin-absent-a\n/dev/standin-absent-b\n/dev/standin-absent-m\n").getBytes(StandardCharsets.UTF_8));
        L88MotorCore.setAddress("127.0.0.1", plc.getPort());
        Constants.BASE_URL = "";
    }

    @AfterClass
    public static void unplug() {
        MachineRuntime.current().close();
        board.stop();
        plc.stop();
        cloud.close();
    }

    /** Lets the machine's time pass until the condition holds (the boards and the cloud answer on their own threads). */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    private static TextView text(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void cleanerCodeWalksTheCleaningStepsAndGivesTheMachineBack() throws Exception {
        Robolectric.buildActivity(SingaporeWelcomeActivity.class).setup();
        MachineRuntime runtime = MachineRuntime.current();
        // The cleaner password comes with the template, after the login.
        assertTrue("the template arrived", await(() -> runtime.template() != null));

        List<InputEvent.ServiceStateChanged.State> held = new CopyOnWriteArrayList<>();
        runtime.algorithm().events().subscribe(event -> {
            if (event instanceof InputEvent.ServiceStateChanged) {
                held.add(((InputEvent.ServiceStateChanged) event).state);
            }
        });
        board.pushQrCode("CLEAN:1357");
        assertTrue("the cleaning opens", await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
        Dialog cleaning = ShadowDialog.getLatestDialog();
        View content = cleaning.getWindow().getDecorView();
        assertTrue(runtime.serviceDialogs().isCleaning());
        assertNotNull(text(content, "Clean the barcode reader"));

        text(content, "Next").performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(text(content, "Clean the conveyor"));
        text(content, "Next").performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(text(content, "Clean the light barriers"));
        text(content, "Finish").performClick();
        ShadowLooper.idleMainLooper();

        assertFalse("the cleaning dialog closes", cleaning.isShowing());
        assertFalse(runtime.serviceDialogs().isCleaning());
        assertEquals("[MAINTENANCE, IN_SERVICE]", held.toString());
    }
}
