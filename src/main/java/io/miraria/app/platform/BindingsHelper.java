/*
 * Each helper derives one observable from a source. map and mapBoolean are JavaFX bindings that
 * list the source as their only dependency and call the function again when it changes. flatMap
 * keeps a property bound to whichever inner observable the function last returned.
 */
package io.miraria.app.platform;

import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * Bindings that, unlike {@link ObservableValue#map(Function)}, also pass null values to the mapping function.
 */
public final class BindingsHelper {

    private BindingsHelper() {}

    public static <T, V> ObservableValue<V> map(
            ObservableValue<T> observableValue, Function<? super T, ? extends V> function) {
        return Bindings.createObjectBinding(() -> function.apply(observableValue.getValue()), observableValue);
    }

    public static <T> BooleanBinding mapBoolean(
            ObservableValue<T> observableValue, Function<? super T, Boolean> function) {
        // A null result and false both give false.
        return Bindings.createBooleanBinding(
                () -> Boolean.TRUE.equals(function.apply(observableValue.getValue())), observableValue);
    }

    public static <T, V> ObservableValue<V> flatMap(
            ObservableValue<T> observableValue, Function<? super T, ? extends ObservableValue<? extends V>> function) {
        var prop = new SimpleObjectProperty<V>();
        var current = new SimpleObjectProperty<ObservableValue<? extends V>>();
        // On each change of the inner observable, the old binding is dropped first; a null inner
        // value sets the result to null.
        current.subscribe((o, n) -> {
            if (o != null) {
                prop.unbind();
            }
            if (n != null) {
                prop.bind(n);
            } else {
                prop.set(null);
            }
        });
        // This subscriber runs at once with the current value, so the result is bound before it is
        // returned.
        observableValue.subscribe(t -> current.set(function.apply(t)));
        return prop;
    }
}
