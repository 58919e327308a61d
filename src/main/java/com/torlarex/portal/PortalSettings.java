package com.torlarex.portal;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlarex.portal.identity.SignedEnrolment;

import java.util.function.BooleanSupplier;

/**
 * Where this machine's portal backend points, and whether it points anywhere at all.
 *
 * <p>The build type decides only the <em>fresh-install default</em>: a test build starts on UAT, a production build starts
 * on production. A stored environment choice overrides that, and a custom URL (from a QR code or in-app entry) overrides
 * both until it is cleared.
 *
 * <p>The backend is on by default and can be switched off.
 *
 * <p>The two seams: {@link Store} is where the values live (the adapter is {@link SharedPreferences}), and
 * {@link BooleanSupplier} answers whether this is a test build.
 */
public final class PortalSettings implements SignedEnrolment.Settings {

    /** A named place the portal backend can be pointed at: the two APIs always travel together. */
    public enum Environment {
        DEMO("https://api.demo-env.example", "https://admin.demo-env.example"),
        UAT("https://api.uat-env.example", "https://admin.uat-env.example"),
        PROD("https://api.prod-env.example", "https://admin.prod-env.example");

        /** The device API this environment enrols against. */
        public final String deviceApiUrl;
        /** The admin portal of this environment. */
        public final String portalUrl;

        Environment(String deviceApiUrl, String portalUrl) {
            this.deviceApiUrl = deviceApiUrl;
            this.portalUrl = portalUrl;
        }
    }

    /** Where the values live. The production adapter is {@link Prefs} over {@link SharedPreferences}. */
    public interface Store {
        /** The stored value, or null when nothing is stored. */
        String get(String key);

        /** Stores the value, or removes it for null. */
        void put(String key, String value);
    }

    /** {@code true}/{@code false} — enabled by default. A missing value means "not yet switched off". */
    static final String KEY_ENABLED = "enabled";
    /** A stored {@link Environment} name; absent means "the build-type default has not been overridden". */
    static final String KEY_ENVIRONMENT = "environment";
    /** The QR- or in-app-entered device API URL; null means "use the environment's". */
    static final String KEY_CUSTOM_URL = "customDeviceApiUrl";

    /** The preferences file the settings live in. */
    static final String FILE = "sg_backend";

    /** The backend is enabled until switched off. */
    static final boolean DEFAULT_ENABLED = true;

    private final Store store;
    private final BooleanSupplier testBuild;

    public PortalSettings(Store store, BooleanSupplier testBuild) {
        this.store = store;
        this.testBuild = testBuild;
    }

    /** The production store over the settings preferences file. */
    public static PortalSettings of(Context context, BooleanSupplier testBuild) {
        // One private preferences file holds all three keys.
        return new PortalSettings(new Prefs(context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE)),
                testBuild);
    }

    /** Whether the portal backend runs at all. */
    @Override
    public boolean enabled() {
        String stored = store.get(KEY_ENABLED);
        // Only the text "true", in any case, switches it on; a stored value of anything else reads
        // as off.
        return stored == null ? DEFAULT_ENABLED : Boolean.parseBoolean(stored);
    }

    /** Records the operator's switch. */
    public void setEnabled(boolean enabled) {
        store.put(KEY_ENABLED, Boolean.toString(enabled));
    }

    /** The environment this unit points at: the stored choice, else the build-type default. */
    public Environment environment() {
        String stored = store.get(KEY_ENVIRONMENT);
        if (stored != null) {
            try {
                // Names match the enum exactly, with case counting.
                return Environment.valueOf(stored);
            } catch (IllegalArgumentException ignored) {
                // An unknown name falls back to the build-type default.
            }
        }
        return buildDefault();
    }

    /** The build-type default a fresh install starts on: UAT for a test build, production otherwise. */
    public Environment buildDefault() {
        return testBuild.getAsBoolean() ? Environment.UAT : Environment.PROD;
    }

    /** Whether this is a test build. */
    public boolean testBuild() {
        return testBuild.getAsBoolean();
    }

    /** Pins an environment. */
    public void setEnvironment(Environment environment) {
        // Choosing an environment drops any custom URL, which would otherwise still take precedence.
        store.put(KEY_CUSTOM_URL, null);
        store.put(KEY_ENVIRONMENT, environment.name());
    }

    /** A QR- or in-app-entered device API URL, or null when an environment decides. */
    public String customUrl() {
        return store.get(KEY_CUSTOM_URL);
    }

    /**
     * Applies a parsed QR command: stores its URL as the custom URL, or clears the custom URL for {@code DEFAULT}.
     *
     * @return whether the URL in effect changed
     */
    public boolean apply(PortalQrCode.Command command) {
        // A change is judged on the URL in effect, so storing the environment's own URL as custom
        // returns false.
        String before = enrolmentBaseUrl();
        store.put(KEY_CUSTOM_URL, command.url);
        return !before.equals(enrolmentBaseUrl());
    }

    /** Sets or clears the custom URL from the in-app entry dialog (already normalized, or null for "use the environment"). */
    public void setCustomUrl(String url) {
        store.put(KEY_CUSTOM_URL, url);
    }

    /** The device API URL of the current environment, regardless of any custom URL. */
    public String environmentUrl() {
        return environment().deviceApiUrl;
    }

    /**
     * The URL in effect — an operator-set custom URL, else the environment's device API. The backends enrol against this.
     */
    @Override
    public String enrolmentBaseUrl() {
        String custom = customUrl();
        return custom != null ? custom : environment().deviceApiUrl;
    }

    /** What the summary line shows for where this session is pointed: a custom URL reads as "QR". */
    public String environmentLabel() {
        return customUrl() != null ? "QR" : environment().name();
    }

    /**
     * The admin portal behind the environment in effect. Null while a custom URL is in effect, since the portal's address
     * for it is not known.
     */
    public String portalUrl() {
        // Null tells callers no admin address can be shown for a custom URL.
        return customUrl() != null ? null : environment().portalUrl;
    }

    /** The {@link SharedPreferences}-backed store. */
    static final class Prefs implements Store {
        private final SharedPreferences prefs;

        Prefs(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public String get(String key) {
            if (KEY_ENABLED.equals(key)) {
                // Enabled is kept as a real boolean but passed as text, so the Store contract
                // stays string-only.
                return prefs.contains(key) ? Boolean.toString(prefs.getBoolean(key, DEFAULT_ENABLED)) : null;
            }
            return prefs.getString(key, null);
        }

        @Override
        public void put(String key, String value) {
            SharedPreferences.Editor editor = prefs.edit();
            if (value == null) {
                editor.remove(key);
            } else if (KEY_ENABLED.equals(key)) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else {
                editor.putString(key, value);
            }
            // commit writes at once, so a read right after sees the new value.
            editor.commit();
        }
    }
}
