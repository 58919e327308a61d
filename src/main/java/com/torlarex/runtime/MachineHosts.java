package com.torlarex.runtime;

import com.torlarex.domain.constants.BackendRuntime;

import eu.velrabex.base.logging.RvmLogger;

import java.util.Locale;

/**
 * The machine's backend location for the whole process, both the live value the process is actually talking
 * to and the value the build shipped with.
 */
public final class MachineHosts {

    private static volatile String backendUrl = "";
    private static volatile String buildBackendUrl = "";

    private MachineHosts() {
    }

    /**
     * Records the backend for this process. The live value is what the last backend QR code
     * stored, else the build value.
     */
    public static void setBackendUrl(String url) {
        String built = (url == null) ? "" : url;
        // The build value is stored even when a QR value is found, so the build target stays
        // known.
        buildBackendUrl = built;

        String stored = null;
        try {
            // Failing to read the QR setting must not stop the start, so any throwable falls back
            // to the build value.
            stored = BackendQrCodes.stored(BackendQrCodes.backendDir(), BackendQrCodes.Target.CONFIG);
        } catch (Throwable t) {
            RvmLogger.w("[MachineHosts.setBackendUrl] QR setting not readable: " + t);
        }
        backendUrl = (stored != null) ? stored : built;
        if (stored != null) {
            RvmLogger.i("[MachineHosts.setBackendUrl] config backend set by QR code: "
                    + stored + " (build: " + built + ")");
        }
        // The shared backend constant always ends up with the live value, whichever source won.
        BackendRuntime.BASE_URL = backendUrl;
    }

    /**
     * Backend the machine is currently using (build value unless a QR code set another).
     */
    public static String backendUrl() {
        return backendUrl;
    }

    /**
     * Value the build shipped with.
     */
    public static String buildBackendUrl() {
        return buildBackendUrl;
    }

    /**
     * True when the build targets a test backend.
     */
    public static boolean isTestBuild() {
        return isDevHost(buildBackendUrl);
    }

    /**
     * True for the test backend family ({@code devcloud.*}, in any scheme and at any case).
     */
    static boolean isDevHost(String url) {
        if (url == null) {
            return false;
        }
        String host = url.trim().toLowerCase(Locale.ROOT);
        int scheme = host.indexOf("//");
        if (scheme >= 0) {
            host = host.substring(scheme + 2);
        }
        return host.startsWith("devcloud.");
    }
}
