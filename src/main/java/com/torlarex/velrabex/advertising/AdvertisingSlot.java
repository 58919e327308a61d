/*
 * Each play position is tied to the backend's slot name; AdvertisingRepository.playable matches
 * entries by this string.
 */
package com.torlarex.velrabex.advertising;

import com.torlarex.backend.api.AdItem;

/** Where an advertisement plays; {@link #module} is the backend's slot name. */
public enum AdvertisingSlot {
    BANNER(AdItem.BANNER),
    SCREEN(AdItem.SCREEN);

    public final String module;

    AdvertisingSlot(String module) {
        this.module = module;
    }
}
