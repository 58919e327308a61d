/*
 * Holds display strings per language from two sources. of() flattens the devconfig viewLanguages
 * content into dotted keys. withMessages() then attaches backend messages in a new instance that
 * shares the same texts map. text() first turns a dotted key into a message id with overrideKey()
 * and asks the messages, then falls back to the flattened texts. title(), content() and number()
 * all go through text(). Both stores are keyed by a lower-cased language prefix, and lookups only
 * lower-case the screen argument, so callers must pass the bare prefix such as "de", not "de-DE".
 */
package com.torlarex.runtime;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlarex.data.entity.DevConfigEntity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Display texts per language: flattened {@code viewLanguages} content from the devconfig, with
 * backend messages taking precedence over them. Every lookup returns null when nothing is set, so
 * callers keep their own fallback strings.
 */
public final class DisplayTexts {

    /**
     * Shared empty instance: every lookup on it returns null, and withMessages() on it yields
     * backend messages over no devconfig texts.
     */
    public static final DisplayTexts NONE = new DisplayTexts(new HashMap<>(), new HashMap<>());

    /** language → flat key → text. */
    private final Map<String, Map<String, String>> texts;
    /** language → message id → text. */
    private final Map<String, Map<String, String>> messages;

    private DisplayTexts(final Map<String, Map<String, String>> texts,
            final Map<String, Map<String, String>> messages) {
        this.texts = texts;
        this.messages = messages;
    }

    /** The same devconfig texts with the given backend messages over them. */
    DisplayTexts withMessages(final Map<String, Map<String, String>> messages) {
        // Null keys, keys shorter than two characters and null maps are dropped. "de-AT" and
        // "de-DE" both land on "de", and whichever entry the input map iterates last wins. The
        // inner maps are kept as given.
        final Map<String, Map<String, String>> byLanguage = new HashMap<>();
        if (messages != null) {
            for (final Map.Entry<String, Map<String, String>> entry : messages.entrySet()) {
                if (entry.getKey() == null || entry.getKey().length() < 2 || entry.getValue() == null) {
                    continue;
                }
                // bucketed by the first two letters of the language tag, like the devconfig texts
                byLanguage.put(entry.getKey().substring(0, 2).toLowerCase(Locale.ROOT), entry.getValue());
            }
        }
        return new DisplayTexts(texts, byLanguage);
    }

    /** The backend message for language and id — null when none is set. */
    public String message(final String screen, final String id) {
        return lookup(messages, screen, id);
    }

    /** A status title: {@code "statusTitleText." + key}. */
    public String title(final String screen, final String key) {
        return text(screen, "statusTitleText." + key);
    }

    /** A status content line: {@code "statusContentText." + key}. */
    public String content(final String screen, final String key) {
        return text(screen, "statusContentText." + key);
    }

    /** Display text: the backend message for the key first, then the devconfig text. */
    public String text(final String screen, final String key) {
        // Guards overrideKey(), which would otherwise throw on a null key.
        if (screen == null || key == null) {
            return null;
        }
        // Example: key "statusTitleText.done" asks the messages for
        // "RVM-UI-STATUS_TITLE_TEXT-done" before the flattened devconfig text.
        final String message = message(screen, overrideKey(key));
        return message != null ? message : lookup(texts, screen, key);
    }

    /** {@code statusTitleText.done} = {@code RVM-UI-STATUS_TITLE_TEXT-done}. */
    static String overrideKey(final String key) {
        // Only the last dot splits the key, so "a.bC.d" becomes "RVM-UI-A.B_C-d". A key without a
        // dot, such as "welcome", becomes "RVM-UI-LANGUAGE_CONTENT-welcome".
        final int dot = key.lastIndexOf('.');
        return "RVM-UI-" + upperSnake(dot < 0 ? "languageContent" : key.substring(0, dot))
                + "-" + (dot < 0 ? key : key.substring(dot + 1));
    }

    /**
     * Puts an underscore before every uppercase letter except the first character, then
     * upper-cases everything. "statusTitleText" becomes "STATUS_TITLE_TEXT", and a run like "aBC"
     * becomes "A_B_C".
     */
    private static String upperSnake(final String camel) {
        final StringBuilder id = new StringBuilder();
        for (int i = 0; i < camel.length(); i++) {
            final char c = camel.charAt(i);
            if (Character.isUpperCase(c) && i > 0) {
                id.append('_');
            }
            id.append(Character.toUpperCase(c));
        }
        return id.toString();
    }

    /** The parsed positive value, or the default when absent, unparsable or not positive. */
    public int number(final String screen, final String key, final int default_) {
        // Goes through text(), so a backend message overrides the devconfig number too.
        final String value = text(screen, key);
        if (value == null) {
            return default_;
        }
        try {
            // Fractions are truncated: "12.9" gives 12, while "0.5" truncates to 0 and returns the
            // default. "NaN" casts to 0 and also returns the default, and very large values clamp
            // to Integer.MAX_VALUE by the cast.
            final int parsed = (int) Double.parseDouble(value.trim());
            return parsed > 0 ? parsed : default_;
        } catch (NumberFormatException e) {
            return default_;
        }
    }

    private static String lookup(final Map<String, Map<String, String>> store, final String screen,
            final String key) {
        if (screen == null || key == null) {
            return null;
        }
        // Stored language keys are already lower-case, so only the argument needs lowering.
        final Map<String, String> keys = store.get(screen.toLowerCase(Locale.ROOT));
        final String value = keys == null ? null : keys.get(key);
        // A whitespace-only value counts as unset, so the caller's own fallback string is used.
        return value == null || value.trim().isEmpty() ? null : value;
    }

    /** One flattened key map per language, parsed from the devconfig tree; NONE when no texts exist. */
    static DisplayTexts of(final DevConfigEntity config) {
        if (config == null || config.getAppViewConfig() == null) {
            return NONE;
        }
        // Gson serialises the app view config, whatever its Java type, into a tree so the
        // viewLanguages array can be read generically.
        final JsonElement root = new Gson().toJsonTree(config.getAppViewConfig());
        if (!root.isJsonObject() || !root.getAsJsonObject().has("viewLanguages")) {
            return NONE;
        }
        return of(root.getAsJsonObject().get("viewLanguages"));
    }

    /** Parses a {@code viewLanguages} array. */
    static DisplayTexts of(final JsonElement viewLanguages) {
        final Map<String, Map<String, String>> byLanguage = new HashMap<>();
        if (viewLanguages == null || !viewLanguages.isJsonArray()) {
            return NONE;
        }
        for (final JsonElement language : viewLanguages.getAsJsonArray()) {
            if (!language.isJsonObject()) {
                continue;
            }
            final JsonObject object = language.getAsJsonObject();
            // Only a primitive languageCode counts; a number would be read as its string form.
            final String code = object.has("languageCode") && object.get("languageCode").isJsonPrimitive()
                    ? object.get("languageCode").getAsString() : null;
            final JsonElement content = object.get("languageContent");
            if (code == null || content == null || !content.isJsonObject()) {
                continue;
            }
            final Map<String, String> keys = new HashMap<>();
            flatten("", content, keys);
            // keyed by the primary language subtag only
            byLanguage.put(code.split("[-_]")[0].toLowerCase(Locale.ROOT), keys);
        }
        // The messages map starts empty until withMessages() supplies one.
        return new DisplayTexts(byLanguage, new HashMap<>());
    }

    private static void flatten(final String prefix, final JsonElement element,
            final Map<String, String> out) {
        // JSON null values produce no key at all, so lookups for them return null.
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonPrimitive()) {
            // A primitive reached with an empty prefix has no name to be stored under and is
            // dropped.
            if (!prefix.isEmpty()) {
                out.put(prefix, element.getAsString());
            }
            return;
        }
        if (element.isJsonObject()) {
            for (final Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                // Example: {"statusTitleText":{"done":"Fertig"}} yields the key
                // "statusTitleText.done" with value "Fertig".
                flatten(prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey(), entry.getValue(), out);
            }
            return;
        }
        if (element.isJsonArray()) {
            final JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                // Array items get their index as a segment: {"lines":["a","b"]} yields "lines.0"
                // and "lines.1".
                flatten(prefix + "." + i, array.get(i), out);
            }
        }
    }
}
