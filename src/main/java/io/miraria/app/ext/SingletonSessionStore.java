/*
 * Gives a store a single cached session that is started, replaced and stopped under the store's
 * own lock. The session lives in the store's cache under SESSION_KEY, next to an enabled flag and
 * a running flag. A listener on each started session copies its running state into the cache and
 * redraws the hub's entries.
 */
package io.miraria.app.ext;

import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.storage.DataStoreEntry;

public interface SingletonSessionStore<T extends Session> extends ExpandedLifecycleStore, InternalCacheDataStore {

    String SESSION_KEY = "session";
    String ENABLED_KEY = "sessionEnabled";
    String RUNNING_KEY = "sessionRunning";

    /**
     * May return null, in which case startSessionIfNeeded starts nothing and leaves the enabled
     * flag unchanged.
     */
    T newSession() throws Exception;

    default Class<?> getSessionClass() {
        return Session.class;
    }

    @SuppressWarnings("unchecked")
    default T getSession() {
        // The class passed to the cache is getSessionClass(), which is Session unless overridden;
        // with no cached session the result is null.
        return (T) getCache(SESSION_KEY, (Class<Object>) getSessionClass(), null);
    }

    default boolean isSessionRunning() {
        var s = getSession();
        return s != null && s.isRunning();
    }

    default boolean checkSessionAlive() {
        var s = getSession();
        return s != null && s.checkAliveQuiet();
    }

    default boolean isSessionEnabled() {
        // False until a session has been started or the flag has been set.
        return getCache(ENABLED_KEY, Boolean.class, false);
    }

    default void setSessionEnabled(boolean enabled) {
        setCache(ENABLED_KEY, enabled);
    }

    default T startSessionIfNeeded() throws Exception {
        synchronized (this) {
            var existing = getSession();
            if (existing != null && existing.isRunning()) {
                return existing;
            }

            // A session that is cached but no longer running is stopped and dropped before a new
            // one is made.
            if (existing != null) {
                existing.stopDeliberately();
                setCache(SESSION_KEY, null);
            }

            var s = newSession();
            if (s == null) {
                return null;
            }

            s.addListener(running -> {
                setCache(RUNNING_KEY, running);
                showSessionState();
            });
            // Started before it is cached: if start throws, neither the session nor the flags are
            // stored.
            s.start();
            setCache(SESSION_KEY, s);
            setCache(RUNNING_KEY, true);
            setSessionEnabled(true);
            showSessionState();
            return s;
        }
    }

    default void stopSessionIfNeeded() throws Exception {
        synchronized (this) {
            var existing = getSession();
            setSessionEnabled(false);
            // The flags are cleared before the session is stopped; the redraw follows outside the
            // lock.
            setCache(SESSION_KEY, null);
            setCache(RUNNING_KEY, false);
            if (existing != null) {
                existing.stopDeliberately();
            }
        }
        showSessionState();
    }

    @Override
    default void finalizeStore() throws Exception {
        synchronized (this) {
            var existing = getSession();
            // Unlike stopSessionIfNeeded, this leaves the enabled flag as it is.
            setCache(SESSION_KEY, null);
            setCache(RUNNING_KEY, false);
            if (existing != null) {
                existing.stopDeliberately();
            }
        }
    }

    default DataStoreEntry sessionEntry() {
        return getSelfEntry();
    }

    /**
     * Redraws the window's entries, whose information tells whether the session runs.
     */
    private void showSessionState() {
        if (StoreViewState.get() != null) {
            StoreViewState.get().triggerStoreListUpdate();
        }
    }
}
