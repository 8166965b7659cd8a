/*
 * Keeps one observable value checked against a replaceable domain. The constructor and trySet
 * refuse a non-null value outside the current domain, while null is always stored and is valid
 * only if the domain allows null. setValue goes through trySet, so it follows the same rules. The
 * valid binding is recomputed from both the value and the domain property, so replacing the domain
 * can make a stored value invalid without changing it. Listeners are registered on the inner
 * wrapper but are wrapped so that they see this model as the source.
 */
package org.rallalia.fx.values.model;

import java.util.Objects;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.rallalia.fx.values.domain.Domain;

/**
 * Base of the models: holds a value accepted by the domain, or {@code null} which stands for a blank input and is valid only
 * when the domain allows {@code null}. A non-null value outside the domain is refused.
 *
 * @param <T> the type of value inside the domain.
 */
abstract class AbstractValueModel<T> implements ValueModel<T> {

    private final ReadOnlyObjectWrapper<T> value = new ReadOnlyObjectWrapper<>(this, "value");
    private final ObjectProperty<Domain<T>> domain = new SimpleObjectProperty<>(this, "domain");
    private final ReadOnlyBooleanWrapper applicable = new ReadOnlyBooleanWrapper(this, "applicable", true);
    private final BooleanBinding valid;

    AbstractValueModel(T initialValue, Domain<T> domain) {
        this.domain.set(Objects.requireNonNull(domain, "domain"));

        // Null skips the check, so a blank initial value is accepted even by a non-nullable domain
        // and only shows up as invalid.
        if (initialValue != null && !domain.contains(initialValue)) {
            throw new IllegalArgumentException(initialValue + " is not in " + domain);
        }

        this.value.set(initialValue);
        // Depends on both the value and the domain. For example, 5 with bounded(1, 10) is valid,
        // but setting the domain to bounded(6, 10) makes it invalid while 5 stays stored. The null
        // test covers a domain property that has been set to null.
        this.valid = Bindings.createBooleanBinding(() -> {
            var d = this.domain.get();
            return d != null && d.contains(this.value.get());
        }, this.value, this.domain);
    }

    @Override
    public ObjectProperty<Domain<T>> domainProperty() {
        return domain;
    }

    @Override
    public ObservableValue<Boolean> applicable() {
        return applicable.getReadOnlyProperty();
    }

    @Override
    public ObservableValue<Boolean> valid() {
        return valid;
    }

    @Override
    public <X> boolean trySet(X input, Function<X, T> converter) {
        T converted;

        try {
            // Any runtime exception from the converter, such as a parse failure, counts as a
            // refusal and leaves the value unchanged.
            converted = converter.apply(input);
        } catch (RuntimeException e) {
            return false;
        }

        // Null passes here and is judged only by the valid binding.
        if (converted != null && !getDomain().contains(converted)) {
            return false;
        }

        value.set(converted);
        return true;
    }

    @Override
    public T getRawValue() {
        return value.get();
    }

    @Override
    public T getValue() {
        // Unlike getRawValue, this refuses to hand out a blank or out-of-domain value when
        // isInvalid() reports true.
        if (isInvalid()) {
            throw new InvalidValueException(this);
        }

        return value.get();
    }

    /**
     * Sets the value.
     *
     * @param value the new value, or {@code null} for a blank input.
     * @throws IllegalArgumentException if the value is not {@code null} and not in the domain.
     */
    @Override
    public void setValue(T value) {
        // Function.identity() never throws, so false here only means the domain refused the value.
        if (!trySet(value, Function.identity())) {
            throw new IllegalArgumentException(value + " is not in " + getDomain());
        }
    }

    @Override
    public void addListener(ChangeListener<? super T> listener) {
        // Wraps the listener so it receives this model, not the inner wrapper, as the observable.
        value.addListener(new ForwardingChangeListener<>(this, listener));
    }

    @Override
    public void removeListener(ChangeListener<? super T> listener) {
        // A new wrapper still removes the one that was added, because records are equal when their
        // components are equal.
        value.removeListener(new ForwardingChangeListener<>(this, listener));
    }

    @Override
    public void addListener(InvalidationListener listener) {
        value.addListener(new ForwardingInvalidationListener(this, listener));
    }

    @Override
    public void removeListener(InvalidationListener listener) {
        value.removeListener(new ForwardingInvalidationListener(this, listener));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[value=" + value.get() + ", domain=" + domain.get() + "]";
    }

    /**
     * Equality over source and listener is what lets removeListener find a wrapper it never kept.
     */
    private record ForwardingChangeListener<T>(ObservableValue<T> source, ChangeListener<? super T> listener)
            implements ChangeListener<T> {

        @Override
        public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
            listener.changed(source, oldValue, newValue);
        }
    }

    private record ForwardingInvalidationListener(Observable source, InvalidationListener listener) implements InvalidationListener {

        @Override
        public void invalidated(Observable observable) {
            listener.invalidated(source);
        }
    }
}
