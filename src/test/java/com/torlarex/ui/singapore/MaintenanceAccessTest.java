/*
 * Tests the operator's way into maintenance. The class host's template carries the operator code.
 * After the activity starts, the test waits until the template has arrived, then taps the logo
 * five times and reads the machine card in the code dialog. It presses one wrong digit, checks the
 * remaining attempts, then presses the right code. It checks that a different dialog, the
 * maintenance screens, now shows and that the config tab lists the template version and the
 * operator code. press and the looper idling keep every click's posted work done before the next
 * assertion.
 */
package com.torlarex.ui.singapore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlarex.runtime.MachineRuntime;
import com.torlarex.runtime.RealSleepSystemClock;
import com.torlarex.ui.singapore.app.SingaporeApp;
import com.torlarex.ui.singapore.app.SingaporeHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The way into maintenance: five taps on the logo open the operator code dialog, its card showing
 * the machine's state; a wrong code is refused, the code of the machine's template opens the maintenance screens, whose first tab
 * (ConfigScreen) shows the template the machine runs on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SingaporeApp.class, shadows = RealSleepSystemClock.class)
public class MaintenanceAccessTest {

    private static SingaporeHost host;

    @BeforeClass
    public static void hostMachine() throws Exception {
        // The template sets the operator code that the test enters later and expects on the config
        // tab.
        host = new SingaporeHost("{\"version\":\"7\",\"hardwareSetting\":{\"operatorLoginPassword\":\"2468\"}}");
    }

    @AfterClass
    public static void unplug() {
        host.close();
    }

    /**
     * Clicks each id in the order given, then idles the main looper once, so the work the clicks
     * posted has run before the caller asserts.
     */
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

        // Five clicks in a row on the logo are what open the code dialog.
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.ivLogo).performClick();
        }
        // Only the newest dialog is checked, so the code dialog must be the last one opened.
        Dialog gate = ShadowDialog.getLatestDialog();
        assertNotNull("the code dialog opens", gate);
        // The card: the device code the cloud gave, the app, the template and the article list.
        assertEquals("SG-0001", text(gate, com.torlarex.ui.maintenance.R.id.tvDevCode));
        assertEquals("3.0.0.20261126-1417", text(gate, com.torlarex.ui.maintenance.R.id.tvAppVer));
        assertEquals("7", text(gate, com.torlarex.ui.maintenance.R.id.tvServerNo));
        assertEquals("0405060708090A0B0C0D0E0F", text(gate, com.torlarex.ui.maintenance.R.id.tvDevMac));
        // A single digit and then Enter make a wrong code, and the hint reports the attempts that
        // remain.
        press(gate, com.torlarex.ui.maintenance.R.id.tv_one, com.torlarex.ui.maintenance.R.id.tvEnter);
        assertEquals("Wrong code, 2 attempts left",
                ((TextView) gate.findViewById(com.torlarex.ui.maintenance.R.id.tvHint)).getText().toString());

        // The digits of the template's operator code, then Enter.
        press(gate, com.torlarex.ui.maintenance.R.id.tv_two, com.torlarex.ui.maintenance.R.id.tv_four,
                com.torlarex.ui.maintenance.R.id.tv_six, com.torlarex.ui.maintenance.R.id.tv_eight,
                com.torlarex.ui.maintenance.R.id.tvEnter);
        Dialog screens = ShadowDialog.getLatestDialog();
        // The maintenance screens are a new dialog; getting the gate back would mean the code was
        // not accepted.
        assertNotSame("the maintenance screens open", gate, screens);
        assertTrue(screens.isShowing());
        // The config tab is searched through the whole decor view of the new dialog.
        View config = screens.getWindow().getDecorView();
        assertEquals("7", valueOf(config, "Template version"));
        assertEquals("2468", valueOf(config, "Operator code"));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The value beside a row's name on the config tab. */
    private static String valueOf(View view, String name) {
        // For the first TextView in depth-first order whose text is the row name, it returns the
        // text of the second child of that TextView's parent. It assumes each row is a ViewGroup
        // with the value at index 1, and the casts throw if the layout differs.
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
