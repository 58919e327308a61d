package org.stringtree.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Stand-in for stringtree-json's JSONWriter (not served by Maven Central): writes Maps, Lists,
 * Strings, Numbers, Booleans and null as JSON text (via gson).
 */
public class JSONWriter {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public String write(Object object) {
        return GSON.toJson(object);
    }
}
