/*
 * Defines file operations over a connection: listing, reading, writing, copying, moving and
 * deleting files, changing permissions and ownership, and reporting which optional features are
 * supported. Implementations supply the core operations. The defaults return no identifier, treat
 * the system as its own worker and transfer system, and decline both direct-transfer shortcuts.
 * File size defaults to a lookup through getFileInfo, and recursive listing is built on listFiles.
 * AutoCloseable lets callers release the system with try-with-resources.
 */
package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;
import io.miraria.core.FailableConsumer;
import io.miraria.core.FilePath;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

public interface FileSystem extends AutoCloseable {

    FileSystem open() throws Exception;

    boolean isRunning();

    Optional<ShellControl> getShell();

    Optional<ShellControl> getRawShellControl();

    ShellControl getTerminalShellControl();

    /**
     * No identifier unless an implementation overrides this.
     */
    default Optional<UUID> getIdentifier() {
        return Optional.empty();
    }

    /**
     * The file system that does the work, where this one wraps another.
     */
    default FileSystem getWrappedFileSystem() {
        return this;
    }

    default void withFileSystem(FailableConsumer<FileSystem, Exception> consumer) throws Exception {
        // The consumer runs against whatever getWrappedFileSystem returns, which by default is
        // this instance; its exceptions propagate to the caller.
        consumer.accept(getWrappedFileSystem());
    }

    default String getSuffix() {
        return null;
    }

    default boolean hasAccurateProgress() {
        return true;
    }

    default boolean writeInstantIfPossible(FileSystem sourceSystem, FilePath source, FilePath target)
            throws Exception {
        // The default makes no transfer and reports false, as does the read counterpart below.
        return false;
    }

    default boolean readInstantIfPossible(FilePath source, FileSystem target, FilePath targetFile) throws Exception {
        return false;
    }

    boolean supportsLinkCreation();

    boolean supportsOwnerColumn();

    boolean supportsModeColumn();

    boolean supportsDirectorySizes();

    boolean supportsChmod();

    boolean supportsChown();

    boolean supportsChgrp();

    boolean supportsTerminalOpen();

    boolean supportsTerminalWorkingDirectory();

    void chmod(FilePath path, String mode, boolean recursive) throws Exception;

    void chown(FilePath path, String ownership, boolean recursive) throws Exception;

    void chgrp(FilePath path, String group, boolean recursive) throws Exception;

    void kill();

    void cd(FilePath directory) throws Exception;

    boolean requiresReinit();

    void reinitIfNeeded() throws Exception;

    String getFileSeparator();

    FilePath makeFileSystemCompatible(FilePath path);

    Optional<FilePath> pwd() throws Exception;

    default FileSystem createTransferOptimizedFileSystem() throws Exception {
        // By default the system is already suitable for transfers and returns itself.
        return this;
    }

    default long getFileSize(FilePath path) throws Exception {
        // A missing entry and an entry without a known size both give 0, so 0 cannot tell an empty
        // file from an unknown one.
        return getFileInfo(path).map(entry -> entry.getFileSizeLong().orElse(0L)).orElse(0L);
    }

    long getDirectorySize(FilePath path) throws Exception;

    InputStream openInput(FilePath file) throws Exception;

    OutputStream openOutput(FilePath file, long totalBytes) throws Exception;

    boolean fileExists(FilePath file) throws Exception;

    boolean directoryExists(FilePath file) throws Exception;

    void directoryAccessible(FilePath directory) throws Exception;

    Optional<FileEntry> getFileInfo(FilePath file) throws Exception;

    Stream<FileEntry> listFiles(FileSystem system, FilePath file) throws Exception;

    /**
     * Depth-first listing: each entry is added before the contents of its directory, so a parent
     * always precedes its children in the result.
     */
    default List<FileEntry> listFilesRecursively(FileSystem system, FilePath directory) throws Exception {
        var list = new ArrayList<FileEntry>();
        List<FileEntry> files;
        // The stream is drained into a list and closed before any recursion, so this method holds
        // at most one listing stream open at a time.
        try (var stream = listFiles(system, directory)) {
            files = stream.toList();
        }
        for (var file : files) {
            list.add(file);
            // Only entries of kind DIRECTORY are descended; links, even links to directories, are
            // listed but not followed.
            if (file.getKind() == FileKind.DIRECTORY) {
                list.addAll(listFilesRecursively(system, file.getPath()));
            }
        }
        return list;
    }

    List<FilePath> listRoots() throws Exception;

    List<FilePath> listCommonDirectories() throws Exception;

    void delete(FilePath file) throws Exception;

    void copy(FilePath file, FilePath newFile) throws Exception;

    void move(FilePath file, FilePath newFile) throws Exception;

    void mkdirs(FilePath file) throws Exception;

    void touch(FilePath file) throws Exception;

    void symbolicLink(FilePath link, FilePath target) throws Exception;
}
