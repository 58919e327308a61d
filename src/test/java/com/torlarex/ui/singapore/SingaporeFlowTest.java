package com.torlarex.ui.singapore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.torlarex.runtime.MachineRuntime;
import com.torlarex.runtime.RealSleepSystemClock;
import com.torlarex.ui.singapore.app.SingaporeApp;
import com.torlarex.ui.singapore.app.SingaporeHost;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.PayoutKind;
import com.torlarex.velrabex.events.RejectReason;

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

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The customer flow on the Singapore frame, started from the launcher on the machine's stand-in
 * boards and cloud: the resting page follows the machine's status, the language bar switches the
 * texts, START opens a deposit once the machine is ready, and the pages follow what the runtime
 * reports (a rejected container, a blocked door, no activity, the end of the deposit), up to the
 * voucher that the absent printer cannot print, PayLah through the cloud and EZ-Link on the card
 * terminal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SingaporeApp.class, shadows = RealSleepSystemClock.class)
public class SingaporeFlowTest {

    private static SingaporeHost host;

    @BeforeClass
    public static void hostMachine() throws Exception {
        host = new SingaporeHost("{\"version\":\"7\",\"appViewConfig\":{\"viewLanguages\":["
                + "{\"languageCode\":\"en\",\"languageName\":\"English\",\"languageContent\":"
                + "{\"welcomePage\":{\"normal\":{\"startButton\":\"START\"}}}},"
                + "{\"languageCode\":\"ms\",\"languageName\":\"Melayu\",\"languageContent\":"
                + "{\"welcomePage\":{\"normal\":{\"startButton\":\"MULA\"}}}}]}}");
    }

    @AfterClass
    public static void unplug() {
        host.close();
    }

    /**
     * Lets the machine run for up to {@code seconds} of its time, until the condition holds: its clock
     * moves on 250 ms for every 50 ms waited, while the boards and the cloud answer on their threads.
     */
    private static boolean run(BooleanSupplier until, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 4 && !until.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return until.getAsBoolean();
    }

    /** The machine takes containers: its start-up check passed and nothing is in the way. */
    private static boolean welcome() {
        OutputEvent.DisplayStatusChanged status = MachineRuntime.current().displayStatus();
        return status != null && status.status == OutputEvent.DisplayStatusChanged.Status.WELCOME;
    }

    /** What the runtime reports, on the machine's event bus. */
    private static void report(Event event) {
        MachineRuntime.current().algorithm().events().post(event);
        ShadowLooper.idleMainLooper();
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

    private static void tap(SingaporeWelcomeActivity activity, int page, int id) {
        activity.findViewById(page).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void shows(SingaporeWelcomeActivity activity, SingaporeFlow.Screen screen, int page) {
        assertEquals(screen, SingaporeFlow.peek().screen());
        assertEquals(View.VISIBLE, activity.findViewById(page).getVisibility());
    }

    @Test
    public void customerFlow() throws Exception {
        ActivityController<SingaporeWelcomeActivity> controller =
                Robolectric.buildActivity(SingaporeWelcomeActivity.class).setup();
        SingaporeWelcomeActivity activity = controller.get();
        SingaporeFlow flow = SingaporeFlow.peek();

        assertTrue("the machine starts to the welcome page", run(() -> welcome()
                && flow.screen() == SingaporeFlow.Screen.WELCOME, 600));
        shows(activity, SingaporeFlow.Screen.WELCOME, R.id.screenWelcome);

        // The resting page follows the machine's status.
        report(new OutputEvent.DisplayStatusChanged(OutputEvent.DisplayStatusChanged.Status.OUT_OF_ORDER,
                null, null, Collections.emptyList(), 0, 0, null));
        shows(activity, SingaporeFlow.Screen.FAULT, R.id.screenReject);
        assertEquals(View.GONE, activity.findViewById(R.id.screenWelcome).getVisibility());
        report(new OutputEvent.DisplayStatusChanged(OutputEvent.DisplayStatusChanged.Status.WELCOME,
                null, null, Collections.emptyList(), 0, 0, null));
        shows(activity, SingaporeFlow.Screen.WELCOME, R.id.screenWelcome);

        // The language bar: the template's languages, the texts in the one picked.
        TextView start = activity.findViewById(R.id.tvVisitorLogin);
        assertEquals("START", start.getText().toString());
        find(activity.findViewById(R.id.llLanguages), "Melayu").performClick();
        assertEquals("ms", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        // The host applies the picked locale and recreates the activity, as Android does.
        RuntimeEnvironment.setQualifiers("ms");
        activity = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals("MULA", ((TextView) activity.findViewById(R.id.tvVisitorLogin)).getText().toString());

        // START opens the deposit; the pages follow what the runtime reports.
        tap(activity, R.id.screenWelcome, R.id.llVisitorLogin);
        shows(activity, SingaporeFlow.Screen.DEPOSIT, R.id.screenDeposit);
        report(new OutputEvent.TallyChanged(1, 0, 0, 0.10));
        assertEquals("1", ((TextView) activity.findViewById(R.id.tvPlasticCount)).getText().toString());
        report(new OutputEvent.ContainerRejected("4006381333931", RejectReason.UNKNOWN_BARCODE));
        shows(activity, SingaporeFlow.Screen.REJECT, R.id.screenReject);
        assertEquals("Container not eligible.", ((TextView) activity.findViewById(R.id.screenReject)
                .findViewById(R.id.tvRjectText)).getText().toString());
        tap(activity, R.id.screenReject, R.id.llFinish);
        shows(activity, SingaporeFlow.Screen.DEPOSIT, R.id.screenDeposit);
        report(new OutputEvent.DoorBlocked(true, 3000));
        shows(activity, SingaporeFlow.Screen.BLOCKED_DOOR, R.id.screenBlockedDoor);
        report(new OutputEvent.DoorBlocked(false, 0));
        shows(activity, SingaporeFlow.Screen.DEPOSIT, R.id.screenDeposit);
        // Nothing more comes: the deposit page runs out into the no-activity page.
        run(() -> false, 61);
        shows(activity, SingaporeFlow.Screen.NO_ACTIVITY, R.id.screenNoActivity);

        // REFUND ends the deposit; the machine's end opens the refund choice.
        tap(activity, R.id.screenNoActivity, R.id.llConfirm);
        assertTrue(run(() -> flow.screen() == SingaporeFlow.Screen.FINISH, 10));
        shows(activity, SingaporeFlow.Screen.FINISH, R.id.screenFinish);

        // PRINT TICKET: the voucher goes to the printer, which is not there.
        tap(activity, R.id.screenFinish, R.id.llPrint);
        assertTrue("the print error shows", run(() -> flow.screen() == SingaporeFlow.Screen.PRINT_ERROR, 30));
        shows(activity, SingaporeFlow.Screen.PRINT_ERROR, R.id.screenPrintError);
        // The page has no button; it runs out into the welcome page.
        assertTrue(run(() -> flow.screen() == SingaporeFlow.Screen.WELCOME, 90));
        shows(activity, SingaporeFlow.Screen.WELCOME, R.id.screenWelcome);

        // The next customer asks for PayLah: the QR code the QR reader reads goes to the cloud, which
        // knows no such wallet; the refund fails and PayLah is off for this visit.
        tap(activity, R.id.screenWelcome, R.id.llVisitorLogin);
        report(new OutputEvent.TallyChanged(0, 2, 0, 0.20));
        tap(activity, R.id.screenDeposit, R.id.btTap);
        assertTrue(run(() -> flow.screen() == SingaporeFlow.Screen.FINISH, 10));
        tap(activity, R.id.screenFinish, R.id.llPaylah);
        shows(activity, SingaporeFlow.Screen.PAY_TIP, R.id.screenPayTip);
        host.board.pushQrCode("NOT-A-WALLET");
        assertTrue("the cloud refuses the wallet", run(() -> flow.screen() == SingaporeFlow.Screen.PAY_FAILED, 30));
        shows(activity, SingaporeFlow.Screen.PAY_FAILED, R.id.screenPayFailed);
        assertFalse(flow.paylahOffered());
        assertTrue(host.cloud.received().stream().anyMatch(r -> r.path.endsWith("paymentValidateRequest")
                && "NOT-A-WALLET".equals(r.form.get("payLinkReference"))));

        // CHANGE MODE: the cloud offers card refunds, and the EZ-Link terminal on USB pays the deposit.
        tap(activity, R.id.screenPayFailed, R.id.llChangeMode);
        shows(activity, SingaporeFlow.Screen.FINISH, R.id.screenFinish);
        assertTrue(flow.ezlinkUsable());
        tap(activity, R.id.screenFinish, R.id.llEZlink);
        assertTrue("the terminal pays", run(() -> flow.screen() == SingaporeFlow.Screen.PAY_FINISH, 50));
        shows(activity, SingaporeFlow.Screen.PAY_FINISH, R.id.screenPayFinish);
        assertEquals(PayoutKind.PAYMENT, flow.chosen());
        assertTrue(host.terminal.requests().get(0).contains("\"amount\":\"0.20\""));
        tap(activity, R.id.screenPayFinish, R.id.llFinish);
        shows(activity, SingaporeFlow.Screen.WELCOME, R.id.screenWelcome);

        // The next customer's wallet is one the cloud knows: validated under the order, confirmed, paid.
        host.cloud.registerPaylahReference("PAYLAH-WALLET-1");
        tap(activity, R.id.screenWelcome, R.id.llVisitorLogin);
        report(new OutputEvent.TallyChanged(1, 0, 0, 0.10));
        tap(activity, R.id.screenDeposit, R.id.btTap);
        assertTrue(run(() -> flow.screen() == SingaporeFlow.Screen.FINISH, 10));
        String order = MachineRuntime.current().openOrderId();
        tap(activity, R.id.screenFinish, R.id.llPaylah);
        host.board.pushQrCode("PAYLAH-WALLET-1");
        assertTrue("the cloud validates the wallet",
                run(() -> flow.paylahStep() == SingaporeFlow.PaylahStep.CONFIRM, 50));
        tap(activity, R.id.screenPayTip, R.id.llConfirm);
        assertTrue("the cloud pays", run(() -> flow.screen() == SingaporeFlow.Screen.PAY_FINISH, 30));
        assertEquals(order, flow.paidReference());
        assertEquals(PayoutKind.PAYMENT, flow.chosen());
        assertTrue(host.cloud.received().stream().anyMatch(r -> r.path.endsWith("paymentValidateRequest")
                && order.equals(r.form.get("transactionId")) && "true".equals(r.form.get("customerConfirmed"))));
    }
}
