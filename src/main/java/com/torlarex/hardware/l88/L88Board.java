package com.torlarex.hardware.l88;

import android.content.Context;

import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.SerialTestManager;

/**
 * One-call L88 board bring-up.
 *
 * <p>Default port-to-purpose assignment:
 * <ul>
 *   <li>{@code /dev/ttyS1} — control board
 *   <li>{@code /dev/ttyS4} — barcode-A scan board
 *   <li>{@code /dev/ttyS5} — barcode-B scan board
 *   <li>{@code /dev/ttyS6} — meter board
 * </ul>
 */
public final class L88Board {

    public static final String CONTROL_BOARD_PORT = SerialPorts.DEFAULT_CONTROL;
    public static final String SCAN_BOARD_A_PORT = SerialPorts.DEFAULT_SCAN_A;
    public static final String SCAN_BOARD_B_PORT = SerialPorts.DEFAULT_SCAN_B;
    public static final String METER_BOARD_PORT = SerialPorts.DEFAULT_METER;

    private L88Board() {
    }

    public static void init(Context context) {
        init(context, SerialPorts.DEFAULTS);
    }

    /**
     * Sets the control and scan port paths, initialises the SDK, opens the meter port and registers
     * {@link L88SensorAdapter} as the callback for both.
     */
    public static void init(Context context, SerialPorts ports) {
        // Paths must be set before initDev, which binds the ports it finds configured at that
        // moment.
        RvmHelper.getInstance().setSerialPortPath(ports.control, ports.scanA, ports.scanB);
        RvmHelper.getInstance().initDev(context, 1);
        // The adapter is a singleton, so calling init twice registers the same instance again
        // rather than a second listener.
        RvmHelper.getInstance().addControlCallBack(L88SensorAdapter.get());
        // The meter port is opened through a separate manager and is independent of the three
        // RvmHelper ports.
        SerialTestManager.getInstance().openMeterPort(context, ports.meter);
        // The same adapter receives meter frames, so its onResult handles both control-board and
        // meter traffic.
        SerialTestManager.getInstance().setSerialPortCallback(L88SensorAdapter.get());
    }
}
