/*
 * Supplies the command used to open the distribution's shell, taken from the owning function's
 * store, with an init command appended when one is given.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellOpenFunction;

import lombok.NonNull;

final class WslDistributionOpenFunction implements ShellOpenFunction {

    private WslDistributionShellFunction owner;

    WslDistributionOpenFunction(WslDistributionShellFunction owner) {
        this.owner = owner;
    }

    @Override
    public CommandBuilder prepareWithoutInitCommand() throws Exception {
        return owner.store.createCommand();
    }

    @Override
    public CommandBuilder prepareWithInitCommand(@NonNull String command) throws Exception {
        return owner.store.createCommand().add(command);
    }
}
