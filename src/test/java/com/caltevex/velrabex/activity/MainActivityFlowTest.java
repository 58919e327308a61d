package com.caltevex.velrabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltevex.velrabex.ClientConstant;
import com.caltevex.velrabex.R;
import com.caltevex.velrabex.RvmAppStart;
import com.caltevex.velrabex.RvmHost;
import com.caltevex.velrabex.dialog.ScreenSaverDialogFragment;
import com.caltevex.velrabex.handler.AppConfigHandler;
import com.caltevex.velrabex.handler.BackendRequestHandler;
import com.caltevex.velrabex.handler.L88CheckStatusHandler;
import com.caltevex.velrabex.handler.L88LogicHandler;
import com.caltevex.velrabex.handler.MainBasicEventHandler;
import com.caltevex.velrabex.handler.enums.Processing;
import com.caltevex.velrabex.handler.logic.L88InitHandler;
import com.caltevex.velrabex.handler.logic.TransactionHandler;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.backend.OwnBackendStandIn;

/**
 * The main screen, from the launcher on the machine the host plugs in: once the start-up check has
 * found a normal machine, the idle page shows the own cloud's ad and the screen saver its screen
 * ads; the tap to start opens the deposit page, a flag switches it to the machine's second
 * language, which a configuration load keeps; two known bottles are taken and an unknown barcode is handed back; Finish opens the
 * finish page with the machine's payout choices, whose voucher is printed on USB and posted once,
 * and the idle page returns; without the server's login the periodic check reports the server. A tap in the second half of the idle countdown starts it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = RealSleepSystemClock.class)
public class MainActivityFlowTest {

    private static final String UNKNOWN = "4001686301258";
    private static RvmHost host;
    private int eyeCounter;

    @BeforeClass
    public static void hostMachine() throws Exception {
        host = new RvmHost();
    }

    @AfterClass
    public static void unplug() {
        host.close();
    }

    @Test
    public void visitFromTheTapEndsOnTheFinishPageWithOneVoucherAndOnePosting() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        host.plugIn(context);
        RvmAppStart.hostServices(context);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue("start-up check", RvmAppStart.runUntil(() -> L88CheckStatusHandler.getInstance().isCheckEnd(), 600_000));
        assertTrue(ClientConstant.MACHINE_FAULT_CODE.toString(), L88CheckStatusHandler.getInstance().isMachineNormal());
        await(() -> ClientConstant.currentWorkFlow == ClientConstant.WorkFlow.WELCOME);
        // The idle page's banner shows the ad the own cloud names (its 64x36 picture, fitted).
        Drawable ad = ((ImageView) activity.getSupportFragmentManager().findFragmentByTag("idleFragment").getView()
                .findViewById(R.id.ivBannerImage)).getDrawable();
        assertEquals(64 * ad.getIntrinsicHeight(), 36 * ad.getIntrinsicWidth(), 64);
        // The flags of the machine's two languages, no more.
        assertTrue(activity.findViewById(R.id.ivFlag02).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.ivFlag03).getVisibility());
        // The check outlasts the idle countdown: the screen saver shows, and a touch closes it.
        assertTrue(ScreenSaverDialogFragment.isShowing());
        activity.findViewById(R.id.touchCatcher).performClick();
        await(() -> !ScreenSaverDialogFragment.isShowing());

        activity.findViewById(R.id.tvIconText).performClick();
        await(() -> ClientConstant.CUR_PAGE == 1 && ClientConstant.currentWorkFlow == ClientConstant.WorkFlow.READY_ONE);
        View deposit = activity.getSupportFragmentManager().findFragmentByTag("userDepositFragment").getView();
        // The second flag is the machine's second language.
        activity.findViewById(R.id.ivFlag02).performClick();
        await(() -> "Fertig  ".contentEquals(((TextView) deposit.findViewById(R.id.tvFinish)).getText()));

        bottle(RvmHost.BOTTLE, 30);
        // An unknown barcode: the container is handed back and taken out.
        RvmAppStart.runUntil(() -> false, 1_000);
        eyes(true, false, false, false);
        host.scannerA.pushBarcode(1, UNKNOWN);
        await(() -> TransactionHandler.getInstance().getCountRejected() == 1);
        eyes(false, false, false, false);
        await(MainActivityFlowTest::ready);
        bottle(RvmHost.SMALL_BOTTLE, 19);
        await(() -> "2".contentEquals(((TextView) deposit.findViewById(R.id.tvPlasticCount)).getText()));
        assertEquals("1", ((TextView) deposit.findViewById(R.id.tvRejectCount)).getText().toString());

        deposit.findViewById(R.id.llFinish).performClick();
        await(() -> ClientConstant.CUR_PAGE == 2);
        View finish = activity.getSupportFragmentManager().findFragmentByTag("userFinishFragment").getView();
        // The machine's payout choices, in its second language.
        TextView voucher = finish.findViewById(R.id.tvPrinting);
        await(() -> ClientConstant.currentWorkFlow == ClientConstant.WorkFlow.READY_TWO && voucher.isShown() && voucher.isEnabled());
        assertEquals("Bon drucken", voucher.getText().toString());
        assertTrue(finish.findViewById(R.id.tvDonation).isShown());
        voucher.performClick();
        // The voucher comes out of the printer on USB.
        await(() -> !host.printer.tickets().isEmpty());
        await(() -> ClientConstant.CUR_PAGE == 0);
        RvmAppStart.runUntil(() -> false, 3_000);
        assertEquals(1, host.printer.tickets().size());
        assertEquals(1, host.backend.received().stream().filter(r -> r.path.endsWith("/rubbishPosting")).count());
        OwnBackendStandIn.Received posting = host.backend.received().stream()
                .filter(r -> r.path.endsWith("/rubbishPosting")).findFirst().get();
        assertTrue(posting.form.toString(), posting.form.values().stream().anyMatch(v -> v.contains("\"transactionType\":\"VOUCHER\"")
                && v.contains("\"totalDepositValue\":0.5")));

        // A configuration load keeps the language the flag picked, and its flag checked.
        Object loaded = AppConfigHandler.getInstance().getDevConfigEntity();
        BackendRequestHandler.getInstance().requestServerByID(BackendRequestHandler.RequestID.GET_CONFIG, "0000");
        await(() -> AppConfigHandler.getInstance().getDevConfigEntity() != loaded);
        RvmAppStart.runUntil(() -> false, 3_000);
        assertEquals("Deutsch", AppConfigHandler.getInstance().getViewLanguages().getLanguageName());
        assertEquals(R.mipmap.flag_checked, shadowOf(activity.findViewById(R.id.ivFlag02).getBackground()).getCreatedFromResId());

        // Idle for the length of the countdown: the screen saver shows the own cloud's screen ads.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(ScreenSaverDialogFragment.isShowing());
        // Without the server's login, the periodic check reports the server, not the compactor.
        L88InitHandler.getInstance().setCheckServerConnected(false);
        await(() -> ClientConstant.MACHINE_FAULT_CODE == ClientConstant.FaultCode.Server_Not_Connected);
        controller.pause().stop().destroy();
    }

    @Test
    public void aTapInTheSecondHalfOfTheIdleCountdownStartsItAgain() {
        long[] shown = {-1};
        MainBasicEventHandler.getInstance().setTimerCallback(count -> shown[0] = count);
        MainBasicEventHandler.getInstance().startLaunchCountDown(MainBasicEventHandler.TimerTag.PAGE_WAIT_TIMEOUT, 60);
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MainBasicEventHandler.getInstance().checkAndReStartTimer(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(0, shown[0]);
    }

    /** A known bottle through the entrance: scanned, past the photo-eyes, weighed, into its bin. */
    private void bottle(String barcode, int grams) throws InterruptedException {
        int counted = TransactionHandler.getInstance().getCountBottle();
        RvmAppStart.runUntil(() -> false, 1_000); // the visitor takes the next one
        eyes(true, false, false, false);
        host.scannerA.pushBarcode(1, barcode);
        await(() -> L88LogicHandler.getInstance().getProcessing() == Processing.WAIT_LIGHT_SENSOR2);
        eyes(true, true, false, false);
        await(() -> L88LogicHandler.getInstance().getProcessing() == Processing.WAIT_LIGHT_SENSOR3);
        eyes(false, true, true, false);
        await(() -> L88LogicHandler.getInstance().getProcessing() == Processing.WAIT_GET_WEIGHT);
        host.scale = grams;
        await(() -> L88LogicHandler.getInstance().getProcessing() == Processing.NO_AI_WAIT_LIGHT_SENSOR4);
        host.scale = 0;
        eyes(false, false, true, true);
        await(() -> L88LogicHandler.getInstance().getProcessing() == Processing.WAIT_LIGHT_SENSOR4_OUT);
        eyes(false, false, false, false);
        await(() -> TransactionHandler.getInstance().getCountBottle() == counted + 1 && ready());
    }

    /** Ready for the next container: the entrance door has closed behind the last one. */
    private static boolean ready() {
        return ClientConstant.currentWorkFlow == ClientConstant.WorkFlow.READY_ONE && L88LogicHandler.getInstance().isFinishCloseDoor();
    }

    private void eyes(boolean eye1, boolean eye2, boolean eye3, boolean eye4) {
        host.board.pushPhotoEyes(eye1, eye2, eye3, eye4, ++eyeCounter);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue(RvmAppStart.runUntil(condition, 30_000));
    }
}
