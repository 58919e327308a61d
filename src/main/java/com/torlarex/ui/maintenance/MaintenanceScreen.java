package com.torlarex.ui.maintenance;

import android.app.Activity;
import android.view.View;

/**
 * One tab of the maintenance frame. A screen builds its own content view and is told when it is
 * shown and hidden.
 */
public interface MaintenanceScreen {

    /** Stable identity, used to keep one instance per tab. */
    String id();

    /** The tab's title. */
    String title(Activity host);

    /** The tab's glyph, normal and selected. */
    int icon();
    /**
     * Returns the glyph shown when the tab is selected.
     */
    int iconSelected();

    /** Builds the tab's content. */
    View create(Activity host);

    /** Called when the tab is brought to front. */
    default void onShown()  {}

    /** Called when another tab takes the screen. */
    default void onHidden() {}
}
