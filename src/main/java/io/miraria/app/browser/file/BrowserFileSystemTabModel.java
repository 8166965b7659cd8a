/*
 * Holds one tab's open file system and the directory it shows. init must run first: it makes the
 * file system from the factory, or from the store when there is none, opens it and caches what its
 * shell reports. cdSync lists a directory and publishes the entries before the current path.
 * cdAsync runs it in the background, and close closes the file system.
 */
package io.miraria.app.browser.file;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.BrowserStoreSessionTab;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.FileSystemStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FailableFunction;
import io.miraria.core.FilePath;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import lombok.Getter;

/**
 * A file browser tab: the file system of one connection and the directory it shows.
 */
@Getter
public class BrowserFileSystemTabModel extends BrowserStoreSessionTab<FileSystemStore> {

    private final FailableFunction<DataStoreEntryRef<FileSystemStore>, FileSystem, Exception> fileSystemFactory;
    private final BrowserFileListModel fileList = new BrowserFileListModel();
    private final ObjectProperty<FilePath> currentPath = new SimpleObjectProperty<>();
    /**
     * Null until init has run, so cdSync and any getFileSystem caller need init first.
     */
    private FileSystem fileSystem;
    private BrowserFileSystemCache cache;

    public BrowserFileSystemTabModel(
            BrowserFullSessionModel browserModel,
            DataStoreEntryRef<? extends FileSystemStore> entry,
            FailableFunction<DataStoreEntryRef<FileSystemStore>, FileSystem, Exception> fileSystemFactory) {
        super(browserModel, entry);
        this.fileSystemFactory = fileSystemFactory;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void init() throws Exception {
        // The unchecked cast only narrows the generic type; the factory receives the same entry
        // the tab was built with.
        var ref = (DataStoreEntryRef<FileSystemStore>) entry;
        fileSystem = (fileSystemFactory != null ? fileSystemFactory.apply(ref) : ref.getStore().createFileSystem())
                .open();
        cache = BrowserFileSystemCache.of(fileSystem);
    }

    /**
     * Shows the directory and lists its entries.
     */
    public void cdSync(FilePath directory) throws Exception {
        fileSystem.directoryAccessible(directory);
        try (var files = fileSystem.listFiles(fileSystem, directory)) {
            // If listing throws, neither the file list nor the current path changes, so the tab
            // keeps showing the previous directory. The entries are published before the path, so
            // a path listener finds the new list already set.
            fileList.setAll(files.map(BrowserEntry::new).toList());
        }
        currentPath.setValue(directory);
    }

    /**
     * Shows the directory in the background; a directory that can't be shown is reported and the tab stays where it
     * was.
     */
    public void cdAsync(FilePath directory) {
        ThreadHelper.runAsync(() -> {
            try {
                cdSync(directory);
            } catch (Exception e) {
                ErrorEventFactory.fromThrowable(e).handle();
            }
        });
    }

    @Override
    public void close() {
        // Closing a tab whose init failed before the file system was made does nothing. Close
        // errors are swallowed, so close always returns normally.
        if (fileSystem != null) {
            try {
                fileSystem.close();
            } catch (Exception ignored) {
            }
        }
    }
}
