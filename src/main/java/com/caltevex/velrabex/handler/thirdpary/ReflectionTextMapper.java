package com.caltevex.velrabex.handler.thirdpary;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

/**
 * Reflection-based mapper that pours a key-value map into the matching {@code String}
 * fields of an object.
 * <p>
 * Key naming convention: {@code RVM-UI-<CLASS_SIMPLE_NAME_UPPER_SNAKE>-<FIELD_NAME>}.
 * One {@code applyMap} call handles only the declared fields of {@code target.getClass()};
 * nested holders are mapped by separate calls.
 * <p>
 * Fields are overwritten only when the map provides a value for them; fields with
 * no map entry are left unchanged.
 */
public final class ReflectionTextMapper {
    private ReflectionTextMapper() {
    }

    public static void applyMap(Object target, Map<String, String> map) {
        if (target == null || map == null || map.isEmpty()) return;
        Class<?> cls = target.getClass();
        // Simple name "HomePageText" gives prefix "RVM-UI-HOME_PAGE_TEXT-"; the field name part
        // keeps its original case.
        String prefix = "RVM-UI-" + toUpperSnakeCase(cls.getSimpleName()) + "-";

        // Only fields declared on the class itself; inherited String fields are not mapped.
        for (Field field : cls.getDeclaredFields()) {
            // Exact type check, so fields typed as CharSequence or Object are skipped even if a
            // key matches.
            if (field.getType() != String.class) continue;
            String key = prefix + field.getName();
            String value = map.get(key);
            if (value == null) continue;
            try {
                field.setAccessible(true);
                field.set(target, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Failed to set field " + cls.getSimpleName()
                        + "." + field.getName(), e);
            }
        }
    }

    private static String toUpperSnakeCase(String s) {
        // Only a lowercase-to-uppercase boundary splits, so runs of capitals stay joined:
        // "URLText" becomes "URLTEXT".
        return s.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.US);
    }
}
