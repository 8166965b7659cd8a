package io.miraria.ext.proc.dialect;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDumbMode;
import io.miraria.core.OsType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
final class BrewDumbMode implements ShellDumbMode {

    private ShellDumbMode delegate;

    @Override
    public void prepareDumbInit(ShellControl sc) throws Exception {
        // The wrapped mode is initialized first, so the brew environment is evaluated in the new
        // shell.
        delegate.prepareDumbInit(sc);
        // Load the Homebrew environment for local macOS shells
        if (sc.isLocal() && sc.getOsType() == OsType.MACOS) {
            sc.writeLine("eval $(/opt/homebrew/bin/brew shellenv)");
        }
    }
}
