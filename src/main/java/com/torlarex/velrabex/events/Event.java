package com.torlarex.velrabex.events;

/**
 * Marker interface implemented by every event.
 *
 * <p>The concrete events are the nested classes of the per-domain enclosing classes in this
 * package (for example {@link InputEvent.BarcodeScanned}).
 */
public interface Event {
}
