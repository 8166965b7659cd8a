/*
 * Implements the file system interface over a single shell connection. Each operation becomes a
 * shell command or a query through the shell's dialect or its view, and runs on that one
 * ShellControl. open starts the shell and returns this same object. requiresReinit and
 * reinitIfNeeded look both at whether the shell runs and at whether any of its streams closed. On
 * Windows hosts, link creation, the owner and mode columns and chmod, chown and chgrp are reported
 * as unsupported. The ownership commands are built by one helper. Closing or killing the file
 * system closes or kills the shell itself.
 */
package io.miraria.app.ext;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.OsFileSystem;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.Getter;

@Getter
public class ConnectionFileSystem implements FileSystem {

    /**
     * The same object is returned as the shell, the raw shell and the terminal shell, so closing
     * or killing it through any of them ends all of them.
     */
    public final ShellControl shellControl;

    public ConnectionFileSystem(ShellControl shellControl) {
        this.shellControl = shellControl;
    }

    @Override
    public FileSystem open() throws Exception {
        shellControl.start();
        return this;
    }

    @Override
    public boolean isRunning() {
        return shellControl.isRunning(true);
    }

    @Override
    public Optional<ShellControl> getShell() {
        return Optional.of(shellControl);
    }

    @Override
    public Optional<ShellControl> getRawShellControl() {
        return Optional.of(shellControl);
    }

    @Override
    public ShellControl getTerminalShellControl() {
        return shellControl;
    }

    @Override
    public Optional<UUID> getIdentifier() {
        // Empty when the shell reports no source store.
        return shellControl.getSourceStoreId();
    }

    /**
     * Only the Windows OS type turns the permission and link features off; every other OS type
     * reports them as supported.
     */
    private boolean isWindows() {
        return shellControl.getOsType() == OsType.WINDOWS;
    }

    @Override
    public boolean supportsLinkCreation() {
        return !isWindows();
    }

    @Override
    public boolean supportsOwnerColumn() {
        return !isWindows();
    }

    @Override
    public boolean supportsModeColumn() {
        return !isWindows();
    }

    @Override
    public boolean supportsDirectorySizes() {
        // Directory sizes and the terminal features are reported as supported for every OS type.
        return true;
    }

    @Override
    public boolean supportsChmod() {
        return !isWindows();
    }

    @Override
    public boolean supportsChown() {
        return !isWindows();
    }

    @Override
    public boolean supportsChgrp() {
        return !isWindows();
    }

    @Override
    public boolean supportsTerminalOpen() {
        return true;
    }

    @Override
    public boolean supportsTerminalWorkingDirectory() {
        return true;
    }

    @Override
    public void chmod(FilePath path, String mode, boolean recursive) throws Exception {
        runOwnershipCommand("chmod", path, mode, recursive);
    }

    @Override
    public void chown(FilePath path, String ownership, boolean recursive) throws Exception {
        runOwnershipCommand("chown", path, ownership, recursive);
    }

    @Override
    public void chgrp(FilePath path, String group, boolean recursive) throws Exception {
        runOwnershipCommand("chgrp", path, group, recursive);
    }

    /**
     * The command is built as the executable, then -R only when recursive, then the quoted value,
     * then the file. For example, chown with "user:group" on a recursive call gives chown -R, the
     * quoted "user:group", then the path.
     */
    private void runOwnershipCommand(String executable, FilePath path, String value, boolean recursive)
            throws Exception {
        var command = CommandBuilder.of()
                .add(executable)
                .addIf(recursive, "-R")
                .addQuoted(value)
                .addFile(path);
        shellControl.command(command).execute();
    }

    @Override
    public void kill() {
        shellControl.kill();
    }

    @Override
    public void cd(FilePath directory) throws Exception {
        // Changes the directory of the shared shell itself; nothing is stored in this object.
        shellControl.view().cd(directory);
    }

    @Override
    public boolean requiresReinit() {
        // The same two checks that reinitIfNeeded acts on, so a true result here means that call
        // will start or restart the shell.
        return !shellControl.isRunning(true) || shellControl.isAnyStreamClosed();
    }

    @Override
    public void reinitIfNeeded() throws Exception {
        // A stopped shell is started fresh, and a running shell with a closed stream is restarted.
        // When it runs with all streams open, nothing happens. The running check comes first, so a
        // stopped shell is started rather than restarted.
        if (!shellControl.isRunning(true)) {
            shellControl.start();
        } else if (shellControl.isAnyStreamClosed()) {
            shellControl.restart();
        }
    }

    @Override
    public String getFileSeparator() {
        // The separator and path form follow the connected host's OS type, not the local
        // machine's.
        return OsFileSystem.of(shellControl.getOsType()).getFileSystemSeparator();
    }

    @Override
    public FilePath makeFileSystemCompatible(FilePath path) {
        return OsFileSystem.of(shellControl.getOsType()).makeFileSystemCompatible(path);
    }

    @Override
    public long getDirectorySize(FilePath path) throws Exception {
        return shellControl.getShellDialect().queryDirectorySize(shellControl, path.toString());
    }

    @Override
    public void directoryAccessible(FilePath directory) throws Exception {
        // The view's directoryExists answers false both for a missing directory and for one that
        // cannot be entered, so the message covers both. The exception is marked as expected
        // through ErrorEventFactory.
        if (!directoryExists(directory)) {
            throw ErrorEventFactory.expected(
                    new IllegalArgumentException("Directory " + directory + " does not exist or is not accessible"));
        }
    }

    @Override
    public List<FilePath> listCommonDirectories() throws Exception {
        // The home directory comes first, then the system temporary directory unless it equals
        // home. Either may be null, so the list holds zero, one or two paths.
        var list = new ArrayList<FilePath>();
        var home = shellControl.view().userHome();
        if (home != null) {
            list.add(home);
        }
        var temp = shellControl.getSystemTemporaryDirectory();
        if (temp != null && !list.contains(temp)) {
            list.add(temp);
        }
        return list;
    }

    @Override
    public Optional<FilePath> pwd() throws Exception {
        // A null working directory from the view becomes an empty Optional.
        return Optional.ofNullable(shellControl.view().pwd());
    }

    @Override
    public InputStream openInput(FilePath file) throws Exception {
        // The returned stream is the stdout of the dialect's read command, and the caller owns it.
        return shellControl.getShellDialect()
                .getFileReadCommand(shellControl, file.toString())
                .startExternalStdout();
    }

    @Override
    public OutputStream openOutput(FilePath file, long totalBytes) throws Exception {
        // The expected byte count is handed to the dialect's write command, and the returned
        // stream is that command's stdin.
        return shellControl.getShellDialect()
                .createStreamFileWriteCommand(shellControl, file.toString(), totalBytes)
                .startExternalStdin();
    }

    @Override
    public boolean fileExists(FilePath file) throws Exception {
        return shellControl.view().fileExists(file);
    }

    @Override
    public boolean directoryExists(FilePath file) throws Exception {
        return shellControl.view().directoryExists(file);
    }

    @Override
    public Optional<FileEntry> getFileInfo(FilePath file) throws Exception {
        // A path with no parent, such as a root, gets a synthetic directory entry if the directory
        // exists. Any other path lists its parent and matches by file name. For example,
        // /home/a/b.txt lists /home/a and returns the entry named b.txt, or empty if none matches.
        // The listing stream is closed by the try block.
        var parent = file.getParent();
        if (parent == null) {
            return directoryExists(file) ? Optional.of(FileEntry.ofDirectory(this, file)) : Optional.empty();
        }

        try (var stream = listFiles(this, parent)) {
            return stream.filter(entry -> entry.getName().equals(file.getFileName())).findFirst();
        }
    }

    @Override
    public Stream<FileEntry> listFiles(FileSystem system, FilePath file) throws Exception {
        // The listing of a directory may hold the directory itself
        var directory = file.removeTrailingSlash();
        // Trailing slashes are removed on both sides before comparing, so an entry of /home/a/ or
        // /home/a is dropped as the directory itself when /home/a/ is listed. The system argument
        // is passed through rather than this object; getFileInfo passes this.
        return shellControl.getShellDialect()
                .listFiles(system, shellControl, file.toString(), true)
                .filter(entry -> !entry.getPath().removeTrailingSlash().equals(directory));
    }

    @Override
    public List<FilePath> listRoots() throws Exception {
        try (var roots = shellControl.getShellDialect().listRoots(shellControl)) {
            // Root strings that FilePath.parse turns into null are dropped. The dialect's stream
            // is closed after toList has copied the roots.
            return roots.map(FilePath::parse).filter(root -> root != null).toList();
        }
    }

    @Override
    public void delete(FilePath file) throws Exception {
        shellControl.getShellDialect()
                .deleteFileOrDirectory(shellControl, file.toString())
                .execute();
    }

    @Override
    public void copy(FilePath file, FilePath newFile) throws Exception {
        shellControl.getShellDialect()
                .getFileCopyCommand(shellControl, file.toString(), newFile.toString())
                .execute();
    }

    @Override
    public void move(FilePath file, FilePath newFile) throws Exception {
        shellControl.getShellDialect()
                .getFileMoveCommand(shellControl, file.toString(), newFile.toString())
                .execute();
    }

    @Override
    public void mkdirs(FilePath file) throws Exception {
        shellControl.view().mkdir(file);
    }

    @Override
    public void touch(FilePath file) throws Exception {
        shellControl.getShellDialect()
                .getFileTouchCommand(shellControl, file.toString())
                .execute();
    }

    @Override
    public void symbolicLink(FilePath link, FilePath target) throws Exception {
        // The argument order differs by OS. mklink takes the link first and then the target, while
        // ln -s takes the target first and then the link. mklink is a built-in command of cmd, so
        // it runs through cmd /c.
        var command = shellControl.getOsType() == OsType.WINDOWS
                ? CommandBuilder.of().add("cmd", "/c", "mklink").addFile(link).addFile(target)
                : CommandBuilder.of().add("ln", "-s").addFile(target).addFile(link);
        shellControl.command(command).execute();
    }

    @Override
    public void close() throws Exception {
        // Closes the shared shell, so every shell handed out by the getters is closed too.
        shellControl.close();
    }
}
