package com.torlarex.ui.maintenance;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalogue of tabs the frame offers. Screens register themselves; registering a screen with an
 * id already present replaces the earlier one in place.
 */
public final class MaintenanceScreens {

    private static final List<MaintenanceScreen> SCREENS = new ArrayList<>();

    private MaintenanceScreens() {}

    public static synchronized void register(MaintenanceScreen screen) {
        if (screen == null) return;
        for (int i = 0; i < SCREENS.size(); i++) {
            // Identity is by id alone, so ids must be non-null and unique per tab.
            if (SCREENS.get(i).id().equals(screen.id())) {
                // Replacing in place keeps the tab's original position in the order.
                SCREENS.set(i, screen);
                return;
            }
        }
        SCREENS.add(screen);
    }

    public static synchronized List<MaintenanceScreen> all() {
        // A copy is returned so callers can iterate while screens are registered on other threads.
        return new ArrayList<>(SCREENS);
    }

    /** Removes every registered screen. */
    public static synchronized void clear() { SCREENS.clear(); }
}
