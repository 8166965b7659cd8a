/*
 * Keeps one shell session per store object, created through the store on first request and removed
 * once it stops running; lookups and changes share the map's lock.
 */
package io.miraria.app.ext;

import java.util.IdentityHashMap;
import java.util.Map;

final class ShellStoreSessions {

    /**
     * Keys compare by identity, so equal but distinct store objects get separate sessions.
     */
    private static final Map<ShellStore, ShellSession> SESSIONS = new IdentityHashMap<>();

    private ShellStoreSessions() {}

    static ShellSession get(ShellStore store) {
        synchronized (SESSIONS) {
            return SESSIONS.get(store);
        }
    }

    static ShellSession getOrStart(ShellStore store) throws Exception {
        ShellSession session;
        synchronized (SESSIONS) {
            session = SESSIONS.computeIfAbsent(store, ShellStoreSessions::newSession);
        }
        // Runs outside the lock on every call, also for a session that was already in the map.
        session.start();
        return session;
    }

    private static ShellSession newSession(ShellStore store) {
        var session = store.newSession();
        session.addListener(running -> {
            if (!running) {
                synchronized (SESSIONS) {
                    // Removes only this session, so a newer session mapped to the same store
                    // stays.
                    SESSIONS.remove(store, session);
                }
            }
        });
        return session;
    }
}
