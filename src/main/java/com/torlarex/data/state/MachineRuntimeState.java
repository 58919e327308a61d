package com.torlarex.data.state;

/**
 * Mutable runtime flags shared by the data-layer routers, held in one static place.
 */
public final class MachineRuntimeState {

    /** Current order id; empty when none is set. */
    public static String ORDER_ID = "";

    /** Marks that a system reboot has happened. */
    public static boolean SYS_REBOOT_FLAG = false;

    private MachineRuntimeState() { }
}
