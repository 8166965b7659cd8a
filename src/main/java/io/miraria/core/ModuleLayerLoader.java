package io.miraria.core;

import java.util.ServiceLoader;
import java.util.function.Consumer;

/**
 * A part of a module that is set up once its module layer is loaded. Implementations are
 * registered as services.
 */
public interface ModuleLayerLoader {

    static void loadAll(ModuleLayer layer, Consumer<Throwable> errorHandler) {
        var loader = layer != null
                ? ServiceLoader.load(layer, ModuleLayerLoader.class)
                : ServiceLoader.load(ModuleLayerLoader.class);
        for (var provider : loader.stream().toList()) {
            try {
                provider.get().init(layer);
            } catch (Throwable t) {
                errorHandler.accept(t);
            }
        }
    }

    void init(ModuleLayer layer);
}
