/*
 * Keeps the list of open browser tabs, which listeners such as the browser window follow, and
 * opens and closes tabs on it. Opening a file system tab runs init, picks a start directory and
 * lists it with cdSync, and only then adds the tab. Listeners therefore see only tabs that have
 * listed a directory, and a failure closes the half-opened tab and rethrows. The async variants
 * run the same path on a background thread and report failures. Closing removes the tab first and
 * closes it only if it was in the list.
 */
package io.miraria.app.browser;

import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.FileSystemStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FailableFunction;
import io.miraria.core.FilePath;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The tabs open in the file browser, each bound to one connection.
 */
public class BrowserFullSessionModel {

    public static final BrowserFullSessionModel DEFAULT = new BrowserFullSessionModel();

    /**
     * The list is synchronized so that background threads can add tabs. Iterating it still needs
     * the list's own lock, which getSessionEntriesSnapshot takes.
     */
    private final ObservableList<BrowserStoreSessionTab<?>> sessionEntries =
            FXCollections.synchronizedObservableList(FXCollections.observableArrayList());

    public ObservableList<BrowserStoreSessionTab<?>> getSessionEntries() {
        return sessionEntries;
    }

    public List<BrowserStoreSessionTab<?>> getSessionEntriesSnapshot() {
        synchronized (sessionEntries) {
            // The lock keeps a concurrent add or remove from interleaving with the copy.
            // List.copyOf gives an unmodifiable copy that later tab changes don't affect, and it
            // throws on null elements.
            return List.copyOf(sessionEntries);
        }
    }

    public void openTab(BrowserStoreSessionTab<?> tab) throws Exception {
        // The tab is initialised before it is added, so an init that throws leaves the list
        // unchanged and listeners never see the tab.
        tab.init();
        sessionEntries.add(tab);
    }

    /**
     * Opens a tab on the connection's file system, or on the one that the factory makes, in the directory that the
     * path function names (else the first of its common directories, the home directory), and returns once it lists
     * that directory.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends FileSystemStore> BrowserFileSystemTabModel openFileSystemSync(
            DataStoreEntryRef<T> store,
            FailableFunction<DataStoreEntryRef<T>, FileSystem, Exception> fileSystemFactory,
            FailableFunction<BrowserFileSystemTabModel, FilePath, Exception> path,
            BooleanProperty busy,
            boolean select)
            throws Exception {
        // busy is optional. When given, it stays true for the whole open, and the finally block
        // resets it on success and on failure alike.
        if (busy != null) {
            busy.set(true);
        }
        // Holds the tab only between a successful init and its addition to the list, the window in
        // which a failure must close it.
        BrowserFileSystemTabModel initialised = null;
        try {
            // The raw cast lets a factory typed for T serve where the tab expects one typed for
            // FileSystemStore. The tab only ever hands the factory its own entry.
            var tab = new BrowserFileSystemTabModel(this, store, (FailableFunction) fileSystemFactory);
            tab.init();
            initialised = tab;
            // A null path function, or one that returns null, falls back to a default directory
            // below.
            var directory = path != null ? path.apply(tab) : null;
            if (directory == null) {
                var fileSystem = tab.getFileSystem();
                var common = fileSystem.listCommonDirectories();
                // Prefers the first common directory. Without one it takes the working directory
                // from pwd, and without that the first root. For example, common directories
                // [/home/u, /tmp] give /home/u.
                directory = !common.isEmpty()
                        ? common.getFirst()
                        : fileSystem.pwd().orElse(fileSystem.listRoots().getFirst());
            }
            tab.cdSync(directory);
            // The tab joins the list only after its directory listed, so a directory that can't be
            // listed fails the whole open. Clearing initialised afterwards keeps the catch block
            // from closing a tab already in the list.
            sessionEntries.add(tab);
            initialised = null;
            return tab;
        } catch (Exception e) {
            // A failure before init finished leaves nothing to close. A failure during close is
            // attached as suppressed, so the original exception is the one rethrown.
            if (initialised != null) {
                try {
                    initialised.close();
                } catch (Exception closeException) {
                    e.addSuppressed(closeException);
                }
            }
            throw e;
        } finally {
            if (busy != null) {
                busy.set(false);
            }
        }
    }

    /**
     * Opens a tab as {@link #openFileSystemSync} does, in the background; a failure is reported.
     */
    public <T extends FileSystemStore> void openFileSystemAsync(
            DataStoreEntryRef<T> store,
            FailableFunction<DataStoreEntryRef<T>, FileSystem, Exception> fileSystemFactory,
            FailableFunction<BrowserFileSystemTabModel, FilePath, Exception> path,
            BooleanProperty busy) {
        // Nothing returns to the caller, so failures become handled error events. A successful tab
        // reaches the window only through the list listener.
        ThreadHelper.runAsync(() -> {
            try {
                openFileSystemSync(store, fileSystemFactory, path, busy, true);
            } catch (Exception e) {
                ErrorEventFactory.fromThrowable(e).handle();
            }
        });
    }

    public <T extends FileSystemStore> void openFileSystemAsync(
            DataStoreEntryRef<T> store,
            FailableFunction<BrowserFileSystemTabModel, FilePath, Exception> path,
            BooleanProperty busy) {
        // A null factory makes the tab create the file system from its store during init.
        openFileSystemAsync(store, null, path, busy);
    }

    /**
     * Closes the tab and returns once it is closed.
     */
    public void closeSync(BrowserStoreSessionTab<?> tab) {
        // Removing first makes a repeated close of the same tab, or a close of one never added,
        // return without closing anything.
        if (!sessionEntries.remove(tab)) {
            return;
        }

        try {
            tab.close();
        } catch (Exception e) {
            // A close failure is handled as an error event after omit() and doesn't reach the
            // caller. The tab stays out of the list either way.
            ErrorEventFactory.fromThrowable(e).omit().handle();
        }
    }
}
