/*
 * Wraps a shell view's program lookups and turns a missing program or a failed check into an
 * UnsupportedOperationException. The message names the program and, when a connection entry is
 * given, the name of that system.
 */
package io.miraria.app.process;

import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FailableSupplier;
import io.miraria.core.FilePath;

import java.util.Optional;

/**
 * Checks that the programs a connection needs are present, with messages that name the program and
 * the system it is missing on.
 */
public final class CommandSupport {

    private CommandSupport() {}

    public static Optional<FilePath> findProgram(ShellControl shellControl, String executable) throws Exception {
        return shellControl.view().findProgram(executable);
    }

    public static boolean isInPath(ShellControl shellControl, String executable) throws Exception {
        return shellControl.view().isInPath(executable);
    }

    public static void isInPathOrThrow(ShellControl shellControl, String executable) throws Exception {
        // The executable doubles as the display name and no system is named, so the message reads
        // for example "git executable git not found in PATH".
        isInPathOrThrow(shellControl, executable, executable, null);
    }

    public static void isInPathOrThrow(
            ShellControl shellControl, String executable, String displayName, DataStoreEntry connection)
            throws Exception {
        if (!shellControl.view().isInPath(executable)) {
            throw new UnsupportedOperationException(
                    displayName + " executable " + executable + " not found in PATH"
                            + (connection != null ? " on system " + connection.getName() : ""));
        }
    }

    public static void isInLocalPathOrThrow(String displayName, String executable) throws Exception {
        // Checks against the application's shared local shell, which getShell starts or restarts
        // first if it is not running.
        isInPathOrThrow(LocalShell.getShell(), executable, displayName, null);
    }

    public static void isSupported(FailableSupplier<Boolean> check, String displayName, DataStoreEntry connection)
            throws Exception {
        // A null result from the check counts as unsupported, since only Boolean.TRUE passes;
        // exceptions from the check propagate unchanged.
        if (!Boolean.TRUE.equals(check.get())) {
            throw new UnsupportedOperationException(displayName + " is not installed or not available"
                    + (connection != null ? " on system " + connection.getName() : ""));
        }
    }
}
