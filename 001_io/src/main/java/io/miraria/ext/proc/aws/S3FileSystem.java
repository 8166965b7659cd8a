package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileInfo;
import io.miraria.app.ext.FileKind;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;
import io.miraria.core.JacksonMapper;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.Builder;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.Value;

@SuppressWarnings("IOStreamConstructor")
public final class S3FileSystem implements FileSystem {

    /**
     * Shell on which every aws command runs; it is also handed out for terminals and raw shell
     * access.
     */
    @Getter
    private final ShellControl shellControl;

    /**
     * When non-null, every key goes under this bucket; when null, the first segment of each path
     * is the bucket name.
     */
    @Getter
    private final String bucketName;

    /**
     * Set to "/" by open() and replaced by cd(); pwd() returns it.
     */
    @Getter
    private FilePath workingDirectory;

    /**
     * Directories made by mkdirs that need not exist in S3, which has no empty folders. These
     * markers make such directories show up in listings and existence checks until they are
     * deleted or moved. They are held only by this instance.
     */
    @Getter
    private final Set<FilePath> createdDirectories = new HashSet<>();

    /**
     * SimpleDateFormat is not thread-safe, so the listing parser synchronizes on this shared
     * instance. No time zone is set, so the JVM default applies.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public S3FileSystem(ShellControl shellControl, String bucketName) {
        this.shellControl = shellControl;
        this.bucketName = bucketName;
    }

    /**
     * Returns a control that has not run yet; each caller executes it or reads its output.
     */
    CommandControl command(CommandBuilder builder) {
        var awsView = new AwsCommandView(shellControl, null, null);
        return awsView.build(b -> b.add(builder));
    }

    @SuppressWarnings("SpellCheckingInspection")
    private String getBucket(FilePath filePath) {
        if (bucketName != null) {
            return bucketName;
        }
        if (!filePath.isRoot()) {
            return filePath.split().getFirst();
        }
        return "?";
    }

    private Head getHead(FilePath file) throws Exception {
        var json = readHeadJson(file);
        return Head.parse(json);
    }

    @SuppressWarnings("SpellCheckingInspection")
    public String readHeadJson(FilePath file) throws Exception {
        return command(CommandBuilder.of()
                        .add("s3api", "head-object")
                        .add("--bucket")
                        .addQuoted(getBucket(file))
                        .add("--key")
                        .addFile(bucketName != null ? file.relativize(FilePath.of("/")) : file.relativize(FilePath.of("/" + getBucket(file)))))
                .readStdoutOrThrow();
    }

    @Override
    public boolean writeInstantIfPossible(FileSystem writeSystem, FilePath source, FilePath target) throws Exception {
        // A direct s3 cp reads the source path on the machine running the CLI, so it is tried only
        // when the writing side's shell is local. An existing gzip-encoded target makes this
        // return false, because a plain cp would store uncompressed bytes without the encoding.
        if (writeSystem.getShell().map(cc -> cc.isLocal()).orElse(false)) {
            if (fileExists(target)) {
                var head = getHead(target);
                if (head.isGzipped()) {
                    return false;
                }
            }

            command(CommandBuilder.of()
                            .add("s3", "cp")
                            .addFile(source)
                            .addQuoted(getUri(target, false)))
                    .execute();
            return true;
        }
        return false;
    }

    @Override
    public boolean readInstantIfPossible(FilePath source, FileSystem readSystem, FilePath target) throws Exception {
        // Same local-shell test as the write case. A gzip-encoded source returns false, because cp
        // would save the compressed bytes, while openInput decompresses them.
        if (readSystem.getShell().map(cc -> cc.isLocal()).orElse(false)) {
            var head = getHead(source);
            if (head.isGzipped()) {
                return false;
            }

            command(CommandBuilder.of()
                            .add("s3", "cp")
                            .addQuoted(getUri(source, false))
                            .addFile(target))
                    .execute();
            return true;
        }
        return false;
    }

    @Override
    public String getSuffix() {
        return "S3";
    }

    @Override
    public boolean isRunning() {
        return shellControl.isRunning(true);
    }

    @Override
    public boolean supportsLinkCreation() {
        return false;
    }

    @Override
    public boolean supportsOwnerColumn() {
        return false;
    }

    @Override
    public boolean supportsModeColumn() {
        return false;
    }

    @Override
    public boolean supportsDirectorySizes() {
        return false;
    }

    @Override
    public boolean supportsChmod() {
        return false;
    }

    @Override
    public boolean supportsChown() {
        return false;
    }

    @Override
    public boolean supportsChgrp() {
        return false;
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
    public void chmod(FilePath filePath, String s, boolean b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void chown(FilePath filePath, String s, boolean b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void chgrp(FilePath filePath, String s, boolean b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void kill() {
        shellControl.kill();
    }

    @Override
    public void cd(FilePath filePath) {
        this.workingDirectory = filePath;
    }

    @Override
    public boolean requiresReinit() {
        // A stopped shell or any closed stream means the shell must be set up again.
        return !shellControl.isRunning(true) || shellControl.isAnyStreamClosed();
    }

    @Override
    public void reinitIfNeeded() throws Exception {
        // start() runs every time; if a stream is still closed afterwards, the shell is restarted.
        shellControl.start();

        if (shellControl.isAnyStreamClosed()) {
            shellControl.restart();
        }
    }

    @Override
    public String getFileSeparator() {
        return "/";
    }

    @Override
    public FilePath makeFileSystemCompatible(FilePath file) {
        return file;
    }

    @Override
    public Optional<FilePath> pwd() {
        // Optional.of rejects null, so open() or cd() must have set the working directory first.
        return Optional.of(workingDirectory);
    }

    @Override
    public FileSystem createTransferOptimizedFileSystem() {
        return this;
    }

    @Override
    public long getFileSize(FilePath file) throws Exception {
        // A gzip-encoded object reports the head ContentLength, which is the stored compressed
        // size. Otherwise the size column from the parent listing is used, falling back to 0 when
        // the entry or its size is absent.
        var head = getHead(file);
        if (head.isGzipped()) {
            return head.getContentLength();
        }

        return getFileInfo(file)
                .map(fileEntry -> fileEntry.getFileSizeLong().orElse(0L))
                .orElse(0L);
    }

    @Override
    public long getDirectorySize(FilePath directory) {
        return 0;
    }

    @Override
    public Optional<ShellControl> getShell() {
        // Returns empty, so another S3FileSystem given to the instant read or write methods never
        // takes the direct cp path. The shell stays reachable through getRawShellControl.
        return Optional.empty();
    }

    @Override
    public FileSystem open() throws Exception {
        // The shell is started, the working directory is set to the root, and one s3 ls is run on
        // it. execute() throws on failure, so a failing aws call makes open() fail before the
        // license check.
        shellControl.start();

        workingDirectory = FilePath.of( "/");
        var test = command(CommandBuilder.of().add("s3", "ls").addQuoted(getUri(workingDirectory, true)));
        test.execute();

        shellControl.checkLicenseOrThrow();
        return this;
    }

    @Override
    public InputStream openInput(FilePath file) throws Exception {
        // The head is read before the download so a gzip-encoded object can be wrapped in a
        // GZIPInputStream. cp to "-" streams the object to stdout, and the maximum exit timeout
        // keeps long downloads from being cut off while the stream is read.
        var head = getHead(file);

        var cc = command(CommandBuilder.of().add("s3", "cp")
                        .addQuoted(getUri(file, false))
                        .add("-"));
        cc.setExitTimeout(Duration.ofMillis(Long.MAX_VALUE));
        var out = cc.startExternalStdout();
        if (head.isGzipped()) {
            return new GZIPInputStream(out);
        }

        return out;
    }

    @Override
    public OutputStream openOutput(FilePath file, long totalBytes) throws Exception {
        // Bytes are buffered in a local temp file and uploaded only when the returned stream is
        // closed. An existing gzip-encoded target makes the stream compress and the upload set the
        // gzip content encoding; a new file is written plain.
        var tempFile = Files.createTempFile(null, null);

        String encoding = null;
        var out = (OutputStream) new FileOutputStream(tempFile.toFile());

        try {
            if (fileExists(file)) {
                var head = getHead(file);
                if (head.isGzipped()) {
                    out = new GZIPOutputStream(out);
                    encoding = "gzip";
                }
            }
        } catch (Exception e) {
            // If the existence or head check fails, the temp stream is closed and the file is
            // removed before rethrowing.
            out.close();
            Files.deleteIfExists(tempFile);
            throw e;
        }

        // Effectively final copy of the encoding for use in the anonymous class
        String contentEncoding = encoding;

        return new FilterOutputStream(out) {

            @Override
            @SneakyThrows
            public void close() {
                try {
                    // Closing first flushes the bytes and, for GZIP, writes its trailer to the
                    // temp file before the upload reads it.
                    super.close();

                    command(CommandBuilder.of()
                                    .add("s3", "cp")
                                    .addFile(tempFile)
                                    .addQuoted(getUri(file, false))
                                    .addIf(contentEncoding != null, "--content-encoding", contentEncoding)
                            )
                            .execute();
                } finally {
                    // The temp file is removed whether or not the upload succeeds. SneakyThrows
                    // lets the upload's checked exception pass out of close().
                    Files.deleteIfExists(tempFile);
                }
            }
        };
    }

    @Override
    public boolean fileExists(FilePath file) throws Exception {
        // The root is never a file. Otherwise the parent is listed, and the path counts only when
        // its entry there is a FILE, so a folder prefix gives false.
        if (file.equals(file.getRoot())) {
            return false;
        }

        return listFiles(this, file.getParent()).toList().stream()
                .filter(fileEntry -> fileEntry.getPath().equals(file))
                .findFirst()
                .map(fileEntry -> fileEntry.getKind() == FileKind.FILE)
                .orElse(false);
    }

    @Override
    public void delete(FilePath file) throws Exception {
        // The directory check runs before markers are dropped, because directoryExists reads
        // createdDirectories. Markers at or under the path are removed, and a directory is deleted
        // with --recursive so every key under its prefix goes.
        var isDir = directoryExists(file);

        createdDirectories.removeIf(p -> p.startsWith(file));


        command(CommandBuilder.of()
                        .add("s3", "rm")
                        .addQuoted(getUri(file, false))
                        .addIf(isDir, "--recursive")
                )
                .execute();
    }

    @Override
    public void copy(FilePath source, FilePath target) throws Exception {
        // A marker-only directory counts as a directory here, but no marker is added for the
        // target.
        var isDir = directoryExists(source);
        command(CommandBuilder.of()
                        .add("s3", "cp")
                        .addQuoted(getUri(source, false))
                        .addQuoted(getUri(target, false))
                        .addIf(isDir, "--recursive"))
                .execute();
    }

    @Override
    public void move(FilePath source, FilePath target) throws Exception {
        // Markers are ignored here, so isDir reflects only what S3 lists. A source that is not a
        // listed folder but has a marker is moved in memory only: its marker and those under it
        // are re-keyed to the target and no command runs.
        var isDir = checkDirectoryExists(source, false);
        if (!isDir && createdDirectories.remove(source)) {
            createdDirectories.add(target);
            for (var dir : createdDirectories.stream().filter(n -> n.startsWith(source)).toList()) {
                var remapped = target.join(dir.relativize(source).toString());
                createdDirectories.remove(dir);
                createdDirectories.add(remapped);
            }
            return;
        }

        // Otherwise the objects are moved with s3 mv, recursively for folders, and an s3 rm on the
        // source URI follows.
        command(CommandBuilder.of()
                        .add("s3", "mv")
                        .addQuoted(getUri(source, false))
                        .addQuoted(getUri(target, false))
                        .addIf(isDir, "--recursive"))
                .execute();

        createdDirectories.remove(source);
        command(CommandBuilder.of()
                        .add("s3", "rm")
                        .addQuoted(getUri(source, false)))
                .execute();
    }

    @Override
    public void mkdirs(FilePath directory) {
        // Only a marker is recorded and nothing is written to S3, so the directory is visible only
        // to this instance.
        createdDirectories.add(directory);
    }

    @Override
    public void touch(FilePath file) throws Exception {
        // Uploads an empty temp file, which creates the object or overwrites an existing one with
        // zero bytes.
        var tempFile = Files.createTempFile(null, null);
        try {
            command(CommandBuilder.of()
                            .add("s3", "cp")
                            .addFile(tempFile)
                            .addQuoted(getUri(file, false)))
                    .execute();
        } finally {
            Files.deleteIfExists(tempFile);
        }
    }

    @Override
    public void symbolicLink(FilePath link, FilePath target) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean directoryExists(FilePath directory) throws Exception {
        return checkDirectoryExists(directory, true);
    }

    @SuppressWarnings("SameParameterValue")
    public boolean checkDirectoryExists(FilePath directory, boolean checkMarkers) throws Exception {
        // The root always exists. With checkMarkers, a recorded marker counts without running any
        // command.
        if (directory.equals(directory.getRoot())) {
            return true;
        }

        if (checkMarkers && createdDirectories.contains(directory)) {
            return true;
        }

        // Otherwise the parent is listed. A ProcessOutputException from that listing is treated as
        // the directory existing.
        try {
            return listFilesInternal(this, directory.getParent(), checkMarkers).toList().stream()
                    .filter(fileEntry -> fileEntry.getPath().equals(directory))
                    .findFirst()
                    .map(fileEntry -> fileEntry.getKind() == FileKind.DIRECTORY)
                    .orElse(false);
        } catch (ProcessOutputException ignored) {
            return true;
        }
    }

    @Override
    public void directoryAccessible(FilePath directory) {
    }

    @Override
    public Optional<FileEntry> getFileInfo(FilePath file) throws Exception {
        // The root has no parent to list, so a fixed directory entry with an epoch timestamp is
        // built for it.
        if (file.equals(file.getRoot())) {
            return Optional.of(new FileEntry(this,
                    file,
                    Instant.EPOCH,
                    "0",
                    new FileInfo.Unix("rwxr-xr-xw", 0, "root", 0, "root"),
                    FileKind.DIRECTORY));
        }

        return listFiles(this, file.getParent()).toList().stream()
                .filter(fileEntry -> fileEntry.getPath().equals(file))
                .findFirst();
    }

    /**
     * Builds the bucket/key text without the scheme. Null, empty and bare "/" paths yield only the
     * fixed bucket, or "" without one. Otherwise the leading slash is dropped and the fixed bucket
     * plus "/" is prefixed; for example, bucket b and /x/y give text starting with b/x/y.
     */
    private String getKey(FilePath file, boolean directory) {
        if (file == null || file.toString().isEmpty()) {
            return bucketName != null ? bucketName : "";
        }

        var rawBucket = file.isAbsolute() ? file.toString().substring(1) : file.toString();
        if (rawBucket.isEmpty()) {
            return bucketName != null ? bucketName : "";
        }

        return (bucketName != null ? bucketName + "/" : "") + (directory
                ? FilePath.of(rawBucket).toDirectory()
                : FilePath.of(rawBucket).removeTrailingSlash());
    }

    String getUri(FilePath file, boolean directory) {
        var key = getKey(file, directory);
        return "s3://" + key;
    }

    @Override
    public Stream<FileEntry> listFiles(FileSystem fileSystem, FilePath directory) throws Exception {
        return listFilesInternal(fileSystem, directory, true);
    }

    /**
     * Lists one level with s3 ls on the directory URI. For a marker directory, a failing ls yields
     * an empty listing rather than an exception, since it may have no objects yet.
     */
    private Stream<FileEntry> listFilesInternal(FileSystem fileSystem, FilePath directory, boolean checkMarkers) throws Exception {
        List<FileEntry> result = new ArrayList<>();
        var list = createdDirectories.contains(directory) ? command(CommandBuilder.of()
                .add("s3", "ls")
                .addQuoted(getUri(directory, true)))
                .readStdoutIfPossible().orElse("") : command(CommandBuilder.of()
                .add("s3", "ls")
                .addQuoted(getUri(directory, true)))
                .readStdoutOrThrow();

        for (var s : list.lines().toList()) {
            if (s.isBlank()) {
                continue;
            }

            // PRE lines are common prefixes, meaning subfolders. Their name ends in a slash, which
            // is removed from the path.
            if (s.strip().startsWith("PRE")) {
                var split = s.strip().split("\\s+", 2);
                if (split.length == 2) {
                    var name = split[1];
                    result.add(new FileEntry(fileSystem, directory.join(name).removeTrailingSlash(), null,
                            null, null, FileKind.DIRECTORY
                    ));
                }
                continue;
            }

            // Other lines are split into at most four fields: date, time, size and name. The limit
            // keeps spaces inside names. Three fields mean there is no size column, and such an
            // entry is taken as a directory.
            var split = s.strip().split("\\s+", 4);
            if (split.length != 3 && split.length != 4) {
                continue;
            }

            var date = split[0];
            var time = split[1];
            var size = split.length == 3 ? null : split[2];
            var name = split.length == 3 ? split[2] : split[3];

            // Skip size-less entries whose name consists only of digits
            if (split.length == 3 && Pattern.matches("\\d+", name)) {
                continue;
            }

            Instant timestamp;
            // Only the formatter's parse call is locked, because this instance is shared by every
            // listing.
            synchronized (timestampFormat) {
                timestamp = timestampFormat.parse(date + " " + time).toInstant();
            }

            // The size is kept as the text shown by ls, and the timestamp is read in the default
            // time zone.
            result.add(new FileEntry(
                    fileSystem,
                    directory.join(name),
                    timestamp,
                    size,
                    null,
                    split.length == 3 ? FileKind.DIRECTORY : FileKind.FILE));
        }

        // Markers whose parent is this directory and that S3 did not already list are added as
        // directories. checkDirectoryExists passes false here to see only real S3 content.
        if (checkMarkers) {
            for (FilePath createdDirectory : createdDirectories) {
                if (result.stream().noneMatch(fileEntry -> fileEntry.getPath().equals(createdDirectory))) {
                    if (createdDirectory.getParent().equals(directory)) {
                        result.add(new FileEntry(fileSystem, createdDirectory, null, null, null, FileKind.DIRECTORY));
                    }
                }
            }
        }

        return result.stream();
    }

    @Override
    public List<FilePath> listRoots() {
        return List.of(FilePath.of( "/"));
    }

    @Override
    public List<FilePath> listCommonDirectories() {
        return List.of();
    }

    @Override
    public void close() {
        // Nothing is done if the shell has already stopped. Otherwise "quit" is sent when stdin is
        // open, followed by a 100 ms pause before close. Failures are reported as expected and
        // kept from the user.
        if (!shellControl.isRunning(true)) {
            return;
        }

        try {
            if (!shellControl.getStdin().isClosed()) {
                shellControl.writeLine("quit");
                Thread.sleep(100);
            }
            shellControl.close();
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).omit().expected().handle();
        }
    }

    /**
     * Holds only the two head-object fields this file system uses.
     */
    @Builder
    @Value
    public static class Head {

        long contentLength;
        String contentEncoding;

        @SuppressWarnings("SpellCheckingInspection")
        public static Head parse(String head) throws JsonProcessingException {
            var json = JacksonMapper.getDefault().readTree(head);
            return Head.builder()
                    .contentLength(Optional.ofNullable(json.get("ContentLength"))
                            .map(JsonNode::asLong)
                            .orElse(0L))
                    .contentEncoding(Optional.ofNullable(json.get("ContentEncoding"))
                            .map(JsonNode::asText)
                            .orElse(null))
                    .build();
        }

        /**
         * Only the exact value "gzip" counts; any other casing or value is read as plain.
         */
        public boolean isGzipped() {
            return "gzip".equals(contentEncoding);
        }
    }
}
