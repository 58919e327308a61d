package com.torlarex.backend.api;

import java.io.File;

/**
 * The way the machine fetches something it can install.
 */
public interface SoftwareSource {

    /**
     * Downloads {@code url} into {@code into}. Throws when the download cannot be completed.
     */
    void download(MachineSession session, String url, File into) throws BackendException;

    /**
     * Ends with the whole file in {@code into}. The default starts over: it deletes
     * {@code into}, downloads everything again and reports the final size through
     * {@code progress}.
     */
    default void resume(MachineSession session, String url, File into, Progress progress)
            throws BackendException {
        // An existing file is always deleted first, so nothing that was partly downloaded is kept.
        if (into.exists() && !into.delete()) {
            throw new BackendException("cannot replace " + into);
        }
        // Write beside the target and move at the end, so a half file never has the right name.
        File temporary = new File(into.getParentFile(), into.getName() + ".whole");
        // If the download throws, the .whole file may be left behind and the target file is
        // already gone.
        download(session, url, temporary);
        if (!temporary.renameTo(into)) {
            throw new BackendException("cannot rename " + temporary);
        }
        // Progress is reported once, with the full length, only after the rename succeeds.
        progress.bytes(into.length());
    }

    /**
     * How far a transfer has come: the cumulative number of bytes.
     */
    interface Progress {
        void bytes(long cumulative);
    }

    /**
     * The server answered, but refused the download with the given HTTP status.
     */
    final class Refused extends BackendException {
        /**
         * The HTTP status the server refused with, for callers to act on.
         */
        public final int status;
        public Refused(int status, String url) {
            super("download refused: HTTP " + status + " for " + url);
            this.status = status;
        }
    }
}
