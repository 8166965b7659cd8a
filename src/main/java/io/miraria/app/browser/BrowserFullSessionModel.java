package io.miraria.app.browser;

import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.FileSystemStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FailableFunction;
import io.miraria.core.FilePath;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;

/**
 * The tabs open in the file browser, each bound to one connection.
 */
public class BrowserFullSessionModel {

    public static final BrowserFullSessionModel DEFAULT = new BrowserFullSessionModel();

    private final List<BrowserStoreSessionTab<?>> sessionEntries = new ArrayList<>();

    public synchronized List<BrowserStoreSessionTab<?>> getSessionEntriesSnapshot() {
        return List.copyOf(sessionEntries);
    }

    public void openTab(BrowserStoreSessionTab<?> tab) throws Exception {
        tab.init();
        synchronized (this) {
            sessionEntries.add(tab);
        }
    }

    /**
     * Opens a tab on the connection's file system, or on the one that the factory makes, in the directory that the
     * path function names, and returns once it lists that directory.
     */
    public BrowserFileSystemTabModel openFileSystemSync(
            DataStoreEntryRef<? extends FileSystemStore> store,
            FailableFunction<DataStoreEntryRef<FileSystemStore>, FileSystem, Exception> fileSystemFactory,
            FailableFunction<BrowserFileSystemTabModel, FilePath, Exception> path,
            BooleanProperty busy,
            boolean select)
            throws Exception {
        if (busy != null) {
            busy.set(true);
        }
        try {
            var tab = new BrowserFileSystemTabModel(this, store, fileSystemFactory);
            openTab(tab);
            var directory = path != null ? path.apply(tab) : null;
            if (directory != null) {
                tab.cdSync(directory);
            }
            return tab;
        } finally {
            if (busy != null) {
                busy.set(false);
            }
        }
    }

    /**
     * Closes the tab and returns once it is closed.
     */
    public void closeSync(BrowserStoreSessionTab<?> tab) {
        synchronized (this) {
            if (!sessionEntries.remove(tab)) {
                return;
            }
        }

        try {
            tab.close();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().handle();
        }
    }
}
