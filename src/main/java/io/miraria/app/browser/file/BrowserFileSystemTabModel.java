package io.miraria.app.browser.file;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.BrowserStoreSessionTab;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.FileSystemStore;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FailableFunction;
import io.miraria.core.FilePath;

import lombok.Getter;

/**
 * A file browser tab: the file system of one connection and the directory it shows.
 */
@Getter
public class BrowserFileSystemTabModel extends BrowserStoreSessionTab<FileSystemStore> {

    private final FailableFunction<DataStoreEntryRef<FileSystemStore>, FileSystem, Exception> fileSystemFactory;
    private final BrowserFileListModel fileList = new BrowserFileListModel();
    private FileSystem fileSystem;
    private FilePath currentPath;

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
        var ref = (DataStoreEntryRef<FileSystemStore>) entry;
        fileSystem = (fileSystemFactory != null ? fileSystemFactory.apply(ref) : ref.getStore().createFileSystem())
                .open();
    }

    /**
     * Shows the directory and lists its entries.
     */
    public void cdSync(FilePath directory) throws Exception {
        fileSystem.directoryAccessible(directory);
        try (var files = fileSystem.listFiles(fileSystem, directory)) {
            fileList.setAll(files.map(BrowserEntry::new).toList());
        }
        currentPath = directory;
    }

    @Override
    public void close() {
        if (fileSystem != null) {
            try {
                fileSystem.close();
            } catch (Exception ignored) {
            }
        }
    }
}
