/*
 * Maps a shell dialect to its icon name, with a generic icon for null.
 */
package io.miraria.app.ext;

import io.miraria.app.process.ShellDialect;

public final class ShellDialectIcons {

    private ShellDialectIcons() {}

    public static String getImageName(ShellDialect dialect) {
        if (dialect == null) {
            return "proc:shellEnvironment_icon.svg";
        }

        // An id x gives "proc:x_icon.svg".
        return "proc:" + dialect.getId() + "_icon.svg";
    }
}
