/*
 * Lets a provider turn the session of a SingletonSessionStore on and off through its entry; stores
 * of other types count as not running and are left alone.
 */
package io.miraria.app.ext;

import io.miraria.app.storage.DataStoreEntry;

public interface SingletonSessionStoreProvider extends DataStoreProvider {

    @Override
    default boolean supportsSession() {
        return true;
    }

    default boolean supportsSession(SingletonSessionStore<?> store) {
        // Per-store check, which by default gives the same answer for every store: true here.
        return supportsSession();
    }

    default boolean showToggleWhenInactive(SingletonSessionStore<?> store) {
        return true;
    }

    default boolean isSessionRunning(DataStoreEntry entry) {
        return entry.getStore() instanceof SingletonSessionStore<?> s && s.isSessionRunning();
    }

    default void setSessionEnabled(DataStoreEntry entry, boolean enabled) throws Exception {
        if (!(entry.getStore() instanceof SingletonSessionStore<?> s)) {
            return;
        }
        if (enabled) {
            s.startSessionIfNeeded();
        } else {
            s.stopSessionIfNeeded();
        }
    }
}
