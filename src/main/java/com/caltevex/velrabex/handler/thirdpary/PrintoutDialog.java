package com.caltevex.velrabex.handler.thirdpary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.caltevex.velrabex.R;
import com.caltevex.velrabex.utils.printer.PrintoutMarkup;

import java.util.List;

/**
 * <p>The full-screen receipt dialog. The user is asked whether to print a receipt; printing runs
 * on a background thread through the supplied {@link PrintRequest}, and the outcome is handed to
 * the caller's {@link OnPrintDecision} once.</p>
 */
public class PrintoutDialog extends ImmersiveDialog {

    /** Default time the dialog waits for a decision before it times out. */
    public static final long DEFAULT_TIMEOUT_MS = 30_000L;

    /** Paper-like padding (pixels) around the preview body. */
    private static final int PAPER_PADDING = 36;
    /** Fraction of the screen height at which the paper scroller stops growing and starts to scroll. */
    private static final float MAX_TEXT_HEIGHT_RATIO = 0.55f;

    /** How a print request ended. */
    public enum Outcome {
        /** The receipt was printed (print request returned 0). */
        PRINTED,
        /** The user chose not to print. */
        DECLINED,
        /** Nothing was chosen before the timeout. */
        TIMED_OUT,
        /** The printer cannot print or the print request failed. */
        PRINTER_UNAVAILABLE
    }

    /**
     * Performs a print attempt. Invoked on a background thread. Returns a status code, where
     * {@code 0} means success.
     */
    public interface PrintRequest {
        int print();
    }

    /**
     * Queries the printer state. Invoked on a background thread. Returns a status code where
     * {@code 0} / {@code 200} mean ready.
     */
    public interface PrinterState {
        int status();
    }

    public interface OnPrintDecision {
        /**
         * Called at most once per dialog, on the main thread, after the dialog has been dismissed.
         */
        void onDecision(Outcome outcome);
    }

    /**
     * {@code 0} and {@code 200} mean the printer can take a job, anything else means it cannot.
     */
    static boolean canPrint(int status) {
        return status == 0 || status == 200;
    }

    /**
     * Shows the dialog centered in the kiosk viewport with the default timeout.
     *
     * @param context      any context (an Activity is expected)
     * @param title        headline
     * @param lines        the receipt body in the printer mark-up, shown in the preview
     * @param printRequest performs the actual print; with {@code null}, tapping Print reports
     *                     {@link Outcome#PRINTED} without printing
     * @param printerState printer-state query; when it reports the printer cannot print, the dialog
     *                     is dismissed and {@link Outcome#PRINTER_UNAVAILABLE} fires. {@code null}
     *                     skips the check.
     * @param listener     receives the outcome exactly once
     * @return the dialog, so the caller can dismiss / manage it
     */
    public static Dialog show(Context context, String title, List<String> lines,
                              PrintRequest printRequest, PrinterState printerState,
                              OnPrintDecision listener) {
        return show(context, title, lines, DEFAULT_TIMEOUT_MS, printRequest, printerState, listener);
    }

    /**
     * The same as the default overload, but a timeoutMs of zero or less disables the countdown, so
     * the dialog waits until a button or the printer probe decides.
     */
    public static Dialog show(Context context, String title, List<String> lines, long timeoutMs,
                              PrintRequest printRequest, PrinterState printerState,
                              OnPrintDecision listener) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps cannot close the dialog, so every close goes through Decision and
        // the listener always hears an outcome.
        dialog.setCancelable(false);

        ConstraintLayout root = new ConstraintLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Scrim over the kiosk UI so the dialog reads as modal.
        root.setBackgroundColor(0x99000000);

        LinearLayout card = new LinearLayout(context);
        card.setId(View.generateViewId());
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = 48;
        card.setBackground(ContextCompat.getDrawable(context, R.mipmap.bg_status));
        card.setPadding(pad, pad, pad, pad);
        ConstraintLayout.LayoutParams clp = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.setMargins(60, 0, 60, 0);
        clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        card.setLayoutParams(clp);

        TextView titleView = new TextView(context);
        titleView.setId(View.generateViewId());
        titleView.setText(title);
        titleView.setTextSize(28f);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        card.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The preview body sits on its own white sheet at its natural width, centred in a row;
        // it scrolls vertically and sideways instead of being word-wrapped.
        LinearLayout paper = new LinearLayout(context);
        paper.setOrientation(LinearLayout.HORIZONTAL);
        paper.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView body = new TextView(context);
        body.setId(View.generateViewId());
        body.setText(buildPreview(lines));
        body.setTextSize(18f);
        body.setTextColor(Color.BLACK);
        body.setTypeface(Typeface.MONOSPACE);
        body.setGravity(Gravity.START);
        body.setBackground(createPaperBackground());
        body.setPadding(PAPER_PADDING, PAPER_PADDING, PAPER_PADDING, PAPER_PADDING);
        paper.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        HorizontalScrollView hScroll = new HorizontalScrollView(context);
        // Fill viewport lets the centred row span the full width when the receipt is narrower than
        // the card; a wider receipt scrolls sideways instead.
        hScroll.setFillViewport(true);
        hScroll.addView(paper, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The cap is taken from the display height when the dialog is built; for example, on a
        // 1920px screen the preview stops growing at 1056px.
        ScrollView scroll = new MaxHeightScrollView(context,
                (int) (context.getResources().getDisplayMetrics().heightPixels * MAX_TEXT_HEIGHT_RATIO));
        scroll.setId(View.generateViewId());
        scroll.setPadding(0, 24, 0, 24);
        scroll.addView(hScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Progress line, hidden until printing starts.
        TextView progress = new TextView(context);
        progress.setId(View.generateViewId());
        progress.setTextSize(20f);
        progress.setTextColor(Color.WHITE);
        progress.setGravity(Gravity.CENTER);
        progress.setVisibility(View.GONE);
        card.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A one-element array so the lambdas and Decision share one mutable flag; it is only read
        // and written on the main thread.
        boolean[] decided = {false};
        Handler uiHandler = new Handler(Looper.getMainLooper());
        Decision decision = new Decision(dialog, uiHandler, decided, listener);

        Button printButton = createDefaultButton(context, ThrMachineInfo.T_BTN_PRINT);
        printButton.setText(translationOr(ThrMachineInfo.T_BTN_PRINT, "Print"));
        String cancelKey = ThrMachineInfo.T_BTN_DO_NOT_PRINT;
        String cancelLabel = translationOr(cancelKey, "Do not print");
        Button cancelButton = createDefaultButton(context, cancelKey);
        cancelButton.setText(cancelLabel);
        cancelButton.setOnClickListener(v -> decision.answer(Outcome.DECLINED));

        printButton.setOnClickListener(v -> {
            // Without a print request there is nothing to run, so Print is reported as done
            // straight away.
            if (printRequest == null) {
                decision.answer(Outcome.PRINTED);
                return;
            }
            // Stops the countdown before printing starts, so a slow print can never end up
            // reported as TIMED_OUT.
            uiHandler.removeCallbacksAndMessages(null);
            printButton.setEnabled(false);
            cancelButton.setEnabled(false);
            // Removes the seconds suffix that the countdown appended to the label.
            cancelButton.setText(cancelLabel);
            showStatus(progress, Color.WHITE, translationOr("PRINTOUT_DIALOG_PRINTING", "Printing…"));
            // The print call may block, so it runs off the main thread; its result is posted back
            // because Decision touches the dialog and the shared flag.
            new Thread(() -> {
                int code = printRequest.print();
                uiHandler.post(() -> decision.answer(
                        code == 0 ? Outcome.PRINTED : Outcome.PRINTER_UNAVAILABLE));
            }, "printout-dialog-print").start();
        });

        // The two equal-weight buttons are chained by their IDs, so they share a ConstraintLayout.
        ConstraintLayout buttonRow = new ConstraintLayout(context);
        buttonRow.setId(View.generateViewId());
        ConstraintLayout.LayoutParams printParams = new ConstraintLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT);
        printParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        // printButton and cancelButton have no view IDs set here, so this chain only holds if
        // createDefaultButton assigns them.
        printParams.endToStart = cancelButton.getId();
        printParams.horizontalWeight = 1f;
        printParams.setMarginEnd(24);

        ConstraintLayout.LayoutParams cancelParams = new ConstraintLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.startToEnd = printButton.getId();
        cancelParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        cancelParams.horizontalWeight = 1f;
        cancelParams.setMarginStart(24);

        buttonRow.addView(printButton, printParams);
        buttonRow.addView(cancelButton, cancelParams);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = 32;
        card.addView(buttonRow, rowParams);

        root.addView(card);
        dialog.setContentView(root);

        // Immersive mode is applied on show and once more right after show().
        dialog.setOnShowListener(d -> applyKioskImmersive(dialog));

        Window window = dialog.getWindow();
        if (window != null) {
            // MATCH_PARENT: the dialog covers the screen, so the scrim hides the kiosk UI and the
            // card centers in the full display.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.show();
        // A second pass right after show() covers the window before the show listener has run.
        applyKioskImmersive(dialog);

        if (timeoutMs > 0) {
            startCountdown(uiHandler, cancelButton, cancelLabel, timeoutMs, decision);
        }

        // The probe can finish after the user has already decided; Decision then ignores the late
        // PRINTER_UNAVAILABLE.
        if (printerState != null) {
            // Probe the printer while the dialog is already visible.
            new Thread(() -> {
                // If the printer is ready nothing is posted, and the dialog keeps waiting for the
                // user.
                if (!canPrint(printerState.status())) {
                    uiHandler.post(() -> decision.answer(Outcome.PRINTER_UNAVAILABLE));
                }
            }, "printout-dialog-status").start();
        }
        return dialog;
    }

    /**
     * Whether the receipt offer should be shown: supported and the printer status allows printing.
     */
    public static boolean offersReceiptInDialog(boolean supported, int printerStatus) {
        // Lets a caller check before building the dialog, using the same ready codes (0 or 200)
        // that the in-dialog probe uses.
        return supported && PrintoutDialog.canPrint(printerStatus);
    }

    private static void showStatus(TextView progress, int color, String message) {
        progress.setTextColor(color);
        progress.setText(message);
        progress.setVisibility(View.VISIBLE);
    }

    /** The white rounded paper sheet behind the preview body. */
    private static Drawable createPaperBackground() {
        GradientDrawable sheet = new GradientDrawable();
        sheet.setShape(GradientDrawable.RECTANGLE);
        sheet.setColor(Color.WHITE);
        sheet.setCornerRadius(8f);
        return sheet;
    }

    /**
     * Falls back to built-in English text when the machine has no translation for the key.
     */
    private static String translationOr(String key, String fallback) {
        return ThrMachineInfo.hasTranslation(key) ? ThrMachineInfo.getTranslation(key) : fallback;
    }

    /**
     * Renders the body in the printer mark-up: sizes relative to 22px, bold and alignment mapped
     * onto the text, so the preview reads like the receipt.
     */
    static CharSequence buildPreview(List<String> lines) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // A null or empty list gives an empty preview rather than an error.
        if (lines == null || lines.isEmpty()) {
            return builder;
        }
        for (int i = 0; i < lines.size(); i++) {
            PrintoutMarkup.Line line = PrintoutMarkup.parse(lines.get(i));
            int start = builder.length();
            builder.append(line.text);
            // Every line except the last gets a newline, so the preview has no trailing blank
            // line.
            if (i < lines.size() - 1) {
                builder.append('\n');
            }
            // The span end includes the newline; AlignmentSpan is a paragraph span, so it must
            // cover the whole paragraph including its line break.
            int end = builder.length();
            // An empty final line has nothing to style; an empty middle line still holds its
            // newline and is styled.
            if (start == end) {
                continue;
            }
            // 22px is the base size, so a 33px line shows at 1.5 times the body text size and a
            // 22px line needs no span.
            if (line.sizePx != 22) {
                builder.setSpan(new RelativeSizeSpan(line.sizePx / 22.0f),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (line.bold) {
                builder.setSpan(new StyleSpan(Typeface.BOLD),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (line.align != PrintoutMarkup.Align.LEFT) {
                Layout.Alignment alignment = line.align == PrintoutMarkup.Align.CENTER
                        ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_OPPOSITE;
                builder.setSpan(new AlignmentSpan.Standard(alignment),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    /** Ticks the cancel button's label down so the user can see how long they have to decide. */
    private static void startCountdown(Handler handler, Button cancelButton, String cancelLabel,
                                       long timeoutMs, Decision decision) {
        // The uptime clock is not affected by wall-clock changes, so the deadline cannot jump.
        final long deadline = SystemClock.uptimeMillis() + timeoutMs;
        handler.post(new Runnable() {
            @Override
            public void run() {
                long remaining = deadline - SystemClock.uptimeMillis();
                if (remaining <= 0) {
                    decision.answer(Outcome.TIMED_OUT);
                    return;
                }
                // Rounded up, so the label reads 1 until the deadline instead of showing 0 early;
                // for example, 2300ms left shows 3.
                int seconds = (int) Math.ceil(remaining / 1000.0);
                cancelButton.setText(cancelLabel + " (" + seconds + ")");
                // Wake at the next whole-second boundary.
                handler.postDelayed(this, Math.max(1, Math.min(1000, remaining - (seconds - 1) * 1000L)));
            }
        });
    }

    /**
     * Scrolls when its content is taller than a fixed height, instead of stretching the dialog to
     * the full display.
     */
    private static final class MaxHeightScrollView extends ScrollView {
        private final int maxHeightPx;

        MaxHeightScrollView(Context context, int maxHeightPx) {
            super(context);
            this.maxHeightPx = maxHeightPx;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // AT_MOST lets short content stay short and caps tall content at maxHeightPx, which is
            // where scrolling takes over; the parent's own height limit is replaced.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST));
        }
    }

    /** Delivers the first outcome only: cancels pending callbacks, dismisses the dialog, notifies. */
    private static final class Decision {
        private final Dialog dialog;
        private final Handler timeoutHandler;
        private final boolean[] answered;
        private final OnPrintDecision listener;

        Decision(Dialog dialog, Handler timeoutHandler, boolean[] answered, OnPrintDecision listener) {
            this.dialog = dialog;
            this.timeoutHandler = timeoutHandler;
            this.answered = answered;
            this.listener = listener;
        }

        void answer(Outcome outcome) {
            if (answered[0]) {
                return;
            }
            answered[0] = true;
            // Clears every pending post on the shared handler, including the countdown, so no
            // later tick can fire a second answer.
            timeoutHandler.removeCallbacksAndMessages(null);
            // The dialog can already be gone, for example if the caller dismissed it through the
            // returned reference.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (listener != null) {
                listener.onDecision(outcome);
            }
        }
    }
}
