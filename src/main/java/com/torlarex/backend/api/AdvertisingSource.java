package com.torlarex.backend.api;

import java.util.List;

/**
 * Source of the advertising media the machine shows.
 */
public interface AdvertisingSource {

    /**
     * Returns the media items to show for this session.
     */
    List<AdItem> fetch(MachineSession session) throws BackendException;
}
