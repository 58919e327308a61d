/*
 * Delivers events to listeners one at a time in posting order, on the thread whose post found the
 * bus idle. A post made during delivery, from a listener or from another thread, only enqueues and
 * returns; the running loop drains it later, so listeners are never re-entered. Each event goes to
 * a copy of the listener list taken as it is dequeued, so a subscribe or unsubscribe during
 * delivery counts from the next event.
 */
package com.torlarex.velrabex.algorithm;

import com.torlarex.velrabex.events.Event;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class EventBus {

    public interface Listener {

        void onEvent(Event event);
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final Deque<Event> queue = new ArrayDeque<>();
    /**
     * Set while one post call owns the drain loop; read and written only under lock.
     */
    private boolean dispatching;
    private final Object lock = new Object();

    public void subscribe(Listener listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    public void unsubscribe(Listener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    public void post(Event event) {
        if (event == null) {
            return;
        }
        synchronized (lock) {
            queue.addLast(event);
            // Events posted during dispatch are queued and drained by the outer call.
            if (dispatching) {
                return;
            }
            dispatching = true;
        }
        // The normal exit clears dispatching in the same locked step that finds the queue empty;
        // the finally block covers an escaping Error so dispatching is not left true.
        boolean released = false;
        try {
            while (true) {
                Event next;
                List<Listener> snapshot;
                synchronized (lock) {
                    next = queue.pollFirst();
                    if (next == null) {
                        dispatching = false;
                        released = true;
                        return;
                    }
                    snapshot = new ArrayList<>(listeners);
                }
                for (Listener listener : snapshot) {
                    try {
                        listener.onEvent(next);
                    } catch (RuntimeException failure) {
                        AlgorithmLog.Holder.get().warn(
                                "[EventBus.post] listener failed on " + next + ": " + failure);
                    }
                }
            }
        } finally {
            if (!released) {
                synchronized (lock) {
                    dispatching = false;
                }
            }
        }
    }

    public int pending() {
        synchronized (lock) {
            return queue.size();
        }
    }
}
