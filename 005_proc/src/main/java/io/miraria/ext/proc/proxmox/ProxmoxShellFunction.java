/*
 * Builds the shell control used to enter a container. It is a sub-shell of the installation host's
 * shell, opened with pct exec through ProxmoxShellOpenFunction and elevated. When the identity
 * carries a password, a password-based elevation handler is tried first. A startup failure that
 * reports "Failed to exec" marks the store's state as shell-missing, while license failures are
 * ignored. If the installation reports a license requirement, that requirement is attached to the
 * sub-shell.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.BaseElevationHandler;
import io.miraria.app.util.LicenseRequiredException;

final class ProxmoxShellFunction implements ShellControlParentStoreFunction {

    /**
     * Package-visible so ProxmoxShellOpenFunction can read the vmid and identity.
     */
    final ProxmoxContainerStore store;

    ProxmoxShellFunction(ProxmoxContainerStore store) {
        this.store = store;
    }

    @Override
    public ShellStore getParentStore() {
        return ((ShellStore) (((ProxmoxInstallStore) store.getInstall().getStore())
                .getHost()
                .getStore()));
    }

    @Override
    public ShellControl control(ShellControl parent) {
        // One open function instance serves both the dumb and the terminal open paths, so both
        // build the same pct command.
        var open = new ProxmoxShellOpenFunction(this);
        var sub = parent.subShell();
        sub.setDumbOpen(open);
        sub.setTerminalOpen(open);
        sub.elevated(ProxmoxElevation.create()).withSourceStore(store).withShellStateInit(store);

        var password = store.getIdentity() != null
                ? store.getIdentity().unwrap().getPassword()
                : null;
        if (password != null) {
            // The password handler is tried first, and the sub-shell's previous handler is kept as
            // the fallback.
            sub.setElevationHandler(new BaseElevationHandler(store, password).orElse(sub.getElevationHandler()));
        }

        sub.onStartupFail(throwable -> {
            // License failures are skipped so they are not mistaken for a missing shell.
            if (throwable instanceof LicenseRequiredException) {
                return;
            }

            // A failed exec means the container has no usable shell
            var isExecError = throwable.getMessage() != null
                    && throwable.getMessage().contains("Failed to exec");
            if (isExecError) {
                var newState = store.getState().toBuilder()
                        .shellMissing(true)
                        .build();
                // Only sets shellMissing to true. Nothing in this method resets it to false.
                store.setState(newState.asNeeded());
            }
        });

        // The license requirement is attached to the sub-shell rather than thrown at this point.
        var lic = ((ProxmoxInstallStore) store.getInstall().getStore()).checkLicenseRequirement();
        if (lic.isPresent()) {
            sub.requireLicensedFeature(lic.get());
        }

        return sub;
    }
}
