package com.torlarex.runtime;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.torlarex.data.log.DataLog;
import com.torlarex.domain.Logger;
import com.torlarex.hardware.log.HwLog;
import com.torlarex.velrabex.advertising.AdLog;
import com.torlarex.velrabex.aicamera.AiLog;
import com.torlarex.velrabex.printer.PrinterLog;

import eu.velrabex.base.logging.LogPaths;
import eu.velrabex.base.logging.MainThreadWatchdog;
import eu.velrabex.base.logging.RvmCrashLog;
import eu.velrabex.base.logging.RvmLogger;

import java.io.File;

import caltevex.velrabex.base.common.StoragePaths;
import caltevex.velrabex.base.utils.DatabaseUtil;

/**
 * Process-wide setup of the machine: folders, logging, crash log, watchdog and database.
 */
public final class MachineProcess {

    private MachineProcess() {
    }

    /**
     * Installs everything the process needs, once, before its first activity: the machine folder,
     * the crash log, the watchdog, and the local database. Each step reports itself when it cannot
     * run and the rest still goes on.
     */
    public static void install(Application application, String machineFolder) {
        // The legacy id is resolved to its folder before the storage location is chosen.
        String appDirName = chooseAppDir(application, machineFolder(application, machineFolder));

        // Each step has its own try, so one failure does not stop the later steps.
        try {
            LogPaths.install(appDirName);
            // Log paths and storage paths are set together so that both point at the same folder.
            StoragePaths.useAppDir(appDirName);
        } catch (Throwable t) {
            Log.w("MachineProcess", "[MachineProcess.install] log paths not available: " + t);
        }
        try {
            // The crash log goes in early, so that failures in the later steps are caught by it.
            RvmCrashLog.install(application, false);
        } catch (Throwable t) {
            Log.w("MachineProcess", "[MachineProcess.install] crash log not available: " + t);
        }
        try {
            MainThreadWatchdog.start();
        } catch (Throwable t) {
            Log.w("MachineProcess", "[MachineProcess.install] watchdog not available: " + t);
        }
        // The tier shims are wired before the wipe and the database, so those steps can already
        // log through them.
        installTierLogging();
        // The UVC camera library reaches the USB service through the application context.
        com.dalvanix.uvc.provider.OverallContext.baseContext = application;
        // A wipe the last session asked for runs before the database is opened.
        LocalDataWipe.runPendingAtStart(appDirName, machineFolder(application, machineFolder));
        // The database is opened under the resolved folder name only, not under the full path.
        openDatabase(application, machineFolder(application, machineFolder));
        Log.i("MachineProcess", "[MachineProcess.install] machine folder " + appDirName);
    }

    /**
     * Routes the tiers' own log shims into {@link RvmLogger}. The advertising log has only info
     * and warning levels.
     */
    public static void installTierLogging() {

        // Hardware, data, AI camera and printer share one interface but each keeps its own sink,
        // so each is wired separately.
        Logger tier = new Logger() {
            @Override
            public void d(String message) {
                RvmLogger.d(message);
            }

            @Override
            public void i(String message) {
                RvmLogger.i(message);
            }

            @Override
            public void w(String message) {
                RvmLogger.w(message);
            }

            @Override
            public void e(String message) {
                RvmLogger.e(message);
            }

            @Override
            public void e(String message, Throwable cause) {
                RvmLogger.e(message, cause);
            }
        };
        try {
            HwLog.set(tier);
            DataLog.set(tier);
            AiLog.set(tier);
            PrinterLog.set(tier);
            // The advertising log gets its own two-level adapter because it does not use the
            // shared interface.
            AdLog.Holder.install(new AdLog() {
                @Override
                public void i(String message) {
                    RvmLogger.i(message);
                }

                @Override
                public void w(String message) {
                    RvmLogger.w(message);
                }
            });
        } catch (Throwable t) {
            Log.w("MachineProcess", "[MachineProcess.installTierLogging] " + t);
        }
    }

    /**
     * Opens the local database.
     */
    private static void openDatabase(Application application, String machineFolder) {
        try {
            DatabaseUtil.getInstance().setDatabase(
                    application.getApplicationContext(), machineFolder);
        } catch (Throwable t) {
            Log.w("MachineProcess", "[MachineProcess.openDatabase] database not available: " + t);
        }
    }

    /**
     * The legacy application id keeps its data under the legacy folder.
     */
    static final String LEGACY_FOLDER = "RVM";
    static final String LEGACY_APPLICATION_ID = "com.caltevex.velrabex";

    /**
     * The installed build's application id decides the folder: the legacy id keeps the legacy
     * folder, every other build uses the folder it was given.
     */
    static String machineFolder(Application application, String buildFolder) {
        // Comparing against the constant keeps this false even when the package name is null.
        return LEGACY_APPLICATION_ID.equals(application.getPackageName())
                ? LEGACY_FOLDER : buildFolder;
    }

    /**
     * The folder the machine lives in. Shared storage is preferred; when it is not writable the
     * app's own external files directory is used instead.
     */
    private static String chooseAppDir(Application application, String folder) {
        // The folder sits directly under the root of shared external storage.
        String shared = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folder;
        if (canWriteTo(shared)) {
            return shared;
        }
        File files = application.getExternalFilesDir(null);
        // With no external files directory either, the shared path is returned anyway, even though
        // it is not writable.
        if (files != null) {
            String fallback = files.getAbsolutePath() + "/" + folder;
            Log.w("MachineProcess", "[MachineProcess.chooseAppDir] " + shared
                    + " is not writable (all-files access missing?) — using " + fallback);
            return fallback;
        }
        return shared;
    }

    private static boolean canWriteTo(String path) {
        try {
            File dir = new File(path);
            if (!dir.exists() && !dir.mkdirs()) {
                return false;
            }
            // A folder can exist without accepting files, so probe with a real one.
            File probe = new File(dir, ".write-probe");
            // A probe file left over from an earlier run has to be removable, or writing counts as
            // failed.
            if (probe.exists() && !probe.delete()) {
                return false;
            }
            if (!probe.createNewFile()) {
                return false;
            }
            // The probe file must also be deletable, so no file is left behind when the test
            // passes.
            return probe.delete();
        } catch (Throwable t) {
            // A security or I/O error counts as not writable.
            return false;
        }
    }
}
