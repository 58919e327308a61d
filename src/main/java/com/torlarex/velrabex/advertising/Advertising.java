/*
 * refresh runs on the caller's thread and downloads each missing file synchronously. It then
 * stores the new list in the repository and reloads every view still alive through the main
 * thread. playInto adds a banner view to a slot and registers it weakly, so views that are
 * garbage-collected drop out of later reloads.
 */
package com.torlarex.velrabex.advertising;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.torlarex.backend.api.AdItem;
import com.torlarex.backend.cloud.Downloads;
import com.torlarex.data.entity.AdEntity;

import caltevex.velrabex.base.common.StoragePaths;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The advertising entry points: {@link #refresh} caches what the backend lists and
 * {@link #playInto} plays it in a frame of the screen.
 */
public final class Advertising {

    /**
     * Weak references keep the registry from holding views alive; every access is synchronized on
     * the list itself.
     */
    private static final List<WeakReference<AdvertisingView>> VIEWS = new ArrayList<>();

    private Advertising() {
    }

    /**
     * Takes the backend's advertising: downloads each file not yet cached into the advertising
     * folder, keeps the list and reloads the playing views. Returns a summary.
     */
    public static String refresh(List<AdItem> items) {
        List<AdEntity> entries = new ArrayList<>();
        int cached = 0;
        int failed = 0;
        File dir = new File(StoragePaths.AD_IMAGE_DIR);
        // A null list counts as empty, so refresh(null) clears the repository.
        for (AdItem item : items == null ? Collections.<AdItem>emptyList() : items) {
            AdEntity e = new AdEntity();
            e.setModule(item.slot);
            e.setUrl(item.url);
            e.setVideo(item.video);
            e.setTitle(item.title);
            // An explicit file name wins; otherwise the text after the URL's last '/' is used. A
            // URL without '/' is used whole, since lastIndexOf gives -1, and one ending in '/'
            // gives an empty name and no cache.
            String name = item.fileName != null ? item.fileName
                    : item.url == null ? null : item.url.substring(item.url.lastIndexOf('/') + 1);
            if (name != null && !name.isEmpty()) {
                File file = new File(dir, name);
                try {
                    // A file that already exists is reused by name without downloading again.
                    if (!file.isFile() && item.url != null) {
                        Downloads.to(item.url, Collections.emptyMap(), file);
                    }
                    // cached counts both new downloads and files already present.
                    e.setLocalCache(file.getAbsolutePath());
                    cached++;
                } catch (Exception ex) {
                    failed++;
                    AdLog.Holder.get().w("[Advertising.refresh] cannot fetch " + item.url + ": " + ex.getMessage());
                }
            }
            // Entries with no usable name are listed too, without a local file.
            entries.add(e);
        }
        // The repository is replaced before the reload, so reloading views read the new list.
        AdvertisingRepository.replace(entries);
        reloadViews();
        // For example 5 items with 3 cached and 1 failed give "5 listed, 3 cached, 1 failed"; with
        // no failures the last part is left out.
        String summary = entries.size() + " listed, " + cached + " cached"
                + (failed > 0 ? ", " + failed + " failed" : "");
        AdLog.Holder.get().i("[Advertising.refresh] " + summary);
        return summary;
    }

    /** Plays the banner advertising in {@code slot}. */
    public static void playInto(ViewGroup slot) {
        // playInto always plays the BANNER slot.
        AdvertisingView view = new AdvertisingView(slot.getContext(), AdvertisingSlot.BANNER);
        // Previous children are removed; an earlier view stays registered until it is collected.
        slot.removeAllViews();
        slot.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        synchronized (VIEWS) {
            VIEWS.add(new WeakReference<>(view));
        }
        // Reloads directly, touching the view on the calling thread.
        view.reload();
    }

    private static void reloadViews() {
        List<AdvertisingView> live = new ArrayList<>();
        synchronized (VIEWS) {
            // Walks backwards so removing a cleared reference does not shift entries not yet
            // visited.
            for (int i = VIEWS.size() - 1; i >= 0; i--) {
                AdvertisingView v = VIEWS.get(i).get();
                if (v == null) {
                    VIEWS.remove(i);
                } else {
                    live.add(v);
                }
            }
        }
        if (live.isEmpty()) {
            return;
        }
        // Live views are gathered under the lock, but reload is posted to the main thread because
        // refresh may run on any thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AdvertisingView v : live) {
                v.reload();
            }
        });
    }
}
