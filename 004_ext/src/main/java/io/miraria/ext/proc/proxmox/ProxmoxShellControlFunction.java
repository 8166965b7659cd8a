/*
 * Builds the shell into a container as a subshell of the host shell, opened through
 * ProxmoxShellOpenFunction for both dumb and terminal sessions. The container store is held in a
 * package-private field that the open function reads for the vmid and identity. Startup failures
 * can update the container state, and any license requirement from the hypervisor store is
 * attached before the shell is returned.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.BaseElevationHandler;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.LicenseRequiredException;

import java.util.Objects;

final class ProxmoxShellControlFunction implements ShellControlParentStoreFunction {

    final ProxmoxContainerStore store;

    ProxmoxShellControlFunction(ProxmoxContainerStore container) {this.store = Objects.requireNonNull(container);}

    @Override
    public final ShellControl control(ShellControl parentCc) {
        var sub = new ProxmoxShellOpenFunction(this);
        var sc = parentCc.subShell();
        sc.setDumbOpen(sub);
        sc.setTerminalOpen(sub);
        sc.elevated(ProxmoxCommands.proxmoxElevation())
                .withSourceStore(store)
                .withShellStateInit(store);

        // A password on the identity installs a password-based elevation handler; orElse keeps the
        // existing handler as the fallback.
        if (store.identity != null && store.identity.unwrap().getPassword() != null) {
            sc.setElevationHandler(
                    new BaseElevationHandler(store, store.identity.unwrap().getPassword()).orElse(sc.getElevationHandler()));
        }

        sc.onStartupFail(e -> {
            // License failures leave the container state untouched
            if (e instanceof LicenseRequiredException) {
                return;
            }

            // An exec failure marks the container's shell as missing
            var create = e.getMessage() == null || !e.getMessage().contains("Failed to exec");
            if (!create) {
                var builder = ((ContainerStoreState) store.getState()).toBuilder();
                builder.shellMissing(true);
                store.setState(builder.build().asNeeded());
            }
        });
        var license = ((ProxmoxHypervisorStore) store.getInstall().getStore()).checkLicenseRequirement();
        if (license.isPresent()) {
            sc.requireLicensedFeature(license.get());
        }

        return sc;
    }

    @Override
    public final ShellStore getParentStore() {return ((ProxmoxHypervisorStore) store.getInstall().getStore()).getHost().getStore();}
}
