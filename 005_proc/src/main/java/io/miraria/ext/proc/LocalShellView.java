/*
 * Reads and writes files on the local disk for a shell, converting each FilePath to a local path
 * and calling java.nio Files directly. Text and script writes first normalize line endings and
 * encode with the charset taken from the shell dialect. Script files on non-Windows systems also
 * get owner-only permissions.
 */
package io.miraria.ext.proc;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellView;
import io.miraria.app.util.FixedSizeInputStream;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.MalformedInputException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implements a shell view by accessing the filesystem directly
 *
 */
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
            // Files.readString decodes as UTF-8 and throws MalformedInputException on invalid
            // bytes, so those files go to the superclass reader instead.
            return Files.readString(file.asLocalPath());
        } catch (MalformedInputException ex) {
            return super.readTextFile(file);
        }
    }

    @Override
    public void writeTextFile(FilePath file, String text) throws IOException {
        var n = getDialect().getNewLine().getNewLineString();
        // lines() strips every line ending, so "a\r\nb" with a "\n" dialect becomes "a\nb\n";
        // empty text yields just one newline.
        var encoded = getDialect().getTextCharset().toBytes(text.lines().collect(Collectors.joining(n)) + n);
        Files.write(file.toLocalPath(), encoded);
    }

    @Override
    public void writeScriptFile(FilePath file, String text) throws IOException {
        var n = getDialect().getNewLine().getNewLineString();
        var encoded = getDialect()
                .getScriptCharset()
                .toBytes(text.lines().collect(Collectors.joining(n)) + n);
        Files.write(file.toLocalPath(), encoded);
        // Replaces all permissions with owner read, write and execute only, so group and others
        // lose any access.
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
    public void writeStreamFile(FilePath file, InputStream chunks, long contentLength) throws IOException {
        var inputStream = new FixedSizeInputStream(chunks, contentLength);
        // newOutputStream creates or truncates the file, and the stream is closed even if the copy
        // fails.
        try (OutputStream o = Files.newOutputStream(file.toLocalPath())) {
            inputStream.transferTo(o);
        }
    }

    @Override
    public void mkdir(FilePath dir) throws IOException {
        // Also creates missing parents and succeeds if the directory already exists.
        Files.createDirectories(dir.asLocalPath());
    }
}
