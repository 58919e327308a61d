/*
 * Builds an immutable set of customer-screen options from the machine template and the
 * payment-method JSON. of walks the template's view languages and box types into lists in template
 * order, and cardSelected reads a nested flag. The private constructor wraps the lists as
 * unmodifiable, and NONE stands for an empty configuration.
 */
package com.torlarex.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlarex.data.entity.DevConfigEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the customer screens offer, read from the machine template and the payment method: the
 * languages of the language bar, the container types of the deposit page, and whether card
 * (EZ-Link) refunds are offered.
 */
public final class ScreenConfig {

    /** Nothing configured: no languages, no container types, no card. */
    public static final ScreenConfig NONE = new ScreenConfig(Collections.emptyList(),
            Collections.emptyList(), false);

    /** A language of the language bar. */
    public static final class Language {
        /**
         * code is trimmed and never empty; name is taken as it is and may be null.
         */
        public final String code;
        public final String name;

        Language(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    /** A container type the machine takes. */
    public static final class ContainerType {
        /**
         * code is unique within one ScreenConfig, and name comes from the first type entry that
         * listed it.
         */
        public final String code;
        public final String name;

        ContainerType(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    private final List<Language> languages;
    private final List<ContainerType> containerTypes;
    private final boolean offersCard;

    private ScreenConfig(List<Language> languages, List<ContainerType> containerTypes, boolean offersCard) {
        // The lists are wrapped, not copied; of always passes lists it built itself, so no outside
        // reference can change them.
        this.languages = Collections.unmodifiableList(languages);
        this.containerTypes = Collections.unmodifiableList(containerTypes);
        this.offersCard = offersCard;
    }

    /**
     * @param template      the machine template, or null before it is fetched
     * @param paymentMethod the payment method, or null when none is known
     * @param settings      the backend's settings (not used for the screens yet)
     */
    public static ScreenConfig of(DevConfigEntity template, JsonObject paymentMethod, Map<String, String> settings) {
        List<Language> languages = new ArrayList<>();
        // Keyed by code to drop duplicates, while LinkedHashMap keeps the order of first
        // appearance.
        Map<String, ContainerType> types = new LinkedHashMap<>();
        // With a null template the screens get no languages and no container types, but the card
        // flag is still read from the payment method.
        if (template != null) {
            DevConfigEntity.AppViewConfig view = template.getAppViewConfig();
            if (view != null && view.getViewLanguages() != null) {
                for (DevConfigEntity.AppViewConfig.ViewLanguages language : view.getViewLanguages()) {
                    // Entries with a null, empty or blank code are skipped; for example, " en " is
                    // stored as "en".
                    if (language != null && language.getLanguageCode() != null
                            && !language.getLanguageCode().trim().isEmpty()) {
                        languages.add(new Language(language.getLanguageCode().trim(), language.getLanguageName()));
                    }
                }
            }
            if (template.getDeviceBoxType() != null) {
                for (DevConfigEntity.DeviceBoxType box : template.getDeviceBoxType()) {
                    // Null boxes and boxes without a type list are skipped instead of failing.
                    if (box == null || box.getTypeList() == null) {
                        continue;
                    }
                    for (DevConfigEntity.DeviceBoxType.TypeList type : box.getTypeList()) {
                        // A type taken by several bins is listed once.
                        if (type != null && type.getCode() != null && !types.containsKey(type.getCode())) {
                            types.put(type.getCode(), new ContainerType(type.getCode(), type.getName()));
                        }
                    }
                }
            }
        }
        // The map's values are copied into a list in insertion order.
        return new ScreenConfig(languages, new ArrayList<>(types.values()), cardSelected(paymentMethod));
    }

    /** The card is offered when the payment method's {@code isSwipeCardEnabled.isSelected} is "y". */
    private static boolean cardSelected(JsonObject paymentMethod) {
        if (paymentMethod == null) {
            return false;
        }
        // Expects an object such as isSwipeCardEnabled: {isSelected: "Y"}; any other shape,
        // including a plain string flag, means no card.
        JsonElement card = paymentMethod.get("isSwipeCardEnabled");
        if (card == null || !card.isJsonObject()) {
            return false;
        }
        JsonElement selected = card.getAsJsonObject().get("isSelected");
        // Compared case-insensitively, so both Y and y count; a JSON null, an array or an object
        // gives false.
        return selected != null && selected.isJsonPrimitive() && "y".equalsIgnoreCase(selected.getAsString());
    }

    public List<Language> languages() {
        return languages;
    }

    public List<ContainerType> containerTypes() {
        return containerTypes;
    }

    public boolean offersCard() {
        return offersCard;
    }
}
