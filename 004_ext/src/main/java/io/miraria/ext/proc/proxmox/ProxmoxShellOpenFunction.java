/*
 * Produces the pct exec command lines that open a login shell inside a container, reading the vmid
 * and identity from the parent's store on each call.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellOpenFunction;

import java.util.Objects;

import lombok.NonNull;

final class ProxmoxShellOpenFunction implements ShellOpenFunction {

    private ProxmoxShellControlFunction parent;

    ProxmoxShellOpenFunction(ProxmoxShellControlFunction proxmoxShellControlFunction) {
        this.parent = Objects.requireNonNull(proxmoxShellControlFunction);
    }

    @Override
    public final CommandBuilder prepareWithoutInitCommand() throws Exception {
        var base = CommandBuilder.of()
                .add("pct", "exec", "" + parent.store.getVmid(), "--", "su", "-l");
        // When a username is set, it is added quoted as the target of su -l; otherwise su uses its
        // default target user.
        if (parent.store.identity != null && parent.store.identity.unwrap().getUsername().hasUser()) {
            base.addQuoted(parent.store.identity.unwrap().getUsername().retrieveUsername());
        }
        return base;
    }

    @Override
    public final CommandBuilder prepareWithInitCommand(@NonNull String s) throws Exception {
        var base = CommandBuilder.of()
                .add("pct", "exec", "" + parent.store.getVmid(), "--", "su", "-l");
        if (parent.store.identity != null && parent.store.identity.unwrap().getUsername().hasUser()) {
            base.addQuoted(parent.store.identity.unwrap().getUsername().retrieveUsername());
        }
        // The init command follows -c as a literal argument; for vmid 105 and user dev this gives
        // pct exec 105 -- su -l dev -c followed by s.
        return base.add("-c").addLiteral(s);
    }
}
