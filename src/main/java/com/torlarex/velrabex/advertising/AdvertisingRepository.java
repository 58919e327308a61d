/*
 * The listed advertising is kept as an unmodifiable snapshot in a volatile field. replace swaps
 * the whole list at once, so a reader iterating sees either the old list or the new one, never a
 * mix. playable filters that snapshot by slot and by whether each cached file exists at the moment
 * of the call.
 */
package com.torlarex.velrabex.advertising;

import com.torlarex.data.entity.AdEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The advertising the backend last listed, with the local file each one is cached in.
 */
public final class AdvertisingRepository {

    private static volatile List<AdEntity> entries = Collections.emptyList();

    private AdvertisingRepository() {
    }

    /** Replace the listed advertising. */
    static void replace(List<AdEntity> fresh) {
        // The input is copied first, so later changes to the caller's list never reach the
        // repository.
        entries = Collections.unmodifiableList(new ArrayList<>(fresh));
    }

    /** All listed advertising. */
    static List<AdEntity> all() {
        return entries;
    }

    /** The entries of {@code slot} whose file is cached on this machine, in list order. */
    public static List<AdEntity> playable(AdvertisingSlot slot) {
        List<AdEntity> result = new ArrayList<>();
        for (AdEntity e : entries) {
            // The file is checked on every call, so a cached file deleted from disk drops out
            // without a refresh.
            if (slot.module.equals(e.getModule()) && e.getLocalCache() != null
                    && new File(e.getLocalCache()).isFile()) {
                result.add(e);
            }
        }
        return result;
    }

    /** Whether a file name names a video clip. */
    public static boolean isVideo(String name) {
        // A null name counts as not a video; matching ignores case, e.g. "CLIP.MP4" is a video.
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".mkv") || n.endsWith(".webm")
                || n.endsWith(".avi") || n.endsWith(".mov");
    }
}
