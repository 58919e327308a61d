/*
 * Lets app code trigger board-level actions, here a reboot, through the current device strategy.
 */
package caltevex.velrabex.base.utils;

import android.content.Context;

import caltevex.velrabex.base.strategy.DevContext;
import eu.velrabex.base.logging.RvmLogger;

/**
 * System actions of the board.
 */
public class DeviceSetting {

    /**
     * The application context (set by BaseApplication).
     */
    public static Context context;

    /**
     * Reboots the machine (a root command of the board).
     */
    public static void rebootSys() {
        RvmLogger.w("[DeviceSetting.rebootSys] rebooting the machine");
        // The exit code is not checked; if the command cannot run, only the log line above
        // remains.
        DevContext.getInstance().getDevStrategy().exeRootCmdSilent("reboot");
    }
}
