/*
 * PowerShell dialect for the pwsh executable. It reports "pwsh" as its id and names, and is
 * compatible only with other PowerShellCoreDialect instances, not with the base PowerShellDialect.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.ToString;

@NoArgsConstructor
@EqualsAndHashCode(callSuper=true)
@ToString
public final class PowerShellCoreDialect extends PowerShellDialect {

    @Override
    public String getExecutableName() {
        return "pwsh";
    }

    @Override
    public boolean isCompatibleTo(ShellDialect other) {
        return other instanceof PowerShellCoreDialect;
    }

    @SneakyThrows
    @Override
    public String queryVersion(ShellControl parent) {
        // Prints e.g. "pwsh v7.4.1" from $PSVersionTable. A failing command's checked exception is
        // rethrown unchecked by @SneakyThrows.
        return parent.command(
                "$v = $PSVersionTable.PSVersion; \"pwsh v$($v.Major).$($v.Minor).$($v.Patch)\"")
                .readStdoutOrThrow();
    }

    @Override
    public String getId() {
        return "pwsh";
    }

    @Override
    public String getDisplayName() {
        return "pwsh";
    }

    protected boolean isPosix() {
        return false;
    }

    public String getDialectName() {
        return "pwsh";
    }
}
