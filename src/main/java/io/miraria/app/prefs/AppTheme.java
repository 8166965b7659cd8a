/*
 * Two themes, each with an id and a dark flag. Its label comes from the translation key formed by
 * appending "Theme" to the id, for example "darkTheme".
 */
package io.miraria.app.prefs;

import io.miraria.app.core.AppI18n;
import io.miraria.app.util.Translatable;

import javafx.beans.value.ObservableValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum AppTheme implements Translatable {
    LIGHT("light", false),
    DARK("dark", true);

    private final String id;
    private final boolean dark;

    @Override
    public ObservableValue<String> toTranslatedString() {
        return AppI18n.observable(id + "Theme");
    }
}
