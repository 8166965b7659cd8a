/*
 * Runs file operations on a remote host through an interactive sftp client session driven over a
 * ShellControl's stdin, stdout and stderr. Each operation becomes one sftp command; executeCommand
 * writes it plus help commands, then reads stdout line by line until the echoed help marks the end
 * of that command's output. A background stderr reader appends error lines to shared errorOutput,
 * which executeCommand collects and clears after each command to decide whether it failed. Remote
 * listings from ls -al are parsed into FileEntry objects, and most existence, size and info
 * queries are answered by listing the parent directory. open must run first: it starts the shell,
 * detects the remote OS type and waits for the protocol banner.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileInfo;
import io.miraria.app.ext.FileKind;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.OsFileSystem;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.app.util.ThreadHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.SneakyThrows;

/**
 * Lombok generates getters for every field, so the shell, detected OS type, pending error text and
 * working directory can all be read from outside.
 */
@Getter
public final class SftpFileSystem implements FileSystem {

    private final ShellControl shellControl;
    /**
     * Reused by every readOutputLine call; a line longer than the buffer is cut when read reaches
     * buffer.length, and the rest comes back as the next line.
     */
    private final byte[] buffer = new byte[16834];
    /**
     * Stays null until open runs detectOsType, so before that every "osType != WINDOWS" capability
     * check is true.
     */
    private OsType.Any osType;
    /**
     * Written by the stderr reader thread and taken and reset to empty by executeCommand and
     * readOutputLine once a command's output is done.
     */
    private String errorOutput = "";
    /**
     * Acts as a virtual root: resolvePath joins remote paths onto it and toRemotePath maps listed
     * paths back under "/"; null means paths go through unchanged.
     */
    private FilePath workingDirectory;

    public SftpFileSystem(ShellControl shellControl) {
        this.shellControl = shellControl;
    }

    @Override
    public boolean hasAccurateProgress() {
        return false;
    }

    @Override
    public boolean writeInstantIfPossible(FileSystem sourceSystem, FilePath source, FilePath target) {
        // A direct put is possible only when the source file system's shell is local, because the
        // source path is quoted as a local path; another SftpFileSystem returns an empty getShell
        // and so always falls back.
        if (sourceSystem.getShell().map(control -> control.isLocal()).orElse(false)) {
            var c = "put -f " + quotePath(source, false) + " " + quotePath(target, true);
            // Errors are not ignored, so a failed upload throws rather than returning true.
            executeCommand(c, false, false);
            return true;
        }

        return false;
    }

    @Override
    public boolean readInstantIfPossible(FilePath source, FileSystem target, FilePath targetFile) {
        // Mirror of writeInstantIfPossible: get writes straight into the target path when the
        // target file system is local.
        if (target.getShell().map(control -> control.isLocal()).orElse(false)) {
            var c = "get -f " + quotePath(source, true) + " " + quotePath(targetFile, false);
            executeCommand(c, false, false);
            return true;
        }

        return false;
    }

    @Override
    public String getSuffix() {
        return "SFTP";
    }

    @SneakyThrows
    private String readOutputLine(boolean ineffective) {
        var start = System.currentTimeMillis();
        var stdout = shellControl.getStdout();
        int read = 0;
        while (read < buffer.length) {
            if (ineffective && System.currentTimeMillis() - start > 5000) {
                var hasError = !errorOutput.isEmpty();
                if (hasError) {
                    shellControl.kill();
                    var exception = ProcessOutputException.of(1, errorOutput);
                    errorOutput = "";
                    throw exception;
                }
            }

            var max = Math.min(stdout.available(), buffer.length - read);
            // While the shell runs and nothing is buffered it polls every 10 ms; once the shell
            // has stopped it falls through to a blocking read that can return -1 and end the line.
            if (max == 0 && shellControl.isRunning(true)) {
                ThreadHelper.sleep(10);
                continue;
            }

            // Reads a single byte so the read never consumes past a line ending into the next
            // command's output.
            var b = stdout.read(buffer, read, 1);
            if (b == -1) {
                break;
            }

            // The line ending byte is not counted into read, so it is excluded from the returned
            // string; strip also removes any leftover whitespace.
            if (b > 0 && (buffer[read] == '\r' || buffer[read] == '\n')) {
                // Consume the \n of a \r\n line ending if it is already available
                if (buffer[read] == '\r') {
                    if (stdout.available() > 0) {
                        var toNext = stdout.read();
                        if (toNext == '\n') {
                            read++;
                        }
                    }
                }
                break;
            }

            read += b;
        }

        // Decodes only the filled part of the shared buffer; an empty line and an end of stream
        // both return an empty string.
        return new String(buffer, 0, read, StandardCharsets.UTF_8).strip();
    }

    /**
     * The version command prints the protocol version banner; reading without a timeout discards
     * everything before it, including startup output.
     */
    private synchronized void awaitProtocolVersion() throws IOException {
        shellControl.writeLine("version", false);
        shellControl.writeLine("help", false);
        shellControl.writeLine("help", false);

        // Read until the protocol version line has been printed
        while (true) {
            // Blocks until the banner appears, since no timeout is used here.
            var line = readOutputLine(false);
            TrackEvent.trace("sftp stdout: " + line);
            if (line.startsWith("SFTP protocol version")) {
                break;
            }
        }
    }

    @SneakyThrows
    public synchronized String executeCommand(String command, boolean ignoreErrors, boolean ineffectiveTimeout) {
        // Fails fast with an expected error rather than writing to a dead session and blocking in
        // readOutputLine.
        if (!shellControl.isRunning(true) || shellControl.isAnyStreamClosed()) {
            throw ErrorEventFactory.expected(new IllegalStateException("Session is closed"));
        }

        shellControl.writeLine(command);
        // The help output marks the end of the command output
        shellControl.writeLine("help", false);
        shellControl.writeLine("help", false);

        var lineStarted = false;
        var lines = new ArrayList<String>();
        while (true) {
            var line = readOutputLine(ineffectiveTimeout);

            // Check if connection is broken
            var exit = shellControl.getExitUuids().stream().anyMatch(uuid -> line.contains(uuid.toString()));
            if (exit) {
                ThreadHelper.sleep(1000);
                shellControl.kill();
                var exception = ProcessOutputException.of(1, errorOutput);
                errorOutput = "";
                throw exception;
            }

            // The command output starts after the echoed command
            if (!lineStarted && line.startsWith("sftp> " + command)) {
                lineStarted = true;
                continue;
            }

            // The output ends with the help output
            if (lineStarted && line.startsWith("sftp> help")) {
                var string = String.join("\n", lines);
                if (!lines.isEmpty()) {
                    TrackEvent.trace("sftp stdout:\n" + string);
                }

                // Give the stderr reader time to collect any error output
                ThreadHelper.sleep(100);

                // Set the error output of the last command
                var desc = errorOutput;
                errorOutput = "";

                // Check if the command execution was invalid
                if (!ignoreErrors && !desc.isEmpty()) {
                    throw ErrorEventFactory.expected(ProcessOutputException.of(command, 1, desc));
                }

                return string;
            }

            if (lineStarted) {
                lines.add(line);
            }
        }
    }

    /**
     * Makes the working directory the highest ancestor of pwd that ls -al can still list. Example:
     * pwd /home/u, listing /home succeeds and listing / fails, so it ends at /home; if / also
     * succeeds it ends at /.
     */
    public synchronized void updateWorkingDirectory() {
        var pwd = pwd();
        // Falls back to "/" when pwd gives nothing or the reported path does not show up as a
        // directory.
        if (pwd.isEmpty()) {
            workingDirectory = FilePath.of("/");
            return;
        }

        // Check if current path actually exists
        var path = pwd.get();
        if (!directoryExists(path)) {
            workingDirectory = FilePath.of("/");
            return;
        }

        // Walk up to the topmost parent that can still be listed
        while (!path.isRoot()) {
            var parent = path.getParent();
            try {
                // Check if we can execute ls here
                executeCommand("ls -al " + quotePath(parent, true), false, true);
                path = parent;
            } catch (ProcessOutputException ignored) {
                break;
            }
        }
        workingDirectory = path;
    }

    @Override
    public boolean isRunning() {
        return shellControl.isRunning(true);
    }

    @Override
    public boolean supportsLinkCreation() {
        // On Windows hosts the mode column from ls is not kept (listFiles sets perm to null), so
        // mode, links and chmod are off.
        return osType != OsType.WINDOWS;
    }

    @Override
    public boolean supportsOwnerColumn() {
        return osType != OsType.WINDOWS;
    }

    @Override
    public boolean supportsModeColumn() {
        return osType != OsType.WINDOWS;
    }

    @Override
    public boolean supportsDirectorySizes() {
        return false;
    }

    @Override
    public boolean supportsChmod() {
        return osType != OsType.WINDOWS;
    }

    @Override
    public boolean supportsChown() {
        // chown and chgrp are also off on macOS hosts.
        return osType != OsType.WINDOWS && osType != OsType.MACOS;
    }

    @Override
    public boolean supportsChgrp() {
        return osType != OsType.WINDOWS && osType != OsType.MACOS;
    }

    @Override
    public boolean supportsTerminalOpen() {
        return true;
    }

    @Override
    public boolean supportsTerminalWorkingDirectory() {
        return false;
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
    public void chmod(FilePath path, String mode, boolean recursive) throws Exception {
        executeCommand("chmod " + mode + " " + quotePath(path, true), false, true);
        if (recursive && directoryExists(path)) {
            // listFilesRecursively comes from the FileSystem interface and is not shown here; each
            // entry it returns gets its own chmod command.
            var files = listFilesRecursively(this, path);
            for (FileEntry file : files) {
                executeCommand("chmod " + mode + " " + quotePath(file.getPath(), true), false, true);
            }
        }
    }

    @Override
    public void chown(FilePath path, String ownership, boolean recursive) throws Exception {
        executeCommand("chown " + ownership + " " + quotePath(path, true), false, true);
        if (recursive && directoryExists(path)) {
            var files = listFilesRecursively(this, path);
            for (FileEntry file : files) {
                executeCommand("chown " + ownership + " " + quotePath(file.getPath(), true), false, true);
            }
        }
    }

    @Override
    public void chgrp(FilePath path, String group, boolean recursive) throws Exception {
        executeCommand("chgrp " + group + " " + quotePath(path, true), false, true);
        if (recursive && directoryExists(path)) {
            var files = listFilesRecursively(this, path);
            for (FileEntry file : files) {
                executeCommand("chgrp " + group + " " + quotePath(file.getPath(), true), false, true);
            }
        }
    }

    @Override
    public void kill() {
        shellControl.kill();
    }

    @Override
    public void cd(FilePath directory) {
        executeCommand("cd " + quotePath(directory, true), false, true);
    }

    @Override
    public boolean requiresReinit() {
        return !shellControl.isRunning(true) || shellControl.isAnyStreamClosed();
    }

    @Override
    public void reinitIfNeeded() throws Exception {
        shellControl.start();

        if (shellControl.isAnyStreamClosed()) {
            shellControl.restart();
        }
    }

    @Override
    public String getFileSeparator() {
        return OsFileSystem.of(osType).getFileSystemSeparator();
    }

    @Override
    public FilePath makeFileSystemCompatible(FilePath path) {
        return OsFileSystem.of(osType).makeFileSystemCompatible(path);
    }

    @Override
    public Optional<FilePath> pwd() {
        var out = executeCommand("pwd", false, true);
        return Optional.of(toRemotePath(out.split(":", 2)[1].strip()).toDirectory());
    }

    @Override
    public FileSystem createTransferOptimizedFileSystem() {
        return this;
    }

    @Override
    public long getFileSize(FilePath path) {
        return getFileInfo(path)
                .map(s -> s.getFileSizeLong().orElse(0L))
                .orElse(0L);
    }

    @Override
    public long getDirectorySize(FilePath path) {
        return 0;
    }

    @Override
    public Optional<ShellControl> getShell() {
        return Optional.empty();
    }

    @Override
    public FileSystem open() throws Exception {
        shellControl.start();
        // OS detection runs before the protocol banner is awaited, so its first listing also
        // consumes the startup output; errorOutput is cleared after so startup stderr is not
        // charged to the first real command.
        osType = detectOsType();

        awaitProtocolVersion();
        errorOutput = "";
        return this;
    }

    /**
     * Must be started for errorOutput to fill; without it commands never see stderr text and no
     * command is reported as failed.
     */
    public void startStderrReader() {
        var err = new ByteArrayOutputStream(8192);
        var s = shellControl.getStderr();
        ThreadHelper.runFailableAsync(() -> {
            while (shellControl.isRunning(false)) {
                // Polls every 10 ms while nothing is buffered, so the blocking read below only
                // runs when a byte is ready.
                if (!s.bufferedAvailable() && s.available() == 0) {
                    ThreadHelper.sleep(10);
                    continue;
                }

                var read = s.read();
                if (read == -1) {
                    break;
                }

                err.write(read);

                // Bytes build up until a newline, so errorOutput only ever gets whole lines.
                if (read != '\n') {
                    continue;
                }

                var line = err.toString(StandardCharsets.UTF_8).strip();
                err.reset();
                // An exit UUID on stderr ends the reader without adding it as an error.
                var exit = shellControl.getExitUuids().stream().anyMatch(uuid -> line.contains(uuid.toString()));
                if (exit) {
                    break;
                }

                TrackEvent.trace("sftp stderr: " + line);
                // Lines are joined with "\n" and no leading separator, e.g. "a" then "b" gives
                // "a\nb".
                errorOutput += (errorOutput.isEmpty() ? "" : "\n") + line;
            }
        });
    }

    @Override
    public InputStream openInput(FilePath file) throws IOException {
        // Downloads the whole remote file into a local temp file first; DELETE_ON_CLOSE removes
        // the temp file when the caller closes the stream.
        var temp = Files.createTempFile(null, null);
        var c = "get -f " + quotePath(file, true) + " " + quotePath(FilePath.of(temp).toUnix(), false);
        executeCommand(c, false, false);
        var stream = Files.newInputStream(temp, StandardOpenOption.DELETE_ON_CLOSE);
        return new BufferedInputStream(stream);
    }

    @Override
    public OutputStream openOutput(FilePath file, long totalBytes) throws IOException {
        // Writes go to a local temp file; nothing reaches the remote host until close.
        var temp = Files.createTempFile(null, null);
        var stream = new BufferedOutputStream(new FileOutputStream(temp.toFile()));
        return new FilterOutputStream(stream) {
            @Override
            @SneakyThrows
            public void close() {
                // The temp file must be flushed and closed before put reads it; the temp file is
                // then deleted after the upload succeeds.
                super.close();

                var c = "put -f " + quotePath(FilePath.of(temp).toUnix(), false) + " " + quotePath(file, true);
                executeCommand(c, false, false);
                Files.delete(temp);
            }
        };
    }

    @Override
    public boolean fileExists(FilePath file) {
        // A root path never counts as a file; other paths are looked up in a listing of their
        // parent and must be of kind FILE.
        if (file.equals(file.getRoot())) {
            return false;
        }

        var files = listFiles(this, file.getParent()).toList();
        return files.stream()
                .filter(fileEntry -> fileEntry.getPath().equals(file))
                .findFirst()
                .map(fileEntry -> fileEntry.getKind() == FileKind.FILE)
                .orElse(false);
    }

    @Override
    public void delete(FilePath file) {
        // Directories are emptied recursively before they are removed
        if (fileExists(file)) {
            executeCommand("rm " + quotePath(file, true), false, true);
        } else if (directoryExists(file)) {
            for (FileEntry entry : listFiles(this, file).toList()) {
                delete(entry.getPath());
            }

            executeCommand("rmdir " + quotePath(file, true), false, true);
        }
    }

    @Override
    public void copy(FilePath from, FilePath to) {
        executeCommand("cp " + quotePath(from, true) + " " + quotePath(to, true), false, false);
    }

    @Override
    public void move(FilePath from, FilePath to) {
        // sftp's rename command performs the move.
        executeCommand("rename " + quotePath(from, true) + " " + quotePath(to, true), false, false);
    }

    @Override
    public void mkdirs(FilePath directory) {
        executeCommand("mkdir " + quotePath(directory, true), false, true);
    }

    @Override
    public void touch(FilePath file) throws IOException {
        var temp = Files.createTempFile(null, null);
        executeCommand(
                "put -f " + quotePath(FilePath.of(temp).toUnix(), false) + " " + quotePath(file, true),
                false,
                true);
        Files.delete(temp);
    }

    @Override
    public void symbolicLink(FilePath path, FilePath target) {
        // sftp's ln -s takes the link target first and the new link path second.
        executeCommand("ln -s " + quotePath(target, true) + " " + quotePath(path, true), false, true);
    }

    @Override
    public boolean directoryExists(FilePath path) {
        // Root always exists; other directories are checked through their parent listing.
        if (path.equals(path.getRoot())) {
            return true;
        }

        // Listing the parent directory might not be permitted, assume the directory exists in that case
        try {
            var files = listFiles(this, path.getParent()).toList();
            return files.stream()
                    .filter(fileEntry -> fileEntry.getPath().equals(path))
                    .findFirst()
                    .map(fileEntry -> fileEntry.getKind() == FileKind.DIRECTORY)
                    .orElse(false);
        } catch (ProcessOutputException e) {
            return true;
        }
    }

    @Override
    public void directoryAccessible(FilePath directory) {
        // Only checks that the path is absolute; it does not contact the remote host.
        if (!directory.isAbsolute()) {
            throw ErrorEventFactory.expected(
                    new IllegalArgumentException("File path " + directory + " is not absolute"));
        }
    }

    @Override
    public Optional<FileEntry> getFileInfo(FilePath path) {
        // Root has no parent to list, so a fixed directory entry with an epoch date is returned
        // for it.
        if (path.equals(path.getRoot())) {
            return Optional.of(new FileEntry(
                    this,
                    path,
                    Instant.EPOCH,
                    "0",
                    new FileInfo.Unix("rwxr-xr-xw", 0, "root", 0, "root"),
                    FileKind.DIRECTORY));
        }

        var files = listFiles(this, path.getParent()).toList();
        return files.stream()
                .filter(fileEntry -> fileEntry.getPath().equals(path))
                .findFirst();
    }

    /**
     * Resolves the path, then quotes it with single quotes, or with double quotes if it already
     * contains one. Example: /a/it's becomes "/a/it's".
     */
    String quotePath(FilePath path, boolean remote) {
        var resolved = resolvePath(path, remote);
        return resolved.toString().contains("'") ? "\"" + resolved + "\"" : "'" + resolved + "'";
    }

    /**
     * Formats use Locale.US so English month names from ls parse on any local locale.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MMM dd HH:mm yyyy", Locale.US);
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.US);

    @Override
    public Stream<FileEntry> listFiles(FileSystem system, FilePath path) {
        // ls -al provides the permissions, owner, group, size and date of each entry
        var out = executeCommand("ls -al " + quotePath(path, true), false, true);
        var l = new ArrayList<FileEntry>();
        for (String s : out.lines().toList()) {
            if (s.isBlank()) {
                continue;
            }

            // ls -al lines split into nine fields, the last being the name with its spaces kept;
            // the link count in field 1 is not used, and lines with fewer fields, such as a total
            // line, are skipped.
            var split = s.split("\\s+", 9);
            if (split.length != 9) {
                continue;
            }

            var permissions = split[0];
            var user = split[2];
            var group = split[3];
            var fileSize = split[4];
            var month = split[5];
            var day = split[6];
            var yearOrHour = split[7];
            var name = split[8];

            // Absolute names are used as given; relative names are joined onto the listed
            // directory; both are mapped back through the working directory root.
            var newPath = name.startsWith("/") ? toRemotePath(name) : toRemotePath(path.join(name).toString());
            // Filter out self and parent file entries
            if (newPath.getFileName().equals(".") || newPath.getFileName().equals("..")) {
                continue;
            }

            Instant date = null;
            try {
                // The ls -al output contains either the year or the time
                if (yearOrHour.contains(":")) {
                    var year = Year.now().getValue();
                    date = timeFormat
                            .parse(month + " " + day + " " + yearOrHour + " " + year)
                            .toInstant();
                } else {
                    date = dateFormat.parse(month + " " + day + " " + yearOrHour).toInstant();
                }
            } catch (Exception ignored) {
            }

            // The first permission character is the entry type and is dropped; any '*' is replaced
            // by '-'.
            var perm = osType != OsType.WINDOWS ? permissions.substring(1).replaceAll("\\*", "-") : null;
            var info =
                    new FileInfo.Unix(perm, null, user.equals("-") ? null : user, null, group.equals("-") ? null : group);

            var kind =
                    switch (permissions.charAt(0)) {
                        case 'd' -> FileKind.DIRECTORY;
                        case 's', 'p' -> FileKind.OTHER;
                        default -> FileKind.FILE;
                    };

            var size =
                    switch (kind) {
                        // Directories get no size, matching supportsDirectorySizes returning
                        // false.
                        case DIRECTORY -> null;
                        default -> fileSize;
                    };

            l.add(new FileEntry(system, newPath, date, size, info, kind));
        }
        return l.stream();
    }

    /**
     * A path under the working directory is re-rooted at "/"; the working directory itself becomes
     * "/". Root paths return at once, and on Windows hosts the result is turned into Windows form.
     */
    private FilePath toRemotePath(String val) {
        var path = FilePath.of(val);
        if (path.isRoot()) {
            return path;
        }

        if (workingDirectory != null && path.toDirectory().startsWith(workingDirectory)) {
            path = path.toDirectory().equals(workingDirectory)
                    ? FilePath.of("/")
                    : FilePath.of("/")
                            .join(path.toDirectory()
                                    .relativize(workingDirectory)
                                    .toString());
        }

        var newPath = path.removeTrailingSlash();
        if (osType == OsType.WINDOWS) {
            return newPath.toWindows();
        }

        return newPath;
    }

    private FilePath resolvePath(FilePath path, boolean remote) {
        // Handle relative paths
        var newPath = remote && workingDirectory != null ? workingDirectory.join(path.toString()) : path;

        // Windows paths, remote or local, are turned into Windows form and then into Unix form, so
        // the sftp command gets forward slashes.
        if (remote && osType == OsType.WINDOWS || !remote && OsType.ofLocal() == OsType.WINDOWS) {
            return newPath.toWindows().toUnix();
        }

        return newPath;
    }

    @Override
    public List<FilePath> listRoots() {
        // On Windows hosts the root listing holds the drive entries, each turned into Windows
        // form; other hosts have the one root "/".
        if (osType == OsType.WINDOWS) {
            return listFiles(this, FilePath.of("/"))
                    .map(entry -> entry.getPath().toWindows())
                    .toList();
        } else {
            return List.of(FilePath.of("/"));
        }
    }

    @Override
    public List<FilePath> listCommonDirectories() {
        var pwd = pwd().orElseThrow();
        // A root pwd gives no suggestions.
        if (pwd.isRoot()) {
            return List.of();
        }

        if (shellControl.getOsType() == OsType.WINDOWS) {
            return List.of(
                    pwd,
                    pwd.join("Documents"),
                    pwd.join("Downloads"),
                    pwd.join("Desktop")
            );
        } else if (shellControl.getOsType() == OsType.MACOS) {
            return List.of(
                    pwd,
                    pwd.join("Downloads"),
                    pwd.join("Documents"),
                    pwd.join("Desktop"),
                    FilePath.of("/Applications"),
                    FilePath.of("/Library"),
                    FilePath.of("/System"),
                    FilePath.of("/etc"),
                    FilePath.of("/tmp")
            );
        } else {
            var list = new ArrayList<FilePath>(List.of(
                    pwd,
                    pwd.join("Downloads"),
                    pwd.join("Documents"),
                    FilePath.of("/etc"),
                    FilePath.of("/tmp"),
                    FilePath.of("/var")
            ));

            // The parent of pwd is inserted after the Documents entry unless it is "/". Example:
            // pwd /home/u adds /home at index 3.
            var parent = pwd.getParent();
            if (parent != null && !parent.toString().equals("/")) {
                list.add(3, parent);
            }

            return list;
        }
    }

    /**
     * Lists "/" and checks marker entries in order; the first match wins, so a root holding both
     * /Users and /proc is taken as macOS. Failing to list the root falls back to Linux.
     */
    private OsType.Any detectOsType() {
        List<FileEntry> files;
        try {
            files = listFiles(this, FilePath.of("/")).toList();
        } catch (ProcessOutputException e) {
            return OsType.LINUX;
        }

        // Windows
        if (files.stream().anyMatch(e -> e.getPath().equals(FilePath.of("/C:")))) {
            return OsType.WINDOWS;
        }

        // macOS
        if (files.stream().anyMatch(e -> e.getPath().equals(FilePath.of("/Users")))) {
            return OsType.MACOS;
        }

        // Solaris
        if (files.stream().anyMatch(e -> e.getPath().equals(FilePath.of("/platform")))) {
            return OsType.SOLARIS;
        }

        // AIX
        if (files.stream().anyMatch(e -> e.getPath().equals(FilePath.of("/smit.script")))) {
            return OsType.AIX;
        }

        // Linux
        if (files.stream().anyMatch(e -> e.getPath().equals(FilePath.of("/proc")))) {
            return OsType.LINUX;
        }

        return OsType.UNIX;
    }

    @Override
    public Optional<UUID> getIdentifier() {
        return shellControl.getSourceStoreId();
    }

    @Override
    public void close() {
        // Nothing to close once the shell has stopped.
        if (!shellControl.isRunning(true)) {
            return;
        }

        try {
            if (!shellControl.getStdin().isClosed()) {
                // quit ends the sftp client; the 100 ms pause gives it time before the shell is
                // closed.
                shellControl.writeLine("quit");
                Thread.sleep(100);
            }

            shellControl.close();
        } catch (Exception ex) {
            // Failures while closing are reported as expected and omitted rather than thrown.
            ErrorEventFactory.fromThrowable(ex).omit().expected().handle();
        }
    }
}
