/*
 * Sends the setup lines for a PowerShell session run without terminal features. Errors do not stop
 * execution, TERM is set to dumb, and the C locale is used.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDumbMode;
import io.miraria.core.OsType;

import java.io.IOException;

final class PowerShellDumbMode implements ShellDumbMode {

    @Override
    public void prepareDumbInit(ShellControl pc) throws IOException {
        pc.writeLine("$ErrorActionPreference = 'Continue'");
        if (pc.getOsType() == OsType.WINDOWS) {
            // Applies only to the current process scope, so scripts can run without changing the
            // machine's policy.
            pc.writeLine("Set-ExecutionPolicy -Force -ExecutionPolicy Bypass -Scope Process");
        }
        pc.writeLine("$env:TERM=\"dumb\"");
        pc.writeLine("$env:LC_ALL=\"C\"");
        pc.writeLine("$env:LANGUAGE=\"C\"");
    }
}
