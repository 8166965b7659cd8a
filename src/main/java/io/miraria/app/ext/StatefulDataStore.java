/*
 * Keeps a store's state in DataStorage, typed by the class given as the type argument of
 * StatefulDataStore. getState returns the stored state. When no state of that class is stored, it
 * builds a default one through the state class's builder and stores it.
 */
package io.miraria.app.ext;

import io.miraria.app.storage.DataStorage;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public interface StatefulDataStore<T extends DataStoreState> extends DataStore {

    @SuppressWarnings("unchecked")
    default Class<T> getStateClass() {
        Class<?> c = getClass();
        // Only the interfaces each class names directly are checked, climbing through
        // superclasses. For a class implementing StatefulDataStore<FooState> this returns
        // FooState; a type variable as the argument falls through to the exception.
        while (c != null) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType p
                        && p.getRawType() == StatefulDataStore.class
                        && p.getActualTypeArguments()[0] instanceof Class<?> stateClass) {
                    return (Class<T>) stateClass;
                }
            }
            c = c.getSuperclass();
        }
        throw new IllegalStateException("Unable to determine state class of " + getClass().getName());
    }

    @SuppressWarnings("unchecked")
    default T createDefaultState() {
        var stateClass = getStateClass();
        try {
            var builderMethod = stateClass.getMethod("builder");
            var builder = builderMethod.invoke(null);
            // build is looked up on the type that builder() declares, and called on the builder it
            // returned.
            return (T) builderMethod.getReturnType().getMethod("build").invoke(builder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create default state " + stateClass.getName(), e);
        }
    }

    default T getState() {
        var stateClass = getStateClass();
        var state = DataStorage.getStoreState(this);
        // False also for null, so an empty slot gets a default state.
        if (stateClass.isInstance(state)) {
            return stateClass.cast(state);
        }

        var created = createDefaultState();
        DataStorage.setStoreState(this, created);
        return created;
    }

    default void setState(T state) {
        DataStorage.setStoreState(this, state);
    }
}
