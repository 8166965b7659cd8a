package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public interface FileSystem extends AutoCloseable {

    FileSystem open() throws Exception;

    boolean isRunning();

    Optional<ShellControl> getShell();

    String getFileSeparator();

    Optional<FilePath> pwd() throws Exception;

    InputStream openInput(FilePath file) throws Exception;

    OutputStream openOutput(FilePath file, long totalBytes) throws Exception;

    boolean fileExists(FilePath file) throws Exception;

    boolean directoryExists(FilePath file) throws Exception;

    Optional<FileEntry> getFileInfo(FilePath file) throws Exception;

    Stream<FileEntry> listFiles(FileSystem system, FilePath file) throws Exception;

    List<FilePath> listRoots() throws Exception;

    void delete(FilePath file) throws Exception;

    void copy(FilePath file, FilePath newFile) throws Exception;

    void move(FilePath file, FilePath newFile) throws Exception;

    void mkdirs(FilePath file) throws Exception;

    void touch(FilePath file) throws Exception;

    void symbolicLink(FilePath link, FilePath target) throws Exception;
}
