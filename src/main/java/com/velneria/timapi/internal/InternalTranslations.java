/*
 * Looks up translated text by key and language in a CSV table that is read from the classpath on
 * first use and kept in a static map. getString(key, Terminal) takes the language from the
 * terminal's config data, or uses an empty language when there is none. It then hands off to
 * getString(key, lang), which loads the map while it is still null and then applies the language
 * fallback chain. convertField removes CSV quoting from each parsed field.
 */
package com.velneria.timapi.internal;

import com.velneria.timapi.Terminal;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InternalTranslations {

  public static final String DEFAULT_LANGUAGE = "default";

  /**
   * Maps each row key to its own map from lowercased header language codes to text, plus a
   * DEFAULT_LANGUAGE entry copied from the first language column.
   */
  private static Map<String, Map<String, String>> stringMap;

  private InternalTranslations() {
  }

  public static String getString(String key, Terminal terminal) {
    if (terminal.getConfigData() == null) {
      return getString(key, "");
    }

    return getString(key, terminal.getConfigData().getLanguage());
  }

  public static String getString(String key, String lang) {
    if (stringMap == null) {
      loadStringMap();
    }

    if (stringMap.containsKey(key) == false) {
      return "";
    }

    Map<String, String> translation = stringMap.get(key);

    // The lookup tries the exact lowercased code first, then the part before the hyphen for
    // two-part codes, then the default. For example, "DE-CH" tries "de-ch", then "de", then the
    // default. A stored empty text counts as missing and falls through to the next step.
    lang = lang.toLowerCase();
    String result = internalGetString(translation, lang);
    if (result.isEmpty() == false) {
      return result;
    }

    String[] languageCode = lang.split("-");
    if (languageCode.length == 2) {
      result = internalGetString(translation, languageCode[0]);
      if (result.isEmpty() == false) {
        return result;
      }
    }

    return translation.get(DEFAULT_LANGUAGE);
  }

  private static String internalGetString(Map<String, String> translation, String lang) {
    if (translation.containsKey(lang)) {
      return translation.get(lang);
    } else {
      return "";
    }
  }

  private static void loadStringMap() {
    stringMap = new HashMap<>();

    InputStream stream = InternalTranslations.class.getResourceAsStream("/resources/translations.csv");
    // A field starts at the line start or after a comma and is either a quoted run that may contain
    // escaped quotes and commas, or a possibly empty run of non-comma characters.
    Pattern pattern = Pattern.compile("(?<=^|,)(\"(\\\\\"|[^\"])*\"|[^,]*)");
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));

    try {
      String line = reader.readLine();

      List<String> languageCodes = null;
      while (line != null) {
        if (line.isEmpty()) {
          line = reader.readLine();
          continue;
        }

        Matcher matcher = pattern.matcher(line);
        if (languageCodes == null) {
          languageCodes = new ArrayList<>();
          // The first non-empty line is the header: its first two fields are skipped, and each
          // field after them names one language column.
          matcher.find();
          matcher.find();

          while (matcher.find()) {
            languageCodes.add(convertField(matcher.group()).toLowerCase());
          }

        } else {
          matcher.find();
          matcher.find();

          Map<String, String> subMap = new HashMap<>();
          // In data rows the first field is ignored and the second is the key; the following
          // fields line up with languageCodes in order.
          stringMap.put(convertField(matcher.group()), subMap);

          boolean first = true;
          for (String code : languageCodes) {
            matcher.find();

            if (first == true) {
              subMap.put(DEFAULT_LANGUAGE, convertField(matcher.group()));
              first = false;
            }

            subMap.put(code, convertField(matcher.group()));
          }
        }

        line = reader.readLine();
      }

    } catch (Exception e) {
      // On a read error the rows parsed so far stay in the map, and since the map is no longer
      // null they are never reloaded.
      e.printStackTrace();

    } finally {
      try {
        reader.close();
      } catch (Exception e2) {
        // ignore
      }
    }
  }

  private static String convertField(String field) {
    if (field.length() < 2) {
      return field;
    }

    if (field.charAt(0) != '"') {
      return field;
    }

    // Example: the quoted field "Say \"hi\"" becomes Say "hi".
    return field.substring(1, field.length() - 1).replace("\\\"", "\"");
  }
}
