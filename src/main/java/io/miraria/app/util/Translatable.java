/*
 * Implemented by values that can give an observable translated display string of themselves.
 */
package io.miraria.app.util;

import javafx.beans.value.ObservableValue;

public interface Translatable {

    ObservableValue<String> toTranslatedString();
}
