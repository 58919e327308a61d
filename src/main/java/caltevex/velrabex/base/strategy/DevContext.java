/*
 * Eager singleton that, after initDev, holds the application context and a DevStrategy backed by
 * the ZtlManager board library. It also registers that library behind the RootShell and
 * DeviceMetrics ports, so shared code reaches the board through them. Before initDev, getContext
 * and getDevStrategy return null.
 */
package caltevex.velrabex.base.strategy;

import android.content.Context;

import com.dc.ztllib.ZtlManager;
import com.torlarex.domain.hardware.DeviceMetrics;
import com.torlarex.domain.hardware.DeviceMetricsPort;
import com.torlarex.domain.hardware.RootShell;

/**
 * The board the app runs on: its context, its {@link DevStrategy}, and the device ports
 * ({@link DeviceMetrics}, {@link RootShell}) that the metrics sampler and the root commands use.
 */
public class DevContext {

    private static final DevContext INSTANCE = new DevContext();

    private Context context;
    private DevStrategy devStrategy;

    public static DevContext getInstance() {
        return INSTANCE;
    }

    /**
     * Sets up the board (called by the Application before anything reads the device).
     */
    public static void initDev(Context context) {
        // The application context is kept so no activity stays referenced by this singleton.
        INSTANCE.context = context.getApplicationContext();
        ZtlManager ztlManager = DevManagerUtil.getZtlManager();
        ztlManager.setContext(INSTANCE.context);
        // The method reference binds this ztlManager as receiver, so root commands keep going to
        // it.
        INSTANCE.devStrategy = ztlManager::execRootCmdSilent;
        // INSTANCE.devStrategy is evaluated here, so RootShell keeps this strategy until a later
        // initDev sets a new one.
        RootShell.set(INSTANCE.devStrategy::exeRootCmdSilent);
        // Each port method asks ztlManager anew, so the values are live, not cached.
        DeviceMetrics.set(new DeviceMetricsPort() {
            @Override
            public double getCpuUsage() {
                return ztlManager.getCPUUsage();
            }

            @Override
            public double getMemoryUsage() {
                return ztlManager.getMemoryUsage();
            }

            @Override
            public double getProcessCpuUsage() {
                return ztlManager.getProcessCpuUsage();
            }

            @Override
            public String getNpuUsage() {
                return ztlManager.getNpuUsage();
            }
        });
    }

    public Context getContext() {
        return context;
    }

    public DevStrategy getDevStrategy() {
        return devStrategy;
    }
}
