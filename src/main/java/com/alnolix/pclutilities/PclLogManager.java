package com.alnolix.pclutilities;

import android.content.Context;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class that allow to start a log (logcat or file and/or {@link PclLog.Listener}).
 */
/* package */class PclLogManager {


    /* package */ static void setLog(boolean isLoggable) {
        // Only stores the flag; nothing shown here checks it before queuing.
        mLog.set(isLoggable);
    }

    /* package */ static boolean isLog() {
        return mLog.get();
    }

    /* package */ static void setLogListener(PclLog.Listener listener) {
        // Queued on the log thread, so the swap happens after every log already submitted.
        runSetListenerTask(getExecutorService(), listener);
    }

    /* package */ static PclLog.Listener getLogListener() {
        return mListener.get();
    }

    /* package */  static boolean isLogcat() {
        return  mListener.get() instanceof LogcatPclLogListener;
    }

    /* package */ static void setLogPath(Context context, String path) {
        // If no path is given, use the application external files directory.
        String pathToSet = (path == null) ? context.getExternalFilesDir(null).getAbsolutePath() : path;
        // Queued like logs, so earlier pending logs still use the old path.
        runSetPathTask(getExecutorService(), pathToSet);
    }

    /* package */ static String getLogPath() {
        return mPath.get();
    }

    /**
     * Log space.
     */
    private static final String TAG = "PCLLogManager";

    /**
     * Is logging enabled.
     */
    private static AtomicBoolean mLog = new AtomicBoolean(false);

    /** Executor service to process logs */
    private static AtomicReference<ExecutorService> mExecutorService = new AtomicReference<>(null);

    /** Maximum number of pending log tasks. */
    private static final int TASK_MAX = 1000;

    /** Number of pending tasks. */
    private static AtomicInteger mTaskCounter = new AtomicInteger(0);

    /**
     * The path where the log file are stored, if any.
     */
    private static AtomicReference<String> mPath = new AtomicReference<>(null);

    /**
     * Define the referenced listener.
     * If it is a  {@link FilePclLogListener}, the path is also defined..
     */
    private static AtomicReference<PclLog.Listener> mListener = new AtomicReference<>(null);

    /** Private constructor : static class */
    private PclLogManager() {
    }

    /**
     * Get the executor singleton.
     *
     * @return the executor service
     */
    private static synchronized ExecutorService getExecutorService() {
        /* Get the executor service */
        ExecutorService service = mExecutorService.get();
        // A shut-down executor is replaced, so logging resumes after waitForLog has stopped the
        // thread.
        if (service == null || service.isShutdown()) {
            mExecutorService.set(Executors.newSingleThreadExecutor());
        }
        return mExecutorService.get();
    }

    /**
     * Start a log by adding to the executor the current loggable output.
     *
     * @param level   the log level
     * @param tag     the log tag associated
     * @param message the log message
     * @param time    the log date
     * @return true if the task has been submitted
     */
    /* package */
    static boolean log(PclLog.Level level, String tag, String message, Date time) {
        // Returns false once TASK_MAX tasks are pending; the log is then dropped, not retried.
        return runLogTask(getExecutorService(), new PclLog.Log(tag, time, level, message));
    }


    /**
     * Run a task in the executor service that store the log in the loggable output defined.
     *
     * @param service the executor service
     * @param log     the log to process
     * @return true if the task has been submitted
     */
    private static boolean runLogTask(ExecutorService service, final PclLog.Log log) {
        // The service may not be null and the task counter not reach its max.
        if ((service != null) && (mTaskCounter.get() < TASK_MAX)) {
            /* Increment task counter */
            mTaskCounter.incrementAndGet();
            try {
                service.submit(new Runnable() {

                    @Override
                    public void run() {
                        // To avoid the listener to be defined during the log storing, get the listener defined.
                        PclLog.Listener listener = mListener.get();
                        try {
                            // If the listener is defined, load it and log on it the message to log.
                            if  (listener != null) {
                                listener.load();
                                listener.onLogEvent(log);
                            }
                            // Decrement the pending task counter.
                            if (mTaskCounter.decrementAndGet() <= 0) {
                                // If the counter reaches zero, reset it and stop listeners.
                                mTaskCounter.set(0);
                                // waitForLog blocks the only executor thread, so new tasks run
                                // only after it returns or shuts the executor down.
                                waitForLog();
                            }
                        } catch (RuntimeException re) {
                            Log.e(TAG, Log.getStackTraceString(re));
                            // Decrement the pending task counter.
                            if (mTaskCounter.decrementAndGet() <= 0) {
                                mTaskCounter.set(0);
                                waitForLog();
                            }
                        } catch (InterruptedException ie){
                            // interrupted
                            Thread.currentThread().interrupt();
                            Log.w(TAG, Log.getStackTraceString(ie));
                            // remove the listener
                            listener.remove();
                            mTaskCounter.set(0);
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                /* Decrement task counter */
                mTaskCounter.decrementAndGet();
            }
            // Returns true even when submission was rejected.
            return true;
        }
        return false;
    }

    /**
     * Run a task to define the path that will be used for the file log listeners.
     *
     * @param service the executor service
     * @param path    the path of log file
     * @return true if the task has been submitted
     */
    private static boolean runSetPathTask(ExecutorService service, final String path) {
        // The service and task counter may not be null.
        if (service != null && mTaskCounter != null) {
            // Increment task counter
            mTaskCounter.incrementAndGet();
            try {
                service.submit(new Runnable() {

                    @Override
                    public void run() {
                        // Define the log path.
                        mPath.set(path);
                        // If the listener is a log file listener, update its log path.
                        PclLog.Listener listener = mListener.get();
                        // Only file listeners hold a path; other listener types are left as they
                        // are.
                        if (listener instanceof FilePclLogListener) {
                            ((FilePclLogListener) listener).setPath(path);
                        }
                        // Decrement task counter
                        if (mTaskCounter.decrementAndGet() <= 0) {
                            mTaskCounter.set(0);
                            waitForLog();
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                // Decrement task counter
                mTaskCounter.decrementAndGet();
            }
            return true;
        }
        return false;
    }

    /**
     * Run a task to define the listener that must be used to store log with this class.
     *
     * @param service the executor service
     * @param listener the listener to set
     */
    private static boolean runSetListenerTask(ExecutorService service, final PclLog.Listener listener) {
        // The executor may not be null.
        if (service != null) {
            // Increment task counter
            mTaskCounter.incrementAndGet();
            try {
                service.submit(new Runnable() {

                    @Override
                    public void run() {
                        // If the listener is a file log listener, set the new listener path.
                        if (listener instanceof FilePclLogListener) {
                            ((FilePclLogListener) listener).setPath(mPath.get());
                        }
                        // Get the current listener and replace it by the new one.
                        PclLog.Listener oldListener = mListener.getAndSet(listener);
                        // If the old listener is not null, release its resources.
                        if (oldListener != null) {
                            // Remove the old listener after the swap so no task logs to a listener
                            // that has already been released.
                            oldListener.remove();
                        }
                        // Decrement task counter
                        if (mTaskCounter.decrementAndGet() <= 0) {
                            mTaskCounter.set(0);
                            waitForLog();
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                // Decrement task counter
                mTaskCounter.decrementAndGet();
            }
            return true;
        }
        return false;
    }

    /**
     * Start a loop of up to 100 times: sleep 100 ms and check if a task has been queued. If positive
     * exit the loop, otherwise stop the executor service.
     */
    private static void waitForLog() {
        try {
            // Remains zero if every sample is zero, which leads to shutdown.
            int pendingTasks = 0;
            // Polls 100 times at 100 ms, so the executor stops after about 10 s with nothing
            // queued.
            for (int i = 0; i < 100; i++) {
                // Sleep a hundred milliseconds.
                Thread.sleep(100);
                // Get the task counter status.
                pendingTasks = mTaskCounter.get();
                // If positive exit the loop.
                if (pendingTasks > 0) {
                    break;
                }
            }
            // If the task counter is always zero, stop the listener thread.
            if (pendingTasks <= 0) {
                // Get the reference on the current executor service and clear it.
                ExecutorService service = mExecutorService.getAndSet(null);
                Log.v(TAG, "Stopping");
                if (service != null) {
                    // Submits a final task before shutting down executor pool.
                    service.submit( new Runnable() {

                        @Override
                        public void run () {
                            // Remove listeners.
                            PclLog.Listener listener = mListener.get();
                            if (listener != null) {
                                listener.remove();
                            }
                        }
                    });
                    // shutdown lets queued tasks finish but rejects new ones; their submitters get
                    // RejectedExecutionException.
                    service.shutdown();
                }
            }
        } catch (InterruptedException ie){
            // interrupted
            Thread.currentThread().interrupt();
            /* just swallow */
            Log.w(TAG,  Log.getStackTraceString(ie));
        }
    }
}
