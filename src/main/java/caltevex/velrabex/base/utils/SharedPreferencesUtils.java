/*
 * Stores and reads small settings in the private preferences file share_data, choosing the typed
 * SharedPreferences call from the value's runtime class. put writes through an editor's apply, so
 * get sees the value at once while the disk write follows later. get picks the type from its
 * default, so the default must have the type the key was stored with; SharedPreferences throws
 * ClassCastException on a mismatch.
 */
package caltevex.velrabex.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small settings of the RVM app in one preferences file; a value keeps the type it was put with.
 */
public class SharedPreferencesUtils {

    public static final String FILE_NAME = "share_data";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores a String, Integer, Boolean, Float or Long; anything else as its text.
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Other types become text, e.g. a Double 1.5 is stored as the String "1.5" and comes
            // back from get as a String.
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    /**
     * @return the stored value, read as the type of defaultValue; defaultValue when absent
     */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        if (defaultValue instanceof String) {
            return sp.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        }
        // A default of any other type reads the key as a String; with a null default an absent key
        // gives null.
        return sp.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }
}
