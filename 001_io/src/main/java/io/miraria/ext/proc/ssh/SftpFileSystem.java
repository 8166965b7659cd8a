/*
 * Exposes a remote file system over an interactive sftp client session by writing text commands to
 * the client's stdin and parsing its echoed output. Each operation goes through sendCommand, which
 * brackets the command's output between its own echoed prompt and two trailing help prompts, and
 * reads it line by line with readLine into a shared byte buffer. A background thread started in
 * open collects stderr lines into errorOutput, which sendCommand and readLine read and reset to
 * turn remote failures into ProcessOutputException. open must run first: it starts the shell,
 * detects the remote OS type from root directory entries, and consumes the banner, and quoting,
 * path parsing and the supports flags all depend on that detected type.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileInfo;
import io.miraria.app.ext.FileKind;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.LocalProcessInputStream;
import io.miraria.app.process.OsFileSystem;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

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
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.SneakyThrows;

public final class SftpFileSystem implements FileSystem {

    /**
     * Owns the sftp client process; its stdin receives commands and its stdout and stderr are read
     * by this class.
     */
    @Getter
    private final ShellControl shellControl;

    /**
     * Scratch space for readLine; one line longer than this many bytes is split across calls, and
     * it is shared, so reads must stay inside synchronized callers.
     */
    @Getter
    private final byte[] buffer=new byte[16834];

    /**
     * Set by open through detectOsType; until then it is null, which every check here treats as
     * not Windows.
     */
    @Getter
    private OsType.Any osType;

    /**
     * Accumulated stderr lines joined with newlines, appended by the collector thread from open
     * and cleared whenever a command consumes or reports it.
     */
    @Getter
    private String errorOutput;

    public SftpFileSystem(ShellControl shellControl) {
        this.shellControl=shellControl;
        this.errorOutput="";
    }

    @Override
    public boolean writeInstantIfPossible(FileSystem sourceSystem, FilePath sourceFile, FilePath target) {
        if (sourceSystem.getShell().map(shell -> shell.isLocal()).orElse(false)) {
            sendCommand("put -f "+quotePath(sourceFile.toUnix())+" "+quotePath(target), false, false);
            return true;
        }
        return false;
    }

    @Override
    public boolean readInstantIfPossible(FilePath sourceFile, FileSystem targetSystem, FilePath target) {
        // Mirrors writeInstantIfPossible, using get to download straight into a path on the local
        // target system.
        if (targetSystem.getShell().map(shell -> shell.isLocal()).orElse(false)) {
            sendCommand("get -f "+quotePath(sourceFile.toUnix())+" "+quotePath(target), false, false);
            return true;
        }
        return false;
    }

    @SneakyThrows
    private String readLine(boolean checkStuck) {
        var start=System.currentTimeMillis();
        var in=shellControl.getStdout();
        int read=0;
        while (read<this.buffer.length) {
            // With checkStuck, a command that has produced stderr and no line ending for over five
            // seconds is treated as hung: the process is killed and the collected error text is
            // thrown.
            if (checkStuck&&System.currentTimeMillis()-start>5000&&!this.errorOutput.isEmpty()) {
                shellControl.kill();
                var exc=ProcessOutputException.of(1,this.errorOutput);
                this.errorOutput="";
                throw exc;
            }
            int count=Math.min(in.available(),this.buffer.length-read);
            // While the process runs and nothing is buffered, poll every 10 ms; once it has
            // stopped, the blocking read below returns -1 at end of stream and ends the line.
            if (count==0&&shellControl.isRunning(true)) {
                ThreadHelper.sleep(10);
                continue;
            }
            var b=in.read(this.buffer,read,1);
            if (b==-1) break;
            if (b>0) {
                if (this.buffer[read]=='\r'||this.buffer[read]=='\n') {
                    if (this.buffer[read]=='\r'&&in.available()>0&&in.read()=='\n') {
                        read++;
                    }
                    break;
                }
            }
            read+=b;
        }
        var out=new String(this.buffer,0,read, StandardCharsets.UTF_8).strip();
        return out;
    }

    /**
     * Discards startup output until the version reply's line; the help lines written after it
     * leave prompts in the stream that later commands skip as output preceding their own prompt.
     */
    private synchronized void readBanner() throws IOException {
        shellControl.writeLine("version",false);
        shellControl.writeLine("help",false);
        shellControl.writeLine("help",false);
        while (true) {
            String line=this.readLine(false);
            TrackEvent.trace("sftp stdout: "+line);
            if (line.startsWith("SFTP protocol version")) {
                break;
            }
        }
    }

    /**
     * Package-level entry point that always reports stderr output as an error.
     */
    String runCommand(String command, boolean checkStuck) {
        return sendCommand(command, false, checkStuck);
    }

    @SneakyThrows
    private synchronized String sendCommand(String command, boolean ignoreErrors, boolean checkStuck) {
        if(!shellControl.isRunning(true) || shellControl.isAnyStreamClosed()) {
            throw new IllegalStateException("Session is closed");
        }

        shellControl.writeLine(command);
        // The echoed help prompt marks the end of the command output
        shellControl.writeLine("help",false);
        shellControl.writeLine("help",false);

        boolean started=false;
        var lines=new ArrayList<String>();
        while (true) {
            final var line=this.readLine(checkStuck);
            // A line carrying one of the shell's exit markers means the client process has ended;
            // after a one second pause the process is killed and the pending stderr is thrown.
            if (shellControl.getExitUuids().stream()
                    .anyMatch(u -> line.contains(u.toString()))) {
                ThreadHelper.sleep(1000);
                shellControl.kill();
                var exc=ProcessOutputException.of(1,this.errorOutput);
                this.errorOutput="";
                throw exc;
            }

            if (!started&&line.startsWith("sftp> "+command)) {
                // This is our prompt. We have started.
                started=true;
                continue;
            }

            if (started&&line.startsWith("sftp> help")) {
                // This is our prompt. We are done.
                var out=String.join("\n",lines);
                if (!lines.isEmpty()) {
                    TrackEvent.trace("sftp stdout:\n"+out);
                }
                // Pausing lets the stderr collector append late error lines before errorOutput is
                // checked, so they are not attributed to the next command.
                ThreadHelper.sleep(100);
                var errorOutput=this.errorOutput;
                this.errorOutput="";
                if (!ignoreErrors&&!errorOutput.isEmpty()) {
                    var exc=ProcessOutputException.of(command,1,errorOutput);
                    throw exc;
                }
                return out;
            }

            if (!started) {
                // Skip output that precedes our command prompt
                continue;
            }

            lines.add(line);
        }
    }

    @Override
    public boolean isRunning() {
        return shellControl.isRunning(true);
    }

    /**
     * The supports flags below derive from the detected OS type; Windows servers lack Unix modes
     * and owners, and chown and chgrp are also off for macOS.
     */
    @Override
    public boolean supportsLinkCreation() {
        return osType!=OsType.WINDOWS;
    }

    @Override
    public boolean supportsOwnerColumn() {
        return osType!=OsType.WINDOWS;
    }

    @Override
    public boolean supportsModeColumn() {
        return osType!=OsType.WINDOWS;
    }

    @Override
    public boolean supportsDirectorySizes() {
        return false;
    }

    @Override
    public boolean supportsChmod() {
        return osType!=OsType.WINDOWS;
    }

    @Override
    public boolean supportsChown() {
        return osType!=OsType.WINDOWS&&osType!=OsType.MACOS;
    }

    @Override
    public boolean supportsChgrp() {
        return osType!=OsType.WINDOWS&&osType!=OsType.MACOS;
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
    public void chmod(FilePath file, String mode, boolean recursive) throws Exception {
        sendCommand("chmod "+mode+" "+quotePath(file), false, true);
        if (recursive&&directoryExists(file)) {
            var all=listFilesRecursively(this,file);
            for (var rec : all) {
                sendCommand("chmod "+mode+" "+quotePath(rec.getPath()), false, true);
            }
        }
    }

    @Override
    public void chown(FilePath file, String owner, boolean recursive) throws Exception {
        sendCommand("chown "+owner+" "+quotePath(file), false, true);
        if (recursive&&directoryExists(file)) {
            var all=listFilesRecursively(this,file);
            for (var rec : all) {
                sendCommand("chown "+owner+" "+quotePath(rec.getPath()), false, true);
            }
        }
    }

    @Override
    public void chgrp(FilePath file, String group, boolean recursive) throws Exception {
        sendCommand("chgrp "+group+" "+quotePath(file), false, true);
        if (recursive&&directoryExists(file)) {
            var all=listFilesRecursively(this,file);
            for (var rec : all) {
                sendCommand("chgrp "+group+" "+quotePath(rec.getPath()), false, true);
            }
        }
    }

    @Override
    public void kill() {
        shellControl.kill();
    }

    @Override
    public void cd(FilePath directory) {
        sendCommand("cd "+quotePath(directory), false, true);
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
    public FilePath makeFileSystemCompatible(FilePath filePath) {
        return OsFileSystem.of(osType).makeFileSystemCompatible(filePath);
    }

    @Override
    public String getSuffix() {
        return "SFTP";
    }

    @Override
    public Optional<FilePath> pwd() {
        // The pwd reply is split at its first colon, so a reply such as "Label: /home/user" yields
        // "/home/user" as a directory path; a reply without a colon throws
        // ArrayIndexOutOfBoundsException.
        return Optional.of(parsePath(sendCommand("pwd",false,true).split(":",2)[1].strip()).toDirectory());
    }

    @Override
    public FileSystem createTransferOptimizedFileSystem() {
        return this;
    }

    @Override
    public long getFileSize(FilePath path) {
        var info=getFileInfo(path);
        // A missing entry or one without a size, such as a directory, yields 0.
        return info.map(fileEntry -> fileEntry.getFileSizeLong().orElse(0L)).orElse(0L);
    }

    @Override
    public long getDirectorySize(FilePath path) {
        return 0L;
    }

    @Override
    public java.util.Optional<io.miraria.app.process.ShellControl> getShell() {
        return Optional.empty();
    }

    @Override
    public FileSystem open() throws Exception {
        // Order matters: the stderr collector must run before any command so errors are captured,
        // and osType must be set before later quoting and parsing, while detectOsType itself runs
        // with osType still null.
        shellControl.start();
        var out = new ByteArrayOutputStream(8192);
        var errStream = shellControl.getStderr();
        // Continuously collect the error stream output
        ThreadHelper.runFailableAsync(() -> {
            // Reads stderr byte by byte into a line buffer and appends each completed line to
            // errorOutput; it stops on end of stream, on process exit, or on a line holding an
            // exit marker.
            while (shellControl.isRunning(false)) {
                if (!errStream.bufferedAvailable() && errStream.available() == 0) {
                    ThreadHelper.sleep(10);
                    continue;
                }

                int next = errStream.read();
                if (next == -1) {
                    break;
                }

                out.write(next);
                if (next == '\n') {
                    var line = out.toString(StandardCharsets.UTF_8).strip();
                    out.reset();

                    // Filter out exit codes
                    if (shellControl.getExitUuids().stream()
                            .anyMatch(u -> line.contains(u.toString()))) {
                        break;
                    }

                    errorOutput += (errorOutput.isEmpty() ? "" : "\n") + line;
                }
            }
        });

        // Ignores errors because startup can produce stderr that is not a command failure.
        sendCommand("help", true, false);
        osType = detectOsType();

        readBanner();
        // Anything written to stderr during startup and detection is discarded so the first real
        // command starts clean.
        errorOutput = "";

        return this;
    }

    @Override
    public InputStream openInput(FilePath file) throws IOException {
        // Downloads the whole file to a local temp file first; the returned stream deletes that
        // temp file when closed.
        var temp = Files.createTempFile(null, null);
        sendCommand(
                "get -f " + quotePath(file) + " " + quotePath(FilePath.of(temp).toUnix()),
                false,
                false);
        return new BufferedInputStream(Files.newInputStream(temp, StandardOpenOption.DELETE_ON_CLOSE));
    }

    @Override
    public OutputStream openOutput(FilePath file, long totalBytes) throws IOException {
        // Bytes go to a local temp file and are uploaded only when the stream is closed, so
        // nothing reaches the remote path before close.
        var temp = Files.createTempFile(null, null);
        return new FilterOutputStream(new BufferedOutputStream(new FileOutputStream(temp.toFile()))) {
            @Override
            public void close() throws IOException {
                super.close();
                runCommand(
                        "put -f " + quotePath(FilePath.of(temp).toUnix()) + " " + quotePath(file),
                        false);
                Files.delete(temp);
            }
        };
    }

    @Override
    public boolean fileExists(FilePath path) {
        // The root has no parent to list, so it is never reported as a plain file.
        if (path.equals(path.getRoot())) {
            return false;
        }

        // Existence is decided by listing the parent and matching the exact path; only entries
        // parsed as FILE count, which includes links and any type other than directory, socket or
        // pipe.
        var parent = listFiles(this, path.getParent()).toList();
        return parent.stream()
                .filter(fileEntry -> fileEntry.getPath().equals(path))
                .findFirst()
                .map(fileEntry -> fileEntry.getKind() == FileKind.FILE)
                .orElse(false);
    }

    @Override
    public void delete(FilePath f) {
        // Directories are emptied depth first through recursive calls before rmdir; a path that is
        // neither a file nor a directory is left alone.
        if(fileExists(f)) {
            sendCommand("rm "+quotePath(f), false, true);
        } else if(directoryExists(f)) {
            for (var file : listFiles(this,f).toList()) {
                delete(file.getPath());
            }
            sendCommand("rmdir "+quotePath(f), false, true);
        }
    }

    @Override
    public void copy(FilePath source, FilePath target) {
        sendCommand("cp "+quotePath(source)+" "+quotePath(target), false, false);
    }

    @Override
    public void move(FilePath source, FilePath target) {
        sendCommand("rename "+quotePath(source)+" "+quotePath(target), false, false);
    }

    @Override
    public void mkdirs(FilePath path) {
        sendCommand("mkdir "+quotePath(path), false, true);
    }

    @Override
    public void touch(FilePath file) throws IOException {
        // Uploads an empty local temp file to the target path, then removes the temp file.
        var temp = Files.createTempFile(null, null);
        FilePath tempFile = FilePath.of(temp).toUnix();
        sendCommand("put -f "+quotePath(tempFile)+" "+quotePath(file),false, true);
        Files.delete(temp);
    }

    @Override
    public void symbolicLink(FilePath link, FilePath target) {
        sendCommand("ln -s "+quotePath(target)+" "+quotePath(link), false, true);
    }

    @Override
    public boolean directoryExists(FilePath path) {
        // The root needs no listing and always counts as existing.
        if (path.equals(path.getRoot())) {
            return true;
        }

        try {
            var parent = listFiles(this, path.getParent()).toList();
            return parent.stream()
                    .filter(fileEntry -> fileEntry.getPath().equals(path))
                    .findFirst()
                    .map(fileEntry -> fileEntry.getKind() == FileKind.DIRECTORY)
                    .orElse(false);
        } catch (ProcessOutputException ignored) {
            // If the parent can't be listed, assume that the directory exists
            return true;
        }
    }

    @Override
    public void directoryAccessible(FilePath path) {
        if (!path.isAbsolute()) {
            throw ErrorEventFactory.expected(new IllegalArgumentException("File path " + path + " is not absolute"));
        }
    }

    @Override
    public Optional<FileEntry> getFileInfo(FilePath file) {
        // The root gets a synthetic directory entry because it has no parent listing to look it up
        // in.
        if(file.equals(file.getRoot())) {
            return Optional.of(new FileEntry(this,file,Instant.EPOCH,"0",new io.miraria.app.ext.FileInfo.Unix("rwxr-xr-xw",0,"root",0,"root"), FileKind.DIRECTORY));
        }
        var all=listFiles(this, file.getParent()).toList();
        return all.stream().filter(fileEntry -> fileEntry.getPath().equals(file)).findFirst();
    }

    String quotePath(FilePath path) {
        // On Windows the path is round-tripped through Windows form into Unix form before quoting.
        if(osType==OsType.WINDOWS) {
            path=path.toWindows().toUnix();
        }
        // Single quotes are used unless the path contains one, then double quotes: /tmp/a b
        // becomes '/tmp/a b' and /tmp/it's becomes "/tmp/it's".
        return path.toString().contains("'")?('\"'+path.toString()+'\"'):('\''+path.toString()+'\'');
    }

    @Override
    public Stream<FileEntry> listFiles(FileSystem fs, FilePath dir) {
        // Parses long listing lines; splitting into at most nine fields keeps file names with
        // spaces whole in the last field, and lines with fewer fields are skipped.
        var c=sendCommand("ls -al "+quotePath(dir), false, true);
        var lines=c.lines().toList();
        var files=new ArrayList<FileEntry>();
        for (String l : lines) {
            if (l.isBlank()) {
                continue;
            }

            var split = l.split("\\s+",9);
            if (split.length != 9) {
                continue;
            }

            var mode = split[0];
            var owner = split[2];
            var group = split[3];

            var size = split[4];
            var month = split[5];
            var day = split[6];
            var yearOrTime = split[7];

            FilePath file;
            var filepath=split[8];
            if(filepath.startsWith("/")) {
                file=parsePath(filepath);
            } else {
                // Relative names are resolved against the listed directory.
                file = parsePath(dir.join(filepath).toString());
            }

            if(file.getFileName().equals(".")||file.getFileName().equals("..")) {
                continue;
            }

            Instant created=null;
            try {
                // A field holding a clock time, such as 14:22, is parsed with the current year
                // appended; otherwise the field is taken as the year. Parse failures leave the
                // time null.
                if (yearOrTime.contains(":")) {
                    var year = Year.now().getValue();
                    var dateString = month + " " + day + " " + yearOrTime + " " + year;
                    var date = dateTimeFormat.parse(dateString);
                    created = date.toInstant();
                } else {
                    var dateString = month + " " + day + " " + yearOrTime;
                    var date = dateFormat.parse(dateString);
                    created = date.toInstant();
                }
            } catch (ParseException ignored) {
            }

            // The leading type character is dropped and any '*' becomes '-'; Windows entries get
            // no mode, and a "-" owner or group becomes null.
            String fileMode = osType!=OsType.WINDOWS?mode.substring(1).replaceAll("\\*","-"):null;
            var info=new FileInfo.Unix(fileMode,null,owner.equals("-")?null:owner,null,group.equals("-")?null:group);
            // The first mode character picks the kind: 'd' directory, 's' or 'p' other, anything
            // else, links included, a file.
            var kind = switch (mode.charAt(0)) {
                default -> FileKind.FILE;
                case 's','p' ->  FileKind.OTHER;
                case 'd' -> FileKind.DIRECTORY;
            };
            // Directories get no size because the listed size is not their content size.
            var fsize= kind == FileKind.DIRECTORY ? null : size;
            files.add(new FileEntry(fs,file,created,fsize,info,kind));
        }
        return files.stream();
    }

    private FilePath parsePath(String v) {
        var fp=FilePath.of(v);
        // Non-root paths are converted to Windows form on Windows servers; the root stays as
        // parsed.
        return fp.isRoot()?fp:(osType==OsType.WINDOWS?fp.toWindows():fp);
    }

    @Override
    public List<FilePath> listRoots() {
        // On Windows the entries of "/" are taken as drive roots and converted to Windows form.
        if(osType==OsType.WINDOWS) {
            var commandOutput=listFiles(this,FilePath.of("/"));
            return commandOutput.map(fileEntry -> fileEntry.getPath().toWindows()).toList();
        }
        return List.of(FilePath.of("/"));
    }

    @Override
    public List<FilePath> listCommonDirectories() {
        // The current working directory serves as home; if it is the root, no common directories
        // are offered.
        var home=pwd().orElseThrow();
        if(home.isRoot()) {
            return List.of();
        }
        // Branches on the shell control's OS type rather than the osType field.
        if (shellControl.getOsType() == OsType.WINDOWS) {
            return List.of(
                    home,
                    home.join("Documents"),
                    home.join("Downloads"),
                    home.join("Desktop")
            );
        } else if (shellControl.getOsType() == OsType.MACOS) {
            return List.of(
                    home,
                    home.join("Downloads"),
                    home.join("Documents"),
                    home.join("Desktop"),
                    FilePath.of("/Applications"),
                    FilePath.of("/Library"),
                    FilePath.of("/System"),
                    FilePath.of("/etc"),
                    FilePath.of("/tmp")
            );
        } else {
            var list=new ArrayList<>(List.of(
                    home,
                    home.join("Downloads"),
                    home.join("Documents"),
                    FilePath.of("/etc"),
                    FilePath.of("/tmp"),
                    FilePath.of("/var")
            ));
            // For a home such as /home/user the parent /home is inserted after Documents, giving
            // home, Downloads, Documents, /home, /etc, /tmp, /var.
            var parent=home.getParent();
            if(parent!=null&&!parent.toString().equals("/")) {
                list.add(3,parent);
            }
            return list;
        }
    }

    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM dd hh:mm yyyy", Locale.US);
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.US);

    /**
     * Checks are ordered, so the first marker found wins; a root that cannot be listed is assumed
     * to be Linux and one with no marker is generic Unix.
     */
    private OsType.Any detectOsType() {
        // Guess the OS from characteristic entries in the root directory
        List<FileEntry> root;
        try {
            root = listFiles(this, FilePath.of("/")).toList();
        } catch (ProcessOutputException e) {
            return OsType.LINUX;
        }

        if (root.stream().anyMatch(fileEntry -> fileEntry.getPath().equals(FilePath.of("/C:")))) {
            return OsType.WINDOWS;
        }
        if (root.stream().anyMatch(fileEntry -> fileEntry.getPath().equals(FilePath.of("/Users")))) {
            return OsType.MACOS;
        }
        if (root.stream().anyMatch(fileEntry -> fileEntry.getPath().equals(FilePath.of("/platform")))) {
            return OsType.SOLARIS;
        }
        if (root.stream().anyMatch(fileEntry -> fileEntry.getPath().equals(FilePath.of("/smit.script")))) {
            return OsType.AIX;
        }
        if (root.stream().anyMatch(fileEntry -> fileEntry.getPath().equals(FilePath.of("/proc")))) {
            return OsType.LINUX;
        }
        return OsType.UNIX;
    }

    @Override
    public void close() {
        // A session that is no longer running needs no quit.
        if(!shellControl.isRunning(true)) {
            return;
        }

        try {
            if (!shellControl.getStdin().isClosed()) {
                // Sends quit and waits briefly so the client can exit on its own before the shell
                // is closed.
                shellControl.writeLine("quit");
                Thread.sleep(100);
            }
            shellControl.close();
        } catch (Exception e) {
            // Close failures are reported as expected and omitted rather than rethrown.
            ErrorEventFactory.fromThrowable(e)
                    .omit()
                    .expected()
                    .handle();
        }
    }
}
