package com.torlarex.ui.singapore;

import com.torlarex.runtime.MachineRuntime;

/**
 * Which refund methods the machine cannot pay onto, decided from what is
 * actually wired and configured.
 *
 * <p>The check leans on the {@link SingaporeFlow} singleton for the Paylah
 * switch.
 */
public final class RefundModeState {

    private RefundModeState() {
    }

    /**
     * The labels of the refund methods that cannot be paid onto ("Ezlink" or
     * "Paylah！" for one, "paylah!/Ezlink" for both), or an empty string when
     * both can pay.
     */
    public static String unavailableModes() {
        // Ezlink counts as ready only when a terminal is held and the runtime's screen config
        // offers card; a missing runtime makes it not ready.
        boolean ezlinkReady = EzlinkTerminal.Holder.get() != null && cardConfigured();
        SingaporeFlow flow = SingaporeFlow.peek();
        // Paylah counts only when the gateway exists and the flow has not
        // switched the method off.
        boolean paylahReady = PaylahGateway.Holder.get() != null && !(flow != null && flow.paylah()
                .switchedOff());
        return text(ezlinkReady, paylahReady);
    }

    /** The sentence itself, without the runtime having to be present to test it. */
    static String text(boolean ezlinkReady, boolean paylahReady) {
        // Order matters: the two single-method cases come first, so reaching the third check means
        // both flags are equal, and then only both-false gives the combined label.
        if (!ezlinkReady && paylahReady) {
            return "Ezlink";
        }
        if (ezlinkReady && !paylahReady) {
            return "Paylah！";
        }
        if (!ezlinkReady) {
            return "paylah!/Ezlink";
        }
        return "";
    }

    private static boolean cardConfigured() {
        MachineRuntime runtime = MachineRuntime.current();
        // A missing runtime is treated as card not offered rather than failing.
        return runtime != null && runtime.screenConfig().offersCard();
    }
}
