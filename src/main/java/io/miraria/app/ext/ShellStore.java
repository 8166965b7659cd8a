/*
 * A store that creates shell controls and, from them, file systems, validation checks and a shared
 * session. Stores found in the storage use the inherited singleton session; any other store gets
 * its session from ShellStoreSessions.
 */
package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;

public interface ShellStore extends DataStore, FileSystemStore, SingletonSessionStore<ShellSession> {

    ShellControlFunction shellFunction();

    default ShellControl standaloneControl() throws Exception {
        var control = shellFunction().control();
        // Sets this store as the source only when the function left it empty, so a source the
        // function already set is kept.
        if (control.getSourceStore().isEmpty()) {
            control.withSourceStore(this);
        }
        return ProcessControlProvider.get().withDefaultScripts(control);
    }

    @Override
    default FileSystem createFileSystem() throws Exception {
        return new ConnectionFileSystem(standaloneControl());
    }

    @Override
    default void validate() throws Exception {
        // Validation starts a throwaway shell, and try-with-resources closes it right away.
        try (var control = standaloneControl().start()) {
            if (!control.isRunning(true)) {
                throw new ValidationException("The shell could not be started");
            }
        }
    }

    default ShellControl tempControl() throws Exception {
        return standaloneControl();
    }

    default ShellControl getOrStartSession() throws Exception {
        if (!isInStorage()) {
            return ShellStoreSessions.getOrStart(this).getShellControl();
        }

        return startSessionIfNeeded().getShellControl();
    }

    /**
     * Uses the same lookup as SelfReferentialStore: finished entries first, then those still being
     * created.
     */
    private boolean isInStorage() {
        var storage = DataStorage.get();
        return storage != null
                && storage.getStoreEntryIfPresent(this, true)
                        .or(() -> storage.getStoreEntryInProgressIfPresent(this))
                        .isPresent();
    }

    @Override
    default ShellSession getSession() {
        if (!isInStorage()) {
            return ShellStoreSessions.get(this);
        }

        return SingletonSessionStore.super.getSession();
    }

    @Override
    default ShellSession newSession() {
        return new ShellSession(this::standaloneControl);
    }

    @Override
    default Class<?> getSessionClass() {
        return ShellSession.class;
    }
}
