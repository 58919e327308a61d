/*
 * Gives the rest of the app one way to reach the board SDK's shared manager instance.
 */
package caltevex.velrabex.base.strategy;

import com.dc.ztllib.ZtlManager;

/**
 * The board SDK of the machine (ZTL boards).
 */
public class DevManagerUtil {

    public static ZtlManager getZtlManager() {
        return ZtlManager.GetInstance();
    }
}
