package com.torlarex.runtime;

import com.torlarex.backend.api.CleaningReport;
import com.torlarex.backend.api.SealReport;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.OutputEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * The service dialogs of the machine: the step-by-step cleaning, the seal
 * dialog and switching the machine off and on, mostly driven by scanned QR
 * codes. While a dialog needs it, the machine is held out of service.
 */
public final class ServiceDialogs implements Consumer<Event> {

    public static final String PET = "PET";
    public static final String ALU = "ALU";

    /** The number of steps of the regular cleaning. */
    public static final int CLEANING_STEPS = 3;

    /** Door numbers for {@link Machine#unlockDoor(int)}. */
    public static final int UPPER_DOOR = 0;
    public static final int LOWER_DOOR = 1;

    /** Belt states for {@link Machine#belt(int)}. */
    public static final int BELT_STOP = 0;
    public static final int BELT_FORWARD = 1;
    public static final int BELT_REVERSE = 2;

    static final String SOURCE = "cleaning";
    /**
     * Accepted for USESEAL in addition to the cleaner password, and also the cleaner password
     * itself when the settings give none.
     */
    static final String SEAL_CODE = "CHANGE_ME";

    /** The cleaner password used when the settings give none. */
    static final String DEFAULT_CLEANER_PASSWORD = SEAL_CODE;

    /** The titles of the cleaning steps, in order. */
    static final List<String> STEP_TITLES = Collections.unmodifiableList(Arrays.asList(
            "Clean the barcode reader",
            "Clean the conveyor",
            "Clean the light barriers"));

    /** How long one step may hold the machine before it times out. */
    public static final long STEP_MILLIS = 3 * 60 * 1000L;

    static final List<String> DEFAULT_BAG_SIZES = Collections.unmodifiableList(
            Arrays.asList("10", "20", "30"));

    /** What the dialogs read from and write to the settings. */
    public interface Settings {
        /** The media shown with the given step, or null. */
        String cleaningMedia(int step);

        /** The cleaner password, or null/empty — then {@link #DEFAULT_CLEANER_PASSWORD} holds. */
        String cleanerPassword();

        /** The offered bag sizes, comma-separated, or null/empty for the default. */
        String bagSizes();

        /** Remembers whether the machine has been switched off, for after a restart. */
        default void rememberScreenOff(boolean off) {
        }

        /** Whether the machine was switched off before the restart. */
        default boolean screenOffRemembered() {
            return false;
        }
    }

    /** What the dialogs need from the machine. */
    public interface Machine {

        void belt(int state);

        void unlockDoor(int door);

        void insideLight(boolean on);

        /** Prints a test voucher. */
        default void printTestVoucher() {
        }

        /** Switches the screen on or off. */
        default void screen(boolean on) {
        }
    }

    /**
     * Runs an action after a delay; the returned {@link Runnable} cancels it.
     */
    public interface Delays {
        Runnable after(long millis, Runnable action);
    }

    private final Consumer<Event> post;
    private final Machine machine;
    private final Settings settings;
    private final Consumer<SealReport> seals;
    private final BooleanSupplier depositRunning;
    private final Delays delays;
    private final LongSupplier clock;
    private final Consumer<String> log;
    private final Consumer<CleaningReport> cleanings;

    /**
     * Zero means no cleaning runs; otherwise the 1-based step shown, from 1 to CLEANING_STEPS.
     */
    private int cleaningStep;
    private boolean screenOff;
    private boolean sealOpen;
    /**
     * Cancels the pending timeout of the current step; null when no timer is pending.
     */
    private Runnable cancelStepTimer;

    /** The time the cleaning began. */
    private long cleaningStartedAt;
    private String cleaningBy;
    private String cleaningId;
    private final List<CleaningReport.Step> endedSteps = new ArrayList<>();
    /** The media of the running step and the time it was shown. */
    private String stepMedia;
    private long stepStartedAt;

    /**
     * The sources that hold the machine out of service, with the state each of
     * them holds, in the order they began.
     */
    private final Map<String, InputEvent.ServiceStateChanged.State> held = new LinkedHashMap<>();

    /** The state from outside — restored when the last hold is released. */
    private InputEvent.ServiceStateChanged.State stateBefore = InputEvent.ServiceStateChanged.State.IN_SERVICE;
    private String stateBeforeSource;
    /**
     * The hold state last posted, so an unchanged strongest hold is not posted twice; null after
     * the last hold is released.
     */
    private InputEvent.ServiceStateChanged.State posted;

    public ServiceDialogs(Consumer<Event> post, Machine machine, Settings settings,
                          Consumer<SealReport> seals, BooleanSupplier depositRunning,
                          Delays delays, LongSupplier clock, Consumer<String> log) {
        this(post, machine, settings, seals, depositRunning, delays, clock, log, r -> {});
    }

    public ServiceDialogs(Consumer<Event> post, Machine machine, Settings settings,
                          Consumer<SealReport> seals, BooleanSupplier depositRunning,
                          Delays delays, LongSupplier clock, Consumer<String> log,
                          Consumer<CleaningReport> cleanings) {
        this.post = post;
        this.machine = machine;
        this.settings = settings;
        this.seals = seals;
        this.depositRunning = depositRunning;
        this.delays = delays;
        this.clock = clock;
        this.log = log;
        this.cleanings = cleanings;
    }

    @Override
    public synchronized void accept(Event e) {
        if (e instanceof InputEvent.QrCodeScanned) {
            onQrCode(((InputEvent.QrCodeScanned) e).value);
        } else if (e instanceof InputEvent.ServiceStateChanged) {
            InputEvent.ServiceStateChanged s = (InputEvent.ServiceStateChanged) e;
            // States posted by our own holds are ignored.
            if (held.containsKey(s.source)) return;
            // An outside state is remembered; while a hold is in effect the held state is posted again.
            this.stateBefore = s.state;
            this.stateBeforeSource = s.source;
            // Re-posting the held state makes sure an outside change cannot take the machine back
            // into service while a hold lasts.
            if (!held.isEmpty()) post.accept(new InputEvent.ServiceStateChanged(strongestHold(), firstHolder()));
        }
    }

    private void onQrCode(String scanned) {
        // A null scan becomes the empty string, which matches none of the prefixes and is never
        // taken as a seal number.
        String v = scanned == null ? "" : scanned.trim();
        String password = cleanerPassword();

        if (v.startsWith("CLEAN:")) {
            // The password must match exactly after the prefix; only the whole scan was trimmed,
            // so spaces right after the colon make it fail.
            if (v.substring("CLEAN:".length()).equals(password)) {
                openCleaning("QR code");
            } else {
                log.accept("[ServiceDialogs.onQrCode] CLEAN code with a wrong password");
            }
            return;
        }

        if (v.startsWith("EMPTY:")) {
            if (v.substring("EMPTY:".length()).equals(password)) {
                log.accept("[ServiceDialogs.onQrCode] EMPTY code — unlocking the lower door");
                machine.unlockDoor(LOWER_DOOR);
            } else {
                log.accept("[ServiceDialogs.onQrCode] EMPTY code with a wrong password");
            }
            return;
        }

        if (v.startsWith("USESEAL:")) {
            // The seal code is accepted as well as the cleaner password.
            String p = v.substring("USESEAL:".length());
            if (p.equals(SEAL_CODE) || p.equals(password)) {
                openSeal("QR code");
            } else {
                log.accept("[ServiceDialogs.onQrCode] USESEAL code with a wrong password");
            }
            return;
        }

        if (v.startsWith("TESTVOUCHER:")) {
            String p = v.substring("TESTVOUCHER:".length());
            // The password is checked before the deposit, so a wrong password is logged even while
            // a deposit runs.
            if (!p.equals(password)) {
                log.accept("[ServiceDialogs.onQrCode] TESTVOUCHER code with a wrong password");
            } else if (depositRunning.getAsBoolean()) {
                log.accept("[ServiceDialogs.onQrCode] test voucher ignored — a deposit runs");
            } else {
                log.accept("[ServiceDialogs.onQrCode] printing a test voucher");
                machine.printTestVoucher();
            }
            return;
        }

        if (v.startsWith("SCREEN:")) {
            // The same code switches the machine either way.
            if (v.substring("SCREEN:".length()).equals(password)) {
                // Passing screenOff as on flips the state: when off, it switches on, and the other
                // way round.
                switchScreen(screenOff, "QR code");
            } else {
                log.accept("[ServiceDialogs.onQrCode] SCREEN code with a wrong password");
            }
            return;
        }

        // Any other code scanned while the seal dialog is open is taken as the seal number.
        if (sealOpen && !v.isEmpty()) {
            log.accept("[ServiceDialogs.onQrCode] seal number scanned: " + v);
            post.accept(new OutputEvent.SealCodeScanned(v));
        }
    }

    private String cleanerPassword() {
        String configured = settings.cleanerPassword();
        // Trimmed, so a configured password with surrounding spaces still matches a scanned code.
        return configured == null || configured.trim().isEmpty()
                ? DEFAULT_CLEANER_PASSWORD : configured.trim();
    }

    /** Whether a cleaning runs now. */
    public synchronized boolean isCleaning() {
        return cleaningStep > 0;
    }

    public synchronized boolean isSealOpen() {
        return sealOpen;
    }

    /**
     * Opens the cleaning. Refused while a deposit runs or the machine is
     * switched off; an open seal dialog is cancelled.
     */
    public synchronized boolean openCleaning(String by) {
        if (depositRunning.getAsBoolean()) {
            log.accept("[ServiceDialogs.openCleaning] not while a deposit runs (" + by + ")");
            return false;
        }
        if (screenOff) {
            log.accept("[ServiceDialogs.openCleaning] not while the machine is switched off (" + by + ")");
            return false;
        }
        // The seal dialog is closed first so that cleaning and seal are never open together;
        // openSeal refuses while cleaning.
        if (sealOpen) {
            cancelSeal();
        }
        // A second open while cleaning returns true without starting again, so the running steps
        // and report are kept.
        if (cleaningStep > 0) {
            return true;
        }
        // The machine is held in maintenance and the inside lamp is on for the whole cleaning.
        log.accept("[ServiceDialogs.openCleaning] by " + by + " — machine in maintenance, lamp on");
        // The hold comes before the first step is posted so the machine is already out of service
        // when the step appears.
        holdMaintenance(SOURCE);
        machine.insideLight(true);
        cleaningId = UUID.randomUUID().toString();
        cleaningBy = by;
        cleaningStartedAt = clock.getAsLong();
        endedSteps.clear();
        showStep(1);
        return true;
    }

    /** Moves to the next step; after the last step the cleaning ends. */
    public synchronized void nextCleaningStep() {
        advance("BUTTON");
    }

    private void advance(String how) {
        if (cleaningStep == 0) {
            return;
        }
        // On the last step the cleaning ends instead of moving on; a timeout there reports
        // TIMEOUT, anything else FINISHED.
        if (cleaningStep >= CLEANING_STEPS) {
            endCleaning("TIMER".equals(how) ? "TIMEOUT" : "FINISHED");
        } else {
            endStep(how);
            showStep(cleaningStep + 1);
        }
    }

    /** Cancels a running cleaning. */
    public synchronized void cancelCleaning() {
        if (cleaningStep > 0) {
            endCleaning("CANCELLED");
        }
    }

    /** Moves the belt, only while a cleaning runs. */
    public synchronized void cleaningBelt(int state) {
        if (cleaningStep == 0) {
            return;
        }
        machine.belt(state);
    }

    /** Unlocks a door, only while a cleaning runs. */
    public synchronized void cleaningUnlockDoor(int door) {
        if (cleaningStep == 0) {
            return;
        }
        machine.unlockDoor(door);
    }

    private void showStep(int step) {
        // Stops the previous step's timer before starting the next, so only one timeout is pending
        // at a time.
        stopStepTimer();
        cleaningStep = step;
        // The end time shown with the step; with STEP_MILLIS of 180000 ms, a step shown at clock
        // 1000 ends at 181000.
        long endsAt = clock.getAsLong() + STEP_MILLIS;
        cancelStepTimer = delays.after(STEP_MILLIS, this::stepTimedOut);
        String media = settings.cleaningMedia(step);
        stepStartedAt = clock.getAsLong();
        stepMedia = media;
        log.accept("[ServiceDialogs.showStep] step " + step + "/" + CLEANING_STEPS
                + (media == null ? ", no media" : ", media " + media));
        post.accept(new OutputEvent.CleaningStepShown(step, CLEANING_STEPS, media, endsAt));
    }

    /**
     * Called by the delay; cleaningStep is checked again because the cleaning may have ended
     * before the timer fired.
     */
    private synchronized void stepTimedOut() {
        cancelStepTimer = null;
        if (cleaningStep == 0) {
            return;
        }
        log.accept("[ServiceDialogs.stepTimedOut] step " + cleaningStep + " ran out");
        advance("TIMER");
    }

    /** Records the step that ends now for the report — title and times both. */
    private void endStep(String how) {
        int n = cleaningStep;
        endedSteps.add(new CleaningReport.Step(n, "STEP" + n,
                n <= STEP_TITLES.size() ? STEP_TITLES.get(n - 1) : null,
                stepMedia, stepStartedAt, clock.getAsLong(), how));
    }

    private void stopStepTimer() {
        Runnable cancel = cancelStepTimer;
        cancelStepTimer = null;
        if (cancel != null) {
            cancel.run();
        }
    }

    private void endCleaning(String outcome) {
        // Both TIMEOUT and FINISHED count as completed; only a cancel does not.
        boolean completed = !"CANCELLED".equals(outcome);
        stopStepTimer();
        // The last step is recorded with the way the cleaning ended, so the report always holds
        // every step that was shown.
        endStep("CANCELLED".equals(outcome) ? "CANCEL"
                : "TIMEOUT".equals(outcome) ? "TIMER" : "BUTTON");
        cleaningStep = 0;
        // Belt and lamp are switched off on every outcome, including a cancel from switching the
        // machine off.
        machine.belt(BELT_STOP);
        machine.insideLight(false);
        log.accept("[ServiceDialogs.endCleaning] " + (completed ? "completed" : "cancelled")
                + " (" + outcome + ") — back to " + stateBefore);
        post.accept(new OutputEvent.CleaningEnded(completed));
        // Released after the end event is posted; if other holds remain, the machine stays out of
        // service.
        releaseMaintenance(SOURCE);
        report(outcome);
    }

    /**
     * Hands the cleaning report on; a failure to do so is only logged.
     */
    private void report(String outcome) {
        CleaningReport report = new CleaningReport(cleaningId,
                startedBy(cleaningBy), cleaningBy, cleaningStartedAt,
                clock.getAsLong(), outcome, endedSteps,
                null, 0L);
        // Cleared after the report is built so the next cleaning starts with no steps.
        endedSteps.clear();
        log.accept("[ServiceDialogs.report] " + report);
        try {
            cleanings.accept(report);
        } catch (RuntimeException e) {
            // A failing consumer must not undo the cleaning's end, which has already been posted.
            log.accept("[ServiceDialogs.report] cleaning " + report.cleaningId
                    + " not handed on: " + e);
        }
    }

    /**
     * Maps who opened the cleaning to the kind of starter in the report.
     */
    static String startedBy(String by) {
        if ("QR code".equals(by)) {
            return "QR_CODE";
        }
        // Any starter name ending in " backend" counts as BACKEND, for example "cloud backend".
        if (by != null && by.endsWith(" backend")) {
            return "BACKEND";
        }
        return "UNKNOWN";
    }

    public synchronized boolean isScreenOff() {
        return screenOff;
    }

    public synchronized void restoreScreen() {
        // Only reapplies the remembered off state when the machine is not already off, so it does
        // not hold twice.
        if (!settings.screenOffRemembered() || screenOff) {
            return;
        }
        log.accept("[ServiceDialogs.restoreScreen] switched off at the front before the restart — staying off");
        applyScreenOff();
    }

    /**
     * Switches the machine on or off; ignored while a deposit runs. Switching
     * off also ends a running cleaning and closes the seal dialog.
     */
    synchronized void switchScreen(boolean on, String by) {
        if (depositRunning.getAsBoolean()) {
            log.accept("[ServiceDialogs.switchScreen] ignored — a deposit runs (" + by + ")");
            return;
        }
        // Does nothing when the machine already is in the wanted state; the remembered setting is
        // then left as it is.
        if (on == !screenOff) {
            return;
        }
        // Remembered before the change takes effect, so restoreScreen can restore it after a
        // restart.
        settings.rememberScreenOff(!on);
        if (on) {
            log.accept("[ServiceDialogs.switchScreen] machine switched ON by " + by);
            screenOff = false;
            machine.screen(true);
            post.accept(new OutputEvent.ScreenSwitched(true));
            releaseMaintenance(SCREEN_SOURCE);
        } else {
            log.accept("[ServiceDialogs.switchScreen] machine switched OFF by " + by);
            // Switched off first, so the DISABLED hold outranks the maintenance hold the ending
            // cleaning releases.
            applyScreenOff();
            if (cleaningStep > 0) {
                endCleaning("CANCELLED");
            }
            cancelSeal();
        }
    }

    private void applyScreenOff() {
        screenOff = true;
        // DISABLED here outranks any maintenance hold, so the machine shows switched off even
        // during other holds.
        hold(SCREEN_SOURCE, InputEvent.ServiceStateChanged.State.DISABLED);
        machine.screen(false);
        post.accept(new OutputEvent.ScreenSwitched(false));
    }

    static final String SCREEN_SOURCE = "screen off";

    public synchronized boolean openSeal(String by) {
        // Only one reason is logged; a running cleaning is named first, then switched off, then a
        // deposit.
        if (depositRunning.getAsBoolean() || cleaningStep > 0 || screenOff) {
            log.accept("[ServiceDialogs.openSeal] not now (" + by + "): "
                    + (cleaningStep > 0 ? "cleaning" : screenOff ? "switched off" : "a deposit runs"));
            return false;
        }
        sealOpen = true;
        List<String> bagSizes = bagSizes();
        log.accept("[ServiceDialogs.openSeal] by " + by + ", bag sizes " + bagSizes);
        post.accept(new OutputEvent.SealDialogOpened(bagSizes));
        return true;
    }

    /** The bag sizes from the settings, or the defaults when there are none. */
    synchronized List<String> bagSizes() {
        String configured = settings.bagSizes();
        List<String> sizes = new ArrayList<>();
        if (configured != null) {
            for (String s : configured.split(",")) {
                if (!s.trim().isEmpty()) {
                    sizes.add(s.trim());
                }
            }
        }
        // Returns the unmodifiable defaults when the settings give nothing usable, such as " , ,".
        return sizes.isEmpty() ? DEFAULT_BAG_SIZES : sizes;
    }

    /**
     * Reports the seal. The number is only trimmed; a bad number, material or
     * bag size keeps the dialog open.
     */
    public synchronized SealResult submitSeal(String number, String material, String bagSize) {
        if (!sealOpen) {
            return SealResult.NOT_OPEN;
        }
        String n = number == null ? "" : number.trim();
        // Only decimal digits are accepted; "0012" passes, "12a" or "-12" do not.
        if (n.isEmpty() || !n.matches("\\d+")) {
            return SealResult.BAD_NUMBER;
        }
        if (!PET.equals(material) && !ALU.equals(material)) {
            return SealResult.BAD_MATERIAL;
        }
        String size = bagSize == null ? "" : bagSize.trim();
        if (size.isEmpty()) {
            return SealResult.BAD_BAG_SIZE;
        }
        SealReport report = new SealReport(n, material, size, clock.getAsLong());
        log.accept("[ServiceDialogs.submitSeal] " + report);
        // The dialog closes only after the report was handed on; if seals throws, it stays open.
        seals.accept(report);
        sealOpen = false;
        post.accept(new OutputEvent.SealDialogClosed(n));
        return SealResult.REPORTED;
    }

    /** Closes the seal dialog without a report. */
    public synchronized void cancelSeal() {
        if (!sealOpen) {
            return;
        }
        sealOpen = false;
        log.accept("[ServiceDialogs.cancelSeal] seal dialog cancelled");
        post.accept(new OutputEvent.SealDialogClosed(null));
    }

    /** The outcome of {@link #submitSeal(String, String, String)}. */
    public enum SealResult { REPORTED, NOT_OPEN, BAD_NUMBER, BAD_MATERIAL, BAD_BAG_SIZE }

    public synchronized void holdMaintenance(String source) {
        hold(source, InputEvent.ServiceStateChanged.State.MAINTENANCE);
    }

    public synchronized void releaseMaintenance(String source) {
        // Releasing a source that holds nothing posts nothing, so repeated releases are harmless.
        if (held.remove(source) == null) {
            return;
        }
        // Other holds remain, so the strongest of them is posted again instead of the outside
        // state.
        if (!held.isEmpty()) {
            postHold();
            return;
        }
        posted = null;
        // The outside state comes back when the last hold ends; with no outside source known, the
        // event names the released one, such as "cleaning ended".
        post.accept(new InputEvent.ServiceStateChanged(stateBefore,
                stateBeforeSource == null ? source + " ended" : stateBeforeSource));
    }

    private void hold(String source, InputEvent.ServiceStateChanged.State state) {
        // Holding the same state again posts nothing; a changed state replaces the old one for
        // that source.
        if (state.equals(held.get(source))) {
            return;
        }
        held.put(source, state);
        postHold();
    }

    private void postHold() {
        InputEvent.ServiceStateChanged.State want = strongestHold();
        if (want == posted) {
            return;
        }
        posted = want;
        post.accept(new InputEvent.ServiceStateChanged(want, firstHolder()));
    }

    private InputEvent.ServiceStateChanged.State strongestHold() {
        // Switched off outranks maintenance.
        return held.containsValue(InputEvent.ServiceStateChanged.State.DISABLED)
                ? InputEvent.ServiceStateChanged.State.DISABLED
                : InputEvent.ServiceStateChanged.State.MAINTENANCE;
    }

    /**
     * Names the earliest holder of the strongest state, since held keeps the order the holds
     * began.
     */
    private String firstHolder() {
        InputEvent.ServiceStateChanged.State want = strongestHold();
        for (Map.Entry<String, InputEvent.ServiceStateChanged.State> e : held.entrySet()) {
            if (e.getValue() == want) {
                return e.getKey();
            }
        }
        return null;
    }
}
