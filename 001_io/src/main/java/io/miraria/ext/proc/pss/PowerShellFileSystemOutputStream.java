/*
 * Collects written bytes in a local temp file and, when closed, uploads that file into the owning
 * PowerShell session and then deletes it. Data reaches the remote side only after close, so a
 * stream that is never closed transfers nothing.
 */
package io.miraria.ext.proc.pss;

import io.miraria.core.FilePath;

import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;

final class PowerShellFileSystemOutputStream extends FilterOutputStream {
    private Path tempFile;
    private FilePath targetPath;
    private PowerShellFileSystem outer;

    PowerShellFileSystemOutputStream(PowerShellFileSystem outer, OutputStream out, Path tempFile, FilePath targetPath) {
        super(out);
        this.tempFile = tempFile;
        this.targetPath = targetPath;
        this.outer = outer;
    }

    @Override
    @SneakyThrows
    public void close() {
        // Closing the buffered file stream first flushes all bytes to disk before Copy-Item reads
        // the temp file.
        super.close();
        // The data was buffered in a local temp file and is now copied into the session
        outer.shellControl.executeSimpleCommand("Exit-PSSession");
        outer.shellControl.executeSimpleCommand(String.format("Copy-Item -Path '%s' -Destination '%s' -ToSession $session",
                tempFile, String.valueOf(targetPath).replace("'", "''")));
        outer.shellControl.executeSimpleCommand("Enter-PSSession -Session $session");
        // The temp file is deleted only after the copy commands return without throwing.
        Files.deleteIfExists(tempFile);
    }
}
