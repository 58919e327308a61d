package eu.velrabex.base.logging;

import java.io.FileInputStream;

/**
 * Helpers for giving every Android process its own log file name.
 *
 * <p>Several processes of the same app may write logs; a per-process suffix
 * derived from the process name keeps their files apart.
 */
public final class ProcessLogFiles {

    private ProcessLogFiles() {
        // Utility class — no instances.
    }

    /**
     * Returns the file name suffix for the log files of THIS process, derived
     * from <code>/proc/self/cmdline</code> via {@link #suffixFor(String)}.
     *
     * <p>Returns an empty string for the main process and whenever the process
     * name cannot be determined.
     */
    public static String suffixForThisProcess() {
        try {
            // cmdline holds the arguments separated by NUL bytes. Only the first 256 bytes are
            // read, enough for a process name.
            try (FileInputStream cmd = new FileInputStream("/proc/self/cmdline")) {
                byte[] buffer = new byte[256];
                int n = cmd.read(buffer);
                if (n <= 0) return "";
                // Decoded with the platform default charset; suffixFor then cuts at the first NUL.
                return suffixFor(new String(buffer, 0, n));
            }
        } catch (Exception | Error e) {
            // cmdline not readable — degrade to the base filename.
            return "";
        }
    }

    /**
     * Pure derivation of the suffix from a raw cmdline value. Returns the
     * empty string when there is no sub-process segment after a colon, otherwise
     * that segment preceded by <code>-</code>.
     *
     * <p>Characters outside the [A-Za-z0-9_.-] set are replaced with
     * underscores so a process-name segment cannot introduce a path separator
     * into the file name.
     */
    public static String suffixFor(String rawProcessName) {
        if (rawProcessName == null) return "";
        // First NUL terminates the cmdline.
        int nul = rawProcessName.indexOf('\0');
        String trimmed = (nul >= 0 ? rawProcessName.substring(0, nul) : rawProcessName).trim();
        int colon = trimmed.indexOf(':');
        // Worked example: "app:svc" gives "-svc", while "app" or "app:" gives "".
        if (colon < 0 || colon == trimmed.length() - 1) return "";
        // Everything after the colon, with anything not filename-safe swapped
        // to underscores.
        String sub = trimmed.substring(colon + 1).replaceAll("[^A-Za-z0-9_.-]", "_");
        return "-" + sub;
    }
}
