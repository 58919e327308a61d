/*
 * Switches the app's locale: the index is saved to preferences, made the JVM default, and written
 * into the configuration of both the given context's resources and the application's.
 */
package caltevex.velrabex.base.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The language of the app's screens, by the index the language flags store ("last_set_lan"):
 * 0 simplified Chinese, 1 traditional Chinese, 2 English.
 */
public class LanguageUtil {

    public static void changeApplicationLan(Context context, int lanType) {
        Locale locale;
        switch (lanType) {
            case 0:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 1:
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            // Any index other than 0 or 1 falls to English, though the saved index is still the
            // one passed in.
            default:
                locale = Locale.ENGLISH;
                break;
        }
        // The language in use, which the screens read back.
        SharedPreferencesUtils.put(context, "last_set_lan", lanType);
        Locale.setDefault(locale);
        apply(context.getResources(), locale);
        // An activity's resources and the application's are separate objects, so each gets the new
        // locale.
        apply(context.getApplicationContext().getResources(), locale);
    }

    @SuppressWarnings("deprecation")
    private static void apply(Resources resources, Locale locale) {
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
