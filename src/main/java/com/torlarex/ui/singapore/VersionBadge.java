/*
 * Builds the version text as "App " plus the package's versionName, or "?" when that is missing. A
 * middle dot and the AI detector's description follow only when a machine runtime exists and its
 * detector has a description; for example, a null versionName and no runtime give "App ?".
 */
package com.torlarex.ui.singapore;

import android.content.Context;
import android.content.pm.PackageManager;

import com.torlarex.runtime.MachineRuntime;

/** The versions the frame shows: the app's, and the detector's once the machine runs. */
final class VersionBadge {

    private VersionBadge() {
    }

    static String describe(Context context) {
        String app;
        try {
            app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup of the app's own package failing is treated like a missing version name.
            app = null;
        }
        StringBuilder versions = new StringBuilder("App ").append(app == null ? "?" : app);
        MachineRuntime runtime = MachineRuntime.current();
        // Without a runtime the detector part is skipped instead of dereferencing null.
        String detector = runtime == null ? null : runtime.vision().describeDetector();
        if (detector != null) {
            versions.append(" \u00b7 AI ").append(detector);
        }
        return versions.toString();
    }
}
