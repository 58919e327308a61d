/*
 * Persists one IdentityRecord as JSON under a single key in a private preferences file. load
 * returns null when nothing is stored or the JSON cannot be parsed, save overwrites the record and
 * clear removes it.
 */
package com.torlarex.portal.identity;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Stores the identity record as JSON in private SharedPreferences, written synchronously with
 * {@code commit()}.
 */
public final class SharedPrefsIdentityStore implements IdentityStore {

    private static final String FILE = "sg_backend_identity";
    private static final String KEY = "record";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    /**
     * The application context is used, so the store holds no reference to an Activity.
     */
    public SharedPrefsIdentityStore(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    @Override
    public IdentityRecord load() {
        String json = prefs.getString(KEY, null);
        if (json == null) return null;
        try {
            return gson.fromJson(json, IdentityRecord.class);
        } catch (JsonParseException e) {
            return null; // corrupt record: behave as "no identity"
        }
    }

    @Override
    public void save(IdentityRecord identity) {
        // save(null) stores the JSON text null, which load parses back to null, the same as no
        // identity.
        prefs.edit().putString(KEY, gson.toJson(identity)).commit();
    }

    @Override
    public void clear() {
        prefs.edit().remove(KEY).commit();
    }
}
