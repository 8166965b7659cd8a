/*
 * Builds the commands that open a login shell inside the container: pct exec with the vmid, then
 * su -l, plus the identity's username added quoted when one is set. The init-command form appends
 * -c and the command as one literal argument.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellOpenFunction;

import lombok.NonNull;

final class ProxmoxShellOpenFunction implements ShellOpenFunction {

    private ProxmoxShellFunction parentFunction;

    ProxmoxShellOpenFunction(ProxmoxShellFunction parentFunction) {
        this.parentFunction = parentFunction;
    }

    @Override
    public CommandBuilder prepareWithoutInitCommand() throws Exception {
        // Example: vmid 101 with no identity gives pct exec 101 -- su -l. With a username, that
        // name is appended quoted.
        var builder = CommandBuilder.of().add("pct", "exec", parentFunction.store.getVmid() + "", "--", "su", "-l");
        if (parentFunction.store.getIdentity() != null
                && parentFunction.store.getIdentity().unwrap().getUsername().hasUser()) {
            builder.addQuoted(parentFunction.store
                    .getIdentity()
                    .unwrap()
                    .getUsername()
                    .retrieveUsername());
        }
        return builder;
    }

    @Override
    public CommandBuilder prepareWithInitCommand(@NonNull String command) throws Exception {
        // Same prefix and username rule as prepareWithoutInitCommand.
        var file = CommandBuilder.of().add("pct", "exec", parentFunction.store.getVmid() + "", "--", "su", "-l");
        if (parentFunction.store.getIdentity() != null
                && parentFunction.store.getIdentity().unwrap().getUsername().hasUser()) {
            file.addQuoted(parentFunction.store
                    .getIdentity()
                    .unwrap()
                    .getUsername()
                    .retrieveUsername());
        }
        // The init command follows -c, so su runs it in the target user's login shell instead of
        // opening an interactive one.
        file.add("-c").addLiteral(command);
        return file;
    }
}
