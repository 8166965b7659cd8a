/*
 * Supplies the commands that open a distribution shell, built from the owning EClosure's store;
 * with an init command, that command is appended to the same builder.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellOpenFunction;

import lombok.NonNull;

final class WslOpenFunction implements ShellOpenFunction {

    private EClosure owner;

    WslOpenFunction(EClosure owner) {
        this.owner = owner;
    }

    @Override
    public CommandBuilder prepareWithoutInitCommand() throws Exception {
        return owner.store.createCommand();
    }

    @Override
    public CommandBuilder prepareWithInitCommand(@NonNull String command) throws Exception {
        var cb = owner.store.createCommand();
        cb.add(command);
        return cb;
    }
}
