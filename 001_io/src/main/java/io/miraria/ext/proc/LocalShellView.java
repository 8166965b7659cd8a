/*
 * Gives the local shell direct file access through java.nio, bypassing shell commands for reads,
 * writes and directory creation. Text and script writes go through the dialect's newline and
 * charset, and only the text read falls back to the shell-based base implementation.
 */
package io.miraria.ext.proc;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellView;
import io.miraria.app.util.FixedSizeInputStream;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.MalformedInputException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.stream.Collectors;

public final class LocalShellView extends ShellView {

    public LocalShellView(ShellControl shellControl) {
        super(shellControl);
    }

    @Override
    public byte[] readRawFile(FilePath file) throws IOException {
        return Files.readAllBytes(file.asLocalPath());
    }

    @Override
    public String readTextFile(FilePath file) throws Exception {
        try {
            // Files.readString decodes as UTF-8 and throws on malformed input; in that case the
            // base ShellView implementation reads the file instead.
            return Files.readString(file.asLocalPath());
        } catch (MalformedInputException e) {
            return super.readTextFile(file);
        }
    }

    @Override
    public void writeTextFile(FilePath file, String content) throws IOException {
        var newline = getDialect().getNewLine().getNewLineString();
        // Line endings are normalized to the dialect's newline and one trailing newline is
        // appended. For example, "a\r\nb" with "\n" becomes "a\nb\n", and empty content becomes
        // just the newline.
        var bytes = getDialect()
                .getTextCharset()
                .toBytes(content.lines().collect(Collectors.joining(newline)) + newline);
        Files.write(file.toLocalPath(), bytes);
    }

    @Override
    public void writeScriptFile(FilePath file, String content) throws IOException {
        var newline = getDialect().getNewLine().getNewLineString();
        var bytes = getDialect()
                .getScriptCharset()
                .toBytes(content.lines().collect(Collectors.joining(newline)) + newline);
        Files.write(file.toLocalPath(), bytes);
        // On non-Windows systems the permissions are replaced with owner read, write and execute
        // only, so the script can be run directly.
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
    public void writeStreamFile(FilePath file, InputStream in, long expectedSize) throws IOException {
        // The input is wrapped in a FixedSizeInputStream bounded by expectedSize before it is
        // copied into the file.
        var limitedInput = new FixedSizeInputStream(in, expectedSize);
        try (var out = Files.newOutputStream(file.toLocalPath())) {
            limitedInput.transferTo(out);
        }
    }

    @Override
    public void mkdir(FilePath path) throws IOException {
        // Creates any missing parents and does not fail when the directory already exists.
        Files.createDirectories(path.asLocalPath());
    }

    @Override
    public void writeRawFile(FilePath destination, byte[] data) throws IOException {
        Files.write(destination.asLocalPath(), data);
    }
}
