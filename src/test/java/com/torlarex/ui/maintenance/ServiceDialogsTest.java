/*
 * Tests the cleaning dialog from end to end. A host shared by the whole class is built from a
 * template that carries the cleaner password and the system server's address. The welcome activity
 * is started, and the test waits for the template before the board's QR reader gets the cleaner
 * code. Buttons and step texts are found by their exact text in the dialog's view tree, and every
 * click is followed by an await, because the steps travel over the event bus. The test then checks
 * the service states the runtime published and the cleaning report that reached the system server.
 */
package com.torlarex.ui.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.torlarex.runtime.MachineRuntime;
import com.torlarex.runtime.RealSleepSystemClock;
import com.torlarex.ui.singapore.SingaporeWelcomeActivity;
import com.torlarex.ui.singapore.app.SingaporeApp;
import com.torlarex.ui.singapore.app.SingaporeHost;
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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.singapore.SystemServerStandIn;

/**
 * The cleaning service dialog: the cleaner's QR code, read by the control board's QR reader, holds
 * the machine in maintenance and shows the cleaning steps on the frame; NEXT walks them, FINISH
 * ends the cleaning, gives the machine back and reports the cleaning to the system server that the
 * template names (stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SingaporeApp.class, shadows = RealSleepSystemClock.class)
public class ServiceDialogsTest {

    private static SystemServerStandIn system;
    private static SingaporeHost host;

    @BeforeClass
    public static void hostMachine() throws Exception {
        system = new SystemServerStandIn();
        // The template names the system server, which takes the cleaning reports.
        host = new SingaporeHost("{\"version\":\"7\",\"cleanerSetting\":{\"cleanerPassword\":\"1357\"},"
                + "\"thirdPartyApiServer\":{\"thirdServerStatus\":\"y\",\"tomrobotsServerStatus\":\"y\","
                + "\"serverDomain\":\"" + system.url() + "\"}}");
    }

    @AfterClass
    public static void unplug() {
        host.close();
        system.close();
    }

    /** Lets the machine's time pass until the condition holds (the boards and the cloud answer on their own threads). */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Each round lets one second of main-looper time pass and then waits 50 ms of real time.
        // With at most 600 rounds, that gives at most 600 s of the machine's time and about 30 s
        // of real waiting.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a condition that turned true
        // during the last round still counts.
        return condition.getAsBoolean();
    }

    /**
     * Searches depth first and returns the first TextView whose characters equal the text exactly,
     * or null; contentEquals compares styled text by its characters alone.
     */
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

        // A copy-on-write list, because the subscriber may add states from the bus thread while
        // the test thread reads the list.
        List<InputEvent.ServiceStateChanged.State> held = new CopyOnWriteArrayList<>();
        runtime.algorithm().events().subscribe(event -> {
            if (event instanceof InputEvent.ServiceStateChanged) {
                held.add(((InputEvent.ServiceStateChanged) event).state);
            }
        });
        // The QR code holds the cleaner password that the class template sets.
        host.board.pushQrCode("CLEAN:1357");
        assertTrue("the cleaning opens", await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
        // The dialog is captured once, so the later checks keep referring to the cleaning dialog
        // even if another dialog opens.
        Dialog cleaning = ShadowDialog.getLatestDialog();
        View content = cleaning.getWindow().getDecorView();
        assertTrue(runtime.serviceDialogs().isCleaning());
        // The first step is already shown when the dialog opens; the two Next clicks then reach
        // the second and third steps.
        assertNotNull(text(content, "Clean the barcode reader"));

        // A button's step reaches the frame through the machine's event bus, which another
        // thread may be draining: each step is awaited.
        text(content, "Next").performClick();
        assertTrue(await(() -> text(content, "Clean the conveyor") != null));
        text(content, "Next").performClick();
        assertTrue(await(() -> text(content, "Clean the light barriers") != null));
        text(content, "Finish").performClick();

        assertTrue("the cleaning dialog closes", await(() -> !cleaning.isShowing()));
        // The runtime must have dropped its cleaning flag once the dialog closed.
        assertFalse(runtime.serviceDialogs().isCleaning());
        // Waits until the return to service has been published before checking the whole list;
        // otherwise the comparison could run while the list holds only MAINTENANCE.
        assertTrue(await(() -> held.contains(InputEvent.ServiceStateChanged.State.IN_SERVICE)));
        // Compares the list's string form, so exactly two changes are allowed, maintenance first.
        assertEquals("[MAINTENANCE, IN_SERVICE]", held.toString());
        // The cleaning report, its three steps, reaches the system server.
        JsonObject report = system.cleanings("SG-0001").poll(60, TimeUnit.SECONDS);
        assertNotNull("the cleaning is reported", report);
        assertEquals(3, report.getAsJsonArray("steps").size());
    }
}
