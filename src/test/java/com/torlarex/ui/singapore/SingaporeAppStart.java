package com.torlarex.ui.singapore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlarex.runtime.MachineRuntime;
import com.torlarex.runtime.RealSleepSystemClock;
import com.torlarex.ui.singapore.app.SingaporeApp;
import com.torlarex.ui.singapore.app.SingaporeHost;
import com.torlarex.velrabex.advertising.AdvertisingView;
import com.torlarex.velrabex.events.OutputEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the Singapore app the way the device does: Robolectric creates {@link SingaporeApp} (the
 * machine process and runtime) and the launcher {@link SingaporeWelcomeActivity}; the machine's
 * boards, PLC, AI camera, network and own cloud are stand-ins on this machine, named in its settings
 * before the start ({@link SingaporeHost}). The start sequence runs until the machine takes
 * containers (the barcode step with the cloud's article list), and the welcome page shows, its ad
 * view playing the cloud's ads. Prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SingaporeApp.class, shadows = RealSleepSystemClock.class)
public class SingaporeAppStart {

    private static SingaporeHost host;

    /** The host's part, before the app starts: the devices and servers, and the settings that name them. */
    @BeforeClass
    public static void hostMachine() throws Exception {
        host = new SingaporeHost("{\"version\":\"7\",\"timeZone\":\"Asia/Singapore\"}");
        // A process holds one flow, bound to its runtime; a flow left by an earlier test in this JVM goes.
        java.lang.reflect.Field flow = SingaporeFlow.class.getDeclaredField("instance");
        flow.setAccessible(true);
        flow.set(null, null);
    }

    @AfterClass
    public static void unplug() {
        host.close();
    }

    @Test
    public void start() throws InterruptedException {
        ActivityController<SingaporeWelcomeActivity> controller =
                Robolectric.buildActivity(SingaporeWelcomeActivity.class).setup();
        SingaporeWelcomeActivity activity = controller.get();
        MachineRuntime runtime = MachineRuntime.current();
        // The start sequence: the machine's clock moves on 250 ms for every 50 ms waited (its check
        // deadlines and rechecks) while the boards, the PLC and the cloud answer, until it takes
        // containers and the start sequence has left the frame (at most ten minutes of its time).
        // A welcome seen between a failed check's end and its readiness change does not end it.
        String startTitle = activity.getString(R.string.start_sequence_title);
        for (int i = 0; i < 2400 && !(welcome(runtime) && find(activity.getWindow().getDecorView(), startTitle) == null); i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        System.out.println("Singapore app started; the screen shows:");
        print(activity.getWindow().getDecorView(), "  ");
        assertTrue("the machine takes containers: " + runtime.displayStatus().status + " "
                + runtime.displayStatus().problems, welcome(runtime));
        assertEquals(SingaporeFlow.Screen.WELCOME, SingaporeFlow.peek().screen());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screenWelcome).getVisibility());
        // The start sequence over the frame has left.
        assertNull(find(activity.getWindow().getDecorView(), startTitle));
        assertTrue("the barcode step passes with the cloud's article list", ShadowLog.getLogsForTag("StartupLog").stream()
                .anyMatch(log -> log.msg.contains("ParameterOk[Barcode Database]")));
        AdvertisingView ads = (AdvertisingView) ((ViewGroup) activity.findViewById(R.id.flAdvertising)).getChildAt(0);
        for (int i = 0; i < 100 && ads.count() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("the ad view plays the cloud's banner", 1, ads.count());
        assertEquals(View.VISIBLE, ads.getChildAt(0).getVisibility());
        controller.pause().stop().destroy();
    }

    private static boolean welcome(MachineRuntime runtime) {
        OutputEvent.DisplayStatusChanged status = runtime.displayStatus();
        return status != null && status.status == OutputEvent.DisplayStatusChanged.Status.WELCOME;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
