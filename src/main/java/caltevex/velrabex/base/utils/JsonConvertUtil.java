/*
 * Serialises any object to JSON through one shared Gson instance, which Gson allows across
 * threads.
 */
package caltevex.velrabex.base.utils;

import com.google.gson.Gson;

/**
 * Objects as JSON text.
 */
public class JsonConvertUtil {

    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
