/*
 * Drives the main screen's keypad end to end under Robolectric. The test points storage at a
 * temporary folder and the peer addresses at this machine, starts MainActivity, and sets the
 * operator password in AppConfigHandler's hardware setting. It then types a wrong password and the
 * right one through login. After every click, idle runs the main-looper work that the click
 * posted. started drains the application's record of started intents and keeps the last one of the
 * wanted class; the test builds that activity itself, because Robolectric only records a start.
 */
package com.caltevex.velrabex.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.caltevex.velrabex.R;
import com.caltevex.velrabex.RvmAppStart;
import com.caltevex.velrabex.activity.MainActivity;
import com.caltevex.velrabex.activity.Maintenance2Activity;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.common.StoragePaths;
import caltevex.velrabex.base.entity.DevConfigEntity;

/**
 * The operator keypad of the main screen: a wrong password is shown as the password error, the
 * operator password opens the maintenance screen with its six tabs, and its return button goes
 * back to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerLoginFragmentTest {

    /**
     * Runs once before any test of the class, so the property is already set when hostServices and
     * MainActivity start. clearOwnBackend removes it afterwards, so later classes in the same JVM
     * do not inherit it.
     */
    @BeforeClass
    public static void ownBackendHere() {
        System.setProperty("rvm.backend", "127.0.0.1:9");
    }

    @AfterClass
    public static void clearOwnBackend() {
        System.clearProperty("rvm.backend");
    }

    /**
     * A fresh directory for each test; useAppDir points the app's storage at it, so files from one
     * run do not reach the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void operatorPasswordOpensMaintenanceWrongOneShowsError() {
        StoragePaths.useAppDir(folder.getRoot().getAbsolutePath());
        // The host services are brought up on the Robolectric application before the peer
        // addresses are set and before any activity is built.
        RvmAppStart.hostServices(RuntimeEnvironment.getApplication());
        // the PLC, router and cameras are on this machine
        LocalConfigManager.getInstance().getLocalConfigEntity().setPlcHost("127.0.0.1");
        LocalConfigManager.getInstance().getLocalConfigEntity().setRouterHost("127.0.0.1");
        // Overwrites every entry of the shared static array, whatever its length; the change stays
        // for later tests in the same JVM.
        Arrays.fill(Constants.monitoringIp, "127.0.0.1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // The password is set after MainActivity is up. The assertions rely on the keypad
        // comparing against the setting AppConfigHandler holds at login time, so 2468 opens
        // maintenance and 1357 does not.
        DevConfigEntity.HardwareSetting setting = new DevConfigEntity.HardwareSetting();
        setting.setOperatorLoginPassword("2468");
        AppConfigHandler.getInstance().setHardwareSetting(setting);

        login(activity, "1357");
        assertEquals("Password error",
                ((TextView) activity.findViewById(R.id.tvMessageHint)).getText().toString());

        login(activity, "2468");
        // started gives null when no matching intent was recorded, and assertNotNull turns that
        // into a failure.
        Intent maintenance = started(Maintenance2Activity.class);
        assertNotNull(maintenance);

        // The recorded intent does nothing by itself; building the activity from it is what
        // creates the maintenance screen with the intent's extras.
        ActivityController<Maintenance2Activity> controller = Robolectric.buildActivity(Maintenance2Activity.class, maintenance).setup();
        Maintenance2Activity screen = controller.get();
        idle();
        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        assertEquals(6, tabs.getTabCount());
        assertEquals(screen.getString(R.string.dev_status),
                ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tabText)).getText().toString());

        // The return button is expected to record a start of MainActivity and finish the
        // maintenance screen; idle runs what the click posted before both are checked.
        screen.findViewById(R.id.ivReturn).performClick();
        idle();
        assertNotNull(started(MainActivity.class));
        assertTrue(screen.isFinishing());
        // Each controller takes its activity through pause, stop and destroy, the newer screen
        // first.
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /**
     * Opens the keypad by clicking llDate, then maps each character to its key: c - '0' gives the
     * index into keys, so "1357" clicks tv_one, tv_three, tv_five and tv_seven. A character that
     * is not a digit would index outside the array and throw. tvEnter submits, and the last idle
     * lets the result show.
     */
    private static void login(MainActivity activity, String digits) {
        activity.findViewById(R.id.llDate).performClick();
        idle();
        int[] keys = {R.id.tv_zero, R.id.tv_one, R.id.tv_two, R.id.tv_three, R.id.tv_four,
                R.id.tv_five, R.id.tv_six, R.id.tv_seven, R.id.tv_eight, R.id.tv_nine};
        for (char c : digits.toCharArray()) {
            activity.findViewById(keys[c - '0']).performClick();
        }
        activity.findViewById(R.id.tvEnter).performClick();
        idle();
    }

    /** The latest start of an activity of the class (the start-up may restart the app meanwhile). */
    private static Intent started(Class<?> activityClass) {
        // getNextStartedActivity removes each intent as it returns it, so the loop empties the
        // record; a later call sees only starts made after this one.
        Intent found = null;
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            // Intents without a component are skipped, and a later match overwrites an earlier
            // one, so the last start of the class wins.
            if (i.getComponent() != null && activityClass.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Runs every task due on the paused main looper; effects that a click posts are visible only
     * after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
