/*
 * Languages the UI can be shown in, each with its locale and an id; the id is the form that
 * preferences store.
 */
package io.miraria.app.prefs;

import io.miraria.app.util.Translatable;

import java.util.Locale;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum SupportedLocale implements Translatable {
    ENGLISH(Locale.of("en", "US"), "english"),
    GERMAN(Locale.of("de", "DE"), "german"),
    FRENCH(Locale.of("fr", "FR"), "french"),
    SPANISH(Locale.of("es", "ES"), "spanish"),
    ITALIAN(Locale.of("it", "IT"), "italian"),
    PORTUGUESE(Locale.of("pt", "PT"), "portuguese"),
    DUTCH(Locale.of("nl", "NL"), "dutch"),
    JAPANESE(Locale.of("ja", "JP"), "japanese"),
    CHINESE(Locale.of("zh", "CN"), "chinese");

    private final Locale locale;
    private final String id;

    public static SupportedLocale getEnglish() {
        return ENGLISH;
    }

    /**
     * Accepts the id or the two-letter language code in any case, for example "German" or "DE".
     * Anything else, including null, gives English rather than failing.
     */
    @JsonCreator
    public static SupportedLocale ofId(String id) {
        for (var value : values()) {
            if (value.getId().equalsIgnoreCase(id) || value.getLocale().getLanguage().equalsIgnoreCase(id)) {
                return value;
            }
        }
        return ENGLISH;
    }

    /**
     * Language and country joined by an underscore, for example de_DE.
     */
    public String getWithCountryTag() {
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    @JsonValue
    public String getId() {
        return id;
    }

    @Override
    public ObservableValue<String> toTranslatedString() {
        // Each language names itself in its own locale, not in the current UI language.
        return new ReadOnlyStringWrapper(locale.getDisplayName(locale));
    }
}
