/*
 * Keeps one process-wide countdown: start stops any previous one and shows the full length at
 * once, then an RxJava interval ticks once a second, lowering the count and refreshing the
 * TextView until it reaches zero. Every method locks the same instance, and stop drops the
 * Disposable, listener and TextView, so a finished countdown holds no view.
 */
package caltevex.velrabex.base.utils;

import android.widget.TextView;

import eu.velrabex.base.logging.RvmLogger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * The one countdown of the screen in front: shows the seconds left in a TextView and tells its
 * listener when they run out. Starting a countdown ends the one before.
 */
public class RxTimer {

    public interface OnTimeCounterListener {
        void onTimeEnd();
    }

    private Disposable disposable;
    private TextView textView;
    private long timeLength;
    private long timeLeft;
    private String tag;
    private OnTimeCounterListener listener;

    private static class SingletonHolder {
        private static final RxTimer INSTANCE = new RxTimer();
    }

    public static RxTimer getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Starts a countdown of the given seconds, shown in textView.
     */
    public synchronized void start(TextView textView, long seconds, String tag, OnTimeCounterListener listener) {
        stop();
        this.textView = textView;
        this.timeLength = seconds;
        this.timeLeft = seconds;
        this.tag = tag;
        this.listener = listener;
        show();
        // The interval first fires one second after start; its ticks are moved to the main thread
        // so tick may touch the TextView.
        disposable = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> tick());
    }

    private synchronized void tick() {
        timeLeft--;
        show();
        if (timeLeft <= 0) {
            // The listener is copied before stop clears it and called afterwards, so it may start
            // the next countdown itself. With 3 seconds the view shows 3s, 2s, 1s, 0s, then the
            // listener runs.
            OnTimeCounterListener l = listener;
            RvmLogger.d("[RxTimer] " + tag + " countdown ended");
            stop();
            if (l != null) {
                l.onTimeEnd();
            }
        }
    }

    private void show() {
        if (textView != null) {
            textView.setText(timeLeft + "s");
        }
    }

    /**
     * Gives the running countdown its full length again (after a touch when byUser).
     */
    public synchronized void resetCurrentTimer(boolean byUser) {
        if (disposable == null || disposable.isDisposed()) {
            return;
        }
        RvmLogger.d("[RxTimer] " + tag + " countdown reset" + (byUser ? " by the user" : ""));
        // Only the count is restored; the interval keeps its phase, so the next tick may come in
        // less than a second.
        timeLeft = timeLength;
        show();
    }

    public synchronized void stop() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
        listener = null;
        textView = null;
    }
}
