/*
 * Drives a full launcher start of the app and prints what the screen shows at each stage. RvmHost
 * is created once per class, before the app reads the backend address, and is closed after the
 * class finishes. The test plugs in the devices, hosts the bound services and starts the launcher
 * activity. It then advances the main looper in step with the wall clock through the self-check,
 * the welcome flow, an optional screen saver and the tap to the deposit page. print walks the view
 * tree to show visible texts, flags and ad pictures.
 */
package com.caltevex.velrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.caltevex.velrabex.dialog.ScreenSaverDialogFragment;
import com.caltevex.velrabex.handler.L88CheckStatusHandler;
import com.caltevex.velrabex.service.GuardService;
import com.torlarex.runtime.RealSleepSystemClock;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the RVM app the way the launcher does: Robolectric creates the manifest's Application
 * (ClientApplication), the activity of the MAIN/LAUNCHER filter is looked up in the manifest and
 * started, and the texts on its screen are printed. The host plugs in, before the start, every
 * device and server the start-up check asks for ({@link RvmHost}) and serves the app's guard service
 * to the activity that binds it (the common service app is not installed here). Once the check has
 * found a normal machine the idle page shows the configured ad; a tap on "Tap to start" opens the
 * deposit page.
 * Run: mvn -B -pl app -am test -Dtest=RvmAppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = RealSleepSystemClock.class)
public class RvmAppStart {

    /**
     * Shared by every test in the class; it is built in hostMachine and closed in unplug.
     */
    private static RvmHost host;

    /**
     * Runs before the test's application start, so the rvm.backend property that the RvmHost
     * constructor sets is already there when the app reads it.
     */
    @BeforeClass
    public static void hostMachine() throws Exception {
        host = new RvmHost();
    }

    @AfterClass
    public static void unplug() {
        host.close();
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The local settings and the USB camera must be in place before the activity's start-up
        // check looks for them.
        host.plugIn(context);
        System.out.println("Application: " + context.getClass().getName());
        // Service bindings must be registered before the activity is created, because that is when
        // it binds.
        hostServices(context);
        // Resolves the MAIN/LAUNCHER activity from the manifest instead of naming a class, so the
        // test follows whatever the manifest declares.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String launcher = launch.getComponent().getClassName();
        System.out.println("Launcher: " + launcher);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher);
        // setup moves the activity through create, start and resume, as a real launch would.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, launch).setup();
        // The machine's clock keeps pace with the wall clock while the self-check runs (at most ten minutes).
        runUntil(() -> L88CheckStatusHandler.getInstance().isCheckEnd(), 600_000);
        runUntil(() -> ClientConstant.currentWorkFlow == ClientConstant.WorkFlow.WELCOME, 10_000);
        // The condition is never true, so this simply runs the looper for 3 seconds to let pending
        // UI work settle.
        runUntil(() -> false, 3_000);
        System.out.println("Self-check ended, machine normal: " + L88CheckStatusHandler.getInstance().isMachineNormal()
                + ", fault: " + ClientConstant.MACHINE_FAULT_CODE);
        Activity activity = controller.get();
        // The screen saver shows up only if the idle countdown ran out during the waits above, so
        // it is closed first when present.
        if (ScreenSaverDialogFragment.isShowing()) {
            System.out.println("The idle page's countdown has ended; the screen saver shows:");
            print(activity.findViewById(R.id.screensaverStage), "  ");
            // A tap anywhere closes it.
            activity.findViewById(R.id.touchCatcher).performClick();
            runUntil(() -> !ScreenSaverDialogFragment.isShowing(), 5_000);
        }
        System.out.println("Screen:");
        print(activity.getWindow().getDecorView(), "  ");
        assertTrue(L88CheckStatusHandler.getInstance().isMachineNormal());
        // The idle page's banner shows the ad's picture (64x36, fitted to its place).
        Drawable ad = ((ImageView) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("idleFragment")
                .getView().findViewById(R.id.ivBannerImage)).getDrawable();
        // Checks that the drawable keeps the 64:36 ratio by comparing cross products, with a
        // tolerance of 64 for rounding. For example, 64x36 gives 2304 on both sides, and 128x72
        // gives 4608 on both sides.
        assertEquals(64 * ad.getIntrinsicHeight(), 36 * ad.getIntrinsicWidth(), 64);

        activity.findViewById(R.id.tvIconText).performClick();
        // Page 1 is the deposit page that the tap should open; the later check expects the
        // READY_ONE flow there.
        runUntil(() -> ClientConstant.CUR_PAGE == 1, 30_000);
        runUntil(() -> false, 1_000);
        System.out.println("After the tap on \"Tap to start\", page " + ClientConstant.CUR_PAGE + ":");
        print(activity.getWindow().getDecorView(), "  ");
        assertEquals(ClientConstant.WorkFlow.READY_ONE, ClientConstant.currentWorkFlow);
        // Ends the activity lifecycle in order, so its teardown code runs before the next test.
        controller.pause().stop().destroy();
    }

    /** Lets the main looper run in step with the wall clock until the condition holds or the time is up. */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // Each pass advances the looper by the real time elapsed since the previous pass. Delayed
        // messages therefore fire at wall-clock pace, which the ten-minute self-check relies on.
        long start = System.currentTimeMillis();
        long last = start;
        // The do-while always runs at least one pass, even when the condition is already true.
        do {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
        } while (!condition.getAsBoolean() && System.currentTimeMillis() - start < millis);
        // Returns the final state of the condition; the callers ignore it and check the resulting
        // state themselves.
        return condition.getAsBoolean();
    }

    /**
     * Binding {@link GuardService} reaches the service itself; the common service
     * (com.caltevex.hkcommonservice) is not installed, so binding it fails.
     */
    public static void hostServices(Context context) {
        // host here is the ShadowApplication, not the RvmHost field.
        ShadowApplication host = org.robolectric.Shadows.shadowOf((android.app.Application) context);
        Intent guard = new Intent(context, GuardService.class);
        // A real GuardService is created, and its onBind binder is what later bindService calls
        // for this intent receive.
        GuardService service = Robolectric.buildService(GuardService.class, guard).create().get();
        host.setComponentNameAndServiceForBindServiceForIntent(guard, new ComponentName(context, GuardService.class), service.onBind(guard));
        // Binding to this action fails, in the same way as when the common service app is absent.
        host.declareActionUnbindable("android.intent.action.com.caltevex.hkcommonservice.remoteservice");
    }

    /** The visible texts in screen order, and the pictures an ad banner shows. */
    static void print(View view, String indent) {
        // Returning here also skips all children, so nothing under a hidden view is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // Maps the four flag ids to positions 0 to 3; ivFlag03 prints as "[flag 3]", and any other
        // view gives -1 and prints nothing.
        int flag = java.util.Arrays.asList(R.id.ivFlag01, R.id.ivFlag02, R.id.ivFlag03, R.id.ivFlag04).indexOf(view.getId());
        if (flag >= 0) {
            System.out.println(indent + "[flag " + (flag + 1) + "]");
        }
        if (view.getId() == R.id.ivBannerImage) {
            // The drawable's intrinsic size is printed; for the pictures built by RvmHost this is
            // 64x36.
            Drawable picture = ((ImageView) view).getDrawable();
            System.out.println(indent + "[ad picture " + picture.getIntrinsicWidth() + "x" + picture.getIntrinsicHeight() + "]");
        }
        // Recurses depth-first in child order, so output follows the layout order, and all levels
        // use the same indent.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
