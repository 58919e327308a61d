/*
 * Walks the customer flow on one activity, driven by the host's boards, camera, cloud, printer and
 * terminal. Every event the runtime publishes is collected in events, and await finds the first
 * match published after a given event, so each step waits for something later than the one before.
 * run advances the main looper by clockStepMillis every 50 ms of real time; scanInChamber and
 * deposit lower that step while a bottle passes and restore it afterwards. film swaps the picture
 * the camera reads. report posts an event as the runtime would and waits until the subscriber has
 * seen it. The test asserts both the flow's screen and the visible page after each step.
 */
package com.torlarex.ui.singapore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.torlarex.velrabex.events.InputEvent;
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

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * The customer flow on the Singapore frame, started from the launcher on the machine's stand-in
 * boards and cloud: the resting page follows the machine's status, the language bar switches the
 * texts, START opens a deposit once the machine is ready, and the pages follow what the runtime
 * reports: two bottles of the cloud's article list go in and one the list does not know is sent
 * back (board frames and the AI camera's pictures), a blocked door, no activity, the end of the
 * deposit, up to the voucher the receipt printer prints and the visit posted to the cloud; then
 * PayLah through the cloud, EZ-Link on the card terminal and a voucher that an unplugged printer
 * cannot print.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SingaporeApp.class, shadows = RealSleepSystemClock.class)
public class SingaporeFlowTest {

    private static SingaporeHost host;
    /** What the AI camera films, a picture of the chamber. */
    private static File chamber;
    /** What the machine publishes. */
    private static final List<Event> events = new CopyOnWriteArrayList<>();
    /** How far the machine's clock moves on for every 50 ms waited. */
    private static long clockStepMillis = 250;

    @BeforeClass
    public static void hostMachine() throws Exception {
        // The template offers two languages, each with its own start-button text, which the
        // language test checks.
        host = new SingaporeHost("{\"version\":\"7\",\"appViewConfig\":{\"viewLanguages\":["
                + "{\"languageCode\":\"en\",\"languageName\":\"English\",\"languageContent\":"
                + "{\"welcomePage\":{\"normal\":{\"startButton\":\"START\"}}}},"
                + "{\"languageCode\":\"ms\",\"languageName\":\"Melayu\",\"languageContent\":"
                + "{\"welcomePage\":{\"normal\":{\"startButton\":\"MULA\"}}}}]}}");
        // The picture's path reaches the camera through a system property, so it must be set
        // before the app starts.
        chamber = File.createTempFile("chamber", ".jpg");
        film(0);
        System.setProperty("standin.uvc.image", chamber.getPath());
    }

    /** Puts a green bottle in front of the AI camera, lying on the belt up to the right edge given (0: the empty belt). */
    private static void film(int rightEdge) throws Exception {
        // A picture of 1920 × 1080. The bottle is a rectangle 520 wide and 160 high from y 450:
        // with rightEdge 400 it spans x −120 to 400, partly off the left edge, and with 1220 it
        // spans 700 to 1220.
        BufferedImage picture = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
        if (rightEdge > 0) {
            java.awt.Graphics graphics = picture.getGraphics();
            graphics.setColor(new Color(40, 170, 60));
            graphics.fillRect(rightEdge - 520, 450, 520, 160);
        }
        // The new picture is written beside the old one and then moved over it, so the path
        // changes from one complete picture to the next instead of being written in place.
        File next = new File(chamber.getPath() + ".new");
        ImageIO.write(picture, "jpg", next);
        Files.move(next.toPath(), chamber.toPath(), StandardCopyOption.REPLACE_EXISTING);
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
        // seconds × 4 rounds. At the 250 ms step this is the named number of seconds of the
        // machine's time, but at 50 ms the 150 rounds of await give only 7.5 s, and at 0 the clock
        // stands. Real time is at least rounds × 50 ms.
        for (int i = 0; i < seconds * 4 && !until.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(clockStepMillis, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return until.getAsBoolean();
    }

    /** The first event of the type that matches, published after the one given (or any). */
    private static <T extends Event> T await(Class<T> type, Predicate<T> match, Event after) throws InterruptedException {
        // A one-element array, because the lambda can only write to a captured final reference.
        Object[] seen = new Object[1];
        // When after is null, indexOf returns −1, so any matching event qualifies. Each round
        // scans the whole list again.
        run(() -> events.stream().filter(e -> type.isInstance(e) && match.test(type.cast(e))
                && events.indexOf(e) > events.indexOf(after)).findFirst().map(e -> seen[0] = e).isPresent(), 150);
        // The failure message shows the last 12 published events, to see where the machine
        // stopped.
        assertNotNull("the machine publishes " + type.getSimpleName() + " after "
                + events.subList(Math.max(0, events.size() - 12), events.size()), seen[0]);
        return type.cast(seen[0]);
    }

    private static Event awaitState(String state, Event after) throws InterruptedException {
        // Matches a state change by the name of the state it went to.
        return await(OutputEvent.StateChanged.class, e -> e.to.equals(state), after);
    }

    /** A bottle comes in through the entrance into the chamber, in front of the camera, and scanner A reads its label. */
    private static Event scanInChamber(String barcode, Event after) throws Exception {
        // The deposit runs at the pace of the devices, the clock standing from the bottle's way into
        // the chamber until the label's frame has travelled, so that the late label's grace (1 s of
        // the machine's time) does not run out while the test waits under load.
        clockStepMillis = 50;
        film(400);
        Event entering = awaitState("WAIT_EYE2", after);
        clockStepMillis = 0;
        // The bottle now reaches x 1220, well inside the frame, while the clock stands.
        film(1220);
        Event inside = awaitState("WAIT_BARCODE_RESOLVED", entering);
        host.scannerA.pushBarcode(1, barcode);
        // Returns the scan event itself; callers chain their next wait after it.
        Event scanned = await(InputEvent.BarcodeScanned.class, e -> true, inside);
        // The clock moves again, slowly, for the rest of the container's way.
        clockStepMillis = 50;
        return scanned;
    }

    /** A bottle of the article list goes in: past the photo eyes onto the scale, and pushed on past the door. */
    private static Event deposit(String barcode, Event after) throws Exception {
        // After the scan the machine waits for the weight; the photo eyes and the scale follow in
        // order.
        Event seen = awaitState("WAIT_WEIGHT", scanInChamber(barcode, after));
        for (int eye = 1; eye <= 4; eye++) {
            // The loop variable is copied, because the lambda can capture only an effectively
            // final value.
            int covered = eye;
            // Each round covers exactly one eye, 1 to 4 in turn, and awaits the change that
            // matches it, published after the previous one.
            host.board.pushPhotoEyes(eye == 1, eye == 2, eye == 3, eye == 4, eye);
            seen = await(InputEvent.PhotoEyesChanged.class, e -> e.eye1 == (covered == 1) && e.eye2 == (covered == 2)
                    && e.eye3 == (covered == 3) && e.eye4 == (covered == 4), seen);
        }
        host.board.pushWeight(1, 30);
        // Waits for the door-settle timer that the weight triggers, then for eye 4 covered again
        // after it.
        Event pushing = await(InputEvent.TimerFired.class, e -> e.token.equals("doorSettle"), seen);
        await(InputEvent.PhotoEyesChanged.class, e -> e.eye4, pushing);
        // The belt is empty and all eyes are clear, so the container can count as accepted.
        film(0);
        host.board.pushPhotoEyes(false, false, false, false, 5);
        // Accepted and ready are awaited after pushing, so events from an earlier container cannot
        // match.
        Event accepted = await(OutputEvent.ContainerAccepted.class, e -> barcode.equals(e.barcode), pushing);
        Event ready = await(OutputEvent.ReadyForNextContainer.class, e -> true, accepted);
        // Back to the normal step once the machine is ready for the next container.
        clockStepMillis = 250;
        return ready;
    }

    /** The machine takes containers: its start-up check passed and nothing is in the way. */
    private static boolean welcome() {
        // Null-safe: before the first status report the machine is not counted as welcoming.
        OutputEvent.DisplayStatusChanged status = MachineRuntime.current().displayStatus();
        return status != null && status.status == OutputEvent.DisplayStatusChanged.Status.WELCOME;
    }

    /**
     * What the runtime reports, on the machine's event bus. While a board's thread is delivering its
     * frames the bus only queues the report, and that thread hands it on after them.
     */
    private static void report(Event event) throws InterruptedException {
        // Posts the event, then waits up to 500 × 10 ms = 5 s until the subscriber has seen this
        // very instance (compared by identity), and finally idles the looper so the pages react.
        MachineRuntime.current().algorithm().events().post(event);
        for (int i = 0; i < 500 && events.stream().noneMatch(e -> e == event); i++) {
            Thread.sleep(10);
        }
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

    /**
     * Looks the id up inside the page, so an id used on several pages resolves to the button of
     * the page given.
     */
    private static void tap(SingaporeWelcomeActivity activity, int page, int id) {
        activity.findViewById(page).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void shows(SingaporeWelcomeActivity activity, SingaporeFlow.Screen screen, int page) {
        // Checks both the flow's state and the page shown, since either could move without the
        // other.
        assertEquals(screen, SingaporeFlow.peek().screen());
        assertEquals(View.VISIBLE, activity.findViewById(page).getVisibility());
    }

    @Test
    public void customerFlow() throws Exception {
        ActivityController<SingaporeWelcomeActivity> controller =
                Robolectric.buildActivity(SingaporeWelcomeActivity.class).setup();
        SingaporeWelcomeActivity activity = controller.get();
        SingaporeFlow flow = SingaporeFlow.peek();
        // Subscribes before the start, so events holds everything from the first report on.
        MachineRuntime.current().algorithm().events().subscribe(events::add);

        // A start-up check that fails under load shows the welcome for a moment, before its
        // results are all in: the machine has started once the welcome holds.
        int[] held = new int[1];
        // held counts the rounds in a row where the status is WELCOME and the flow shows the
        // welcome page, and any miss resets it. The call succeeds after 11 such rounds, 2.75 s of
        // the machine's time, within 2400 rounds.
        assertTrue("the machine starts to the welcome page", run(() -> (welcome()
                && flow.screen() == SingaporeFlow.Screen.WELCOME ? ++held[0] : (held[0] = 0)) > 10, 600));
        shows(activity, SingaporeFlow.Screen.WELCOME, R.id.screenWelcome);

        // The resting page follows the machine's status.
        report(new OutputEvent.DisplayStatusChanged(OutputEvent.DisplayStatusChanged.Status.OUT_OF_ORDER,
                null, null, Collections.emptyList(), 0, 0, null));
        // An out-of-order status takes the resting page to the fault screen, which uses the reject
        // page's view.
        shows(activity, SingaporeFlow.Screen.FAULT, R.id.screenReject);
        assertEquals(View.GONE, activity.findViewById(R.id.screenWelcome).getVisibility());
        report(new OutputEvent.DisplayStatusChanged(OutputEvent.DisplayStatusChanged.Status.WELCOME,
                null, null, Collections.emptyList(), 0, 0, null));
        shows(activity, SingaporeFlow.Screen.WELCOME, R.id.screenWelcome);

        // The language bar: the template's languages, the texts in the one picked.
        TextView start = activity.findViewById(R.id.tvVisitorLogin);
        assertEquals("START", start.getText().toString());
        find(activity.findViewById(R.id.llLanguages), "Melayu").performClick();
        // Clicking a language sets the application locales to that language's code.
        assertEquals("ms", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        // The host applies the picked locale and recreates the activity, as Android does.
        RuntimeEnvironment.setQualifiers("ms");
        // recreate gives a new activity, so the variable is replaced; flow, taken earlier, stays
        // the same process-wide instance.
        activity = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals("MULA", ((TextView) activity.findViewById(R.id.tvVisitorLogin)).getText().toString());

        // START opens the deposit; the pages follow what the machine reports. Two bottles of the
        // cloud's article list go in.
        tap(activity, R.id.screenWelcome, R.id.llVisitorLogin);
        shows(activity, SingaporeFlow.Screen.DEPOSIT, R.id.screenDeposit);
        // Each deposit waits after the previous one's ready event, so the second bottle cannot
        // match the first bottle's events.
        Event last = deposit("4006381333931", null);
        last = deposit("4006381333948", last);
        assertEquals("2", ((TextView) activity.findViewById(R.id.tvPlasticCount)).getText().toString());
        // A bottle whose label the list does not know is sent back.
        OutputEvent.ContainerRejected rejected = await(OutputEvent.ContainerRejected.class, e -> true,
                scanInChamber("4900000000009", last));
        assertEquals(RejectReason.UNKNOWN_BARCODE, rejected.reason);
        assertTrue(run(() -> flow.screen() == SingaporeFlow.Screen.REJECT, 10));
        shows(activity, SingaporeFlow.Screen.REJECT, R.id.screenReject);
        assertEquals("Container not eligible.", ((TextView) activity.findViewById(R.id.screenReject)
                .findViewById(R.id.tvRjectText)).getText().toString());
        tap(activity, R.id.screenReject, R.id.llFinish);
        shows(activity, SingaporeFlow.Screen.DEPOSIT, R.id.screenDeposit);
        // The belt is emptied and the normal step restored before waiting for the machine to go
        // back to waiting for a barcode.
        film(0);
        clockStepMillis = 250;
        awaitState("WAIT_BARCODE", rejected);
        // The open order id is taken now, to match it against the visit the cloud receives later.
        String visit = MachineRuntime.current().openOrderId();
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

        // PRINT TICKET: the receipt printer prints the voucher, and the visit is posted to the cloud.
        int tickets = host.printer.tickets().size();
        tap(activity, R.id.screenFinish, R.id.llPrint);
        assertTrue("the voucher is printed", run(() -> flow.screen() == SingaporeFlow.Screen.WELCOME, 30));
        shows(activity, SingaporeFlow.Screen.WELCOME, R.id.screenWelcome);
        assertNotNull("the printer cut the voucher", host.printer.awaitTicket(tickets + 1, 10_000));
        // Waits for a posting request whose orderId is the visit captured before the deposit
        // ended.
        assertTrue("the cloud has the visit", run(() -> host.cloud.received().stream().anyMatch(r ->
                r.path.contains("/user/posting") && visit.equals(r.form.get("orderId"))), 60));

        // The next customer asks for PayLah: the QR code the QR reader reads goes to the cloud, which
        // knows no such wallet; the refund fails and PayLah is off for this visit.
        tap(activity, R.id.screenWelcome, R.id.llVisitorLogin);
        // Reports a tally worth 0.20, so the finish page has an amount to pay out.
        report(new OutputEvent.TallyChanged(0, 2, 0, 0.20));
        tap(activity, R.id.screenDeposit, R.id.btTap);
        assertTrue(run(() -> flow.screen() == SingaporeFlow.Screen.FINISH, 10));
        tap(activity, R.id.screenFinish, R.id.llPaylah);
        shows(activity, SingaporeFlow.Screen.PAY_TIP, R.id.screenPayTip);
        host.board.pushQrCode("NOT-A-WALLET");
        // The code is not one the cloud knows, so the flow must end on the payment-failed page.
        assertTrue("the cloud refuses the wallet", run(() -> flow.screen() == SingaporeFlow.Screen.PAY_FAILED, 30));
        shows(activity, SingaporeFlow.Screen.PAY_FAILED, R.id.screenPayFailed);
        assertFalse(flow.paylahOffered());
        // The QR code must have gone to the cloud as the pay-link reference of a validation
        // request.
        assertTrue(host.cloud.received().stream().anyMatch(r -> r.path.endsWith("paymentValidateRequest")
                && "NOT-A-WALLET".equals(r.form.get("payLinkReference"))));

        // CHANGE MODE: the cloud offers card refunds, and the EZ-Link terminal on USB pays the deposit.
        tap(activity, R.id.screenPayFailed, R.id.llChangeMode);
        shows(activity, SingaporeFlow.Screen.FINISH, R.id.screenFinish);
        assertTrue(flow.ezlinkUsable());
        // Offered only after the mode change, once the card refund is usable.
        tap(activity, R.id.screenFinish, R.id.llEZlink);
        assertTrue("the terminal pays", run(() -> flow.screen() == SingaporeFlow.Screen.PAY_FINISH, 50));
        shows(activity, SingaporeFlow.Screen.PAY_FINISH, R.id.screenPayFinish);
        assertEquals(PayoutKind.PAYMENT, flow.chosen());
        // The terminal's first request must carry the 0.20 that the earlier tally reported.
        assertTrue(host.terminal.requests().get(0).contains("\"amount\":\"0.20\""));
        tap(activity, R.id.screenPayFinish, R.id.llFinish);
        shows(activity, SingaporeFlow.Screen.WELCOME, R.id.screenWelcome);

        // The next customer's wallet is one the cloud knows: validated under the order, confirmed, paid.
        host.cloud.registerPaylahReference("PAYLAH-WALLET-1");
        tap(activity, R.id.screenWelcome, R.id.llVisitorLogin);
        // A new tally of 0.10 gives this visit its amount.
        report(new OutputEvent.TallyChanged(1, 0, 0, 0.10));
        tap(activity, R.id.screenDeposit, R.id.btTap);
        assertTrue(run(() -> flow.screen() == SingaporeFlow.Screen.FINISH, 10));
        // Taken after the finish page shows, so the wait for payment can be checked against this
        // order.
        String order = MachineRuntime.current().openOrderId();
        tap(activity, R.id.screenFinish, R.id.llPaylah);
        host.board.pushQrCode("PAYLAH-WALLET-1");
        assertTrue("the cloud validates the wallet",
                run(() -> flow.paylahStep() == SingaporeFlow.PaylahStep.CONFIRM, 50));
        tap(activity, R.id.screenPayTip, R.id.llConfirm);
        assertTrue("the cloud pays", run(() -> flow.screen() == SingaporeFlow.Screen.PAY_FINISH, 30));
        // The payment reference must be the open order taken before the wallet step.
        assertEquals(order, flow.paidReference());
        assertEquals(PayoutKind.PAYMENT, flow.chosen());
        // The cloud must have received a validation for this order with the customer's
        // confirmation set.
        assertTrue(host.cloud.received().stream().anyMatch(r -> r.path.endsWith("paymentValidateRequest")
                && order.equals(r.form.get("transactionId")) && "true".equals(r.form.get("customerConfirmed"))));

        // The last customer's voucher meets a printer that was unplugged: the print error page,
        // which has no button, runs out into the welcome page.
        tap(activity, R.id.screenPayFinish, R.id.llFinish);
        tap(activity, R.id.screenWelcome, R.id.llVisitorLogin);
        report(new OutputEvent.TallyChanged(1, 0, 0, 0.10));
        tap(activity, R.id.screenDeposit, R.id.btTap);
        assertTrue(run(() -> flow.screen() == SingaporeFlow.Screen.FINISH, 10));
        // The printer is stopped before the print is asked for, so the voucher cannot print.
        host.printer.stop();
        tap(activity, R.id.screenFinish, R.id.llPrint);
        assertTrue("the print error shows", run(() -> flow.screen() == SingaporeFlow.Screen.PRINT_ERROR, 30));
        shows(activity, SingaporeFlow.Screen.PRINT_ERROR, R.id.screenPrintError);
        // Up to 90 s of the machine's time for the print error page to time out back to the
        // welcome page.
        assertTrue(run(() -> flow.screen() == SingaporeFlow.Screen.WELCOME, 90));
        shows(activity, SingaporeFlow.Screen.WELCOME, R.id.screenWelcome);
    }
}
