package com.alnolix.pclutilities;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Define a superclass for listeners that store logs into files.
 */
abstract class FilePclLogListener extends PclLog.Listener {

    /**
     * Size cap per log file: 4 * 1024 * 1024 = 4194304 bytes (4 MiB), also passed to logcat as the
     * rotation size.
     */
    protected static final long MAX_FILE_LENGTH = 4 * 1024 * 1024;

    protected static final String FILE_NAME_0 = "PclServiceLog0.txt";

    protected static final String FILE_NAME = "PclServiceLog.txt";

    /**
     * The path where the log are stored.
     */
    protected AtomicReference<String> mPath = new AtomicReference<>(null);

    /**
     * Set the path reference
     *
     * @param path the path reference to set
     * @return itself
     */
    FilePclLogListener setPath(String path) {
        // Atomic so the value set on the executor thread is visible to whichever thread reads it.
        mPath.set(path);
        // Returns this so the path can be set in the same expression that builds the listener.
        return this;
    }
}
