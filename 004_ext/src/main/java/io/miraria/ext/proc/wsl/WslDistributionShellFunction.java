/*
 * Builds the shell control for a WSL distribution as a sub-shell of the host session. It wires in
 * the open function, optional elevation, the state hooks and the parent-system access, all holding
 * this function as owner.
 */
package io.miraria.ext.proc.wsl;

import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.BaseElevationHandler;
import io.miraria.app.process.ShellControl;

final class WslDistributionShellFunction implements ShellControlParentStoreFunction {

    final WslDistributionStore store;

    WslDistributionShellFunction(WslDistributionStore store) {
        this.store = store;
    }

    @Override
    public ShellControl control(ShellControl parent) {
        var open = new WslDistributionOpenFunction(this);

        var sc = parent.subShell();
        sc.setDumbOpen(open);
        sc.setTerminalOpen(open);

        // Password elevation is set only when an identity with a password exists, and the earlier
        // handler stays as the fallback.
        if (store.identity != null && store.identity.unwrap().getPassword() != null) {
            sc.setElevationHandler(new BaseElevationHandler(
                    store, store.identity.unwrap().getPassword())
                    .orElse(sc.getElevationHandler()));
        }

        sc.withSourceStore(store);
        sc.withShellStateInit(store);
        sc.withShellStateFail(store);
        sc.setParentSystemAccess(new WslDistributionParentAccess(this));

        return sc;
    }

    @Override
    public ShellStore getParentStore() {
        // The distribution's host is the WSL command store, whose host is the actual Windows system
        return store.getHost().getStore().getHost().getStore();
    }
}
