package org.rallalia.fx.values.model;

import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;

import org.rallalia.fx.values.domain.Domain;

public interface ConstrainedModel<M, E> extends ObservableValue<M> {

    default Domain<E> getDomain() {
        return domainProperty().get();
    }

    default void setDomain(Domain<E> domain) {
        domainProperty().set(domain);
    }

    ObjectProperty<Domain<E>> domainProperty();

    default boolean isApplicable() {
        return applicable().getValue();
    }

    /**
     * Indicates if the model is applicable in the UI and is allowed for internal use. It can become not applicable because of state
     * or dependencies with other models.
     *
     * @return observable which is true when applicable.
     */
    ObservableValue<Boolean> applicable();

    default boolean isInvalid() {
        return !isValid();
    }

    /**
     * Returns {@code true} if the model is not valid. This can for example indicate that the user in the UI has an incomplete value
     * or has actively chosen to specify a blank value.
     *
     * @return Observable which returns true whenever the model is invalid.
     */
    default ObservableValue<Boolean> invalid() {
        return valid().map(v -> !v);
    }

    default boolean isValid() {
        return valid().getValue();
    }

    /**
     * Returns {@code true} if the model is actually valid. This can for example indicate that the user in the UI left the UI blank,
     * but has declared that it wants to use the blank value. If {@link #isInvalid()}, a {@link InvalidValueException} shall be
     * thrown when {@link #getValue()} is called.
     *
     * @return Observable which returns true whenever the model is valid.
     */
    ObservableValue<Boolean> valid();

    <T> boolean trySet(T value, Function<T, M> converter);

    M getRawValue();

    /**
     * Returns the value for this model or throws an exception if the model is not valid as specified by {@link #isValid()}
     * due to {@link #getDomain()} not allowing null values or {@link #applicable()} indicating the blank value is not allowed.
     *
     * @return the value.
     * @throws InvalidValueException if the model is not valid.
     */
    @Override
    M getValue();

    void setValue(M value);
}
