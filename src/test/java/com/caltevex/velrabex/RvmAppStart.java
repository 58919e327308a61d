package com.caltevex.velrabex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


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

import java.util.Arrays;

import caltevex.velrabex.base.common.Constants;
import com.caltevex.velrabex.manager.LocalConfigManager;
import com.caltevex.velrabex.service.GuardService;
import standin.backend.OwnBackendStandIn;

/**
 * Starts the RVM app the way the launcher does: Robolectric creates the manifest's Application
 * (ClientApplication), the activity of the MAIN/LAUNCHER filter is looked up in the manifest and
 * started, and the texts on its screen are printed. As the device does, the host serves the app's
 * guard service to the activity that binds it; the common service app is not installed here. The
 * own backend is its stand-in on this machine (setting rvm.backend), and the PLC, router and
 * cameras are looked for on this machine too.
 * Run: mvn -B -pl app -am test -Dtest=RvmAppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RvmAppStart {

    private static OwnBackendStandIn backend;

    @BeforeClass
    public static void ownBackendHere() throws Exception {
        backend = new OwnBackendStandIn();
        System.setProperty("rvm.backend", backend.url().substring("http://".length(), backend.url().length() - 1));
    }

    @AfterClass
    public static void stopOwnBackend() {
        System.clearProperty("rvm.backend");
        backend.close();
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalConfigManager.getInstance().getLocalConfigEntity().setPlcHost("127.0.0.1");
        LocalConfigManager.getInstance().getLocalConfigEntity().setRouterHost("127.0.0.1");
        Arrays.fill(Constants.monitoringIp, "127.0.0.1");
        System.out.println("Application: " + context.getClass().getName());
        hostServices(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String launcher = launch.getComponent().getClassName();
        System.out.println("Launcher: " + launcher);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, launch).setup();
        ShadowLooper.idleMainLooper();
        System.out.println("Screen:");
        print(controller.get().getWindow().getDecorView(), "  ");
        controller.pause().stop().destroy();
    }

    /**
     * Binding {@link GuardService} reaches the service itself; the common service
     * (com.caltevex.hkcommonservice) is not installed, so binding it fails.
     */
    public static void hostServices(Context context) {
        ShadowApplication host = org.robolectric.Shadows.shadowOf((android.app.Application) context);
        Intent guard = new Intent(context, GuardService.class);
        GuardService service = Robolectric.buildService(GuardService.class, guard).create().get();
        host.setComponentNameAndServiceForBindServiceForIntent(guard, new ComponentName(context, GuardService.class), service.onBind(guard));
        host.declareActionUnbindable("android.intent.action.com.caltevex.hkcommonservice.remoteservice");
    }

    static void print(View view, String indent) {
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
