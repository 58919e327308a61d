/*
 * Runs repeating timers on the main looper, one per tag. A Builder collects the period, tick
 * count, direction and callbacks, and start() first cancels any timer under the same tag, then
 * posts a Runnable that reposts itself until its count is reached. The running map keeps each
 * tag's pending Runnable so cancel can pull it from the Handler, and both guard that map by
 * locking the shared instance.
 */
package caltevex.velrabex.base.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Named timers on the main thread: each ticks every period a given number of times (counting up,
 * or down to 0), then runs its end action; a timer started under a tag replaces the one before.
 */
public class HandlerTaskTimer {

    private static HandlerTaskTimer instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Tag to the Runnable now posted for it; an entry goes away on cancel or when its timer ends.
     */
    private final Map<String, Runnable> running = new HashMap<>();

    public static synchronized HandlerTaskTimer getInstance(Context context) {
        if (instance == null) {
            instance = new HandlerTaskTimer();
        }
        return instance;
    }

    public Builder newBuilder() {
        return new Builder();
    }

    public synchronized void cancel(String tag) {
        Runnable task = running.remove(tag);
        if (task != null) {
            handler.removeCallbacks(task);
        }
    }

    public class Builder {
        private String tag = "";
        private long periodMillis = 1000;
        private long times;
        private boolean countDown;
        private Consumer<Long> onTick;
        private Action onEnd;

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder period(long period, TimeUnit unit) {
            this.periodMillis = unit.toMillis(period);
            return this;
        }

        /**
         * Number of ticks.
         */
        public Builder takeWhile(long times) {
            this.times = times;
            return this;
        }

        /**
         * Ticks report the ticks left (times-1 … 0) instead of those done (1 … times).
         */
        public Builder countDown() {
            this.countDown = true;
            return this;
        }

        public Builder accept(Consumer<Long> onTick, Action onEnd) {
            this.onTick = onTick;
            this.onEnd = onEnd;
            return this;
        }

        public void start() {
            // Cancelling first makes a restart under the same tag replace the old timer instead of
            // running beside it; an untagged builder uses the empty tag, so untagged timers
            // replace each other.
            cancel(tag);
            // A one-element array gives the anonymous Runnable a counter it can change. With times
            // 3 the ticks report 1, 2, 3, or 2, 1, 0 when counting down, and the end action
            // follows the third.
            final long[] done = {0};
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    done[0]++;
                    if (onTick != null) {
                        onTick.accept(countDown ? times - done[0] : done[0]);
                    }
                    if (done[0] < times) {
                        handler.postDelayed(this, periodMillis);
                    } else {
                        synchronized (HandlerTaskTimer.this) {
                            // The entry is removed before onEnd runs, so an end action that starts
                            // a new timer under the same tag keeps that timer's entry.
                            running.remove(tag);
                        }
                        if (onEnd != null) {
                            onEnd.run();
                        }
                    }
                }
            };
            synchronized (HandlerTaskTimer.this) {
                running.put(tag, task);
            }
            // The first tick comes one period after start, not at once.
            handler.postDelayed(task, periodMillis);
        }
    }
}
