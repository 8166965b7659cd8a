/*
 * Helpers for a shell's temporary directories. checkTempDirectory throws IOException when the
 * system temp directory is unknown or missing. The per-user directory is the system temp directory
 * joined with a name built from the user, and the dialect prepares it on every call.
 * getSubDirectory also prepares the nested path.
 */
package io.miraria.app.process;

import io.miraria.core.FilePath;

import java.io.IOException;

/**
 * The temporary directories of a shell: the system one and the application's directories for the
 * current user below it.
 */
public final class ShellTemp {

    private ShellTemp() {}

    public static void checkTempDirectory(ShellControl shellControl) throws Exception {
        var temp = shellControl.getSystemTemporaryDirectory();
        if (temp == null) {
            throw new IOException("No temporary directory is known for this system");
        }

        if (!shellControl.view().directoryExists(temp)) {
            throw new IOException("The temporary directory " + temp + " does not exist");
        }
    }

    public static FilePath getUserSpecificTempDataDirectory(ShellControl shellControl, String... parts)
            throws Exception {
        // Every character other than a letter, digit, underscore, dot or dash becomes an
        // underscore, so a user "corp\dev" gives the name "miraria-corp_dev".
        var user = shellControl.view().user().replaceAll("[^\\w.-]", "_");
        var base = shellControl.getSystemTemporaryDirectory().join("miraria-" + user);
        shellControl.getShellDialect().prepareUserTempDirectory(shellControl, base.toString()).execute();
        // With no parts the base directory itself is returned.
        return parts.length > 0 ? base.join(parts) : base;
    }

    public static FilePath getSubDirectory(ShellControl shellControl, String... parts) throws Exception {
        var dir = getUserSpecificTempDataDirectory(shellControl, parts);
        // The base was already prepared in the call above; this call prepares the nested
        // directory.
        shellControl.getShellDialect().prepareUserTempDirectory(shellControl, dir.toString()).execute();
        return dir;
    }
}
