package com.caltevex.velrabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.RvmAppStart;
import com.caltevex.velrabex.fragment.UserDepositFragment;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
import com.caltevex.velrabex.manager.LocalConfigManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.eventbus.BasicMessageEvent;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

/**
 * The customer flow from the launcher: tap to start opens the deposit page, finishing a deposit
 * opens the finish page, and the finish page's countdown returns to the idle page.
 * The board check that makes the machine normal and the board's counting of a bottle are not
 * run here: the test posts the event the visitor login posts (4, page 1) and sets the state a
 * counted bottle leaves (one bottle, workflow READY_ONE, door closed).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainActivityFlowTest {

    @BeforeClass
    public static void ownBackendHere() {
        System.setProperty("rvm.backend", "127.0.0.1:9");
    }

    @AfterClass
    public static void clearOwnBackend() {
        System.clearProperty("rvm.backend");
    }

    private final TestScheduler clock = new TestScheduler();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        RxJavaPlugins.reset();
    }

    @Test
    public void startDepositFinishAndCountdownBackToIdle() {
        // RxTimer counts on the computation scheduler; the test moves its clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        Context context = RuntimeEnvironment.getApplication();
        RvmAppStart.hostServices(context);
        // the PLC, router and cameras are on this machine
        LocalConfigManager.getInstance().getLocalConfigEntity().setPlcHost("127.0.0.1");
        LocalConfigManager.getInstance().getLocalConfigEntity().setRouterHost("127.0.0.1");
        Arrays.fill(Constants.monitoringIp, "127.0.0.1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        // The return-home worker clears the recycle data with the bin checks, which need the device
        // config the backend sends (not loaded here); RvmCrashLog would end the JVM on that failure.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace(System.out));

        // Tap to start asks for a normal machine, which only the board check (not run here) reports;
        // the visitor login then posts this event to open the deposit page.
        assertTrue(activity.findViewById(R.id.tvIconText).isClickable());
        EventBus.getDefault().post(new BasicMessageEvent(4, 1));
        waitForPage(1);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("userDepositFragment") instanceof UserDepositFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("userDepositFragment").isVisible());

        TransactionHandler.getInstance().initTransaction();
        TransactionHandler.getInstance().setCountBottle(1);
        L88LogicHandler.getInstance().setFinishCloseDoor(true);
        L88LogicHandler.getInstance().setWorkFlow(ClientConstant.WorkFlow.READY_ONE);
        activity.findViewById(R.id.llFinish).performClick();
        waitForPage(2);

        clock.advanceTimeBy(2 * 60, TimeUnit.SECONDS);
        waitForPage(0);
    }

    /** Runs the main looper until the page is shown, for at most 5 s of wall time. */
    private static void waitForPage(int page) {
        long end = System.currentTimeMillis() + 5000;
        while (ClientConstant.CUR_PAGE != page && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        ShadowLooper.idleMainLooper();
        assertEquals(page, ClientConstant.CUR_PAGE);
    }
}
