/*
 * Finds preference providers through ServiceLoader; each adds its settings to a handler and sets
 * default and local values.
 */
package io.miraria.app.ext;

import java.util.List;
import java.util.ServiceLoader;

public abstract class PrefsProvider {

    private static List<PrefsProvider> ALL;

    public static synchronized List<PrefsProvider> getAll() {
        if (ALL == null) {
            // Loaded once, on the first call and under the class lock, so every later call returns
            // the same list.
            ALL = ServiceLoader.load(PrefsProvider.class).stream()
                    .map(ServiceLoader.Provider::get)
                    .toList();
        }
        return ALL;
    }

    public static <T extends PrefsProvider> T get(Class<T> c) {
        // Returns the first loaded provider of the given type, and throws if none was loaded.
        return getAll().stream()
                .filter(c::isInstance)
                .map(c::cast)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Preferences of " + c.getName() + " are not loaded"));
    }

    public abstract void addPrefs(PrefsHandler handler);

    public abstract void fixLocalValues();

    public abstract void initDefaultValues();
}
