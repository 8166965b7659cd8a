package io.miraria.app.hub.action;

import io.miraria.app.ext.DataStore;
import io.miraria.app.platform.LabelGraphic;

import javafx.beans.value.ObservableValue;

/**
 * An action that can also be run on several selected connections of the same store type at once,
 * named without a particular store.
 *
 * @param <T> the type of the store the action applies to
 */
public interface BatchHubProvider<T extends DataStore> extends ActionProvider {

    Class<?> getApplicableClass();

    ObservableValue<String> getName();

    LabelGraphic getIcon();
}
