/*
 * A click-absorbing overlay is built in code and laid over the activity's content, but only while
 * the runtime's display status is STARTING or no runtime exists yet. Once added, it subscribes to
 * the event bus. onEvent forwards only step, completion and display-status events to the main
 * thread, where update either rewrites the step text or removes the overlay. overlay is null both
 * before show and after removal, which turns late updates into no-ops. detach must be called when
 * the frame goes away: it unsubscribes, drops queued updates and removes the view.
 */
package com.torlarex.ui.singapore;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlarex.runtime.MachineRuntime;
import com.torlarex.velrabex.algorithm.EventBus;
import com.torlarex.velrabex.events.Event;
import com.torlarex.velrabex.events.HardwareEvent;
import com.torlarex.velrabex.events.HardwareParameter;
import com.torlarex.velrabex.events.OutputEvent;

/**
 * The start sequence over the frame while the machine checks itself: the step running, then, if a
 * blocking check failed, which ones did. It leaves once the machine is ready.
 */
final class StartSequenceOverlay implements EventBus.Listener {

    private final Activity activity;
    private final EventBus events;
    /**
     * Bound to the main looper so every view change runs on the UI thread, whichever thread
     * publishes the event.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout overlay;
    private TextView step;
    private TextView hint;

    StartSequenceOverlay(Activity activity, EventBus events) {
        this.activity = activity;
        this.events = events;
    }

    /** Puts the overlay over the content and follows the start sequence. */
    void show() {
        // A frame made after the start sequence (an activity recreated) has no start to show.
        MachineRuntime runtime = MachineRuntime.current();
        // A null runtime does not skip the overlay; only a known status other than STARTING does.
        if (runtime != null && runtime.displayStatus().status != OutputEvent.DisplayStatusChanged.Status.STARTING) {
            return;
        }
        overlay = new LinearLayout(activity);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(activity.getResources().getColor(R.color.sg_frame_bar_background, null));
        // Clickable so touches stop here instead of reaching the frame beneath.
        overlay.setClickable(true);
        TextView title = new TextView(activity);
        title.setText(R.string.start_sequence_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(32f);
        step = new TextView(activity);
        step.setText(R.string.init_wait);
        step.setTextColor(Color.WHITE);
        step.setTextSize(22f);
        hint = new TextView(activity);
        hint.setText(R.string.start_sequence_hint);
        hint.setTextColor(Color.LTGRAY);
        hint.setTextSize(18f);
        overlay.addView(title);
        overlay.addView(step);
        overlay.addView(hint);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // -1 by -1 is MATCH_PARENT in both directions, covering the whole content area.
        content.addView(overlay, new ViewGroup.LayoutParams(-1, -1));
        // Subscribes only after the views exist, so no update can find step or hint unset.
        events.subscribe(this);
    }

    @Override
    public void onEvent(Event event) {
        // Other events are filtered out here so they are never posted to the main thread at all.
        if (event instanceof HardwareEvent.ParameterStarted
                || event instanceof HardwareEvent.InitCompleted
                || event instanceof OutputEvent.DisplayStatusChanged) {
            main.post(() -> update(event));
        }
    }

    private void update(Event event) {
        // A posted update may run after remove or detach; the null overlay makes it a no-op.
        if (overlay == null) {
            return;
        }
        if (event instanceof HardwareEvent.ParameterStarted) {
            HardwareEvent.ParameterStarted started = (HardwareEvent.ParameterStarted) event;
            // Index, total and parameter label are the string's three format arguments.
            step.setText(activity.getString(R.string.start_sequence_running, started.index, started.total,
                    started.parameter.label));
            return;
        }
        if (event instanceof OutputEvent.DisplayStatusChanged) {
            // Ready after a recheck: the machine takes containers.
            if (((OutputEvent.DisplayStatusChanged) event).status == OutputEvent.DisplayStatusChanged.Status.WELCOME) {
                remove();
            }
            return;
        }
        HardwareEvent.InitCompleted completed = (HardwareEvent.InitCompleted) event;
        // A ready completion removes the overlay; otherwise the failed list is shown and the
        // overlay stays.
        if (completed.ready) {
            remove();
            return;
        }
        // Only blocking failures are listed, comma-separated, e.g. blocking A, non-blocking B and
        // blocking C give "A, C"; with no blocking failure the argument is an empty string.
        StringBuilder failed = new StringBuilder();
        for (HardwareParameter parameter : completed.failed) {
            if (parameter.blocking) {
                failed.append(failed.length() == 0 ? "" : ", ").append(parameter.label);
            }
        }
        step.setText(activity.getString(R.string.start_sequence_not_ready, failed.toString()));
    }

    private void remove() {
        // The parent check covers a view that is already detached; overlay is cleared either way.
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
    }

    void detach() {
        // Unsubscribe comes first so no new updates are posted, then queued ones are dropped, and
        // only then is the view removed.
        events.unsubscribe(this);
        main.removeCallbacksAndMessages(null);
        remove();
    }
}
