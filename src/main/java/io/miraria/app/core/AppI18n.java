/*
 * Looks up translated strings in per-language properties resources, falling back to the English
 * resource and then to the key itself. The active language is an observable property, and the
 * bindings returned by observable recompute when it changes. lookup reloads the active language's
 * resource lazily, on the first lookup after a switch. Strings with arguments are formatted with
 * MessageFormat after their single quotes are doubled, so quotes appear literally.
 */
package io.miraria.app.core;

import io.miraria.app.prefs.SupportedLocale;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * Translated strings of the application, looked up by key in the strings resource of the active language.
 */
public final class AppI18n {

    private static final String RESOURCE = "/io/miraria/app/resources/lang/strings_%s.properties";
    private static final ObjectProperty<SupportedLocale> ACTIVE = new SimpleObjectProperty<>(SupportedLocale.getEnglish());
    private static Properties english;
    private static Properties current;
    private static SupportedLocale currentLocale;

    public static ObservableValue<SupportedLocale> activeLanguage() {
        return ACTIVE;
    }

    public static void setLanguage(SupportedLocale locale) {
        // A null language resets the active language to English.
        ACTIVE.set(locale != null ? locale : SupportedLocale.getEnglish());
    }

    public static ObservableValue<String> observable(String key, Object... vars) {
        if (key == null) {
            // A null key gives a constant null value that doesn't follow language changes.
            return new SimpleObjectProperty<>(null);
        }
        return Bindings.createStringBinding(() -> get(key, vars), ACTIVE);
    }

    public static ObservableValue<String> observable(ObservableValue<String> key) {
        return Bindings.createStringBinding(() -> key.getValue() != null ? get(key.getValue()) : null, key, ACTIVE);
    }

    public static String get(String key, Object... vars) {
        if (key == null) {
            return null;
        }

        var value = lookup(key);
        if (value == null) {
            // A missing key returns the key itself, so untranslated text stays visible.
            return key;
        }

        if (vars == null || vars.length == 0) {
            return value;
        }

        // Observable arguments contribute their current value, and null values become empty
        // strings.
        var args = Arrays.stream(vars)
                .map(o -> o instanceof ObservableValue<?> ov ? ov.getValue() : o)
                .map(o -> o != null ? o.toString() : "")
                .toArray();
        // Doubling quotes stops MessageFormat from treating them as escapes. For example, "Can't
        // open {0}" with the argument a.txt gives "Can't open a.txt".
        return MessageFormat.format(value.replace("'", "''"), args);
    }

    public static boolean hasKey(String key) {
        return key != null && lookup(key) != null;
    }

    /**
     * Synchronized because it lazily fills and swaps the shared english, current and currentLocale
     * fields.
     */
    private static synchronized String lookup(String key) {
        if (english == null) {
            english = load(SupportedLocale.getEnglish());
        }

        var locale = ACTIVE.get();
        // Locales are compared by identity, so only a switch to a different locale object triggers
        // a reload.
        if (currentLocale != locale) {
            current = locale == SupportedLocale.getEnglish() ? english : load(locale);
            currentLocale = locale;
        }

        var value = current.getProperty(key);
        if (value == null && current != english) {
            value = english.getProperty(key);
        }
        return value;
    }

    private static Properties load(SupportedLocale locale) {
        var props = new Properties();
        // Only the language part of the locale picks the file. For example, a German locale reads
        // strings_de.properties.
        var tag = locale.getLocale().getLanguage().toLowerCase(Locale.ROOT);
        try (var in = AppI18n.class.getResourceAsStream(RESOURCE.formatted(tag))) {
            // A missing resource yields empty properties, so every key falls through to English.
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read strings of language " + tag, e);
        }
        return props;
    }
}
