package io.miraria.app.hub.action;

import java.util.List;
import java.util.ServiceLoader;

/**
 * A provider of actions that the hub offers, registered as a service.
 */
public interface ActionProvider {

    static List<ActionProvider> getAll() {
        return Registry.ALL;
    }

    /**
     * Called once for each registered provider when the program starts.
     */
    default void init() {}

    default String getId() {
        return getClass().getSimpleName();
    }

    final class Registry {

        private static final List<ActionProvider> ALL = ServiceLoader.load(ActionProvider.class).stream()
                .map(ServiceLoader.Provider::get)
                .toList();

        private Registry() {}
    }
}
