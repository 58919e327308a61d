/*
 * Shows the runtime's service dialogs inside an activity: a reusable cleaning-step dialog, a
 * seal-entry dialog and a black screen-off cover. Event-bus callbacks arrive in onEvent, which
 * forwards only the relevant event types to the main-looper handler, where show hands each one to
 * the matching builder or updater. Buttons and the seal confirm handler report back through
 * ServiceDialogs calls; closing a dialog waits for the matching end or close event rather than
 * happening on tap. attach subscribes and returns the host, and detach must be called to
 * unsubscribe, drop pending posts and dismiss open dialogs.
 */
package com.torlarex.ui.maintenance;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.torlarex.runtime.MachineRuntime;
import com.torlarex.runtime.ServiceDialogs;
import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.InputEvent;
import com.torlarex.velrabex.events.OutputEvent;

import eu.velrabex.base.logging.RvmLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Abbild der Service-Dialoge im Fensterprozess.
 *
 * <p>Baut je Ereignis einen kleinen, nicht weg-tippbaren {@link Dialog} — Reinigungsschritt,
 * Versiegelung — und legt bei ausgeschaltetem Bildschirm eine schwarze Abdeckung ueber die
 * Activity. Bilder zum Reinigungsschritt werden hier direkt geladen.
 */
public final class ServiceDialogHost implements EventBus.Listener {
    private final Activity activity;
    private final MachineRuntime runtime;
    /**
     * Every view change runs through this main-looper handler, because bus events can arrive on
     * other threads.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The countdown is kept as one Runnable instance so that removeCallbacks, which matches by
     * identity, can cancel the pending tick.
     */
    private final Runnable countdown = this::tickCountdown;

    private Dialog cleaning;
    private FrameLayout cleaningMedia;
    private TextView cleaningTitle;
    private TextView cleaningCountdown;
    private TextView cleaningEyes;
    private Button cleaningNext;
    /**
     * Wall-clock end of the current cleaning step in milliseconds, taken from the event and read
     * on every countdown tick.
     */
    private long stepEndsAt;
    private Dialog seal;
    private EditText sealNumber;
    private TextView sealError;
    /**
     * Created on first screen-off and afterwards only shown or hidden.
     */
    private View screenOffCover;
    private BackendQrDialogHost backendQr;

    private ServiceDialogHost(Activity activity, MachineRuntime runtime) {
        this.activity = activity;
        this.runtime = runtime;
    }

    /** Haengt das Abbild ein, sofern eine Laufzeit vorhanden ist. */
    public static ServiceDialogHost attach(Activity activity) {
        // Without a running machine runtime nothing is subscribed and null is returned, so callers
        // must check the result.
        MachineRuntime runtime = MachineRuntime.current();
        if (runtime == null) {
            return null;
        }
        ServiceDialogHost host = new ServiceDialogHost(activity, runtime);
        runtime.algorithm().events().subscribe(host);
        host.backendQr = BackendQrDialogHost.attach(activity);
        // Ist der Bildschirm bereits aus, wird der Zustand beim Anhaengen direkt angewandt,
        // statt auf das naechste Umschalt-Ereignis zu warten.
        if (runtime.serviceDialogs().isScreenOff()) {
            // Posted rather than called directly so the cover is added on the main looper, like
            // every other view change here.
            host.main.post(() -> host.screenPower(false));
        }
        return host;
    }

    public void detach() {
        // Unsubscribing first stops new posts; removeCallbacksAndMessages(null) then drops queued
        // show calls and the pending countdown tick.
        runtime.algorithm().events().unsubscribe(this);
        if (backendQr != null) {
            backendQr.detach();
        }
        main.removeCallbacksAndMessages(null);
        dismiss(cleaning);
        dismiss(seal);
        cleaning = null;
        seal = null;
    }

    @Override
    public void onEvent(Event event) {
        // Only these seven event types reach the UI; any other event is ignored without a post.
        if (event instanceof OutputEvent.CleaningStepShown
                || event instanceof OutputEvent.CleaningEnded
                || event instanceof OutputEvent.SealDialogOpened
                || event instanceof OutputEvent.SealCodeScanned
                || event instanceof OutputEvent.SealDialogClosed
                || event instanceof InputEvent.PhotoEyesChanged
                || event instanceof OutputEvent.ScreenSwitched) {
            main.post(() -> show(event));
        }
    }

    private void show(Event event) {
        // Events that were queued while the activity is finishing are dropped instead of touching
        // its windows.
        if (activity.isFinishing()) {
            return;
        }
        if (event instanceof OutputEvent.ScreenSwitched) {
            screenPower(((OutputEvent.ScreenSwitched) event).on);
        } else if (event instanceof OutputEvent.CleaningStepShown) {
            showStep((OutputEvent.CleaningStepShown) event);
        } else if (event instanceof OutputEvent.CleaningEnded) {
            // Stopping the tick loop before dismissing, and clearing the field, makes the next
            // CleaningStepShown build a fresh dialog.
            main.removeCallbacks(countdown);
            dismiss(cleaning);
            cleaning = null;
        } else if (event instanceof OutputEvent.SealDialogOpened) {
            showSeal(((OutputEvent.SealDialogOpened) event).bagSizes);
        } else if (event instanceof OutputEvent.SealCodeScanned) {
            // Nur fuellen, nicht bestaetigen — abgeschickt wird erst am Knopf.
            if (sealNumber != null) {
                // sealError is always assigned together with sealNumber in showSeal, so it is
                // present here too.
                sealNumber.setText(((OutputEvent.SealCodeScanned) event).value);
                sealError.setVisibility(View.GONE);
            }
        } else if (event instanceof OutputEvent.SealDialogClosed) {
            dismiss(seal);
            seal = null;
            sealNumber = null;
        } else if (event instanceof InputEvent.PhotoEyesChanged && cleaningEyes != null) {
            InputEvent.PhotoEyesChanged pe = (InputEvent.PhotoEyesChanged) event;
            cleaningEyes.setText(activity.getString(R.string.service_cleaning_eyes,
                    eye(pe.eye1), eye(pe.eye2), eye(pe.eye3), eye(pe.eye4)));
        }
    }

    /**
     * Maps one photo-eye flag to its blocked or free label for the formatted status line.
     */
    private String eye(boolean blocked) {
        return activity.getString(blocked ? R.string.service_eye_blocked : R.string.service_eye_free);
    }

    /**
     * Schaltet die Anzeige dunkel (schwarze Abdeckung ueber der Activity) oder wieder hell.
     */
    private void screenPower(boolean on) {
        // A finishing activity gets no cover, and its existing cover is not changed.
        if (activity.isFinishing()) {
            return;
        }
        if (on) {
            if (screenOffCover != null) {
                screenOffCover.setVisibility(View.GONE);
            }
            return;
        }
        if (screenOffCover == null) {
            screenOffCover = new View(activity);
            screenOffCover.setBackgroundColor(Color.BLACK);
            screenOffCover.setClickable(true); // faengt alle Beruehrungen ab
            // Returning true consumes every touch, so nothing under the black cover can be
            // operated.
            screenOffCover.setOnTouchListener((v, e) -> true);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(screenOffCover,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        screenOffCover.setVisibility(View.VISIBLE);
        // bringToFront on every switch keeps the cover above views added to the decor view after
        // it was created.
        screenOffCover.bringToFront();
    }

    private void showStep(OutputEvent.CleaningStepShown event) {
        if (cleaning == null) {
            buildCleaning();
        }
        int[] titles = {R.string.service_cleaning_step1, R.string.service_cleaning_step2, R.string.service_cleaning_step3};
        // The step is clamped to the three known titles and made zero-based: step 1 selects the
        // first title, and step 5 still selects the third.
        cleaningTitle.setText(activity.getString(titles[Math.min(event.step, titles.length) - 1]));
        // The last step shows the finish label instead of next; for example, step 3 of 3 satisfies
        // step >= steps.
        cleaningNext.setText(event.step >= event.steps ? R.string.service_finish : R.string.service_next);
        showMedia(event.mediaUrl);

        stepEndsAt = event.endsAtMillis;
        // Cancelling the pending tick before running one now keeps a single one-second chain, even
        // when steps arrive quickly.
        main.removeCallbacks(countdown);
        tickCountdown();
        if (!cleaning.isShowing()) {
            cleaning.show();
        }
    }

    private void tickCountdown() {
        if (cleaningCountdown == null) {
            return;
        }
        // Rounds up to whole seconds: 61,001 ms remaining gives (61001+999)/1000 = 62, shown as
        // "1:02". Any past end time clamps to 0 and shows "0:00".
        long seconds = Math.max(0, (stepEndsAt - System.currentTimeMillis() + 999) / 1000);
        cleaningCountdown.setText(String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
        if (seconds > 0) {
            // The tick re-posts itself every second while time remains and stops at zero, leaving
            // "0:00" on screen.
            main.postDelayed(countdown, 1000);
        }
    }

    private void buildCleaning() {
        // Builds the cleaning dialog once and stores the title, countdown, eyes, media and next
        // views that showStep and show later update.
        ServiceDialogs serviceDialogs = runtime.serviceDialogs();
        LinearLayout content = column();

        LinearLayout head = row();
        cleaningTitle = text(26, true);
        head.addView(cleaningTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        cleaningCountdown = text(22, false);
        head.addView(cleaningCountdown);
        // The close button only asks the runtime to cancel; the dialog itself stays until a
        // CleaningEnded event arrives.
        head.addView(button("\u2715", v -> serviceDialogs.cancelCleaning()));
        content.addView(head);

        cleaningMedia = new FrameLayout(activity);
        cleaningMedia.setBackgroundColor(Color.BLACK);
        content.addView(cleaningMedia, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(420)));

        cleaningEyes = text(18, false);
        // Dashes fill all four photo-eye slots until the first PhotoEyesChanged event.
        cleaningEyes.setText(activity.getString(R.string.service_cleaning_eyes, "\u2013", "\u2013", "\u2013", "\u2013"));
        content.addView(cleaningEyes);

        LinearLayout controls = row();
        controls.addView(text(18, false, R.string.service_belt));
        // The belt buttons pass 2, 0 and 1 to cleaningBelt, under the reverse, stop and forward
        // labels.
        controls.addView(button(activity.getString(R.string.service_belt_reverse),
                v -> serviceDialogs.cleaningBelt(2)));
        controls.addView(button(activity.getString(R.string.service_belt_stop),
                v -> serviceDialogs.cleaningBelt(0)));
        controls.addView(button(activity.getString(R.string.service_belt_forward),
                v -> serviceDialogs.cleaningBelt(1)));
        content.addView(controls);

        LinearLayout doors = row();
        // The door buttons pass 0 for the upper door and 1 for the lower door.
        doors.addView(button(activity.getString(R.string.service_unlock_upper),
                v -> serviceDialogs.cleaningUnlockDoor(0)));
        doors.addView(button(activity.getString(R.string.service_unlock_lower),
                v -> serviceDialogs.cleaningUnlockDoor(1)));
        content.addView(doors);

        // showStep replaces this label with next or finish for each step.
        cleaningNext = button(activity.getString(R.string.service_next),
                v -> serviceDialogs.nextCleaningStep());
        content.addView(cleaningNext);

        cleaning = dialog(content);
    }

    private void showMedia(String url) {
        // Each step replaces whatever media the previous step showed.
        cleaningMedia.removeAllViews();
        if (url == null) {
            TextView fallback = text(18, false, R.string.service_no_media);
            fallback.setTextColor(Color.WHITE);
            fallback.setGravity(Gravity.CENTER);
            cleaningMedia.addView(fallback, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }
        // Any URL that contains ".mp4" anywhere, in any letter case, is played as video; all other
        // URLs are loaded as images.
        if (url.toLowerCase(Locale.ROOT).contains(".mp4")) {
            VideoView video = new VideoView(activity);
            video.setVideoURI(Uri.parse(url));
            video.setOnPreparedListener(player -> player.start());
            video.setOnCompletionListener(player -> player.start()); // endlos wiederholen
            // Returning true marks playback errors as handled, so no error dialog appears and the
            // black area stays empty.
            video.setOnErrorListener((player, what, extra) -> true);
            cleaningMedia.addView(video, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        } else {
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cleaningMedia.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The image is downloaded on a worker thread and set on the main looper. If the step
            // changed meanwhile, the bitmap goes to the ImageView that has already been removed.
            new Thread(() -> {
                Bitmap bitmap = download(url);
                if (bitmap != null) {
                    main.post(() -> image.setImageBitmap(bitmap));
                }
            }, "cleaning-media").start();
        }
    }

    /**
     * Returns null, after logging, when the URL, connection or read fails, including HTTP error
     * codes for which getInputStream throws. It also returns null when BitmapFactory cannot decode
     * the data, and the connection is closed on every path.
     */
    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            RvmLogger.w("[ServiceDialogHost.download] " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void showSeal(List<String> bagSizes) {
        // Reopening replaces any seal dialog that is still showing; all seal fields are reassigned
        // below.
        dismiss(seal);
        ServiceDialogs serviceDialogs = runtime.serviceDialogs();
        LinearLayout content = column();

        // Titles and hints prefer display texts for the current language and use the resource
        // string only when none exists.
        content.addView(text(26, true, operator("SEAL_DIALOG_TITLE", R.string.service_seal_title)));

        content.addView(text(18, false, R.string.service_seal_number));
        sealNumber = new EditText(activity);
        sealNumber.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        sealNumber.setTextSize(24);
        sealNumber.setHint(R.string.service_seal_scan_hint);
        content.addView(sealNumber);

        content.addView(text(18, false, R.string.service_seal_material));
        RadioGroup material = new RadioGroup(activity);
        material.setOrientation(LinearLayout.HORIZONTAL);
        // Labels may be localized, but the confirm handler always submits the fixed values "PET"
        // or "ALU".
        RadioButton pet = radio(operatorOr("SEAL_MATERIAL_PET", "PET"));
        RadioButton alu = radio(operatorOr("SEAL_MATERIAL_ALU", "ALU"));
        material.addView(pet);
        material.addView(alu);
        content.addView(material);

        content.addView(text(18, false, operator("SEAL_BAG_SIZE_SELECT", R.string.service_seal_bag_size)));
        RadioGroup bagGroup = new RadioGroup(activity);
        bagGroup.setOrientation(LinearLayout.HORIZONTAL);
        // One radio per offered size, in list order; an empty list leaves only the custom field.
        for (String size : bagSizes) {
            bagGroup.addView(radio(size));
        }
        content.addView(bagGroup);

        // Eine eingetippte Groesse hat Vorrang vor der Auswahl oben.
        EditText customBag = new EditText(activity);
        customBag.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        customBag.setHint(operator("SEAL_BAG_SIZE_CUSTOM_HINT", R.string.service_seal_custom_size));
        content.addView(customBag);

        sealError = text(18, false);
        sealError.setTextColor(Color.RED);
        sealError.setVisibility(View.GONE);
        content.addView(sealError);

        LinearLayout actions = row();
        actions.addView(button(activity.getString(R.string.service_cancel),
                v -> serviceDialogs.cancelSeal()));
        actions.addView(button(activity.getString(R.string.service_confirm), v -> {
            // Null is passed when no material is checked, and the runtime decides whether that is
            // acceptable.
            String chosenMaterial = pet.isChecked() ? "PET"
                    : alu.isChecked() ? "ALU" : null;
            String size = customBag.getText().toString().trim();
            if (size.isEmpty()) {
                // With nothing checked, the checked id is -1, the lookup yields no RadioButton and
                // an empty size is submitted.
                View checked = bagGroup.findViewById(bagGroup.getCheckedRadioButtonId());
                size = checked instanceof RadioButton ? ((RadioButton) checked).getText().toString() : "";
            }
            // Any result other than the three bad cases returns without an error, and the dialog
            // stays open until SealDialogClosed arrives.
            ServiceDialogs.SealResult result = serviceDialogs.submitSeal(
                    sealNumber.getText().toString(), chosenMaterial, size);
            int message;
            switch (result) {
                case BAD_NUMBER:
                    message = R.string.service_seal_bad_number;
                    break;
                case BAD_MATERIAL:
                    message = R.string.service_seal_bad_material;
                    break;
                case BAD_BAG_SIZE:
                    message = R.string.service_seal_bad_bag_size;
                    break;
                default:
                    return;
            }
            sealError.setText(message);
            sealError.setVisibility(View.VISIBLE);
        }));
        content.addView(actions);

        seal = dialog(content);
        seal.show();
    }

    private Dialog dialog(View content) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key and outside taps cannot close it; only runtime events
        // dismiss it.
        dialog.setCancelable(false);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            // The dialog is 85% of the screen width, for example 918 px on a 1080 px display.
            window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private static void dismiss(Dialog dialog) {
        // Safe to call with null or with a dialog that is already hidden.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException ignore) {
                // Fenster schon weg
            }
        }
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(24), dp(24), dp(24), dp(24));
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(0, dp(8), 0, dp(8));
        return layout;
    }

    private TextView text(int sp, boolean bold) {
        TextView view = new TextView(activity);
        view.setTextSize(sp);
        view.setTextColor(Color.BLACK);
        view.setPadding(0, dp(6), dp(12), dp(6));
        if (bold) {
            view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
        }
        return view;
    }

    private TextView text(int sp, boolean bold, String value) {
        TextView view = text(sp, bold);
        view.setText(value);
        return view;
    }

    /** Bedienertext zum Schluessel; Resource-String nur als Rueckfall. */
    private String operator(String key, int fallbackRes) {
        return operatorOr(key, activity.getString(fallbackRes));
    }

    private String operatorOr(String key, String fallback) {
        // The first configured locale selects the language code for display texts, with "en" when
        // there is none.
        java.util.Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
        String message = runtime.displayTexts().message(
                locale == null ? "en" : locale.getLanguage(), key);
        // A missing display text falls back to the given string.
        return message != null ? message : fallback;
    }

    private TextView text(int sp, boolean bold, int res) {
        TextView view = text(sp, bold);
        view.setText(res);
        return view;
    }

    private Button button(String label, View.OnClickListener action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(20);
        button.setOnClickListener(action);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(64));
        layout.setMargins(dp(4), dp(4), dp(4), dp(4));
        button.setLayoutParams(layout);
        button.setMinWidth(dp(120));
        return button;
    }

    private RadioButton radio(String label) {
        RadioButton radio = new RadioButton(activity);
        // Each radio gets a unique id, which getCheckedRadioButtonId reports and the confirm
        // handler looks up.
        radio.setId(View.generateViewId());
        radio.setText(label);
        radio.setTextSize(22);
        radio.setPadding(dp(8), dp(8), dp(24), dp(8));
        return radio;
    }

    private int dp(int value) {
        // The result is truncated to whole pixels; at density 2.0, dp(24) gives 48 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }
}
