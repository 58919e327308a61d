package com.caltevex.velrabex.utils;

import com.torlarex.data.log.DataLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import caltevex.velrabex.base.common.StoragePaths;

/**
 * Stores machine-local boolean flags in a properties file next to the
 * local config file, so they persist across restarts.
 */
public final class MachineFlagStore
{
    private MachineFlagStore() {}

    // ── Keys ─────────────────────────────────────────────────────────────────

    /** Key of the flag for ignoring the EYE2 sensor. */
    public static final String KEY_IGNORE_EYE2 = "ignoreEye2";

    // ── Implementation ───────────────────────────────────────────────────────

    private static final String FILE_PATH =
        new File(StoragePaths.LOCAL_CONFIG).getParent()
        + File.separator + "machine_flags.properties";

    /** Reads the flags file; yields empty properties when it is missing or unreadable. */
    private static synchronized Properties load() {
        Properties p = new Properties();
        File f = new File(FILE_PATH);
        if (!f.exists()) return p;
        try (FileInputStream fis = new FileInputStream(f)) {
            p.load(fis);
        } catch (Exception e) {
            DataLog.get().e("[MachineFlagStore] load failed: " + e);
        }
        return p;
    }

    /**
     * Each call rereads the file, so changes from setBoolean are seen at once. A stored value
     * other than "true" (case ignored) reads as false, not as the default.
     */
    public static synchronized boolean getBoolean(String key, boolean defaultValue) {
        String v = load().getProperty(key);
        if (v != null) return Boolean.parseBoolean(v);
        return defaultValue;
    }

    /**
     * Read-modify-write of the whole file: other keys already stored are kept. Both methods
     * synchronise on the class, so two writers in this process cannot drop each other's keys.
     */
    public static synchronized void setBoolean(String key, boolean value) {
        Properties p = load();
        p.setProperty(key, Boolean.toString(value));
        File f = new File(FILE_PATH);
        try {
            File parent = f.getParentFile();
            // Creates the config directory if it is missing, since FileOutputStream does not
            // create parent folders.
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (FileOutputStream fos = new FileOutputStream(f)) {
                p.store(fos, "RVM machine-local flags");
            }
            DataLog.get().i("[MachineFlagStore] persisted " + key + "=" + value);
        } catch (Exception e) {
            DataLog.get().e("[MachineFlagStore] save failed for " + key + ": " + e);
        }
    }
}
