/*
 * Offers file access inside a remote PowerShell session by moving files through local temporary
 * files. Each transfer leaves the session, runs Copy-Item with -ToSession or -FromSession against
 * the session variable in the local shell, then enters the session again, so later commands run
 * remotely once more. Reads copy the remote file into a temp file that is deleted when the stream
 * closes. Writes collect data in a temp file, and PowerShellFileSystemOutputStream uploads it on
 * close.
 */
package io.miraria.ext.proc.pss;

import io.miraria.app.ext.ConnectionFileSystem;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public final class PowerShellFileSystem extends ConnectionFileSystem {

    public PowerShellFileSystem(ShellControl shellControl) {
        super(shellControl);
    }

    @Override
    public boolean writeInstantIfPossible(FileSystem srcFs, FilePath src, FilePath dst) throws Exception {
        // A direct copy works only when the source side is a local shell; a file system with no
        // shell counts as not local.
        boolean current = srcFs.getShell().map(shellControl -> shellControl.isLocal()).orElse(false);
        if (current) {
            shellControl.executeSimpleCommand("Exit-PSSession");
            // Single quotes are doubled to escape them inside PowerShell single-quoted strings, so
            // a path such as O'Brien becomes 'O''Brien'.
            shellControl.executeSimpleCommand(String.format("Copy-Item -Path '%s' -Destination '%s' -ToSession $session",
                    String.valueOf(src).replace("'", "''"), String.valueOf(dst).replace("'", "''")));
            // Entering the session again is needed so later commands run on the remote side and
            // not locally.
            shellControl.executeSimpleCommand("Enter-PSSession -Session $session");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean readInstantIfPossible(FilePath src, FileSystem targetFs, FilePath dst) throws Exception {
        // This is the mirror of the write path: the target must be a local shell, and Copy-Item
        // pulls the file with -FromSession.
        boolean current = targetFs.getShell().map(shellControl -> shellControl.isLocal()).orElse(false);
        if (current) {
            shellControl.executeSimpleCommand("Exit-PSSession");
            shellControl.executeSimpleCommand(String.format("Copy-Item -Path '%s' -Destination '%s' -FromSession $session",
                    String.valueOf(src).replace("'", "''"), String.valueOf(dst).replace("'", "''")));
            shellControl.executeSimpleCommand("Enter-PSSession -Session $session");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public InputStream openInput(FilePath file) throws Exception {
        var tempFile = Files.createTempFile(null, null);
        shellControl.executeSimpleCommand("Exit-PSSession");
        shellControl.executeSimpleCommand(String.format("Copy-Item -Path '%s' -Destination '%s' -FromSession $session",
                String.valueOf(file).replace("'", "''"), tempFile));
        shellControl.executeSimpleCommand("Enter-PSSession -Session $session");
        // DELETE_ON_CLOSE removes the temp file once the caller closes the stream, so the caller
        // must close it.
        return new BufferedInputStream(Files.newInputStream(tempFile, StandardOpenOption.DELETE_ON_CLOSE));
    }

    @Override
    public OutputStream openOutput(FilePath toWriteTo, long totalBytes) throws IOException {
        var tempFile = Files.createTempFile(null, null);
        return new PowerShellFileSystemOutputStream(this, new BufferedOutputStream(new FileOutputStream(tempFile.toFile())), tempFile, toWriteTo);
    }
}
