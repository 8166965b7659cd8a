/*
 * Reads and writes files for a local shell directly through java.nio on the local filesystem
 * instead of sending commands through the shell. The shell's dialect still sets the newline and
 * charset used for written text and scripts, and unreadable text falls back to the inherited
 * shell-based read.
 */
package io.miraria.ext.proc;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellView;
import io.miraria.core.FilePath;
import io.miraria.app.util.FixedSizeInputStream;
import io.miraria.core.OsType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.MalformedInputException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.stream.Collectors;

public final class LocalShellView extends ShellView {

    public LocalShellView(ShellControl shellControl) {
        super(shellControl);
    }

    @Override
    public byte[] readRawFile(FilePath input) throws IOException {
        return Files.readAllBytes(input.asLocalPath());
    }

    @Override
    public String readTextFile(FilePath input) throws Exception {
        // Files.readString decodes as UTF-8 and throws MalformedInputException on invalid bytes,
        // in which case the inherited read is used instead.
        try {
            return Files.readString(input.asLocalPath());
        } catch (MalformedInputException ignored) {
            return super.readTextFile(input);
        }
    }

    @Override
    public void writeTextFile(FilePath file, String content) throws IOException {
        // Lines are rejoined with the dialect's newline and always end with one, so "a\r\nb" under
        // a "\n" dialect is written as "a\nb\n".
        var nl = getDialect().getNewLine().getNewLineString();
        Files.write(
                file.toLocalPath(),
                getDialect()
                        .getTextCharset()
                        .toBytes(content.lines().collect(Collectors.joining(nl)) + nl));
    }

    @Override
    public void writeScriptFile(FilePath file, String content) throws IOException {
        var nl = getDialect().getNewLine().getNewLineString();
        Files.write(
                file.toLocalPath(),
                getDialect()
                        .getScriptCharset()
                        .toBytes(content.lines().collect(Collectors.joining(nl)) + nl));
        // The permission set replaces any existing one, leaving the script readable, writable and
        // executable by its owner only.
        if (shellControl.getOsType() != OsType.WINDOWS) {
            Files.setPosixFilePermissions(
                    file.toLocalPath(),
                    Set.of(
                            PosixFilePermission.OWNER_READ,
                            PosixFilePermission.OWNER_EXECUTE,
                            PosixFilePermission.OWNER_WRITE));
        }
    }

    @Override
    public void moveFile(FilePath source, FilePath target) throws IOException {
        // With no copy options, the move fails if the target already exists.
        Files.move(source.asLocalPath(), target.asLocalPath());
    }

    @Override
    public void writeStreamFile(FilePath file, InputStream in, long predictedSize) throws IOException {
        var sizeControlledIn = new FixedSizeInputStream(in, predictedSize);
        // Only the output file is closed here, so closing the given input stream stays with the
        // caller.
        try (var br = Files.newOutputStream(file.toLocalPath())) {
            sizeControlledIn.transferTo(br);
        }
    }

    @Override
    public void mkdir(FilePath directory) throws IOException {
        // Missing parent directories are created, and an existing directory is not an error.
        Files.createDirectories(directory.asLocalPath());
    }

    @Override
    public void writeRawFile(FilePath file, byte[] data) throws IOException {
        Files.write(file.asLocalPath(), data);
    }

    @Override
    public boolean fileExists(FilePath file) {
        try {
            // Directories count as not existing here, and a path that cannot be made local gives
            // false rather than an exception.
            return Files.isRegularFile(file.asLocalPath());
        } catch (InvalidPathException ignored) {
            return false;
        }
    }

    @Override
    public boolean directoryExists(FilePath file) {
        try {
            return Files.isDirectory(file.asLocalPath());
        } catch (InvalidPathException ignored) {
            return false;
        }
    }
}
