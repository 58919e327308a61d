/*
 * Drives the native pages of a deposit-and-refund kiosk flow: SingaporeFlow calls show on each
 * state change, and show makes exactly one page visible and fills it from the flow's tally,
 * payment state and localized texts. attach builds the instance, wires each page's buttons to flow
 * actions, registers with the flow and starts a main-looper ticker; detach must undo the last two
 * when the activity goes away. Texts are loaded from MachineRuntime, cached between calls, wrapped
 * per call with the current language and shared with the flow through useTexts. Small
 * null-tolerant view helpers at the end do the lookups, text fallbacks, visibility changes and
 * spinner animation.
 */
package com.torlarex.ui.singapore;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.runtime.DisplayTexts;
import com.torlarex.runtime.MachineRuntime;
import com.torlarex.runtime.ScreenConfig;
import com.torlarex.runtime.VoucherService;
import com.torlarex.velrabex.events.OutputEvent;
import com.torlarex.velrabex.events.PayoutKind;
import com.torlarex.velrabex.events.ReadinessItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Native Singapore screens driven by {@link SingaporeFlow}: one page per
 * flow screen, shown and filled on every state change.
 */
final class SingaporeScreens implements SingaporeFlow.View {

    private final Activity activity;
    private final SingaporeFlow flow;

    /**
     * Page roots are looked up once in the constructor; a page missing from the layout is null,
     * which the set, click, image, page and visible helpers skip.
     */
    private final View welcome;
    private final View deposit;
    private final View reject;
    private final View noActivity;
    private final View noActivity2;
    private final View finish;
    private final View payFinish;
    private final View printError;
    private final View blockedDoor;
    private final View payTip;
    private final View payFailed;
    private final View footer;

    // Display texts are cached and reloaded on a screen change, on the
    // welcome and fault screens, and once they are older than 10 seconds.
    private SingaporeFlow.Screen shown;
    private DisplayTexts cachedTexts;
    /**
     * Time of the last text load, from elapsedRealtime, so changes to the wall clock do not affect
     * the 10-second freshness check in show.
     */
    private long cachedAt;

    // Refreshes the EZ-link offline bar on the welcome and deposit pages
    // every 3 seconds.
    private final Handler overlayTicker = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after every run, so the chain started by attach keeps going until detach
     * removes it; posting it a second time would start a second chain.
     */
    private final Runnable overlayTick = new Runnable() {
        @Override
        public void run() {
            ezlinkBar();
            overlayTicker.postDelayed(this, 3000);
        }
    };

    /**
     * Only attach constructs this, so the click wiring and registration steps that follow are
     * never skipped.
     */
    private SingaporeScreens(Activity activity, SingaporeFlow flow) {
        this.activity = activity;
        this.flow = flow;
        this.welcome = activity.findViewById(R.id.screenWelcome);
        this.deposit = activity.findViewById(R.id.screenDeposit);
        this.reject = activity.findViewById(R.id.screenReject);
        this.noActivity = activity.findViewById(R.id.screenNoActivity);
        this.noActivity2 = activity.findViewById(R.id.screenNoActivity2);
        this.finish = activity.findViewById(R.id.screenFinish);
        this.payFinish = activity.findViewById(R.id.screenPayFinish);
        this.printError = activity.findViewById(R.id.screenPrintError);
        this.blockedDoor = activity.findViewById(R.id.screenBlockedDoor);
        this.payTip = activity.findViewById(R.id.screenPayTip);
        this.payFailed = activity.findViewById(R.id.screenPayFailed);
        this.footer = activity.findViewById(R.id.clFooter);
    }

    /** Binds the screens to the current Singapore flow. Null when no flow
     *  exists. */
    static SingaporeScreens attach(Activity activity) {
        SingaporeFlow flow = SingaporeFlow.get();
        if (flow == null) return null;
        SingaporeScreens screens = new SingaporeScreens(activity, flow);
        // Clicks are wired before the screens are handed to the flow, so the pages already respond
        // when the flow starts driving them.
        screens.bindClicks();
        flow.attach(screens);
        // The first bar refresh runs on the next main-loop pass; later ones follow every 3000 ms
        // from overlayTick itself.
        screens.overlayTicker.post(screens.overlayTick);
        return screens;
    }

    void detach() {
        flow.detach(this);
        // Without this the ticker would keep reposting and reading the flow after the activity is
        // gone.
        overlayTicker.removeCallbacks(overlayTick);
    }

    private void ezlinkBar() {
        boolean offline = flow.ezlinkOfflineBar();
        for (View page : new View[] { welcome, deposit }) {
            View bar = page == null ? null : page.findViewById(R.id.tvEzlinkOfflineOverlay);
            // Visibility is changed only when the bar's current state differs from the flow's
            // offline flag, so the 3-second tick does no redundant work on an unchanged bar.
            if (bar != null && (bar.getVisibility() == View.VISIBLE) != offline) {
                bar.setVisibility(offline ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Lookups are scoped to each page root, so the same id on different pages maps to different
     * actions: llFinish is BACK on the reject page but END on the pay-finish page. Both PRINT
     * tiles choose a voucher payout, with different reason strings.
     */
    private void bindClicks() {
        click(welcome, R.id.llVisitorLogin, flow::start);
        click(deposit, R.id.btTap, flow::refundPressed);
        click(reject, R.id.llFinish, flow::backToDeposit);
        click(reject, R.id.llConfirm, flow::refundPressed);
        click(noActivity, R.id.llFinish, flow::backToDeposit);
        click(noActivity, R.id.llConfirm, flow::refundPressed);
        click(noActivity2, R.id.llConfirm, flow::backToFinish);
        click(finish, R.id.llPrint, () -> flow.choose(PayoutKind.VOUCHER, "print ticket"));
        click(payFinish, R.id.llFinish, flow::done);
        click(blockedDoor, R.id.llFinish, flow::blockedDoorPressed);
        click(finish, R.id.llPaylah, flow::paylahChosen);
        click(finish, R.id.btnPaylah, flow::paylahChosen);
        click(finish, R.id.llEZlink, flow::ezlinkChosen);
        click(finish, R.id.btnEZlink, flow::ezlinkChosen);
        click(payTip, R.id.llConfirm, flow::paylahConfirmed);
        click(payTip, R.id.llFinish, flow::paylahBack);
        click(payFailed, R.id.llChangeMode, flow::changeMode);
        click(payFailed, R.id.llPrint, () -> flow.choose(PayoutKind.VOUCHER, "print ticket after a failed refund"));
    }

    @Override
    public void show(SingaporeFlow flow) {
        // A closing activity gets no view updates, and the cache and shown screen are left as they
        // were.
        if (activity.isFinishing()) return;
        SingaporeFlow.Screen screen = flow.screen();
        long now = android.os.SystemClock.elapsedRealtime();
        // Example: staying on DEPOSIT with texts loaded 4 s ago reuses the cache, 11 s ago reloads
        // it, and moving to REJECT reloads at once. WELCOME and FAULT reload on every call.
        if (cachedTexts == null || screen != shown
                || screen == SingaporeFlow.Screen.WELCOME
                || screen == SingaporeFlow.Screen.FAULT
                || now - cachedAt > 10_000L) {
            cachedTexts = texts();
            cachedAt = now;
        }
        // Built on every call even when the texts are cached, so a change of locale takes effect
        // on the next show; the flow receives the same instance the pages are filled with.
        SingaporeTexts t = new SingaporeTexts(cachedTexts, language());
        flow.useTexts(t);
        // Updated after the cache check so that the next call compares against this screen.
        shown = screen;
        // Each page test matches one screen, except that the reject page serves both REJECT and
        // FAULT. For that reason showFault and showReject each set every reject-page element they
        // differ on: banner, icon, QR code, fault lines and bottom buttons.
        page(welcome, screen == SingaporeFlow.Screen.WELCOME);
        page(deposit, screen == SingaporeFlow.Screen.DEPOSIT);
        page(reject, screen == SingaporeFlow.Screen.REJECT || screen == SingaporeFlow.Screen.FAULT);
        page(noActivity, screen == SingaporeFlow.Screen.NO_ACTIVITY);
        page(noActivity2, screen == SingaporeFlow.Screen.NO_ACTIVITY_2);
        page(finish, screen == SingaporeFlow.Screen.FINISH);
        page(payFinish, screen == SingaporeFlow.Screen.PAY_FINISH);
        page(printError, screen == SingaporeFlow.Screen.PRINT_ERROR);
        page(blockedDoor, screen == SingaporeFlow.Screen.BLOCKED_DOOR);
        page(payTip, screen == SingaporeFlow.Screen.PAY_TIP);
        page(payFailed, screen == SingaporeFlow.Screen.PAY_FAILED);
        page(footer, screen == SingaporeFlow.Screen.WELCOME
                || screen == SingaporeFlow.Screen.FAULT);
        // There is no default branch: a screen with no case here gets no fill, and every page test
        // above is false for it, so all pages stay hidden.
        switch (screen) {
            case WELCOME: showWelcome(t); break;
            case FAULT: showFault(flow, t); break;
            case DEPOSIT: showDeposit(flow, t); break;
            case REJECT: showReject(flow, t); break;
            case NO_ACTIVITY: showNoActivity(flow, t, false); break;
            case NO_ACTIVITY_2: showNoActivity(flow, t, true); break;
            case FINISH: showFinish(flow, t); break;
            case PAY_FINISH: showPayFinish(flow, t); break;
            case PRINT_ERROR: showPrintError(flow, t); break;
            case BLOCKED_DOOR: showBlockedDoor(flow, t); break;
            case PAY_TIP: showPayTip(flow, t); break;
            case PAY_FAILED: showPayFailed(flow, t); break;
        }
    }

    private void showWelcome(SingaporeTexts t) {
        // The language bar is installed on every welcome show; the status line below is cleared
        // because its fallback is an empty string.
        LanguageBar.install(activity);
        set(welcome, R.id.tvVisitorLogin, t.text("welcomePage.normal.startButton"), "START");
        set(welcome, R.id.tvMachineStatus, null, "");
    }

    /** Machine fault on the reject page: icon, title, message, QR code and
     *  fault lines, without the bottom buttons. Texts come from "HDBEMPage",
     *  with built-in defaults when a key is missing. */
    private void showFault(SingaporeFlow flow, SingaporeTexts t) {
        // The first match picks the text key: a DOORWAY_BLOCKED status, then a problem id
        // containing "binsNotFull", then one containing "network" or "server". Example: a single
        // problem with id "serverLink" gives "networkDown" and the network icon; no match keeps
        // "fault".
        OutputEvent.DisplayStatusChanged status = flow.status();
        List<ReadinessItem> problems = status == null ? null : status.problems;
        String key = "fault";
        int icon = R.drawable.machine_unavailable_icon;
        if (status != null && status.status == OutputEvent.DisplayStatusChanged.Status.DOORWAY_BLOCKED) {
            key = "machineJammed";
            icon = R.drawable.machine_unavailable_icon;
        } else if (contains(problems, "binsNotFull")) {
            key = "machineFull";
            icon = R.drawable.machine_unavailable_icon;
        } else if (contains(problems, "network") || contains(problems, "server")) {
            key = "networkDown";
            icon = R.drawable.network_connection_lost_icon;
        }
        // Looked up as HDBEMPage.<key>.title; a missing key falls back to defaultFaultTitle for
        // the same key.
        String title = t.text("HDBEMPage." + key + ".title");
        set(reject, R.id.tvRjectText, title, defaultFaultTitle(key));
        set(reject, R.id.tvMessageHint, t.text("HDBEMPage." + key + ".text"),
                "Please try again later or visit another machine.");
        // The fault variant has no banner behind the title.
        View bannerBg = reject.findViewById(R.id.llRejectTextBg);
        // Colour 0 is fully transparent, which removes the banner that showReject sets on the same
        // view.
        if (bannerBg != null) bannerBg.setBackgroundColor(0);
        image(reject, R.id.ivRejectIcon, icon);
        // Only the fault variant shows the QR code and the fault lines.
        visible(reject.findViewById(R.id.ivWebSiteQrcode), true);
        TextView faultLines = reject.findViewById(R.id.tvFaultLines);
        // Returns null when there are no problems, which hides the lines view instead of showing
        // it empty.
        String lines = faultLines(t, problems);
        visible(faultLines, lines != null);
        if (faultLines != null && lines != null) faultLines.setText(lines);
        // The fault page offers no actions, so the bottom bar that showReject shows is hidden
        // again.
        visible(reject.findViewById(R.id.clBottom), false);
        visible(reject.findViewById(R.id.llFailedDetectItems), false);
    }

    /** Deposit page: status icon (READY or PROCESSING), counts per container
     *  type, running total and the countdown. */
    private void showDeposit(SingaporeFlow flow, SingaporeTexts t) {
        OutputEvent.TallyChanged tally = flow.tally();
        boolean processing = flow.processing();
        // INVISIBLE rather than GONE keeps the icon's space, so switching between READY and
        // PROCESSING does not shift the layout.
        visible(deposit.findViewById(R.id.ivStatus), !processing, View.INVISIBLE);
        // While processing, the spinning wheel is shown over its background.
        visible(deposit.findViewById(R.id.ivProcessingBG), processing, View.INVISIBLE);
        View spinner = deposit.findViewById(R.id.ivProcessing);
        visible(spinner, processing, View.INVISIBLE);
        // spin starts the rotation only if none is running, so repeated shows while processing do
        // not restart it.
        spin(spinner, processing);
        set(deposit, R.id.tvIconText2, t.text(processing
                ? "postingPage.status.text1" : "postingPage.status.text2"),
                processing ? "PROCESSING" : "READY");
        // The tip is hidden while processing.
        visible(deposit.findViewById(R.id.tv_tip), !processing);
        set(deposit, R.id.tv_tip, t.text("postingPage.text"), "Please continue");
        // Rows follow the configured container types; captions fall back to
        // the type name.
        List<ScreenConfig.ContainerType> types = screenConfig().containerTypes();
        set(deposit, R.id.tvPlastic, types.size() > 0 ? caption(t, types.get(0)) : null, "Bottle");
        set(deposit, R.id.tvCans, types.size() > 1 ? caption(t, types.get(1)) : null, "Can");
        // Example: with one configured type and 2 cans counted, the row still shows, with the
        // fallback caption "Can"; with no configured type at all both captions use their
        // fallbacks.
        visible(deposit.findViewById(R.id.llCans), types.size() > 1 || tally.cans > 0);
        set(deposit, R.id.tvPlasticCount, null, String.valueOf(tally.bottles));
        set(deposit, R.id.tvCansCount, null, String.valueOf(tally.cans));
        set(deposit, R.id.tvFinish, t.text("postingPage.amountButton"), "REFUND: ");
        set(deposit, R.id.tvTotallView2, null, amount(tally.totalDeposit));
        // BACK while nothing has been accepted, otherwise TAP TO REFUND.
        boolean nothingAccepted = tally.accepted() == 0;
        set(deposit, R.id.tvTap, t.text(nothingAccepted
                        ? "postingPage.backButton" : "postingPage.confirmButton"),
                nothingAccepted ? "BACK" : "TAP TO REFUND");
        // Refilled on every show, so the countdown text is only as current as the flow's last
        // state change.
        timer(deposit, flow);
    }

    /** Reject page: title by reject reason, message, icon, BACK and END or
     *  REFUND with the amount. */
    private void showReject(SingaporeFlow flow, SingaporeTexts t) {
        OutputEvent.ContainerRejected reason = flow.lastReject();
        OutputEvent.TallyChanged tally = flow.tally();
        boolean nothingAccepted = tally.accepted() == 0;
        // With no recorded reject, the group is derived from a null reason; defaultRejectTitle
        // maps any unknown group to "Object invalid.".
        String group = SingaporeTexts.rejectGroup(reason == null ? null : reason.reason);
        // Precise code key first (errorText.CODE), group key as the fallback,
        // then the built-in default.
        String code = String.valueOf(SingaporeTexts.rejectCode(reason == null ? null : reason.reason));
        // The precise key is tried before the group key; a code without a text falls through.
        String title = t.text("invalidScanningPage.errorText." + code);
        // Fallback order for the title: errorText.<code>, then <group>.title, then the built-in
        // group default.
        if (title == null) title = t.text("invalidScanningPage." + group + ".title");
        set(reject, R.id.tvRjectText, title, defaultRejectTitle(group));
        // Body line: the screen-level text1/text2 first, the group's text as
        // the fallback.
        String body = t.text("invalidScanningPage." + (nothingAccepted ? "text1" : "text2"));
        // The screen-level text1 or text2 wins over the group's own text1 or text2; text1 is used
        // when nothing was accepted.
        if (body == null) body = t.text("invalidScanningPage." + group
                + "." + (nothingAccepted ? "text1" : "text2"));
        set(reject, R.id.tvMessageHint, body, "Please try another container.");
        // Translucent banner behind title and message.
        View bannerBg = reject.findViewById(R.id.llRejectTextBg);
        if (bannerBg != null) bannerBg.setBackgroundColor(0x94F5222D);
        // The objectInvalid group gets the machine error image; every other group gets the barcode
        // icon.
        image(reject, R.id.ivRejectIcon, "objectInvalid".equals(group)
                ? R.mipmap.machine_error : R.drawable.barcode_not_registered_icon);
        // These undo the fault variant, which shares this page, so FAULT followed by REJECT shows
        // no QR code or fault lines.
        visible(reject.findViewById(R.id.ivWebSiteQrcode), false);
        visible(reject.findViewById(R.id.tvFaultLines), false);
        visible(reject.findViewById(R.id.llFailedDetectItems), false);
        visible(reject.findViewById(R.id.clBottom), true);
        set(reject, R.id.tvBack, t.text("invalidScanningPage.backButton"), "BACK");
        set(reject, R.id.tvConfirm, t.text(nothingAccepted
                        ? "invalidScanningPage.endButton" : "invalidScanningPage.amountButton"),
                nothingAccepted ? "END" : "REFUND: ");
        set(reject, R.id.tvPrice, null, nothingAccepted ? "" : amount(tally.totalDeposit));
        timer(reject, flow);
    }

    /** No-activity pages: title, message, BACK and END or REFUND with the
     *  amount, and the countdown. */
    private void showNoActivity(SingaporeFlow flow, SingaporeTexts t, boolean second) {
        // The second page always uses text3. The first uses text2 when nothing was accepted and
        // text1 otherwise, the reverse of the reject page's order.
        View page = second ? noActivity2 : noActivity;
        OutputEvent.TallyChanged tally = flow.tally();
        boolean nothingAccepted = tally.accepted() == 0;
        set(page, R.id.tvRjectText, t.text("faultPage.noActivityDetected.title"), "No activity detected.");
        String body = second ? t.text("faultPage.noActivityDetected.text3")
                : t.text("faultPage.noActivityDetected." + (nothingAccepted ? "text2" : "text1"));
        set(page, R.id.tvMessageHint, body,
                second ? "Tap REFUND to complete your return."
                        : "Insert a container to continue, or tap REFUND to complete your return.");
        set(page, R.id.tvBack, t.text("faultPage.backButton"), "BACK");
        set(page, R.id.tvConfirm, t.text(nothingAccepted
                        ? "faultPage.endButton" : "faultPage.amountButton"),
                nothingAccepted ? "END" : "REFUND: ");
        set(page, R.id.tvPrice, null, nothingAccepted ? "" : amount(tally.totalDeposit));
        timer(page, flow);
    }

    /** Payment method page: total refund, PayLah and EZ-link tiles and
     *  PRINT TICKET (no BACK on this page). */
    private void showFinish(SingaporeFlow flow, SingaporeTexts t) {
        // The amount is read from the tally on each show.
        double total = flow.tally().totalDeposit;
        visible(finish.findViewById(R.id.llTopInfo), true);
        visible(finish.findViewById(R.id.llSecondTopInfo), false);
        set(finish, R.id.tvRefund, t.text("selectPaymentMethodPage.multipleChoiceText.text1"), "Your refund is: ");
        set(finish, R.id.tvTotalMoney, null, amount(total));
        set(finish, R.id.tvTip, t.text("selectPaymentMethodPage.multipleChoiceText.text2"), "Choose refund mode");
        set(finish, R.id.tvPaylah, t.text("selectPaymentMethodPage.paymentModel.DBS.text"), null);
        set(finish, R.id.btnPaylah, t.text("selectPaymentMethodPage.paymentModel.DBS.text1"), null);
        set(finish, R.id.tvEZlink, t.text("selectPaymentMethodPage.paymentModel.ezlink.text"), null);
        set(finish, R.id.btnEZlink, t.text("selectPaymentMethodPage.paymentModel.ezlink.text1"), null);
        // Methods are selectable only while nothing has been chosen yet.
        boolean canChoose = flow.chosen() == null;
        // Tile and button are gated together, so neither can be tapped after a method has been
        // chosen.
        availability(finish.findViewById(R.id.llPaylah), canChoose && flow.paylahOffered());
        availability(finish.findViewById(R.id.btnPaylah), canChoose && flow.paylahOffered());
        boolean ezlinkOffered = flow.ezlinkOffered();
        boolean ezlinkUsable = flow.ezlinkUsable();
        // Example: EZ-link offered but not usable leaves the container visible, shows the offline
        // label and greys both EZ-link controls to 0.55 alpha; not offered hides the whole
        // container.
        visible(finish.findViewById(R.id.llEzlinkContainer), ezlinkOffered);
        // An offered but unusable EZ-link is marked offline.
        visible(finish.findViewById(R.id.tvEzlinkOffline),
                ezlinkOffered && !ezlinkUsable, View.INVISIBLE);
        availability(finish.findViewById(R.id.llEZlink), canChoose && ezlinkUsable);
        availability(finish.findViewById(R.id.btnEZlink), canChoose && ezlinkUsable);
        visible(finish.findViewById(R.id.llCarbonWallet), false);
        visible(finish.findViewById(R.id.llPrint), true);
        set(finish, R.id.tvPrintTicket, t.text("selectPaymentMethodPage.printButton"), "PRINT TICKET");
        visible(finish.findViewById(R.id.llBack), false);
        View printTile = finish.findViewById(R.id.llPrint);
        // The print tile is disabled and dimmed to 0.5 once any choice exists, which prevents a
        // second payout request.
        if (printTile != null) {
            printTile.setEnabled(canChoose);
            printTile.setAlpha(canChoose ? 1f : 0.5f);
        }
        timer(finish, flow);
    }

    /**
     * Titles whose key is missing keep the layout's own text, because their fallback is null; the
     * time shown is when the page was filled.
     */
    private void showPayFinish(SingaporeFlow flow, SingaporeTexts t) {
        set(payFinish, R.id.tvItem1Title, t.text("transactionSuccessPage.text1"), null);
        set(payFinish, R.id.tvItem2Title, t.text("transactionSuccessPage.text2"), null);
        set(payFinish, R.id.tvItem3Title, t.text("transactionSuccessPage.text3"), null);
        set(payFinish, R.id.tvItem4Title, t.text("transactionSuccessPage.text4"), null);
        set(payFinish, R.id.tvItem1, null, now("dd MMM yyyy, HH:mm:ss"));
        set(payFinish, R.id.tvItem2, null, amount(flow.tally().totalDeposit));
        set(payFinish, R.id.tvItem3, null, flow.paidReference() == null ? "" : flow.paidReference());
        set(payFinish, R.id.tvFinish, t.text("transactionSuccessPage.endButton"), "END");
        timer(payFinish, flow);
    }

    /** Payment guidance: the EZ-link guide without buttons, or the PayLah
     *  steps guide, confirm and processing. Processing hides BACK; CONFIRM
     *  is shown only on the confirm step. */
    private void showPayTip(SingaporeFlow flow, SingaporeTexts t) {
        // Any pay mode other than EZLINK takes the PayLah branch.
        boolean ezlink = flow.payMode() == SingaporeFlow.PayMode.EZLINK;
        View ezlinkGuide = payTip.findViewById(R.id.partEzlinkGuide);
        visible(ezlinkGuide, ezlink);
        // The EZ-link guide has no buttons, so both BACK and CONFIRM are hidden.
        if (ezlink) {
            visible(payTip.findViewById(R.id.partPaylahGuide), false);
            visible(payTip.findViewById(R.id.partPaylahConfirm), false);
            visible(payTip.findViewById(R.id.partPaylahLoading), false);
            set(ezlinkGuide, R.id.tvEzlinkTip, t.text("paymentGuidancePage.ezlink.text"), null);
            visible(payTip.findViewById(R.id.llFinish), false);
            visible(payTip.findViewById(R.id.llConfirm), false);
        } else {
            SingaporeFlow.PaylahStep step = flow.paylahStep();
            View guide = payTip.findViewById(R.id.partPaylahGuide);
            View confirm = payTip.findViewById(R.id.partPaylahConfirm);
            View loading = payTip.findViewById(R.id.partPaylahLoading);
            // Exactly one of the three PayLah parts is visible for the GUIDE, CONFIRM and
            // PROCESSING steps; for any other step all three are hidden.
            visible(guide, step == SingaporeFlow.PaylahStep.GUIDE);
            visible(confirm, step == SingaporeFlow.PaylahStep.CONFIRM);
            visible(loading, step == SingaporeFlow.PaylahStep.PROCESSING);
            set(guide, R.id.tvStep1Desc, t.text("paymentGuidancePage.DBS.text1"), null);
            set(guide, R.id.tvStep2Desc, t.text("paymentGuidancePage.DBS.text2"), null);
            set(guide, R.id.tvStep3Desc, t.text("paymentGuidancePage.DBS.text3"), null);
            set(guide, R.id.tvStep4Desc, t.text("paymentGuidancePage.DBS.text4"), null);
            // The same masked number and amount fill both the confirm and processing parts; a null
            // number shows as empty.
            String mobile = flow.paylah().maskedMobileNumber();
            String topup = amount(flow.tally().totalDeposit);
            set(confirm, R.id.tvDateTime, t.text("paymentInfoPage.text1"), null);
            set(confirm, R.id.tvMobile, t.text("paymentInfoPage.text2"), null);
            set(confirm, R.id.tvTotalRefund, t.text("paymentInfoPage.text3"), null);
            set(confirm, R.id.tvConfirmTime, null, now("dd MMM yyyy, HH:mm:ss"));
            set(confirm, R.id.tvConfirmPhone, null, mobile == null ? "" : mobile);
            set(confirm, R.id.tvConfirmMoney, null, topup);
            set(loading, R.id.tvIconText, t.text("postingPage.status.text1"), "Processing");
            set(loading, R.id.tvDateTime, t.text("paymentProcessingPage.text1"), null);
            set(loading, R.id.tvMobile, t.text("paymentProcessingPage.text2"), null);
            set(loading, R.id.tvTotalRefund, t.text("paymentProcessingPage.text3"), null);
            set(loading, R.id.tvLoadingTime, null, now("dd MMM yyyy, HH:mm:ss"));
            set(loading, R.id.tvLoadingMobile, null, mobile == null ? "" : mobile);
            set(loading, R.id.tvLoadingMoney, null, topup);
            // The wheel turns only in PROCESSING and is cleared on the other steps; a missing
            // loading part is passed as null and ignored.
            spin(loading == null ? null : loading.findViewById(R.id.ivProcessing),
                    step == SingaporeFlow.PaylahStep.PROCESSING);
            // BACK is hidden only while processing, so it cannot interrupt a payment in progress;
            // CONFIRM appears only on the confirm step.
            visible(payTip.findViewById(R.id.llFinish), step != SingaporeFlow.PaylahStep.PROCESSING);
            visible(payTip.findViewById(R.id.llConfirm), step == SingaporeFlow.PaylahStep.CONFIRM);
            set(payTip, R.id.tvBack, t.text("paymentGuidancePage.backButton"), "BACK");
            set(payTip, R.id.tvConfirm, t.text("paymentInfoPage.confirmButton"), "TAP TO CONFIRM");
        }
        // Deposit-only cells of the card stay hidden.
        for (int hidden : new int[] { R.id.tvBottleInfo, R.id.tvBottleWeight,
                R.id.tvTotallInfo, R.id.tvTotallView, R.id.tvTotallFeeView })
            visible(payTip.findViewById(hidden), false);
        timer(payTip, flow);
    }

    /** Refund failure: with no payment mode left only the ticket is offered,
     *  otherwise the refund mode can be changed or a ticket printed. */
    private void showPayFailed(SingaporeFlow flow, SingaporeTexts t) {
        // ticketOnly selects the texts, the icon and whether CHANGE MODE is shown.
        boolean ticketOnly = flow.noPaymentLeft();
        int accepted = flow.tally().accepted();
        boolean nothingAccepted = accepted == 0;
        // When nothing was accepted the message uses text2, otherwise text1.
        if (ticketOnly) {
            set(payFailed, R.id.tvRjectTitle, t.text("faultPage.refundCannotProcessed.title"),
                    "Refund cannot be processed.");
            set(payFailed, R.id.tvRjectMessage,
                    t.text("faultPage.refundCannotProcessed." + (nothingAccepted ? "text2" : "text1")),
                    "Please print the ticket for a manual refund.");
            set(payFailed, R.id.tvPrintTicket, t.text("faultPage.printButton"), "PRINT TICKET");
            image(payFailed, R.id.ivRejectIcon, R.mipmap.machine_error);
        } else {
            set(payFailed, R.id.tvRjectTitle, t.text("networkDisconnectionPage.title"),
                    "Refund mode temporarily unavailable");
            set(payFailed, R.id.tvRjectMessage, t.text("networkDisconnectionPage.text"),
                    "Please change refund mode or print ticket for manual refund.");
            set(payFailed, R.id.tvPrintTicket, t.text("networkDisconnectionPage.printButton"), "PRINT TICKET");
            set(payFailed, R.id.tvChangeMode, t.text("networkDisconnectionPage.selectPaymentMethodButton"), "CHANGE MODE");
            image(payFailed, R.id.ivRejectIcon, R.drawable.network_connection_lost_icon);
        }
        // With no payment mode left only PRINT TICKET remains; the CHANGE MODE label is set only
        // in the other branch.
        visible(payFailed.findViewById(R.id.llChangeMode), !ticketOnly);
        // PRINT TICKET is enabled while nothing has been chosen yet.
        View printTile = payFailed.findViewById(R.id.llPrint);
        // As on the method page, printing is disabled and dimmed once a choice exists.
        if (printTile != null) {
            boolean choices = flow.chosen() == null;
            printTile.setEnabled(choices);
            printTile.setAlpha(choices ? 1f : 0.5f);
        }
        timer(payFailed, flow);
    }

    /** Printer fault page: amount, time and the countdown. */
    private void showPrintError(SingaporeFlow flow, SingaporeTexts t) {
        set(printError, R.id.tvTransactionIDTitle, t.text("printerFaultPage.text1"), null);
        set(printError, R.id.tvConfirmMoneyTitle, t.text("printerFaultPage.text2"), null);
        set(printError, R.id.tvConfirmTimeTitle, t.text("printerFaultPage.text3"), null);
        set(printError, R.id.tvRjectMessage, t.text("printerFaultPage.text4"), null);
        set(printError, R.id.tvRjectTitle, t.text("printerFaultPage.title"), null);
        set(printError, R.id.tvTransactionID, null, "");
        set(printError, R.id.tvConfirmMoney, null, amount(flow.tally().totalDeposit));
        set(printError, R.id.tvConfirmTime, null, now("d MMM yyyy, HH:mm"));
        // The transaction id is blanked, and the time uses a shorter format without seconds.
        timer(printError, flow);
    }

    /** Blocked door page: END or REFUND with the amount, and the countdown. */
    private void showBlockedDoor(SingaporeFlow flow, SingaporeTexts t) {
        set(blockedDoor, R.id.tvTransactionIDTitle, t.text("faultPage.block.text1"), null);
        set(blockedDoor, R.id.tvDateTimeTitle, t.text("faultPage.block.text2"), null);
        set(blockedDoor, R.id.tvRjectMessage, t.text("faultPage.block.text3"), null);
        set(blockedDoor, R.id.tvRjectTitle, t.text("faultPage.block.title"), null);
        set(blockedDoor, R.id.tvTransactionID, null, "");
        set(blockedDoor, R.id.tvConfirmTime, null, now("d MMM yyyy, HH:mm"));
        // Example: 3 accepted containers with a $0.30 total give "REFUND" and ": $0.30"; none
        // accepted gives "END" and an empty amount line.
        boolean sessionEmpty = flow.tally().accepted() == 0;
        set(blockedDoor, R.id.tvConfirm, null, sessionEmpty ? "END" : "REFUND");
        set(blockedDoor, R.id.tvTotallView2, null,
                sessionEmpty ? "" : ": " + amount(flow.tally().totalDeposit));
        timer(blockedDoor, flow);
    }

    private String caption(SingaporeTexts t, ScreenConfig.ContainerType type) {
        // A configured caption for the type's code wins; otherwise the type's own name is shown.
        String configured = t.typeCaption(type.code);
        return configured != null ? configured : type.name;
    }

    // ---------------- text substitution ----------------

    /** Money with the currency symbol ("$" when none is set) unless the
     *  template's DSR flag is set to something other than "y"; then points. */
    private String amount(double value) {
        // A missing runtime, template or display type all count as currency display.
        DevConfigEntity config = template();
        DevConfigEntity.AmountDisplayTypeEntity display =
                config == null ? null : config.getAmountDisplayType();
        boolean currency = display == null
                || "y".equalsIgnoreCase(trim(display.getDSR()));
        if (currency) {
            String symbol = VoucherService.currencySymbol();
            // Locale.ROOT keeps a dot as the decimal separator on every device locale, e.g. 1.5
            // becomes "$1.50" when no symbol is set.
            return (symbol.isEmpty() ? "$" : symbol) + String.format(Locale.ROOT, "%.2f", value);
        }
        // Points are hundredths, rounded: 0.29 times 100 is 28.999999999999996 in floating point,
        // and Math.round turns it into 29, giving "point29".
        return "point" + Math.round(value * 100);
    }

    /** One line per readiness problem: the runtime's fault code with its
     *  message, falling back to the item's label or id. */
    private String faultLines(SingaporeTexts t, List<ReadinessItem> problems) {
        // Null or empty means no problems, and the caller hides the lines view.
        if (problems == null || problems.isEmpty()) return null;
        MachineRuntime runtime = MachineRuntime.current();
        StringBuilder out = new StringBuilder();
        for (ReadinessItem item : problems) {
            // Without a runtime every code is 0, so each line shows only the item's label, or its
            // id when the label is null.
            int errorCode = runtime == null ? 0 : runtime.faultCodeOf(item.id);
            String coded = errorCode == 0 ? null : t.message("L88_ERROR_" + errorCode);
            if (out.length() > 0) out.append('\n');
            String name = item.label != null ? item.label : item.id;
            // A coded line is "<code>  <message>" with two spaces, using the name when no message
            // exists for the code; lines are joined by newlines with none trailing.
            out.append(errorCode == 0 ? name : errorCode + "  " + (coded != null ? coded : name));
        }
        return out.toString();
    }

    /**
     * Keys other than the three chosen in showFault give the generic unavailable message.
     */
    private static String defaultFaultTitle(String key) {
        switch (key) {
            case "machineJammed": return "Machine jammed.";
            case "machineFull": return "Machine is full.";
            case "networkDown": return "Network connection lost.";
            default: return "We\u2019re sorry, machine is temporarily unavailable.";
        }
    }

    private static String defaultRejectTitle(String group) {
        switch (group) {
            case "containerNotEligible": return "Container not eligible.";
            case "barcodeUnreadable": return "Barcode unreadable.";
            default: return "Object invalid.";
        }
    }

    /** Seconds left on the flow's countdown. */
    private void timer(View page, SingaporeFlow flow) {
        set(page, R.id.tvTimer, null, flow.secondsLeft() + "S");
    }

    // ---------------- animation (infinite 2s linear spin) ----------------

    private static void spin(View view, boolean on) {
        // A null view, such as a spinner missing from the layout, is ignored.
        if (view == null) return;
        // Checking the current animation keeps repeated calls from restarting the turn midway.
        if (on && view.getAnimation() == null) {
            // Rotates about the view's centre, one full turn per 2000 ms, repeating forever at
            // constant speed thanks to the linear interpolator.
            RotateAnimation animation = new RotateAnimation(
                    0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(2000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setInterpolator(new LinearInterpolator());
            view.startAnimation(animation);
        } else if (!on && view.getAnimation() != null) {
            view.clearAnimation();
        }
    }

    // ---------------- view helpers ----------------

    /** Available choices stay bright and clickable, unavailable ones grey. */
    private static void availability(View view, boolean available) {
        // Enabled and clickable are both cleared so the view ignores taps while shown greyed at
        // 0.55 alpha.
        if (view == null) return;
        view.setEnabled(available);
        view.setClickable(available);
        view.setAlpha(available ? 1f : 0.55f);
    }

    /**
     * The value wins over the fallback; if both are null the view keeps its current text. A null
     * root, a missing id or a non-TextView view does nothing.
     */
    private static void set(View root, int id, String value, String fallback) {
        if (root == null) return;
        View view = root.findViewById(id);
        if (!(view instanceof TextView)) return;
        String text = value != null ? value : fallback;
        if (text != null) ((TextView) view).setText(text);
    }

    private static void click(View root, int id, Runnable action) {
        View view = root == null ? null : root.findViewById(id);
        // A missing view simply gets no listener, so a button absent from a layout variant does
        // not stop the other pages being wired.
        if (view != null) view.setOnClickListener(v -> action.run());
    }

    private static void image(View root, int id, int drawable) {
        View view = root == null ? null : root.findViewById(id);
        // Only image views are changed; any other view type with that id is left alone.
        if (view instanceof ImageView) ((ImageView) view).setImageResource(drawable);
    }

    private static void page(View view, boolean shown) {
        visible(view, shown);
    }

    private static void visible(View view, boolean shown) {
        visible(view, shown, View.GONE);
    }

    /**
     * The hidden state is GONE by default; callers pass INVISIBLE where the layout must keep the
     * view's space.
     */
    private static void visible(View view, boolean shown, int hidden) {
        if (view != null) view.setVisibility(shown ? View.VISIBLE : hidden);
    }

    private static boolean contains(List<ReadinessItem> items, String fragment) {
        if (items == null) return false;
        for (ReadinessItem i : items)
            if (i != null && i.id != null && i.id.contains(fragment)) return true;
        return false;
    }

    private static String now(String pattern) {
        // English month names keep dates such as "05 Mar 2024" the same on every device locale;
        // the time zone is the device default.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }

    private static String trim(String v) { return v == null ? null : v.trim(); }

    /** Language of the activity's first locale, "en" when there is none. */
    private String language() {
        return activity.getResources().getConfiguration().getLocales().get(0) == null
                ? "en" : activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    // ---------------- runtime values ----------------

    private static DisplayTexts texts() {
        MachineRuntime r = MachineRuntime.current();
        // Without a runtime an empty text set is used, so every page shows only its built-in
        // fallbacks.
        return r == null ? DisplayTexts.NONE : r.displayTexts();
    }

    private static ScreenConfig screenConfig() {
        MachineRuntime r = MachineRuntime.current();
        // Without a runtime an empty configuration is used, and the deposit rows fall back to
        // "Bottle" and "Can".
        return r == null ? ScreenConfig.NONE : r.screenConfig();
    }

    private static DevConfigEntity template() {
        MachineRuntime r = MachineRuntime.current();
        // A null template makes amount show money rather than points.
        return r == null ? null : r.template();
    }

}
