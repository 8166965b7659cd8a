/*
 * Turns the store's wsl launch line into the open commands of a sub-shell, serving plain and
 * terminal opening alike.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellOpenFunction;

import java.util.Objects;

import lombok.NonNull;

final class WslOpenFunction implements ShellOpenFunction {

    private WslShellFunction outer;

    WslOpenFunction(WslShellFunction outer) {
        this.outer = Objects.requireNonNull(outer);
    }

    @Override
    public CommandBuilder prepareWithoutInitCommand() throws Exception {
        return outer.store.createCommand();
    }

    @Override
    public CommandBuilder prepareWithInitCommand(@NonNull String command) throws Exception {
        // The init command follows the distribution options, so wsl runs it inside that
        // distribution.
        var b = outer.store.createCommand();
        b.add(command);
        return b;
    }
}
