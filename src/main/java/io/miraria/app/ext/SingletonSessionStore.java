package io.miraria.app.ext;

import io.miraria.app.storage.DataStoreEntry;

public interface SingletonSessionStore<T> extends InternalCacheDataStore {

    String SESSION_KEY = "session";
    String ENABLED_KEY = "sessionEnabled";

    T newSession() throws Exception;

    Class<?> getSessionClass();

    void startSession(T session) throws Exception;

    void stopSession(T session) throws Exception;

    boolean isRunning(T session);

    @SuppressWarnings("unchecked")
    default T getSession() {
        return (T) getCache(SESSION_KEY, (Class<Object>) getSessionClass(), null);
    }

    default boolean isSessionRunning() {
        var s = getSession();
        return s != null && isRunning(s);
    }

    default boolean isSessionEnabled() {
        return getCache(ENABLED_KEY, Boolean.class, false);
    }

    default void setSessionEnabled(boolean enabled) {
        setCache(ENABLED_KEY, enabled);
    }

    default T startSessionIfNeeded() throws Exception {
        synchronized (this) {
            var existing = getSession();
            if (existing != null && isRunning(existing)) {
                return existing;
            }
            var s = newSession();
            if (s == null) {
                return null;
            }
            startSession(s);
            setCache(SESSION_KEY, s);
            setSessionEnabled(true);
            return s;
        }
    }

    default void stopSessionIfNeeded() throws Exception {
        synchronized (this) {
            var existing = getSession();
            setSessionEnabled(false);
            setCache(SESSION_KEY, null);
            if (existing != null) {
                stopSession(existing);
            }
        }
    }

    default DataStoreEntry sessionEntry() {
        return getSelfEntry();
    }
}
