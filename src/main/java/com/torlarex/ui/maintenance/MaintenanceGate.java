package com.torlarex.ui.maintenance;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The maintenance sign-in dialog, a keypad that takes a numeric code before the maintenance page opens.
 *
 * The verdict is computed by {@link Rules}, including the attempt counting, the lockout and the
 * comparison itself. {@link #show} performs no check on the code it receives; it only hands it to
 * {@link Rules#submit} and opens the page when the answer is GRANTED.
 *
 * Nothing typed is kept: the code is cleared after every submission and the dialog is created fresh
 * each time.
 *
 * A countdown closes the dialog when it expires. Touching a key refills it to the full time once less
 * than half remains, so it does not close while someone is mid-entry.
 */
public final class MaintenanceGate {

    private MaintenanceGate() {}

    /** A summary-card tile: an item and its values, as they read on the dialog. */
    public static final class Tile {
        public final String label;
        public final List<String> values;

        /**
         * The values array is copied, so later changes to it do not reach the tile.
         */
        public Tile(String label, String... values) {
            this.label = label;
            List<String> copy = new ArrayList<>();
            for (String v : values) {
                // Blank or null values read as an em dash, and surrounding whitespace is trimmed.
                copy.add(v == null || v.trim().isEmpty() ? EM_DASH : v.trim());
            }
            // A tile always has at least one value, so its first view is always filled.
            if (copy.isEmpty()) {
                copy.add(EM_DASH);
            }
            this.values = copy;
        }
    }

    /** The data the dialog shows, supplied by the caller. */
    public interface Status {
        default List<Tile> tiles() { return Collections.emptyList(); }
        List<Boolean> good();
        List<String> lines();
        String summary();
    }

    /** Decides whether a submission opens the page, refuses, or has crossed the line. */
    public interface Rules {
        Verdict submit(String code);
        int      attemptsRemaining();
        long     lockedForSeconds();
    }

    /** Called only after the rules say GRANTED. */
    public interface OnGranted { void open(Activity host); }

    /** The outcome of a submitted code. */
    public enum Verdict {
        GRANTED,
        REFUSED,
        LOCKED,
        NO_CODE_CONFIGURED
    }

    public static void show(Activity host, Status status, Rules rules, OnGranted onGranted) {
        View root = host.getLayoutInflater().inflate(R.layout.dialog_maintenance_login, null);

        // Fill the summary card from the tiles the status supplies.
        fillTiles(root, status.tiles());

        // The code is shown as one bullet per digit, never the digits themselves.
        TextView tvPassword = root.findViewById(R.id.tvPassword);
        tvPassword.setVisibility(View.VISIBLE);
        tvPassword.setBackgroundResource(R.drawable.shape_phone_input);

        TextView tvHint  = root.findViewById(R.id.tvHint);
        // Kept so a digit key can restore the layout's original hint after an error message
        // replaced it.
        CharSequence originalHint = tvHint.getText();
        TextView   tvTimer = root.findViewById(R.id.tvTimer);

        Dialog dialog = new Dialog(host, R.style.MaintenanceDialog);
        dialog.setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                         ViewGroup.LayoutParams.MATCH_PARENT);
        }

        StringBuilder code = new StringBuilder();
        Runnable renderCode = () -> {
            StringBuilder masked = new StringBuilder();
            for (int i = 0; i < code.length(); i++) masked.append('●');
            tvPassword.setText(masked.toString());
        };

        Runnable doSubmit = () -> {
            // The verdict comes only from the rules; an empty code is passed through as is.
            Verdict v = rules.submit(code.toString());
            // The code is cleared before acting on the verdict, so nothing typed survives any
            // outcome, including a grant.
            code.setLength(0);
            renderCode.run();
            switch (v) {
                case GRANTED:
                    // Dismissing first stops the countdown before the maintenance page opens.
                    dialog.dismiss();
                    onGranted.open(host);
                    break;
                case LOCKED:
                    say(tvHint, host.getString(R.string.maintenance_locked,
                            rules.lockedForSeconds()), BAD);
                    break;
                case NO_CODE_CONFIGURED:
                    say(tvHint, host.getString(R.string.maintenance_no_code), BAD);
                    break;
                case REFUSED:
                // Any verdict not listed is treated as a refusal.
                default:
                    say(tvHint, host.getString(R.string.maintenance_wrong,
                            rules.attemptsRemaining()), BAD);
                    break;
            }
        };

        // Digit keys append to the code and restore the original hint.
        int[] digitIds = { R.id.tv_zero, R.id.tv_one, R.id.tv_two, R.id.tv_three, R.id.tv_four,
                           R.id.tv_five, R.id.tv_six, R.id.tv_seven, R.id.tv_eight, R.id.tv_nine };
        for (int d = 0; d < digitIds.length; d++) {
            // The digit string is the key's position in digitIds, so that array must stay in 0 to
            // 9 order.
            final String digit = String.valueOf(d);
            View v = root.findViewById(digitIds[d]);
            // A key absent from the layout is skipped rather than failing.
            if (v == null) continue;
            v.setOnClickListener(x -> {
                code.append(digit);
                say(tvHint, originalHint.toString(), Color.WHITE);
                renderCode.run();
            });
        }

        View iv_delete = root.findViewById(R.id.ivDelete);
        if (iv_delete != null)
            iv_delete.setOnClickListener(v -> {
                // Deleting on an empty code leaves it empty.
                if (code.length() > 0) code.setLength(code.length() - 1);
                renderCode.run();
            });

        View tv_enter = root.findViewById(R.id.tvEnter);
        if (tv_enter != null)
            tv_enter.setOnClickListener(v -> doSubmit.run());

        View iv_cancel = root.findViewById(R.id.ivCancel);
        if (iv_cancel != null)
            iv_cancel.setOnClickListener(v -> dialog.dismiss());

        // ── The countdown ───────────────────────────────────────────────────────────────────────────────
        Countdown countdown = new Countdown(tvTimer, TIMEOUT_SECONDS, dialog::dismiss);
        int[] touchIds = { R.id.tv_zero, R.id.tv_one, R.id.tv_two, R.id.tv_three, R.id.tv_four,
                           R.id.tv_five, R.id.tv_six, R.id.tv_seven, R.id.tv_eight, R.id.tv_nine,
                           R.id.ivDelete, R.id.tvEnter };
        for (int id : touchIds) {
            View v = root.findViewById(id);
            // Returning false lets the click listener still run, so a touch refills the countdown
            // and the key acts as usual.
            if (v != null) v.setOnTouchListener((vv, ev) -> { countdown.touched(); return false; });
        }
        // Any way the dialog closes, by key, back button, grant or timeout, ends the ticking so no
        // handler holds the dialog.
        dialog.setOnDismissListener(d -> countdown.stop());

        renderCode.run();
        dialog.show();
        // Started after show so the first displayed value and the dialog appear together.
        countdown.start();
        // The layout is set again after show because a window's size can be reset when the dialog
        // is first shown.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                         ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Sign-in countdown: ticks once a second on the main thread and runs {@code onEnd} when it reaches
     * zero.
     */
    private static final class Countdown implements Runnable {
        private final Handler  handler = new Handler(Looper.getMainLooper());
        private final TextView label;
        private final int      seconds;
        private final Runnable onEnd;
        private int  left;
        private boolean running;

        Countdown(TextView label, int seconds, Runnable onEnd) {
            this.label   = label;
            this.seconds = seconds;
            this.onEnd   = onEnd;
        }

        /**
         * The first tick is one second after start, so a 45-second timeout shows 45s, then 44s,
         * and closes after 45 ticks.
         */
        void start() { left = seconds; running = true; show(); handler.postDelayed(this, 1000); }

        void touched() {
            if (!running) return;
            // Refill to the full time once less than half remains.
            if (left * 2 < seconds) {
                left = seconds;
                show();
            }
        }

        void stop() { running = false; handler.removeCallbacks(this); }

        @Override public void run() {
            // A tick already queued when stop ran would otherwise keep counting and close the
            // dialog a second time.
            if (!running) return;
            left--;
            show();
            // Stopping before onEnd keeps the dismiss listener's stop call from racing a further
            // tick.
            if (left <= 0) {
                stop();
                onEnd.run();
                return;
            }
            handler.postDelayed(this, 1000);
        }

        private void show() {
            if (label == null) return;
            label.setText(left + "s");
        }
    }

    /**
     * Fills the summary card. Each tile is paired with a fixed group of view ids by position; a missing
     * view or a missing value leaves that field as the layout has it.
     */
    private static void fillTiles(View root, List<Tile> tiles) {
        // Which view ids the summary card gives each tile, in tile order.
        int[][] map = {
            { R.id.tvDevCode },
            { R.id.tvAppVer },
            { R.id.tvFWVer },
            { R.id.tvServerNo, R.id.tvUpdateTime },
            { R.id.tvDevMac },
            { R.id.tvEnvironment, R.id.tvSimNo },
            { R.id.tvBarcodeVersion, R.id.tvBarcodeNum, R.id.tvDmcodeNum },
            { R.id.tvServer },
            { R.id.tvAiStatus },
            { R.id.tvScanAFireVersion },
            { R.id.tvScanBFireVersion },
            { R.id.tvPlcVersion },
        };
        // Tiles beyond the twelve mapped groups are ignored, and groups with no tile keep the
        // layout text.
        for (int t = 0; t < map.length && t < tiles.size(); t++) {
            Tile tile = tiles.get(t);
            for (int v = 0; v < map[t].length; v++) {
                TextView tv = root.findViewById(map[t][v]);
                // Extra values past a group's view count are ignored.
                if (tv == null || v >= tile.values.size()) continue;
                tv.setText(tile.values.get(v));
            }
        }
    }

    static final int GOOD = 0xFF16A34A;
    static final int BAD  = Color.RED;
    /**
     * Stands for a value the caller could not supply.
     */
    static final String EM_DASH = "—";       // a fact we could not get, shown honestly
    private static final int TIMEOUT_SECONDS = 45;

    private static void say(TextView tv, String text, int colour) {
        tv.setText(text);
        tv.setTextColor(colour);
        tv.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("SameParameterValue")
    private static int dp(Context c, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics());
    }
}
