/*
 * Output stream wrapper that, once the wrapped stream is closed, copies the file at path into a
 * remote PowerShell session at filePath. The close method leaves the interactive session with
 * Exit-PSSession, runs Copy-Item against the shell's $session variable, and then enters that
 * session again.
 */
package io.miraria.ext.proc.pss;

import io.miraria.core.FilePath;

import lombok.SneakyThrows;

import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

final class AClosure extends FilterOutputStream {

    AClosure(PowerShellSession session, OutputStream stream, Path text, FilePath path) {
        super(stream);
        this.path = text;
        this.filePath = path;
        this.session = session;
    }

    private Path path;
    private FilePath filePath;
    private PowerShellSession session;

    @Override
    @SneakyThrows
    public void close() {
        // The wrapped stream is closed first so its content is complete before the copy runs.
        super.close();

        session.shellControl
                .executeSimpleCommand("Exit-PSSession");
        // Single quotes are doubled to stay inside the PowerShell literal strings
        session.shellControl
                .executeSimpleCommand(String.format("Copy-Item -Path '%s' -Destination '%s' -ToSession $session",
                        path.toString().replace("'", "''"), filePath.toString().replace("'", "''")));
        session.shellControl
                .executeSimpleCommand("Enter-PSSession -Session $session");
    }
}
