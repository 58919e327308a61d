package com.torlarex.ui.maintenance;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The maintenance language: English, German, or Chinese. English is the default.
 *
 * {@link #wrap} applies the chosen language to a context, so resources read from it answer in that
 * language.
 */
public final class MaintenanceLocale {

    /** The languages offered. {@code en} is the default. */
    public static final String[] LANGUAGES = new String[] { "en", "de", "zh" };

    /**
     * Volatile so a language set on one thread is seen by wrap on another.
     */
    private static volatile String current = LANGUAGES[0];

    private MaintenanceLocale() {}

    public static String current() { return current; }

    public static void set(String language) {
        // Null or empty input is ignored, keeping the previous language; any other string is
        // accepted unchecked.
        if (language == null || language.isEmpty()) return;
        current = language;
    }

    /**
     * Applies the current language to a context and returns the new context. Also sets the process
     * default locale.
     */
    public static Context wrap(Context base) {
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        Locale locale = new Locale(current);
        // The process default changes too, so locale-sensitive formatting outside this context
        // follows the same language.
        Locale.setDefault(locale);
        cfg.setLocale(locale);
        return base.createConfigurationContext(cfg);
    }
}
